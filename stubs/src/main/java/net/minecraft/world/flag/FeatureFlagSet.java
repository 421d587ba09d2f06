// Stand-in for Minecraft's feature flags: the stand-in has no experimental features, so the set is empty.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
