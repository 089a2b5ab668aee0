/*
 * Covers enabling and disabling the plug-in on servers of different versions: the files it
 * creates, the commands it registers and the console messages it prints from the language file.
 * Each test builds a TestServer from a server.yml string and calls start itself instead of
 * TestServer.started. No config.yml is therefore written beforehand, and the check for config.yml
 * sees the plug-in's own copy.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartStopTest {

    @Test
    void startCopiesFilesRegistersCommandsAndThanksThenStopSaysGoodbye() throws Exception {
        TestServer test = new TestServer(TestServer.PLAYERS);
        test.start();

        // The logs and update folders must exist as well as config.yml and the four language
        // files.
        for (String path : List.of("config.yml", "lang/en.yml", "lang/ru.yml", "lang/ua.yml", "lang/pl.yml", "logs", "update")) {
            assertTrue(test.file(path).exists(), path);
        }
        for (String command : List.of("sbroadcastbroadcast", "sbroadcastbossbar", "sbroadcasttitle", "sbroadcasthelp", "sbroadcastactionbar",
            "sbroadcastreload", "sbroadcastchangelang", "sbroadcastcheckversion", "sbroadcastdownloadversion")) {
            // getCommand must find each of the nine commands with an executor set.
            assertNotNull(test.plugin.getCommand(command).getExecutor(), command);
        }
        List<String> thanks = test.lines("server-messages.thanks-message");
        assertFalse(thanks.isEmpty());
        // Each thanks line appears on the console behind the "[INFO] [renmeTro] " prefix.
        assertTrue(test.consoleLines().containsAll(thanks.stream().map(line -> "[INFO] [renmeTro] " + line).toList()));

        // Stopping the server must disable the plug-in and print the goodbye lines.
        test.server.stop();
        assertFalse(test.plugin.isEnabled());
        List<String> goodbye = test.lines("server-messages.goodbye-message");
        assertFalse(goodbye.isEmpty());
        assertTrue(test.consoleLines().containsAll(goodbye.stream().map(line -> "[INFO] [renmeTro] " + line).toList()));
    }

    @Test
    void olderServersGetTheColourWarningOrAreRefused() throws Exception {
        // Version 1.13 stays enabled but prints the colour warning. Its placeholders are filled
        // with the server's reported name and versions.
        TestServer colours = new TestServer("version: \"1.13\"\n" + TestServer.PLAYERS);
        colours.start();
        assertTrue(colours.plugin.isEnabled());
        String warning = String.join("\n", colours.consoleLines());
        for (String line : colours.lines("server-messages.color-warning")) {
            assertTrue(warning.contains(line.replace("%server-version%", "StandInServer (MC: 1.13.2)")
                .replace("%server-implementation%", "StandInServer").replace("%server-full-version%", "1.0")), line);
        }

        // Version 1.8 is refused: the plug-in disables itself before creating the lang folder, and
        // its commands then give no answer.
        TestServer old = new TestServer("version: \"1.8\"\n" + TestServer.PLAYERS);
        old.start();
        assertFalse(old.plugin.isEnabled());
        assertFalse(old.file("lang").exists());
        assertTrue(old.consoleLines().contains("[WARNING] [renmeTro] Your server version is lower than 1.12.2. Plugin has been disabled!"));
        old.console("sbroadcasthelp");
        assertEquals(List.of(), old.received("Admin"));
    }

    @Test
    void recentServerWithNoVersionInItsPackageNameStartsAndStops() throws Exception {
        TestServer recent = new TestServer("version: \"1.21\"\n" + TestServer.PLAYERS);
        recent.start();
        assertTrue(recent.plugin.isEnabled());
        recent.server.stop();
        // A 1.21 server must start and stop with no WARNING or SEVERE console line.
        assertTrue(recent.consoleLines().stream().noneMatch(line -> line.startsWith("[WARNING]") || line.startsWith("[SEVERE]")));
        assertTrue(recent.consoleLines().containsAll(recent.lines("server-messages.goodbye-message").stream().map(line -> "[INFO] [renmeTro] " + line).toList()));
    }
}
