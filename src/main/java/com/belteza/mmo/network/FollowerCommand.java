/*
 * Three follower orders, sent to the server as ordinals.
 */
package com.belteza.mmo.network;

/**
 * Orders for a follower; the ordinal is sent in PacketFollowerCommandV2, so append only.
 */
public enum FollowerCommand {
	WAIT,
	GO_AWAY,
	REMOVE
}
