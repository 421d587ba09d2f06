/*
 * Registers four NeoForge attachment types that store per-holder data under the
 * "phantom_equipment" namespace. These are equipment storage, armor lifecycle state, visual
 * settings and combat settings. Each type gets a no-argument default factory for holders that have
 * no saved data. Each also gets a CompoundTag serializer that passes the work to that type's own
 * load/save or deserialize/serialize methods. Only the visual and combat settings are marked
 * copyOnDeath. register must hand the DeferredRegister to the mod event bus before any of the
 * suppliers is used.
 */
package net.solvolin.phantomequipment.attachment;

import java.util.function.Supplier;

import net.solvolin.phantomequipment.armor.PhantomArmorLifecycleState;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class PhantomEquipmentAttachments {
    /**
     * Each id is this namespace plus the registered name, for example
     * "phantom_equipment:phantom_equipment_storage".
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "phantom_equipment");

    /**
     * The builder lambda runs when NeoForge registers the entry, not when this class loads.
     */
    public static final Supplier<AttachmentType<PhantomEquipmentStorage>> PHANTOM_EQUIPMENT_STORAGE =
            ATTACHMENT_TYPES.register(
                    "phantom_equipment_storage",
                    () -> AttachmentType.builder(PhantomEquipmentStorage::new)
                            .serialize(new IAttachmentSerializer<CompoundTag, PhantomEquipmentStorage>() {
                                @Override
                                public PhantomEquipmentStorage read(
                                        IAttachmentHolder holder,
                                        CompoundTag tag,
                                        HolderLookup.Provider provider) {
                                    // Each read creates a fresh storage and fills it from the tag.
                                    // The lookup provider is passed on so that registry-backed
                                    // data inside the tag can be resolved.
                                    PhantomEquipmentStorage storage = new PhantomEquipmentStorage();
                                    storage.deserializeNBT(provider, tag);
                                    return storage;
                                }

                                @Override
                                public CompoundTag write(
                                        PhantomEquipmentStorage storage,
                                        HolderLookup.Provider provider) {
                                    return storage.serializeNBT(provider);
                                }
                            })
                            .build());

    /**
     * Unlike storage, the lifecycle state is rebuilt by a static load method that also receives
     * the registry provider.
     */
    public static final Supplier<AttachmentType<PhantomArmorLifecycleState>> PHANTOM_ARMOR_LIFECYCLE =
            ATTACHMENT_TYPES.register(
                    "phantom_armor_lifecycle",
                    () -> AttachmentType.builder(PhantomArmorLifecycleState::new)
                            .serialize(new IAttachmentSerializer<CompoundTag, PhantomArmorLifecycleState>() {
                                @Override
                                public PhantomArmorLifecycleState read(
                                        IAttachmentHolder holder,
                                        CompoundTag tag,
                                        HolderLookup.Provider provider) {
                                    return PhantomArmorLifecycleState.load(tag, provider);
                                }

                                @Override
                                public CompoundTag write(
                                        PhantomArmorLifecycleState state,
                                        HolderLookup.Provider provider) {
                                    return state.save(provider);
                                }
                            })
                            .build());

    /**
     * The settings' load and save do not take the registry provider, so it is ignored in both
     * directions.
     */
    public static final Supplier<AttachmentType<PhantomEquipmentVisualSettings>> PHANTOM_VISUAL_SETTINGS =
            ATTACHMENT_TYPES.register(
                    "phantom_visual_settings",
                    () -> AttachmentType.builder(PhantomEquipmentVisualSettings::new)
                            .serialize(new IAttachmentSerializer<CompoundTag, PhantomEquipmentVisualSettings>() {
                                @Override
                                public PhantomEquipmentVisualSettings read(
                                        IAttachmentHolder holder,
                                        CompoundTag tag,
                                        HolderLookup.Provider provider) {
                                    return PhantomEquipmentVisualSettings.load(tag);
                                }

                                @Override
                                public CompoundTag write(
                                        PhantomEquipmentVisualSettings settings,
                                        HolderLookup.Provider provider) {
                                    return settings.save();
                                }
                            })
                            .copyOnDeath()
                            .build());

    /**
     * Built the same way as the visual settings, and also carried over on death.
     */
    public static final Supplier<AttachmentType<PhantomEquipmentCombatSettings>> PHANTOM_COMBAT_SETTINGS =
            ATTACHMENT_TYPES.register(
                    "phantom_combat_settings",
                    () -> AttachmentType.builder(PhantomEquipmentCombatSettings::new)
                            .serialize(new IAttachmentSerializer<CompoundTag, PhantomEquipmentCombatSettings>() {
                                @Override
                                public PhantomEquipmentCombatSettings read(
                                        IAttachmentHolder holder,
                                        CompoundTag tag,
                                        HolderLookup.Provider provider) {
                                    return PhantomEquipmentCombatSettings.load(tag);
                                }

                                @Override
                                public CompoundTag write(
                                        PhantomEquipmentCombatSettings settings,
                                        HolderLookup.Provider provider) {
                                    return settings.save();
                                }
                            })
                            .copyOnDeath()
                            .build());

    /**
     * Call this once with the mod event bus while the mod is being constructed. If it is never
     * called, none of the four types is registered and resolving the suppliers fails.
     */
    public static void register(IEventBus eventBus) {
        ATTACHMENT_TYPES.register(eventBus);
    }

    /**
     * Holds only static registrations and is never instantiated.
     */
    private PhantomEquipmentAttachments() {
    }
}
