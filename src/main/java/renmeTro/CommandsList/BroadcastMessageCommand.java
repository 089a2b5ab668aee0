/*
 * Broadcasts a player's or the console's text to online players through a language template, after
 * a fixed chain of checks: command toggle, world lists, base permission, empty arguments, digit
 * limit, cooldown, non-ASCII symbols, colour codes and length. Each refusal sends a translated
 * language message and returns at once, so no later check or side effect runs for a refused
 * message. Every language string goes through the same steps: literal backslash-n sequences become
 * newlines, then RGBColorTranslator and & codes are translated. After its sounds play, a
 * successful broadcast stamps the player's cooldown when cooldowns apply, may be appended to a log
 * file, inserted into a MySQL table on a background thread and, for players, posted to a webhook
 * on another thread. Settings come from the config on each use, while the language file is
 * reloaded at the start of every command.
 */
package renmeTro.CommandsList;

import com.mysql.cj.jdbc.exceptions.CommunicationsException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.World;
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
 * Command executor for the broadcast command. It keeps state only in the cooldown map and the
 * language config. Every toggle, limit and permission node is read from the config at the moment
 * it is needed rather than cached in fields.
 */
@SuppressWarnings({"deprecation", "unused"})
public class BroadcastMessageCommand implements CommandExecutor {

    // Settings source for every toggle, limit, permission node, sound and storage option, read on
    // each use. The file-logging block reads from plugin.getConfig() through a local of the same
    // name instead.
    private FileConfiguration config;

    // Language strings. The value passed to the constructor is replaced at the top of every
    // onCommand call by a fresh load of the file named by the language setting, so edits to that
    // file apply on the next command.
    private YamlConfiguration langConfig;

    // Must be the plugin's Main instance, since onCommand casts it to Main to load language files;
    // it also supplies the data folder for the language and log folders.
    private final Plugin plugin;

    // Maps a player's UUID to the System.currentTimeMillis() value of that player's last broadcast
    // that passed every check and played its sounds. Entries live only in this object's memory and
    // are removed when cooldowns stop applying to the player. A missing entry reads as 0, which
    // means no wait.
    private Map<UUID, Long> cooldowns = new HashMap<>();
    
    // Stores the three collaborators as given; nothing is loaded or validated here.
    public BroadcastMessageCommand(FileConfiguration config, YamlConfiguration langConfig, Plugin plugin) {
        this.config = config;
        this.langConfig = langConfig;
        this.plugin = plugin;
    }

    // Decides whether a player may use one non-ASCII character. With check-symbols off every
    // character passes. Otherwise the two permission nodes, which count only while the bypass
    // toggle is on, are weighed first, and only a player holding neither falls through to the
    // allowed-chars list.
    private boolean hasSymbolPermission(Player player, char symbol) {
    	boolean checkSymbols = config.getBoolean("broadcast-settings.toggle.check-symbols");
        boolean enabledPermissionBypass = config.getBoolean("broadcast-settings.toggle.enabled-bypass-permission-symbols-command");

        if (!checkSymbols) {
            return true;
        }

        // The specific node's suffix is the character itself, so é checks
        // renmetro.broadcast.symbol.é.
        boolean hasWildcardPermission = enabledPermissionBypass && player.hasPermission("renmetro.broadcast.symbol.*");

        boolean hasSpecificPermission = enabledPermissionBypass && player.hasPermission("renmetro.broadcast.symbol." + symbol);

        if (hasSpecificPermission) {
            return true;
        }

        // Reached only when the specific node is absent, so the wildcard alone grants the
        // character here.
        if (hasWildcardPermission && !hasSpecificPermission) {
            return true;
        }

        // The allowed-chars string is turned into a set of its characters on every call, so a
        // message with three non-ASCII characters builds it three times. With allowed-chars set to
        // é€ the set is {é, €}: é passes, while ß is refused unless a permission granted it above.
        String allowedCharsString = config.getString("broadcast-settings.all.allowed-chars");
        Set<Character> allowedChars = new HashSet<>();
        for (char c : allowedCharsString.toCharArray()) {
            allowedChars.add(c);
        }
        
        return allowedChars.contains(symbol);
    }
    
    // Decides whether a player may use one colour or format code. With check-colors off every code
    // passes. Otherwise the specific node, then the wildcard node, grant the code, both counting
    // only while the colour bypass toggle is on, and a colour whose name begins with # passes even
    // without them. Worked case: check-colors on and the bypass toggle off, so &c is refused while
    // {#ff0000} is allowed.
    private boolean hasColorPermission(Player player, ChatColor color) {
        boolean checkColors = config.getBoolean("broadcast-settings.toggle.check-colors");
        boolean enabledPermissionBypass = config.getBoolean("broadcast-settings.toggle.enabled-bypass-permission-colors-command");

        if (!checkColors) {
            return true; 
        }

        boolean hasWildcardPermission = enabledPermissionBypass && player.hasPermission("renmetro.broadcast.color.*");

        // The permission suffix is the lowercased colour name, so red checks
        // renmetro.broadcast.color.red.
        boolean hasSpecificPermission = enabledPermissionBypass && player.hasPermission("renmetro.broadcast.color." + color.name().toLowerCase());

        boolean isRGBColor = color.name().startsWith("#");

        // The final return gives false only with no specific node, no wildcard and a colour whose
        // name lacks the # prefix; every other combination returns true.
        if (!hasSpecificPermission && hasWildcardPermission) {
            return true; 
        }
        if (!hasSpecificPermission && !hasWildcardPermission && isRGBColor) {
            return true; 
        }
        return hasSpecificPermission;
    }
	   
    // Converts a duration string into milliseconds by summing every digits-then-letters pair the
    // regex finds; units s, m, h and d are accepted in any case. For example 1h30m gives 3600000 +
    // 1800000 = 5400000. Text between pairs is skipped, so 1h 30m parses like 1h30m. Text with no
    // pair, including an empty string, yields 0, and any other unit such as w or min returns -1
    // after telling a non-null sender the format is invalid.
    private long parseTime(String timeString, CommandSender sender) {
        long duration = 0;
        Pattern pattern = Pattern.compile("(\\d+)([a-zA-Z]+)");
        Matcher matcher = pattern.matcher(timeString);
        while (matcher.find()) {
            // A number beyond the int range, such as 3000000000s, makes Integer.parseInt throw
            // NumberFormatException out of this method.
            int value = Integer.parseInt(matcher.group(1));
            String unit = matcher.group(2).toLowerCase();
            switch (unit) {
                case "s":
                    duration += value * 1000L;
                    break;
                case "m":
                    duration += value * 60 * 1000L;
                    break;
                case "h":        	
                    duration += value * 60 * 60 * 1000L;
                    break;
                case "d":
                    duration += value * 24 * 60 * 60 * 1000L;
                    break;
                default:
                    if (sender != null) {
                    	String invalidTimeFormatMessage = langConfig.getString("broadcast-settings.messages.invalid-time-format-message");
                        invalidTimeFormatMessage = invalidTimeFormatMessage.replaceAll("\\\\n", "\n"); 
                        invalidTimeFormatMessage = RGBColorTranslator.translateRGBColors(invalidTimeFormatMessage);
                        invalidTimeFormatMessage = ChatColor.translateAlternateColorCodes('&', invalidTimeFormatMessage);
                    	sender.sendMessage(ChatColor.WHITE + invalidTimeFormatMessage);
                    }
                    // -1 is the failure signal; the caller compares against it and ends the
                    // command, so neither the cooldown nor the broadcast happens.
                    return -1; 
            }
        }
        return duration;
    }

