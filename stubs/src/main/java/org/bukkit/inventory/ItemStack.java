// Stand-in for the server's API.
package org.bukkit.inventory;

public class ItemStack {
    private final String type;
    private final int amount;

    /**
     * The type is free text here, not Bukkit's Material enum.
     */
    public ItemStack(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " x " + type;
    }
}
