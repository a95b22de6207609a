package com.selsaria.deathchest.listeners;

import com.selsaria.deathchest.managers.DeathChestManager;
import com.selsaria.deathchest.models.DeathChestData;
import com.selsaria.deathchest.utils.Messages;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;

/** Only the owner may open or break a death chest; an emptied one goes away. */
public class ChestListener implements Listener {

    private final DeathChestManager manager;

    public ChestListener(DeathChestManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        DeathChestData chest = manager.getChestAt(event.getClickedBlock().getLocation());
        if (refused(chest, event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        DeathChestData chest = manager.getChestAt(event.getBlock().getLocation());
        if (chest == null) return;
        if (refused(chest, event.getPlayer())) {
            event.setCancelled(true);
        } else {
            // The owner's break drops what is left and takes the hologram and record with it.
            manager.removeChest(chest, true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();
        DeathChestData chest = manager.getChestAt(inventory.getLocation());
        // Nothing is left to drop, so the emptied chest and its hologram simply disappear.
        if (chest != null && inventory.isEmpty()) manager.removeChest(chest, false);
    }

    /** A death chest of another player is refused, with a message naming its owner. */
    private boolean refused(DeathChestData chest, Player player) {
        if (chest == null || chest.owner().equals(player.getUniqueId())) return false;
        Messages.send(player, "not-owner", "player", chest.ownerName());
        return true;
    }
}
