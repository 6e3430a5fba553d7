// Stand-in for the server's API.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;

/** Prints, for each of its players, the title with the progress whenever the progress is set. */
public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;

    public BossBar(String title) {
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        for (Player player : players) {
            player.sendMessage("boss bar: " + title + " (" + progress + ")");
        }
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    public void removeAll() {
        for (Player player : players) {
            player.sendMessage("boss bar removed");
        }
        players.clear();
    }
}
