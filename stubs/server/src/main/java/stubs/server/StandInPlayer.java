// Stand-in for the server's online player behind org.bukkit.entity.Player: prints what the player receives.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * An online player. Everything sent to it is printed through {@link StandInServer#out}, led by its name.
 */
public final class StandInPlayer implements Player {

    private final StandInOfflinePlayer record;
    private final InetSocketAddress address;
    private final boolean playedBefore;
    private final Inventories.Own inventory = new Inventories.Own(this);
    private final Inventory crafting = Inventories.create(this, 0, "Crafting");
    private final Location location = new Location(StandInWorld.WORLD, 0, 64, 0);
    private Inventories.View view;
    private ItemStack cursor;
    /** The block the player looks at, placed by the {@code container} console word. */
    StandInBlock target;

    StandInPlayer(StandInOfflinePlayer record, String ip, boolean playedBefore) {
        this.record = record;
        this.playedBefore = playedBefore;
        InetAddress host;
        try {
            host = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            host = InetAddress.getLoopbackAddress();
        }
        // Every player gets port 50000, and an address that cannot be resolved becomes the
        // loopback address; Bukkit reports the client's actual socket address.
        this.address = new InetSocketAddress(host, 50000);
    }

    private void out(String text) {
        StandInServer.get().out(getName() + text);
    }

    // --- identity ---

    @Override
    public String getName() {
        return record.name;
    }

    @Override
    public UUID getUniqueId() {
        return record.id;
    }

