/*
 * Shows the character's inventory screen. It draws a grid of 20 item slots per page for stored
 * item ids, the character figure with worn items placed around it, and icons for damage, armor,
 * dexterity and mana. It also draws hp and xp bars, a name label and a gold counter. Call
 * setCapacity before show, because show computes freeSpace from capacity and then calls display,
 * which builds every view. Clicking an item opens an ItemDescription whose buttons run use or
 * drop. These move ids between itemIds and the worn list, adjust freeSpace and the factor icons,
 * and report through the abstract putOnItem, takeOffItem and dropItem hooks.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemHelper;
import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.ItemParam;
import com.pelnonor.logic.ItemType;
import com.pelnonor.logic.LogicHelper;
import com.pelnonor.logic.RpgFactors;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.GameContext;
import com.solsadex.game.model.FactorType;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.FontType;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.model.ui.TextButton;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class Backpack implements ItemsContainer, LevelPoints {
	
	/**
	 * The order here decides where each factor icon goes: display pairs the j-th entry with the
	 * j-th of the four positions it builds.
	 */
	private static final List<FactorType> FACTORS = Arrays.asList(
			FactorType.DAMAGE, 
			RpgFactors.ARMOR, 
			RpgFactors.DEXTERITY,
			RpgFactors.MAX_MANA);
/**
 * Maps each item parameter to the factor icon it changes. addItemStats and removeItemStats look
 * icons up through this, so every value must also be in FACTORS, or factorIcons.get returns null.
 */
