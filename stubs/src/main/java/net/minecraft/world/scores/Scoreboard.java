// Stand-in for Minecraft's scoreboard: its teams, and which team each scoreboard name (player name or entity UUID) is in.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam();
        teams.put(name, team);
        return team;
    }

    public boolean addPlayerToTeam(String scoreboardName, PlayerTeam team) {
        teamsByPlayer.put(scoreboardName, team);
        return true;
    }

    public PlayerTeam getPlayersTeam(String scoreboardName) {
        return teamsByPlayer.get(scoreboardName);
    }
}
