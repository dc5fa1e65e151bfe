/*
 * Plays the game for a person to watch, not as a check. It starts the harness with system-property
 * credentials and runs frames until the time runs out or the activity finishes. Along the way it
 * prints the game's log, filtered, and a one-line summary of the user layer whenever that summary
 * changes. At the end it reports the last toast if the game ended, and it always stops the
 * harness.
 */
package com.belteza.ftmmorpg;

import com.solsadex.game.model.Playable;
import com.solsadex.game.view.model.SpriteModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Not a test (its name keeps it out of the test run): plays the start against the stand-ins for
 * -Dlogin and -Dpassword during -Dseconds (10) and prints the packets (the servers' log), the
 * game's log and the user layer's playables whenever they change. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {

	@Test
	public void run() throws Exception {
		// the game's log without verbose lines and stack frames
		ShadowLog.stream = new PrintStream(System.out, true) {
			@Override
			public void println(Object line) {
				// The Object overload is sent to the String overload so the same filter applies to
				// both.
				println(String.valueOf(line));
			}

			@Override
			public void println(String line) {
				// Lines starting with V/ are verbose logs, and lines starting with a tab then "at
				// " or "..." are stack frames; all of them are dropped.
				if (!line.startsWith("V/") && !line.startsWith("\tat ") && !line.startsWith("\t...")) {
					super.println(line);
				}
			}
		};
		// Falls back to tom and secret when -Dlogin or -Dpassword is not given.
		GameHarness game = GameHarness.start(System.getProperty("login", "tom"), System.getProperty("password", "secret"));
		long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "10"));
		String shown = "";
		while (System.currentTimeMillis() < end && !game.activity.isFinishing()) {
			game.frame();
			// When there is no scene, the last summary is kept, so nothing is printed until a
			// scene is there again.
			String windows = game.scene() == null ? shown : describe(game.scene().getLayerManager().getUserLayer().getContainedPlayables());
			if (!windows.equals(shown)) {
				System.out.println("USER LAYER: " + windows);
				shown = windows;
			}
		}
		if (game.activity.isFinishing()) {
			System.out.println("GAME ENDED: " + ShadowToast.getTextOfLatestToast());
		}
		game.stop();
	}

	/** Each playable as its class and what it draws: pack#frame or "text". */
	private static String describe(List<Playable> playables) {
		List<String> names = new ArrayList<String>();
		for (Playable p : playables) {
			SpriteModel m = p.getSpriteModel();
			// Text wins over texture. A text label gives "hello" in quotes, a sprite gives
			// pack#frame such as ui#3, and anything with no model or no pack gives an empty
			// string.
			String drawn = m == null ? "" : m.getTextInfo() != null ? "\"" + m.getTextInfo().getText() + "\""
					: m.getTextureInfo() == null || m.getTextureInfo().getPack() == null ? ""
					: m.getTextureInfo().getPack().getName() + "#" + m.getTextureNumber();
			names.add(p.getClass().getSimpleName() + "(" + drawn + ")");
		}
		return String.join(" ", names);
	}
}
