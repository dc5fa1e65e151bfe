package stubs;

import static com.belteza.mmo.network.EntityClass.*;

import com.belteza.mmo.network.*;
import com.belteza.mmo.network.MMONetwork.*;
import com.esotericsoftware.kryonet.*;
import com.pelnonor.logic.*;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.Direction;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * STAND-IN for the game's login server and game servers, which are not part of this project: a
 * kryonet login server and one game server per map ("0.0", "1.0") on 127.0.0.1, speaking the
 * client's protocol (InitialNetwork, MMONetwork) and answering from the world in stubs/world.txt.
 * It keeps only the state its answers need and logs every packet it receives and sends.
 * Run: java stubs.GameServers loginPort gamePort1 gamePort2 [dataFile]; tests: start(..), stop().
 */
public class GameServers {
	public static final String DATA = "stubs/world.txt";
	/** Every packet the clients sent to the login and game servers, in arrival order. */
	public final List<Object> received = new CopyOnWriteArrayList<>();
	/** The oldest client protocol the login server accepts. */
	public volatile int minProtocol = 67;

	private final Map<String, List<String[]>> data = new HashMap<>();
	private final Map<Integer, String[]> items = new HashMap<>();
	private final List<String> maps = new ArrayList<>();
	private final Map<String, List<Ent>> world = new HashMap<>();
	private final Map<String, Hero> heroes = new HashMap<>();
	private final Map<Connection, Session> sessions = new HashMap<>();
	private final Set<Integer> tooOld = new HashSet<>(); // login connections refused for their protocol
	private final List<Server> servers = new ArrayList<>();
	private final Timer timer = new Timer(true);
	private final Random random = new Random();
	private final int[] ports;
	private int uids;

	/** An entity of a map, as PacketCreateEntityV3 tells it; to is the line of a portal. */
	private static class Ent {
		int uid, id, life, max, speed, level = 1;
		EntityClass cls;
		V2d pos;
		String label;
		String[] to;
		boolean waiting;
		ArrayList<Integer> items = new ArrayList<>();

		Ent(int uid, int id, EntityClass cls, V2d pos, int life, int speed, String label) {
			this.uid = uid; this.id = id; this.cls = cls; this.pos = pos; this.life = max = life; this.speed = speed; this.label = label;
		}

		PacketCreateEntityV3 create() {
			return new PacketCreateEntityV3(pos, id, uid, life, cls.ordinal(), speed, label);
		}
	}

	/** What is kept of an account's hero between connections and maps. */
	private static class Hero {
		String name, pass, map, startMap, clan, clanName;
		V2d pos, start;
		int life, level, xp, points, gold, mana, maxMana, damage, armor, dex, capacity, skin, speed, donated;
		long clanGold;
		ArrayList<Integer> backpack, worn, toolbox;
		List<String[]> messages;
		Map<String, String> friends = new LinkedHashMap<>();
		Map<String, Integer> members = new LinkedHashMap<>();
		Set<Integer> quests = new HashSet<>();
	}

	/** A client logged in to a game server. */
	private class Session {
		Connection c;
		int map;
		Hero h;
		Ent me, talking, shop, building;
		V2d target;
		PacketPlayerSellItem offer;

		List<Ent> ents() { return world.computeIfAbsent(maps.get(map), k -> new ArrayList<>()); }

