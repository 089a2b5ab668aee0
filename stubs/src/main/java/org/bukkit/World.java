// Stand-in for org.bukkit.World of the Bukkit API: only the member that renmeTro calls.
package org.bukkit;

public interface World {
    String getName();
}
