/*
 * Checks the kryonet registration of both protocols by running a real server and client over the
 * loopback interface. Both sides register the same packet classes and connect on a free port, and
 * each listener queues every message that is not a framework message. Tests send packets in both
 * directions, then take them from the queues in order and compare fields, including lists, maps,
 * enums and nested objects. Registration must come before connect, and after each test tearDown
 * stops both ends.
 */
package com.belteza.mmo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.InitialNetwork.PacketInitialLogged;
import com.belteza.mmo.network.InitialNetwork.PacketInitialLoginV2;
import com.belteza.mmo.network.MMONetwork.PacketBackpackItems;
import com.belteza.mmo.network.MMONetwork.PacketCreateEntityV3;
import com.belteza.mmo.network.MMONetwork.PacketMoveHero;
import com.belteza.mmo.network.MMONetwork.PacketProtocolVersion;
import com.belteza.mmo.network.MMONetwork.PacketSkillsLevels;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.pelnonor.logic.SkillLevel;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.Direction;

import org.junit.After;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A kryonet server and client on 127.0.0.1, registered the same way, exchange packets over TCP.
 */
public class NetworkTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own server and client.
	 */
	private final Server server = new Server();
	/**
	 * Client with a 32768-byte write buffer and an 8192-byte object buffer, enough for the packets
	 * sent here.
	 */
	private final Client client = new Client(32768, 8192);
	/**
	 * Messages received by the server, in arrival order; atClient holds the client's.
	 */
	private final BlockingQueue<Object> atServer = new LinkedBlockingQueue<Object>();
	private final BlockingQueue<Object> atClient = new LinkedBlockingQueue<Object>();

	@After
	public void tearDown() {
		// Stops both update threads so threads and port are released between tests.
		client.stop();
		server.stop();
	}

	@Test
	public void gamePacketsArriveIntact() throws Exception {
		// Both ends register the same classes in the same order, so kryo's numeric class ids
		// match.
		MMONetwork.register(server);
		MMONetwork.register(client);
		connect();
		PacketBackpackItems items = new PacketBackpackItems();
		items.items = new ArrayList<Integer>(Arrays.asList(3, 70));
		items.unitItems = new ArrayList<Integer>(Arrays.asList(12));
		items.gold = 250;
		items.weaponType = WeaponType.BOW;
		items.levelPoints = 2;
		// A map of SkillLevel objects checks that nested objects keep their level and xp.
		HashMap<Integer, SkillLevel> skills = new HashMap<Integer, SkillLevel>();
		skills.put(4, new SkillLevel(3, 120));
		HashMap<Integer, Integer> next = new HashMap<Integer, Integer>();
		next.put(4, 400);
		// TCP keeps order on one connection, so the client queue gets these three in send order,
		// which the next calls rely on.
		server.sendToAllTCP(items);
		server.sendToAllTCP(new PacketCreateEntityV3(new V2d(80, 81), 200, 9, 7, EntityClass.NPC.getId(), -5, "Ann"));
		server.sendToAllTCP(new PacketSkillsLevels(skills, next));
		// The last Direction constant tests the far end of the enum's range.
		Direction last = Direction.values()[Direction.values().length - 1];
		client.sendTCP(new PacketMoveHero(last));

		// next waits up to 5 s and fails if the next message is of another type.
		PacketBackpackItems gotItems = next(atClient, PacketBackpackItems.class);
		assertEquals(Arrays.asList(3, 70), gotItems.items);
		assertEquals(Arrays.asList(12), gotItems.unitItems);
		assertEquals(WeaponType.BOW, gotItems.weaponType);
		assertEquals(250, gotItems.gold);
		assertEquals(2, gotItems.levelPoints);
		PacketCreateEntityV3 entity = next(atClient, PacketCreateEntityV3.class);
		assertEquals(new V2d(80, 81), entity.position);
		assertEquals("Ann", entity.label);
		// A negative speed checks that the sign survives.
		assertEquals(-5, entity.speed);
		// The type travels as an int id and is turned back with getType.
		assertEquals(EntityClass.NPC, EntityClass.getType(entity.type));
		PacketSkillsLevels levels = next(atClient, PacketSkillsLevels.class);
		assertEquals(3, levels.skills.get(4).getLevel());
		assertEquals(120, levels.skills.get(4).getXp());
		assertEquals(Integer.valueOf(400), levels.nextLevelXp.get(4));
		assertEquals(last, next(atServer, PacketMoveHero.class).direction);
	}

	@Test
	public void loginServerAnswersWithGameServer() throws Exception {
		InitialNetwork.register(server);
		InitialNetwork.register(client);
		connect();
		// Version and login go from client to server, then the answer with the game server address
		// and map name comes back.
		client.sendTCP(new PacketProtocolVersion(67));
		client.sendTCP(new PacketInitialLoginV2("ann", "lang_en fb_shared"));
		assertEquals(67, next(atServer, PacketProtocolVersion.class).version);
		assertEquals("lang_en fb_shared", next(atServer, PacketInitialLoginV2.class).loginParams);
		server.sendToAllTCP(new PacketInitialLogged(new ServerAddress("127.0.0.1", 54556), "0.0"));
		PacketInitialLogged logged = next(atClient, PacketInitialLogged.class);
		assertEquals("127.0.0.1", logged.serverAddress.address);
		assertEquals(54556, logged.serverAddress.port);
		assertEquals("0.0", logged.mapName);
	}

	private void connect() throws Exception {
		server.addListener(queueTo(atServer));
		client.addListener(queueTo(atClient));
		// Binding port 0 makes the OS pick a free port; the socket is closed so the server can
		// bind that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		server.bind(port);
		server.start();
		client.start();
		// Waits up to 5 s for the connection, using the update thread that client.start began.
		client.connect(5000, "127.0.0.1", port);
	}

	private static Listener queueTo(final BlockingQueue<Object> queue) {
		return new Listener() {
			@Override
			public void received(Connection connection, Object object) {
				// Framework messages such as keep-alives and registration are skipped, so the
				// queues hold only game packets.
				if (!(object instanceof FrameworkMessage)) {
					queue.add(object);
				}
			}
		};
	}

	private static <T> T next(BlockingQueue<Object> queue, Class<T> type) throws InterruptedException {
		// poll gives null after 5 s; isInstance is then false, and the assert message shows null.
		Object object = queue.poll(5, TimeUnit.SECONDS);
		assertTrue(String.valueOf(object), type.isInstance(object));
		return type.cast(object);
	}
}
