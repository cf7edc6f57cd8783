// Stand-in Spigot server for the Lô Tô plug-in (see README).
package standin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Imitates a Bukkit server, plug-in manager, scheduler and world in one object. It loads the
 * plug-in named in plugin.yml and passes events straight to its handler methods. Timer tasks run
 * only when tick is called. Messages to players, the console and everyone are written as lines
 * naming the receiver into lines.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler, World {
    public final List<String> lines = new ArrayList<>();
    private final File folder;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> left = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) { print(getName(), message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** One output line naming who gets it, colour codes left out. */
    public void print(String who, String what) {
        String line = who + ": " + what.replaceAll("§.", "");
        lines.add(line);
        System.out.println(line);
    }

    @SuppressWarnings("unchecked")
    public void start() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        ((Map<String, Object>) description.get("commands")).keySet().forEach(command -> commands.put(command, new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.get("permissions")).forEach((permission, values) ->
                permissionDefaults.put(permission, String.valueOf(values.getOrDefault("default", "op"))));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { print("[" + name + "]", record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), logger);
        plugin.onEnable();
    }

    public void stop() { plugin.onDisable(); }

    public StandInPlayer join(String name, String locale, boolean op) {
        StandInPlayer player = new StandInPlayer(this, name, locale, op, new Location(this, 2 * players.size(), 64, 0), left.remove(name));
        players.put(name, player);
        print(name, "joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves; what they carry is saved as it is now and comes back when they join again. */
    public void quit(String name) {
        StandInPlayer player = players.remove(name);
        player.save();
        left.put(name, player);
        print(name, "left the game");
    }

    public StandInPlayer getPlayer(String name) { return players.get(name); }

    boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length == 1) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void callEvent(Event event) {
        // Handlers run in the order they were registered, with no regard to priority or
        // ignoreCancelled, and a failing handler throws here, whereas Bukkit sorts by priority and
        // logs the failure.
        handlers.forEach((method, listener) -> {
            if (!method.getParameterTypes()[0].isInstance(event)) return;
            try {
                method.invoke(listener, event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + plugin.getName(), e.getCause());
            }
        });
    }

    public void tick(long count) {
        // Timer tasks run only when this is called; nothing advances on its own as in the Bukkit
        // scheduler.
        for (long i = 0; i < count; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.due != currentTick) continue;
                task.runnable.run();
                task.due += task.period;
            }
            tasks.removeIf(task -> task.cancelled || task.due <= currentTick);
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print(sender.getName(), "issued server command: /" + commandLine);
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public int broadcastMessage(String message) {
        print("everyone", message);
        return players.size();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() { return this; }
    @Override
    public BukkitScheduler getScheduler() { return this; }
    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(size, title);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also takes the listener class's
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
        }
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        // Nothing is spawned: the effect is only printed and the returned strike is an empty
        // object.
        print(standingAt(location), "[lightning effect, no damage]");
        return new LightningStrike() {};
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        print(standingAt(location), "[dropped at the feet] " + item);
        return new Item() {};
    }

    private String standingAt(Location location) {
        return players.values().stream().filter(player -> player.getLocation().equals(location))
                .map(StandInPlayer::getName).findFirst().orElse(location.toString());
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }
}
