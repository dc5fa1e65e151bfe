package com.belteza.ftmmorpg;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.game.GameContext;
import com.solsadex.game.Scenario;
import com.solsadex.stubs.GlStandIn;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ConfigServer;
import stubs.GameServers;

/**
 * Runs the start (GameActivity) under Robolectric against the stand-ins: the configuration server
 * (fetched through the version check), the login and game servers on free ports, and the GL
 * stand-in. The test thread is the game thread: each frame calls the renderer and runs the main
 * looper. A crash on a background thread fails the next frame (ACRA's handler is replaced).
 */
public class GameHarness {
	/**
	 * These are the surface size given to onSurfaceChanged. tap also uses HEIGHT to flip y.
	 */
	public static final int WIDTH = 800, HEIGHT = 480;
	public final GameServers servers;
	public final GlStandIn gpu = new GlStandIn();
	public GameActivity activity;
	private ActivityController<GameActivity> controller;
	private final HttpServer config;
	private int loginPort;
	/**
	 * Synchronized because the handler adds from whichever thread crashed, while frame reads the
	 * list on the test thread.
	 */
	private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());

	/** Stand-ins up; extra "key=value" lines are added to the served configuration. */
	public GameHarness(String... configLines) throws IOException {
		// Installed before any server or activity thread starts, so their uncaught exceptions are
		// collected; frame then rethrows the first one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		servers = startServers();
		File file = File.createTempFile("config", ".properties");
		file.deleteOnExit();
		// The fixed keys come first and the extra lines follow. With no extra lines, only a
		// trailing empty line is added.
		Files.write(file.toPath(), ("min_version=67\ngame_type=MMO\nlogin_host=127.0.0.1\nlogin_port=" + loginPort + "\n"
				+ String.join("\n", configLines) + "\n").getBytes("UTF-8"));
		config = ConfigServer.start(0, file);
		// The config server's URL is saved under config_url in the application's settings, which
		// the activity's start reads.
		settings().saveSetting("config_url", "http://127.0.0.1:" + config.getAddress().getPort() + "/config");
	}

	/** Stand-ins up and the game started for the user. */
	public static GameHarness start(String login, String password) throws Exception {
		GameHarness harness = new GameHarness();
		harness.launch(login, password);
		return harness;
	}

	/** The stand-in servers on free ports, picked anew when one is taken again before its bind. */
	private GameServers startServers() throws IOException {
		// freePort releases its socket before returning, so a port can be taken again before
		// GameServers binds it. A BindException therefore retries with fresh ports, and on the
		// fifth failure it is rethrown.
		for (int tries = 1;; tries++) {
			loginPort = freePort();
			try {
				return GameServers.start(loginPort, freePort(), freePort(), GameServers.DATA);
			} catch (BindException e) {
				if (tries == 5) throw e;
			}
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 gets an unused port from the system; try-with-resources closes the socket
		// so the port can be bound by the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public FilesManagerImpl settings() {
		// A new manager is made on every call, over the Robolectric application's storage.
		return new FilesManagerImpl(RuntimeEnvironment.getApplication());
	}

	/**
	 * Starts the activity as the launcher would, with the Intent extras; the first start only
	 * fails the version check and fetches the configuration, so it is started again. The surface
	 * gets WIDTH x HEIGHT.
	 */
	public void launch(String login, String password) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("login", login).putExtra("password", password);
		// When min_version is not yet stored, the configuration has not been fetched. That first
		// start is kept only long enough for the RemoteConfiguration threads to finish, up to 10 s
		// each, so the second start finds the configuration.
		if (settings().readSetting("min_version", null) == null) {
			ActivityController<GameActivity> first = Robolectric.buildActivity(GameActivity.class, intent).setup();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("RemoteConfiguration")) {
					thread.join(10000);
				}
			}
			// The first instance is fully torn down before the real one is built, so the two
			// activities never run together.
			first.pause().stop().destroy();
		}
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		// When there is no renderer, the surface calls are skipped.
		if (activity.getRenderer() != null) {
			activity.getRenderer().onSurfaceCreated(gpu.gl, null);
			activity.getRenderer().onSurfaceChanged(gpu.gl, WIDTH, HEIGHT);
		}
	}

	public GameContext ctx() {
		return activity.getGameContext();
	}

	/** The running scene; null once the game has ended. */
	public Scenario scene() {
		return (Scenario) ctx().getGameController().getScene();
	}

	/** One frame of the game loop, then the main looper's due work. */
	public void frame() throws InterruptedException {
		activity.getRenderer().onDrawFrame(gpu.gl);
		// Running the main looper's due tasks here applies work that background threads posted to
		// the UI thread during the frame.
		shadowOf(Looper.getMainLooper()).idle();
		// Crashes are checked after the looper ran, so a failure from this frame's work shows up
		// at once, with its cause.
		if (!crashes.isEmpty()) {
			throw new AssertionError("background thread crashed", crashes.get(0));
		}
		Thread.sleep(10);
	}

	public void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Frames until done (or timeoutMs); returns done. */
	public boolean until(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		// A wall-clock deadline. The condition is tested before each frame, so a condition already
		// true costs no frame, and the result is read once more after the timeout.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			frame();
		}
		return done.getAsBoolean();
	}

	/** Waits in frames, up to timeoutMs, for the hero on the map; fails the test if it does not come. */
	public void waitForHero(long timeoutMs) throws InterruptedException {
		// Waits until the scene's private hero field is set.
		org.junit.Assert.assertTrue(until(() -> field(scene(), "hero") != null, timeoutMs));
	}

	/** A short tap at screen px (y up, as the game counts), then a frame. */
	public void tap(int x, int y) throws InterruptedException {
		// Both events share one timestamp. MotionEvent counts y from the top while the game counts
		// from the bottom, so y=0 becomes 480, the bottom edge.
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, HEIGHT - y, 0);
			activity.onTouchEvent(event);
			// The obtained event goes back to the pool once the activity has handled it.
			event.recycle();
		}
		frame();
	}

	public void back() throws InterruptedException {
		activity.onBackPressed();
		frame();
	}

	/** Types into the open text input and presses OK, then a frame. */
	public void typeText(String text) throws InterruptedException {
		// The newest alert dialog is taken to be the text input; its view must be an EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper runs before the frame so the OK button's handler has taken effect when the
		// game draws.
		shadowOf(Looper.getMainLooper()).idle();
		frame();
	}

	/** The first packet of that type the servers received, waiting up to timeoutMs in frames. */
	public <T> T received(Class<T> type, long timeoutMs) throws InterruptedException {
		// Waits up to timeoutMs, then returns the first matching packet in arrival order, or null
		// when none came.
		until(() -> servers.received.stream().anyMatch(type::isInstance), timeoutMs);
		return servers.received.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	public void stop() {
		// Skipped when the game already destroyed its activity, so it is not destroyed a second
		// time.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		servers.stop();
		config.stop(0);
		// Removes the collector installed by the constructor, so later tests are not failed by
		// this harness.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** A private field of owner or of its superclasses (e.g. a Scenario button or window). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		// Walks from the runtime class up to Object. The first class declaring the name wins, so a
		// subclass field hides a superclass field of the same name.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// in a superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// Reached when no class in the chain declares the field.
		throw new IllegalArgumentException(name);
	}

	/** Taps the centre of a playable fixed on the screen. */
	public void tap(com.solsadex.game.model.Playable playable) throws InterruptedException {
		// The sprite position is used as screen pixels as it stands, so this only fits playables
		// drawn in screen space, not on the map.
		com.solsadex.game.util.V2d at = playable.getSpriteModel().getPosition();
		tap(at.getX(), at.getY());
	}
}
