/*
 * Describes one milestone reward, keyed by a positive invite count, on top of the shared reward
 * fields. It adds a repeat flag, a display name and a menu icon, reads them after the base fields
 * and writes them before. id() is recomputed from the current amount, so changing the amount also
 * changes the id under which the milestone is found.
 */
package dev.ixdaren.flarereferrals.reward;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * One referral count milestone: everything in it is given when its amount of invites is reached.
 */
public final class Milestone extends RewardSet {

	private int amount;
	/** Whether the milestone repeats. */
	private boolean repeat;
	private String name;
	private ItemStack icon;

	/**
	 * The id passed to the base class uses the starting amount; the overriding id() uses whatever
	 * amount holds now.
	 */
	public Milestone(int amount) {
		// id() follows the amount, which amount(int) may change later.
		super("milestone:" + amount);
		this.amount = amount;
		this.name = "&#ff7a6b" + amount + " Invites";
		this.icon = new ItemStack(Material.CHEST);
	}

	@Override
	public void load(ConfigurationSection section) {
		super.load(section);
		if (section == null) {
			return;
		}
		this.repeat = section.getBoolean("repeat", false);
		this.name = section.getString("name", this.name);
		// The icon may be a full serialized item or a material name. An unknown name or a non-item
		// material keeps the previous icon, the chest by default.
		final Object raw = section.get("icon");
		if (raw instanceof ItemStack) {
			this.icon = (ItemStack) raw;
		} else if (raw instanceof String) {
			final Material material = Material.matchMaterial((String) raw);
			if (material != null && material.isItem()) {
				this.icon = new ItemStack(material);
			}
		}
	}

	@Override
	public void save(ConfigurationSection section) {
		section.set("repeat", this.repeat);
		section.set("name", this.name);
		// An icon equal to a bare stack of its type, without meta, is saved as just the material
		// name; anything with meta is saved whole.
		final ItemStack plain = new ItemStack(this.icon.getType());
		section.set("icon", this.icon.isSimilar(plain) ? this.icon.getType().name() : this.icon);
		super.save(section);
	}

	@Override
	public String id() {
		return "milestone:" + this.amount;
	}

	public int amount() {
		return this.amount;
	}

	public void amount(int amount) {
		this.amount = amount;
	}

	public boolean repeat() {
		return this.repeat;
	}

	public void repeat(boolean repeat) {
		this.repeat = repeat;
	}

	public String name() {
		return this.name;
	}

	public void name(String name) {
		this.name = name;
	}

	public ItemStack icon() {
		// Returns a copy, so callers cannot change the stored icon.
		return this.icon.clone();
	}

	public void icon(ItemStack icon) {
		// Copies and forces a stack size of 1, leaving the caller's item unchanged.
		final ItemStack clone = icon.clone();
		clone.setAmount(1);
		this.icon = clone;
	}
}
