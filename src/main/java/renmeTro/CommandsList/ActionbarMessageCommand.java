/*
 * Broadcasts a message typed after the command to the action bar of online players, once a chain
 * of configurable checks on the sender and the text has passed. onCommand drives everything. It
 * reads its settings live from the config object and from a language file it reloads into
 * langConfig, then calls the private helpers to parse cooldown strings, pluralise and format
 * remaining time, count digits and strip colour codes, and to decide symbol and colour
 * permissions. After the checks, a repeating scheduler task resends the bar each tick until the
 * configured duration ends. The message is then logged, as the toggles allow, to a YAML-style
 * file, a MySQL table on a short-lived thread pool, and an HTTP webhook. The cooldowns map and the
 * langConfig field are the only state carried from one call to the next.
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
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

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
import org.bukkit.scheduler.BukkitTask;

import renmeTro.Main;
import renmeTro.RGBColors.RGBColorTranslator;

/**
 * Every path through onCommand returns true, including rejections, so Bukkit never falls back to
 * printing the command's usage text.
 */
public class ActionbarMessageCommand implements CommandExecutor {

	/**
	 * Must be the plugin's Main instance, because onCommand casts it to call loadLanguageFile. It
	 * also owns the broadcast tasks and the data folder used for logs.
	 */
	private final Plugin plugin;
	/**
	 * Read on every call rather than copied into fields, so changes to this configuration object
	 * apply from the next command run.
	 */
	private FileConfiguration config;
    /**
     * Replaced at the start of each onCommand with the file for the configured language, so the
     * helpers that read messages see that freshly loaded file.
     */
    private YamlConfiguration langConfig;
    /**
     * Maps a player UUID to the System.currentTimeMillis() of their last accepted broadcast. A
     * missing entry reads as 0, which puts any cooldown long in the past.
     */
    private Map<UUID, Long> cooldowns = new HashMap<>();

    /**
     * Stores the references as given; nothing is read from them until a command runs.
     */
    public ActionbarMessageCommand(FileConfiguration config, YamlConfiguration langConfig, Plugin plugin) {
    	this.config = config;
        this.langConfig = langConfig;
        this.plugin = plugin;
    }
    
    /**
     * With the check on, the nodes count only while the bypass toggle is on. The specific or the
     * wildcard node held means allow. Otherwise the symbol must appear in allowed-chars. The
     * allowed-chars key must be set for that last step.
     */
    private boolean hasSymbolPermission(Player player, char symbol) {
        // Both toggles are read afresh on each call, which happens once per non-ASCII character
        // found in the message.
        boolean checkSymbols = config.getBoolean("actionbar-settings.toggle.check-symbols");
        boolean enabledPermissionBypass = config.getBoolean("actionbar-settings.toggle.enabled-bypass-permission-symbols-command");
        
        if (!checkSymbols) {
            return true; // Allow all symbols if permission check is disabled
        }

        // With the bypass toggle off, both flags stay false without consulting any node, so only
        // the allowed-chars list can admit the symbol.
        boolean hasWildcardPermission = enabledPermissionBypass && player.hasPermission("renmetro.actionbar.symbol.*");
        // The symbol itself is the node suffix, e.g. a message containing 'é' checks
        // renmetro.actionbar.symbol.é.
        boolean hasSpecificPermission = enabledPermissionBypass && player.hasPermission("renmetro.actionbar.symbol." + symbol);

        if (hasSpecificPermission) {
            return true; // Allow if the player has specific permission for the symbol
        }

        if (hasWildcardPermission && !hasSpecificPermission) {
            return true; // Allow if the player has wildcard permission for symbols but not for the specific symbol
        }

        // The set is rebuilt from the string on every call. E.g. allowed-chars "éñ" admits those
        // two characters and refuses any other non-ASCII one.
        String allowedCharsString = config.getString("actionbar-settings.all.allowed-chars");
        Set<Character> allowedChars = new HashSet<>();
        for (char c : allowedCharsString.toCharArray()) {
        	allowedChars.add(c);
        }

        return allowedChars.contains(symbol);
    }

    /**
     * With the check on, the nodes count only while the bypass toggle is on. The wildcard node
     * means allow. An RGB colour (its name starts with "#") with neither node means allow.
     * Otherwise the specific node decides.
     */
    private boolean hasColorPermission(Player player, ChatColor color) {
        boolean checkColors = config.getBoolean("actionbar-settings.toggle.check-colors");
        boolean enabledPermissionBypass = config.getBoolean("actionbar-settings.toggle.enabled-bypass-permission-colors-command");
        
        if (!checkColors) {
            return true; // Allow all colors if permission check is disabled
        }

        // As with symbols, the nodes are consulted only when the bypass toggle is on.
        boolean hasWildcardPermission = enabledPermissionBypass && player.hasPermission("renmetro.actionbar.color.*");
        // The node uses the lowercased color name, so &c is checked as
        // renmetro.actionbar.color.red.
        boolean hasSpecificPermission = enabledPermissionBypass && player.hasPermission("renmetro.actionbar.color." + color.name().toLowerCase());
        boolean isRGBColor = color.name().startsWith("#");

        if (!hasSpecificPermission && hasWildcardPermission) {
            return true; // Allow if the player has wildcard permission for colors and not for the specific color
        }
        
        if (!hasSpecificPermission && !hasWildcardPermission && isRGBColor) {
            return true;
        }

        // With the colour check on and the bypass toggle off, both flags are false. A legacy code
        // such as &c then reaches this line and is refused, while an RGB colour was already
        // allowed above.
        return hasSpecificPermission; // Allow if the player has specific permission for the color, even if the hasWildcardPermission is false
    }
    
    /**
     * Adds up every number-and-unit pair in the string, e.g. "1h30m" gives 3600000 + 1800000 =
     * 5400000 ms. Units ignore case. Text without digits followed by letters adds nothing, so "30"
     * alone yields 0. An unknown unit such as "5w" is reported to the sender (when not null) and
     * makes the method return -1.
     */
    private long parseTime(String timeString, CommandSender sender) {
        long duration = 0;
        Pattern pattern = Pattern.compile("(\\d+)([a-zA-Z]+)");
        Matcher matcher = pattern.matcher(timeString);

        // Each match is a run of digits directly followed by a run of letters, so a multi-letter
        // unit like "min" is taken whole and lands in the default branch.
        while (matcher.find()) {
            int value = Integer.parseInt(matcher.group(1));
            String unit = matcher.group(2).toLowerCase();

            switch (unit) {
                case "d":
                    // Evaluated left to right: value*24*60*60 is an int product before the
                    // multiplication by 1000L widens the result to long.
                    duration += value * 24 * 60 * 60 * 1000L; // days
                    break;
                case "h":
                    duration += value * 60 * 60 * 1000L; // hours
                    break;
                case "m":
                    duration += value * 60 * 1000L; // minutes
                    break;
                case "s":
                    duration += value * 1000L; // seconds
                    break;
                default:
                    // Invalid unit found, return -1 to indicate an error
                	if (sender != null) {
                        String invalidTimeFormatMessage = langConfig.getString("actionbar-settings.messages.invalid-time-format-message");
                        invalidTimeFormatMessage = invalidTimeFormatMessage.replaceAll("\\\\n", "\n");
                        invalidTimeFormatMessage = RGBColorTranslator.translateRGBColors(invalidTimeFormatMessage);
                        invalidTimeFormatMessage = ChatColor.translateAlternateColorCodes('&', invalidTimeFormatMessage);
                                
                        sender.sendMessage(ChatColor.WHITE + invalidTimeFormatMessage);
                    }
                	// Returning on the first bad unit discards any total gathered so far.
                	// onCommand treats -1 as a signal to stop without sending anything more.
                	return -1;
            }
        }
        return duration;
    }
    
