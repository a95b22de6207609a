/*
 * Runs the plugin end to end. Each test builds a Server over a temporary plugins folder, loads the
 * plugin from plugin.yml, and then either fires event objects or dispatches command lines. It
 * checks blocks, entities, players' messages and the saved chests.yml. Helpers make a player die
 * at a chosen x with given drops, and list entities as their position followed by hologram text or
 * item stack. Other helpers edit config.yml as text before a reload. Every test stops the server
 * afterwards, which disables the plugin.
 */
package com.selsaria.deathchest;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selsaria.deathchest.commands.DeathChestCommand;
import com.selsaria.deathchest.utils.Messages;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// Each job through the plugin as the stand-in server loads it from plugin.yml.
class DeathChestTest {
    /**
     * The not-owner message after colour codes are translated and Steve is filled in as the owner.
     */
    static final String REFUSED = "§cThis death chest belongs to Steve.";

    @TempDir File plugins;
    Server server;
    JavaPlugin plugin;
    Player steve, alex, admin;

    @BeforeEach void start() throws Exception {
        // Constructing the Server makes it the current one, so the plugin's static Bukkit calls
        // reach this instance.
        server = new Server(plugins);
        plugin = server.load(getClass().getClassLoader());
        steve = server.getPlayer("Steve");
        alex = server.getPlayer("Alex");
        admin = server.getPlayer("Admin");
        // Only Admin is op, and the command tests rely on that to pass the permission check while
        // Steve and Alex fail it.
        admin.setOp(true);
    }

    @AfterEach void stop() { server.stop(); }

    Block die(Player player, int x, ItemStack... items) {
        // Teleporting first fixes where the chest goes: block column x at height 64, z 0.
        player.teleport(new Location(Bukkit.getWorld("world"), x, 64, 0));
        PlayerDeathEvent event = new PlayerDeathEvent(player, new ArrayList<>(List.of(items)));
        server.getPluginManager().callEvent(event);
        // The listener must empty the event's drop list, or the items would also land on the
        // ground.
        assertEquals(List.of(), event.getDrops());
        // This is the block the player died in, where the chest is expected.
        return player.getLocation().getBlock();
    }

    static ItemStack diamonds() { return new ItemStack(DIAMOND, 5); }

    // Where each entity of the type stands, with its hologram text or its stack.
    List<String> seen(Class<? extends Entity> type) {
        List<String> seen = new ArrayList<>();
        for (Entity e : server.getEntities()) {
            // Item entities print their stack and every other entity its custom name, so an armour
            // stand shows its hologram text.
            if (type.isInstance(e)) seen.add(e.getLocation() + " " + (e instanceof Item i ? i.getItemStack() : e.getCustomName()));
        }
        return seen;
    }

    static List<String> contents(Block block) {
        List<String> contents = new ArrayList<>();
        for (ItemStack item : ((Chest) block.getState()).getBlockInventory().getContents()) {
            // Empty slots come back as null and are skipped, so the list holds only real stacks.
            if (item != null) contents.add(item.toString());
        }
        return contents;
    }

    Path file(String name) { return new File(plugins, "DeathChest/" + name).toPath(); }

    void config(String from, String to) throws Exception {
        // Only the text of config.yml changes; the plugin sees it after reloadConfig or
        // /deathchest reload.
        Files.writeString(file("config.yml"), Files.readString(file("config.yml")).replace(from, to));
    }

    boolean cancelled(Event event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test void enablingWritesConfigAndCommandAndDisablingSavesChests() throws Exception {
        // The config written on enable must match the bundled resource byte for byte.
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(file("config.yml")));
        assertInstanceOf(DeathChestCommand.class, plugin.getCommand("deathchest").getExecutor());
        die(steve, 0, diamonds());
        // chests.yml is deleted here so the check below proves that stopping the server writes it
        // again.
        Files.delete(file("chests.yml"));
        server.stop();
        assertTrue(Files.readString(file("chests.yml")).contains("name: Steve"));
    }

