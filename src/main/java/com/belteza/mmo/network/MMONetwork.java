/*
 * Defines the game server protocol for KryoNet. register gives a client's or server's Kryo every
 * class in CLASSES, and the nested classes are the packets, each a holder of public fields. A
 * sender builds a packet with its field constructor; the receiver gets one made through the
 * no-argument constructor, with fields filled from the stream, and any field the sender left unset
 * arrives as 0, false or null. The carried types (lists, maps, V2d, Direction and the logic
 * classes) are registered ahead of the packets because packet fields hold them. Fields typed int
 * that stand for ClanRank or FollowerCommand travel as numbers, so both sides must keep those enum
 * orders.
 */
package com.belteza.mmo.network;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;
import com.pelnonor.logic.CraftedItem;
import com.pelnonor.logic.Sentence;
import com.pelnonor.logic.SkillLevel;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.model.Tile;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.Direction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Game server protocol. Kryo writes packet fields in name order and needs a no-argument
 * constructor on every class it creates. uniqueId keys an entity instance, entityId
 * its template in entities.list, itemId an item of items.list; map positions are 32-px cells.
 */
public class MMONetwork {

	/**
	 * Registration ids follow this order; client and server must register the same list.
	 */
	private static final Class<?>[] CLASSES = {
			ArrayList.class, HashMap.class, V2d.class, Direction.class, WeaponType.class, ServerAddress.class,
			Sentence.class, CraftedItem.class, SkillLevel.class, Tile.class, PacketAddClanBuildingItem.class,
			PacketAddLevelPoints.class, PacketAddQuestLog.class, PacketAddToolboxItem.class, PacketAttackEntityV2.class,
			PacketAttackHero.class, PacketAuthorizationFailed.class, PacketAvailableSkills.class,
			PacketAvailableSkins.class, PacketBackpackCapacity.class, PacketBackpackItems.class,
			PacketBackpackSize.class, PacketBuildingInfoV2.class, PacketBuyItem.class, PacketCastSpell.class,
			PacketCastedSpellV2.class, PacketCastingSpellV2.class, PacketChangeEntitySpeedV2.class,
			PacketChangeLifeV2.class, PacketChangeMap.class, PacketChangeTextureV2.class, PacketChangedMana.class,
			PacketChangedMaxMana.class, PacketChatMsg.class, PacketChatMsgColored.class,
			PacketCheckValidBuildPosition.class, PacketChestEnterV2.class, PacketClanBuild.class,
			PacketClanBuildingInfoV2.class, PacketClanBuildingItems.class, PacketClanBuildingRepairV2.class,
			PacketClanBuildingSellV2.class, PacketClanBuildingUpgradeV2.class, PacketClanCreate.class,
			PacketClanFullName.class, PacketClanGold.class, PacketClanGoldAdd.class, PacketClanMemberRankChange.class,
			PacketClanMembers.class, PacketClanNameV2.class, PacketClickedMapPoint.class, PacketConversation.class,
			PacketConversationCancelled.class, PacketConversationFinished.class, PacketCraftItem.class,
			PacketCraftList.class, PacketCreateEntityV3.class, PacketCurrentWeapon.class, PacketDeathEntityV2.class,
			PacketDropItem.class, PacketDropItems.class, PacketEnterShop.class, PacketEntitySetTargetV3.class,
			PacketFollowerCommandV2.class, PacketFriends.class, PacketGetInfoV2.class, PacketGetPlayerItems.class,
			PacketGetPlayerStats.class, PacketGetSkills.class, PacketHeroNextLevel.class, PacketLabelColorV2.class,
			PacketLevelChangeV2.class, PacketListClanBuildingItemsV2.class, PacketLogged.class, PacketLoginPacket.class,
			PacketMessageNotification.class, PacketMoveEntityV2.class, PacketMoveHero.class,
			PacketNewClanBuildingInfo.class, PacketNotification.class, PacketOpenBackpack.class,
			PacketOpenCraftV2.class, PacketOpenTrain.class, PacketPickUpItem.class, PacketPlayerItems.class,
			PacketPlayerSellItem.class, PacketPlayerSoldItem.class, PacketPlayerStats.class,
			PacketProtocolVersion.class, PacketPutOnItem.class, PacketQuestLevelV2.class, PacketQuestReadyV2.class,
			PacketRefreshBackpackItems.class, PacketRefreshShopItems.class, PacketRemoveClanBuildingItem.class,
			PacketRemoveEntityV2.class, PacketRemoveQuestLog.class, PacketRemoveToolboxItem.class,
			PacketSelectPVP.class, PacketSellItem.class, PacketShowOnTheMap.class, PacketSkillsLevels.class,
			PacketSkillsReady.class, PacketSpecialCharactersEntityV2.class, PacketStartWorkingV2.class,
			PacketStopEntityV2.class, PacketTakeOffItem.class, PacketTargetBuildingV2.class, PacketUnSelectPVPV2.class,
			PacketUpdateEntityTypeV2.class, PacketUpdateTails.class, PacketUpgradeClanBuildingInfoV2.class,
			PacketUseItem.class, PacketUseSkill.class, PacketValidBuildPosition.class
	};

