// Stand-in for the Minecraft server's boss bar (Bukkit's BossBar): tells each player when it is shown and removed.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final String title;
    private final BarColor color;
    private final BarStyle style;
    private final List<Player> players = new ArrayList<>();
    private double progress = 1.0;
    private boolean visible = true;

    StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public double getProgress() {
        return progress;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // Players see no change here, unlike Bukkit.
        this.visible = visible;
    }

    @Override
    public void setProgress(double progress) {
        // Any value is kept here, while Bukkit rejects progress outside 0.0 to 1.0 with
        // IllegalArgumentException.
        this.progress = progress;
    }

    @Override
    public void addPlayer(Player player) {
        players.add(player);
        ((StandInPlayer) player).showBossBar(this, "boss bar shown: " + title + " (" + color + ", " + style + ")");
    }

    @Override
    public void removeAll() {
        for (Player player : players) {
            ((StandInPlayer) player).removeBossBar(this, "boss bar removed: " + title);
        }
        players.clear();
    }
}
