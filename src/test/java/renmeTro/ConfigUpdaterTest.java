/*
 * Checks that starting the plugin fills in keys missing from config.yml and lang/en.yml using the
 * copies built into target/classes, and keeps values that were changed. With auto-update off, both
 * files must stay byte for byte the same. outdated prepares the files on a server that is built
 * but not started, and each test starts it afterwards.
 */
package renmeTro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigUpdaterTest {

    /** A server whose config.yml lacks two keys and a section and has a changed value, and whose en.yml lacks a key and has a changed text. */
    private static TestServer outdated(boolean autoUpdate) throws Exception {
        // The server is not started yet, so the files can be changed before the plugin first reads
        // them.
        TestServer test = new TestServer(TestServer.PLAYERS);
        // A max-length-symbols of 42 is the changed value that must survive the update.
        test.config("update-plugin.auto-update-config", autoUpdate, "broadcast-settings.all.max-length-symbols", 42);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(test.file("config.yml"));
        // Setting a path to null removes it: two single keys and the whole server-toggle section.
        config.set("title-settings.all.stay", null);
        config.set("bossbar-settings.all.bar-color", null);
        config.set("server-toggle", null);
        config.save(test.file("config.yml"));

        test.file("lang").mkdirs();
        // en.yml starts from the built copy, with one key removed and one text changed.
        YamlConfiguration en = YamlConfiguration.loadConfiguration(new File("target/classes/lang/en.yml"));
        en.set("title-settings.messages.error-text", null);
        en.set("title-settings.messages.title-message", "&6Changed %message%");
        en.save(test.file("lang/en.yml"));
        return test;
    }

    @Test
    void autoUpdateAddsMissingKeysWithTheJarValuesAndKeepsChangedOnes() throws Exception {
        TestServer test = outdated(true);
        test.start();

        YamlConfiguration jar = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(test.file("config.yml"));
        // server-toggle.enable-goodbye-message stands for the removed section; each restored key
        // must equal the built copy's value.
        for (String key : new String[] {"title-settings.all.stay", "bossbar-settings.all.bar-color", "server-toggle.enable-goodbye-message"}) {
            assertEquals(jar.get(key), config.get(key), key);
        }
        assertEquals(42, config.getInt("broadcast-settings.all.max-length-symbols"));
        assertTrue(config.getBoolean("update-plugin.auto-update-config"));

        YamlConfiguration jarEn = YamlConfiguration.loadConfiguration(new File("target/classes/lang/en.yml"));
        YamlConfiguration en = YamlConfiguration.loadConfiguration(test.file("lang/en.yml"));
        assertEquals(jarEn.getString("title-settings.messages.error-text"), en.getString("title-settings.messages.error-text"));
        // The changed title text is kept, not replaced by the built one.
        assertEquals("&6Changed %message%", en.getString("title-settings.messages.title-message"));

        // the added text is what the command now answers with
        test.as("Admin", "sbroadcasttitle");
        // The missing-argument reply matches the restored error-text, so the running command uses
        // the added key.
        assertTrue(test.received("Admin").contains("chat: " + TestServer.plain(jarEn.getString("title-settings.messages.error-text"))));
    }

    @Test
    void withoutAutoUpdateTheFilesStayAsTheyWere() throws Exception {
        TestServer test = outdated(false);
        // The bytes are read before start and compared after, so even a save that only reformats a
        // file would fail the test.
        byte[] config = Files.readAllBytes(test.file("config.yml").toPath());
        byte[] en = Files.readAllBytes(test.file("lang/en.yml").toPath());
        test.start();

        assertArrayEquals(config, Files.readAllBytes(test.file("config.yml").toPath()));
        assertArrayEquals(en, Files.readAllBytes(test.file("lang/en.yml").toPath()));
    }
}
