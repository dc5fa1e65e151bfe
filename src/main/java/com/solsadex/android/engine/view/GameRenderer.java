/*
 * Each frame drains the queue into the scene, runs tasks and the scene update at one timestamp,
 * then draws the map, each layer depth-first with its children, and the big tiles' foreground
 * right after the units layer. Shiftable sprites are placed in map px and converted to screen px
 * by subtracting the background offset and multiplying by scale.
 */
package com.solsadex.android.engine.view;

import android.opengl.GLSurfaceView;

import com.solsadex.game.GameContext;
import com.solsadex.game.event.Event;
import com.solsadex.game.event.ScreenResizeEvent;
import com.solsadex.game.model.BigTile;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.layer.Layer;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game loop on the GL thread: each frame delivers the queued input, runs the due tasks, updates
 * the scene (GameController.getScene()) and draws the map and every layer. Screen px are OpenGL
 * style (origin bottom-left); map content is drawn scaled from the visible map size to the screen.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	private final GameContext ctx;
	private final TextureManager textures;
	/** events, and Runnables run on the game thread */
	private final ConcurrentLinkedQueue<Object> queue = new ConcurrentLinkedQueue<Object>();
	/**
	 * Each holds the four 2D corners of one quad (8 floats); onSurfaceCreated points GL at them,
	 * and quad rewrites them in place for every draw.
	 */
	private final FloatBuffer vertices = buffer(), coords = buffer();
	/**
	 * Readers copy it to a local once, so a whole frame or lookup sees one background even if it
	 * is replaced meanwhile.
	 */
	private volatile TiledBackground background;
	/**
	 * screen is the surface size; map is the visible map size set by zoom, which starts equal to
	 * screen.
	 */
	private V2d screen = new V2d(), map = new V2d();
	private V2d offset = new V2d();
	private float scale = 1;

	public GameRenderer(GameContext ctx, TextureManager textures) {
		this.ctx = ctx;
		this.textures = textures;
	}

	private static FloatBuffer buffer() {
		return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Delivers an Event to the scene, or runs a Runnable, at the start of the next frame. */
	public void queue(Object eventOrRunnable) {
		// Items are drained only at the start of onDrawFrame, so anything added mid-frame waits
		// for the next frame.
		queue.add(eventOrRunnable);
	}

	public V2d getScreenSize() {
		return screen;
	}

	/** Map px under a screen point. */
	public V2d toMap(V2d point) {
		// Divides by scale and adds the offset: scale 2, offset (100, 50), point (40, 20) gives
		// (120, 60).
		TiledBackground tb = background;
		if (tb == null) {
			return new V2d(point);
		}
		V2d off = tb.getOffset();
		return new V2d(off.getX() + (int) (point.getX() / scale), off.getY() + (int) (point.getY() / scale));
	}

	public void setTiledBackground(TiledBackground tiledBackground) {
		// The texture manager is told only when the big tile size changes; the first background
		// compares with 0.
		if (tiledBackground.getBigTileSize() != (background == null ? 0 : background.getBigTileSize())) {
			textures.setBigTileSize(tiledBackground.getBigTileSize());
		}
		background = tiledBackground;
	}

	/** Changes the visible map width by delta px (aspect kept, half to twice the screen). */
	public void zoom(int delta) {
		// Clamped to half and twice the screen width, with the height following the screen's
		// aspect: screen 800x480, width 800, delta 100 gives 900x540.
		int width = Math.max(screen.getX() / 2, Math.min(screen.getX() * 2, map.getX() + delta));
		map = new V2d(width, width * screen.getY() / Math.max(1, screen.getX()));
		queue(new ScreenResizeEvent(map, true));
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// a new GL context has none of the old textures
		textures.clearTextures();
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		// bitmaps are uploaded with premultiplied alpha
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
		gl.glClearColor(0, 0, 0, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Orthographic px projection with origin bottom-left, so vertex values are screen px.
		gl.glOrthof(0, width, 0, height, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		screen = new V2d(width, height);
		map = new V2d(screen);
		// The screen size is queued first, then the visible map size, which is reset to the
		// screen; the scene gets both at the next frame's start.
		queue(new ScreenResizeEvent(screen, false));
		queue(new ScreenResizeEvent(map, true));
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now = System.currentTimeMillis();
		// Runnables run even without a scene; events are dropped while there is none.
		for (Object o; (o = queue.poll()) != null; ) {
			if (o instanceof Runnable) {
				((Runnable) o).run();
			} else if (ctx.getGameController().getScene() != null) {
				ctx.getGameController().getScene().onEvent((Event) o);
			}
		}
		if (ctx.getGameController().getScene() != null) {
			ctx.getTaskExecutor().execute(now);
		}
		// Read after the events and tasks, so a scene they set is updated and drawn this frame.
		Playable scene = ctx.getGameController().getScene();
		if (scene != null) {
			scene.update(now);
		}
		textures.setCurrentTime(now);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (scene == null || ctx.getLayerManager() == null) {
			return;
		}
		TiledBackground tb = background;
		if (tb != null) {
			offset = tb.getOffset();
			V2d visible = tb.getScreenSize();
			// e.g. screen width 800 showing 400 map px gives scale 2; a zero visible width keeps
			// 1:1.
			scale = visible.getX() > 0 ? screen.getX() / (float) visible.getX() : 1;
			drawMap(gl, tb, false);
		}
		List<Layer> layers = ctx.getLayerManager().getLayers();
		for (int i = 0; i < layers.size(); i++) {
			draw(gl, layers.get(i), 0, 0);
			// the big tiles' foreground covers the units
			if (tb != null && layers.get(i) == ctx.getLayerManager().getUnitsLayer()) {
				drawMap(gl, tb, true);
			}
		}
	}

	/** The visible big tiles, or their foreground textures. */
	private void drawMap(GL10 gl, TiledBackground tb, boolean foreground) {
		int size = tb.getBigTileSize();
		V2d tiles = tb.getMapTilesSize();
		// Starts at the big tile under the offset: size 256, offset x 300 starts at x = 1, left =
		// -44 * scale, partly visible. Tiles beyond the edges are skipped by the check, not by
		// ending the loop.
		for (int x = Math.max(0, offset.getX() / size); x < tiles.getX(); x++) {
			for (int y = Math.max(0, offset.getY() / size); y < tiles.getY(); y++) {
				float left = (x * size - offset.getX()) * scale, top = ((y + 1) * size - offset.getY()) * scale;
				if (left < screen.getX() && top - size * scale < screen.getY()) {
					BigTile bigTile = tb.getBigTile(x, y);
					int id = foreground ? bigTile.getForegroundTextureId() : textures.getId(gl, bigTile);
					quad(gl, id, left, top, size * scale, size * scale, 0, 0, 1, 1);
				}
			}
		}
	}

	/**
	 * Draws a playable and its children (parent first or last as it asks); px, py: the parent's
	 * position for children positioned relative to it.
	 */
	private void draw(GL10 gl, Playable playable, int px, int py) {
		// Children get this sprite's resolved position as their parent position; a playable
		// without a sprite passes 0, 0.
		SpriteModel model = playable.getSpriteModel();
		int x = 0, y = 0;
		if (model != null) {
			boolean relative = model.isContainsRelativePositioning();
			x = model.getPosition().getX() + (relative ? px : 0);
			y = model.getPosition().getY() + (relative ? py : 0);
			if (playable.drawParentFirst()) {
				drawSprite(gl, model, x, y);
			}
		}
		List<Playable> children = playable.getContainedPlayables();
		for (int i = 0; i < children.size(); i++) {
			draw(gl, children.get(i), x, y);
		}
		if (model != null && !playable.drawParentFirst()) {
			drawSprite(gl, model, x, y);
		}
	}

	/** A pack frame centred on (x, y), or a text centred on y and anchored on x by its alignment. */
	private void drawSprite(GL10 gl, SpriteModel model, int x, int y) {
		Texture texture = model.getTexture();
		if (texture == null) {
			return;
		}
		// Shiftable sprites move and scale with the map; the others stay in screen px at their
		// requested size.
		float s = model.isShiftable() ? scale : 1;
		float sx = model.isShiftable() ? (x - offset.getX()) * s : x;
		float sy = model.isShiftable() ? (y - offset.getY()) * s : y;
		V2d size = model.getRequestedSize();
		float w = size.getX() * s, h = size.getY() * s;
		TextInfo text = model.getTextInfo();
		// off screen: not drawn (nor loaded); a text's size is known once it is loaded
		if (text == null && (sx + w / 2 < 0 || sx - w / 2 > screen.getX() || sy + h / 2 < 0 || sy - h / 2 > screen.getY())) {
			return;
		}
		int id = textures.getId(gl, texture);
		if (text != null) {
			// Read again after getId, which may just have loaded the text and set its size.
			size = model.getRequestedSize();
			w = size.getX() * s;
			h = size.getY() * s;
			// Any alignment other than CENTER or RIGHT puts x at the left edge.
			float left = text.getAlign() == TextAlign.CENTER ? sx - w / 2 : text.getAlign() == TextAlign.RIGHT ? sx - w : sx;
			quad(gl, id, left, sy + h / 2, w, h, 0, 0, 1, 1);
		} else {
			V2d cell = model.getTextureInfo().getPack().getSize();
			// Frames lie row by row in pack-size cells: texture width 256, cell 64 gives 4
			// columns, so frame 5 is column 1, row 1, u = 0.25.
			int columns = Math.max(1, texture.getWidth() / Math.max(1, cell.getX()));
			int n = model.getTextureNumber();
			float u = (n % columns) * cell.getX() / (float) texture.getWidth();
			float v = (n / columns) * cell.getY() / (float) texture.getHeight();
			quad(gl, id, sx - w / 2, sy + h / 2, w, h, u, v, u + cell.getX() / (float) texture.getWidth(),
					v + cell.getY() / (float) texture.getHeight());
		}
	}

	/** A textured rectangle; bitmap row 0 (v = 0) is its top edge. */
	private void quad(GL10 gl, int id, float left, float top, float w, float h, float u0, float v0, float u1, float v1) {
		// Texture id 0 draws nothing.
		if (id == 0) {
			return;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		vertices.put(0, left).put(1, top - h).put(2, left + w).put(3, top - h);
		vertices.put(4, left).put(5, top).put(6, left + w).put(7, top);
		// The bottom corners take v1 and the top corners v0, in strip order bottom-left,
		// bottom-right, top-left, top-right.
		coords.put(0, u0).put(1, v1).put(2, u1).put(3, v1);
		coords.put(4, u0).put(5, v0).put(6, u1).put(7, v0);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
