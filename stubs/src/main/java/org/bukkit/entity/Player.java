// Stand-in for the server's API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** Prints what the player sees; an opped player holds every permission. */
public class Player extends Entity implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Spigot spigot = new Spigot();
    private Location location;
    private boolean online = true;
    private boolean op;

    public Player(String name, World world) {
        this.name = name;
        // the offline-mode UUID, so a player who comes back keeps it
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = new Location(world);
    }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            Player.this.sendMessage((type == ChatMessageType.ACTION_BAR ? "action bar: " : "") + BaseComponent.toLegacyText(components));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows op status alone here, unlike Bukkit, where a permission's
        // default can grant it to non-ops or withhold it from ops.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return spigot;
    }
}
