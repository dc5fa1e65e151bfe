/*
 * Shows a dialogue box on the user layer that steps through a list of sentences one at a time. The
 * constructor builds a frame, a text label and ok and cancel buttons, adds all four to the user
 * layer and positions them through screenResized. Ok moves to the next sentence; past the last one
 * it removes the four playables, marks the box closed and reports true to the listener. Cancel
 * tears the box down at once and reports false. Once closed, screenResized does nothing, so later
 * resize calls are harmless.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.GAME;
import com.pelnonor.logic.LogicGS;
import com.pelnonor.logic.Sentence;
import com.solsadex.game.GameContext;
import com.solsadex.game.UIHelper;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.TextUtil;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;
import java.util.Locale;

public class Conversation {
	private Button buttonOk;
	private Button buttonCancel;
	private Icon shadow;
	private TextLabel text;
	/**
	 * -1 means no sentence is active; the constructor sets it to 0 and both close paths set it
	 * back to -1.
	 */
	private int sentenceNr = -1;
	private GameContext ctx;
	private String lang;
	private Locale locale;
	private boolean visible = true;

	public Conversation(final GameContext ctx, final ArrayList<Sentence> sentences, final ConversationListener conversationListener) {
		this.ctx = ctx;

		// The list must hold at least one sentence, because get(0) is read straight away when
		// building the label.
		sentenceNr = 0;
		// The stored language, empty by default, sets the locale, the wrap width in
		// getSentenceText and right alignment for codes starting with "ar".
		lang = ctx.getFilesManager().readSetting("language", "");
		locale = LogicGS.getLocale(lang);

		V2d screenSize = ctx.getLayerManager().getScreenSize();
		V2d center = getCenter(screenSize);

		int iconSize = UIHelper.getIconSize().getX();

		shadow = new Icon(ctx, new TextureInfo(RpgPack.CHAT_FRAME, 0), center, false);
		// The frame is six icons wide and four high; with a 64-pixel icon that is 384 by 256.
		shadow.getSpriteModel().setRequestedSize(new V2d(iconSize * 6, iconSize * 4));
		ctx.getLayerManager().getUserLayer().addPlayable(shadow);

		// npcName is passed as null, so no speaker prefix is added; the font is a third of the
		// icon size and the player's own sentences get a different colour from the others.
		TextInfo ti = new TextInfo(getSentenceText(sentences.get(sentenceNr), null), iconSize / 3, sentences.get(sentenceNr).isMy() ? 0xff8eb856 : 0xffffffff);
		if (lang.startsWith("ar"))
			ti.setAlign(TextAlign.RIGHT);
		// Created at the origin and placed by the screenResized call at the end of the
		// constructor.
		text = new TextLabel(ctx, ti, V2d.V0);
		ctx.getLayerManager().getUserLayer().addPlayable(text);

		buttonOk = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 0), V2d.V0, false);
		ctx.getLayerManager().getUserLayer().addPlayable(buttonOk);

		buttonCancel = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 1), V2d.V0, false);
		ctx.getLayerManager().getUserLayer().addPlayable(buttonCancel);

		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				// The index is increased before the bounds check, so with three sentences the
				// third click makes it 3 and takes the closing branch.
				sentenceNr += 1;

				if (sentenceNr < sentences.size())
					text.setText(getSentenceText(sentences.get(sentenceNr), null), sentences.get(sentenceNr).isMy() ? 0xff8eb856 : 0xffffffff);
				else {
					sentenceNr = -1;
					ctx.getLayerManager().getUserLayer().remove(text);
					ctx.getLayerManager().getUserLayer().remove(buttonOk);
					ctx.getLayerManager().getUserLayer().remove(buttonCancel);
					ctx.getLayerManager().getUserLayer().remove(shadow);
					visible = false;
					if (conversationListener != null) {
						conversationListener.onConversationEnd(true);
						// Runs after the listener is told, and only in MMO games: if the last
						// shown text contains a particular name, the game's rating page is opened.
						if (text.getText().contains("Jonas Weller") && LogicGS.gameType == GAME.MMO)
							ctx.getGameListener().openRatingPage();
					}
				}
				// Both branches report the click as handled.
				return true;
			}

		});

		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				// Cancel closes whatever sentence is showing and reports false instead of true.
				sentenceNr = -1;
				ctx.getLayerManager().getUserLayer().remove(text);
				ctx.getLayerManager().getUserLayer().remove(buttonOk);
				ctx.getLayerManager().getUserLayer().remove(buttonCancel);
				ctx.getLayerManager().getUserLayer().remove(shadow);
				visible = false;
				if (conversationListener != null)
					conversationListener.onConversationEnd(false);
				return true;
			}

		});

		buttonOk.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
		buttonCancel.getSpriteModel().setRequestedSize(UIHelper.getIconSize());

		// Called last because it positions all four playables, which must exist by then.
		screenResized(screenSize);
	}

	private String getSentenceText(Sentence sentence, String npcName) {
		String txt = sentence.getText();
		// A "name: " prefix is added only when a name is given and the sentence is not the
		// player's own.
		if ( !(npcName == null || sentence.isMy()))
			txt = npcName + ": " + txt;
		// Wraps at 19 characters for wide-character languages and at 33 otherwise.
		return TextUtil.wrapText(txt, LogicGS.wideCharacters(lang) ? 19 : 33, locale);
	}

	private V2d getCenter(V2d screenSize) {
		V2d center = V2d.div(screenSize, 2);
		// Screens under 500 high get the centre moved 40 on Y; an 800 by 400 screen gives (400,
		// 200) and then (400, 240).
		if (screenSize.getY() < 500)
			center.add(0, 40);
		return center;
	}

	public void screenResized(V2d screenSize) {
		if (visible) {
			V2d center = getCenter(screenSize);

			shadow.setPosition(center);
			int iconSize = UIHelper.getIconSize().getX();

			// The text is placed 2.8 icons left of centre and 1.8 icons along Y; with a 50 icon
			// and centre (400, 300) that is (260, 390).
			text.getSpriteModel().setPosition(new V2d((int) (center.getX() - 2.8 * iconSize), (int) (center.getY() + 1.8 * iconSize)));
			// Ok sits one icon right of centre and two icons along Y, with cancel on the same row.
			buttonOk.setPosition(new V2d(center.getX() + iconSize * 1, center.getY() - iconSize * 2));
			if ( !ctx.getLayerManager().getUserLayer().getContainedPlayables().contains(buttonOk))
				// if ok button is hidden
				buttonCancel.setPosition(new V2d(center.getX(), center.getY() - iconSize * 2));
			else
				buttonCancel.setPosition(new V2d(center.getX() - iconSize * 1, center.getY() - iconSize * 2));
		}
	}

	public boolean isClosed() {
		return ! visible;
	}

	/**
	 * Callers can take this button off the layer; screenResized then centres cancel on its own.
	 */
	public Button getButtonOk() {
		return buttonOk;
	}

}
