/*
 * Shows a window with two item storages, the clan building's as storage 0 and the player's
 * backpack, and moves an item across when its action button is pressed. Each move sends an add or
 * remove packet over the kryonet client. It then updates the local id lists and the backpack
 * free-space count straight away, with no reply awaited, and redraws both storages from those
 * lists.
 */
package com.solsadex.game;

import com.belteza.mmo.network.MMONetwork;
import com.esotericsoftware.kryonet.Client;
import com.pelnonor.commons.Backpack;
import com.pelnonor.commons.GameWindow;
import com.pelnonor.commons.ItemDescription;
import com.pelnonor.commons.ItemView;
import com.pelnonor.commons.RpgPack;
import com.pelnonor.commons.UIWindowListener;
import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemHelper;
import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;

public class BuildingStorage extends GameWindow {

	public BuildingStorage(final GameContext ctx, ItemManager itemManager, UIWindowListener uiWindowListener, 
			Backpack backpack, WeaponType weaponType, ArrayList<Integer> buildingItemsIds, 
			ArrayList<Integer> backpackItemsIds, Client client, int buildingMaxStorage) {
		super(ctx, uiWindowListener, itemManager, backpack);
		this.backpack = backpack;
		this.weaponType = weaponType;
		this.client = client;
		this.buildingItemsIds = buildingItemsIds;
		this.backpackItemsIds = backpackItemsIds;
		this.buildingMaxStorage = buildingMaxStorage;
		
		addBackground();
		
		// building storage
		setStorageItems(buildingItemsIds, 0, 0, -1, false);
		
		// backpack
		backpackStorageId = addSpace(null, 0);
		// addSpace returns the id under which the backpack storage is drawn. The id is kept for
		// later redraws, and the backpack view also gets the current free space.
		setStorageItems(backpackItemsIds, 0, backpackStorageId, backpack.getFreeSpace(), true);
	}
	
	private Backpack backpack;
	private WeaponType weaponType;
	private Client client;
	
	private ArrayList<Integer> buildingItemsIds;
	private ArrayList<Integer> backpackItemsIds;
	private int buildingMaxStorage;
	private int backpackStorageId;
	
	@Override
	public void itemClicked(final ItemView itemView,final int storageId) {
		final Item item = itemView.getItem();
		final ItemDescription itemDescription = new ItemDescription(ctx, itemView, 
				ItemHelper.isForCharacterClass(weaponType, item), 
				true, true);
		// The button texture follows the direction of the move: one index for items in the
		// building storage, another for backpack items.
		final Button storeSell = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, 
				storageId == 0 ? 7 : 6), V2d.V0, false);
		storeSell.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				storeItem(itemView, storageId);
				itemDescription.close();
				return true;
			}
		});
		itemDescription.addButton(storeSell, 1);
	}

	protected void storeItem(ItemView itemView, int storageId) {
		Item item = itemView.getItem();
		// Storage 0 is the building, so this branch takes an item out of it. It needs a free
		// backpack slot, which it uses up before the packet goes out.
		if (storageId == 0) {
			if (backpack.hasFreeSpace()) {
				backpack.decreaseFreeSpace();
				client.sendTCP(new MMONetwork.PacketRemoveClanBuildingItem(item.getId()));
				backpackItemsIds.add(item.getId());
				// Wrapping the id in an Integer selects remove(Object), dropping the first entry
				// equal to the id rather than the element at that index.
				buildingItemsIds.remove(new Integer(item.getId()));
				setStorageItems(buildingItemsIds, 0, 0, -1, false);
				setStorageItems(backpackItemsIds, 0, backpackStorageId, backpack.getFreeSpace(), true);
			} else {
				ctx.getNotificationsManager().showNotification("BACKPACK_IS_FULL", 0);
			}
		} else {
			// Storing is allowed while the building holds fewer than buildingMaxStorage items: 9
			// of 10 passes, while 10 of 10 shows STORAGE_IS_FULL. A passing move gives the
			// backpack slot back.
			if (buildingItemsIds.size() < buildingMaxStorage) {
				backpack.increaseFreeSpace();
				client.sendTCP(new MMONetwork.PacketAddClanBuildingItem(item.getId()));
				backpackItemsIds.remove(new Integer(item.getId()));
				buildingItemsIds.add(item.getId());
				setStorageItems(buildingItemsIds, 0, 0, -1, false);
				setStorageItems(backpackItemsIds, 0, backpackStorageId, backpack.getFreeSpace(), true);
			} else {
				ctx.getNotificationsManager().showNotification("STORAGE_IS_FULL", 0);
			}
		}
	}
	
}