    @Test void deathPutsDropsInAChestUnderAHologram() {
        Block block = die(steve, 0, diamonds(), new ItemStack(IRON_INGOT, 12));
        assertEquals(List.of("DIAMOND x5", "IRON_INGOT x12"), contents(block));
        // The hologram stands one block above the chest at its centre (0.5 65.0 0.5), and 600
        // seconds shows as 10:00.
        assertEquals(List.of("0.5 65.0 0.5 §6Steve's Death Chest §7- §e10:00"), seen(ArmorStand.class));
    }

    @Test void whatFindsNoRoomFallsOnTheGround() {
        // Thirty stacks of 64 meet a 27-slot chest: 27 stacks go in and the other 3 drop as item
        // entities.
        Block full = die(steve, 0, Collections.nCopies(30, new ItemStack(DIAMOND, 64)).toArray(ItemStack[]::new));
        assertEquals(27, contents(full).size());
        assertEquals(3, seen(Item.class).size());
        // Stone fills x 5 from y 64 to 73, so no chest is placed and the block stays stone. The
        // bread lies where Alex stood, at 5.0 64.0 0.0.
        for (int y = 64; y < 74; y++) Bukkit.getWorld("world").getBlockAt(5, y, 0).setType(STONE);
        assertEquals(STONE, die(alex, 5, new ItemStack(BREAD, 3)).getType());
        assertTrue(seen(Item.class).contains("5.0 64.0 0.0 BREAD x3"));
    }

