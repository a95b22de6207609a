// Stands in for Bukkit's Block: one position of a world, with its type and, for a chest, its chest.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private Chest chest;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return type; }

    // A chest placed here starts empty; any other type ends the chest.
    public void setType(Material type) {
        this.type = type;
        chest = type == Material.CHEST ? new Chest(getLocation()) : null;
    }

    public BlockState getState() { return chest != null ? chest : new BlockState(); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public boolean isEmpty() { return type == Material.AIR; }
    public boolean isLiquid() { return type.isLiquid(); }
    public boolean isPassable() { return !type.isSolid(); }
}