    /**
     * Builds a space-separated remaining-time text in which each part is a number followed
     * directly by its suffix from the language file. E.g. 90061000 ms gives seconds 90061, minutes
     * 1501, hours 25 and days 1, so the parts are 1 day, 25 % 24 = 1 hour, 1501 % 60 = 1 minute
     * and 90061 % 60 = 1 second.
     */
    private String formatCooldown(long remainingCooldown) {
        long seconds = remainingCooldown / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        String formattedTime = "";

        if (days > 0) {
            String dayFormatSingular = langConfig.getString("actionbar-settings.messages.day-format.singular");
            String dayFormatPlural1 = langConfig.getString("actionbar-settings.messages.day-format.plural1");
            String dayFormatPlural2 = langConfig.getString("actionbar-settings.messages.day-format.plural2");
            String dayFormat = getPluralForm((int) days, dayFormatSingular, dayFormatPlural1, dayFormatPlural2);
            formattedTime += days + dayFormat + " ";
        }

        // A part is included when its total, not its remainder, is above zero. So 86400000 ms
        // prints the day followed by 0 hours, 0 minutes and 0 seconds.
        if (hours > 0) {
            String hourFormatSingular = langConfig.getString("actionbar-settings.messages.hour-format.singular");
            String hourFormatPlural1 = langConfig.getString("actionbar-settings.messages.hour-format.plural1");
            String hourFormatPlural2 = langConfig.getString("actionbar-settings.messages.hour-format.plural2");
            String hourFormat = getPluralForm((int) (hours % 24), hourFormatSingular, hourFormatPlural1, hourFormatPlural2);
            formattedTime += (hours % 24) + hourFormat + " ";
        }

        if (minutes > 0) {
            String minuteFormatSingular = langConfig.getString("actionbar-settings.messages.minute-format.singular");
            String minuteFormatPlural1 = langConfig.getString("actionbar-settings.messages.minute-format.plural1");
            String minuteFormatPlural2 = langConfig.getString("actionbar-settings.messages.minute-format.plural2");
            String minuteFormat = getPluralForm((int) (minutes % 60), minuteFormatSingular, minuteFormatPlural1, minuteFormatPlural2);
            formattedTime += (minutes % 60) + minuteFormat + " ";
        }

        // Below 1000 ms every total is 0, so such an input yields an empty string.
        if (seconds > 0) {
            String secondFormatSingular = langConfig.getString("actionbar-settings.messages.second-format.singular");
            String secondFormatPlural1 = langConfig.getString("actionbar-settings.messages.second-format.plural1");
            String secondFormatPlural2 = langConfig.getString("actionbar-settings.messages.second-format.plural2");
            String secondFormat = getPluralForm((int) (seconds % 60), secondFormatSingular, secondFormatPlural1, secondFormatPlural2);
            formattedTime += (seconds % 60) + secondFormat + " ";
        }

        // trim drops the space left after the last part.
        return formattedTime.trim();
    }

    /**
     * Chooses one of three forms from the last one and two digits. Numbers ending in 1 except 11
     * (1, 21, 101) take singularForm. Those ending in 2 to 4 except 12 to 14 (2, 23, 104) take
     * pluralForm1. All others, including 0, 5 to 9 and 11 to 14, take pluralForm2.
     */
    private String getPluralForm(int number, String singularForm, String pluralForm1, String pluralForm2) {
        if (number % 10 == 1 && number % 100 != 11) {
            return singularForm;
        } else if ((number % 100 < 10 || number % 100 >= 20) && number % 10 >= 2 && number % 10 <= 4) {
            return pluralForm1;
        } else {
            return pluralForm2;
        }
    }
    
    /**
     * Removes legacy &-codes in either case and {#rrggbb} tokens before the length check. E.g.
     * "&aHi{#00ff00}!" becomes "Hi!" and counts as 3 characters. An '&' followed by any other
     * character is kept.
     */
    private String removeColorCodes(String message) {
        return message.replaceAll("&[0-9a-fA-Fk-oK-OrR]|\\{#[a-fA-F0-9]{6}}", "");
    }
    
