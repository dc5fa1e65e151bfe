/*
 * Quest entity of size V4, drawn from a texture loaded by id.
 */
package com.solsadex.game.model.entities;

import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.util.V2d;

/* Class used for drawing big quest entities */
public class QuestBigEntity extends Building
{
	public QuestBigEntity(GameContext ctx) {
		super(ctx);
		setSize(V2d.V4);
	}

	@Override
	public void setId(int id) {
		this.id = id;
		// The pack is loaded here, so setId must run before init; the requested size is getSize()
		// times 32.
		pack = TexturePack.getTexture("quest_entities/" + id, V2d.mul(getSize(), 32));
	}
}
