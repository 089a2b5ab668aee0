/*
 * Exercises the broadcast command's rules: who sees a broadcast and which sounds play, each
 * refusal reply, the digit and length limits, symbol and colour nodes with their bypass toggles,
 * and the cooldown text with Russian plural forms. server adds a player Sender to the default
 * players and starts with given config pairs. shown and text build the expected chat lines from
 * the current language file, with placeholders filled. Later steps in a test often change the
 * plugin's live config between commands.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BroadcastMessageCommandTest {
    /**
     * Prefix shared by every broadcast text key in the language file.
     */
    static final String MESSAGES = "broadcast-settings.messages.";

    /** The default players and Sender, who holds only the command node (so no bypass and no view). */
    static TestServer server(String extraPlayers, Object... configPairs) throws Exception {
        // Extra players are appended as raw YAML text, so they need the same two-space indent as
        // the entries in PLAYERS.
        return TestServer.startedWith(TestServer.PLAYERS
            + "  Sender: {world: world, op: false, permissions: {renmetro.broadcast.use: true}}\n" + extraPlayers, configPairs);
    }

    static String shown(TestServer test, String sender, String message) {
        return "chat: " + test.text(MESSAGES + "broadcast-message").replace("%sender%", sender).replace("%message%", message);
    }

    /**
     * Placeholder values come in pairs of name and value, e.g. ("%max-symbols%", "10"); an odd
     * count throws ArrayIndexOutOfBoundsException on the last name.
     */
    static String text(TestServer test, String key, String... placeholderValues) {
        String text = "chat: " + test.text(MESSAGES + key);
        for (int i = 0; i < placeholderValues.length; i += 2) {
            text = text.replace(placeholderValues[i], placeholderValues[i + 1]);
        }
        return text;
    }

    @Test
    void broadcastReachesViewersWithSoundsAndNamesConsole() throws Exception {
        TestServer test = TestServer.started();
        // One broadcast from a player and one from the console, so each viewer expects both lines
        // and two pling sounds.
        test.as("Admin", "sbroadcastbroadcast hello all");
        test.console("sbroadcastbroadcast from console");

        // The console is shown under the language's console name.
        List<String> lines = List.of(shown(test, "Admin", "hello all"), shown(test, test.text(MESSAGES + "console-sender-name"), "from console"));
        String pling = "sound: BLOCK_NOTE_BLOCK_PLING 1.0 1.0";
        for (String player : List.of("Admin", "Viewer", "Guest")) {
            List<String> received = test.received(player);
            // All three players hear the pling twice, Guest included, but only Admin and Viewer
            // get the text.
            assertEquals(!player.equals("Guest"), received.containsAll(lines), player);
            assertEquals(2, received.stream().filter(pling::equals).count(), player);
        }
        assertFalse(test.received("Guest").stream().anyMatch(line -> line.startsWith("chat: ")));
        // With the all-players sound on, the sender's own orb sound is not played.
        assertFalse(test.received("Admin").contains("sound: ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.0"));

        // With the all-players sound off, only the sender hears the orb sound, and Viewer gets
        // just the chat line.
        TestServer own = TestServer.started("broadcast-settings.toggle.play-sound-all-players", false);
        own.as("Admin", "sbroadcastbroadcast hi");
        assertTrue(own.received("Admin").containsAll(List.of("sound: ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.0", shown(own, "Admin", "hi"))));
        assertEquals(List.of(shown(own, "Admin", "hi")), own.received("Viewer"));
    }

    @Test
    void refusalsReplyAndBroadcastNothing() throws Exception {
        TestServer test = TestServer.started();
        // Each refusal is expected as the single line of its reply.
        assertEquals(List.of(text(test, "permission-no-message")), test.reply("Guest", "sbroadcastbroadcast hi"));
        assertEquals(List.of(text(test, "error-text")), test.reply("Admin", "sbroadcastbroadcast"));

        // A value set on the live config takes effect on the next command without a reload; an
        // unknown sound name refuses the whole broadcast.
        test.plugin.getConfig().set("broadcast-settings.all.play-sound-sound-all-players.sound", "NO_SUCH_SOUND");
        assertEquals(List.of(text(test, "incorrect-sound-all-players-command", "%incorrect-sound-all-players-command%", "NO_SUCH_SOUND")),
            test.reply("Admin", "sbroadcastbroadcast hi"));

        // The sound is still invalid, yet the off text comes back, so the toggle is checked before
        // the sound. Viewer got nothing from any refused attempt.
        test.plugin.getConfig().set("broadcast-settings.toggle.enabled", false);
        assertEquals(List.of(text(test, "error-text-command-off")), test.reply("Admin", "sbroadcastbroadcast hi"));
        assertEquals(List.of(), test.received("Viewer"));
    }

    @Test
    void digitAndLengthLimitsWithTheirBypass() throws Exception {
        // Colour checks are off so that Sender, who holds no colour node, is not refused for &a in
        // the last case.
        TestServer test = server("", "broadcast-settings.all.max-length-symbols", 10, "broadcast-settings.toggle.check-colors", false);
        // "call 12345678" holds 8 digits against a limit of 5, so 3 over.
        String tooManyDigits = text(test, "max-numbers-message", "%max-numbers%", "5", "%exceeded-max-numbers%", "3");

        assertEquals(List.of(tooManyDigits), test.reply("Sender", "sbroadcastbroadcast call 12345678"));
        // Admin passes while the digit bypass toggle is on and is refused once it is off.
        test.as("Admin", "sbroadcastbroadcast call 12345678");
        assertEquals(List.of(shown(test, "Admin", "call 12345678")), test.chat("Viewer"));
        test.plugin.getConfig().set("broadcast-settings.toggle.enabled-bypass-permission-max-numbers-command", false);
        assertEquals(List.of(tooManyDigits), test.reply("Admin", "sbroadcastbroadcast call 12345678"));

        // "abcdefghijk" is 11 characters against 10 and is refused. "&aabcdefghij" passes, so the
        // &a code does not count toward the limit.
        assertEquals(List.of(text(test, "max-length-symbols-message", "%max-symbols%", "10")), test.reply("Sender", "sbroadcastbroadcast abcdefghijk"));
        test.as("Sender", "sbroadcastbroadcast &aabcdefghij");
        assertEquals(shown(test, "Sender", "abcdefghij"), test.chat("Viewer").get(1));
    }

    @Test
    void symbolAndColourNodesCountWhileTheirBypassIsOn() throws Exception {
        // Specific holds the node for ß alone; Wildcard holds the symbol and colour wildcards. The
        // cooldown is off so one player can send several times in a row.
        TestServer test = server("  Specific: {world: world, op: false, permissions: {renmetro.broadcast.use: true, renmetro.broadcast.symbol.ß: true}}\n"
            + "  Wildcard: {world: world, op: false, permissions: {renmetro.broadcast.use: true, renmetro.broadcast.symbol.*: true,"
            + " renmetro.broadcast.color.*: true}}\n",
            "broadcast-settings.toggle.cooldown-command", false);
        List<String> refusedEszett = List.of(text(test, "no-symbol-permission-message", "%error-symbol%", "ß"));

        // ü and an {#FF8800} tag pass for Sender, who has no symbol or colour nodes, but ß and &c
        // are refused, each named in its refusal.
        test.as("Sender", "sbroadcastbroadcast über {#FF8800}orange");
        assertEquals(refusedEszett, test.reply("Sender", "sbroadcastbroadcast straße"));
        assertEquals(List.of(text(test, "no-color-permission-message", "%error-color%", "&c")), test.reply("Sender", "sbroadcastbroadcast &cred"));
        test.as("Specific", "sbroadcastbroadcast straße");
        test.as("Wildcard", "sbroadcastbroadcast &cstraße");
        // Only the three accepted broadcasts reach Viewer, in order.
        assertEquals(List.of(shown(test, "Sender", "über orange"), shown(test, "Specific", "straße"), shown(test, "Wildcard", "straße")),
            test.chat("Viewer"));

        // With the symbol bypass toggle off, the nodes no longer help: both Specific and Wildcard
        // get the ß refusal.
        test.plugin.getConfig().set("broadcast-settings.toggle.enabled-bypass-permission-symbols-command", false);
        assertEquals(refusedEszett, test.reply("Specific", "sbroadcastbroadcast straße"));
        assertEquals(refusedEszett, test.reply("Wildcard", "sbroadcastbroadcast straße"));
        // The same holds for the colour wildcard once the colour bypass toggle is off.
        test.plugin.getConfig().set("broadcast-settings.toggle.enabled-bypass-permission-colors-command", false);
        assertEquals(List.of(text(test, "no-color-permission-message", "%error-color%", "&c")), test.reply("Wildcard", "sbroadcastbroadcast &cred"));
        // Still three lines, so none of the later attempts was broadcast.
        assertEquals(3, test.chat("Viewer").size());
    }

    @Test
    void cooldownNamesTheWaitInPluralFormsUnlessBypassedOrMisconfigured() throws Exception {
        // A 1d2h5m3s cooldown in Russian: 1 day, 2 hours, 5 minutes and 3 seconds take the forms
        // singular, plural1, plural2 and plural1.
        TestServer test = server("", "language", "ru", "broadcast-settings.all.cooldown-duration", "1d2h5m3s");
        test.as("Sender", "sbroadcastbroadcast first");
        String format = MESSAGES + "%s-format.%s";
        String wait = text(test, "cooldown-message", "%days%", "1", "%day-format%", test.text(format.formatted("day", "singular")),
            "%hours%", "2", "%hour-format%", test.text(format.formatted("hour", "plural1")),
            "%minutes%", "5", "%minute-format%", test.text(format.formatted("minute", "plural2")),
            "%second-format%", test.text(format.formatted("second", "plural1")));
        List<String> reply = test.reply("Sender", "sbroadcastbroadcast second");
        // The seconds may read 3 or 2, since a second may pass between the two commands; the
        // seconds form is plural1 either way.
        assertTrue(reply.contains(wait.replace("%seconds%", "3")) || reply.contains(wait.replace("%seconds%", "2")), reply.toString());

        // Admin sends twice in a row without waiting, so Admin is not held by the cooldown.
        test.as("Admin", "sbroadcastbroadcast one");
        test.as("Admin", "sbroadcastbroadcast two");
        assertEquals(List.of(shown(test, "Sender", "first"), shown(test, "Admin", "one"), shown(test, "Admin", "two")), test.chat("Viewer"));

        // "10x" has an unknown unit and gets the invalid-format text, even for Admin.
        test.plugin.getConfig().set("broadcast-settings.all.cooldown-duration", "10x");
        assertEquals(List.of(text(test, "invalid-time-format-message")), test.reply("Admin", "sbroadcastbroadcast three"));
    }
}
