/*
 * Client-side view of one map entity, such as a player, follower, enemy or clan building. It keeps
 * the entity's map tile and sprite position, drives the sprite animation from a unit state and
 * direction, and manages its child widgets (life and mana bars, name label, quest, target and
 * range icons) inside `playables`. `init` must run first because it creates the sprite model that
 * state changes, walking and work animations all change. Taps arrive through `onEvent`, which
 * either clicks an open context button or builds a menu through `showContextMenu`. Button handlers
 * send packets through the listener's client and then close the menu, and scheduled tasks (grave
 * removal, spell end) come back through `onEvent`.
 */
package com.solsadex.game;

import com.belteza.mmo.network.ClanRank;
import com.belteza.mmo.network.EntityClass;
import com.belteza.mmo.network.FollowerCommand;
import com.belteza.mmo.network.MMONetwork;
import com.belteza.mmo.network.MissileType;
import com.pelnonor.commons.ConversationListener;
import com.pelnonor.commons.ManaBar;
import com.pelnonor.commons.RpgPack;
import com.pelnonor.commons.SoundDefinitions;
import com.pelnonor.logic.GAME;
import com.pelnonor.logic.LogicGS;
import com.pelnonor.logic.Sentence;
import com.pelnonor.logic.WeaponType;
import com.pelnonor.logic.WorkType;
import com.solsadex.game.effects.Sound;
import com.solsadex.game.event.Event;
import com.solsadex.game.event.GameEvent;
import com.solsadex.game.event.RemovePlayableEvent;
import com.solsadex.game.event.SpellEndEvent;
import com.solsadex.game.event.UIEvent;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.model.entities.UnitStateDefinitions;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.LifeBar;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.Calculator;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.model.impl.PositionModifier;
import com.solsadex.game.view.texture.Direction;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;

/**
 * Holds information about player or an NPC.
 * 
 */
public abstract class EntityView extends Playable implements Runnable, ConversationListener  {
	/**
	 * Supplies map sizes, friends, clan, network client and animations. It is dereferenced without
	 * null checks in `onEvent`, `showContextMenu`, `castSpell` and `calculateIconsSize`, so it
	 * must be set before any of these run.
	 */
	protected EntityViewListener entityViewListener;

	/**
	 * Frame action attached to a one-shot spell animation at its last frame; running it detaches
	 * that animation from this entity's children.
	 */
	private class AnimationEnded implements Runnable {
		private Playable animation;
		
		public AnimationEnded(Playable animation) {
			this.animation = animation;
		}
		
		@Override
		public void run() {
			playables.remove(animation);
		}		
	}
	
	/**
	 * Entity that missiles from `run` and `setTarget` fly toward; `run` does nothing while this is
	 * null.
	 */
	protected EntityView target;
	/**
	 * Sent in follower, info and building-target packets, while player actions such as friends,
	 * chat and PvP identify the entity by `UId` instead.
	 */
	protected int uniqueId;
	/**
	 * Work animation in progress. `setTarget` restores it after a throw animation, and FINISHED or
	 * an unhandled work type clears it.
	 */
	private WorkType currentWorkType;
	/**
	 * Recomputed by `calculateIconsSize` before each menu build; `addContextButton` applies it to
	 * every button.
	 */
	protected V2d iconSize;
	/**
	 * Distance between neighbouring context buttons; every button offset in `showContextMenu` is a
	 * multiple or fraction of it.
	 */
	protected int spacing;

	/**
	 * Unique entity id.
	 */
	protected int id;
	
	/**
	 * X-Y coordinate in map.
	 */
	protected V2d mapPosition;
	
	/**
	 * X-Y coordinate in sprite model.
	 */
	protected V2d position;
	
	/**
	 * Player name. Setting it marks the entity as a player, puts it in the label and supplies the
	 * target of friend, whisper and PvP commands.
	 */
	private String UId;
	
	/**
	 * Decides which context menu is built and whether `onEvent` reacts to taps at all.
	 */
	protected EntityClass type;
	
	/**
	 * Set to true if this entity is operated by another player.
	 */
	protected boolean player = false;
	
	/**
	 * Null means no clan, which is the condition for offering the recruit button; otherwise it is
	 * shown in brackets before the name.
	 */
	protected String clanName;
	
	/**
	 * Appended unchanged to the end of the label text.
	 */
	private String specialCharacters;
	protected LifeBar lifeBar;
	protected ManaBar manaBar;
	
	/**
	 * Label displayed over hero head.
	 */
	protected TextLabel nameLabel;

	/**
	 * Reused and overwritten by `startWorking` for each work animation instead of allocating a new
	 * one.
	 */
	protected TextureInfo textureInfo = new TextureInfo();

	public V2d getPosition() {
		return position;
	}

	/**
	 * Current unit state. Animation depends on it.
	 */
	protected UnitState state = UnitStateDefinitions.STOP;
	
