/*
 * Fire-and-forget projectile. The constructor picks the sprite frame from the shooter-to-target
 * direction, starts at the shooter's current position, and attaches a PositionModifier heading to
 * the target's current position. It also registers itself on the foreground layer, so creating one
 * is enough to show it.
 */
package com.solsadex.game;

import com.belteza.mmo.network.MissileType;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.model.impl.PositionModifier;
import com.solsadex.game.view.texture.Direction;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.Locale;

/**
 * A shot flying from the shooter to the target's position on the foreground layer; it removes
 * itself when it arrives. Its texture "missiles/&lt;type&gt;" holds one 32x32 cell per direction id.
 */
public class Missile extends Playable {

	private final Direction direction;

	public Missile(GameContext ctx, EntityView shooter, EntityView target, int speed, MissileType type) {
		super(ctx);
		direction = Direction.getDirection(shooter.mapPosition, target.mapPosition);
		// A null type falls back to DEFAULT, and Locale.US keeps the lowercase file name
		// independent of the device language.
		String name = (type == null ? MissileType.DEFAULT : type).name().toLowerCase(Locale.US);
		spriteModel = new SpriteModel(new TextureInfo(TexturePack.getTexture("missiles/" + name, V2d.V32),
				direction.getDirectionId()), new V2d(shooter.getPosition()));
		// Both positions are copied, so the flight path is fixed at launch and does not follow a
		// moving target.
		spriteModel.setPositionModifier(new PositionModifier(ctx, new V2d(target.getPosition()), speed, this));
		ctx.getLayerManager().getForegroundLayer().addPlayable(this);
	}

	/**
	 * Direction from the shooter's cell to the target's cell.
	 */
	public Direction getDirection() {
		return direction;
	}

	@Override
	public boolean onEvent(Event event) {
		// 11: the position modifier reached the target.
		if (event.getEventType() == 11) {
			ctx.getLayerManager().getForegroundLayer().remove(this);
			return true;
		}
		return super.onEvent(event);
	}
}
