// Stand-in for the Minecraft server (Bukkit's Server and PluginLoader): loads plug-in jars from plugins/, enables and
// disables them, runs commands of the console and of the players listed in server.yml, and ticks the scheduler 20 times
// a second on its one server thread. Its subclasses under org.bukkit.craftbukkit give the server version.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public abstract class StandInServer implements Server, PluginLoader {
    private final File folder;
    private final String minecraftVersion;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<String> consoleLines = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            console(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void sendMessage(BaseComponent... components) {
                    console(StandInPlayer.describe(components));
                }
            };
        }
    };

    protected StandInServer(File folder, String minecraftVersion) {
        this.folder = folder;
        this.minecraftVersion = minecraftVersion;
    }

    /**
     * Opens a server on a folder. Its server.yml may set `version` (1.21, 1.20, 1.13 or 1.8) and list the online
     * `players` by name, each with world, x, y, z, op and explicit permission nodes (node: true/false).
     */
    @SuppressWarnings("unchecked")
    public static StandInServer open(File folder) throws IOException {
        File settingsFile = new File(folder, "server.yml");
        Map<String, Object> settings = settingsFile.exists()
            ? new Yaml().load(Files.readString(settingsFile.toPath(), StandardCharsets.UTF_8)) : null;
        settings = settings == null ? Map.of() : settings;
        String version = String.valueOf(settings.getOrDefault("version", "1.20"));
        StandInServer server = switch (version) {
            case "1.21" -> new org.bukkit.craftbukkit.CraftServer(folder);
            case "1.20" -> new org.bukkit.craftbukkit.v1_20_R3.CraftServer(folder);
            case "1.13" -> new org.bukkit.craftbukkit.v1_13_R2.CraftServer(folder);
            case "1.8" -> new org.bukkit.craftbukkit.v1_8_R3.CraftServer(folder);
            default -> throw new IllegalArgumentException("server.yml: version must be 1.21, 1.20, 1.13 or 1.8, not " + version);
        };
        Map<String, Map<String, Object>> listed = (Map<String, Map<String, Object>>) settings.getOrDefault("players", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : listed.entrySet()) {
            Map<String, Object> player = entry.getValue();
            Map<String, Boolean> permissions = (Map<String, Boolean>) player.getOrDefault("permissions", Map.of());
            server.players.put(entry.getKey(), new StandInPlayer(server, entry.getKey(), String.valueOf(player.getOrDefault("world", "world")),
                ((Number) player.getOrDefault("x", 0)).doubleValue(), ((Number) player.getOrDefault("y", 64)).doubleValue(),
                ((Number) player.getOrDefault("z", 0)).doubleValue(), Boolean.TRUE.equals(player.get("op")), permissions));
        }
        Bukkit.setServer(server);
        return server;
    }

    /** Loads a plug-in from its jar (or its classes folder) and enables it. */
    public JavaPlugin loadPlugin(File jarOrFolder) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()}, StandInServer.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = classLoader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        String name = description.getName();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                console("[" + record.getLevel() + "] [" + name + "] " + new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        JavaPlugin.prepare(this, description, new File(folder, "plugins/" + name), classLoader, logger);
        JavaPlugin plugin = Class.forName(description.getMain(), true, classLoader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugins.add(plugin);
        for (String command : description.getCommands().keySet()) {
            PluginCommand pluginCommand = plugin.getCommand(command);
            commands.put(command.toLowerCase(), pluginCommand);
            for (String alias : pluginCommand.getAliases()) {
                commands.put(alias.toLowerCase(), pluginCommand);
            }
        }
        // Each jar is enabled as soon as it is loaded, while the Bukkit server first loads every
        // plug-in and enables them only afterwards.
        logger.info("Enabling " + name + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            logger.severe("Error occurred while enabling " + name + ": " + e);
            e.printStackTrace();
            disablePlugin(plugin);
        }
        return plugin;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (javaPlugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            try {
                javaPlugin.setEnabled(false);
            } catch (Throwable e) {
                plugin.getLogger().severe("Error occurred while disabling " + plugin.getDescription().getName() + ": " + e);
                e.printStackTrace();
            }
            // Only the plug-in's scheduled tasks are dropped here; Bukkit's plugin manager also
            // unregisters the plug-in's event listeners and services when it disables a plug-in,
            // which this stub does not do.
            scheduler.cancelTasks(plugin);
        }
    }

    /** Runs a command line (a leading / optional) as the sender, as the server does when it is typed. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!((JavaPlugin) command.getPlugin()).isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "': plugin " + command.getPlugin().getDescription().getName() + " is disabled.");
            return;
        }
        // The command's permission is never tested here, unlike PluginCommand.execute, which calls
        // testPermission and sends the permission message instead of running the executor.
        try {
            if (!command.getExecutor().onCommand(sender, command, label, args) && !command.getUsage().isEmpty()) {
                for (String line : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(line);
                }
            }
        } catch (Throwable e) {
            console("[SEVERE] Unhandled exception executing command '" + commandLine + "': " + e);
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** What the command's TabCompleter offers for a partial command line, or null when it has none. */
    public List<String> complete(CommandSender sender, String partialLine) {
        String[] parts = partialLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // Bukkit's PluginCommand falls back to the names of the online players that match the last
        // argument when there is no completer or it returns null; this stub returns null in the
        // first case and passes the null through in the second.
        if (command == null || command.getTabCompleter() == null) {
            return null;
        }
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** One console line: `stop`, `@name command line` as that player, `tab partial line`, or a command of the console. */
    public boolean handleLine(String line) {
        line = line.trim();
        if (line.isEmpty()) {
            return true;
        }
        if (line.equals("stop") || line.equals("/stop")) {
            return false;
        }
        if (line.startsWith("@")) {
            String[] parts = line.substring(1).split(" ", 2);
            StandInPlayer player = players.get(parts[0]);
            if (player == null) {
                console("No online player named " + parts[0]);
            } else {
                dispatch(player, parts.length > 1 ? parts[1] : "");
            }
        } else if (line.startsWith("tab ")) {
            console("Completions: " + complete(console, line.substring(4)));
        } else {
            dispatch(console, line);
        }
        return true;
    }

    /** Runs the server: console lines from the input, 20 ticks a second, until `stop` or the end of the input. */
    public void run(InputStream input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        console("Done! Type a command, @<player> <command> to run it as a player, tab <partial command> to complete, stop to stop.");
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (!handleLine(line)) {
                    break;
                }
                continue;
            }
            scheduler.tick();
            nextTick += 50_000_000L;
        }
        stop();
    }

    /** Disables every plug-in, as the server does when it stops. */
    public void stop() {
        console("Stopping server");
        // Plug-ins are disabled here in load order, whereas Bukkit's plugin manager disables them
        // in reverse order of loading.
        for (JavaPlugin plugin : plugins) {
            disablePlugin(plugin);
        }
    }

    /** Advances the server by a number of ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    /** A line shown on the server console. */
    void console(String line) {
        synchronized (consoleLines) {
            consoleLines.add(line);
        }
        print(line);
    }

    /** Every line the console has shown so far: log records and messages to the console. */
    public List<String> consoleLines() {
        synchronized (consoleLines) {
            return new ArrayList<>(consoleLines);
        }
    }

    public CommandSender getConsole() {
        return console;
    }

    public StandInPlayer player(String name) {
        return players.get(name);
    }

    @Override
    public String getVersion() {
        return "StandInServer (MC: " + minecraftVersion + ")";
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new StandInBossBar(title, color, style);
    }

    /** Starts the server on a folder (default: the working folder) with the plug-in jars in its plugins/ folder. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".");
        StandInServer server = open(folder);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars are loaded in the order listFiles gives, without the depend and softdepend entries
        // of plugin.yml that Bukkit uses to order loading.
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(jar);
        }
        server.run(System.in);
        System.exit(0);
    }
}
