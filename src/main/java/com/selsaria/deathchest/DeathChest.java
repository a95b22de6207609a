/*
 * Plugin entry point that makes sure a config exists, initializes Messages from it, then creates
 * and starts one DeathChestManager, which the chest listener and the deathchest command share. On
 * disable it shuts that manager down.
 */
package com.selsaria.deathchest;

import com.selsaria.deathchest.commands.DeathChestCommand;
import com.selsaria.deathchest.listeners.ChestListener;
import com.selsaria.deathchest.listeners.DeathListener;
import com.selsaria.deathchest.managers.DeathChestManager;
import com.selsaria.deathchest.utils.Messages;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class DeathChest extends JavaPlugin {

    private DeathChestManager manager;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so the reads below see defaults.
        saveDefaultConfig();
        Messages.init(getConfig());

        // Created before the listeners and the command, which need this instance.
        manager = new DeathChestManager(this);
        manager.start();

        getServer().getPluginManager().registerEvents(new DeathListener(this), this);
        getServer().getPluginManager().registerEvents(new ChestListener(manager), this);

        PluginCommand command = getCommand("deathchest");
        if (command == null) {
            getLogger().severe("Command 'deathchest' is missing from plugin.yml.");
        } else {
            DeathChestCommand executor = new DeathChestCommand(this, manager);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    @Override
    public void onDisable() {
        // The manager is still null if onEnable failed before assigning it.
        if (manager != null) {
            manager.shutdown();
        }
    }

    public DeathChestManager getManager() {
        return manager;
    }
}
