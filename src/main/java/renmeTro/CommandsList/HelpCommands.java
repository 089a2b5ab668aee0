/*
 * Shows a paged help listing taken from the language file, 15 lines per page, with clickable
 * previous and next controls that run /shelp with a page number and wrap around at either end.
 * onCommand reloads the language file, checks the permission for every sender including the
 * console, and parses the optional page argument. It then slices and colorizes that page, sends a
 * header, the lines and a page indicator, and finally one navigation component.
 */
package renmeTro.CommandsList;

import java.io.File;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import renmeTro.Main;
import renmeTro.RGBColors.RGBColorTranslator;

public class HelpCommands implements CommandExecutor {

    private final Plugin plugin;
    private FileConfiguration config;
    private YamlConfiguration langConfig;

    public HelpCommands(FileConfiguration config, YamlConfiguration langConfig, Plugin plugin) {
        this.config = config;
        this.langConfig = langConfig;

        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String language = config.getString("language", "en");
        langConfig = ((Main) plugin).loadLanguageFile(new File(plugin.getDataFolder(), "lang"), language);

        List<String> helpCommands = langConfig.getStringList("help-commands.messages");

        String helpPermission = config.getString("all-permissions.help-command-permission");

        // Unlike the other commands, consoles are checked here too.
        if (!sender.hasPermission(helpPermission)) {

            String noPermissionMessage = langConfig.getString("help-commands.no-permission-message");
            noPermissionMessage = noPermissionMessage.replaceAll("\\\\n", "\n");
            noPermissionMessage = RGBColorTranslator.translateRGBColors(noPermissionMessage);
            noPermissionMessage = ChatColor.translateAlternateColorCodes('&', noPermissionMessage);
            sender.sendMessage(ChatColor.WHITE + noPermissionMessage);
            return true;
        }

        int commandsPerPage = 15;
        // For example, 31 lines give ceil(31/15) = 3 pages. An empty list gives 0 pages, so any
        // explicit page number is out of range, while no argument still shows page 1.
        int totalPages = (int) Math.ceil((double) helpCommands.size() / commandsPerPage);

        int page = 1;
        if (args.length > 0) {
            try {
                page = Integer.parseInt(args[0]);
                // Rejects numbers outside 1..totalPages before any slicing, so subList below never
                // gets an out-of-range start.
                if (page <= 0 || page > totalPages) {
                    String invalidPageRangeMessage = langConfig.getString("help-commands.invalid-page-range");

                    invalidPageRangeMessage = invalidPageRangeMessage.replaceAll("\\\\n", "\n");
                    invalidPageRangeMessage = RGBColorTranslator.translateRGBColors(invalidPageRangeMessage);
                    invalidPageRangeMessage = ChatColor.translateAlternateColorCodes('&', invalidPageRangeMessage);

                    sender.sendMessage(ChatColor.RED + invalidPageRangeMessage);
                    return true;
                }
            } catch (NumberFormatException e) {
                // Reached when the argument is not an integer, such as "two".
                String invalidPageMessage = langConfig.getString("help-commands.invalid-page");

                invalidPageMessage = invalidPageMessage.replaceAll("\\\\n", "\n");
                invalidPageMessage = RGBColorTranslator.translateRGBColors(invalidPageMessage);
                invalidPageMessage = ChatColor.translateAlternateColorCodes('&', invalidPageMessage);

                sender.sendMessage(ChatColor.RED + invalidPageMessage);
                return true;
            }
        }

        // Page 3 of 31 lines gives start 30 and end min(45, 31) = 31, so one line is shown.
        int start = (page - 1) * commandsPerPage;
        int end = Math.min(start + commandsPerPage, helpCommands.size());
        // subList is a view, so the set calls below write through into helpCommands.
        List<String> commandsToShow = helpCommands.subList(start, end);

        for (int i = 0; i < commandsToShow.size(); i++) {
            String commandLine = commandsToShow.get(i);
            // Help lines get & codes translated before RGB codes, the reverse of the other
            // messages, and their "\n" escapes are not converted.
            String result = ChatColor.translateAlternateColorCodes('&', commandLine);
            result = RGBColorTranslator.translateRGBColors(result);
            commandsToShow.set(i, result);
        }

        sender.sendMessage("");
        String availableCommands = langConfig.getString("help-commands.available-commands");

        availableCommands = availableCommands.replaceAll("\\\\n", "\n");
        availableCommands = RGBColorTranslator.translateRGBColors(availableCommands);
        availableCommands = ChatColor.translateAlternateColorCodes('&', availableCommands);

        sender.sendMessage(ChatColor.WHITE + availableCommands);

        sender.sendMessage("");
        for (String helpLine : commandsToShow) {
            sender.sendMessage(helpLine);
        }

        sender.sendMessage("");
        // Placeholders are filled before color translation, so the numbers themselves are never
        // read as color codes.
        String pageIndicator = langConfig.getString("help-commands.page-indicator")
                .replace("%page%", String.valueOf(page))
                .replace("%total%", String.valueOf(totalPages));

        pageIndicator = pageIndicator.replaceAll("\\\\n", "\n");
        pageIndicator = RGBColorTranslator.translateRGBColors(pageIndicator);
        pageIndicator = ChatColor.translateAlternateColorCodes('&', pageIndicator);

        sender.sendMessage(ChatColor.WHITE + pageIndicator);

        String previousPageCommand;
        String previousPageMessage;

        // On page 1, "previous" wraps to the last page; with 3 pages it runs "/shelp 3".
        if (page <= 1) {
            previousPageCommand = "/shelp " + totalPages;
            previousPageMessage = langConfig.getString("help-commands.switch-to-last-page");
        } else {
            previousPageCommand = "/shelp " + (page - 1);
            previousPageMessage = langConfig.getString("help-commands.switch-to-previous-page");
        }

        previousPageMessage = RGBColorTranslator.translateRGBColors(previousPageMessage);
        previousPageMessage = ChatColor.translateAlternateColorCodes('&', previousPageMessage);

        String nextPageCommand;
        String nextPageMessage;

        // On the last page, "next" wraps back to page 1.
        if (page >= totalPages) {
            nextPageCommand = "/shelp 1";
            nextPageMessage = langConfig.getString("help-commands.switch-to-first-page");
        } else {
            nextPageCommand = "/shelp " + (page + 1);
            nextPageMessage = langConfig.getString("help-commands.switch-to-next-page");
        }

        nextPageMessage = RGBColorTranslator.translateRGBColors(nextPageMessage);
        nextPageMessage = ChatColor.translateAlternateColorCodes('&', nextPageMessage);

        // Every & in the label becomes a section sign by plain character swap, rather than by
        // translateAlternateColorCodes.
        BaseComponent[] previousPageComponent = new ComponentBuilder(langConfig.getString("help-commands.previous-page").replace('&', '§'))
                .color(ChatColor.GRAY)
                .event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, previousPageCommand))
                .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(previousPageMessage).create()))
                .append(" | ")
                .reset()
                .create();

        BaseComponent[] nextPageComponent = new ComponentBuilder(langConfig.getString("help-commands.next-page").replace('&', '§'))
                .reset()
                .event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, nextPageCommand))
                .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(nextPageMessage).create()))
                .create();

        // Both controls are joined onto one chat line, followed by a trailing newline.
        BaseComponent[] paginationComponent = new ComponentBuilder()
                .append(previousPageComponent)
                .append(nextPageComponent)
                .append("\n")
                .create();

        sender.spigot().sendMessage(paginationComponent);
        return true;
    }
}
