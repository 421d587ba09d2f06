// Stand-in for Minecraft's sound events: only the one the code names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder<SoundEvent> ARMOR_EQUIP_GENERIC = register("item.armor.equip_generic");

    private SoundEvents() {}

    private static Holder<SoundEvent> register(String name) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace(name);
        // Minecraft's makes a variable-range event; this record holds only the location.
        return BuiltInRegistries.SOUND_EVENT.register(location, new SoundEvent(location));
    }
}
