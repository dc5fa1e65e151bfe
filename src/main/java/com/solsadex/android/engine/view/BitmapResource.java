/*
 * Pairs a bitmap with the cache map and key it is stored under, plus the time it was last used;
 * only lastUseTime changes after construction.
 */
package com.solsadex.android.engine.view;

import android.graphics.Bitmap;

import java.util.HashMap;

/** A decoded ground or tile bitmap kept in one of TextureManager's caches, by id. */
public class BitmapResource {
	private final Bitmap bitmap;
	private final HashMap<Integer, BitmapResource> parent;
	private final int id;
	/**
	 * 0 until setLastUseTime is first called.
	 */
	private long lastUseTime;

	/** @param parent the cache holding this resource under id */
	public BitmapResource(Bitmap bitmap, HashMap<Integer, BitmapResource> parent, int id) {
		this.bitmap = bitmap;
		this.parent = parent;
		this.id = id;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public HashMap<Integer, BitmapResource> getParent() {
		return parent;
	}

	public int getId() {
		return id;
	}

	public long getLastUseTime() {
		return lastUseTime;
	}

	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}
}
