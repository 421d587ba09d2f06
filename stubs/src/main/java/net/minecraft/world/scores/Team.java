// Stand-in for Minecraft's team.
package net.minecraft.world.scores;

public abstract class Team {
    public boolean isAlliedTo(Team other) {
        return this == other;
    }

    public abstract boolean isAllowFriendlyFire();
}