    @Test void onlyTheOwnerOpensOrBreaksTheChest() {
        Block block = die(steve, 0, diamonds());
        assertTrue(cancelled(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, block)));
        assertTrue(cancelled(new BlockBreakEvent(block, alex)));
        // Each of the two refusals sends its own message, one for the click and one for the break.
        assertEquals(List.of(REFUSED, REFUSED), alex.getMessages());
        assertFalse(cancelled(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, block)));
        assertFalse(cancelled(new BlockBreakEvent(block, steve)));
        assertEquals(AIR, block.getType());
        // After the owner's break, only the diamonds remain, dropped at the block centre 0.5 64.5
        // 0.5; the hologram is gone.
        assertEquals(List.of("0.5 64.5 0.5 DIAMOND x5"), seen(Entity.class));
    }

    @Test void closingTheEmptiedChestRemovesIt() {
        Block block = die(steve, 0, diamonds());
        Inventory inventory = ((Chest) block.getState()).getBlockInventory();
        // Closing while items remain must leave the chest standing.
        server.getPluginManager().callEvent(new InventoryCloseEvent(steve, inventory));
        assertEquals(CHEST, block.getType());
        inventory.clear();
        server.getPluginManager().callEvent(new InventoryCloseEvent(steve, inventory));
        assertEquals(AIR, block.getType());
        assertEquals(List.of(), seen(Entity.class));
    }

    @Test void reloadAppliesTheEditedConfig() throws Exception {
        die(steve, 0, diamonds());
        // Both the hologram format and the reload message are replaced, so the checks below can
        // only pass if the edited file was read.
        config("&6%player%'s Death Chest &7- &e%time%", "%player% %time%");
        config("&aDeathChest config reloaded.", "done");
        server.dispatch(admin, "deathchest reload");
        assertEquals(List.of("done"), admin.getMessages());
        // The hologram that already stands shows the new format, so a reload reaches existing
        // chests too.
        assertEquals(List.of("0.5 65.0 0.5 Steve 10:00"), seen(ArmorStand.class));
    }

    @Test void commandNeedsThePermissionAndRemovesAll() {
        Block first = die(steve, 0, diamonds());
        Block second = die(alex, 3, new ItemStack(BREAD, 2));
        server.dispatch(alex, "deathchest removeall");
        assertEquals(List.of("§cYou do not have permission to do that."), alex.getMessages());
        // Without the permission, no completions are offered, even for a matching prefix.
        assertEquals(List.of(), server.tabComplete(alex, "deathchest re"));
        assertEquals(CHEST, first.getType());
        assertEquals(List.of("reload", "removeall"), server.tabComplete(admin, "deathchest re"));
        assertEquals(List.of("reload"), server.tabComplete(admin, "deathchest REL"));
        // The unknown subcommand foo gets the usage line, and it comes first in Admin's messages.
        server.dispatch(admin, "deathchest foo");
        server.dispatch(admin, "deathchest removeall");
        assertEquals(List.of("§eUsage: /deathchest <reload|removeall>", "§aAll death chests were removed."), admin.getMessages());
        assertEquals(List.of(AIR, AIR), List.of(first.getType(), second.getType()));
        // removeall drops each chest's contents at its block centre and leaves no holograms.
        assertEquals(List.of("0.5 64.5 0.5 DIAMOND x5", "3.5 64.5 0.5 BREAD x2"), seen(Entity.class));
    }

    @Test void countdownRoundsTheTimeLeftUp() throws Exception {
        config("despawn-seconds: 600", "despawn-seconds: 61");
        plugin.reloadConfig();
        die(steve, 0, diamonds());
        // Some time has passed since the chest was made, so under 61 seconds remain; only rounding
        // up still gives 01:01.
        assertTrue(seen(ArmorStand.class).get(0).endsWith("01:01"));
    }

    @Test void expiredChestDespawnsAndAReplacedOneIsForgotten() throws Exception {
        config("despawn-seconds: 600", "despawn-seconds: 1");
        plugin.reloadConfig();
        Block expired = die(steve, 0, diamonds());
        config("despawn-seconds: 1", "despawn-seconds: 600");
        plugin.reloadConfig();
        // Alex's chest, with 600 seconds left, is turned to stone; the plugin must drop its record
        // rather than keep a chest that is gone.
        die(alex, 3, new ItemStack(BREAD, 2)).setType(STONE);
        // Sleeping past the one-second expiry and then running 20 ticks lets the plugin's timer
        // act.
        Thread.sleep(1100);
        for (int i = 0; i < 20; i++) server.tick();
        assertEquals(AIR, expired.getType());
        // The expired chest spills its diamonds. Alex's replaced chest leaves neither bread nor
        // hologram behind.
        assertEquals(List.of("0.5 64.5 0.5 DIAMOND x5"), seen(Entity.class));
        // No record with a name remains in chests.yml.
        assertFalse(Files.readString(file("chests.yml")).contains("name:"));
    }

    @Test void chestsOutliveARestartAndRecordsOfMissingWorldsAreKept() throws Exception {
        Block block = die(steve, 0, diamonds());
        server.stop();
        // Appends a record for a world the server lacks; it must survive both loading and saving.
        Files.writeString(file("chests.yml"), Files.readString(file("chests.yml")) + "  n0:\n    world: nether\n    name: Alex\n");
        server.load(getClass().getClassLoader());
        // The reload disables and loads the plugin again, yet only one hologram may stand over the
        // chest afterwards.
        server.reload();
        assertEquals(List.of("DIAMOND x5"), contents(block));
        assertEquals(1, seen(ArmorStand.class).size());
        assertTrue(cancelled(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, block)));
        assertFalse(cancelled(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, block)));
        server.stop();
        // Steve's record is saved first and the nether record after it under the key u1, not under
        // its old key n0.
        assertTrue(Files.readString(file("chests.yml")).matches("(?s).*name: Steve.*  u1:\\s+world: nether.*"));
    }

    @Test void messagesFillPlaceholdersColourAndFlagMissingKeys() {
        // The &a inside the filled value also becomes §a, which shows that placeholders are filled
        // before colour codes are translated.
        assertEquals("§cThis death chest belongs to §aBob.", Messages.get("not-owner", "player", "&aBob"));
        assertEquals("Missing message: nope", Messages.get("nope"));
    }
}