 // Builds a countdown from milliseconds using the language file's unit words, each number followed
 // directly by its word and pieces joined by single spaces. A unit is included when the running
 // total at that unit is positive, but the printed value is the remainder: 90061000 ms has 25
 // total hours yet prints 1 day, 1 hour, 1 minute, 1 second, and exactly 86400000 ms prints 1 day
 // followed by 0 hours, 0 minutes and 0 seconds. Under 1000 ms the result is an empty string.
 private String formatCooldown(long remainingCooldown) {
        long seconds = remainingCooldown / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        String formattedTime = "";
        if (days > 0) {
            String dayFormatSingular = langConfig.getString("broadcast-settings.messages.day-format.singular");
            String dayFormatPlural1 = langConfig.getString("broadcast-settings.messages.day-format.plural1");
            String dayFormatPlural2 = langConfig.getString("broadcast-settings.messages.day-format.plural2");
            String dayFormat = getPluralForm((int) days, dayFormatSingular, dayFormatPlural1, dayFormatPlural2);
            formattedTime += days + dayFormat + " ";
        }
        if (hours > 0) {
            String hourFormatSingular = langConfig.getString("broadcast-settings.messages.hour-format.singular");
            String hourFormatPlural1 = langConfig.getString("broadcast-settings.messages.hour-format.plural1");
            String hourFormatPlural2 = langConfig.getString("broadcast-settings.messages.hour-format.plural2");
            String hourFormat = getPluralForm((int) (hours % 24), hourFormatSingular, hourFormatPlural1, hourFormatPlural2);
            formattedTime += (hours % 24) + hourFormat + " ";
        }
        if (minutes > 0) {
            String minuteFormatSingular = langConfig.getString("broadcast-settings.messages.minute-format.singular");
            String minuteFormatPlural1 = langConfig.getString("broadcast-settings.messages.minute-format.plural1");
            String minuteFormatPlural2 = langConfig.getString("broadcast-settings.messages.minute-format.plural2");
            String minuteFormat = getPluralForm((int) (minutes % 60), minuteFormatSingular, minuteFormatPlural1, minuteFormatPlural2);
            formattedTime += (minutes % 60) + minuteFormat + " ";
        }
        if (seconds > 0) {
            String secondFormatSingular = langConfig.getString("broadcast-settings.messages.second-format.singular");
            String secondFormatPlural1 = langConfig.getString("broadcast-settings.messages.second-format.plural1");
            String secondFormatPlural2 = langConfig.getString("broadcast-settings.messages.second-format.plural2");
            String secondFormat = getPluralForm((int) (seconds % 60), secondFormatSingular, secondFormatPlural1, secondFormatPlural2);
            formattedTime += (seconds % 60) + secondFormat + " ";
        }

        return formattedTime.trim();
    }

    // Picks one of three word forms from the number's last two digits: last digit 1 except 11
    // takes the singular (1, 21, 101); last digit 2 to 4 outside 12 to 14 takes pluralForm1 (2,
    // 23, 104); everything else, including 0, 5 to 20 and 25, takes pluralForm2.
    private String getPluralForm(int number, String singularForm, String pluralForm1, String pluralForm2) {
        if (number % 10 == 1 && number % 100 != 11) {
            return singularForm;
        } else if (number % 10 >= 2 && number % 10 <= 4 && (number % 100 < 10 || number % 100 >= 20)) {
            return pluralForm1;
        } else {
            return pluralForm2;
        }
    }
    
 	// Strips legacy & codes (0-9, a-f, k-o and r, either case) and {#rrggbb} hex codes; it serves
 	// only the length limit. For example &cHi{#00ff00}! becomes Hi!, measuring 3 characters
 	// instead of 14.
 	private String removeColorCodes(String message) {
        return message.replaceAll("&[0-9a-fA-Fk-oK-OrR]|\\{#[a-fA-F0-9]{6}}", "");
    }

