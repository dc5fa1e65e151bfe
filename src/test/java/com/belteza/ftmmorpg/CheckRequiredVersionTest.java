/*
 * Runs CheckRequiredVersion.valid in a CreditsActivity under Robolectric, with settings read and
 * written through FilesManagerImpl. The first two tests store min_version directly. The others
 * leave it unset, so the check starts the remote configuration fetch from a local HTTP server, and
 * the test waits on that thread before reading the stored settings.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.solsadex.android.engine.io.FilesManagerImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.ConfigServer;

/** Version check and remote configuration (through the version check that starts it). */
@RunWith(RobolectricTestRunner.class)
public class CheckRequiredVersionTest {

	private Activity activity;
	private FilesManagerImpl settings;
	private HttpServer server;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(CreditsActivity.class).setup().get();
		settings = new FilesManagerImpl(activity);
	}

	@After
	public void tearDown() {
		// Resets the process-wide uncaught-exception handler so one test's handler cannot affect
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the file on a free port, points config_url at it and runs the check. */
	private boolean checkWithConfiguration(String file) throws Exception {
		server = ConfigServer.start(0, new File(file));
		// Port 0 lets the system pick a free port; the real one is read back from the server
		// address.
		settings.saveSetting("config_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/config");
		boolean valid = CheckRequiredVersion.valid(activity);
		// bounded wait for the background fetch
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("RemoteConfiguration")) {
				thread.join(10000);
			}
		}
		return valid;
	}

	@Test
	public void installedVersionMeetsMinimum() {
		// 67 passes here and 68 fails in the next test, so this is the boundary.
		settings.saveSetting("min_version", "67");
		assertTrue(CheckRequiredVersion.valid(activity));
	}

	@Test
	public void olderVersionShowsUpdateDialog() {
		settings.saveSetting("min_version", "68");
		assertFalse(CheckRequiredVersion.valid(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String text = ((TextView) shadowOf(dialog).getView()).getText().toString();
		// Only the end of the message is compared, so the wording before the link may change.
		assertTrue(text.endsWith(activity.getString(R.string.market_link2)));
	}

	@Test
	public void noMinimumFetchesTheConfiguration() throws Exception {
		// Without a stored minimum the check returns false and shows the no-connection toast,
		// while the fetch still stores every key from the file.
		assertFalse(checkWithConfiguration("stubs/config.properties"));
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals("67", settings.readSetting("min_version", null));
		assertEquals("5:12", settings.readSetting("purchasable_items", null));
		assertEquals("MMO", settings.readSetting("game_type", null));
		assertEquals("127.0.0.1", settings.readSetting("login_host", null));
		assertEquals("54555", settings.readSetting("login_port", null));
	}

	@Test
	public void failedFetchStoresNothing() throws Exception {
		// This fetch fails, as the test's name states, and neither key is written.
		assertFalse(checkWithConfiguration("stubs/missing.txt"));
		assertNull(settings.readSetting("min_version", null));
		assertNull(settings.readSetting("purchasable_items", null));
	}
}
