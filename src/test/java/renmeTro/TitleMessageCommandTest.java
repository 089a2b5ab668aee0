/*
 * Tests the title command: who sees the title, which timings it uses, what the sender is told and
 * which gates stop it. title builds the one line a player records for a title, "title: … |
 * subtitle: … | ticks: in/stay/out", from the language texts with %message% and %sender% filled
 * in. noTitle checks that a player got no such line. Each gate is tried on a fresh server, so
 * received lists hold only that case's output.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TitleMessageCommandTest {

    private static String title(TestServer test, String message, String sender, String ticks) {
        return "title: " + test.text("title-settings.messages.title-message").replace("%message%", message).replace("%sender%", sender)
            + " | subtitle: " + test.text("title-settings.messages.subtitle-message").replace("%message%", message).replace("%sender%", sender)
            + " | ticks: " + ticks;
    }

    private static boolean noTitle(TestServer test, String player) {
        return test.received(player).stream().noneMatch(line -> line.startsWith("title: "));
    }

    @Test
    void titleReachesViewersWithConfiguredTicksAndSenderIsTold() throws Exception {
        // Fade-in 7, stay 33 and fade-out 11 must show up as ticks "7/33/11".
        TestServer test = TestServer.started("title-settings.all.fade-in", 7, "title-settings.all.stay", 33, "title-settings.all.fade-out", 11);
        test.as("Admin", "sbroadcasttitle Hello there");

        String title = title(test, "Hello there", "Admin", "7/33/11");
        // Viewer holds the view node and gets exactly the title and nothing else.
        assertEquals(List.of(title), test.received("Viewer"));
        assertTrue(test.received("Admin").contains(title));
        assertTrue(test.received("Admin").contains("chat: " + test.text("title-settings.messages.title-set-message").replace("%message%", "Hello there")));
        // Guest has no view node, so the title never reaches it.
        assertEquals(List.of(), test.received("Guest"));
    }

    @Test
    void gatesOfTheTitleCommand() throws Exception {
        TestServer off = TestServer.started("title-settings.toggle.enabled", false);
        off.as("Admin", "sbroadcasttitle Hi");
        assertEquals(List.of("chat: " + off.text("title-settings.messages.error-text-command-off")), off.received("Admin"));
        assertTrue(noTitle(off, "Viewer"));

        TestServer test = TestServer.started();
        test.as("Guest", "sbroadcasttitle Hi");
        assertEquals(List.of("chat: " + test.text("title-settings.messages.permission-no-message")), test.received("Guest"));
        test.as("Admin", "sbroadcasttitle");
        // A command with no message text gets error-text and sends nothing.
        assertEquals(List.of("chat: " + test.text("title-settings.messages.error-text")), test.received("Admin"));
        assertTrue(noTitle(test, "Viewer"));
        // the console needs no node and is named by the language file
        test.console("sbroadcasttitle Hi");
        // With no overrides, the shipped config's timings show as 10/70/20.
        assertEquals(List.of(title(test, "Hi", test.text("title-settings.messages.console-sender-name"), "10/70/20")), test.received("Viewer"));

        // With the view check off, even Guest, which holds no nodes, sees the title.
        TestServer everyone = TestServer.started("title-settings.toggle.permission-check-view", false);
        everyone.as("Admin", "sbroadcasttitle Hi");
        assertEquals(List.of(title(everyone, "Hi", "Admin", "10/70/20")), everyone.received("Guest"));
    }
}