	/**
	 * Registers with the Kryo of a client or server every packet and every class a packet carries.
	 */
	public static void register(EndPoint endPoint) {
		Kryo kryo = endPoint.getKryo();
		// Each register call takes the next free id in array order. The packets are listed by
		// name, so adding one in name order shifts the id of every later packet, and peers with
		// the old list then read the wrong class.
		for (Class<?> type : CLASSES) {
			kryo.register(type);
		}
	}

	// Moves an item from the backpack into the open clan building storage.
	public static class PacketAddClanBuildingItem {
		/**
		 * No building id is sent here, unlike PacketListClanBuildingItemsV2, which names a
		 * building by uniqueId.
		 */
		public int itemId;
		public PacketAddClanBuildingItem() {}
		public PacketAddClanBuildingItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketAddLevelPoints {
		/**
		 * Nothing here bounds either value; any int, including a negative count, serializes.
		 */
		public int factorTypeId, count;
		public PacketAddLevelPoints() {}
		public PacketAddLevelPoints(int factorTypeId, int count) {
			this.factorTypeId = factorTypeId; this.count = count;
		}
	}
	public static class PacketAddQuestLog {
		/**
		 * id keys the log entry; PacketRemoveQuestLog carries the same id alone.
		 */
		public int id;
		public String log;
		public PacketAddQuestLog() {}
		public PacketAddQuestLog(int id, String log) { this.id = id; this.log = log; }
	}
	public static class PacketAddToolboxItem {
		/**
		 * PacketRemoveToolboxItem carries the same single itemId.
		 */
		public int itemId;
		public PacketAddToolboxItem() {}
		public PacketAddToolboxItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketAttackEntityV2 {
		public int uniqueId;
		/**
		 * Direction is registered in CLASSES for this field and every other Direction field.
		 */
		public Direction direction;
		public PacketAttackEntityV2() {}
		public PacketAttackEntityV2(int uniqueId, Direction direction) {
			this.uniqueId = uniqueId; this.direction = direction;
		}
	}
	/**
	 * No fields: the class id is the whole message, as for every empty packet here.
	 */
	public static class PacketAttackHero {}
	public static class PacketAuthorizationFailed {}
	public static class PacketAvailableSkills {
		/**
		 * The list holds boxed Integers, which is why ArrayList is registered; a list the sender
		 * leaves null arrives as null.
		 */
		public ArrayList<Integer> availableSkills;
		public PacketAvailableSkills() {}
		public PacketAvailableSkills(ArrayList<Integer> availableSkills) { this.availableSkills = availableSkills; }
	}
	public static class PacketAvailableSkins {
		/**
		 * Same shape as PacketAvailableSkills: one list of Integer ids.
		 */
		public ArrayList<Integer> skinIds;
		public PacketAvailableSkins() {}
		public PacketAvailableSkins(ArrayList<Integer> skinIds) { this.skinIds = skinIds; }
	}
	public static class PacketBackpackCapacity {
		/**
		 * freeSpace also travels alone in PacketBackpackSize.
		 */
		public int capacity, freeSpace;
		public PacketBackpackCapacity() {}
		public PacketBackpackCapacity(int capacity, int freeSpace) {
			this.capacity = capacity; this.freeSpace = freeSpace;
		}
	}
	// items: backpack item ids; unitItems: equipped item ids. Too many fields for a constructor: set them.
	public static class PacketBackpackItems {
		/**
		 * weaponType relies on the registered WeaponType class; any stat the sender does not set
		 * arrives as 0.
		 */
		public ArrayList<Integer> items, unitItems;
		public int gold;
		public WeaponType weaponType;
		public int level, life, maxLife, xp, xpLevel, dexterity, damage, armor, mana, levelPoints;
		public PacketBackpackItems() {}
	}
	public static class PacketBackpackSize {
		public int freeSpace;
		public PacketBackpackSize() {}
		public PacketBackpackSize(int freeSpace) { this.freeSpace = freeSpace; }
	}
	// id: entity id, life 0 = not built yet (choose a place); uniqueId: the built one; price in gold. Set the fields.
	public static class PacketBuildingInfoV2 {
		/**
		 * All eleven ints default to 0 when unset, and life 0 has a meaning of its own, so a built
		 * building must have life set.
		 */
		public int id, uniqueId, life, maxLife, damage, armor, dexterity, range, upgradePlanks, upgradeStones, price;
		/**
		 * false unless the sender sets it.
		 */
		public boolean upgrade;
		public PacketBuildingInfoV2() {}
	}
	// Shop: buys an item of the open shop.
	public static class PacketBuyItem {
		/**
		 * Only an item id travels; the shop is the one open on the sender's side.
		 */
		public int itemId;
		public PacketBuyItem() {}
		public PacketBuyItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketCastSpell {
		/**
		 * The spell is named by an itemId from items.list, not by a skill id.
		 */
		public int itemId;
		public PacketCastSpell() {}
		public PacketCastSpell(int itemId) { this.itemId = itemId; }
	}
	// spellTime in seconds, 0 = one pass of the animation.
	public static class PacketCastedSpellV2 {
		/**
		 * spellAnimationId is sent apart from uniqueId, so one entity can show different
		 * animations; spellTime 5 keeps the spell for five seconds.
		 */
		public int uniqueId, spellAnimationId, spellTime;
		public PacketCastedSpellV2() {}
		public PacketCastedSpellV2(int uniqueId, int spellAnimationId, int spellTime) {
			this.uniqueId = uniqueId; this.spellAnimationId = spellAnimationId; this.spellTime = spellTime;
		}
	}
	public static class PacketCastingSpellV2 {
		/**
		 * Only the entity instance travels; no spell id is sent.
		 */
		public int uniqueId;
		public PacketCastingSpellV2() {}
		public PacketCastingSpellV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketChangeEntitySpeedV2 {
		/**
		 * speed is a plain int here; compare PacketCreateEntityV3, where a negative speed has a
		 * meaning of its own.
		 */
		public int uniqueId, speed;
		public PacketChangeEntitySpeedV2() {}
		public PacketChangeEntitySpeedV2(int uniqueId, int speed) { this.uniqueId = uniqueId; this.speed = speed; }
	}
	public static class PacketChangeLifeV2 {
		public int uniqueId, life;
		public PacketChangeLifeV2() {}
		public PacketChangeLifeV2(int uniqueId, int life) { this.uniqueId = uniqueId; this.life = life; }
	}
	// The hero moves to the map served by another game server.
	public static class PacketChangeMap {
		/**
		 * Same fields as PacketInitialLogged in InitialNetwork, which is why ServerAddress is
		 * registered in both protocols.
		 */
		public ServerAddress serverAddress;
		public String mapName;
		public PacketChangeMap() {}
		public PacketChangeMap(ServerAddress serverAddress, String mapName) {
			this.serverAddress = serverAddress; this.mapName = mapName;
		}
	}
	public static class PacketChangeTextureV2 {
		/**
		 * Only the entity instance travels; the packet names no texture.
		 */
		public int uniqueId;
		public PacketChangeTextureV2() {}
		public PacketChangeTextureV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketChangedMana {
		/**
		 * Mana and max mana come in separate packets, and neither carries an entity id.
		 */
		public int mana;
		public PacketChangedMana() {}
		public PacketChangedMana(int mana) { this.mana = mana; }
	}
	public static class PacketChangedMaxMana {
		public int maxMana;
		public PacketChangedMaxMana() {}
		public PacketChangedMaxMana(int maxMana) { this.maxMana = maxMana; }
	}
	// Sent with the text only (the server fills in the sender id); chat commands start with "/".
	public static class PacketChatMsg {
		/**
		 * id is a String, unlike the int entity ids used elsewhere.
		 */
		public String id, msg;
		public PacketChatMsg() {}
		/**
		 * Leaves id null, and the null is written as such.
		 */
		public PacketChatMsg(String text) { this.msg = text; }
		public PacketChatMsg(String id, String msg) { this.id = id; this.msg = msg; }
	}
	// color: ARGB.
	public static class PacketChatMsgColored {
		public String id, msg;
		/**
		 * 0xFF00FF00 is opaque green; alpha 0xFF makes the Java int negative.
		 */
		public int color;
		public PacketChatMsgColored() {}
		public PacketChatMsgColored(String id, String msg, int color) {
			this.id = id; this.msg = msg; this.color = color;
		}
	}
	public static class PacketCheckValidBuildPosition {
		/**
		 * Same fields as PacketClanBuild; entityId is the building template in entities.list.
		 */
		public int entityId;
		public V2d tilePos;
		public PacketCheckValidBuildPosition() {}
		public PacketCheckValidBuildPosition(int entityId, V2d tilePos) {
			this.entityId = entityId; this.tilePos = tilePos;
		}
	}
	public static class PacketChestEnterV2 {
		public int uniqueId;
		/**
		 * uniqueId names the chest instance and items lists item ids of items.list.
		 */
		public ArrayList<Integer> items;
		public PacketChestEnterV2() {}
		public PacketChestEnterV2(int uniqueId, ArrayList<Integer> items) {
			this.uniqueId = uniqueId; this.items = items;
		}
	}
	public static class PacketClanBuild {
		/**
		 * Same field pair as PacketCheckValidBuildPosition, so a checked position can be sent on
		 * unchanged.
		 */
		public int entityId;
		public V2d tilePos;
		public PacketClanBuild() {}
		public PacketClanBuild(int entityId, V2d tilePos) { this.entityId = entityId; this.tilePos = tilePos; }
	}
	public static class PacketClanBuildingInfoV2 {
		/**
		 * This and the repair, sell, upgrade and item-list packets each carry just the uniqueId of
		 * one built building instance.
		 */
		public int uniqueId;
		public PacketClanBuildingInfoV2() {}
		public PacketClanBuildingInfoV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketClanBuildingItems {
		public ArrayList<Integer> items, backpackItems;
		/**
		 * The building's list and the backpack list arrive together with the storage limit.
		 */
		public int buildingMaxStorage;
		public PacketClanBuildingItems() {}
		public PacketClanBuildingItems(ArrayList<Integer> items, ArrayList<Integer> backpackItems, int buildingMaxStorage) {
			this.items = items; this.backpackItems = backpackItems; this.buildingMaxStorage = buildingMaxStorage;
		}
	}
	public static class PacketClanBuildingRepairV2 {
		public int uniqueId;
		public PacketClanBuildingRepairV2() {}
		public PacketClanBuildingRepairV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketClanBuildingSellV2 {
		public int uniqueId;
		public PacketClanBuildingSellV2() {}
		public PacketClanBuildingSellV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketClanBuildingUpgradeV2 {
		public int uniqueId;
		public PacketClanBuildingUpgradeV2() {}
		public PacketClanBuildingUpgradeV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketClanCreate {
		/**
		 * Both names are free Strings; nothing here limits their length.
		 */
		public String shortName, fullName;
		public PacketClanCreate() {}
		public PacketClanCreate(String shortName, String fullName) {
			this.shortName = shortName; this.fullName = fullName;
		}
	}
	public static class PacketClanFullName {
		public String clanName, fullName;
		public PacketClanFullName() {}
		public PacketClanFullName(String clanName, String fullName) {
			this.clanName = clanName; this.fullName = fullName;
		}
	}
	public static class PacketClanGold {
		/**
		 * The balance is a long while PacketClanGoldAdd sends an int, so one addition stays within
		 * the int range.
		 */
		public long gold;
		public PacketClanGold() {}
		public PacketClanGold(long gold) { this.gold = gold; }
	}
	public static class PacketClanGoldAdd {
		/**
		 * An int amount for one addition, beside the long balance of PacketClanGold.
		 */
		public int gold;
		public PacketClanGoldAdd() {}
		public PacketClanGoldAdd(int gold) { this.gold = gold; }
	}
	// rank: ClanRank.getVal(); MEMBER for a non-member is an invitation, REMOVE expels.
	public static class PacketClanMemberRankChange {
		public String memberName;
		/**
		 * 2 is MARSHAL, 0 REMOVE and 4 DUKE, the ordinals of ClanRank.
		 */
		public int rank;
		public PacketClanMemberRankChange() {}
		public PacketClanMemberRankChange(String memberName, int rank) {
			this.memberName = memberName; this.rank = rank;
		}
	}
	// ranks[i]: ClanRank.getVal() of members[i].
	public static class PacketClanMembers {
		/**
		 * Equal length of the two lists is not checked here; a mismatch travels as sent.
		 */
		public ArrayList<String> members;
		public ArrayList<Integer> ranks;
		public PacketClanMembers() {}
		public PacketClanMembers(ArrayList<String> members, ArrayList<Integer> ranks) {
			this.members = members; this.ranks = ranks;
		}
	}
	public static class PacketClanNameV2 {
		public int uniqueId;
		public String name;
		public PacketClanNameV2() {}
		public PacketClanNameV2(int uniqueId, String name) { this.uniqueId = uniqueId; this.name = name; }
	}
	public static class PacketClickedMapPoint {
		/**
		 * tile is a V2d map cell, not a pixel point.
		 */
		public V2d tile;
		public PacketClickedMapPoint() {}
		public PacketClickedMapPoint(V2d tile) { this.tile = tile; }
	}
	public static class PacketConversation {
		/**
		 * Sentence is registered in CLASSES because this list carries it.
		 */
		public ArrayList<Sentence> sentences;
		public PacketConversation() {}
		public PacketConversation(ArrayList<Sentence> sentences) { this.sentences = sentences; }
	}
	/**
	 * Two empty packets: each class is the whole message.
	 */
	public static class PacketConversationCancelled {}
	public static class PacketConversationFinished {}
	// itemId: the crafted item of PacketCraftList to make.
	public static class PacketCraftItem {
		public int itemId;
		public PacketCraftItem() {}
		public PacketCraftItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketCraftList {
		/**
		 * CraftedItem is registered for this list; the backpack item ids come with it in the same
		 * packet.
		 */
		public ArrayList<CraftedItem> craftedItems;
		public ArrayList<Integer> backpackItems;
		public PacketCraftList() {}
		public PacketCraftList(ArrayList<CraftedItem> craftedItems, ArrayList<Integer> backpackItems) {
			this.craftedItems = craftedItems; this.backpackItems = backpackItems;
		}
	}
	// position: map cell; type: EntityClass id; speed < 0 carries range -speed; label: player name or null.
	public static class PacketCreateEntityV3 {
		public V2d position;
		public int entityId, uniqueId, life, type, speed;
		public String label;
		public PacketCreateEntityV3() {}
		/**
		 * Speed -4 means range 4; a null label is written as null.
		 */
		public PacketCreateEntityV3(V2d position, int entityId, int uniqueId, int life, int type, int speed, String label) {
			this.position = position; this.entityId = entityId; this.uniqueId = uniqueId; this.life = life;
			this.type = type; this.speed = speed; this.label = label;
		}
	}
	public static class PacketCurrentWeapon {
		/**
		 * Named weaponId rather than itemId; it is a single int like the item packets.
		 */
		public int weaponId;
		public PacketCurrentWeapon() {}
		public PacketCurrentWeapon(int weaponId) { this.weaponId = weaponId; }
	}
	public static class PacketDeathEntityV2 {
		public int uniqueId;
		public PacketDeathEntityV2() {}
		public PacketDeathEntityV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketDropItem {
		public int itemId;
		public PacketDropItem() {}
		public PacketDropItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketDropItems {
		/**
		 * List form of PacketDropItem: many item ids in one packet.
		 */
		public ArrayList<Integer> items;
		public PacketDropItems() {}
		public PacketDropItems(ArrayList<Integer> items) { this.items = items; }
	}
	// Ratios multiply item prices: the shop sells at sellRatio, buys at buyRatio.
	public static class PacketEnterShop {
		/**
		 * A price of 100 with sellRatio 1.5 makes the shop ask 150, and buyRatio 0.4 makes it pay
		 * 40, before any rounding the receiver applies.
		 */
		public int backpackSpace, gold;
		public ArrayList<Integer> backpackItems, shopItems;
		public float sellRatio, buyRatio;
		public PacketEnterShop() {}
		public PacketEnterShop(int backpackSpace, int gold, ArrayList<Integer> backpackItems, ArrayList<Integer> shopItems, float sellRatio, float buyRatio) {
			this.backpackSpace = backpackSpace; this.gold = gold; this.backpackItems = backpackItems;
			this.shopItems = shopItems; this.sellRatio = sellRatio; this.buyRatio = buyRatio;
		}
	}
	// missileType: MissileType id.
	public static class PacketEntitySetTargetV3 {
		/**
		 * targetUniqueId is a second entity instance id, beside the acting one.
		 */
		public int uniqueId, targetUniqueId, missileType;
		public PacketEntitySetTargetV3() {}
		public PacketEntitySetTargetV3(int uniqueId, int targetUniqueId, int missileType) {
			this.uniqueId = uniqueId; this.targetUniqueId = targetUniqueId; this.missileType = missileType;
		}
	}
	// command: FollowerCommand ordinal.
	public static class PacketFollowerCommandV2 {
		/**
		 * Command 1 is GO_AWAY and 2 is REMOVE; uniqueId names the follower instance.
		 */
		public int uniqueId, command;
		public PacketFollowerCommandV2() {}
		public PacketFollowerCommandV2(int uniqueId, int command) { this.uniqueId = uniqueId; this.command = command; }
	}
	public static class PacketFriends {
		/**
		 * Friends travel as a list of String names.
		 */
		public ArrayList<String> friends;
		public PacketFriends() {}
		public PacketFriends(ArrayList<String> friends) { this.friends = friends; }
	}
	public static class PacketGetInfoV2 {
		public int uniqueId;
		public PacketGetInfoV2() {}
		public PacketGetInfoV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketGetPlayerItems {
		/**
		 * playerUid here and playerName in PacketGetPlayerStats are both Strings but different
		 * keys.
		 */
		public String playerUid;
		public PacketGetPlayerItems() {}
		public PacketGetPlayerItems(String playerUid) { this.playerUid = playerUid; }
	}
	public static class PacketGetPlayerStats {
		public String playerName;
		public PacketGetPlayerStats() {}
		public PacketGetPlayerStats(String playerName) { this.playerName = playerName; }
	}
	/**
	 * Empty: the class alone is the request.
	 */
	public static class PacketGetSkills {}
	public static class PacketHeroNextLevel {
		public int level;
		public PacketHeroNextLevel() {}
		public PacketHeroNextLevel(int level) { this.level = level; }
	}
	public static class PacketLabelColorV2 {
		/**
		 * No color format is stated here, unlike the ARGB of PacketChatMsgColored.
		 */
		public int uniqueId, color;
		public PacketLabelColorV2() {}
		public PacketLabelColorV2(int uniqueId, int color) { this.uniqueId = uniqueId; this.color = color; }
	}
	public static class PacketLevelChangeV2 {
		/**
		 * Carries one entity's level, unlike PacketHeroNextLevel, which carries no entity id.
		 */
		public int uniqueId, level;
		public PacketLevelChangeV2() {}
		public PacketLevelChangeV2(int uniqueId, int level) { this.uniqueId = uniqueId; this.level = level; }
	}
	public static class PacketListClanBuildingItemsV2 {
		public int uniqueId;
		public PacketListClanBuildingItemsV2() {}
		public PacketListClanBuildingItemsV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketLogged {
		/**
		 * Only a map name; no server address, unlike PacketInitialLogged and PacketChangeMap.
		 */
		public String mapName;
		public PacketLogged() {}
		public PacketLogged(String mapName) { this.mapName = mapName; }
	}
	public static class PacketLoginPacket {
		/**
		 * Both values travel as plain String fields of the packet.
		 */
		public String login, password;
		public PacketLoginPacket() {}
		public PacketLoginPacket(String login, String password) { this.login = login; this.password = password; }
	}
	// Sent empty to open the messages; received with the unread count.
	public static class PacketMessageNotification {
		/**
		 * Stays 0 when sent through the no-argument constructor.
		 */
		public int count;
		public PacketMessageNotification() {}
		public PacketMessageNotification(int count) { this.count = count; }
	}
	public static class PacketMoveEntityV2 {
		public int uniqueId;
		/**
		 * position is a map cell, as are all V2d map positions in this protocol.
		 */
		public V2d position;
		public PacketMoveEntityV2() {}
		public PacketMoveEntityV2(int uniqueId, V2d position) { this.uniqueId = uniqueId; this.position = position; }
	}
	public static class PacketMoveHero {
		/**
		 * Only a Direction travels: no target position or entity id.
		 */
		public Direction direction;
		public PacketMoveHero() {}
		public PacketMoveHero(Direction direction) { this.direction = direction; }
	}
	public static class PacketNewClanBuildingInfo {
		/**
		 * An entityId, the template in entities.list, rather than the uniqueId of an instance.
		 */
		public int entityId;
		public PacketNewClanBuildingInfo() {}
		public PacketNewClanBuildingInfo(int entityId) { this.entityId = entityId; }
	}
	public static class PacketNotification {
		public String notification;
		public PacketNotification() {}
		public PacketNotification(String notification) { this.notification = notification; }
	}
	/**
	 * Empty: the class alone asks to open the backpack.
	 */
	public static class PacketOpenBackpack {}
	public static class PacketOpenCraftV2 {
		/**
		 * Each of these takes only the uniqueId of one entity instance.
		 */
		public int uniqueId;
		public PacketOpenCraftV2() {}
		public PacketOpenCraftV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketOpenTrain {
		public int uniqueId;
		public PacketOpenTrain() {}
		public PacketOpenTrain(int uniqueId) { this.uniqueId = uniqueId; }
	}
	// Takes an item of the gravepack (drops, chest) into the backpack.
	public static class PacketPickUpItem {
		public int itemId;
		public PacketPickUpItem() {}
		public PacketPickUpItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketPlayerItems {
		/**
		 * A list of Integer item ids only.
		 */
		public ArrayList<Integer> items;
		public PacketPlayerItems() {}
		public PacketPlayerItems(ArrayList<Integer> items) { this.items = items; }
	}
	// An offer to toHero; received, toHero holds the seller's name and the buyer sends it back to accept.
	public static class PacketPlayerSellItem {
		/**
		 * A player offering an item sends the buyer's name in toHero; the buyer receives the
		 * seller's name there and sends the packet back unchanged to accept.
		 */
		public String toHero;
		public int itemId, price;
		public PacketPlayerSellItem() {}
		public PacketPlayerSellItem(String toHero, int itemId, int price) {
			this.toHero = toHero; this.itemId = itemId; this.price = price;
		}
	}
	public static class PacketPlayerSoldItem {
		/**
		 * Named itemPrice here, while PacketPlayerSellItem calls the same kind of value price.
		 */
		public int itemId, itemPrice;
		public PacketPlayerSoldItem() {}
		public PacketPlayerSoldItem(int itemId, int itemPrice) { this.itemId = itemId; this.itemPrice = itemPrice; }
	}
	public static class PacketPlayerStats {
		/**
		 * A bare int list: position in the list is the only key to each value.
		 */
		public ArrayList<Integer> stats;
		public PacketPlayerStats() {}
		public PacketPlayerStats(ArrayList<Integer> stats) { this.stats = stats; }
	}
	// Sent first to the login and the game server.
	public static class PacketProtocolVersion {
		/**
		 * Registered in both protocols, so the login and game servers read it through the same
		 * class.
		 */
		public int version;
		public PacketProtocolVersion() {}
		public PacketProtocolVersion(int version) { this.version = version; }
	}
	public static class PacketPutOnItem {
		public int itemId;
		public PacketPutOnItem() {}
		public PacketPutOnItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketQuestLevelV2 {
		public int uniqueId;
		public PacketQuestLevelV2() {}
		public PacketQuestLevelV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketQuestReadyV2 {
		public int uniqueId;
		/**
		 * false when the sender does not set it.
		 */
		public boolean ready;
		public PacketQuestReadyV2() {}
		public PacketQuestReadyV2(int uniqueId, boolean ready) { this.uniqueId = uniqueId; this.ready = ready; }
	}
	public static class PacketRefreshBackpackItems {
		/**
		 * Items and gold only, the same pair of fields PacketBackpackItems carries alongside the
		 * stats.
		 */
		public ArrayList<Integer> items;
		public int gold;
		public PacketRefreshBackpackItems() {}
		public PacketRefreshBackpackItems(ArrayList<Integer> items, int gold) { this.items = items; this.gold = gold; }
	}
	public static class PacketRefreshShopItems {
		/**
		 * Item ids only, with no ratios, unlike PacketEnterShop.
		 */
		public ArrayList<Integer> items;
		public PacketRefreshShopItems() {}
		public PacketRefreshShopItems(ArrayList<Integer> items) { this.items = items; }
	}
	public static class PacketRemoveClanBuildingItem {
		/**
		 * Single itemId like PacketAddClanBuildingItem, with no building id.
		 */
		public int itemId;
		public PacketRemoveClanBuildingItem() {}
		public PacketRemoveClanBuildingItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketRemoveEntityV2 {
		public int uniqueId;
		public PacketRemoveEntityV2() {}
		public PacketRemoveEntityV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketRemoveQuestLog {
		public int id;
		public PacketRemoveQuestLog() {}
		public PacketRemoveQuestLog(int id) { this.id = id; }
	}
	public static class PacketRemoveToolboxItem {
		public int itemId;
		public PacketRemoveToolboxItem() {}
		public PacketRemoveToolboxItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketSelectPVP {
		/**
		 * selected carries both on and off in one packet type; PacketUnSelectPVPV2 instead names
		 * an entity by uniqueId.
		 */
		public String playerUid;
		public boolean selected;
		public PacketSelectPVP() {}
		public PacketSelectPVP(String playerUid, boolean selected) {
			this.playerUid = playerUid; this.selected = selected;
		}
	}
	// Shop: sells a backpack item to the open shop.
	public static class PacketSellItem {
		public int itemId;
		/**
		 * Only the item id travels; the shop is the one open on the sender's side.
		 */
		public PacketSellItem() {}
		public PacketSellItem(int itemId) { this.itemId = itemId; }
	}
	// type 0: overground map, else underground.
	public static class PacketShowOnTheMap {
		public String mapName;
		/**
		 * 0 is overground; 1, -1 or any other value is underground.
		 */
		public int type;
		public String label;
		public PacketShowOnTheMap() {}
		public PacketShowOnTheMap(String mapName, int type, String label) {
			this.mapName = mapName; this.type = type; this.label = label;
		}
	}
	public static class PacketSkillsLevels {
		/**
		 * HashMap and SkillLevel are registered because these maps carry them; both use boxed
		 * Integer keys.
		 */
		public HashMap<Integer, SkillLevel> skills;
		public HashMap<Integer, Integer> nextLevelXp;
		public PacketSkillsLevels() {}
		public PacketSkillsLevels(HashMap<Integer, SkillLevel> skills, HashMap<Integer, Integer> nextLevelXp) {
			this.skills = skills; this.nextLevelXp = nextLevelXp;
		}
	}
	/**
	 * Empty: the class alone is the message.
	 */
	public static class PacketSkillsReady {}
	public static class PacketSpecialCharactersEntityV2 {
		public int uniqueId;
		/**
		 * A free String per entity instance; nothing here limits its content.
		 */
		public String specialCharacters;
		public PacketSpecialCharactersEntityV2() {}
		public PacketSpecialCharactersEntityV2(int uniqueId, String specialCharacters) {
			this.uniqueId = uniqueId; this.specialCharacters = specialCharacters;
		}
	}
	// workType: WorkType id, -1 = finished.
	public static class PacketStartWorkingV2 {
		/**
		 * workType -1 marks the work as finished.
		 */
		public int uniqueId, workType;
		public Direction direction;
		public PacketStartWorkingV2() {}
		public PacketStartWorkingV2(int uniqueId, int workType, Direction direction) {
			this.uniqueId = uniqueId; this.workType = workType; this.direction = direction;
		}
	}
	public static class PacketStopEntityV2 {
		public int uniqueId;
		public PacketStopEntityV2() {}
		public PacketStopEntityV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketTakeOffItem {
		public int itemId;
		public PacketTakeOffItem() {}
		public PacketTakeOffItem(int itemId) { this.itemId = itemId; }
	}
	public static class PacketTargetBuildingV2 {
		public int uniqueId;
		/**
		 * targeted carries both on and off through one packet type.
		 */
		public boolean targeted;
		public PacketTargetBuildingV2() {}
		public PacketTargetBuildingV2(int uniqueId, boolean targeted) {
			this.uniqueId = uniqueId; this.targeted = targeted;
		}
	}
	public static class PacketUnSelectPVPV2 {
		public int uniqueId;
		public PacketUnSelectPVPV2() {}
		public PacketUnSelectPVPV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketUpdateEntityTypeV2 {
		/**
		 * type is a bare int id, as in PacketCreateEntityV3.
		 */
		public int uniqueId, type;
		public PacketUpdateEntityTypeV2() {}
		public PacketUpdateEntityTypeV2(int uniqueId, int type) { this.uniqueId = uniqueId; this.type = type; }
	}
	// New tiles of one big tile; bigTilePosition is its index in the big-tile grid.
	public static class PacketUpdateTails {
		public V2d bigTilePosition;
		/**
		 * Tile is registered in CLASSES because this list carries it.
		 */
		public ArrayList<Tile> tiles;
		public PacketUpdateTails() {}
		public PacketUpdateTails(V2d bigTilePosition, ArrayList<Tile> tiles) {
			this.bigTilePosition = bigTilePosition; this.tiles = tiles;
		}
	}
	public static class PacketUpgradeClanBuildingInfoV2 {
		/**
		 * Only the uniqueId of the building instance travels.
		 */
		public int uniqueId;
		public PacketUpgradeClanBuildingInfoV2() {}
		public PacketUpgradeClanBuildingInfoV2(int uniqueId) { this.uniqueId = uniqueId; }
	}
	public static class PacketUseItem {
		/**
		 * Only an item id; no target entity travels with it.
		 */
		public int itemId;
		public PacketUseItem() {}
		public PacketUseItem(int itemId) { this.itemId = itemId; }
	}
	// Also received (without a meaningful skillId) once the skill was used.
	public static class PacketUseSkill {
		public int skillId;
		public PacketUseSkill() {}
		public PacketUseSkill(int skillId) { this.skillId = skillId; }
	}
	public static class PacketValidBuildPosition {
		/**
		 * false when the sender leaves it unset.
		 */
		public boolean valid;
		public PacketValidBuildPosition() {}
		public PacketValidBuildPosition(boolean valid) { this.valid = valid; }
	}
}