    // Escapes text so it can be embedded in a JSON string literal
    private String escapeJson(String text) {
        // Backslashes must be doubled first: escaping quotes first would add backslashes that the
        // second step then doubles, turning a quote into backslash, backslash, quote, which ends
        // the JSON string early.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    

	   // Gives the player's UUID text, or for the console and any other non-player sender the
	   // language file's placeholder value; it fills %uuid% in the file log, the database row and
	   // the webhook text.
	   private String getUUIDString(CommandSender sender) {
	        if (sender instanceof Player) {
	            Player player = (Player) sender;
	            return player.getUniqueId().toString();
	        } else {
	            return langConfig.getString("broadcast-settings.messages.non-player-uuid-default-value");
	        }
	    }
	   
    // True when the message holds more digits than maxNumbers once formatting is skipped; a limit
    // of 0 refuses any digit, and digits inside codes such as &1 never count.
    private boolean hasExceededMaxNumbers(String message, int maxNumbers) {
        int digitCount = countDigitsWithoutFormatting(message);
        if (digitCount > maxNumbers) {
            return true;
        }
        return false;
    }
       
  	// Counts digits outside formatting: the character after any & is skipped whether or not it is
  	// a valid code letter, and a { skips everything up to and including the next }. For example
  	// &1a{#123456}7 counts only the final 7, giving 1, and plain text &5 hides its 5. A { with no
  	// closing } hides the rest of the message from the count.
  	private int countDigitsWithoutFormatting(String message) {
        int count = 0;
        boolean isFormatting = false;
        boolean isRGBFormat = false;
        for (char c : message.toCharArray()) {
            if (isFormatting) {
                isFormatting = false;
                continue;
            }
            if (isRGBFormat) {
                if (c == '}') {
                    isRGBFormat = false;
                }
                continue;
            }
            if (c == '&' || c == '{') {
                isFormatting = true;
                if (c == '{') {
                    isRGBFormat = true;
                }
                continue;
            }
            if (Character.isDigit(c)) {
                count++;
            }
        }
        return count;
    }

    // Digits over the limit, never negative: 7 counted digits against a limit of 5 gives 2, which
    // fills %exceeded-max-numbers%.
    private int countExceededDigits(String message, int maxNumbers) {
        int digitCount = countDigitsWithoutFormatting(message);
        return Math.max(0, digitCount - maxNumbers);
    }


	   // Runs the checks in a fixed order and returns at the first refusal; only after all pass
	   // and the sounds play is the cooldown stamped and the message logged, stored, posted and
	   // delivered. It always returns true, so Bukkit never prints the command's usage text. The
	   // world, permission, digit, cooldown, symbol and colour checks apply to players only; the
	   // console reaches delivery after the toggle, argument, length and sound steps.
	   @Override
	    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
	        String language = config.getString("language", "en");
	        // Reloaded on every call, so the field follows the language currently chosen in config
	        // and later steps read this fresh copy.
	        langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

	        boolean isPlayer = sender instanceof Player;

	        // Defaults to enabled when the key is absent; when off, every sender, console
	        // included, gets the command-off message.
	        boolean isEnabled = config.getBoolean("broadcast-settings.toggle.enabled", true);

	        if (!isEnabled) {
	            String errorTextMessageCommandOff = langConfig.getString("broadcast-settings.messages.error-text-command-off");
	            errorTextMessageCommandOff = errorTextMessageCommandOff.replaceAll("\\\\n", "\n"); 
	            errorTextMessageCommandOff  = RGBColorTranslator.translateRGBColors(errorTextMessageCommandOff);
	            errorTextMessageCommandOff  = ChatColor.translateAlternateColorCodes('&', errorTextMessageCommandOff);
	            sender.sendMessage(ChatColor.WHITE + errorTextMessageCommandOff);
	            return true;
	        }

		    // World blocking applies only to players. A world is blocked when it or * is in the
		    // blacklist and neither it nor * is in the whitelist: with blacklist [*] and whitelist
		    // [lobby], a player in lobby passes and a player in survival is refused with the
		    // all-worlds message.
		    boolean enabledWorldBlocking = config.getBoolean("broadcast-settings.toggle.enabled-world-blocking-command", true);

		    if (enabledWorldBlocking && sender instanceof Player) {
		        Player player = (Player) sender;
		        World world = player.getWorld();

		        List<String> blacklistWorlds = config.getStringList("broadcast-settings.all.blacklist-worlds");
		        List<String> whitelistWorlds = config.getStringList("broadcast-settings.all.whitelist-worlds");

		        boolean isInBlacklist = blacklistWorlds.contains(world.getName()) || blacklistWorlds.contains("*");
		        boolean isInWhitelist = whitelistWorlds.contains(world.getName()) || whitelistWorlds.contains("*");

		        if (isInBlacklist && !isInWhitelist) {
		            String disabledWorldMessage;
		            // A * blacklist selects the all-worlds text; otherwise the per-world text gets
		            // the world's name in %world%.
		            if (blacklistWorlds.contains("*")) {
		                disabledWorldMessage = langConfig.getString("broadcast-settings.messages.all-worlds-disabled-message");
		            } else {
		                disabledWorldMessage = langConfig.getString("broadcast-settings.messages.disabled-world-message");
		                disabledWorldMessage = disabledWorldMessage.replace("%world%", world.getName());
		            }

		            // When a whitelist exists, its names joined by commas fill %world-list% in the
		            // refusal, and a second language line listing them is translated on its own
		            // and appended after a space. The inner check skips that line when the names
		            // join to nothing, as with a single empty name.
		            if (!whitelistWorlds.isEmpty()) {
		                String whitelistWorldsString = String.join(", ", whitelistWorlds);
		                disabledWorldMessage = disabledWorldMessage.replace("%world-list%", whitelistWorldsString);

		                String nonWhitelistListWorldsMessage = langConfig.getString("broadcast-settings.messages.isempty-whitelist-list-worlds-message");
		                if (!whitelistWorldsString.isEmpty()) {
		                    nonWhitelistListWorldsMessage = nonWhitelistListWorldsMessage.replace("%world-list%", whitelistWorldsString);
		                    nonWhitelistListWorldsMessage = nonWhitelistListWorldsMessage.replaceAll("\\\\n", "\n"); 
		                    nonWhitelistListWorldsMessage = RGBColorTranslator.translateRGBColors(nonWhitelistListWorldsMessage);
		                    nonWhitelistListWorldsMessage = ChatColor.translateAlternateColorCodes('&', nonWhitelistListWorldsMessage);
		                    disabledWorldMessage += " " + nonWhitelistListWorldsMessage;
		                }
		            }

		            disabledWorldMessage = disabledWorldMessage.replaceAll("\\\\n", "\n");
		            disabledWorldMessage = RGBColorTranslator.translateRGBColors(disabledWorldMessage);
		            disabledWorldMessage = ChatColor.translateAlternateColorCodes('&', disabledWorldMessage);
		            sender.sendMessage(ChatColor.WHITE + disabledWorldMessage);
		            
			        // The optional blocked-world sound plays only for the refused player; an
			        // unknown sound name is reported to them in
			        // %incorrect-sound-blocked-worlds-command%, and the command ends either way.
			        boolean playSoundBlockedWorldsCommands = config.getBoolean("broadcast-settings.toggle.play-sound-blocked-worlds-commands");
			        if (playSoundBlockedWorldsCommands) {
			        	String soundName = config.getString("broadcast-settings.all.play-sound-blocked-worlds-command.sound");
			            try {
			            	Sound sound = Sound.valueOf(soundName);
			            	if (sound != null) {
			                    float volume = (float) config.getDouble("broadcast-settings.all.play-sound-blocked-worlds-command.volume");
			                    float pitch = (float) config.getDouble("broadcast-settings.all.play-sound-blocked-worlds-command.pitch");
			                    player.playSound(player.getLocation(), sound, volume, pitch);
			            	}
			            } catch (IllegalArgumentException e) {
			                String incorrectSoundBlockedWorldsCommands = langConfig.getString("broadcast-settings.messages.incorrect-sound-blocked-worlds-command");
			                incorrectSoundBlockedWorldsCommands = incorrectSoundBlockedWorldsCommands.replace("%incorrect-sound-blocked-worlds-command%", soundName);
			                incorrectSoundBlockedWorldsCommands = incorrectSoundBlockedWorldsCommands.replaceAll("\\\\n", "\n"); 
			                incorrectSoundBlockedWorldsCommands = RGBColorTranslator.translateRGBColors(incorrectSoundBlockedWorldsCommands);
			                incorrectSoundBlockedWorldsCommands = ChatColor.translateAlternateColorCodes('&', incorrectSoundBlockedWorldsCommands);
			                sender.sendMessage(incorrectSoundBlockedWorldsCommands);
			            }
			        }
			        return true;
		        }
		    }
    
	    // Only players need the base permission, whose node name comes from config; the console
	    // always passes.
	    if (isPlayer && !((Player) sender).hasPermission(config.getString("broadcast-settings.permissions.permission-command-broadcast"))) {
	        String permissionNoMessage = langConfig.getString("broadcast-settings.messages.permission-no-message");
	        permissionNoMessage = permissionNoMessage.replaceAll("\\\\n", "\n"); 
	        permissionNoMessage = RGBColorTranslator.translateRGBColors(permissionNoMessage);
	        permissionNoMessage = ChatColor.translateAlternateColorCodes('&', permissionNoMessage);
	        sender.sendMessage(ChatColor.WHITE + permissionNoMessage);
	        return true;
	    }

	    // With no arguments there is nothing to broadcast, so the error-text message is sent and
	    // the command ends.
	    if (args.length < 1) {
	        String errorTextMessage = langConfig.getString("broadcast-settings.messages.error-text");
	        errorTextMessage = errorTextMessage.replaceAll("\\\\n", "\n"); 
	        errorTextMessage = RGBColorTranslator.translateRGBColors(errorTextMessage);
	        errorTextMessage = ChatColor.translateAlternateColorCodes('&', errorTextMessage);
	        sender.sendMessage(ChatColor.WHITE + errorTextMessage);
	        return true; 
	    }
    
        // Digit limit, players only. The refusal text is prepared up front with %max-numbers%
        // filled; %exceeded-max-numbers% is filled only once the limit is hit.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            String message = String.join(" ", args);
            boolean enableMaxNumbersCheck = config.getBoolean("broadcast-settings.toggle.max-numbers-check");
            int maxNumbers = config.getInt("broadcast-settings.all.max-numbers-message");
            String maxNumbersMessage = langConfig.getString("broadcast-settings.messages.max-numbers-message")
                    .replace("%max-numbers%", String.valueOf(maxNumbers));
            maxNumbersMessage = maxNumbersMessage.replaceAll("\\\\n", "\n"); 
            maxNumbersMessage = RGBColorTranslator.translateRGBColors(maxNumbersMessage);
            maxNumbersMessage = ChatColor.translateAlternateColorCodes('&', maxNumbersMessage);
            
            boolean bypassMaxNumbersPermission = false;
            // The bypass node counts only while its toggle is on; with the toggle off every player
            // is held to the limit.
            boolean enableMaxNumbersCheckPermission = config.getBoolean("broadcast-settings.toggle.enabled-bypass-permission-max-numbers-command");
            if (enableMaxNumbersCheckPermission) {
                bypassMaxNumbersPermission = player.hasPermission(config.getString("broadcast-settings.permissions.bypass-max-numbers-permission-broadcast"));
            }

            if (enableMaxNumbersCheck && hasExceededMaxNumbers(message, maxNumbers) && !bypassMaxNumbersPermission) {
                int exceededCount = countExceededDigits(message, maxNumbers);
                String exceededMessage = maxNumbersMessage.replace("%exceeded-max-numbers%", String.valueOf(exceededCount));
                player.sendMessage(exceededMessage);
                return true; 
            }
        }
       	        
