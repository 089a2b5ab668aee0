/*
 * Checks the boss bar and action bar commands as the server ticks: who sees the bar, its colour
 * and style, how its progress grows, when it is removed, and how long the action bar keeps being
 * resent. Received lines are told apart by their prefix ("boss bar shown:", "boss bar removed:",
 * "action bar:"). Ticks are advanced in steps that land just before and just after each time
 * limit.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BossbarActionbarTest {

    /**
     * Counts exact matches, so a bar shown twice fails a check for one.
     */
    private static long count(TestServer test, String player, String line) {
        return test.received(player).stream().filter(line::equals).count();
    }

    /**
     * Matches both the shown and the removed lines.
     */
    private static boolean anyBossBar(TestServer test, String player) {
        return test.received(player).stream().anyMatch(line -> line.startsWith("boss bar"));
    }

    @Test
    void bossbarIsShownToViewersInTheConfiguredLookFillsUpAndIsRemovedAfterTimeClear() throws Exception {
        // A time-clear of "1s" is 20 ticks; the checks below sit at tick 20, where the bar is
        // still up, and tick 21, where it is gone.
        TestServer test = TestServer.started("bossbar-settings.all.bar-color", "RED", "bossbar-settings.all.bar-style", "SEGMENTED_10",
            "bossbar-settings.all.time-clear", "1s");
        test.as("Admin", "sbroadcastbossbar Hello there");

        String title = test.text("bossbar-settings.messages.bossbar-message").replace("%sender%", "Admin").replace("%message%", "Hello there");
        // Admin, the sender, and Viewer each see the bar once, with the title filled and the
        // configured colour and style; Guest sees none.
        for (String viewer : List.of("Admin", "Viewer")) {
            assertEquals(1, count(test, viewer, "boss bar shown: " + title + " (RED, SEGMENTED_10)"), viewer);
        }
        assertFalse(anyBossBar(test, "Guest"));
        assertTrue(test.received("Admin").contains("chat: " + test.text("bossbar-settings.messages.bossbar-set-message").replace("%message%", "Hello there")));

        test.server.tick(6);
        assertEquals(0.25, test.server.player("Viewer").bossBars().get(0).getProgress(), 1e-9);
        // From tick 6 to tick 20 the progress rises from 0.25 to 0.95, i.e. 0.70 over 14 ticks:
        // 0.05, one twentieth of the 20-tick time-clear, per tick.
        test.server.tick(14);
        assertEquals(0.95, test.server.player("Viewer").bossBars().get(0).getProgress(), 1e-9);
        assertEquals(0, count(test, "Viewer", "boss bar removed: " + title));
        // Removal comes on tick 21 and leaves each viewer's bar list empty.
        test.server.tick(1);
        for (String viewer : List.of("Admin", "Viewer")) {
            assertEquals(1, count(test, viewer, "boss bar removed: " + title), viewer);
            assertEquals(List.of(), test.server.player(viewer).bossBars());
        }
    }

    @Test
    void withoutAnimationTheBarStaysFullUntilTimeClear() throws Exception {
        // With animation off, the progress stays at 1.0 through tick 19 and the bar is removed on
        // tick 20, one tick earlier than the animated bar above.
        TestServer test = TestServer.started("bossbar-settings.toggle.enable-animation", false, "bossbar-settings.all.time-clear", "1s");
        test.as("Admin", "sbroadcastbossbar Still");
        String removed = "boss bar removed: " + test.text("bossbar-settings.messages.bossbar-message").replace("%sender%", "Admin").replace("%message%", "Still");

        test.server.tick(19);
        assertEquals(1.0, test.server.player("Viewer").bossBars().get(0).getProgress());
        assertEquals(0, count(test, "Viewer", removed));
        test.server.tick(1);
        assertEquals(1, count(test, "Viewer", removed));
        assertEquals(List.of(), test.server.player("Viewer").bossBars());
    }

    @Test
    void unknownBarColourOrStyleIsReportedAndNoBarIsShown() throws Exception {
        // Each row holds the config key, the bad value, the refusal text key and the placeholder
        // that names the value. "blue" is refused although BLUE is a bar colour, so names must be
        // given in upper case.
        String[][] cases = {
            {"bossbar-settings.all.bar-color", "blue", "bossbar-settings.messages.invalid-color-message", "%error-bar-color%"},
            {"bossbar-settings.all.bar-style", "STRIPED", "bossbar-settings.messages.invalid-style-message", "%error-bar-style%"},
        };
        for (String[] c : cases) {
            // A new server for each case keeps the first case's setting out of the second.
            TestServer test = TestServer.started(c[0], c[1]);
            test.as("Admin", "sbroadcastbossbar Hello");
            assertTrue(test.received("Admin").contains("chat: " + test.text(c[2]).replace(c[3], c[1])), c[0]);
            assertFalse(anyBossBar(test, "Admin"), c[0]);
            assertFalse(anyBossBar(test, "Viewer"), c[0]);
        }
    }

    @Test
    void actionbarIsResentToViewersEachTickUntilActionbarClearHasPassed() throws Exception {
        // The count stops at 10 even after 59 ticks in all, which is 500 divided by 50, the
        // milliseconds in one tick.
        TestServer test = TestServer.started("actionbar-settings.all.actionbar-clear", 500);
        test.as("Admin", "sbroadcastactionbar Hi all");
        String line = "action bar: " + test.text("actionbar-settings.messages.actionbar-message").replace("%sender%", "Admin").replace("%message%", "Hi all");
        assertTrue(test.received("Admin").contains("chat: " + test.text("actionbar-settings.messages.actionbar-set-message").replace("%message%", "Hi all")));

        // After 9 ticks Viewer holds 9 copies: one per tick.
        test.server.tick(9);
        assertEquals(9, count(test, "Viewer", line));
        test.server.tick(50);
        for (String viewer : List.of("Admin", "Viewer")) {
            assertEquals(10, count(test, viewer, line), viewer);
        }
        // Guest gets no action bar line at all.
        assertTrue(test.received("Guest").stream().noneMatch(received -> received.startsWith("action bar")));
    }
}
