/*
 * Builds a full-screen social panel on the game's user layer, with three tabs (friends, clan,
 * skills) and a popup for a chosen player. A tab click clears the listed content through
 * hideFriends and then either redraws it with showPlayers or sends a request over the kryonet
 * client. The icons list collects every short-lived playable so hideFriends can remove them, and
 * clanView and page decide what the prev and next buttons redraw. The popup stores statsLabel and
 * characterIcon, which showStats fills in later. The constructor opens the window and picks a
 * starting tab, and close tears it down.
 */
package com.solsadex.game;

import com.belteza.mmo.network.ClanBuildingsInfoLoader;
import com.belteza.mmo.network.ClanRank;
import com.belteza.mmo.network.MMONetwork;
import com.esotericsoftware.kryonet.Client;
import com.pelnonor.commons.Conversation;
import com.pelnonor.commons.ConversationListener;
import com.pelnonor.commons.GoldCounter;
import com.pelnonor.commons.ProgressBar;
import com.pelnonor.commons.RpgPack;
import com.pelnonor.commons.UIWindowListener;
import com.pelnonor.logic.LogicHelper;
import com.pelnonor.logic.Sentence;
import com.pelnonor.logic.SkillLevel;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.entities.UnitStateDefinitions;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.FontType;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.Pack;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsWindow {
	private Icon shadow;
	private Button friendsButton;
	private Button clansButton;
	private Button skillsButton;
	private TextLabel caption;
	/**
	 * Every playable that belongs to the current tab content goes here (player buttons, clan
	 * controls, paging buttons, skill bars, build buttons), so hideFriends can take all of it off
	 * the user layer in one pass.
	 */
	private ArrayList<Playable> icons = new ArrayList<Playable>();
	/**
	 * True while the clan tab is shown; it makes prev/next re-run the clan tab and makes
	 * showPlayers and the popup use clan ranks.
	 */
	private boolean clanView = false;
	protected GoldCounter clanGold;
	/**
	 * Zero-based page index into the player list; showPlayers turns it into a start offset of page
	 * * visibleCount.
	 */
	private int page = 0;
	private GameContext ctx;
	private Client client;
	private V2d screenSize;
	private UIWindowListener uiWindowListener;
	private EntityViewListener entityViewListener;
	private TextLabel statsLabel;
	private HashMap<Integer, EntityView> entityById;
	private Button nextButton;
	private Button prevButton;
	private Icon characterIcon;

	public FriendsWindow(final GameContext gameContext, Client client,
			final V2d screenSize, UIWindowListener uiWindowListener,
			EntityViewListener entityViewListener, HashMap<Integer, EntityView> entityById) {
		this.ctx = gameContext;
		this.client = client;
		this.screenSize = screenSize;
		this.uiWindowListener = uiWindowListener;
		this.entityViewListener = entityViewListener;
		this.entityById = entityById;
		// Notifies the listener before any UI is built; close() sends the matching onWindowClosed.
		uiWindowListener.onWindowOpened();

		final V2d center = V2d.div(screenSize, 2);

		shadow = new Icon(ctx, new TextureInfo(RpgPack.BACKPACK, 0), center,
				V2d.add(screenSize, 4), false);
		shadow.getSpriteModel().setRequestedSize(V2d.add(screenSize, 4));
		ctx.getLayerManager().getUserLayer().addPlayable(shadow);

		final int iconSize = UIHelper.getIconSize().getX();
		TextInfo ti = new TextInfo("", (int) (UIHelper.getIconSize().getX() * 0.4), -1);
		ti.setAlign(TextAlign.CENTER);
		// The caption sits 0.85 icon sizes below the top edge, above the row of tab buttons that
		// sits half an icon below the top.
		caption = new TextLabel(ctx, ti, new V2d(screenSize.getX() / 2, (int) (screenSize
				.getY() - iconSize * 0.85)));
		ctx.getLayerManager().getUserLayer().addPlayable(caption);

		friendsButton = new Button(ctx, new TextureInfo(
				SpecificPack.FRIENDS_CLANS, 0), new V2d(center.getX(), screenSize.getY()
				- iconSize / 2), false);
		ctx.getLayerManager().getUserLayer().addPlayable(friendsButton);

		// The clan tab sits one icon to the left of the centered friends tab, and the skills tab
		// sits one icon to the right.
		clansButton = new Button(ctx, new TextureInfo(SpecificPack.FRIENDS_CLANS,
				1), new V2d(center.getX() - iconSize, screenSize.getY() - iconSize
				/ 2), false);
		ctx.getLayerManager().getUserLayer().addPlayable(clansButton);

		skillsButton = new Button(ctx, new TextureInfo(SpecificPack.FRIENDS_CLANS,
				2), new V2d(center.getX() + iconSize, screenSize.getY() - iconSize
				/ 2), false);
		ctx.getLayerManager().getUserLayer().addPlayable(skillsButton);

		// The paging buttons are created here but are only added to the layer by showPlayers, when
		// a further page exists in that direction.
		nextButton = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 4),
				new V2d(screenSize.getX() - iconSize / 2, screenSize.getY()
						- iconSize), false);
		
		prevButton = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 5),
				new V2d(iconSize / 2, screenSize.getY()
						- iconSize), false);

		prevButton.setSize(UIHelper.getIconSize());
		nextButton.setSize(UIHelper.getIconSize());

		prevButton.setOnClickListener(new OnClickListener() {

			@Override
			public boolean onClick() {
				// Paging re-runs the current tab after clearing it, so the new page value is used.
				// Clicking clansButton keeps page because clanView is already true.
				page--;
				hideFriends();
				if (clanView) {
					clansButton.click();
				} else {
					showPlayers(entityViewListener.getFriends());
				}
				return true;
			}

		});

		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public boolean onClick() {
				page++;
				hideFriends();
				if (clanView) {
					clansButton.click();
				} else {
					showPlayers(entityViewListener.getFriends());
				}
				return true;
			}
		});

		friendsButton.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
		clansButton.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
		skillsButton.getSpriteModel().setRequestedSize(UIHelper.getIconSize());

		clansButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				// The page resets only when switching into the clan view from another tab;
				// repeated clicks from the paging buttons keep the current page.
				if (!clanView) {
					page = 0;
				}
				clanView = true;
				caption.setText(ctx.getNotificationsManager().getString("clan"));
				hideFriends();
				// Without a clan, players under level 20 only get a notification, and players at
				// level 20 or above go straight into the clan-creation prompts.
				if (!entityViewListener.getClan().exists()) {
					if (entityViewListener.getLevel() < 20) {
						ctx.getNotificationsManager().showNotification(
								ctx.getNotificationsManager().getString(
										"create_clan_level_limit"),
								1);
					} else {
						askForShortClanName();
					}
				} else {
					updateClanName();
					showPlayers(entityViewListener.getClan().members);

					// The clan toolbar sits two icons below the top in four slots at center
					// offsets of -1.5, -0.5, +0.5 and +1.5 icon sizes: message, build, add gold
					// and the gold counter.
					Button clanMsgButton = new Button(
							ctx,
							new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 10),
							new V2d((int) (center.getX() - iconSize * 1.5), screenSize.getY() - iconSize
									* 2), false);
					Button buildButton = new Button(
							ctx,
							new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 6),
							new V2d(center.getX() - iconSize / 2, screenSize.getY() - iconSize
									* 2), false);
					Button addGoldButton = new Button(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 14),
									new V2d(center.getX() + iconSize / 2, screenSize
											.getY() - iconSize * 2), false);

					// The counter is kept in a field so setClanGold can update it later while this
					// view is shown.
					clanGold = new GoldCounter(ctx, entityViewListener.getClan().getGold(), iconSize,
							false, FontType.BLACK);
					clanGold.setPosition(new V2d((int) (center.getX() + iconSize
							* 1.5), screenSize.getY() - iconSize * 2));

					clanMsgButton.getSpriteModel().setRequestedSize(
							UIHelper.getIconSize());
					addGoldButton.getSpriteModel().setRequestedSize(
							UIHelper.getIconSize());
					buildButton.getSpriteModel().setRequestedSize(
							UIHelper.getIconSize());

					ctx.getLayerManager().getUserLayer()
							.addPlayable(clanMsgButton);
					ctx.getLayerManager().getUserLayer()
							.addPlayable(buildButton);
					ctx.getLayerManager().getUserLayer()
							.addPlayable(addGoldButton);
					ctx.getLayerManager().getUserLayer().addPlayable(clanGold);

					// The toolbar is registered in icons so that paging, tab switches and close
					// remove it together with the member list.
					icons.add(clanGold);
					icons.add(clanMsgButton);
					icons.add(addGoldButton);
					icons.add(buildButton);

					clanMsgButton.setOnClickListener(new OnClickListener() {
						@Override
						public boolean onClick() {
							ctx.getGameListener().showTextInput(
									TextInputType.TEXT, new TextInputListener() {
										@Override
										public void onTextEntered(String text) {
											// Clan chat goes out as an ordinary chat packet with
											// the "/cmsg " command prefix in front of the typed
											// text.
											client.sendTCP(new MMONetwork.PacketChatMsg(
													"/cmsg " + text));
										}
									}, "");
							return true;
						}
					});

					addGoldButton.setOnClickListener(new OnClickListener() {
						@Override
						public boolean onClick() {
							String label = ctx.getNotificationsManager()
									.getString("add_gold");

							ctx.getGameListener().showTextInput(
									TextInputType.NUMBER,
									new TextInputListener() {
										@Override
										public void onTextEntered(String text) {
											try {
												// Text that does not parse as an int is silently
												// ignored, so no packet is sent.
												client.sendTCP(new MMONetwork.PacketClanGoldAdd(
														Integer.valueOf(text)));
											} catch (NumberFormatException e) {
												// not a number
											}
										}
									}, label);
							return true;
						}
					});

					buildButton.setOnClickListener(new OnClickListener() {

						// Grid cursor for the building buttons. It lives in this listener object
						// rather than in onClick, so it keeps its values between clicks.
						int column = 0;
						int row = 0;

						@Override
						public boolean onClick() {
							// Replaces the member list and toolbar with a grid of buildings; each
							// building's button shows the STOP-state texture of its entity.
							hideFriends();
							ClanBuildingsInfoLoader clanBuildingsLoader = new ClanBuildingsInfoLoader(
									ctx.getFilesManager());
							ArrayList<Integer> availableBuildings = clanBuildingsLoader
									.getAvailableBuildings();
							ctx.getNotificationsManager()
									.showNotification(
											ctx.getNotificationsManager()
													.getString(
															"choose_building"),
											1);
							for (int i = 0; i < availableBuildings.size(); i++) {
								int buildingId = availableBuildings.get(i);
								// Each available building id has to be present in entityById,
								// because its view is dereferenced right away.
								EntityView buildingView = entityById
										.get(buildingId);
								TextureInfo textureInfo = buildingView.getTextureInfo(UnitStateDefinitions.STOP);
								addBuildButton(buildingId, textureInfo.getPack(),
										textureInfo.getPosition());
							}
							return true;
						}

						private void addBuildButton(final int entityId, Pack pack,
								int textureNumber) {
							// With an icon size of 64, column 1 and row 0, the button lands at x =
							// 64 + 1*64*2 = 192 and y = screen height - 192. Rows step down by two
							// icons.
							Button castleButton = new Button(
									ctx,
									new TextureInfo(
											pack,
											textureNumber),
									new V2d(iconSize + column * iconSize * 2,
											screenSize.getY() - iconSize * 3
													- row * 2 * iconSize),
									false);
							// Packs whose frames are at most 128 pixels tall get one icon size,
							// and larger packs get a doubled icon size.
							if (pack.getSize().getY() <= 128) {
								castleButton.getSpriteModel()
										.setRequestedSize(
												UIHelper.getScaledIconSize(1));
							} else {
								castleButton.getSpriteModel()
										.setRequestedSize(
												UIHelper.getScaledIconSize(2));
							}

							ctx.getLayerManager().getUserLayer()
									.addPlayable(castleButton);
							icons.add(castleButton);

							castleButton.setOnClickListener(new OnClickListener() {
								@Override
								public boolean onClick() {
									// Choosing a building only sends its entity id to the server;
									// nothing changes locally.
									client.sendTCP(new MMONetwork.PacketNewClanBuildingInfo(
											entityId));
									return true;
								}
							});

							column++;

							// The grid wraps after 3 columns in portrait (width < height) and
							// after 4 in landscape (width > height).
							if (column == 3 && screenSize.getX() < screenSize.getY()
									|| column == 4
									&& screenSize.getX() > screenSize.getY()) {
								column = 0;
								row++;
							}

						}
					});

				}
				return true;
			}
		});

		friendsButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				// The friends tab always starts from page 0 and shows the list from
				// entityViewListener.getFriends().
				clanView = false;
				hideFriends();
				page = 0;
				caption.setText(ctx.getNotificationsManager().getString("friends"));
				showPlayers(entityViewListener.getFriends());

				return true;
			}
		});
		
		skillsButton.setOnClickListener(new OnClickListener() {

			@Override
			public boolean onClick() {
				clanView = false;
				hideFriends();
				page = 0;
				caption.setText(ctx.getNotificationsManager().getString("skills"));
				// The skills tab draws nothing by itself. It asks the server for skills, and
				// showSkills renders the data when it is supplied.
				if (client != null) {
					client.sendTCP(new MMONetwork.PacketGetSkills());
				}
				return true;
			}
		});

		// Opening the window triggers one of the tab handlers, so the initial content is built by
		// the same code that handles a user's click.
		if (entityViewListener.getClan().exists()) {
			clansButton.click();
		} else {
			friendsButton.click();
		}
	}

	/**
	 * Two-step prompt for creating a clan: a short name, then a full name, then a single
	 * PacketClanCreate with both.
	 */
	protected void askForShortClanName() {
		ctx.getNotificationsManager().showNotification(
				ctx.getNotificationsManager().getString("enter_clan_short_name"),
				1);

		String label = ctx.getNotificationsManager().getString(
				"short_clan_name");

		ctx.getGameListener().showTextInput(TextInputType.TEXT,
				new TextInputListener() {
					@Override
					public void onTextEntered(String input) {
						// Input longer than 4 characters starts the whole prompt again from the
						// notification. There is no limit on retries and no other check of the
						// text.
						if (input.length() > 4) {
							askForShortClanName();
						} else {
							final String clanShortName = input;

							ctx.getNotificationsManager().showNotification(
									ctx.getNotificationsManager().getString(
											"enter_clan_full_name"),
									1);

							String label = ctx.getNotificationsManager()
									.getString("clan_full_name");

							ctx.getGameListener().showTextInput(
									TextInputType.TEXT,
									new TextInputListener() {
										@Override
										public void onTextEntered(
												String clanFullName) {
											client.sendTCP(new MMONetwork.PacketClanCreate(
													clanShortName, clanFullName));
										}
									}, label);
						}
					}
				}, label);
	}

	/**
	 * Lays out one page of name buttons in a grid below the caption and toggles the paging
	 * buttons. The argument is a list of player names, either friends or clan members.
	 */
	private void showPlayers(ArrayList<String> friends) {
		final int iconSize = UIHelper.getIconSize().getX();
		int row = 0;
		int col = 0;
		// Rows fit in the height left after three icon sizes at the top. For a height of 800 and
		// an icon size of 100, that gives (800 - 300) / 100 = 5 rows.
		int maxRow = (screenSize.getY() - 3 * iconSize) / iconSize;
		int maxColumn;
		if (screenSize.getX() > screenSize.getY()) {
			maxColumn = 3;
		} else {
			maxColumn = 2;
		}

		// Landscape uses 3 columns, so with 5 rows a page holds 15 names.
		int visibleCount = maxRow * maxColumn;

		// Index of the last page. For 31 names and 15 per page, ceil(31/15) - 1 = 2. An empty list
		// gives -1, so both paging buttons are removed.
		int lastPage = (int) Math.ceil(friends.size() / (float) visibleCount) - 1;

		if (page < lastPage) {
			// The layer-membership check stops the button from being added to the layer a second
			// time when the page is redrawn.
			if (!ctx.getLayerManager().getUserLayer().getContainedPlayables().contains(nextButton)) {
				ctx.getLayerManager().getUserLayer().addPlayable(nextButton);
				icons.add(nextButton);
			}
		} else {
			ctx.getLayerManager().getUserLayer().remove(nextButton);
		}
		
		if (page > 0) {
			if (!ctx.getLayerManager().getUserLayer().getContainedPlayables().contains(prevButton)) {
				ctx.getLayerManager().getUserLayer().addPlayable(prevButton);
				icons.add(prevButton);
			}
		} else {
			ctx.getLayerManager().getUserLayer().remove(prevButton);
		}

		// Starts at the first name of the current page. The break below ends the loop once maxRow
		// rows are filled, so at most visibleCount buttons are created.
		for (int i = page * visibleCount; i < friends.size(); i++) {
			final int y = screenSize.getY() - 3 * iconSize - row
					* iconSize;
			// Columns are 3.5 icon sizes apart. For an icon size of 100, column 1 starts at x = 50
			// + 350 = 400, which leaves room for the name label beside the icon.
			final int x = (int) (iconSize / 2 + col * 3.5 * iconSize);

			TextureInfo ti;
			// Friends all show the MEMBER rank texture. Clan members show their own rank, except a
			// REMOVE rank, which uses the remove context-button texture.
			if (!clanView) {
				ti = new TextureInfo(SpecificPack.RANKS, ClanRank.MEMBER.getVal());
			} else {
				ClanRank rank = entityViewListener.getClan().getClanRank(friends.get(i));
				if (rank.equals(ClanRank.REMOVE)) {
					ti = new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 3);
				} else {
					ti = new TextureInfo(SpecificPack.RANKS, rank.getVal());
				}
			}

			final Button openButton = new Button(ctx, ti, new V2d(x, y), false);
			TextLabel label = new TextLabel(ctx, new TextInfo(
					friends.get(i), (int) (iconSize / 2.5), -1), new V2d(iconSize / 2,
					iconSize / 3));
			// The name label is positioned relative to its parent button, a third of an icon above
			// and half an icon to the right of its origin.
			label.getSpriteModel().setContainsRelativePositioning(true);
			openButton.add(label);
			openButton.setOnClickListener(new FriendSelectedListener(friends.get(i),
					openButton));

			ctx.getLayerManager().getUserLayer().addPlayable(openButton);
			openButton.getSpriteModel().setRequestedSize(UIHelper.getIconSize());

			icons.add(openButton);
			col++;
			if (col == maxColumn) {
				col = 0;
				row++;
			}

			if (row == maxRow) {
				break;
			}
		}
	}

	/**
	 * Removes the shadow, the listed content, the three tabs and the caption, then tells the
	 * window listener the window closed.
	 */
	public void close() {
		ctx.getLayerManager().getUserLayer().remove(shadow);
		hideFriends();
		ctx.getLayerManager().getUserLayer().remove(friendsButton);
		ctx.getLayerManager().getUserLayer().remove(clansButton);
		ctx.getLayerManager().getUserLayer().remove(skillsButton);
		ctx.getLayerManager().getUserLayer().remove(caption);
		uiWindowListener.onWindowClosed();
	}

	private void hideFriends() {
		for (int i = 0; i < icons.size(); i++) {
			ctx.getLayerManager().getUserLayer().remove(icons.get(i));
		}
	}

	/**
	 * Has no effect until the clan view has created clanGold.
	 */
	public void setClanGold(long gold) {
		if (clanGold != null) {
			clanGold.setNumber(gold);
		}
	}

	public void updateClanName() {
		if (caption != null) {
			String shortName = entityViewListener.getClan().shortName;
			String fullName = entityViewListener.getClan().fullName;
			// The clan name is written into the caption only when a short name exists; it reads as
			// the localized "clan" followed by "[short] full".
			if (shortName != null) {
				caption.setText(ctx.getNotificationsManager().getString("clan")
						+ " [" + shortName + "] " + fullName);
			}
		}
	}
	
	/**
	 * Adds one row per skill, each one icon size below the previous, starting two icons from the
	 * top. Each row has a centered progress bar and a skill icon two icons to its left, labeled
	 * with the level.
	 */
	public void showSkills(HashMap<Integer, SkillLevel> skills, HashMap<Integer, Integer> nextLevelXp) {
		int iconSize = UIHelper.getIconSize().getX();
		V2d center = V2d.div(screenSize, 2);
		int c = 0;
		// Rows follow the HashMap's key iteration order, and nextLevelXp has to hold an entry for
		// every skill id in skills.
		for (Integer skillId : skills.keySet()) {
			SkillLevel skillLevel = skills.get(skillId);
			V2d pos = new V2d(center.getX(),	screenSize.getY() - 2*iconSize - c*iconSize); 
			ProgressBar skillBar = new ProgressBar(ctx, iconSize/2, pos, "bar");
			// Integer percentage: 45 xp with 200 needed gives 45*100/200 = 22.
			int progress = skillLevel.getXp()*100/nextLevelXp.get(skillId);
			String label = LogicHelper.roundValue(skillLevel.getXp()) + "/" + LogicHelper.roundValue(nextLevelXp.get(skillId));
			skillBar.setProgress(progress, label);
			
			Icon skillIcon = new Icon(ctx, new TextureInfo(SpecificPack.SKILLS_ICONS, skillId), new V2d(center.getX() - 2*iconSize,	pos.getY()), false);
			skillIcon.getSpriteModel().setRequestedSize(new V2d(iconSize));
			
			// The level number hangs a third of an icon below the skill icon's center, as a child
			// of that icon.
			com.solsadex.game.model.ui.Number skillNumber = new com.solsadex.game.model.ui.Number(ctx, new V2d(0, -UIHelper.getIconSize().getX()/3), skillLevel.getLevel(), FontType.BLACK, UIHelper.getIconSize().getX()/2, TextAlign.CENTER);
			skillIcon.add(skillNumber);

			ctx.getLayerManager().getUserLayer().addPlayable(skillBar);
			ctx.getLayerManager().getUserLayer().addPlayable(skillIcon);
			
			icons.add(skillBar);
			icons.add(skillIcon);
			
			c++;
		}
	}

	/**
	 * Click handler for a player's button. It asks the server for that player's stats and opens a
	 * popup with a name caption, an empty stats line, a character icon and a column of action
	 * buttons.
	 */
	class FriendSelectedListener implements OnClickListener {
		private String friendName;
		private Button openButton;

		public FriendSelectedListener(String friendName, Button openButton) {
			this.friendName = friendName;
			this.openButton = openButton;
		}

		@Override
		public boolean onClick() {
			// The reply is not handled here. showStats later fills statsLabel and characterIcon,
			// which this click stores in the outer fields.
			client.sendTCP(new MMONetwork.PacketGetPlayerStats(friendName));

			boolean itIsMe = false;
			final V2d position = V2d.div(screenSize, 2);

			final int iconSize = UIHelper.getIconSize().getX();

			final Icon shadow = new Icon(ctx, new TextureInfo(
					RpgPack.UI_CONTROLLS, 7), position, V2d.add(screenSize, 4),
					false);
			
			final Icon frame = new Icon(ctx, new TextureInfo(
					RpgPack.FRAME, 0), position, false);
			frame.getSpriteModel().setRequestedSize(new V2d(iconSize*6, iconSize*6));

			V2d buttonPos = new V2d((int) (position.getX() + 2.4 * iconSize),
					(int) (position.getY() + 2.4 * iconSize));
			Button closeButton = new Button(ctx, new TextureInfo(
					RpgPack.UI_CONTROLLS, 11), buttonPos, false);
			
			V2d characterIconPos = new V2d((int) (position.getX() - 2.4 * iconSize),
					(int) (position.getY() + 2.4 * iconSize));
			
			// Starts out with a NULL-pack texture; showStats swaps in the character's STOP-state
			// texture once the stats arrive.
			characterIcon = new Icon(ctx, new TextureInfo(
					RpgPack.NULL, 0), characterIconPos, false);
			
			closeButton.setSize(UIHelper.getIconSize());
			characterIcon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.5));
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public boolean onClick() {
					// Closing the popup clears the whole popup layer, not only what this click
					// added.
					ctx.getLayerManager().getPopupLayer().clear();
					return true;
				}
			});

			ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
			ctx.getLayerManager().getPopupLayer().addPlayable(frame);
			ctx.getLayerManager().getPopupLayer().addPlayable(closeButton);
			ctx.getLayerManager().getPopupLayer().addPlayable(characterIcon);

			String captionText = friendName;
			if (clanView) {
				// Only in the clan view is the selected player compared with the local player, and
				// only there is their localized rank appended to the name.
				itIsMe = friendName.equals(entityViewListener.getClan().getPlayerName());
				captionText += " ("
						+	ctx.getNotificationsManager()
								.getString(entityViewListener.getClan().getClanRank(friendName).name())
						+	")"; 
			}

			TextInfo ti = new TextInfo(captionText, (int) (iconSize / 2.5), -256);
			ti.setAlign(TextAlign.CENTER);
			TextLabel playerName = new TextLabel(ctx, ti, new V2d(
					position.getX(), (int) (position.getY() + 2.8 * iconSize)));
			
			ctx.getLayerManager().getPopupLayer().addPlayable(playerName);
			
			TextInfo ti2 = new TextInfo("", iconSize / 3, -1);
			ti2.setAlign(TextAlign.CENTER);
			statsLabel = new TextLabel(ctx, ti2, new V2d(
					position.getX(), (int) (position.getY() + 2.2 * iconSize)));
			
			ctx.getLayerManager().getPopupLayer().addPlayable(statsLabel);

			// Action buttons are numbered in creation order; each higher pos is placed one icon
			// size lower in the popup.
			int pos = 0;
			if (!itIsMe) {
				addActionButton(new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 10),
						ctx.getNotificationsManager().getString("send_message"), pos++, new OnClickListener() {
					@Override
					public boolean onClick() {
						ctx.getGameListener().showTextInput(TextInputType.TEXT,
								new TextInputListener() {
									@Override
									public void onTextEntered(String text) {
										// Spaces in the name become '+' so the whole name stays
										// one token after the "/msg " command.
										client.sendTCP(new MMONetwork.PacketChatMsg("/msg "
												+ friendName.replaceAll(" ", "\\+")
												+ " " + text));
									}
								}, "");
						return true;
					}
				});
			}

			if (clanView) {
				ClanRank heroRank = entityViewListener.getClan().getMyClanRank();
				ClanRank friendRank = entityViewListener.getClan().getClanRank(friendName);

				// Goes through the ranks from the last enum constant to the first. The current
				// rank is never offered. For another player, a rank is offered only when
				// heroRank.isHigher holds for both the friend's rank and the candidate rank. For
				// yourself, only REMOVE is offered.
				for (int i = ClanRank.values().length - 1; i >= 0; i--) {
					final ClanRank clanRank = ClanRank.values()[i];
					if (clanRank != friendRank
							&& ((!itIsMe && heroRank.isHigher(friendRank) && heroRank
									.isHigher(clanRank)) || (itIsMe && clanRank.equals(ClanRank.REMOVE)))) {
						String caption;
						if (clanRank.equals(ClanRank.REMOVE)) {
							caption = ctx.getNotificationsManager().getString(
									clanRank.name());
						} else {
							caption = ctx.getNotificationsManager().getString(
									"change_rank")
									+ " "
									+ ctx.getNotificationsManager().getString(
											clanRank.name());
						}

						TextureInfo texture;
						if (clanRank.equals(ClanRank.REMOVE)) {
							texture = new TextureInfo(SpecificPack.CONTEXT_BUTTONS,
									3);
						} else {
							texture = new TextureInfo(SpecificPack.RANKS,
									clanRank.getVal());
						}
						addActionButton(texture, caption, pos++,
								new OnClickListener() {
									@Override
									public boolean onClick() {
										// Removing a member also takes their list button off the
										// user layer at once; the server gets a rank change whose
										// value is REMOVE.
										if (clanRank.equals(ClanRank.REMOVE)) {
											ctx.getLayerManager().getUserLayer()
													.remove(openButton);
											ctx.getLayerManager().getPopupLayer()
													.clear();
										}
										client.sendTCP(new MMONetwork.PacketClanMemberRankChange(
												friendName, clanRank.getVal()));
										ctx.getLayerManager().getPopupLayer()
												.clear();
										return true;
									}
								});
					}
				}
			} else {
				addActionButton(new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 3),
						ctx.getNotificationsManager().getString("REMOVE"), pos++,
						new OnClickListener() {
							@Override
							public boolean onClick() {
								// Friend removal closes the popup and the whole window first, then
								// asks for confirmation in a Conversation. The "/delfriend"
								// command is sent only when it is accepted.
								ctx.getLayerManager().getPopupLayer().clear();
								close();
								ArrayList<Sentence> sentences = new ArrayList<Sentence>();
								sentences.add(new Sentence(false, ctx.getNotificationsManager().getString("remove_player_confirmation")));
								new Conversation(ctx, sentences, new ConversationListener() {
										@Override
										public void onConversationEnd(boolean accepted) {
											if (accepted) {
												client.sendTCP(new MMONetwork.PacketChatMsg("/delfriend " + friendName));
												ctx.getLayerManager().getUserLayer().remove(openButton);
												ctx.getLayerManager().getPopupLayer().clear();
											}
										}
								});
								
								return true;
							}
						});
			}
			
			return true;
		}

		/**
		 * Puts a button two icons left of the screen center. For pos 0 its y is the center plus
		 * 0.8 icon sizes, and each further pos is one icon lower. The caption is attached as a
		 * child label one icon to the right.
		 */
		private void addActionButton(TextureInfo texture, String caption,
				int pos, OnClickListener actionListener) {
			final int iconSize = UIHelper.getIconSize().getX();
			V2d position = V2d.div(screenSize, 2);

			Button actionButton = new Button(ctx, texture,
					new V2d(position.getX() - iconSize * 2, (int) (position
							.getY() + iconSize * 0.8 - iconSize * pos)), false);
			actionButton.getSpriteModel().setRequestedSize(
					UIHelper.getIconSize());

			ctx.getLayerManager().getPopupLayer().addPlayable(actionButton);
			// A null listener leaves the button without a click action.
			if (actionListener != null) {
				actionButton.setOnClickListener(actionListener);
			}
			
			TextInfo ti = new TextInfo(caption, iconSize / 3, -1);
			ti.setVCentered(true);
			TextLabel actionName = new TextLabel(ctx, ti, new V2d(iconSize, 0));
			actionName.getSpriteModel().setContainsRelativePositioning(true);
			actionButton.add(actionName);
		}
	}

	/**
	 * Fills the popup opened by FriendSelectedListener and does nothing if no popup was ever
	 * built. Index 0 is the level and index 1 is the entity id of the character's look. In the
	 * clan view, indices 2 to 4 are loyalty, donated gold and workload.
	 */
	public void showStats(ArrayList<Integer> stats) {
		if (statsLabel != null) {
			int level = stats.get(0);
			int characterType = stats.get(1);
			if (clanView) {
				int gold = stats.get(3);
				// Values above 10000 are divided by 1000 and suffixed "m", and others get "k".
				// 25000 shows as "25m" and 500 as "500k".
				String s = (gold > 10000) ? (gold /= 1000) + "m" : gold + "k";
				statsLabel.setText(ctx.getNotificationsManager().getString("level")
						+ ": " + level + " "
						+ ctx.getNotificationsManager().getString("loyalty")
						+ ": " + stats.get(2) + "d\n"
						+ ctx.getNotificationsManager().getString("donated")
						+ ": " + s + " "
						+ ctx.getNotificationsManager().getString("workload")
						+ ": " + stats.get(4));
			} else {
				statsLabel.setText(ctx.getNotificationsManager().getString("level")
						+ ": " + level);
			}

			// The character type has to be a key in entityById, because its view is used without a
			// check.
			EntityView entityView = entityById.get(characterType);
			TextureInfo textureInfo = entityView.getTextureInfo(UnitStateDefinitions.STOP);
			characterIcon.setTexture(textureInfo);
		}
	}
}
