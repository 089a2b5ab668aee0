/*
 * Checks a remote version file and tells command senders and online players whether the running
 * plugin version matches it. The command entry point and the timer both lead to
 * checkForUpdatesPlayer, which applies the enable switches and hands a callback to
 * checkUpdatesPlayer. That method reads the remote file off the main thread and either feeds the
 * trimmed version to the callback or sends the error lines itself. Message text is reloaded from
 * the lang folder for the configured language before each send, replacing the shared langConfig
 * field. Permissions and language come from the config passed in, while the update switches,
 * interval and URL are read from plugin.getConfig().
 */
package renmeTro.CommandsList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Consumer;

import renmeTro.Main;
import renmeTro.RGBColors.RGBColorTranslator;

public class UpdateCheckerCommand implements CommandExecutor {

    /**
     * Source of the language key and the command permission, read separately from
     * plugin.getConfig(), which supplies the update settings.
     */
    private FileConfiguration config;
    private final Plugin plugin;
    /**
     * Overwritten with a freshly loaded language file before every message is built, so the value
     * given to the constructor is only kept until the first message.
     */
    private FileConfiguration langConfig;

    public UpdateCheckerCommand(FileConfiguration config, Plugin plugin, FileConfiguration langConfig) {
        this.plugin = plugin;
        this.langConfig = langConfig;
        this.config = config;
    }



