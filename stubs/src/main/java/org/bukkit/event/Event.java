// Stand-in for the server's API.
package org.bukkit.event;

/** Every event here can be cancelled; the server does not carry out one that ends cancelled. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