	/**
	 * `changeUnitState` compares against this and the state to skip resetting an animation that is
	 * already showing.
	 */
	private Direction direction = Direction.S;

	/**
	 * When non-null it is attached to the attack animation. BOW and MAGIC sounds also make that
	 * animation call `run` halfway through to launch a missile.
	 */
	protected Sound attackSound = null;
	protected Sound deathSound = SoundDefinitions.DEATH;
	protected Sound stopSound = null;
	
	/**
	 * Buttons of the open menu, which are also children in `playables`; a non-empty list means a
	 * menu is open, so a tap on the entity closes it.
	 */
	protected ArrayList<Button> contextButtons = new ArrayList<Button>();

	/**
	 * Footprint in tiles; `showRange` multiplies it by 32 and `clone` copies it.
	 */
	private V2d size;
	
	protected String spec;

	/**
	 * Icon displayed above player head if player has some available quests.
	 */
	protected Icon questIcon;
	
	/**
	 * Passed to `PositionModifier` as the glide speed for non-teleport walks.
	 */
	private int speed;
	
	/**
	 * Level shown in the label, -1 if none.
	 */
	protected Integer level = -1;
	
	private V2d nextPosition;
	
	/**
	 * Requested sprite size. -1 means default size.
	 */
	protected int resize = -1;
	
	/**
	 * Attack animation pause in ms. < 0 means no pause.
	 */
	protected int pauseTime = -1;
	/**
	 * Missile fired by this entity.
	 */
	protected MissileType missileType;
	
	
	
	/**
	 * Shown when this entity is selected as a target.
	 */
	private Icon targetIcon;
	
	protected Icon rangeIcon;
	
	/**
	 * `clone` looks up exactly this `(GameContext)` constructor by reflection, so each subclass
	 * needs a public constructor with that single parameter.
	 */
	public EntityView(GameContext gameContext) {
		super(gameContext);		
	}

	/**
	 * Set unique entity id.
	 * @param id
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;		
	}

	/**
	 * Initialize view playable.
	 * @param position X-Y coordinate in map.
	 */
	public void init(V2d position) {
		// Stores the tile, then converts it to sprite coordinates. Outside OMEGA the sprite is
		// shifted 16 down in y, the same shift `walk` applies, so the two must match or units jump
		// when they start moving.
		this.mapPosition = position;
		this.position = SpriteModel.toSpriteModelPosition(position);
		if (LogicGS.gameType != GAME.OMEGA) {
			this.position.add(0, 16);
		}
		// The first texture comes from the current state, STOP by default, so a subclass's
		// `getTextureInfo` is called here before any other state is set.
		spriteModel = new SpriteModel(getTextureInfo(getUnitState()), this.position);
		// -1 keeps the texture's own size; any other value forces a square of that size.
		if (resize != -1) {
			spriteModel.setRequestedSize(new V2d(resize));
		}
		// Added as a child so that `death`, `remove` and `changeLife(-1)` can detach it;
		// `hasLifeBar` checks that membership.
		lifeBar = new LifeBar(ctx, 7);
		lifeBar.setPosition(new V2d(0, 32));
		playables.add(lifeBar);
	}
	
	protected Direction getDirection() {
		return direction;
	}
	
	public UnitState getUnitState() {
		return state;
	}
	
	/**
	 * Unlike `changeUnitState`, always restarts from frame 0 and swaps the texture, even when the
	 * state and direction are unchanged.
	 */
	protected void forceUnitState(UnitState state, Direction direction) {
		this.state = state;
		this.direction = direction;
		spriteModel.setTextureNumber(0);
		spriteModel.setTextureInfo(getTextureInfo(state));

		// A single-frame texture needs no animation; this also drops any walk glide.
		if (spriteModel.getTextureInfo().getLength() == 1) {
			spriteModel.setAnimateModifier(null);
			spriteModel.setPositionModifier(null);
		} else {
			// DEATH plays once and holds its last frame; every other state loops.
			boolean loop = true;
			if (state == UnitStateDefinitions.DEATH) {
				loop = false;
			}
			// Leaving WALK cancels the glide, so the sprite stops moving toward the walk target.
			if (state != UnitStateDefinitions.WALK && spriteModel.getPositionModifier() != null) {
				spriteModel.setPositionModifier(null);
			}
			int frameLength = getAnimationFrameLength(state);
			// A reused modifier has its duration, loop, frame action and sound reset so that
			// settings from the previous state, such as a mid-frame missile, do not carry over.
			if (spriteModel.getAnimationModifier() == null) {								
				spriteModel.setAnimateModifier(new AnimationModifier(ctx, frameLength, loop));
			} else {
				((AnimationModifier) spriteModel.getAnimationModifier()).setFrameDuration(frameLength);
				((AnimationModifier) spriteModel.getAnimationModifier()).setLoop(loop);
				((AnimationModifier) spriteModel.getAnimationModifier()).setFrameAction(-1, null);
				((AnimationModifier) spriteModel.getAnimationModifier()).setSound(null);
			}
			// Only attacks with a sound get the sound and pause; per the field comment, a negative
			// `pauseTime` means no pause.
			if (state == UnitStateDefinitions.ATTACK && attackSound != null) {
					
				((AnimationModifier) spriteModel.getAnimationModifier()).setSound(attackSound);
				((AnimationModifier) spriteModel.getAnimationModifier()).setPauseTime(pauseTime);
				// Ranged sounds schedule this entity's `run` at the middle frame; for example, an
				// 8-frame attack launches its missile at frame 4.
				if (attackSound == SoundDefinitions.BOW || attackSound == SoundDefinitions.MAGIC) {					
					((AnimationModifier) spriteModel.getAnimationModifier()).setFrameAction(spriteModel.getTextureInfo().getLength() / 2, this);
				}
			}
		}
		
		
	}
	
