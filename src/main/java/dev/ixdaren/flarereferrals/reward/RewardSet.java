package dev.ixdaren.flarereferrals.reward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * Everything that a reward hands out: items, currencies and commands. The same block serves the two referral
 * sides and the milestones.
 */
public class RewardSet {

	/** `referral:inviter`, `referral:invited` or `milestone:<amount>`. */
	private final String id;

	/** Switch for the whole set; the rest stays saved either way. */
	private boolean enabled = true;
	private final List<ItemStack> items = new ArrayList<>();
	/** Amount per currency id (keys in lower case). */
	private final Map<String, Double> currencies = new LinkedHashMap<>();
	private final List<String> commands = new ArrayList<>();
	/** Message to the recipient. Empty when none. */
	private final List<String> messages = new ArrayList<>();
	/** Broadcast to the whole server. Empty when none. */
	private final List<String> broadcast = new ArrayList<>();
	/** How it is shown (see {@link Display}). */
	private Display display = new Display();
	/** The servers where this reward is given out; `all` (the default) means every server. */
	private final List<String> servers = new ArrayList<>(Collections.singletonList("all"));
	/** How the reward reaches the player: `default`, `menu` or `auto`. */
	private String delivery = "default";

	public RewardSet(String id) {
		this.id = id;
	}

	public void load(ConfigurationSection section) {
		// Lists and display are reset before the null check, so load(null) empties them while
		// enabled, servers and delivery keep their values.
		this.items.clear();
		this.currencies.clear();
		this.commands.clear();
		this.messages.clear();
		this.broadcast.clear();
		this.display = new Display();
		if (section == null) {
			return;
		}
		this.enabled = section.getBoolean("enabled", true);
		// Items may come stored the readable way ("DIAMOND:3") or as a full item when they carry
		// enchantments/meta; getList already returns both, already deserialized.
		final List<?> rawItems = section.getList("items");
		if (rawItems != null) {
			for (Object raw : rawItems) {
				if (raw instanceof ItemStack) {
					this.items.add((ItemStack) raw);
				} else if (raw instanceof String) {
					final ItemStack item = parseShort((String) raw);
					if (item != null) {
						this.items.add(item);
					}
				}
			}
		}
		final ConfigurationSection currencies = section.getConfigurationSection("currencies");
		if (currencies != null) {
			for (String key : currencies.getKeys(false)) {
				final double amount = currencies.getDouble(key);
				if (amount > 0D) {
					// Zero and negative amounts are dropped; keys differing only in case merge,
					// with the later one winning.
					this.currencies.put(key.toLowerCase(), amount);
				}
			}
		}
		this.commands.addAll(section.getStringList("commands"));
		this.messages.addAll(section.getStringList("messages"));
		this.broadcast.addAll(section.getStringList("broadcast"));
		this.display.load(section.getConfigurationSection("display"));
		final List<String> parsedServers = new ArrayList<>();
		// Servers may be written as a list or a single string; anything else counts as none and
		// becomes "all".
		if (section.isList("servers")) {
			parsedServers.addAll(section.getStringList("servers"));
		} else if (section.isString("servers")) {
			parsedServers.add(section.getString("servers"));
		}
		servers(parsedServers);
		delivery(section.getString("delivery", "default"));
	}

	public void save(ConfigurationSection section) {
		section.set("enabled", this.enabled);
		final List<Object> items = new ArrayList<>();
		for (ItemStack item : this.items) {
			if (item == null) {
				continue;
			}
			// Items without meta stay readable ("DIAMOND:3"); those with meta are stored whole so
			// the meta is kept.
			items.add(item.hasItemMeta() ? item : item.getType().name() + ":" + item.getAmount());
		}
		section.set("items", items);
		section.set("currencies", null);
		final ConfigurationSection currencies = section.createSection("currencies");
		for (Map.Entry<String, Double> entry : this.currencies.entrySet()) {
			final double amount = entry.getValue();
			// Whole amounts are written as integers: 100.0 saves as 100, and 2.5 stays 2.5.
			if (amount == Math.rint(amount)) {
				currencies.set(entry.getKey(), (long) amount);
			} else {
				currencies.set(entry.getKey(), amount);
			}
		}
		section.set("commands", new ArrayList<>(this.commands));
		section.set("messages", new ArrayList<>(this.messages));
		section.set("broadcast", new ArrayList<>(this.broadcast));
		this.display.save(section.createSection("display"));
		// Servers and delivery are written only when they differ from the defaults; load()
		// restores those defaults when the keys are absent.
		if (!allServers()) {
			section.set("servers", new ArrayList<>(this.servers));
		}
		if (!this.delivery.equals("default")) {
			section.set("delivery", this.delivery);
		}
	}

	/** Short form for the items with nothing else than a name: "DIAMOND:3". */
	private static ItemStack parseShort(String token) {
		// "DIAMOND:3" gives 3 diamonds; "DIAMOND", "DIAMOND:x" and "DIAMOND:0" give 1; text after
		// a second colon is ignored.
		final String[] parts = token.trim().split(":");
		final Material material = Material.matchMaterial(parts[0]);
		if (material == null || !material.isItem()) {
			return null;
		}
		int amount = 1;
		if (parts.length > 1) {
			try {
				amount = Math.max(1, Integer.parseInt(parts[1].trim()));
			} catch (NumberFormatException ignored) {
			}
		}
		return new ItemStack(material, amount);
	}

	/** True when the set has no items, currencies or commands. */
	public boolean isEmpty() {
		// Messages, broadcast and display do not count, so a set with only a message is still
		// empty.
		return this.items.isEmpty() && this.currencies.isEmpty() && this.commands.isEmpty();
	}

	public String id() {
		return this.id;
	}

	public boolean enabled() {
		return this.enabled;
	}

	public void enabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<ItemStack> items() {
		// The live list: edits change the set directly.
		return this.items;
	}

	public Map<String, Double> currencies() {
		return this.currencies;
	}

	public List<String> commands() {
		return this.commands;
	}

	public List<String> messages() {
		return this.messages;
	}

	public List<String> broadcast() {
		return this.broadcast;
	}

	public Display display() {
		return this.display;
	}

	public List<String> servers() {
		return this.servers;
	}

	public String delivery() {
		return this.delivery;
	}

	public void delivery(String delivery) {
		final String value = delivery == null ? "default" : delivery.trim().toLowerCase(Locale.ROOT);
		// " MENU " becomes "menu"; anything other than menu or auto becomes "default".
		this.delivery = value.equals("menu") || value.equals("auto") ? value : "default";
	}

	public boolean allServers() {
		return this.servers.contains("all");
	}

	/**
	 * Entries are trimmed, lower-cased and de-duplicated, and blank or null ones are skipped: ["
	 * Lobby", "lobby", ""] gives ["lobby"].
	 */
	public void servers(List<String> servers) {
		this.servers.clear();
		for (String server : servers) {
			if (server == null) {
				continue;
			}
			final String lower = server.trim().toLowerCase(Locale.ROOT);
			if (!lower.isEmpty() && !this.servers.contains(lower)) {
				this.servers.add(lower);
			}
		}
		// "all" anywhere, or nothing left, collapses the list to just ["all"].
		if (this.servers.isEmpty() || this.servers.contains("all")) {
			this.servers.clear();
			this.servers.add("all");
		}
	}
}
