/*
 * Plain holder with public mutable fields; the empty constructor leaves address null and port 0
 * until they are set.
 */
package com.belteza.mmo.network;

/**
 * Host and TCP port of a login or game server; sent inside PacketInitialLogged and PacketChangeMap.
 */
public class ServerAddress {

	public String address;
	public int port;

	public ServerAddress() {
	}

	public ServerAddress(String address, int port) {
		this.address = address;
		this.port = port;
	}
}