	protected void changeUnitState(UnitState state, Direction direction) {		
		if (this.state != state || this.direction != direction) {
			forceUnitState(state, direction);			
		}
	}

	/**
	 * Default of 100 ms per frame for every state; subclasses may override it per state.
	 */
	public int getAnimationFrameLength(UnitState state) {
		return 100;
	}
	
	public abstract TextureInfo getTextureInfo(UnitState state);

	/**
	 * Move playable to new position.
	 * @param position
	 */
	public void walk(V2d position) {
		// A move of more than 2 tiles is treated as a teleport: the sprite snaps to the new tile
		// without changing state. For example, a step to a neighbouring tile animates, while a
		// jump of 3 tiles in a straight line snaps.
		boolean teleport;
		if (Calculator.calcDistance(mapPosition, position) > 2) {
			teleport = true;
		} else {
			teleport = false;
		}

		// The direction is computed from the old tile, so it must be read before `mapPosition` is
		// overwritten.
		Direction direction = Direction.getDirection(mapPosition, position);
		this.mapPosition = position;
		
		V2d newPosition = SpriteModel.toSpriteModelPosition(position);
		if (LogicGS.gameType != GAME.OMEGA) {
			newPosition.add(0, 16);
		}
		if (!teleport) {
			changeUnitState(UnitStateDefinitions.WALK, direction);
			spriteModel.setPositionModifier(new PositionModifier(newPosition, speed));
		} else {
			spriteModel.setPosition(newPosition);
		}
		
		// Holds the destination right away, even while the sprite is still gliding toward it.
		this.position = newPosition;	
	}

	/**
	 * Playable is no not moving.
	 */
	public void stop() {
		// Keeps the current facing; the call is a no-op if the entity is already stopped that way.
		changeUnitState(UnitStateDefinitions.STOP, direction);		
	}

	/**
	 *  Animate attack.
	 */
	public void attack(Direction direction) {
		changeUnitState(UnitStateDefinitions.ATTACK, direction);
	}
	
	/**
	 * Animate death.
	 * Remove after death.
	 * @param playSound
	 */
	public void death(boolean playSound) {
		// Closes any menu, optionally plays the sound, switches to the non-looping DEATH animation
		// and detaches the life bar. The entity then moves from the units layer to the graves
		// layer, and 3000 ms later a `RemovePlayableEvent` returns to `onEvent` to take it off the
		// graves layer. Without a sprite model it is only removed.
		clearContextButtons();
		if (playSound) {
			ctx.getEffectsManager().playSound(deathSound);
		}
		changeUnitState(UnitStateDefinitions.DEATH, direction);
		playables.remove(lifeBar);
		ctx.getLayerManager().getUnitsLayer().remove(this);		
		if (getSpriteModel() != null) {
			ctx.getLayerManager().getGravesLayer().addPlayable(this);
			ctx.getTaskExecutor().addTask(this, new RemovePlayableEvent(this), 3000L);
		}
	}

