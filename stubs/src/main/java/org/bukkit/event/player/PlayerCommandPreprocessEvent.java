// Stand-in for the server's API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A chat line starting with a slash, before the command runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
