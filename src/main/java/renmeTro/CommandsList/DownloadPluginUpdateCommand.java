/*
 * Downloads a plugin jar from a configured URL into an update folder and tells the sender where it
 * was saved. onCommand reloads the language file, checks the permission for players, requires two
 * update toggles to be on, creates the target folders, and derives the file name from the URL. It
 * then hands downloadFile to a background task, which reports either a clickable copy-the-path
 * message or error lines. langConfig and pluginUrl are fields rewritten on every call and then
 * read from inside that task.
 */
package renmeTro.CommandsList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import renmeTro.Main;
import renmeTro.RGBColors.RGBColorTranslator;

public class DownloadPluginUpdateCommand implements CommandExecutor {

    private final Plugin plugin;
    private FileConfiguration config;
    private YamlConfiguration langConfig;

    /**
     * Stored as a field, overwritten on every command and read later by the background task rather
     * than captured as a local.
     */
    private String pluginUrl;

    public DownloadPluginUpdateCommand(FileConfiguration config, YamlConfiguration langConfig,  Plugin plugin) {
        this.config = config;
        this.langConfig = langConfig;

        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String language = config.getString("language", "en");
        langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

        if (sender instanceof Player) {

            String permission = config.getString("all-permissions.download-plugin-command-version-permission");
            if (!sender.hasPermission(permission)) {
                String permissionNoMessage = langConfig.getString("download-plugin.no-permission-message");

                permissionNoMessage = permissionNoMessage.replaceAll("\\\\n", "\n");
                permissionNoMessage = RGBColorTranslator.translateRGBColors(permissionNoMessage);

                permissionNoMessage = ChatColor.translateAlternateColorCodes('&', permissionNoMessage);

                sender.sendMessage(ChatColor.WHITE + permissionNoMessage);
                return true;
            }

        }

        // These toggles are read from plugin.getConfig() rather than the config field. Both must
        // be true; if either is false, the same disabled message list is sent.
        boolean enableConsole = plugin.getConfig().getBoolean("update-plugin.update-checker-console");

        if (!enableConsole) {
            // Each list entry is sent as its own chat line. A missing key yields an empty list,
            // and then nothing is sent.
            List<String> downloadUpdatesDisabledMessage = langConfig.getStringList("download-plugin.download-updates-disabled-message");

            for (String message : downloadUpdatesDisabledMessage) {
                message = RGBColorTranslator.translateRGBColors(message);
                message = ChatColor.translateAlternateColorCodes('&', message);
                sender.sendMessage(ChatColor.WHITE + message);
            }
            return true;
        }
        boolean enablePlayers = plugin.getConfig().getBoolean("update-plugin.update-checker-player");

        if (!enablePlayers){
            List<String> downloadUpdatesDisabledMessage = langConfig.getStringList("download-plugin.download-updates-disabled-message");

            for (String message : downloadUpdatesDisabledMessage) {
                message = RGBColorTranslator.translateRGBColors(message);
                message = ChatColor.translateAlternateColorCodes('&', message);
                sender.sendMessage(ChatColor.WHITE + message);
            }
            return true;
        }

        File pluginFolder = plugin.getDataFolder();
        // The default update folder is created even when a custom full path is configured below.
        File updateFolder = new File(pluginFolder, "update");

        if (!updateFolder.exists()) {
            updateFolder.mkdirs();
        }

        boolean isDefaultFolderPath = config.getBoolean("download-plugins.use-default-folder-path");
        File pluginUpdateFolder;

        if (isDefaultFolderPath) {
            File pluginFolderPath = plugin.getDataFolder();
            pluginUpdateFolder = new File(pluginFolderPath, "update");
        } else {
            // When the default path is off, this absolute path from config decides where the jar
            // lands.
            String fullUpdateFolderPath = config.getString("download-plugins.full-update-folder-path");
            pluginUpdateFolder = new File(fullUpdateFolderPath);
        }

        if (!pluginUpdateFolder.exists()) {
            pluginUpdateFolder.mkdirs();
        }

        pluginUrl = config.getString("download-plugins.plugin-url");
        // Takes everything after the last slash, so a URL ending in /files/Plugin.jar gives
        // Plugin.jar. With no slash, lastIndexOf returns -1 and the whole string is used.
        String pluginName = pluginUrl.substring(pluginUrl.lastIndexOf("/") + 1);
        File pluginFile = new File(pluginUpdateFolder, pluginName);

        // The download and its replies run on the common ForkJoinPool, off the server thread.
        CompletableFuture.runAsync(() -> {
        // Only IOException is caught here. Both success and error replies are sent from the
        // background thread.
        try {
            // For HTTP error status codes, getInputStream throws IOException, so such responses go
            // to the error branch.
            downloadFile(pluginUrl, pluginFile);

            // The folder path, not the jar path, is what the message shows and the click copies.
            String filePath = pluginFile.getParentFile().getAbsolutePath();

            List<String> pluginDownloadsComplete = langConfig.getStringList("download-plugin.plugin-downloads-complete");
            List<String> copyPathHoverList = langConfig.getStringList("download-plugin.copy-path-hover");

            // Hover lines are converted once, so every completion line below carries the same
            // hover text.
            List<BaseComponent[]> hoverTextComponents = new ArrayList<>();

            for (String line : copyPathHoverList) {
                line = RGBColorTranslator.translateRGBColors(line);
                line = ChatColor.translateAlternateColorCodes('&', line);
                hoverTextComponents.add(TextComponent.fromLegacyText(line));
            }

            for (String line : pluginDownloadsComplete) {
                line = RGBColorTranslator.translateRGBColors(line);
                line = ChatColor.translateAlternateColorCodes('&', line);

                // The path is inserted after color translation, so any & characters in a folder
                // name are not read as color codes.
                line = line.replace("%path%", filePath);

                TextComponent message = new TextComponent(line);
                message.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, filePath));
                // With no hover lines configured, the message gets a click action but no hover.
                if (!hoverTextComponents.isEmpty()) {
                    List<BaseComponent> hoverMessage = new ArrayList<>();
                    int size = hoverTextComponents.size();

                    // Joins the hover lines with a newline component between each pair and none
                    // after the last: three lines give line, newline, line, newline, line.
                    for (int i = 0; i < size; i++) {
                        hoverMessage.addAll(Arrays.asList(hoverTextComponents.get(i)));
                        if (i < size - 1) {
                            hoverMessage.add(new TextComponent("\n"));
                        }
                    }

                    message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new Text(hoverMessage.toArray(new BaseComponent[0]))));
                }

                // Consoles cannot click or hover, so they get the legacy text only.
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    player.spigot().sendMessage(message);
                } else {
                    sender.sendMessage(message.toLegacyText());
                }
            }

        } catch (IOException e) {
            // Sent when the connection, the transfer, the length check or the final move fails.
            List<String> errorPluginDownload = langConfig.getStringList("download-plugin.error-plugin-download");

            for (String message : errorPluginDownload) {
                message = RGBColorTranslator.translateRGBColors(message);
                message = ChatColor.translateAlternateColorCodes('&', message);
                sender.sendMessage(ChatColor.WHITE + message);
            }
        }
        });

        // Returns at once, before the download has finished.
        return true;
    }

    private void downloadFile(String url, File destination) throws IOException {
        // Timeouts default to 5000 ms and the buffer to 8192 bytes when the keys are absent.
        int connectionTimeout = config.getInt("download-plugins.connection-timeout", 5000);
        int readTimeout = config.getInt("download-plugins.read-timeout", 5000);
        int bufferSize = config.getInt("download-plugins.buffer-size", 8192);
        URL pluginUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) pluginUrl.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);
        // Written under a .part name and renamed once the whole body has arrived, so a transfer cut
        // short leaves no partial jar.
        File partFile = new File(destination.getPath() + ".part");
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(partFile)) {
            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            // Loops until read returns -1; a zero-length read simply repeats the loop.
            while ((bytesRead = in.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
            }
            // getContentLengthLong returns -1 when the server sends no length, so the check then
            // always passes. For example, with an announced length of 1000 and 600 bytes written,
            // the download fails.
            if (partFile.length() < connection.getContentLengthLong()) {
                throw new IOException("The download ended before its announced length");
            }
        } finally {
            // Runs even when the transfer or the length check throws.
            connection.disconnect();
        }
        // Reached only after a complete transfer; it replaces any existing jar of the same name.
        Files.move(partFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
