/*
 * Abstract crafting window that lists recipes page by page, one row per recipe: the result item,
 * an arrow with its success chance, then each ingredient with the count it needs. The public show
 * stores the recipes, backpack ids and page, then the private show builds every playable; hide
 * removes them, and paging rebuilds through refresh. Clicking a result opens an ItemDescription
 * with a craft button that runs canCraft, which checks the level and backpack counts, then the
 * subclass's craftItem. The items list tracks each ItemView so hide can remove them all.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.CraftedItem;
import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemHelper;
import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.ItemParam;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.GameContext;
import com.solsadex.game.UIHelper;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.FontType;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;
import java.util.Map;

public abstract class CraftWindow implements ItemsContainer {
	private GameContext ctx;
	/**
	 * Filled by addItem and emptied by hide, so it holds only the views of the page now shown.
	 */
	private ArrayList<ItemView> items = new ArrayList<ItemView>();
	private ItemManager itemManager;
	private UIWindowListener uiWindowListener;
	private int page = 0;
	/**
	 * Recomputed on every show from the screen's orientation.
	 */
	private int itemsPerPage = 8;
	private Icon shadow;
	private Button nextButton;
	private Button prevButton;
	private Button craftButton;
	private ArrayList<CraftedItem> craftedItems;
	private boolean visible;
	private ArrayList<Integer> backpackItems;
	private WeaponType weaponType;
	private V2d screenSize;
	/**
	 * Compared with a result item's LEVEL param in canCraft.
	 */
	private int level;

	public CraftWindow(GameContext gameContext, ItemManager itemManager, UIWindowListener uiWindowListener,
			WeaponType weaponType, int level) {
		this.ctx = gameContext;
		this.itemManager = itemManager;
		this.uiWindowListener = uiWindowListener;
		this.weaponType = weaponType;
		this.level = level;
	}

	/**
	 * Must be called before paging, clicks or canCraft, since it sets craftedItems, screenSize and
	 * backpackItems, which those use.
	 */
	public void show(ArrayList<CraftedItem> craftedItems, ArrayList<Integer> itemIds,
			V2d screenSize, int page) {
		uiWindowListener.onWindowOpened();

		this.visible = true;
		this.craftedItems = craftedItems;
		this.page = page;
		this.screenSize = screenSize;
		this.backpackItems = itemIds;
		show();
	}

	private void show() {
		// Wider-than-tall screens get five rows per page; others get eight.
		if (screenSize.getX() > screenSize.getY())
			itemsPerPage = 5;
		else
			itemsPerPage = 8;

		// Leaves room for one extra row for the paging buttons; a 720-high landscape screen gives
		// 720 / 6 = 120.
		int iconSize = screenSize.getY() / (itemsPerPage + 1);
		V2d pos = V2d.div(screenSize, 2);

		shadow = new Icon(ctx, new TextureInfo(RpgPack.BACKPACK, 0), pos, V2d.add(screenSize, 4), false);
		shadow.getSpriteModel().setRequestedSize(V2d.add(screenSize, 4));

		ctx.getLayerManager().getUserLayer().addPlayable(shadow);

		nextButton = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 4), new V2d(), false);
		prevButton = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 5), new V2d(), false);
		// Prev is placed one icon from the left edge and next two, both half an icon along Y.
		nextButton.setPosition(new V2d(iconSize * 2, iconSize / 2));
		prevButton.setPosition(new V2d(iconSize, iconSize / 2));
		nextButton.setSize(new V2d(iconSize));
		prevButton.setSize(new V2d(iconSize));

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				nextPage();
				return true;
			}
		});

		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				prevPage();
				return true;
			}
		});

		int lastPage;
		if (page > 0)
			ctx.getLayerManager().getUserLayer().addPlayable(prevButton);
		// For example, 11 recipes at 5 per page give ceil(2.2) - 1 = 2; an empty list gives -1, so
		// next is never shown.
		lastPage = (int) (Math.ceil(craftedItems.size() / (float) itemsPerPage) - 1);
		if (page < lastPage)
			ctx.getLayerManager().getUserLayer().addPlayable(nextButton);

		int col = 0;
		int row = 0;

		// Covers the current page's slice; page 1 at 5 per page shows indexes 5 to 9 or fewer at
		// the end of the list.
		for (int i = itemsPerPage * page; i < craftedItems.size() && i != itemsPerPage * (page + 1); i++) {
			CraftedItem craftedItem = craftedItems.get(i);

			// A count of 0 makes the result clickable through this container, while ingredients
			// show their count instead.
			ItemView craftedItemView = addItem(craftedItem.id, 0, screenSize, col, row, iconSize);

			Icon arrowIcon = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 3), new V2d(iconSize, 0), false);
			arrowIcon.getSpriteModel().setRequestedSize(new V2d(iconSize));
			// The chance is in thousandths; above 9 it is shown as a whole percent by integer
			// division (255 gives 25), otherwise as the raw value in red with the other sign.
			boolean percentage = craftedItem.chance > 9; // precision 100/1000
			com.solsadex.game.model.ui.Number chanceNumber = new com.solsadex.game.model.ui.Number(ctx, new V2d(iconSize, 0), percentage ? craftedItem.chance / 10
					: craftedItem.chance, percentage ? FontType.BLACK : FontType.RED, iconSize / 3, TextAlign.CENTER, percentage ? '%' : '\u2030');

			craftedItemView.getContainedPlayables().add(arrowIcon);
			craftedItemView.getContainedPlayables().add(chanceNumber);

			// Column 1 is left free for the arrow, so ingredients begin at column 2.
			col += 1;

			for (java.util.Map.Entry<Integer, Integer> entry : craftedItem.elements.entrySet()) {
				int itemId = entry.getKey();
				int count = entry.getValue();
				col += 1;
				addItem(itemId, count, screenSize, col, row, iconSize);
			}
			// Each recipe starts a new row back at column 0.
			col = 0;
			row += 1;
		}
	}

	/**
	 * Does no bounds check; only the buttons added in show call it, and they appear only when that
	 * page exists.
	 */
	protected void prevPage() {
		page -= 1;
		refresh();
	}

	/**
	 * Builds fresh buttons, listeners and item views instead of updating the old ones.
	 */
	private void refresh() {
		hide();
		show();
	}

	private void hide() {
		ctx.getLayerManager().getUserLayer().remove(shadow);
		// Also removes the craft button made by the last itemClicked.
		ctx.getLayerManager().getUserLayer().remove(craftButton);
		ctx.getLayerManager().getUserLayer().remove(nextButton);
		ctx.getLayerManager().getUserLayer().remove(prevButton);
		for (int i = 0; i < items.size(); i++) {
			ctx.getLayerManager().getUserLayer().remove(items.get(i));
		}
		items.clear();
	}

	protected void nextPage() {
		page += 1;
		refresh();
	}

	private ItemView addItem(int itemId, int count, V2d screenSize, int col, int row, int iconSize) {
		// Columns run from the left and rows from the top of the screen down; icon 120, column 2,
		// row 1 on a 720-high screen gives (300, 540).
		V2d itemPos = new V2d(col * iconSize + iconSize / 2, screenSize.getY() - row * iconSize - iconSize / 2);

		Item item = itemManager.createItemById(itemId);

		ItemView itemView = new ItemView(ctx, item);
		items.add(itemView);
		itemView.resize(new V2d(iconSize));
		itemView.setPosition(itemPos);
		if (count > 0)
			itemView.setPrice(count);
		else
			itemView.setItemContainer(this);
		ctx.getLayerManager().getUserLayer().addPlayable(itemView);
		return itemView;
	}

	/**
	 * Clears visible before removing the playables, then tells the listener.
	 */
	public void close() {
		visible = false;
		hide();
		uiWindowListener.onWindowClosed();
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean canCraft(int craftItemId) {
		// Uses the first recipe when no id matches, so an empty recipe list throws here.
		CraftedItem craftedItem = craftedItems.get(0);
		for (int i = 0; i < craftedItems.size(); i++) {
			if (craftedItems.get(i).id == craftItemId) {
				craftedItem = craftedItems.get(i);
				break;
			}
		}

		Item item = itemManager.createItemById(craftedItem.id);
		// The level requirement is checked first; a shortfall shows a notification and stops
		// before the ingredient checks.
		if (item.hasParam(ItemParam.LEVEL) && item.getParam(ItemParam.LEVEL) > level) {
			String msg = ctx.getNotificationsManager().getString("crafting_level_required")
					.replace("%1", String.valueOf(item.getParam(ItemParam.LEVEL)));
			ctx.getNotificationsManager().showNotification(msg, 0);
			return false;
		}

		for (Map.Entry<Integer, Integer> entry : craftedItem.elements.entrySet()) {
			int itemId = entry.getKey();
			int requiredCount = entry.getValue();
			int count = 0;
			// Each backpack entry is one item, so occurrences are counted; backpack [5, 5, 7]
			// needing three of item 5 gives 2 and fails.
			for (int i = 0; i < backpackItems.size(); i++)
				if (backpackItems.get(i) == itemId)
					count += 1;

			if (requiredCount > count) {
				String itemName = itemManager.createItemById(itemId).getName();
				String msg = ctx.getNotificationsManager().getString("not_enough_item").replace("%1", itemName);
				ctx.getNotificationsManager().showNotification(msg, 0);
				return false;
			}
		}

		return true;
	}

	@Override
	public void itemClicked(final ItemView itemView) {
		Item item = itemView.getItem();
		final ItemDescription itemDescription = new ItemDescription(ctx, itemView,
				ItemHelper.isForCharacterClass(weaponType, item), true, true);

		// A new craft button is made on each click and replaces the field, so hide only removes
		// the latest one.
		craftButton = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, 2), V2d.V0, false);
		craftButton.setSize(UIHelper.getIconSize());
		craftButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				int craftItemId = itemView.getItem().getId();
				// The description closes only when crafting goes ahead; on failure it stays open
				// beside the notification.
				if (canCraft(craftItemId)) {
					craftItem(craftItemId);
					itemDescription.close();
				}
				return true;
			}
		});
		itemDescription.addButton(craftButton, 1);
	}

	/**
	 * Subclasses perform the actual craft once canCraft has passed.
	 */
	protected abstract void craftItem(int craftItemId);
}
