package dev.ixdaren.flarereferrals.service;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.api.ReferralCompleteEvent;
import dev.ixdaren.flarereferrals.api.ReferralEvent;
import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.data.RewardEntry;
import dev.ixdaren.flarereferrals.gui.Menu;
import dev.ixdaren.flarereferrals.gui.RewardSetMenu;
import dev.ixdaren.flarereferrals.layout.LayoutMenu;
import dev.ixdaren.flarereferrals.reward.Milestone;
import dev.ixdaren.flarereferrals.reward.RewardSet;
import dev.ixdaren.flarereferrals.storage.Ops;
import dev.ixdaren.flarereferrals.util.Compat;
import dev.ixdaren.flarereferrals.util.Perms;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.ReferralLog;
import dev.ixdaren.flarereferrals.util.Text;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Referrals and their rewards: entering who invited you, counting the invite, granting the reward sets
 * and milestones, and handing them out.
 *
 * <p>Every reward is first stored as an entry with a fixed uniq, so a grant that runs twice creates it
 * once. Handing one out follows the DELIVERING protocol of {@link dev.ixdaren.flarereferrals.data.DataManager}:
 * the entry is moved to DELIVERING under this server's name, given on the main thread, then finished as
 * DELIVERED, so a crash or a migration never gives it twice.</p>
 *
 * <p>Uniqs: {@code referral:invited} for the invited player, {@code referral:inviter:<invited uuid>} for
 * the inviter, {@code milestone:<amount>} for a one-time milestone and {@code milestone:<amount>:<count>}
 * for each time a repeating milestone is reached.</p>
 */
public final class ReferralService {

    private final FlareReferrals plugin;

    /** This server's name in lower case, as the servers lists of the reward sets hold it. */
    private String here = "";

