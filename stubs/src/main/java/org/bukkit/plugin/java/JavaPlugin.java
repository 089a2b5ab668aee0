// Stand-in for org.bukkit.plugin.java.JavaPlugin of the Bukkit API: a plug-in's base class, with its data folder
// plugins/<name>/, its config.yml (the jar's copy as defaults), its jar's resources, its commands and its logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin implements Plugin {
    private static final Map<Class<?>, JavaPlugin> INSTANCES = new HashMap<>();
    private static Object[] pending;

    private final PluginLoader loader;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final URLClassLoader classLoader;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration newConfig;
    private boolean enabled;

    protected JavaPlugin() {
        // Without a prior prepare() this throws NullPointerException, while Bukkit throws
        // IllegalStateException for a plug-in that its plug-in class loader did not load.
        loader = (PluginLoader) pending[0];
        description = (PluginDescriptionFile) pending[1];
        dataFolder = (File) pending[2];
        classLoader = (URLClassLoader) pending[3];
        logger = (Logger) pending[4];
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> settings = entry.getValue() == null ? Map.of() : entry.getValue();
            Object aliases = settings.getOrDefault("aliases", List.of());
            commands.put(entry.getKey(), new PluginCommand(entry.getKey(), String.valueOf(settings.getOrDefault("usage", "")),
                aliases instanceof List ? (List<String>) aliases : List.of(String.valueOf(aliases)), this));
        }
        INSTANCES.put(getClass(), this);
    }

    /** Called by the server right before it constructs a plug-in's main class. */
    public static void prepare(PluginLoader loader, PluginDescriptionFile description, File dataFolder, URLClassLoader classLoader, Logger logger) {
        pending = new Object[] {loader, description, dataFolder, classLoader, logger};
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // A class that was never constructed gives null here, while Bukkit throws instead.
        return clazz.cast(INSTANCES.get(clazz));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Called by the server: enables (onEnable) or disables (onDisable) the plug-in. */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    public PluginLoader getPluginLoader() {
        return loader;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        // Only the exact plugin.yml key matches here, while Bukkit lower-cases the name and also
        // tries the plug-in-prefixed form.
        return commands.get(name);
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + description.getName());
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            // With replace false, an existing file is skipped silently here, while Bukkit logs a
            // warning that it already exists.
            if (!outFile.exists() || replace) {
                outFile.getParentFile().mkdirs();
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.severe("Could not save " + outFile.getName() + " to " + outFile + ": " + e);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        URL url = classLoader.findResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
