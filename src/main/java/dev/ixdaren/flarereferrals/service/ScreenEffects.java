package dev.ixdaren.flarereferrals.service;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.Display;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Shows a {@link Display} on a player's screen: title and subtitle, action bar, and a boss bar that
 * is taken down again after its seconds. Empty parts are not shown.
 */
public final class ScreenEffects {

    /** The boss bar each player sees from here; a newer one replaces it. */
    private static final Map<UUID, BossBar> BARS = new HashMap<>();

    private ScreenEffects() {}

    /**
     * Shows the display's parts, with {@code %prefix%}/{@code {prefix}} and the placeholder pairs
     * filled in. Sounds are left to the caller.
     */
    public static void show(FlareReferrals plugin, Player player, Display display, String... placeholders) {
        if (player == null || !player.isOnline() || display == null || !display.any()) return;
        if (display.hasTitle()) {
            Platform.title(player, text(plugin, display.title(), player, placeholders),
                    text(plugin, display.subtitle(), player, placeholders),
                    display.fadeIn(), display.stay(), display.fadeOut());
        }
        if (display.hasActionbar()) Platform.actionBar(player, text(plugin, display.actionbar(), player, placeholders));
        if (display.hasBossbar()) {
            BossBar bar = Bukkit.createBossBar(Platform.legacy(text(plugin, display.bossbar(), player, placeholders)),
                    color(display.bossbarColor()), style(display.bossbarStyle()));
            bar.addPlayer(player);
            UUID id = player.getUniqueId();
            BossBar old = BARS.put(id, bar);
            if (old != null) old.removeAll();
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                bar.removeAll();
                BARS.remove(id, bar);
            }, display.bossbarSeconds() * 20L);
        }
    }

    private static Component text(FlareReferrals plugin, String text, Player player, String[] placeholders) {
        String prefix = plugin.lang().prefix();
        return Text.parse(Text.replace(text.replace("%prefix%", prefix).replace("{prefix}", prefix), placeholders), player);
    }

    /** A stored colour name, in any case; null or unknown gives PINK. */
    public static BarColor color(String name) {
        try {
            return BarColor.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            return BarColor.PINK;
        }
    }

    /**
     * A stored style name: Display keeps PROGRESS and NOTCHED_n, the server calls them SOLID and
     * SEGMENTED_n; both forms are taken. Null or unknown gives SOLID.
     */
    public static BarStyle style(String name) {
        String upper = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        if (upper.equals("PROGRESS")) upper = "SOLID";
        else if (upper.startsWith("NOTCHED_")) upper = "SEGMENTED_" + upper.substring("NOTCHED_".length());
        try {
            return BarStyle.valueOf(upper);
        } catch (IllegalArgumentException e) {
            return BarStyle.SOLID;
        }
    }

    /** Takes down every boss bar still shown, on disable. */
    public static void clear() {
        for (BossBar bar : BARS.values()) bar.removeAll();
        BARS.clear();
    }
}
