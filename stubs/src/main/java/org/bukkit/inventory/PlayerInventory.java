// Stand-in for the server's API.
package org.bukkit.inventory;

import java.util.Arrays;

/** 36 slots; an empty slot holds null. */
public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void addItem(ItemStack item) {
        int free = Arrays.asList(contents).indexOf(null);
        if (free >= 0) {
            contents[free] = item;
        }
    }

    public void clear() {
        Arrays.fill(contents, null);
    }
}
