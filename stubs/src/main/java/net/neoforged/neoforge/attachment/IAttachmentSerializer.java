// Stand-in for NeoForge's attachment serializer.
package net.neoforged.neoforge.attachment;

public interface IAttachmentSerializer<S extends net.minecraft.nbt.Tag, T> {
    T read(IAttachmentHolder holder, S tag, net.minecraft.core.HolderLookup.Provider provider);

    S write(T attachment, net.minecraft.core.HolderLookup.Provider provider);
}