		void send(Object p) { GameServers.this.send(c, "game" + (map + 1), p); }
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.out.println("usage: stubs.GameServers loginPort gamePort1 gamePort2 [dataFile]");
			return;
		}
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), args.length > 3 ? args[3] : DATA);
		System.out.println("stand-in servers on 127.0.0.1 ports " + String.join(" ", Arrays.copyOf(args, 3)));
	}

	/** Starts the login server and the two game servers with the world of dataFile. */
	public static GameServers start(int loginPort, int gamePort1, int gamePort2, String dataFile) throws IOException {
		GameServers g = new GameServers(dataFile, gamePort1, gamePort2);
		try {
			g.listen("login", -1, loginPort);
			for (int i = 0; i < g.ports.length; i++)
				g.listen("game" + (i + 1), i, g.ports[i]);
		} catch (IOException e) {
			g.stop();
			throw e;
		}
		g.timer.schedule(g.task(g::tick), 300, 300);
		return g;
	}

	public void stop() {
		timer.cancel();
		servers.forEach(Server::stop);
	}

	/** Sends a packet to every client logged in to a game server; an offer becomes the one to buy. */
	public synchronized void push(Object packet) {
		for (Session s : sessions.values()) {
			if (packet instanceof PacketPlayerSellItem p) s.offer = p;
			s.send(packet);
		}
	}

	private GameServers(String file, int... ports) throws IOException {
		this.ports = ports;
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] t = line.trim().split("\\s+");
			if (!t[0].isEmpty() && !t[0].startsWith("#")) data.computeIfAbsent(t[0], k -> new ArrayList<>()).add(t);
		}
		for (String line : Files.readAllLines(Paths.get(all("items").get(0)[1]))) {
			String[] t = line.split("\t");
			if (t.length > 4 && !t[0].startsWith("#")) items.put(num(t[0]), t);
		}
		all("map").forEach(l -> maps.add(l[1]));
		for (String[] l : all("entity"))
			add(l[1], num(l[2]), EntityClass.valueOf(l[3]), cell(l, 4), num(l[6]), num(l[7]), l.length > 8 ? rest(l, 8) : null);
		for (String[] l : all("portal"))
			add(l[1], 600, BUILDING, cell(l, 2), 7, 0, null).to = l;
	}

	private Ent add(String map, int id, EntityClass cls, V2d pos, int life, int speed, String label) {
		Ent e = new Ent(++uids, id, cls, pos, life, speed, label);
		String[] l;
		if ((l = find("chest", id)) != null) e.items = ints(l, 2);
		else if ((l = find("store", id)) != null) e.items = ints(l, 3);
		else if ((l = find("shop", id)) != null) e.items = ints(l, 4);
		world.computeIfAbsent(map, k -> new ArrayList<>()).add(e);
		return e;
	}

	private Hero hero(String user) {
		String[] account = find("account", user);
		if (account == null || heroes.containsKey(user)) return heroes.get(user);
		Hero h = new Hero();
		h.name = user; h.pass = account[2]; h.map = h.startMap = account[3]; h.pos = h.start = cell(account, 4);
		Map<String, Integer> st = new HashMap<>();
		for (String key : new String[] {"hero", "hero@" + user})
			for (String[] l : all(key))
				for (int i = 1; i + 1 < l.length; i += 2)
					st.put(l[i], num(l[i + 1]));
		h.life = st.get("life"); h.level = st.get("level"); h.xp = st.get("xp"); h.points = st.get("points");
		h.gold = st.get("gold"); h.mana = st.get("mana"); h.maxMana = st.get("maxmana"); h.damage = st.get("damage");
		h.armor = st.get("armor"); h.dex = st.get("dexterity"); h.capacity = st.get("capacity"); h.skin = st.get("skin");
		h.speed = st.get("speed");
		h.backpack = ints(first(mine("backpack", user)), 1);
		h.worn = ints(first(mine("worn", user)), 1);
		h.toolbox = ints(first(mine("toolbox", user)), 1);
		h.messages = new ArrayList<>(mine("message", user));
		mine("friend", user).forEach(l -> h.friends.put(l[1], l[2]));
		String[] c = first(mine("clan", user));
		if (c != null) {
			h.clan = c[1]; h.clanGold = num(c[2]); h.clanName = rest(c, 3);
			h.members.put(user, ClanRank.DUKE.getVal());
			mine("member", user).forEach(m -> h.members.put(m[1], num(m[2])));
		}
		heroes.put(user, h);
		return h;
	}

	private void listen(String tag, int map, int port) throws IOException {
		Server server = new Server(32768, 8192);
		servers.add(server);
		if (map < 0) InitialNetwork.register(server);
		else MMONetwork.register(server);
		server.addListener(new Listener() {
			@Override
			public void received(Connection c, Object o) {
				if (o instanceof FrameworkMessage) return;
				received.add(o);
				log(tag + " <- ", o);
				synchronized (GameServers.this) {
					try {
						if (map < 0) login(c, o);
						else game(c, map, o);
					} catch (RuntimeException e) {
						System.out.println(tag + " failed on " + o.getClass().getSimpleName() + ": " + e);
					}
				}
			}

			@Override
			public void disconnected(Connection c) {
				synchronized (GameServers.this) {
					sessions.remove(c);
				}
			}
		});
		server.bind(new InetSocketAddress("127.0.0.1", port), null);
		server.start();
	}

	/** Login server: a too old protocol, an unknown user, or the game server of the account's map. */
	private void login(Connection c, Object o) {
		if (o instanceof PacketProtocolVersion p && p.version < minProtocol) {
			tooOld.add(c.getID());
			send(c, "login", new InitialNetwork.PacketClientTooOld());
		} else if (o instanceof InitialNetwork.PacketInitialLoginV2 p && !tooOld.contains(c.getID())) {
			Hero h = hero(p.login);
			send(c, "login", h == null ? new InitialNetwork.PacketLoginError() : new InitialNetwork.PacketInitialLogged(address(h.map), h.map));
		}
	}

	private void enter(Connection c, int map, PacketLoginPacket p) {
		Hero h = hero(p.login);
		if (h == null || !h.pass.equals(p.password)) {
			send(c, "game" + (map + 1), new PacketAuthorizationFailed());
			return;
		}
		Session s = new Session();
		s.c = c; s.map = map; s.h = h;
		sessions.put(c, s);
		h.map = maps.get(map);
		s.me = new Ent(++uids, h.skin, HERO, h.pos, h.life, h.speed, h.name);
		s.send(new PacketLogged(h.map));
		s.send(s.me.create());
		s.send(new PacketLevelChangeV2(s.me.uid, h.level));
		for (Ent e : s.ents())
			if (e.life > 0 || e.cls != ENEMY) show(s, e);
		if (h.clan != null) s.send(new PacketClanNameV2(s.me.uid, h.clan));
		s.send(new PacketBackpackCapacity(h.capacity, free(h)));
		s.send(new PacketCurrentWeapon(h.worn.stream().filter(this::isWeapon).findFirst().orElse(-1)));
		s.send(new PacketChangedMaxMana(h.maxMana));
		s.send(new PacketChangedMana(h.mana));
		s.send(new PacketAvailableSkills(skillIds()));
		s.send(new PacketSkillsReady());
		h.toolbox.forEach(item -> s.send(new PacketAddToolboxItem(item)));
		s.send(new PacketFriends(new ArrayList<>(h.friends.keySet())));
		sendClan(s);
		s.send(new PacketMessageNotification(h.messages.size()));
	}

	private void show(Session s, Ent e) {
		s.send(e.create());
		if (e.level > 1) s.send(new PacketLevelChangeV2(e.uid, e.level));
		for (String[] q : all("quest"))
			if (num(q[1]) == e.id && !s.h.quests.contains(num(q[2]))) s.send(new PacketQuestReadyV2(e.uid, true));
		String[] pl = e.cls == PLAYER ? find("player", e.label) : null;
		if (pl == null) return;
		s.send(new PacketLevelChangeV2(e.uid, num(pl[2])));
		if (!pl[4].equals("-")) s.send(new PacketClanNameV2(e.uid, pl[4]));
		if (!pl[5].equals("-")) s.send(new PacketSpecialCharactersEntityV2(e.uid, pl[5]));
	}

	/** Answers one packet of a game client. */
	private void game(Connection c, int map, Object o) {
		Session s = sessions.get(c);
		if (o instanceof PacketLoginPacket p) enter(c, map, p);
		if (s == null) return;
		Hero h = s.h;
		List<Ent> ents = s.ents();
		Ent ent = null; // the entity a packet names by its uniqueId field
		for (Field f : o.getClass().getFields())
			if (f.getName().equals("uniqueId")) ent = byUid(ents, (int) get(f, o));
		if (o instanceof PacketClickedMapPoint p) click(s, p.tile);
		else if (o instanceof PacketMoveHero p) s.target = neighbour(h.pos, p.direction);
		else if (o instanceof PacketAttackHero) attack(s, nearest(ents, h.pos, 2, x -> x.cls == ENEMY && x.life > 0));
		else if (o instanceof PacketChatMsg p) chat(s, p.msg);
		else if (o instanceof PacketOpenBackpack) s.send(backpack(h));
		else if (o instanceof PacketPutOnItem p) wear(s, p.itemId, h.backpack, h.worn, p.itemId);
		else if (o instanceof PacketTakeOffItem p) wear(s, p.itemId, h.worn, h.backpack, -1);
		else if (o instanceof PacketDropItem p) {
			h.backpack.remove((Integer) p.itemId);
			h.toolbox.remove((Integer) p.itemId);
			s.send(backpack(h));
		} else if (o instanceof PacketAddLevelPoints p) {
			if (p.count > 0 && p.count <= h.points) {
				h.points -= p.count;
				switch (p.factorTypeId) {
					case 0 -> h.damage += p.count;
					case 1 -> h.armor += p.count;
					case 2 -> h.dex += p.count;
					default -> s.send(new PacketChangedMaxMana(h.maxMana += p.count));
				}
			}
			s.send(backpack(h));
		} else if (o instanceof PacketUseItem p) useItem(s, p.itemId);
		else if (o instanceof PacketCastSpell p) {
			String[] l = find("spell", p.itemId);
			int cost = param(p.itemId, "MANA");
			if (l == null || h.mana < cost) {
				s.send(new PacketNotification("NO_MANA"));
				return;
			}
			s.send(new PacketCastingSpellV2(s.me.uid));
			s.send(new PacketCastedSpellV2(s.me.uid, num(l[2]), num(l[3])));
			s.send(new PacketChangedMana(h.mana -= cost));
		} else if (o instanceof PacketConversationFinished || o instanceof PacketConversationCancelled) {
			for (String[] q : all("quest"))
				if (o instanceof PacketConversationFinished && s.talking != null && num(q[1]) == s.talking.id && h.quests.add(num(q[2]))) {
					s.send(new PacketAddQuestLog(num(q[2]), rest(q, 4)));
					s.send(new PacketQuestReadyV2(s.talking.uid, false));
				}
			s.talking = null;
		} else if (o instanceof PacketPlayerSellItem p) trade(s, p);
		else if (o instanceof PacketGetPlayerItems p)
			s.send(new PacketPlayerItems(p.playerUid.equals(h.name) ? h.worn : ints(find("player", p.playerUid), 6)));
		else if (o instanceof PacketGetPlayerStats p) {
			String[] l = find("player", p.playerName);
			boolean me = p.playerName.equals(h.name);
			s.send(new PacketPlayerStats(new ArrayList<>(List.of(me ? h.level : l == null ? 1 : num(l[2]),
					me || l == null ? h.skin : num(l[3]), 0, me ? h.donated : 0, 0))));
		} else if (o instanceof PacketGetSkills) {
			HashMap<Integer, SkillLevel> levels = new HashMap<>();
			HashMap<Integer, Integer> next = new HashMap<>();
			for (String[] l : all("skill")) {
				levels.put(num(l[1]), new SkillLevel(num(l[2]), num(l[3])));
				next.put(num(l[1]), num(l[4]));
			}
			s.send(new PacketSkillsLevels(levels, next));
		} else if (o instanceof PacketUseSkill p) {
			s.send(new PacketUseSkill(p.skillId));
			timer.schedule(task(() -> s.send(new PacketSkillsReady())), 3000);
		} else if (o instanceof PacketOpenTrain) {
			s.send(new PacketAvailableSkills(skillIds()));
			s.send(new PacketSkillsReady());
		} else if (o instanceof PacketOpenCraftV2) s.send(new PacketCraftList(recipes(), h.backpack));
		else if (o instanceof PacketMessageNotification) {
			h.messages.forEach(m -> s.send(new PacketChatMsg(m[1], rest(m, 2))));
			h.messages.clear();
			s.send(new PacketMessageNotification(0));
		} else if (o instanceof PacketFollowerCommandV2 p) {
			switch (FollowerCommand.values()[p.command]) {
				case WAIT -> {
					ent.waiting = !ent.waiting;
					s.send(new PacketStopEntityV2(ent.uid));
				}
				case GO_AWAY -> s.send(new PacketUpdateEntityTypeV2(ent.uid, (ent.cls = WALKING_UNIT).ordinal()));
				case REMOVE -> {
					ents.remove(ent);
					s.send(new PacketRemoveEntityV2(ent.uid));
				}
			}
		} else if (o instanceof PacketGetInfoV2)
			s.send(new PacketNotification((ent.label == null ? "#" + ent.id : ent.label) + " hp " + ent.life + "/" + ent.max));
		else if (o instanceof PacketSelectPVP p)
			target(s, ents.stream().filter(e -> p.playerUid.equals(e.label)).findFirst().orElse(null), p.selected);
		else if (o instanceof PacketTargetBuildingV2 p) target(s, ent, p.targeted);
		else if (o instanceof PacketClanCreate p && h.clan == null) {
			h.clan = p.shortName; h.clanName = p.fullName; h.clanGold = 0;
			h.members.put(h.name, ClanRank.DUKE.getVal());
			s.send(new PacketClanNameV2(s.me.uid, h.clan));
			sendClan(s);
		} else if (o instanceof PacketClanGoldAdd p) {
			if (p.gold > 0 && p.gold <= h.gold) {
				h.gold -= p.gold; h.clanGold += p.gold; h.donated += p.gold;
			} else {
				s.send(new PacketNotification("NOT_ENOUGH_MONEY"));
			}
			s.send(new PacketClanGold(h.clanGold));
		} else if (o instanceof PacketClanMemberRankChange p) {
			if (p.rank == ClanRank.REMOVE.getVal()) h.members.remove(p.memberName);
			else if (h.clan != null) h.members.put(p.memberName, p.rank);
			for (Ent e : ents)
				if (p.memberName.equals(e.label) && e.cls == PLAYER)
					s.send(new PacketClanNameV2(e.uid, h.members.containsKey(p.memberName) ? h.clan : null));
			sendClan(s);
		} else if (o instanceof PacketNewClanBuildingInfo p) s.send(info(null, p.entityId, false));
		else if (o instanceof PacketClanBuildingInfoV2) s.send(info(ent, 0, false));
		else if (o instanceof PacketUpgradeClanBuildingInfoV2) s.send(info(ent, 0, true));
		else if (o instanceof PacketClanBuildingUpgradeV2) {
			PacketBuildingInfoV2 upgraded = info(ent, 0, true);
			if (h.gold < upgraded.price || !take(h.backpack, Map.of(SpecialItems.PLANK.id, upgraded.upgradePlanks, SpecialItems.STONE.id, upgraded.upgradeStones))) {
				s.send(new PacketNotification(h.gold < upgraded.price ? "NOT_ENOUGH_MONEY" : "NOT_ENOUGH_ITEMS"));
				return;
			}
			h.gold -= upgraded.price;
			s.send(new PacketLevelChangeV2(ent.uid, ++ent.level));
		} else if (o instanceof PacketClanBuildingRepairV2) s.send(new PacketChangeLifeV2(ent.uid, ent.life = 7));
		else if (o instanceof PacketClanBuildingSellV2) {
			ents.remove(ent);
			h.gold += info(ent, 0, false).price / 2;
			s.send(new PacketRemoveEntityV2(ent.uid));
		} else if (o instanceof PacketCheckValidBuildPosition p)
			s.send(new PacketValidBuildPosition(p.tilePos.getX() >= 0 && p.tilePos.getY() >= 0 && nearest(ents, p.tilePos, 1, e -> true) == null));
		else if (o instanceof PacketClanBuild p) build(s, p.entityId, p.tilePos);
		else if (o instanceof PacketListClanBuildingItemsV2) {
			String[] l = find("store", (s.building = ent).id);
			s.send(new PacketClanBuildingItems(ent.items, h.backpack, l == null ? 0 : num(l[2])));
		} else if (o instanceof PacketAddClanBuildingItem p) {
			if (s.building != null && h.backpack.remove((Integer) p.itemId)) s.building.items.add(p.itemId);
		} else if (o instanceof PacketRemoveClanBuildingItem p) {
			if (s.building != null && s.building.items.remove((Integer) p.itemId)) h.backpack.add(p.itemId);
		} else if (o instanceof PacketBuyItem p) shop(s, p.itemId, true);
		else if (o instanceof PacketSellItem p) shop(s, p.itemId, false);
		else if (o instanceof PacketCraftItem p) craft(s, p.itemId);
		else if (o instanceof PacketPickUpItem p) {
			if (free(h) > 0) h.backpack.add(p.itemId);
			else s.send(new PacketNotification("BACKPACK_IS_FULL"));
			s.send(new PacketBackpackSize(free(h)));
		}
	}

	/** A new clan building, finished after the hero has worked on it. */
	private void build(Session s, int id, V2d tile) {
		int price = info(null, id, false).price;
		if (s.h.gold < price) {
			s.send(new PacketNotification("NOT_ENOUGH_MONEY"));
			return;
		}
		s.h.gold -= price;
		Ent b = add(maps.get(s.map), id, CLAN_BUILDING_NOT_FINISHED, tile, 1, 0, null);
		s.send(b.create());
		work(s, WorkType.BUILDING, b.pos, () -> {
			s.send(new PacketUpdateEntityTypeV2(b.uid, (b.cls = CLAN_BUILDING).ordinal()));
			s.send(new PacketChangeLifeV2(b.uid, b.life = 7));
		});
	}

	/** A tap on the map: talk, shop, open, work or attack (when close) at an entity near the tile, else walk there. */
	private void click(Session s, V2d tile) {
		Hero h = s.h;
		Ent e = nearest(s.ents(), tile, 2, x -> x.life > 0 && x.to == null && x.cls != HERO_FOLLOWER && x.cls != PLAYER);
		String[] shop = e == null ? null : find("shop", e.id), res = e == null ? null : find("resource", e.id);
		ArrayList<Sentence> talk = new ArrayList<>();
		for (String[] l : all("talk"))
			if (e != null && num(l[1]) == e.id) talk.add(new Sentence(l[2].equals("me"), rest(l, 3)));
		if (!talk.isEmpty()) {
			s.talking = e;
			s.send(new PacketConversation(talk));
		} else if (shop != null) {
			s.shop = e;
			s.send(new PacketEnterShop(free(h), h.gold, h.backpack, e.items, Float.parseFloat(shop[2]), Float.parseFloat(shop[3])));
		} else if (e != null && e.cls == CHEST) {
			s.send(new PacketChestEnterV2(e.uid, new ArrayList<>(e.items)));
			e.items.clear();
		} else if (res != null) {
			work(s, WorkType.valueOf(res[2]), e.pos, () -> {
				if (free(h) > 0) h.backpack.add(num(res[3]));
				s.send(new PacketBackpackSize(free(h)));
			});
		} else if (e != null && e.cls == ENEMY && dist(e.pos, h.pos) <= 2) {
			attack(s, e);
		} else {
			s.target = tile;
		}
	}

	/** One step of every walking hero, every 300 ms; a hero at its target stops. */
	private void tick() {
		for (Session s : new ArrayList<>(sessions.values())) {
			V2d p = s.h.pos, t = s.target;
			if (t != null && p.equals(t)) {
				s.target = null;
				s.send(new PacketStopEntityV2(s.me.uid));
			} else if (t != null) {
				move(s, new V2d(p.getX() + Integer.signum(t.getX() - p.getX()), p.getY() + Integer.signum(t.getY() - p.getY())));
			}
		}
	}

	/** The hero steps, followers not told to wait take its place, and a portal next to it changes the map. */
	private void move(Session s, V2d to) {
		Hero h = s.h;
		V2d from = h.pos;
		s.send(new PacketMoveEntityV2(s.me.uid, h.pos = to));
		for (Ent f : s.ents())
			if (f.cls == HERO_FOLLOWER && !f.waiting) s.send(new PacketMoveEntityV2(f.uid, f.pos = from));
		Ent portal = nearest(s.ents(), to, 1, x -> x.to != null);
		if (portal == null) return;
		h.map = portal.to[4];
		h.pos = cell(portal.to, 5);
		s.target = null;
		s.send(new PacketChangeMap(address(h.map), h.map));
	}

	/** The hero strikes; a living enemy strikes back, a dead one drops, pays xp, ends quests, comes back. */
	private void attack(Session s, Ent e) {
		Hero h = s.h;
		if (e == null) {
			s.send(new PacketNotification("NO_ENEMIES_IN_RANGE"));
			return;
		}
		s.send(new PacketAttackEntityV2(s.me.uid, Direction.getDirection(h.pos, e.pos)));
		s.send(new PacketChangeLifeV2(e.uid, --e.life));
		if (e.life > 0) {
			String[] en = find("enemy", e.id);
			s.send(new PacketAttackEntityV2(e.uid, Direction.getDirection(e.pos, h.pos)));
			s.send(new PacketChangeLifeV2(s.me.uid, h.life = Math.max(0, h.life - (en == null ? 1 : num(en[2])))));
			if (h.life == 0) {
				s.send(new PacketDeathEntityV2(s.me.uid));
				h.life = 7; h.pos = h.start; h.map = h.startMap;
			}
			return;
		}
		s.send(new PacketDeathEntityV2(e.uid));
		String[] drops = find("drops", e.id);
		if (drops != null) s.send(new PacketDropItems(ints(drops, 2)));
		int xp = 5;
		for (String[] q : all("quest"))
			if (num(q[3]) == e.id && h.quests.remove(num(q[2]))) {
				s.send(new PacketRemoveQuestLog(num(q[2])));
				xp += 10;
			}
		if ((h.xp += xp) >= 10 * (h.level + 1)) {
			h.xp -= 10 * (h.level + 1);
			h.points += 2;
			h.life = 7;
			s.send(new PacketHeroNextLevel(++h.level));
			s.send(new PacketLevelChangeV2(s.me.uid, h.level));
		} else {
			s.send(new PacketNotification("GAIN_XP"));
		}
		timer.schedule(task(() -> everyone(s.map, new PacketRemoveEntityV2(e.uid))), 3000);
		timer.schedule(task(() -> {
			e.life = e.max;
			everyone(s.map, e.create());
		}), 15000);
	}

	private void chat(Session s, String msg) {
		Hero h = s.h;
		String[] w = msg.split(" ", 3);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
			case "/friends" -> {
				s.send(new PacketFriends(new ArrayList<>(h.friends.keySet())));
				h.friends.forEach((name, map) -> s.send(new PacketShowOnTheMap(map, 0, name)));
			}
			case "/addfriend", "/delfriend" -> {
				if (w[0].equals("/addfriend")) h.friends.put(arg, maps.get(s.map));
				else h.friends.remove(arg);
				s.send(new PacketFriends(new ArrayList<>(h.friends.keySet())));
			}
			case "/w", "/msg" -> {
				String to = arg.replace('+', ' '), offer[] = find("offer", to);
				s.send(new PacketChatMsg(h.name + " > " + to, w.length > 2 ? w[2] : ""));
				if (offer != null) s.send(s.offer = new PacketPlayerSellItem(to, num(offer[2]), num(offer[3])));
			}
			case "/cmsg" -> s.send(new PacketChatMsgColored("[" + h.clan + "] " + h.name, msg.substring(5).trim(), 0xff8eb856));
			case "/skins" -> s.send(new PacketAvailableSkins(ints(first(all("skins")), 1)));
			case "/morph" -> {
				if (!ints(first(all("skins")), 1).contains(num(arg))) return;
				h.skin = num(arg);
				s.send(new PacketChangeTextureV2(s.me.uid));
			}
			default -> s.send(new PacketChatMsg(h.name, msg));
		}
	}

	private PacketBackpackItems backpack(Hero h) {
		PacketBackpackItems b = new PacketBackpackItems();
		b.items = h.backpack; b.unitItems = h.worn; b.gold = h.gold; b.level = h.level;
		b.weaponType = h.worn.stream().filter(this::isWeapon).map(i -> WeaponType.values()[param(i, "SUBTYPE")]).findFirst().orElse(WeaponType.NO_WEAPON);
		b.life = h.life * 10; b.maxLife = 70; b.xp = h.xp; b.xpLevel = 10 * (h.level + 1); b.levelPoints = h.points;
		b.damage = h.damage + worn(h, "DAMAGE"); b.armor = h.armor + worn(h, "ARMOR");
		b.dexterity = h.dex + worn(h, "DEXTERITY"); b.mana = h.maxMana;
		return b;
	}

	private void wear(Session s, int item, List<Integer> from, List<Integer> to, int weapon) {
		if (from.remove((Integer) item)) to.add(item);
		if (isWeapon(item)) s.send(new PacketCurrentWeapon(weapon));
		s.send(backpack(s.h));
	}

	/** A potion from the toolbox: HP fills life, MANA fills mana. */
	private void useItem(Session s, int item) {
		Hero h = s.h;
		boolean hp = param(item, "HP") > 0;
		if (!h.toolbox.contains(item)) return;
		if (hp ? h.life >= 7 : h.mana >= h.maxMana) {
			s.send(new PacketNotification(hp ? "HP_IS_FULL" : "MANA_IS_FULL"));
			return;
		}
		h.toolbox.remove((Integer) item);
		h.backpack.remove((Integer) item);
		s.send(new PacketRemoveToolboxItem(item));
		s.send(hp ? new PacketChangeLifeV2(s.me.uid, h.life = 7) : new PacketChangedMana(h.mana = h.maxMana));
	}

	/** The hero sells to another player (who always buys), or buys the pending offer sent back. */
	private void trade(Session s, PacketPlayerSellItem p) {
		Hero h = s.h;
		PacketPlayerSellItem offer = s.offer;
		if (offer != null && offer.toHero.equals(p.toHero) && offer.itemId == p.itemId) {
			if (h.gold < offer.price || free(h) <= 0) {
				s.send(new PacketNotification(h.gold < offer.price ? "NOT_ENOUGH_MONEY" : "BACKPACK_IS_FULL"));
			} else {
				h.gold -= offer.price;
				h.backpack.add(offer.itemId);
				s.offer = null;
			}
			s.send(new PacketBackpackSize(free(h)));
		} else if (h.backpack.remove((Integer) p.itemId)) {
			h.gold += p.price;
			s.send(new PacketPlayerSoldItem(p.itemId, p.price));
		}
	}

	/** Buying (at the sell ratio) or selling (at the buy ratio) an item in the open shop. */
	private void shop(Session s, int item, boolean buy) {
		Hero h = s.h;
		Ent sh = s.shop;
		if (sh == null) return;
		int price = (int) (param(item, "PRICE") * Float.parseFloat(find("shop", sh.id)[buy ? 2 : 3]));
		if (!buy && h.backpack.remove((Integer) item)) {
			h.gold += price;
			if (!sh.items.contains(item)) sh.items.add(item);
		} else if (buy && sh.items.contains(item) && (h.gold < price || free(h) <= 0)) {
			s.send(new PacketNotification(h.gold < price ? "NOT_ENOUGH_MONEY" : "BACKPACK_IS_FULL"));
		} else if (buy && sh.items.contains(item)) {
			h.gold -= price;
			h.backpack.add(item);
		}
		s.send(new PacketRefreshBackpackItems(h.backpack, h.gold));
		s.send(new PacketRefreshShopItems(sh.items));
	}

	private void craft(Session s, int item) {
		Hero h = s.h;
		CraftedItem r = recipes().stream().filter(x -> x.id == item).findFirst().orElse(null);
		if (r == null || !take(h.backpack, r.elements)) {
			s.send(new PacketNotification("NOT_ENOUGH_ITEMS"));
			return;
		}
		boolean made = random.nextInt(1000) < r.chance;
		if (made) h.backpack.add(item);
		work(s, WorkType.CRAFTING, h.pos, () -> s.send(new PacketNotification(made ? "CRAFTING_SUCCEED" : "CRAFTING_FAILED")));
	}

	/** Targeting a player or building makes the hero shoot at it; untargeting stops that. */
	private void target(Session s, Ent e, boolean on) {
		if (e != null)
			s.send(on ? new PacketEntitySetTargetV3(s.me.uid, e.uid, MissileType.ARROW.getId()) : new PacketUnSelectPVPV2(e.uid));
	}

	/** The hero works for two seconds facing the place, then done runs. */
	private void work(Session s, WorkType type, V2d at, Runnable done) {
		Direction d = Direction.getDirection(s.h.pos, at);
		s.send(new PacketStartWorkingV2(s.me.uid, type.getId(), d));
		timer.schedule(task(() -> {
			s.send(new PacketStartWorkingV2(s.me.uid, WorkType.FINISHED.getId(), d));
			done.run();
		}), 2000);
	}

	/** Info of a building type (e null) or of a built one; upgrade gives the next level with its costs. */
	private PacketBuildingInfoV2 info(Ent e, int id, boolean upgrade) {
		PacketBuildingInfoV2 p = new PacketBuildingInfoV2();
		p.id = e == null ? id : e.id;
		String[] b = find("building", p.id);
		int lv = (e == null ? 1 : e.level) + (upgrade ? 1 : 0);
		p.uniqueId = e == null ? 0 : e.uid;
		p.maxLife = num(b[2]) * lv; p.life = e == null ? 0 : p.maxLife * e.life / 7;
		p.damage = num(b[3]) * lv; p.armor = num(b[4]) * lv; p.dexterity = num(b[5]) * lv; p.range = num(b[6]);
		p.upgradePlanks = upgrade ? num(b[7]) * lv : 0; p.upgradeStones = upgrade ? num(b[8]) * lv : 0;
		p.price = num(b[9]) * lv; p.upgrade = upgrade;
		return p;
	}

	private void sendClan(Session s) {
		Hero h = s.h;
		if (h.clan == null) return;
		s.send(new PacketClanFullName(h.clan, h.clanName));
		s.send(new PacketClanMembers(new ArrayList<>(h.members.keySet()), new ArrayList<>(h.members.values())));
		s.send(new PacketClanGold(h.clanGold));
	}

	private ArrayList<CraftedItem> recipes() {
		ArrayList<CraftedItem> r = new ArrayList<>();
		for (String[] l : all("craft")) {
			CraftedItem c = new CraftedItem();
			c.id = num(l[1]);
			c.chance = num(l[2]);
			for (int i = 3; i < l.length; i++)
				c.elements.put(num(l[i].split(":")[0]), num(l[i].split(":")[1]));
			r.add(c);
		}
		return r;
	}

	private ArrayList<Integer> skillIds() { return all("skill").stream().map(l -> num(l[1])).collect(Collectors.toCollection(ArrayList::new)); }

	/** Removes the counts of items from the list if all are there. */
	private static boolean take(List<Integer> from, Map<Integer, Integer> need) {
		for (Map.Entry<Integer, Integer> e : need.entrySet())
			if (Collections.frequency(from, e.getKey()) < e.getValue()) return false;
		need.forEach((item, n) -> {
			for (int i = 0; i < n; i++)
				from.remove(item);
		});
		return true;
	}

	/** A param (PRICE, SUBTYPE, HP...) of an item in items.list, 0 if it has none. */
	private int param(int item, String name) {
		for (String p : items.containsKey(item) ? items.get(item)[4].split(",") : new String[0])
			if (p.startsWith(name + ":")) return num(p.substring(name.length() + 1));
		return 0;
	}

	private boolean isWeapon(int item) { return items.containsKey(item) && items.get(item)[2].equals("WEAPON"); }

	private int worn(Hero h, String param) { return h.worn.stream().mapToInt(i -> param(i, param)).sum(); }

	private static int free(Hero h) { return h.capacity - h.backpack.size(); }

	private ServerAddress address(String map) { return new ServerAddress("127.0.0.1", ports[Math.max(0, maps.indexOf(map))]); }

	/** The cell next to p in direction d. */
	private static V2d neighbour(V2d p, Direction d) {
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				if ((dx != 0 || dy != 0) && Direction.getDirection(p, new V2d(p.getX() + dx, p.getY() + dy)) == d)
					return new V2d(p.getX() + dx, p.getY() + dy);
		return p;
	}

	/** The entity nearest to p passing f, at most max cells away. */
	private static Ent nearest(List<Ent> ents, V2d p, int max, Predicate<Ent> f) {
		return ents.stream().filter(e -> f.test(e) && dist(e.pos, p) <= max).min(Comparator.comparingInt(e -> dist(e.pos, p))).orElse(null);
	}

	private static Ent byUid(List<Ent> ents, int uid) { return ents.stream().filter(e -> e.uid == uid).findFirst().orElse(null); }

	private static int dist(V2d a, V2d b) { return Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY())); }

	private List<String[]> all(String key) { return data.getOrDefault(key, Collections.emptyList()); }

	/** The lines of key@user if there are any, else those of key. */
	private List<String[]> mine(String key, String user) { return all(key + "@" + user).isEmpty() ? all(key) : all(key + "@" + user); }

	private String[] find(String key, Object id) { return all(key).stream().filter(l -> l[1].equals(String.valueOf(id))).findFirst().orElse(null); }

	private static String[] first(List<String[]> l) { return l.isEmpty() ? null : l.get(0); }

	private static ArrayList<Integer> ints(String[] l, int from) {
		return l == null ? new ArrayList<>() : Arrays.stream(l, from, l.length).map(GameServers::num).collect(Collectors.toCollection(ArrayList::new));
	}

	private static int num(String s) { return Integer.parseInt(s); }

	private static V2d cell(String[] l, int i) { return new V2d(num(l[i]), num(l[i + 1])); }

	private static String rest(String[] l, int from) { return String.join(" ", Arrays.copyOfRange(l, from, l.length)); }

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A timer task run under the server lock; a failure is logged, not fatal to the timer. */
	private TimerTask task(Runnable r) {
		return new TimerTask() {
			@Override
			public void run() {
				synchronized (GameServers.this) {
					try {
						r.run();
					} catch (RuntimeException e) {
						System.out.println("stand-in task failed: " + e);
					}
				}
			}
		};
	}

	/** Sends to every client on that game server (world changes after a delay). */
	private void everyone(int map, Object p) {
		sessions.values().stream().filter(s -> s.map == map).forEach(s -> s.send(p));
	}

	private void send(Connection c, String tag, Object p) {
		log(tag + " -> ", p);
		c.sendTCP(p);
	}

	/** One line: where, the packet's name and its public fields. */
	private static void log(String head, Object o) {
		StringBuilder b = new StringBuilder(head).append(o.getClass().getSimpleName());
		for (Field f : o.getClass().getFields()) {
			Object v = get(f, o);
			b.append(' ').append(f.getName()).append('=').append(v instanceof ServerAddress a ? a.address + ":" + a.port : v);
		}
		System.out.println(b);
	}
}
