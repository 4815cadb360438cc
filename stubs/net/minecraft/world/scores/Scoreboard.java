// Stand-in for Minecraft 1.21.1 (Scoreboard): only what LorriDex calls, in its plainest working form.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    /**
     * An existing name is replaced here; Minecraft throws.
     */
    public PlayerTeam addPlayerTeam(String name) {
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public PlayerTeam getPlayersTeam(String member) { return teamsByPlayer.get(member); }

    public boolean addPlayerToTeam(String member, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.put(member, team);
        if (old != null) old.getPlayers().remove(member);
        team.getPlayers().add(member);
        return true;
    }
}
