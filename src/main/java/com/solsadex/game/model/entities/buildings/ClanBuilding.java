/*
 * Clan-owned building that fires missiles, shows a life bar created with 7, adds flames when life
 * drops below 2, and shows a construction animation while unfinished. Its context menu is built
 * from the entity class, full life and the functions that ClanBuildingsInfoLoader lists for the
 * id. Each button sends a network packet for uniqueId and then clears the buttons. Selling first
 * opens a confirmation conversation, and a yes answer arrives through onConversationEnd. Textures
 * come from the clan buildings pack at index id minus 4000.
 */
package com.solsadex.game.model.entities.buildings;

import com.belteza.mmo.network.BuildingFunction;
import com.belteza.mmo.network.ClanBuildingInfo;
import com.belteza.mmo.network.ClanBuildingsInfoLoader;
import com.belteza.mmo.network.EntityClass;
import com.belteza.mmo.network.MMONetwork;
import com.belteza.mmo.network.MissileType;
import com.pelnonor.commons.SoundDefinitions;
import com.pelnonor.logic.Sentence;
import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.Missile;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.entities.Building;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.LifeBar;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;

/* Building owned by a clan */
public class ClanBuilding extends Building
{
	private Icon flames;
	private Icon underConstructionIcon;
	/**
	 * Fixed size returned by getSize; the medium and wall subclasses return their own sizes
	 * instead.
	 */
	private V2d size = new V2d(12);

	public ClanBuilding(GameContext ctx) {
		super(ctx);
		pack = SpecificPack.CLAN_BUILDINGS;
		attackSound = SoundDefinitions.SHOT1;
		deathSound = SoundDefinitions.DESTROY;
		missileType = MissileType.CANON;
	}

	public void setId(int id) {
		super.setId(id);
		// E.g. id 4003 selects texture 3; subclasses overwrite this after calling super.
		textureNumber = id - 4000;
	}

	@Override
	public void run() {
	}

	@Override
	public void init(V2d position) {
		super.init(position);
		// The life bar exists only after init, so changeLife ignores updates made before init.
		lifeBar = new LifeBar(ctx, 7);
		lifeBar.setPosition(new V2d(0, 25));
		playables.add(lifeBar);
	}

	@Override
	public void setClanName(String clanName) {
		super.setClanName(clanName);
		player = true;
		nameLabel.getSpriteModel().setPosition(new V2d(0, 60));
	}

	@Override
	public void changeLife(int life) {
		if (lifeBar != null) {
			lifeBar.setLife(life);
			// add flames if building is badly damaged
			if (life < 2) {
				if (flames == null) {
					flames = entityViewListener.getAnimationsManager().createAnimation("flames");
					flames.getSpriteModel().getPosition().add(0, -50);
					playables.add(flames);
				}
			} else {
				if (flames != null) {
					playables.remove(flames);
					flames = null;
				}
			}
		}
	}

	public void setTarget(EntityView entity, MissileType newMissileType) {
		// DEFAULT keeps the current missile type; any other value replaces it for this shot and
		// for later ones.
		if (newMissileType != MissileType.DEFAULT)
			this.missileType = newMissileType;
		// A null target only updates the missile type, with no missile and no sound.
		if (entity != null) {
			new Missile(ctx, this, entity, 26, missileType);
			ctx.getEffectsManager().playSound(attackSound);
		}
	}

	@Override
	public boolean drawParentFirst() {
		return true;
	}

