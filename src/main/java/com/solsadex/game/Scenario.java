/*
 * Runs the in-game screen of an online RPG client, from login through play to the defeat screen.
 * It logs in to an initial server that replies with a game-server address and map name, then
 * connects to that game server with a second KryoNet client. Packets from the game server are
 * queued on the network thread and applied on the game thread by processPacket, which updates
 * entity views, windows, the toolbox, the minimap and the world map. Entity views are cloned from
 * prototypes loaded from entities.list and kept by server unique id. Opening any window calls
 * onWindowOpened, which switches the layers to user-only, and closing it calls onWindowClosed,
 * which switches them back.
 */
package com.solsadex.game;

import com.belteza.mmo.network.EntityClass;
import com.belteza.mmo.network.InitialNetwork;
import com.belteza.mmo.network.InitialNetwork.PacketInitialLoginV2;
import com.belteza.mmo.network.MMONetwork;
import com.belteza.mmo.network.MMONetwork.PacketAddQuestLog;
import com.belteza.mmo.network.MMONetwork.PacketAddToolboxItem;
import com.belteza.mmo.network.MMONetwork.PacketAttackEntityV2;
import com.belteza.mmo.network.MMONetwork.PacketAttackHero;
import com.belteza.mmo.network.MMONetwork.PacketAuthorizationFailed;
import com.belteza.mmo.network.MMONetwork.PacketAvailableSkills;
import com.belteza.mmo.network.MMONetwork.PacketAvailableSkins;
import com.belteza.mmo.network.MMONetwork.PacketBackpackCapacity;
import com.belteza.mmo.network.MMONetwork.PacketBackpackItems;
import com.belteza.mmo.network.MMONetwork.PacketBackpackSize;
import com.belteza.mmo.network.MMONetwork.PacketBuildingInfoV2;
import com.belteza.mmo.network.MMONetwork.PacketCastSpell;
import com.belteza.mmo.network.MMONetwork.PacketCastedSpellV2;
import com.belteza.mmo.network.MMONetwork.PacketCastingSpellV2;
import com.belteza.mmo.network.MMONetwork.PacketChangeEntitySpeedV2;
import com.belteza.mmo.network.MMONetwork.PacketChangeLifeV2;
import com.belteza.mmo.network.MMONetwork.PacketChangeMap;
import com.belteza.mmo.network.MMONetwork.PacketChangeTextureV2;
import com.belteza.mmo.network.MMONetwork.PacketChangedMana;
import com.belteza.mmo.network.MMONetwork.PacketChangedMaxMana;
import com.belteza.mmo.network.MMONetwork.PacketChatMsg;
import com.belteza.mmo.network.MMONetwork.PacketChatMsgColored;
import com.belteza.mmo.network.MMONetwork.PacketCheckValidBuildPosition;
import com.belteza.mmo.network.MMONetwork.PacketChestEnterV2;
import com.belteza.mmo.network.MMONetwork.PacketClanBuild;
import com.belteza.mmo.network.MMONetwork.PacketClanBuildingItems;
import com.belteza.mmo.network.MMONetwork.PacketClanFullName;
import com.belteza.mmo.network.MMONetwork.PacketClanGold;
import com.belteza.mmo.network.MMONetwork.PacketClanMembers;
import com.belteza.mmo.network.MMONetwork.PacketClanNameV2;
import com.belteza.mmo.network.MMONetwork.PacketClickedMapPoint;
import com.belteza.mmo.network.MMONetwork.PacketConversation;
import com.belteza.mmo.network.MMONetwork.PacketConversationCancelled;
import com.belteza.mmo.network.MMONetwork.PacketConversationFinished;
import com.belteza.mmo.network.MMONetwork.PacketCraftList;
import com.belteza.mmo.network.MMONetwork.PacketCreateEntityV3;
import com.belteza.mmo.network.MMONetwork.PacketCurrentWeapon;
import com.belteza.mmo.network.MMONetwork.PacketDeathEntityV2;
import com.belteza.mmo.network.MMONetwork.PacketDropItems;
import com.belteza.mmo.network.MMONetwork.PacketEnterShop;
import com.belteza.mmo.network.MMONetwork.PacketEntitySetTargetV3;
import com.belteza.mmo.network.MMONetwork.PacketFriends;
import com.belteza.mmo.network.MMONetwork.PacketGetPlayerItems;
import com.belteza.mmo.network.MMONetwork.PacketHeroNextLevel;
import com.belteza.mmo.network.MMONetwork.PacketLabelColorV2;
import com.belteza.mmo.network.MMONetwork.PacketLevelChangeV2;
import com.belteza.mmo.network.MMONetwork.PacketLoginPacket;
import com.belteza.mmo.network.MMONetwork.PacketLogged;
import com.belteza.mmo.network.MMONetwork.PacketMessageNotification;
import com.belteza.mmo.network.MMONetwork.PacketMoveEntityV2;
import com.belteza.mmo.network.MMONetwork.PacketMoveHero;
import com.belteza.mmo.network.MMONetwork.PacketNotification;
import com.belteza.mmo.network.MMONetwork.PacketOpenBackpack;
import com.belteza.mmo.network.MMONetwork.PacketPlayerItems;
import com.belteza.mmo.network.MMONetwork.PacketPlayerSellItem;
import com.belteza.mmo.network.MMONetwork.PacketPlayerSoldItem;
import com.belteza.mmo.network.MMONetwork.PacketPlayerStats;
import com.belteza.mmo.network.MMONetwork.PacketProtocolVersion;
import com.belteza.mmo.network.MMONetwork.PacketQuestLevelV2;
import com.belteza.mmo.network.MMONetwork.PacketQuestReadyV2;
import com.belteza.mmo.network.MMONetwork.PacketRefreshBackpackItems;
import com.belteza.mmo.network.MMONetwork.PacketRefreshShopItems;
import com.belteza.mmo.network.MMONetwork.PacketRemoveEntityV2;
import com.belteza.mmo.network.MMONetwork.PacketRemoveQuestLog;
import com.belteza.mmo.network.MMONetwork.PacketRemoveToolboxItem;
import com.belteza.mmo.network.MMONetwork.PacketShowOnTheMap;
import com.belteza.mmo.network.MMONetwork.PacketSkillsLevels;
import com.belteza.mmo.network.MMONetwork.PacketSkillsReady;
import com.belteza.mmo.network.MMONetwork.PacketSpecialCharactersEntityV2;
import com.belteza.mmo.network.MMONetwork.PacketStartWorkingV2;
import com.belteza.mmo.network.MMONetwork.PacketStopEntityV2;
import com.belteza.mmo.network.MMONetwork.PacketUnSelectPVPV2;
import com.belteza.mmo.network.MMONetwork.PacketUpdateEntityTypeV2;
import com.belteza.mmo.network.MMONetwork.PacketUpdateTails;
import com.belteza.mmo.network.MMONetwork.PacketUseItem;
import com.belteza.mmo.network.MMONetwork.PacketUseSkill;
import com.belteza.mmo.network.MMONetwork.PacketValidBuildPosition;
import com.belteza.mmo.network.MissileType;
import com.belteza.mmo.network.ServerAddress;
import com.belteza.mmo.network.SpecificGS;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage.Ping;
import com.esotericsoftware.kryonet.Listener;
import com.pelnonor.commons.Backpack;
import com.pelnonor.commons.Conversation;
import com.pelnonor.commons.ConversationListener;
import com.pelnonor.commons.ItemView;
import com.pelnonor.commons.RpgPack;
import com.pelnonor.commons.ShopView;
import com.pelnonor.commons.Tutorial;
import com.pelnonor.commons.UIWindowListener;
import com.pelnonor.logic.GAME;
import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.ItemParam;
import com.pelnonor.logic.ItemType;
import com.pelnonor.logic.LogicGS;
import com.pelnonor.logic.MapType;
import com.pelnonor.logic.RpgFactors;
import com.pelnonor.logic.Sentence;
import com.pelnonor.logic.WorkType;
import com.solsadex.game.event.Event;
import com.solsadex.game.event.GameEvent;
import com.solsadex.game.event.JoystickEvent;
import com.solsadex.game.event.ScreenResizeEvent;
import com.solsadex.game.event.TextInputEvent;
import com.solsadex.game.event.UIEvent;
import com.solsadex.game.map2d.impl.GameMap;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.model.entities.Chest;
import com.solsadex.game.model.entities.Crow;
import com.solsadex.game.model.entities.NotImplementedEntityView;
import com.solsadex.game.model.entities.UnitStateDefinitions;
import com.solsadex.game.model.entities.buildings.ClanWall;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.FPS;
import com.solsadex.game.model.ui.FontType;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.Number;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.model.ui.impl.MiniMap;
import com.solsadex.game.task.TaskExecutor;
import com.solsadex.game.util.Calculator;
import com.solsadex.game.util.FilesManager;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;
import com.solsadex.game.util.RandomGenerator;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.layer.LayerManager;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.Direction;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Acts as the listener for conversations, UI windows and entity views, and passes itself into
 * every window it opens so those windows report back through the callbacks at the end of the
 * class.
 */
public class Scenario extends Playable implements ConversationListener, UIWindowListener, EntityViewListener {
  /**
   * Passed to the game listener with LONG_CLICK_TIME on every call to setUserInputParameters
   * (resize, window closed, window opened).
   */
  private static final int MOVING_MINIMUM_RANGE = 60;
  private static final int LONG_CLICK_TIME = 2000;
  /**
   * Stays V2d.V0 until the first full screen-resize event, and the skin packet compares against V0
   * to decide whether the picker can be laid out yet.
   */
  private V2d screenSize = V2d.V0;
  private LayerManager layerManager;
  private Button backpackButton;
  private Button questButton;
  private Button friendsButton;
  private Button chatButton;
  private CountButton notifyButton;
  private Button zoomIn;
  private Button zoomOut;
  /**
   * Points where world-map labels were placed while the map is open, used to spot a label landing
   * on an occupied cell; hideWorldMap clears it.
   */
  private ArrayList<V2d> worldMapPoints = new ArrayList<V2d>();
  /**
   * Quest texts keyed by quest log id; the quest button sits on the user layer only while this map
   * holds at least one entry.
   */
  private HashMap<Integer, String> questLog = new HashMap<Integer, String>();
  /**
   * Toolbox buttons now on screen: items use their item id as the key and skills use 100000 +
   * skillId, so the two kinds share one map and closeToolbox can remove both.
   */
  private HashMap<Integer, CountButton> toolboxButtons = new HashMap<Integer, CountButton>();
  private Button worldMap;
  private MiniMap miniMap;
  private AnimationsManager animationsManager;

  private Client client;
  /**
   * The first HERO-typed entity created after a connect; connectToServer resets it to null so the
   * next map picks up its own hero.
   */
  private EntityView hero;
  /**
   * Game-server address, taken from the initial server's login reply and replaced by
   * PacketChangeMap.
   */
  private ServerAddress serverAddress;
  private ServerAddress serverInitialAddress;
  private ClientBackpack backpack;
  /**
   * True from loadMap until a map change; it gates attacks, joystick moves, crow flights and
   * whether a dropped connection shows the disconnected overlay.
   */
  private boolean logged;
  /**
   * Live entity views keyed by the server's unique id; loadMap clears it for each new map.
   */
  private HashMap<Integer, EntityView> entities = new HashMap<Integer, EntityView>();
  private Client clientInitial;
  /**
   * Filled by the KryoNet listener thread and drained by the game thread in onEvent, so it is a
   * synchronized Vector rather than an ArrayList.
   */
  private Vector<Object> packets = new Vector<Object>();
  private String mapName;
  private TiledBackground tiledBackground;
  private ShopView openedShop;
  private ItemManager itemManager;
  private ClientGravepack gravepack;
  private MapType mapType;
  private Icon shadow;
  private Button cancelButton;
  private Button okButton;
  private boolean finished;
  /**
   * Side in pixels of the square world map, the smaller screen dimension; getMapPosition divides
   * it into seventh-sized cells.
   */
  private int mapSize;
  /**
   * Item ids placed in the toolbox; the same id can appear more than once, and refreshToolbox
   * turns repeats into a count on one button.
   */
  private ArrayList<Integer> toolboxItems = new ArrayList<Integer>();
  private FriendsWindow friendsWindow;
  private ItemsForSold itemsForSold;
  private TradeWindow tradeWindow;
  private ArrayList<String> friends = new ArrayList<String>();
  private Icon rightButton;
  private Icon leftButton;
  private Icon downButton;
  private Icon upButton;
  private Button fireButton;
  private ArrayList<Integer> skills = new ArrayList<Integer>();
  private boolean skillsReady = false;
  /**
   * Skill id whose use is pending, or -1 when none; the matching toolbox button gets a distinct
   * texture.
   */
  private int activeSkill = -1;
  private String userLogin;
  /**
   * Used to re-sort the units layer after every entity creation and move, so draw order follows
   * sprite Y.
   */
  private Comparator<Playable> comparator = new Comparator<Playable>() {
    @Override
    public int compare(Playable o1, Playable o2) {
      // Orders units by descending sprite Y.
      return o2.getSpriteModel().getPosition().getY() - o1.getSpriteModel().getPosition().getY();
    }
  };
  /**
   * Holds the user-only-layer flag between preUpdate and postUpdate.
   */
  private boolean onlyUserLayer;
  /**
   * Label of the player chosen for trade; while set, the next PacketBackpackItems opens a trade
   * window instead of the backpack.
   */
  private String waitingForTrade = null;
  private Icon characterItems;
  private ClanClientInfo clanInfo;
  private ClientCraftWindow craftWindow;
  private int buildEntityId;
  /**
   * Build position in tile units after adjustBuildPos, sent with the entity id in both the check
   * and the build request.
   */
  private V2d buildPos;
  /**
   * Non-null while a placement preview is on screen; a second validity reply is ignored until it
   * is removed.
   */
  private Icon buildField;
  private int currentMana;
  private int maxMana;
  private int level;
  private BuildingStorage buildingStorage;
  private ArrayList<Integer> availableSkinIds;
  private String userPass;
  private boolean contextMenuShown;
  private Tutorial tutorial;
  /**
   * Last size from a minimap-only resize, applied again to the minimap and background after each
   * map load.
   */
  private V2d mapScreenSize;
  /**
   * Tile grid of clan walls, sized in loadMap from the map dimensions, so each wall can pick its
   * look from its neighbors.
   */
  private EntityView[][] walls;
  private Button endGameButton;
  /**
   * Wait indicator over the defeat screen, removed once the full-screen advert reports it has
   * loaded.
   */
  private Playable waitIcon;
  private Conversation conversation;

