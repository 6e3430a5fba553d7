// Stand-in for the server's API.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
