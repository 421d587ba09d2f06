// Stand-in for Minecraft's scoreboard team, with its friendly-fire rule.
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
    private boolean allowFriendlyFire = true;

    @Override
    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }

    public void setAllowFriendlyFire(boolean allowFriendlyFire) {
        this.allowFriendlyFire = allowFriendlyFire;
    }
}
