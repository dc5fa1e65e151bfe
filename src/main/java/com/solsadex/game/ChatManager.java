/*
 * Shows the most recent chat lines over the game. Up to four messages and their colours are held
 * in two parallel lists and drawn by a fixed set of text labels on the chat layer, with a shadow
 * icon on the context layer behind them. setScreenSize must run before addMessage, since it
 * creates the labels and sets the screen width used to wrap long lines. Each added line schedules
 * a tick, and ticks drop the oldest line at most once per 20 seconds. Each redraw also moves the
 * gravepack by the height the lines take.
 */
package com.solsadex.game;

import com.pelnonor.commons.Gravepack;
import com.pelnonor.commons.RpgPack;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.L;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;

public class ChatManager extends Playable {

	private V2d screenSize;
	private ArrayList<TextLabel> labels;
	private ArrayList<String> msgs;
	private ArrayList<Integer> colors;
	private int linesCount = 4;
	/**
	 * This starts at construction time, so no line is dropped in the first 20 seconds.
	 */
	private long lastRemovedChatTime = System.currentTimeMillis();
	private Icon shadow;
	private Gravepack gravepack;
	
	public ChatManager(GameContext ctx, Gravepack gravepack) {
		super(ctx);
		labels = new ArrayList<TextLabel>(3);
		msgs = new ArrayList<String>(3);
		colors = new ArrayList<Integer>(3);
		shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 15), V2d.V0, V2d.V0, false);
		this.gravepack = gravepack;
	}
	
	public void addMessage(String id, String msg, int color) {
		L.d(this, "rcv messagefrom "  + id + " msg: " + msg );
		String line = id + ": " + msg;
		// Allows five characters per icon width. An 800 screen with 64 icons gives 12 * 5 = 60.
		// Longer text is split recursively, and the id plus ": " is subtracted from each part. An id
		// that leaves no room for text gets its message on one line.
		int chopIdx = (screenSize.getX()/UIHelper.getIconSize().getX())*5;
		if (line.length() > chopIdx && chopIdx > id.length() + 2) {
			addMessage(id, msg.substring(0, chopIdx - id.length() - 2), color);
			addMessage(id, msg.substring(chopIdx - id.length() - 2), color);
		} else {
			// Keeping msgs at most linesCount long also keeps every index used in updateChat
			// inside the labels list.
			if (msgs.size() == linesCount) {
				msgs.remove(0);
				colors.remove(0);
			}
			msgs.add(line);
			colors.add(color);
			updateChat();
			updateBackground();
			ctx.getTaskExecutor().addTask(ChatManager.this, Event.TickEvent, 1000 * 30);
		}
	}
	
	private void updateBackground() {
		int iconSize = UIHelper.getIconSize().getX();
		if (msgs.size() > 0) {
			if (!ctx.getLayerManager().getContextLayer().getContainedPlayables().contains(shadow)) {
				ctx.getLayerManager().getContextLayer().addPlayable(shadow);
			}
			shadow.setPosition(new V2d(
					(int)(screenSize.getX() / 2 + iconSize * 1.5),
					(int) (screenSize.getY() + iconSize * 0.6 - (iconSize / 3) * msgs .size())));
		} else {
			ctx.getLayerManager().getContextLayer().remove(shadow);
		}
		
		if (msgs.size() > 0) {
			// Each line takes a third of an icon, plus a sixth for margin: two lines with 64-pixel
			// icons give 128/3 + 64/6 = 42 + 10 = 52.
			gravepack.updatePos(msgs.size() *iconSize/3 + iconSize/6);
		} else {
			gravepack.updatePos(0);
		}
	}
	
	private void updateChat() {
		// All labels are blanked first, so a label whose message was dropped shows nothing. Label
		// i then shows the i-th oldest message.
		for (int i = 0; i < labels.size(); i++) {
			labels.get(i).setText("");
		}
		for (int i = 0; i < msgs.size(); i++) {
			labels.get(i).setText(msgs.get(i), colors.get(i));
		}
	}
	
	public void setScreenSize(V2d screenSize) {
		this.screenSize = screenSize;
		int iconSize = UIHelper.getIconSize().getX();
		int x = (int) (iconSize * 1.6);
		int y = screenSize.getY() + iconSize / 11;
		int vspace = iconSize / 3;
		// Labels and the shadow are added only on the first call. Later calls just resize the
		// shadow and reposition the labels.
		if (labels.size() == 0) {
			ctx.getLayerManager().getContextLayer().addPlayable(shadow);	
			for (int i = 0; i < linesCount; i++) {
				TextInfo ti = new TextInfo("", iconSize / 3, -1);
				TextLabel textLabel = new TextLabel(ctx, ti, V2d.V0);
				ctx.getLayerManager().getChatLayer().addPlayable(textLabel);
				labels.add(textLabel);
			}
		}
		shadow.getSpriteModel().setRequestedSize(
				new V2d(screenSize.getX() + 4, (int) (iconSize * 1.5)));
		updateBackground();
		
		for (int i = 0; i < linesCount; i++) {
			labels.get(i).getSpriteModel().setPosition(new V2d(x, y - i * vspace));
		}
	}

	@Override
	public boolean onEvent(Event event) {
		boolean handled = false;
		// 13 is the tick event type
		if(event.getEventType() == 13) {
			// Too soon after the last removal, so the tick is tried again 15 seconds later instead
			// of removing a line.
			if (System.currentTimeMillis() - lastRemovedChatTime < 1000 * 20) {
				ctx.getTaskExecutor().addTask(ChatManager.this, Event.TickEvent, 1000 * 15);
			} else if (!msgs.isEmpty()) {
				lastRemovedChatTime = System.currentTimeMillis();
				msgs.remove(0); 
				colors.remove(0);
				updateChat();
				updateBackground();
			} 
			// The tick counts as handled even when nothing was removed.
			handled = true;
		}
		return handled;
	}
}
