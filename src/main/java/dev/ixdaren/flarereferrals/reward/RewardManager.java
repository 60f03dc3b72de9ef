/*
 * Owns rewards.yml: the inviter and invited reward sets plus the milestones, sorted by invite
 * count. load copies the bundled file if it is missing, syncs its header, parses it and rebuilds
 * the milestones. Every change made through create, delete or changeAmount calls save right away,
 * and save rebuilds the whole file from memory. resolve turns a reward id back into the live
 * object.
 */
package dev.ixdaren.flarereferrals.reward;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.util.Headers;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.SafeYaml;
import dev.ixdaren.flarereferrals.util.TextUpdates;
import dev.ixdaren.flarereferrals.util.YamlKeeper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and saves rewards.yml: invited, inviter and one block per milestone. Reloadable with /referrals reload.
 */
public final class RewardManager {

	private final FlareReferrals plugin;
	private final File file;

	private final RewardSet inviter = new RewardSet("referral:inviter");
	private final RewardSet invited = new RewardSet("referral:invited");
	/**
	 * Keyed by amount and sorted ascending, so saving and both listing methods go from the
	 * smallest count upwards.
	 */
	private final TreeMap<Integer, Milestone> milestones = new TreeMap<>();

	public RewardManager(FlareReferrals plugin) {
		this.plugin = plugin;
		this.file = new File(plugin.getDataFolder(), "rewards.yml");
	}

	public void load() {
		if (!this.file.exists()) {
			this.plugin.saveResource("rewards.yml", false);
		}
		Headers.sync(this.plugin, this.file, "rewards.yml");
		final YamlConfiguration config = SafeYaml.load(this.plugin, this.file, "rewards.yml");
		// If the file fails to parse, the previously loaded rewards stay in memory unchanged.
		if (config == null) {
			return;
		}
		// When the text migration changed anything, the file is saved at the end of load so the
		// change is kept.
		final boolean migrated = TextUpdates.renameCommand(config);
		this.inviter.load(config.getConfigurationSection("referral.inviter"));
		this.invited.load(config.getConfigurationSection("referral.invited"));
		this.milestones.clear();
		final ConfigurationSection list = config.getConfigurationSection("milestones");
		if (list != null) {
			for (String key : list.getKeys(false)) {
				final int amount;
				try {
					amount = Integer.parseInt(key);
				} catch (NumberFormatException ex) {
					this.plugin.getLogger().warning("Milestone '" + key + "' is not a number, skipped.");
					continue;
				}
				// Zero and negative counts are dropped without a warning, unlike keys that are not
				// numbers.
				if (amount <= 0) {
					continue;
				}
				final Milestone milestone = new Milestone(amount);
				milestone.load(list.getConfigurationSection(key));
				this.milestones.put(amount, milestone);
			}
		}
		// Saving happens only after the milestones are rebuilt, since save writes whatever is in
		// memory.
		if (migrated) {
			save();
		}
	}

	public void save() {
		// Refuses to write over a file that failed to parse, so the user's hand edits are not
		// lost.
		if (SafeYaml.broken("rewards.yml")) {
			this.plugin.getLogger().warning("rewards.yml was not saved because it has a mistake: fix it and use /referrals reload.");
			return;
		}
		final YamlConfiguration config = new YamlConfiguration();
		this.inviter.save(config.createSection("referral.inviter"));
		this.invited.save(config.createSection("referral.invited"));
		final ConfigurationSection list = config.createSection("milestones");
		for (Milestone milestone : this.milestones.values()) {
			milestone.save(list.createSection(String.valueOf(milestone.amount())));
		}
		// Nothing more to write when YamlKeeper already handled the file.
		if (YamlKeeper.keep(this.file, config)) {
			return;
		}
		try {
			J8.write(this.file.toPath(), Headers.of(this.plugin, "rewards.yml") + comments(config.saveToString()), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			this.plugin.getLogger().severe("Could not save rewards.yml: " + ex.getMessage());
		}
	}

	/** Adds comments explaining who each of the two referral sections goes to. */
	private static String comments(String content) {
		// The multiline anchors match only keys with exactly two spaces of indentation, which are
		// the two children of referral in the saved text.
		return content
				.replaceFirst("(?m)^  inviter:$", "  # Owner of the referral code (the player written in /referrals <player>)\n  inviter:")
				.replaceFirst("(?m)^  invited:$", "  # Player who used /referrals <player>\n  invited:");
	}

	public RewardSet inviter() {
		return this.inviter;
	}

	public RewardSet invited() {
		return this.invited;
	}

	public Collection<Milestone> milestones() {
		// Live view of the map; a copy is needed when milestones are added or removed while
		// iterating.
		return this.milestones.values();
	}

	public List<Milestone> milestoneList() {
		return new ArrayList<>(this.milestones.values());
	}

	public Milestone milestone(int amount) {
		return this.milestones.get(amount);
	}

	/**
	 * An existing milestone is returned without saving; only a newly created one, with default
	 * values, is written to disk.
	 */
	public Milestone create(int amount) {
		final Milestone existing = this.milestones.get(amount);
		if (existing != null) {
			return existing;
		}
		final Milestone milestone = new Milestone(amount);
		milestone.load(null);
		this.milestones.put(amount, milestone);
		save();
		return milestone;
	}

	public void delete(int amount) {
		// Saves even when no milestone had that amount.
		this.milestones.remove(amount);
		save();
	}

	/**
	 * Changes the amount a milestone is for. False if the amount is not positive or there is already a milestone
	 * with that number.
	 */
	public boolean changeAmount(Milestone milestone, int amount) {
		if (amount <= 0 || this.milestones.containsKey(amount)) {
			return false;
		}
		// The old key must be removed before the amount changes, because the map key and id() both
		// follow the amount. Afterwards "milestone:5" no longer resolves, but the new id does.
		this.milestones.remove(milestone.amount());
		milestone.amount(amount);
		this.milestones.put(amount, milestone);
		save();
		return true;
	}

	/** The reward set from its id (see {@link RewardSet#id()}), or null when it does not exist. */
	public RewardSet resolve(String id) {
		if (id.equals("referral:inviter")) {
			return this.inviter;
		}
		if (id.equals("referral:invited")) {
			return this.invited;
		}
		if (id.startsWith("milestone:")) {
			try {
				// "milestone:10" looks up key 10; "milestone:ten" fails to parse and gives null,
				// as does a count with no milestone.
				return this.milestones.get(Integer.parseInt(id.substring("milestone:".length())));
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return null;
	}
}
