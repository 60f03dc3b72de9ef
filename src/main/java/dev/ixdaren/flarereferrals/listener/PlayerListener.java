/*
 * Forwards player join and quit events to the plugin's services. On join, referrals, the update
 * notice, events and hints are called in that order with the joining player. On quit, only the
 * hints service is told.
 */
package dev.ixdaren.flarereferrals.listener;

import dev.ixdaren.flarereferrals.FlareReferrals;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {

	private final FlareReferrals plugin;

	public PlayerListener(FlareReferrals plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		plugin.referrals().join(event.getPlayer());
		plugin.updateNotice(event.getPlayer());
		plugin.events().join(event.getPlayer());
		// The flag is true only for a player who has never played on this server before.
		plugin.hints().join(event.getPlayer(), !event.getPlayer().hasPlayedBefore());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		plugin.hints().quit(event.getPlayer());
	}
}
