/*
 * Holds how one reward set is presented: a title with subtitle and timings, an action bar line and
 * a boss bar with color, style and duration. load and save move the fields to and from a
 * configuration section. The setters and load clamp numbers and check color and style against the
 * two allowed lists, so the fields stay within range whichever way they were set. next steps
 * through those lists.
 */
package dev.ixdaren.flarereferrals.reward;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Title, action bar and boss bar of one reward set. Any of them can be empty, in that case it is not shown.
 */
public final class Display {

	/**
	 * Canonical upper-case names; valid and next compare against these exact strings.
	 */
	public static final String[] BOSSBAR_COLORS  = {"PINK", "BLUE", "RED", "GREEN", "YELLOW", "PURPLE", "WHITE"};
	public static final String[] BOSSBAR_STYLES  = {"PROGRESS", "NOTCHED_6", "NOTCHED_10", "NOTCHED_12", "NOTCHED_20"};

	private String title = "", subtitle = "";
	private int fadeIn = 10, stay = 60, fadeOut = 20;
	private String actionbar = "";
	private String bossbar = "";
	private String bossbarColor = "PINK", bossbarStyle = "PROGRESS";
	/** How many seconds the boss bar is shown, from 1 to 60. */
	private int bossbarSeconds = 5;

	/**
	 * A null section, or a missing title or bossbar subsection, leaves the current values
	 * untouched rather than resetting them.
	 */
	public void load(ConfigurationSection section) {
		if (section == null) {
			return;
		}
		ConfigurationSection title = section.getConfigurationSection("title");
		if (title != null) {
			this.title = title.getString("title", "");
			this.subtitle = title.getString("subtitle", "");
			// Fades may be 0, but stay is at least 1; a configured stay of 0 or -5 becomes 1.
			this.fadeIn = Math.max(0, title.getInt("fade-in", 10));
			this.stay = Math.max(1, title.getInt("stay", 60));
			this.fadeOut = Math.max(0, title.getInt("fade-out", 20));
		}
		this.actionbar = section.getString("actionbar", "");
		final ConfigurationSection bar = section.getConfigurationSection("bossbar");
		if (bar != null) {
			this.bossbar = bar.getString("text", "");
			this.bossbarColor = valid(bar.getString("color", "PINK"), BOSSBAR_COLORS, "PINK");
			this.bossbarStyle = valid(bar.getString("style", "PROGRESS"), BOSSBAR_STYLES, "PROGRESS");
			// Clamped to 1..60: 90 becomes 60, 0 becomes 1.
			this.bossbarSeconds = Math.max(1, Math.min(60, bar.getInt("seconds", 5)));
		}
	}

	/**
	 * Every key is written even when its text is empty, so the saved file always shows the full
	 * structure.
	 */
	public void save(ConfigurationSection section) {
		section.set("title.title", this.title);
		section.set("title.subtitle", this.subtitle);
		section.set("title.fade-in", this.fadeIn);
		section.set("title.stay", this.stay);
		section.set("title.fade-out", this.fadeOut);
		section.set("actionbar", this.actionbar);
		section.set("bossbar.text", this.bossbar);
		section.set("bossbar.color", this.bossbarColor);
		section.set("bossbar.style", this.bossbarStyle);
		section.set("bossbar.seconds", this.bossbarSeconds);
	}

	/**
	 * Matching ignores case and returns the list's own spelling: "blue" gives "BLUE", while
	 * "orange" or null gives the fallback.
	 */
	private static String valid(String value, String[] allowed, String fallback) {
		if (value == null) {
			return fallback;
		}
		final String upper = value.toUpperCase(Locale.ROOT);
		for (String a : allowed) {
			if (a.equals(upper)) {
				return a;
			}
		}
		return fallback;
	}

	/** Next value of the list, wrapping (forwards when `backwards` is false). */
	public static String next(String current, String[] values, boolean backwards) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(current)) {
				// With the 7 colors, "PINK" backwards gives (0 - 1 + 7) % 7 = 6, "WHITE"; "WHITE"
				// forwards wraps to index 0.
				return values[backwards ? (i - 1 + values.length) % values.length : (i + 1) % values.length];
			}
		}
		// A value not in the list restarts at the first entry.
		return values[0];
	}

	public boolean hasTitle() {
		return !this.title.isEmpty() || !this.subtitle.isEmpty();
	}

	public boolean hasActionbar() {
		return !this.actionbar.isEmpty();
	}

	public boolean hasBossbar() {
		return !this.bossbar.isEmpty();
	}

	public boolean any() {
		return hasTitle() || hasActionbar() || hasBossbar();
	}

	public String title() {
		return this.title;
	}

	public void title(String title) {
		this.title = title == null ? "" : title;
	}

	public String subtitle() {
		return this.subtitle;
	}

	public void subtitle(String subtitle) {
		this.subtitle = subtitle == null ? "" : subtitle;
	}

	public int fadeIn() {
		return this.fadeIn;
	}

	public int stay() {
		return this.stay;
	}

	public int fadeOut() {
		return this.fadeOut;
	}

	/**
	 * Same bounds as load: fades at least 0, stay at least 1.
	 */
	public void times(int fadeIn, int stay, int fadeOut) {
		this.fadeIn = Math.max(0, fadeIn);
		this.stay = Math.max(1, stay);
		this.fadeOut = Math.max(0, fadeOut);
	}

	public String actionbar() {
		return this.actionbar;
	}

	public void actionbar(String actionbar) {
		this.actionbar = actionbar == null ? "" : actionbar;
	}

	public String bossbar() {
		return this.bossbar;
	}

	public void bossbar(String bossbar) {
		this.bossbar = bossbar == null ? "" : bossbar;
	}

	public String bossbarColor() {
		return this.bossbarColor;
	}

	public void bossbarColor(String bossbarColor) {
		this.bossbarColor = valid(bossbarColor, BOSSBAR_COLORS, "PINK");
	}

	public String bossbarStyle() {
		return this.bossbarStyle;
	}

	public void bossbarStyle(String bossbarStyle) {
		this.bossbarStyle = valid(bossbarStyle, BOSSBAR_STYLES, "PROGRESS");
	}

	public int bossbarSeconds() {
		return this.bossbarSeconds;
	}

	public void bossbarSeconds(int bossbarSeconds) {
		this.bossbarSeconds = Math.max(1, Math.min(60, bossbarSeconds));
	}
}
