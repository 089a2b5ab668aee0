// Stand-in for org.bukkit.Server of the Bukkit API: only the members that renmeTro calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getVersion();

    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    BossBar createBossBar(String title, BarColor color, BarStyle style);
}
