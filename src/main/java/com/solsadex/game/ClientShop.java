/*
 * Shop view tied to the game server connection, in which the base ShopView does pricing and
 * display and this subclass forwards each buy or sell as a packet carrying only the item id.
 */
package com.solsadex.game;

import com.belteza.mmo.network.MMONetwork;
import com.esotericsoftware.kryonet.Client;
import com.pelnonor.commons.Backpack;
import com.pelnonor.commons.ShopView;
import com.pelnonor.commons.UIWindowListener;
import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.WeaponType;

import java.util.ArrayList;

/**
 * Shop of the game server: each purchase and sale goes to the server, which answers with refreshed
 * shop and backpack lists.
 */
public class ClientShop extends ShopView {

	/**
	 * Fixed at construction and used for every trade.
	 */
	private Client client;

	public ClientShop(GameContext ctx, WeaponType weaponType, UIWindowListener uiWindowListener, Client client,
			ItemManager itemManager, int gold, ArrayList<Integer> backpackItemIds, ArrayList<Integer> shopItemIds,
			float priceSellRatio, float priceBuyRatio, Backpack backpack) {
		super(ctx, weaponType, uiWindowListener, itemManager, gold, backpackItemIds, shopItemIds, priceSellRatio,
				priceBuyRatio, backpack);
		this.client = client;
	}

	@Override
	protected void buyItem(int itemId) {
		client.sendTCP(new MMONetwork.PacketBuyItem(itemId));
		// ShopView has taken the gold and added the id; show it until the server's refresh comes.
		refresh();
	}

	@Override
	protected void sellItem(int itemId) {
		// Unlike buying, no local refresh follows, so the view keeps its current lists until they
		// are updated from elsewhere.
		client.sendTCP(new MMONetwork.PacketSellItem(itemId));
	}
}
