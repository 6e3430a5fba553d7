/*
 * Shows a message on a player's action bar: TextComponent.fromLegacyText turns § colour codes into
 * chat components, which are sent through the player's Spigot handle.
 */
package com.yourname.combatlog999;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.entity.Player;

public final class ActionBarUtil {

    private ActionBarUtil() {
    }

    /**
     * Shows already-coloured text on the player's action bar.
     */
    public static void sendActionBar(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }
}
