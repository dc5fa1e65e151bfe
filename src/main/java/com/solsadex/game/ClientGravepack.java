/*
 * Routes picking an item out of a gravepack to the server: instead of putting the item into the
 * backpack locally, it sends a pick-up packet carrying the item id.
 */
package com.solsadex.game;

import com.belteza.mmo.network.MMONetwork;
import com.esotericsoftware.kryonet.Client;
import com.pelnonor.commons.Backpack;
import com.pelnonor.commons.Gravepack;
import com.pelnonor.logic.ItemManager;

/**
 * Dropped items of the game server; setClient must be called before an item is picked up.
 */
public class ClientGravepack extends Gravepack {

	private Client client;

	public ClientGravepack(GameContext ctx, ItemManager itemManager, Backpack backpack) {
		super(ctx, itemManager, backpack);
	}

	/**
	 * Can be replaced at any time; later pick-ups use the latest client.
	 */
	public void setClient(Client client) {
		this.client = client;
	}

	@Override
	protected void addItemToBackpack(int itemId) {
		client.sendTCP(new MMONetwork.PacketPickUpItem(itemId));
	}
}
