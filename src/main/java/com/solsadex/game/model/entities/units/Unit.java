/*
 * Combat unit whose look, sounds and missile come from textures/units/<spec>/spec.txt. setSpec
 * parses that file into per-state texture sizes and frame counts, weapon, sounds and flags, then
 * fills in a default attack sound and missile. getTextureInfo turns the state and direction into a
 * texture path, optionally joined with composition layers, and falls back to attack or walk
 * textures when there is no stop texture. setSpec must therefore run before textures are
 * requested, and clones share the parsed maps.
 */
package com.solsadex.game.model.entities.units;

import com.belteza.mmo.network.MissileType;
import com.pelnonor.commons.SoundDefinitions;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.model.entities.UnitStateDefinitions;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;
import com.solsadex.game.util.RandomGenerator;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.TextureInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class Unit extends EntityView {
	
	/**
	 * Extra texture prefixes joined onto every state texture name; null means only the unit's own
	 * texture is used.
	 */
	private ArrayList<String> composition;
	private WeaponType weaponType = WeaponType.SWORD;
	/**
	 * Texture size per state, taken from the first number of a spec line.
	 */
	private HashMap<UnitStateDefinitions, V2d> textureSize = new HashMap<UnitStateDefinitions, V2d>();
	/**
	 * Frame count per state, taken from the second number of the same spec line.
	 */
	private HashMap<UnitStateDefinitions, Integer> textureCount = new HashMap<UnitStateDefinitions, Integer>();
	/**
	 * Cleared when spec.txt has no stop line; getTextureInfo then substitutes the attack or walk
	 * texture.
	 */
	private boolean stopTexture = true;
	private boolean attackTexture = true;
	/**
	 * Name of an animation added on death; it also keeps the life bar in init.
	 */
	private String deathEffect = null;

	private boolean woman = false;
	
	public Unit(GameContext ctx) {
		super(ctx);
	}
	
	@Override
	public void setSpec(String spec) {
		super.setSpec(spec);
		L.d(this, "load spec " + spec);
		
		// load unit spec information
		this.spec = spec;
		BufferedReader br = null;
		try {

			br = new BufferedReader(new InputStreamReader(
					ctx.getFilesManager().openAssetsInputStream(
							"textures/units/" + spec + "/spec.txt")));

			String strLine;

			// Each line is a keyword followed by values, e.g. "walk 96 8" stores V2d(96) and 8
			// frames for WALK. Unknown keywords are ignored, while a bad number or weapon name
			// throws to the outer catch and ends the parse.
			while ((strLine = br.readLine()) != null) {

				String[] line = strLine.split(" ");

				if (line[0].equals("weapon")) {
					weaponType = WeaponType.valueOf(line[1].toUpperCase());
				} else if (line[0].equals("attack")) {
					textureSize.put(UnitStateDefinitions.ATTACK,
							new V2d(Integer.valueOf(line[1])));
					textureCount.put(UnitStateDefinitions.ATTACK,
							Integer.valueOf(line[2]));
				} else if (line[0].equals("death")) {
					textureSize.put(UnitStateDefinitions.DEATH, new V2d(
							Integer.valueOf(line[1])));
					textureCount.put(UnitStateDefinitions.DEATH,
							Integer.valueOf(line[2]));
				} else if (line[0].equals("walk")) {
					textureSize.put(UnitStateDefinitions.WALK, new V2d(
							Integer.valueOf(line[1])));
					textureCount.put(UnitStateDefinitions.WALK,
							Integer.valueOf(line[2]));
				} else if (line[0].equals("spell")) {
					textureSize.put(UnitStateDefinitions.SPELL, new V2d(
							Integer.valueOf(line[1])));
					textureCount.put(UnitStateDefinitions.SPELL,
							Integer.valueOf(line[2]));
				} else if (line[0].equals("stop")) {
					textureSize.put(UnitStateDefinitions.STOP, new V2d(
							Integer.valueOf(line[1])));
					textureCount.put(UnitStateDefinitions.STOP,
							Integer.valueOf(line[2]));
				} else if (line[0].equals("resize")) {
					this.resize = Integer.valueOf(line[1]);
				} else if (line[0].equals("attack_sound")) {
					// A bad sound name is only logged, so parsing continues with the next line.
					try {
					attackSound = SoundDefinitions.valueOf(line[1].toUpperCase());
					}
					catch (Exception e) {
						L.error(this, "exception", e);
					}
				} else if (line[0].equals("stop_sound")) {
					try {
					this.stopSound = SoundDefinitions.valueOf(line[1].toUpperCase());
					}
					catch (Exception e) {
						L.error(this, "exception", e);
					}
				} else if (line[0].equals("death_effect")) {
					this.deathEffect = line[1];
				} else if (line[0].equals("pause_time")) {
					this.pauseTime = Integer.valueOf(line[1]);
				} else if (line[0].equals("woman")) {
					this.woman = true;
				} else if (line[0].equals("missile")) {
					try {
						this.missileType = MissileType.valueOf(line[1].toUpperCase());
					}
					catch (Exception e) {
						L.error(this, "exception", e);
					}
				}
			}

			// These flags are only updated when the whole file is read; if parsing throws earlier,
			// both stay true.
			if (!textureSize.containsKey(UnitStateDefinitions.STOP)) {
				stopTexture = false;
			}
			if (!textureSize.containsKey(UnitStateDefinitions.ATTACK)) {
				attackTexture = false;
			}
		} catch (Exception e) {
			L.error(this, "Error loading unit spec", e);
			e.printStackTrace();
		} finally {
			IOUtil.closeQuietly(br);
		}
		
		// assign default attack sound depending on weapon
		if(attackSound == null) {
			if(weaponType == WeaponType.BOW) {
				attackSound = SoundDefinitions.BOW;
			}
			else if(weaponType == WeaponType.SWORD) {
				if(RandomGenerator.nextBoolean()) {
					attackSound = SoundDefinitions.SWORD1;
				}
				else {
					attackSound = SoundDefinitions.SWORD2;
				}
			}
			else if(weaponType == WeaponType.WAND) {
				attackSound = SoundDefinitions.MAGIC;
			}
			else {
				attackSound = SoundDefinitions.SWORD1;
			}
		}
		
		// The missile is derived from the final attack sound first and then from the weapon; any
		// other combination leaves it null.
		if(missileType == null) {
			if (attackSound == SoundDefinitions.BOW) {
				missileType = MissileType.ARROW;
			} else if (attackSound == SoundDefinitions.SHOT1) {
				missileType = MissileType.CANON;
			} else if (attackSound == SoundDefinitions.MAGIC) {
				missileType = MissileType.MAGIC;
			} else if (weaponType == WeaponType.SWORD) {
				missileType = MissileType.KNIFE;
			} else if (weaponType == WeaponType.AXE) {
				missileType = MissileType.AXE;
			} else if(weaponType == WeaponType.CLUB) {
				missileType = MissileType.FISH;
			}
		}
	}
	
	@Override
	public TextureInfo getTextureInfo(UnitState state) {
		UnitStateDefinitions stateDef = (UnitStateDefinitions) state;
		
		// play some sound for stop 
		if(state == UnitStateDefinitions.STOP && stopSound != null && 
				entityViewListener.isNearHero(position) && RandomGenerator.nextInt(20) > 18) {
			// nextInt(20) > 18 holds only for 19, a 1-in-20 chance on each call while near the
			// hero.
			ctx.getEffectsManager().playSound(stopSound);
		}
		
		// if there is no stop texture - use attack
		// if there is no attack texture either - use walk
		if (state == UnitStateDefinitions.STOP && stopTexture == false) {
			// Stop falls back to frame 0 of the directional attack sheet, or of the walk sheet,
			// and no frame count is passed.
			if(attackTexture == true){
				TexturePack texture =  TexturePack.getTexture(
						"units/" + spec + "/attack_"
								+ getDirection().getDirectionName(),
						textureSize
								.get(UnitStateDefinitions.ATTACK));
				
				textureInfo.setTexture(texture, 0);
			}
			else {
				TexturePack texture =  TexturePack.getTexture(
						"units/" + spec + "/walk_"
								+ getDirection().getDirectionName(),
						textureSize.get(UnitStateDefinitions.WALK));
				
				textureInfo.setTexture(texture, 0);
			}
			return textureInfo;
		} else {

			// Other states, and stop when a stop texture exists, look up size and count for the
			// state itself.
			V2d size = textureSize.get(stateDef);
			Integer count = textureCount.get(stateDef);

			// unit texture doesn't exists
			if (textureSize == null || count == null) {
				// When the state has no frame count, the previous textureInfo is returned
				// unchanged.
				return textureInfo;
			}

			String stateName = stateDef.getName();
			TexturePack texture;
			
			// A one-frame stop texture is a single sheet indexed by direction id; every other case
			// uses one sheet per direction, starting at frame 0 with count frames.
			if(state == UnitStateDefinitions.STOP && count == 1) {
				String textureName = "units/" + spec + "/" +
						stateName;
				
				if(composition != null) {
					for(int i = 0; i < composition.size(); i++) {
						// Layers are joined with '&'; e.g. spec knight with composition [helmet]
						// in state walk gives "units/knight/walk_<dir>&units/helmet_walk_<dir>".
						textureName += "&units/" + composition.get(i) + "_" + stateName;
					}
				}
				
				texture = TexturePack.getTexture(textureName, 
						size);
				textureInfo.setTexture(texture, getDirection().getDirectionId(), count);
			}
			else {
				String textureName = "units/" + spec + "/" +
						stateName + "_" + getDirection().getDirectionName();
				
				if(composition != null) {
					for(int i = 0; i < composition.size(); i++) {
						textureName += "&units/" + composition.get(i) + "_" + stateName + "_" + getDirection().getDirectionName();
					}
				}
				
				texture = TexturePack.getTexture(textureName, 
						size);
				textureInfo.setTexture(texture, 0, count);
			}

			return textureInfo;
		}
	}

	@Override
	public WeaponType getWeaponType() {
		return weaponType;
	}
	
	@Override
	public EntityView clone() {
		Unit unit = (Unit)super.clone();
		
		unit.weaponType = this.weaponType;
		// The maps are shared by reference, so every clone reads the same spec data; composition
		// is not assigned here.
		unit.textureSize = this.textureSize;
		unit.textureCount = this.textureCount;
		unit.stopTexture = this.stopTexture;
		unit.spec = this.spec;
		unit.attackSound = this.attackSound;
		unit.stopSound = this.stopSound;
		unit.attackTexture = this.attackTexture;
		unit.resize = this.resize;
		unit.deathEffect = this.deathEffect;
		unit.pauseTime = this.pauseTime;
		unit.woman = this.woman;
		unit.missileType = this.missileType;
		
		return unit;
	}
	
	@Override
	public void castingSpell() {
		// Only a stopped unit with a spell entry switches to the spell sheet, replacing the
		// sprite's modifier with one limited to 4 loops.
		if(state == UnitStateDefinitions.STOP) {
			V2d size = textureSize.get(UnitStateDefinitions.SPELL);
			
			if(size != null) {
				TexturePack texture =  TexturePack.getTexture(
						"units/" + spec + "/spell_"
								+ getDirection().getDirectionName(), size);
				
				textureInfo.setTexture(texture, 0, textureCount.get(UnitStateDefinitions.SPELL));
				
				spriteModel.setTextureInfo(textureInfo);
				spriteModel.setAnimateModifier(new AnimationModifier(ctx,
						100, false));
				((AnimationModifier) spriteModel.getAnimationModifier()).setLoopCount(4);
			}
		}
	}
	
	@Override
	public void init(V2d spawnPos) {
		super.init(spawnPos);
		
		// A unit with neither a death texture nor a death effect drops the life bar playable.
		if(textureSize.containsKey(UnitStateDefinitions.DEATH) == false
				&& deathEffect == null) {
			this.playables.remove(lifeBar);
		}
	}
	
	@Override
	public void setSize(V2d size) {
		super.setSize(size);
		// resize takes only the x component, so a non-square size keeps just its width.
		this.resize = size.getX();
	}
	
	@Override
	public void death(boolean playSound) {
		super.death(playSound);
		
		// The effect is placed at offset (0, 40) and added after the base death handling.
		if(deathEffect != null) {
			Icon effect = entityViewListener.getAnimationsManager().createAnimation(deathEffect);
			effect.setPosition(new V2d(0, 40));
			this.playables.add(effect);
		}
	}
	
	@Override
	public boolean isWoman() {
		return woman;
	}
	
	public void setComposition(ArrayList<String> composition) {
		// The new list only affects texture names built by later getTextureInfo calls.
		this.composition = composition;
		L.d(this,"composition set");
	}
	
	public ArrayList<String> getComposition() {
		return composition;
	}
	
}