  /**
   * Set by event type 20; until it is true the defeat button does not end the game.
   */
  private boolean fullScreenAdLoaded;

  /**
   * Builds the fixed UI, loads entity prototypes, wires the button listeners and schedules the
   * start and packet events; no network connection is made here.
   */
  public Scenario(GameContext ctx, String user, String pass, ServerAddress serverInitialAddress) {
    super(ctx);
    // The game type is a static setting read from the "game_type" value; any value other than
    // exactly "OMEGA", including an empty one, selects MMO.
    if (ctx.getFilesManager().readSetting("game_type", "").equals("OMEGA")) {
      LogicGS.gameType = GAME.OMEGA;
    } else {
      LogicGS.gameType = GAME.MMO;
    }
    // Runs only after LogicGS.gameType has been assigned above.
    RpgFactors.init();
    clanInfo = new ClanClientInfo(user);
    this.userLogin = user;
    this.userPass = pass;
    this.serverInitialAddress = serverInitialAddress;
    setAdvertVisible(true);
    ctx.getGameListener().hideFullScreenAdvert();
    ctx.getGameListener().putCustomDataForBugReport("login", user);
    layerManager = new LayerManager(ctx);
    // Registered as a child playable of this scenario so all layers are updated through it.
    playables.add(layerManager);
    animationsManager = new AnimationsManager(ctx);
    backpackButton = new Button(ctx, new TextureInfo(SpecificPack.MAIN_BUTTONS, 0));
    questButton = new Button(ctx, new TextureInfo(SpecificPack.MAIN_BUTTONS, 2));
    friendsButton = new Button(ctx, new TextureInfo(SpecificPack.MAIN_BUTTONS, 3));
    chatButton = new Button(ctx, new TextureInfo(SpecificPack.MAIN_BUTTONS, 1));
    notifyButton = new CountButton(ctx, new TextureInfo(SpecificPack.MAIN_BUTTONS, 4), V2d.V0);
    // A count of zero makes setCount drop the number, so the button starts without a badge.
    notifyButton.setCount(0);
    zoomIn = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 8));
    zoomOut = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 9));
    String lang = ctx.getFilesManager().readSetting("language", "");
    itemManager = new ItemManager(ctx.getFilesManager(), lang);
    miniMap = new MiniMap(ctx);
    backpack = new ClientBackpack(ctx, itemManager, this, this);
    gravepack = new ClientGravepack(ctx, itemManager, backpack);
    // The chat manager gets the gravepack, so it must be created after gravepack.
    chatManager = new ChatManager(ctx, gravepack);
    entityById = new HashMap<Integer, EntityView>();
    BufferedReader br = null;
    try {
      // Each line of entities.list reads "id className [spec [size]]", with '+' standing for
      // spaces in spec; for example "12 some.pkg.Tree big+oak" gives id 12 and spec "big oak".
      br = new BufferedReader(
          new InputStreamReader(ctx.getFilesManager().openAssetsInputStream("entities.list")));
      String strLine;
      while ((strLine = br.readLine()) != null) {
        String[] line = strLine.split(" ");
        EntityView entity = null;
        // The prototype is built by reflection, so each listed class needs a public constructor
        // that takes a GameContext; a line with only one token throws here too and falls through
        // to the placeholder.
        try {
          entity = (EntityView) Class
              .forName(line[1])
              .getConstructor(new Class[] {GameContext.class})
              .newInstance(new Object[] {ctx});
        } catch (Exception e) {
          e.printStackTrace();
        }
        // A class that cannot be created is replaced by a NotImplementedEntityView, and its spec
        // and size are skipped, but its id is still registered so packets for it keep working.
        if (entity == null) {
          entity = new NotImplementedEntityView(ctx);
        } else if (line.length >= 3) {
          String spec = line[2].replace("+", " ");
          entity.setSpec(spec);
          if (line.length >= 4) {
            V2d size = V2d.fromString(line[3]);
            entity.setSize(size);
          }
        }
        // A non-numeric id throws into the outer catch, which ends the loop; entries read before
        // that line stay loaded.
        int id = Integer.parseInt(line[0]);
        entity.setId(id);
        entityById.put(id, entity);
      }
    } catch (Exception ex) {
      L.error(this, "Error loading entities", ex);
      ex.printStackTrace();
    } finally {
      IOUtil.closeQuietly(br);
    }
    // The quest and notify buttons are left out here: addQuestLog and the message-count packet add
    // them only when there is something to show.
    layerManager.getUserLayer().addPlayable(miniMap);
    layerManager.getUserLayer().addPlayable(friendsButton);
    layerManager.getUserLayer().addPlayable(backpackButton);
    layerManager.getUserLayer().addPlayable(zoomIn);
    layerManager.getUserLayer().addPlayable(zoomOut);
    // The arrow icons are always created so onScreenResize can size and place them, but they join
    // the layer only when the joystick is enabled.
    rightButton = new Icon(ctx, new TextureInfo(SpecificPack.JOYSTICK, 0), V2d.V0, false);
    leftButton = new Icon(ctx, new TextureInfo(SpecificPack.JOYSTICK, 1), V2d.V0, false);
    downButton = new Icon(ctx, new TextureInfo(SpecificPack.JOYSTICK, 2), V2d.V0, false);
    upButton = new Icon(ctx, new TextureInfo(SpecificPack.JOYSTICK, 3), V2d.V0, false);
    fireButton = new Button(ctx, new TextureInfo(SpecificPack.JOYSTICK_FIRE, 0), V2d.V0, false);
    fireButton.setClickSound(null);
    if (ctx.getGameListener().isJoystickEnabled()) {
      layerManager.getUserLayer().addPlayable(upButton);
      layerManager.getUserLayer().addPlayable(downButton);
      layerManager.getUserLayer().addPlayable(rightButton);
      layerManager.getUserLayer().addPlayable(leftButton);
    }
    // The fire button is always shown, and onChangeWeapon puts the current weapon icon inside it.
    layerManager.getUserLayer().addPlayable(fireButton);
    layerManager.getUserLayer().addPlayable(chatButton);
    // Only the exact string "true" turns the FPS counter on.
    showFps = ctx.getFilesManager().readSetting("show_fps", "false").equals("true");
    if (showFps) {
      fps = new FPS(ctx, new V2d());
      layerManager.getUserLayer().addPlayable(fps);
    }
    // Every button listener follows the same pattern: it acts and returns true only when no window
    // is open and no conversation is running, and returns false otherwise so the click is not
    // consumed.
    backpackButton.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        boolean result = false;
        if (!layerManager.isShowOnlyUserLayer() && !isTalking()) {
          if (client != null) {
            // Only the request goes out here; the backpack opens later, when PacketBackpackItems
            // arrives.
            client.sendTCP(new PacketOpenBackpack());
          }
          result = true;
        }
        return result;
      }
    });
    friendsButton.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        boolean isOpened = false;
        if (!layerManager.isShowOnlyUserLayer() && !isTalking()) {
          // A fresh FriendsWindow is built on each click; clan packets and resizes replace it
          // again while it is open.
          friendsWindow =
              new FriendsWindow(ctx, client, screenSize, Scenario.this, Scenario.this, entityById);
          isOpened = true;
        }
        return isOpened;
      }
    });
    miniMap.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        boolean isShown = false;
        // mapName must be known because showWorldMap parses it to place the current-map border.
        if (!layerManager.isShowOnlyUserLayer() && !isTalking() && mapName != null) {
          showWorldMap();
          isShown = true;
        }
        return isShown;
      }
    });
    questButton.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        boolean start = false;
        // questLogOpened keeps the log from opening twice and tells onConversationEnd not to send
        // any server reply when the log closes.
        if (!layerManager.isShowOnlyUserLayer() && !isTalking() && !questLogOpened) {
          ArrayList<Sentence> sentences = new ArrayList<>();
          // HashMap iteration order is unspecified, so entries appear in hash order rather than in
          // the order they were added.
          for (String log : questLog.values()) {
            sentences.add(new Sentence(false, log));
          }
          questLogOpened = true;
          showConversation(ctx, sentences, Scenario.this);
          if (conversation != null) {
            // With a single entry the OK button is taken off the layer and the conversation laid
            // out again; with several it keeps the button and gets another texture.
            if (sentences.size() == 1) {
              ctx.getLayerManager().getUserLayer().remove(conversation.getButtonOk());
              conversation.screenResized(screenSize);
            } else {
              conversation.getButtonOk().setTextureInfo(new TextureInfo(RpgPack.UI_CONTROLLS, 2));
            }
          }
          start = true;
        }
        return start;
      }
    });
    zoomIn.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        boolean set = false;
        if (!layerManager.isShowOnlyUserLayer() && !isTalking()) {
          // Zoom-in has no limit here; the game listener receives -50 on each press.
          ctx.getGameListener().zoom(-50);
          set = true;
        }
        return set;
      }
    });
    zoomOut.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        boolean set = false;
        if (!layerManager.isShowOnlyUserLayer() && !isTalking()) {
          if (tiledBackground != null) {
            V2d vs = tiledBackground.getScreenSize();
            // Zooming out is allowed only while the longer side of the visible map is at most
            // 1920; for example 1800x1000 zooms out and 2000x1000 does not, and a square size
            // matches neither branch.
            if ((vs.getX() > vs.getY() && tiledBackground.getScreenSize().getX() <= 1920) ||
                (vs.getX() < vs.getY() && tiledBackground.getScreenSize().getY() <= 1920)) {
              ctx.getGameListener().zoom(50);
            }
          }
          // The click counts as handled even when the size limit blocked the zoom.
          set = true;
        }
        return set;
      }
    });
    fireButton.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        boolean start = false;
        if (!layerManager.isShowOnlyUserLayer() && !isTalking()) {
          attack();
          start = true;
        }
        return start;
      }
    });
    chatButton.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        boolean done = false;
        if (!layerManager.isShowOnlyUserLayer() && !isTalking()) {
          ctx.getGameListener().showTextInput(TextInputType.TEXT, new TextInputListener() {
            @Override
            public void onTextEntered(String text) {
              // Empty text is dropped, and nothing is sent before the game-server client exists.
              if (client != null && text.length() > 0) {
                client.sendTCP(new PacketChatMsg(text));
              }
            }
          }, "");
          done = true;
        }
        return done;
      }
    });
    notifyButton.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        boolean clicked = false;
        if (!layerManager.isShowOnlyUserLayer() && !isTalking()) {
          // The button hides itself at once and asks the server for messages; a later count packet
          // shows it again when the count is above zero.
          ctx.getLayerManager().getUserLayer().remove(notifyButton);
          client.sendTCP(new PacketMessageNotification());
          clicked = true;
        }
        return clicked;
      }
    });
    // The start event runs right away and begins the login chain; the packet event, due after 80,
    // starts the drain loop that onEvent reschedules every 60.
    ctx.getTaskExecutor().addTask(this, Event.startEvent, 0);
    ctx.getTaskExecutor().addTask(this, GameEvent.packetEvent, 80);
  }

  /**
   * Opens the world map overlay as a window, and asks the server for friends through a chat
   * command; PacketShowOnTheMap replies add labels only while this map is open.
   */
  protected void showWorldMap() {
    onWindowOpened();
    if (client != null) {
      client.sendTCP(new PacketChatMsg("/friends"));
    }
    V2d center = V2d.div(screenSize, 2);
    int height = screenSize.getY();
    int width = screenSize.getX();
    // mapSize is the smaller screen side, for example 720 on a 1280x720 screen, which gives cells
    // of (int)(720/7.0) = 102 pixels.
    if (width < height) {
      mapSize = width;
    } else {
      mapSize = height;
    }
    worldMap = new Button(ctx, new TextureInfo(SpecificPack.WORLDMAP, 0), center, false);
    // The shade is the screen size plus 4 so it covers the screen edges.
    shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4), false);
    layerManager.getUserLayer().addPlayable(shadow);
    layerManager.getUserLayer().addPlayable(worldMap);
    worldMap.getSpriteModel().setRequestedSize(new V2d(mapSize, mapSize));
    V2d pos = getMapPosition(mapName);
    // Maps whose first coordinate is 100 or more return null from getMapPosition and get no
    // border.
    if (pos != null) {
      Icon border = new Icon(ctx, new TextureInfo(SpecificPack.MAP_BORDER, 1), V2d.V0, false);
      border.getSpriteModel().setRequestedSize(new V2d((int) (mapSize / 7.0)));
      border.setPosition(pos);
      worldMap.add(border);
    }
    // Clicking anywhere on the world map closes it.
    worldMap.setOnClickListener(new OnClickListener() {
      @Override
      public boolean onClick() {
        hideWorldMap();
        return true;
      }
    });
  }

  /**
   * Map names have the form "x.y"; with mapSize 700 and cell 100, "3.2" gives (-100 + 300, 0 +
   * 200) = (200, 200), while a first part of 100 or more returns null; a name without a dot or
   * with non-numeric parts throws.
   */
  private V2d getMapPosition(String mapName) {
    String[] parts = mapName.split("\\.");
    V2d pos = new V2d(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
    V2d position;
    if (pos.getX() >= 100) {
      position = null;
    } else {
      // The cell size uses mapSize from the last showWorldMap, so callers that only need the null
      // check, such as loadMap, are not affected by its value.
      position = new V2d((int) (-mapSize / 7.0), 0);
      position.add(pos.getX() * (int) (mapSize / 7.0), pos.getY() * (int) (mapSize / 7.0));
    }
    return position;
  }

  /**
   * First login step: sends the protocol version and login to the initial server, whose reply
   * supplies the game-server address and map, or ends the game with a stored error message.
   */
  private void connectToInitialServer() {
    L.d(this, "connectToInitialServer");
    // KryoNet client with a 32768-byte write buffer and an 8192-byte object buffer; the game
    // client uses the same sizes.
    clientInitial = new Client(32768, 8192);
    // Packet classes must be registered before connecting so both sides serialize them the same
    // way.
    InitialNetwork.register(clientInitial);
    clientInitial.addListener(new Listener() {
      @Override
      public void received(Connection connection, Object object) {
        if (object instanceof InitialNetwork.PacketInitialLogged) {
          L.d(this, "InitialNetwork.InitialPacketLogged");
          InitialNetwork.PacketInitialLogged packet = (InitialNetwork.PacketInitialLogged) (object);
          serverAddress = packet.serverAddress;
          mapName = packet.mapName;
          // The initial connection is closed as soon as the reply arrives; from then on all
          // traffic goes through the game-server client.
          clientInitial.close();
          TaskExecutor taskExecutor = ctx.getTaskExecutor();
          if (taskExecutor != null) {
            taskExecutor.addTask(Scenario.this, GameEvent.connectEvent, 0);
          }
          FilesManager fm = ctx.getFilesManager();
          if (fm != null) {
            // FB_SHARED and player_recommendation are cleared after a successful login so they are
            // sent only once.
            fm.saveSetting("FB_SHARED", "");
            fm.saveSetting("player_recommendation", "");
          }
        } else if (object instanceof InitialNetwork.PacketLoginError) {
          L.d(this, "LOGIN ERROR!");
          // Login errors store a localized message in "error_message" before ending the game.
          ctx.getFilesManager().saveSetting("error_message", ctx.getNotificationsManager().getString("no_such_user"));
          clientInitial.close();
          ctx.getGameListener().onEndGame();
        } else if (object instanceof InitialNetwork.PacketClientTooOld) {
          ctx.getFilesManager().saveSetting("error_message", ctx.getNotificationsManager().getString("upgrade_game"));
          clientInitial.close();
          ctx.getGameListener().onEndGame();
        }
      }
    });
    // start launches the update thread that delivers the received callbacks used above.
    clientInitial.start();
    try {
      // Blocks for up to 10000 ms; a failed connect lands in the IOException branch.
      clientInitial.connect(10000, serverInitialAddress.address, serverInitialAddress.port);
      clientInitial.sendTCP(new PacketProtocolVersion(67));
      // Builds space-separated login options; language "en", FB_SHARED "yes" and recommendation
      // "abc" give "lang_en fb_shared recommendation=abc".
      String loginParam = "lang_" + ctx.getFilesManager().readSetting("language", "");
      if (ctx.getFilesManager().readSetting("FB_SHARED", "").equals("yes")) {
        loginParam += " fb_shared";
      }
      String playerRecommendation = ctx.getFilesManager().readSetting("player_recommendation", "");
      if (!playerRecommendation.equals("")) {
        loginParam += " recommendation=" + playerRecommendation;
      }
      clientInitial.sendTCP(new PacketInitialLoginV2(userLogin, loginParam));
    } catch (IOException e) {
      ctx.getFilesManager().saveSetting("error_message", ctx.getNotificationsManager().getString("server_connection_problem"));
      e.printStackTrace();
      ctx.getGameListener().onEndGame();
    }
  }

  /**
   * Opens a new game-server connection for the current serverAddress, used for the first login and
   * for every map change; nothing happens if the context is missing its layer manager, task
   * executor or game listener.
   */
  private void connectToServer() {
    L.d(this, "connectToServer");
    LayerManager layerManager = ctx.getLayerManager();
    TaskExecutor taskExecutor = ctx.getTaskExecutor();
    GameListener gameListener = ctx.getGameListener();
    if (layerManager != null && taskExecutor != null && gameListener != null) {
      contextMenuShown = false;
      // Units from the previous map are cleared and hero is reset, so the first HERO entity of the
      // new map becomes the hero.
      layerManager.getUnitsLayer().clear();
      hero = null;
      client = new Client(32768, 8192);
      // The backpack and gravepack send their own packets, so they get the new client before it
      // connects.
      gravepack.setClient(client);
      backpack.setClient(client);
      MMONetwork.register(client);
      client.addListener(new Listener() {
        @Override
        public void received(Connection connection, Object object) {
          // Packets are only queued here; processPacket runs on the game thread when the packet
          // event fires.
          packets.add(object);
        }

        @Override
        public void disconnected(Connection connection) {
          // A disconnect counts as lost connection only while logged; PacketChangeMap clears
          // logged before stopping the client, so a planned reconnect shows no overlay.
          if (logged) {
            TaskExecutor taskExecutor = ctx.getTaskExecutor();
            if (taskExecutor != null) {
              taskExecutor.addTask(Scenario.this, GameEvent.disconnectedEvent, 0);
            } else {
              GameListener gameListener = ctx.getGameListener();
              if (gameListener != null) {
                gameListener.onEndGame();
              }
            }
          }
        }

        @Override
        public void connected(Connection connection) {
          // Sends a round-trip-time ping once the connection is up.
          client.updateReturnTripTime();
        }
      });
      client.start();
      try {
        L.d(this, "connecting to port:" + serverAddress.port);
        client.connect(10000, serverAddress.address, serverAddress.port);
      } catch (IOException e) {
        ctx.getFilesManager().saveSetting("error_message", ctx.getNotificationsManager().getString("server_connection_problem"));
        e.printStackTrace();
        ctx.getGameListener().onEndGame();
        // Returning here skips the crow schedule and the login packets for a connection that never
        // opened.
        return;
      }
      // The first crow is scheduled after RandomGenerator.nextInt(240) * 1000, a random multiple
      // of 1000, and crowFly reschedules itself after each run.
      ctx.getTaskExecutor().addTask(Scenario.this, GameEvent.crowFlyEvent, RandomGenerator.nextInt(240) * 1000);
      L.d(this, "LOGIN!!!");
      // The protocol version goes first, then the credentials, in the same order used with the
      // initial server.
      client.sendTCP(new PacketProtocolVersion(67));
      client.sendTCP(new PacketLoginPacket(userLogin, userPass));
    }
  }

  /**
   * Applies one server packet, picking the branch by its runtime class; it runs only on the game
   * thread from the packet-event drain, and packets of any other class are ignored.
   */
  protected void processPacket(Object object) {
    if (object instanceof PacketCreateEntityV3) {
      final PacketCreateEntityV3 createEntity = (PacketCreateEntityV3) object;
      V2d pos = createEntity.position;
      // Each server entity gets its own clone of the prototype registered under its entity id.
      EntityView entity = entityById.get(createEntity.entityId).clone();
      entity.setUniqueId(createEntity.uniqueId);
      entity.setEntityViewListener(this);
      entity.setId(createEntity.entityId);
      entity.init(pos);
      entity.changeLife(createEntity.life);
      EntityClass type = EntityClass.getType(createEntity.type);
      entity.setType(type);
      // The speed field carries two meanings: zero or more is a speed, and a negative value is a
      // range, so -5 sets range 5.
      int parameter = createEntity.speed;
      if (parameter >= 0) {
        entity.setSpeed(parameter);
      } else {
        entity.setRange(-parameter);
      }
      entities.put(createEntity.uniqueId, entity);
      ctx.getLayerManager().getUnitsLayer().addPlayable(entity);
      // Walls are stored in the tile grid at their position before neighbors are refreshed, so
      // each wall sees the new one.
      if (entity instanceof ClanWall) {
        walls[pos.getX()][pos.getY()] = entity;
        updateNearWalls((ClanWall) entity);
      }
      // Only the first HERO becomes the hero; the background follows it, and the advert is hidden
      // when it starts near the bottom.
      if (hero == null && type == EntityClass.HERO) {
        hero = entity;
        tiledBackground.setMovablePlayable(entity);
        if (isHeroOnBottom()) {
          setAdvertVisible(false);
        }
      }
      if (createEntity.label != null) {
        entity.setUId(createEntity.label);
      }
      // Picks the minimap color code from the entity type, with 4 as the default; hero and hero
      // followers also have their label hidden.
      int color = 4;
      if (type == EntityClass.HERO || type == EntityClass.HERO_FOLLOWER) {
        entity.hideLabel();
        color = 0;
      } else {
        // Friends are matched by label against the list from PacketFriends, whose names have the
        // magic character stripped.
        if (type == EntityClass.PLAYER && friends.contains(createEntity.label)) {
          color = 7;
        } else if (type == EntityClass.NPC || type == EntityClass.BUILDING || type == EntityClass.ALLIED_CLAN_BUILDING) {
          if (entity.showOnMiniMap()) {
            color = 1;
          } else {
            color = 5;
          }
        } else if (type == EntityClass.HERO_FOLLOWER || type == EntityClass.PLAYER_FOLLOWER) {
          color = 3;
        } else if (type == EntityClass.PLAYER) {
          color = 6;
        } else if (type == EntityClass.WALKING_UNIT || type == EntityClass.CHEST) {
          color = 5;
        } else if (type == EntityClass.CLAN_BUILDING || type == EntityClass.CLAN_BUILDING_NOT_FINISHED) {
          color = 2;
        } else if (type == EntityClass.ENEMY_CLAN_BUILDING || type == EntityClass.ENEMY_CLAN_BUILDING_NOT_FINISHED) {
          color = 8;
        } else if (type == EntityClass.PLAYER_FOLLOWER) {
          color = 9;
        }
      }
      // Walls and entities given color 5 are left off the minimap, so chests, walking units and
      // NPCs or buildings whose showOnMiniMap is false stay hidden.
      if (!(entity instanceof ClanWall) && color != 5) {
        miniMap.onEntityCreated(entity, color);
      }
      if (createEntity.entityId == 200 && tutorial != null) {
        tutorial.npcShow();
      }
      // New entities are sorted into draw order at once rather than on the next move.
      Collections.sort(layerManager.getUnitsLayer().getContainedPlayables(), comparator);
    } else if (object instanceof PacketMoveEntityV2) {
      PacketMoveEntityV2 moveEntity = (PacketMoveEntityV2) object;
      EntityView entity = entities.get(moveEntity.uniqueId);
      if (entity != null) {
        moveEntity(entity, moveEntity.position);
      }
    } else if (object instanceof PacketStopEntityV2) {
      PacketStopEntityV2 packet = (PacketStopEntityV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.stop();
      }
    } else if (object instanceof PacketAttackEntityV2) {
      PacketAttackEntityV2 packet = (PacketAttackEntityV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.attack(packet.direction);
      }
    } else if (object instanceof PacketDeathEntityV2) {
      PacketDeathEntityV2 packetActionEntity = (PacketDeathEntityV2) object;
      EntityView entity = entities.get(packetActionEntity.uniqueId);
      // Deaths are handled only once the hero is known; the death sound plays only within 800 of
      // the hero, as isNearHero checks.
      if (entity != null && hero != null) {
        boolean deathSound = false;
        if (isNearHero(entity.getPosition())) {
          deathSound = true;
        }
        entity.death(deathSound);
        miniMap.onEntityRemoved(entity);
        if (entity == hero) {
          L.d(this, "hero death, close");
          // The client is stopped before showEndGame sets finished, and the disconnect event it
          // triggers runs later on the game thread, so the disconnected overlay does not cover the
          // defeat screen.
          client.stop();
          showEndGame();
        }
      }
    } else if (object instanceof PacketRemoveEntityV2) {
      PacketRemoveEntityV2 packet = (PacketRemoveEntityV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.remove();
        miniMap.onEntityRemoved(entity);
        entities.remove(packet.uniqueId);
        if (entity instanceof ClanWall) {
          // A wall's grid cell is cleared before the neighbors are refreshed, so they drop their
          // link to it.
          walls[entity.getMapPosition().getX()][entity.getMapPosition().getY()] = null;
          updateNearWalls((ClanWall) entity);
        }
      }
    } else if (object instanceof PacketChangeLifeV2) {
      PacketChangeLifeV2 packetActionEntity = (PacketChangeLifeV2) object;
      EntityView entity = entities.get(packetActionEntity.uniqueId);
      if (entity != null) {
        entity.changeLife(packetActionEntity.life);
      }
    } else if (object instanceof PacketDropItems) {
      PacketDropItems packet = (PacketDropItems) object;
      // Dropped items go into the gravepack, the same place chest contents go.
      for (int i = 0; i < packet.items.size(); i++) {
        gravepack.addItem(packet.items.get(i));
      }
      if (tutorial != null) {
        tutorial.droppedItem();
      }
    } else if (object instanceof PacketBackpackItems) {
      PacketBackpackItems packet = (PacketBackpackItems) object;
      // A pending trade takes this backpack content for the trade window and clears the pending
      // label, so the backpack does not open.
      if (waitingForTrade != null) {
        tradeWindow = new TradeWindow(ctx, waitingForTrade, client, itemManager, packet.gold, packet.items, this, backpack);
        waitingForTrade = null;
      } else {
        // An open backpack only has its stats refreshed; a closed one opens only when no other
        // window is up.
        if (backpack.isVisible()) {
          backpack.update(packet.life, packet.maxLife, packet.gold, packet.xp, packet.xpLevel);
        } else {
          if (!isOpenedWindow()) {
            level = packet.level;
            backpack.show(screenSize, tutorial, gravepack,
                packet.items, packet.unitItems, packet.gold, packet.weaponType, packet.level,
                packet.life, packet.maxLife, packet.xp, packet.xpLevel,
                packet.dexterity, packet.damage, packet.armor, packet.mana, packet.levelPoints,
                hero.isWoman(), userLogin);
          }
        }
      }
    } else if (object instanceof PacketEnterShop) {
      PacketEnterShop packet = (PacketEnterShop) object;
      // A shop packet that arrives while another window is open is dropped.
      if (!isOpenedWindow()) {
        backpack.setFreeSpace(packet.backpackSpace);
        openedShop =
          new ClientShop(ctx, hero.getWeaponType(), this, client, itemManager, packet.gold,
            packet.backpackItems,
            packet.shopItems, packet.sellRatio, packet.buyRatio, backpack);
      }
    } else if (object instanceof PacketChestEnterV2) {
      PacketChestEnterV2 packet = (PacketChestEnterV2) object;
      // The unique id is taken to belong to a Chest and is cast without a check.
      Chest chest = (Chest) entities.get(packet.uniqueId);
      chest.setOpened(true);
      for (int i = 0; i < packet.items.size(); i++) {
        gravepack.addItem(packet.items.get(i));
      }
    } else if (object instanceof PacketQuestReadyV2) {
      PacketQuestReadyV2 packet = (PacketQuestReadyV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.setQuestReady(packet.ready);
      }
    } else if (object instanceof PacketQuestLevelV2) {
      PacketQuestLevelV2 packet = (PacketQuestLevelV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.setQuestLevel();
      }
    } else if (object instanceof PacketConversation) {
      // Conversations are ignored while a window covers the game.
      if (!ctx.getLayerManager().isShowOnlyUserLayer()) {
        PacketConversation packet = (PacketConversation) object;
        showConversation(ctx, packet.sentences, this);
      }
    } else if (object instanceof PacketLogged) {
      L.d(this, "PacketLogged");
      PacketLogged packet = (PacketLogged) object;
      // PacketLogged is the point where the map loads and logged becomes true.
      loadMap(packet.mapName);
    } else if (object instanceof PacketChangeMap) {
      PacketChangeMap packet = (PacketChangeMap) object;
      serverAddress = packet.serverAddress;
      mapName = packet.mapName;
      // logged is cleared before stopping the client so the disconnect callback does not queue the
      // disconnected overlay.
      logged = false;
      client.stop();
      // Toolbox items and gravepack contents belong to the old map's session and are cleared
      // before reconnecting.
      toolboxItems.clear();
      gravepack.clear();
      connectToServer();
    } else if (object instanceof PacketChatMsg) {
      PacketChatMsg packet = (PacketChatMsg) object;
      // Plain chat messages pass color -1; colored ones pass the packet's color.
      chatManager.addMessage(packet.id, packet.msg, -1);
    } else if (object instanceof PacketChatMsgColored) {
      PacketChatMsgColored packet = (PacketChatMsgColored) object;
      chatManager.addMessage(packet.id, packet.msg, packet.color);
    } else if (object instanceof PacketEntitySetTargetV3) {
      PacketEntitySetTargetV3 packet = (PacketEntitySetTargetV3) object;
      EntityView entity = entities.get(packet.uniqueId);
      EntityView target = entities.get(packet.targetUniqueId);
      if (entity != null && target != null) {
        entity.setTarget(target, MissileType.getMissile(packet.missileType));
      }
    } else if (object instanceof PacketHeroNextLevel) {
      PacketHeroNextLevel packet = (PacketHeroNextLevel) object;
      hero.changeLife(7);
      // The level kept here feeds getLevel, which the craft window reads when it is created.
      level = packet.level;
      ctx.getNotificationsManager().showNotification("LEVEL_UPGRADED", 0);
    } else if (object instanceof PacketPlayerSellItem) {
      PacketPlayerSellItem packet = (PacketPlayerSellItem) object;
      // Only one sell window at a time; onWindowClosed and closeForeground reset itemsForSold.
      if (!isOpenedWindow() && itemsForSold == null) {
        itemsForSold =
            new ItemsForSold(ctx, itemManager, this, backpack, packet, client, screenSize);
      }
    } else if (object instanceof PacketPlayerSoldItem) {
      PacketPlayerSoldItem packet = (PacketPlayerSoldItem) object;
      // An open backpack removes the sold item itself; when closed, only the free-space count goes
      // up.
      if (backpack.isVisible()) {
        backpack.soldItem(packet.itemId, packet.itemPrice);
      } else {
        backpack.increaseFreeSpace();
      }
      if (tradeWindow != null) {
        tradeWindow.soldItem(packet.itemId, packet.itemPrice);
      }
    } else if (object instanceof PacketNotification) {
      PacketNotification packet = (PacketNotification) object;
      ctx.getNotificationsManager().showNotification(packet.notification, 1);
    } else if (object instanceof Ping) {
      Ping ping = (Ping) object;
      boolean isReply = ping.isReply;
    } else if (object instanceof PacketCastedSpellV2) {
      PacketCastedSpellV2 packet = (PacketCastedSpellV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.castSpell(packet.spellAnimationId, packet.spellTime);
      }
    } else if (object instanceof PacketChangedMana) {
      PacketChangedMana packet = (PacketChangedMana) object;
      currentMana = packet.mana;
      // The toolbox is rebuilt because a spell's ready marker depends on currentMana.
      refreshToolbox();
      if (hero != null) {
        hero.setMana(currentMana, maxMana);
      }
    } else if (object instanceof PacketChangedMaxMana) {
      PacketChangedMaxMana packet = (PacketChangedMaxMana) object;
      maxMana = packet.maxMana;
      if (hero != null) {
        hero.setMana(currentMana, maxMana);
      }
    } else if (object instanceof PacketAddQuestLog) {
      PacketAddQuestLog packet = (PacketAddQuestLog) object;
      addQuestLog(packet.id, packet.log);
    } else if (object instanceof PacketRemoveQuestLog) {
      PacketRemoveQuestLog packet = (PacketRemoveQuestLog) object;
      removeQuestLog(packet.id);
    } else if (object instanceof PacketAddToolboxItem) {
      PacketAddToolboxItem packet = (PacketAddToolboxItem) object;
      // Repeats are allowed; refreshToolbox shows them as a count on one button.
      toolboxItems.add(packet.itemId);
      refreshToolbox();
    } else if (object instanceof PacketRemoveToolboxItem) {
      PacketRemoveToolboxItem packet = (PacketRemoveToolboxItem) object;
      // Boxing the id makes this remove(Object), which drops one occurrence of that id, instead of
      // remove(int), which would remove by index.
      toolboxItems.remove(new Integer(packet.itemId));
      backpack.increaseFreeSpace();
      refreshToolbox();
    } else if (object instanceof PacketAuthorizationFailed) {
      L.d(this, "PacketAuthorizationFailed");
      // A rejected password stores the localized error and ends the game.
      ctx.getFilesManager().saveSetting("error_message", ctx.getNotificationsManager().getString("bad_password"));
      ctx.getGameListener().onEndGame();
    } else if (object instanceof PacketBackpackSize) {
      PacketBackpackSize packet = (PacketBackpackSize) object;
      backpack.setFreeSpace(packet.freeSpace);
    } else if (object instanceof PacketLabelColorV2) {
      PacketLabelColorV2 packet = (PacketLabelColorV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.setLabelColor(packet.color);
      }
    } else if (object instanceof PacketClanNameV2) {
      PacketClanNameV2 packet = (PacketClanNameV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.setClanName(packet.name);
      }
    } else if (object instanceof PacketShowOnTheMap) {
      PacketShowOnTheMap packet = (PacketShowOnTheMap) object;
      // Labels are added only while the world map is open; otherwise the packet is dropped.
      if (layerManager.getUserLayer().getContainedPlayables().contains(worldMap)) {
        V2d pos = getMapPosition(packet.mapName);
        if (pos != null) {
          // A label on an already used point is moved a quarter icon in Y so the two do not cover
          // each other.
          if (worldMapPoints.contains(pos)) {
            pos.add(new V2d(0, UIHelper.getIconSize().getX() / 4));
          }
          worldMapPoints.add(pos);
          // Type 0 and other types swap the text and background colors, so the two kinds of label
          // look different.
          boolean underground = packet.type != 0;
          TextInfo info = new TextInfo(packet.label, UIHelper.getIconSize().getX() / 4, underground ? -1 : -16777216);
          info.setBackgroundColor(underground ? -16777216 : -1);
          info.setAlign(TextAlign.CENTER);
          TextLabel textLabel = new TextLabel(ctx, info, pos);
          textLabel.getSpriteModel().setContainsRelativePositioning(true);
          worldMap.add(textLabel);
        }
      }
    } else if (object instanceof PacketFriends) {
      PacketFriends packet = (PacketFriends) object;
      friends.clear();
      for (int i = 0; i < packet.friends.size(); i++) {
        // Names are stored with SpecificGS.MAGIC_CHAR removed, the same form the entity-label
        // check in PacketCreateEntityV3 compares against.
        friends.add(packet.friends.get(i).replace(SpecificGS.MAGIC_CHAR, ""));
      }
    } else if (object instanceof PacketPlayerItems) {
      // Shows another player's equipped items over a shade as a window; isOtherPlayerWoman was
      // recorded by onEntityGetInfo before the request.
      if (!isOpenedWindow()) {
        onWindowOpened();
        PacketPlayerItems packet = (PacketPlayerItems) object;
        V2d center = V2d.div(screenSize, 2);
        shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4), false);
        ctx.getLayerManager().getUserLayer().addPlayable(shadow);
        int characterSlotSize;
        // A slot is 1/5 of the height in landscape and 1/6 in portrait; 1280x720 gives 144 and a
        // 432x576 figure, and 720x1280 gives 213 and 639x852.
        if (screenSize.getX() > screenSize.getY()) {
          characterSlotSize = screenSize.getY() / 5;
        } else {
          characterSlotSize = screenSize.getY() / 6;
        }
        V2d characterSize = new V2d(characterSlotSize * 3, characterSlotSize * 4);
        Icon background = new Icon(ctx, new TextureInfo(RpgPack.BACKPACK, 0), center, characterSize, false);
        background.getSpriteModel().setContainsRelativePositioning(false);
        shadow.add(background);
        characterItems = new Icon(ctx, new TextureInfo(isOtherPlayerWoman ? RpgPack.WOMAN_CHARACTER_ITEMS : RpgPack.MAN_CHARACTER_ITEMS, 0
        ), center, false);
        characterItems.getSpriteModel().setRequestedSize(characterSize);
        ctx.getLayerManager().getUserLayer().addPlayable(characterItems);
        for (int i = 0; i < packet.items.size(); i++) {
          Item item = itemManager.createItemById(packet.items.get(i));
          ItemView itemView = new ItemView(ctx, item, false);
          itemView.getSpriteModel().setContainsRelativePositioning(false);
          characterItems.add(itemView);
          // Items are placed in their body slots relative to the figure's position using the same
          // slot size.
          Backpack.setUnitItemPosition(itemView, characterItems.getSpriteModel().getPosition(), characterSlotSize);
        }
      }
    } else if (object instanceof PacketUnSelectPVPV2) {
      PacketUnSelectPVPV2 packet = (PacketUnSelectPVPV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.removeTargetIcon();
      }
    } else if (object instanceof PacketChangeEntitySpeedV2) {
      PacketChangeEntitySpeedV2 packet = (PacketChangeEntitySpeedV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.setSpeed(packet.speed);
      }
    } else if (object instanceof PacketCastingSpellV2) {
      PacketCastingSpellV2 packet = (PacketCastingSpellV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.castingSpell();
      }
    } else if (object instanceof PacketLevelChangeV2) {
      PacketLevelChangeV2 packet = (PacketLevelChangeV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      // The tutorial starts only for the hero at level 0 on map "0.0", within distance 10 of tile
      // (80, 80) and with life exactly 7; all conditions must hold.
      if (entity == hero && packet.level == 0 && mapName.equals("0.0") &&
          Calculator.calcDistance(entity.mapPosition, new V2d(80, 80)) < 10.0 &&
          entity.getLife() == 7) {
        tutorial = new Tutorial(ctx);
        tutorial.start();
      }
      if (entity != null) {
        entity.setLevel(packet.level);
      }
      if (entity == hero) {
        level = packet.level;
      }
    } else if (object instanceof PacketAvailableSkills) {
      // A new skill list resets readiness and any pending skill before the toolbox is rebuilt.
      skills = ((PacketAvailableSkills) object).availableSkills;
      skillsReady = false;
      activeSkill = -1;
      refreshToolbox();
    } else if (object instanceof PacketSkillsReady) {
      // A ready signal makes every skill button clickable again and clears the pending skill.
      activeSkill = -1;
      skillsReady = true;
      refreshToolbox();
    } else if (object instanceof PacketUseSkill) {
      activeSkill = -1;
      refreshToolbox();
    } else if (object instanceof PacketStartWorkingV2) {
      PacketStartWorkingV2 packet = (PacketStartWorkingV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.startWorking(WorkType.getWorkById(packet.workType), packet.direction);
      }
    } else if (object instanceof PacketCraftList) {
      PacketCraftList packet = (PacketCraftList) object;
      if (!isOpenedWindow()) {
        // The craft window is reused across packets until onWindowClosed or closeForeground clears
        // it.
        if (craftWindow == null) {
          craftWindow = new ClientCraftWindow(ctx, itemManager, this, hero.getWeaponType(), getLevel());
        }
        craftWindow.show(packet.craftedItems, packet.backpackItems, client, screenSize, 0);
      }
    } else if (object instanceof PacketClanBuildingItems) {
      PacketClanBuildingItems packet = (PacketClanBuildingItems) object;
      if (!isOpenedWindow() && buildingStorage == null) {
        buildingStorage =
            new BuildingStorage(ctx, itemManager, this, backpack, hero.getWeaponType(),
                packet.items,
                packet.backpackItems, client, packet.buildingMaxStorage);
      }
    } else if (object instanceof PacketValidBuildPosition) {
      // Validity replies are ignored while a preview is already shown.
      if (buildField == null) {
        PacketValidBuildPosition packet = (PacketValidBuildPosition) object;
        V2d spriteSize = V2d.V64;
        // A fresh instance of the prototype's class supplies the footprint in tiles, scaled by 32
        // to pixels; if that fails, V64 is used.
        try {
          spriteSize = V2d.mul(entityById.get(buildEntityId).getClass()
              .getConstructor(new Class[] {GameContext.class})
              .newInstance(new Object[] {ctx}).getSize(), 32);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // The preview is centered on the footprint; buildPos (10, 5) with a 64x64 sprite gives
        // (320, 160) + (32, 32) = (352, 192).
        V2d pos = V2d.mul(buildPos, 32);
        pos.add(V2d.div(spriteSize, 2));
        buildField = new Icon(ctx, new TextureInfo(SpecificPack.BUILD_FIELD, packet.valid ? 0 : 1),
            pos,
            spriteSize, true);
        // A valid spot gets OK 32 pixels to the left and Cancel 32 to the right; an invalid one
        // gets only Cancel, centered.
        if (packet.valid) {
          okButton = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 0), V2d.add(pos, new V2d(-32, 0)), true);
          ctx.getLayerManager().getUserLayer().addPlayable(okButton);
          okButton.setOnClickListener(new OnClickListener() {
            @Override
            public boolean onClick() {
              // The preview is removed before the build request is sent, so a new placement can
              // start at once.
              removeFieldUI();
              client.sendTCP(new PacketClanBuild(buildEntityId, buildPos));
              return true;
            }
          });
        }
        cancelButton = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 1),
            V2d.add(pos, packet.valid ? new V2d(32, 0) : V2d.V0), true);
        ctx.getLayerManager().getUserLayer().addPlayable(cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
          @Override
          public boolean onClick() {
            removeFieldUI();
            return true;
          }
        });
        ctx.getLayerManager().getUserLayer().addPlayable(buildField);
      }
    } else if (object instanceof PacketRefreshBackpackItems) {
      // Refreshes apply only to an open shop and are dropped otherwise.
      if (isOpenedWindow()) {
        if (openedShop != null) {
          PacketRefreshBackpackItems packet = (PacketRefreshBackpackItems) object;
          openedShop.refreshBackpack(packet.items, packet.gold);
        }
      }
    } else if (object instanceof PacketRefreshShopItems) {
      if (isOpenedWindow()) {
        if (openedShop != null) {
          PacketRefreshShopItems packet = (PacketRefreshShopItems) object;
          openedShop.refreshShop(packet.items);
        }
      }
    } else if (object instanceof PacketClanFullName) {
      PacketClanFullName packet = (PacketClanFullName) object;
      clanInfo.shortName = packet.clanName;
      clanInfo.fullName = packet.fullName;
      if (friendsWindow != null) {
        friendsWindow.updateClanName();
      }
    } else if (object instanceof PacketClanGold) {
      PacketClanGold packet = (PacketClanGold) object;
      clanInfo.gold = packet.gold;
      if (friendsWindow != null) {
        friendsWindow.setClanGold(packet.gold);
      }
    } else if (object instanceof PacketClanMembers) {
      PacketClanMembers packet = (PacketClanMembers) object;
      // Member names are stripped of the magic character in place, and ranks are rebuilt as a
      // parallel list by index.
      clanInfo.members = packet.members;
      clanInfo.ranks = new ArrayList<Integer>();
      if (packet.members != null) {
        for (int i = 0; i < packet.members.size(); i++) {
          clanInfo.members.set(i, packet.members.get(i).replace(SpecificGS.MAGIC_CHAR, ""));
          clanInfo.ranks.add(packet.ranks.get(i));
        }
      }
      // An open friends window is rebuilt so it shows the new member list.
      if (friendsWindow != null) {
        friendsWindow.close();
        friendsWindow = new FriendsWindow(ctx, client, screenSize, this, this, entityById);
      }
    } else if (object instanceof PacketCurrentWeapon) {
      PacketCurrentWeapon packet = (PacketCurrentWeapon) object;
      onChangeWeapon(packet.weaponId);
    } else if (object instanceof PacketAvailableSkins) {
      PacketAvailableSkins packet = (PacketAvailableSkins) object;
      availableSkinIds = packet.skinIds;
      // Before the first resize the picker cannot be laid out, so onScreenResize opens it later
      // because availableSkinIds is still set.
      if (!screenSize.equals(V2d.V0)) {
        changeSkin();
      }
    } else if (object instanceof PacketBackpackCapacity) {
      PacketBackpackCapacity packet = (PacketBackpackCapacity) object;
      backpack.setCapacity(packet.capacity);
      backpack.setFreeSpace(packet.freeSpace);
    } else if (object instanceof PacketUpdateEntityTypeV2) {
      PacketUpdateEntityTypeV2 packet = (PacketUpdateEntityTypeV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        EntityClass type = EntityClass.getType(packet.type);
        entity.setType(type);
      }
    } else if (object instanceof PacketBuildingInfoV2) {
      PacketBuildingInfoV2 buildingInfo = (PacketBuildingInfoV2) object;
      new BuildingInfoWindow(ctx, itemManager, buildingInfo, this);
    } else if (object instanceof PacketChangeTextureV2) {
      PacketChangeTextureV2 packet = (PacketChangeTextureV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.changeTexture();
      }
    } else if (object instanceof PacketSkillsLevels) {
      PacketSkillsLevels packet = (PacketSkillsLevels) object;
      if (friendsWindow != null) {
        friendsWindow.showSkills(packet.skills, packet.nextLevelXp);
      }
    } else if (object instanceof PacketSpecialCharactersEntityV2) {
      PacketSpecialCharactersEntityV2 packet = (PacketSpecialCharactersEntityV2) object;
      EntityView entity = entities.get(packet.uniqueId);
      if (entity != null) {
        entity.setSpecialCharacters(packet.specialCharacters);
      }
    } else if (object instanceof PacketPlayerStats) {
      PacketPlayerStats packet = (PacketPlayerStats) object;
      if (friendsWindow != null) {
        friendsWindow.showStats(packet.stats);
      }
    } else if (object instanceof PacketMessageNotification) {
      PacketMessageNotification packet = (PacketMessageNotification) object;
      notifyButton.setCount(packet.count);
      if (packet.count == 0) {
        layerManager.getUserLayer().remove(notifyButton);
      } else if (!isOpenedWindow() && !layerManager.getUserLayer().getContainedPlayables().contains(notifyButton)) {
        layerManager.getUserLayer().addPlayable(notifyButton);
      }
    } else if (object instanceof PacketUpdateTails) {
      PacketUpdateTails packet = (PacketUpdateTails) object;
      tiledBackground.updateBigTile(packet.bigTilePosition, packet.tiles);
    }
  }

  /**
   * Updates the minimap before starting the walk, shows or hides the advert for hero moves, and
   * keeps draw order sorted.
   */
  private void moveEntity(EntityView entity, V2d position) {
    miniMap.onEntityPositionChanged(entity);
    entity.walk(position);
    if (entity == hero) {
      setAdvertVisible(!isHeroOnBottom());
    }
    Collections.sort(layerManager.getUnitsLayer().getContainedPlayables(), comparator);
  }

  /**
   * Refreshes the given wall and the eight walls four tiles away in each direction; a neighbor
   * index off the grid throws and is skipped, so a wall at x = 0 just ignores the x - 4 cells.
   */
  private void updateNearWalls(ClanWall clanWall) {
    clanWall.updateView(walls);
    for (int x = -4; x <= 4; x += 4) {
      for (int y = -4; y <= 4; y += 4) {
        if (x != 0 || y != 0) {
          try {
            EntityView e = walls[clanWall.getMapPosition().getX() + x][clanWall.getMapPosition().getY() + y];
            if (e instanceof ClanWall) {
              ClanWall cw = (ClanWall) e;
              cw.updateView(walls);
            }
          } catch (Exception e) {
          }
        }
      }
    }
  }

  /**
   * Opens a skin picker window with five skins per row; choosing one sends the morph command, and
   * the picker closes only through that choice.
   */
  private void changeSkin() {
    onWindowOpened();
    V2d center = V2d.div(screenSize, 2);
    shadow = new Icon(ctx, new TextureInfo(RpgPack.BACKPACK, 0), center, V2d.add(screenSize, 4), false);
    ctx.getLayerManager().getUserLayer().addPlayable(shadow);
    int iconSize = UIHelper.getIconSize().getX();
    TextLabel caption = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString("choose_skin"), iconSize / 3, -1, null, TextAlign.CENTER),
        new V2d(screenSize.getX() / 2, screenSize.getY() - iconSize / 3));
    ctx.getLayerManager().getUserLayer().addPlayable(caption);
    final ArrayList<Playable> picker = new ArrayList<Playable>(Arrays.asList(shadow, caption));
    int row = 0;
    int col = 0;
    for (int i = 0; i < availableSkinIds.size(); i++) {
      int skinId = availableSkinIds.get(i);
      EntityView entity = entityById.get(skinId).clone();
      // After five skins a new row starts; rows move by one icon in the opposite Y direction from
      // the first row.
      if (col == 5) {
        row++;
        col = 0;
      }
      // With icon 100 and center (640, 360), column 0 row 0 sits at (440, 510), column 4 at (840,
      // 510), and the sixth skin at (440, 410).
      V2d pos = new V2d(center.getX() - iconSize * 2 + iconSize * col,
          (int) (center.getY() + iconSize * 1.5 - (iconSize * row)));
      Button skinButton = new Button(ctx, new TextureInfo(RpgPack.ITEM_FRAME, 0), pos, false);
      Icon skin = new Icon(ctx, entity.getTextureInfo(UnitStateDefinitions.STOP), V2d.V0, false);
      skinButton.setSize(UIHelper.getIconSize());
      skin.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
      skinButton.add(skin);
      ctx.getLayerManager().getUserLayer().addPlayable(skinButton);
      picker.add(skinButton);
      skinButton.setOnClickListener(new OnClickListener() {
        @Override
        public boolean onClick() {
          // Picking a skin sends the morph chat command with the skin id and closes the picker,
          // which a later screen resize does not show again.
          client.sendTCP(new PacketChatMsg("/morph " + String.valueOf(skinId)));
          for (Playable p : picker) {
            ctx.getLayerManager().getUserLayer().remove(p);
          }
          availableSkinIds = null;
          onWindowClosed();
          return true;
        }
      });
      col++;
    }
  }

  @Override
  public void onChangeWeapon(int weaponId) {
    fireButton.removeAllPlayables();
    if (weaponId != -1) {
      ItemView itemView = new ItemView(ctx, itemManager.createItemById(weaponId), false);
      itemView.resize(UIHelper.getScaledIconSize(1.3));
      fireButton.add(itemView);
    }
  }

  /**
   * Hiding always goes through, but showing happens only when the hero is not near the bottom of
   * the screen.
   */
  private void setAdvertVisible(boolean visible) {
    if (!visible || (!isHeroOnBottom())) {
      ctx.getGameListener().setAdvertVisible(visible);
    }
  }

  /**
   * The OK button may be left from an earlier valid check, so all three are removed; only
   * buildField is reset, which lets new validity replies through.
   */
  protected void removeFieldUI() {
    ctx.getLayerManager().getUserLayer().remove(buildField);
    ctx.getLayerManager().getUserLayer().remove(okButton);
    ctx.getLayerManager().getUserLayer().remove(cancelButton);
    buildField = null;
  }

  /**
   * Near the bottom means a hero sprite Y below 200, where the advert would cover the hero.
   */
  private boolean isHeroOnBottom() {
    return (hero != null && hero.getSpriteModel().getPosition().getY() < 200);
  }

  /**
   * Loads the tiled background for the map, switches the soundtrack when the map type changes,
   * sets up the minimap and wall grid, and finally sets logged.
   */
  private void loadMap(String mapName) {
    boolean showMap = false;
    try {
      tiledBackground = readTiledBackgroundLevel(mapName);
    } catch (IOException e) {
      e.printStackTrace();
    }
    MapType newMapType = MapType.getMapType(tiledBackground);
    // Music changes only on the first load or when the map type differs, so moving between maps of
    // the same type keeps the music playing.
    if (mapType == null || newMapType != mapType) {
      mapType = newMapType;
      List<String> soundtrack;
      switch (mapType) {
        case SNOWLAND:
          soundtrack = Arrays.asList("soundtrack_dreamweaver", "soundtrack_moth", "soundtrack_pandorum");
          break;
        case DUNGEON:
          soundtrack = Arrays.asList("soundtrack_dark_corridors", "soundtrack_descent",
              "soundtrack_pandorum", "soundtrack_whispers");
          break;
        default:
          soundtrack = Arrays.asList("soundtrack_noctilucent", "soundtrack_ume", "soundtrack_wave_function");
      }

      // The list from Arrays.asList is fixed-size but allows set, so shuffling it in place works.
      Collections.shuffle(soundtrack);
      ctx.getEffectsManager().playMusic(soundtrack);
    }
    ctx.getGameListener().registerTiledBackground(tiledBackground);
    if (getMapPosition(mapName) != null) {
      showMap = true;
    }
    // Map size is tile count times big-tile size divided by 32; 10 big tiles of 256 give 80 units.
    int mapWidth = tiledBackground.getMapTilesSize().getX() * tiledBackground.getBigTileSize() / 32;
    int mapHeight = tiledBackground.getMapTilesSize().getY() * tiledBackground.getBigTileSize() / 32;
    miniMap.init(new V2d(mapWidth, mapHeight), mapName, showMap);
    // A minimap-only resize that arrived before this map loaded is applied again here.
    if (mapScreenSize != null) {
      miniMap.setScreenSize(mapScreenSize);
      tiledBackground.setScreenSize(mapScreenSize);
    }
    // Entity views are cleared here, while connectToServer has already cleared the units layer.
    entities.clear();

    walls = new EntityView[mapWidth][mapHeight];
    // logged is set last, after the background, minimap and wall grid exist.
    logged = true;
    ctx.getGameListener().putCustomDataForBugReport("map_name", mapName);
  }

  /**
   * Rebuilds the toolbox from scratch, skipped while a window is open; skills fill slots first,
   * then items, and anything beyond the six slots is not shown.
   */
  private void refreshToolbox() {
    if (!layerManager.isShowOnlyUserLayer()) {
      closeToolbox();
      ArrayList<V2d> positions = new ArrayList<V2d>();
      V2d p = fireButton.getSpriteModel().getPosition();
      V2d s = fireButton.getSpriteModel().getRequestedSize();
      int iconSize = UIHelper.getIconSize().getX();
      int iconMargin = (int) (iconSize * 0.6);
      // The first four slots surround the fire button; with p = (1192, 87), a fire width of 175
      // and icon 100, slot 0 is p + (-137, -37) = (1055, 50).
      positions.add(V2d.add(p, new V2d(-s.getX() / 2 - (iconSize / 2), -s.getX() / 2 + (iconSize / 2))));
      positions.add(V2d.add(p, new V2d(-s.getX() / 2 - (iconSize / 2), iconSize / 2)));
      positions.add(V2d.add(p, new V2d(-s.getX() / 2, s.getX() / 2 + (iconSize / 3))));
      positions.add(V2d.add(p, new V2d(0, s.getX() / 2 + (iconSize / 2))));

      positions.add(new V2d(screenSize.getX() - iconMargin, p.getY() + s.getX() / 2 + iconSize / 2 + iconSize));
      positions.add(new V2d(screenSize.getX() - iconMargin - s.getX() / 2, p.getY() + s.getX() / 2 + iconSize / 3 + iconSize));

      int advertWidth = ctx.getGameListener().getAdvertSize().getX();
      boolean showAds = ctx.getGameListener().isShowingAds();
      // In landscape, when adverts show and the fire button was moved by the advert height, slot 4
      // moves to the other side of the fire button, provided the space beside the advert is wider
      // than three icons.
      if (showAds && joyUp > 0 &&
          screenSize.getX() - advertWidth > iconSize * 3 && screenSize.getX() > screenSize.getY()) {
        positions.get(4).setY(p.getY() - s.getY() / 2 - iconSize / 2);
      }
      int slotPos = 0;
      for (int i = 0; i < skills.size(); i++) {
        if (slotPos >= positions.size()) {
          break;
        }
        final int skillId = skills.get(i);
        // The background texture shows the state: the pending skill, all skills ready, or waiting.
        final CountButton button = new CountButton(ctx,
            (skillId == activeSkill ? new TextureInfo(SpecificPack.SKILLS, 0) :
                (skillsReady ? new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 0) : new TextureInfo(SpecificPack.SKILLS, 1))), V2d.V0);
        // Skill ids up to 13 use SKILLS frame id + 2, since frames 0 and 1 are button backgrounds;
        // larger ids use SKILLS2 frame id - 14, so skill 3 gives SKILLS 5 and skill 15 gives
        // SKILLS2 1.
        TextureInfo info = skillId > 13 ? new TextureInfo(SpecificPack.SKILLS2, skillId - 14) : new TextureInfo(SpecificPack.SKILLS, skillId + 2);
        final Icon icon = new Icon(ctx, info, V2d.V0, false);
        button.add(icon);
        button.setPosition(positions.get(slotPos++));
        button.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
        icon.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
        button.setOnClickListener(new OnClickListener() {
          @Override
          public boolean onClick() {
            // Using a skill clears readiness and marks it pending until PacketSkillsReady or
            // PacketUseSkill arrives; clicks made meanwhile only show a notice.
            if (skillsReady) {
              client.sendTCP(new PacketUseSkill(skillId));
              skillsReady = false;
              activeSkill = skillId;
              refreshToolbox();
              createAnimation(25, button.getSpriteModel().getPosition());
            } else if (activeSkill != -1) {
              ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("skill_active"), 1);
            } else {
              ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("wait"), 1);
            }
            return true;
          }
        });
        toolboxButtons.put(100000 + skillId, button);
        ctx.getLayerManager().getUserLayer().addPlayable(button);
      }
      for (int i = 0; i < toolboxItems.size(); i++) {
        Item item = itemManager.createItemById(toolboxItems.get(i));
        // A repeated id raises the existing button's count; a new CountButton starts at 1 with no
        // number, so the second copy shows "2".
        if (toolboxButtons.containsKey(item.getId())) {
          toolboxButtons.get(item.getId()).incCount();
        } else {
          if (slotPos >= positions.size()) {
            // continue rather than break, so later ids that already have a button still increment
            // their counts.
            continue;
          }
          final CountButton button = new CountButton(ctx, new TextureInfo(SpecificPack.CONTEXT_BUTTONS, 0), V2d.V0);
          button.setPosition(positions.get(slotPos++));
          ItemView itemView = new ItemView(ctx, item, false);
          final Icon icon = new Icon(ctx, itemView.getSpriteModel().getTextureInfo(), V2d.V0, false);
          button.add(icon);
          button.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
          icon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));
          toolboxButtons.put(item.getId(), button);
          if (item.getType() != ItemType.SPELL) {
            button.setOnClickListener(new OnClickListener() {
              @Override
              public boolean onClick() {
                client.sendTCP(new PacketUseItem(item.getId()));
                createAnimation(25, button.getSpriteModel().getPosition());
                return true;
              }
            });
          } else {
            // A spell gets a ready marker when its mana cost is at most currentMana.
            if (item.getParam(ItemParam.MANA) <= currentMana) {
              Icon spellReadyIcon = new Icon(ctx, new TextureInfo(RpgPack.UI_ICONS, 2), UIHelper.getScaledIconSize(0.2), false);
              spellReadyIcon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.3));
              button.add(spellReadyIcon);
            }
            button.setOnClickListener(new OnClickListener() {
              @Override
              public boolean onClick() {
                client.sendTCP(new PacketCastSpell(item.getId()));
                createAnimation(25, button.getSpriteModel().getPosition());
                return true;
              }
            });
          }
          ctx.getLayerManager().getUserLayer().addPlayable(button);
        }
      }
    }
  }

  /**
   * Plays the one-shot animation named "magic_animation" plus the id, so 25 gives
   * "magic_animation25", on the popup layer and removes it once its last frame is reached.
   */
  protected void createAnimation(final int id, V2d position) {
    final Icon magicAnimation = getAnimationsManager().createAnimation("magic_animation" + String.valueOf(id));
    magicAnimation.getSpriteModel().setShiftable(false);
    magicAnimation.getSpriteModel().setPosition(position);
    ctx.getLayerManager().getPopupLayer().addPlayable(magicAnimation);
    AnimationModifier animationModifier =
        (AnimationModifier) magicAnimation.getSpriteModel().getAnimationModifier();
    animationModifier.setFrameAction(magicAnimation.getSpriteModel().getTextureInfo().getLength(),
        new Runnable() {
          @Override
          public void run() {
            ctx.getLayerManager().getPopupLayer().remove(magicAnimation);
          }
        });
  }

  /**
   * Closing the world map clears its label points and removes the shade and map before restoring
   * the game view.
   */
  private void hideWorldMap() {
    worldMapPoints.clear();
    layerManager.getUserLayer().remove(shadow);
    layerManager.getUserLayer().remove(worldMap);
    onWindowClosed();
  }

  /**
   * Removes every toolbox button, skills and items alike, and empties the map that refreshToolbox
   * fills again.
   */
  private void closeToolbox() {
    for (Map.Entry<Integer, CountButton> pair : toolboxButtons.entrySet()) {
      ctx.getLayerManager().getUserLayer().remove(pair.getValue());
    }
    toolboxButtons.clear();
  }

  public Tutorial getTutorial() {
    return tutorial;
  }

  /**
   * Processes <code>Event</code>.
   *
   * @param event Event.
   * @return True to break processing chain, false to keep processing.
   */
  @Override
  public boolean onEvent(Event event) {
    boolean result = false;
    if (event.getEventType() == GameEvent.PACKET_RECEIVED) {
      // queued network packets are processed on the game thread
      while (!packets.isEmpty()) {
        processPacket(packets.remove(0));
      }
      // The drain reschedules itself every 60, so packets are applied in batches at that interval.
      ctx.getTaskExecutor().addTask(this, GameEvent.packetEvent, 60);
      return true;
    } else if (event.getEventType() == 0) {
      if (layerManager.onEvent(event)) {
        result = true;
      } else {
        if (!layerManager.isShowOnlyUserLayer() && !isTalking()) {
          if (buildField != null) {
            // While placing a building, a tap moves the preview: the old preview is removed and
            // the new spot is checked with the server.
            removeFieldUI();
            buildPos = ((UIEvent)event).getShiftedPosition();
            adjustBuildPos();
            client.sendTCP(new PacketCheckValidBuildPosition(buildEntityId, buildPos));
            result = true;
          } else {
            if (!ctx.getGameListener().isJoystickEnabled()) {
              // Without the joystick, a tap sends its map tile as the move target; pixel (330, 97)
              // becomes tile (10, 3).
              V2d position = ((UIEvent)event).getShiftedPosition();
              position.div(32);
              if (client != null) {
                client.sendTCP(new PacketClickedMapPoint(position));
              }
            }
            result = true;
          }
        }
      }
    } else if (event.getEventType() == 5) {
      // Back closes the topmost window first; only when nothing is open does it close the
      // connection and end the game.
      if (!closeForeground()) {
        if (client != null) {
          L.d(this, "key back, close");
          client.close();
        }
        ctx.getGameListener().onEndGame();
      }
      result = true;
    } else if (event.getEventType() == 20) {
      fullScreenAdLoaded = true;
      result = true;
      // Once the advert is ready, the wait icon goes away and the defeat button becomes active.
      if (waitIcon != null) {
        setAdvertVisible(false);
        layerManager.getUserLayer().remove(waitIcon);
      }
    } else if (event.getEventType() == 17) {
      // Joystick directions move the hero only while logged; before that they go to the layers.
      if (logged) {
        Direction direction = ((JoystickEvent) event).getDirection();
        client.sendTCP(new PacketMoveHero(direction));
        return true;
      }
      result = layerManager.onEvent(event);
    } else if (event.getEventType() == 18) {
      // Event type 18 takes the arrow icons off the screen when the joystick is enabled, then
      // attacks if logged.
      if (ctx.getGameListener().isJoystickEnabled()) {
        layerManager.getUserLayer().remove(upButton);
        layerManager.getUserLayer().remove(downButton);
        layerManager.getUserLayer().remove(rightButton);
        layerManager.getUserLayer().remove(leftButton);
      }
      if (logged) {
        attack();
      }
      return true;
    } else if (event.getEventType() == 23) {
      TextInputEvent textInputEvent = (TextInputEvent) event;
      String input = textInputEvent.getText();
      // The input box is hidden before the listener runs, so the callback does not happen with it
      // still open.
      ctx.getGameListener().hideTextInput();
      textInputEvent.getListener().onTextEntered(input);
      return true;
    } else if (event.getEventType() == GameEvent.CROW_FLY_EVENT) {
      crowFly();
      return true;
    } else if (event.getEventType() == 7) {
      onScreenResize((ScreenResizeEvent) event);
      result = true;
    } else if (event.getEventType() == 16) {
      connectToInitialServer();
      return true;
    } else if (event.getEventType() == GameEvent.CONNECT_EVENT) {
      connectToServer();
      return true;
    } else if (event.getEventType() == GameEvent.DISCONNECTED_EVENT) {
      // After the defeat screen the disconnected overlay is skipped, since finished is already
      // set.
      if (!finished) {
        V2d center = V2d.div(screenSize, 2);
        shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4), false);
        Icon disconnectedIcon = new Icon(ctx, new TextureInfo(SpecificPack.DISCONNECTED, 0), center, false);
        disconnectedIcon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(2));
        ctx.getLayerManager().getUserLayer().addPlayable(shadow);
        ctx.getLayerManager().getUserLayer().addPlayable(disconnectedIcon);
      }
      result = layerManager.onEvent(event);
    } else {
      result = layerManager.onEvent(event);
    }
    return result;
  }

  /**
   * Turns a pixel position into a tile position; for ids 4030 and 4031 it also snaps to a 4-tile
   * grid, so 330 gives 10 normally and 330 / 128 * 4 = 8 for those ids.
   */
  private void adjustBuildPos() {
    if (buildEntityId != 4030 && buildEntityId != 4031) {
      buildPos.div(32);
    } else {
      buildPos.div(32 * 4);
      buildPos = V2d.mul(buildPos, 4);
    }
  }

  /**
   * A minimap-only resize just resizes the minimap and background; a full resize rebuilds the
   * layout and reopens or rebuilds windows that depend on screen size.
   */
  private void onScreenResize(ScreenResizeEvent event) {
    L.d(this, "screen resize " + event.getSize() + " map " + event.isMiniMapOnly());
    if (event.isMiniMapOnly()) {
      if (miniMap != null && tiledBackground != null) {
        miniMap.setScreenSize(event.getSize());
        tiledBackground.setScreenSize(event.getSize());
      }
      mapScreenSize = event.getSize();
    } else {
      screenSize = event.getSize();
      UIHelper.init(ctx.getFilesManager(), screenSize);
      ctx.getLayerManager().setScreenSize(screenSize);
      chatManager.setScreenSize(screenSize);
      // Popups and an open shop are closed rather than moved to the new size.
      ctx.getLayerManager().getPopupLayer().clear();
      if (openedShop != null) {
        openedShop.close();
        openedShop = null;
      }
      if (backpack.isVisible()) {
        backpack.hide();
        backpack.display(screenSize);
      }
      if (friendsWindow != null) {
        friendsWindow.close();
        friendsWindow = new FriendsWindow(ctx, client, screenSize, this, this, entityById);
      }
      gravepack.setScreenSize(screenSize);
      miniMap.setSize(new V2d((int) (UIHelper.getIconSize().getX() * 1.5)));
      if (conversation != null) {
        conversation.screenResized(screenSize);
      }
      if (showFps) {
        fps.getSpriteModel().setPosition(new V2d(0, UIHelper.getIconSize().getX() * 2));
      }
      miniMap.setPosition(new V2d(miniMap.getSize().getX() / 2, screenSize.getY() - miniMap.getSize().getX() / 2));
      // An open world map is closed and reopened so mapSize and its positions match the new
      // screen.
      if (layerManager.getUserLayer().getContainedPlayables().contains(worldMap)) {
        hideWorldMap();
        showWorldMap();
      }
      L.d(this, "advert size= " + ctx.getGameListener().getAdvertSize());
      V2d iconSize = UIHelper.getIconSize();
      int iconX = iconSize.getX();
      // With icon 100 the margin is 60 and the spacing 106, so backpack, chat and quest stack at
      // heights H - 60, H - 166 and H - 272 on the right edge.
      int iconMargin = (int) (iconSize.getX() * 0.6);
      int iconDistance = (int) (iconSize.getX() +
          iconSize.getX() * 0.06);
      zoomIn.setPosition(new V2d((int) (iconMargin * 0.75), screenSize.getY() - miniMap.getSize().getY() - iconMargin));
      zoomOut.setPosition(new V2d((int) (iconMargin * 0.75), screenSize.getY() - miniMap.getSize().getY() - iconDistance - iconMargin));
      backpackButton.setPosition(new V2d(screenSize.getX() - iconMargin, screenSize.getY() - iconMargin));
      chatButton.setPosition(new V2d(screenSize.getX() - iconMargin, screenSize.getY() - iconMargin - iconDistance));
      questButton.setPosition(new V2d(screenSize.getX() - iconMargin, screenSize.getY() - iconMargin - iconDistance * 2));
      // In landscape, friends and notify form a second column left of the stack; in portrait,
      // friends goes above quest and notify left of backpack.
      if (screenSize.getX() > screenSize.getY()) {
        friendsButton.setPosition(new V2d(screenSize.getX() - iconMargin - iconDistance, screenSize.getY() - iconMargin));
        notifyButton.setPosition(new V2d(screenSize.getX() - iconMargin - iconDistance, screenSize.getY() - iconMargin - iconDistance));
      } else {
        friendsButton.setPosition(new V2d(screenSize.getX() - iconMargin, screenSize.getY() - iconMargin - iconDistance * 3));
        notifyButton.setPosition(new V2d(screenSize.getX() - iconMargin - iconDistance, screenSize.getY() - iconMargin));
      }
      zoomIn.getSpriteModel().setRequestedSize(iconSize);
      zoomOut.getSpriteModel().setRequestedSize(iconSize);
      backpackButton.getSpriteModel().setRequestedSize(iconSize);
      chatButton.getSpriteModel().setRequestedSize(iconSize);
      questButton.getSpriteModel().setRequestedSize(iconSize);
      friendsButton.getSpriteModel().setRequestedSize(iconSize);
      notifyButton.getSpriteModel().setRequestedSize(iconSize);
      fireButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.75));
      rightButton.getSpriteModel().setRequestedSize(iconSize);
      leftButton.getSpriteModel().setRequestedSize(iconSize);
      downButton.getSpriteModel().setRequestedSize(iconSize);
      upButton.getSpriteModel().setRequestedSize(iconSize);
      // A defeat screen is centered again on the new screen.
      if (shadow != null && endGameButton != null) {
        V2d center = V2d.div(screenSize, 2);
        shadow.setPosition(center);
        endGameButton.setPosition(center);
        shadow.getSpriteModel().setRequestedSize(V2d.add(screenSize, 4));
      }
      // The fire button sits flush against the right edge and the y = 0 edge.
      fireButton.setPosition(
          new V2d(screenSize.getX() - fireButton.getSpriteModel().getRequestedSize().getX() / 2, fireButton.getSpriteModel().getRequestedSize().getY() / 2
          ));
      int leftX = (int) (fireButton.getSpriteModel().getPosition().getX() - fireButton.getSpriteModel().getRequestedSize().getX() / 2 -
          0.8 * UIHelper.getIconSize().getX());
      int advertWidth = ctx.getGameListener().getAdvertSize().getX();
      int advertHeight = ctx.getGameListener().getAdvertSize().getY();
      joyUp = 0;
      // If a centered advert would reach the area left of the fire button, the button moves by the
      // advert height and joyUp records the shift; at width 1200 with a 728-wide advert, 964 > 945
      // moves it, and at 1280, 1004 < 1025 does not.
      if (screenSize.getX() / 2 + advertWidth / 2 > leftX) {
        fireButton.getSpriteModel().getPosition().add(0, advertHeight);
        joyUp = advertHeight;
      }
      // Entry 0 is a size and entries 1 to 8 are positions of the eight joystick directions, all
      // shifted by joyUp; entries 1 to 4 also place the arrow icons.
      joystickParameters = new ArrayList<V2d>();
      joystickParameters.add(new V2d((int) (iconSize.getX() * 0.9)));
      joystickParameters.add(new V2d((int) (iconX * 1.3), iconX * 2 + joyUp));
      joystickParameters.add(new V2d((int) (iconX * 1.3), (iconX / 2) + joyUp));
      joystickParameters.add(new V2d((int) (iconX * 2.1), (int) (1.25 * iconX + joyUp)));
      joystickParameters.add(new V2d(iconX / 2, (int) (1.25 * iconX + joyUp)));
      joystickParameters.add(new V2d((iconX / 2), iconX * 2 + joyUp));
      joystickParameters.add(new V2d((int) (iconX * 2.1), iconX * 2 + joyUp));
      joystickParameters.add(new V2d((int) (iconX * 2.1), (iconX / 2) + joyUp));
      joystickParameters.add(new V2d((iconX / 2), (iconX / 2) + joyUp));
      upButton.setPosition(joystickParameters.get(1));
      downButton.setPosition(joystickParameters.get(2));
      rightButton.setPosition(joystickParameters.get(3));
      leftButton.setPosition(joystickParameters.get(4));
      ctx.getGameListener().setUserInputParameters(LONG_CLICK_TIME, MOVING_MINIMUM_RANGE, joystickParameters);
      refreshToolbox();
      // A skin list that is still pending means the picker was never answered, so it is reopened
      // for the new layout.
      if (availableSkinIds != null) {
        changeSkin();
      }
    }
  }

  /**
   * Attacks only after the map is loaded, since client and the hero session exist by then.
   */
  private void attack() {
    if (logged) {
      client.sendTCP(new PacketAttackHero());
    }
  }

  /**
   * Sends a crow across the view from a random point up to 100 pixels left of it to 300 pixels
   * past the right edge, except in dungeons or before the screen size is known; the next flight is
   * scheduled either way.
   */
  private void crowFly() {
    if (logged && mapType != MapType.DUNGEON && screenSize.getY() > 0) {
      V2d startPos = new V2d(tiledBackground.getOffset());
      startPos.add(-RandomGenerator.nextInt(100), RandomGenerator.nextInt(screenSize.getY()));
      Crow crow = new Crow(ctx, startPos);
      ctx.getLayerManager().getForegroundLayer().addPlayable(crow);
      V2d destPos = V2d.add(startPos, new V2d(screenSize.getX() + 300, 0));
      crow.fly(destPos);
    }
    ctx.getTaskExecutor().addTask(Scenario.this, GameEvent.crowFlyEvent, RandomGenerator.nextInt(240) * 1000);
  }

  /**
   * The network clients are stopped on a separate thread so the caller is not blocked; the layer
   * manager is released and dropped right away.
   */
  public void release() {
    Thread thread = new Thread() {
      @Override
      public void run() {
        if (client != null) {
          client.stop();
        }
        if (clientInitial != null) {
          clientInitial.stop();
        }
      }
    };
    thread.start();
    layerManager.release();
    layerManager = null;
  }

  /**
   * Shows the defeat screen only once; finished also stops the disconnected overlay and further
   * calls.
   */
  private void showEndGame() {
    if (!finished) {
      closeToolbox();
      finished = true;
      V2d center = V2d.div(screenSize, 2);
      shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4), false);
      endGameButton = new Button(ctx, new TextureInfo(SpecificPack.DEFEATED, 0), center, false);
      endGameButton.setSize(UIHelper.getScaledIconSize(4));
      endGameButton.setOnClickListener(new OnClickListener() {
        @Override
        public boolean onClick() {
          boolean result = false;
          // The button does nothing until the full-screen advert has loaded.
          if (fullScreenAdLoaded) {
            ctx.getGameListener().onEndGame();
            result = true;
          }
          return result;
        }
      });
      layerManager.getUserLayer().addPlayable(shadow);
      layerManager.getUserLayer().addPlayable(endGameButton);
      waitIcon = new WaitIcon(ctx, center);
      layerManager.getUserLayer().addPlayable(waitIcon);
      ctx.getAnalytics().trackGameEnd(false, ctx.getGameController().getCurrentLevelName());
      ctx.getGameListener().showFullScreenAdvert();
    }
  }

  public boolean isFinished() {
    return finished;
  }

  public GameMap getGameMap() {
    return null;
  }

  public LayerManager getLayerManager() {
    return layerManager;
  }

  public V2d getScreenSize() {
    return screenSize;
  }

  /**
   * The quest button appears with the first entry; an existing id just has its text replaced.
   */
  public void addQuestLog(int id, String log) {
    if (questLog.isEmpty()) {
      layerManager.getUserLayer().addPlayable(questButton);
    }
    questLog.put(id, log);
  }

  /**
   * The quest button is removed once the last entry is gone.
   */
  public void removeQuestLog(int id) {
    questLog.remove(id);
    if (questLog.isEmpty()) {
      layerManager.getUserLayer().remove(questButton);
    }
  }

  /**
   * Returns the live map, so changes made by callers show up directly in the quest log.
   */
  public HashMap<Integer, String> getQuestLog() {
    return questLog;
  }

  /**
   * Reads "maps/<name>.tileset", for example "maps/3.2.tileset", and tags the background with its
   * map name.
   */
  private TiledBackground readTiledBackgroundLevel(String levelName) throws IOException {
    InputStream is = ctx.getFilesManager().openAssetsInputStream("maps/" + levelName + ".tileset");
    TiledBackground tiledBackground = TiledBackground.readTiledBackground(is);
    IOUtil.closeQuietly(is);
    tiledBackground.setMapName(levelName);
    return tiledBackground;
  }

  /**
   * Set while the quest log is shown, so its conversation sends no server reply when it ends.
   */
  private boolean questLogOpened;

  @Override
  public void onConversationEnd(boolean accepted) {
    if (questLogOpened) {
      questLogOpened = false;
    } else if (accepted) {
      client.sendTCP(new PacketConversationFinished());
    } else {
      client.sendTCP(new PacketConversationCancelled());
    }
  }

  /**
   * Advert height the fire button was moved by in the last layout, or 0; refreshToolbox reads it.
   */
  private int joyUp;
  private List<V2d> joystickParameters;
  private FPS fps;
  private boolean showFps;

  @Override
  public void preUpdate() {
    if (fps != null) {
      fps.countFPS();
    }
    onlyUserLayer = layerManager.isShowOnlyUserLayer();
    layerManager.setShowOnlyUserLayer(false);
  }

  @Override
  public void postUpdate() {
    layerManager.setShowOnlyUserLayer(onlyUserLayer);
  }

  @Override
  public void onWindowClosed() {
    ctx.getLayerManager().setShowOnlyUserLayer(false);
    ctx.getGameListener().setUserInputParameters(LONG_CLICK_TIME, MOVING_MINIMUM_RANGE, joystickParameters);
    setAdvertVisible(true);
    tradeWindow = null;
    openedShop = null;
    itemsForSold = null;
    friendsWindow = null;
    characterItems = null;
    craftWindow = null;
    buildingStorage = null;
    gravepack.show();
    refreshToolbox();
    if (notifyButton.getCount() > 0 && !layerManager.getUserLayer().getContainedPlayables().contains(notifyButton)) {
      layerManager.getUserLayer().addPlayable(notifyButton);
    }
  }

  @Override
  public void onWindowOpened() {
    gravepack.close();
    ctx.getLayerManager().setShowOnlyUserLayer(true);
    ctx.getGameListener().setUserInputParameters(LONG_CLICK_TIME, MOVING_MINIMUM_RANGE, null);
    setAdvertVisible(false);
    closeToolbox();
  }

  private boolean isOpenedWindow() {
    return ctx.getLayerManager().isShowOnlyUserLayer();
  }

  /**
   * Closes the single topmost window in a fixed priority order and returns false only when nothing
   * was open, which tells the back key to end the game.
   */
  private boolean closeForeground() {
    boolean result = true;
    if (itemsForSold != null && itemsForSold.isVisible()) {
      itemsForSold.close();
      itemsForSold = null;
    } else if (!ctx.getLayerManager().getPopupLayer().getContainedPlayables().isEmpty()) {
      ctx.getLayerManager().getPopupLayer().clear();
    } else if (backpack.isVisible()) {
      backpack.close(gravepack);
    } else if (openedShop != null) {
      openedShop.close();
      openedShop = null;
    } else if (layerManager.getUserLayer().getContainedPlayables().contains(worldMap)) {
      hideWorldMap();
    } else if (tradeWindow != null) {
      tradeWindow.close();
      tradeWindow = null;
    } else if (characterItems != null) {
      ctx.getLayerManager().getUserLayer().remove(characterItems);
      ctx.getLayerManager().getUserLayer().remove(shadow);
      characterItems = null;
      onWindowClosed();
    } else if (friendsWindow != null) {
      friendsWindow.close();
      friendsWindow = null;
    } else if (craftWindow != null) {
      craftWindow.close();
      craftWindow = null;
    } else if (buildingStorage != null) {
      buildingStorage.close();
      buildingStorage = null;
    } else {
      result = false;
    }
    return result;
  }

  @Override
  public void onEntitySelectedTrade(EntityView entityView) {
    waitingForTrade = entityView.getUId();
    client.sendTCP(new PacketOpenBackpack());
  }

  @Override
  public ArrayList<String> getFriends() {
    return friends;
  }

  @Override
  public ClanClientInfo getClan() {
    return clanInfo;
  }

  @Override
  public int getLevel() {
    return level;
  }

  @Override
  public void onChooseBuildingPosition(int entityId) {
    closeForeground();
    buildEntityId = entityId;
    V2d center = V2d.div(screenSize, 2);
    V2d mapCenter = V2d.add(tiledBackground.getOffset(), center);
    buildPos = SpriteModel.fromSpriteModelPosition(mapCenter);
    buildPos.mul(32);
    adjustBuildPos();
    client.sendTCP(new PacketCheckValidBuildPosition(buildEntityId, buildPos));
  }

  @Override
  public AnimationsManager getAnimationsManager() {
    return animationsManager;
  }

  @Override
  public boolean isNearHero(V2d position) {
    // Near means a distance below 800 from the hero's position; with no hero, nothing is near.
    return (hero != null && Calculator.calcDistance(hero.position, position) < 800);
  }

  @Override
  public V2d getVisibleMapSize() {
    return (tiledBackground != null ? tiledBackground.getScreenSize() : V2d.V0);
  }

  @Override
  public Client getClient() {
    return client;
  }

  @Override
  public boolean showContextMenu() {
    boolean result = true;
    if (contextMenuShown) {
      result = false;
    } else {
      contextMenuShown = true;
    }
    return result;
  }

  @Override
  public void closeContextMenu() {
    contextMenuShown = false;
  }

  public boolean isTalking() {
    return conversation != null && !conversation.isClosed();
  }

  @Override
  public void showConversation(GameContext ctx,
                               ArrayList<Sentence> sentences, ConversationListener listener) {
    // A new conversation is ignored while another is still open.
    if (!isTalking()) {
      conversation = new Conversation(ctx, sentences, listener);
    }
  }

  @Override
  public void onEntityGetInfo(EntityView entityView) {
    // The gender is stored before the request because the PacketPlayerItems handler uses it to
    // pick the figure.
    isOtherPlayerWoman = entityView.isWoman();
    getClient().sendTCP(new PacketGetPlayerItems(entityView.getUId()));
  }

  @Override
  public void onNextStep(EntityView entity, V2d position) {
    L.d(this, "next step");
  }

  @Override
  public V2d getMapPixelSize() {
    return tiledBackground.getMapPixelSize();
  }

  /**
   * Button with a number badge; the count starts at 1 with no badge, and the badge appears only
   * through setCount or incCount.
   */
  private class CountButton extends Button {
    private Number number;
    private int count = 1;

    public CountButton(GameContext ctx, TextureInfo textureInfo, V2d position) {
      super(ctx, textureInfo, position, false);
    }

    /**
     * A positive count creates or updates the badge a quarter icon from center; zero or less
     * stores 0 and removes it.
     */
    public void setCount(int count) {
      if (count > 0) {
        this.count = count;
        if (number == null) {
          number = new Number(ctx, new V2d(0, -UIHelper.getIconSize().getX() / 4), count, FontType.BLACK, UIHelper.getIconSize().getX() / 4, TextAlign.CENTER);
          playables.add(number);
        } else {
          number.setNumber(count);
        }
      } else {
        this.count = 0;
        if (number != null) {
          playables.remove(number);
          number = null;
        }
      }
    }

    /**
     * Increments first, then shows the new value, so the first call on a fresh button displays 2.
     */
    public void incCount() {
      setCount(++count);
    }

    public int getCount() {
      return count;
    }
  }

  private boolean isOtherPlayerWoman;
  private ChatManager chatManager;
  /**
   * Entity prototypes keyed by entity id, filled from entities.list in the constructor and cloned
   * for each server entity and skin icon.
   */
  private HashMap<Integer, EntityView> entityById;
}
