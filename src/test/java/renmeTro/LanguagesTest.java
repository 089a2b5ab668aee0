/*
 * Checks that language texts reach players. A hex colour tag in the default texts must arrive as
 * that colour, and each of en, ru, ua and pl must answer nine commands with its own texts. Each
 * command is run so that it gets a fixed answer: missing arguments from Admin, or missing
 * permission from Guest. Replies are gathered per command across languages and must all differ.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.junit.jupiter.api.Test;

class LanguagesTest {

    @Test
    void hexColourTagOfTheLanguageFileReachesPlayersAsThatColour() throws Exception {
        TestServer test = TestServer.started();
        test.as("Admin", "sbroadcastbroadcast hello");

        // ChatColor.of gives the colour code for #FF8800, the same one RGBColorTranslator makes
        // from {#FF8800}; some chat line Viewer got from the broadcast must contain it.
        String orange = ChatColor.of("#FF8800").toString();
        assertTrue(test.server.player("Viewer").received().stream().anyMatch(line -> line.startsWith("chat: ") && line.contains(orange)),
            test.server.player("Viewer").received().toString());
    }

    @Test
    void everyLanguageAnswersWithItsOwnTexts() throws Exception {
        // command line, sender, key of the language text the reply holds
        String[][] commands = {
            {"sbroadcasthelp", "Admin", "help-commands.available-commands"},
            {"sbroadcastbroadcast", "Admin", "broadcast-settings.messages.error-text"},
            {"sbroadcastbossbar", "Admin", "bossbar-settings.messages.error-text"},
            {"sbroadcastactionbar", "Admin", "actionbar-settings.messages.error-text"},
            {"sbroadcasttitle", "Admin", "title-settings.messages.error-text"},
            {"sbroadcastchangelang", "Admin", "change-language-messages.usage"},
            {"sbroadcastreload", "Guest", "reload-command-messages.no-permission-message"},
            {"sbroadcastcheckversion", "Guest", "update-plugin-player.no-permission-message"},
            {"sbroadcastdownloadversion", "Guest", "download-plugin.no-permission-message"},
        };
        Map<String, List<String>> repliesByCommand = new HashMap<>();
        for (String language : List.of("en", "ru", "ua", "pl")) {
            // Each language gets its own server, started with that language in config.
            TestServer test = TestServer.started("language", language);
            for (String[] command : commands) {
                // Only the lines received after this command count as its reply.
                int before = test.received(command[1]).size();
                test.as(command[1], command[0]);
                List<String> lines = test.received(command[1]);
                String reply = String.join("\n", lines.subList(before, lines.size())).replace("chat: ", "");
                String where = language + " " + command[0] + ": " + reply;
                assertFalse(reply.isBlank(), where);
                // Guards against a missing text printed as "null" and against Bukkit's message for
                // a command that threw.
                assertFalse(reply.contains("null") || reply.contains("An internal error occurred"), where);
                assertTrue(reply.contains(test.text(command[2])), where);
                repliesByCommand.computeIfAbsent(command[0], key -> new ArrayList<>()).add(reply);
            }
        }
        // Each command must give four distinct replies, one per language, so no language may reuse
        // another's text.
        repliesByCommand.forEach((command, replies) -> assertEquals(4, replies.stream().distinct().count(), command + ": " + replies));
    }
}
