/*
 * Holds dropped items as icons in a grid that starts one and a half icon widths from the left
 * edge, runs along the top of the screen and has 30 positions. Each added item schedules a clear
 * task, and each clear event removes the oldest item unless manualRemoved absorbs it. Clicking an
 * item moves it to the backpack through the subclass's addItemToBackpack. The clear button is
 * shown only while the pack is visible and not empty.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.ItemType;
import com.pelnonor.logic.RpgEvent;
import com.solsadex.game.GameContext;
import com.solsadex.game.UIHelper;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;

public abstract class Gravepack extends Playable  implements ItemsContainer{

	protected ArrayList<ItemView> items  = new ArrayList<ItemView>();
	/**
	 * Bounds the slot positions that addItem searches and that setScreenSize lays out. Items past
	 * it stay in the list but are not repositioned.
	 */
	private int gravepackCapacity = 30;
	private boolean visible = true;
	/**
	 * Counts items removed outside the timer, by a click or by clear. Each pending clear event
	 * uses up one count instead of removing an item, so that those items' timers don't take other
	 * items.
	 */
	private int manualRemoved = 0;
	private V2d screenSize = V2d.V0;
	private int margin = 0;
	protected GameContext ctx;
	private ItemManager itemManager;
	protected Backpack backpack;
	private Button clearButton;
	
	public Gravepack(GameContext ctx, ItemManager itemManager, Backpack backpack)	{
		super(ctx);
		this.ctx = ctx;
		this.itemManager = itemManager;		
		this.backpack= backpack;
		clearButton = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 14));
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				// clear empties the list first, so the final call hides the button.
				Gravepack.this.clear();
				Gravepack.this.removeAll();
				Gravepack.this.updateClearButtonPos();
				return true;
			}
		});
	}
		
	protected void removeAll() {
		
	}

	public void setScreenSize(V2d screenSize)	{
		this.screenSize = screenSize;
		int col = 0, row = 0;
		int miniMapWidth = (int) (UIHelper.getIconSize().getX()*1.5);
		int iconSize = UIHelper.getIconSize().getX();
		clearButton.setSize(UIHelper.getScaledIconSize(0.7));
		for(int i = 0 ; i < items.size() && i < gravepackCapacity; i++)	{
			ItemView item = items.get(i);
			item.resize(UIHelper.getIconSize());
			V2d pos = new V2d(iconSize/2 + miniMapWidth + col*iconSize, screenSize.getY() - iconSize/2 - row*iconSize - margin);
			item.setPosition(pos);
			col++;
			// A row wraps after a slot whose x passes the width minus about 3.44 icons. On a
			// 1000-wide screen with 100-pixel icons the limit is 655.6 and x runs 200, 300 up to
			// 700, which gives 6 per row.
			if(pos.getX() > screenSize.getX() - iconSize * 3 - iconSize/2.25)	{
				col = 0;
				row++;
			}
		}		
		updateClearButtonPos();
	}

	private void updateClearButtonPos() {
		if(visible)	{
			if(items.size() > 0)	{
				int iconSize = UIHelper.getIconSize().getX();
				clearButton.setPosition(new V2d((int)(iconSize * 1.16), screenSize.getY() - iconSize*2));
				// Checked so that the button is not added to the layer twice.
				if(!ctx.getLayerManager().getUserLayer().getContainedPlayables().contains(clearButton))	{
					ctx.getLayerManager().getUserLayer().addPlayable(clearButton);
				}
			}
			else	{
				ctx.getLayerManager().getUserLayer().remove(clearButton);
			}
		}
	}
	
	public void addItem(int id)	{
		addItem(new ItemView(ctx, itemManager.createItemById(id)));
	}
	
	private void addItem(ItemView item)	{
		if(visible)	{
			ctx.getLayerManager().getUserLayer().addPlayable(item);
		}
		item.resize(UIHelper.getIconSize());
		int col = 0, row = 0;
		int miniMapWidth = (int) (UIHelper.getIconSize().getX()*1.5);
		int iconSize = UIHelper.getIconSize().getX();
		// Takes the first position in the same sequence as setScreenSize that no existing item
		// occupies, so gaps left by removals are refilled.
		for(int i = 0 ; i < gravepackCapacity; i++)	{
			V2d pos = new V2d(iconSize/2 + miniMapWidth + col*iconSize, screenSize.getY() - iconSize/2 - row*iconSize - margin);
			boolean empty = true;
			col++;
			if(pos.getX() > screenSize.getX() - iconSize * 3 - iconSize/2.25)	{
				col = 0;
				row++;
			}
			
			for(int j = 0 ; j < items.size(); j++)	{
				if(items.get(j).getSpriteModel().getPosition().equals(pos))	{
					empty = false;
					break;
				}
			}
			if(empty)	{
				item.setPosition(pos);
				break;
			}
		}
		
		item.setItemContainer(this);
		items.add(item);		
		// One clear task is scheduled per added item, with a delay of 60*1000.
		ctx.getTaskExecutor().addTask(this, RpgEvent.gravePackClearEvent, 60*1000L);
		updateClearButtonPos();
	}
	
	@Override
	public boolean onEvent(Event event) {
		boolean handled = false;
		// gravepack clear event
		if(event.getEventType() == RpgEvent.GRAVEPACK_CLEAR)	{
			if(manualRemoved > 0)	{
				manualRemoved--;
				handled = true;
			}
			else	{
				if(!items.isEmpty())	{
					// Removes the oldest item. The remaining items keep their slots unless refresh
					// lays them out again.
					ctx.getLayerManager().getUserLayer().remove(items.remove(0));
					refresh();
					updateClearButtonPos();
				}			
				handled = true;
			}
		}		
		return handled;
	}
	
	@Override
	public void itemClicked(ItemView item) {
		// Gold is always taken and uses no backpack space.
		if(backpack.hasFreeSpace() || item.getItem().getType() == ItemType.GOLD)	{
			if(item.getItem().getType() != ItemType.GOLD)	{
				backpack.decreaseFreeSpace();
			}
			items.remove(item);
			ctx.getLayerManager().getUserLayer().remove(item);
			addItemToBackpack(item.getItem().getId());
			// Makes one pending clear event skip its removal.
			manualRemoved++;
			refresh();			
			updateClearButtonPos();
		}
		else	{
			ctx.getNotificationsManager().showNotification("BACKPACK_IS_FULL", 0);
		}
		
	}
	
	public void show()	{
		for(int i = 0 ; i < items.size(); i++)	{
			ctx.getLayerManager().getUserLayer().addPlayable(items.get(i));
		}
		visible = true;
		updateClearButtonPos();
	}
	
	public void close()	{
		for(int i = 0 ; i < items.size(); i++)	{
			ctx.getLayerManager().getUserLayer().remove(items.get(i));
		}
		ctx.getLayerManager().getUserLayer().remove(clearButton);
		visible = false;
	}
	
	public void clear()	{
		for(int i = 0 ; i < items.size(); i++)	{
			ctx.getLayerManager().getUserLayer().remove(items.get(i));
			// Each cleared item also makes one pending clear event skip.
			manualRemoved++;
		}
		items.clear();
	}
	
	public ArrayList<Integer> getAllItems()	{
		ArrayList<Integer> allItems = new ArrayList<Integer>();
		for(int i = 0 ; i < items.size(); i++)	{
			allItems.add(items.get(i).getItem().getId());
		}
		return allItems;
	}
	
	protected abstract void addItemToBackpack(int itemId);

	public void updatePos(int margin) {
		// The margin pushes the whole grid down before it is laid out again.
		this.margin = margin;
		setScreenSize(ctx.getLayerManager().getScreenSize());
	}
	
	public void refresh()	{
		// Lays the items out again only when the newest item sits at y 0.
		if(items.size() > 0 && items.get(items.size()-1).getSpriteModel().getPosition().getY() == 0)	{
			setScreenSize(ctx.getLayerManager().getScreenSize());
		}
	}
}
