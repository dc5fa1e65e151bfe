/*
 * A Backpack that reports equipping, unequipping, dropping and level-point spending to the server
 * over the kryonet client, which must be set with setClient before any of these run. Weapons also
 * notify the view listener: putting one on passes its id, and taking one off passes -1.
 */
package com.solsadex.game;

import com.belteza.mmo.network.MMONetwork;
import com.esotericsoftware.kryonet.Client;
import com.pelnonor.commons.Backpack;
import com.pelnonor.commons.UIWindowListener;
import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.ItemType;

public class ClientBackpack extends Backpack {

	private Client client;
	private EntityViewListener entityViewListener;

	public ClientBackpack(GameContext ctx, ItemManager itemManager, UIWindowListener uiWindowListener,
			EntityViewListener entityViewListener) {
		super(ctx, itemManager, uiWindowListener);
		this.entityViewListener = entityViewListener;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	@Override
	protected void putOnItem(int itemId) {
		client.sendTCP(new MMONetwork.PacketPutOnItem(itemId));
		// The item is created from its id only to check its type.
		Item item = itemManager.createItemById(itemId);
		if (item.getType() == ItemType.WEAPON) {
			entityViewListener.onChangeWeapon(itemId);
		}
	}

	@Override
	protected void takeOffItem(int itemId) {
		client.sendTCP(new MMONetwork.PacketTakeOffItem(itemId));
		Item item = itemManager.createItemById(itemId);
		if (item.getType() == ItemType.WEAPON) {
			entityViewListener.onChangeWeapon(-1);
		}
	}

	@Override
	protected void dropItem(int itemId) {
		client.sendTCP(new MMONetwork.PacketDropItem(itemId));
	}


	@Override
	public void spendLevelPoint(int type, int count) {
		// The parent backpack applies the points first, and the matching packet then goes out with
		// the same type and count.
		super.spendLevelPoint(type, count);
		client.sendTCP(new MMONetwork.PacketAddLevelPoints(type, count));
	}

	

}
