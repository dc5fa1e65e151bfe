/*
 * Event with the fixed type 17 that adds the direction the joystick points, which handlers read
 * through getDirection.
 */
package com.solsadex.game.event;

import com.solsadex.game.view.texture.Direction;

/**
 * Joystick pushed towards a direction (type 17).
 */
public class JoystickEvent extends Event {
	private final Direction direction;

	public JoystickEvent(Direction direction) {
		super(17);
		this.direction = direction;
	}

	public Direction getDirection() {
		return direction;
	}
}
