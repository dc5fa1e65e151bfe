/*
 * Hosts the game on a GLSurfaceView whose GameRenderer runs the game loop. onCreate wires settings
 * files, textures, sound effects, a GameController and a GameContext that names this activity as
 * its GameListener, then hands the controller a Scenario. Back, dpad and touch input become Event
 * objects queued on the renderer and never touch game state directly. GameListener callbacks from
 * the game come back here and switch to the UI thread with runOnUiThread wherever they show
 * dialogs or finish. The scene field tells whether a game is running; when the version check
 * fails, onCreate returns before view is set, and the lifecycle methods, which test view for null,
 * do nothing.
 */
package com.belteza.ftmmorpg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.belteza.FieldsImpl;
import com.belteza.mmo.network.ServerAddress;
import com.solsadex.android.engine.EffectsManagerImpl;
import com.solsadex.android.engine.NotificationsManagerImpl;
import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.android.engine.view.GameRenderer;
import com.solsadex.android.engine.view.TextureManager;
import com.solsadex.android.util.GeneralUtils;
import com.solsadex.game.Analytics;
import com.solsadex.game.GameContext;
import com.solsadex.game.GameController;
import com.solsadex.game.GameListener;
import com.solsadex.game.Scenario;
import com.solsadex.game.TerrainDefinitions;
import com.solsadex.game.TextInputListener;
import com.solsadex.game.TextInputType;
import com.solsadex.game.event.Event;
import com.solsadex.game.event.JoystickEvent;
import com.solsadex.game.event.TextInputEvent;
import com.solsadex.game.event.UIEvent;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.task.TaskExecutor;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.Direction;

import org.acra.ACRA;

import java.util.List;

/**
 * The start of the game: after the version check it builds the engine and a Scenario for the user
 * and password of the starting Intent (extras "login", "password") and the login server of the
 * settings login_host and login_port. Input goes to the game loop (GameRenderer) as events.
 */