    public ReferralService(FlareReferrals plugin) {
        this.plugin = plugin;
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    // =========================================================================
    // Settings
    // =========================================================================

    /** Where {@code delivery: default} rewards go: true = the collect menu, false = given at once. */
    public boolean claimMode() {
        return cfg().getBoolean("rewards.collect-menu", true);
    }

    /** The effective delivery of a set: menu, auto, or default resolved through {@link #claimMode()}. */
    public boolean inMenu(RewardSet set) {
        if (set.delivery().equals("menu")) return true;
        if (set.delivery().equals("auto")) return false;
        return claimMode();
    }

    /** Without network mode every set is given here; with it, only sets listing this server (or all). */
    public boolean allowedHere(RewardSet set) {
        if (!plugin.data().network()) return true;
        if (!cfg().getBoolean("network.rewards-here", true)) return false;
        return set.allServers() || set.servers().contains(here);
    }

    public String serversText(RewardSet set) {
        return String.join(", ", set.servers());
    }

    /** Called at enable and on reload: checks the servers lists against the network settings. */
    public void checkServers() {
        here = plugin.data().server().toLowerCase(Locale.ROOT);
        boolean network = plugin.data().network();
        for (RewardSet set : sets()) {
            if (!set.allServers() && !network) {
                plugin.getLogger().warning("Reward " + set.id() + " lists servers (" + serversText(set)
                        + ") but network mode is off: it is given on this server.");
            }
        }
        if (network && !cfg().getBoolean("network.rewards-here", true)) {
            plugin.getLogger().info("network.rewards-here is false: no rewards are given on this server.");
        }
    }

    private List<RewardSet> sets() {
        List<RewardSet> all = new ArrayList<>();
        all.add(plugin.rewards().inviter());
        all.add(plugin.rewards().invited());
        all.addAll(plugin.rewards().milestoneList());
        return all;
    }

    /** A set that resolves, is switched on and is given on this server. */
    private boolean usable(RewardSet set) {
        return set != null && set.enabled() && allowedHere(set);
    }

    // =========================================================================
    // Reads (nextMilestone and nextTarget also run off the main thread for PlaceholderAPI)
    // =========================================================================

    /** The enabled milestone reached next after {@code invites}, or null when there is none. */
    public Milestone nextMilestone(int invites) {
        if (!plugin.getConfig().getBoolean("milestones.enabled", true)) return null;
        Milestone best = null;
        int bestTarget = Integer.MAX_VALUE;
        for (Milestone m : plugin.rewards().milestoneList()) {
            if (!m.enabled()) continue;
            int target = nextTarget(m, invites);
            if (target > invites && target < bestTarget) {
                best = m;
                bestTarget = target;
            }
        }
        return best;
    }

    /** A one-time milestone's target is its amount; a repeating one's is the next multiple above invites. */
    public int nextTarget(Milestone milestone, int invites) {
        int amount = milestone.amount();
        return milestone.repeat() ? (Math.max(0, invites) / amount + 1) * amount : amount;
    }

    /** The earliest known first join, stored or from the server; 0 or less = unknown. */
    public long firstSeen(Player player, PlayerData data) {
        long stored = data == null ? 0L : data.firstSeen();
        long played = player.getFirstPlayed();
        if (stored <= 0) return played;
        return played > 0 ? Math.min(stored, played) : stored;
    }

    /** Minutes played while FlareReferrals counted them (see {@link #minute()}). */
    public int playtimeMinutes(Player player, PlayerData data) {
        if (data == null) data = plugin.data().get(player.getUniqueId());
        return data == null ? 0 : (int) Math.min(Integer.MAX_VALUE, data.playtime() / 60_000L);
    }

    public String rewardName(RewardEntry entry) {
        RewardSet set = plugin.rewards().resolve(entry.key());
        return set == null ? entry.key() : RewardSetMenu.displayName(plugin, set);
    }

    /** Items are multiplied by whole numbers only: x1.5 gives the items once, x2.5 twice. */
    public int multiplierItems(double multiplier) {
        return Math.max(1, (int) Math.floor(multiplier));
    }

    public double currencyMultiplier(double multiplier) {
        return multiplier > 1D ? multiplier : 1D;
    }

    /** Whether the multiplier changes what this set gives. */
    public boolean multiplies(RewardSet set, double multiplier) {
        boolean items = false;
        for (ItemStack item : set.items()) if (item != null && !item.getType().isAir()) items = true;
        return (items && multiplierItems(multiplier) > 1)
                || (!set.currencies().isEmpty() && currencyMultiplier(multiplier) > 1D);
    }

    /** Rewards of this player waiting in the collect menu that can be collected on this server. */
    public int collectableHere(Player player) {
        return collectable(player, -1).size();
    }

    /** Claimable entries usable here; {@code milestone} -1 = all of them. */
    private List<RewardEntry> collectable(Player player, int milestone) {
        List<RewardEntry> out = new ArrayList<>();
        PlayerData data = plugin.data().get(player.getUniqueId());
        if (data == null) return out;
        for (RewardEntry entry : data.claimableEntries()) {
            if (milestone != -1 && entry.milestone() != milestone) continue;
            if (usable(plugin.rewards().resolve(entry.key()))) out.add(entry);
        }
        return out;
    }

    public void sound(Player player, String key) {
        if (player == null || !cfg().getBoolean("sounds.enabled", true)) return;
        String sound = cfg().getString("sounds." + key, "");
        if (sound == null || sound.trim().isEmpty()) return;
        try {
            player.playSound(player.getLocation(), sound.trim().toLowerCase(Locale.ROOT), 1F, 1F);
        } catch (Exception ignored) {
        }
    }

    /** Rebuilds the menu this player has open, unless it is a layout being edited. */
    public void refreshMenu(UUID uuid) {
        Menu menu = Menu.openFor(Bukkit.getPlayer(uuid));
        if (menu == null || menu instanceof LayoutMenu && ((LayoutMenu) menu).editing()) return;
        menu.refresh();
    }

    // =========================================================================
    // Join and the minute timer
    // =========================================================================

    /** Records name, IP hash and first join, then hands out what waits for this player here. */
    public void join(Player player) {
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        String ip = ipHash(player);
        long first = player.getFirstPlayed() > 0 ? player.getFirstPlayed() : System.currentTimeMillis();
        plugin.data().run(ops -> {
            ops.touch(uuid, name, ip, first);
            return Boolean.TRUE;
        }, done -> {
            if (!player.isOnline()) return;
            handOut(player);
            int waiting = collectableHere(player);
            if (waiting > 0) plugin.lang().send(player, "reward.waiting", "%amount%", String.valueOf(waiting));
        });
    }

    /** Every minute: playtime of the online players, and pending referrals whose time has come. */
    public void minute() {
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (online.isEmpty()) return;
        List<UUID> ids = new ArrayList<>();
        for (Player player : online) ids.add(player.getUniqueId());
        plugin.data().run(ops -> {
            for (UUID uuid : ids) ops.addPlaytime(uuid, 60_000L);
            return Boolean.TRUE;
        }, done -> {
            // Remote storage does not read playtime back, so the cache is moved along here. On yaml
            // the cache is the storage and already has it.
            if (done == null || !plugin.data().remote()) return;
            for (UUID uuid : ids) {
                PlayerData data = plugin.data().get(uuid);
                if (data != null) data.playtime(data.playtime() + 60_000L);
            }
        });

        long wait = cfg().getInt("referral.verify-after-minutes", 0) * 60_000L;
        long now = System.currentTimeMillis();
        for (Player player : online) {
            PlayerData data = plugin.data().get(player.getUniqueId());
            if (data == null || !data.pendingInvite() || data.referredBy() == null) continue;
            if (now - data.referredAt() >= wait) verify(player, data);
        }
    }

    // =========================================================================
    // Referring
    // =========================================================================

    /** {@code /referrals <name>}: the player says who invited them. */
    public void refer(Player player, String name) {
        FileConfiguration config = cfg();
        UUID uuid = player.getUniqueId();
        if (!config.getBoolean("referral.enabled", true)) {
            plugin.lang().send(player, "referral.disabled");
            return;
        }
        if (!Perms.has(player, "use")) {
            plugin.lang().send(player, "general.no-permission");
            return;
        }
        PlayerData mine = plugin.data().get(uuid);
        if (mine != null && mine.referredBy() != null) {
            plugin.lang().send(player, "referral.already");
            return;
        }
        PlayerData target = find(name);
        if (target == null) {
            plugin.lang().send(player, "referral.unknown", "%player%", Text.safe(name));
            return;
        }
        if (target.uuid().equals(uuid)) {
            plugin.lang().send(player, "referral.self");
            return;
        }
        // Bypass skips the day window and the playtime, like InviteHint.canEnter.
        if (!Perms.has(player, "bypass")) {
            int days = config.getInt("referral.max-days-after-first-join", 0);
            long first = firstSeen(player, mine);
            if (days > 0 && first > 0 && System.currentTimeMillis() - first > days * 86_400_000L) {
                plugin.lang().send(player, "referral.too-late", "%days%", String.valueOf(days));
                return;
            }
            int need = config.getInt("referral.min-playtime-minutes", 0);
            int played = playtimeMinutes(player, mine);
            if (need > 0 && played < need) {
                plugin.lang().send(player, "referral.wait", "%minutes%", String.valueOf(Math.max(1, need - played)));
                return;
            }
        }
        String ip = ipHash(player);
        if (config.getBoolean("referral.block-same-ip", true) && ip != null && ip.equals(target.ipHash())) {
            plugin.lang().send(player, "referral.same-ip", "%player%", target.name());
            return;
        }
        boolean circular = config.getBoolean("referral.prevent-circular", true);
        if (circular && uuid.equals(target.referredBy())) {
            plugin.lang().send(player, "referral.circular", "%player%", target.name());
            return;
        }

        int minutes = config.getInt("referral.verify-after-minutes", 0);
        boolean pending = minutes > 0;
        // A referral that counts at once asks the API first; a pending one asks when it is verified.
        if (!pending && cancelled(player, target.uuid(), target.name())) return;

        Invite invite = new Invite(uuid, player.getName(), target.uuid(), target.name(), System.currentTimeMillis());
        plugin.data().run(ops -> {
            Outcome out = new Outcome();
            // Both storages return the inviter's own referrer here; on MySQL the two rows are locked too.
            if (circular && uuid.equals(ops.lockPair(uuid, invite.inviter))) {
                out.refused = "referral.circular";
            } else if (!ops.setReferrer(uuid, invite.inviter, invite.at, pending ? PlayerData.PENDING : PlayerData.VERIFIED)) {
                out.refused = "referral.already";
            } else if (!pending) {
                invite.count(ops, out);
            }
            return out;
        }, out -> {
            if (out == null) {
                plugin.lang().send(player, "general.database-error");
                return;
            }
            if (out.refused != null) {
                plugin.lang().send(player, out.refused, "%player%", invite.inviterName);
                return;
            }
            if (!pending) {
                counted(player, invite, out, false);
                return;
            }
            String[] ph = {"%player%", invite.name, "%inviter%", invite.inviterName, "%minutes%", String.valueOf(minutes)};
            plugin.lang().send(player, "referral.pending", ph);
            tell(invite.inviter, "referral.inviter-pending", ph);
            ReferralLog.log("REFERRAL", invite.inviterName + " invited " + invite.name + " (pending)");
            refreshMenu(uuid);
            refreshMenu(invite.inviter);
        });
    }

    /** The name as stored, or a player the server knows (online or played before); null otherwise. */
    private PlayerData find(String name) {
        if (!Text.validName(name)) return null;
        PlayerData data = plugin.data().byName(name);
        if (data != null) return data;
        OfflinePlayer player = Bukkit.getPlayerExact(name);
        if (player == null) player = Compat.knownPlayer(name);
        if (player == null || !player.isOnline() && !player.hasPlayedBefore()) return null;
        return plugin.data().getOrCreate(player.getUniqueId(), player.getName());
    }

    /** Fires the cancellable {@link ReferralEvent}; tells the player when a listener refused it. */
    private boolean cancelled(Player player, UUID inviter, String inviterName) {
        ReferralEvent event = new ReferralEvent(player, inviter, inviterName);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) plugin.lang().send(player, "referral.blocked", "%inviter%", inviterName);
        return event.isCancelled();
    }

