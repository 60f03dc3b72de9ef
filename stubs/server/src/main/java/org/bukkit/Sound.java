// Stand-in for org.bukkit.Sound (Bukkit API): a handful of sounds, reached by name through reflection.
package org.bukkit;

/**
 * A sound the client can play.
 */
public enum Sound {
    UI_BUTTON_CLICK, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_BASS, ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO, ENTITY_VILLAGER_YES, UI_TOAST_CHALLENGE_COMPLETE, BLOCK_CHEST_OPEN, ENTITY_ITEM_PICKUP
}