public class GameActivity extends Activity implements GameListener {
	private FilesManagerImpl files;
	private TextureManager textures;
	private EffectsManagerImpl effects;
	private GameController controller;
	private GameContext ctx;
	private GameRenderer renderer;
	private GLSurfaceView view;
	/**
	 * Null before onCreate builds it and again after release; every input handler and onEndGame
	 * tests it to know whether a game is running.
	 */
	private Scenario scene;
	/**
	 * Only read and written inside runOnUiThread blocks, so the dialog is always touched on the UI
	 * thread.
	 */
	private AlertDialog textDialog;
	/**
	 * Written through setUserInputParameters and read on the UI thread by onTouchEvent. Until they
	 * are set, both are 0, so no release passes the duration check and no tap is ever sent.
	 */
	private volatile int longClickMs, movingMinRange;
	/**
	 * Replaced as a whole by setUserInputParameters; steer takes one local copy, so a single call
	 * sees a single list.
	 */
	private volatile List<V2d> joystick;
	/**
	 * Touch-down point with y counted upward; null when no tap is pending.
	 */
	private V2d down;
	private long downTime;
	/**
	 * True when the gesture began inside the joystick square; such gestures never turn into taps.
	 */
	private boolean joystickTouch;
	/**
	 * Last direction sent during this gesture. steer compares against it so that it queues only
	 * changes, and each touch-down resets it.
	 */
	private Direction joystickDirection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GeneralUtils.loadLanguage(this);
		super.onCreate(savedInstanceState);
		if (!CheckRequiredVersion.valid(this)) {
			return;
		}
		files = new FilesManagerImpl(this);
		TerrainDefinitions.addFromFile(files);
		textures = new TextureManager(files, getAssets());
		effects = new EffectsManagerImpl(this);
		// Each switch is read from the stored settings and defaults to on when the setting is
		// absent.
		effects.setSounds(isOn("sounds", "true"));
		effects.setMusic(isOn("music", "true"));
		effects.setVibrate(isOn("vibrate", "true"));
		controller = new GameController();
		// The second constructor argument is null; this activity is the GameListener the game
		// calls back.
		ctx = new GameContext(files, null, new NotificationsManagerImpl(this, new FieldsImpl()), effects,
				new TaskExecutor(), this, controller, new Analytics());
		renderer = new GameRenderer(ctx, textures);
		view = new GLSurfaceView(this);
		// setRenderer starts the GLSurfaceView's rendering thread, which drives the renderer's
		// frame callbacks from then on.
		view.setRenderer(renderer);
		setContentView(view);
		// When no login server is stored, the port falls back to 0; the stored port must hold a
		// decimal integer for parseInt.
		ServerAddress login = new ServerAddress(files.readSetting("login_host", ""),
				Integer.parseInt(files.readSetting("login_port", "0")));
		// An extra missing from the launching Intent reaches the Scenario as null.
		scene = new Scenario(ctx, getIntent().getStringExtra("login"), getIntent().getStringExtra("password"), login);
		controller.setScene(scene);
	}

	private boolean isOn(String setting, String byDefault) {
		// Only the exact string "true" counts as on; "TRUE" or any other stored value is off.
		return files.readSetting(setting, byDefault).equals("true");
	}

	public GameRenderer getRenderer() {
		return renderer;
	}

	public GameContext getGameContext() {
		return ctx;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (view != null) {
			// view.onPause stops the GL thread, and sounds and music pause with it.
			view.onPause();
			effects.pause(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (view != null) {
			view.onResume();
			effects.pause(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (view != null) {
			// Order: the scene is detached and released first, then sound effects, then textures.
			release();
			effects.release();
			textures.release();
		}
	}

	/** Stops the game loop's scene; the GL thread is paused first (onPause) or is this thread. */
	private void release() {
		if (scene != null) {
			controller.setScene(null);
			scene.release();
			// Nulling scene sends all input back to the default Activity handling and turns a
			// second release call into a no-op.
			scene = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (scene != null) {
			// While a game runs, Back is handed to the game as event 5 and does not close the
			// activity; only without a scene does the default Back behaviour run.
			renderer.queue(new Event(5));
		} else {
			super.onBackPressed();
		}
	}

	/** Dpad: arrows move with the joystick, centre (or enter) fires. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Maps the four dpad arrows to compass directions; any other key gives null.
		Direction direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? Direction.N
				: keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? Direction.S
				: keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? Direction.W
				: keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? Direction.E : null;
		// Arrows move only when the joystick setting is on. When it is off, they fail the
		// centre/enter test below too and reach the default handler.
		if (scene != null && direction != null && isJoystickEnabled()) {
			renderer.queue(new JoystickEvent(direction));
		} else if (scene != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Centre and enter queue event 18 whatever the joystick setting.
			renderer.queue(new Event(18));
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * A touch in the joystick area steers; else a short tap that stays within the moving range is
	 * a UIEvent at the touch-down point.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scene == null) {
			return super.onTouchEvent(event);
		}
		// Screen y grows downward and the game's y grows upward, so y is flipped against the
		// screen height: height 800 and touch y 700 give 100.
		V2d point = new V2d((int) event.getX(), renderer.getScreenSize().getY() - (int) event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down = point;
			downTime = event.getEventTime();
			joystickDirection = null;
			// steer both decides whether the gesture is a joystick gesture and sends its first
			// direction.
			joystickTouch = steer(point);
			break;
		case MotionEvent.ACTION_MOVE:
			// Only gestures that began in the joystick steer. A move that leaves the square sends
			// nothing, but it does not end the steering either.
			if (joystickTouch) {
				steer(point);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap needs a non-joystick gesture, less than longClickMs from down to up, and at
			// most movingMinRange of drift on each axis. With 500 ms and range 10, a down at
			// (100,200) and an up 300 ms later at (108,195) is a tap; an up at (115,200) is not.
			if (!joystickTouch && down != null && event.getEventTime() - downTime < longClickMs
					&& Math.abs(point.getX() - down.getX()) <= movingMinRange
					&& Math.abs(point.getY() - down.getY()) <= movingMinRange) {
				// The event carries the down point, not the up point, together with its map
				// position from renderer.toMap.
				renderer.queue(new UIEvent(down, renderer.toMap(down)));
			}
			// Cleared on every up, so an up with no matching down can never make a tap.
			down = null;
			break;
		default:
			// Other actions, such as cancel or extra pointers, change nothing.
			break;
		}
		return true;
	}

	/**
	 * Joystick params: 0 the arrow size, 1-8 the arrows around the centre. Inside their square the
	 * direction from the centre is sent when it changes.
	 */
	private boolean steer(V2d point) {
		List<V2d> params = joystick;
		// A joystick needs the size entry plus at least one arrow; with fewer entries, or with the
		// setting off, the touch is not a joystick touch.
		if (params == null || params.size() < 2 || !isJoystickEnabled()) {
			return false;
		}
		int cx = 0, cy = 0, reach = 0;
		for (V2d p : params.subList(1, params.size())) {
			cx += p.getX();
			cy += p.getY();
		}
		// The centre is the integer mean of the arrow positions: arrows at (100,100), (200,100),
		// (100,200) and (200,200) give (150,150).
		V2d centre = new V2d(cx / (params.size() - 1), cy / (params.size() - 1));
		for (V2d p : params.subList(1, params.size())) {
			// reach becomes the largest offset of any arrow from the centre on either axis, which
			// is 50 in that example.
			reach = Math.max(reach, Math.max(Math.abs(p.getX() - centre.getX()), Math.abs(p.getY() - centre.getY())));
		}
		// Half the arrow size is added so that whole arrows lie inside the square: size 40 makes
		// reach 70, so x and y from 80 to 220 steer.
		reach += params.get(0).getX() / 2;
		// A touch outside the square returns false and leaves joystickDirection unchanged.
		if (Math.abs(point.getX() - centre.getX()) > reach || Math.abs(point.getY() - centre.getY()) > reach) {
			return false;
		}
		Direction direction = Direction.getDirection(centre, point);
		// Queues only when the direction changes, so moving within one direction sends a single
		// event.
		if (direction != joystickDirection) {
			joystickDirection = direction;
			renderer.queue(new JoystickEvent(direction));
		}
		return true;
	}

	@Override
	public void openRatingPage() {
		// Opens the rate_link string resource as a URL in whichever app handles ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_link))));
	}

	@Override
	public void showTextInput(final TextInputType type, final TextInputListener listener, final String label) {
		// The game may call this off the UI thread, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText input = new EditText(GameActivity.this);
				// NUMBER gets a numeric keyboard; every other type gets plain text.
				input.setInputType(type == TextInputType.NUMBER ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
				// textDialog keeps the shown dialog so hideTextInput can dismiss it, and a later
				// call replaces the reference. Cancel only closes the dialog, and the listener
				// gets nothing.
				textDialog = new AlertDialog.Builder(GameActivity.this).setTitle(label).setView(input)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK does not call the listener here; it queues the text and
								// listener for the game loop to handle.
								renderer.queue(new TextInputEvent(input.getText().toString(), listener));
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
	}

	@Override
	public void hideTextInput() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing when no dialog is open or when it was already hidden.
				if (textDialog != null) {
					textDialog.dismiss();
					textDialog = null;
				}
			}
		});
	}

	@Override
	public boolean isJoystickEnabled() {
		// Read from settings on every call, so a changed setting takes effect at the next key or
		// touch.
		return files.readSetting("joystick", "false").equals("true");
	}

	/** Stand-in: there is no full-screen advert to hide. */
	@Override
	public void hideFullScreenAdvert() {
	}

	/** Stand-in: the full-screen advert is over at once (event 20). */
	@Override
	public void showFullScreenAdvert() {
		renderer.queue(new Event(20));
	}

	@Override
	public void putCustomDataForBugReport(String key, String value) {
		// Attaches the pair to later ACRA crash reports.
		ACRA.getErrorReporter().putCustomData(key, value);
	}

	@Override
	public void zoom(int delta) {
		renderer.zoom(delta);
	}

	/** Shows and clears error_message, stops the scene and closes the game (any thread). */
	@Override
	public void onEndGame() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A second end, or an end after release, finds scene null and does nothing.
				if (scene == null) {
					return;
				}
				// Pauses the GL thread before release, the precondition release states.
				view.onPause();
				release();
				String message = files.readSetting("error_message", "");
				if (message.length() > 0) {
					Toast.makeText(GameActivity.this, message, Toast.LENGTH_LONG).show();
					// Clearing the setting makes the message show once rather than at every later
					// end.
					files.saveSetting("error_message", "");
				}
				finish();
			}
		});
	}

	@Override
	public void registerTiledBackground(TiledBackground tiledBackground) {
		// The controller learns the map name, and the renderer gets the background to draw.
		controller.setCurrentLevelName(tiledBackground.getMapName());
		renderer.setTiledBackground(tiledBackground);
	}

	/** Stand-in: no advert banner. */
	@Override
	public V2d getAdvertSize() {
		return V2d.V0;
	}

	@Override
	public boolean isShowingAds() {
		return false;
	}

	/** Stand-in: there is no advert banner to show or hide. */
	@Override
	public void setAdvertVisible(boolean visible) {
	}

	@Override
	public void setUserInputParameters(int longClickMs, int movingMinRange, List<V2d> joystickParameters) {
		this.longClickMs = longClickMs;
		this.movingMinRange = movingMinRange;
		// The list is kept as given, not copied; steer reads entry 0 as the arrow size and the
		// rest as arrow positions.
		joystick = joystickParameters;
	}
}
