// Stand-in for org.bukkit.boss.BossBar of the Bukkit API: only the members that renmeTro calls.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setVisible(boolean visible);

    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();
}
