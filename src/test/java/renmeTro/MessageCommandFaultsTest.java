/*
 * Checks single rules of the broadcast, boss bar and action bar commands, each through one of them
 * and mostly by the exact reply the sender gets. The tests use their own player list: Sender
 * stands in the nether with the three use nodes, Painter may use only the red boss bar colour, and
 * Viewer holds the broadcast view node. Config is changed on the live plugin between commands, so
 * one server covers several cases.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Faults mended in the broadcast, boss bar and action bar commands, each tested through one of them. */
class MessageCommandFaultsTest {
    /**
     * Sender stands in the nether so that world lists can block it.
     */
    static final String PLAYERS = "players:\n"
        + "  Sender: {world: nether, op: false, permissions: {renmetro.broadcast.use: true, renmetro.bossbar.use: true,"
        + " renmetro.actionbar.use: true}}\n"
        + "  Painter: {world: world, op: false, permissions: {renmetro.bossbar.use: true, renmetro.bossbar.color.red: true}}\n"
        + "  Viewer: {world: world, op: false, permissions: {renmetro.broadcast.view: true}}\n";

    /** The cooldown message of a command up to its first placeholder, as received in chat. */
    static String waitPrefix(TestServer test, String settings) {
        // Only the text before %days% is compared, so the check holds whatever wait remains; a
        // text without %days% would be kept whole.
        return "chat: " + test.text(settings + ".messages.cooldown-message").split("%days%")[0];
    }

    @Test
    void actionBarWithoutSenderSoundSucceedsWithoutUsageLine() throws Exception {
        // The reply holds the confirmation and not the usage line, which Bukkit sends only when
        // onCommand returns false.
        TestServer test = TestServer.startedWith(PLAYERS, "actionbar-settings.toggle.play-sound-player", false);

        List<String> reply = test.reply("Sender", "sbroadcastactionbar hello");

        assertTrue(reply.contains("chat: " + test.text("actionbar-settings.messages.actionbar-set-message").replace("%message%", "hello")), reply.toString());
        assertFalse(reply.contains("chat: /sbroadcastactionbar <text>"), reply.toString());
    }

    @Test
    void bossBarWorldListsBlockBlacklistedWorldsUnlessWhitelisted() throws Exception {
        // With nether blacklisted, Sender is refused with the world named and a villager-no sound.
        TestServer test = TestServer.startedWith(PLAYERS, "bossbar-settings.all.blacklist-worlds", List.of("nether"));
        String messages = "bossbar-settings.messages.";

        assertEquals(List.of("chat: " + test.text(messages + "disabled-world-message").replace("%world%", "nether"),
            "sound: ENTITY_VILLAGER_NO 1.0 1.0"), test.reply("Sender", "sbroadcastbossbar hi"));

        // "*" blocks every world and gives the all-worlds text instead.
        test.plugin.getConfig().set("bossbar-settings.all.blacklist-worlds", List.of("*"));
        assertEquals("chat: " + test.text(messages + "all-worlds-disabled-message"), test.reply("Sender", "sbroadcastbossbar hi").get(0));

        // Adding a whitelist while "*" blocks all appends the allowed worlds to the same line,
        // joined with ", ".
        test.plugin.getConfig().set("bossbar-settings.all.whitelist-worlds", List.of("world", "end"));
        assertEquals("chat: " + test.text(messages + "all-worlds-disabled-message") + " "
            + test.text(messages + "isempty-whitelist-list-worlds-message").replace("%world-list%", "world, end"),
            test.reply("Sender", "sbroadcastbossbar hi").get(0));

        // A world on both lists is allowed, so the whitelist wins over the blacklist.
        test.plugin.getConfig().set("bossbar-settings.all.blacklist-worlds", List.of("nether"));
        test.plugin.getConfig().set("bossbar-settings.all.whitelist-worlds", List.of("nether"));
        assertTrue(test.reply("Sender", "sbroadcastbossbar hi")
            .contains("chat: " + test.text(messages + "bossbar-set-message").replace("%message%", "hi")));
    }

