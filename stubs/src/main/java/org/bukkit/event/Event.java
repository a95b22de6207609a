// Stands in for Bukkit's Event; the cancel flag, Bukkit's Cancellable, is here for the events that have it.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