    @Override
    public boolean isOnline() {
        return Players.byUuid(record.id) == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public long getFirstPlayed() {
        return record.firstPlayed;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public Location getLocation() {
        // The same Location object comes back each time and never moves, so changing it changes
        // what later calls see; Bukkit returns a fresh copy.
        return location;
    }

    @Override
    public World getWorld() {
        return StandInWorld.WORLD;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // maxDistance is ignored: this is whatever block the console word placed, or null, with no
        // ray trace.
        return target;
    }

    // --- permissions ---

    @Override
    public boolean isOp() {
        return record.op;
    }

    @Override
    public void setOp(boolean op) {
        record.setOp(op);
    }

    @Override
    public boolean hasPermission(String name) {
        return Perms.has(record.op, record.permissions, name);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return Perms.isSet(record.op, record.permissions, name);
    }

    // --- what the player receives ---

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) {
            out(": " + strip(line));
        }
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                out(": " + render(components));
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                out((position == ChatMessageType.ACTION_BAR ? " [actionbar] " : ": ") + render(components));
            }
        };
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String sub = subtitle == null || subtitle.isEmpty() ? "" : " | " + strip(subtitle);
        out(" [title] " + strip(title == null ? "" : title) + sub);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        out(" [sound] " + sound);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out(" [sound] " + sound.name());
    }

    @Override
    public void giveExp(int amount) {
        // Only printed; experience and level stay unchanged, unlike Bukkit.
        out(" [exp] +" + amount);
    }

    @Override
    public void giveExpLevels(int amount) {
        out(" [exp] +" + amount + " levels");
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        out(" [plugin message] " + channel + ": " + utf(message));
    }

    /**
     * Does nothing here; Bukkit resends the command list to the client.
     */
    @Override
    public void updateCommands() {
    }

    // --- commands and chat ---

    @Override
    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    @Override
    public void chat(String message) {
        if (message.startsWith("/")) {
            performCommand(message.substring(1));
        } else {
            chat(message, false);
        }
    }

    /** Fires the chat event on the calling thread, then sends the line to everyone unless it was cancelled. */
    void chat(String message, boolean async) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(async, this, message);
        Bukkit.getPluginManager().callEvent(event);
        // The event's format and recipients are ignored: every online player gets <name> message,
        // where Bukkit formats the line with getFormat and sends it only to getRecipients.
        if (!event.isCancelled()) {
            for (StandInPlayer player : Players.online()) {
                player.sendMessage("<" + getName() + "> " + event.getMessage());
            }
        }
    }

    // --- inventories ---

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public synchronized InventoryView openInventory(Inventory top) {
        if (view != null) {
            closeView();
        }
        // No InventoryOpenEvent is fired; Bukkit fires it and returns null without opening when a
        // listener cancels it.
        view = new Inventories.View(top, this);
        print("inventory", top);
        return view;
    }

    @Override
    public synchronized InventoryView getOpenInventory() {
        return view != null ? view : new Inventories.View(crafting, this);
    }

    @Override
    public synchronized void closeInventory() {
        if (view != null) {
            closeView();
        }
    }

    /** Fires the close event for the open view, then hands the cursor back to the inventory. */
    private void closeView() {
        Inventories.View closing = view;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (view == closing) {
            view = null;
        }
        out(" [inventory closed] " + strip(title(closing.top)));
        if (cursor != null) {
            ItemStack held = cursor;
            cursor = null;
            for (ItemStack left : inventory.addItem(held).values()) {
                getWorld().dropItemNaturally(location, left);
            }
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    /** Prints an inventory: its title, then one line per filled slot. */
    void print(String label, Inventory inv) {
        out(" [" + label + "] " + strip(title(inv)));
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item != null) {
                out("   [slot " + slot + "] " + describe(item));
            }
        }
    }

    private static String title(Inventory inv) {
        return inv instanceof Inventories.Slots ? ((Inventories.Slots) inv).title : "Inventory";
    }

    // --- text helpers ---

    /** {@code TYPE xN "name" | lore | lore}, without colour codes. */
    static String describe(ItemStack item) {
        StringBuilder b = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            b.append(" \"").append(strip(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            for (String line : meta.getLore()) {
                b.append(" | ").append(strip(line));
            }
        }
        // A head shows its owner and the end of its skin URL (the texture hash).
        if (meta instanceof SkullMeta skull && skull.getOwningPlayer() != null) {
            b.append(" [head ").append(skull.getOwningPlayer().getName()).append(']');
        }
        if (meta instanceof SkullMeta skull && skull.getOwnerProfile() != null
                && skull.getOwnerProfile().getTextures().getSkin() != null) {
            String skin = skull.getOwnerProfile().getTextures().getSkin().toString();
            b.append(" [skin ").append(skin.substring(skin.lastIndexOf('/') + 1)).append(']');
        }
        return b.toString();
    }

    /** The text without § colour and format codes. */
    static String strip(String text) {
        return text.replaceAll("(?i)\u00A7[0-9a-fk-orx]", "");
    }

    /** Plain text of components, each clickable part followed by its action, e.g. {@code [click: /cmd]}. */
    static String render(BaseComponent... components) {
        StringBuilder b = new StringBuilder();
        for (BaseComponent component : components) {
            render(component, null, b);
        }
        return strip(b.toString());
    }

    private static void render(BaseComponent component, ClickEvent outer, StringBuilder b) {
        ClickEvent click = component.getClickEvent();
        if (component instanceof TextComponent) {
            b.append(((TextComponent) component).getText());
            if (component.getExtra() != null) {
                for (BaseComponent child : component.getExtra()) {
                    render(child, click != null ? click : outer, b);
                }
            }
        } else {
            b.append(component.toPlainText());
        }
        if (click != null && !click.equals(outer)) {
            b.append(" [").append(label(click.getAction())).append(": ").append(click.getValue()).append(']');
        }
    }

    private static String label(ClickEvent.Action action) {
        switch (action) {
            case SUGGEST_COMMAND:
                return "suggest";
            case OPEN_URL:
                return "url";
            case COPY_TO_CLIPBOARD:
                return "copy";
            default:
                return "click";
        }
    }

    /** A plugin message as text: its writeUTF strings joined by spaces, else the bytes as UTF-8. */
    private static String utf(byte[] message) {
        List<String> parts = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) {
                parts.add(in.readUTF());
            }
            return String.join(" ", parts);
        } catch (IOException e) {
            return new String(message, StandardCharsets.UTF_8);
        }
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + getName() + "}";
    }
}
