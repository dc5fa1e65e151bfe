/*
 * Defines numeric game event types and prebuilt shared GameEvent instances for each of them except
 * SPELL_END, which has no prebuilt instance.
 */
package com.solsadex.game.event;

public class GameEvent extends Event {
	

	public static final int 
	MANA_REGENERATE = 114,
	SPELL_END = 115,
	PACKET_RECEIVED = 117,
	CROW_FLY_EVENT = 119,
	CONNECT_EVENT = 120,
	DISCONNECTED_EVENT = 121;
	

	
	
	public static final GameEvent 
	manaRegenerateEvent = new GameEvent(MANA_REGENERATE),
	crowFlyEvent = new GameEvent(CROW_FLY_EVENT),
	packetEvent = new GameEvent(PACKET_RECEIVED),
	connectEvent = new GameEvent(CONNECT_EVENT),
	disconnectedEvent = new GameEvent(DISCONNECTED_EVENT);

	
	
	public GameEvent(int type) {
		super(type);
	}
}
