package renmeTro.RGBColors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

/**
 * Renders {#RRGGBB} tags (hex digits in either case) as the chat code of that colour; the rest of
 * the text stays as it is.
 */
public class RGBColorTranslator {

    private static final Pattern RGB_PATTERN = Pattern.compile("\\{#([a-fA-F0-9]{6})}");

    public static String translateRGBColors(String message) {
        Matcher matcher = RGB_PATTERN.matcher(message);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(ChatColor.of("#" + matcher.group(1)).toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