	/**
	 * show building context menu
	 * */
	protected boolean showContextMenu() {
		// Range and the inherited menu come first, before any clan-specific buttons.
		showRange();
		super.showContextMenu();
		// Enemy and allied buildings stop here with only the inherited menu and return true; the
		// full menu path returns false.
		if (type == EntityClass.ENEMY_CLAN_BUILDING || type == EntityClass.ENEMY_CLAN_BUILDING_NOT_FINISHED || type == EntityClass.ALLIED_CLAN_BUILDING)
			return true;
		// upgrade or create repair building button
		if (lifeBar.getLife() == 7) {
			if (type == EntityClass.CLAN_BUILDING) {
				Button button = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 9), new V2d(0, 0), true);
				addContextButton(button);
				button.setOnClickListener(new OnClickListener()
				{
					public boolean onClick() {
						entityViewListener.getClient().sendTCP(new MMONetwork.PacketUpgradeClanBuildingInfoV2(uniqueId));
						clearContextButtons();
						return true;
					}
				});
			}
		} else {
			Button button = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 6), new V2d(0, 0), true);
			addContextButton(button);
			button.setOnClickListener(new OnClickListener()
			{
				public boolean onClick() {
					entityViewListener.getClient().sendTCP(new MMONetwork.PacketClanBuildingRepairV2(uniqueId));
					clearContextButtons();
					return true;
				}
			});
		}

		// show sell button
		Button button = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 8), new V2d(-spacing, 0), true);
		addContextButton(button);
		button.setOnClickListener(new OnClickListener()
		{
			public boolean onClick() {
				ArrayList<Sentence> sentences = new ArrayList<Sentence>();
				sentences.add(new Sentence(false, ClanBuilding.this.ctx.getNotificationsManager().getString("sell_building_confirmation")));
				// The conversation receives this building, which defines onConversationEnd for the
				// answer.
				entityViewListener.showConversation(ctx, sentences, ClanBuilding.this);
				clearContextButtons();
				return true;
			}
		});

		// show info
		button = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 5), new V2d(spacing, 0), true);
		addContextButton(button);
		button.setOnClickListener(new OnClickListener()
		{
			public boolean onClick() {
				entityViewListener.getClient().sendTCP(new MMONetwork.PacketClanBuildingInfoV2(uniqueId));
				clearContextButtons();
				return true;
			}
		});

		// Function buttons appear for a finished own building, or for any type not excluded above
		// once level exceeds 1; the functions come from the info loaded for this id.
		if (type == EntityClass.CLAN_BUILDING || level > 1) {
			ClanBuildingsInfoLoader loader = new ClanBuildingsInfoLoader(ctx.getFilesManager());
			ClanBuildingInfo info = loader.getInfo(id);

			// open craft
			if (info.functions.contains(BuildingFunction.CRAFT)) {
				button = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 13), new V2d(0, spacing), true);
				addContextButton(button);
				button.setOnClickListener(new OnClickListener()
				{
					public boolean onClick() {
						entityViewListener.getClient().sendTCP(new MMONetwork.PacketOpenCraftV2(uniqueId));
						clearContextButtons();
						return true;
					}
				});
			}

			// list clan building items
			if (info.functions.contains(BuildingFunction.STORE)) {
				button = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 11), new V2d(-spacing, spacing), true);
				addContextButton(button);
				button.setOnClickListener(new OnClickListener()
				{
					public boolean onClick() {
						entityViewListener.getClient().sendTCP(new MMONetwork.PacketListClanBuildingItemsV2(uniqueId));
						clearContextButtons();
						return true;
					}
				});
			}

			// open training
			if (info.functions.contains(BuildingFunction.TRAIN)) {
				button = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 14), new V2d(spacing, spacing), true);
				addContextButton(button);
				button.setOnClickListener(new OnClickListener()
				{
					public boolean onClick() {
						entityViewListener.getClient().sendTCP(new MMONetwork.PacketOpenTrain(uniqueId));
						clearContextButtons();
						return true;
					}
				});
			}
		}
		return false;
	}

	@Override
	public V2d getSize() {
		return size;
	}

	public void onConversationEnd(boolean answer) {
		// sell building if answer is yes
		if (answer)
			entityViewListener.getClient().sendTCP(new MMONetwork.PacketClanBuildingSellV2(uniqueId));
	}

	@Override
	public void setType(EntityClass entityClass) {
		super.setType(entityClass);

		// Unfinished types add an animated construction icon (two frames, modifier 300). Any other
		// type removes an existing icon once and clears the context buttons.
		if (entityClass == EntityClass.CLAN_BUILDING_NOT_FINISHED || entityClass == EntityClass.ENEMY_CLAN_BUILDING_NOT_FINISHED) {
			underConstructionIcon = new Icon(ctx, new TextureInfo(SpecificPack.BUILDING_ANIMATION, 0, 2), V2d.V0);
			underConstructionIcon.getSpriteModel().setAnimateModifier(new AnimationModifier(ctx, 300));
			playables.add(underConstructionIcon);
		} else {
			if (underConstructionIcon != null) {
				playables.remove(underConstructionIcon);
				underConstructionIcon = null;
				clearContextButtons();
			}
		}
	}
}
