package renmeTro.CommandsList;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import renmeTro.Main;
import renmeTro.RGBColors.RGBColorTranslator;
import renmeTro.UpdateChecker;

/**
 * Handles the reload command: re-reads config.yml, restarts the update-check timers, restores
 * missing default files and reports the result in the configured language.
 */
public class ReloadConfigCommand implements CommandExecutor {

    private final Plugin plugin;
    private final FileConfiguration config;
    private final File configFile;
    private YamlConfiguration langConfig;
    private Map<UUID, Long> cooldowns = new HashMap<>();

    public ReloadConfigCommand(Plugin plugin, FileConfiguration config, File configFile, YamlConfiguration langConfig) {
        this.plugin = plugin;
        this.config = config;
        this.configFile = configFile;
        this.langConfig = langConfig;
    }

    private void saveCooldowns() {
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            long currentTime = System.currentTimeMillis();
            cooldowns.put(playerId, currentTime);
        }
    }


    private void restoreCooldowns() {
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            if (cooldowns.containsKey(playerId)) {
                long savedTime = cooldowns.get(playerId);
                cooldowns.put(playerId, savedTime);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Read from the current config on every call, so a changed node takes effect as soon as
        // the file has been reloaded.
        String reloadPermission = config.getString("all-permissions.reload-command-permission"); // Получаем разрешение из конфигурационного файла config.yml


        if (sender.hasPermission(reloadPermission)) { // Если у отправителя есть разрешение на перезагрузку, выполняем следующий код
            saveCooldowns();
            restoreCooldowns();

            try {
                // This first load happens before any timer is stopped. A missing file is restored
                // below; if the file can't be read or parsed, the command ends here with the error
                // message, and the running timers are left untouched.
                if (configFile.exists()) {
                    config.load(configFile); // Пытаемся загрузить конфигурационный файл заново
                }
            } catch (IOException | InvalidConfigurationException e) { // Если не удаётся загрузить, выводим ошибку и прекращаем выполнение
                String configReloadedMessageError = langConfig.getString("reload-command-messages.reload-message-error");
                configReloadedMessageError = configReloadedMessageError.replaceAll("\\\\n", "\n");
                configReloadedMessageError = RGBColorTranslator.translateRGBColors(configReloadedMessageError);
                configReloadedMessageError = ChatColor.translateAlternateColorCodes('&', configReloadedMessageError);
                sender.sendMessage(ChatColor.WHITE + configReloadedMessageError);
                e.printStackTrace();
                return true;
            }

            UpdateChecker updateChecker = new UpdateChecker(config, plugin, langConfig, plugin.getLogger());
            updateChecker.stopUpdateCheckScheduler(); // Вызываем метод, который отменяет уже существующие таймеры
            UpdateCheckerCommand updateCheckerCommand = new UpdateCheckerCommand(config, plugin, langConfig);
            // cancelTasks(plugin) cancels every task this plugin has scheduled, not only the
            // update checks, so anything else the plugin runs on the scheduler stops here as well.
            updateCheckerCommand.stopUpdateCheckScheduler(); // Вызываем метод, который отменяет уже существующие таймеры


            // Теперь мы можем загрузить конфигурационный файл заново
            plugin.reloadConfig(); // Перезагрузка конфигурационного файла




            if (!configFile.exists()) {
                // Создание папок, если они не существуют
                configFile.getParentFile().mkdirs();
                // Writes the bundled default only when no config file is present.
                plugin.saveResource("config.yml", false);

            }

            // Fresh instances are created after the reload. Their schedulers read
            // plugin.getConfig(), which now holds the reloaded values.
            updateChecker = new UpdateChecker(config, plugin, langConfig, plugin.getLogger());
            updateChecker.checkForUpdatesOnReload();
            updateChecker.startUpdateCheckScheduler();
            updateCheckerCommand = new UpdateCheckerCommand(config, plugin, langConfig);
            updateCheckerCommand.checkForUpdatesPlayerOnReload(sender);
            updateCheckerCommand.startUpdateCheckScheduler(); // Вызываем метод, который запускает таймеры вновь


            // Получение пути к папке данных плагина
            File dataFolder = plugin.getDataFolder();

            // Проверка наличия папки "update"
            File updateFolder = new File(dataFolder, "update");
            if (!updateFolder.exists()) {
                updateFolder.mkdirs();
            }

            // Проверка наличия папки "logs"
            File logsFolder = new File(dataFolder, "logs");
            if (!logsFolder.exists()) {
                logsFolder.mkdirs();
            }
            // Проверка наличия папки "lang"
            File langFolder = new File(dataFolder, "lang");
            if (!langFolder.exists()) {
                langFolder.mkdirs();
            }

            // Проверка наличия файла "ru.yml"
            File messagesRuFile = new File(langFolder, "ru.yml");
            // Missing language files are copied from the jar; saveResource with replace set to
            // false never overwrites existing ones, so user edits survive a reload.
            if (!messagesRuFile.exists()) {
                plugin.saveResource("lang/ru.yml", false);
            }

            // Проверка наличия файла "en.yml"
            File messagesEnFile = new File(langFolder, "en.yml");
            if (!messagesEnFile.exists()) {
                plugin.saveResource("lang/en.yml", false);
            }

            // Проверка наличия файла "ua.yml"
            File messagesUaFile = new File(langFolder, "ua.yml");
            if (!messagesUaFile.exists()) {
                plugin.saveResource("lang/ua.yml", false);
            }

            // Проверка наличия файла "pl.yml"
            File messagesPlFile = new File(langFolder, "pl.yml");
            if (!messagesPlFile.exists()) {
                plugin.saveResource("lang/pl.yml", false);
            }

            try {
                // Loaded again after the default files may have been written, so the language key
                // reflects the file now on disk.
                config.load(configFile); // Пытаемся загрузить конфигурационный файл заново


                String language = config.getString("language", "en");
                // langConfig is replaced only when this load succeeds; the error branch below
                // still uses the previously loaded language.
                langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);


                String configReloadedMessage = langConfig.getString("reload-command-messages.reload-success-message");
                // The pattern matches the two characters backslash and n, so "Line1\nLine2"
                // written literally in the YAML becomes two chat lines. The message key must
                // exist, otherwise replaceAll is called on null.
                configReloadedMessage = configReloadedMessage.replaceAll("\\\\n", "\n");
                // RGB codes are translated before the '&' codes, the same order every other
                // message here uses.
                configReloadedMessage = RGBColorTranslator.translateRGBColors(configReloadedMessage);
                configReloadedMessage = ChatColor.translateAlternateColorCodes('&', configReloadedMessage);
                sender.sendMessage(ChatColor.WHITE + configReloadedMessage); // Отправляем сообщение отправителю о завершении перезагрузки конфигурационного файла


            } catch (IOException | InvalidConfigurationException e) { // Если не удаётся загрузить, сообщаем об ошибке

                String configReloadedMessageError = langConfig.getString("reload-command-messages.reload-message-error");
                configReloadedMessageError = configReloadedMessageError.replaceAll("\\\\n", "\n");
                configReloadedMessageError = RGBColorTranslator.translateRGBColors(configReloadedMessageError);
                configReloadedMessageError = ChatColor.translateAlternateColorCodes('&', configReloadedMessageError);
                sender.sendMessage(ChatColor.WHITE + configReloadedMessageError); // Отправляем отправителю сообщение об ошибке перезагрузки конфигурационного файла


                e.printStackTrace();
            }
        } else {
            // Without permission the language file is still reloaded from disk, so the reply
            // follows the current language setting, which defaults to "en".
            String language = config.getString("language", "en");
            langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

            String noPermissionMessage = langConfig.getString("reload-command-messages.no-permission-message");
            noPermissionMessage = noPermissionMessage.replaceAll("\\\\n", "\n");
            noPermissionMessage = RGBColorTranslator.translateRGBColors(noPermissionMessage);
            noPermissionMessage = ChatColor.translateAlternateColorCodes('&', noPermissionMessage);
            sender.sendMessage(ChatColor.WHITE + noPermissionMessage); // Отправляем отправителю сообщение о недостаточном разрешении на выполнение команды
        }
        // Always returns true, so Bukkit never prints the command's usage text, even after a
        // failed load.
        return true; // Возвращаем true, указывая, что команда выполнена успешно
    }


}