        // The cooldown runs after the digit check, so a message refused there costs nothing. The
        // stamp is written only once the message has passed every check, after the sounds.
        boolean stampCooldown = false;
        if (sender instanceof Player) {
            Player player = (Player) sender;
            long currentTime = System.currentTimeMillis();
            long lastExecutionTime = cooldowns.getOrDefault(player.getUniqueId(), 0L);

            // The duration is parsed before the cooldown toggle or bypass is consulted, so an
            // invalid cooldown-duration makes parseTime report the format error and stops every
            // player broadcast, even with cooldowns off.
            String cooldownDurationString = config.getString("broadcast-settings.all.cooldown-duration");
            long cooldownDuration = parseTime(cooldownDurationString, sender);

            if (cooldownDuration == -1) {
                return true;
            }

            // Holding the bypass node exempts a player only while the cooldown bypass toggle is
            // on.
            boolean bypassCooldownPermission = config.getBoolean("broadcast-settings.toggle.enabled-bypass-permission-cooldowns-command") ?
                    player.hasPermission(config.getString("broadcast-settings.permissions.bypass-cooldown-permission-broadcast")) : false;

            boolean cooldownCommandEnabled = config.getBoolean("broadcast-settings.toggle.cooldown-command") && !bypassCooldownPermission;

            // When cooldowns do not apply, the player's old stamp is dropped, so a stamp made
            // before the player became exempt cannot hold them back once cooldowns apply again.
            if (!cooldownCommandEnabled) {
                cooldowns.remove(player.getUniqueId()); 
            }

            // The wait applies only while cooldowns apply to this player.
            if (currentTime - lastExecutionTime < cooldownDuration && cooldownCommandEnabled) {
                // Worked case: a 60000 ms cooldown, last stamp at T and now T + 45000 leaves 15000
                // ms, so days, hours and minutes are 0 and seconds is 15; each placeholder gets
                // its remainder value and a plural word chosen from that same value.
                long remainingCooldown = lastExecutionTime + cooldownDuration - currentTime;
                long seconds = remainingCooldown / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long days = hours / 24;

                String dayFormatSingular = langConfig.getString("broadcast-settings.messages.day-format.singular");
                String dayFormatPlural1 = langConfig.getString("broadcast-settings.messages.day-format.plural1");
                String dayFormatPlural2 = langConfig.getString("broadcast-settings.messages.day-format.plural2");
                String dayFormat = getPluralForm((int) days, dayFormatSingular, dayFormatPlural1, dayFormatPlural2);

                String hourFormatSingular = langConfig.getString("broadcast-settings.messages.hour-format.singular");
                String hourFormatPlural1 = langConfig.getString("broadcast-settings.messages.hour-format.plural1");
                String hourFormatPlural2 = langConfig.getString("broadcast-settings.messages.hour-format.plural2");
                String hourFormat = getPluralForm((int) (hours % 24), hourFormatSingular, hourFormatPlural1, hourFormatPlural2);

                String minuteFormatSingular = langConfig.getString("broadcast-settings.messages.minute-format.singular");
                String minuteFormatPlural1 = langConfig.getString("broadcast-settings.messages.minute-format.plural1");
                String minuteFormatPlural2 = langConfig.getString("broadcast-settings.messages.minute-format.plural2");
                String minuteFormat = getPluralForm((int) (minutes % 60), minuteFormatSingular, minuteFormatPlural1, minuteFormatPlural2);

                String secondFormatSingular = langConfig.getString("broadcast-settings.messages.second-format.singular");
                String secondFormatPlural1 = langConfig.getString("broadcast-settings.messages.second-format.plural1");
                String secondFormatPlural2 = langConfig.getString("broadcast-settings.messages.second-format.plural2");
                String secondFormat = getPluralForm((int) (seconds % 60), secondFormatSingular, secondFormatPlural1, secondFormatPlural2);

                // After the split placeholders are filled, any literal text null left in the
                // template is replaced with the combined countdown from formatCooldown.
                String cooldownMessage = langConfig.getString("broadcast-settings.messages.cooldown-message");
                cooldownMessage = cooldownMessage.replaceAll("\\\\n", "\n");
                cooldownMessage = cooldownMessage.replace("%days%", String.valueOf(days))
                        .replace("%hours%", String.valueOf(hours % 24))
                        .replace("%minutes%", String.valueOf(minutes % 60))
                        .replace("%seconds%", String.valueOf(seconds % 60))
                        .replace("%day-format%", dayFormat)
                        .replace("%hour-format%", hourFormat)
                        .replace("%minute-format%", minuteFormat)
                        .replace("%second-format%", secondFormat)
                        .replace("null", formatCooldown(remainingCooldown));

                cooldownMessage = RGBColorTranslator.translateRGBColors(cooldownMessage);
                cooldownMessage = ChatColor.translateAlternateColorCodes('&', cooldownMessage);
                sender.sendMessage(ChatColor.WHITE + cooldownMessage);

                boolean playSoundPlayerCommandCooldown = config.getBoolean("broadcast-settings.toggle.play-sound-cooldown");
                String playSoundSoundPlayerCommandCooldown = config.getString("broadcast-settings.all.play-sound-sound-cooldown.sound");
                float playSoundVolumePlayerCommandCooldown = (float) config.getDouble("broadcast-settings.all.play-sound-sound-cooldown.volume");
                float playSoundPitchPlayerCommandCooldown = (float) config.getDouble("broadcast-settings.all.play-sound-sound-cooldown.pitch");

                if (playSoundPlayerCommandCooldown) {
                    try {
                        Sound soundPlayerCommandCooldown = Sound.valueOf(playSoundSoundPlayerCommandCooldown);
                        player.playSound(player.getLocation(), soundPlayerCommandCooldown, playSoundVolumePlayerCommandCooldown, playSoundPitchPlayerCommandCooldown);
                    } catch (IllegalArgumentException e) {
                        String incorrectSoundPlayerCommandCooldown = e.getMessage();
                        // Enum.valueOf's message ends with the enum's class name, a dot and the
                        // requested name, so the text after the last dot is the unknown sound name
                        // shown in %incorrect-sound-cooldown-command%.
                        String soundNamePlayerCommandCooldown = incorrectSoundPlayerCommandCooldown.substring(incorrectSoundPlayerCommandCooldown.lastIndexOf(".") + 1);
                        String incorrectSoundErrorMessagePlayerCommandCooldown = langConfig.getString("broadcast-settings.messages.incorrect-sound-cooldown-command");
                        incorrectSoundErrorMessagePlayerCommandCooldown = incorrectSoundErrorMessagePlayerCommandCooldown.replaceAll("\\\\n", "\n");
                        incorrectSoundErrorMessagePlayerCommandCooldown = RGBColorTranslator.translateRGBColors(incorrectSoundErrorMessagePlayerCommandCooldown);
                        incorrectSoundErrorMessagePlayerCommandCooldown = ChatColor.translateAlternateColorCodes('&', incorrectSoundErrorMessagePlayerCommandCooldown);
                        incorrectSoundErrorMessagePlayerCommandCooldown = incorrectSoundErrorMessagePlayerCommandCooldown.replace("%incorrect-sound-cooldown-command%", soundNamePlayerCommandCooldown);
                        sender.sendMessage(ChatColor.WHITE + incorrectSoundErrorMessagePlayerCommandCooldown);
                    }
                }
                // Refused during the wait: nothing is stamped, so the wait is still measured from
                // the last successful broadcast.
                return true;
           }

            // Remembered here and applied only after the sounds succeed; it stays false for exempt
            // players, so they are never stamped.
            stampCooldown = cooldownCommandEnabled;
        }   
               
