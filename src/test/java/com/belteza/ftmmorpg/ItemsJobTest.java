package com.belteza.ftmmorpg;

import static com.belteza.ftmmorpg.GameHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.MMONetwork.*;
import com.pelnonor.commons.Backpack;
import com.pelnonor.commons.FactorIcon;
import com.pelnonor.commons.Gravepack;
import com.pelnonor.commons.ItemView;
import com.pelnonor.logic.CraftedItem;
import com.pelnonor.logic.ItemType;
import com.pelnonor.logic.RpgFactors;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.EntityView;
import com.solsadex.game.model.FactorType;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Backpack, dropped items, shop, crafting, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ItemsJobTest {
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	private void start(String user, String password) throws Exception {
		game = GameHarness.start(user, password);
		// Fails the test unless the hero is on the map within 5 s.
		game.waitForHero(5000);
	}

	private <T> T scene(String name) {
		return field(game.scene(), name);
	}

	private List<Playable> layer(boolean popup) {
		// The popup layer holds an item's description with its action buttons; the user layer
		// holds the windows and item views.
		return (popup ? game.scene().getLayerManager().getPopupLayer() : game.scene().getLayerManager().getUserLayer()).getContainedPlayables();
	}

	/** Ids of the item views (not empty slots) on the user layer, in order. */
	private List<Integer> shown() {
		List<ItemView> views = new ArrayList<ItemView>();
		for (Playable p : layer(false))
			if (p instanceof ItemView) views.add((ItemView) p);
		return ids(views);
	}

	private static List<Integer> ids(Iterable<? extends ItemView> views) {
		List<Integer> ids = new ArrayList<Integer>();
		for (ItemView v : views)
			if (v != null && v.getItem().getType() != ItemType.EMPTY) ids.add(v.getItem().getId());
		return ids;
	}

	/** The item ids of the open shop's rows: the shop's, the backpack's. */
	private String rows() {
		List<List<Integer>> rows = new ArrayList<List<Integer>>();
		// The TreeMap orders the rows by their integer key, which gives the shop's row before the
		// backpack's, for example [[1, 2], [4, 27]].
		for (List<ItemView> row : new TreeMap<Integer, List<ItemView>>(GameHarness.<Map<Integer, List<ItemView>>>field(scene("openedShop"), "storageItems")).values())
			rows.add(ids(row));
		return rows.toString();
	}

	/** Every text drawn under p. */
	private static List<String> texts(Playable p, List<String> out) {
		// Depth first: a label is listed before anything it contains.
		if (p instanceof TextLabel) out.add(((TextLabel) p).getText());
		for (Playable c : p.getContainedPlayables())
			texts(c, out);
		return out;
	}

	private List<String> texts() {
		return texts(game.scene().getLayerManager().getUserLayer(), new ArrayList<String>());
	}

	/** The last playable of the layer drawn with pack#frame. */
	private Playable find(boolean popup, String texture) {
		Playable found = null;
		for (Playable p : layer(popup)) {
			TextureInfo t = p.getSpriteModel() == null ? null : p.getSpriteModel().getTextureInfo();
			// Every match overwrites the previous one, so the last match is kept; null means no
			// playable has that texture.
			if (t != null && t.getPack() != null && texture.equals(t.getPack().getName() + "#" + t.getPosition())) found = p;
		}
		return found;
	}

	/** Taps the last view of the item. */
	private void tapItem(int id) throws InterruptedException {
		ItemView view = null;
		for (Playable p : layer(false))
			if (p instanceof ItemView && ((ItemView) p).getItem().getId() == id) view = (ItemView) p;
		game.tap(view);
	}

	/** Taps the item, then that button of its description. */
	private void use(int id, String button) throws InterruptedException {
		tapItem(id);
		game.tap(find(true, button));
	}

	/** Taps the map pixel where the (zoomed) screen shows it. */
	private void tapMap(V2d px) throws InterruptedException {
		TiledBackground map = scene("tiledBackground");
		// The scale is the screen width over the map's visible width. With a scale of 2, a map
		// pixel 100 right of the offset lands at screen x 200.
		float scale = GameHarness.WIDTH / (float) map.getScreenSize().getX();
		game.tap((int) ((px.getX() - map.getOffset().getX()) * scale), (int) ((px.getY() - map.getOffset().getY()) * scale));
	}

	private EntityView entity(int id) {
		for (EntityView e : GameHarness.<Map<Integer, EntityView>>field(game.scene(), "entities").values())
			if (GameHarness.<Integer>field(e, "id") == id) return e;
		return null;
	}

	/** How many packets of that type the servers got, after a few frames. */
	private long sent(Class<?> type) throws InterruptedException {
		// The frames run first, so a packet the game was going to send has time to arrive; a count
		// that stays the same then shows nothing was sent.
		game.frames(15);
		return game.servers.received.stream().filter(type::isInstance).count();
	}

	private boolean toast(int id, Object... args) throws InterruptedException {
		// Only %1 is replaced, with the first argument, or removed when there is none.
		String text = game.activity.getString(id).replace("%1", args.length > 0 ? args[0].toString() : "");
		return game.until(() -> ShadowToast.showedToast(text), 3000);
	}

	@Test
	public void backpack() throws Exception {
		start("kate", "pass");
		game.servers.push(new PacketBackpackCapacity(25, 17));
		Backpack backpack = scene("backpack");
		// Only the capacity is checked, and it must reach 25.
		assertTrue(game.until(() -> GameHarness.<Integer>field(backpack, "capacity") == 25, 3000));
		game.tap(this.<Playable>scene("backpackButton"));
		assertTrue(game.received(PacketOpenBackpack.class, 3000) != null);
		assertTrue(game.until(backpack::isVisible, 3000));
		ItemView[] page = field(backpack, "items");
		List<ItemView> worn = field(backpack, "unitItems");
		assertEquals(Arrays.asList(4, 27, 27, 28, 31, 36, 36, 100), ids(Arrays.asList(page)));
		assertEquals(Arrays.asList(1, 12), ids(worn));
		assertTrue(texts().containsAll(Arrays.asList("kate(4)", "hp 70/70", "xp 0/50", "900", "1/2")));
		// The page button shows page 2, which is empty. The second tap below returns to page 1 for
		// the steps that follow.
		game.tap(find(false, "page_buttons#0"));
		assertEquals(Arrays.asList(), ids(Arrays.asList(page)));
		assertTrue(texts().contains("2/2"));
		game.tap(find(false, "page_buttons#0"));

		// The texture frames of action_buttons select the actions: 5 takes off, 4 puts on, 3
		// drops.
		use(1, "action_buttons#5"); // take the sword off
		assertEquals(1, game.received(PacketTakeOffItem.class, 3000).itemId);
		assertEquals(Arrays.asList(12), ids(worn));
		use(1, "action_buttons#4"); // and wear it again
		assertEquals(1, game.received(PacketPutOnItem.class, 3000).itemId);
		assertEquals(Arrays.asList(12, 1), ids(worn));
		use(36, "action_buttons#3");
		assertEquals(36, game.received(PacketDropItem.class, 3000).itemId);
		// Only one of the two copies of 36 leaves the page.
		assertEquals(Arrays.asList(4, 27, 27, 28, 31, 36, 100), ids(Arrays.asList(page)));

		Map<FactorType, FactorIcon> factors = field(backpack, "factorIcons");
		game.tap(factors.get(FactorType.DAMAGE).getUpgradeButton());
		game.tap(factors.get(RpgFactors.ARMOR).getUpgradeButton());
		// One point each goes to factor 0 and factor 1, in tap order.
		assertEquals(Arrays.asList("0:1", "1:1"), game.servers.received.stream().filter(p -> p instanceof PacketAddLevelPoints)
				.map(p -> ((PacketAddLevelPoints) p).factorTypeId + ":" + ((PacketAddLevelPoints) p).count).collect(java.util.stream.Collectors.toList()));
		// With no points left, no upgrade icon is drawn.
		assertNull(find(false, "ui_icons#0")); // no points left

		game.back();
		assertFalse(backpack.isVisible());
		// Only the dropped 36 is left as an item view.
		assertEquals(Arrays.asList(36), shown()); // the dropped item lies on the ground
	}

	/** Taking off needs a free slot; over 20 points the count is asked and capped. */
	@Test
	public void backpackRules() throws Exception {
		start("kate", "pass");
		PacketBackpackItems full = new PacketBackpackItems();
		// Sixteen copies of 36 fill the backpack, so taking off the sword has no free slot.
		full.items = new ArrayList<Integer>(java.util.Collections.nCopies(16, 36));
		full.unitItems = new ArrayList<Integer>(Arrays.asList(1));
		full.weaponType = WeaponType.SWORD;
		full.level = 4;
		full.levelPoints = 30;
		game.servers.push(full); // the server may open the backpack itself
		Backpack backpack = scene("backpack");
		assertTrue(game.until(backpack::isVisible, 3000));
		assertEquals(0, backpack.getFreeSpace());
		use(1, "action_buttons#5");
		// Nothing is sent, and the description stays open for another choice.
		assertEquals(0, sent(PacketTakeOffItem.class));
		assertTrue(find(true, "action_buttons#5") != null); // the description stays
		game.back();
		assertTrue(layer(true).isEmpty() && backpack.isVisible());

		game.tap(GameHarness.<Map<FactorType, FactorIcon>>field(backpack, "factorIcons").get(RpgFactors.DEXTERITY).getUpgradeButton());
		// 50 is asked for, but only the 30 available points go out.
		game.typeText("50");
		PacketAddLevelPoints points = game.received(PacketAddLevelPoints.class, 3000);
		assertEquals(2, points.factorTypeId);
		assertEquals(30, points.count);
		assertNull(find(false, "ui_icons#0"));
	}

	@Test
	public void droppedItems() throws Exception {
		start("tom", "secret");
		// Entity 1000 is the chest.
		assertTrue(game.until(() -> entity(1000) != null, 3000));
		tapMap(entity(1000).getSpriteModel().getPosition()); // the chest opens
		Gravepack grave = scene("gravepack");
		assertTrue(game.until(() -> grave.getAllItems().equals(Arrays.asList(27, 39)), 3000));
		assertEquals(Arrays.asList(27, 39), shown());
		tapItem(27);
		assertEquals(27, game.received(PacketPickUpItem.class, 3000).itemId);
		assertEquals(Arrays.asList(39), shown());

		// A backpack size of 0 leaves no free space, so picking up is refused with a toast.
		game.servers.push(new PacketBackpackSize(0));
		assertTrue(game.until(() -> !this.<Backpack>scene("backpack").hasFreeSpace(), 3000));
		tapItem(39);
		assertTrue(toast(R.string.notification_BACKPACK_IS_FULL));
		// The count still holds only the earlier pickup of 27.
		assertEquals(1, sent(PacketPickUpItem.class));

		game.servers.push(new PacketDropItems(new ArrayList<Integer>(Arrays.asList(38, 36))));
		assertTrue(game.until(() -> shown().equals(Arrays.asList(39, 38, 36)), 3000));
		// After this tap, the gravepack and the shown items are empty and the button itself is
		// gone.
		game.tap(find(false, "ui_controlls#14"));
		assertTrue(grave.getAllItems().isEmpty() && shown().isEmpty());
		assertNull(find(false, "ui_controlls#14"));
	}

	@Test
	public void shop() throws Exception {
		start("tom", "secret");
		assertTrue(game.until(() -> entity(201) != null, 3000));
		tapMap(entity(201).getSpriteModel().getPosition());
		assertTrue(game.until(() -> scene("openedShop") != null, 3000));
		// The shop's list is left open so the sold item 100 can be appended at 605.
		String goods = "[1, 2, 4, 10, 15, 17, 19, 27, 28, 32, 33";
		assertEquals("[" + goods + "], [4, 27, 27, 28, 31, 36, 36, 100]]", rows());
		assertTrue(texts().contains("200"));

		use(1, "action_buttons#0");
		assertEquals(1, game.received(PacketBuyItem.class, 3000).itemId);
		// The bought 1 joins the backpack row, and the gold goes from 200 to 180.
		assertTrue(game.until(() -> rows().equals("[" + goods + "], [4, 27, 27, 28, 31, 36, 36, 100, 1]]") && texts().contains("180"), 3000));
		use(100, "action_buttons#1");
		assertEquals(100, game.received(PacketSellItem.class, 3000).itemId);
		// 100 moves to the shop row, and the gold goes from 180 to 181.
		assertTrue(game.until(() -> rows().equals("[" + goods + ", 100], [4, 27, 27, 28, 31, 36, 36, 1]]") && texts().contains("181"), 3000));

		game.back();
		assertNull(scene("openedShop"));
		assertTrue(shown().isEmpty());
	}

	/** With no room only a beast can be bought; the gold must cover the price. */
	@Test
	public void shopRules() throws Exception {
		start("kate", "pass");
		// The shop offers 1 and 41; the test shows that only 41 can be bought.
		game.servers.push(new PacketEnterShop(0, 300, new ArrayList<Integer>(), new ArrayList<Integer>(Arrays.asList(1, 41)), 1f, 0.5f));
		assertTrue(game.until(() -> scene("openedShop") != null, 3000));
		use(1, "action_buttons#0");
		assertTrue(toast(R.string.notification_BACKPACK_IS_FULL));
		use(41, "action_buttons#0");
		assertEquals(41, game.received(PacketBuyItem.class, 3000).itemId);
		// Buying 41 spends all the gold, so the next buy of 1 is refused for money.
		assertTrue(texts().contains("0"));
		use(1, "action_buttons#0");
		assertTrue(toast(R.string.notification_NOT_ENOUGH_MONEY));
		// Only the purchase of 41 was sent.
		assertEquals(1, sent(PacketBuyItem.class));
	}

	@Test
	public void crafting() throws Exception {
		start("kate", "pass");
		for (int i = 0; i < 16; i++) // zoom out until the craft house (60,90) is in sight
			game.tap(this.<Playable>scene("zoomOut"));
		assertTrue(game.until(() -> entity(4001) != null, 3000));
		EntityView house = entity(4001);
		tapMap(house.getSpriteModel().getPosition());
		List<Playable> buttons = field(house, "contextButtons");
		// The craft button is the context button drawn with texture frame 13.
		Playable craft = buttons.stream().filter(b -> b.getSpriteModel().getTextureInfo().getPosition() == 13).findFirst().get();
		// The button's position is relative to the house, so the two are added to get its map
		// pixel.
		tapMap(V2d.add(house.getSpriteModel().getPosition(), craft.getSpriteModel().getPosition()));
		assertTrue(game.received(PacketOpenCraftV2.class, 3000) != null);
		assertTrue(game.until(() -> scene("craftWindow") != null, 3000));
		// The result comes first and its elements follow.
		assertEquals(Arrays.asList(2, 36, 100, 13, 36), shown()); // result, elements
		assertTrue(texts().containsAll(Arrays.asList("100%", "2", "1", "50%", "3")));

		use(2, "action_buttons#2");
		assertEquals(2, game.received(PacketCraftItem.class, 3000).itemId);
		assertTrue(layer(true).isEmpty());
		use(13, "action_buttons#2");
		// The missing item's name, Hammer, fills %1.
		assertTrue(toast(R.string.notification_not_enough_item, "Hammer"));
		assertEquals(1, sent(PacketCraftItem.class));

		game.back();
		game.back();
		assertNull(scene("craftWindow"));
		CraftedItem sword = new CraftedItem();
		sword.id = 3;
		sword.chance = 5;
		sword.elements.put(36, 1);
		game.servers.push(new PacketCraftList(new ArrayList<CraftedItem>(Arrays.asList(sword)), new ArrayList<Integer>(Arrays.asList(36))));
		assertTrue(game.until(() -> scene("craftWindow") != null, 3000));
		use(3, "action_buttons#2");
		// The pushed recipe is refused with a crafting-level message showing 6, and no second
		// craft packet is sent.
		assertTrue(toast(R.string.notification_crafting_level_required, 6));
		assertEquals(1, sent(PacketCraftItem.class));
	}
}
