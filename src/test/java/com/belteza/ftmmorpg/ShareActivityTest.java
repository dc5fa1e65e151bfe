/*
 * Saves a save_slot setting and builds ShareActivity. It then checks that the link shows the share
 * URL with the slot appended, drawn underlined. It also checks the three link actions: copy puts
 * the URL on the clipboard, share starts a send intent, and tapping the link starts a view intent,
 * each carrying the same URL.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.widget.TextView;

import com.solsadex.android.engine.io.FilesManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share screen's link, copy, share and view. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	@After
	public void dropAcraHandler() {
		// Resets the JVM-wide default handler to null after each test, so a handler set while the
		// activity starts does not outlive the test.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void linkIsCopiedSharedAndOpened() {
		new FilesManagerImpl(RuntimeEnvironment.getApplication()).saveSetting("save_slot", "hero 1&2");
		ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
		TextView link = activity.findViewById(R.id.share_link);
		// The slot is form-encoded: the space becomes + and & becomes %26, so "hero 1&2" gives
		// "hero+1%262".
		String url = activity.getString(R.string.share_url) + "hero+1%262";
		assertEquals(url, link.getText().toString());
		assertTrue((link.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

		activity.findViewById(R.id.button_copy_link).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		activity.findViewById(R.id.button_share_link).performClick();
		// Robolectric records started activities instead of launching them; each
		// getNextStartedActivity call takes the next one in order.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

		link.performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}
}
