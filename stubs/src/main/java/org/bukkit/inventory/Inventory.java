// Stands in for Bukkit's Inventory: slots of stacks of at most 64, at a block's location.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;

public class Inventory {
    private final Location location;
    private final ItemStack[] slots;

    public Inventory(Location location, int size) {
        this.location = location;
        this.slots = new ItemStack[size];
    }

    // Tops up stacks of the same material first, then fills empty slots; what did not fit is
    // returned keyed by the argument's index.
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            Material type = items[i].getType();
            int amount = items[i].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int s = 0; s < slots.length && amount > 0; s++) {
                    boolean fits = pass == 0 ? slots[s] != null && slots[s].getType() == type : slots[s] == null;
                    if (!fits) continue;
                    if (slots[s] == null) slots[s] = new ItemStack(type, 0);
                    int moved = Math.min(amount, 64 - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) left.put(i, new ItemStack(type, amount));
        }
        return left;
    }

    public ItemStack[] getContents() { return slots.clone(); }
    public void clear() { Arrays.fill(slots, null); }
    public boolean isEmpty() { return Arrays.stream(slots).allMatch(Objects::isNull); }
    public Location getLocation() { return location.clone(); }
}
