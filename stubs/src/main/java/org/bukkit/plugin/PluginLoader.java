// Stand-in for org.bukkit.plugin.PluginLoader of the Bukkit API: only the member that renmeTro calls.
package org.bukkit.plugin;

public interface PluginLoader {
    void disablePlugin(Plugin plugin);
}
