// Stands in for Bukkit's BukkitTask: a body run every period ticks from its first tick until cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    private final JavaPlugin owner;
    private final Runnable body;
    private final long period;
    private long next;
    private boolean cancelled;

    public BukkitTask(JavaPlugin owner, Runnable body, long first, long period) {
        this.owner = owner;
        this.body = body;
        this.next = first;
        this.period = period;
    }

    public JavaPlugin getOwner() { return owner; }
    public void cancel() { cancelled = true; }

    // Runs the body when the tick is due; false once the task is cancelled.
    public boolean tick(long now) {
        if (!cancelled && now >= next) {
            next = now + period;
            body.run();
        }
        return !cancelled;
    }
}
