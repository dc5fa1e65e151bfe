/*
 * Loads animation definitions from the "animations.list" asset once, in the constructor, into a
 * map keyed by name, and builds an animated Icon from a named definition on request. Each line
 * holds five space-separated fields: name, size, frame count, frame length and position.
 * createAnimation takes its texture pack from "animations/" plus the name, and an
 * AnimationModifier built from the frame length drives the playback.
 */
package com.solsadex.game;

import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.TextureInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class AnimationsManager {

	private HashMap<String, Animation> animations;
	private GameContext ctx;

	public AnimationsManager(GameContext ctx) {
		animations = new HashMap<String, Animation>();
		this.ctx = ctx;
		load();
	}
	
	public void load() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream("animations.list")));
	        String strLine;
	        while ((strLine = br.readLine()) != null)   {
	        	String[] line = strLine.split(" ");
	        	String name = line[0];
	        	V2d size = V2d.fromString(line[1]);
	        	int length = Integer.parseInt(line[2]);
	        	int frameLength = Integer.parseInt(line[3]);
	        	V2d position = V2d.fromString(line[4]);
	        	Animation a = new Animation(name, size, length, frameLength, position);
	        	animations.put(name, a);
	        }
		} catch(Exception ex) {
			L.error(this, "Error loading magic animations", ex);
			ex.printStackTrace();
		} finally {
			IOUtil.closeQuietly(br);
		}
	}
	
	public Animation getAnimation(String name) {
		return animations.get(name);
	}
	
	public Icon createAnimation(String name) {
		Animation an = getAnimation(name);
		Icon icon = null;
		// An unknown name yields null rather than an Icon, so callers must check the result.
		if(an != null) {
			TexturePack textPack = TexturePack.getTexture("animations/" + an.getName(), an.getSize());
			icon = new Icon(ctx, new TextureInfo(textPack, 0, an.getLength()), new V2d(an.getPosition()));
			icon.getSpriteModel().setAnimateModifier(new AnimationModifier(ctx, an.getFrameLength()));
		}
		return icon;
	}
}
