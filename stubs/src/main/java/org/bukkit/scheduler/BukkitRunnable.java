// Stands in for Bukkit's BukkitRunnable: a body the server's ticks run.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) { return plugin.getServer().schedule(plugin, this, delay, period); }
}