	@Override
	public boolean onEvent(Event event) {
		// Type 14 is handled as the `RemovePlayableEvent` that `death` schedules.
		if (event.getEventType() == 14) {
			ctx.getLayerManager().getGravesLayer().remove(((RemovePlayableEvent) event).getPlayable());
			return true;
		} else if (event.getEventType() == GameEvent.SPELL_END) {
			// Removes the timed spell animation added by `castSpell`.
			playables.remove(((SpellEndEvent) event).getAnimation());
			return true;
		} else if (event.getEventType() == 0) {
			if (type == EntityClass.PLAYER || type == EntityClass.HERO_FOLLOWER ||
					type == EntityClass.PLAYER_FOLLOWER || 
					type == EntityClass.CLAN_BUILDING 
					|| type == EntityClass.CLAN_BUILDING_NOT_FINISHED 
					|| type == EntityClass.ENEMY
					|| type == EntityClass.ENEMY_CLAN_BUILDING || type == EntityClass.ENEMY_CLAN_BUILDING_NOT_FINISHED || 
					type == EntityClass.ALLIED_CLAN_BUILDING) {
				for (int i =  0; i < contextButtons.size(); i++) {
					// Button positions are offsets from the entity, so each one is added to the
					// sprite position before the hit test; the first button hit is clicked and the
					// menu closes.
					V2d pos = contextButtons.get(i).getSpriteModel().getPosition();
					pos.add(getSpriteModel().getPosition());
					if (Calculator.contains(pos, contextButtons.get(i).getSpriteModel().getSize(), ((UIEvent) event).getShiftedPosition())) {
						contextButtons.get(i).click();
						clearContextButtons();						
						return true;
					}
				}
				V2d size = spriteModel.getRequestedSize();
				// The body hit area is 75% of the requested size; for example, a 64×64 sprite
				// gives a 48×48 area.
				V2d clickSize = new V2d((int)(size.getX() * 0.75), (int)(size.getY() * 0.75));
				if (Calculator.contains(spriteModel.getPosition(), clickSize, 
						((UIEvent) event).getShiftedPosition())) {
					// With no menu open, either the listener or the menu builder can refuse, and
					// the event then stays unconsumed; a tap while a menu is open closes it.
					if (contextButtons.isEmpty()) {
						if (!entityViewListener.showContextMenu()) {
							return false;
						}
						if (!showContextMenu()) {
							return false;
						}
					} else {
						clearContextButtons();
					}
					return true;
				} else {
					// A tap outside the entity closes its menu but returns false, so other
					// receivers still get the event.
					clearContextButtons();
				}
			}
		}

		else if (event.getEventType() == 11) {


		}
		return false;
	}

