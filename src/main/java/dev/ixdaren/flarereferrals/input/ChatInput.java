/*
 * Keeps at most one pending chat prompt per player in a map keyed by UUID, and resolves it through
 * the player's next chat message, an explicit cancel, a timeout or a quit. ask stores the prompt,
 * closes the inventory, sends the header, the question, an optional suggestion and the cancel
 * hint, then schedules an expiry check. onChat takes the prompt off the map on the chat thread and
 * hands the answer to the main thread, where either the cancel callback or the input callback
 * runs. Each path removes the prompt before acting on it, so only the path that removes it first
 * runs a callback.
 */
package dev.ixdaren.flarereferrals.input;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.event.ClickEvent;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Turns a player's next chat message into a callback.
 */
public final class ChatInput implements Listener {

    private final FlareReferrals plugin;

    /** A pending question: what to do with the answer and what to do if the player gives up. */
    private static final class Prompt {
        private final Consumer<String> onInput;
        private final Runnable onCancel;
        /**
         * Absolute time in milliseconds; the expiry task compares it against the clock, so a newer
         * prompt for the same player with a later deadline is not expired by an older task.
         */
        private final long expiresAt;

        Prompt(Consumer<String> onInput, Runnable onCancel, long expiresAt) {
            this.onInput = onInput;
            this.onCancel = onCancel;
            this.expiresAt = expiresAt;
        }

        public Consumer<String> onInput() { return onInput; }
        public Runnable onCancel() { return onCancel; }
        public long expiresAt() { return expiresAt; }
    }

    /**
     * Concurrent because onChat reads and removes entries from the async chat thread while the
     * other methods run on the main thread.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public ChatInput(FlareReferrals plugin) {
        this.plugin = plugin;
    }

    /** Asks a player for a chat message. The cancel word and the timeout are filled into the prompt. */
    public void ask(Player player, String messageKey, Consumer<String> onInput, Runnable onCancel, String... placeholders) {
        ask(player, messageKey, null, onInput, onCancel, placeholders);
    }

    /**
     * Same as {@link #ask}; additionally gives the player a click-to-fill suggestion (the lines of
     * {@code input.suggestion}) so they can just press Enter to submit it.
     */
    public void ask(Player player, String messageKey, String suggestion, Consumer<String> onInput, Runnable onCancel, String... placeholders) {
        int seconds = plugin.getConfig().getInt("input.timeout-seconds", 60);
        // Replaces any prompt the player already had; the replaced prompt's callbacks are never
        // run.
        prompts.put(player.getUniqueId(), new Prompt(onInput, onCancel, System.currentTimeMillis() + seconds * 1000L));
        player.closeInventory();

        // Placeholders are key/value pairs, so the two built-in pairs are appended at the end; two
        // given placeholders make an array of six.
        String[] all = new String[placeholders.length + 4];
        System.arraycopy(placeholders, 0, all, 0, placeholders.length);
        all[placeholders.length] = "%cancel%";
        all[placeholders.length + 1] = cancelWord();
        all[placeholders.length + 2] = "%seconds%";
        all[placeholders.length + 3] = String.valueOf(seconds);

        plugin.lang().send(player, "input.header", all);
        plugin.lang().send(player, messageKey, all);

        if (suggestion != null && !suggestion.isEmpty()) {
            for (String line : plugin.lang().lines("input.suggestion")) {
                Platform.send(player, Text.parse(Text.replace(line, all), player)
                        .clickEvent(ClickEvent.suggestCommand(suggestion)));
            }
        }

        plugin.lang().send(player, "input.cancel-hint", all);

        // With a 60 second timeout the check runs after 60 * 20 + 5 = 1205 ticks, slightly past
        // the deadline, so the millisecond check normally passes even when ticks run late.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Prompt stale = prompts.get(player.getUniqueId());
            // The remove only succeeds when no chat answer took the prompt first.
            if (stale != null && System.currentTimeMillis() >= stale.expiresAt() && prompts.remove(player.getUniqueId(), stale)) {
                // If the player has left, the prompt is dropped without the expired message and
                // without running onCancel.
                Player online = Bukkit.getPlayer(player.getUniqueId());
                if (online != null) {
                    plugin.lang().send(online, "input.expired");
                    if (stale.onCancel() != null) stale.onCancel().run();
                }
            }
        }, seconds * 20L + 5L);
    }

    /**
     * Returns whether a prompt was pending; onCancel runs on the caller's thread.
     */
    public boolean cancel(Player player) {
        Prompt removed = prompts.remove(player.getUniqueId());
        if (removed == null) return false;
        plugin.lang().send(player, "input.cancelled");
        if (removed.onCancel() != null) removed.onCancel().run();
        return true;
    }

    public boolean isWaiting(Player player) {
        return prompts.containsKey(player.getUniqueId());
    }

    private String cancelWord() {
        return plugin.getConfig().getString("input.cancel-word", "cancel");
    }

    /**
     * LOWEST priority runs this before other listeners, so the answer is cancelled before they can
     * handle it as chat.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // Removing here rather than on the main thread means a second message sent before the task
        // runs goes to normal chat.
        Prompt prompt = prompts.remove(event.getPlayer().getUniqueId());
        if (prompt == null) return;

        event.setCancelled(true);
        // Surrounding spaces are trimmed, and an empty answer still reaches onInput.
        String message = event.getMessage() == null ? "" : event.getMessage().trim();
        Player player = event.getPlayer();

        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            // The cancel word is read from config when the answer arrives and matched ignoring
            // case.
            if (message.equalsIgnoreCase(cancelWord())) {
                plugin.lang().send(player, "input.cancelled");
                if (prompt.onCancel() != null) prompt.onCancel().run();
            } else {
                prompt.onInput().accept(message);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A quit discards the prompt without calling onCancel.
        prompts.remove(event.getPlayer().getUniqueId());
    }
}
