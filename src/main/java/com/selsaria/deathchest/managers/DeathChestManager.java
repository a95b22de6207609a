package com.selsaria.deathchest.managers;

import com.selsaria.deathchest.DeathChest;
import com.selsaria.deathchest.models.DeathChestData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns all live death chests: creation, the listener lookup map, the despawn /
 * sync ticker, hologram upkeep, and persistence (chests.yml).
 *
 * Holograms:
 *   - The hologram is an invisible, marker ArmorStand with a custom name, spawned
 *     1 block above the chest and kept in sync with the owner + remaining time.
 *   - Its UUID is persisted so a leftover hologram can be removed on the next load.
 */
public class DeathChestManager {

    /** Default hologram line if hologram-format is missing from config.yml. */
    private static final String DEFAULT_FORMAT = "&6%player%'s Death Chest &7- &e%time%";

    /** Mutable per-chest record. */
    private static final class Entry {
        DeathChestData data;
        UUID owner;
        String ownerName;
        long expiresAt;              // epoch millis when it despawns
        Location location;           // location of the chest block
        UUID hologramId;             // persisted hologram ArmorStand UUID (may be null)
        String lastText;             // last hologram text we applied (refresh cache)
    }

    private final DeathChest plugin;
    private final File dataFile;

    private final Map<String, Entry> entries = new LinkedHashMap<>();          // runtime key -> entry
    private final Map<String, Map<String, Object>> unresolved = new HashMap<>(); // key -> raw fields (world missing at load)

    private BukkitTask task;

