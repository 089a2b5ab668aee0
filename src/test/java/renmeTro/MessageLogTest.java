/*
 * Checks that the broadcast, bossbar and actionbar commands record a message to a log file, a
 * database table or a webhook, as config.yml selects. It also checks that failing database and
 * webhook targets are reported to the sender and the console. Each test starts a fresh server
 * through TestServer with config path/value pairs and runs a command as Admin. It then compares
 * what reached the target against the language file's format, filled by filled, after masking the
 * timestamp with TIME. Database and webhook writes finish after the command returns, so those
 * checks poll with TestServer.await.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.UpdateSite;

class MessageLogTest {
    /**
     * MySQL server expected on this machine. rows and the bossbar cleanup log in with this user
     * and password, and the same password is handed to the plug-in through
     * bossbar-settings.all.password.
     */
    private static final String DATABASE = "jdbc:mysql://127.0.0.1:3306/renmetro";
    /**
     * A timestamp of four digits, two two-digit fields, a space and hh:mm:ss. Callers use
     * replaceFirst, so only the first timestamp in a compared string becomes %time%.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    /** The lines of a log format filled for Admin, at 10 64 -4 in world, with %time% left in place. */
    private static String filled(TestServer test, String key, String message, String lineEnd) {
        // The uuid is taken from the running server for %uuid%. In TestServer.PLAYERS Admin stands
        // at 10.7, 64, -3.2, so the expected 10 and -4 are those coordinates rounded down.
        String uuid = test.server.player("Admin").getUniqueId().toString();
        // Each language line gets its placeholders replaced and lineEnd appended, and the lines
        // are joined with no separator. lineEnd therefore also ends the last line: a real newline
        // for the log file, the two characters backslash and n for the JSON webhook body.
        return test.lines(key).stream().map(line -> line.replace("%player%", "Admin").replace("%uuid%", uuid).replace("%world%", "world")
            .replace("%x%", "10").replace("%y%", "64").replace("%z%", "-4").replace("%message%", message) + lineEnd).collect(Collectors.joining());
    }

    /**
     * Each row becomes its eight columns joined by "|", e.g.
     * "<time>|<uuid>|Admin|world|10|64|-4|hello table".
     */
    private static List<String> rows(String table) {
        try (Connection connection = DriverManager.getConnection(DATABASE, "renmetro", "renmetro-test");
             ResultSet result = connection.createStatement().executeQuery("SELECT timestamp, uuid, player, world, x, y, z, message FROM " + table)) {
            List<String> rows = new ArrayList<>();
            while (result.next()) {
                List<String> row = new ArrayList<>();
                // Columns 1 to 8 follow the SELECT order. getString gives numbers as text, so the
                // coordinates compare as "10", "64" and "-4".
                for (int i = 1; i <= 8; i++) {
                    row.add(result.getString(i));
                }
                rows.add(String.join("|", row));
            }
            return rows;
        } catch (SQLException noTableYet) {
            return List.of();
        }
    }

    @Test
    void broadcastWritesEntryToDefaultOrConfiguredLogFile() throws Exception {
        TestServer test = TestServer.started();
        // The quotes in the message must reach the log file unchanged.
        test.as("Admin", "sbroadcastbroadcast hello \"quoted\"");
        String entry = filled(test, "broadcast-settings.messages.message-format-log-file", "hello \"quoted\"", "\n");
        // The server folder is new, so the file holds just this one entry and can be compared
        // whole.
        String written = Files.readString(test.file("logs/broadcast-command-log.yml").toPath());
        assertEquals(entry, written.replaceFirst(TIME, "%time%"));

        File folder = Files.createTempDirectory("renmetro-logs").toFile();
        // Both default toggles are off, so the folder and the file name both come from the all
        // section.
        TestServer custom = TestServer.started("broadcast-settings.toggle.use-default-folder-path", false,
            "broadcast-settings.toggle.use-default-folder-log-name", false, "broadcast-settings.all.full-logs-folder-path", folder.getPath(),
            "broadcast-settings.all.logs-file-name", "custom.yml");
        custom.as("Admin", "sbroadcastbroadcast hello \"quoted\"");
        assertEquals(entry, Files.readString(new File(folder, "custom.yml").toPath()).replaceFirst(TIME, "%time%"));
        // With a custom path, no copy is written to the default log file as well.
        assertFalse(custom.file("logs/broadcast-command-log.yml").exists());
    }

    @Test
    void bossbarWritesRowToConfiguredTable() throws Exception {
        // A random suffix with dashes removed gives each run its own table under a plain
        // identifier.
        String table = "bossbar_test_" + UUID.randomUUID().toString().replace("-", "");
        TestServer test = TestServer.started("bossbar-settings.toggle.use-database", true, "bossbar-settings.all.host", "127.0.0.1",
            "bossbar-settings.all.password", "renmetro-test", "bossbar-settings.toggle.use-default-folder-log-name-database", false,
            "bossbar-settings.all.logs-file-name-database", table);
        try {
            test.as("Admin", "sbroadcastbossbar hello table");
            // The insert happens after the command returns, so the row is awaited rather than read
            // at once.
            TestServer.await("a row", () -> !rows(table).isEmpty());
            String uuid = test.server.player("Admin").getUniqueId().toString();
            assertEquals(List.of("%time%|" + uuid + "|Admin|world|10|64|-4|hello table"),
                rows(table).stream().map(row -> row.replaceFirst(TIME, "%time%")).toList());
        } finally {
            // The table is dropped in finally, so a failed assertion still leaves no table behind.
            try (Connection connection = DriverManager.getConnection(DATABASE, "renmetro", "renmetro-test")) {
                connection.createStatement().execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    @Test
    void actionbarPostsFormattedMessageToWebhook() throws Exception {
        // The site records each POST it receives. Its port, read back with port(), builds the
        // webhook URL below.
        UpdateSite webhook = new UpdateSite(Files.createTempDirectory("renmetro-webhook").toFile(), 0);
        try {
            TestServer test = TestServer.started("actionbar-settings.toggle.use-webhook", true,
                "actionbar-settings.all.webhook-url", "http://127.0.0.1:" + webhook.port() + "/webhook");
            // Quotes and a backslash in the message test that the webhook body is escaped as JSON.
            test.as("Admin", "sbroadcastactionbar say \"hi\" C:\\temp");
            TestServer.await("the post", () -> webhook.posts().size() == 1);
            // This waits until no thread has a frame from a class whose name starts with
            // renmeTro.CommandsList. Only then can the absence of the error message be checked
            // without racing a late reply.
            TestServer.await("the answer", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith("renmeTro.CommandsList"))));
            assertEquals(1, webhook.posts().size());
            assertFalse(test.received("Admin").contains("chat: " + test.text("actionbar-settings.messages.discord-error-no-message-send-discord")));
            // The message is written already JSON-escaped (quote to \", backslash to \\), and
            // lines end in a literal backslash-n. The body must then equal {"content": "…"}
            // exactly.
            String content = filled(test, "actionbar-settings.messages.message-format-log-discord", "say \\\"hi\\\" C:\\\\temp", "\\n");
            assertEquals("{\"content\": \"" + content + "\"}", webhook.posts().get(0).replaceFirst(TIME, "%time%"));
        } finally {
            webhook.stop();
        }
    }

    @Test
    void unreachableDatabaseAndWebhookAreReported() throws Exception {
        TestServer test = TestServer.started("broadcast-settings.toggle.use-database", true, "broadcast-settings.all.host", "127.0.0.1",
            "broadcast-settings.all.port", 9, "bossbar-settings.toggle.use-webhook", true, "bossbar-settings.all.webhook-url", TestServer.CLOSED);
        String toPlayer = "chat: " + test.text("broadcast-settings.messages.db-connection-error-send-player");
        String toConsole = test.text("broadcast-settings.messages.db-connection-error-console").replace("%message%", "Communications link failure");
        // System.err is swapped to capture the plug-in's console error and restored in finally, so
        // later tests print normally.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            test.as("Admin", "sbroadcastbroadcast hello");
            TestServer.await("database error", () -> test.received("Admin").contains(toPlayer));
            // The line is matched with startsWith, because the driver's text may continue after
            // the expected words.
            TestServer.await("console line", () -> TestServer.plain(captured.toString()).lines().anyMatch(line -> line.startsWith(toConsole)));
        } finally {
            System.setErr(err);
        }

        test.as("Admin", "sbroadcastbossbar hello");
        String webhookError = "chat: " + test.text("bossbar-settings.messages.discord-error-no-message-send-discord");
        TestServer.await("webhook error", () -> test.received("Admin").contains(webhookError));
    }
}
