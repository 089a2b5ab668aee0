// Stand-in for org.bukkit.Sound of the Bukkit API: a few of the game's sound names, those that the shipped config.yml uses.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO
}
