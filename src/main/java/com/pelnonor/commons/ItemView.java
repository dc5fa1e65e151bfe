/*
 * Shows one item as a playable sprite, optionally inside a frame, and can show an abbreviated
 * price number beneath it. Touches are forwarded to an ItemsContainer, and instances sort by item
 * id. The container is set separately after construction; until then a touch inside the bounds is
 * consumed but triggers nothing.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.Item;
import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.UIHelper;
import com.solsadex.game.effects.StandardSoundDefinitions;
import com.solsadex.game.event.Event;
import com.solsadex.game.event.UIEvent;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.FontType;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.Calculator;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextureInfo;

public class ItemView extends Playable implements Comparable<ItemView> {
	
	private ItemsContainer container;
	private com.solsadex.game.model.ui.Number number;
	private Item item;
	private Icon icon;

	public ItemView(GameContext gameContext, Item item) {
		this(gameContext, item, true);
	}

	public ItemView(GameContext gameContext, Item item, boolean border) {
		super(gameContext);

		this.item = item;
		// Texture positions are split into 100-image sheets numbered from 1: position 237 selects
		// sheet "items/3", image 37.
		int set = (int) Math.floor(item.getTexturePosition() / 100) + 1;
		int pos = item.getTexturePosition() - ((set - 1) * 100);
		
		TexturePack texture = TexturePack.getTexture("items/" + set,
				V2d.V96);
		TextureInfo textureInfo = new TextureInfo(texture, pos);
		// With a border, the sprite is the item frame and the item image becomes a child icon.
		// Without one, the item image is the sprite itself and icon stays null.
		if(border) {
			this.spriteModel = new SpriteModel(new TextureInfo(RpgPack.ITEM_FRAME, 0),
					V2d.V0, true);
			spriteModel.setShiftable(false);
			icon = new Icon(ctx, textureInfo, V2d.V0, false);
			playables.add(icon);
		} else {
			this.spriteModel = new SpriteModel(textureInfo, V2d.V0, true);
			spriteModel.setShiftable(false);
		}
	}
	
	/**
	 * Applies the size to the frame and, when present, to the inner icon, so both keep the same
	 * size.
	 */
	public void resize(V2d size) {
		this.getSpriteModel().setRequestedSize(size);
		if(icon != null) icon.getSpriteModel().setRequestedSize(size);
	}
	
	public void setItemContainer(ItemsContainer container) {
		this.container = container;
	}

	public void setPosition(V2d position) {
		spriteModel.setPosition(position);
	}

	@Override
	public boolean onEvent(Event event) {
		// Event type 0 is hit-tested against the sprite's position and requested size.
		if (event.getEventType() == 0) {
			if (Calculator.contains(this.spriteModel.getPosition(),
					this.getSpriteModel().getRequestedSize(),
					((UIEvent) event).getPosition())) {
				if (container != null) {
					ctx.getEffectsManager().playSound(
							StandardSoundDefinitions.CLICK);
					ctx.getEffectsManager().vibrate(20);
					container.itemClicked(this);
				}
				// Returns true for any hit, with or without a container, so the event is consumed.
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean drawParentFirst() {
		return true;
	}

	public void setPrice(int price) {
		// Prices above 999 are divided by 1000 with a 'k' suffix, and again with 'm' above 999
		// thousand. For example, 1500 shows 1k and 2,500,000 shows 2m.
		Character specialCharacter = null;
		if(price > 999) {
			price /= 1000;
			if(price > 999) {
				price /= 1000;
				specialCharacter = 'm';
			} else {
				specialCharacter = 'k';
			}
		}
		// Removes the previous number so repeated calls do not stack labels.
		if(number != null) {
			playables.remove(number);
		}
		number = new com.solsadex.game.model.ui.Number(ctx, new V2d(0, -UIHelper.getIconSize().getX() / 3),
				price, FontType.BLACK, UIHelper.getIconSize().getX() / 2, TextAlign.CENTER, specialCharacter);
		playables.add(number);
	}
	
	public void removePrice() {
		playables.remove(number);
	}
	
	@Override
	public int compareTo(ItemView o) {
		return item.getId() - o.getItem().getId();
	}
	
	public Item getItem() {
		return item;
	}
	
	/**
	 * Returns the displayed, already shortened number, e.g. 1 for a price of 1500, or 0 when no
	 * price is set.
	 */
	public int getPrice() {
		return number != null ? (int)number.getNumber() : 0;
	}

}
