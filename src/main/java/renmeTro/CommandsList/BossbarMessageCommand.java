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
import java.util.ArrayList;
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
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import renmeTro.Main;
import renmeTro.RGBColors.RGBColorTranslator;

public class BossbarMessageCommand implements CommandExecutor {
    private List<BossBar> bossBars = new ArrayList<>();
    private FileConfiguration config;
    private Map<BossBar, BukkitTask> animationTasks = new HashMap<>();
    private Plugin plugin;
    private YamlConfiguration langConfig;
    private Map<UUID, Long> cooldowns = new HashMap<>();

    public BossbarMessageCommand(FileConfiguration config, YamlConfiguration langConfig, Plugin plugin) {
        this.config = config;
        this.plugin = plugin;
        this.langConfig = langConfig;
    }

    private boolean hasSymbolPermission(Player player, char symbol) {
        boolean checkSymbols = config.getBoolean("bossbar-settings.toggle.check-symbols");
        boolean enabledPermissionBypass = config.getBoolean("bossbar-settings.toggle.enabled-bypass-permission-symbols-command");

        if (!checkSymbols) {
            return true;
        }

        boolean hasWildcardPermission = enabledPermissionBypass && player.hasPermission("renmetro.bossbar.symbol.*");
        boolean hasSpecificPermission = enabledPermissionBypass && player.hasPermission("renmetro.bossbar.symbol." + symbol);

        if (hasSpecificPermission) {
            return true;
        } else if (hasWildcardPermission && !hasSpecificPermission) {
            return true;
        }

        String allowedCharsString = config.getString("bossbar-settings.all.allowed-chars");
        Set<Character> allowedChars = new HashSet<>();
        for (char c : allowedCharsString.toCharArray()) {
            allowedChars.add(c);
        }
        return allowedChars.contains(symbol);
    }

    private boolean hasColorPermission(Player player, ChatColor color) {
        boolean checkColors = config.getBoolean("bossbar-settings.toggle.check-colors");
        boolean enabledPermissionBypass = config.getBoolean("bossbar-settings.toggle.enabled-bypass-permission-colors-command");

        if (!checkColors) {
            return true;
        }

        boolean hasWildcardPermission = enabledPermissionBypass && player.hasPermission("renmetro.bossbar.color.*");
        boolean hasSpecificPermission = enabledPermissionBypass && player.hasPermission("renmetro.bossbar.color." + color.name().toLowerCase());

        boolean isRGBColor = color.name().startsWith("#");

        if (!hasSpecificPermission && hasWildcardPermission) {
            return true;
        }

        if (!hasSpecificPermission && !hasWildcardPermission && isRGBColor) {
            return true;
        }

        return hasSpecificPermission;
    }

