/*
 * Checks the extra stuff screen, which builds one row per item id in the purchasable_items
 * setting. Each row holds an image followed by a description, and tapping the image returns that
 * item as the activity result. The settings are written before the activity is built, because it
 * reads them during setup, and the language setting picks translated names. The @After hook
 * restores the JVM default locale in case the screen changed it.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsadex.android.engine.io.FilesManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The extra stuff screen lists the purchasable items. */
@RunWith(RobolectricTestRunner.class)
public class ExtraStuffActivityTest {

	/**
	 * Captured when the test instance is created, before any activity runs.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		Locale.setDefault(locale);
	}

	private LinearLayout open(String language, String purchasableItems) {
		FilesManagerImpl fm = new FilesManagerImpl(RuntimeEnvironment.getApplication());
		fm.saveSetting("language", language);
		fm.saveSetting("purchasable_items", purchasableItems);
		return Robolectric.buildActivity(ExtraStuffActivity.class).setup().get().findViewById(R.id.parent_layout);
	}

	@Test
	public void showsOneRowPerItemAndReturnsTheTappedOne() {
		// "5:12" holds two ids separated by a colon, which gives two rows in that order: the long
		// bow, then the leather armor.
		LinearLayout rows = open("", "5:12");
		assertEquals(2, rows.getChildCount());
		ViewGroup bow = (ViewGroup) rows.getChildAt(0);
		// The row image must be a bitmap 96 pixels wide.
		assertEquals(96, ((BitmapDrawable) bow.getChildAt(0).getBackground()).getBitmap().getWidth());
		assertEquals("Long bow\nLevel: 4 Range: 7 Speed: 4 ", ((TextView) bow.getChildAt(1)).getText().toString());
		assertTrue(((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString().contains("Leather armor\nArmor: 3"));
		((ViewGroup) rows.getChildAt(1)).getChildAt(0).performClick();
		Activity activity = (Activity) rows.getContext();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("item_12", shadowOf(activity).getResultIntent().getStringExtra("RESULT_STRING"));
	}

	@Test
	public void emptySettingShowsNoRows() {
		// An empty setting gives zero rows, not one blank row.
		assertEquals(0, open("", "").getChildCount());
	}

	@Test
	public void languageSettingGivesTranslatedNames() {
		// With "de", item 5 gets its German name.
		LinearLayout rows = open("de", "5");
		assertTrue(((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).getText().toString().startsWith("Langbogen\n"));
	}
}