        // Symbol check, players only. The pattern matches lowercase legacy codes, {#rrggbb} codes
        // and any single character above U+007F; codes are skipped, plain ASCII never matches, and
        // only the non-ASCII characters reach hasSymbolPermission. The first refused character
        // ends the command and is shown in %error-symbol%.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            String message = String.join(" ", args); 
            
            Pattern pattern = Pattern.compile("&[0-9a-fk-or]|\\{#[a-fA-F0-9]{6}}|[^\0-\u007f]");
            Matcher matcher = pattern.matcher(message);
            
            while (matcher.find()) {
                String match = matcher.group();

                if (match.matches("&[0-9a-fk-or]|\\{#[a-fA-F0-9]{6}}")) {
                    continue;
                }

                char symbol = match.charAt(0);
                if (!hasSymbolPermission(player, symbol)) {
                    String errorMessageNoSymbolPermission = langConfig.getString("broadcast-settings.messages.no-symbol-permission-message");
                    errorMessageNoSymbolPermission = errorMessageNoSymbolPermission.replaceAll("\\\\n", "\n");
                    errorMessageNoSymbolPermission = RGBColorTranslator.translateRGBColors(errorMessageNoSymbolPermission);
                    errorMessageNoSymbolPermission = ChatColor.translateAlternateColorCodes('&', errorMessageNoSymbolPermission);
                    errorMessageNoSymbolPermission = errorMessageNoSymbolPermission.replace("%error-symbol%", String.valueOf(symbol));
                    sender.sendMessage(ChatColor.WHITE + errorMessageNoSymbolPermission);
                    return true;
                }
            }
        }
            
        // Colour check, players only, over legacy codes in either case and {#rrggbb} codes. Legacy
        // letters are lowercased before ChatColor.getByChar, so &C and &c resolve alike; for
        // {#1a2b3c}, substring(2, 8) takes 1a2b3c and ChatColor.of builds the colour from #1a2b3c.
        // The first refused code is shown as typed in %error-color%.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            String message = String.join(" ", args);
            Pattern pattern = Pattern.compile("&[0-9a-fA-Fk-oK-OrR]|\\{#[a-fA-F0-9]{6}}");
            Matcher matcher = pattern.matcher(message);
            
            while (matcher.find()) {
                String colorCode = matcher.group();
                ChatColor color;                
	                if (colorCode.startsWith("{#") && colorCode.endsWith("}")) {
	                    String rgbValue = colorCode.substring(2, 8); 
	                    color = ChatColor.of("#" + rgbValue);
	                } else {
	                    color = ChatColor.getByChar(Character.toLowerCase(colorCode.charAt(1)));
	                }
                    if (color != null && !hasColorPermission(player, color)) {
                        String errorMessageNoColorPermission = langConfig.getString("broadcast-settings.messages.no-color-permission-message");
                        errorMessageNoColorPermission = errorMessageNoColorPermission.replaceAll("\\\\n", "\n");
                        errorMessageNoColorPermission = RGBColorTranslator.translateRGBColors(errorMessageNoColorPermission);
                        errorMessageNoColorPermission = ChatColor.translateAlternateColorCodes('&', errorMessageNoColorPermission);
                        errorMessageNoColorPermission = errorMessageNoColorPermission.replace("%error-color%", colorCode);
                        sender.sendMessage(ChatColor.WHITE + errorMessageNoColorPermission);
                        return true;
	                }
            }
        }

        String message = String.join(" ", args);

        // The template is translated once here and again after %message% is inserted, so colour
        // codes typed by the sender take effect in the final text.
        String broadcastMessage = langConfig.getString("broadcast-settings.messages.broadcast-message");
        broadcastMessage = broadcastMessage.replaceAll("\\\\n", "\n"); 
        broadcastMessage = RGBColorTranslator.translateRGBColors(broadcastMessage);
        broadcastMessage = ChatColor.translateAlternateColorCodes('&', broadcastMessage);

        // When their keys are absent the limit defaults to 100 characters, and the bypass toggle
        // and colour removal both default to on.
        int maxLengthSymbols = config.getInt("broadcast-settings.all.max-length-symbols", 100); 
        String maxLengthSymbolsPermission = config.getString("broadcast-settings.permissions.bypass-max-length-symbols-permission-broadcast");
        boolean maxLengthSymbolsCheckPermission = config.getBoolean("broadcast-settings.toggle.enabled-bypass-permission-max-length-symbols-command", true);
        boolean removeColorsFromCharacterLimit = config.getBoolean("broadcast-settings.toggle.remove-colors-from-character-limit", true);

        String maxLengthSymbolsMessage = langConfig.getString("broadcast-settings.messages.max-length-symbols-message");
        maxLengthSymbolsMessage = maxLengthSymbolsMessage.replaceAll("\\\\n", "\n"); 
        maxLengthSymbolsMessage = RGBColorTranslator.translateRGBColors(maxLengthSymbolsMessage);
        maxLengthSymbolsMessage = ChatColor.translateAlternateColorCodes('&', maxLengthSymbolsMessage);

        // The limit applies to every sender while the bypass toggle is off; while it is on,
        // players holding the bypass node and all non-players skip it. With a limit of 100 and
        // colour removal on, &c followed by 100 letters measures 100 and passes; with removal off
        // it measures 102 and is refused.
        if (!maxLengthSymbolsCheckPermission || (isPlayer && !((Player) sender).hasPermission(maxLengthSymbolsPermission))) {
            String messageWithoutColors = removeColorsFromCharacterLimit ? removeColorCodes(message) : message;
            if (messageWithoutColors.length() > maxLengthSymbols) {
                sender.sendMessage(ChatColor.WHITE + maxLengthSymbolsMessage.replace("%max-symbols%", String.valueOf(maxLengthSymbols)));
                return true;
            }
        }

        broadcastMessage = broadcastMessage.replace("%message%", message);
        broadcastMessage = RGBColorTranslator.translateRGBColors(broadcastMessage);
        broadcastMessage = ChatColor.translateAlternateColorCodes('&', broadcastMessage);
       
        // The player's own name is inserted after all translation, so it shows as is; the console
        // name from the language file is translated before insertion.
        String senderName;
        if (sender instanceof Player) {
            senderName = sender.getName();
        } else {
            senderName = langConfig.getString("broadcast-settings.messages.console-sender-name");
            senderName = RGBColorTranslator.translateRGBColors(senderName);
            senderName = ChatColor.translateAlternateColorCodes('&', senderName);
        }

        broadcastMessage = broadcastMessage.replace("%sender%", senderName);
        
        // This translated value is what the file log and database receive; for players the file
        // log and webhook reset it to the plain player name.
        senderName = RGBColorTranslator.translateRGBColors(senderName);
        senderName = ChatColor.translateAlternateColorCodes('&', senderName);

        // Sound step. The sender-only sound plays only while the all-players sound is off, since
        // the all-players loop already reaches an online sender. The sound name is resolved before
        // the player check, so a bad name is reported even to the console.
        boolean playSoundPlayerCommand = config.getBoolean("broadcast-settings.toggle.play-sound-player");
        String playSoundSoundPlayerCommand = config.getString("broadcast-settings.all.play-sound-sound-player.sound");
        float playSoundVolumePlayerCommand = (float) config.getDouble("broadcast-settings.all.play-sound-sound-player.volume");
        float playSoundPitchPlayerCommand = (float) config.getDouble("broadcast-settings.all.play-sound-sound-player.pitch");

        boolean playSoundAllPlayers = config.getBoolean("broadcast-settings.toggle.play-sound-all-players");
        String playSoundSoundAllPlayers = config.getString("broadcast-settings.all.play-sound-sound-all-players.sound");
        float playSoundVolumeAllPlayers = (float) config.getDouble("broadcast-settings.all.play-sound-sound-all-players.volume");
        float playSoundPitchAllPlayers = (float) config.getDouble("broadcast-settings.all.play-sound-sound-all-players.pitch");

        if (playSoundPlayerCommand && !playSoundAllPlayers) {
        	try {
        		Sound soundPlayerCommand = Sound.valueOf(playSoundSoundPlayerCommand);
        		Player player = null;
        		 
        		if (sender instanceof Player) {
        			player = (Player) sender;
        		}
        		if (player != null) { 
        			player.playSound(player.getLocation(), soundPlayerCommand, playSoundVolumePlayerCommand, playSoundPitchPlayerCommand);
    			}
	        } catch (IllegalArgumentException e) {
	            String incorrectSoundPlayerCommand = e.getMessage();
	            // Same extraction as in the cooldown sound: the text after the last dot is the
	            // unknown name.
	            String soundNamePlayerCommand = incorrectSoundPlayerCommand.substring(incorrectSoundPlayerCommand.lastIndexOf(".") + 1);
	            String incorrectSoundErrorMessagePlayerCommand = langConfig.getString("broadcast-settings.messages.incorrect-sound-player-command");
	            incorrectSoundErrorMessagePlayerCommand = incorrectSoundErrorMessagePlayerCommand.replaceAll("\\\\n", "\n"); 
	            incorrectSoundErrorMessagePlayerCommand = RGBColorTranslator.translateRGBColors(incorrectSoundErrorMessagePlayerCommand);
	            incorrectSoundErrorMessagePlayerCommand = ChatColor.translateAlternateColorCodes('&', incorrectSoundErrorMessagePlayerCommand);
	            incorrectSoundErrorMessagePlayerCommand = incorrectSoundErrorMessagePlayerCommand.replace("%incorrect-sound-player-command%", soundNamePlayerCommand);
	            sender.sendMessage(ChatColor.WHITE + incorrectSoundErrorMessagePlayerCommand);
	            // A bad sound name ends the command here, before the stamp, logging and delivery.
	            return true; 
        	}
        }
        
        // Every online player hears this sound; a bad name is reported to the sender and, as in
        // the sender-only case, ends the command before the stamp, logs and delivery.
        if (playSoundAllPlayers) {
        	try {
	            Sound soundAllPlayers = Sound.valueOf(playSoundSoundAllPlayers);
	            for (Player player : Bukkit.getServer().getOnlinePlayers()) {
	                player.playSound(player.getLocation(), soundAllPlayers, playSoundVolumeAllPlayers, playSoundPitchAllPlayers);
	            }
	        } catch (IllegalArgumentException e) {
	            String incorrectSoundAllPlayers = e.getMessage();
	            String soundNameAllPlayers = incorrectSoundAllPlayers.substring(incorrectSoundAllPlayers.lastIndexOf(".") + 1);
	            String incorrectSoundErrorMessageAllPlayers = langConfig.getString("broadcast-settings.messages.incorrect-sound-all-players-command");
	            incorrectSoundErrorMessageAllPlayers = incorrectSoundErrorMessageAllPlayers.replaceAll("\\\\n", "\n"); 
	            incorrectSoundErrorMessageAllPlayers = RGBColorTranslator.translateRGBColors(incorrectSoundErrorMessageAllPlayers);
	            incorrectSoundErrorMessageAllPlayers = ChatColor.translateAlternateColorCodes('&', incorrectSoundErrorMessageAllPlayers);
	            incorrectSoundErrorMessageAllPlayers = incorrectSoundErrorMessageAllPlayers.replace("%incorrect-sound-all-players-command%", soundNameAllPlayers);
	            sender.sendMessage(ChatColor.WHITE + incorrectSoundErrorMessageAllPlayers);
	            return true; // Оповещение об ошибке в чате и выход из метода
	        }
        }
        
        // The cast holds because stampCooldown is set only in the player branch; the stamp records
        // the time now, after the sounds, not the time the checks began.
        if (stampCooldown) {
            cooldowns.put(((Player) sender).getUniqueId(), System.currentTimeMillis());
        }

 		// The default logs folder under the data folder is created on every successful broadcast,
 		// whether or not file logging is enabled.
 		File logsFolderCommand = new File(plugin.getDataFolder(), "logs");
 		
 		if (!logsFolderCommand.exists())
 		        logsFolderCommand.mkdirs();

 		    // date-format-file must hold a valid SimpleDateFormat pattern even when file logging
 		    // is off, since the formatter is built here first; the same holds for the database
 		    // pattern below and, for players, the webhook pattern.
 		    SimpleDateFormat sdfLogFile = new SimpleDateFormat(config.getString("broadcast-settings.all.date-format-file"));
 		    String timeStampLogFile = sdfLogFile.format(new Date());
	
	        boolean logEnabled = config.getBoolean("broadcast-settings.toggle.use-file");
	        if (logEnabled) {
	        	// A local named config shadows the field for the rest of this block and holds the
	        	// plugin's getConfig() result; it is the same settings object only if the
	        	// constructor was given that object.
	        	FileConfiguration config = plugin.getConfig();
	          
                boolean useDefaultFolderPath = config.getBoolean("broadcast-settings.toggle.use-default-folder-path");
                File logsFolder;
                if (useDefaultFolderPath) {
                    File pluginFolder = plugin.getDataFolder();
                    logsFolder = new File(pluginFolder, "logs");
                } else {
                    // With the default path off, full-logs-folder-path is used as given, absolute
                    // or relative to the working directory.
                    String fullLogsFolderPath = config.getString("broadcast-settings.all.full-logs-folder-path");
                    logsFolder = new File(fullLogsFolderPath);
                }
                if (!logsFolder.exists()) {
                    logsFolder.mkdirs();
                }

                boolean useDefaultFolderLogName = config.getBoolean("broadcast-settings.toggle.use-default-folder-log-name", true);
                String logsFileName;
                if (useDefaultFolderLogName) {
                    logsFileName = "broadcast-command-log.yml";
                } else {
                    logsFileName = config.getString("broadcast-settings.all.logs-file-name");
                }
                File logFile = new File(logsFolder, logsFileName);
                
                // Opens in append mode, so each broadcast adds to the file, and writes UTF-8
                // whatever the platform default; both streams close when the block ends.
                try (FileOutputStream fos = new FileOutputStream(logFile, true); OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8")) {
                    // The entry template is a list of language lines joined with newlines; the
                    // non-player defaults for world and coordinates are replaced by the player's
                    // world and block coordinates when the sender is a player.
                    List<String> messageFormatList = langConfig.getStringList("broadcast-settings.messages.message-format-log-file");
                    String messageFormat = String.join("\n", messageFormatList);
                    
                    String worldName = langConfig.getString("broadcast-settings.messages.non-player-world-default-value");
                    String x = langConfig.getString("broadcast-settings.messages.non-player-x-default-value");
                    String y = langConfig.getString("broadcast-settings.messages.non-player-y-default-value");
                    String z = langConfig.getString("broadcast-settings.messages.non-player-z-default-value");
                    
                    if (sender instanceof Player) {
                   	 	Player player = (Player) sender;
                    	worldName = player.getWorld().getName();
                        x = String.valueOf(player.getLocation().getBlockX());
                        y = String.valueOf(player.getLocation().getBlockY());                    	
                        z = String.valueOf(player.getLocation().getBlockZ());
                        senderName = player.getName();
                    }                    
                    
                	String formattedMessage = messageFormat
                	.replace("%time%", timeStampLogFile)
                	.replace("%uuid%", getUUIDString(sender))
                	.replace("%player%", senderName)
                	.replace("%world%", worldName)
                	.replace("%x%", String.valueOf(x))
                	.replace("%y%", String.valueOf(y))
                	.replace("%z%", String.valueOf(z))
                    .replace("%message%", String.join(" ", args));
 
                    // ChatColor.stripColor removes section-sign codes such as those in a
                    // translated console name; & codes typed in the message were never translated
                    // here and so stay in the log.
                    formattedMessage = ChatColor.stripColor(formattedMessage);
                    osw.write(formattedMessage + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

		    // An effectively final copy is needed because senderName is reassigned elsewhere in
		    // this method and the background lambda below captures this value.
		    String finalSenderName = senderName;
	        
		    SimpleDateFormat sdfDatabase = new SimpleDateFormat(config.getString("broadcast-settings.all.date-format-database"));
		    String timestamp = sdfDatabase.format(new Date());
		    
		    boolean useDatabase = config.getBoolean("broadcast-settings.toggle.use-database");
		    if (useDatabase) {
		        // A new two-thread pool is created per broadcast and shut down right after its
		        // single task is handed over; shutdown lets that task finish, so the insert runs
		        // off the server thread and the pool's threads end after it.
		        ExecutorService databaseExecutor = Executors.newFixedThreadPool(2);
		        databaseExecutor.execute(() -> {
	        		try {
	        			String databaseHost = config.getString("broadcast-settings.all.host");
	        			int databasePort = config.getInt("broadcast-settings.all.port");
	        			String databaseName = config.getString("broadcast-settings.all.database");
	        			String databaseUsername = config.getString("broadcast-settings.all.username");
	        			String databasePassword = config.getString("broadcast-settings.all.password");
	        				        			
		            String jdbcUrl = "jdbc:mysql://" + databaseHost + ":" + databasePort + "/" + databaseName;
		            try (Connection connection = DriverManager.getConnection(jdbcUrl, databaseUsername, databasePassword)) {
		                // The table name is placed into both statements as text, while every row
		                // value is bound as a parameter; on first use the table is created with
		                // eight VARCHAR(255) columns.
		                boolean useDefaultFolderLogName = config.getBoolean("broadcast-settings.toggle.use-default-folder-log-name-database", true);
		                String tableName;
		                if (useDefaultFolderLogName) {
		                	tableName = "broadcast_command_log";
		                } else {
		                    tableName = config.getString("broadcast-settings.all.logs-file-name-database");
		                }

		                String worldName = langConfig.getString("broadcast-settings.messages.non-player-world-default-value");
		                String x = langConfig.getString("broadcast-settings.messages.non-player-x-default-value");
		                String y = langConfig.getString("broadcast-settings.messages.non-player-y-default-value");
		                String z = langConfig.getString("broadcast-settings.messages.non-player-z-default-value");

		                if (sender instanceof Player) {
		                    Player player = (Player) sender;
		                    worldName = player.getWorld().getName();
		                    x = String.valueOf(player.getLocation().getBlockX());
		                    y = String.valueOf(player.getLocation().getBlockY());
		                    z = String.valueOf(player.getLocation().getBlockZ());
		                }

		                String createTableQuery = "CREATE TABLE IF NOT EXISTS " + tableName + " ("
		                        + "timestamp VARCHAR(255),"
		                        + "uuid VARCHAR(255),"
		                        + "player VARCHAR(255),"
		                        + "world VARCHAR(255),"
		                        + "x VARCHAR(255),"
		                        + "y VARCHAR(255),"
		                        + "z VARCHAR(255),"
		                        + "message VARCHAR(255)"
		                        + ")";
		                PreparedStatement createTableStatement = connection.prepareStatement(createTableQuery);
		                createTableStatement.executeUpdate();

		                String insertQuery = "INSERT INTO " + tableName + " (timestamp, uuid, player, world, x, y, z, message) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		                PreparedStatement preparedStatement = connection.prepareStatement(insertQuery);
		                preparedStatement.setString(1, timestamp);
		                preparedStatement.setString(2, getUUIDString(sender));
		                preparedStatement.setString(3, finalSenderName);
		                preparedStatement.setString(4, worldName);
		                preparedStatement.setString(5, x);
		                preparedStatement.setString(6, y);
		                preparedStatement.setString(7, z);
		                // The message column stores the raw joined arguments, codes included.
		                preparedStatement.setString(8, String.join(" ", args));
		                preparedStatement.executeUpdate();
		            }
		        } catch (CommunicationsException e) {
	                String dbConnectionErrorMessage = langConfig.getString("broadcast-settings.messages.db-connection-error-console");
	                String dbConnectionErrorSendMessage = langConfig.getString("broadcast-settings.messages.db-connection-error-send-player");
	                String dbConnectionErrorMessageFormatted = dbConnectionErrorMessage.replace("%message%", e.getMessage());
	                dbConnectionErrorMessage = dbConnectionErrorMessage.replaceAll("\\\\n", "\n");
	                dbConnectionErrorMessage = RGBColorTranslator.translateRGBColors(dbConnectionErrorMessage);
	                dbConnectionErrorMessage = ChatColor.translateAlternateColorCodes('&', dbConnectionErrorMessage);
	                dbConnectionErrorSendMessage = dbConnectionErrorSendMessage.replaceAll("\\\\n", "\n");
	                dbConnectionErrorSendMessage = RGBColorTranslator.translateRGBColors(dbConnectionErrorSendMessage);
	                dbConnectionErrorSendMessage = ChatColor.translateAlternateColorCodes('&', dbConnectionErrorSendMessage);
	                dbConnectionErrorMessageFormatted = dbConnectionErrorMessageFormatted.replaceAll("\\\\n", "\n");
	                dbConnectionErrorMessageFormatted = RGBColorTranslator.translateRGBColors(dbConnectionErrorMessageFormatted);
	                dbConnectionErrorMessageFormatted = ChatColor.translateAlternateColorCodes('&', dbConnectionErrorMessageFormatted);
	                System.err.println(dbConnectionErrorMessageFormatted);
	                sender.sendMessage(ChatColor.WHITE + dbConnectionErrorSendMessage);
		            e.printStackTrace();
		        } catch (SQLException e) {
	                String sqlErrorMessage = langConfig.getString("broadcast-settings.messages.sql-error-console");
	                String sqlErrorSendMessage = langConfig.getString("broadcast-settings.messages.sql-error-send-player");
	                String sqlErrorMessageFormatted = sqlErrorMessage.replace("%message%", e.getMessage());
	                sqlErrorMessage = sqlErrorMessage.replaceAll("\\\\n", "\n");
	                sqlErrorMessage = RGBColorTranslator.translateRGBColors(sqlErrorMessage);
	                sqlErrorMessage = ChatColor.translateAlternateColorCodes('&', sqlErrorMessage);
	                sqlErrorSendMessage = sqlErrorSendMessage.replaceAll("\\\\n", "\n");
	                sqlErrorSendMessage = RGBColorTranslator.translateRGBColors(sqlErrorSendMessage);
	                sqlErrorSendMessage = ChatColor.translateAlternateColorCodes('&', sqlErrorSendMessage);
	                sqlErrorMessageFormatted = sqlErrorMessageFormatted.replaceAll("\\\\n", "\n");
	                sqlErrorMessageFormatted = RGBColorTranslator.translateRGBColors(sqlErrorMessageFormatted);
	                sqlErrorMessageFormatted = ChatColor.translateAlternateColorCodes('&', sqlErrorMessageFormatted);
	                System.err.println(sqlErrorMessageFormatted);
	                sender.sendMessage(ChatColor.WHITE + sqlErrorSendMessage);
		            e.printStackTrace();
		        } catch (Exception e) {
	                String genericErrorMessage = langConfig.getString("broadcast-settings.messages.generic-error-console");
	                String genericErrorSendMessage = langConfig.getString("broadcast-settings.messages.generic-error-send-player");
	                String genericErrorMessageFormatted = genericErrorMessage.replace("%message%", e.getMessage());
	                genericErrorMessage = genericErrorMessage.replaceAll("\\\\n", "\n");
	                genericErrorMessage = RGBColorTranslator.translateRGBColors(genericErrorMessage);
	                genericErrorMessage = ChatColor.translateAlternateColorCodes('&', genericErrorMessage);
	                genericErrorSendMessage = genericErrorSendMessage.replaceAll("\\\\n", "\n");
	                genericErrorSendMessage = RGBColorTranslator.translateRGBColors(genericErrorSendMessage);
	                genericErrorSendMessage = ChatColor.translateAlternateColorCodes('&', genericErrorSendMessage);
	                genericErrorMessageFormatted = genericErrorMessageFormatted.replaceAll("\\\\n", "\n");
	                genericErrorMessageFormatted = RGBColorTranslator.translateRGBColors(genericErrorMessageFormatted);
	                genericErrorMessageFormatted = ChatColor.translateAlternateColorCodes('&', genericErrorMessageFormatted);
	                System.err.println(genericErrorMessageFormatted);
	                sender.sendMessage(ChatColor.WHITE + genericErrorSendMessage);
		            e.printStackTrace();
		        }
		    });
		    databaseExecutor.shutdown();
		}
        
        // Webhook post, players only. Format lines are joined with a literal backslash-n rather
        // than a newline, because the text goes inside a JSON string built by hand, where
        // backslash-n is the newline escape.
        if (sender instanceof Player) {
            SimpleDateFormat sdfDiscord = new SimpleDateFormat(config.getString("broadcast-settings.all.date-format-discord"));
            String timeStampDiscordLog = sdfDiscord.format(new Date());

            boolean useWebhook = config.getBoolean("broadcast-settings.toggle.use-webhook");

            if (useWebhook) {
                String webhookUrl = config.getString("broadcast-settings.all.webhook-url");
	            // A cached pool is made per post and shut down in the finally below right after
	            // the task is queued; shutdown does not cancel a queued task, so the post still
	            // runs in the background.
	            ExecutorService executor = Executors.newCachedThreadPool();
		            try {
		                // Building the URL and opening the connection happen on the calling
		                // thread; a malformed URL or an open failure goes to the outer catch,
		                // which sends the webhook error text to the sender.
		                URL url = new URL(webhookUrl);
		                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		                connection.setRequestMethod("POST");
		                connection.setRequestProperty("Content-Type", "application/json");
		                connection.setDoOutput(true);
	
		                List<String> formatList = langConfig.getStringList("broadcast-settings.messages.message-format-log-discord");
		                StringBuilder sb = new StringBuilder();
		                for (String format : formatList) {
		                    sb.append(format).append("\\n");
		                }
		                String worldName = langConfig.getString("broadcast-settings.messages.non-player-world-default-value");
		                String x = langConfig.getString("broadcast-settings.messages.non-player-x-default-value");
		                String y = langConfig.getString("broadcast-settings.messages.non-player-y-default-value");
		                String z = langConfig.getString("broadcast-settings.messages.non-player-z-default-value");
		                if (sender instanceof Player) {
		                    Player player = (Player) sender;
		                    worldName = player.getWorld().getName();
		                    x = String.valueOf(player.getLocation().getBlockX());
		                    y = String.valueOf(player.getLocation().getBlockY());
		                    z = String.valueOf(player.getLocation().getBlockZ());
		                    senderName = player.getName();

		                }
		                // Only %message% passes through escapeJson; the other values are inserted
		                // as they are, and the result becomes the content field of the payload.
		                String messageFormat = sb.toString();
		                String formattedMessage = messageFormat
		                		.replace("%time%", timeStampDiscordLog)
		                		.replace("%uuid%", getUUIDString(sender))
		                		.replace("%world%", worldName)
		                		.replace("%x%", String.valueOf(x))
		                		.replace("%y%", String.valueOf(y))
		                		.replace("%z%", String.valueOf(z))
		                        .replace("%player%", senderName)
		                        .replace("%message%", escapeJson(String.join(" ", args)));
	
		                String jsonPayload = "{\"content\": \"" + formattedMessage + "\"}";
	
		                // The task writes the UTF-8 payload and reads the status: only 204 No
		                // Content counts as success, any other code or any exception sends the
		                // webhook error text, and the connection is disconnected in every case.
		                executor.execute(() -> {
		                    try (OutputStream outputStream = connection.getOutputStream()) { 
		                        outputStream.write(jsonPayload.getBytes("UTF-8"));
		                        outputStream.flush();
			                    int responseCode = connection.getResponseCode();
				                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				                    String errorNoMessageSendDiscord = langConfig.getString("broadcast-settings.messages.discord-error-no-message-send-discord");
				                    errorNoMessageSendDiscord = errorNoMessageSendDiscord.replaceAll("\\\\n", "\n");
				                    errorNoMessageSendDiscord = RGBColorTranslator.translateRGBColors(errorNoMessageSendDiscord);
				                    errorNoMessageSendDiscord = ChatColor.translateAlternateColorCodes('&', errorNoMessageSendDiscord);
				                    sender.sendMessage(ChatColor.WHITE + errorNoMessageSendDiscord);
				                	
				                }
				            } catch (Exception e) {
					            e.printStackTrace();
			                    String errorNoMessageSendDiscord = langConfig.getString("broadcast-settings.messages.discord-error-no-message-send-discord");
			                    errorNoMessageSendDiscord = errorNoMessageSendDiscord.replaceAll("\\\\n", "\n");
			                    errorNoMessageSendDiscord = RGBColorTranslator.translateRGBColors(errorNoMessageSendDiscord);
			                    errorNoMessageSendDiscord = ChatColor.translateAlternateColorCodes('&', errorNoMessageSendDiscord);
			                    sender.sendMessage(ChatColor.WHITE + errorNoMessageSendDiscord);
				            } finally { 
				                connection.disconnect();
			                }
			            });
		        } catch (Exception e) {
		            e.printStackTrace();
                    String errorNoMessageSendDiscord = langConfig.getString("broadcast-settings.messages.discord-error-no-message-send-discord");
                    errorNoMessageSendDiscord = errorNoMessageSendDiscord.replaceAll("\\\\n", "\n");
                    errorNoMessageSendDiscord = RGBColorTranslator.translateRGBColors(errorNoMessageSendDiscord);
                    errorNoMessageSendDiscord = ChatColor.translateAlternateColorCodes('&', errorNoMessageSendDiscord);
                    sender.sendMessage(ChatColor.WHITE + errorNoMessageSendDiscord);
		        } finally {
			            executor.shutdown();
			        }
            }
        }

        // Delivery: each online player receives the final text, and while permission-check-view is
        // on (the default) only those holding the configured view node do. The console does not
        // receive the broadcast.
        boolean permissionCheckView = config.getBoolean("broadcast-settings.toggle.permission-check-view", true);
        
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (permissionCheckView && 
                       !onlinePlayer.hasPermission(config.getString("broadcast-settings.permissions.permission-view-broadcast"))) {
                continue; 
            }
            onlinePlayer.sendMessage(broadcastMessage);
        }
        return true;
    }

}
