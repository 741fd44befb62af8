// Stand-in for a Paper server, not a server: it loads the plugin jar by its plugin.yml, ticks 20 times a
// second and drives the plugin from console lines, printing what players and the console receive.
// Start: java -jar stubs/target/server.jar target/InventorySync.jar (see the README for the lines).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    final PrintStream out;
    private final File folder;
    private final String version;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInSender console;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private JavaPlugin plugin;
    private boolean enabled;
    private long tick;
    private long idleUntil;

    private record Task(long due, Runnable task) implements BukkitTask {
    }

    /** The data folder is plugins/NAME/ under folder; version is the Minecraft version reported. */
    public StandInServer(File folder, String version, PrintStream out) {
        this.folder = folder;
        this.version = version;
        this.out = out;
        console = new StandInSender(out, "console");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server.jar PLUGIN.jar (MC_VERSION or -Dmc.version sets the version)");
            System.exit(2);
        }
        String version = System.getProperty("mc.version", System.getenv().getOrDefault("MC_VERSION", "1.20.4"));
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(), version, System.out);
        server.load(new File(args[0]));
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the plugin from a jar (or a classes folder) by its plugin.yml, then enables it. */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException(jar + " holds no plugin.yml");
            }
            description = new Yaml().load(in);
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((name, permission) -> {
                    // Only a boolean true default counts and children are not read, whereas Bukkit
                    // also grants each child of a granted permission.
                    if (Boolean.TRUE.equals(permission.get("default"))) {
                        defaultPermissions.add(name);
                    }
                });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        logger.info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + description.get("version"));
        enabled = true;
        plugin.onEnable();
    }

    /** Ticks until "stop" or the end of input: each tick runs the tasks that are due, then one line. */
    public void run(BufferedReader in) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                in.lines().forEach(lines::add);
            } catch (UncheckedIOException e) {
                out.println("[server] cannot read the console: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            tick++;
            List<Task> due = tasks.stream().filter(task -> task.due() <= tick).toList();
            tasks.removeAll(due);
            for (Task task : due) {
                try {
                    task.task().run();
                } catch (RuntimeException e) {
                    logger.severe("A task of " + plugin.getName() + " generated an exception: " + e);
                }
            }
            String line = tick < idleUntil ? null : lines.poll();
            if (line != null && line.trim().equals("stop")) {
                break;
            }
            if (line != null) {
                handle(line);
            }
            Thread.sleep(50);
        }
        disablePlugin(plugin);
    }

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> {
                    StandInPlayer player = online(words[1]);
                    callEvent(new PlayerQuitEvent(player));
                    player.online = false;
                }
                case "perm" -> online(words[1]).permissions.put(words[2], Boolean.parseBoolean(words[3]));
                case "as" -> dispatch(online(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "give" -> give(online(words[1]), Material.valueOf(words[2].toUpperCase()),
                        Integer.parseInt(words[3]), words.length > 4 ? Integer.parseInt(words[4]) : -1);
                case "drop" -> {
                    StandInPlayer player = online(words[1]);
                    // Events here cannot be cancelled, so the drop, pickup or click always goes
                    // ahead; on a server these three events are cancellable and a cancelled one
                    // stops the action.
                    callEvent(new PlayerDropItemEvent(player));
                    player.inventory.setItem(Integer.parseInt(words[2]), null);
                }
                case "level" -> online(words[1]).setLevel(Integer.parseInt(words[2]));
                case "world" -> callEvent(new PlayerChangedWorldEvent(online(words[1])));
                case "die" -> {
                    StandInPlayer player = online(words[1]);
                    callEvent(new PlayerDeathEvent(player));
                    player.inventory.clear();
                }
                case "respawn" -> callEvent(new PlayerRespawnEvent(online(words[1])));
                case "inv" -> out.println(online(words[1]).describe());
                case "tab" -> tab(line.stripLeading().split("\\s+", -1));
                case "wait" -> idleUntil = tick + Math.round(Double.parseDouble(words[1]) * 20);
                default -> dispatch(console, words);
            }
        } catch (RuntimeException e) {
            out.println("[server] cannot run '" + line.trim() + "': " + e);
        }
    }

    private void join(String name, boolean op) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(), key -> new StandInPlayer(this, name));
        if (player.online) {
            throw new IllegalStateException(name + " is online already");
        }
        player.op = op;
        player.online = true;
        callEvent(new PlayerJoinEvent(player));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null || !player.online) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Without a slot the items go into the first empty storage slot, as a pickup does; else as a click. */
    private void give(StandInPlayer player, Material type, int amount, int slot) {
        if (slot < 0) {
            slot = player.inventory.firstEmpty();
            if (slot < 0) {
                throw new IllegalStateException(player.getName() + " has no empty storage slot");
            }
            callEvent(new EntityPickupItemEvent(player));
        } else {
            callEvent(new InventoryClickEvent(player));
        }
        // Unlike a server pickup, nothing merges into a matching stack, and a click overwrites
        // whatever the slot held.
        player.inventory.setItem(slot, new ItemStack(type, amount));
    }

    private void dispatch(StandInSender sender, String[] words) {
        String label = words[0].replaceFirst("^/", "");
        PluginCommand command = enabled ? plugin.getCommand(label) : null;
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            // The boolean result is dropped and plugin.yml's permission and aliases go unchecked,
            // unlike Bukkit, which checks the command's permission first and sends the usage text
            // when the executor returns false.
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** words: tab, NAME or console, COMMAND, ARGS...; a trailing space gives a last, empty argument. */
    private void tab(String[] words) {
        StandInSender sender = words[1].equals("console") ? console : online(words[1]);
        PluginCommand command = enabled ? plugin.getCommand(words[2]) : null;
        List<String> completions = command == null ? List.of()
                : command.tabComplete(sender, words[2], Arrays.copyOfRange(words, 3, words.length));
        out.println("[tab] " + String.join(", ", completions));
    }

    private void callEvent(Event event) {
        handlers.forEach((method, listener) -> {
            // Handlers run in registration order, with no EventPriority or ignoreCancelled, which
            // Bukkit honours.
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    logger.severe("Could not pass event " + event.getClass().getSimpleName() + " to "
                            + plugin.getName() + ": " + e.getCause());
                }
            }
        });
    }

    boolean grantsByDefault(String permission) {
        return defaultPermissions.contains(permission);
    }

    @Override
    public String getVersion() {
        // Only the "(MC: ...)" part has a server's form; the text before it is fixed here.
        return "StandIn-Server (MC: " + version + ")";
    }

    /** An online player by name, ignoring case; else the one whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        StandInPlayer exact = players.get(name.toLowerCase());
        if (exact != null && exact.online) {
            return exact;
        }
        return getOnlinePlayers().stream()
                .filter(player -> player.getName().toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparingInt(player -> player.getName().length())).orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // A new snapshot on each call, whereas a server's collection is a live view that follows
        // joins and quits.
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    /** Handlers are the listener's public methods marked @EventHandler, each taking one event. */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found, and a second listener of the same class replaces the
        // first in the Method-keyed map; Bukkit also registers non-public handlers and keeps every
        // listener.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.put(method, listener);
            }
        }
    }

    /** Runs onDisable once, then drops the plugin's listeners, tasks and commands. */
    @Override
    public void disablePlugin(Plugin target) {
        if (!enabled) {
            return;
        }
        enabled = false;
        logger.info("[" + target.getName() + "] Disabling " + target.getName());
        target.onDisable();
        handlers.clear();
        tasks.clear();
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskLater(owner, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        Task scheduled = new Task(tick + Math.max(1, delay), task);
        tasks.add(scheduled);
        return scheduled;
    }
}
