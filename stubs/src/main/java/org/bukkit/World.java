// Stands in for Bukkit's World: blocks from height -64 to 320, AIR until set; every chunk is loaded.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;
    // One Block object per position, kept, so its type and chest stay with it.
    final Map<String, Block> blocks = new LinkedHashMap<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + " " + y + " " + z, key -> new Block(this, x, y, z));
    }

    // Only armour stands are spawned; the setup runs before the stand joins the server.
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<T> setup) {
        T entity = type.cast(new ArmorStand(location.clone()));
        setup.accept(entity);
        return server.add(entity);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        return server.add(new Item(location.clone(), item));
    }
}
