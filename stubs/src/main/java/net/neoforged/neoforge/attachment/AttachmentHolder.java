// Stand-in for NeoForge's attachment holder base: attachments in a map, saved as NBT under "neoforge:attachments".
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    /**
     * Unlike NeoForge, which throws for an attachment type missing from its registry, this stub
     * accepts any type here and in setData and hasData.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, AttachmentType::createDefault);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T setData(AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    /** The serializable attachments, by their registry id; null when there are none. */
    protected CompoundTag serializeAttachments(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        attachments.forEach((type, value) -> {
            if (type.serializer() != null) {
                // NeoForge leaves out an attachment whose serializer writes null; this stub puts
                // the result in as it is.
                tag.put(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString(), write(type, value, registries));
            }
        });
        return tag.isEmpty() ? null : tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag write(AttachmentType<T> type, Object value, HolderLookup.Provider registries) {
        return type.serializer().write((T) value, registries);
    }

    protected void deserializeAttachments(HolderLookup.Provider registries, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null && type.serializer() != null) {
                attachments.put(type, read(type, tag.get(key), registries));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T, S extends Tag> T read(AttachmentType<T> type, Tag tag, HolderLookup.Provider registries) {
        return ((IAttachmentSerializer<S, T>) type.serializer()).read(this, (S) tag, registries);
    }
}