private static HashMap<ItemParam, FactorType> itemParamToFactor;
	
	static {
		itemParamToFactor = new HashMap<ItemParam, FactorType>();
		itemParamToFactor.put(ItemParam.DAMAGE, FactorType.DAMAGE);
		itemParamToFactor.put(ItemParam.ARMOR, RpgFactors.ARMOR);
		itemParamToFactor.put(ItemParam.DEXTERITY, RpgFactors.DEXTERITY);
		itemParamToFactor.put(ItemParam.MANA, RpgFactors.MAX_MANA);
	}
	private UIWindowListener uiWindowListener;
	
	protected ItemManager itemManager;
	/**
	 * Views of the current page and the slot frames, both indexed 0..19 relative to the page;
	 * addItem copies a view's position from the frame at the same index.
	 */
	private ItemView[] items = new ItemView[20];
	private Playable[] slots = new Playable[20];
	private boolean woman;
	
	private boolean shown = false;
	private ProgressBar hpBar;
	protected ProgressBar xpBar;
	private Button useItem;
	private Button dropItem;
	
	private GoldCounter goldCounter;
	protected TextLabel nameLabel;
	protected Icon nameShadow;
	/**
	 * Static, so one value is shared by every instance and set by the latest display call.
	 */
	protected static int slotSize;
	private TextButton pageButton;
	/**
	 * page is zero-based; freeSpace is capacity minus stored ids, kept up to date by use, drop,
	 * soldItem and the setters; paging only appears when capacity exceeds 20.
	 */
	protected int page;
	protected int freeSpace;
	protected int capacity;
	private int gold;
	protected GameContext ctx;
	protected int xp;
	protected int xpLevel;
	private int levelPoints;
	private int level;
	private Gravepack gravepack;
	
	protected V2d characterPos;
	protected ArrayList<Playable> icons = new ArrayList<Playable>();
	private ArrayList<ItemView> unitItems = new ArrayList<ItemView>();
	private ArrayList<Integer> unitItemIds = new ArrayList<Integer>();
	/**
	 * Start values from show, read once in display to seed each FactorIcon; later item changes go
	 * to the icons directly.
	 */
	private HashMap<FactorType, Integer> factorValues = new HashMap<FactorType, Integer>();
	protected HashMap<FactorType, FactorIcon> factorIcons = new HashMap<FactorType, FactorIcon>();
	
	/**
	 * Ids of stored, not worn, items; index i lands on page i/20, slot i%20.
	 */
	protected ArrayList<Integer> itemIds = new ArrayList<Integer>();
	private WeaponType weaponType;
	private int life;
	private int maxLife;
	private String login;
	
	
	public Backpack(GameContext ctx, ItemManager itemManager, UIWindowListener uiWindowListener) {
		this.ctx = ctx;
		this.itemManager = itemManager;
		this.uiWindowListener = uiWindowListener;
	}
	
	public void release() {
		uiWindowListener = null;
		itemManager = null;
	}
	
	/**
	 * Resetting page keeps a smaller capacity from leaving the view past its last page; freeSpace
	 * is only recomputed in show.
	 */
	public void setCapacity(int capacity) {
		this.page = 0;
		this.capacity = capacity;
	}
	
	public void show(V2d screenSize, Tutorial tutorial, Gravepack gravepack, ArrayList<Integer> itemIds, ArrayList<Integer> unitItemIds, int gold, WeaponType weaponType, int level, int life, int maxLife, int xp, int xpLevel, int dexterity, int damage, int armor, int mana, int levelPoints, boolean woman, String login) {
		uiWindowListener.onWindowOpened();
		
		// The lists are kept as the references passed in, so use, drop and soldItem also change
		// the caller's lists.
		this.itemIds = itemIds;
		this.unitItemIds = unitItemIds;
		this.gold = gold;
		this.xp = xp;
		this.xpLevel = xpLevel;
		this.levelPoints = levelPoints;
		this.level = level;
		this.weaponType = weaponType;
		this.gravepack = gravepack;
		this.woman = woman;

		this.life = life;
		this.maxLife = maxLife;
		this.login = login;
		factorValues.put(FactorType.DAMAGE, damage);
		factorValues.put(RpgFactors.ARMOR, armor);
		factorValues.put(RpgFactors.DEXTERITY, dexterity);
		factorValues.put(RpgFactors.MAX_MANA, mana);
		
		shown = true;
		// For example, capacity 30 with 12 stored ids gives 18 free slots.
		freeSpace = capacity - itemIds.size();
		
		display(screenSize);
		
		if (tutorial != null) {
			tutorial.isBackpackFirstShown(mana > 0);
		}
	}

	public void display(V2d screenSize) {
		V2d center = V2d.div(screenSize, 2);
		
		Icon shadow = new Icon(ctx, new TextureInfo(RpgPack.BACKPACK, 0), center, screenSize, false);
		add(shadow);
		
		V2d characterSize;
		
		// Portrait layouts stack the grid above the character, landscape puts the character left
		// of the grid.
		boolean isVertical = screenSize.getX() < screenSize.getY();
		
		int startX, startY;
		if (isVertical) {
			// Portrait needs 5 slots across and 8.1 down. For 600x1000, 600/5 gives 120, which
			// stays because 1000/8.1 is about 123; then startX is 0 and startY is (1000-972)/2,
			// which is 14.
			slotSize = screenSize.getX()/5;
			if (screenSize.getY()/8.1 < slotSize)
				slotSize = (int) (screenSize.getY()/8.1);
			startX = (screenSize.getX() - slotSize*5)/2;
			startY = (int) ((screenSize.getY() - slotSize*8.1)/2);
			characterPos = new V2d(slotSize/2 + startX + slotSize*3, (int) (startY + slotSize*0.1 + slotSize*6));
			characterSize = new V2d(slotSize*3, slotSize*4);
		}
		else {
			// Landscape needs 5 slots down and 8.2 across: 3 for the character, 5 for the grid.
			// For 1280x720, 720/5 gives 144, which stays below 1280/8.2; then startX is
			// (1280-1152)/2, which is 64, and startY is 0.
			slotSize = screenSize.getY()/5;
			if (screenSize.getX()/8.2 < slotSize)
				slotSize = (int) (screenSize.getX()/8.2);
			startX = (screenSize.getX() - slotSize*8)/2;
			startY = (screenSize.getY() - slotSize*5)/2;
			characterPos = new V2d(startX/2 + (int) (slotSize*1.5), startY + slotSize*3);
			characterSize = new V2d(slotSize*3, slotSize*4);
		}
		
		Icon characterItems = new Icon(ctx, new TextureInfo(woman ? RpgPack.WOMAN_CHARACTER_ITEMS : RpgPack.MAN_CHARACTER_ITEMS, 0), characterPos, false);
		characterItems.getSpriteModel().setRequestedSize(characterSize);
		add(characterItems);
		
		int pos = 0;

		// Rows run from y=3 down to 0, so slots 0..4 are the y=3 row and slots 15..19 the y=0 row.
		for (int y = 3; y >= 0; y--) {
			for (int x = 0; x < 5; x++) {
				V2d position;
				if (isVertical) {
					position = new V2d(slotSize/2 + startX + slotSize*x, slotSize/2 + startY  + slotSize*y);
				}
				else {
					position = new V2d(slotSize*3 + startX + slotSize/2 + slotSize*x, (int) (startY  + slotSize*1.5 + slotSize*y));
				}
				Icon slot = new Icon(ctx, new TextureInfo(RpgPack.ITEM_FRAME, 0), position, false);
				slot.getSpriteModel().setRequestedSize(new V2d(slotSize));
				ctx.getLayerManager().getUserLayer().addPlayable(slot);
				icons.add(slot);
				slots[pos++] = slot;
			}
		}
		
		V2d pagePos = V2d.add(characterPos, new V2d(slotSize, (int) (-1.5*slotSize)));
		pageButton = new TextButton(ctx, new TextureInfo(RpgPack.PAGE_BUTTONS, 0), new TextInfo("", slotSize/4, -1));
		pageButton.setPosition(pagePos);
		pageButton.setSize(new V2d((int) (slotSize*0.85)));
		
		// Must run after the slot frames and pageButton exist, since addItem reads frame positions
		// and refreshItems labels and adds the button.
		refreshItems();
		V2d factorPos;
		
		ArrayList<V2d> factorPositions = new ArrayList<V2d>();
		
		if (isVertical) {
			factorPos = new V2d(characterPos.getX() - slotSize*3, (int) (characterPos.getY() + slotSize*1.15));
			factorPositions.add(factorPos);
			factorPositions.add(new V2d(factorPos.getX(), factorPos.getY() - slotSize/2));
			factorPositions.add(new V2d(factorPos.getX(), factorPos.getY() - slotSize));
			factorPositions.add(new V2d(factorPos.getX(), (int) (factorPos.getY() - slotSize*1.5)));
		}
		else {
			factorPos = new V2d(slotSize*3 + startX + slotSize/2 - slotSize/7, (int) (startY  + slotSize*0.7));
			factorPositions.add(factorPos);
			factorPositions.add(new V2d(factorPos.getX(), factorPos.getY() - slotSize/2));
			factorPositions.add(new V2d((int) (factorPos.getX() + slotSize*1.9), factorPos.getY()));
			factorPositions.add(new V2d((int) (factorPos.getX() + slotSize*1.9), factorPos.getY() - slotSize/2));
		}
		
		int j = 0;
		// The mana icon is still created and stored when hidden, so addItemStats can find it for
		// any mana item.
		for (FactorType factor: FACTORS) {
			V2d position = factorPositions.get(j++);
			FactorIcon icon = new FactorIcon(ctx, factor, factorValues.get(factor), slotSize, position, this);
			factorIcons.put(factor, icon);
			// mana is only shown for wand users
			if (weaponType != WeaponType.WAND && factor == RpgFactors.MAX_MANA) {
				icon.hide();
			}
			else {
				add(icon);
			}
		}
		
		V2d hpBarPos = V2d.V0;
		V2d xpBarPos = V2d.V0;
		
		if (isVertical) {
			hpBarPos = new V2d((int) (characterPos.getX() - slotSize*2.1), (int) (characterPos.getY() - slotSize*1.3));
			xpBarPos = new V2d((int) (characterPos.getX() - slotSize*2.1), (int) (characterPos.getY() - slotSize*1.8));
		}
		else {
			hpBarPos = new V2d(characterPos.getX(), (int) (characterPos.getY() - slotSize*2.5));
			xpBarPos = new V2d(characterPos.getX(), (int) (characterPos.getY() - slotSize*2.8));
		}
		
		hpBar = new ProgressBar(ctx, (int) (slotSize/2.3), hpBarPos, "bar");
		xpBar = new ProgressBar(ctx, (int) (slotSize/2.3), xpBarPos, "bar2");
		add(hpBar);
		add(xpBar);
		
		
		
		V2d namePos = V2d.V0;
		
		if (isVertical) {
			namePos = new V2d((int) (characterPos.getX() - slotSize*2.15), (int) (characterPos.getY() + slotSize*1.6));
		}
		else {
			namePos = new V2d(characterPos.getX(), (int) (characterPos.getY() - slotSize*2.17));
		}
		nameShadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 6), namePos, new V2d((int) (slotSize*2.5), (int) (slotSize/3.3)), false);
		nameLabel = new TextLabel(ctx, new TextInfo(login + "(" + level + ")", slotSize/4, -1), nameShadow.getSpriteModel().getPosition());
		nameLabel.getSpriteModel().getTextInfo().setAlign(TextAlign.CENTER);
		nameLabel.getSpriteModel().getTextInfo().setVCentered(true);
		
		add(nameShadow);
		add(nameLabel);
		
		goldCounter = new GoldCounter(ctx, gold, (int) (isVertical ? slotSize*0.7 : slotSize), !isVertical, FontType.BLACK);
		if (isVertical) {
			goldCounter.setPosition(new V2d((int) (characterPos.getX() - slotSize*3.1), (int) (characterPos.getY() - slotSize*0.8)));
		}
		else {
			goldCounter.setPosition(new V2d((int) (factorPos.getX() + slotSize*3.9), factorPos.getY()));
		}
		add(goldCounter);
		
		if (capacity > 20) {
			add(pageButton);
		}
		
		// cycles through the backpack pages, wrapping back to the first one
		pageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public boolean onClick() {
				// For capacity 45, ceil(2.25) is 3, so lastPage is 2 and clicks go 0, 1, 2, then
				// back to 0.
				int lastPage = (int) Math.ceil(capacity/20f) - 1;
				if (page >= lastPage) {
					page = 0;
				}
				else {
					page++;
				}
				refreshItems();
				return true;
			}
		});
		// Needs hpBar, xpBar and goldCounter, all created above.
		update(life, maxLife, gold, xp, xpLevel);
		
		// Worn items go straight to the layer, not through add, so hide removes them through
		// unitItems.
		unitItems.clear();
		for (int i=0; i<unitItemIds.size(); i++) {
			Item item = itemManager.createItemById(unitItemIds.get(i));
			final ItemView itemView = new ItemView(ctx, item, false);
			unitItems.add(itemView);
			setUnitItemPosition(itemView, characterPos, slotSize);
			itemView.setItemContainer(this);
			ctx.getLayerManager().getUserLayer().addPlayable(itemView);
		}
	}
	
	/**
	 * Removes all 20 page views, then rebuilds the current page from itemIds. On page 1 with 27
	 * ids, i runs 20..26 and fills slots 0..6.
	 */
	private void refreshItems() {
		for (int i=0; i<20; i++) {
			remove(items[i]);
			items[i] = null;
		}
		for (int i = page*20; i < itemIds.size() && i < (page + 1)*20; i++) {
			addItem(itemManager.createItemById(itemIds.get(i)), i);
		}
		if (capacity > 20) {
			updatePageButton();
			add(pageButton);
		}
		else {
			remove(pageButton);
		}
	}
	
	protected void updatePageButton() {
		if (pageButton != null) {
			// With capacity 45 on page 0 the label reads 1/3.
			int lastPage = (int) Math.ceil(capacity/20f);
			String label = (page + 1) + "/" + lastPage; 
			pageButton.setText(label);
		}
	}
	
	@Override
	public Playable add(Playable playable) {
		if (!icons.contains(playable)) {
			icons.add(playable);
			ctx.getLayerManager().getUserLayer().addPlayable(playable);
		}
		return playable;
	}
	
	@Override
	public void remove(Playable playable) {
		icons.remove(playable);
		ctx.getLayerManager().getUserLayer().remove(playable);
	}

	public boolean isVisible() {
		return shown;
	}

	/**
	 * Removes views from the layer and forgets them and the page views. It does not reset shown;
	 * close() does that.
	 */
	public void hide() {
		for (int i=0; i<unitItems.size(); i++) {
			ctx.getLayerManager().getUserLayer().remove(unitItems.get(i));
		}
		for (int i=0; i<icons.size(); i++) {
			ctx.getLayerManager().getUserLayer().remove(icons.get(i));
		}
		icons.clear();
		unitItems.clear();
		for (int i=0; i<items.length; i++) {
			items[i] = null;
		}
	}

	/**
	 * Hides the views before clearing the flag and telling the listener, which balances
	 * onWindowOpened in show.
	 */
	public void close(Gravepack gravepack) {
		hide();
		shown = false;
		uiWindowListener.onWindowClosed();
	}
	
	@Override
	public void itemClicked(final ItemView itemView) {
		final Item item = itemView.getItem();
		final ItemDescription itemDescription = new ItemDescription(ctx, itemView, ItemHelper.isForCharacterClass(weaponType, item), ItemHelper.checkLevelRequirement(item, level), checkTwoHandRequirement(item));
		useItem = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, 4), V2d.V0, false);
		dropItem = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, 3), V2d.V0, false);
		if (isValidItem(item)) {
			if (unitItems.contains(itemView)) {
				useItem.setTextureInfo(new TextureInfo(RpgPack.ACTION_BUTTONS, 5));
			}
			else {
				useItem.setTextureInfo(new TextureInfo(RpgPack.ACTION_BUTTONS, 4));
			}
			itemDescription.addButton(dropItem, 0);
			itemDescription.addButton(useItem, 2);
		}
		else {
			itemDescription.addButton(dropItem, 1);
		}
		useItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public boolean onClick() {
				// The description stays open when use returns false, which happens when a worn
				// item cannot be taken off for lack of space.
				if (use(itemView)) {
					itemDescription.close();
				}
				return true;
			}
		});
		dropItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public boolean onClick() {
				drop(itemView);
				itemDescription.close();
				return true;
			}
		});
	}
	
	private void addItem(Item newItem, int pos) {
		// pos indexes itemIds; idx is relative to the page. On page 0, pos 22 gives idx 22 and is
		// skipped.
		int idx = pos - page*20;
		if (idx < 20) {
			ItemView itemView = new ItemView(ctx, newItem, false);
			items[idx] = itemView;
			itemView.setItemContainer(this);
			itemView.resize(new V2d(slotSize));
			itemView.setPosition(slots[idx].getSpriteModel().getPosition());
			add(itemView);
		}
	}
	
	public boolean hasFreeSpace() {
		return freeSpace > 0;
	}
	
	public int getFreeSpace() {
		return freeSpace;
	}
	
	private boolean checkTwoHandRequirement(Item item) {
		// Returns false for a two-handed weapon while a shield is worn, or a shield while a
		// two-handed weapon is worn; every other type passes.
		if (item.getType() == ItemType.WEAPON) {
			Item shield = getUnitItem(ItemType.SHIELD);
			if (shield != null && item.hasParam(ItemParam.TWOHAND))
				return false;
		}
		else if (item.getType() == ItemType.SHIELD) {
			Item weapon = getUnitItem(ItemType.WEAPON);
			if (weapon != null && weapon.hasParam(ItemParam.TWOHAND))
				return false;
		}
		return true;
	}
	
	private Item getUnitItem(ItemType type) {
		// Returns the first worn item of the type, or null.
		for (int i=0; i<unitItems.size(); i++) {
			if (unitItems.get(i).getItem().getType() == type) {
				return unitItems.get(i).getItem();
			}
		}
		return null;
	}

	public static void setUnitItemPosition(ItemView itemView, V2d characterPos, int slotSize) {
		// Offsets are in slot units from the character. With slotSize 100 a weapon goes to (-100,
		// 50), a helmet to (0, 150) and boots to (0, -150). Other types keep their position but
		// are still resized.
		if (itemView.getItem().getType() == ItemType.WEAPON) {
			itemView.setPosition(V2d.add(characterPos, new V2d(-slotSize, (int) (slotSize*0.5))));
		}
		else if (itemView.getItem().getType() == ItemType.SHIELD) {
			itemView.setPosition(V2d.add(characterPos, new V2d(slotSize, (int) (slotSize*0.5))));
		}
		else if (itemView.getItem().getType() == ItemType.HELMET) {
			itemView.setPosition(V2d.add(characterPos, new V2d(0, (int) (slotSize*1.5))));
		}
		else if (itemView.getItem().getType() == ItemType.ARMOR) {
			itemView.setPosition(V2d.add(characterPos, new V2d(0, (int) (slotSize*0.5))));
		}
		else if (itemView.getItem().getType() == ItemType.AMULET) {
			itemView.setPosition(V2d.add(characterPos, new V2d(slotSize, (int) (slotSize*1.5))));
		}
		else if (itemView.getItem().getType() == ItemType.BOOTS) {
			itemView.setPosition(V2d.add(characterPos, new V2d(0, (int) (-1.5*slotSize))));
		}
		else if (itemView.getItem().getType() == ItemType.GLOVES) {
			itemView.setPosition(V2d.add(characterPos, new V2d(slotSize, (int) (slotSize*-0.5))));
		}
		else if (itemView.getItem().getType() == ItemType.RING) {
			itemView.setPosition(V2d.add(characterPos, new V2d(-slotSize, (int) (slotSize*-0.5))));
		}
		else if (itemView.getItem().getType() == ItemType.PANTS) {
			itemView.setPosition(V2d.add(characterPos, new V2d(0, (int) (slotSize*-0.5))));
		}
		itemView.resize(new V2d(slotSize));
	}
	
	private boolean use(ItemView currentItem) {
		// Reached only from the use button, which itemClicked adds just for items passing
		// isValidItem.
		if (unitItems.contains(currentItem)) {
			boolean took = false;
			// Taking off needs a free slot: the id joins the end of itemIds and uses one slot.
			// Without room nothing changes and false is returned.
			if (hasFreeSpace()) {
				unitItems.remove(currentItem);
				remove(currentItem);
				removeItemStats(currentItem);
				itemIds.add(currentItem.getItem().getId());
				freeSpace--;
				took = true;
				takeOffItem(currentItem.getItem().getId());
				refreshItems();
			}
			return took;
		}
		else {
			// Looks for a worn item of the same type to swap out.
			ItemView previousItem = null;
			for (int i=0; i<unitItems.size(); i++) {
				if (unitItems.get(i).getItem().getType() == currentItem.getItem().getType()) {
					previousItem = unitItems.get(i);
					break;
				}
			}
			setUnitItemPosition(currentItem, characterPos, slotSize);
			unitItems.add(currentItem);
			removeFromBackpack(currentItem);
			if (previousItem != null) {
				unitItems.remove(previousItem);
				removeItemStats(previousItem);
				remove(previousItem);
				// In a swap the old item takes a slot here and the new one frees one below, so
				// freeSpace 3 stays 3; without a swap it goes from 3 to 4.
				freeSpace--;
				takeOffItem(previousItem.getItem().getId());
				itemIds.add(previousItem.getItem().getId());
				addItem(previousItem.getItem(), itemIds.size() - 1);
			}
			// The old item's stats are removed before the new item's are added, so each icon ends
			// at base plus the new item's value.
			addItemStats(currentItem);
			freeSpace++;
			putOnItem(currentItem.getItem().getId());
			// The Integer wrapper makes this remove by value; an int would call remove by index.
			itemIds.remove(new Integer(currentItem.getItem().getId()));
			refreshItems();
			return true;
		}
	}
	
	@Override
	public void spendLevelPoint(int type, int amount) {
		// Subtracts amount, then refreshes every factor icon.
		levelPoints = levelPoints - amount;
		for (FactorIcon factorIcon: factorIcons.values()) {
			factorIcon.updateLevelPoints();
		}
	}
	
	@Override
	public int getLevelPoints() {
		return levelPoints;
	}
	
	/**
	 * The hooks run after local state is updated: dropItem ends drop, putOnItem follows the stat
	 * change, takeOffItem follows removal from the worn list.
	 */
	protected abstract void dropItem(int itemId);
	
	protected abstract void putOnItem(int itemId);
	
	protected abstract void takeOffItem(int itemId);

	private void addItemStats(ItemView item) {
		// Adds each mapped parameter the item carries to its icon; removeItemStats subtracts the
		// same values, so an item with armor 5 gives +5 when worn and -5 when removed.
		for (ItemParam itemParam: itemParamToFactor.keySet()) {
			if (item.getItem().hasParam(itemParam)) {
				factorIcons.get(itemParamToFactor.get(itemParam)).changeNumber(item.getItem().getParam(itemParam));
			}
		}
	}
	
	private void removeItemStats(ItemView item) {
		for (ItemParam itemParam: itemParamToFactor.keySet()) {
			if (item.getItem().hasParam(itemParam)) {
				factorIcons.get(itemParamToFactor.get(itemParam)).changeNumber(-item.getItem().getParam(itemParam));
			}
		}
	}
	
	public boolean isValidItem(Item item) {
		// An item must suit the weapon class, be wearable, respect the two-hand rule and meet the
		// level requirement.
		return ItemHelper.isForCharacterClass(weaponType, item) && item.getType().canWearIt() && checkTwoHandRequirement(item) && ItemHelper.checkLevelRequirement(item, level);
	}

	private void drop(ItemView currentItem) {
		// A worn item loses its stats and is reported taken off; it never held a backpack slot.
		if (unitItems.contains(currentItem)) {
			removeItemStats(currentItem);
			takeOffItem(currentItem.getItem().getId());
			unitItems.remove(currentItem);
		}
		else {
			// Only an item that was stored frees a backpack slot and leaves itemIds.
			freeSpace++;
			itemIds.remove(new Integer(currentItem.getItem().getId()));
		}
		// In both cases the view leaves the screen, the id goes to the gravepack, and the hook
		// reports the drop.
		remove(currentItem);
		removeFromBackpack(currentItem);
		gravepack.addItem(currentItem.getItem().getId());
		dropItem(currentItem.getItem().getId());
		refreshItems();
	}

	private void removeFromBackpack(ItemView item) {
		// Matches by identity and clears the first hit; worn views are not in the array, so it
		// stays unchanged for them.
		for (int i=0; i<items.length; i++) {
			if (items[i] == item) {
				items[i] = null;
				break;
			}
		}
	}
	
	public void soldItem(int itemId, int itemPrice) {
		// Only stored items can be sold; an id not in itemIds changes nothing, including gold.
		if (itemIds.contains(itemId)) {
			itemIds.remove(new Integer(itemId));
			freeSpace++;
			gold += itemPrice;
			goldCounter.setNumber(gold);
			refreshItems();
		}
	}
	
	/**
	 * These setters change freeSpace alone, so callers must keep it in line with itemIds.
	 */
	public void setFreeSpace(int freeSpace) {
		this.freeSpace = freeSpace;
	}
	
	public void decreaseFreeSpace() {
		this.freeSpace--;
	}

	public void increaseFreeSpace() {
		this.freeSpace++;
	}

	public void update(int life, int maxLife, int gold, int xp, int xpLevel) {
		// Percentages use double division: life 45 of 60 gives 75.
		hpBar.setProgress((int) (life*100.0/maxLife), "hp " + LogicHelper.roundValue(life) + "/" + LogicHelper.roundValue(maxLife));
		xpBar.setProgress((int) (xp*100.0/xpLevel), "xp " + LogicHelper.roundValue(xp) + "/" + LogicHelper.roundValue(xpLevel));
		goldCounter.setNumber(gold);
	}
}
