/*
 * Network variant of the craft window, in which the base CraftWindow does the display but choosing
 * an item to craft only sends a craft packet over the server connection. The client arrives
 * through show, so that show must run before any craft request.
 */
package com.solsadex.game;

import com.belteza.mmo.network.MMONetwork;
import com.esotericsoftware.kryonet.Client;
import com.pelnonor.commons.CraftWindow;
import com.pelnonor.commons.UIWindowListener;
import com.pelnonor.logic.CraftedItem;
import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.util.V2d;

import java.util.ArrayList;

/**
 * Craft window of the game server: a craft request goes to the server, which decides the outcome.
 */
public class ClientCraftWindow extends CraftWindow {

	private Client client;

	public ClientCraftWindow(GameContext ctx, ItemManager itemManager, UIWindowListener uiWindowListener,
			WeaponType weaponType, int level) {
		super(ctx, itemManager, uiWindowListener, weaponType, level);
	}

	public void show(ArrayList<CraftedItem> craftedItems, ArrayList<Integer> itemIds, Client client, V2d screenSize,
			int page) {
		this.client = client;
		show(craftedItems, itemIds, screenSize, page);
	}

	@Override
	protected void craftItem(int craftItemId) {
		// Only the item id is sent; the window itself changes nothing here.
		client.sendTCP(new MMONetwork.PacketCraftItem(craftItemId));
	}
}
