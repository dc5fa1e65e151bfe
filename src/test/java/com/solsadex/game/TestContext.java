/*
 * Builds a single GameContext whose notification, effects, game and window callbacks all land on
 * this object, so tests read what the game asked for from the public lists and counter. The fields
 * depend on each other in declaration order: the context takes tasks, the layers take the context,
 * and the constructor sets the screen size on the layers before UIHelper.init reads it.
 */
package com.solsadex.game;

import com.pelnonor.commons.UIWindowListener;
import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.game.effects.EffectsManager;
import com.solsadex.game.effects.NotificationsManager;
import com.solsadex.game.effects.Sound;
import com.solsadex.game.event.UIEvent;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.task.TaskExecutor;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.layer.LayerManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The real GameContext on an 800x480 screen (icons 68 px) over fakes of the platform that only
 * record calls. Needs Robolectric (settings and assets).
 */
public class TestContext implements NotificationsManager, EffectsManager, GameListener, UIWindowListener {
	/**
	 * Each text or key given to showNotification, in call order; the type is dropped.
	 */
	public final List<String> notifications = new ArrayList<String>();
	public final List<Sound> sounds = new ArrayList<Sound>();
	/**
	 * Goes up on each window opened and down on each one closed, so 0 means as many closes as
	 * opens.
	 */
	public int windowsOpen;
	/**
	 * Nothing in this class runs it; tests call execute with a chosen time to fire timed work.
	 */
	public final TaskExecutor tasks = new TaskExecutor();
	public final GameContext ctx = new GameContext(new FilesManagerImpl(RuntimeEnvironment.getApplication()), null,
			this, this, tasks, this, new GameController(), new Analytics());
	public final LayerManager layers = new LayerManager(ctx);

	public TestContext() {
		layers.setScreenSize(new V2d(800, 480));
		UIHelper.init(ctx.getFilesManager(), layers.getScreenSize());
	}

	/** Taps the screen through the layers; true when something consumed it. */
	public boolean tap(V2d p) {
		// The point goes in as both positions of the event, so screen-placed and map-placed
		// targets see the same point.
		return layers.onEvent(new UIEvent(new V2d(p), new V2d(p)));
	}

	/**
	 * Keys come back as they are, so tests assert on keys instead of translated text.
	 */
	public String getString(String key) { return key; }
	public void showNotification(String textOrKey, int type) { notifications.add(textOrKey); }
	public void playSound(Sound sound) { sounds.add(sound); }
	public void onWindowOpened() { windowsOpen++; }
	public void onWindowClosed() { windowsOpen--; }
	public void vibrate(int ms) {}
	public void playMusic() {}
	public void playMusic(String name) {}
	public void playMusic(List<String> soundtracks) {}
	public void setSoundsVolume(float volume) {}
	public void pause(boolean paused) {}
	public void openRatingPage() {}
	public void showTextInput(TextInputType type, TextInputListener listener, String label) {}
	public void hideTextInput() {}
	public boolean isJoystickEnabled() { return false; }
	public void hideFullScreenAdvert() {}
	public void showFullScreenAdvert() {}
	public void putCustomDataForBugReport(String key, String value) {}
	public void zoom(int delta) {}
	public void onEndGame() {}
	public void registerTiledBackground(TiledBackground tiledBackground) {}
	public V2d getAdvertSize() { return null; }
	public boolean isShowingAds() { return false; }
	public void setAdvertVisible(boolean visible) {}
	public void setUserInputParameters(int longClickMs, int movingMinRange, List<V2d> joystickParameters) {}
}
