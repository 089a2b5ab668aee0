// Stand-in for an online Minecraft player (Bukkit's Player), read from the server folder's server.yml. What the player
// receives is kept in order, one line each with its kind, and printed on the server console.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final Location location;
    private final boolean op;
    private final Map<String, Boolean> permissions;
    private final List<String> received = new ArrayList<>();
    private final List<StandInBossBar> bossBars = new ArrayList<>();
    private String lastActionBar;

    StandInPlayer(StandInServer server, String name, String worldName, double x, double y, double z, boolean op, Map<String, Boolean> permissions) {
        this.server = server;
        this.name = name;
        World world = () -> worldName;
        this.location = new Location(world, x, y, z);
        this.op = op;
        this.permissions = permissions;
    }

    private void receive(String line, boolean print) {
        synchronized (received) {
            received.add(line);
        }
        if (print) {
            server.print("[" + name + "] " + line);
        }
    }

    /** Everything this player has received so far, oldest first, as "kind: text". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The boss bars this player sees now. */
    public List<StandInBossBar> bossBars() {
        synchronized (bossBars) {
            return new ArrayList<>(bossBars);
        }
    }

    void showBossBar(StandInBossBar bar, String line) {
        synchronized (bossBars) {
            bossBars.add(bar);
        }
        receive(line, true);
    }

    void removeBossBar(StandInBossBar bar, String line) {
        synchronized (bossBars) {
            bossBars.remove(bar);
        }
        receive(line, true);
    }

    /** A component's text, followed by the command or value that a click on it runs or copies. */
    static String describe(BaseComponent... components) {
        Set<String> clicks = new LinkedHashSet<>();
        for (BaseComponent component : components) {
            collectClicks(component, clicks);
        }
        StringBuilder text = new StringBuilder(TextComponent.toLegacyText(components));
        for (String click : clicks) {
            text.append(" [click: ").append(click).append(']');
        }
        return text.toString();
    }

    private static void collectClicks(BaseComponent component, Set<String> clicks) {
        if (component.getClickEvent() != null) {
            clicks.add(component.getClickEvent().getAction() + " " + component.getClickEvent().getValue());
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                collectClicks(extra, clicks);
            }
        }
    }

    @Override
    public void sendMessage(String message) {
        receive("chat: " + message, true);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node);
        // An unset node falls back to operator status, as Bukkit does for unregistered
        // permissions; this stub ignores defaults declared in plugin.yml and ignores child
        // permissions.
        return explicit != null ? explicit : op;
    }

    @Override
    public UUID getUniqueId() {
        // This is always the UUID that a server without online mode derives from the name, while
        // an online-mode server gives the account's own UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("sound: " + sound + " " + volume + " " + pitch, true);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title: " + title + " | subtitle: " + subtitle + " | ticks: " + fadeIn + "/" + stay + "/" + fadeOut, true);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                receive("chat: " + describe(components), true);
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                if (position != ChatMessageType.ACTION_BAR) {
                    sendMessage(components);
                    return;
                }
                String text = TextComponent.toLegacyText(components);
                // resent every tick while it shows: printed only when the text changes
                receive("action bar: " + text, !text.equals(lastActionBar));
                lastActionBar = text;
            }
        };
    }
}
