/*
 * Checks the credits screen with Robolectric. Both credit texts must carry URL spans that match
 * their string resources, and a click on the music link must start a view intent for that URL. A
 * long click on the app name opens a dialog whose text runs as a command: a set command writes the
 * named setting to the settings store and reports key=value in a toast. Each test builds its own
 * activity.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.solsadex.android.engine.io.FilesManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Credits screen and command tool on its app name. */
@RunWith(RobolectricTestRunner.class)
public class CreditsActivityTest {

	@After
	public void dropAcraHandler() {
		// The default uncaught-exception handler is process-wide, so one set while the activity
		// ran would otherwise carry over into later tests in the same JVM.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void creditsLinksAreClickable() {
		CreditsActivity activity = Robolectric.buildActivity(CreditsActivity.class).setup().get();
		TextView link = activity.findViewById(R.id.credits_link);
		URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		assertEquals(activity.getString(R.string.credits_link), spans[0].getURL());
		// Without a movement method, the spans would not react to taps in a TextView.
		assertNotNull(link.getMovementMethod());
		TextView music = activity.findViewById(R.id.credits_music_link);
		spans = ((Spanned) music.getText()).getSpans(0, music.length(), URLSpan.class);
		assertEquals(activity.getString(R.string.credits_music_link), spans[0].getURL());
		// onClick is called on the span directly, so the test checks the intent it starts rather
		// than touch handling.
		spans[0].onClick(music);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(spans[0].getURL(), view.getDataString());
	}

	@Test
	public void setCommandStoresSetting() {
		CreditsActivity activity = Robolectric.buildActivity(CreditsActivity.class).setup().get();
		// performLongClick returns true only when a listener consumed the click.
		assertTrue(activity.findViewById(R.id.credits_app_name).performLongClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText("set login_host 10.0.2.2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work posted by the button before the asserts.
		ShadowLooper.idleMainLooper();
		// The value is read back through a new FilesManagerImpl, which shows that it was persisted
		// and not only held by the activity.
		assertEquals("10.0.2.2", new FilesManagerImpl(activity).readSetting("login_host", ""));
		assertEquals("login_host=10.0.2.2", ShadowToast.getTextOfLatestToast());
	}
}
