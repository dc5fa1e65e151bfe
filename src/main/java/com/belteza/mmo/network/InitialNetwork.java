/*
 * Defines the login server protocol for KryoNet. register gives a client's or server's Kryo the
 * shared class list, and the nested classes are the packets: public fields with a no-argument
 * constructor for Kryo and a field constructor for the sender. A successful login answers with
 * PacketInitialLogged, carrying the game server and map. PacketLoginError and PacketClientTooOld
 * have no fields, so their class alone is the answer.
 */
package com.belteza.mmo.network;

import com.belteza.mmo.network.MMONetwork.PacketProtocolVersion;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

/**
 * Login server protocol: the client sends PacketProtocolVersion then PacketInitialLoginV2 and gets
 * back the game server to use, or an error.
 */
public class InitialNetwork {

	/**
	 * Registration ids follow this order; client and server must register the same list.
	 */
	private static final Class<?>[] CLASSES = {
			ServerAddress.class, PacketProtocolVersion.class, PacketInitialLoginV2.class, PacketInitialLogged.class,
			PacketLoginError.class, PacketClientTooOld.class
	};

	/**
	 * ServerAddress is registered because PacketInitialLogged carries one; PacketProtocolVersion
	 * is the MMONetwork class, so both protocols read it through the same class.
	 */
	public static void register(EndPoint endPoint) {
		Kryo kryo = endPoint.getKryo();
		for (Class<?> type : CLASSES) {
			// Each register call takes the next free id, so inserting a class into CLASSES shifts
			// the ids of every later one.
			kryo.register(type);
		}
	}

	// loginParams: space separated, e.g. "lang_en fb_shared recommendation=abc".
	public static class PacketInitialLoginV2 {
		public String login, loginParams;
		public PacketInitialLoginV2() {}
		public PacketInitialLoginV2(String login, String loginParams) { this.login = login; this.loginParams = loginParams; }
	}
	// The game server to connect to and the map the hero is on.
	public static class PacketInitialLogged {
		public ServerAddress serverAddress;
		public String mapName;
		public PacketInitialLogged() {}
		public PacketInitialLogged(ServerAddress serverAddress, String mapName) {
			this.serverAddress = serverAddress; this.mapName = mapName;
		}
	}
	public static class PacketLoginError {}
	public static class PacketClientTooOld {}
}
