package renmeTro;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Test helper: the stand-in server of stubs/ on a temporary folder, with the plug-in from
 * target/classes, as the server loads it. Online players by default: Admin (op), Viewer (holds the
 * view nodes) and Guest (no nodes), all in the world "world".
 */
public class TestServer {
    public static final String PLAYERS = "players:\n"
        + "  Admin: {world: world, x: 10.7, y: 64, z: -3.2, op: true}\n"
        + "  Viewer: {world: world, op: false, permissions: {renmetro.broadcast.view: true, renmetro.bossbar.view: true,"
        + " renmetro.actionbar.view: true, renmetro.title.view: true}}\n"
        + "  Guest: {world: world, op: false}\n";

    /** An address on this machine where nothing listens. */
    public static final String CLOSED = "http://127.0.0.1:9/";

    public final File folder;
    public StandInServer server;
    public JavaPlugin plugin;

    public TestServer(String serverYml) throws IOException {
        folder = Files.createTempDirectory("renmetro-test").toFile();
        Files.writeString(new File(folder, "server.yml").toPath(), serverYml);
    }

    /** A server with the default players, the shipped config.yml changed at the given path/value pairs, started. */
    public static TestServer started(Object... configPairs) throws Exception {
        return startedWith(PLAYERS, configPairs);
    }

    /** A server with the given server.yml, the shipped config.yml changed at the given path/value pairs, started. */
    public static TestServer startedWith(String serverYml, Object... configPairs) throws Exception {
        TestServer test = new TestServer(serverYml);
        test.config(configPairs);
        test.start();
        return test;
    }

    /** Writes plugins/renmeTro/config.yml: the jar's copy, update site addresses pointed at this machine, then the pairs. */
    public void config(Object... pairs) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        config.set("update-plugin.version-url-console", CLOSED + "VERSION-PLUGIN");
        config.set("update-plugin.version-url-player", CLOSED + "VERSION-PLUGIN");
        config.set("download-plugins.plugin-url", CLOSED + "renmeTro-1.1.jar");
        for (int i = 0; i < pairs.length; i += 2) {
            config.set((String) pairs[i], pairs[i + 1]);
        }
        config.save(file("config.yml"));
    }

    public void start() throws Exception {
        server = StandInServer.open(folder);
        plugin = server.loadPlugin(new File("target/classes"));
    }

    /** A file in the plug-in's data folder. */
    public File file(String path) {
        return new File(folder, "plugins/renmeTro/" + path);
    }

    public void console(String commandLine) {
        server.dispatch(server.getConsole(), commandLine);
    }

    public void as(String player, String commandLine) {
        server.dispatch(server.player(player), commandLine);
    }

    /** What the player received, colour codes stripped, as "kind: text". */
    public List<String> received(String player) {
        return server.player(player).received().stream().map(ChatColor::stripColor).collect(Collectors.toList());
    }

    /** What the player received while running the command line. */
    public List<String> reply(String player, String commandLine) {
        int before = received(player).size();
        as(player, commandLine);
        List<String> all = received(player);
        return all.subList(before, all.size());
    }

    /** The chat lines the player received. */
    public List<String> chat(String player) {
        return received(player).stream().filter(line -> line.startsWith("chat: ")).collect(Collectors.toList());
    }

    /** What the console showed, colour codes stripped. */
    public List<String> consoleLines() {
        return server.consoleLines().stream().map(ChatColor::stripColor).collect(Collectors.toList());
    }

    /** A text of the language file in use, colour codes rendered and then stripped. */
    public String text(String key) {
        YamlConfiguration lang = YamlConfiguration.loadConfiguration(file("lang/" + plugin.getConfig().getString("language") + ".yml"));
        return plain(lang.getString(key));
    }

    /** The lines of a list in the language file in use, colour codes stripped. */
    public List<String> lines(String key) {
        YamlConfiguration lang = YamlConfiguration.loadConfiguration(file("lang/" + plugin.getConfig().getString("language") + ".yml"));
        return lang.getStringList(key).stream().map(TestServer::plain).collect(Collectors.toList());
    }

    public static String plain(String text) {
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', text.replaceAll("\\{#[0-9a-fA-F]{6}}", "")));
    }

    /** Waits up to ten seconds for work done off the server thread. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
