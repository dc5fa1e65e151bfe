/*
 * Base class for the job tests: each test starts one GameHarness, and stop tears it down. The
 * helpers find what a player sees in two ways: by the pack#frame name of a playable's texture, and
 * by the texts it and its children draw. tapMap turns a map pixel into a screen tap using the
 * tiled background's offset and its visible size. The packet checks poll everything the fake
 * server has received since the game started.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belteza.mmo.network.MMONetwork.PacketChatMsg;
import com.solsadex.game.EntityView;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.layer.Layer;
import com.solsadex.game.view.texture.TextureInfo;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Base of the game tests: a started game and what a player sees and taps in it. */
@RunWith(RobolectricTestRunner.class)
abstract class ScreenSteps {
	GameHarness game;

	/** Starts the game for the user and waits for the hero on the map. */
	void start(String user, String password) throws Exception {
		game = GameHarness.start(user, password);
		game.waitForHero(8000);
		// After the hero appears, five frames let the first layout settle.
		game.frames(5);
	}

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/** A private field of the scene. */
	<T> T field(String name) {
		return GameHarness.field(game.scene(), name);
	}

	Layer user() {
		return game.scene().getLayerManager().getUserLayer();
	}

	Layer popup() {
		return game.scene().getLayerManager().getPopupLayer();
	}

	static String texture(Playable p) {
		TextureInfo t = p.getSpriteModel() == null ? null : p.getSpriteModel().getTextureInfo();
		// A playable with no sprite model, texture info or pack yields "", which matches no
		// pack#frame query.
		return t == null || t.getPack() == null ? "" : t.getPack().getName() + "#" + t.getPosition();
	}

	/** The topmost playable drawn with pack#frame, or null. */
	static Playable find(List<Playable> in, String texture) {
		// Keeping b in the reduce returns the last match in layer order, which is taken as the
		// topmost.
		return in.stream().filter(p -> texture.equals(texture(p))).reduce((a, b) -> b).orElse(null);
	}

	/** Every text drawn by the playables and their children, each followed by " | ". */
	static String texts(List<Playable> in) {
		StringBuilder b = new StringBuilder();
		for (Playable p : in) {
			if (p.getSpriteModel() != null && p.getSpriteModel().getTextInfo() != null) {
				b.append(p.getSpriteModel().getTextInfo().getText()).append(" | ");
			}
			// Children are appended after the parent's own text, depth first; a button whose child
			// draws "2" yields "2 | ".
			b.append(texts(p.getContainedPlayables()));
		}
		return b.toString();
	}

	/** The texts of the user and popup layers. */
	String shown() {
		return texts(user().getContainedPlayables()) + texts(popup().getContainedPlayables());
	}

	/** The playable of the layer that draws (or whose children draw) that text, or null. */
	static Playable labelled(Layer layer, String text) {
		// Requiring the trailing " | " stops "Sell" from matching "Seller | "; unlike find, this
		// returns the first match in layer order.
		return layer.getContainedPlayables().stream().filter(p -> texts(List.of(p)).contains(text + " | ")).findFirst().orElse(null);
	}

	/** Whether the client sent such a packet (waiting for it). */
	<T> boolean sent(Class<T> type, Predicate<T> which) throws InterruptedException {
		// Any matching packet since the game started counts, so one sent earlier in the test also
		// satisfies the check.
		return game.until(() -> game.servers.received.stream().anyMatch(p -> type.isInstance(p) && which.test(type.cast(p))), 3000);
	}

	boolean said(String msg) throws InterruptedException {
		return sent(PacketChatMsg.class, p -> p.msg.equals(msg));
	}

	/** Taps the topmost playable of the layer drawn with pack#frame. */
	void tap(Layer layer, String texture) throws InterruptedException {
		Playable p = find(layer.getContainedPlayables(), texture);
		assertNotNull(texture, p);
		game.tap(p);
	}

	EntityView entity(Predicate<EntityView> which) {
		// Returns the first match in the map's value order, or null.
		return this.<Map<Integer, EntityView>>field("entities").values().stream().filter(which).findFirst().orElse(null);
	}

	EntityView entity(String label) {
		return entity(e -> label.equals(e.getUId()));
	}

	/** Taps where the screen shows a map pixel. */
	void tapMap(V2d px) throws InterruptedException {
		TiledBackground tb = field("tiledBackground");
		V2d off = tb.getOffset();
		// scale is device width over visible width; if WIDTH were twice the visible width, map
		// pixel offset + (100, 50) would be tapped at screen (200, 100); the int cast truncates.
		float scale = GameHarness.WIDTH / (float) tb.getScreenSize().getX();
		game.tap((int) ((px.getX() - off.getX()) * scale), (int) ((px.getY() - off.getY()) * scale));
	}

	void menu(EntityView e, String texture) throws InterruptedException {
		// The entity's sprite position is used as its map-pixel position.
		menu(e, e.getSpriteModel().getPosition(), texture);
	}

	/** Taps the entity at map px, then (after any walk there) its context button drawn with pack#frame. */
	void menu(EntityView e, V2d at, String texture) throws InterruptedException {
		tapMap(at);
		// Waits out any walk the first tap started, so the entity and its context buttons have
		// settled before the second tap.
		still();
		Playable b = find(e.getContainedPlayables(), texture);
		assertNotNull(texture, b);
		// The context button's position is relative to the entity's sprite, so adding the two
		// gives a map pixel.
		tapMap(V2d.add(e.getSpriteModel().getPosition(), b.getSpriteModel().getPosition()));
	}

	/** Frames until the hero has stood still for 30 frames and 700 ms (a step starts within 400 ms). */
	void still() throws InterruptedException {
		V2d at = null;
		long since = 0;
		// Ends only once a position has been read, and 30 frames and 700 ms have both passed since
		// it last changed; any movement resets both counts.
		for (int frames = 0; at == null || frames < 30 || System.currentTimeMillis() - since < 700; frames++, game.frame()) {
			V2d now = this.<EntityView>field("hero").getSpriteModel().getPosition();
			if (!now.equals(at)) {
				// Kept as a copy, so the next comparison is never made against the same object.
				at = new V2d(now);
				since = System.currentTimeMillis();
				frames = 0;
			}
		}
	}

	/** Walks the hero by tapping the map cell. */
	void walkTo(V2d cell) throws InterruptedException {
		// Taps the cell's centre, cell * 32 + 16; cell (3, 4) gives map pixel (112, 144).
		tapMap(V2d.add(V2d.mul(cell, 32), new V2d(16)));
		// The result of this wait is ignored; the assertion after still() does the check, so a
		// hero that arrives and then moves on still fails.
		game.until(() -> this.<EntityView>field("hero").getMapPosition().equals(cell), 5000);
		still();
		assertEquals(cell, this.<EntityView>field("hero").getMapPosition());
	}
}
