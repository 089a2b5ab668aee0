/*
 * Tests update checking and downloading against a local HTTP site that serves a version file and a
 * jar. The helper started writes VERSION-PLUGIN and renmeTro-1.1.jar into a temporary folder and
 * serves it with UpdateSite. It points the three update addresses in config.yml at that site, and
 * later pairs can override them. The installed version is 1.0, so a site saying 1.1 produces the
 * new-version texts and one saying 1.0 the no-new-version texts. Checks finish off the command
 * path, so tests poll with TestServer.await, or call settled before asserting that something did
 * not happen.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeout;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.UpdateSite;

class UpdateSiteTest {
    /**
     * Bytes served as the jar; the download tests compare the saved file byte for byte.
     */
    private static final byte[] JAR = {'P', 'K', 3, 4, 0, 42};
    /**
     * Every site a test opens, so stopSites can close them all after the test.
     */
    private final List<UpdateSite> sites = new ArrayList<>();

    @AfterEach
    void stopSites() {
        sites.forEach(UpdateSite::stop);
    }

    /** A server whose three update addresses point at a site on this machine that says the given version. */
    private TestServer started(String version, Object... pairs) throws Exception {
        File folder = Files.createTempDirectory("renmetro-site").toFile();
        // Written with a trailing newline, while the expected notices use the bare version, so the
        // newline must not reach the message.
        Files.writeString(new File(folder, "VERSION-PLUGIN").toPath(), version + "\n");
        Files.write(new File(folder, "renmeTro-1.1.jar").toPath(), JAR);
        UpdateSite site = new UpdateSite(folder, 0);
        sites.add(site);
        String url = "http://127.0.0.1:" + site.port() + "/";
        // The address pairs come first and the caller's pairs after them. config applies pairs in
        // order, so a caller's pair for the same path wins.
        return TestServer.started(Stream.concat(Stream.of("update-plugin.version-url-console", url + "VERSION-PLUGIN",
            "update-plugin.version-url-player", url + "VERSION-PLUGIN", "download-plugins.plugin-url", url + "renmeTro-1.1.jar"),
            Stream.of(pairs)).toArray());
    }

    /** Waits until the update checks started so far have finished (on the common pool, or a thread each with few CPUs). */
    private static void settled() throws InterruptedException {
        // The checks count as settled once the common pool is quiescent and no thread is running
        // CompletableFuture$AsyncRun. No thread named Thread-<digits> with an empty stack may
        // remain either. settled guards the negative assertions, which would otherwise pass before
        // a late message arrived.
        TestServer.await("update checks", () -> ForkJoinPool.commonPool().isQuiescent() && Thread.getAllStackTraces().entrySet().stream()
            .noneMatch(thread -> thread.getKey().getName().matches("Thread-\\d+") && thread.getValue().length == 0
                || Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().endsWith("CompletableFuture$AsyncRun"))));
    }

    /**
     * Arguments alternate placeholder and value and are applied in order to every line; an odd
     * count throws on the missing value.
     */
    private static List<String> filled(List<String> lines, String... pairs) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            for (int i = 0; i < pairs.length; i += 2) {
                line = line.replace(pairs[i], pairs[i + 1]);
            }
            result.add(line);
        }
        return result;
    }

    private static List<String> prefixed(String prefix, List<String> lines) {
        return lines.stream().map(line -> prefix + line).toList();
    }

    /**
     * Only the first line of the list is counted. That is enough to tell repeats apart, and an
     * empty list throws.
     */
    private static int count(List<String> all, List<String> lines) {
        return Collections.frequency(all, lines.get(0));
    }

    @Test
    void consoleIsToldOfNewVersionAtStartAndEveryInterval() throws Exception {
        // An interval of 1 with 20 ticks advanced must bring the count from one notice at start to
        // two.
        TestServer test = started("1.1", "update-plugin.update-check-interval-console", 1);
        List<String> notice = prefixed("[INFO] [renmeTro] ", filled(test.lines("update-plugin-console.yes-new-version-plugin-console"),
            "%yes-new-version-plugin-console%", "1.1", "%current-version-plugin-console%", "1.0"));
        TestServer.await("notice at start", () -> test.consoleLines().containsAll(notice));

        test.server.tick(20);
        TestServer.await("notice after the interval", () -> count(test.consoleLines(), notice) == 2);
    }

    @Test
    void consoleIsToldOfLatestVersionUnlessDisabled() throws Exception {
        TestServer latest = started("1.0");
        List<String> noNew = prefixed("[INFO] [renmeTro] ", filled(latest.lines("update-plugin-console.no-new-version-plugin-console"),
            "%no-new-version-plugin-console%", "1.0"));
        TestServer.await("no-new-version lines", () -> latest.consoleLines().containsAll(noNew));

        TestServer quiet = started("1.0", "update-plugin.disable-message-no-version-plugin-console", true);
        settled();
        // After settled the quiet server must not have printed the first no-new-version line.
        assertFalse(quiet.consoleLines().contains(noNew.get(0)));
    }

    @Test
    void checkVersionAnswersConsoleAndAdminRefusesGuestAndHonoursToggle() throws Exception {
        TestServer test = started("1.1");
        List<String> yes = filled(test.lines("update-plugin-player.yes-new-version-plugin-player"),
            "%yes-new-version-plugin-player%", "1.1", "%current-version-plugin-player%", "1.0");
        test.console("sbroadcastcheckversion");
        // The console's answer uses the player texts without the [INFO] prefix.
        TestServer.await("console answer", () -> test.consoleLines().containsAll(yes));
        test.as("Admin", "sbroadcastcheckversion");
        // equals requires Admin to have received these lines and nothing else.
        TestServer.await("Admin answer", () -> test.received("Admin").equals(prefixed("chat: ", yes)));
        test.as("Guest", "sbroadcastcheckversion");
        assertEquals(List.of("chat: " + test.text("update-plugin-player.no-permission-message")), test.received("Guest"));

        TestServer off = started("1.1", "update-plugin.update-checker-player", false);
        off.as("Admin", "sbroadcastcheckversion");
        assertEquals(prefixed("chat: ", off.lines("update-plugin-player.updates-disabled-message")), off.received("Admin"));
    }

    @Test
    void playersHoldingNotifyNodeAreToldEveryInterval() throws Exception {
        // Unlike the console, players get no notice at start: the first arrives only after 20
        // ticks.
        TestServer test = started("1.1", "update-plugin.update-check-interval-player", 1);
        List<String> yes = prefixed("chat: ", filled(test.lines("update-plugin-player.yes-new-version-plugin-player"),
            "%yes-new-version-plugin-player%", "1.1", "%current-version-plugin-player%", "1.0"));
        test.server.tick(20);
        TestServer.await("first notice", () -> test.received("Admin").equals(yes));
        test.server.tick(20);
        TestServer.await("second notice", () -> count(test.received("Admin"), yes) == 2);
        settled();
        // Guest and Viewer lack the notify node, so after settled both must still have received
        // nothing.
        assertEquals(List.of(), test.received("Guest"));
        assertEquals(List.of(), test.received("Viewer"));
    }

    @Test
    void downloadSavesServedJarAndShowsItsFolder() throws Exception {
        TestServer test = started("1.1");
        test.as("Admin", "sbroadcastdownloadversion");

        String path = test.file("update").getAbsolutePath();
        List<String> done = filled(test.lines("download-plugin.plugin-downloads-complete"), "%path%", path);
        // Each line is recorded with a click action that copies the update folder's absolute path.
        TestServer.await("download reply", () -> test.received("Admin").equals(done.stream().map(line -> "chat: " + line + " [click: COPY_TO_CLIPBOARD " + path + "]").toList()));
        assertArrayEquals(JAR, Files.readAllBytes(test.file("update/renmeTro-1.1.jar").toPath()));
    }

    @Test
    void downloadRunsOffTheServerThread() throws Exception {
        // A loopback socket with backlog 1 that never accepts, so a download to it hangs.
        // assertTimeout then shows that the command returns within two seconds anyway.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TestServer test = TestServer.started("download-plugins.plugin-url", "http://127.0.0.1:" + silent.getLocalPort() + "/renmeTro-1.1.jar");
            assertTimeout(Duration.ofSeconds(2), () -> test.as("Admin", "sbroadcastdownloadversion"));
        }
    }

    @Test
    void downloadHonoursFolderSettingPermissionAndToggle() throws Exception {
        File elsewhere = Files.createTempDirectory("renmetro-update").toFile();
        // Turning off the default path makes full-update-folder-path the target, and the default
        // update folder stays empty.
        TestServer test = started("1.1", "download-plugins.use-default-folder-path", false,
            "download-plugins.full-update-folder-path", elsewhere.getPath());
        test.as("Admin", "sbroadcastdownloadversion");
        TestServer.await("download", () -> new File(elsewhere, "renmeTro-1.1.jar").exists());
        assertArrayEquals(JAR, Files.readAllBytes(new File(elsewhere, "renmeTro-1.1.jar").toPath()));
        assertFalse(test.file("update/renmeTro-1.1.jar").exists());
        test.as("Guest", "sbroadcastdownloadversion");
        assertEquals(List.of("chat: " + test.text("download-plugin.no-permission-message")), test.received("Guest"));

        // Downloading is gated by the console update-checker toggle, not the player one.
        TestServer off = started("1.1", "update-plugin.update-checker-console", false);
        off.as("Admin", "sbroadcastdownloadversion");
        assertEquals(prefixed("chat: ", off.lines("download-plugin.download-updates-disabled-message")), off.received("Admin"));
        assertFalse(off.file("update/renmeTro-1.1.jar").exists());
    }

    @Test
    void unreachableSiteGivesErrorMessages() throws Exception {
        // TestServer.config points every update address at CLOSED, so the start-up check reports
        // its error.
        TestServer test = TestServer.started();
        List<String> consoleError = prefixed("[INFO] [renmeTro] ", test.lines("update-plugin-console.error-new-version-plugin-console"));
        TestServer.await("console error", () -> test.consoleLines().containsAll(consoleError));

        test.as("Admin", "sbroadcastcheckversion");
        List<String> checkError = prefixed("chat: ", test.lines("update-plugin-player.error-new-version-plugin-player"));
        TestServer.await("check error", () -> test.received("Admin").equals(checkError));
        test.as("Admin", "sbroadcastdownloadversion");
        List<String> downloadError = prefixed("chat: ", test.lines("download-plugin.error-plugin-download"));
        // The check error lines are skipped, so only the lines the download added are compared.
        TestServer.await("download error", () -> test.received("Admin").subList(checkError.size(), test.received("Admin").size()).equals(downloadError));
        // A failed download leaves the update folder empty.
        assertEquals(0, test.file("update").list().length);
    }
}
