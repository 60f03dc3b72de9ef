package dev.ixdaren.flarereferrals.layout;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.util.Compat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Commands that open a menu, registered at runtime in the command map from the
 * open-commands of each enabled menu. {@link #isMenuCommand(Command)} recognizes
 * them by their class.
 */
public final class MenuCommands {

    private final FlareReferrals plugin;
    private final List<OpenCommand> registered = new ArrayList<>();

    public MenuCommands(FlareReferrals plugin) {
        this.plugin = plugin;
    }

    /** Rereads open-commands and open-permission from every menu. */
    public void refresh() {
        CommandMap map = Compat.commandMap();
        // Command name -> {menu id, permission}; the first menu listing a name keeps it.
        Map<String, String[]> expected = new LinkedHashMap<>();
        for (String id : plugin.layouts().allIds()) {
            MenuLayout layout = plugin.layouts().get(id);
            if (!layout.enabled()) continue; // disabled menu: no shortcut either
            for (String raw : layout.openCommands()) {
                String name = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
                if (name.startsWith("/")) name = name.substring(1);
                // Names with spaces or a namespace colon cannot be registered as a single command
                // label, so they are skipped.
                if (name.isEmpty() || name.contains(" ") || name.contains(":")) continue;
                if (expected.containsKey(name)) {
                    plugin.getLogger().warning("/" + name + " is in the open-commands of two menus ("
                            + expected.get(name)[0] + " and " + id + "): it opens "
                            + expected.get(name)[0] + ".");
                    continue;
                }
                expected.put(name, new String[] { id, layout.openPermission() });
            }
        }

        // Commands no menu lists any more are removed from the command map before new ones are
        // added.
        registered.removeIf(oc -> {
            if (expected.containsKey(oc.getName().toLowerCase(Locale.ROOT))) return false;
            Compat.removeKnown(oc, "flarereferrals");
            return true;
        });

        for (Map.Entry<String, String[]> entry : expected.entrySet()) {
            String name = entry.getKey();
            OpenCommand existing = registered.stream()
                    .filter(oc -> oc.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
            // Reusing the registered instance means a command that only changes menu or permission
            // is not registered a second time.
            if (existing != null) {
                // Already registered: repoint it in place instead of registering it again.
                existing.point(entry.getValue()[0], entry.getValue()[1]);
                continue;
            }
            OpenCommand command = new OpenCommand(name, entry.getValue()[0], entry.getValue()[1]);
            // register returns false when the label was taken and only the flarereferrals:
            // prefixed form points here.
            boolean ours = map.register("flarereferrals", command);
            // Kept even when the plain label lost, so the prefixed form stays tracked and can be
            // removed later.
            registered.add(command);
            if (!ours) {
                plugin.getLogger().warning("/" + name + " (menus/" + entry.getValue()[0] + ".yml) is already"
                        + " used by another plugin: use /flarereferrals:" + name
                        + " or pick another name.");
            }
        }

        // Push the command changes to the clients on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Compat.syncCommands();
            for (Player player : Bukkit.getOnlinePlayers()) player.updateCommands();
        });
    }

    /** id of the menu that the command opens. */
    public String menuOf(String commandName) {
        for (OpenCommand oc : registered) {
            if (oc.getName().equalsIgnoreCase(commandName)) return oc.layoutId;
        }
        return null;
    }

    public static boolean isMenuCommand(Command command) {
        // Compared by class name instead of instanceof, so an instance whose class is loaded by
        // another loader still matches.
        return command != null && command.getClass().getName().equals(OpenCommand.class.getName());
    }

    public void unregisterAll() {
        for (OpenCommand oc : registered) Compat.removeKnown(oc, "flarereferrals");
        registered.clear();
    }

    /** Command whose only function is to open a menu. */
    private final class OpenCommand extends Command {

        private String layoutId;
        private String permission;

        OpenCommand(String name, String layoutId, String permission) {
            super(name, "Opens the " + layoutId + " menu of FlareReferrals",
                    "/" + name, new ArrayList<>());
            point(layoutId, permission);
        }

        /** Re-points the command to another target menu while keeping its registration. */
        void point(String layoutId, String permission) {
            this.layoutId = layoutId;
            // Null is stored as "", so execute and testPermissionSilent never see a null
            // permission.
            this.permission = permission == null ? "" : permission.trim();
            // Empty permission: none set, usable by everyone.
            setPermission(this.permission.isEmpty() ? null : this.permission);
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args) {
            // Only players can open a menu; other senders get a message and true, so no usage text
            // is shown.
            if (!(sender instanceof Player player)) {
                plugin.lang().send(sender, "general.players-only");
                return true;
            }
            if (!permission.isEmpty() && !player.hasPermission(permission)) {
                plugin.lang().send(player, "general.no-permission");
                return true;
            }
            // allowed reports nothing here, so a refusal returns silently.
            if (!allowed(player)) return true;
            LayoutMenu menu = LayoutMenus.create(plugin, layoutId, player, null);
            // create may return null; then nothing opens.
            if (menu != null) menu.open();
            return true;
        }

        /** Custom menus must be enabled; built-ins go through their access key. */
        private boolean allowed(Player player) {
            if (plugin.layouts().isCustom(layoutId)) {
                return plugin.layouts().get(layoutId).enabled();
            }
            // Built-in menus take their access key, which differs from the layout id for "main"
            // and "top".
            return plugin.canOpen(player, accessKey());
        }

        private String accessKey() {
            if ("main".equals(layoutId)) return "menu";
            if ("top".equals(layoutId)) return "topmenu";
            return layoutId;
        }

        @Override
        public boolean testPermissionSilent(@NotNull CommandSender sender) {
            if (!(sender instanceof Player player)) return true; // console: execute answers it
            if (!permission.isEmpty() && !player.hasPermission(permission)) return false;
            // A menu that can't be opened from here isn't offered in autocompletion.
            return allowed(player);
        }

        @Override
        public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias,
                                                 @NotNull String[] args) {
            // Returns an empty list, so no arguments are ever suggested.
            return new ArrayList<>();
        }
    }
}
