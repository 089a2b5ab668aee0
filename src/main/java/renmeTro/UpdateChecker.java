/*
 * Compares a version string fetched from the URL at update-plugin.version-url-console with the
 * plugin's own version and logs localized console lines. checkUpdates reads the first line of the
 * response on a background thread and passes it, trimmed, to a consumer. checkForUpdates supplies
 * that consumer, reloading the language file through Main and logging either the new-version or
 * the up-to-date lines. startUpdateCheckScheduler repeats checkForUpdates on the main thread.
 */
package renmeTro;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Consumer;

public class UpdateChecker {
  private FileConfiguration config;
  private final Plugin plugin;
  /**
   * Replaced by a freshly loaded language file on every check, so a change of language in config
   * is picked up.
   */
  private FileConfiguration langConfig;
  private final Logger logger;

  public UpdateChecker(FileConfiguration config, Plugin plugin, FileConfiguration langConfig, Logger logger) {
    this.plugin = plugin;
    this.langConfig = langConfig;
    this.logger = logger;
    this.config = config;
  }

  /**
   * Interval is in seconds and -1 turns checking off; an absent key reads as 0. Multiplying by 20
   * ticks per second makes 3600 into 72000 ticks, used as both the first delay and the period.
   */
  public void startUpdateCheckScheduler() {
    int interval = this.plugin.getConfig().getInt("update-plugin.update-check-interval-console");
    if (interval == -1) {
      return;
    }
    int startDelay = 20 * interval;
    int period = 20 * interval;
    BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
    // The scheduled task only starts a check; the network read runs off the main thread in
    // checkUpdates.
    scheduler.scheduleSyncRepeatingTask(this.plugin, () -> checkForUpdates(), startDelay, period);
  }

  public void stopUpdateCheckScheduler() {
    BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
    // Cancels every task scheduled under this plugin, not only this checker's task.
    scheduler.cancelTasks(this.plugin);
  }

  public void checkForUpdatesOnReload() {
    if (!this.plugin.getConfig().getBoolean("update-plugin.update-checker-console")) {
      return;
    }
  }

  /**
   * Any difference in the string counts as a new version, so local 1.2.0 against remote 1.1.9
   * still logs the new-version lines.
   */
  public void checkForUpdates() {
    if (!this.plugin.getConfig().getBoolean("update-plugin.update-checker-console")) {
      return;
    }
    // This consumer runs on the background thread from checkUpdates, so the language reload and
    // the logging happen off the main thread.
    checkUpdates(version -> {
      if (!this.plugin.getDescription().getVersion().equals(version)) {
        String language = this.config.getString("language", "en");
        File langFolder = new File(this.plugin.getDataFolder(), "lang");
        this.langConfig = ((Main)this.plugin).loadLanguageFile(langFolder, language);
        List<String> yesVersionMessages = this.langConfig.getStringList("update-plugin-console.yes-new-version-plugin-console");
        for (String line : yesVersionMessages) {
          line = line.replace("%yes-new-version-plugin-console%", version);
          line = line.replace("%current-version-plugin-console%", this.plugin.getDescription().getVersion());
          line = ChatColor.translateAlternateColorCodes('&', line);
          this.logger.log(Level.INFO, line);
        }
      } else {
        String language = this.config.getString("language", "en");
        File langFolder = new File(this.plugin.getDataFolder(), "lang");
        this.langConfig = ((Main)this.plugin).loadLanguageFile(langFolder, language);
        // Only the up-to-date lines can be silenced; an absent key keeps them on.
        boolean disableNoVersionMessagesConsole = this.plugin.getConfig().getBoolean("update-plugin.disable-message-no-version-plugin-console", false);
        List<String> noVersionMessages = this.langConfig.getStringList("update-plugin-console.no-new-version-plugin-console");
        if (!disableNoVersionMessagesConsole)
          for (String line : noVersionMessages) {
            line = line.replace("%no-new-version-plugin-console%", this.plugin.getDescription().getVersion());
            line = ChatColor.translateAlternateColorCodes('&', line);
            this.logger.log(Level.INFO, line);
          }
      }
    });
  }

  /**
   * Returns at once; the consumer is called at most once, and only after a successful read.
   */
  public void checkUpdates(Consumer<String> consumer) {
    CompletableFuture.runAsync(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader((new URL(this.plugin.getConfig().getString("update-plugin.version-url-console")))
        .openStream()))) {
        // An empty response has no first line and counts as a failed read.
        String version = reader.readLine();
        if (version == null) {
          throw new IOException("The version file is empty");
        }
        // Trimming strips surrounding whitespace so the equality check in checkForUpdates compares
        // only the version text.
        consumer.accept(version.trim());
      } catch (IOException exception) {
        // Only IOException, such as a failed connection, a bad URL or an empty response, reaches
        // the localized error message.
        String language = this.config.getString("language", "en");
        File langFolder = new File(this.plugin.getDataFolder(), "lang");
        this.langConfig = ((Main)this.plugin).loadLanguageFile(langFolder, language);
        List<String> errorVersionMessages = this.langConfig.getStringList("update-plugin-console.error-new-version-plugin-console");
        for (String line : errorVersionMessages) {
          line = ChatColor.translateAlternateColorCodes('&', line);
          this.logger.log(Level.INFO, line);
        }
      }
    });
  }
}
