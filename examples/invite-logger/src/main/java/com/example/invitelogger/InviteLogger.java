/*
 * Logs each referral through the FlareReferrals API and can refuse them from config. onEnable
 * registers the plugin as its own listener. onReferral sets the cancel flag from config before a
 * referral counts. onComplete runs once it counted, logging the event's count beside fresh API
 * reads and the top list.
 */
package com.example.invitelogger;

import dev.ixdaren.flarereferrals.api.FlareReferralsAPI;
import dev.ixdaren.flarereferrals.api.ReferralCompleteEvent;
import dev.ixdaren.flarereferrals.api.ReferralEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Example use of the FlareReferrals API: logs each invite and the inviter's new count, and refuses
 * invites while {@code cancel-invites: true} is in plugins/InviteLogger/config.yml.
 */
public final class InviteLogger extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("FlareReferrals API ready: " + FlareReferralsAPI.isReady());
    }

    @EventHandler
    public void onReferral(ReferralEvent event) {
        // The config value replaces the flag in both directions: true refuses, false sets it
        // allowed.
        event.setCancelled(getConfig().getBoolean("cancel-invites", false));
        getLogger().info(event.getPlayer().getName() + " names " + event.getInviterName()
                + (event.isCancelled() ? ": refused" : ""));
    }

    @EventHandler
    public void onComplete(ReferralCompleteEvent event) {
        // The inviter id part prints true when the stored inviter of the invited player equals the
        // event's inviter.
        getLogger().info(event.getInviterName() + " invited " + event.getPlayerName() + " and now has "
                + event.getInvites() + " invites (API: " + FlareReferralsAPI.getInvites(event.getInviter())
                + ", has inviter " + FlareReferralsAPI.hasInviter(event.getPlayer())
                + ", pending " + FlareReferralsAPI.isPending(event.getPlayer())
                + ", inviter id " + event.getInviter().equals(FlareReferralsAPI.getInviter(event.getPlayer())) + ")");
        // One log line per entry returned for a top list requested with limit three.
        for (FlareReferralsAPI.TopEntry entry : FlareReferralsAPI.getTop(3)) {
            getLogger().info("Top: " + entry.getName() + " " + entry.getInvites());
        }
    }
}