    @Test
    void broadcastRefusedByLengthStartsNoCooldown() throws Exception {
        TestServer test = TestServer.startedWith(PLAYERS);

        // 101 characters against a limit of 100.
        assertEquals(List.of("chat: " + test.text("broadcast-settings.messages.max-length-symbols-message").replace("%max-symbols%", "100")),
            test.reply("Sender", "sbroadcastbroadcast " + "x".repeat(101)));
        // The broadcast after the refusal still goes through, so the refused one started no
        // cooldown.
        test.as("Sender", "sbroadcastbroadcast valid");
        List<String> shown = List.of("chat: " + test.text("broadcast-settings.messages.broadcast-message").replace("%sender%", "Sender")
            .replace("%message%", "valid"));
        assertEquals(shown, test.chat("Viewer"));

        // This one falls inside the cooldown started by "valid" and is refused, so Viewer still
        // has one line.
        assertTrue(test.reply("Sender", "sbroadcastbroadcast again").get(0).startsWith(waitPrefix(test, "broadcast-settings")));
        assertEquals(shown, test.chat("Viewer"));
    }

    @Test
    void actionBarCooldownTurnedOffLetsAStampedPlayerThrough() throws Exception {
        TestServer test = TestServer.startedWith(PLAYERS);
        String sent = "chat: " + test.text("actionbar-settings.messages.actionbar-set-message");

        assertTrue(test.reply("Sender", "sbroadcastactionbar one").contains(sent.replace("%message%", "one")));
        assertTrue(test.reply("Sender", "sbroadcastactionbar two").get(0).startsWith(waitPrefix(test, "actionbar-settings")));

        // With the cooldown turned off in the live config, Sender gets through even though a
        // cooldown was recorded for them.
        test.plugin.getConfig().set("actionbar-settings.toggle.cooldown-command", false);
        assertTrue(test.reply("Sender", "sbroadcastactionbar three").contains(sent.replace("%message%", "three")));
    }

    @Test
    void bossBarColourNodeIsCheckedForLowerAndUpperCaseCodes() throws Exception {
        TestServer test = TestServer.startedWith(PLAYERS, "bossbar-settings.toggle.cooldown-command", false);
        String refused = "chat: " + test.text("bossbar-settings.messages.no-color-permission-message");
        String sent = "chat: " + test.text("bossbar-settings.messages.bossbar-set-message").replace("%message%", "hi");

        // Both cases of the code are refused for Sender and named as typed, and both pass for
        // Painter, whose only colour node is red.
        for (String code : List.of("&c", "&C")) {
            assertEquals(List.of(refused.replace("%error-color%", code)), test.reply("Sender", "sbroadcastbossbar " + code + "hi"), code);
            assertTrue(test.reply("Painter", "sbroadcastbossbar " + code + "hi").contains(sent), code);
        }
    }

    @Test
    void bossBarWildcardNodesAndActionBarRgbColoursPass() throws Exception {
        TestServer test = TestServer.startedWith(PLAYERS + "  Wild: {world: world, op: false, permissions: {renmetro.bossbar.use: true,"
            + " renmetro.bossbar.symbol.*: true, renmetro.bossbar.color.*: true}}\n");

        // Wild's wildcards let &c and ß through on the boss bar. On the action bar, Sender gets
        // through with an RGB tag while holding no colour node.
        assertTrue(test.reply("Wild", "sbroadcastbossbar &cstraße")
            .contains("chat: " + test.text("bossbar-settings.messages.bossbar-set-message").replace("%message%", "straße")));
        assertTrue(test.reply("Sender", "sbroadcastactionbar {#FF8800}hi")
            .contains("chat: " + test.text("actionbar-settings.messages.actionbar-set-message").replace("%message%", "hi")));
    }
}
