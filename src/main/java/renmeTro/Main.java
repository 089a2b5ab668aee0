/*
 * Bootstraps the plugin on a Bukkit server. onEnable creates the update, logs and lang folders and
 * copies four bundled language files, but only when the server's minor version is 12 or higher. It
 * then loads the chosen language and hands off to enablePlugin. enablePlugin registers command
 * executors, starts both update checkers and then gates on the minor version read from the server
 * package name: below 12 it disables the plugin, below 16 it logs a color warning, and it may
 * merge bundled defaults into config and language files. The config and langConfig fields are
 * shared state that loadCommands and load refresh and that onDisable reads.
 */
package renmeTro;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import renmeTro.CommandsList.ActionbarMessageCommand;
import renmeTro.CommandsList.BossbarMessageCommand;
import renmeTro.CommandsList.BroadcastMessageCommand;
import renmeTro.CommandsList.ChangeLanguageCommand;
import renmeTro.CommandsList.DownloadPluginUpdateCommand;
import renmeTro.CommandsList.HelpCommands;
import renmeTro.CommandsList.ReloadConfigCommand;
import renmeTro.CommandsList.TitleMessageCommand;
import renmeTro.CommandsList.UpdateCheckerCommand;
import renmeTro.Configs.ConfigUpdater;

/**
 * Plugin entry point. Startup runs through onEnable and then the private enablePlugin, which
 * registers commands, loads config, starts update checks and checks the server version.
 */
