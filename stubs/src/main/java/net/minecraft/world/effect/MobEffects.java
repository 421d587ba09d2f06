// Stand-in for Minecraft's mob effects: only the ones the code and the game's own checks name, registered under their vanilla ids.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = BuiltInRegistries.MOB_EFFECT.register(ResourceLocation.withDefaultNamespace("blindness"), new MobEffect());
    public static final Holder<MobEffect> WATER_BREATHING = BuiltInRegistries.MOB_EFFECT.register(ResourceLocation.withDefaultNamespace("water_breathing"), new MobEffect());

    private MobEffects() {}
}