    /** A pending referral whose time has come: counted now, or dropped when the API refuses it. */
    private void verify(Player player, PlayerData data) {
        UUID uuid = player.getUniqueId();
        PlayerData inviter = plugin.data().get(data.referredBy());
        String inviterName = inviter == null ? "-" : inviter.name();
        if (cancelled(player, data.referredBy(), inviterName)) {
            plugin.data().run(ops -> {
                ops.clearReferrer(uuid);
                return Boolean.TRUE;
            }, done -> refreshMenu(uuid));
            return;
        }
        // The invite time, not now, decides the event bonus: invites made during an event keep it.
        Invite invite = new Invite(uuid, player.getName(), data.referredBy(), inviterName, data.referredAt());
        plugin.data().run(ops -> {
            Outcome out = new Outcome();
            // false when another minute or server verified it already
            if (ops.verify(uuid)) invite.count(ops, out);
            return out;
        }, out -> {
            if (out != null && out.invites >= 0) counted(player, invite, out, true);
        });
    }

    /** After an invite counted: the API event, messages, broadcast, log, rewards and menus. */
    private void counted(Player player, Invite invite, Outcome out, boolean verified) {
        Bukkit.getPluginManager().callEvent(new ReferralCompleteEvent(invite.player, invite.name,
                invite.inviter, invite.inviterName, out.invites));
        String[] ph = {"%player%", invite.name, "%inviter%", invite.inviterName, "%invites%", String.valueOf(out.invites)};
        plugin.lang().send(player, verified ? "referral.verified" : "referral.success", ph);
        sound(player, "referral");
        tell(invite.inviter, "referral.inviter", ph);
        sound(Bukkit.getPlayer(invite.inviter), "referral");
        if (cfg().getBoolean("referral.broadcast", true)) {
            broadcast("referral.broadcast", ph);
            plugin.data().publish("message", null, message("referral.broadcast", ph));
        }
        ReferralLog.log("REFERRAL", invite.inviterName + " invited " + invite.name + (verified ? " (verified)" : ""));
        granted(out);
        refreshMenu(invite.player);
        refreshMenu(invite.inviter);
    }