    public DeathChestManager(DeathChest plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "chests.yml");
    }

    // ==================================================================
    //  Lifecycle
    // ==================================================================

    public void start() {
        load();
        // Cancelling any earlier timer keeps a second start() from ticking twice per second.
        if (task != null) task.cancel();
        task = new BukkitRunnable() {
            @Override public void run() {
                tick();
            }
        }.runTaskTimer(plugin, 20L, 20L); // once per second
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Saved while hologram ids are still set, so the next load can remove any stand that
        // survived.
        save();
        // Remove holograms so they don't linger on disable.
        for (Entry e : entries.values()) removeHologram(e);
        // Cleared after saving, so the records stay on disk for the next start.
        entries.clear();
    }

    /**
     * Reloads config-driven bits: clears the formatted-line cache and re-renders
     * each hologram with the current hologram-format.
     */
    public void reload() {
        for (Entry e : entries.values()) {
            // A null cache makes updateHologram apply the name even if the text is unchanged.
            e.lastText = null; // force the text to be applied again
            updateHologram(e);
        }
    }

    // ==================================================================
    //  Creation
    // ==================================================================

    public void createChest(Player player, List<ItemStack> drops) {
        // Null or empty drops create nothing.
        if (player == null || drops == null || drops.isEmpty()) return;

        Location deathLoc = player.getLocation();
        Block block = pickBlock(deathLoc);
        if (block == null) {
            // No room anywhere — never destroy items: just drop them.
            dropItems(deathLoc, drops);
            return;
        }

        block.setType(Material.CHEST);
        BlockState state = block.getState();

        List<ItemStack> overflow = new ArrayList<>();
        if (state instanceof Chest) {
            Inventory inv = ((Chest) state).getBlockInventory();
            for (ItemStack item : drops) {
                if (item == null || item.getType() == Material.AIR) continue;
                // addItem returns what did not fit. A single chest has 27 slots, so a full 41-slot
                // player inventory overflows.
                overflow.addAll(inv.addItem(item).values());
            }
        } else {
            // Block placed but isn't a chest state — drop everything.
            overflow.addAll(drops);
        }
        // Overflow drops at the block centre.
        if (!overflow.isEmpty()) dropItems(block.getLocation().add(0.5, 0.5, 0.5), overflow);

        // Never below 1 second. The default 600 s gives expiresAt = now + 600000 ms.
        long despawnSec = Math.max(1L, plugin.getConfig().getLong("despawn-seconds", 600L));
        Entry entry = new Entry();
        entry.owner = player.getUniqueId();
        entry.ownerName = player.getName();
        entry.expiresAt = System.currentTimeMillis() + despawnSec * 1000L;
        entry.location = block.getLocation();
        entry.data = buildData(entry);

        // The key is derived from the location, so entry.location must not change while the entry
        // is in the map. removeEntry recomputes the key from it.
        entries.put(keyOf(entry.location), entry);
        updateHologram(entry); // spawn hologram above the new chest
        save();
    }

    // ==================================================================
    //  Access / shutdown removal
    // ==================================================================

    public DeathChestData getChestAt(Location location) {
        // A null location or world yields null, the same as no chest.
        if (location == null || location.getWorld() == null) return null;
        Entry entry = entries.get(keyOf(location));
        return entry == null ? null : entry.data;
    }

    public void removeChest(DeathChestData chest, boolean dropRemaining) {
        if (chest == null) return;
        Entry found = null;
        for (Entry e : entries.values()) {
            // Identity comparison: only the exact object handed out by getChestAt matches.
            if (e.data == chest) { found = e; break; }
        }
        if (found == null) return;
        removeEntry(found, dropRemaining);
        save();
    }

    public void removeAll() {
        // Copies the values because removeEntry mutates entries. Contents are dropped at each
        // chest.
        for (Entry e : new ArrayList<>(entries.values())) removeEntry(e, true);
        save();
    }

    /**
     * Removes a chest record, its hologram, and clears the block.
     *
     * @param dropContents true  -> contents are dropped at the block
     *                     false -> contents are cleared without dropping
     */
    private void removeEntry(Entry entry, boolean dropContents) {
        entries.remove(keyOf(entry.location));
        removeHologram(entry);

        Block block = entry.location.getBlock();
        // If the block is no longer a chest, only the record and hologram are removed and the
        // block is left as it is.
        if (block.getType() == Material.CHEST) {
            BlockState state = block.getState();
            if (state instanceof Chest) {
                Inventory inv = ((Chest) state).getBlockInventory();
                if (dropContents) {
                    List<ItemStack> drops = new ArrayList<>();
                    for (ItemStack item : inv.getContents()) {
                        if (item != null && item.getType() != Material.AIR) drops.add(item);
                    }
                    dropItems(block.getLocation().add(0.5, 0.5, 0.5), drops);
                }
                // Runs whether or not contents were dropped, so dropContents=false discards them.
                inv.clear();
            }
            block.setType(Material.AIR);
        }
    }

    // ==================================================================
    //  Ticker — despawn expired chests + keep hologram (and displayed time) live
    // ==================================================================

    private void tick() {
        long now = System.currentTimeMillis();
        boolean changed = false;

        // Iterates a copy because removeEntry removes from entries during the loop.
        for (Entry entry : new ArrayList<>(entries.values())) {
            World world = entry.location.getWorld();
            // Entries whose world cannot be resolved neither expire nor get checked until it does.
            if (world == null) continue; // can't resolve (world not loaded yet)

            if (entry.expiresAt <= now) {
                // Time's up — dump the contents at the block and despawn.
                removeEntry(entry, true);
                changed = true;
                continue;
            }

            // Only check the chest block while its chunk is loaded; loading chunks
            // just to check every death chest would be wasteful.
            if (isChunkLoaded(entry.location)) {
                // Only checked in loaded chunks. A missing chest removes the record without
                // dropping, since there is nothing left to drop.
                if (entry.location.getBlock().getType() != Material.CHEST) {
                    // The chest block is gone. Drop the record + hologram.
                    removeEntry(entry, false);
                    changed = true;
                    continue;
                }
            }

            // Still alive — refresh the hologram (spawns it if the chunk just loaded).
            updateHologram(entry);
        }

        // Writes the file only when a record was removed, not every second.
        if (changed) save();
    }

    private boolean isChunkLoaded(Location loc) {
        World world = loc.getWorld();
        // Chunk coordinates are block >> 4 (floor division by 16): x=17 is chunk 1, x=-1 is chunk
        // -1.
        return world != null && world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    // ==================================================================
    //  Hologram
    // ==================================================================

    /** Formats remaining millis as MM:SS. */
    private String formatTime(long remainingMillis) {
        // Rounds up: 1 ms left shows 00:01, and 60500 ms gives 61 s, shown as 01:01. A negative
        // remainder clamps to 00:00. Above 99 minutes the minute field widens, e.g. 6000 s shows
        // 100:00.
        long totalSeconds = Math.max(0L, (remainingMillis + 999L) / 1000L); // round up while counting down
        long min = totalSeconds / 60L;
        long sec = totalSeconds % 60L;
        return String.format("%02d:%02d", min, sec);
    }

    private String hologramText(Entry entry) {
        String format = plugin.getConfig().getString("hologram-format", DEFAULT_FORMAT);
        // Guards against a hologram-format key that is present but null.
        if (format == null) format = DEFAULT_FORMAT;
        String text = format
                .replace("%player%", entry.ownerName == null ? "?" : entry.ownerName)
                .replace("%time%", formatTime(entry.expiresAt - System.currentTimeMillis()));
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Spawns the hologram if missing, or updates its custom name if it changed.
     * If the stored ArmorStand no longer exists (chunk reload, manual removal),
     * a fresh one is spawned and its UUID is remembered.
     */
    private void updateHologram(Entry entry) {
        // Never load a chunk just to maintain a hologram — only touch loaded areas.
        if (!isChunkLoaded(entry.location)) return;

        String text = hologramText(entry);

        // Try to reuse the current hologram.
        Entity existing = entry.hologramId == null ? null : Bukkit.getEntity(entry.hologramId);
        // The stand stops being valid once it is removed or its chunk unloads. The new stand's
        // UUID then replaces the old one.
        if (existing instanceof ArmorStand && existing.isValid()) {
            // The name is set only on change. While counting down, the time usually changes each
            // tick.
            if (!text.equals(entry.lastText)) {
                existing.setCustomName(text);
                entry.lastText = text;
            }
            return;
        }

        // Spawn a fresh marker hologram 1 block above the chest.
        World world = entry.location.getWorld();
        if (world == null) return;
        // Centred on the block, one block above the chest.
        Location holoLoc = entry.location.clone().add(0.5, 1.0, 0.5);
        // The consumer applies these settings before the stand is added to the world.
        ArmorStand stand = world.spawn(holoLoc, ArmorStand.class, s -> {
            s.setVisible(false);
            s.setGravity(false);
            s.setMarker(true);          // no hitbox
            s.setSmall(true);
            s.setInvulnerable(true);
            s.setCustomNameVisible(true);
            s.setCustomName(text);
            // Because the stand is not saved with the chunk, it is gone after the chunk unloads,
            // and the next tick spawns a replacement.
            s.setPersistent(false);     // not saved with the chunk (we manage lifecycle)
        });
        entry.hologramId = stand.getUniqueId();
        entry.lastText = text;
    }

    private void removeHologram(Entry entry) {
        if (entry.hologramId != null) {
            Entity e = Bukkit.getEntity(entry.hologramId);
            if (e != null) e.remove();
            entry.hologramId = null;
            entry.lastText = null;
        }
    }

    // ==================================================================
    //  Helpers
    // ==================================================================

    private void dropItems(Location loc, List<ItemStack> items) {
        World world = loc.getWorld();
        if (world == null) return;
        for (ItemStack item : items) {
            if (item != null && item.getType() != Material.AIR) {
                world.dropItemNaturally(loc, item);
            }
        }
    }

    /**
     * Finds a usable block at the death spot: checks up to 10 blocks upwards from
     * the (height-clamped) death location and never replaces an occupied block.
     */
    private Block pickBlock(Location loc) {
        World world = loc.getWorld();
        if (world == null) return null;

        int baseX = loc.getBlockX();
        int baseZ = loc.getBlockZ();
        int minY = world.getMinHeight() + 1;
        int maxY = world.getMaxHeight() - 2;
        // Clamps the start into [min+1, max-2]. With heights -64..320 that is -63..318, so a death
        // at y=-70 starts at -63. Capping at max-2 keeps y+1, where the hologram spawns, inside
        // the world.
        int start = Math.max(minY, Math.min(maxY, loc.getBlockY()));

        // At most 10 candidates, cut short at maxY. A null result makes createChest drop the items
        // on the ground instead.
        for (int dy = 0; dy < 10; dy++) {
            int y = start + dy;
            if (y > maxY) break;
            Block candidate = world.getBlockAt(baseX, y, baseZ);
            Material type = candidate.getType();
            boolean replaceable = candidate.isEmpty()
                    || candidate.isLiquid()
                    || candidate.isPassable();
            // Don't replace an existing chest (we'd lose the old one's items), and
            // never reuse a spot that already holds a death chest.
            if (replaceable && type != Material.CHEST && !entries.containsKey(keyOf(candidate.getLocation()))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Key example: "world;10;64;-3". Block coordinates mean any location inside the same block
     * gives the same key. A null world gives "?".
     */
    private String keyOf(Location loc) {
        World world = loc.getWorld();
        return (world == null ? "?" : world.getName())
                + ";" + loc.getBlockX()
                + ";" + loc.getBlockY()
                + ";" + loc.getBlockZ();
    }

    /**
     * Constructs a DeathChestData reflectively from the entry's fields.
     *
     * Constructors are tried from the widest to the narrowest, filling recognized
     * parameter types from our data and nulls/zeros for anything unknown.
     */
    private DeathChestData buildData(Entry entry) {
        List<Constructor<?>> sorted = new ArrayList<>(List.of(DeathChestData.class.getDeclaredConstructors()));
        // Widest constructor first, so one taking (UUID, String, Location, long) is tried before a
        // no-arg one.
        sorted.sort((a, b) -> Integer.compare(b.getParameterCount(), a.getParameterCount()));

        Exception last = null;
        for (Constructor<?> c : sorted) {
            try {
                Class<?>[] types = c.getParameterTypes();
                Object[] args = new Object[types.length];

                boolean usedUuid = false, usedString = false, usedLong = false;
                int usedInts = 0;
                // Fill rule: the first UUID is the owner and any later one the hologram id. The
                // first String is the owner name and later ones the world name. The first long is
                // expiresAt and later longs the current time. Ints take x, y, z in that order,
                // then 0.
                for (int i = 0; i < types.length; i++) {
                    Class<?> t = types[i];
                    if (t == UUID.class) {
                        if (!usedUuid) { args[i] = entry.owner; usedUuid = true; }
                        else args[i] = entry.hologramId; // may legitimately be null
                    } else if (t == String.class) {
                        if (!usedString) { args[i] = entry.ownerName; usedString = true; }
                        else args[i] = entry.location.getWorld() == null ? "" : entry.location.getWorld().getName();
                    } else if (t == Location.class) {
                        args[i] = entry.location;
                    } else if (t == World.class) {
                        args[i] = entry.location.getWorld();
                    } else if (t == long.class || t == Long.class) {
                        args[i] = usedLong ? System.currentTimeMillis() : entry.expiresAt;
                        usedLong = true;
                    } else if (t == int.class || t == Integer.class) {
                        int[] coords = {entry.location.getBlockX(), entry.location.getBlockY(), entry.location.getBlockZ()};
                        args[i] = usedInts < coords.length ? coords[usedInts] : 0;
                        usedInts++;
                    } else if (t == double.class || t == Double.class) {
                        args[i] = 0.0d;
                    } else if (t == boolean.class || t == Boolean.class) {
                        args[i] = false;
                    } else if (t == List.class) {
                        args[i] = new ArrayList<>();
                    } else {
                        args[i] = null;
                    }
                }

                c.setAccessible(true);
                // Any failure, such as wrong argument types or a throwing constructor, falls
                // through to the next narrower constructor. If every one fails, an
                // IllegalStateException carries the last cause.
                return (DeathChestData) c.newInstance(args);
            } catch (Exception ex) {
                last = ex;
            }
        }
        throw new IllegalStateException("Cannot construct DeathChestData", last);
    }

    // ==================================================================
    //  Persistence
    // ==================================================================

    private void load() {
        entries.clear();
        unresolved.clear();
        if (!dataFile.exists()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = yaml.getConfigurationSection("chests");
        if (section == null) return;

        long now = System.currentTimeMillis();
        for (String id : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(id);
            if (s == null) continue;

            String worldName = s.getString("world", "");
            World world = Bukkit.getWorld(worldName);
            // The raw record is kept in unresolved and written back on every save until a later
            // load finds the world.
            if (world == null) {
                // Preserve the raw record instead of silently wiping it; it is
                // written back on the next save.
                Map<String, Object> raw = new LinkedHashMap<>(s.getValues(false));
                unresolved.put(id, raw);
                continue;
            }

            String ownerStr = s.getString("owner", "");
            UUID owner;
            try {
                owner = UUID.fromString(ownerStr);
            } catch (IllegalArgumentException ex) {
                continue; // malformed owner — nothing safe to build from
            }

            Entry entry = new Entry();
            entry.owner = owner;
            entry.ownerName = s.getString("name", "?");
            // A missing expires value equals now, so that chest is never given a hologram and
            // despawns on the first tick, dropping its contents.
            entry.expiresAt = s.getLong("expires", now);
            entry.location = new Location(world, s.getInt("x"), s.getInt("y"), s.getInt("z"));

            String holoStr = s.getString("holo", null);
            if (holoStr != null) {
                try {
                    entry.hologramId = UUID.fromString(holoStr);
                } catch (IllegalArgumentException ignored) {
                    entry.hologramId = null;
                }
            }

            // Remove the previously stored hologram (if it still exists) before
            // spawning a fresh, tracked one.
            removeHologram(entry);
            entry.data = buildData(entry);
            entries.put(keyOf(entry.location), entry);
        }

        // Spawn a fresh hologram above each chest that hasn't expired yet.
        for (Entry entry : new ArrayList<>(entries.values())) {
            // Expired chests get no hologram. The first tick despawns them and drops their
            // contents.
            if (entry.expiresAt > now) {
                updateHologram(entry);
            }
        }
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();

        int index = 0;
        for (Entry entry : entries.values()) {
            World world = entry.location.getWorld();
            if (world == null) continue;
            // Keys are renumbered c0, c1, ... on every save. Ids from the loaded file are not
            // kept.
            String path = "chests.c" + (index++);
            yaml.set(path + ".world", world.getName());
            yaml.set(path + ".x", entry.location.getBlockX());
            yaml.set(path + ".y", entry.location.getBlockY());
            yaml.set(path + ".z", entry.location.getBlockZ());
            yaml.set(path + ".owner", entry.owner.toString());
            yaml.set(path + ".name", entry.ownerName);
            yaml.set(path + ".expires", entry.expiresAt);
            // Setting null removes the path, so a chest without a hologram has no holo line.
            yaml.set(path + ".holo", entry.hologramId == null ? null : entry.hologramId.toString());
        }

        // Preserve records for worlds that weren't loaded yet (e.g. a lazily-loaded
        // world) so they survive until they can re-resolve.
        for (Map.Entry<String, Map<String, Object>> raw : unresolved.entrySet()) {
            // Unresolved records are written under their raw fields, renumbered with a "u" prefix
            // so they stay apart from the c-numbered keys and their ids don't grow on each save.
            String path = "chests.u" + (index++);
            for (Map.Entry<String, Object> field : raw.getValue().entrySet()) {
                yaml.set(path + "." + field.getKey(), field.getValue());
            }
        }

        try {
            File parent = dataFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            yaml.save(dataFile);
        } catch (IOException ex) {
            // Failure is only logged; the in-memory chests stay as they are.
            plugin.getLogger().warning("Could not save chests.yml: " + ex.getMessage());
        }
    }
}
