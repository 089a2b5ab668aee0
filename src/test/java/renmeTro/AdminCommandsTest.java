/*
 * Drives the help, reload and change-language commands through a freshly started test server per
 * test and checks the exact lines players receive. Expected lines are built from texts read from
 * the language file in use, so the checks follow the language rather than fixed strings. In these
 * tests Admin gets every command through and Guest is refused. The helpers change a YAML file on
 * disk and pick the newest line a player received.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AdminCommandsTest {

    /**
     * Only the file on disk changes. In these tests the help command picks up an edited language
     * file on the next command, and config.yml is picked up by sbroadcastreload.
     */
    private static void edit(TestServer test, String file, String path, Object value) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(test.file(file));
        yaml.set(path, value);
        yaml.save(test.file(file));
    }

    /**
     * Throws IndexOutOfBoundsException if the player has received nothing, so use it only after a
     * command that answers.
     */
    private static String last(TestServer test, String player) {
        List<String> received = test.received(player);
        return received.get(received.size() - 1);
    }

    @Test
    void helpShowsThePageWithIndicatorAndLinksThatWrapAround() throws Exception {
        TestServer test = TestServer.started();
        // 31 lines at 15 per page give 3 pages: 15 + 15 + 1.
        edit(test, "lang/en.yml", "help-commands.messages", IntStream.rangeClosed(1, 31).mapToObj(i -> "&eline " + i).toList());
        List<String> lines = test.lines("help-commands.messages");
        // Both link labels are joined by " | " and end with a newline; each click action follows
        // in brackets.
        String links = "chat: " + test.text("help-commands.previous-page") + " | " + test.text("help-commands.next-page") + "\n";

        // With no page given, page 1 is shown: blank line, header, blank line, 15 lines, blank
        // line, the "1" of "3" indicator, then the link line.
        test.as("Admin", "sbroadcasthelp");
        List<String> expected = new ArrayList<>(List.of("chat: ", "chat: " + test.text("help-commands.available-commands"), "chat: "));
        lines.subList(0, 15).forEach(line -> expected.add("chat: " + line));
        // On page 1 the previous link wraps round to page 3 and the next link goes to page 2.
        expected.addAll(List.of("chat: ", "chat: " + test.text("help-commands.page-indicator").replace("%page%", "1").replace("%total%", "3"),
            links + " [click: RUN_COMMAND /shelp 3] [click: RUN_COMMAND /shelp 2]"));
        assertEquals(expected, test.received("Admin"));

        test.as("Admin", "shelp 3");
        assertEquals("chat: " + lines.get(30), test.received("Admin").get(expected.size() + 3));
        assertEquals(links + " [click: RUN_COMMAND /shelp 2] [click: RUN_COMMAND /shelp 1]", last(test, "Admin"));
    }

    @Test
    void helpRejectsBadPagesAndPlayersWithoutTheNode() throws Exception {
        TestServer test = TestServer.started();
        // A non-number page and a number past the total get different texts. With the default help
        // list, page 2 already exceeds the total.
        test.as("Admin", "sbroadcasthelp two");
        assertEquals("chat: " + test.text("help-commands.invalid-page"), last(test, "Admin"));
        test.as("Admin", "sbroadcasthelp 2");
        assertEquals("chat: " + test.text("help-commands.invalid-page-range"), last(test, "Admin"));
        // Guest gets the refusal as the one and only line.
        test.as("Guest", "sbroadcasthelp");
        assertEquals(List.of("chat: " + test.text("help-commands.no-permission-message")), test.received("Guest"));
    }

    @Test
    void reloadReadsTheEditedConfigAndRestoresMissingLanguageFiles() throws Exception {
        TestServer test = TestServer.started();
        // The toggle is changed on disk before the reload. pl.yml is deleted to check that reload
        // writes missing language files back.
        edit(test, "config.yml", "broadcast-settings.toggle.enabled", false);
        assertTrue(test.file("lang/pl.yml").delete());

        test.console("sbroadcastreload");
        // The reload confirmation goes to the console, so it is looked for in consoleLines and not
        // in a player's chat.
        assertTrue(test.consoleLines().contains(test.text("reload-command-messages.reload-success-message")));
        assertTrue(test.file("lang/pl.yml").exists());
        // The broadcast is now refused with the off text, which shows the reload read the edited
        // config.yml.
        test.as("Admin", "sbroadcastbroadcast hello");
        assertEquals("chat: " + test.text("broadcast-settings.messages.error-text-command-off"), last(test, "Admin"));

        test.as("Guest", "sbroadcastreload");
        assertEquals(List.of("chat: " + test.text("reload-command-messages.no-permission-message")), test.received("Guest"));
    }

    @Test
    void changeLanguageSavesItAndAnswersInTheNewLanguage() throws Exception {
        TestServer test = TestServer.started();
        String englishHeader = test.text("help-commands.available-commands");

        // Saving the language and answering in it both happen in this one command. test.text
        // follows the saved language, which the differing headers below prove.
        test.as("Admin", "sbroadcastchangelang ru");
        assertEquals("ru", YamlConfiguration.loadConfiguration(test.file("config.yml")).getString("language"));
        assertEquals("chat: " + test.text("change-language-messages.language-changed").replace("%language-changed%", "ru"), last(test, "Admin"));
        test.as("Admin", "sbroadcasthelp");
        String russianHeader = test.text("help-commands.available-commands");
        assertNotEquals(englishHeader, russianHeader);
        assertTrue(test.received("Admin").contains("chat: " + russianHeader));

        // Tab completion of "r" offers only "ru".
        assertEquals(List.of("ru"), test.server.complete(test.server.getConsole(), "sbroadcastchangelang r"));
    }

    @Test
    void changeLanguageRejectsTheSameUnknownOrMissingLanguageAndGuests() throws Exception {
        TestServer test = TestServer.started();
        // Each refusal fills its own placeholder. The last check shows that none of the refused
        // attempts changed the saved language.
        test.as("Admin", "sbroadcastchangelang en");
        assertEquals("chat: " + test.text("change-language-messages.language-already-set").replace("%language-already-set%", "en"), last(test, "Admin"));
        test.as("Admin", "sbroadcastchangelang xx");
        assertEquals("chat: " + test.text("change-language-messages.invalid-language").replace("%invalid-language%", "xx"), last(test, "Admin"));
        test.as("Admin", "sbroadcastchangelang");
        assertEquals("chat: " + test.text("change-language-messages.usage"), last(test, "Admin"));
        test.as("Guest", "sbroadcastchangelang ru");
        assertEquals(List.of("chat: " + test.text("change-language-messages.permission-no-message")), test.received("Guest"));
        assertEquals("en", YamlConfiguration.loadConfiguration(test.file("config.yml")).getString("language"));
    }
}