    /** A message to one player: here when online, otherwise to the server they may be on. */
    private void tell(UUID to, String key, String... ph) {
        Player player = Bukkit.getPlayer(to);
        if (player != null) plugin.lang().send(player, key, ph);
        else plugin.data().publish("message", to, message(key, ph));
    }

    private void broadcast(String key, String... ph) {
        for (Player player : Bukkit.getOnlinePlayers()) plugin.lang().send(player, key, ph);
        plugin.lang().send(Bukkit.getConsoleSender(), key, ph);
    }

    /** A network message: the lang key and the placeholder pairs, one per line. */
    private static String message(String key, String... ph) {
        return key + "\n" + String.join("\n", ph);
    }

    // =========================================================================
    // Granting
    // =========================================================================

    /** What a grant transaction did. Filled on the storage thread, read on the main thread. */
    private static final class Outcome {
        /** The inviter's invites after this one; -1 when nothing was counted. */
        int invites = -1;
        /** Lang key when the storage refused the referral. */
        String refused;
        /** The entries created, with their owners at the same index. */
        final List<UUID> owners = new ArrayList<>();
        final List<RewardEntry> made = new ArrayList<>();
    }

    /** A reward set to grant, worked out on the main thread (config, events and online players). */
    private static final class Grant {
        final String id;
        final RewardEntry.State state;
        final String bonus;
        final int amount;
        final boolean repeat;

