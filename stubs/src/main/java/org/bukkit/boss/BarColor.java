// Stand-in for org.bukkit.boss.BarColor of the Bukkit API: the boss bar colours.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
