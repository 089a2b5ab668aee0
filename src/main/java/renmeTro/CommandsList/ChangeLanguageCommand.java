/*
 * Handles a command that switches the plugin's message language among en, ru, ua and pl, and
 * tab-completes those codes. Each call reloads the language file for the configured language
 * through Main.loadLanguageFile, checks the configured permission for players only, then branches
 * on the argument: a usage reply, an invalid-code reply, an already-set reply, or a change that
 * writes the code both to config.yml on disk and to the shared in-memory config. Every reply
 * passes through the same pipeline: literal "\n" escapes become line breaks, then RGB codes, then
 * & color codes are translated.
 */
package renmeTro.CommandsList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import renmeTro.Main;
import renmeTro.RGBColors.RGBColorTranslator;

public class ChangeLanguageCommand implements CommandExecutor, TabCompleter {

    private final Plugin plugin;
    private final FileConfiguration config;
    /**
     * Not final because every command call replaces it with a freshly loaded language file.
     */
    private YamlConfiguration langConfig;

    public ChangeLanguageCommand(Plugin plugin, FileConfiguration config,YamlConfiguration langConfig) {
        this.plugin = plugin;
        this.config = config;
        this.langConfig = langConfig;
    }

    private void loadLanguageConfig(String language) {
        // The plugin must be the Main class, or this cast throws ClassCastException.
        langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Falls back to "en" when the key is missing, so a language file is always requested.
        String language = config.getString("language", "en");
        langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

        if (sender instanceof Player) {

            // Consoles skip this check; only players need the permission.
            String permissionCommand = config.getString("all-permissions.change-language-command-permission");

            if (!sender.hasPermission(permissionCommand)) {
                String permissionNoMessage = langConfig.getString("change-language-messages.permission-no-message");

                // The regex "\\\\n" matches a backslash followed by n, as written in the YAML
                // text, and turns it into a real line break.
                permissionNoMessage = permissionNoMessage.replaceAll("\\\\n", "\n");
                permissionNoMessage = RGBColorTranslator.translateRGBColors(permissionNoMessage);

                permissionNoMessage = ChatColor.translateAlternateColorCodes('&', permissionNoMessage);

                sender.sendMessage(ChatColor.WHITE + permissionNoMessage);

                return true;
            }

        }
        if (args.length == 1) {
            // Lowercased so that "EN" is accepted as "en" by the case-sensitive check below.
            String newLanguage = args[0].toLowerCase();

            if (isValidLanguage(newLanguage)) {
                // Loads the requested language, so on a successful change the confirmation is
                // worded in the new language.
                loadLanguageConfig(newLanguage);
                String currentLanguage = config.getString("language");
                if (currentLanguage.equalsIgnoreCase(newLanguage)) {
                    // The codes are equal here, so this reloads the same file that is already
                    // current.
                    langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

                    String alreadySetMessage = langConfig.getString("change-language-messages.language-already-set");
                    alreadySetMessage = alreadySetMessage.replaceAll("%language-already-set%", currentLanguage);

                    alreadySetMessage = alreadySetMessage.replaceAll("\\\\n", "\n");
                    alreadySetMessage = RGBColorTranslator.translateRGBColors(alreadySetMessage);

                    alreadySetMessage = ChatColor.translateAlternateColorCodes('&', alreadySetMessage);

                    sender.sendMessage(ChatColor.WHITE + alreadySetMessage);
                } else {
                    try {
                        // Re-reads config.yml from disk, changes only the language key and saves
                        // it. The in-memory config is then updated, so the next call's lookup at
                        // the top of onCommand sees the new code without a reload.
                        File configFile = new File(plugin.getDataFolder(), "config.yml");
                        YamlConfiguration configToUpdate = YamlConfiguration.loadConfiguration(configFile);

                        configToUpdate.set("language", newLanguage);
                        configToUpdate.save(configFile);
                        config.set("language", newLanguage);

                        String languageChangedMessage = langConfig.getString("change-language-messages.language-changed");
                        languageChangedMessage = languageChangedMessage.replaceAll("%language-changed%", newLanguage);

                        languageChangedMessage = languageChangedMessage.replaceAll("\\\\n", "\n");
                        languageChangedMessage = RGBColorTranslator.translateRGBColors(languageChangedMessage);

                        languageChangedMessage = ChatColor.translateAlternateColorCodes('&', languageChangedMessage);

                        sender.sendMessage(ChatColor.WHITE + languageChangedMessage);
                    } catch (IOException e) {
                        // If saving fails, config.set is never reached, the in-memory language
                        // stays unchanged and the sender gets no reply.
                        e.printStackTrace();
                    }
                }
            } else {
                langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

                String invalidLanguageMessage = langConfig.getString("change-language-messages.invalid-language");

                invalidLanguageMessage = invalidLanguageMessage.replaceAll("\\\\n", "\n");
                // A literal replace, so the raw user input is inserted unchanged, after the
                // newline step and before color translation.
                invalidLanguageMessage = invalidLanguageMessage.replace("%invalid-language%", newLanguage);

                invalidLanguageMessage = RGBColorTranslator.translateRGBColors(invalidLanguageMessage);
                invalidLanguageMessage = ChatColor.translateAlternateColorCodes('&', invalidLanguageMessage);

                sender.sendMessage(ChatColor.WHITE + invalidLanguageMessage);
            }
        } else {
            // Reached for zero or two or more arguments.
            langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

            String usageMessage = langConfig.getString("change-language-messages.usage");

            usageMessage = usageMessage.replaceAll("\\\\n", "\n");
            usageMessage = RGBColorTranslator.translateRGBColors(usageMessage);

            usageMessage = ChatColor.translateAlternateColorCodes('&', usageMessage);

            sender.sendMessage(ChatColor.WHITE + usageMessage);
        }

        // Always true, so Bukkit never prints the command's usage text on its own.
        return true;
    }

    /**
     * Case-sensitive; callers lowercase the input first.
     */
    private boolean isValidLanguage(String language) {
        return language.equals("en") || language.equals("ru") || language.equals("ua") || language.equals("pl");
    }
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by prefix: "u" gives ["ua"], an empty argument
        // gives all four codes. Returning null elsewhere lets Bukkit use its default completion.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            List<String> completions = new ArrayList<>();
            List<String> languages = Arrays.asList("en", "ru", "ua", "pl");

            for (String language : languages) {
                if (language.startsWith(input)) {
                    completions.add(language);
                }
            }

            return completions;
        }

        return null;
    }

}
