/*
 * Turns three kinds of Texture into OpenGL textures on demand: packs (PNG assets, optionally
 * layered), text (drawn into power-of-two bitmaps) and big tiles (ground and tile bitmaps composed
 * on a shared canvas, sometimes with a separate foreground texture). getId is the entry point: it
 * evicts the least recently used textures while texturesArea exceeds MAX_LOADED_RESOURCES, picks a
 * loader by type and then adds the new texture's area. Decoded ground, tile and sub-tile bitmaps
 * are cached in three maps and evicted by last use against MAX_LOADED_BITMAPS. setBigTileSize must
 * run before any big tile is loaded because it creates the shared canvas, and setCurrentTime
 * supplies the timestamp used for eviction order.
 */
package com.solsadex.android.engine.view;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.os.Debug;
import android.text.TextPaint;

import com.solsadex.android.engine.EngineStatics;
import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.game.GS;
import com.solsadex.game.TerrainDefinitions;
import com.solsadex.game.map2d.impl.Terrain;
import com.solsadex.game.model.BigTile;
import com.solsadex.game.model.Tile;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;
import com.solsadex.game.view.model.TextureState;
import com.solsadex.game.view.texture.Pack;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.Texture;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * The scratch arrays textureIds and cropWorkspace and the shared canvas are reused by every load,
 * so one load has to finish before the next one starts.
 */
@TargetApi(12)
public class TextureManager {

	/** stores size of used bitmaps in memory */
	private int bitmapsArea;
	/** stores size of used textures in memory */
	private int texturesArea;

	/** OpenGl names of textures */
	private final int[] textureIds = new int[1];

	/** textures currently uploaded to OpenGL */
	private final ArrayList<Texture> loadedTextures = new ArrayList<Texture>();
	/**
	 * Holds u, v, width and height for GL_TEXTURE_CROP_RECT_OES and is refilled before each upload
	 * that sets a crop rect.
	 */
	private final int[] cropWorkspace = new int[4];
	
	/**
	 * Set to null by release; from then on, tile and pack loads return 0 without touching GL.
	 */
	private FilesManagerImpl fileManager;
	private AssetManager assetManager;

	/**
	 * ARGB_8888 is used for tile and ground decodes and for every bitmap created here; pack images
	 * are decoded without these options.
	 */
	private static BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();
	static {
		BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/** updated time of a new game frame update, set in {@link #setCurrentTime} */
	private long currentFrameTime;

    /**
     * Sorts by last use time; both eviction loops remove from the front of the sorted list first.
     */
    private TextureUsedTimeComparator textureUsedTimeComparator;
    
	/**
	 * Shared drawing target for big tiles, bigTileSize square; it is only replaced by
	 * setBigTileSize and is reused for every big tile.
	 */
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;

	private int bigTileSize;

	/**
	 * Sets the bitmap cache budget from the VM heap limit, e.g. a 20 MB limit gives 10,000,000
	 * bytes; limits between 24 MB and 64 MB leave the existing EngineStatics value unchanged.
	 */
	public TextureManager(FilesManagerImpl fileManager, AssetManager assetManager) {

		this.fileManager = fileManager;
		this.assetManager = assetManager;
		textureUsedTimeComparator = new TextureUsedTimeComparator();

		Runtime rt = Runtime.getRuntime();
		long maxMemory = rt.maxMemory();

		if (maxMemory <= 16 * 1024 * 1024) {
			EngineStatics.MAX_LOADED_BITMAPS = 7000000;
		} else if (maxMemory <= 24 * 1024 * 1024) {
			EngineStatics.MAX_LOADED_BITMAPS = 10000000;
		} else if (maxMemory >= 64 * 1024 * 1024) {
			EngineStatics.MAX_LOADED_BITMAPS = 20000000;
		}

	}

	/**
	 * Dropping the file manager makes later tile and pack loads return 0, while text can still
	 * load.
	 */
	public void release() {
		fileManager = null;
		clearTextures();
	}

	/**
	 * Makes no GL calls: each texture's id is reset to 0 and its state to UNLOADED, so the next
	 * getId loads it again.
	 */
	public void clearTextures() {
		for (Texture resource : loadedTextures) {
			resource.setPrivateData(0);
			resource.setLoaded(TextureState.UNLOADED);
		}

		loadedTextures.clear();
		// Every cached bitmap is recycled before its map is cleared, and both area counters
		// restart at zero to match the now empty caches.
		for (BitmapResource bitmapRes : tileSubBitmaps.values()) {
			bitmapRes.getBitmap().recycle();
		}
		for (BitmapResource bitmapRes : tileBitmaps.values()) {
			bitmapRes.getBitmap().recycle();
		}
		for (BitmapResource bitmapRes : groundBitmaps.values()) {
			bitmapRes.getBitmap().recycle();
		}

		tileBitmaps.clear();
		groundBitmaps.clear();
		tileSubBitmaps.clear();

		bitmapsArea = 0;
		texturesArea = 0;
		System.gc();
	}

	/**
	 * Mutable globals read at upload time; loadTileTexture also branches on MIN_FILTER when
	 * splitting obstacle tiles.
	 */
	public static int MIN_FILTER = GL10.GL_LINEAR;
	public static int MAG_FILTER = GL10.GL_LINEAR;

	/**
	 * @param bigTileSize
	 *            size in pixels of the square bitmap a big tile is drawn into
	 */
	void setBigTileSize(int bigTileSize) {
		this.bigTileSize = bigTileSize;
		recreateBitmap();
	}

	/**
	 * Recycles the previous canvas bitmap before allocating the new size, then starts fully
	 * transparent with a fresh Canvas and Paint.
	 */
	private void recreateBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			System.gc();
		}