    /**
     * Supplies the player's UUID text for the logs, or the language file's placeholder text for
     * the console and any other non-player sender.
     */
    private String getUUIDString(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            return player.getUniqueId().toString();
        } else {
            return langConfig.getString("actionbar-settings.messages.non-player-uuid-default-value");
        }
    }
    
    /**
     * True only when the count is strictly above the limit; with a limit of 3, exactly three
     * digits pass.
     */
    private boolean hasExceededMaxNumbers(String message, int maxNumbers) {
        int digitCount = countDigitsWithoutFormatting(message);
        if (digitCount > maxNumbers) {
            return true;
        }
        return false;
    }
    
    /**
     * Walks the raw message once in two skip modes. After '&' the next character is skipped as a
     * code. After '{' the next character is skipped and everything up to the closing '}' is
     * ignored. E.g. "&1a{#123456}7" counts only the final 7, giving 1.
     */
    private int countDigitsWithoutFormatting(String message) {
        int count = 0;
        boolean isFormatting = false;
        boolean isRGBFormat = false;

        for (char c : message.toCharArray()) {
            if (isFormatting) {
                isFormatting = false;
            } else if (isRGBFormat) {
                if (c == '}') {
                    isRGBFormat = false;
                }
            } else if (c == '&') {
                isFormatting = true;
            } else if (c == '{') {
                // If no closing '}' follows, every later character stays in RGB mode and no
                // further digits are counted.
                isFormatting = true;
                isRGBFormat = true;
            } else if (Character.isDigit(c)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Number of digits over the limit, never below zero; e.g. "call 12345" with a limit of 3 gives
     * 5 - 3 = 2.
     */
    private int countExceededDigits(String message, int maxNumbers) {
        int digitCount = countDigitsWithoutFormatting(message);
        return Math.max(0, digitCount - maxNumbers);
    }

    // Escapes text so it can be placed inside a JSON string value
    private String escapeJson(String text) {
        // Backslashes are doubled first. Escaping quotes first would make this step double the
        // backslash just placed before each quote, leaving the quote bare.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
	
	/**
	 * Runs the actionbar broadcast. The steps go in this order: reload the language file, enabled
	 * toggle, world lists, command permission, argument check, digit limit, cooldown, symbol and
	 * color permissions, length limit, sounds, broadcast, file log, database log, webhook, then
	 * the confirmation message. Every rejection sends its message and returns true before any
	 * later step runs. The cooldown is stored only once the message has passed every check.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Reloading on every call lets edits to the language file apply without a restart. The
		// language falls back to "en" when the key is missing.
		String language = config.getString("language", "en");
        langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);
        
		// Several checks below apply only to players; the console and other non-player senders
		// skip them.
		boolean isPlayer = sender instanceof Player;
		
		// Defaults to true, so a config without this key leaves the command enabled.
		boolean isEnabled = config.getBoolean("actionbar-settings.toggle.enabled", true);
        if (!isEnabled) {
            String errorTextMessageCommandOff = langConfig.getString("actionbar-settings.messages.error-text-command-off");
            errorTextMessageCommandOff = errorTextMessageCommandOff.replaceAll("\\\\n", "\n");
            errorTextMessageCommandOff = RGBColorTranslator.translateRGBColors(errorTextMessageCommandOff);
            errorTextMessageCommandOff = ChatColor.translateAlternateColorCodes('&', errorTextMessageCommandOff);
            
            sender.sendMessage(ChatColor.WHITE + errorTextMessageCommandOff);
            return true;
        }
		
		// Only players are subject to the world lists.
		boolean enabledWorldBlocking = config.getBoolean("actionbar-settings.toggle.enabled-world-blocking-command", true);
        if (enabledWorldBlocking && sender instanceof Player) {
            Player player = (Player) sender;
            World world = player.getWorld();

            List<String> blacklistWorlds = config.getStringList("actionbar-settings.all.blacklist-worlds");
            List<String> whitelistWorlds = config.getStringList("actionbar-settings.all.whitelist-worlds");

            // A "*" entry in either list matches every world.
            boolean isInBlacklist = blacklistWorlds.contains(world.getName()) || blacklistWorlds.contains("*");
            // A blacklisted world is blocked unless the whitelist names it or holds "*".
            boolean isInWhitelist = whitelistWorlds.contains(world.getName()) || whitelistWorlds.contains("*");

            // E.g. blacklist [*] with whitelist [lobby] lets a player in lobby through and blocks
            // players in every other world.
            if (isInBlacklist && !isInWhitelist) {
                String disabledWorldMessage;
                // Set the replacement value for "%world%"
                if (blacklistWorlds.contains("*")) {
                    // The all-worlds text receives no %world% substitution; only the single-world
                    // text does.
                    disabledWorldMessage = langConfig.getString("actionbar-settings.messages.all-worlds-disabled-message");
                } else {
                    disabledWorldMessage = langConfig.getString("actionbar-settings.messages.disabled-world-message");
                    disabledWorldMessage = disabledWorldMessage.replace("%world%", world.getName());
                }

                // When the whitelist is non-empty, %world-list% becomes the names joined by ", ",
                // both in the main text and in the extra text appended after a space.
                if (!whitelistWorlds.isEmpty()) {
                    String whitelistWorldsString = String.join(", ", whitelistWorlds);
                    disabledWorldMessage = disabledWorldMessage.replace("%world-list%", whitelistWorldsString);

                    String nonWhitelistListWorldsMessage = langConfig.getString("actionbar-settings.messages.isempty-whitelist-list-worlds-message");
                    if (!whitelistWorldsString.isEmpty()) {
                        nonWhitelistListWorldsMessage = nonWhitelistListWorldsMessage.replace("%world-list%", whitelistWorldsString);
                        nonWhitelistListWorldsMessage = nonWhitelistListWorldsMessage.replaceAll("\\\\n", "\n");
                        nonWhitelistListWorldsMessage = RGBColorTranslator.translateRGBColors(nonWhitelistListWorldsMessage);
                        nonWhitelistListWorldsMessage = ChatColor.translateAlternateColorCodes('&', nonWhitelistListWorldsMessage);
                        disabledWorldMessage += " " + nonWhitelistListWorldsMessage;
                    }
                }

                // Newline escapes and colours are applied after the pieces are joined, so codes in
                // either piece get translated.
                disabledWorldMessage = disabledWorldMessage.replaceAll("\\\\n", "\n");
                disabledWorldMessage = RGBColorTranslator.translateRGBColors(disabledWorldMessage);
                disabledWorldMessage = ChatColor.translateAlternateColorCodes('&', disabledWorldMessage);

                sender.sendMessage(ChatColor.WHITE + disabledWorldMessage);
                
                // These sound keys belong to the world block only; the broadcast sounds further
                // down use their own keys.
                boolean playSoundBlockedWorldsCommands = config.getBoolean("actionbar-settings.toggle.play-sound-blocked-worlds-commands");
            	if (playSoundBlockedWorldsCommands) {
            		String soundName = config.getString("actionbar-settings.all.play-sound-blocked-worlds-command.sound");
                    try {
                        // Sound.valueOf throws IllegalArgumentException for a name that is not a
                        // Sound constant. That case is reported to the sender with the configured
                        // name inserted, and the command stays blocked either way.
                        Sound sound = Sound.valueOf(soundName);
                        
                        if (sound != null) {
                        	float volume = (float) config.getDouble("actionbar-settings.all.play-sound-blocked-worlds-command.volume");
                        	float pitch = (float) config.getDouble("actionbar-settings.all.play-sound-blocked-worlds-command.pitch");
                        	player.playSound(player.getLocation(), sound, volume, pitch);
                        }
                    } catch (IllegalArgumentException e) {
                    	String incorrectSoundMessage = langConfig.getString("actionbar-settings.messages.incorrect-sound-blocked-worlds-command");
                        incorrectSoundMessage = incorrectSoundMessage.replace("%incorrect-sound-blocked-worlds-command%", soundName);
                        incorrectSoundMessage = incorrectSoundMessage.replaceAll("\\\\n", "\n");
                        incorrectSoundMessage = RGBColorTranslator.translateRGBColors(incorrectSoundMessage);
                        incorrectSoundMessage = ChatColor.translateAlternateColorCodes('&', incorrectSoundMessage);
                        sender.sendMessage(incorrectSoundMessage);
                    }
            	}
            	
                return true;
            }	
        }
        
		// Only players are checked against the configured node; non-player senders always pass
		// this step.
		if (isPlayer && !((Player) sender).hasPermission(config.getString("actionbar-settings.permissions.permission-command-actionbar"))) {
			String permissionNoMessage = langConfig.getString("actionbar-settings.messages.permission-no-message");
			permissionNoMessage = permissionNoMessage.replaceAll("\\\\n", "\n");
			permissionNoMessage = RGBColorTranslator.translateRGBColors(permissionNoMessage);
			permissionNoMessage = ChatColor.translateAlternateColorCodes('&', permissionNoMessage);
			
			sender.sendMessage(ChatColor.WHITE + permissionNoMessage);
			return true;
	    }
		
		// With no words after the command there is nothing to send, so the error text from the
		// language file is shown.
		if (args.length < 1) {
			String errorTextMessage = langConfig.getString("actionbar-settings.messages.error-text");
			errorTextMessage = errorTextMessage.replaceAll("\\\\n", "\n");
			errorTextMessage = RGBColorTranslator.translateRGBColors(errorTextMessage);
			errorTextMessage = ChatColor.translateAlternateColorCodes('&', errorTextMessage);
			
			sender.sendMessage(ChatColor.WHITE + errorTextMessage);
			return true;
		}
		
		if (sender instanceof Player) {
			Player player = (Player) sender;
			
			// Each later check rejoins the arguments the same way, so all of them examine
			// identical text.
			String message = String.join(" ", args);
			
			boolean enableMaxNumbersCheck = config.getBoolean("actionbar-settings.toggle.max-numbers-check");
            int maxNumbers = config.getInt("actionbar-settings.all.max-numbers-message");
            // The reply is prepared before it is known to be needed. Its %exceeded-max-numbers%
            // placeholder is filled only on rejection, after colour translation.
            String maxNumbersMessage = langConfig.getString("actionbar-settings.messages.max-numbers-message")
                    .replace("%max-numbers%", String.valueOf(maxNumbers));
            maxNumbersMessage = maxNumbersMessage.replaceAll("\\\\n", "\n");
            maxNumbersMessage = RGBColorTranslator.translateRGBColors(maxNumbersMessage);
            maxNumbersMessage = ChatColor.translateAlternateColorCodes('&', maxNumbersMessage);
            
            boolean bypassMaxNumbersPermission = false;
    		boolean enableMaxNumbersCheckPermission = config.getBoolean("actionbar-settings.toggle.enabled-bypass-permission-max-numbers-command");
    		
    		// The bypass node is consulted only while its toggle is on; otherwise every player is
    		// held to the limit whenever the check itself is on.
    		if (enableMaxNumbersCheckPermission) {
    			bypassMaxNumbersPermission = player.hasPermission(config.getString("actionbar-settings.permissions.bypass-max-numbers-permission-actionbar"));
    		}
    		
    		if (enableMaxNumbersCheck && hasExceededMaxNumbers(message, maxNumbers) && !bypassMaxNumbersPermission) {
    			int exceededCount = countExceededDigits(message, maxNumbers);
    			String exceededMessage = maxNumbersMessage.replace("%exceeded-max-numbers%", String.valueOf(exceededCount));
            	player.sendMessage(exceededMessage);
                return true;
    		}
		}
		
		boolean stampCooldown = false;
		if (sender instanceof Player) {
			Player player = (Player) sender;
			long currentTime = System.currentTimeMillis();
			// With the default of 0, a first-time user's elapsed time equals the current epoch
			// milliseconds, far longer than any cooldown.
			long lastExecutionTime = cooldowns.getOrDefault(player.getUniqueId(), 0L);

			String cooldownDurationString = config.getString("actionbar-settings.all.cooldown-duration");
		    // Parsed on every call. An invalid unit has already been reported inside parseTime, so
		    // the command simply stops.
		    long cooldownDuration = parseTime(cooldownDurationString, sender);
		    if (cooldownDuration == -1) {
		        return true;
		    }
		    
		    boolean bypassCooldownPermission = config.getBoolean("actionbar-settings.toggle.enabled-bypass-permission-cooldowns-command") ?
		            player.hasPermission(config.getString("actionbar-settings.permissions.bypass-cooldown-permission-actionbar")) : false;

		    // The cooldown applies only while its toggle is on and the player does not hold the
		    // bypass.
		    boolean cooldownCommandEnabled = config.getBoolean("actionbar-settings.toggle.cooldown-command") && !bypassCooldownPermission;
		    
		    // Dropping the entry while the cooldown is off or bypassed means a player who later
		    // loses the bypass starts with no recorded use.
		    if (!cooldownCommandEnabled) {
		        cooldowns.remove(player.getUniqueId());
		    }

		    // E.g. cooldown 60000 ms, last use at T and now T + 15000. Since 15000 < 60000, the
		    // remaining wait is 60000 - 15000 = 45000 ms, shown as 0 days, 0 hours, 0 minutes and
		    // 45 seconds.
		    if ((currentTime - lastExecutionTime) < cooldownDuration && cooldownCommandEnabled) {
		        long remainingCooldown = (lastExecutionTime + cooldownDuration) - currentTime;

		        // Same breakdown as formatCooldown, but each unit gets its own placeholder so the
		        // language file can arrange them freely.
		        long seconds = remainingCooldown / 1000;
		        long minutes = seconds / 60;
		        long hours = minutes / 60;
		        long days = hours / 24;
		        
		        String dayFormatSingular = langConfig.getString("actionbar-settings.messages.day-format.singular");
		        String dayFormatPlural1 = langConfig.getString("actionbar-settings.messages.day-format.plural1");
		        String dayFormatPlural2 = langConfig.getString("actionbar-settings.messages.day-format.plural2");
		        String dayFormat = getPluralForm((int) days, dayFormatSingular, dayFormatPlural1, dayFormatPlural2);

		        String hourFormatSingular = langConfig.getString("actionbar-settings.messages.hour-format.singular");
		        String hourFormatPlural1 = langConfig.getString("actionbar-settings.messages.hour-format.plural1");
		        String hourFormatPlural2 = langConfig.getString("actionbar-settings.messages.hour-format.plural2");
		        String hourFormat = getPluralForm((int) (hours % 24), hourFormatSingular, hourFormatPlural1, hourFormatPlural2);

		        String minuteFormatSingular = langConfig.getString("actionbar-settings.messages.minute-format.singular");
		        String minuteFormatPlural1 = langConfig.getString("actionbar-settings.messages.minute-format.plural1");
		        String minuteFormatPlural2 = langConfig.getString("actionbar-settings.messages.minute-format.plural2");
		        String minuteFormat = getPluralForm((int) (minutes % 60), minuteFormatSingular, minuteFormatPlural1, minuteFormatPlural2);

		        String secondFormatSingular = langConfig.getString("actionbar-settings.messages.second-format.singular");
		        String secondFormatPlural1 = langConfig.getString("actionbar-settings.messages.second-format.plural1");
		        String secondFormatPlural2 = langConfig.getString("actionbar-settings.messages.second-format.plural2");
		        String secondFormat = getPluralForm((int) (seconds % 60), secondFormatSingular, secondFormatPlural1, secondFormatPlural2);

		        String cooldownMessage = langConfig.getString("actionbar-settings.messages.cooldown-message");
		        cooldownMessage = cooldownMessage.replaceAll("\\\\n", "\n");
		        // Each %...-format% placeholder takes the suffix chosen for its own number. The
		        // literal text null anywhere in the message is replaced by the full formatCooldown
		        // text.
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
		        
		        // The sound settings are read even when the toggle is off; only the toggle decides
		        // whether anything plays.
		        boolean playSoundPlayerCommandCooldown = config.getBoolean("actionbar-settings.toggle.play-sound-cooldown");
		        String playSoundSoundPlayerCommandCooldown = config.getString("actionbar-settings.all.play-sound-sound-cooldown.sound");
		        float playSoundVolumePlayerCommandCooldown = (float) config.getDouble("actionbar-settings.all.play-sound-sound-cooldown.volume");
		        float playSoundPitchPlayerCommandCooldown = (float) config.getDouble("actionbar-settings.all.play-sound-sound-cooldown.pitch");

		        if (playSoundPlayerCommandCooldown) {
		        	try {
		        		Sound soundPlayerCommandCooldown = Sound.valueOf(playSoundSoundPlayerCommandCooldown);
				        
		        		player.playSound(player.getLocation(), soundPlayerCommandCooldown, playSoundVolumePlayerCommandCooldown, playSoundPitchPlayerCommandCooldown);
					} catch (IllegalArgumentException e) {
					    // The bad name is recovered from the exception text by taking what follows
					    // its last '.', because Enum.valueOf reports the enum's full name followed
					    // by the constant it was given.
					    String incorrectSoundPlayerCommandCooldown = e.getMessage();
	                    String soundNamePlayerCommandCooldown = incorrectSoundPlayerCommandCooldown.substring(incorrectSoundPlayerCommandCooldown.lastIndexOf(".") + 1);
	                    
	                    String incorrectSoundErrorMessagePlayerCommandCooldown = langConfig.getString("actionbar-settings.messages.incorrect-sound-cooldown-command");
	                    incorrectSoundErrorMessagePlayerCommandCooldown = incorrectSoundErrorMessagePlayerCommandCooldown.replaceAll("\\\\n", "\n");
	                    incorrectSoundErrorMessagePlayerCommandCooldown = RGBColorTranslator.translateRGBColors(incorrectSoundErrorMessagePlayerCommandCooldown);
	                    incorrectSoundErrorMessagePlayerCommandCooldown = ChatColor.translateAlternateColorCodes('&', incorrectSoundErrorMessagePlayerCommandCooldown);
	                    // The placeholder is filled after colour translation, so any codes inside
	                    // the sound name are not translated.
	                    incorrectSoundErrorMessagePlayerCommandCooldown = incorrectSoundErrorMessagePlayerCommandCooldown.replace("%incorrect-sound-cooldown-command%", soundNamePlayerCommandCooldown);
	                    
	                    sender.sendMessage(ChatColor.WHITE + incorrectSoundErrorMessagePlayerCommandCooldown);
					}
		        }
		        
		        // A player still on cooldown gets no broadcast and the stored time stays
		        // unchanged, so retrying does not extend the wait.
		        return true;
		    }

		    // Kept for later rather than stamped now, so a message refused by the symbol, colour,
		    // length or sound steps does not start a cooldown.
		    stampCooldown = cooldownCommandEnabled;
		}
		
		if (sender instanceof Player) {
			Player player = (Player) sender;
			
			String message = String.join(" ", args);
			// At each position the alternatives are tried left to right. A lowercase &-code or a
			// {#rrggbb} token is consumed whole, and only characters outside 0x00 to 0x7F remain
			// as symbols, so plain ASCII text is never checked.
			Pattern pattern = Pattern.compile("&[0-9a-fk-or]|\\{#[a-fA-F0-9]{6}}|[^\0-\u007F]");
			Matcher matcher = pattern.matcher(message);

			while (matcher.find()) {
			    String match = matcher.group();

			    // Re-testing the match separates the colour tokens, which are skipped, from the
			    // single non-ASCII characters checked below.
			    if (!match.matches("&[0-9a-fk-or]|\\{#[a-fA-F0-9]{6}}")) {
			        char symbol = match.charAt(0);
			        if (!hasSymbolPermission(player, symbol)) {
			    		String errorMessageNoSymbolPermission = langConfig.getString("actionbar-settings.messages.no-symbol-permission-message");
			    		errorMessageNoSymbolPermission = errorMessageNoSymbolPermission.replaceAll("\\\\n", "\n");
			    		errorMessageNoSymbolPermission = RGBColorTranslator.translateRGBColors(errorMessageNoSymbolPermission);
			    		errorMessageNoSymbolPermission = ChatColor.translateAlternateColorCodes('&', errorMessageNoSymbolPermission);
			    		// %error-symbol% is filled after translation, so the refused character
			    		// appears exactly as typed.
			    		errorMessageNoSymbolPermission = errorMessageNoSymbolPermission.replace("%error-symbol%", String.valueOf(symbol));
			    		
			    		sender.sendMessage(ChatColor.WHITE + errorMessageNoSymbolPermission);
			    	    // The first refused symbol ends the command; later symbols are not
			    	    // examined.
			    	    return true;
			        }
			    }
			}
		}
		
		if (sender instanceof Player) {
			Player player = (Player) sender;

			String message = String.join(" ", args);
			// Unlike the symbol pattern, this one also accepts uppercase codes. The formatting
			// codes &k to &o and &r go through the same permission check as colours.
			Pattern pattern = Pattern.compile("&[0-9a-fA-Fk-oK-OrR]|\\{#[a-fA-F0-9]{6}}");
			Matcher matcher = pattern.matcher(message);
			
			while (matcher.find()) {
			    String colorCode = matcher.group();
			    ChatColor color;

			    if (colorCode.startsWith("{#") && colorCode.endsWith("}")) {
			        // For "{#a1b2c3}", characters 2 to 7 give "a1b2c3", which ChatColor.of
			        // receives as "#a1b2c3".
			        String rgbValue = colorCode.substring(2, 8);
			        color = ChatColor.of("#" + rgbValue);
			    } else {
			        // Uppercase codes are lowered first, so &C is treated as &c.
			        color = ChatColor.getByChar(Character.toLowerCase(colorCode.charAt(1)));
			    }

			    if (color != null) {
			        if (!hasColorPermission(player, color)) {
			            String errorMessageNoColorPermission = langConfig.getString("actionbar-settings.messages.no-color-permission-message");
			            errorMessageNoColorPermission = errorMessageNoColorPermission.replaceAll("\\\\n", "\n");
			            errorMessageNoColorPermission = RGBColorTranslator.translateRGBColors(errorMessageNoColorPermission);
			            errorMessageNoColorPermission = ChatColor.translateAlternateColorCodes('&', errorMessageNoColorPermission);
			            // %error-color% shows the raw token, e.g. &c or {#a1b2c3}. It is inserted
			            // after translation, so the token stays visible instead of colouring the
			            // text.
			            errorMessageNoColorPermission = errorMessageNoColorPermission.replace("%error-color%", colorCode);
			            
			            sender.sendMessage(ChatColor.WHITE + errorMessageNoColorPermission);
			            return true;
			        }
			    }
			}
		}
		
		// Non-player senders come straight here after the argument check, having skipped the
		// digit, cooldown, symbol and colour steps.
		String message = String.join(" ", args);

		String actionBarMessage = langConfig.getString("actionbar-settings.messages.actionbar-message");
		actionBarMessage = actionBarMessage.replaceAll("\\\\n", "\n");
		actionBarMessage = RGBColorTranslator.translateRGBColors(actionBarMessage);
		actionBarMessage = ChatColor.translateAlternateColorCodes('&', actionBarMessage);
		
		// The length limit defaults to 100, and both toggles below default to true when absent.
		int maxLengthSymbols = config.getInt("actionbar-settings.all.max-length-symbols", 100);
		String maxLengthSymbolsPermission = config.getString("actionbar-settings.permissions.bypass-max-length-symbols-permission-actionbar");
		boolean maxLengthSymbolsCheckPermission = config.getBoolean("actionbar-settings.toggle.enabled-bypass-permission-max-length-symbols-command", true);
		boolean removeColorsFromCharacterLimit = config.getBoolean("actionbar-settings.toggle.remove-colors-from-character-limit", true);

		String maxLengthSymbolsMessage = langConfig.getString("actionbar-settings.messages.max-length-symbols-message");
		maxLengthSymbolsMessage = maxLengthSymbolsMessage.replaceAll("\\\\n", "\n");
		maxLengthSymbolsMessage = RGBColorTranslator.translateRGBColors(maxLengthSymbolsMessage);
		maxLengthSymbolsMessage = ChatColor.translateAlternateColorCodes('&', maxLengthSymbolsMessage);

		// && binds tighter than ||. With the bypass toggle off, every sender is limited, the
		// console included. With it on, only players lacking the node are limited, and non-player
		// senders skip the limit.
		if (!maxLengthSymbolsCheckPermission || isPlayer && !((Player) sender).hasPermission(maxLengthSymbolsPermission)) {
		    // E.g. with a limit of 5, "&aHello" counts 5 when colours are removed and passes, but
		    // counts 7 and is refused when they are kept.
		    String messageWithoutColors = removeColorsFromCharacterLimit ? removeColorCodes(message) : message; // Use message without colors if the option is enabled
		    if (messageWithoutColors.length() > maxLengthSymbols) {
		        sender.sendMessage(ChatColor.WHITE + maxLengthSymbolsMessage.replace("%max-symbols%", String.valueOf(maxLengthSymbols)));
		        return true;
		    }
		}

		
		// Set the %message% and %sender% values
		actionBarMessage = actionBarMessage.replace("%message%", message);
		// The template was translated before insertion, so its codes are already final.
		// Translating again turns the sender's own &-codes and {#rrggbb} tokens into colours.
		actionBarMessage = RGBColorTranslator.translateRGBColors(actionBarMessage);
		actionBarMessage = ChatColor.translateAlternateColorCodes('&', actionBarMessage);
		
		// A player's name is used as-is, while the console name comes from the language file and
		// is coloured before use.
		String senderName;
		if (sender instanceof Player) {
		    senderName = sender.getName();
		} else {
		    senderName = langConfig.getString("actionbar-settings.messages.console-sender-name");
		    senderName = RGBColorTranslator.translateRGBColors(senderName);
		    senderName = ChatColor.translateAlternateColorCodes('&', senderName);
		}

		// %sender% is filled after both translations, so codes in the name are not processed again
		// here.
		actionBarMessage = actionBarMessage.replace("%sender%", senderName);

		// This coloured senderName is what the database and webhook steps receive for non-player
		// senders.
		senderName = RGBColorTranslator.translateRGBColors(senderName);
		senderName = ChatColor.translateAlternateColorCodes('&', senderName);
		
		boolean playSoundPlayerCommand = config.getBoolean("actionbar-settings.toggle.play-sound-player");
        String playSoundSoundPlayerCommand = config.getString("actionbar-settings.all.play-sound-sound-player.sound");
        float playSoundVolumePlayerCommand = (float) config.getDouble("actionbar-settings.all.play-sound-sound-player.volume");
        float playSoundPitchPlayerCommand = (float) config.getDouble("actionbar-settings.all.play-sound-sound-player.pitch");
        
        boolean playSoundAllPlayers = config.getBoolean("actionbar-settings.toggle.play-sound-all-players");
        String playSoundSoundAllPlayers = config.getString("actionbar-settings.all.play-sound-sound-all-players.sound");
        float playSoundVolumeAllPlayers = (float) config.getDouble("actionbar-settings.all.play-sound-sound-all-players.volume");
        float playSoundPitchAllPlayers = (float) config.getDouble("actionbar-settings.all.play-sound-sound-all-players.pitch");
		
		// The sender's own sound plays only while the all-players sound is off, so the sender
		// never hears both.
		if (playSoundPlayerCommand && !playSoundAllPlayers) {
		    try {
		        Sound soundPlayerCommand = Sound.valueOf(playSoundSoundPlayerCommand);
		        
		        // Non-player senders still have the sound name validated, but nothing plays.
		        Player player = null;
		        
		        if (sender instanceof Player) {
		        	player = (Player) sender;
		        }
		        
		        if (player != null) {
		        	player.playSound(player.getLocation(), soundPlayerCommand, playSoundVolumePlayerCommand, playSoundPitchPlayerCommand);
		        }
		        
		    } catch (IllegalArgumentException e) {
		        String incorrectSoundPlayerCommand = e.getMessage();
                String soundNamePlayerCommand = incorrectSoundPlayerCommand.substring(incorrectSoundPlayerCommand.lastIndexOf(".") + 1);
                
                String incorrectSoundErrorMessagePlayerCommand = langConfig.getString("actionbar-settings.messages.incorrect-sound-player-command");
                incorrectSoundErrorMessagePlayerCommand = incorrectSoundErrorMessagePlayerCommand.replaceAll("\\\\n", "\n");
                incorrectSoundErrorMessagePlayerCommand = RGBColorTranslator.translateRGBColors(incorrectSoundErrorMessagePlayerCommand);
                incorrectSoundErrorMessagePlayerCommand = ChatColor.translateAlternateColorCodes('&', incorrectSoundErrorMessagePlayerCommand);
                incorrectSoundErrorMessagePlayerCommand = incorrectSoundErrorMessagePlayerCommand.replace("%incorrect-sound-player-command%", soundNamePlayerCommand);
                
                sender.sendMessage(ChatColor.WHITE + incorrectSoundErrorMessagePlayerCommand);
		        
		        // An invalid sound name ends the command here: no broadcast is sent and no
		        // cooldown is stored.
		        return true;
		    }
		}
		
		// Every online player hears this sound, including the sender and those without the view
		// permission.
		if (playSoundAllPlayers) {
		    try {
		        Sound soundAllPlayers = Sound.valueOf(playSoundSoundAllPlayers);

		        // Reproducir el sonido para todos los jugadores en línea
		        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
		            player.playSound(player.getLocation(), soundAllPlayers, playSoundVolumeAllPlayers, playSoundPitchAllPlayers);
		        }
		    } catch (IllegalArgumentException e) {
		        String incorrectSoundAllPlayers = e.getMessage();
                String soundNameAllPlayers = incorrectSoundAllPlayers.substring(incorrectSoundAllPlayers.lastIndexOf(".") + 1);
                
                String incorrectSoundErrorMessageAllPlayers = langConfig.getString("actionbar-settings.messages.incorrect-sound-all-players-command");
                incorrectSoundErrorMessageAllPlayers = incorrectSoundErrorMessageAllPlayers.replaceAll("\\\\n", "\n");
                incorrectSoundErrorMessageAllPlayers = RGBColorTranslator.translateRGBColors(incorrectSoundErrorMessageAllPlayers);
                incorrectSoundErrorMessageAllPlayers = ChatColor.translateAlternateColorCodes('&', incorrectSoundErrorMessageAllPlayers);
                incorrectSoundErrorMessageAllPlayers = incorrectSoundErrorMessageAllPlayers.replace("%incorrect-sound-all-players-command%", soundNameAllPlayers);
                
                sender.sendMessage(ChatColor.WHITE + incorrectSoundErrorMessageAllPlayers);
                // As with the sender's sound, a bad name stops the command before the broadcast
                // and before the cooldown is stored.
                return true;
		    }
		}

		if (stampCooldown) {
		    // The time is recorded only while cooldowns apply to this player, once every check has passed.
		    cooldowns.put(((Player) sender).getUniqueId(), System.currentTimeMillis());
		}

		// Defaults to true, so without the key only holders of the view node see the bar.
		boolean permissionCheckView = config.getBoolean("actionbar-settings.toggle.permission-check-view", true);

		// A missing key reads as 0 ms, which still sends the bar once before the task cancels
		// itself.
		long durationInMillis = config.getLong("actionbar-settings.all.actionbar-clear");

		// The legacy-coloured text is converted to components once, and the same array is reused
		// on every run.
		BaseComponent[] components = TextComponent.fromLegacyText(actionBarMessage);

		long[] counter = new long[1]; // Usaremos un array para mantener la referencia modificable
		BukkitTask[] task = new BukkitTask[1]; // Usaremos un array para mantener la referencia al BukkitTask

		// Runs every tick with no initial delay. Each run counts as 50 ms, at 20 ticks a second,
		// so an actionbar-clear of 3000 cancels after 60 runs. Each accepted command starts its
		// own task.
		task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
		    for(Player onlinePlayer : Bukkit.getOnlinePlayers()) {
		        if (!permissionCheckView
		                || onlinePlayer.hasPermission(config.getString("actionbar-settings.permissions.permission-view-actionbar"))) {
		            onlinePlayer.spigot().sendMessage(ChatMessageType.ACTION_BAR, components);
		        }
		    }

		    counter[0]++; // Incrementa el contador cada vez que se ejecuta la tarea
		    if (counter[0] * 50 >= durationInMillis) { // Si han pasado los milisegundos deseados...
		        task[0].cancel();  // Cancela la tarea desde el BukkitTask
		    }
		}, 0, 1);
		
		// The default logs folder is created on every call, even when file logging is off or a
		// custom path is set.
		File logsFolderCommand = new File(plugin.getDataFolder(), "logs");
        if (!logsFolderCommand.exists()) {
            logsFolderCommand.mkdirs();
        }
        
        // The pattern comes from config, and SimpleDateFormat formats in the server's default time
        // zone.
        String timeStampLogFile = new SimpleDateFormat(config.getString("actionbar-settings.all.date-format-file")).format(new Date());
        
		boolean logEnabled = config.getBoolean("actionbar-settings.toggle.use-file");

	    if (logEnabled) {
	        
	        // This local shadows the config field for the rest of the block and reads the plugin's
	        // current configuration instead.
	        FileConfiguration config = plugin.getConfig();
	        boolean useDefaultFolderPath = config.getBoolean("actionbar-settings.toggle.use-default-folder-path");

	        File logsFolder;
	        if (useDefaultFolderPath) {
	            File pluginFolder = plugin.getDataFolder();
	            logsFolder = new File(pluginFolder, "logs");
	        } else {
	            String fullLogsFolderPath = config.getString("actionbar-settings.all.full-logs-folder-path");
	            // A custom path is used as given; a relative one resolves against the server's
	            // working directory.
	            logsFolder = new File(fullLogsFolderPath);
	        }
	        if (!logsFolder.exists()) {
	            logsFolder.mkdirs();
	        }

	        // Defaults to true, so without the key every entry goes to actionbar-command-log.yml.
	        boolean useDefaultFolderLogName = config.getBoolean("actionbar-settings.toggle.use-default-folder-log-name", true);
	        String logsFileName;
	        if (useDefaultFolderLogName) {
	            logsFileName = "actionbar-command-log.yml";
	        } else {
	            logsFileName = config.getString("actionbar-settings.all.logs-file-name");
	        }
	        File logFile = new File(logsFolder, logsFileName);

	        // The file is opened in append mode and written as UTF-8. Both streams close when the
	        // block ends, and each accepted command adds one entry.
	        try (FileOutputStream fos = new FileOutputStream(logFile, true); OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8")) {

	            List<String> messageFormatList = langConfig.getStringList("actionbar-settings.messages.message-format-log-file");
	            // The format is a list of lines in the language file, joined with newlines into
	            // one multi-line entry.
	            String messageFormat = String.join("\n", messageFormatList);

	            if (sender instanceof Player) {
	                Player player = (Player) sender;
	                senderName = player.getName();
	            }

	            // Establecer valores predeterminados para la ubicación
	            String worldName = langConfig.getString("actionbar-settings.messages.non-player-world-default-value");
	            String x = langConfig.getString("actionbar-settings.messages.non-player-x-default-value");
	            String y = langConfig.getString("actionbar-settings.messages.non-player-y-default-value");
	            String z = langConfig.getString("actionbar-settings.messages.non-player-z-default-value");

	            // Coordinates are integer block coordinates; non-player senders keep the language
	            // file's placeholder texts.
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

	            // stripColor removes codes that were already translated, such as those in the
	            // console name. The player's message goes in untranslated, so any &-codes typed in
	            // it stay as plain text.
	            formattedMessage = ChatColor.stripColor(formattedMessage);
	            osw.write(formattedMessage + "\n");
	        } catch (IOException e) {
	            // A failed write is printed to the console, and the command carries on with the
	            // remaining steps.
	            e.printStackTrace();
	        }
	    }

		// Copied into an effectively final variable so the database lambda can capture it.
		String finalSenderName = senderName;
		// The timestamp is taken now, on the command thread, not when the row is inserted.
		String timestamp = new SimpleDateFormat(config.getString("actionbar-settings.all.date-format-database")).format(new Date());

		boolean useDatabase = config.getBoolean("actionbar-settings.toggle.use-database");
		if (useDatabase) {
	        // A new two-thread pool is built on every call and shut down once its single task is
	        // queued. shutdown lets that task finish before the threads end, so the command
	        // returns without waiting for the database.
	        ExecutorService databaseExecutor = Executors.newFixedThreadPool(2);
			
			databaseExecutor.execute(() -> {
			    String databaseHost = config.getString("actionbar-settings.all.host");
			    int databasePort = config.getInt("actionbar-settings.all.port");
			    String databaseName = config.getString("actionbar-settings.all.database");
			    String databaseUsername = config.getString("actionbar-settings.all.username");
			    String databasePassword = config.getString("actionbar-settings.all.password");

			    String jdbcUrl = "jdbc:mysql://" + databaseHost + ":" + databasePort + "/" + databaseName;

			    try (Connection connection = DriverManager.getConnection(jdbcUrl, databaseUsername, databasePassword)) {
			    	// Defaults to true, giving the table name actionbar_command_log.
			    	boolean useDefaultFolderLogName = config.getBoolean("actionbar-settings.toggle.use-default-folder-log-name-database", true);
					String tableName;
					
					if (useDefaultFolderLogName) {
						tableName = "actionbar_command_log";
					} else {
						tableName = config.getString("actionbar-settings.all.logs-file-name-database");
					}

	                // Establecer valores predeterminados para la ubicación
			        String worldName = langConfig.getString("actionbar-settings.messages.non-player-world-default-value");
			        String x = langConfig.getString("actionbar-settings.messages.non-player-x-default-value");
			        String y = langConfig.getString("actionbar-settings.messages.non-player-y-default-value");
			        String z = langConfig.getString("actionbar-settings.messages.non-player-z-default-value");
			        
			        if (sender instanceof Player) {
			            Player player = (Player) sender;
			            worldName = player.getWorld().getName();
			            x = String.valueOf(player.getLocation().getBlockX());
			            y = String.valueOf(player.getLocation().getBlockY());
			            z = String.valueOf(player.getLocation().getBlockZ());
			        }

			        // Every column is VARCHAR(255), coordinates included. The table is created on
			        // first use and left as it is on later calls.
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

			        // The table name is concatenated into the statement text, while the eight
			        // values are bound through placeholders in column order.
			        String insertQuery = "INSERT INTO " + tableName + " (timestamp, uuid, player, world, x, y, z, message) "
			            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

			        PreparedStatement preparedStatement = connection.prepareStatement(insertQuery);

			        preparedStatement.setString(1, timestamp);
			        preparedStatement.setString(2, getUUIDString(sender));
			        preparedStatement.setString(3, finalSenderName);
			        preparedStatement.setString(4, worldName);
			        preparedStatement.setString(5, x);
			        preparedStatement.setString(6, y);
			        preparedStatement.setString(7, z);
			        preparedStatement.setString(8, String.join(" ", args));
			        
	                preparedStatement.executeUpdate();
			    } catch (CommunicationsException e) {
			        // Handle the CommunicationsException separately.
			    	String dbConnectionErrorMessage = langConfig.getString("actionbar-settings.messages.db-connection-error-console");
					// CommunicationsException is a subclass of SQLException, so its catch has to
					// come first; the reverse order would not compile.
					String dbConnectionErrorSendMessage = langConfig.getString("actionbar-settings.messages.db-connection-error-send-player");
					
					// Only the copy with e.getMessage() inserted is printed to the console; the
					// sender receives the separate send-player text.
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
			        // Handle the SQLException separately.
			        String sqlErrorMessage = langConfig.getString("actionbar-settings.messages.sql-error-console");
			        String sqlErrorSendMessage = langConfig.getString("actionbar-settings.messages.sql-error-send-player");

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
			        // Handle other exceptions.
			    	String genericErrorMessage = langConfig.getString("actionbar-settings.messages.generic-error-console");
			        String genericErrorSendMessage = langConfig.getString("actionbar-settings.messages.generic-error-send-player");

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

		// The webhook step runs only for players.
		if (sender instanceof Player) {
			String timeStampDiscordLog = new SimpleDateFormat(config.getString("actionbar-settings.all.date-format-discord")).format(new Date());
		    boolean useWebhook = config.getBoolean("actionbar-settings.toggle.use-webhook");
		    
		    if (useWebhook) {
		    	String webhookUrl =  config.getString("actionbar-settings.all.webhook-url");
		        
		        // The connection is set up on the command thread, and the request body is written
		        // on this executor's thread. openConnection does not itself contact the server.
		        ExecutorService executor = Executors.newCachedThreadPool();
		        
		        try {
		            URL url = new URL(webhookUrl);
		            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		            connection.setRequestMethod("POST");
		            connection.setRequestProperty("Content-Type", "application/json");
		            connection.setDoOutput(true);

		            List<String> formatList = langConfig.getStringList("actionbar-settings.messages.message-format-log-discord");
		            StringBuilder sb = new StringBuilder();

		            for (String format : formatList) {
		                // Each line is followed by the two characters backslash and n, which act
		                // as a newline once the text sits inside the JSON string below.
		                sb.append(format).append("\\n");  // Agregar cada formato con salto de línea
		            }

		            // Establecer valores predeterminados para la ubicación
		            String worldName = langConfig.getString("actionbar-settings.messages.non-player-world-default-value");
		            String x = langConfig.getString("actionbar-settings.messages.non-player-x-default-value");
		            String y = langConfig.getString("actionbar-settings.messages.non-player-y-default-value");
		            String z = langConfig.getString("actionbar-settings.messages.non-player-z-default-value");

		            if (sender instanceof Player) {
		                Player player = (Player) sender;
		                worldName = player.getWorld().getName();
		                x = String.valueOf(player.getLocation().getBlockX());
		                y = String.valueOf(player.getLocation().getBlockY());
		                z = String.valueOf(player.getLocation().getBlockZ());
		                senderName = player.getName();
		            }

		            String messageFormat = sb.toString();
		            // The player's message goes through escapeJson, so its quotes and backslashes
		            // cannot end the JSON string early.
		            String formattedMessage = messageFormat
		                    .replace("%time%", timeStampDiscordLog)
		                    .replace("%uuid%", getUUIDString(sender))
		                    .replace("%world%", worldName)
		                    .replace("%x%", String.valueOf(x))
		                    .replace("%y%", String.valueOf(y))
		                    .replace("%z%", String.valueOf(z))
		                    .replace("%player%", senderName)
		                    .replace("%message%", escapeJson(String.join(" ", args)));

		            // The payload is a JSON object with a single content field, built by string
		            // concatenation.
		            String jsonPayload = "{\"content\": \"" + formattedMessage + "\"}";

		            executor.execute(() -> {
		                try (OutputStream outputStream = connection.getOutputStream()) {
		                    outputStream.write(jsonPayload.getBytes("UTF-8"));
		                    outputStream.flush();

		                    int responseCode = connection.getResponseCode();
		                    // Any status other than 204 counts as a failure and is reported to the
		                    // sender.
		                    if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
		                    	String errorNoMessageSendDiscord = langConfig.getString("actionbar-settings.messages.discord-error-no-message-send-discord");
		                    	errorNoMessageSendDiscord = errorNoMessageSendDiscord.replaceAll("\\\\n", "\n");
		                    	errorNoMessageSendDiscord = RGBColorTranslator.translateRGBColors(errorNoMessageSendDiscord);
		                    	errorNoMessageSendDiscord = ChatColor.translateAlternateColorCodes('&', errorNoMessageSendDiscord);

		                        sender.sendMessage(ChatColor.WHITE + errorNoMessageSendDiscord);
		                    }
		                } catch (Exception e) {
		                    e.printStackTrace();
		                    String errorNoMessageSendDiscord = langConfig.getString("actionbar-settings.messages.discord-error-no-message-send-discord");
		                	errorNoMessageSendDiscord = errorNoMessageSendDiscord.replaceAll("\\\\n", "\n");
		                	errorNoMessageSendDiscord = RGBColorTranslator.translateRGBColors(errorNoMessageSendDiscord);
		                	errorNoMessageSendDiscord = ChatColor.translateAlternateColorCodes('&', errorNoMessageSendDiscord);

		                    sender.sendMessage(ChatColor.WHITE + errorNoMessageSendDiscord);
		                } finally {
		                    // The connection is closed after its single request, whether or not it
		                    // succeeded.
		                    connection.disconnect();
		                }
		            });
		        } catch (Exception e) {
		            // Reached when setup fails before the request is queued, such as with a
		            // malformed webhook URL.
		            e.printStackTrace();
		            String errorNoMessageSendDiscord = langConfig.getString("actionbar-settings.messages.discord-error-no-message-send-discord");
		        	errorNoMessageSendDiscord = errorNoMessageSendDiscord.replaceAll("\\\\n", "\n");
		        	errorNoMessageSendDiscord = RGBColorTranslator.translateRGBColors(errorNoMessageSendDiscord);
		        	errorNoMessageSendDiscord = ChatColor.translateAlternateColorCodes('&', errorNoMessageSendDiscord);

		            sender.sendMessage(ChatColor.WHITE + errorNoMessageSendDiscord);
		        } finally {
		            // Shutting down after queuing lets the one request finish before the pool's
		            // threads end.
		            executor.shutdown();
		        }
		    }
		}

		// Defaults to true, so the sender gets a confirmation unless the key turns it off.
		boolean actionbarSetMessageConfig = config.getBoolean("actionbar-settings.toggle.actionbar-set-message-enabled", true);

		if (actionbarSetMessageConfig) {
		    String actionbarSetMessage = langConfig.getString("actionbar-settings.messages.actionbar-set-message");
		    actionbarSetMessage = actionbarSetMessage.replaceAll("\\\\n", "\n");
		    // %message% is inserted before translation, so the sender's own colour codes also show
		    // as colours in the confirmation.
		    actionbarSetMessage = actionbarSetMessage.replace("%message%", message);
		    actionbarSetMessage = RGBColorTranslator.translateRGBColors(actionbarSetMessage);
		    actionbarSetMessage = ChatColor.translateAlternateColorCodes('&', actionbarSetMessage);
		    sender.sendMessage(actionbarSetMessage);
		}
		
		return true;
	}
}
