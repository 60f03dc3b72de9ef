package dev.ixdaren.flarereferrals.command;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.storage.Merge;
import dev.ixdaren.flarereferrals.storage.Storage;
import dev.ixdaren.flarereferrals.util.ReferralLog;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitTask;

/**
 * Copies all data to another storage backend.
 * <p>
 * The heavy work runs on an async thread so the server never freezes.
 * Without "confirm" only a summary of what would be copied is shown. With
 * "confirm" writes are frozen, the data is copied and storage.type is set to
 * the new backend, which is used after a restart. A target that already holds
 * data is only written with "merge".
 */
final class MigrateCommand {

    private final FlareReferrals plugin;

    /**
     * Only one migration runs at a time.
     */
    private static volatile boolean running;

    /**
     * Create the migrate command.
     *
     * @param plugin plugin instance
     */
    MigrateCommand(FlareReferrals plugin) {
        this.plugin = plugin;
    }

    /**
     * Execute the sub command.
     *
     * @param sender originating sender
     * @param label alias used in messages
     * @param args arguments
     */
    void run(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            plugin.lang().send(sender, "usage.migrate", "%label%", label);
            return;
        }

        String type = args[1].toLowerCase(Locale.ROOT);
        // Only these three backend names are accepted; anything else shows the usage text.
        if (!type.equals("yaml") && !type.equals("sqlite") && !type.equals("mysql")) {
            plugin.lang().send(sender, "usage.migrate", "%label%", label);
            return;
        }

