// Stand-in for the server's org.bukkit.boss.BossBar: prints what its players see.
package stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * A boss bar that prints {@code NAME [bossbar] title (progress)} to each player when shown or when that line changes.
 */
public final class StandInBossBar implements BossBar {

    private String title;
    private double progress = 1.0;
    private final List<Player> players = new ArrayList<>();

    /**
     * Colour and style are dropped here.
     */
    public StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
    }

    @Override
    public synchronized void setTitle(String title) {
        if (title.equals(this.title)) return;
        this.title = title;
        show(players);
    }

    @Override
    public synchronized void setProgress(double progress) {
        if (progress < 0 || progress > 1) {
            throw new IllegalArgumentException("A bar's progress runs from 0 to 1, not " + progress);
        }
        // Unlike Bukkit, which keeps any value in range, a change rounding to the same whole
        // percent is dropped: 0.504 after 0.5 keeps 0.5.
        if (Math.round(progress * 100) == Math.round(this.progress * 100)) return;
        this.progress = progress;
        show(players);
    }

    @Override
    public synchronized void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(List.of(player));
        }
    }

    @Override
    public synchronized void removeAll() {
        for (Player player : players) {
            StandInServer.get().out(player.getName() + " [bossbar] removed");
        }
        players.clear();
    }

    private void show(List<Player> to) {
        for (Player player : to) {
            StandInServer.get().out(player.getName() + " [bossbar] " + StandInPlayer.strip(title)
                    + " (" + Math.round(progress * 100) + "%)");
        }
    }
}
