/*
 * Lays out a centered grid of square item slots that fills the screen: 5 columns by 9 rows when
 * the screen is portrait, 10 by 5 otherwise. Each storage list is keyed by its start row, and maps
 * under that key hold the list's page, full id list, empty-slot count, views and page button.
 * setStorageItems moves the shared row/col cursor to the start row, replaces that list's views
 * and, the first time it runs, fixes spaceRow as the row under that list, where addSpace and the
 * page buttons go. Views, page buttons and anything passed to add are kept in icons, so clear
 * removes them all from the user layer.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.ItemParam;
import com.pelnonor.logic.ItemType;
import com.solsadex.game.GameContext;
import com.solsadex.game.UIHelper;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.model.ui.TextButton;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GameWindow	{

	/**
	 * Page size, and also the most slots one list draws, counting empty ones.
	 */
	protected static final int ITEMS_PER_PAGE = 20;
	private ArrayList<Playable> icons = new ArrayList<Playable>();
	private HashMap<Integer, ArrayList<ItemView>> storageItems = new HashMap<Integer, ArrayList<ItemView>>();
	/**
	 * Cursor read and advanced by getNextItemPos: col is the next column and row counts down from
	 * the top of the grid.
	 */
	protected int row = 0, col = 0;
	private int marginX = 0, marginY = 0;
	/**
	 * Zero-based current page of each list, keyed by start row.
	 */
	private HashMap<Integer, Integer> page = new HashMap<Integer, Integer>();
	private HashMap<Integer, TextButton> pageButtons = new HashMap<Integer, TextButton>();
	/**
	 * Keeps each list's emptySlots argument, -1 included, so the page button can redraw the list
	 * the same way.
	 */
	private HashMap<Integer, Integer> allEmptySlots = new HashMap<Integer, Integer>();
	protected HashMap<Integer, ArrayList<Integer>> itemIds = new HashMap<Integer, ArrayList<Integer>>();
	/**
	 * Stays -1 until the first setStorageItems call sets it, and it is never reset after that.
	 */
	private int spaceRow = -1;
	
	protected GameContext ctx;
	protected UIWindowListener uiWindowListener;
	protected ItemManager itemManager;
	protected Backpack backpack;
	protected V2d screenSize;
	private int xNumIcons;
	protected int slotSize;
			
	protected GameWindow(GameContext ctx, UIWindowListener uiWindowListener, ItemManager itemManager, Backpack backpack)	{
		super();
		this.ctx = ctx;
		this.uiWindowListener = uiWindowListener;
		this.itemManager = itemManager;
		this.backpack = backpack;
		this.screenSize = ctx.getLayerManager().getScreenSize();			
		
		uiWindowListener.onWindowOpened();
		boolean vertical = screenSize.getX() < screenSize.getY();
		xNumIcons = vertical ? 5 : 10;
		int yNumIcons = vertical ? 9 : 5;
		int slotX = screenSize.getX() / xNumIcons;
		int slotY = screenSize.getY() /yNumIcons;
		// The smaller side is used so the grid fits both ways. For example, on a 1080x1920
		// portrait screen slotX is 216 and slotY is 213, so slotSize is 213, marginX is
		// (1080-1065)/2 = 7 and marginY is (1920-1917)/2 = 1.
		if(slotX < slotY)	{
			slotSize = slotX;
		}
		else	{
			slotSize = slotY;
		}
		
		marginX = (screenSize.getX() - xNumIcons*slotSize)/2;
		marginY = (screenSize.getY() - yNumIcons*slotSize)/2;
		
	}
	
	protected void add(Playable icon)	{
		
		ctx.getLayerManager().getUserLayer().addPlayable(icon);
		icons.add(icon);
	}
		
	public void close() {
		clear();
		uiWindowListener.onWindowClosed();
	}

	public void clear() {
		for(int i = 0 ; i < icons.size(); i++)	{
			ctx.getLayerManager().getUserLayer().remove(icons.get(i));
		}
		icons.clear();				
	}

	protected void addBackground() {
		V2d center = V2d.div(screenSize, 2);
		Icon shadow = new Icon(ctx, new TextureInfo(RpgPack.BACKPACK,0), center, V2d.add(screenSize, 4), false);
		shadow.getSpriteModel().setRequestedSize(V2d.add(screenSize, 4));
		add(shadow);
	}
	
	protected V2d getNextItemPos()	{
		// The column wraps before the position is computed, so a full row only moves on when the
		// next slot is asked for. The row then stays on the last row that was filled.
		if(col == xNumIcons)	{
			col = 0;
			row++;
		}
		
		// Y is measured from the bottom, so row 0 is the top row. With the numbers above, slot
		// (0,0) is at x 0+106+7 = 113 and y 1920-0-106-1 = 1813.
		V2d newPos = new V2d(col*slotSize + slotSize/2 + marginX, screenSize.getY() - slotSize*row - slotSize/2 - marginY);
		
		col++;
		return newPos;
	}
	
	protected void setStorageItems(ArrayList<Integer> allItems, float priceRatio, int startRow, int emptySlots, boolean backpack)	{		
		setStorageItems(allItems, priceRatio, startRow, emptySlots, new TextureInfo(RpgPack.UI_CONTROLLS, backpack ? 12 : 13));
	}
	
	protected void setStorageItems(ArrayList<Integer> allItems, float priceRatio, int startRow, int emptySlots, TextureInfo pageIcon)	{		
		if(!page.containsKey(startRow))	{
			page.put(startRow, 0);
		}
		// A list that shrank keeps its page on its new last page.
		page.put(startRow, Math.min(page.get(startRow), Math.max(0, lastPage(allItems.size()))));
		
		allEmptySlots.put(startRow, emptySlots);
		
		ArrayList<Integer> items;
		
		// Only lists longer than one page are sliced. For 45 ids, page 1 takes indices 20 to 39
		// and page 2 takes 40 to 44.
		if(allItems.size() > ITEMS_PER_PAGE)	{			
			items = new ArrayList<Integer>();
			for(int i = page.get(startRow)*ITEMS_PER_PAGE; i < allItems.size() && i < (page.get(startRow)+1)*ITEMS_PER_PAGE; i++)	{
				items.add(allItems.get(i));
			}
		}
		else	{
			items = allItems;
		}
		
		// This list's old views are taken off the layer and out of icons before it is redrawn, so
		// that switching pages leaves no stale slots.
		if(storageItems.containsKey(startRow))	{
			for(int i = 0 ; i < storageItems.get(startRow).size(); i++)	{				
				ctx.getLayerManager().getUserLayer().remove(storageItems.get(startRow).get(i));
				icons.remove(storageItems.get(startRow).get(i));
			}
			storageItems.get(startRow).clear();
		}
		else	{
			storageItems.put(startRow, new ArrayList<ItemView>());
		}		
		// The full list is stored, not the slice, because paging slices it again.
		itemIds.put(startRow, allItems);
		
		row = startRow;
		this.col = 0;
		
		// A value of -1 pads the page to 20 slots, so 7 items get 13 empty slots.
		if(emptySlots == -1)	{
			emptySlots = ITEMS_PER_PAGE - items.size();
		}
		
		for(int i = 0 ; i < items.size() + emptySlots && i < ITEMS_PER_PAGE; i++)	{
			
			V2d pos = getNextItemPos();
			ItemView view;
			if(i < items.size())	{
				view = new ItemView(ctx, itemManager.createItemById(items.get(i)));
			}
			else	{
				view = new EmptyItem(ctx);
			}
			view.setPosition(pos);
			// Empty slots get no price and no click handler.
			if(view.getItem().getType() != ItemType.EMPTY)	{
				// A ratio of zero or less shows no price.
				if(priceRatio > 0.0f)	{
					view.setPrice(roundPrice(view.getItem().getParam(ItemParam.PRICE)*priceRatio));
				}
				final ItemView itemView = view;
				view.setItemContainer(new ItemsContainer() {
					
					@Override
					public void itemClicked(ItemView item) {
						// The handler reports the view captured here together with its list's
						// start row.
						GameWindow.this.itemClicked(itemView, startRow);
					}
				});
			}
			view.resize(new V2d(slotSize));
			add(view);
			
			storageItems.get(startRow).add(view);
		}
		
		col = 0;
		
		if(spaceRow == -1)	{
			// After the loop, row is the last row that was filled, so spaceRow is the row just
			// below the first list.
			spaceRow = row + 1;
		}
				
		if(allItems.size() > ITEMS_PER_PAGE)	{			
			addPageButton(startRow, pageIcon, priceRatio);
		}
		else	{
			// A list that now fits on one page goes back to page 0, and an existing button is only
			// relabelled.
			page.put(startRow, 0);
			updatePageButton(startRow);
		}
	}
	
	public void itemClicked(ItemView item, int storageId)	{
		
	}

	/**
	 * Puts the icon at the current column of spaceRow. It returns the row after spaceRow and
	 * leaves the cursor there.
	 */
	protected int addSpace(final Icon icon, int startRow)	
	{
		row = spaceRow;
		if(icon != null)	
		{
			icon.setPosition(getNextItemPos());
			add(icon);
		}
		
		return ++row;
	}
	
	/**
	 * Truncates the price toward zero, then rounds down to whole thousands above 999 and to whole
	 * millions above 999999. For example, 1234.7 becomes 1000, 2500000 stays 2000000 and 999 stays
	 * 999.
	 */
	public int roundPrice(float price)	{
		int rounded = (int) price;
		if(rounded > 999999)	{
			rounded = (rounded/1000000)*1000000;
		}
		else if(rounded > 999)	{
			rounded = (rounded/1000)*1000;
		}
		return rounded;
	}

	private void addPageButton(final int startRow, TextureInfo pageIcon, final float priceRatio) {
		// A list gets at most one button. Each new button sits on spaceRow, one icon width further
		// left than the one before it, because its offset is multiplied by the number of buttons.
		if(!pageButtons.containsKey(startRow)) 	{
			TextButton nextButton = new TextButton(ctx, pageIcon, new TextInfo("", slotSize/3, -1));
			pageButtons.put(startRow, nextButton);
			icons.add(nextButton);
			nextButton.setSize(UIHelper.getIconSize());
			int yPos = screenSize.getY() - slotSize*spaceRow - slotSize/2 - marginY;
			nextButton.setPosition(new V2d(screenSize.getX() - UIHelper.getIconSize().getX()*pageButtons.size(), yPos));
			ctx.getLayerManager().getUserLayer().addPlayable(nextButton);
			nextButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public boolean onClick() {
					// Pages cycle, so 45 ids go 0, 1, 2, 0.
					int currentPage = page.get(startRow);
					// The last page wraps to 0.
					int lastPage = lastPage(itemIds.get(startRow).size());
					if(currentPage >= lastPage)	{
						page.put(startRow, 0);
					}					
					else	{
						page.put(startRow, currentPage+1);
					}
					updatePageButton(startRow);
					// pageIcon is only read when a button is created, and the button already
					// exists here, so null is passed.
					setStorageItems(itemIds.get(startRow), priceRatio, startRow, allEmptySlots.get(startRow), null);
					return true;
				}
			});
		}
		updatePageButton(startRow);
	}

	private void updatePageButton(int startRow) {
		if(pageButtons.containsKey(startRow))	{
			int lastPage = lastPage(itemIds.get(startRow).size());
			// The label is one-based, for example "2/3".
			String lab = (page.get(startRow).intValue() + 1) + "/" + (lastPage+1);
			pageButtons.get(startRow).setText(lab);
		}
	}

	/** The last page of a list of count items: 45 items give ceil(2.25)-1 = 2, so pages 0..2; none give -1. */
	private static int lastPage(int count) {
		return (int) Math.ceil(count/(float)ITEMS_PER_PAGE) - 1;
	}
}
