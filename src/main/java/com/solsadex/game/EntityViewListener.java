/*
 * Callback interface that entity views and their windows use to reach the owning scene: network
 * client, map and view sizes, hero data, friends and clan, context menus, trade and info requests,
 * conversations and movement steps.
 */
package com.solsadex.game;

import com.esotericsoftware.kryonet.Client;
import com.pelnonor.commons.ConversationListener;
import com.pelnonor.logic.Sentence;
import com.solsadex.game.util.V2d;

import java.util.ArrayList;

/**
 * Calls from entities and their windows back into the scene that owns them.
 */
public interface EntityViewListener {

	/** Connection to the game server. */
	Client getClient();

	/** A clan building type was chosen to be placed on the map. */
	void onChooseBuildingPosition(int entityId);

	/** The hero's weapon changed; -1 when it was taken off. */
	void onChangeWeapon(int weaponId);

	V2d getMapPixelSize();

	ArrayList<String> getFriends();

	ClanClientInfo getClan();

	/** Size of the map part shown on screen, in map pixels. */
	V2d getVisibleMapSize();

	/** Asks to open a context menu; false while another one is open. */
	boolean showContextMenu();

	/**
	 * Counterpart of showContextMenu, which frees the slot so that another menu may open.
	 */
	void closeContextMenu();

	void onEntitySelectedTrade(EntityView entityView);

	void onEntityGetInfo(EntityView entityView);

	void showConversation(GameContext ctx, ArrayList<Sentence> sentences, ConversationListener listener);

	AnimationsManager getAnimationsManager();

	boolean isNearHero(V2d position);

	/** The hero's level. */
	int getLevel();

	/**
	 * Called with the entity and the position of its next step.
	 */
	void onNextStep(EntityView entity, V2d position);
}
