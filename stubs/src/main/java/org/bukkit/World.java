// Stand-in for the server's API.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        // Printed only; Bukkit spawns a dropped item entity instead.
        Bukkit.getServer().print(item + " dropped in " + location.getWorld().getName());
    }
}