	/**
	 * Show context menu. Called when player long taps.
	 * @return
	 */
	protected boolean showContextMenu() {
		// Must run first, because every button offset below derives from `spacing`.
		calculateIconsSize();
		int offsetY = 0;		
		
		if (type == EntityClass.PLAYER) {
			// Map height in tiles is pixel height / 32. A player in the last 5 rows gets the menu
			// moved up by 3.5 spacings; for example, with a 3200 px map (100 rows), y = 96 exceeds
			// 95, and with spacing 60 the offset is -210.
			if (mapPosition.getY() > (entityViewListener.getMapPixelSize().getY() / 32) - 5) {
				offsetY = (int)(-3.5 * spacing);
			}
			// Friend status is read once when the menu is built; it decides both the texture and
			// whether the click adds or deletes.
			final boolean isFriend = entityViewListener.getFriends().contains(UId);
			Button friendButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, isFriend ? 3 : 2), 											new V2d(-spacing, spacing + offsetY),
				 true);			
			Button tradeButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 4), 
										new V2d(spacing, spacing + offsetY),
										true);
			Button infoButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 5), 
										new V2d(0, (spacing * 2) + offsetY),
										true);
			Button chatButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 10), 
										new V2d(spacing, (spacing * 2) + offsetY),
										true);
			addContextButton(friendButton);
			addContextButton(tradeButton);
			addContextButton(infoButton);
			addContextButton(chatButton);
			
		
			// can I invite him to join clan?
			if (entityViewListener.getClan().getMyClanRank().canRecruit()) {
				// is he already in a clan?
				if (getClanName() == null) {
					Button clanButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 7), 
							new V2d(-spacing, (spacing * 2) + offsetY),
							true);
					addContextButton(clanButton);
					clanButton.setOnClickListener(new OnClickListener() {

						@Override
						public boolean onClick() {
							entityViewListener.getClient().sendTCP(new MMONetwork.PacketClanMemberRankChange(getUId(), ClanRank.MEMBER.getVal()));
							clearContextButtons();
							return true;
						}
					});
				}
			}
			// Friend changes are sent as chat messages carrying a slash command and the `UId`.
			friendButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public boolean onClick() {
					if (!isFriend) {
						entityViewListener.getClient().sendTCP(new MMONetwork.PacketChatMsg("/addfriend " + getUId()));
					} else {
						entityViewListener.getClient().sendTCP(new MMONetwork.PacketChatMsg("/delfriend " + getUId()));
					}
					clearContextButtons();
					return true;
				}
			});
			
			tradeButton.setOnClickListener(new OnClickListener() {				
				@Override
				public boolean onClick() {
					entityViewListener.onEntitySelectedTrade(EntityView.this);
					clearContextButtons();
					return true;
				}
			});
			
			infoButton.setOnClickListener(new OnClickListener() {			
				@Override
				public boolean onClick() {
					entityViewListener.onEntityGetInfo(EntityView.this);
					clearContextButtons();
					return true;
				}
			});
			
			chatButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public boolean onClick() {					
					// Opens a text prompt whose text is sent as a whisper in the form `"/w <UId>
					// <text>"`. The menu closes at once, without waiting for the input.
					ctx.getGameListener().showTextInput(TextInputType.TEXT, new TextInputListener() {						
						@Override
						public void onTextEntered(String text) {		
							String sendText = "/w " + getUId() + " " + text;
							entityViewListener.getClient().sendTCP(new MMONetwork.PacketChatMsg(sendText));
						}
					}, "PM:");
					EntityView.this.clearContextButtons();
					return true;
				}
			});
		} else if (type == EntityClass.HERO_FOLLOWER || type == EntityClass.PLAYER_FOLLOWER) {
			// Only HERO_FOLLOWER gets wait and unfollow; both follower kinds get the go-away
			// button below.
			if (type == EntityClass.HERO_FOLLOWER) {
				Button waitButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 12), 
						new V2d(-spacing, spacing),
						 true);
				addContextButton(waitButton);
				waitButton.setOnClickListener(new OnClickListener() {

					@Override
					public boolean onClick() {						
						entityViewListener.getClient().sendTCP(new MMONetwork.PacketFollowerCommandV2(uniqueId, FollowerCommand.WAIT.ordinal()));						
						EntityView.this.clearContextButtons();
						return true;
					}				
				});
				Button unfollowButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 3), 
						new V2d(spacing, spacing),
						 true);
				addContextButton(unfollowButton);
				unfollowButton.setOnClickListener(new OnClickListener() {

					@Override
					public boolean onClick() {
						ArrayList<Sentence> sentences = new ArrayList<Sentence>();
						sentences.add(new Sentence(false, ctx.getNotificationsManager().getString("remove_pet_confirmation")));
						// Asks for confirmation instead of removing at once; the answer arrives in
						// `onConversationEnd` because this view is passed as the listener.
						entityViewListener.showConversation(ctx, sentences, EntityView.this);
						EntityView.this.clearContextButtons();
						return true;
					}				
				});
				
			}
			Button goAwayButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 15), 
					new V2d(0, spacing),
					 true);
			addContextButton(goAwayButton);
			goAwayButton.setOnClickListener(new OnClickListener() {

				@Override
				public boolean onClick() {		
					entityViewListener.getClient().sendTCP(new MMONetwork.PacketFollowerCommandV2(uniqueId, FollowerCommand.GO_AWAY.ordinal()));
					EntityView.this.clearContextButtons();
					return true;
				}				
			});
		} else if (type == EntityClass.ENEMY) {
			// With the joystick enabled, the info button is centered and no attack button is
			// added. Otherwise info and attack sit half a spacing to either side, and attack sends
			// this entity's tile as a clicked map point.
			boolean joy = ctx.getGameListener().isJoystickEnabled();
			Button infoButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 5), 
										joy ? new V2d(0, spacing) : new V2d(-spacing / 2, spacing),
										true);
			addContextButton(infoButton);
			infoButton.setOnClickListener(new OnClickListener() {			
				@Override
				public boolean onClick() {
					entityViewListener.getClient().sendTCP(new MMONetwork.PacketGetInfoV2(uniqueId));
					EntityView.this.clearContextButtons();
					return true;
				}
			});
			if (!joy) {
				Button pvpButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 1), 
										new V2d(spacing / 2, spacing),
										true);
				addContextButton(pvpButton);
				pvpButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public boolean onClick() {
						entityViewListener.getClient().sendTCP(new MMONetwork.PacketClickedMapPoint(EntityView.this.getMapPosition()));
						clearContextButtons();
						return true;
					}
				});
			}
		}
		
		// Players and enemy clan buildings get a target toggle: players at `(0, spacing +
		// offsetY)`, buildings at the entity origin.
		if (type == EntityClass.ENEMY_CLAN_BUILDING || type == EntityClass.ENEMY_CLAN_BUILDING_NOT_FINISHED
				|| type == EntityClass.PLAYER) {
			Button pvpButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 1), 
									type == EntityClass.PLAYER ? new V2d(0, spacing + offsetY) : new V2d(),
									true);
			addContextButton(pvpButton);

			pvpButton.setOnClickListener(new OnClickListener() {				
				@Override
				public boolean onClick() {
					// Whether `targetIcon` exists is the selection state. Players are selected by
					// `UId` through `PacketSelectPVP`, buildings by `uniqueId` through
					// `PacketTargetBuildingV2`.
					if (targetIcon == null) {
						
						targetIcon = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 10), new V2d(0, 0), true);
						playables.add(targetIcon);
						// if enemy tower, fire!
						if (type == EntityClass.PLAYER) {
							entityViewListener.getClient().sendTCP(new MMONetwork.PacketSelectPVP(getUId(), true));
						} else {
							entityViewListener.getClient().sendTCP(new MMONetwork.PacketTargetBuildingV2(uniqueId, true));
						}						
					} else {
						playables.remove(targetIcon);
						targetIcon = null;
						if (type == EntityClass.PLAYER) {
							entityViewListener.getClient().sendTCP(new MMONetwork.PacketSelectPVP(getUId(), false));
						} else {
							entityViewListener.getClient().sendTCP(new MMONetwork.PacketTargetBuildingV2(uniqueId, false));
						}
					}
					clearContextButtons();
					return true;
				}
			});
		}
		// Returns true on every path, even for classes such as CLAN_BUILDING that get no buttons.
		return true;
	}
	
	@Override
	public void onConversationEnd(boolean accepted) {
		// remove follower...
		if (accepted) {
			// Only an accepted confirmation sends REMOVE; a declined one does nothing.
			entityViewListener.getClient().sendTCP(new MMONetwork.PacketFollowerCommandV2(uniqueId, FollowerCommand.REMOVE.ordinal()));
		}
	}
	
	protected void addContextButton(Button button) {
		// Uses the `iconSize` from the latest `calculateIconsSize` call. Registering the button
		// both as a child and in `contextButtons` lets `clearContextButtons` remove it later.
		button.getSpriteModel().setContainsRelativePositioning(true);
		playables.add(button);
		contextButtons.add(button);
		button.getSpriteModel().setRequestedSize(iconSize);
	}
	
	/**
	 * Calculate correct icons size & spacing between icons.
	 */
	protected void calculateIconsSize() {
		iconSize = V2d.V0;
		V2d visibleMapSize = entityViewListener.getVisibleMapSize();
		iconSize = UIHelper.calculateIconSize(visibleMapSize);
		
		// Spacing is slightly less than the icon width; for example, a 64 px icon gives `(int)(64
		// / 1.0666666)` = 60.
		spacing = (int)(iconSize.getX() / 1.0666666);
	}
		
	
	protected void clearContextButtons() {
		if (!contextButtons.isEmpty()) {
			entityViewListener.closeContextMenu();
			for (int i =  0; i < contextButtons.size(); i++) {
				playables.remove(contextButtons.get(i));
			}
			contextButtons.clear();
		}
		// The range icon counts as part of the menu, so it is closed and removed together with the
		// buttons.
		if (rangeIcon != null) {
			entityViewListener.closeContextMenu();
			playables.remove(rangeIcon);
			rangeIcon = null;
		}
	}

	public void changeLife(int life) {
		if (lifeBar != null) {
			// -1 detaches the bar, after which `hasLifeBar` is false; any other value is
			// forwarded. Before `init` creates the bar, nothing happens.
			if (life == -1) {
				playables.remove(lifeBar);
			} else {
				lifeBar.setLife(life);
			}
			
		}
	}
	
	/**
	 * Current life shown by the life bar, 0 if there is no life bar.
	 * @return
	 */
	public int getLife() {
		return lifeBar != null ? lifeBar.getLife() : 0;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public boolean isPlayer() {
		return player;
	}

	@Override
	public void run() {
		// Called by the attack animation's mid-frame action for BOW and MAGIC sounds; it builds a
		// missile from this entity toward `target`.
		if (target != null) {
			Missile missile = new Missile(ctx, this, target, 26, missileType);
		}
	}

	/**
	 * 
	 * @param target
	 * @param newMissileType missile type to use; DEFAULT keeps the current one.
	 */
	public void setTarget(final EntityView target, MissileType newMissileType) {
		// DEFAULT keeps the previous missile type. FISH, KNIFE and AXE fire at once with a
		// one-shot attack facing the missile, and at the last frame the entity returns to its work
		// or to its earlier state and facing.
		this.target = target;
		if (newMissileType != MissileType.DEFAULT) {
			missileType = newMissileType;
		}
		if (missileType == MissileType.FISH || missileType == MissileType.KNIFE ||
				missileType == MissileType.AXE) {
			Missile missile = new Missile(ctx, this, target, 16, missileType);
			// Captured before `changeUnitState` overwrites the state and direction, so the restore
			// action can go back to them.
			final UnitState currentState = state;
			final Direction currentDirection = getDirection();
			changeUnitState(UnitStateDefinitions.ATTACK, missile.getDirection());
			((AnimationModifier) spriteModel.getAnimationModifier()).setLoop(false);			
			((AnimationModifier) spriteModel.getAnimationModifier()).setFrameAction(getSpriteModel().getTextureInfo().getLength(), new Runnable() {				
				@Override
				public void run() {
					if (currentWorkType != null) {
						startWorking(currentWorkType, currentDirection);
					} else {
						changeUnitState(currentState, currentDirection);
					}
				}
			});
		}
	}
	
	public void remove() {
		// Same cleanup as `death`, but with no sound, grave or delayed removal.
		clearContextButtons();
		playables.remove(lifeBar);
		ctx.getLayerManager().getUnitsLayer().remove(this);
		
	}

	public void castSpell(int animationId, int spellTime) {
		// Animation id 6 uses `"flames"`; any other id uses `"magic_animation"` followed by the
		// id, for example 2 gives `"magic_animation2"`.
		Icon magicAnimation = entityViewListener.getAnimationsManager().createAnimation(animationId == 6 ? "flames" :	"magic_animation" + String.valueOf(animationId));
		if (magicAnimation != null) {
			// A positive `spellTime` is in seconds; for example, 5 schedules a `SpellEndEvent`
			// after 5000 ms. Otherwise the animation runs once and `AnimationEnded` removes it at
			// its last frame.
			if (spellTime > 0) {
				ctx.getTaskExecutor().addTask(this, new SpellEndEvent(magicAnimation), spellTime * 1000);
			} else {
				AnimationModifier animationModifier = (AnimationModifier)magicAnimation.getSpriteModel().getAnimationModifier();
				animationModifier.setFrameAction(magicAnimation.getSpriteModel().getTextureInfo().getLength(), new AnimationEnded(magicAnimation));
			}
			ctx.getEffectsManager().playSound(SoundDefinitions.MAGIC);
			playables.add(magicAnimation);
		}	
	}

	@Override
	public boolean drawParentFirst() {
		return false;
	}

	public void castingSpell() {
	}

	public WeaponType getWeaponType() {
		return WeaponType.SWORD;
	}

	public boolean isWoman() {
		return false;
	}

	/**
	 * Set mana from 0 to maxMana.
	 * @param mana
	 */
	public void setMana(int mana, int maxMana) {
		// Mana above the maximum is clamped; for example, `(120, 100)` shows 100. A `maxMana` of 0
		// or less creates and changes nothing; otherwise the bar is created on first use and
		// updated.
		if (mana > maxMana) {
			mana = maxMana;
		}
		if (maxMana > 0) {
			if (manaBar == null) {
				manaBar = new ManaBar(ctx, maxMana);
				manaBar.setPosition(new V2d(0, 36));
				playables.add(manaBar);
			}			
			manaBar.setMaxMana(maxMana);
			manaBar.setMana(mana);
		}		
	}

	public void setEntityViewListener(EntityViewListener entityViewListener) {
		this.entityViewListener = entityViewListener;
	}

	public String getUId() {
		return UId;
	}

	public void removeTargetIcon() {
		if (targetIcon != null) {
			playables.remove(targetIcon);
			targetIcon = null;
		}
	}

	public String getClanName() {
		return clanName;
	}
	
	public void setLabelColor(int color) {
		if (nameLabel != null) {
			nameLabel.setColor(color);
		}
	}

	public void setClanName(String clanName) {
		this.clanName = clanName;
		updateLabel();
		
	}

	public void setUId(String UId) {
		// Any `UId`, even null, marks the entity as operated by a player.
		this.player = true;
		this.UId = UId;
		updateLabel();
	}

	public void setLevel(int level) {
		this.level = level;
		updateLabel();
	}

	public void setSpecialCharacters(String specialCharacters) {
		this.specialCharacters = specialCharacters;		
		updateLabel();
	}

	/**
	 * Builds `"[clan] name(level)special"` and skips missing parts; for example, clan `"Guild"`,
	 * `UId` `"Hero"`, level 12 and special `"*"` give `"[Guild] Hero(12)*"`.
	 */
	private void updateLabel() {
		// set name
		String label = "";
		if (UId != null) {
			label = UId;
		}
		if (level != -1) {
			label += "(" + level + ")";
		}
		if (clanName != null) {
			label = "[" + clanName + "]" + " " + label;
		}
		if (specialCharacters != null) {
			label += specialCharacters;
		}

		// The label is created on the first update; later updates replace only the text and keep
		// the current color.
		if (nameLabel == null) {
			TextInfo textInfo = new TextInfo(label, 20, -1);
			textInfo.setAlign(TextAlign.CENTER);
			nameLabel = new TextLabel(ctx, textInfo, new V2d(0, -28));
			nameLabel.getSpriteModel().setShiftable(true);
			nameLabel.getSpriteModel().setContainsRelativePositioning(true);
			playables.add(nameLabel);
		} else if (nameLabel != null) {
			nameLabel.setText(label, nameLabel.getColor());
		}	
	}

	public void hideLabel() {
		// Detaches the label and clears the player flag; `UId` and the `nameLabel` reference stay
		// set.
		playables.remove(nameLabel);
		this.player = false;
	}

	public void startWorking(WorkType workType, Direction direction) {
		// Direction is stored first because the texture paths below are built from `getDirection`.
		// Work textures replace the sprite texture without changing `state`, which is why FINISHED
		// uses `forceUnitState`: it resets the sprite even when `state` is already STOP.
		this.direction = direction;
		currentWorkType = workType;
		if (workType == WorkType.MINING) {
			TexturePack texture = TexturePack.getTexture("Mining/mining_" + getDirection().getDirectionName(), V2d.V96);
			
			textureInfo.setTexture(texture, 0, 13);
			spriteModel.setTextureInfo(textureInfo);
			spriteModel.setAnimateModifier(new AnimationModifier(ctx, 100, SoundDefinitions.SWORD2, 7));
		} else if (workType == WorkType.FELLING) {
			TexturePack texture = TexturePack.getTexture("Felling/felling_" + getDirection().getDirectionName(), V2d.V128);
			textureInfo.setTexture(texture, 0, 13);
			spriteModel.setTextureInfo(textureInfo);
			spriteModel.setAnimateModifier(new AnimationModifier(ctx, 100, SoundDefinitions.CHOP, 7));			
		} else if (workType == WorkType.BUILDING) {
			TexturePack texture = TexturePack.getTexture("Building/building_" + getDirection().getDirectionName(), V2d.V96);
			textureInfo.setTexture(texture, 0, 9);
			spriteModel.setTextureInfo(textureInfo);
			spriteModel.setAnimateModifier(new AnimationModifier(ctx, 100, SoundDefinitions.SWORD2, 7));			
		} else if (workType == WorkType.FISHING) {
			TexturePack texture = TexturePack.getTexture("Fishing/fishing_" + getDirection().getDirectionName(), V2d.V96);
			textureInfo.setTexture(texture, 0, 13);
			spriteModel.setTextureInfo(textureInfo);
			AnimationModifier animationModifier = new AnimationModifier(ctx, 100);
			spriteModel.setAnimateModifier(animationModifier);
			// Fishing loops with a 5000 ms pause between runs and has no work sound.
			animationModifier.setPauseTime(5000);
		} else if (workType == WorkType.FINISHED) {
			forceUnitState(UnitStateDefinitions.STOP, direction);
			currentWorkType = null;
		} else {
			currentWorkType = null;
		}
	}

	public boolean hasLifeBar() {		
		// True only while the life bar is attached; `death`, `remove` and `changeLife(-1)` detach
		// it.
		return playables.contains(lifeBar);
	}

	public boolean showOnMiniMap() {		
		return true;
	}

	/**
	 * Create a new instance of template EntityView and copy basic parameters.
	 * @return
	 */
	@Override
	public EntityView clone() {
		// Instantiates the same subclass through its `(GameContext)` constructor and copies only
		// `spec` and `size`; any reflection failure returns null.
		try {
			Class<? extends EntityView> type = this.getClass();
			EntityView result = type.getConstructor(GameContext.class).newInstance(ctx);
			result.spec = spec;
			result.size = size;
			return result;
		} catch (Exception e) {
			return null;
		}		
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public void setSize(V2d size) {
		this.size = size;
	}

	public V2d getSize() {
		return size;		
	}

	/**
	 * Set to true if player have new quests.
	 * @param ready
	 */
	public void setQuestReady(boolean ready) {
		// Showing creates the icon once or resets its texture; hiding detaches and forgets it.
		if (ready) {
			if (questIcon == null) {
				questIcon = new Icon(ctx, new TextureInfo(RpgPack.UI_ICONS, 1), new V2d(0, 48));
				playables.add(questIcon);
			} else {
				questIcon.setTexture(new TextureInfo(RpgPack.UI_ICONS, 1));
			}
		} else {
			playables.remove(questIcon);
			questIcon = null;
		}
	}

	public void setQuestLevel() {
		if (questIcon != null) {
			playables.remove(questIcon);			
		}
		// Replaces any quest icon with one using a different texture.
		questIcon = new Icon(ctx, new TextureInfo(RpgPack.UI_ICONS, 3), new V2d(0, 48));
		playables.add(questIcon);		
	}

	public void setType(EntityClass type) {
		this.type = type;
	}

	public V2d getMapPosition() {
		return mapPosition;
	}

	public int getSpeed() {
		return speed;
	}

	public void setRange(int range) {
		this.range = range;
	}

	/**
	 * Range in tiles, drawn by `showRange`; 0 or less shows nothing.
	 */
	protected int range;
	
	protected void showRange() {
		// Diameter in pixels = range × 2 × 32 + footprint width × 32; for example, range 3 and
		// size 2 give 192 + 64 = 256. It needs `size` to be set, and `clearContextButtons` removes
		// it.
		if (range > 0 && !playables.contains(rangeIcon)) {
			rangeIcon = new Icon(ctx, new TextureInfo(SpecificPack.TOWER_RANGE, 0), V2d.V0);
			rangeIcon.getSpriteModel().setRequestedSize(new V2d((range * 32 * 2) + (getSize().getX() * 32)));
			playables.add(rangeIcon);
		}
	}

	public void changeTexture() {
		// Jumps the sprite to frame 1 of its current texture.
		getSpriteModel().setTextureNumber(1);
	}

	public void setNextPosition(V2d newPos)  {
		nextPosition = newPos;

	}
}
