/*
 * Shows the player's backpack as a window for selling items to another hero, with a caption that
 * names that hero and a gold counter. Clicking an item opens its description with a sell button.
 * Pressing that button remembers the item and asks for a numeric price. The entered price is sent
 * to the server in a sell packet, and then the window closes. soldItem is the return path: it adds
 * the price to the gold counter and removes the item from the displayed backpack.
 */
package com.solsadex.game;

import com.belteza.mmo.network.MMONetwork;
import com.esotericsoftware.kryonet.Client;
import com.pelnonor.commons.Backpack;
import com.pelnonor.commons.GameWindow;
import com.pelnonor.commons.GoldCounter;
import com.pelnonor.commons.ItemDescription;
import com.pelnonor.commons.ItemView;
import com.pelnonor.commons.RpgPack;
import com.pelnonor.commons.UIWindowListener;
import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemManager;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;

public class TradeWindow extends GameWindow {
	
	private Item sellingItem;
	private GameContext ctx;
	private String sellToHero;
	private Client client;
	private TextLabel caption;
	private GoldCounter goldCounter;
	private ArrayList<Integer> backpackItemIds;
	
	public TradeWindow(GameContext ctx, String toHero, Client client, ItemManager itemManager, int gold, ArrayList<Integer> backpackItems, UIWindowListener uiWindowListener, Backpack backpack) {
		super(ctx, uiWindowListener, itemManager, backpack);
		this.ctx = ctx;
		this.sellToHero = toHero;
		this.client = client;
		this.backpackItemIds = backpackItems;
		
		addBackground();
		setStorageItems(backpackItems, 0, 1, 0, true);
		// The caption text size is 40% of the icon width, and the label sits that same distance in
		// from the screen height, centered horizontally.
		TextInfo caption = new TextInfo(ctx.getNotificationsManager().getString("sell_item_to_hero") + toHero, (int)(UIHelper.getIconSize().getX()*0.4), -1);
		caption.setAlign(TextAlign.CENTER);
		this.caption  = new TextLabel(ctx, caption, new V2d(screenSize.getX()/2,screenSize.getY()-(int)(UIHelper.getIconSize().getX()*0.4)));
		add(this.caption);
		
		this.goldCounter = new GoldCounter(ctx, gold, UIHelper.getIconSize().getX());
		addSpace(goldCounter, 1);
	}
	
	@Override
	public void itemClicked(final ItemView itemView, int storageId){
		final ItemDescription itemDescription = new ItemDescription(ctx, itemView, true, true, true);
		Button btnSell = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, 1), V2d.V0, false);
		btnSell.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				sellingItem = itemView.getItem();
				sellItem();
				itemDescription.close();
				return true;
			}
		});
		itemDescription.addButton(btnSell, 1);
	}
	
	private void sellItem(){
		final String sellingPrice = ctx.getNotificationsManager().getString("selling_price"); 
		ctx.getGameListener().showTextInput(TextInputType.NUMBER, new TextInputListener() {
			@Override
			public void onTextEntered(String text) {
				try{
					// Input that is not an integer, such as an empty string, is dropped and
					// nothing is sent.
					setSellPrice(Integer.valueOf(text));
				} catch(NumberFormatException nfe){}
			}
		}, sellingPrice);
	}
	
	public void setSellPrice(Integer price)
	{
		// Nothing is sent unless an item was first chosen through the sell button.
		if (sellingItem != null){
			client.sendTCP(new MMONetwork.PacketPlayerSellItem(sellToHero, sellingItem.getId(), price));
			close();
		}
		
	}
	
	public void soldItem(int itemId, int itemPrice)
	{
		goldCounter.addNumber(itemPrice);
		// Boxing the id selects remove(Object), which deletes the first entry equal to itemId
		// rather than the entry at index itemId. The list is the same one that was passed to the
		// constructor.
		backpackItemIds.remove(new Integer(itemId));
		setStorageItems(backpackItemIds, 0, 1, 0, true);
	}
}