        Grant(String id, RewardEntry.State state, String bonus, int amount, boolean repeat) {
            this.id = id;
            this.state = state;
            this.bonus = bonus;
            this.amount = amount;
            this.repeat = repeat;
        }
    }

    private Grant grant(RewardSet set, UUID owner, String bonusKey, long at) {
        RewardEntry.State state;
        if (inMenu(set)) state = RewardEntry.State.CLAIMABLE;
        // Automatic rewards for a player who is not here wait for their join; with offline-queue off
        // they are dropped. On a network the player may be online elsewhere, so they always wait.
        else if (Bukkit.getPlayer(owner) != null || plugin.data().network()
                || cfg().getBoolean("rewards.offline-queue", true)) state = RewardEntry.State.PENDING;
        else state = RewardEntry.State.DELIVERED;
        String bonus = plugin.events() == null ? "" : plugin.events().bonus(bonusKey, at);
        return set instanceof Milestone
                ? new Grant(set.id(), state, bonus, ((Milestone) set).amount(), ((Milestone) set).repeat())
                : new Grant(set.id(), state, bonus, 0, false);
    }

    private List<Grant> milestoneGrants(UUID owner, long at) {
        List<Grant> out = new ArrayList<>();
        if (!cfg().getBoolean("milestones.enabled", true)) return out;
        for (Milestone m : plugin.rewards().milestoneList()) out.add(grant(m, owner, "milestones", at));
        return out;
    }

    /** One invite being counted, with the rewards it grants. */
    private final class Invite {
        final UUID player;
        final String name;
        final UUID inviter;
        final String inviterName;
        final long at;
        final Grant forInviter;
        final Grant forInvited;
        final List<Grant> milestones;

        Invite(UUID player, String name, UUID inviter, String inviterName, long at) {
            this.player = player;
            this.name = name;
            this.inviter = inviter;
            this.inviterName = inviterName;
            this.at = at;
            this.forInviter = grant(plugin.rewards().inviter(), inviter, "inviter", at);
            this.forInvited = grant(plugin.rewards().invited(), player, "invited", at);
            this.milestones = milestoneGrants(inviter, at);
        }

        /** Storage side (any thread): counts the invite and creates its reward entries. */
        void count(Ops ops, Outcome out) {
            out.invites = ops.addInvites(inviter, 1);
            add(ops, out, inviter, "referral:inviter:" + player, forInviter, inviterName, name);
            add(ops, out, player, "referral:invited", forInvited, inviterName, name);
            reached(ops, out, inviter, out.invites - 1, out.invites, milestones, inviterName, name);
        }
    }

