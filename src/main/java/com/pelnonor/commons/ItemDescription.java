/*
 * Builds a modal item-details popup on the popup layer: a full-screen shadow, a sized frame, a
 * copy of the clicked item's view, up to two name lines, a column of parameter rows and a close
 * button. All sizes and offsets derive from iconSize, one and a half times the UI icon width, so
 * the layout scales with the screen. The constructor does all the work and adds every element to
 * the popup layer. Callers may then place extra buttons with addButton, and close clears the
 * layer.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemParam;
import com.pelnonor.logic.ItemType;
import com.pelnonor.logic.LogicGS;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.GameContext;
import com.solsadex.game.UIHelper;
import com.solsadex.game.effects.NotificationsManager;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.TextUtil;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;
import java.util.Locale;

public class ItemDescription {
	/**
	 * Six parameter rows, filled top-down by a running index in the constructor; rows left unused
	 * keep empty text but are still added to the layer.
	 */
	private ArrayList<TextLabel> itemDescriptions = new ArrayList<TextLabel>();
	
	private GameContext ctx;
	private ItemView itemView;

	private V2d screenSize;
	protected int iconSize;
	private V2d position;
	private Icon shadow;
	private TextLabel itemName;
	private TextLabel itemName2;
	private Icon itemFrame;
	private V2d frameSize;
	private Button closeButton;

	public ItemDescription(GameContext ctx, ItemView orgItemView,
			boolean weaponValid, boolean levelValid, boolean twoHandValid) {
		this.ctx = ctx;

		// A new ItemView for the same item is built here, so the resize and position calls below
		// act on this copy and not on orgItemView.
		itemView = new ItemView(ctx, orgItemView.getItem());

		String lang = ctx.getFilesManager().readSetting("language", "");
		Locale locale = LogicGS.getLocale(lang);
		boolean wideChar = LogicGS.wideCharacters(lang);

		Item item = itemView.getItem();

		this.screenSize = ctx.getLayerManager().getScreenSize();
		// For example, an icon width of 64 gives iconSize 96; the frame below is then 384 by 288
		// and the default name font is 36.
		iconSize = (int) (UIHelper.getIconSize().getX() * 1.5);
		// Anchor point: the screen centre, shifted by half an icon width on the y axis; every
		// other element is placed as an offset from it.
		position = new V2d(screenSize.getX() / 2, screenSize.getY() / 2
				+ UIHelper.getIconSize().getX() / 2);

		itemView.setPosition(new V2d(position.getX() + iconSize,
				(int) (position.getY() - iconSize * 0.5)));
		itemView.resize(new V2d((int) (iconSize * 1.5)));

		shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 7),
				V2d.div(screenSize, 2), V2d.add(screenSize, 4), false);

		int labelFontSize = (int) (iconSize / 2.6);
		// The name wraps at 15 characters per line, or 7 for wide-character languages. If that
		// takes more than two lines, it is re-wrapped at 22 (or 11) with the smaller font
		// iconSize/4. Only the first two lines are ever shown.
		String name = TextUtil.wrapText(item.getName(), wideChar ? 7 : 15,
				locale);
		String[] nameParts = name.split("\n");
		if (nameParts.length > 2) {
			name = TextUtil.wrapText(item.getName(), wideChar ? 11 : 22, locale);
			nameParts = name.split("\n");
			labelFontSize = iconSize / 4;
		}
		itemName = new TextLabel(ctx, new TextInfo("", labelFontSize, -1),
				V2d.add(
						position,
						new V2d((int) (-1.7 * iconSize), (int) (iconSize * 1.4))));
		itemName2 = new TextLabel(ctx, new TextInfo("", labelFontSize, -1),
				V2d.add(position, new V2d((int) (-1.7 * iconSize), iconSize * 1)));

		int paramFontSize = iconSize / 4;
		int wrapDescription = 15;
		// German labels for items with dexterity get a slightly smaller font; a description over
		// 45 characters then overrides the font with iconSize/5 and widens wrapping to 20.
		if (item.hasParam(ItemParam.DEXTERITY) && lang.equals("de")) {
			paramFontSize = (int) (iconSize / 4.5);
		}
		if (item.getDescription().length() > 45) {
			paramFontSize = iconSize / 5;
			wrapDescription = 20;
		}
		if(wideChar) {
			// The compound assignment truncates back to int, so 15 becomes 7 and 20 becomes 10.
			wrapDescription *= 1./2.;
		}
		// Row i sits at y offset 0.5*iconSize - iconSize*i/3.5. With iconSize 96 the rows land at
		// 48, 20, -6, -34, -61 and -89 after the int cast.
		for (int i = 0; i < 6; i++) {
			itemDescriptions.add(new TextLabel(ctx, new TextInfo("",
					paramFontSize, -1), V2d.add(position, new V2d(
					(int) (-1.7 * iconSize), (int) (0.5 * iconSize - iconSize
							* i / 3.5)))));
		}

		itemFrame = new Icon(ctx, new TextureInfo(RpgPack.FRAME, 0), position,
				false);
		frameSize = new V2d(iconSize * 4, iconSize * 3);
		itemFrame.getSpriteModel().setRequestedSize(frameSize);
		// Placed by getRightTop, one and a half icons right of and one icon off the anchor, and
		// sized to 0.7 icon.
		closeButton = new Button(ctx,
				new TextureInfo(RpgPack.UI_CONTROLLS, 11), getRightTop(), false);
		closeButton.setSize(new V2d((int) (iconSize * 0.7)));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				close();
				return true;
			}
		});

		NotificationsManager nm = ctx.getNotificationsManager();
		// The second argument is -1 normally and -0x10000 when weaponValid is false; the level and
		// two-hand rows do the same with their own flags.
		itemName.setText(nameParts[0], weaponValid ? -1 : -0x10000);
		if (nameParts.length > 1) {
			itemName2.setText(nameParts[1], weaponValid ? -1 : -0x10000);
		}
		int descPos = 0;
		String critic = "";
		if (item.hasParam(ItemParam.CRITIC)) {
			critic = " +" + String.valueOf(item.getParam(ItemParam.CRITIC));
		}
		// The SUBTYPE param is used as an index into WeaponType.values(), and that constant's name
		// is the string key. Any critic bonus is appended as " +n".
		if (item.getType() == ItemType.WEAPON
				&& item.hasParam(ItemParam.SUBTYPE)) {
			itemDescriptions.get(descPos++).setText(
					(nm.getString("type") + ": "
							+ nm.getString(WeaponType.values()[(item
									.getParam(ItemParam.SUBTYPE))].toString()) + critic),
					weaponValid ? -1 : -0x10000);
		}
		if (item.hasParam(ItemParam.DAMAGE)) {
			itemDescriptions.get(descPos++).setText(
					nm.getString("damage") + ": "
							+ String.valueOf(item.getParam(ItemParam.DAMAGE)),
					-1);
		}
		if (item.hasParam(ItemParam.MANA)) {
			itemDescriptions.get(descPos++).setText(
					nm.getString("mana") + ": "
							+ String.valueOf(item.getParam(ItemParam.MANA)),
					-1);
		}
		if (item.hasParam(ItemParam.DEXTERITY)) {
			itemDescriptions.get(descPos++).setText(
					nm.getString("dexterity") + ": "
							+ String.valueOf(item.getParam(ItemParam.DEXTERITY)),
					-1);
		}
		if (item.hasParam(ItemParam.ARMOR)) {
			itemDescriptions.get(descPos++).setText(
					nm.getString("armor") + ": "
							+ String.valueOf(item.getParam(ItemParam.ARMOR)),
					-1);
		}
		if (item.hasParam(ItemParam.SPEED)) {
			itemDescriptions.get(descPos++).setText(
					nm.getString("speed") + ": "
							+ String.valueOf(item.getParam(ItemParam.SPEED)),
					-1);
		}
		if (item.hasParam(ItemParam.LEVEL)) {
			int lvl = item.getParam(ItemParam.LEVEL);
			itemDescriptions.get(descPos++).setText(
					nm.getString("level") + ": " + String.valueOf(lvl),
					levelValid ? -1 : -0x10000);
		}
		// Ranged items show their range instead of the two-handed row.
		if (item.hasParam(ItemParam.TWOHAND) && !item.hasParam(ItemParam.RANGE)) {
			itemDescriptions.get(descPos++).setText(
					nm.getString("two_handed"), twoHandValid ? -1 : -0x10000);
		}
		if (item.hasParam(ItemParam.RANGE)) {
			itemDescriptions.get(descPos++).setText(
					nm.getString("range") + ": "
							+ String.valueOf(item.getParam(ItemParam.RANGE)),
					-1);
		}
		String desc = item.getDescription();
		// Spell protection is appended to the free-text description, with a separating space only
		// when the description is non-empty. For example, a description "Old blade" and a value of
		// 15 gives "Old blade", the localised label, ": 15%".
		if (item.hasParam(ItemParam.SPELL_PROTECTION)) {
			if(!desc.equals("")) {
				desc += " ";
			}
			desc += nm.getString("spell_protection") + ": "
					+ String.valueOf(item.getParam(ItemParam.SPELL_PROTECTION))
					+ "%";
		}
		// The combined description takes the next free row. It is wrapped to wrapDescription
		// characters, so it may span several text lines within one label.
		if(!desc.equals("")) {
			itemDescriptions.get(descPos++).setText(
					TextUtil.wrapText(desc, wrapDescription, locale), -1);
		}

		// Everything goes onto the shared popup layer, which close() empties.
		ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
		ctx.getLayerManager().getPopupLayer().addPlayable(itemFrame);
		ctx.getLayerManager().getPopupLayer().addPlayable(itemName);
		ctx.getLayerManager().getPopupLayer().addPlayable(itemName2);
		ctx.getLayerManager().getPopupLayer().addPlayable(closeButton);
		ctx.getLayerManager().getPopupLayer().addPlayable(itemView);
		for (int i = 0; i < itemDescriptions.size(); i++) {
			ctx.getLayerManager().getPopupLayer()
					.addPlayable(itemDescriptions.get(i));
		}
	}

	/**
	 * Clears the entire popup layer, so it also removes buttons added through addButton and
	 * anything else placed there.
	 */
	public void close() {
		ctx.getLayerManager().getPopupLayer().clear();
	}

	/**
	 * The three bottom anchors lie two iconSize below the anchor on y; left and right are one icon
	 * to either side of centre.
	 */
	public V2d getBottomRight() {
		return new V2d(position.getX() + iconSize, position.getY()
				- (iconSize * 2));
	}

	public V2d getBottomLeft() {
		return new V2d(position.getX() - iconSize, position.getY()
				- (iconSize * 2));
	}

	public V2d getBottomCenter() {
		return new V2d(position.getX(), position.getY() - (iconSize * 2));
	}

	public V2d getRightTop() {
		return new V2d((int) (position.getX() + iconSize * 1.5),
				position.getY() + (iconSize * 1));
	}

	/**
	 * Sizes the button to one icon and places it at slot 0 (left), 1 (centre) or 2 (right) of the
	 * bottom row. Any other pos leaves its position unchanged, but the button is still added.
	 */
	public void addButton(Button button, int pos) {
		button.setSize(new V2d(iconSize));
		if (pos == 0) {
			button.setPosition(getBottomLeft());
		} else if (pos == 1) {
			button.setPosition(getBottomCenter());
		} else if (pos == 2) {
			button.setPosition(getBottomRight());
		}
		ctx.getLayerManager().getPopupLayer().addPlayable(button);
	}
}
