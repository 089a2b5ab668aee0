/*
 * Shows a title and subtitle to online players on request from a player or the console. It reads
 * the language named in config and reloads that language file through the plugin's Main. Then it
 * passes three gates in order: the command toggle, the sender's permission (players only) and at
 * least one argument. Each failed gate answers with a language text and stops. Past the gates, the
 * joined arguments and the sender's name fill the title and subtitle templates, which go to each
 * player who passes the optional view check. An optional confirmation then goes back to the
 * sender. Every outgoing text passes three steps: literal backslash-n to a line break, {#RRGGBB}
 * tags to colours, then & codes to colours.
 */
package renmeTro.CommandsList;

import java.io.File;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import renmeTro.Main;
import renmeTro.RGBColors.RGBColorTranslator;

/**
 * Handles the title command: shows the text as a title and subtitle to every permitted player.
 */
public class TitleMessageCommand implements CommandExecutor {

    /**
     * Config values are read when a command runs, not copied into fields; langConfig is reassigned
     * at the start of every onCommand call.
     */
    private FileConfiguration config;
    private YamlConfiguration langConfig;
    /**
     * The plugin is cast to Main when the language is loaded, so it must be the Main instance or
     * each command throws ClassCastException.
     */
    private final Plugin plugin;

    public TitleMessageCommand(FileConfiguration config, YamlConfiguration langConfig, Plugin plugin) {
        this.config = config;
        this.langConfig = langConfig;
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The language key defaults to "en" when absent and is looked up on every call, so a
        // language change applies from the next command onward.
        String language = config.getString("language", "en");
        langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

        // A missing toggle counts as enabled. This check comes before the permission check, so
        // with the command off every sender, permitted or not, gets the off text.
        boolean isEnabled = config.getBoolean("title-settings.toggle.enabled", true);
        if (!isEnabled) {
            String errorTextMessageCommandOff = langConfig.getString("title-settings.messages.error-text-command-off");
            // replaceAll takes a regex; this pattern matches a backslash followed by n as two
            // characters in the stored text and turns it into a real line break.
            errorTextMessageCommandOff = errorTextMessageCommandOff.replaceAll("\\\\n", "\n");
            errorTextMessageCommandOff = RGBColorTranslator.translateRGBColors(errorTextMessageCommandOff);
            errorTextMessageCommandOff = ChatColor.translateAlternateColorCodes('&', errorTextMessageCommandOff);
            // The WHITE prefix colours any text that does not begin with a colour code of its own.
            sender.sendMessage(ChatColor.WHITE + errorTextMessageCommandOff);
            return true;
        }

        // Only players are checked; the console and other non-player senders skip the permission.
        // The node name itself comes from config.
        if (sender instanceof Player && !sender.hasPermission(config.getString("title-settings.permissions.permission-command-title"))) {
            String permissionNoMessage = langConfig.getString("title-settings.messages.permission-no-message");
            permissionNoMessage = permissionNoMessage.replaceAll("\\\\n", "\n");
            permissionNoMessage = RGBColorTranslator.translateRGBColors(permissionNoMessage);
            permissionNoMessage = ChatColor.translateAlternateColorCodes('&', permissionNoMessage);
            sender.sendMessage(ChatColor.WHITE + permissionNoMessage);
            return true;
        }

        // With no arguments there is nothing to show, so no empty title is ever sent.
        if (args.length < 1) {
            String errorTextMessage = langConfig.getString("title-settings.messages.error-text");
            errorTextMessage = errorTextMessage.replaceAll("\\\\n", "\n");
            errorTextMessage = RGBColorTranslator.translateRGBColors(errorTextMessage);
            errorTextMessage = ChatColor.translateAlternateColorCodes('&', errorTextMessage);
            sender.sendMessage(ChatColor.WHITE + errorTextMessage);
            return true;
        }

        // The arguments are rejoined with single spaces, e.g. ["Hello", "there"] gives "Hello
        // there".
        String message = String.join(" ", args);

        // A non-player sender is shown under the language's console name instead of its own name.
        String senderName;
        if (sender instanceof Player) {
            senderName = sender.getName();
        } else {
            senderName = langConfig.getString("title-settings.messages.console-sender-name");
        }

        String titleMessage = langConfig.getString("title-settings.messages.title-message");
        // The placeholders are filled before the colour steps, so & codes and {#RRGGBB} tags typed
        // by the sender are coloured too, e.g. "&aHi" shows Hi in green.
        titleMessage = titleMessage.replace("%message%", message).replace("%sender%", senderName);
        titleMessage = titleMessage.replaceAll("\\\\n", "\n");
        titleMessage = RGBColorTranslator.translateRGBColors(titleMessage);
        titleMessage = ChatColor.translateAlternateColorCodes('&', titleMessage);

        String subtitleMessage = langConfig.getString("title-settings.messages.subtitle-message");
        subtitleMessage = subtitleMessage.replace("%message%", message).replace("%sender%", senderName);
        subtitleMessage = subtitleMessage.replaceAll("\\\\n", "\n");
        subtitleMessage = RGBColorTranslator.translateRGBColors(subtitleMessage);
        subtitleMessage = ChatColor.translateAlternateColorCodes('&', subtitleMessage);

        // The three values go to sendTitle as they are; Bukkit counts them in ticks, 20 to a
        // second.
        int fadeIn = config.getInt("title-settings.all.fade-in");
        int stay = config.getInt("title-settings.all.stay");
        int fadeOut = config.getInt("title-settings.all.fade-out");

        // The view check is on when the key is missing. When on, only holders of the configured
        // view node get the title; when off, every online player does, including the sender if
        // they are online.
        boolean permissionCheckView = config.getBoolean("title-settings.toggle.permission-check-view", true);

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // The condition short-circuits, so with the check off no permission lookup happens.
            // The node name is read again for each player.
            if (!permissionCheckView || onlinePlayer.hasPermission(config.getString("title-settings.permissions.permission-view-title"))) {
                onlinePlayer.sendTitle(titleMessage, subtitleMessage, fadeIn, stay, fadeOut);
            }
        }

        // The confirmation fills only %message% and, unlike the refusals, gets no WHITE prefix.
        boolean titleSetMessageToggle = config.getBoolean("title-settings.toggle.title-set-message-enabled", true);

        if (titleSetMessageToggle) {
            String titleSetMessage = langConfig.getString("title-settings.messages.title-set-message");
            titleSetMessage = titleSetMessage.replaceAll("\\\\n", "\n");
            // Here the line-break step runs before %message% is filled, so a backslash-n typed in
            // the message stays as typed in the confirmation but becomes a line break in the
            // title.
            titleSetMessage = titleSetMessage.replace("%message%", message);
            titleSetMessage = RGBColorTranslator.translateRGBColors(titleSetMessage);
            titleSetMessage = ChatColor.translateAlternateColorCodes('&', titleSetMessage);
            sender.sendMessage(titleSetMessage);
        }

        // Every path returns true, so Bukkit never prints the command's usage line, even after a
        // refusal.
        return true;
    }
}