    /**
     * Milestones reached going from {@code before} to {@code after} invites: a one-time milestone at or
     * below the count that was not granted yet, and each multiple of a repeating one that was crossed.
     */
    private static void reached(Ops ops, Outcome out, UUID owner, int before, int after, List<Grant> milestones,
                                String inviter, String invited) {
        for (Grant grant : milestones) {
            if (!grant.repeat) {
                if (grant.amount <= after) add(ops, out, owner, grant.id, grant, inviter, invited);
                continue;
            }
            for (int count = (Math.max(0, before) / grant.amount + 1) * grant.amount; count <= after; count += grant.amount) {
                add(ops, out, owner, grant.id + ":" + count, grant, inviter, invited);
            }
        }
    }

    /** Creates one entry; nothing when the uniq is taken already. */
    private static void add(Ops ops, Outcome out, UUID owner, String uniq, Grant grant, String inviter, String invited) {
        RewardEntry entry = ops.addReward(owner, uniq, grant.id + "|" + inviter + "|" + invited + grant.bonus, grant.state);
        if (entry == null) return;
        out.owners.add(owner);
        out.made.add(entry);
    }

    /** After entries were created: tells about new collectable ones and hands out automatic ones here. */
    private void granted(Outcome out) {
        for (int i = 0; i < out.made.size(); i++) {
            RewardEntry entry = out.made.get(i);
            Player owner = Bukkit.getPlayer(out.owners.get(i));
            if (owner != null && entry.state() == RewardEntry.State.CLAIMABLE
                    && usable(plugin.rewards().resolve(entry.key()))) {
                plugin.lang().send(owner, "reward.collect", "%reward%", rewardName(entry));
            }
        }
        for (UUID uuid : new LinkedHashSet<>(out.owners)) {
            Player owner = Bukkit.getPlayer(uuid);
            if (owner != null) handOut(owner);
            refreshMenu(uuid);
        }
    }

    /** Admin {@code add}: the invites, plus the milestones the new count reaches. */
    public void addInvites(PlayerData data, int amount, IntConsumer done) {
        UUID uuid = data.uuid();
        String name = data.name();
        List<Grant> milestones = milestoneGrants(uuid, System.currentTimeMillis());
        plugin.data().run(ops -> {
            Outcome out = new Outcome();
            out.invites = ops.addInvites(uuid, amount);
            reached(ops, out, uuid, out.invites - amount, out.invites, milestones, name, "-");
            return out;
        }, out -> {
            if (out != null) granted(out);
            done.accept(out == null ? -1 : out.invites);
        });
    }

