/*
 * Service holder handed to every playable and window, bundling files, layers, notifications,
 * effects, tasks, the platform listener, the game controller and analytics behind getters. Every
 * reference is fixed at construction except the layer manager, which can be swapped through its
 * setter. Code such as Missile reaches the foreground layer through it, so it must be set before
 * such objects are built.
 */
package com.solsadex.game;

import com.solsadex.game.effects.EffectsManager;
import com.solsadex.game.effects.NotificationsManager;
import com.solsadex.game.task.TaskExecutor;
import com.solsadex.game.util.FilesManager;
import com.solsadex.game.view.layer.LayerManager;

/**
 * Services shared by every playable. The layer manager needs the context to be built, so it is
 * set afterwards.
 */
public class GameContext {
	private final FilesManager filesManager;
	/**
	 * The only mutable field; readers get whichever manager was set last, with no synchronization.
	 */
	private LayerManager layerManager;
	private final NotificationsManager notificationsManager;
	private final EffectsManager effectsManager;
	private final TaskExecutor taskExecutor;
	private final GameListener gameListener;
	private final GameController gameController;
	private final Analytics analytics;

	public GameContext(FilesManager filesManager, LayerManager layerManager,
			NotificationsManager notificationsManager, EffectsManager effectsManager,
			TaskExecutor taskExecutor, GameListener gameListener, GameController gameController,
			Analytics analytics) {
		this.filesManager = filesManager;
		// Can be null here when the layer manager is itself built from this context, until
		// setLayerManager runs.
		this.layerManager = layerManager;
		this.notificationsManager = notificationsManager;
		this.effectsManager = effectsManager;
		this.taskExecutor = taskExecutor;
		this.gameListener = gameListener;
		this.gameController = gameController;
		this.analytics = analytics;
	}

	public void setLayerManager(LayerManager layerManager) {
		this.layerManager = layerManager;
	}

	public FilesManager getFilesManager() {
		return filesManager;
	}

	public LayerManager getLayerManager() {
		return layerManager;
	}

	public NotificationsManager getNotificationsManager() {
		return notificationsManager;
	}

	public EffectsManager getEffectsManager() {
		return effectsManager;
	}

	public TaskExecutor getTaskExecutor() {
		return taskExecutor;
	}

	public GameListener getGameListener() {
		return gameListener;
	}

	public GameController getGameController() {
		return gameController;
	}

	public Analytics getAnalytics() {
		return analytics;
	}
}