    private long parseTime(String timeString, CommandSender sender) {
        long duration = 0L;
        Pattern pattern = Pattern.compile("(\\d+)([a-zA-Z]+)");
        Matcher matcher = pattern.matcher(timeString);

        while (matcher.find()) {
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
                        String invalidTimeFormatMessage = langConfig.getString("bossbar-settings.messages.invalid-time-format-message");
                        invalidTimeFormatMessage = invalidTimeFormatMessage.replaceAll("\\\\n", "\n");
                        invalidTimeFormatMessage = RGBColorTranslator.translateRGBColors(invalidTimeFormatMessage);
                        invalidTimeFormatMessage = ChatColor.translateAlternateColorCodes('&', invalidTimeFormatMessage);
                        sender.sendMessage(ChatColor.WHITE + invalidTimeFormatMessage);
                    }
                    return -1L;
            }
        }
        return duration;
    }

    private String formatCooldown(long remainingCooldown) {
        long seconds = remainingCooldown / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        String formattedTime = "";

        if (days > 0) {
            String dayFormatSingular = langConfig.getString("bossbar-settings.messages.day-format.singular");
            String dayFormatPlural1 = langConfig.getString("bossbar-settings.messages.day-format.plural1");
            String dayFormatPlural2 = langConfig.getString("bossbar-settings.messages.day-format.plural2");
            String dayFormat = getPluralForm((int) days, dayFormatSingular, dayFormatPlural1, dayFormatPlural2);
            formattedTime += days + dayFormat + " ";
        }

        if (hours > 0) {
            String hourFormatSingular = langConfig.getString("bossbar-settings.messages.hour-format.singular");
            String hourFormatPlural1 = langConfig.getString("bossbar-settings.messages.hour-format.plural1");
            String hourFormatPlural2 = langConfig.getString("bossbar-settings.messages.hour-format.plural2");
            String hourFormat = getPluralForm((int) (hours % 24), hourFormatSingular, hourFormatPlural1, hourFormatPlural2);
            formattedTime += hours % 24 + hourFormat + " ";
        }

        if (minutes > 0) {
            String minuteFormatSingular = langConfig.getString("bossbar-settings.messages.minute-format.singular");
            String minuteFormatPlural1 = langConfig.getString("bossbar-settings.messages.minute-format.plural1");
            String minuteFormatPlural2 = langConfig.getString("bossbar-settings.messages.minute-format.plural2");
            String minuteFormat = getPluralForm((int) (minutes % 60), minuteFormatSingular, minuteFormatPlural1, minuteFormatPlural2);
            formattedTime += minutes % 60 + minuteFormat + " ";
        }

        if (seconds > 0) {
            String secondFormatSingular = langConfig.getString("bossbar-settings.messages.second-format.singular");
            String secondFormatPlural1 = langConfig.getString("bossbar-settings.messages.second-format.plural1");
            String secondFormatPlural2 = langConfig.getString("bossbar-settings.messages.second-format.plural2");
            String secondFormat = getPluralForm((int) (seconds % 60), secondFormatSingular, secondFormatPlural1, secondFormatPlural2);
            formattedTime += seconds % 60 + secondFormat + " ";
        }

        return formattedTime.trim();
    }

    private String getPluralForm(int number, String singularForm, String pluralForm1, String pluralForm2) {
        if (number % 10 == 1 && number % 100 != 11) {
            return singularForm;
        } else if (number % 10 >= 2 && number % 10 <= 4 && (number % 100 < 10 || number % 100 >= 20)) {
            return pluralForm1;
        } else {
            return pluralForm2;
        }
    }

    private String removeColorCodes(String message) {
        return message.replaceAll("&[0-9a-fA-Fk-oK-OrR]|\\{#[a-fA-F0-9]{6}}", "");
    }

    private String getUUIDString(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            return player.getUniqueId().toString();
        } else {
            return langConfig.getString("bossbar-settings.messages.non-player-uuid-default-value");
        }
    }

    private boolean hasExceededMaxNumbers(String message, int maxNumbers) {
        int digitCount = countDigitsWithoutFormatting(message);
        if (digitCount > maxNumbers) {
            return true;
        }
        return false;
    }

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
            } else {
                if (c == '&' || c == '{') {
                    isFormatting = true;
                    if (c == '{') {
                        isRGBFormat = true;
                    }
                } else if (Character.isDigit(c)) {
                    count++;
                }
            }
        }
        return count;
    }

    private int countExceededDigits(String message, int maxNumbers) {
        int digitCount = countDigitsWithoutFormatting(message);
        return Math.max(0, digitCount - maxNumbers);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        String language = config.getString("language", "en");
        langConfig = ((Main)plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

        boolean isPlayer = sender instanceof Player;

        boolean isEnabled = config.getBoolean("bossbar-settings.toggle.enabled", true);
        if (!isEnabled) {
            String errorTextMessageCommandOff = langConfig.getString("bossbar-settings.messages.error-text-command-off");
            errorTextMessageCommandOff = errorTextMessageCommandOff.replaceAll("\\\\n", "\n");
            errorTextMessageCommandOff = RGBColorTranslator.translateRGBColors(errorTextMessageCommandOff);
            errorTextMessageCommandOff = ChatColor.translateAlternateColorCodes('&', errorTextMessageCommandOff);
            sender.sendMessage(ChatColor.WHITE + errorTextMessageCommandOff);
            return true;
        }

        boolean enabledWorldBlocking = config.getBoolean("bossbar-settings.toggle.enabled-world-blocking-command", true);
        if (enabledWorldBlocking && sender instanceof Player) {
            Player player = (Player) sender;
            World world = player.getWorld();

            List<String> blacklistWorlds = config.getStringList("bossbar-settings.all.blacklist-worlds");
            List<String> whitelistWorlds = config.getStringList("bossbar-settings.all.whitelist-worlds");

            boolean isInBlacklist = blacklistWorlds.contains(world.getName()) || blacklistWorlds.contains("*");
            boolean isInWhitelist = whitelistWorlds.contains(world.getName()) || whitelistWorlds.contains("*");

            if (isInBlacklist && !isInWhitelist) {
                String disabledWorldMessage;
                if (blacklistWorlds.contains("*")) {
                    disabledWorldMessage = langConfig.getString("bossbar-settings.messages.all-worlds-disabled-message");
                } else {
                    disabledWorldMessage = langConfig.getString("bossbar-settings.messages.disabled-world-message");
                    disabledWorldMessage = disabledWorldMessage.replace("%world%", world.getName());
                }

                if (!whitelistWorlds.isEmpty()) {
                    String whitelistWorldsString = String.join(", ", whitelistWorlds);
                    disabledWorldMessage = disabledWorldMessage.replace("%world-list%", whitelistWorldsString);

                    String nonWhitelistListWorldsMessage = langConfig.getString("bossbar-settings.messages.isempty-whitelist-list-worlds-message");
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

                boolean playSoundBlockedWorldsCommands = config.getBoolean("bossbar-settings.toggle.play-sound-blocked-worlds-commands");
                if (playSoundBlockedWorldsCommands) {
                    String soundName = config.getString("bossbar-settings.all.play-sound-blocked-worlds-command.sound");
                    try {
                        Sound sound = Sound.valueOf(soundName);
                        if (sound != null) {
                            float volume = (float) config.getDouble("bossbar-settings.all.play-sound-blocked-worlds-command.volume");
                            float pitch = (float) config.getDouble("bossbar-settings.all.play-sound-blocked-worlds-command.pitch");
                            player.playSound(player.getLocation(), sound, volume, pitch);
                        }
                    } catch (IllegalArgumentException e) {
                        String incorrectSoundMessage = langConfig.getString("bossbar-settings.messages.incorrect-sound-blocked-worlds-command");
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

        if (isPlayer && !((Player) sender).hasPermission(config.getString("bossbar-settings.permissions.permission-command-bossbar"))) {
            String permissionNoMessage = langConfig.getString("bossbar-settings.messages.permission-no-message");
            permissionNoMessage = permissionNoMessage.replaceAll("\\\\n", "\n");
            permissionNoMessage = RGBColorTranslator.translateRGBColors(permissionNoMessage);
            permissionNoMessage = ChatColor.translateAlternateColorCodes('&', permissionNoMessage);
            sender.sendMessage(ChatColor.RED + permissionNoMessage);
            return true;
        }

        if (args.length < 1) {
            String errorTextMessage = langConfig.getString("bossbar-settings.messages.error-text");
            errorTextMessage = errorTextMessage.replaceAll("\\\\n", "\n");
            errorTextMessage = RGBColorTranslator.translateRGBColors(errorTextMessage);
            errorTextMessage = ChatColor.translateAlternateColorCodes('&', errorTextMessage);
            sender.sendMessage(ChatColor.RED + errorTextMessage);
            return true;
        }

        if (sender instanceof Player) {
            Player player = (Player) sender;
            String message = String.join(" ", args);

            boolean enableMaxNumbersCheck = config.getBoolean("bossbar-settings.toggle.max-numbers-check");
            int maxNumbers = config.getInt("bossbar-settings.all.max-numbers-message");

            String maxNumbersMessage = langConfig.getString("bossbar-settings.messages.max-numbers-message")
                    .replace("%max-numbers%", String.valueOf(maxNumbers));
            maxNumbersMessage = maxNumbersMessage.replaceAll("\\\\n", "\n");
            maxNumbersMessage = RGBColorTranslator.translateRGBColors(maxNumbersMessage);
            maxNumbersMessage = ChatColor.translateAlternateColorCodes('&', maxNumbersMessage);

            boolean bypassMaxNumbersPermission = false;

            boolean enableMaxNumbersCheckPermission = config.getBoolean("bossbar-settings.toggle.enabled-bypass-permission-max-numbers-command");
            if (enableMaxNumbersCheckPermission) {
                bypassMaxNumbersPermission = player.hasPermission(config.getString("bossbar-settings.permissions.bypass-max-numbers-permission-bossbar"));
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
            long lastExecutionTime = cooldowns.getOrDefault(player.getUniqueId(), 0L);
            String cooldownDurationString = config.getString("bossbar-settings.all.cooldown-duration");
            long cooldownDuration = parseTime(cooldownDurationString, sender);
            if (cooldownDuration == -1) {
                return true;
            }

            boolean bypassCooldownPermission = config.getBoolean("bossbar-settings.toggle.enabled-bypass-permission-cooldowns-command")
                    ? player.hasPermission(config.getString("bossbar-settings.permissions.bypass-cooldown-permission-bossbar"))
                    : false;

            boolean cooldownCommandEnabled = config.getBoolean("bossbar-settings.toggle.cooldown-command") && !bypassCooldownPermission;
            if (!cooldownCommandEnabled) {
                cooldowns.remove(player.getUniqueId());
            }

            if (currentTime - lastExecutionTime < cooldownDuration && cooldownCommandEnabled) {
                long remainingCooldown = (lastExecutionTime + cooldownDuration) - currentTime;
                long seconds = remainingCooldown / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long days = hours / 24;

                String dayFormatSingular = langConfig.getString("bossbar-settings.messages.day-format.singular");
                String dayFormatPlural1 = langConfig.getString("bossbar-settings.messages.day-format.plural1");
                String dayFormatPlural2 = langConfig.getString("bossbar-settings.messages.day-format.plural2");
                String dayFormat = getPluralForm((int) days, dayFormatSingular, dayFormatPlural1, dayFormatPlural2);
                String hourFormatSingular = langConfig.getString("bossbar-settings.messages.hour-format.singular");
                String hourFormatPlural1 = langConfig.getString("bossbar-settings.messages.hour-format.plural1");
                String hourFormatPlural2 = langConfig.getString("bossbar-settings.messages.hour-format.plural2");
                String hourFormat = getPluralForm((int) (hours % 24), hourFormatSingular, hourFormatPlural1, hourFormatPlural2);
                String minuteFormatSingular = langConfig.getString("bossbar-settings.messages.minute-format.singular");
                String minuteFormatPlural1 = langConfig.getString("bossbar-settings.messages.minute-format.plural1");
                String minuteFormatPlural2 = langConfig.getString("bossbar-settings.messages.minute-format.plural2");
                String minuteFormat = getPluralForm((int) (minutes % 60), minuteFormatSingular, minuteFormatPlural1, minuteFormatPlural2);
                String secondFormatSingular = langConfig.getString("bossbar-settings.messages.second-format.singular");
                String secondFormatPlural1 = langConfig.getString("bossbar-settings.messages.second-format.plural1");
                String secondFormatPlural2 = langConfig.getString("bossbar-settings.messages.second-format.plural2");
                String secondFormat = getPluralForm((int) (seconds % 60), secondFormatSingular, secondFormatPlural1, secondFormatPlural2);

                String cooldownMessage = langConfig.getString("bossbar-settings.messages.cooldown-message");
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

                boolean playSoundPlayerCommandCooldown = config.getBoolean("bossbar-settings.toggle.play-sound-cooldown");
                String playSoundSoundPlayerCommandCooldown = config.getString("bossbar-settings.all.play-sound-sound-cooldown.sound");
                float playSoundVolumePlayerCommandCooldown = (float) config.getDouble("bossbar-settings.all.play-sound-sound-cooldown.volume");
                float playSoundPitchPlayerCommandCooldown = (float) config.getDouble("bossbar-settings.all.play-sound-sound-cooldown.pitch");

                if (playSoundPlayerCommandCooldown) {
                    try {
                        Sound soundPlayerCommandCooldown = Sound.valueOf(playSoundSoundPlayerCommandCooldown);
                        player.playSound(player.getLocation(), soundPlayerCommandCooldown, playSoundVolumePlayerCommandCooldown, playSoundPitchPlayerCommandCooldown);
                    } catch (IllegalArgumentException e) {
                        String incorrectSoundPlayerCommandCooldown = e.getMessage();
                        String soundNamePlayerCommandCooldown = incorrectSoundPlayerCommandCooldown.substring(incorrectSoundPlayerCommandCooldown.lastIndexOf(".") + 1);
                        String incorrectSoundErrorMessagePlayerCommandCooldown = langConfig.getString("bossbar-settings.messages.incorrect-sound-cooldown-command");
                        incorrectSoundErrorMessagePlayerCommandCooldown = incorrectSoundErrorMessagePlayerCommandCooldown.replaceAll("\\\\n", "\n");
                        incorrectSoundErrorMessagePlayerCommandCooldown = RGBColorTranslator.translateRGBColors(incorrectSoundErrorMessagePlayerCommandCooldown);
                        incorrectSoundErrorMessagePlayerCommandCooldown = ChatColor.translateAlternateColorCodes('&', incorrectSoundErrorMessagePlayerCommandCooldown);
                        incorrectSoundErrorMessagePlayerCommandCooldown = incorrectSoundErrorMessagePlayerCommandCooldown.replace("%incorrect-sound-cooldown-command%", soundNamePlayerCommandCooldown);
                        sender.sendMessage(ChatColor.WHITE + incorrectSoundErrorMessagePlayerCommandCooldown);
                    }
                }
                return true;
            }

            stampCooldown = cooldownCommandEnabled;
        }

        if (sender instanceof Player) {
            Player player = (Player) sender;
            String message = String.join(" ", args);
            Pattern pattern = Pattern.compile("&[0-9a-fk-or]|\\{#[a-fA-F0-9]{6}}|[^\u0000-\u007F]");
            Matcher matcher = pattern.matcher(message);

            while (matcher.find()) {
                String match = matcher.group();
                if (match.matches("&[0-9a-fk-or]|\\{#[a-fA-F0-9]{6}}")) {
                    continue;
                }

                char symbol = match.charAt(0);
                if (!hasSymbolPermission(player, symbol)) {
                    String errorMessageNoSymbolPermission = langConfig.getString("bossbar-settings.messages.no-symbol-permission-message");
                    errorMessageNoSymbolPermission = errorMessageNoSymbolPermission.replaceAll("\\\\n", "\n");
                    errorMessageNoSymbolPermission = RGBColorTranslator.translateRGBColors(errorMessageNoSymbolPermission);
                    errorMessageNoSymbolPermission = ChatColor.translateAlternateColorCodes('&', errorMessageNoSymbolPermission);
                    errorMessageNoSymbolPermission = errorMessageNoSymbolPermission.replace("%error-symbol%", String.valueOf(symbol));
                    sender.sendMessage(ChatColor.WHITE + errorMessageNoSymbolPermission);
                    return true;
                }
            }
        }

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
                    String errorMessageNoColorPermission = langConfig.getString("bossbar-settings.messages.no-color-permission-message");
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

        String bossbarMessage = langConfig.getString("bossbar-settings.messages.bossbar-message");
        bossbarMessage = bossbarMessage.replaceAll("\\\\n", "\n");
        bossbarMessage = RGBColorTranslator.translateRGBColors(bossbarMessage);
        bossbarMessage = ChatColor.translateAlternateColorCodes('&', bossbarMessage);

        int maxLengthSymbols = config.getInt("bossbar-settings.all.max-length-symbols", 100);
        String maxLengthSymbolsPermission = config.getString("bossbar-settings.permissions.bypass-max-length-symbols-permission-bossbar");
        boolean maxLengthSymbolsCheckPermission = config.getBoolean("bossbar-settings.toggle.enabled-bypass-permission-max-length-symbols-command", true);

        boolean removeColorsFromCharacterLimit = config.getBoolean("bossbar-settings.toggle.remove-colors-from-character-limit", true);

        String maxLengthSymbolsMessage = langConfig.getString("bossbar-settings.messages.max-length-symbols-message");
        maxLengthSymbolsMessage = maxLengthSymbolsMessage.replaceAll("\\\\n", "\n");
        maxLengthSymbolsMessage = RGBColorTranslator.translateRGBColors(maxLengthSymbolsMessage);
        maxLengthSymbolsMessage = ChatColor.translateAlternateColorCodes('&', maxLengthSymbolsMessage);

        if (!maxLengthSymbolsCheckPermission || isPlayer && !((Player) sender).hasPermission(maxLengthSymbolsPermission)) {
            String messageWithoutColors = removeColorsFromCharacterLimit ? removeColorCodes(message) : message;
            if (messageWithoutColors.length() > maxLengthSymbols) {
                sender.sendMessage(ChatColor.WHITE + maxLengthSymbolsMessage.replace("%max-symbols%", String.valueOf(maxLengthSymbols)));
                return true;
            }
        }

        bossbarMessage = bossbarMessage.replace("%message%", message);
        bossbarMessage = RGBColorTranslator.translateRGBColors(bossbarMessage);
        bossbarMessage = ChatColor.translateAlternateColorCodes('&', bossbarMessage);

        String senderName;
        if (sender instanceof Player) {
            senderName = sender.getName();
        } else {
            senderName = langConfig.getString("bossbar-settings.messages.console-sender-name");
            senderName = RGBColorTranslator.translateRGBColors(senderName);
            senderName = ChatColor.translateAlternateColorCodes('&', senderName);
        }
        bossbarMessage = bossbarMessage.replace("%sender%", senderName);

        senderName = RGBColorTranslator.translateRGBColors(senderName);
        senderName = ChatColor.translateAlternateColorCodes('&', senderName);

        BarColor barColor;
        String barColorString = config.getString("bossbar-settings.all.bar-color");
        try {
            barColor = BarColor.valueOf(barColorString);
        } catch (IllegalArgumentException e) {
            String invalidColorMessage = langConfig.getString("bossbar-settings.messages.invalid-color-message");
            invalidColorMessage = invalidColorMessage.replaceAll("\\\\n", "\n");
            invalidColorMessage = RGBColorTranslator.translateRGBColors(invalidColorMessage);
            invalidColorMessage = ChatColor.translateAlternateColorCodes('&', invalidColorMessage);
            invalidColorMessage = invalidColorMessage.replace("%error-bar-color%", barColorString);
            sender.sendMessage(ChatColor.RED + invalidColorMessage);
            return true;
        }

        BarStyle barStyle;
        String barStyleString = config.getString("bossbar-settings.all.bar-style");
        try {
            barStyle = BarStyle.valueOf(barStyleString);
        } catch (IllegalArgumentException e) {
            String invalidStyleMessage = langConfig.getString("bossbar-settings.messages.invalid-style-message");
            invalidStyleMessage = invalidStyleMessage.replaceAll("\\\\n", "\n");
            invalidStyleMessage = RGBColorTranslator.translateRGBColors(invalidStyleMessage);
            invalidStyleMessage = ChatColor.translateAlternateColorCodes('&', invalidStyleMessage);
            invalidStyleMessage = invalidStyleMessage.replace("%error-bar-style%", barStyleString);
            sender.sendMessage(ChatColor.RED + invalidStyleMessage);
            return true;
        }

        BossBar newBossBar = Bukkit.createBossBar(bossbarMessage, barColor, barStyle);
        newBossBar.setVisible(true);
        bossBars.add(newBossBar);

        boolean playSoundPlayerCommand = config.getBoolean("bossbar-settings.toggle.play-sound-player");
        String playSoundSoundPlayerCommand = config.getString("bossbar-settings.all.play-sound-sound-player.sound");
        float playSoundVolumePlayerCommand = (float) config.getDouble("bossbar-settings.all.play-sound-sound-player.volume");
        float playSoundPitchPlayerCommand = (float) config.getDouble("bossbar-settings.all.play-sound-sound-player.pitch");

        boolean playSoundAllPlayers = config.getBoolean("bossbar-settings.toggle.play-sound-all-players");
        String playSoundSoundAllPlayers = config.getString("bossbar-settings.all.play-sound-sound-all-players.sound");
        float playSoundVolumeAllPlayers = (float) config.getDouble("bossbar-settings.all.play-sound-sound-all-players.volume");
        float playSoundPitchAllPlayers = (float) config.getDouble("bossbar-settings.all.play-sound-sound-all-players.pitch");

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
                String soundNamePlayerCommand = incorrectSoundPlayerCommand.substring(incorrectSoundPlayerCommand.lastIndexOf(".") + 1);
                String incorrectSoundErrorMessagePlayerCommand = langConfig.getString("bossbar-settings.messages.incorrect-sound-player-command");
                incorrectSoundErrorMessagePlayerCommand = incorrectSoundErrorMessagePlayerCommand.replaceAll("\\\\n", "\n");
                incorrectSoundErrorMessagePlayerCommand = RGBColorTranslator.translateRGBColors(incorrectSoundErrorMessagePlayerCommand);
                incorrectSoundErrorMessagePlayerCommand = ChatColor.translateAlternateColorCodes('&', incorrectSoundErrorMessagePlayerCommand);
                incorrectSoundErrorMessagePlayerCommand = incorrectSoundErrorMessagePlayerCommand.replace("%incorrect-sound-player-command%", soundNamePlayerCommand);
                sender.sendMessage(ChatColor.WHITE + incorrectSoundErrorMessagePlayerCommand);
                return true;
            }
        }

        if (playSoundAllPlayers) {
            try {
                Sound soundAllPlayers = Sound.valueOf(playSoundSoundAllPlayers);
                for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                    player.playSound(player.getLocation(), soundAllPlayers, playSoundVolumeAllPlayers, playSoundPitchAllPlayers);
                }
            } catch (IllegalArgumentException e) {
                String incorrectSoundAllPlayers = e.getMessage();
                String soundNameAllPlayers = incorrectSoundAllPlayers.substring(incorrectSoundAllPlayers.lastIndexOf(".") + 1);
                String incorrectSoundErrorMessageAllPlayers = langConfig.getString("bossbar-settings.messages.incorrect-sound-all-players-command");
                incorrectSoundErrorMessageAllPlayers = incorrectSoundErrorMessageAllPlayers.replaceAll("\\\\n", "\n");
                incorrectSoundErrorMessageAllPlayers = RGBColorTranslator.translateRGBColors(incorrectSoundErrorMessageAllPlayers);
                incorrectSoundErrorMessageAllPlayers = ChatColor.translateAlternateColorCodes('&', incorrectSoundErrorMessageAllPlayers);
                incorrectSoundErrorMessageAllPlayers = incorrectSoundErrorMessageAllPlayers.replace("%incorrect-sound-all-players-command%", soundNameAllPlayers);
                sender.sendMessage(ChatColor.WHITE + incorrectSoundErrorMessageAllPlayers);
                return true;
            }
        }

        if (stampCooldown) {
            cooldowns.put(((Player) sender).getUniqueId(), System.currentTimeMillis());
        }

        File logsFolderCommand = new File(plugin.getDataFolder(), "logs");
        if (!logsFolderCommand.exists()) {
            logsFolderCommand.mkdirs();
        }

        String timeStampLogFile = new SimpleDateFormat(config.getString("bossbar-settings.all.date-format-file")).format(new Date());

        boolean logEnabled = config.getBoolean("bossbar-settings.toggle.use-file");
        if (logEnabled) {
            FileConfiguration config = plugin.getConfig();
            File logsFolder;
            boolean useDefaultFolderPath = config.getBoolean("bossbar-settings.toggle.use-default-folder-path");
            if (useDefaultFolderPath) {
                File pluginFolder = plugin.getDataFolder();
                logsFolder = new File(pluginFolder, "logs");
            } else {
                String fullLogsFolderPath = config.getString("bossbar-settings.all.full-logs-folder-path");
                logsFolder = new File(fullLogsFolderPath);
            }
            if (!logsFolder.exists()) {
                logsFolder.mkdirs();
            }

            boolean useDefaultFolderLogName = config.getBoolean("bossbar-settings.toggle.use-default-folder-log-name", true);

            String logsFileName;
            if (useDefaultFolderLogName) {
                logsFileName = "bossbar-command-log.yml";
            } else {
                logsFileName = config.getString("bossbar-settings.all.logs-file-name");
            }

            File logFile = new File(logsFolder, logsFileName);

            try (FileOutputStream fos = new FileOutputStream(logFile, true); OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8")) {

                List<String> messageFormatList = langConfig.getStringList("bossbar-settings.messages.message-format-log-file");
                String messageFormat = String.join("\n", messageFormatList);

                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    senderName = player.getName();
                }

                String worldName = langConfig.getString("bossbar-settings.messages.non-player-world-default-value");
                String x = langConfig.getString("bossbar-settings.messages.non-player-x-default-value");
                String y = langConfig.getString("bossbar-settings.messages.non-player-y-default-value");
                String z = langConfig.getString("bossbar-settings.messages.non-player-z-default-value");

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

                formattedMessage = ChatColor.stripColor(formattedMessage);

                osw.write(formattedMessage + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String finalSenderName = senderName;

        String timestamp = new SimpleDateFormat(config.getString("bossbar-settings.all.date-format-database")).format(new Date());

        boolean useDatabase = config.getBoolean("bossbar-settings.toggle.use-database");
        if (useDatabase) {
            ExecutorService databaseExecutor = Executors.newFixedThreadPool(2);
            databaseExecutor.execute(() -> {
                String databaseHost = config.getString("bossbar-settings.all.host");
                int databasePort = config.getInt("bossbar-settings.all.port");
                String databaseName = config.getString("bossbar-settings.all.database");
                String databaseUsername = config.getString("bossbar-settings.all.username");
                String databasePassword = config.getString("bossbar-settings.all.password");

                String jdbcUrl = "jdbc:mysql://" + databaseHost + ":" + databasePort + "/" + databaseName;

                try (Connection dbConnection = DriverManager.getConnection(jdbcUrl, databaseUsername, databasePassword)) {
                    boolean useDefaultTableName = config.getBoolean("bossbar-settings.toggle.use-default-folder-log-name-database", true);

                    String tableName;
                    if (useDefaultTableName) {
                        tableName = "bossbar_command_log";
                    } else {
                        tableName = config.getString("bossbar-settings.all.logs-file-name-database");
                    }

                    String dbWorldName = langConfig.getString("bossbar-settings.messages.non-player-world-default-value");
                    String x = langConfig.getString("bossbar-settings.messages.non-player-x-default-value");
                    String y = langConfig.getString("bossbar-settings.messages.non-player-y-default-value");
                    String z = langConfig.getString("bossbar-settings.messages.non-player-z-default-value");

                    if (sender instanceof Player) {
                        Player dbPlayer = (Player) sender;
                        dbWorldName = dbPlayer.getWorld().getName();
                        x = String.valueOf(dbPlayer.getLocation().getBlockX());
                        y = String.valueOf(dbPlayer.getLocation().getBlockY());
                        z = String.valueOf(dbPlayer.getLocation().getBlockZ());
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
                    PreparedStatement createTableStatement = dbConnection.prepareStatement(createTableQuery);
                    createTableStatement.executeUpdate();

                    String insertQuery = "INSERT INTO " + tableName
                            + " (timestamp, uuid, player, world, x, y, z, message) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                    PreparedStatement preparedStatement = dbConnection.prepareStatement(insertQuery);
                    preparedStatement.setString(1, timestamp);
                    preparedStatement.setString(2, getUUIDString(sender));
                    preparedStatement.setString(3, finalSenderName);
                    preparedStatement.setString(4, dbWorldName);
                    preparedStatement.setString(5, x);
                    preparedStatement.setString(6, y);
                    preparedStatement.setString(7, z);
                    preparedStatement.setString(8, String.join(" ", args));
                    preparedStatement.executeUpdate();
                } catch (CommunicationsException ex) {
                    String dbConnectionErrorMessage = langConfig.getString("bossbar-settings.messages.db-connection-error-console");
                    String dbConnectionErrorSendMessage = langConfig.getString("bossbar-settings.messages.db-connection-error-send-player");
                    dbConnectionErrorMessage = dbConnectionErrorMessage.replace("%message%", ex.getMessage());
                    dbConnectionErrorMessage = dbConnectionErrorMessage.replaceAll("\\\\n", "\n");
                    dbConnectionErrorMessage = RGBColorTranslator.translateRGBColors(dbConnectionErrorMessage);
                    dbConnectionErrorMessage = ChatColor.translateAlternateColorCodes('&', dbConnectionErrorMessage);
                    dbConnectionErrorSendMessage = dbConnectionErrorSendMessage.replaceAll("\\\\n", "\n");
                    dbConnectionErrorSendMessage = RGBColorTranslator.translateRGBColors(dbConnectionErrorSendMessage);
                    dbConnectionErrorSendMessage = ChatColor.translateAlternateColorCodes('&', dbConnectionErrorSendMessage);
                    System.err.println(dbConnectionErrorMessage);
                    sender.sendMessage(ChatColor.WHITE + dbConnectionErrorSendMessage);
                    ex.printStackTrace();
                } catch (SQLException ex) {
                    String sqlErrorMessage = langConfig.getString("bossbar-settings.messages.sql-error-console");
                    String sqlErrorSendMessage = langConfig.getString("bossbar-settings.messages.sql-error-send-player");
                    sqlErrorMessage = sqlErrorMessage.replace("%message%", ex.getMessage());
                    sqlErrorMessage = sqlErrorMessage.replaceAll("\\\\n", "\n");
                    sqlErrorMessage = RGBColorTranslator.translateRGBColors(sqlErrorMessage);
                    sqlErrorMessage = ChatColor.translateAlternateColorCodes('&', sqlErrorMessage);
                    sqlErrorSendMessage = sqlErrorSendMessage.replaceAll("\\\\n", "\n");
                    sqlErrorSendMessage = RGBColorTranslator.translateRGBColors(sqlErrorSendMessage);
                    sqlErrorSendMessage = ChatColor.translateAlternateColorCodes('&', sqlErrorSendMessage);
                    System.err.println(sqlErrorMessage);
                    sender.sendMessage(ChatColor.WHITE + sqlErrorSendMessage);
                    ex.printStackTrace();
                } catch (Exception ex) {
                    String genericErrorMessage = langConfig.getString("bossbar-settings.messages.generic-error-console");
                    String genericErrorSendMessage = langConfig.getString("bossbar-settings.messages.generic-error-send-player");
                    genericErrorMessage = genericErrorMessage.replace("%message%", ex.getMessage());
                    genericErrorMessage = genericErrorMessage.replaceAll("\\\\n", "\n");
                    genericErrorMessage = RGBColorTranslator.translateRGBColors(genericErrorMessage);
                    genericErrorMessage = ChatColor.translateAlternateColorCodes('&', genericErrorMessage);
                    genericErrorSendMessage = genericErrorSendMessage.replaceAll("\\\\n", "\n");
                    genericErrorSendMessage = RGBColorTranslator.translateRGBColors(genericErrorSendMessage);
                    genericErrorSendMessage = ChatColor.translateAlternateColorCodes('&', genericErrorSendMessage);
                    System.err.println(genericErrorMessage);
                    sender.sendMessage(ChatColor.WHITE + genericErrorSendMessage);
                    ex.printStackTrace();
                }
            });

            databaseExecutor.shutdown();
        }

        if (sender instanceof Player) {
            String timeStampDiscordLog = new SimpleDateFormat(config.getString("bossbar-settings.all.date-format-discord")).format(new Date());

            boolean useWebhook = config.getBoolean("bossbar-settings.toggle.use-webhook");
            if (useWebhook) {
                String webhookUrl = config.getString("bossbar-settings.all.webhook-url");

                ExecutorService executor = Executors.newCachedThreadPool();

                try {
                    URL url = new URL(webhookUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);

                    List<String> formatList = langConfig.getStringList("bossbar-settings.messages.message-format-log-discord");
                    StringBuilder sb = new StringBuilder();
                    for (String format : formatList) {
                        sb.append(format).append("\\n");
                    }

                    String worldName = langConfig.getString("bossbar-settings.messages.non-player-world-default-value");
                    String x = langConfig.getString("bossbar-settings.messages.non-player-x-default-value");
                    String y = langConfig.getString("bossbar-settings.messages.non-player-y-default-value");
                    String z = langConfig.getString("bossbar-settings.messages.non-player-z-default-value");

                    if (sender instanceof Player) {
                        Player player = (Player) sender;
                        worldName = player.getWorld().getName();
                        x = String.valueOf(player.getLocation().getBlockX());
                        y = String.valueOf(player.getLocation().getBlockY());
                        z = String.valueOf(player.getLocation().getBlockZ());
                        senderName = player.getName();
                    }

                    String messageFormat = sb.toString();

                    // The message goes into a JSON string, so quotes and backslashes are escaped
                    String jsonSafeMessage = String.join(" ", args).replace("\\", "\\\\").replace("\"", "\\\"");

                    String formattedMessage = messageFormat
                            .replace("%time%", timeStampDiscordLog)
                            .replace("%uuid%", getUUIDString(sender))
                            .replace("%world%", worldName)
                            .replace("%x%", String.valueOf(x))
                            .replace("%y%", String.valueOf(y))
                            .replace("%z%", String.valueOf(z))
                            .replace("%player%", senderName)
                            .replace("%message%", jsonSafeMessage);

                    String jsonPayload = "{\"content\": \"" + formattedMessage + "\"}";

                    executor.execute(() -> {
                        try {
                            try (OutputStream outputStream = connection.getOutputStream()) {
                                outputStream.write(jsonPayload.getBytes("UTF-8"));
                                outputStream.flush();

                                int responseCode = connection.getResponseCode();

                                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                                    String errorNoMessageSendDiscord = langConfig.getString("bossbar-settings.messages.discord-error-no-message-send-discord");
                                    errorNoMessageSendDiscord = errorNoMessageSendDiscord.replaceAll("\\\\n", "\n");
                                    errorNoMessageSendDiscord = RGBColorTranslator.translateRGBColors(errorNoMessageSendDiscord);
                                    errorNoMessageSendDiscord = ChatColor.translateAlternateColorCodes('&', errorNoMessageSendDiscord);
                                    sender.sendMessage(ChatColor.WHITE + errorNoMessageSendDiscord);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            String errorNoMessageSendDiscord = langConfig.getString("bossbar-settings.messages.discord-error-no-message-send-discord");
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
                    String errorNoMessageSendDiscord = langConfig.getString("bossbar-settings.messages.discord-error-no-message-send-discord");
                    errorNoMessageSendDiscord = errorNoMessageSendDiscord.replaceAll("\\\\n", "\n");
                    errorNoMessageSendDiscord = RGBColorTranslator.translateRGBColors(errorNoMessageSendDiscord);
                    errorNoMessageSendDiscord = ChatColor.translateAlternateColorCodes('&', errorNoMessageSendDiscord);
                    sender.sendMessage(ChatColor.WHITE + errorNoMessageSendDiscord);
                } finally {
                    executor.shutdown();
                }
            }
        }

        boolean permissionCheckView = config.getBoolean("bossbar-settings.toggle.permission-check-view", true);

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (!permissionCheckView
                    || onlinePlayer.hasPermission(config.getString("bossbar-settings.permissions.permission-view-bossbar"))) {
                newBossBar.addPlayer(onlinePlayer);
            }
        }

        boolean enableAnimation = config.getBoolean("bossbar-settings.toggle.enable-animation", true);

        if (enableAnimation) {
            String timeClearString = config.getString("bossbar-settings.all.time-clear");
            long timeClearTicks = parseTimeClearString(timeClearString);
            if (animationTasks.containsKey(newBossBar)) {
                BukkitTask animationTask = animationTasks.get(newBossBar);
                animationTask.cancel();
                animationTasks.remove(newBossBar);
            }
            BukkitTask animationTask = createAnimationTask(newBossBar, timeClearTicks);
            animationTasks.put(newBossBar, animationTask);
        } else {
            String timeClearString = config.getString("bossbar-settings.all.time-clear");
            long timeClearTicks = parseTimeClearString(timeClearString);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                newBossBar.setVisible(false);
                newBossBar.removeAll();
                bossBars.remove(newBossBar);
            }, timeClearTicks);
        }

        boolean bossbarSetMessageToggle = config.getBoolean("bossbar-settings.toggle.bossbar-set-message-enabled", true);

        if (bossbarSetMessageToggle) {
            String bossbarSetMessage = langConfig.getString("bossbar-settings.messages.bossbar-set-message");
            bossbarSetMessage = bossbarSetMessage.replaceAll("\\\\n", "\n");
            bossbarSetMessage = bossbarSetMessage.replace("%message%", message);
            bossbarSetMessage = RGBColorTranslator.translateRGBColors(bossbarSetMessage);
            bossbarSetMessage = ChatColor.translateAlternateColorCodes('&', bossbarSetMessage);
            sender.sendMessage(bossbarSetMessage);
        }

        return true;
    }

    private BukkitTask createAnimationTask(BossBar bossBar, long timeClearTicks) {
        return new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                double progress = (double) ticks / timeClearTicks;
                bossBar.setProgress(progress);

                if (ticks >= timeClearTicks) {
                    cancel();
                    bossBars.remove(bossBar);
                    animationTasks.remove(bossBar);
                    bossBar.setVisible(false);
                    bossBar.removeAll();
                }

                ticks++;
            }
        }.runTaskTimer(JavaPlugin.getPlugin(Main.class), 0L, 1L);
    }

    private long parseTimeClearString(String timeClearString) {
        long totalTicks = 0L;
        Pattern pattern = Pattern.compile("(\\d+)([a-z]+)");
        Matcher matcher = pattern.matcher(timeClearString);

        while (matcher.find()) {
            int amount = Integer.parseInt(matcher.group(1));
            String unit = matcher.group(2);
            switch (unit) {
                case "s":
                    totalTicks += amount * 20L;
                    break;
                case "m":
                    totalTicks += amount * 20L * 60L;
                    break;
                case "h":
                    totalTicks += amount * 20L * 60L * 60L;
                    break;
                case "d":
                    totalTicks += amount * 20L * 60L * 60L * 24L;
                    break;
            }
        }
        return totalTicks;
    }
}
