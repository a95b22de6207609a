// Stands in for Bukkit's Chest: a single chest block's state, with its 27-slot inventory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;

public class Chest extends BlockState {
    private final Inventory inventory;

    Chest(Location location) { inventory = new Inventory(location, 27); }

    public Inventory getBlockInventory() { return inventory; }
}
