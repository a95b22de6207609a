package com.selsaria.deathchest.listeners;

import com.selsaria.deathchest.DeathChest;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public class DeathListener implements Listener {

    private final DeathChest plugin;

    public DeathListener(DeathChest plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        List<ItemStack> drops = event.getDrops();
        if (drops.isEmpty()) return;
        // The manager gets a copy, since the event's drops are cleared so the items don't also
        // fall on the ground. Whatever finds no room in a chest the manager drops itself.
        plugin.getManager().createChest(event.getEntity(), new ArrayList<>(drops));
        drops.clear();
    }
}
