package renmeTro.Configs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Adds to a config file every key that the jar's copy of it has and the file lacks, with the jar's
 * value. Values already in the file stay.
 */
public class ConfigUpdater {

    public static void update(Plugin plugin, String resourceName, File toUpdate) throws IOException {
        InputStream resource = plugin.getResource(resourceName);
        YamlConfiguration jarConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(resource, StandardCharsets.UTF_8));
        YamlConfiguration fileConfig = YamlConfiguration.loadConfiguration(toUpdate);

        for (String key : jarConfig.getKeys(true)) {
            if (fileConfig.get(key) == null) {
                fileConfig.set(key, jarConfig.get(key));
            }
        }
        fileConfig.save(toUpdate);
    }
}
