/*
 * Describes one named texture with its load state, size, pixel dimensions and last-use time, and
 * keeps one shared instance per name in a static registry. getTexture is the lookup: the first
 * call for a name creates and stores the pack, and later calls return that same object.
 */
package com.solsadex.game;

import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.TextureState;
import com.solsadex.game.view.texture.Pack;

import java.util.HashMap;

public class TexturePack implements Pack {
	/**
	 * Keyed by name only, so two requests that use one name with different sizes share one pack.
	 */
	private static HashMap<String, TexturePack> textures = new HashMap<String, TexturePack>(); 
	private int privateData = 0;
	private String name;
	private V2d size;
	/**
	 * Stays -1 until a caller records a use.
	 */
	private long lastUseTime = -1;
	private int width;
	private int height;
	private TextureState loaded = TextureState.UNLOADED;
	
	
	public TexturePack(String name, V2d size) {
		this.name = name;
		this.size = size;
	}
	
	/**
	 * The size argument is used only when the name is new. For a name that is already stored, it
	 * is ignored and the stored size is kept.
	 */
	public static TexturePack getTexture(String name, V2d size){
		TexturePack result = textures.get(name);
		if ( result == null){
			result = new TexturePack(name, size);
			textures.put(name, result);
		}
		
		return result;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public V2d getSize(){
		return size;
	}

	@Override
	public void setPrivateData(int data) {
		this.privateData = data;
	}


	@Override
	public int getPrivateData() {
		return privateData;
	}
	@Override
	public int getWidth() {
		return width;
	}


	@Override
	public void setWidth(int width) {
		this.width = width;
	}
	
	@Override
	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}

	@Override
	public long getLastUseTime() {
		return lastUseTime;
	}
	
	@Override
	public String toString() {
		return "Pack("+name+", "+size+", "+privateData+", "+width+", "+lastUseTime+")";
	}


	@Override
	public TextureState isLoaded() {
		return loaded;
	}
	
	public void setLoaded(){
		loaded = TextureState.LOADED;
	}
	
	@Override
	public void setLoaded(TextureState loaded)
	{
		this.loaded = loaded;
	}


	@Override
	public int getHeight() {
		return height;
	}


	@Override
	public void setHeight(int tryHeight) {
		height = tryHeight;
	}


	/**
	 * Always false for this pack type.
	 */
	@Override
	public boolean isNearestRendering() {
		return false;
	}



}
