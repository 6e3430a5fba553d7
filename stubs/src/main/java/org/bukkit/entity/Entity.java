// Stand-in for the server's API.
package org.bukkit.entity;

/** Any entity; a Player is the only kind the stand-in server spawns. */
public class Entity {
}
