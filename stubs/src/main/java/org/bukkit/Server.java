// Stand-in for a Minecraft server and its API: it loads the plugins, holds the players, runs the
// ticks and reads console lines (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private record Task(JavaPlugin plugin, Runnable runnable, long start, long period) {
    }

    /** Every line printed: what players saw and what the server did. */
    public final List<String> log = new ArrayList<>();
    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        // Each new Server overwrites Bukkit's static server, while Bukkit's own setServer refuses
        // a second one; the tests rely on this to get a fresh server per test.
        Bukkit.setServer(this);
    }

    /** Loads every jar in plugins/ of the working folder, then runs one console line at a time. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        Server server = new Server(new File("plugins"), System.out);
        File[] jars = server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.console(line.trim());
            } catch (RuntimeException e) {
                server.print("Error: " + e);
            }
        }
        server.disablePlugins();
    }

    /** Reads plugin.yml through the loader, creates its main class and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
            plugin.init(this, new File(pluginsFolder, name));
            if (description.get("commands") instanceof Map<?, ?> declared) {
                declared.keySet().forEach(command -> commands.put(command.toString().toLowerCase(), plugin));
            }
            plugins.add(plugin);
            plugin.onEnable();
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plugin", e);
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
            pluginManager.unregisterEvents(plugin);
            tasks.removeIf(task -> task.plugin() == plugin);
        }
        plugins.clear();
        commands.clear();
    }

    /** Disables every plugin and loads each again as a new instance; players stay. */
    public void reload() {
        List<JavaPlugin> again = new ArrayList<>(plugins);
        disablePlugins();
        again.forEach(plugin -> loadPlugin(plugin.getClass().getClassLoader()));
    }

    public void schedule(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        tasks.add(new Task(plugin, runnable, tick + delay, Math.max(1, period)));
    }

    /**
     * Time moves only when this is called, at 20 ticks per console "wait" second, and due tasks
     * run in the order they were scheduled; nothing runs on a clock of its own as on a live
     * server.
     */
    public void tick() {
        for (Task task : new ArrayList<>(tasks)) {
            if (tick >= task.start() && (tick - task.start()) % task.period() == 0) {
                task.runnable().run();
            }
        }
        tick++;
    }

    public void print(String line) {
        log.add(line);
        out.println(line);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayer(String name) {
        // Only a whole name matches, ignoring case, whereas Bukkit's getPlayer(String) also
        // accepts the start of a name.
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private Player player(String name) {
        return Objects.requireNonNull(getPlayer(name), "no player named " + name);
    }

    /** A command that a plugin's plugin.yml declares goes to its onCommand; any other is run by the game. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String name = words[0].toLowerCase();
        JavaPlugin plugin = commands.get(name);
        if (plugin == null) {
            // A command no plugin declares is only printed here, not carried out or rejected as a
            // real server would do.
            print("server ran: " + commandLine + " (as " + sender.getName() + ")");
            return true;
        }
        return plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private boolean call(Event event) {
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    /** One console line, as listed in README.md. */
    public void console(String line) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                Player player = new Player(words[1], new World(words.length > 2 ? words[2] : "world"));
                players.put(player.getUniqueId(), player);
                print(player.getName() + " joined " + player.getWorld().getName());
            }
            case "op" -> player(words[1]).setOp(true);
            case "give" -> player(words[1]).getInventory().addItem(new ItemStack(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "hit" -> {
                if (call(new EntityDamageByEntityEvent(player(words[1]), player(words[2])))) {
                    print(words[1] + " hit " + words[2]);
                }
            }
            case "say" -> {
                Player player = player(words[1]);
                String text = line.split(" +", 3)[2];
                if (!text.startsWith("/")) {
                    print("<" + player.getName() + "> " + text);
                } else if (call(new PlayerCommandPreprocessEvent(player, text))) {
                    dispatchCommand(player, text.substring(1));
                }
            }
            case "tp" -> {
                Player player = player(words[1]);
                Location to = new Location(new World(words[2]));
                if (call(new PlayerTeleportEvent(player, to))) {
                    player.setLocation(to);
                    print(player.getName() + " teleported to " + words[2]);
                }
            }
            case "quit" -> {
                Player player = player(words[1]);
                // The result is ignored because Bukkit's quit event cannot be cancelled, although
                // Event here allows it.
                call(new PlayerQuitEvent(player));
                player.setOnline(false);
                players.remove(player.getUniqueId());
                print(player.getName() + " left");
            }
            case "wait" -> {
                for (int i = 0; i < 20 * Integer.parseInt(words[1]); i++) {
                    tick();
                }
            }
            case "reload" -> reload();
            default -> dispatchCommand(console, line);
        }
    }
}