    /**
     * A set was switched back on: what it granted while off waits as entries, so the players online
     * here get theirs now; everyone else at their next join.
     */
    public void rewardTurnedOn(RewardSet set) {
        if (!set.enabled()) return;
        String id = set.id();
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.data().get(player.getUniqueId());
            if (data == null) continue;
            for (RewardEntry entry : data.rewards()) {
                if (!entry.key().equals(id) || entry.state() != RewardEntry.State.PENDING
                        && entry.state() != RewardEntry.State.CLAIMABLE) continue;
                handOut(player);
                refreshMenu(player.getUniqueId());
                break;
            }
        }
    }

    // =========================================================================
    // Network
    // =========================================================================

    /** Another server changed this player: their menu follows, and rewards made there reach them here. */
    public void remoteChange(UUID uuid) {
        refreshMenu(uuid);
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) handOut(player);
    }

    public void remoteEvent(String type, UUID target, String data) {
        if ("event".equals(type)) {
            if (plugin.events() != null) plugin.events().remote(data);
            return;
        }
        if (!"message".equals(type) || data == null) return;
        String[] part = data.split("\n", -1);
        String[] ph = new String[part.length - 1];
        System.arraycopy(part, 1, ph, 0, ph.length);
        if (target == null) {
            broadcast(part[0], ph);
            return;
        }
        Player player = Bukkit.getPlayer(target);
        if (player != null) plugin.lang().send(player, part[0], ph);
    }

    // =========================================================================
    // Collecting and handing out
    // =========================================================================

    /** {@code /referrals claim <n>} and a milestone click: every collectable entry of that milestone. */
    public boolean claim(Player player, int milestone, Runnable then) {
        // -1 is what the command passes for text that is not a number
        if (milestone <= 0) return false;
        List<RewardEntry> due = collectable(player, milestone);
        if (due.isEmpty()) {
            // Claimable, but on other servers only: say where instead of "nothing".
            PlayerData data = plugin.data().get(player.getUniqueId());
            if (data == null) return false;
            for (RewardEntry entry : data.claimableEntries()) {
                RewardSet set = plugin.rewards().resolve(entry.key());
                if (entry.milestone() != milestone || set == null || !set.enabled()) continue;
                plugin.lang().send(player, "collect.other-server", "%servers%", serversText(set));
                sound(player, "error");
                return true;
            }
            return false;
        }
        deliver(player, due, then, true);
        return true;
    }

    public int claimAll(Player player) {
        return claimAll(player, null);
    }

    /** Everything collectable here; returns how many handouts were started. */
    public int claimAll(Player player, Runnable then) {
        List<RewardEntry> due = collectable(player, -1);
        if (!due.isEmpty()) deliver(player, due, then, true);
        return due.size();
    }

    /** One entry from the collect menu (already checked to be allowed here). */
    public void collectEntry(Player player, RewardEntry entry, Runnable then) {
        deliver(player, Collections.singletonList(entry), then, true);
    }

    /** Hands out the automatic rewards waiting for this player on this server. */
    private void handOut(Player player) {
        PlayerData data = plugin.data().get(player.getUniqueId());
        if (data == null) return;
        List<RewardEntry> due = new ArrayList<>();
        for (RewardEntry entry : data.pending()) {
            if (legacy(entry) || usable(plugin.rewards().resolve(entry.key()))) due.add(entry);
        }
        if (!due.isEmpty()) deliver(player, due, null, false);
    }

    /** A command left in the pending list of the first data version. */
    private static boolean legacy(RewardEntry entry) {
        return entry.uniq().startsWith("old-pending:");
    }

    /**
     * The DELIVERING protocol: each entry moves from its state to DELIVERING under this server's name,
     * is given in the callback on the main thread, then finished as DELIVERED. An entry that is taken
     * already (another click, another server) fails the move and is skipped.
     */
    private void deliver(Player player, List<RewardEntry> given, Runnable then, boolean asked) {
        UUID uuid = player.getUniqueId();
        String server = plugin.data().server();
        // Only waiting entries: a menu may still show one that is handed out already.
        List<RewardEntry> entries = new ArrayList<>();
        for (RewardEntry entry : given) {
            if (entry.state() == RewardEntry.State.PENDING || entry.state() == RewardEntry.State.CLAIMABLE) entries.add(entry);
        }
        int size = entries.size();
        long[] ids = new long[size];
        RewardEntry.State[] was = new RewardEntry.State[size];
        for (int i = 0; i < size; i++) {
            // Read before the move: on yaml the entry is the stored object and changes with it.
            ids[i] = entries.get(i).id();
            was[i] = entries.get(i).state();
            plugin.data().taken(uuid, ids[i], was[i]);
        }
        plugin.data().run(ops -> {
            boolean[] moved = new boolean[size];
            for (int i = 0; i < size; i++) moved[i] = ops.moveReward(uuid, ids[i], was[i], RewardEntry.State.DELIVERING, server);
            return moved;
        }, moved -> {
            for (int i = 0; i < size; i++) {
                plugin.data().handed(ids[i]);
                if (moved == null || !moved[i]) continue;
                long id = ids[i];
                RewardEntry.State to = player.isOnline() ? give(player, entries.get(i), was[i]) : was[i];
                plugin.data().finish(ops -> ops.moveReward(uuid, id, RewardEntry.State.DELIVERING, to, server), null);
            }
            if (moved == null && asked) plugin.lang().send(player, "general.database-error");
            if (then != null) then.run();
            else refreshMenu(uuid);
        });
    }

    /** Gives one entry; returns the state it ends in (DELIVERED, or back when it could not be given). */
    private RewardEntry.State give(Player player, RewardEntry entry, RewardEntry.State was) {
        if (legacy(entry)) {
            command(player, entry.reward(), "%player%", player.getName());
            return RewardEntry.State.DELIVERED;
        }
        RewardSet set = plugin.rewards().resolve(entry.key());
        if (set == null || !set.enabled()) return was;

        // reward = <key>|<inviter>|<invited>[|x<multiplier>]
        String[] part = entry.reward().split("\\|", -1);
        double multiplier = ReferralEvents.parse(part.length > 3 ? part[3] : null);
        PlayerData data = plugin.data().get(player.getUniqueId());
        String[] ph = {
                "%player%", player.getName(),
                "%uuid%", player.getUniqueId().toString(),
                "%invites%", String.valueOf(data == null ? 0 : data.invites()),
                "%milestone%", set instanceof Milestone ? String.valueOf(((Milestone) set).amount()) : "",
                "%inviter%", part.length > 1 ? part[1] : "-",
                "%invited%", part.length > 2 ? part[2] : "-"
        };

        int times = multiplierItems(multiplier);
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack item : set.items()) {
            if (item == null || item.getType().isAir()) continue;
            ItemStack copy = item.clone();
            copy.setAmount(item.getAmount() * times);
            items.add(copy);
        }
        boolean drop = cfg().getBoolean("rewards.drop-if-full", true);
        if (!drop && !fits(player, items)) {
            // Nothing is given: the reward waits in the collect menu until there is room.
            plugin.lang().send(player, "reward.inventory-full", "%reward%", rewardName(entry));
            sound(player, "error");
            return RewardEntry.State.CLAIMABLE;
        }
        for (ItemStack item : items) {
            for (ItemStack leftover : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
        double factor = currencyMultiplier(multiplier);
        for (Map.Entry<String, Double> currency : set.currencies().entrySet()) {
            plugin.currencies().give(player, currency.getKey(), currency.getValue() * factor);
        }
        for (String line : set.commands()) command(player, line, ph);
        plugin.lang().sendRaw(player, set.messages(), ph);
        String prefix = plugin.lang().prefix();
        for (String line : set.broadcast()) {
            if (line == null || line.isEmpty()) continue;
            Platform.broadcast(Text.parse(Text.replace(line.replace("%prefix%", prefix).replace("{prefix}", prefix), ph), player));
        }
        if (set.display().any()) ScreenEffects.show(plugin, player, set.display(), ph);
        sound(player, "reward");
        return RewardEntry.State.DELIVERED;
    }

    /** A reward command: from the console, or as the player with {@code [player]}. */
    private static void command(Player player, String line, String... ph) {
        if (line == null || line.trim().isEmpty()) return;
        String command = line.trim();
        boolean asPlayer = command.startsWith("[player]");
        if (asPlayer) command = command.substring("[player]".length()).trim();
        else if (command.startsWith("[console]")) command = command.substring("[console]".length()).trim();
        command = Text.papi(player, Text.replace(command, ph));
        if (command.startsWith("/")) command = command.substring(1);
        if (command.isEmpty()) return;
        if (asPlayer) player.performCommand(command);
        else Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    /** Whether all the items fit in the player's inventory, tried on a copy. */
    private static boolean fits(Player player, List<ItemStack> items) {
        if (items.isEmpty()) return true;
        ItemStack[] contents = player.getInventory().getStorageContents();
        Inventory test = Bukkit.createInventory(null, (contents.length + 8) / 9 * 9);
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) test.setItem(i, contents[i].clone());
        for (ItemStack item : items) if (!test.addItem(item.clone()).isEmpty()) return false;
        return true;
    }

    /** SHA-256 of the player's IP address, in hex; null when unknown. */
    private static String ipHash(Player player) {
        InetSocketAddress address = player.getAddress();
        if (address == null || address.getAddress() == null) return null;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(address.getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
