/*
 * Immutable value for one configured currency: its id, how it pays out, and the name, text and
 * icon used to show it.
 */
package dev.ixdaren.flarereferrals.currency;

import org.bukkit.Material;

public final class Currency {

    /**
     * VAULT deposits through the economy provider, COMMAND runs a console command, and EXP and
     * EXP_LEVELS give points or levels with the amount cast to int.
     */
    public enum Type {VAULT, COMMAND, EXP, EXP_LEVELS}

    private final String id;
    private final Type type;
    /**
     * Only used by COMMAND; %player%, %uuid% and %amount% are replaced before dispatch.
     */
    private final String command;
    private final String name;
    /**
     * Template whose %amount% is replaced by the formatted amount.
     */
    private final String display;
    private final Material icon;

    public Currency(final String id, final Type type, final String command, final String name, final String display, final Material icon) {
        this.id = id;
        this.type = type;
        this.command = command;
        this.name = name;
        this.display = display;
        this.icon = icon;
    }

    public String id() {
        return id;
    }

    public Type type() {
        return type;
    }

    public String command() {
        return command;
    }

    public String name() {
        return name;
    }

    public String display() {
        return display;
    }

    public Material icon() {
        return icon;
    }

}
