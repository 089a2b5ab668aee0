// Stand-in for org.bukkit.ChatColor of the Bukkit API: the one colour and the translation that renmeTro calls;
// the translation is handed to the real net.md_5.bungee.api.ChatColor.
package org.bukkit;

public enum ChatColor {
    WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, textToTranslate);
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