        boolean merge = false;
        boolean confirm = false;
        // Flags can come in any order after the type, and unknown words are ignored.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("merge")) {
                merge = true;
            }
            if (args[i].equalsIgnoreCase("confirm")) {
                confirm = true;
            }
        }

        // Copying into the backend already in use is refused.
        if (type.equals(plugin.data().type())) {
            plugin.lang().send(sender, "admin.migrate.same", "%type%", type);
            return;
        }

        if (running) {
            plugin.lang().send(sender, "admin.migrate.running");
            return;
        }

        // A store that is still frozen means an earlier migration finished and is waiting for a
        // restart.
        if (plugin.data().frozen()) {
            plugin.lang().send(sender, "admin.migrate.restart");
            return;
        }

        final Storage target;
        try {
            // The target is created before running is set, so a failure here leaves no lock
            // behind.
            target = plugin.data().create(type, false, true);
        } catch (Throwable t) {
            plugin.lang().send(sender, "admin.migrate.failed", "%type%", type, "%error%", String.valueOf(t.getMessage()));
            return;
        }

        // Every path from here reaches copy(), whose finally block clears this flag.
        running = true;
        final boolean fmerge = merge;
        // The suggested command always ends with confirm and keeps merge when it was given.
        String command = "/" + label + " migrate " + type + (merge ? " merge" : "") + " confirm";

        // Not confirmed yet: just report, nothing has frozen
        if (!confirm) {
            copy(sender, label, type, target, plugin.data().snapshot(), false, fmerge, command);
            return;
        }

        plugin.data().freeze();
        plugin.lang().send(sender, "admin.migrate.started", "%type%", type);

        // Wait up to 200 ticks for writes still in flight to finish before copying
        final int[] waited = {0};
        final BukkitTask[] poll = new BukkitTask[1];
        // Polls once per tick on the main thread. After 200 waiting ticks, about 10 seconds at 20
        // TPS, the copy goes ahead even if writes are still pending.
        poll[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (plugin.data().inFlight() > 0 && waited[0]++ < 200) {
                return;
            }
            poll[0].cancel();
            // For a remote store the data is read later on the background thread rather than
            // snapshotted here.
            List<PlayerData> snapshot = plugin.data().remote() ? null : plugin.data().snapshot();
            copy(sender, label, type, target, snapshot, true, fmerge, command);
        }, 1L, 1L);
    }

    /**
     * Open the target, read the current data and copy it over, or only report
     * a summary when the live store is not frozen.
     *
     * @param sender originating sender
     * @param label alias used in messages
     * @param type target backend type
     * @param target opened target store
     * @param players main thread snapshot, null to read the current data here
     * @param frozen whether the live store is frozen
     * @param merge whether to keep existing target data
     * @param command the exact confirm command, for the dry run summary
     */
    private void copy(CommandSender sender, String label, String type, Storage target, List<PlayerData> players,
                      boolean frozen, boolean merge, String command) {
        plugin.data().background(() -> {
            boolean switched = false;
            try {
                // A null list means the current data is read on this background thread.
                List<PlayerData> all = players != null ? players : plugin.data().currentData();
                int total = all.size();
                int rewards = 0;
                for (PlayerData pd : all) {
                    rewards += pd.rewards().size();
                }

                target.open();
                int existing = target.count();

                // This check also runs on the dry run, so a plain run against a target that
                // already holds data only gets the merge hint.
                if (existing > 0 && !merge) {
                    done(sender, "admin.migrate.not-empty", "%type%", type,
                            "%amount%", String.valueOf(existing), "%command%", "/" + label + " migrate " + type + " merge");
                    return;
                }

                if (!frozen) {
                    done(sender, merge ? "admin.migrate.summary-merge" : "admin.migrate.summary",
                            "%type%", type, "%players%", String.valueOf(total),
                            "%rewards%", String.valueOf(rewards), "%amount%", String.valueOf(existing),
                            "%command%", command);
                    return;
                }

                // A merge is used only when the target really holds data; an empty target takes a
                // plain import even when merge was asked for.
                if (merge && existing > 0) {
                    Merge result = Merge.of(target.loadAll(), all);
                    target.importAll(result.players.values());
                    // Set only after importAll returns, so a failed import still unfreezes the
                    // live store.
                    switched = true;
                    finished(sender, type, "admin.migrate.merged", "%type%", type,
                            "%added%", String.valueOf(result.added), "%joined%", String.valueOf(result.joined),
                            "%conflicts%", String.valueOf(result.conflicts), "%players%", String.valueOf(result.players.size()));
                } else {
                    target.importAll(all);
                    switched = true;
                    finished(sender, type, "admin.migrate.done", "%type%", type,
                            "%players%", String.valueOf(total), "%rewards%", String.valueOf(rewards));
                }
            } catch (Throwable t) {
                plugin.getLogger().severe("Migration to " + type + " failed: " + t.getMessage());
                done(sender, "admin.migrate.failed", "%type%", type, "%error%", String.valueOf(t.getMessage()));
            } finally {
                target.close();
                // If the copy did not finish after the freeze, release it so
                // the old store keeps working
                if (frozen && !switched) {
                    // Unfreezing goes back to the main thread, and running is cleared only after
                    // that, so no new migration can start while the store is still frozen.
                    plugin.data().callMain(() -> {
                        plugin.data().unfreeze();
                        running = false;
                    });
                } else {
                    running = false;
                }
            }
        });
    }

    /**
     * Send a message, always from the main thread.
     *
     * @param sender originating sender
     * @param key message key
     * @param args message placeholders
     */
    private void done(CommandSender sender, String key, String... args) {
        plugin.data().callMain(() -> plugin.lang().send(sender, key, args));
    }

    /**
     * Log the migration and, on the main thread, keep the live store frozen
     * and set storage.type to the new backend so it is used after a restart.
     *
     * @param sender originating sender
     * @param type target backend type
     * @param key message key
     * @param args message placeholders
     */
    private void finished(CommandSender sender, String type, String key, String... args) {
        // Logged from the background thread, before the config is switched on the main thread.
        ReferralLog.log("MIGRATE", sender.getName() + ": " + plugin.data().type() + " -> " + type
                + (key.endsWith("merged") ? " (merge)" : ""));
        plugin.data().callMain(() -> {
            // Keep writes frozen until the restart
            plugin.data().freeze();
            plugin.getConfig().set("storage.type", type);
            plugin.saveConfig();
            plugin.lang().send(sender, key, args);
            plugin.lang().send(sender, "admin.migrate.restart");
            plugin.getLogger().info("Data copied to " + type + ". storage.type is now " + type
                    + " in config.yml: restart the server to use it.");
        });
    }
}
