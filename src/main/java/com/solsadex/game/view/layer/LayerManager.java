/*
 * Builds the seven layers once and adds them to its own Playable list, so Playable's handling
 * walks them in a fixed order. getActivePlayables swaps that list for the user and popup pair
 * while showOnlyUserLayer is set. The constructor registers the manager with the GameContext.
 * release empties every layer and turns window mode off, so the manager can be reused.
 */
package com.solsadex.game.view.layer;

import com.solsadex.game.GameContext;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The scene's layers, drawn bottom to top: graves (dying units), units, foreground (crows,
 * missiles), context (chat background), chat, user (HUD and windows), popup. Events go topmost
 * first. While only the user layer is shown (a window is open) the user and popup layers alone get
 * events and updates; every layer is still drawn.
 */
public class LayerManager extends Playable {
	private final Layer graves, units, foreground, context, chat, user, popup;
	private final List<Layer> layers;
	private final List<Playable> userLayers;
	private V2d screenSize = new V2d();
	private boolean showOnlyUserLayer;

	public LayerManager(GameContext ctx) {
		super(ctx);
		graves = new Layer(ctx);
		units = new Layer(ctx);
		foreground = new Layer(ctx);
		context = new Layer(ctx);
		chat = new Layer(ctx);
		user = new Layer(ctx);
		popup = new Layer(ctx);
		// The order here is the draw order; layers and userLayers hold the same Layer objects, so
		// anything added through a getter shows in both views.
		layers = Collections.unmodifiableList(Arrays.asList(graves, units, foreground, context, chat, user, popup));
		userLayers = Collections.<Playable>unmodifiableList(Arrays.<Playable>asList(user, popup));
		playables.addAll(layers);
		// The scene creates its layer manager; the windows reach it through the context.
		ctx.setLayerManager(this);
	}

	@Override
	protected List<Playable> getActivePlayables() {
		// userLayers is fixed at construction, so anything added to playables later is left out
		// while the flag is set.
		return showOnlyUserLayer ? userLayers : playables;
	}

	/** All layers in draw order, bottom first. */
	public List<Layer> getLayers() {
		return layers;
	}

	public Layer getGravesLayer() {
		return graves;
	}

	public Layer getUnitsLayer() {
		return units;
	}

	public Layer getForegroundLayer() {
		return foreground;
	}

	public Layer getContextLayer() {
		return context;
	}

	public Layer getChatLayer() {
		return chat;
	}

	public Layer getUserLayer() {
		return user;
	}

	public Layer getPopupLayer() {
		return popup;
	}

	public V2d getScreenSize() {
		return screenSize;
	}

	public void setScreenSize(V2d screenSize) {
		this.screenSize = screenSize;
	}

	public boolean isShowOnlyUserLayer() {
		return showOnlyUserLayer;
	}

	public void setShowOnlyUserLayer(boolean showOnlyUserLayer) {
		this.showOnlyUserLayer = showOnlyUserLayer;
	}

	/** Empties every layer. */
	public void release() {
		for (Layer layer : layers) {
			layer.clear();
		}
		// Clearing the flag means a fresh scene starts with every layer receiving events and
		// updates again.
		showOnlyUserLayer = false;
	}
}
