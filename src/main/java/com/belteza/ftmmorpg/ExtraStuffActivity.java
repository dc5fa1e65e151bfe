/*
 * Lists the items named in the "purchasable_items" setting as rows of an image button and a
 * description, and returns the chosen one to the caller. onCreate loads all items for the current
 * locale's language file and splits the colon-separated id setting. For each id it cuts the item's
 * 96-pixel sprite out of its texture sheet to use as the button background. Clicking a button puts
 * its "item_<id>" tag into the result intent under "RESULT_STRING", sets RESULT_OK and finishes,
 * so the caller has to start this activity for a result.
 */
package com.belteza.ftmmorpg;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemLoader;
import com.pelnonor.logic.ItemParam;
import com.pelnonor.logic.LogicGS;
import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.android.util.GeneralUtils;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Extra perks available to user.
 * 
 */
public class ExtraStuffActivity extends Activity implements View.OnClickListener {
	// bitmap params
	private static BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();
	static {
		// ARGB_4444 stores 16 bits per pixel, half the memory of ARGB_8888, at the cost of colour
		// precision.
		BITMAP_OPTIONS.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_4444;
	}

	@Override
	public void onClick(View v) {
		// The tag is the string set on each button in onCreate, e.g. "item_42".
		String itemTag = (String) v.getTag();
		Intent result = new Intent();
		result.putExtra("RESULT_STRING", itemTag);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first: it calls super.onCreate and sets the layout that the findViewById below
		// depends on.
		initialize(savedInstanceState, R.layout.extra_stuff);

		FilesManagerImpl filesManager = new FilesManagerImpl(this);
		ItemLoader itemLoader = new ItemLoader(filesManager);
		String language = LogicGS.getLanguageFile(this.getResources().getConfiguration().locale);
		HashMap<Integer, Item> items = itemLoader.loadItems(language);

		FilesManagerImpl fm = new FilesManagerImpl(getBaseContext());
		String purchasableItemsString = fm.readSetting("purchasable_items", "");

		// An empty setting splits into a single empty string, which the loop skips; "3:17" yields
		// ids 3 and 17.
		String[] purchasableItems = purchasableItemsString.split(":");

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent_layout);

		// convert 64 dp to pixels
		Resources r = getResources();
		// 64 dp becomes 64 times the display density in pixels, e.g. 128 px at density 2.0; the
		// button is a square of that size.
		int px = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 64, r.getDisplayMetrics() );
		
		for (int i = 0; i < purchasableItems.length; i++) {
			// no purchasable items configured
			if (purchasableItems[i].length() == 0) {
				continue;
			}
			int itemId = Integer.valueOf(purchasableItems[i]);
			Item item = items.get(itemId);

			LinearLayout layout = new LinearLayout(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParams);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageButton imageButton = new ImageButton(this);
			imageButton.setTag("item_" + String.valueOf(itemId));
			imageButton.setOnClickListener(this);

			imageButton.setLayoutParams(new LinearLayout.LayoutParams(px, px));

			//get texture sprite index
			int spriteSheetIndex = (int) Math.floor(item.getTexturePosition() / 100) + 1;
			int spriteSheetPosition = item.getTexturePosition() - (spriteSheetIndex - 1) * 100;

			// Sheets are numbered from 1, so position 237 loads textures/items/3.png.
			String path = new StringBuilder("textures/").append("items").append("/").append(spriteSheetIndex).append(".")
					.append("png").toString();
			L.d(this, new StringBuilder("load ").append(path).toString());
			InputStream stream = filesManager.openAssetsInputStream(path);
			// If the sheet cannot be opened, the whole row is skipped and the item is not shown.
			if (stream != null) {
				// get the bitmap
				Bitmap bitmap = BitmapFactory.decodeStream(stream, null, BITMAP_OPTIONS);
				IOUtil.closeQuietly(stream);
				// get the sprite
				int xPos = spriteSheetPosition % 10;
				int yPos = spriteSheetPosition / 10;
				Bitmap sprite = Bitmap.createBitmap(bitmap, xPos * 96, yPos * 96, 96, 96);
				Drawable background = new BitmapDrawable(getResources(), sprite);

				imageButton.setBackgroundDrawable(background);

				// description box
				LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				TextView textView = new TextView(this);
				textView.setLayoutParams(textLayoutParams);
				textView.setTextColor(Color.WHITE);

				// Only the parameters the item has are listed, in this fixed order, each as
				// localized label, colon, value and a trailing space.
				String description = "";
				if (item.hasParam(ItemParam.LEVEL)) {
					description += getText(R.string.notification_level) + ": " + item.getParam(ItemParam.LEVEL) + " ";
				}
				if (item.hasParam(ItemParam.ARMOR)) {
					description += getText(R.string.notification_armor) + ": " + item.getParam(ItemParam.ARMOR) + " ";
				}
				if (item.hasParam(ItemParam.DEXTERITY)) {
					description += getText(R.string.notification_dexterity) + ": " + item.getParam(ItemParam.DEXTERITY) + " ";
				}
				if (item.hasParam(ItemParam.RANGE)) {
					description += getText(R.string.notification_range) + ": " + item.getParam(ItemParam.RANGE) + " ";
				}
				if (item.hasParam(ItemParam.MANA)) {
					description += getText(R.string.notification_mana) + ": " + item.getParam(ItemParam.MANA) + " ";
				}
				if (item.hasParam(ItemParam.SPEED)) {
					description += getText(R.string.notification_speed) + ": " + item.getParam(ItemParam.SPEED) + " ";
				}
				// The item name goes on the first line and the stats on the second.
				textView.setText(item.getName() + "\n" + description);

				layout.addView(imageButton);
				layout.addView(textView);
				
				// The row is attached only after both the button and the text are in it.
				parentLayout.addView(layout);
			}

		}

	}

	/**
	 * Initialize view.
	 * 
	 * @param savedInstanceState
	 * @param layoutResID
	 *            - layout id
	 */
	private void initialize(Bundle savedInstanceState, int layoutResID) {
		// set new language
		GeneralUtils.loadLanguage(getBaseContext());

		super.onCreate(savedInstanceState);
		setContentView(layoutResID);
	}

}
