// Stands in for Bukkit's Server: one world, its players and entities, the plugins, their events,
// commands and timers. Its main is a console that loads plugin jars and plays the game's part.
package org.bukkit;

import java.io.*;
import java.net.*;
import java.util.*;

import org.bukkit.block.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {
    static Server current;

    private final File pluginsFolder;
    private final World world = new World(this, "world");
    private final Map<String, Player> players = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Map<JavaPlugin, ClassLoader> plugins = new LinkedHashMap<>();
    private long ticks;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        current = this;
    }

    // ==================================================================
    //  The world and who is in it
    // ==================================================================

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    // A player is made on the first use of the name, at 0 64 0.
    public Player getPlayer(String name) {
        // Any name yields a player, made on first use; Bukkit's getPlayer returns null for a
        // player who is not online.
        return players.computeIfAbsent(name, n -> new Player(n, new Location(world, 0, 64, 0)));
    }

    public Entity getEntity(UUID id) { return entities.get(id); }
    public Collection<Entity> getEntities() { return entities.values(); }
    public PluginManager getPluginManager() { return pluginManager; }

    <T extends Entity> T add(T entity) {
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    // ==================================================================
    //  Plugins and timers
    // ==================================================================

    // Reads plugin.yml from the loader, makes the main class with its data folder and commands,
    // and enables it.
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = Objects.requireNonNull(loader.getResourceAsStream("plugin.yml"), "plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.init(this, name, new File(pluginsFolder, name), commands.keySet(), loader);
        plugins.put(plugin, loader);
        plugin.onEnable();
        System.out.println("[Server] " + name + " " + description.get("version") + " enabled");
        return plugin;
    }

    private void disable(JavaPlugin plugin) {
        pluginManager.disablePlugin(plugin);
        tasks.removeIf(task -> task.getOwner() == plugin);
        plugins.remove(plugin);
        System.out.println("[Server] " + plugin.getName() + " disabled");
    }

    // A server's reload: each plugin is disabled, then loaded and enabled again; the world stays.
    public void reload() throws Exception {
        // Each plugin's own class loader is reused, so static fields of its classes keep their
        // values. Bukkit's reload makes new loaders and disables every plugin before loading any.
        for (Map.Entry<JavaPlugin, ClassLoader> plugin : new ArrayList<>(plugins.entrySet())) {
            disable(plugin.getKey());
            load(plugin.getValue());
        }
    }

    public void stop() {
        new ArrayList<>(plugins.keySet()).forEach(this::disable);
    }

    public BukkitTask schedule(JavaPlugin plugin, Runnable body, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, body, ticks + Math.max(1, delay), Math.max(1, period));
        tasks.add(task);
        return task;
    }

    /**
     * Time only passes when tick is called, whether by a test or by main's ticker thread; nothing
     * runs by itself.
     */
    public void tick() {
        ticks++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.tick(ticks)) tasks.remove(task);
        }
    }

    // ==================================================================
    //  Commands
    // ==================================================================

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins.keySet()) {
            PluginCommand command = plugin.getCommand(label.toLowerCase());
            if (command != null) return command;
        }
        return null;
    }

    // False when no plugin has the command.
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = command(words[0]);
        if (command == null || command.getExecutor() == null) return false;
        // The executor's result is ignored and no plugin.yml permission is checked; Bukkit sends
        // the command's usage when onCommand returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    // The completions of the line's last word; a trailing space starts an empty one.
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ==================================================================
    //  The console
    // ==================================================================

    // The console's sender has every permission and prints what it is sent.
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { System.out.println(message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    // Loads each plugin jar named, ticks 20 times a second and plays the lines typed, one at a time.
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Server.class.getClassLoader()));
        }
        Thread ticker = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(50);
                    synchronized (server) { server.tick(); }
                }
            } catch (InterruptedException stopped) {
                // the console stops
            }
        });
        ticker.setDaemon(true);
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] w = line.trim().split("\\s+");
            try {
                // While waiting, the ticker runs on.
                if (w[0].equals("wait")) Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                else if (!w[0].isEmpty()) synchronized (server) { server.play(w, line.trim()); }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        ticker.interrupt();
        synchronized (server) { server.stop(); }
    }

    private void play(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "die" -> {
                Player player = getPlayer(w[1]);
                player.teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                List<ItemStack> drops = new ArrayList<>();
                for (int i = 5; i < w.length; i++) {
                    String[] item = w[i].split(":");
                    drops.add(new ItemStack(Material.valueOf(item[0].toUpperCase()), item.length > 1 ? Integer.parseInt(item[1]) : 1));
                }
                PlayerDeathEvent event = new PlayerDeathEvent(player, drops);
                pluginManager.callEvent(event);
                System.out.println(w[1] + " died at " + player.getLocation());
                for (ItemStack item : event.getDrops()) world.dropItemNaturally(player.getLocation(), item);
            }
            case "open" -> {
                Player player = getPlayer(w[1]);
                Block block = blockAt(w, 2);
                PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block);
                pluginManager.callEvent(event);
                if (event.isCancelled()) System.out.println("opening cancelled");
                else if (!(block.getState() instanceof Chest chest)) System.out.println("nothing to open");
                else {
                    Inventory inventory = chest.getBlockInventory();
                    System.out.println(w[1] + " opens a chest: " + contents(inventory));
                    if (w.length > 5 && w[5].equals("take")) {
                        inventory.clear();
                        System.out.println(w[1] + " takes everything");
                    }
                    pluginManager.callEvent(new InventoryCloseEvent(player, inventory));
                }
            }
            case "break" -> {
                Block block = blockAt(w, 2);
                BlockBreakEvent event = new BlockBreakEvent(block, getPlayer(w[1]));
                pluginManager.callEvent(event);
                if (event.isCancelled()) {
                    System.out.println("breaking cancelled");
                    return;
                }
                if (block.getState() instanceof Chest chest) {
                    for (ItemStack item : chest.getBlockInventory().getContents()) {
                        if (item != null) world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), item);
                    }
                }
                block.setType(Material.AIR);
                System.out.println("broken");
            }
            case "set" -> blockAt(w, 1).setType(Material.valueOf(w[4].toUpperCase()));
            case "as" -> {
                if (!dispatch(getPlayer(w[1]), line.split("\\s+", 3)[2])) System.out.println("Unknown command");
            }
            case "tab" -> System.out.println(String.join(" ", tabComplete(console, line.substring(3).stripLeading())));
            case "look" -> look();
            case "reload" -> reload();
            default -> {
                if (!dispatch(console, line)) System.out.println("Unknown command: " + w[0]);
            }
        }
    }

    private Block blockAt(String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static String contents(Inventory inventory) {
        StringJoiner stacks = new StringJoiner(", ").setEmptyValue("empty");
        for (ItemStack item : inventory.getContents()) {
            if (item != null) stacks.add(item.toString());
        }
        return stacks.toString();
    }

    private void look() {
        for (Block block : world.blocks.values()) {
            Location at = block.getLocation();
            String chest = block.getState() instanceof Chest c ? ": " + contents(c.getBlockInventory()) : "";
            if (!block.isEmpty()) System.out.println("block " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " " + block.getType() + chest);
        }
        for (Entity entity : entities.values()) {
            if (entity instanceof ArmorStand) System.out.println("hologram at " + entity.getLocation() + ": " + entity.getCustomName());
            if (entity instanceof Item item) System.out.println("item at " + entity.getLocation() + ": " + item.getItemStack());
        }
    }
}