		bitmap = Bitmap.createBitmap(bigTileSize, bigTileSize, BITMAP_OPTIONS.inPreferredConfig);
		bitmap.eraseColor(Color.TRANSPARENT);

		canvas = new Canvas(bitmap);
		paint = new Paint();
	}

	/**
	 * Returns the OpenGL texture id, loading the texture first if needed.
	 */
	public int getId(GL10 gl, Texture texture) {

		// An already loaded texture returns its stored id unchanged, apart from the timestamp
		// update below.
		int data = texture.getPrivateData();

		if (texture.isLoaded() != TextureState.LOADED) {

			// A RELOAD texture drops its old GL texture and list entry first, so it is not counted
			// or listed twice after reloading.
			if (texture.isLoaded() == TextureState.RELOAD) {
				loadedTextures.remove(texture);
				unloadTexture(gl, texture);
			}
			// sort by last use time and unload from the front until under the limit
			if (texturesArea > EngineStatics.MAX_LOADED_RESOURCES) {
				Collections.sort(loadedTextures, textureUsedTimeComparator);
				Texture oldest;
				// Eviction stops once under the limit or when the list is empty, so a single
				// texture larger than the limit still loads.
				while (texturesArea > EngineStatics.MAX_LOADED_RESOURCES && !loadedTextures.isEmpty()) {
					oldest = loadedTextures.remove(0);
					unloadTexture(gl, oldest);
				}
			}

			// Any texture that is neither a Pack nor a TextInfo is cast to BigTile, so other
			// subtypes throw ClassCastException here.
			if (texture instanceof Pack) {
				data = loadTexturePack(gl, (Pack) texture);
			} else if (texture instanceof TextInfo) {
				data = loadText(gl, (TextInfo) texture);
			} else {
				data = loadTileTexture(gl, (BigTile) texture);
			}

			// The area is added only when the loader marked the texture LOADED, so a load that
			// failed and returned 0 adds nothing.
			addLoadedTextureSize(texture);
		}

		// Stamped on every call, loaded or not; this is the time the eviction sort compares.
		texture.setLastUseTime(currentFrameTime);

		return data;
	}

	private int loadText(GL10 gl, TextInfo texture) {
		int fontSize = texture.getFontSize();

		TextPaint textPaint = new TextPaint();
		Typeface typeface = null;
		// The font name "bold" selects the default bold typeface; any other name loads
		// fonts/<name>.ttf from assets; a null font keeps the paint's default.
		if (texture.getFont() != null) {
			if (texture.getFont().equals("bold")) {
				typeface = Typeface.defaultFromStyle(Typeface.BOLD);
			} else {
				typeface = Typeface.createFromAsset(assetManager, "fonts/"
						+ texture.getFont() + ".ttf");
			}
			textPaint.setTypeface(typeface);

		}
		textPaint.setTextSize(fontSize);
		textPaint.setAntiAlias(true);
		textPaint.setColor(texture.getColor());

		switch (texture.getAlign()) {
		case LEFT:
			textPaint.setTextAlign(Paint.Align.LEFT);
			break;
		case CENTER:
			textPaint.setTextAlign(Paint.Align.CENTER);
			break;
		case RIGHT:
			textPaint.setTextAlign(Paint.Align.RIGHT);
			break;
		default:
			break;
		}

		// ascent is negative, so descent minus ascent is the full glyph height, plus 2 px of
		// spacing between lines.
		float yspacing = textPaint.descent() - textPaint.ascent() + 2;// line height

		String[] lines = texture.getText().split("\n");

		int bw = 0;
		int bh = 0;
		// Width and height are each rounded up to a power of two of at least 32, e.g. a widest
		// line of 70 px goes 32, 64, 128 so bw is 128, and three lines at 20 px spacing give ypos
		// 60, so bh is 64.
		int side = 32;// minimum texture size
		float ypos = 0;
		for (int i = 0; i < lines.length; i++) {
			int width = (int) textPaint.measureText(lines[i]);
			if (width > bw) {
				bw = width;
			}
			ypos += yspacing;
		}

		for (; side < bw; side *= 2) {
		}
		bw = side;

		side = 32;
		for (; side < ypos; side *= 2) {
		}
		bh = side;

		Bitmap bitmap = Bitmap.createBitmap(bw, bh, BITMAP_OPTIONS.inPreferredConfig);
		Canvas canvas = new Canvas(bitmap);

		int x = 0;
		float y = 0;

		canvas.drawARGB(0, 0, 0, 0);
		// The first baseline sits one ascent (and a pixel) down, so ascenders of the first line and
		// descenders of the last stay inside the bitmap.
		y = 1 - textPaint.ascent();

		for (String str : lines) {
			x = 0;
			switch (texture.getAlign()) {
			case LEFT:
				x = 0;
				break;
			case CENTER:
				x = bw / 2;
				break;
			case RIGHT:
				x = bw;
				break;
			}
			// With vertical centring, y is recomputed from bh for every line, placing the text's
			// middle at bh/2 and replacing the running y.
			if (texture.isVCentered()) {
				y = (int) (bh / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
			}

			// A colour of 0 means no background box.
			if (texture.getBackgroundColor() != 0) {
				Paint paintRect = new Paint();
				paintRect.setColor(texture.getBackgroundColor());
				paintRect.setStyle(Paint.Style.FILL);
				// The box spans the text from its alignment edge: x is its left end, centre or right end.
				float width = textPaint.measureText(str);
				float left = x - width * (texture.getAlign() == TextAlign.LEFT ? 0 : texture.getAlign() == TextAlign.RIGHT ? 1 : 0.5f);
				// The box runs from one text size above the baseline down to the baseline, so
				// descenders fall outside it.
				canvas.drawRect(left, y - textPaint.getTextSize(), left + width, y, paintRect);
			}

			canvas.drawText(str, x, y, textPaint);

			// The outline is a stroked pass drawn over the filled text with the same alignment and
			// typeface, and its width uses integer division, e.g. font size 25 gives 2 px.
			if (texture.getBorderColor() != 0) {
				Paint paintBorder = new Paint();
				if (typeface != null) {
					paintBorder.setTypeface(typeface);
				}
				paintBorder.setStyle(Paint.Style.STROKE);
				paintBorder.setStrokeJoin(Paint.Join.ROUND);
				paintBorder.setStrokeWidth(fontSize / 10);
				paintBorder.setStrokeCap(Paint.Cap.ROUND);
				paintBorder.setTextSize(fontSize);
				paintBorder.setAntiAlias(true);
				paintBorder.setColor(texture.getBorderColor());

				switch (texture.getAlign()) {
				case LEFT:
					paintBorder.setTextAlign(Paint.Align.LEFT);
					break;
				case CENTER:
					paintBorder.setTextAlign(Paint.Align.CENTER);
					break;
				case RIGHT:
					paintBorder.setTextAlign(Paint.Align.RIGHT);
					break;
				default:
					break;
				}

				canvas.drawText(str, x, y, paintBorder);
			}

			y += yspacing;
		}

		// The stored size is the padded power-of-two size, not the measured text size.
		texture.setSize(bw, bh);

		gl.glGenTextures(1, textureIds, 0); // Generate texture-ID array
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]); // Bind to texture in OpenGL

		// Text always uses linear filtering, independent of MIN_FILTER and MAG_FILTER.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// Unlike the pack and tile loaders, this one does not check glGetError before marking the
		// texture loaded.
		loadedTextures.add(texture);

		texture.setPrivateData(textureIds[0]);
		texture.setLoaded(TextureState.LOADED);

		// GL holds its own copy after texImage2D, so the local bitmap is recycled.
		bitmap.recycle();

		return textureIds[0];
	}

	/** unloads texture on all levels */
	private void unloadTexture(GL10 gl, Texture resource) {

		// free space occupied by current texture
		texturesArea -= resource.getWidth() * resource.getHeight() * 3;
		// The GL name is read before private data is reset to 0, because the delete call needs it.
		textureIds[0] = resource.getPrivateData();
		resource.setPrivateData(0);
		resource.setLoaded(TextureState.UNLOADED);
		gl.glDeleteTextures(1, textureIds, 0);

		// A big tile's foreground texture is deleted together with it; only the background's
		// width*height*3 is part of texturesArea.
		if (resource instanceof BigTile) {
			BigTile bigTile = (BigTile) resource;

			if (bigTile.hasForeground()) {
				textureIds[0] = bigTile.getForegroundTextureId();
				gl.glDeleteTextures(1, textureIds, 0);
				bigTile.removeForeground();
			}
		}
	}

	// shared ground and tile bitmaps, keyed by ground type and terrain id
	private final HashMap<Integer, BitmapResource> tileBitmaps = new HashMap<Integer, BitmapResource>();
	/**
	 * Keys are ground type and terrain id cast to int; each entry also knows its map and id, so
	 * eviction can remove it.
	 */
	private final HashMap<Integer, BitmapResource> groundBitmaps = new HashMap<Integer, BitmapResource>();

	// sub-bitmaps cut from tile bitmaps, keyed by "terrain*128+subtype"
	private final HashMap<Integer, BitmapResource> tileSubBitmaps = new HashMap<Integer, BitmapResource>();

	/**
	 * Tiles the ground over the shared canvas, draws every tile at its cell position and moves
	 * obstacle parts into a lazily made foreground bitmap, then uploads the background and, if
	 * any, the foreground; returns 0 without a file manager or on a GL error.
	 */
	private int loadTileTexture(GL10 gl, BigTile bigTile) {

		if (fileManager != null) {
			// Cached bitmaps are trimmed before new ones are decoded for this tile.
			unloadBitmaps();

			// Bitmap caches are stamped with wall-clock time, while textures use currentFrameTime;
			// each list is sorted only against its own kind.
			long currentTime = System.currentTimeMillis();

			Canvas foregroundCanvas = null;
			Bitmap foregroundBitmap = null;

			BitmapResource groundBitmap = groundBitmaps.get((int) bigTile.getGroundType());

			if (groundBitmap == null) {
				String filename = "grounds/" + bigTile.getGroundType() + ".jpg";
				InputStream is = fileManager.openAssetsInputStream("textures/" + filename);
				groundBitmap = new BitmapResource(BitmapFactory.decodeStream(is, null, BITMAP_OPTIONS), groundBitmaps,
						bigTile.getGroundType());

				IOUtil.closeQuietly(is);
				addBitmap(groundBitmap);
				groundBitmaps.put((int) bigTile.getGroundType(), groundBitmap);
			}

			groundBitmap.setLastUseTime(currentTime);

			// The ground image is repeated from the origin until it covers the whole canvas; a
			// JPEG has no alpha, so this overwrites whatever the previous big tile left on the
			// shared canvas.
			for (int x = 0; x < bigTileSize; x += groundBitmap.getBitmap().getWidth()) {
				for (int y = 0; y < bigTileSize; y += groundBitmap.getBitmap().getHeight()) {
					canvas.drawBitmap(groundBitmap.getBitmap(), x, y, paint);
				}
			}

			ArrayList<Tile> tiles = bigTile.getTiles();
			for (int i = 0; i < tiles.size(); i++) {
				Tile tile = tiles.get(i);

				// load tile bitmap
				int idx = tile.getTerrain() * 128 + tile.getSubtype();

				// Sub-bitmap keys are terrain*128+subtype, e.g. terrain 3 subtype 5 gives 389;
				// they stay unique only while subtypes are below 128.
				Terrain terrain = TerrainDefinitions.getTerrainById(tile.getTerrain());
				BitmapResource subBitmap = tileSubBitmaps.get(idx);
				if (subBitmap == null) {

					BitmapResource tileBitmap = tileBitmaps.get((int) tile.getTerrain());
					if (tileBitmap == null) {
						String filename = "tiles/" + tile.getTerrain() + ".png";
						InputStream is = fileManager.openAssetsInputStream("textures/" + filename);
						tileBitmap = new BitmapResource(BitmapFactory.decodeStream(is, null, BITMAP_OPTIONS), tileBitmaps,
								tile.getTerrain());
						IOUtil.closeQuietly(is);
						addBitmap(tileBitmap);
						tileBitmaps.put((int) tile.getTerrain(), tileBitmap);
					}

					// Terrain size is in 32 px cells, e.g. a 2 by 3 terrain cuts 64 by 96 px
					// pieces.
					int sizeX = terrain.getSize().getX() * 32;
					int sizeY = terrain.getSize().getY() * 32;
					tileBitmap.setLastUseTime(currentTime);

					// cut subbitmap
					int textureX = (tile.getSubtype() * sizeX) % tileBitmap.getBitmap().getWidth();
					// Subtypes sit left to right in rows of the sheet: with a 256 px sheet and
					// sizeX 64, subtype 5 gives offset 320, so x is 64 and row 1, and row 1 starts
					// at y = 1*sizeY.
					int textureY = (tile.getSubtype() * sizeX) / tileBitmap.getBitmap().getWidth();

					subBitmap = new BitmapResource(Bitmap.createBitmap(tileBitmap.getBitmap(), textureX, textureY
							* sizeY, sizeX, sizeY), tileSubBitmaps, idx);

					addBitmap(subBitmap);
					tileSubBitmaps.put(idx, subBitmap);
				}

				// Tile y counts upward from the bottom, so it is flipped: bigTileSize 256, cell
				// row 0 and 32 px height give drawY 224.
				float drawX = tile.getPosition().getX() * 32;
				int yy = tile.getPosition().getY() * 32;
				float drawY = bigTileSize - yy - terrain.getSize().getY() * 32;

				// Obstacle tiles ignore the tile's transformation, and the foreground bitmap is
				// created at most once per big tile.
				if (terrain.hasObstacleMask()) {
					if (foregroundCanvas == null) {
						foregroundBitmap = Bitmap.createBitmap(bigTileSize, bigTileSize,
								BITMAP_OPTIONS.inPreferredConfig);
						foregroundBitmap.eraseColor(Color.TRANSPARENT);
						foregroundCanvas = new Canvas(foregroundBitmap);
					}

					subBitmap.setLastUseTime(currentTime);

					if (TerrainDefinitions.ADVANCED_MASK) {

						// mask decides per cell whether it goes to the foreground or the background
						byte[] mask = terrain.getObstacleMask(tile.getSubtype());
						// The mask has one byte per 32 px cell, read bottom row first and left to
						// right, matching the order in which c advances below.
						int ts = 32;
						int c = 0;

						Rect src;
						RectF dst;

						// With linear minification, the whole tile goes to the background first,
						// so cells sent to the foreground are drawn on both layers; with other
						// filters, only the non-foreground cells reach the background.
						if (MIN_FILTER == GL10.GL_LINEAR) {
							// draw the whole tile on the background
							int sourceBitmapW = subBitmap.getBitmap().getWidth();
							int sourceBitmapH = subBitmap.getBitmap().getHeight();

							dst = new RectF(drawX, drawY, sourceBitmapW + drawX, sourceBitmapH + drawY);
							src = new Rect(0, 0, sourceBitmapW, sourceBitmapH);
							canvas.drawBitmap(subBitmap.getBitmap(), src, dst, paint);
						}

						for (int y = terrain.getSize().getY() - 1; y >= 0; y--) {
							for (int x = 0; x < terrain.getSize().getX(); x++) {
								src = new Rect(x * ts, y * ts, (x + 1) * ts, (y + 1) * ts);
								dst = new RectF(x * ts + drawX, y * ts + drawY, (x + 1) * ts + drawX, (y + 1) * ts + drawY);
								// Mask values 0 and 3 send a cell to the foreground; all other
								// values keep it on the background.
								if (mask[c] != 0 && mask[c] != 3) {
									if (MIN_FILTER != GL10.GL_LINEAR) {
										canvas.drawBitmap(subBitmap.getBitmap(), src, dst, paint);
									}
								} else {
									foregroundCanvas.drawBitmap(subBitmap.getBitmap(), src, dst, paint);
								}

								c++;
							}

						}

					} else {
						// foreground gets the tile without its bottom row, background gets the whole tile
						int sourceBitmapW = subBitmap.getBitmap().getWidth();
						int sourceBitmapH = subBitmap.getBitmap().getHeight();

						// The foreground omits the bottom 32 px row, e.g. a 64 by 96 sprite puts
						// its top 64 rows in front, while the background receives the full sprite.
						int inSpace = 32;
						RectF dst = new RectF(drawX, drawY, sourceBitmapW + drawX, sourceBitmapH + drawY - inSpace);
						Rect src = new Rect(0, 0, sourceBitmapW, sourceBitmapH - inSpace);
						

						RectF dstC = new RectF(drawX, drawY, sourceBitmapW + drawX, sourceBitmapH + drawY);
						Rect srcC = new Rect(0, 0, sourceBitmapW, sourceBitmapH);
						
						foregroundCanvas.drawBitmap(subBitmap.getBitmap(), src, dst, paint);
						canvas.drawBitmap(subBitmap.getBitmap(), srcC, dstC, paint);
					}

				} else {

					// Transformation 4 mirrors horizontally and 5 vertically; any other positive
					// value rotates by value*90 degrees around the tile centre, and save/restore
					// keeps it from affecting later tiles.
					if (tile.getTransformation() > 0) {
						canvas.save();

						int sizeX = terrain.getSize().getX() * 32 / 2;
						int sizeY = terrain.getSize().getY() * 32 / 2;

						if (tile.getTransformation() == 4) {
							canvas.scale(-1, 1, sizeX + drawX, sizeY + drawY);
						} else if (tile.getTransformation() == 5) {
							canvas.scale(1, -1, sizeX + drawX, sizeY + drawY);
						} else {
							canvas.rotate(tile.getTransformation() * 90, sizeX + drawX, sizeY + drawY);
						}
					}

					subBitmap.setLastUseTime(currentTime);
					canvas.drawBitmap(subBitmap.getBitmap(), drawX, drawY, paint);
					if (tile.getTransformation() > 0) {
						canvas.restore();
					}
				}
			}

			gl.glGenTextures(1, textureIds, 0); // Generate texture-ID array
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]); // Bind to texture in OpenGL

			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, MIN_FILTER);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, MAG_FILTER);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			// Starting v at bigTileSize with a negative height makes the crop rect read the
			// texture bottom to top.
			cropWorkspace[0] = 0; // u
			cropWorkspace[1] = bigTileSize; // v
			cropWorkspace[2] = bigTileSize; // width
			cropWorkspace[3] = -bigTileSize; // height
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropWorkspace, 0);

			// A second trim runs because this tile may have added bitmaps that take the cache over
			// budget.
			unloadBitmaps();

			int error;
			int textureId;

			// On a GL error, the error is logged and 0 is returned; the tile stays unloaded and
			// the generated name is never stored.
			if ((error = gl.glGetError()) == GL10.GL_NO_ERROR) {

				if (GS.DEBUG) {
					L.d(this, "textureId=" + textureIds[0] + " loaded textures=" + String.valueOf(loadedTextures.size())
							+ " memory heap size : " + Debug.getNativeHeapSize() + " allocated heap size : "
							+ Debug.getNativeHeapAllocatedSize() + " memory free size : "
							+ Debug.getNativeHeapFreeSize());
					L.d(this, "loaded bitmaps=" + String.valueOf(getLoadedBitmapsCount()));
					L.d(this, "loaded textures=" + String.valueOf(loadedTextures.size()));
				}

				// The background id is saved now because generating the foreground texture
				// overwrites textureIds[0].
				textureId = textureIds[0];

				if (foregroundBitmap != null) {
					gl.glGenTextures(1, textureIds, 0); // Generate texture-ID array
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]); // Bind to texture in OpenGL

					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, MIN_FILTER);
					// The foreground always magnifies with GL_NEAREST, whatever MAG_FILTER is.
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, foregroundBitmap, 0);

					cropWorkspace[0] = 0; // u
					cropWorkspace[1] = bigTileSize; // v
					cropWorkspace[2] = bigTileSize; // width
					cropWorkspace[3] = -bigTileSize; // height
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
							cropWorkspace, 0);

					if ((error = gl.glGetError()) == GL10.GL_NO_ERROR) {
						// The foreground id is stored only when its upload raised no GL error; the
						// bitmap is recycled in either case.
						bigTile.setForegroundTextureId(textureIds[0]);
					}
					foregroundBitmap.recycle();
				}

				loadedTextures.add(bigTile);
				bigTile.setPrivateData(textureId);
				bigTile.setLoaded(TextureState.LOADED);

				return textureId;
			} else {
				showGlError(error, true);
			}
		}

		return 0;
	}

	/**
	 * Counts real bytes as rowBytes*height, e.g. a 64 by 64 ARGB_8888 bitmap has 256 row bytes and
	 * adds 16,384.
	 */
	private void addBitmap(BitmapResource bitmap) {
		int bitmapSize = bitmap.getBitmap().getRowBytes() * bitmap.getBitmap().getHeight();
		bitmapsArea += bitmapSize;
	}

	/**
	 * Estimates 3 bytes per pixel, e.g. 256 by 256 adds 196,608; unloadTexture subtracts the same
	 * amount.
	 */
	private void addLoadedTextureSize(Texture texture) {
		if (texture.isLoaded() == TextureState.LOADED) {
			int textureSize = texture.getWidth() * texture.getHeight() * 3;
			texturesArea += textureSize;
		}
	}

	/**
	 * Unloads bitmaps in last use order when over the memory limit.
	 */
	private void unloadBitmaps() {
		unloadBitmaps(false);
	}

	/**
	 * A low memory request evicts regardless of the budget and down to half of it, e.g. 10,000,000
	 * becomes 5,000,000.
	 */
	private void unloadBitmaps(boolean lowMemory) {
		if (lowMemory || bitmapsArea > EngineStatics.MAX_LOADED_BITMAPS) {

			L.d(this, "unloading bitmaps");
			ArrayList<BitmapResource> bitmaps = new ArrayList<BitmapResource>(getLoadedBitmapsCount());
			bitmaps.addAll(tileBitmaps.values());
			bitmaps.addAll(groundBitmaps.values());
			bitmaps.addAll(tileSubBitmaps.values());

			Collections.sort(bitmaps, textureUsedTimeComparator);

			int maxLoadedBitmaps = EngineStatics.MAX_LOADED_BITMAPS;
			if (lowMemory) {
				maxLoadedBitmaps = EngineStatics.MAX_LOADED_BITMAPS / 2;
			}

			BitmapResource bitmap;
			while (bitmapsArea > maxLoadedBitmaps && bitmaps.size() > 0) {
				bitmap = bitmaps.remove(0);

				bitmapsArea -= bitmap.getBitmap().getRowBytes() * bitmap.getBitmap().getHeight();
				// The entry leaves its own cache map, so the next tile that needs it decodes it
				// again.
				bitmap.getParent().remove(Integer.valueOf(bitmap.getId()));
				bitmap.getBitmap().recycle();
			}
			System.gc();
		}
	}

	/**
	 * A name like "a&b" loads textures/a.png, copies it so it can be drawn on, and paints b.png on
	 * top of it at the origin; a name without "&" loads one file.
	 */
	private int loadTexturePack(GL10 gl, Pack pack) {
		if (fileManager != null) {
			String[] names = null;

			if (pack.getName().contains("&")) {
				names = pack.getName().split("&");
			}

			String filename = "textures/" + (names == null ? pack.getName() : names[0]) + ".png";
			InputStream is = fileManager.openAssetsInputStream(filename);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			IOUtil.closeQuietly(is);

			if (names != null) {
				// Decoded bitmaps are immutable, and a Canvas needs a mutable one, hence the copy.
				bitmap = bitmap.copy(BITMAP_OPTIONS.inPreferredConfig, true);
				Canvas canvas = new Canvas(bitmap);

				for (int i = 1; i < names.length; i++) {
					filename = "textures/" + names[i] + ".png";
					is = fileManager.openAssetsInputStream(filename);
					Bitmap bitmap2 = BitmapFactory.decodeStream(is);
					IOUtil.closeQuietly(is);
					canvas.drawBitmap(bitmap2, 0, 0, paint);
					bitmap2.recycle();
				}
			}

			pack.setWidth(bitmap.getWidth());
			pack.setHeight(bitmap.getHeight());

			gl.glGenTextures(1, textureIds, 0); // Generate texture-ID array
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]); // Bind to texture in OpenGL
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, MIN_FILTER);
			// Packs flagged for nearest rendering use GL_NEAREST magnification; other packs use
			// MAG_FILTER.
			if (pack.isNearestRendering()) {
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			} else {
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, MAG_FILTER);
			}
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			// The bitmap is recycled before the error check, so it is released on both paths.
			bitmap.recycle();
			System.gc();

			int error;
			if ((error = gl.glGetError()) == GL10.GL_NO_ERROR) {
				loadedTextures.add(pack);

				if (GS.DEBUG) {
					L.d(this, "textureId=" + textureIds[0] + " loaded textures=" + String.valueOf(loadedTextures.size())
							+ " memory heap size : " + Debug.getNativeHeapSize() + " allocated heap size : "
							+ Debug.getNativeHeapAllocatedSize() + " memory free size : "
							+ Debug.getNativeHeapFreeSize());
				}

				pack.setPrivateData(textureIds[0]);
				pack.setLoaded(TextureState.LOADED);
				return textureIds[0];
			} else {
				showGlError(error, true);
			}

		}

		return 0;
	}

	/**
	 * GL_OUT_OF_MEMORY shrinks the texture budget by a quarter, e.g. 1,000,000 becomes 750,000, so
	 * later getId calls evict more.
	 */
	private void showGlError(int error, boolean fatalError) {
		String errorName;
		if (error == GL10.GL_INVALID_ENUM) {
			errorName = "GL_INVALID_ENUM";
		} else if (error == GL10.GL_INVALID_VALUE) {
			errorName = "GL_INVALID_VALUE";
		} else if (error == GL10.GL_INVALID_OPERATION) {
			errorName = "GL_INVALID_OPERATION";
		} else if (error == GL10.GL_STACK_OVERFLOW) {
			errorName = "GL_STACK_OVERFLOW";
		} else if (error == GL10.GL_STACK_UNDERFLOW) {
			errorName = "GL_STACK_UNDERFLOW";
		} else if (error == GL10.GL_OUT_OF_MEMORY) {
			errorName = "GL_OUT_OF_MEMORY";
			EngineStatics.MAX_LOADED_RESOURCES *= 0.75;
		} else {
			errorName = "unknown";
		}
		L.error(this, "OpenGL errorName = " + errorName);
	}

	/**
	 * The value stamps every texture passed to getId, so it is set once per frame before textures
	 * are requested.
	 */
	public void setCurrentTime(long currentTime) {
		currentFrameTime = currentTime;
	}

	private int getLoadedBitmapsCount() {
		return  tileBitmaps.size() + groundBitmaps.size() + tileSubBitmaps.size();
	}

	/**
	 * Evicts cached bitmaps to half the budget; uploaded GL textures stay as they are.
	 */
	public void onLowMemory() {
		unloadBitmaps(true);
	}
}