public class Main
  extends JavaPlugin {
  /**
   * Not assigned anywhere in this class; load passes its current value to checkForUpdatesPlayer.
   */
  private Player player;
  private UpdateChecker updateChecker;
  private UpdateCheckerCommand updateCheckerCommand;
  private final Logger logger = getLogger();
  /**
   * Reassigned by loadCommands, loadConfig and load; after load it holds the object getConfig
   * returns, which enablePlugin and onDisable read their toggles from.
   */
  private FileConfiguration config;
  /**
   * Set in onEnable before enablePlugin runs, so the executors built in loadCommands receive that
   * object; load later replaces the field with a fresh load.
   */
  private YamlConfiguration langConfig;

  /**
   * Each folder and language file is created only if missing and only on servers at minor version
   * 12 or above; saveResource with false leaves any existing file untouched.
   */
  public void onEnable() {
    File pluginFolder = getDataFolder();
    File updateFolder = new File(pluginFolder, "update");
    if (!updateFolder.exists() &&
      isServerVersionCompatible()) {
      updateFolder.mkdirs();
    }
    File logsFolder = new File(pluginFolder, "logs");
    if (!logsFolder.exists() &&
      isServerVersionCompatible()) {
      logsFolder.mkdirs();
    }
    File langFolder = new File(pluginFolder, "lang");
    if (!langFolder.exists() &&
      isServerVersionCompatible()) {
      langFolder.mkdirs();
    }
    File messagesRuFile = new File(langFolder, "ru.yml");
    if (!messagesRuFile.exists() &&
      isServerVersionCompatible()) {
      saveResource("lang/ru.yml", false);
    }
    File messagesEnFile = new File(langFolder, "en.yml");
    if (!messagesEnFile.exists() &&
      isServerVersionCompatible()) {
      saveResource("lang/en.yml", false);
    }
    File messagesUaFile = new File(langFolder, "ua.yml");
    if (!messagesUaFile.exists() &&
      isServerVersionCompatible()) {
      saveResource("lang/ua.yml", false);
    }
    File messagesPlFile = new File(langFolder, "pl.yml");
    if (!messagesPlFile.exists() &&
      isServerVersionCompatible()) {
      saveResource("lang/pl.yml", false);
    }

    // This local shadows the config field; the language key falls back to en when absent, for
    // example giving lang/en.yml.
    FileConfiguration config = getConfig();
    String language = config.getString("language", "en");

    langConfig = loadLanguageFile(langFolder, language);
    enablePlugin(langFolder, language, langConfig);
  }

  /**
   * Resolves language + ".yml" inside langFolder, so pl gives lang/pl.yml. A missing file, or a
   * server below minor 12, yields an empty YamlConfiguration whose getStringList calls return
   * empty lists, so the messages print nothing.
   */
  public YamlConfiguration loadLanguageFile(File langFolder, String language) {
    File languageFile = new File(langFolder, language + ".yml");
    YamlConfiguration yamlConfiguration;
    if (languageFile.exists() &&
      isServerVersionCompatible()) {
      yamlConfiguration = YamlConfiguration.loadConfiguration(languageFile);
    } else {
      yamlConfiguration = new YamlConfiguration();
    }
    return yamlConfiguration;
  }

  /**
   * The yamlConfiguration parameter is reloaded from disk here, and this local copy, not the
   * langConfig field, supplies the color-warning and thanks lines below.
   */
  private void enablePlugin(File langFolder, String language, YamlConfiguration yamlConfiguration) {
    File languageFile = new File(langFolder, language + ".yml");
    if (languageFile.exists() &&
      isServerVersionCompatible()) {
      yamlConfiguration = YamlConfiguration.loadConfiguration(languageFile);
    } else {
      yamlConfiguration = new YamlConfiguration();
    }
    // These three calls run before the version gate, so commands and update schedulers start even
    // on a server that is then disabled. loadConfig's fresh read of config.yml is replaced when
    // load sets the field to getConfig.
    loadCommands();
    loadConfig();
    load();
    String serverVersion = Bukkit.getVersion();
    String serverImplementation = Bukkit.getServer().getClass().getPackage().getImplementationTitle();
    String serverFullVersion = Bukkit.getServer().getClass().getPackage().getImplementationVersion();

    // Takes the fourth package segment, e.g. org.bukkit.craftbukkit.v1_16_R3 -> v1_16_R3 -> 16.
    // Recent servers drop that segment (org.bukkit.craftbukkit) and count as the newest version. A
    // non-numeric minor throws NumberFormatException.
    String[] packageSegments = Bukkit.getServer().getClass().getPackage().getName().split("\\.");
    int mcVersionInt = packageSegments.length > 3 ? Integer.parseInt(packageSegments[3].split("_")[1]) : Integer.MAX_VALUE;

    // A package such as v1_8_R3 gives 8, which lands here; returning skips the default-file copy
    // and the config merge.
    if (mcVersionInt < 12) {
      this.logger.warning("");
      this.logger.warning("§cВаша версия сервера ниже чем §61.12.2 §cПлагин был отключен!");
      this.logger.warning("§cВерсия сервера и ядра: §6" + serverVersion + " §c(" + serverImplementation + " " + serverFullVersion + ")");
      this.logger.warning("§cРекомендуется обновиться на версию §61.12.2 §cили");
      this.logger.warning("§cвыше, для полной совместимости.");
      this.logger.warning("");
      this.logger.warning("§cYour server version is lower than 1.12.2. Plugin has been disabled!");
      this.logger.warning("§cServer and kernel version: §6" + serverVersion + " §c(" + serverImplementation + " " + serverFullVersion + ")");
      this.logger.warning("§cIt is recommended to update to version 1.12.2 or higher");
      this.logger.warning("§cfor full compatibility.");
      this.logger.warning("");
      getPluginLoader().disablePlugin(this);
      return;
    }
    // A server at v1_13_R2 gives 13, which gets the warning unless the toggle is false; an absent
    // toggle counts as true. Placeholders are replaced after the & color codes are translated.
    if (mcVersionInt < 16 &&
      config.getBoolean("server-toggle.enable-color-warning-message", true)) {
      List<String> colorWarning = yamlConfiguration.getStringList("server-messages.color-warning");
      for (String line : colorWarning) {
        line = ChatColor.translateAlternateColorCodes('&', line);
        line = line.replace("%server-version%", serverVersion)
          .replace("%server-implementation%", serverImplementation)
          .replace("%server-full-version%", serverFullVersion);
        this.logger.warning(line);
      }
    }
    // Lower versions have already returned, so mcVersionInt is at least 12 here and only the
    // toggle decides.
    if (mcVersionInt >= 12 &&
      config.getBoolean("server-toggle.enable-thanks-message", true)) {
      List<String> thanksMessage = yamlConfiguration.getStringList("server-messages.thanks-message");
      for (String line : thanksMessage) {
        line = ChatColor.translateAlternateColorCodes('&', line);
        this.logger.info(line);
      }
    }
    // No version check is needed at this point because servers below 12 returned above; any
    // bundled language file still missing is copied.
    File pluginFolder = getDataFolder();
    langFolder = new File(pluginFolder, "lang");

    File messagesRuFile = new File(langFolder, "ru.yml");
    if (!messagesRuFile.exists()) {
      saveResource("lang/ru.yml", false);
    }
    File messagesEnFile = new File(langFolder, "en.yml");
    if (!messagesEnFile.exists()) {
      saveResource("lang/en.yml", false);
    }
    File messagesUaFile = new File(langFolder, "ua.yml");
    if (!messagesUaFile.exists()) {
      saveResource("lang/ua.yml", false);
    }
    File messagesPlFile = new File(langFolder, "pl.yml");
    if (!messagesPlFile.exists()) {
      saveResource("lang/pl.yml", false);
    }
    // Writes the bundled config.yml only if none exists yet.
    saveDefaultConfig();
    // An absent key reads as false, so merging of bundled defaults is off unless enabled.
    boolean autoUpdateConfig = config.getBoolean("update-plugin.auto-update-config");
    try {
      if (autoUpdateConfig) {
        File configFile = new File(pluginFolder, "config.yml");
        // The in-memory config is saved to disk first, and then each update call pairs a bundled
        // resource path with its file on disk.
        this.config = getConfig();
        this.config.save(configFile);
        ConfigUpdater.update(this, "config.yml", configFile);
        ConfigUpdater.update(this, "lang/ru.yml", messagesRuFile);
        ConfigUpdater.update(this, "lang/en.yml", messagesEnFile);
        ConfigUpdater.update(this, "lang/ua.yml", messagesUaFile);
        ConfigUpdater.update(this, "lang/pl.yml", messagesPlFile);
      }
    } catch (IOException e) {
      // An IOException stops the remaining update calls but leaves the plugin enabled.
      e.printStackTrace();
    }
  }

  /**
   * Uses the same package parse as isServerVersionCompatible; the config and langConfig fields
   * must already be set, which enablePlugin's calls to loadCommands and load do.
   */
  public void onDisable() {

    String[] packageSegments = Bukkit.getServer().getClass().getPackage().getName().split("\\.");
    int mcVersionInt = packageSegments.length > 3 ? Integer.parseInt(packageSegments[3].split("_")[1]) : Integer.MAX_VALUE;
    if (mcVersionInt >= 12 &&
      this.config.getBoolean("server-toggle.enable-goodbye-message", true)) {
      List<String> goodbyeMessage = this.langConfig.getStringList("server-messages.goodbye-message");
      for (String line : goodbyeMessage) {
        line = ChatColor.translateAlternateColorCodes('&', line);
        this.logger.info(line);
      }
    }
  }

  /**
   * loadConfig runs here for its side effects of creating the data folder and config.yml. The
   * field then ends as getConfig, which each executor receives together with the current
   * langConfig.
   */
  public void loadCommands() {
    this.config = getConfig();
    loadConfig();
    this.config = getConfig();
    File configFile = new File(getDataFolder(), "config.yml");

    getCommand("sbroadcastbroadcast").setExecutor(new BroadcastMessageCommand(this.config, this.langConfig, this));
    getCommand("sbroadcastbossbar").setExecutor(new BossbarMessageCommand(this.config, this.langConfig, this));
    getCommand("sbroadcasttitle").setExecutor(new TitleMessageCommand(this.config, this.langConfig, this));
    getCommand("sbroadcasthelp").setExecutor(new HelpCommands(this.config, this.langConfig, this));
    getCommand("sbroadcastactionbar").setExecutor(new ActionbarMessageCommand(this.config, this.langConfig, this));

    getCommand("sbroadcastreload").setExecutor(new ReloadConfigCommand(this, this.config, configFile, this.langConfig));
    // The tab completer and the executor are separate ChangeLanguageCommand instances built from
    // the same arguments.
    getCommand("sbroadcastchangelang").setTabCompleter(new ChangeLanguageCommand(this, this.config, this.langConfig));
    getCommand("sbroadcastchangelang").setExecutor(new ChangeLanguageCommand(this, this.config, this.langConfig));
    getCommand("sbroadcastcheckversion").setExecutor(new UpdateCheckerCommand(this.config, this, this.langConfig));
    getCommand("sbroadcastdownloadversion").setExecutor(new DownloadPluginUpdateCommand(this.config, this.langConfig, this));
  }

  /**
   * Resets config to getConfig after loadConfig and reloads langConfig for the configured
   * language. It then builds the command-side and console-side update checkers, and each runs one
   * check immediately and then starts its repeating scheduler.
   */
  public void load() {

    this.config = getConfig();
    loadConfig();
    this.config = getConfig();
    File langFolder = new File(getDataFolder(), "lang");
    String language = this.config.getString("language", "en");
    this.langConfig = loadLanguageFile(langFolder, language);
    this.updateCheckerCommand = new UpdateCheckerCommand(this.config, this, this.langConfig);
    this.updateCheckerCommand.checkForUpdatesPlayer(this.player);
    this.updateCheckerCommand.startUpdateCheckScheduler();
    this.updateChecker = new UpdateChecker(this.config, this, this.langConfig, this.logger);
    this.updateChecker.checkForUpdates();
    this.updateChecker.startUpdateCheckScheduler();
  }

  /**
   * Reads config.yml straight from disk into the field, as an object separate from the one
   * getConfig returns.
   */
  public void loadConfig() {
    if (
      !getDataFolder().exists() &&
        isServerVersionCompatible()) {
      getDataFolder().mkdirs();
    }
    File configFile = new File(getDataFolder(), "config.yml");
    if (
      !configFile.exists() &&
        isServerVersionCompatible()) {
      saveResource("config.yml", false);
    }
    this.config = YamlConfiguration.loadConfiguration(configFile);
    if (this.config == null)
      saveDefaultConfig();
  }

  // Reads the minor version from the versioned server package name (e.g. v1_12_R1 -> 12); a package
  // with no version segment, as on recent servers, counts as the newest version.
  private boolean isServerVersionCompatible() {
    String[] packageSegments = Bukkit.getServer().getClass().getPackage().getName().split("\\.");
    int mcVersionInt = packageSegments.length > 3 ? Integer.parseInt(packageSegments[3].split("_")[1]) : Integer.MAX_VALUE;
    return (mcVersionInt >= 12);
  }
}
