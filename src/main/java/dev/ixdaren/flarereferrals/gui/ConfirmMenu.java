/*
 * Three-row yes/no dialog. Accept runs the supplied callback, deny reopens the parent or closes
 * the inventory, and the middle paper repeats the question. Accepting does not close or navigate
 * by itself, so onYes decides what the viewer sees next.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * <p>
 * Generic yes/no confirmation dialog.
 * </p>
 */
public final class ConfirmMenu extends Menu {

    private final String question;
    private final Runnable onYes;
    private final Menu parent;

    public ConfirmMenu(FlareReferrals plugin, Player viewer,
                       String question, Runnable onYes, Menu parent) {
        super(plugin, viewer);
        this.question = question;
        this.onYes = onYes;
        this.parent = parent;
    }

    @Override
    protected Component title() {
        return lang().title("gui.confirm.title", viewer);
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        set(11, button(Material.LIME_CONCRETE, "gui.confirm.accept", "%question%", question), e -> onYes.run());
        set(13, button(Material.PAPER, "gui.confirm.info", "%question%", question));
        set(15, button(Material.RED_CONCRETE, "gui.confirm.deny"), e -> {
            // A null parent means the dialog was opened standalone, so deny just closes it.
            if (parent != null) parent.openLater();
            else viewer.closeInventory();
        });
        fillBorder();
        // After the border is filled, every slot still empty in the 27-slot grid gets the filler
        // item.
        for (int i = 0; i < rows() * 9; i++) {
            if (getInventory().getItem(i) == null) getInventory().setItem(i, filler());
        }
    }
}