    /**
     * Does nothing when player checks are disabled or the interval is -1; otherwise the first
     * check waits one full interval before it runs.
     */
    public void startUpdateCheckScheduler() {

        boolean updateCheckerEnabled = plugin.getConfig().getBoolean("update-plugin.update-checker-player");
        if (!updateCheckerEnabled) {
            return;
        }

        // Получаем интервал проверки из конфигурации
        int checkInterval = plugin.getConfig().getInt("update-plugin.update-check-interval-player");
        if (checkInterval == -1) {
            return; // Выходим из метода, не запуская задачу
        }

        // Конвертируем интервал из секунд в тики (20 тиков в секунде)
        int delayTicks = 20 * checkInterval; // Задержка перед первым выполнением задачи
        // Example: an interval of 60 seconds gives 1200 ticks, so checks run at tick 1200, 2400,
        // 3600 and so on, about once a minute at 20 ticks per second.
        int intervalTicks = 20 * checkInterval; // Интервал между выполнениями задачи

        BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
        // The repeating task is registered only when this delayed task fires, so calling
        // stopUpdateCheckScheduler before then also keeps the repeating task from ever being
        // created.
        scheduler.scheduleSyncDelayedTask(plugin, () -> {
            // Проверяем наличие разрешений для всех игроков на сервере
            for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                // Read from the plugin configuration on each pass, so a reloaded value applies
                // from the next pass on without restarting the timer.
                String updateCheckPermission = plugin.getConfig().getString("all-permissions.auto-new-no-command-version-plugin-permission");
                if (player.hasPermission(updateCheckPermission)) {
                    // Если у игрока есть разрешение, вызываем метод проверки обновлений
                    checkForUpdatesPlayer(player);
                }
            }

            // Планируем задачу для вызова метода checkForUpdatesPlayer каждые checkInterval секунд после первой проверки
            scheduler.scheduleSyncRepeatingTask(plugin, () -> {
                // Проверяем наличие разрешений для всех игроков на сервере
                for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                    String updateCheckPermission = plugin.getConfig().getString("all-permissions.auto-new-no-command-version-plugin-permission");
                    if (player.hasPermission(updateCheckPermission)) {
                        // Если у игрока есть разрешение, вызываем метод проверки обновлений
                        checkForUpdatesPlayer(player);
                    }
                }
            }, intervalTicks, intervalTicks); // Задержка в тиках перед каждым следующим выполнением задачи
        }, delayTicks); // Задержка в тиках перед первой проверкой
    }

    public void stopUpdateCheckScheduler() {
        BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
        // Cancels every task this plugin has scheduled, not only the ones created by
        // startUpdateCheckScheduler, so any other timers of the plugin stop too.
        scheduler.cancelTasks(plugin);
    }




    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        boolean isPlayer = sender instanceof Player;
        // Only players are permission-checked; any other sender, such as the console, goes
        // straight to the update check.
        if (isPlayer && !((Player) sender).hasPermission(config.getString("all-permissions.check-version-command-permission"))) {

            String language = config.getString("language", "en");
            langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language );

            String permissionNoMessage = langConfig.getString("update-plugin-player.no-permission-message");
            // Turns each literal backslash-n in the stored text into a real line break, then
            // translates the RGB codes and finally the & color codes.
            permissionNoMessage = permissionNoMessage.replaceAll("\\\\n", "\n");
            permissionNoMessage = RGBColorTranslator.translateRGBColors(permissionNoMessage);
            permissionNoMessage = ChatColor.translateAlternateColorCodes('&', permissionNoMessage);
            sender.sendMessage(ChatColor.WHITE + permissionNoMessage);

            return true;
        } else {
            checkForUpdatesPlayer(sender);
            return true;
        }
    }

    public void checkForUpdatesPlayerOnReload(CommandSender sender) {
        if (sender == null) {
            return;
        }

        // Проверяем, включена ли проверка обновлений
        boolean updateCheckerEnabled = plugin.getConfig().getBoolean("update-plugin.update-checker-player");
        if (!updateCheckerEnabled) {
            return; // Выходим из метода, не выполняя проверку обновлений
        }

    }

    /**
     * Sends the disabled lines when either update-checker-console or update-checker-player is
     * false; the remote check starts only when both are true. A null sender is ignored.
     */
    public void checkForUpdatesPlayer(CommandSender sender) {
        if (sender == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("update-plugin.update-checker-console")) {

            String language = config.getString("language", "en");
            langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language );

            List<String> disabledUpdateMessages = langConfig.getStringList("update-plugin-player.updates-disabled-message");
            for (String line : disabledUpdateMessages) {
                line = RGBColorTranslator.translateRGBColors(line);
                String formattedLine = ChatColor.translateAlternateColorCodes('&', line);
                sender.sendMessage(ChatColor.WHITE + formattedLine);
            }
            return; // Выходим из метода, не выполняя проверку обновлений
        }
        // Проверяем, включена ли проверка обновлений
        if (!plugin.getConfig().getBoolean("update-plugin.update-checker-player")) {


            String language = config.getString("language", "en");
            langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language );

            List<String> disabledUpdateMessages = langConfig.getStringList("update-plugin-player.updates-disabled-message");
            for (String line : disabledUpdateMessages) {
                line = RGBColorTranslator.translateRGBColors(line);
                String formattedLine = ChatColor.translateAlternateColorCodes('&', line);
                sender.sendMessage(ChatColor.WHITE + formattedLine);
            }
            return; // Выходим из метода, не выполняя проверку обновлений
        }

        checkUpdatesPlayer(version -> {
            // Exact string comparison: any difference, including a remote version older than the
            // running one or "1.2" against "1.2.0", is reported as a new version.
            if (!plugin.getDescription().getVersion().equals(version)) {


                    String language = config.getString("language", "en");
                    langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language );

                    List<String> yesVersionMessages = langConfig.getStringList("update-plugin-player.yes-new-version-plugin-player");
                    for (String line : yesVersionMessages) {
                        // Placeholders are filled before color translation, so any color codes
                        // inside the fetched version text are translated as well.
                        line = line.replace("%yes-new-version-plugin-player%", version);
                        line = line.replace("%current-version-plugin-player%", plugin.getDescription().getVersion());
                        line = RGBColorTranslator.translateRGBColors(line);
                        String formattedLine = ChatColor.translateAlternateColorCodes('&', line);
                        sender.sendMessage(ChatColor.WHITE + formattedLine);
                    }
            } else {

                    String language = config.getString("language", "en");
                    langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language );
                    // Defaults to false, so the "no new version" lines are sent unless this key is
                    // set to true; the language file is loaded either way.
                    boolean disableNoVersionMessagesPlayer = plugin.getConfig().getBoolean("update-plugin.disable-message-no-version-plugin-player", false);

                    List<String> noVersionMessages = langConfig.getStringList("update-plugin-player.no-new-version-plugin-player");
                    if (!disableNoVersionMessagesPlayer) {
                        for (String line : noVersionMessages) {
                            line = line.replace("%no-new-version-plugin-player%", plugin.getDescription().getVersion());
                            line = RGBColorTranslator.translateRGBColors(line);
                            String formattedLine = ChatColor.translateAlternateColorCodes('&', line);
                            sender.sendMessage(ChatColor.WHITE + formattedLine);
                        }
                    }
            }
        }, sender);
        }



    public void checkUpdatesPlayer(Consumer<String> consumer, CommandSender sender) {
        // Runs on a background thread from CompletableFuture's default executor, so the callback,
        // every sendMessage in it and the error lines all execute off the main server thread. The
        // method returns at once, and the caller gets no signal of when or whether the check
        // finished.
        CompletableFuture.runAsync(() -> {
            // The URL is read from plugin.getConfig() on each call; a malformed URL, a failed
            // connection and an empty file all raise IOException and end in the error lines below.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(plugin.getConfig().getString("update-plugin.version-url-player")).openStream()))) {
                // Only the first line of the response is used, trimmed of surrounding whitespace.
                // An empty response has no first line and counts as a failed read.
                String version = reader.readLine();
                if (version == null) {
                    throw new IOException("The version file is empty");
                }
                consumer.accept(version.trim());
            } catch (IOException exception) {

                    String language = config.getString("language", "en");
                    langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language );

                    // The error lines take no placeholders, and the exception itself is neither
                    // printed nor logged.
                    List<String> errorVersionMessages = langConfig.getStringList("update-plugin-player.error-new-version-plugin-player");
                    for (String line : errorVersionMessages) {
                        line = RGBColorTranslator.translateRGBColors(line);
                        String formattedLine = ChatColor.translateAlternateColorCodes('&', line);
                        sender.sendMessage(ChatColor.WHITE + formattedLine);
                    }
            }
        });
    }
}
