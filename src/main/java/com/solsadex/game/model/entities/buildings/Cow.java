/*
 * Ambient cow: after Building.init it picks one of four 11-frame animation strips at random with a
 * random frame period. It then schedules itself an event of type 13, which plays a moo when the
 * hero is near and schedules the next one.
 */
package com.solsadex.game.model.entities.buildings;

import com.pelnonor.commons.SoundDefinitions;
import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.entities.Building;
import com.solsadex.game.util.RandomGenerator;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.TextureInfo;

public class Cow extends Building
{

	public Cow(GameContext ctx) {
		super(ctx);
		textureNumber = 0;
		pack = SpecificPack.COW;
	}

	@Override
	public void init(V2d position) {
		super.init(position);
		// Each case starts 11 frames further on, so the strips begin at 0, 11, 22 and 33.
		switch (RandomGenerator.nextInt(4)) {
		case 0:
			spriteModel.setTextureInfo(new TextureInfo(pack, 0, 11));
			break;
		case 1:
			spriteModel.setTextureInfo(new TextureInfo(pack, 11, 11));
			break;
		case 2:
			spriteModel.setTextureInfo(new TextureInfo(pack, 22, 11));
			break;
		case 3:
			spriteModel.setTextureInfo(new TextureInfo(pack, 33, 11));
			break;
		}
		// The period is 100 to 199, so separate cows rarely animate in step.
		spriteModel.setAnimateModifier(new AnimationModifier(ctx, RandomGenerator.nextInt(100) + 100));
		nextMoo();
	}

	@Override
	public boolean showOnMiniMap() {
		return false;
	}

	// add task to game loop to emit sound
	private void nextMoo() {
		// The delay is 0 to 99 times 1000 in the task executor's units; zero is possible.
		ctx.getTaskExecutor().addTask(this, new Event(13), RandomGenerator.nextInt(100) * 1000);
	}

	public boolean onEvent(Event event) {
		if (event.getEventType() == 13) {
			if (entityViewListener.isNearHero(position))
				ctx.getEffectsManager().playSound(SoundDefinitions.COW);
			nextMoo();
			return true;
		}
		// Other event types are neither handled nor passed to a parent handler.
		return false;
	}
}
