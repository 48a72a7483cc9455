package rpg;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main Canvas: a game loop that updates and repaints at a steady rate, turns the device keys
 * into the bit codes the screens compare, and hands paint, keys and the per-frame update to the
 * screen in charge (screenMode).
 */
public class GameState extends Canvas implements Runnable
{
	// Top-level screens.
	static final int SCREEN_FRONT = 0;
	static final int SCREEN_LOADING = 1;

	// Key bits, as the screens compare them (BattleScreen documents them).
	static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16;
	static final int KEY_LEFT_SOFT = 4096, KEY_RIGHT_SOFT = 8192;
	/** Key 0, which the in-game help names as the mini-map's switch. */
	static final int KEY_NUM0_BIT = 1024;
	/** Key #, which the in-game help names as the switch of the hero shown. */
	static final int KEY_POUND_BIT = 2048;

	/** Milliseconds per frame. */
	static final int FRAME_TIME = 60;

	static GameState instance;
	static MenuScreen menuScreen = new MenuScreen();

	/** The screen in charge: 0 front end (title and its pages), 1 loading, 4 map, 5 battle, 9 tutorial battle. */
	static int screenMode = SCREEN_LOADING;
	/** The sub-state of the screen in charge (MenuScreen, GameMenuScreen, ShopScreen, BattleScreen...). */
	static int state;
	/** The state a wipe moves to when it has covered the screen (ScreenTransition copies it into state). */
	static int nextState;

	/** Keys pressed since the last frame, handed to the screen once. */
	static int pressedKeys;
	/** Keys held down now. */
	static int keyState;

	static String[][] textTable;
	static Font font;
	static int charWidth;
	static int frameCounter;
	static int selection;
	static int musicTrack;
	static int[] menuValues = new int[4];

	// The map screen (screenMode 4).
	/** The map's sub-mode: 0 walking, 7 the world map, 10 a story scene, 11 a dialog; 6 and 11 hide the status bar. */
	static int screenState;
	/** A deferred change of screenState, applied when the in-game menu closes. */
	static boolean pendingMove;
	static int pendingState = -1;
	static int subState;
	static boolean eventRunning;
	static boolean inputLocked;
	static boolean cameraLocked;
	static int frameTick;
	static int blinkCounter;
	static int tickCounter;
	static int areaIndex;
	static int slideX;
	static boolean hintVisible;
	static boolean screenChanged;
	static Object pendingScreen;
	static Graphics screenBuffer;
	static int pauseTimer;
	static int fadeState;
	static int keyUp, keyDown, keyLeft, keyRight;
	static int[] keys = new int[4];
	/** The party on the map; [0] is the leader. */
	static PartyMember[] players = new PartyMember[3];
	static int actorCount;
	static PartyMember follower = new PartyMember();
	static NpcActor[] npcs = new NpcActor[16];
	static NpcActor[] extraNpcs = new NpcActor[8];
	static Marker[] markers = new Marker[8];
	static int npcCount, eventCount, trapCount, bulletCount, effectCount;
	/** The NPC that caught the leader: its index, id and speed. */
	static int catcherIndex, catcherId = -1, catcherSpeed;
	static SpriteEffect effects = new SpriteEffect();
	static SpriteEffect[] effectSlots = new SpriteEffect[8];
	static byte[] trapFlags = new byte[16];
	static byte[] flagTable = new byte[32];
	static byte[] chestFlags = new byte[64];
	static byte[] npcFlags = new byte[64];
	static int sceneId;
	static boolean introSeen, shopUnlocked, worldMapOpen;
	/** The story's end is seen (level 29): the tasks are open. Saved after the tasks' gauges. */
	static boolean endingSeen;
	static boolean skipPortrait;
	static int menuStep;
	static int shopType;
	static int[] flags = new int[4];

	// The party and its items.
	static Role[] roles = new Role[3];
	/** The order of the party: a slot's hero index. */
	static byte[] partyOrder = { 0, 1, 2 };
	static byte partySize = 1;
	/** Goods (category 0), the equipment (categories 2 to 7) and the materials (category 8). */
	static Item[] craftItems = new Item[30];
	static Item[] weapons = new Item[64];
	static Item[] materials = new Item[16];
	static Item[] armors = new Item[0];
	static Item[] accessories = new Item[0];
	/** Skill MP costs, 12 a hero; the battle meter targets and skill delays, by skill. */
	static short[] skillCosts = new short[36];
	static short[] energyCosts = new short[36];
	static short[] skillDelays = new short[36];

	// The in-game menu's cursors and pages.
	static int mode;
	static int actorIndex, roleIndex, equipCursor, cursorIndex, confirmCursor, discardCursor, useCursor;
	static int slotCursor, subCursor, cursorY, confirmChoice, pageMode;
	static int cursorCat2, cursorCat3, cursorCat4, cursorCat5, cursorCat6, cursorCat7;
	static byte[] mergedList = new byte[0];
	static int[] menuItems = new int[3];

	// The battle screen (screenMode 5, 9 for the tutorial battle).
	static boolean inBattle;
	static int fightPhase;
	static int stateFrame, introFrame, listTop, listRow, tick, battleTimer;
	static Attacker[] enemies = new Attacker[0];
	static int enemyCount;
	static int battleId, stageNo;
	static boolean winAnimating, attacking, bossSpawned;
	static int failTimer, turnCount, roundCount, actionCount, comboCount, countdownTimer;
	static int[][] drawOrder = new int[8][3];
	static int drawCount;
	/** Per hero slot, the kind of the hero there; -1 once it has fallen. */
	static byte[] fighterKinds = new byte[3];

	private boolean running;

	public GameState()
	{
		instance = this;
		setFullScreenMode(true);
		running = true;
		new Thread(this).start();
	}

	public void run()
	{
		load();
		while (running)
		{
			long start = System.currentTimeMillis();
			update();
			repaint();
			// Painting finishes before the time is taken, so the frame's time includes drawing.
			serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			try
			{
				// The rest of FRAME_TIME is slept: a 45 ms frame sleeps 15 ms. A frame that
				// overruns still sleeps 1 ms, so the key and loader threads get a turn.
				Thread.sleep(spent < FRAME_TIME ? FRAME_TIME - spent : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** Sets the sub-state of the screen in charge. */
	static void setState(int newState)
	{
		state = newState;
		stateFrame = 0;
	}

	/** Switches the map world's sub-screen (0 walking, 10 a story scene, 11 a dialog, ...). */
	static void setScreen(int screen)
	{
		screenState = screen;
	}

	/** Switches the top-level screen (0 the title, 4 the map, 5 a battle). */
	static void changeScreen(int screen)
	{
		switch (screen)
		{
		case 5:
		case 9:
			// A battle (9 the tutorial battle): it loads in the background (GameResources.busy)
			// while the fight music starts.
			screenMode = screen;
			// screenMode changes at once, and update and paint wait on GameResources.busy until
			// the battle is loaded.
			inBattle = true;
			new GameResources().startLoading(screen);
			musicTrack = 5;
			GameResources.startMusicTrack(musicTrack);
			break;
		case 3:
			// After a lost battle: its art goes, and the title comes back as at start-up.
			inBattle = false;
			clearBattle();
			GameResources.releaseSceneImages();
			GameResources.loadMiscImages();
			GameResources.reloadBaseImages();
			GameResources.loadBackImage();
			GameResources.cursorIndex = 0;
			ScreenTransition.mode = 0;
			state = 0;
			screenMode = SCREEN_FRONT;
			musicTrack = 0;
			GameResources.startMusicTrack(musicTrack);
			break;
		default:
			screenMode = screen;
			break;
		}
	}

	/** True while no wipe or fade runs and the input is not locked. */
	boolean isReady()
	{
		return ScreenTransition.mode == 0 && !inputLocked;
	}

	// The new-game path, in the order MenuScreen calls it.
	static void resetPlayer()
	{
		for (int i = 0; i < roles.length; i++)
		{
			roles[i] = new Role();
		}
		for (int i = 0; i < players.length; i++)
		{
			players[i] = new PartyMember();
		}
		resetItems();
	}

	/** A new game's party on the map is hero 0 alone; the story starts from its first level and quest. */
	static void initLevel()
	{
		setPartyCount(1);
		partySize = 1;
		LevelScript.levelId = 0;
		QuestManager.resetStates();
		slideX = 0;
		sidePanelOpen = false;
	}

	static void resetState()
	{
		state = 0;
		screenState = 0;
		subState = 0;
		pendingMove = false;
		pendingState = -1;
		eventRunning = false;
		cameraLocked = false;
		inBattle = false;
		catcherIndex = -1;
		talkingNpc = -1;
		shakeX = shakeY = 0;
	}

	/**
	 * The flags a saved game holds start clear, and every story level is still to play: the levels
	 * (LevelScript.checkTriggers) start only while their flag is -1, and nothing else sets it.
	 */
	static void clearSaveData()
	{
		for (int i = 0; i < LevelScript.triggerFlags.length; i++)
		{
			LevelScript.triggerFlags[i] = -1;
		}
		for (int i = 0; i < trapFlags.length; i++)
		{
			trapFlags[i] = 0;
		}
		for (int i = 0; i < flagTable.length; i++)
		{
			flagTable[i] = 0;
		}
		for (int i = 0; i < chestFlags.length; i++)
		{
			chestFlags[i] = 0;
		}
		for (int i = 0; i < npcFlags.length; i++)
		{
			npcFlags[i] = 0;
		}
		for (int i = 0; i < Marker.flags.length; i++)
		{
			Marker.flags[i] = 0;
		}
		for (int i = 0; i < SceneRenderer.messageFlags.length; i++)
		{
			SceneRenderer.messageFlags[i] = 0;
		}
		// No place is unlocked on the world map yet (QuestManager unlocks them).
		LevelSelect.unlockedPlaces = 0;
		worldMapOpen = false;
		// The story's end is still to come, and with it the tasks.
		endingSeen = false;
		GameMenuScreen.resetGauges();
	}

	/**
	 * Scene 1 is a new game's opening (Stage): the map world shows it (Stage.initStage sets
	 * screenState 1) from the map's top-left, until Stage hands over with setScene(3). The battle
	 * data is read first: it holds the effect animations the opening plays.
	 */
	static void loadScene(int scene)
	{
		sceneId = scene;
		if (scene == 1)
		{
			BattleData.load();
			GameMap.cameraX = 0;
			GameMap.cameraY = 0;
			Stage.initStage();
			screenMode = SCREEN_MAP;
		}
	}

	static void setSceneId(int scene)
	{
		sceneId = scene;
	}

	/**
	 * The map a new game enters once its opening is over, with changeMap's arguments: MenuScreen
	 * passes map 43 with the leader at (128, 100) facing down (1).
	 */
	static void setStartPoint(int mapId, int x, int y, int facing)
	{
		GameMap.mapId = mapId;
		players[0].setPosition(x, y);
		players[0].heading = players[0].frame = facing;
	}

	/**
	 * The title's continue page: slot 0..2. A used slot (its time record says so) is read back and
	 * the game resumes there; an empty slot, or a record that cannot be read, only shows the
	 * page's "no save" message (selection 1) and loads nothing.
	 */
	static void loadSaveSlot(int slot)
	{
		// timeData holds two values a slot: [slot * 2] is 1 when used and [slot * 2 + 1] is the
		// play time in seconds, so slot 2 reads entries 4 and 5.
		if (GameResources.timeData[slot << 1] != 1)
		{
			selection = 1;
			return;
		}
		// The new game's set-up (MenuScreen), with every hero set up as when he joins, then the
		// saved game over it.
		resetPlayer();
		Inventory.init();
		initLevel();
		ScreenTransition.reset();
		resetState();
		clearSaveData();
		BattleScreen.selectedSlot = 0;
		Role.roleTotal = 0;
		roles[0].setup(0, 1, 25, 216, 150, 150, 25, 15, 3, 5, 0, 100, 100, 0, 0, 100, 150, 3, 10);
		roles[1].setup(1, 1, 15, 185, 120, 120, 17, 18, 3, 10, 0, 100, 100, 1, 0, 100, 120, 3, 13);
		roles[2].setup(2, 1, 15, 247, 100, 100, 12, 25, 4, 15, 0, 150, 150, 2, 0, 100, 90, 3, 25);
		// Every NPC slot holds an object before the record is read.
		for (int i = 0; i < npcs.length; i++)
		{
			if (npcs[i] == null)
			{
				npcs[i] = new NpcActor();
			}
		}
		// A record that cannot be read leaves the new-game set-up in place and stays on the
		// continue page.
		if (!GameResources.loadSnapshot(slot))
		{
			selection = 1;
			return;
		}
		// The saved time is restored and counting starts again from now, so the time spent on the
		// title is not added.
		playTime = GameResources.timeData[(slot << 1) + 1];
		playStart = System.currentTimeMillis();
		GameResources.releaseMenuImages();
		GameResources.loadGameMenuImages();
		GameResources.loadRoleStatusImage();
		GameResources.loadSmileIcons();
		resumeGame();
	}

	/**
	 * Draws the three save slots side by side, the selected one framed: each shows its thumbnail
	 * (GameResources.saveThumbnails) and its play time, or "--:--" when empty. On the in-game save page
	 * the overwrite question (pageMode 3) also shows its yes/no choice.
	 */
	static void drawSaveSlots(Graphics g, int selected)
	{
		g.setClip(0, 0, 240, 240);
		g.setFont(font);
		for (int i = 0; i < 3; i++)
		{
			int x = 40 + i * 56;
			int y = 120;
			g.setColor(1056832);
			g.fillRect(x, y, 48, 80);
			g.setColor(i == selected ? 65535 : 8421504);
			g.drawRect(x, y, 47, 79);
			if (i == selected)
			{
				g.drawRect(x + 1, y + 1, 45, 77);
			}
			boolean used = GameResources.timeData[i << 1] == 1;
			if (used && GameResources.saveThumbnails[i] != null)
			{
				g.drawImage(GameResources.saveThumbnails[i], x + 4, y + 4, 20);
			}
			g.setColor(16777215);
			g.drawString(used ? timeText(GameResources.timeData[(i << 1) + 1]) : "--:--", x + 24, y + 58, 17);
		}
		if (screenMode != SCREEN_FRONT && pageMode == 3)
		{
			String[] answers = { "是", "否" };
			g.setColor(0);
			g.fillRect(84, 122, 72, font.getHeight() + 2);
			for (int i = 0; i < 2; i++)
			{
				g.setColor(i == confirmChoice ? 65535 : 8421504);
				g.drawString(answers[i], 100 + i * 40, 124, 17);
			}
		}
	}

	/** Seconds as hours and minutes, "h:mm". */
	static String timeText(int seconds)
	{
		int minutes = seconds / 60;
		// 3725 s is 62 minutes, shown as "1:02".
		return new StringBuffer().append(minutes / 60).append(minutes % 60 < 10 ? ":0" : ":").append(minutes % 60).toString();
	}

	/**
	 * The system page's save, to slot 0..2: the thumbnail and the game (saveSnapshot), then the slot's
	 * time (saveTimeRecord). pageMode 1 shows "saved" until the next key; a failed save goes back to
	 * choosing a slot.
	 */
	static void saveToSlot(int slot)
	{
		// The time record is written only when the snapshot succeeded; otherwise the slot keeps
		// its old time.
		if (GameResources.saveSnapshot(slot) && GameResources.saveTimeRecord(slot))
		{
			pageMode = 1;
		}
		else
		{
			pageMode = 0;
		}
	}

	/** The play time so far into GameResources.timeValue, which saveTimeRecord stores. */
	static void updatePlayTime()
	{
		// With playTime 3600 and 90 s since playStart, 3690 is stored.
		GameResources.timeValue = playTime + (int) ((System.currentTimeMillis() - playStart) / 1000);
	}

	/**
	 * After loadSnapshot has read a whole record: the item entries get back what the record does
	 * not hold (Inventory.restore), the heroes the bonuses of what they wear (as the menu gives them
	 * on equipping), and the party count is the number of heroes that had joined (those with a
	 * maximum hp).
	 */
	static void finishLoading()
	{
		Inventory.restore();
		Role.roleTotal = 0;
		for (int r = 0; r < roles.length; r++)
		{
			Role role = roles[r];
			byte[] worn = Inventory.equippedSlots[r];
			// Each worn entry indexes weapons, and -1 is an empty place giving 0.
			role.weaponAttack = worn[0] == -1 ? 0 : weapons[worn[0]].getKind();
			role.armorBonus = worn[1] == -1 ? 0 : weapons[worn[1]].getKind();
			role.guardBonus = worn[2] == -1 ? 0 : weapons[worn[2]].getKind();
			// All four sides start at 0, so only the worn accessory's side (its kind 0 to 3) keeps
			// a value.
			role.setHitboxLeft((byte) 0);
			role.setHitboxRight((byte) 0);
			role.setHitboxTop((byte) 0);
			role.setHitboxBottom((byte) 0);
			if (worn[3] != -1)
			{
				byte power = (byte) weapons[worn[3]].getPower();
				switch (weapons[worn[3]].getKind())
				{
				case 0:
					role.setHitboxLeft(power);
					break;
				case 1:
					role.setHitboxRight(power);
					break;
				case 2:
					role.setHitboxTop(power);
					break;
				case 3:
					role.setHitboxBottom(power);
					break;
				default:
					break;
				}
			}
			// Only heroes with a maximum hp count as joined.
			if (role.maxHp > 0)
			{
				Role.roleTotal++;
			}
		}
	}

	/** The in-game menu's cursors back to their first entries (on opening the menu or a shop). */
	static void resetMenu()
	{
		mode = 0;
		actorIndex = roleIndex = equipCursor = cursorIndex = confirmCursor = discardCursor = useCursor = 0;
		slotCursor = subCursor = cursorY = confirmChoice = pageMode = 0;
		cursorCat2 = cursorCat3 = cursorCat4 = cursorCat5 = cursorCat6 = cursorCat7 = 0;
	}

	/**
	 * GameResources' screen-change events. 3 comes from the in-game menu's quit, which has already
	 * switched to the title (screenMode 0, state 0): the title's images come back as at start-up.
	 */
	static void handleEvent(int event)
	{
		GameResources.handleEvent(event);
		if (event == 3 && screenMode == SCREEN_FRONT)
		{
			GameResources.loadMiscImages();
			GameResources.reloadBaseImages();
		}
	}

	/**
	 * The equipment page's row for a hero: the category of items it takes, in ShopScreen.category
	 * (row 0 the hero's weapons 5 + role, rows 1, 2 and 3 categories 4, 3 and 2).
	 */
	static void setEquipCategory(int row, int role)
	{
		// Row 0 of hero 1 gives category 6; rows 1, 2 and 3 give 4, 3 and 2.
		ShopScreen.category = row == 0 ? 5 + role : 5 - row;
	}

	/** The item bag's list view: its first entry, the number of lists merged and the total length. */
	static void setupList(int first, int count, int length)
	{
		menuItems[0] = first;
		menuItems[1] = count;
		menuItems[2] = length;
	}

	/** Beside a hero's row in the menu: party sprite id (GameResources.playerImages), bottom-centred on x, y, when loaded. */
	static void drawPartySprite(Graphics g, int x, int y, int id)
	{
		if (GameResources.playerImages[id] != null)
		{
			g.setClip(0, 0, 240, 240);
			g.drawImage(GameResources.playerImages[id], x, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Text in lines: broken at "\n" (or '&') and wherever a line would be wider than 160 px, each
	 * line lineGap px below the last, anchored at x as anchor says (17: centred on x, top at y).
	 */
	static void drawCenteredText(Graphics g, String text, int x, int y, int lineGap, int anchor)
	{
		g.setClip(0, 0, 240, 240);
		g.setFont(font);
		g.setColor(16777215);
		int start = 0;
		int line = 0;
		for (int i = 0; i <= text.length(); i++)
		{
			boolean end = i == text.length() || text.charAt(i) == '\n' || text.charAt(i) == '&';
			// This follows the same rule as showTip but with a 160 px limit, and '&' also breaks a
			// line.
			if (end || font.substringWidth(text, start, i - start + 1) > 160)
			{
				g.drawString(text.substring(start, i), x, y + line * (font.getHeight() + lineGap), anchor);
				line++;
				start = end ? i + 1 : i;
			}
		}
	}

	/**
	 * Text in color with an outline, top-left at (x, y), broken into lines no wider than width
	 * (and at line breaks); lines from line first on, at most lines of them, lineGap apart. The
	 * message box and the intro's caption use it.
	 */
	static void drawTextLine(Graphics g, String text, int x, int y, int lineGap, int width, int lines, int first, int color, int outline)
	{
		if (text == null)
		{
			return;
		}
		g.setFont(font);
		int line = 0;
		int start = 0;
		while (start < text.length() && line < first + lines)
		{
			int end = start;
			// The end == start test puts at least one character on every line, so a character
			// wider than width cannot stall the loop. A '\n' ends the line without being drawn.
			while (end < text.length() && text.charAt(end) != '\n' && (end == start || font.substringWidth(text, start, end + 1 - start) <= width))
			{
				end++;
			}
			// Lines before first are measured and counted but not drawn, so first scrolls the text
			// by whole lines.
			if (line >= first)
			{
				GameResources.drawOutlinedText(g, text.substring(start, end), x, y + (line - first) * (font.getHeight() + lineGap), 20, outline, color);
			}
			line++;
			start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
		}
	}

	/**
	 * The world map's party (LevelSelect.draw): the member in party slot slot, facing right with its
	 * feet at (x, y) on the screen; a slot past the party draws nothing.
	 */
	static void drawSlotActor(Graphics g, int x, int y, int slot)
	{
		if (slot >= partyCount())
		{
			return;
		}
		PartyMember member = players[slot];
		int mapX = member.x;
		int mapY = member.y;
		int facing = member.heading;
		// render draws at the map position less the camera.
		member.setPosition(GameMap.cameraX + x, GameMap.cameraY + y);
		member.heading = 3;
		member.render(g);
		member.setPosition(mapX, mapY);
		member.heading = facing;
	}

	// The map.
	/**
	 * Builds the map GameMap.mapId names, on the loader's thread (GameResources.run, code 4, after
	 * resetSprites): its scenery, collision boxes and routes (MapData) before GameMap.loadMap reads
	 * its ground from /res/map/0, then its records; the party gathers on the leader, the camera
	 * centres it and the ground cache is painted.
	 */
	static void initMap()
	{
		int id = GameMap.mapId;
		GameMap.objectList = MapData.objects(id);
		GameMap.collisionBoxes = MapData.boxes(id);
		WeaponScreen.routes = MapData.routes(id);
		if (mapView == null)
		{
			mapView = new GameMap();
		}
		mapView.loadMap();
		GameMap.eventData = MapData.records(id);
		spawnRecords();
		PartyMember leader = players[0];
		leader.setActive(true);
		leader.setState((byte) 1);
		leader.moveX = 0;
		leader.moveY = 0;
		// The trail is refilled at the leader, so the followers do not walk in from positions on
		// the old map.
		for (int i = 0; i < trailX.length; i++)
		{
			trailX[i] = leader.x;
			trailY[i] = leader.y;
			trailFacing[i] = leader.heading;
		}
		for (int i = 1; i < players.length; i++)
		{
			players[i].setPosition(leader.x, leader.y);
			players[i].heading = leader.heading;
			players[i].setState((byte) 1);
		}
		for (int i = 0; i < players.length; i++)
		{
			GameResources.loadNpcImage(i);
		}
		GameResources.loadFaceImage();
		GameResources.loadEffectImage(0);
		GameResources.loadEffectImage(1);
		BattleData.load();
		// The effect a chasing NPC plays on the leader it catches.
		if (SpriteEffect.images[17] == null)
		{
			SpriteEffect.images[17] = GameResources.loadImage(10, "17");
		}
		catcherIndex = -1;
		talkingNpc = -1;
		followCamera();
		GameMap.initBuffer();
		// The ground was just painted by initBuffer, so no repaint is asked for.
		renderReset = false;
	}

	/**
	 * The map scene into g: the ground (unless g is the ground cache itself, which already holds
	 * it), its animated objects, the floor switches, then the sprites from back to front by their
	 * foot line (the scenery, the NPCs, the party, the coins and the traps), each queueing the
	 * arch tops over it, the queued tops and the animated tops. Drawn into the ground cache (a save
	 * thumbnail), the cache is repainted at the next frame.
	 */
	static void renderMap(Graphics g)
	{
		boolean intoCache = g == GameMap.groundGraphics;
		if (!intoCache)
		{
			GameMap.drawGround(g);
		}
		GameMap.drawObjects(g);
		for (int i = 0; i < switchCount; i++)
		{
			switches[i].render(g);
		}
		int count = 0;
		if (GameMap.objectList != null)
		{
			for (int i = 0; i < GameMap.objectList.length / 3; i++)
			{
				int image = Math.abs(GameMap.objectList[i * 3]);
				// objectList holds three values an object (image, left, top); its foot line is its
				// top plus its image's height.
				count = addSprite(count, GameMap.objectList[i * 3 + 2] + GameMap.spriteImages[image].getHeight(), i);
			}
		}
		for (int i = 0; i < npcs.length; i++)
		{
			if (npcs[i].isActive())
			{
				// Each entry is kind * 256 + index (256 NPCs, 512 extra NPCs, 768 party, 1024
				// coins, 1280 drop traps, 1536 walk traps). Every index must stay under 256 to
				// decode. For example, 770 is party member 2.
				count = addSprite(count, npcs[i].y, 256 + i);
			}
		}
		for (int i = 0; i < extraNpcs.length; i++)
		{
			if (extraNpcs[i].isActive())
			{
				count = addSprite(count, extraNpcs[i].y, 512 + i);
			}
		}
		for (int i = 0; i < partyCount(); i++)
		{
			count = addSprite(count, players[i].y, 768 + i);
		}
		for (int i = 0; i < coinCount; i++)
		{
			if (coins[i].isActive())
			{
				count = addSprite(count, coins[i].y, 1024 + i);
			}
		}
		for (int i = 0; i < dropTrapCount; i++)
		{
			count = addSprite(count, dropTraps[i].y, 1280 + i);
		}
		for (int i = 0; i < walkTrapCount; i++)
		{
			count = addSprite(count, walkTraps[i].y, 1536 + i);
		}
		for (int i = 0; i < count; i++)
		{
			int index = drawWhat[i] & 255;
			g.setClip(0, 0, 240, 240);
			// The kind is the entry shifted right by 8, so 0 is scenery, 1 an NPC, up to 6 a
			// walking trap.
			switch (drawWhat[i] >> 8)
			{
			case 0:
				int image = Math.abs(GameMap.objectList[index * 3]);
				int left = GameMap.objectList[index * 3 + 1];
				int top = GameMap.objectList[index * 3 + 2];
				GameMap.drawSprite(g, index);
				GameMap.collectPending(left, top, left + GameMap.spriteImages[image].getWidth(), top + GameMap.spriteImages[image].getHeight());
				break;
			case 1:
				npcs[index].paint(g);
				if (npcs[index].type == 23 && !npcs[index].hidden)
				{
					// Its three orbiting markers (NpcActor.updateBehavior moves them).
					for (int k = 0; k < 3; k++)
					{
						npcs[index].drawRound(g, k, false);
					}
				}
				// The NPC's box is centred on x, width / 2 each side, and rises height above its
				// feet.
				GameMap.collectPending(npcs[index].x - (npcs[index].width >> 1), npcs[index].y - npcs[index].height, npcs[index].x + (npcs[index].width >> 1), npcs[index].y);
				break;
			case 2:
				extraNpcs[index].paint(g);
				GameMap.collectPending(extraNpcs[index].x - (extraNpcs[index].width >> 1), extraNpcs[index].y - extraNpcs[index].height, extraNpcs[index].x + (extraNpcs[index].width >> 1), extraNpcs[index].y);
				break;
			case 3:
				players[index].render(g);
				// The body, 20 x 30 over the feet.
				GameMap.collectPending(players[index].x - 10, players[index].y - 30, players[index].x + 10, players[index].y);
				break;
			case 4:
				coins[index].render(g);
				break;
			case 5:
				dropTraps[index].render(g);
				break;
			default:
				walkTraps[index].render(g);
				break;
			}
		}
		g.setClip(0, 0, 240, 240);
		GameMap.drawTop(g);
		GameMap.drawOverlay(g);
		g.setClip(0, 0, 240, 240);
		if (intoCache)
		{
			// Once sprites are drawn into the cache it no longer holds only the ground, so the
			// next frame repaints it whole.
			resetRender();
		}
	}

	/**
	 * Called by GameMap.drawGround before it scrolls the ground cache: the cache is repainted whole
	 * when resetRender asked for it or when it is gone (the battle frees it).
	 */
	static void prepareFrame()
	{
		// The cache covers the map view, 240 x 213, and is remade after a battle has freed it.
		if (GameMap.groundBuffer == null)
		{
			GameMap.groundBuffer = javax.microedition.lcdui.Image.createImage(240, 213);
			GameMap.groundGraphics = GameMap.groundBuffer.getGraphics();
			renderReset = true;
		}
		if (renderReset)
		{
			renderReset = false;
			GameMap.initBuffer();
		}
	}

	/** Asks for the ground cache to be repainted whole at the next frame. */
	static void resetRender()
	{
		renderReset = true;
	}

	/**
	 * Leaves for map mapId with the leader at (x, y) facing that way. The loading step starts the
	 * load in the next frame (so a caller in the middle of a frame finishes it on the old map), then
	 * brings the map in.
	 */
	static void changeMap(int mapId, int x, int y, int facing)
	{
		GameMap.mapId = mapId;
		PartyMember leader = players[0];
		leader.setPosition(x, y);
		leader.heading = leader.frame = facing;
		mapLoadPending = true;
		screenMode = SCREEN_LOADING;
	}

	/** True when the leader stands in the box: at (x, y) top-left, or centred on x with its bottom on y. */
	static boolean checkArea(int x, int y, int width, int height, boolean topLeft)
	{
		PartyMember leader = players[0];
		if (leader == null)
		{
			return false;
		}
		// The box is half-open. Centred on x 100 with width 20, the leader is inside for x 90 to
		// 109.
		int left = topLeft ? x : x - (width >> 1);
		int top = topLeft ? y : y - height;
		return leader.x >= left && leader.x < left + width && leader.y >= top && leader.y < top + height;
	}

	/** The index of the active NPC whose box meets rect, or -1. */
	static int findNpcAt(int[] rect, int mode)
	{
		for (int i = 0; i < npcs.length; i++)
		{
			if (npcs[i] != null && npcs[i].isActive() && npcs[i].intersects(rect))
			{
				return i;
			}
		}
		return -1;
	}

	/** A free NPC slot, or -1. */
	static int findNpcIndex(int from)
	{
		for (int i = from; i < npcs.length; i++)
		{
			// An empty slot or an inactive NPC both count as free.
			if (npcs[i] == null || !npcs[i].isActive())
			{
				return i;
			}
		}
		return -1;
	}

	/** An effect slot with no effect playing (the battle's effectSlots), or -1. */
	static int findFreeEffectSlot()
	{
		for (int i = 0; i < effectSlots.length; i++)
		{
			// An unset slot is never offered; only a slot holding a stopped effect is free.
			if (effectSlots[i] != null && effectSlots[i].isStopped())
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shakes the map's picture: dx pixels across and dy down, back and forth every frame, each one
	 * pixel less after every stepFrames frames (a and b are not read).
	 */
	static void startShake(int a, int b, int dx, int dy, int stepFrames)
	{
		shakeX = dx;
		shakeY = dy;
		// Steps last at least one frame: 0 or a negative rate counts as 1. With dx 4 and rate 2
		// the offset is ±4 for two painted frames, then ±3 and so on, ending after 8.
		shakeRate = stepFrames > 0 ? stepFrames : 1;
		shakeTick = 0;
	}

	// Story scenes.
	/**
	 * The number of party members on the map: the leader and count - 1 behind it. A story level's
	 * walk-in and regroup (LevelScript.update) move that many, from member 0 on.
	 */
	static void setPartyCount(int count)
	{
		actorCount = count;
	}

	/** The dialog showing (a text group 32 row), or null, and the sub-screen it goes back to. */
	static String dialogText;
	static int dialogReturn;

	/**
	 * Shows dialog textId (text group 32) in the dialog box: the map's sub-screen becomes
	 * dialogMode (11 in a story level, which holds the level; 6 for a closed exit met while
	 * walking) until FIRE closes the box and the sub-screen it interrupted comes back. A dialog
	 * shown over another replaces its text.
	 */
	static void showDialog(int textId, int dialogMode)
	{
		// Only the first dialog records where to return, so a dialog shown over another still goes
		// back to the sub-screen before both.
		if (dialogText == null)
		{
			dialogReturn = screenState;
		}
		dialogText = SceneRenderer.getText(32, textId);
		screenState = dialogMode;
	}

	/** A dialog's frame: FIRE closes it. */
	static void updateDialog(int pressed)
	{
		// Only FIRE on its own closes the box; pressed holds a single key's bit.
		if (pressed == KEY_FIRE)
		{
			dialogText = null;
			screenState = dialogReturn;
		}
	}

	/** The dialog box over the bottom of the screen, where the status bar is (hidden meanwhile): three lines of text. */
	static void paintDialog(Graphics g)
	{
		if (dialogText == null)
		{
			return;
		}
		g.setClip(0, 0, 240, 240);
		SceneRenderer.drawFramedBox(g, 0, 160, 240, 80, GameResources.smileIcons[1], GameResources.smileIcons[2], GameResources.smileIcons[0], SceneRenderer.dialogRect);
		g.setClip(0, 0, 240, 240);
		drawTextLine(g, dialogText, SceneRenderer.dialogRect[0] + 6, SceneRenderer.dialogRect[1] + 4, 3, 210, 3, 0, 0, 13561798);
	}

	/**
	 * Before a story level (LevelScript.loadLevel): the members stop where they are, the keys are
	 * cleared, and the level's camera pan (LevelScript op 7) starts from the leader. The screen
	 * buffer the level-21 and level-23 texts are drawn into is made once, off the screen.
	 */
	static void resetScene()
	{
		for (int i = 0; i < players.length; i++)
		{
			players[i].setState((byte) 1);
			players[i].moveX = 0;
			players[i].moveY = 0;
			players[i].stepPending = false;
			players[i].alertType = -1;
		}
		resetInput();
		LevelScript.setCamera(players[0].x, players[0].y);
		if (screenBuffer == null)
		{
			// The buffer is made on the first story level and kept afterwards.
			screenBuffer = javax.microedition.lcdui.Image.createImage(240, 240).getGraphics();
		}
	}

	/**
	 * The story's fade is over (the end of LevelScript op 10, after levels 12 and 28, and when a map
	 * comes in): the picture is back at full brightness and the caption gone.
	 */
	static void resumeScene()
	{
		fadeState = 0;
		fadeLevel = 255;
		fadeTarget = 255;
		LevelScript.message = null;
	}

	/**
	 * The party on the map is the heroes in it, the active roles in their order: member i shows the
	 * i-th of them (its type), as many members as there are heroes; they stand on the leader, and
	 * the trail the others walk in starts there. Run when a story level ends, after its follow-up.
	 */
	static void refreshParty()
	{
		int count = 0;
		for (int i = 0; i < roles.length; i++)
		{
			if (roles[i].isActive())
			{
				// Member i gets the i-th active hero in roles order; members past count keep their
				// old type.
				players[count++].type = i;
			}
		}
		setPartyCount(count);
		partySize = (byte) count;
		PartyMember leader = players[0];
		for (int i = 0; i < trailX.length; i++)
		{
			trailX[i] = leader.x;
			trailY[i] = leader.y;
			trailFacing[i] = leader.heading;
		}
		for (int i = 0; i < players.length; i++)
		{
			players[i].setPosition(leader.x, leader.y);
			players[i].heading = leader.heading;
			players[i].moveX = 0;
			players[i].moveY = 0;
			players[i].setState((byte) 1);
		}
	}

	static void resetInput()
	{
		keyState = 0;
		pressedKeys = 0;
	}

	/** The picture's brightness, 255 full to 0 black, that the story's fades move (startFade). */
	static int fadeLevel = 255;
	static int fadeTarget = 255;
	/** Brightness a frame of a fade. */
	static final int FADE_STEP = 17;
	private static int fadeFrame = -1;
	private static int[] fadeRows;

	/**
	 * Starts a fade of the map's picture to level (0 black, 255 full), kind telling which
	 * (fadeState takes it): 1 darkens from where it is (then 2 once there), 3 comes back from
	 * black (then 0 once there). The track is not read.
	 */
	static void startFade(int level, byte kind, int track)
	{
		fadeTarget = level;
		fadeState = kind;
		if (kind == 3)
		{
			// Kind 3 always starts from black, whatever the current level is.
			fadeLevel = 0;
		}
	}

	/** One step of a running fade; the map's frame calls it too, so a fade moves at most once a frame. */
	static void updateFade()
	{
		// frameTick only advances in updateMap, so a fade steps at most once a map frame however
		// often it is called. A full fade from 255 to 0 takes 15 steps, about 900 ms at FRAME_TIME
		// 60.
		if (fadeFrame == frameTick)
		{
			return;
		}
		fadeFrame = frameTick;
		if (fadeState == 1)
		{
			fadeLevel -= FADE_STEP;
			if (fadeLevel <= fadeTarget)
			{
				fadeLevel = fadeTarget;
				fadeState = 2;
			}
		}
		else if (fadeState == 3)
		{
			fadeLevel += FADE_STEP;
			if (fadeLevel >= fadeTarget)
			{
				fadeLevel = fadeTarget;
				fadeState = 0;
			}
		}
	}

	/**
	 * The fade's darkness over the map (and its HUD), and over it the caption of a story level
	 * (LevelScript.message, set by op 9) while the picture darkens or is dark.
	 */
	static void paintFadeOverlay(Graphics g)
	{
		g.setClip(0, 0, 240, 240);
		if (fadeLevel < 255)
		{
			// The alpha grows as the level falls: at level 170 the overlay is black with alpha 85.
			// drawRGB is called with processAlpha true, so this blends over the map.
			int shade = (255 - fadeLevel) << 24;
			if (fadeRows == null)
			{
				// One band of 16 rows (3840 ints) is drawn 15 times down the screen instead of a
				// full 240 x 240 array.
				fadeRows = new int[240 * 16];
			}
			// The band is refilled only when the shade changes; entry 0 stands for the whole band.
			if (fadeRows[0] != shade)
			{
				for (int i = 0; i < fadeRows.length; i++)
				{
					fadeRows[i] = shade;
				}
			}
			for (int y = 0; y < 240; y += 16)
			{
				g.drawRGB(fadeRows, 0, 240, 0, y, 240, 16, true);
			}
		}
		if (LevelScript.message != null && (fadeState == 1 || fadeState == 2) && (screenState == 10 || screenState == 11))
		{
			drawCenteredText(g, LevelScript.message, 120, 110, 4, 17);
		}
	}

	/**
	 * Level 6 ends with hero 0 leaving (its follow-up sets cameraLocked) and the picture going dark.
	 * Once it is dark, the story goes on where level 7 plays, map 47, with the two heroes that
	 * level places there: hero 1 leading, hero 2 behind.
	 */
	static void checkFlashback()
	{
		if (cameraLocked && fadeState == 2 && screenState == 0)
		{
			cameraLocked = false;
			players[0].type = 1;
			players[1].type = 2;
			setPartyCount(2);
			changeMap(47, 222, 304, 3);
		}
	}

	static void setScene(int scene)
	{
		screenState = scene;
	}

	/** The opening's end (Stage.unload): its actors leave the NPC slots. */
	static void clearNpcs()
	{
		for (int i = 0; i < npcs.length; i++)
		{
			npcs[i] = new NpcActor();
		}
	}

	// Battles.
	/** Where the heroes stand in a battle, by slot (x, y: the point they stand on). */
	static final int[][] HERO_SPOTS = { { 55, 158 }, { 45, 128 }, { 45, 188 } };
	/** Where the monsters stand, by place in the battle. */
	static final int[][] ENEMY_SPOTS = { { 185, 178 }, { 205, 148 }, { 165, 205 } };

	/**
	 * Sets up the battle that battleId names (GameResources.run, codes 5 and 9): the first enemyCount
	 * of its monsters (all of them when enemyCount is 0) from their stat rows, the heroes of the party
	 * at their places, the counters, the Bullet pool and the effect slots.
	 */
	static void initBattle()
	{
		BattleData.load();
		Attacker.initSkillMap();
		byte[] row = BattleData.battles[battleId];
		// A count of 0, or one larger than the battle's row, takes every monster the row names.
		if (enemyCount <= 0 || enemyCount > row.length)
		{
			enemyCount = row.length;
		}
		// There are always three Attacker objects, one a place; only the first enemyCount are set
		// up from stat rows. targetPlaces is reset to 0, 1, 2 for every place.
		enemies = new Attacker[ENEMY_SPOTS.length];
		for (int i = 0; i < enemies.length; i++)
		{
			enemies[i] = new Attacker();
			if (i < enemyCount)
			{
				// Its place i goes with it: the target choice (GameResources.targetPlaces, the
				// places in order) drops it when it falls.
				enemies[i].init(BattleData.monsters[row[i]], i, ENEMY_SPOTS[i][0], ENEMY_SPOTS[i][1], row[i]);
			}
			GameResources.targetPlaces[i] = (byte) i;
		}
		Attacker.fallenCount = 0;
		BattleScreen.resetSelection();
		int fighters = 0;
		for (int i = 0; i < roles.length; i++)
		{
			Role hero = roles[i];
			// Every slot's kind is set, including heroes not in the party; countFallen counts only
			// the slots later set to -1.
			fighterKinds[i] = (byte) hero.type;
			if (hero.isActive())
			{
				fighters++;
				hero.restart(HERO_SPOTS[i][0], HERO_SPOTS[i][1]);
				hero.resetBuffs();
				hero.resetBattleExp(0);
				// A hero at 0 hp is down from the start.
				if (hero.hp <= 0)
				{
					hero.changeState((byte) 13);
				}
				// Once the selected slot holds an active hero this test stays false, so the first
				// active hero is chosen only when the current one is not in the party.
				if (!roles[BattleScreen.selectedSlot].isActive())
				{
					BattleScreen.selectedSlot = i;
				}
			}
		}
		// The fail screen opens when the fallen heroes (countFallen) number Role.roleCount.
		Role.roleCount = (byte) fighters;
		// New bullets and effect slots each battle, so nothing carries over from the last fight.
		for (int i = 0; i < BattleScreen.bullets.length; i++)
		{
			BattleScreen.bullets[i] = new Bullet();
		}
		for (int i = 0; i < effectSlots.length; i++)
		{
			effectSlots[i] = new SpriteEffect();
		}
		fightPhase = 0;
		tick = 0;
		countdownTimer = 0;
		failTimer = 0;
		turnCount = roundCount = actionCount = comboCount = 0;
		winAnimating = attacking = bossSpawned = false;
	}

	/** Loads the battle's art once the battle is set up (GameResources.run, after the fight art). */
	static void startBattle()
	{
		GameResources.loadSceneImages();
		GameResources.loadGameMenuImages();
		for (int i = 0; i < enemyCount; i++)
		{
			GameResources.loadFightEnemyImage(enemies[i].type);
		}
		// The bottom panel is framed with the same pieces as the battle's menus.
		for (int i = 0; i < GameResources.panelImages.length; i++)
		{
			GameResources.panelImages[i] = GameResources.fightImages[i + 1];
		}
		if (GameResources.winBackground[1] == null)
		{
			GameResources.winBackground[1] = GameResources.loadImage(1, "win1");
		}
		inBattle = true;
	}

	/**
	 * Starts battle id before backdrop terrain (1 to 5, GameMap.battleTerrain), with every monster it
	 * names: the wipe (ScreenTransition mode 9) covers the screen, then opens the battle
	 * (changeScreen 5), or the tutorial battle (9) when tutorial is set. The reward tier follows the
	 * region of the map (stageNo).
	 */
	static void startBattle(int terrain, int id, boolean tutorial)
	{
		GameMap.battleTerrain = terrain;
		battleId = id;
		enemyCount = 0;
		stageNo = areaIndex;
		BattleScreen.paused = tutorial;
		ScreenTransition.mode = 9;
		ScreenTransition.counter = 0;
	}

	/**
	 * The map's part in battles, once a map frame (the map's paint draws the wipe): when a chasing
	 * monster has caught the leader (NpcActor records itself in catcherIndex, catcherId and
	 * catcherSpeed; catcherId is -1 when none has), its battle starts, the one its id names, with as
	 * many monsters as its speed (1 to 3; all the battle names when 0). A battle's wipe over the map
	 * (9 into a battle, 3 back from an escape) moves on. Back from a battle, the caught record is
	 * cleared (catcherIndex -1: the leader walks again) and the map's music plays again.
	 */
	static void checkEncounter()
	{
		if (ScreenTransition.mode != 0)
		{
			// The battle's wipe advances 2 a map frame while any transition runs.
			ScreenTransition.counter += 2;
		}
		else if (catcherId != -1)
		{
			startBattle(GameMap.battleTerrain, catcherId, false);
			// enemyCount must be set after startBattle, which zeroes it. A catcher speed of 0
			// keeps every monster of the battle.
			enemyCount = catcherSpeed;
			// The caught record is cleared here so the battle starts once, while the wipe then
			// runs in the first branch.
			catcherId = -1;
		}
		else if (!inBattle)
		{
			// The battle is over: the leader walks again (walk), to the map's music.
			catcherIndex = -1;
			// Track 5 is the fight music; only that is swapped for the map's track 4, so other
			// music keeps playing.
			if (musicTrack == 5)
			{
				musicTrack = 4;
				GameResources.startMusicTrack(musicTrack);
			}
		}
	}

	/** One battle frame: the keys, then the fight (nothing while the battle loads). */
	static void updateBattle(int pressed)
	{
		if (GameResources.busy)
		{
			return;
		}
		try
		{
			if (pressed != 0)
			{
				BattleScreen.handleKey(pressed);
			}
			BattleScreen.update();
		}
		catch (RuntimeException e)
		{
			System.out.println("battle update er: " + e);
		}
	}

	static void clearBattle()
	{
		enemies = new Attacker[0];
		enemyCount = 0;
	}

	/** After the reward of a won battle: each kind of monster beaten is marked (saved with the game). */
	static void finishWin()
	{
		for (int i = 0; i < enemyCount; i++)
		{
			// defeatFlags is indexed by monster type, so several monsters of one kind set the same
			// entry.
			Attacker.defeatFlags[enemies[i].type] = 1;
		}
	}

	/** True when a living hero has learned a skill in this battle. */
	static boolean hasNewSkill()
	{
		for (int i = 0; i < roles.length; i++)
		{
			if (roles[i].isActive() && !roles[i].isKnockedOut() && roles[i].rankUp)
			{
				return true;
			}
		}
		return false;
	}

	/** The number of fallen heroes. */
	static int countFallen()
	{
		int fallen = 0;
		for (int i = 0; i < fighterKinds.length; i++)
		{
			if (fighterKinds[i] == -1)
			{
				fallen++;
			}
		}
		return fallen;
	}

	// The tutorial battle's tips (BattleScreen states 20 and 21): text group 35, three lines a page.
	static String[] tipLines = new String[0];
	static int tipLine;
	private static boolean tipTurned;

	/** Keys while a dialog shows: confirm turns to the tip's next page, if it has one. */
	static void processKey(int key, boolean dialog)
	{
		tipTurned = false;
		// Confirm turns the page only while a later page exists. For 7 lines the pages start at 0,
		// 3 and 6, and at 6 the check 9 < 7 fails.
		if (dialog && (key == KEY_FIRE || key == KEY_LEFT_SOFT) && tipLine + 3 < tipLines.length)
		{
			tipLine += 3;
			// processKey must run before processDialogKey for the same key: tipTurned keeps the
			// press that turned a page from also closing the tip.
			tipTurned = true;
		}
	}

	/** Confirm on a tip's last page closes it, and the tutorial's script goes on (state 20). */
	static void processDialogKey(int key)
	{
		if (!tipTurned && (key == KEY_FIRE || key == KEY_LEFT_SOFT))
		{
			setState(20);
		}
	}

	/** Shows tutorial tip number tip, in lines of at most 220 px (and at each "\n"). */
	static void showTip(int tip)
	{
		String text = SceneRenderer.getText(35, tip);
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++)
		{
			boolean end = i == text.length() || text.charAt(i) == '\n';
			// The width is tested with character i included, so a line breaks before the character
			// that would pass 220 px. The end test comes first, so substringWidth never reads past
			// the text.
			if (end || font.substringWidth(text, start, i - start + 1) > 220)
			{
				lines.addElement(text.substring(start, i));
				start = end ? i + 1 : i;
			}
		}
		tipLines = new String[lines.size()];
		lines.copyInto(tipLines);
		tipLine = 0;
	}

	/** Effects move as they are drawn (SpriteEffect.paintFrames, drawOverlay): a tick has nothing more to do. */
	static void updateEffects()
	{
	}

	/** The fail screen's title; input opens after 90 frames of it (BattleScreen state 7). */
	static void drawFail(Graphics g)
	{
		// The timer counts painted frames of the fail screen, not updates.
		failTimer++;
		if (GameResources.failImage != null)
		{
			g.setClip(0, 0, 240, 240);
			g.drawImage(GameResources.failImage, 120, 90, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** The battle's start (state 19, 44 ticks of countdownTimer): the count 3, 2, 1 (num2 to num0), then the fight banner. */
	static void drawCountdown(Graphics g)
	{
		g.setClip(0, 0, 240, 240);
		// countdownTimer 0 to 10 shows image 2, 11 to 21 image 1, 22 to 32 image 0, and 33 on the
		// banner.
		javax.microedition.lcdui.Image image = countdownTimer < 33 ? GameResources.scaledNumberImages[2 - countdownTimer / 11] : GameResources.fightPanelImage;
		if (image != null)
		{
			g.drawImage(image, 120, 100, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** The tutorial tip's box, its top-left corner at (x, y): the page's three lines. */
	static void drawTipBox(Graphics g, int x, int y)
	{
		if (state != 21)
		{
			return;
		}
		g.setClip(0, 0, 240, 240);
		g.setColor(0);
		g.fillRect(x + 4, y, 232, 56);
		g.setColor(16777215);
		g.drawRect(x + 4, y, 231, 55);
		g.setFont(font);
		for (int i = 0; i < 3 && tipLine + i < tipLines.length; i++)
		{
			g.drawString(tipLines[tipLine + i], x + 10, y + 3 + i * 17, 20);
		}
	}

	/** Drawn over every battle state: the effects of the effect slots (a monster's last puff). */
	static void drawOverlay(Graphics g)
	{
		for (int i = 0; i < effectSlots.length; i++)
		{
			if (effectSlots[i] != null)
			{
				effectSlots[i].paintFrames(g, true);
			}
		}
	}

	/** Puts one fighter into the draw list: kind 1 a hero, 2 a monster, at the given depth. */
	static void addDrawEntry(int slot, int kind, int index, int depth)
	{
		drawOrder[slot][0] = kind;
		drawOrder[slot][1] = index;
		drawOrder[slot][2] = depth;
	}

	/** Sorts the first count entries of the draw list by depth, nearest last. */
	static void sortDrawOrder(int count)
	{
		for (int i = 1; i < count; i++)
		{
			int[] entry = drawOrder[i];
			int j = i - 1;
			// The test is strictly greater, so fighters at equal depth keep their order. Rows move
			// as array references. Depths 178, 148, 205 come out as 148, 178, 205.
			while (j >= 0 && drawOrder[j][2] > entry[2])
			{
				drawOrder[j + 1] = drawOrder[j];
				j--;
			}
			drawOrder[j + 1] = entry;
		}
		drawCount = count;
	}

	/** Start-up: the text table, the font, the title's images and the music players. */
	private void load()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		charWidth = font.charWidth('\u4e2d');
		GameResources.loadStatusIcons();
		repaint();
		textTable = loadTextTable("/res/text.txt");
		GameResources.loadMiscImages();
		GameResources.reloadBaseImages();
		GameResources.loadArrowImages();
		GameResources.loadBackImage();
		GameResources.loadMusicTracks();
		state = 0;
		screenMode = SCREEN_FRONT;
	}

	/**
	 * Reads the text table: one row a line, "group row text", UTF-8; "\n" in a text is a line break.
	 * Each group gets as many rows as its highest row number needs.
	 */
	static String[][] loadTextTable(String path)
	{
		// The table is fixed at 80 groups. A group number of 80 or more throws, and the catch
		// below stops reading the rest of the file.
		String[][] table = new String[80][];
		try
		{
			InputStream in = GameState.class.getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do
			{
				c = reader.read();
				if (c == '\n' || c == -1)
				{
					addTextRow(table, line.toString());
					line.setLength(0);
				}
				else if (c != '\r')
				{
					line.append((char) c);
				}
			}
			while (c != -1);
			reader.close();
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append("text table err: ").append(e).toString());
		}
		// Every group ends up non-null, so a missing group reads as length 0.
		for (int group = 0; group < table.length; group++)
		{
			if (table[group] == null)
			{
				table[group] = new String[0];
			}
		}
		return table;
	}

	private static void addTextRow(String[][] table, String line)
	{
		if (line.length() == 0 || line.charAt(0) == '#')
		{
			return;
		}
		int first = line.indexOf(' ');
		int second = line.indexOf(' ', first + 1);
		// A line with fewer than two spaces has no text field and is skipped.
		if (first < 0 || second < 0)
		{
			return;
		}
		int group = Integer.parseInt(line.substring(0, first));
		int row = Integer.parseInt(line.substring(first + 1, second));
		StringBuffer text = new StringBuffer();
		for (int i = second + 1; i < line.length(); i++)
		{
			char ch = line.charAt(i);
			// A backslash followed by 'n' becomes a line break; any other backslash is kept as it
			// is.
			if (ch == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n')
			{
				text.append('\n');
				i++;
			}
			else
			{
				text.append(ch);
			}
		}
		String[] rows = table[group];
		if (rows == null || rows.length <= row)
		{
			String[] grown = new String[row + 1];
			if (rows != null)
			{
				System.arraycopy(rows, 0, grown, 0, rows.length);
			}
			// Gaps are filled with "", so no row below the highest is null. Writing row 5 into a
			// group of 2 rows gives 6 rows, with rows 2 to 4 empty.
			for (int i = rows == null ? 0 : rows.length; i < row; i++)
			{
				grown[i] = "";
			}
			table[group] = rows = grown;
		}
		rows[row] = text.toString();
	}

	/** One frame: the keys pressed since the last frame go to the screen in charge. */
	void update()
	{
		// The press is read and cleared before dispatch, so each press reaches the screen in one
		// frame only. A press that comes in during the frame waits for the next one.
		int pressed = pressedKeys;
		pressedKeys = 0;
		switch (screenMode)
		{
		case SCREEN_FRONT:
			menuScreen.handleKey(pressed);
			break;
		case SCREEN_LOADING:
			updateLoading();
			break;
		case SCREEN_MAP:
			updateMap(pressed);
			break;
		case 5:
		case 9:
			updateBattle(pressed);
			break;
		default:
			break;
		}
		// The exit and game-channel prompts end the game by clearing the music track.
		if (musicTrack == -1)
		{
			// A track of -1 ends the loop and the MIDlet after this frame's update.
			running = false;
			GameMIDlet.instance.notifyDestroyed();
		}
	}

	protected void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 240);
		switch (screenMode)
		{
		case SCREEN_FRONT:
			menuScreen.paint(g);
			break;
		case SCREEN_LOADING:
			paintLoading(g);
			break;
		case SCREEN_MAP:
			paintMap(g);
			break;
		case 5:
		case 9:
			// Black while the battle loads.
			if (GameResources.busy)
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 240);
			}
			else
			{
				BattleScreen.paint(g);
			}
			break;
		default:
			break;
		}
	}

	/** Turns a device key into the bit code the screens compare; 0 for a key they do not use. */
	int keyBit(int keyCode)
	{
		switch (keyCode)
		{
		// Number keys are matched before game actions: 2, 4, 6, 8 and 5 move and fire, while 1, 3,
		// 7 and 9 get bits 64, 128, 256 and 512 (7 and 9 open menu pages).
		case KEY_NUM0:
			return KEY_NUM0_BIT;
		case KEY_NUM1:
			return 64;
		case KEY_NUM2:
			return KEY_UP;
		case KEY_NUM3:
			return 128;
		case KEY_NUM4:
			return KEY_LEFT;
		case KEY_NUM5:
			return KEY_FIRE;
		case KEY_NUM6:
			return KEY_RIGHT;
		case KEY_NUM7:
			return 256;
		case KEY_NUM8:
			return KEY_DOWN;
		case KEY_NUM9:
			return 512;
		case KEY_POUND:
			return KEY_POUND_BIT;
		case -6:
			return KEY_LEFT_SOFT;
		case -7:
			return KEY_RIGHT_SOFT;
		default:
			break;
		}
		int action = 0;
		try
		{
			// getGameAction throws IllegalArgumentException for a code that is no key, and such a
			// code maps to 0.
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
		}
		switch (action)
		{
		case UP:
			return KEY_UP;
		case DOWN:
			return KEY_DOWN;
		case LEFT:
			return KEY_LEFT;
		case RIGHT:
			return KEY_RIGHT;
		case FIRE:
			return KEY_FIRE;
		default:
			return 0;
		}
	}

	protected void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		// pressedKeys keeps only the latest press before the next frame reads it. A key that maps
		// to 0 replaces an earlier press with nothing, while keyState collects every key held.
		pressedKeys = bit;
		keyState |= bit;
	}

	protected void keyReleased(int keyCode)
	{
		keyState &= ~keyBit(keyCode);
	}

	// The in-game menu (screenState SCREEN_MENU on the map) and saving.
	static final int SCREEN_MENU = 2;
	static GameMenuScreen gameMenu = new GameMenuScreen();
	/** Play time in seconds up to playStart (ms), for the save slots' times. */
	static int playTime;
	static long playStart;

	/** A new game (and the set-up before a saved game is read): fresh item tables, play time from 0. */
	static void resetItems()
	{
		Inventory.initTables();
		playTime = 0;
		playStart = System.currentTimeMillis();
	}

	/** After a saved game is read: its map comes in with the leader where the game was saved. */
	static void resumeGame()
	{
		refreshParty();
		changeMap(GameMap.mapId, players[0].x, players[0].y, players[0].heading);
	}

	/**
	 * The in-game menu's share of a map frame, called first by the map's update: while the menu is
	 * open it takes the keys (true: the map does nothing else this frame); while walking, the time
	 * task gauge counts the frame and the menu keys open the menu (true when one did).
	 */
	static boolean updateMenu(int pressed)
	{
		if (screenState == SCREEN_MENU)
		{
			// The help page reads its keys here.
			keys[3] = pressed;
			gameMenu.handleKey(pressed);
			return true;
		}
		if (screenState == 0 && instance.isReady())
		{
			// The time task's gauge counts only walking frames with no wipe and unlocked input.
			if (GameMenuScreen.activeGauge == 5)
			{
				GameMenuScreen.tickGauges();
			}
			return openMenu(pressed);
		}
		return false;
	}

	/**
	 * The map's menu keys, as the help page names them: the left soft key opens the menu at its
	 * wheel, 7 at its item page and 9 at its quest page; back from those two pages goes straight
	 * back to the map (pendingMove). GameResources.handleEvent(2) takes the save thumbnail around
	 * the leader and resets the cursors. True when a key opened the menu.
	 */
	static boolean openMenu(int pressed)
	{
		if (pressed != KEY_LEFT_SOFT && pressed != 256 && pressed != 512)
		{
			return false;
		}
		GameResources.handleEvent(2);
		screenState = SCREEN_MENU;
		setState(0);
		// Keys 7 and 9 go straight to the item page (tab 2, state 31) or the quest page (tab 5,
		// state 50).
		if (pressed != KEY_LEFT_SOFT)
		{
			pendingMove = true;
			pendingState = 0;
			GameMenuScreen.tabIndex = pressed == 256 ? 2 : 5;
			setState(pressed == 256 ? 31 : 50);
		}
		return true;
	}

	/** The open menu, drawn over the map picture. */
	static void paintMenu(Graphics g)
	{
		gameMenu.paint(g);
	}

	// The map world (screenMode 4): the opening, the map screen and the party walking on it.
	static final int SCREEN_MAP = 4;
	/** Pixels the leader walks a frame. */
	static final int WALK_STEP = 4;
	/** Leader steps between one party member and the next behind it. */
	static final int FOLLOW_GAP = 6;
	/** The one GameMap object that reads the maps (GameMap.loadMap needs an instance). */
	static GameMap mapView;
	/** A map change waits for the loading step to start it (changeMap), then for the loader. */
	static boolean mapLoadPending, mapLoading;
	/** The ground cache is repainted whole at the next drawGround (resetRender). */
	static boolean renderReset;
	/** The NPC that is saying its line (SceneRenderer.startMessage), or -1. */
	static int talkingNpc = -1;
	/** The mini-map side panel is sliding in (key 0) or out. */
	static boolean sidePanelOpen;
	/** Screen shake: how far across and down, and the frames each step of it lasts. */
	static int shakeX, shakeY, shakeRate, shakeTick;
	/** The leader's last steps, a ring the other members walk in. */
	static int[] trailX = new int[32], trailY = new int[32], trailFacing = new int[32];
	static int trailHead;
	/** The map's objects besides the NPCs and the markers, from its records (MapData). */
	static CoinPickup[] coins = new CoinPickup[8];
	static TrapActor[] switches = new TrapActor[8];
	static AnimatedActor[] dropTraps = new AnimatedActor[4];
	static WalkingTrap[] walkTraps = new WalkingTrap[4];
	static int coinCount, switchCount, dropTrapCount, walkTrapCount, markerCount;
	/** The draw list of one frame: foot line and kind * 256 + index of each sprite. */
	private static int[] drawY = new int[96], drawWhat = new int[96];

	/**
	 * The loading step (screenMode 1): starts the map load that changeMap asked for, and once the
	 * loader is done (GameResources.busy) brings the map in: walking, the reveal (an even grid fade)
	 * and the area's title banner.
	 */
	static void updateLoading()
	{
		if (mapLoadPending)
		{
			mapLoadPending = false;
			// The load starts one frame after changeMap, and the map comes in only when the loader
			// has cleared busy. The two flags keep these two steps apart.
			mapLoading = true;
			new GameResources().startLoading(4);
		}
		else if (mapLoading && !GameResources.busy)
		{
			mapLoading = false;
			screenMode = SCREEN_MAP;
			screenState = 0;
			// A new map comes in at full brightness, whatever fade the story left, with no dialog.
			resumeScene();
			dialogText = null;
			ScreenTransition.start(0);
			SceneRenderer.startFlash();
		}
	}

	/** Black while a map loads; otherwise the start-up backdrop. */
	static void paintLoading(Graphics g)
	{
		if (mapLoadPending || mapLoading)
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 240);
		}
		else if (GameResources.statusIcons[1] != null && GameResources.logoFrames[3] != null)
		{
			MenuScreen.drawBackdrop(g);
		}
	}

	/**
	 * One frame of the map world. screenState 1 is the opening (Stage) and 3 its hand-off to the
	 * first map; on the map, 0 is walking, 10 a story level (LevelScript) and 11 its dialog, which
	 * the map goes on around (NPCs, objects, triggers) while the level moves the party.
	 */
	static void updateMap(int pressed)
	{
		frameTick++;
		if (screenState == 1)
		{
			Stage.update();
			return;
		}
		if (screenState == 3)
		{
			// The opening is over (Stage's setScene(3)): the map the new game named comes in.
			Stage.unload();
			changeMap(GameMap.mapId, players[0].x, players[0].y, players[0].heading);
			return;
		}
		// Each share returns true when it owns the frame, so only one of them takes the keys. The
		// map, its transitions and its NPCs stand still while the menu, world map, weapon screen
		// or shop is open.
		if (updateMenu(pressed))
		{
			return;
		}
		if (updateWorldMap(pressed))
		{
			return;
		}
		if (updateWeapon(pressed))
		{
			return;
		}
		if (updateShop(pressed))
		{
			return;
		}
		GameMap.tick++;
		ScreenTransition.update();
		checkEncounter();
		PartyMember leader = players[0];
		int fromX = leader.x;
		int fromY = leader.y;
		if (screenState == 10)
		{
			// A story level runs (LevelScript.loadLevel set 10). Its dialogs (showDialog, screenState
			// 11) hold the level until they close: they are the story's to show and close.
			LevelScript.update();
			for (int i = 0; i < players.length; i++)
			{
				players[i].applyStep();
			}
			if (screenState != 10 && screenState != 11)
			{
				// The level is over and its follow-up has run: the party is the heroes in it.
				refreshParty();
			}
			// The level may have left the map (a battle or a map change), and then the rest of the
			// map frame is skipped.
			if (screenMode != SCREEN_MAP)
			{
				return;
			}
		}
		else if (screenState == 0)
		{
			walk(pressed);
		}
		else if (dialogText != null)
		{
			// A dialog (11 in a level, 6 at a closed exit) waits for FIRE.
			updateDialog(pressed);
		}
		updateFade();
		// A level starts only from walking (LevelScript.checkTriggers also waits out a running
		// level and its dialogs), not while a closed exit's dialog shows.
		if (screenState == 0 || screenState == 10 || screenState == 11)
		{
			// This runs in story states 10 and 11 as well, since checkTriggers itself waits out a
			// running level.
			LevelScript.checkTriggers();
		}
		QuestManager.update();
		// The closed exits are met by walking into them, so a party that the world map lands in
		// one (map 46) walks out of it again.
		if (screenState == 0 && (leader.x != fromX || leader.y != fromY) && SceneRenderer.updateTriggers())
		{
			// An exit that is still closed puts the leader back where it stood.
			leader.setPosition(fromX, fromY);
		}
		// Because the loop also tests screenState, a change made during it stops further exits.
		for (int i = 0; screenState == 0 && i < markerCount; i++)
		{
			// An exit whose box the leader's feet enter takes the party to its map (MapData); the
			// old map's objects meet the leader no more.
			Marker exit = markers[i];
			if (exit.overlaps(leader.getBounds(false)))
			{
				changeMap(exit.getDestMap(), exit.getDestX(), exit.getDestY(), exit.getDestFacing());
				return;
			}
		}
		checkFlashback();
		if (talkingNpc != -1 && !SceneRenderer.messageActive)
		{
			// The message is over: the NPC goes back to what it was doing.
			NpcActor npc = npcs[talkingNpc];
			talkingNpc = -1;
			npc.stopped = false;
			npc.alertType = -1;
			npc.setState((byte) 1);
		}
		for (int i = 0; i < npcs.length; i++)
		{
			npcs[i].updateBehavior();
		}
		for (int i = 0; i < extraNpcs.length; i++)
		{
			extraNpcs[i].updateBehavior();
		}
		updateMapObjects();
		for (int i = 0; i < partyCount(); i++)
		{
			players[i].animate();
		}
		if (screenState == 0)
		{
			followCamera();
		}
		// The panel slides 12 px a frame to -96, which takes 8 frames.
		if (sidePanelOpen && slideX > -96)
		{
			slideX -= 12;
		}
		else if (!sidePanelOpen && slideX < 0)
		{
			slideX += 12;
		}
	}

	/** The members on the map: the leader and the actorCount - 1 behind it. */
	static int partyCount()
	{
		// The count is clamped to 1 to 3: actorCount 0 gives 1 and 5 gives 3.
		return actorCount < 1 ? 1 : actorCount > players.length ? players.length : actorCount;
	}

	/**
	 * Walking (screenState 0): the arrows move the leader WALK_STEP a frame, facing the way it goes,
	 * unless its feet would leave the map's ground (GameMap.isSolidArea: every corner on a code of
	 * the walkable list) or touch a collision box; the others follow in its steps. FIRE talks to
	 * the NPC in front, or closes the message showing; key 0 slides the mini-map in or out; # steps the
	 * status bar's hero (BattleScreen.selectedSlot) to the next one in the party. Nothing
	 * moves while a wipe runs, the input is locked, or a chasing NPC has caught the leader
	 * (catcherIndex, until its battle is over).
	 */
	static void walk(int pressed)
	{
		PartyMember leader = players[0];
		if (SceneRenderer.messageActive)
		{
			if (pressed == KEY_FIRE)
			{
				SceneRenderer.stopMessage();
			}
			return;
		}
		if (!instance.isReady() || catcherIndex != -1)
		{
			if (leader.state != 1)
			{
				leader.setState((byte) 1);
			}
			return;
		}
		if (pressed == KEY_FIRE)
		{
			talk();
			return;
		}
		if (pressed == KEY_NUM0_BIT)
		{
			sidePanelOpen = !sidePanelOpen;
		}
		if (pressed == KEY_POUND_BIT)
		{
			for (int i = 1; i <= roles.length; i++)
			{
				int next = (BattleScreen.selectedSlot + i) % roles.length;
				if (roles[next].isActive())
				{
					BattleScreen.selectedSlot = next;
					break;
				}
			}
		}
		// Only the four direction bits count, from the keys held now and from a tap released
		// before this frame. When several are held, up wins over down, down over left, and left
		// over right.
		int held = (keyState | pressed) & 15;
		int facing = (held & KEY_UP) != 0 ? 0 : (held & KEY_DOWN) != 0 ? 1 : (held & KEY_LEFT) != 0 ? 2 : (held & KEY_RIGHT) != 0 ? 3 : -1;
		if (facing == -1)
		{
			if (leader.state != 1)
			{
				leader.setState((byte) 1);
			}
			return;
		}
		leader.heading = leader.frame = facing;
		leader.moveX = facing == 2 ? -WALK_STEP : facing == 3 ? WALK_STEP : 0;
		leader.moveY = facing == 0 ? -WALK_STEP : facing == 1 ? WALK_STEP : 0;
		int[] box = leader.getBounds(true);
		if (GameMap.isSolidArea(box) && !GameMap.checkCollision(box))
		{
			leader.x += leader.moveX;
			leader.y += leader.moveY;
			if (leader.state != 3)
			{
				leader.setState((byte) 3);
			}
			// The trail is a 32-entry ring, so & 31 wraps the head. Member i stands i * FOLLOW_GAP
			// steps back, which must stay under 32: with three members the last one is 12 steps
			// back.
			trailHead = (trailHead + 1) & 31;
			trailX[trailHead] = leader.x;
			trailY[trailHead] = leader.y;
			trailFacing[trailHead] = facing;
			for (int i = 1; i < partyCount(); i++)
			{
				// With trailHead 3, member 1 reads entry (3 - 6) & 31 = 29 and member 2 reads
				// entry (3 - 12) & 31 = 23.
				int at = (trailHead - i * FOLLOW_GAP) & 31;
				players[i].setPosition(trailX[at], trailY[at]);
				players[i].heading = trailFacing[at];
				if (players[i].state != 3)
				{
					players[i].setState((byte) 3);
				}
			}
		}
		else if (leader.state != 1)
		{
			leader.setState((byte) 1);
		}
		leader.moveX = 0;
		leader.moveY = 0;
		if (leader.state == 1)
		{
			for (int i = 1; i < partyCount(); i++)
			{
				if (players[i].state != 1)
				{
					players[i].setState((byte) 1);
				}
			}
		}
	}

	/**
	 * FIRE: the first NPC near the spot in front of the leader (NpcActor.isNear) that has a line
	 * (its record's last value, a text 33 row) stops, turns to the leader, shows its emote icon
	 * and says the line in the message box.
	 */
	static void talk()
	{
		PartyMember leader = players[0];
		// The spot tested is 16 px ahead in the facing direction and 6 px above the feet. Facing
		// right (3) from (100, 80) it is (116, 74).
		int frontX = leader.x + (leader.heading == 2 ? -16 : leader.heading == 3 ? 16 : 0);
		int frontY = leader.y - 6 + (leader.heading == 0 ? -16 : leader.heading == 1 ? 16 : 0);
		for (int i = 0; i < npcs.length; i++)
		{
			NpcActor npc = npcs[i];
			if (npc.isActive() && !npc.hidden && npc.messageId > 0 && npc.isNear(frontX, frontY))
			{
				talkingNpc = i;
				npc.stopped = true;
				// Facing the leader: up and down, left and right swap.
				npc.frame = leader.heading ^ 1;
				npc.setState((byte) 1);
				npc.alertType = 0;
				if (talkWeapon(npc))
				{
					return;
				}
				if (talkShop(npc))
				{
					return;
				}
				SceneRenderer.startMessage(npc.messageId, 100, 0, 200, 50, 28, 75);
				// A line with a reward gives it once (a game saved after keeps the mark).
				if (npc.messageId < SceneRenderer.messageFlags.length)
				{
					SceneRenderer.messageFlags[npc.messageId] = 1;
				}
				return;
			}
		}
	}

	/**
	 * The map's objects meet the leader's feet: a coin is picked up (it rises and counts itself,
	 * CoinPickup.render; chestFlags keeps it from coming back); a floor switch turns (its trapFlags
	 * entry is saved); a dropping trap over the leader falls; a walking trap that has the leader
	 * inside it (WalkingTrap.hitsPlayer) carries the leader along its step.
	 */
	static void updateMapObjects()
	{
		int[] feet = players[0].getBounds(false);
		int left = feet[0];
		int top = feet[1];
		int width = feet[2];
		int height = feet[3];
		for (int i = 0; i < coinCount; i++)
		{
			CoinPickup coin = coins[i];
			if (coin.isActive() && coin.isIdle() && overlaps(left, top, width, height, coin.x - 7, coin.y - 15, 15, 15))
			{
				coin.trigger();
				chestFlags[coin.id] = 1;
			}
		}
		for (int i = 0; i < switchCount; i++)
		{
			TrapActor trap = switches[i];
			if (trap.state == 0 && overlaps(left, top, width, height, trap.x, trap.y, trap.width, trap.height))
			{
				trap.state = 1;
				trapFlags[trap.type] = 1;
			}
		}
		for (int i = 0; i < dropTrapCount; i++)
		{
			AnimatedActor trap = dropTraps[i];
			trap.update();
			if (trap.state == 0 && overlaps(left, top, width, height, trap.x - (trap.width >> 1), trap.y - trap.height, trap.width, trap.height))
			{
				trap.y -= 60;
				trap.state = 1;
			}
		}
		PartyMember leader = players[0];
		for (int i = 0; i < walkTrapCount; i++)
		{
			WalkingTrap trap = walkTraps[i];
			trap.advance();
			if (trap.isMoving() && trap.hitsPlayer(0, 0))
			{
				leader.moveX = trap.getStepX(trap.getMoveStep());
				leader.moveY = trap.getStepY(trap.getMoveStep());
				int[] box = leader.getBounds(true);
				if (GameMap.isSolidArea(box) && !GameMap.checkCollision(box))
				{
					leader.x += leader.moveX;
					leader.y += leader.moveY;
				}
				leader.moveX = 0;
				leader.moveY = 0;
			}
		}
	}

	/** Two boxes {x, y, w, h} overlap; touching edges do not count. */
	static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** The camera centres the leader, clamped to the map (the rule of LevelScript.update). */
	static void followCamera()
	{
		// The map's size in pixels comes from 16 px tiles. The view is 240 x 213, the ground
		// cache's size. On a 40 x 30 tile map (640 x 480) a leader at (50, 300) gives the camera
		// (0, 194).
		int mapWidth = GameMap.groundTiles[0].length << 4;
		int mapHeight = GameMap.groundTiles.length << 4;
		int camX = players[0].x - 120;
		int camY = players[0].y - 106;
		if (camX < 0)
		{
			camX = 0;
		}
		else if (camX > mapWidth - 240)
		{
			camX = mapWidth - 240;
		}
		if (camY < 0)
		{
			camY = 0;
		}
		else if (camY > mapHeight - 213)
		{
			camY = mapHeight - 213;
		}
		GameMap.cameraX = camX;
		GameMap.cameraY = camY;
	}

	/**
	 * The map's records (GameMap.eventData, MapData) come alive: NPCs in the free NPC slots in
	 * order, coins not picked up yet, floor switches, traps and markers.
	 */
	static void spawnRecords()
	{
		coinCount = switchCount = dropTrapCount = walkTrapCount = markerCount = 0;
		short[][] records = GameMap.eventData;
		if (records == null)
		{
			return;
		}
		for (int i = 0; i < records.length; i++)
		{
			short[] r = records[i];
			switch (r[0])
			{
			case MapData.NPC:
				int slot = findNpcIndex(0);
				if (slot != -1)
				{
					npcs[slot].initFromData(r);
					npcCount++;
				}
				break;
			case MapData.COIN:
				// r[4] is the coin's chestFlags index; a coin already taken is not placed again,
				// and at most 8 are placed.
				if (chestFlags[r[4]] == 0 && coinCount < coins.length)
				{
					coins[coinCount] = new CoinPickup();
					coins[coinCount++].init(r);
				}
				break;
			case MapData.SWITCH:
				switches[switchCount] = new TrapActor();
				switches[switchCount++].init(r);
				trapCount++;
				break;
			case MapData.DROP_TRAP:
				dropTraps[dropTrapCount] = new AnimatedActor();
				dropTraps[dropTrapCount++].initFromData(r);
				break;
			case MapData.WALK_TRAP:
				walkTraps[walkTrapCount] = new WalkingTrap();
				walkTraps[walkTrapCount++].loadLevel(r);
				break;
			case MapData.MARKER:
				markers[markerCount++].load(r);
				break;
			}
		}
	}

	/**
	 * The map world's picture. The opening draws itself; the map is the scene (renderMap, shaken
	 * by startShake), the markers and the map effect, then the HUD (status bar, area banner,
	 * mini-map), the message box, the story's intro fade, the reveal, and an open menu on top (with
	 * the message box over it).
	 */
	static void paintMap(Graphics g)
	{
		if (screenState == 1)
		{
			Stage.draw(g);
			return;
		}
		g.setClip(0, 0, 240, 240);
		if (screenState == 3)
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 240);
			return;
		}
		if (screenState == SCREEN_WORLD_MAP)
		{
			LevelSelect.draw(g);
			ScreenTransition.drawFade(g);
			return;
		}
		int offsetX = 0;
		int offsetY = 0;
		if (shakeX > 0 || shakeY > 0)
		{
			// The sign flips on the parity of frameTick, which moves only with map frames.
			offsetX = (frameTick & 1) == 0 ? shakeX : -shakeX;
			offsetY = (frameTick & 1) == 0 ? shakeY : -shakeY;
			// The shake decays as the map is painted, one tick for each paint.
			if (++shakeTick >= shakeRate)
			{
				shakeTick = 0;
				shakeX = shakeX > 0 ? shakeX - 1 : 0;
				shakeY = shakeY > 0 ? shakeY - 1 : 0;
			}
		}
		g.translate(offsetX, offsetY);
		renderMap(g);
		for (int i = 0; i < markerCount; i++)
		{
			markers[i].paint(g);
		}
		g.setClip(0, 0, 240, 240);
		if (!effects.isStopped())
		{
			effects.paintFrames(g, false);
		}
		if (screenState == 10 || screenState == 11)
		{
			LevelScript.paintEffects(g);
		}
		g.translate(-offsetX, -offsetY);
		g.setClip(0, 0, 240, 240);
		GameMenuScreen.drawStatusBar(g);
		SceneRenderer.drawStageTitle(g);
		SceneRenderer.drawSidePanel(g);
		SceneRenderer.drawBubble(g);
		SceneRenderer.drawHint(g);
		paintFadeOverlay(g);
		if (screenState != SCREEN_MENU)
		{
			SceneRenderer.drawMessage(g);
		}
		paintDialog(g);
		LevelScript.paintFade(g);
		ScreenTransition.drawFade(g);
		g.setClip(0, 0, 240, 240);
		if (screenState == SCREEN_MENU)
		{
			paintMenu(g);
			// A message of the menu's (the tasks not open yet) shows above it.
			SceneRenderer.drawMessage(g);
		}
		if (screenState == SCREEN_WEAPON)
		{
			paintWeapon(g);
		}
		if (screenState == SCREEN_SHOP)
		{
			shop.paint(g);
		}
		ScreenTransition.drawWipe(g);
	}

	/** Puts one sprite into the draw list by its foot line. */
	private static int addSprite(int count, int footY, int what)
	{
		// This is an insertion by foot line. Because the test is strictly greater, equal foot
		// lines keep the order they were added in: scenery, NPCs, extra NPCs, party, coins, traps.
		// The list holds 96 entries.
		int i = count;
		while (i > 0 && drawY[i - 1] > footY)
		{
			drawY[i] = drawY[i - 1];
			drawWhat[i] = drawWhat[i - 1];
			i--;
		}
		drawY[i] = footY;
		drawWhat[i] = what;
		return count + 1;
	}

	// The world map (screenState SCREEN_WORLD_MAP on the map): LevelSelect's row of places.
	static final int SCREEN_WORLD_MAP = 7;

	/**
	 * The world map's share of a map frame, called after the menu's. While the world map is open
	 * (worldMapOpen) it takes the keys and the frame (true): LEFT and RIGHT move along the places
	 * and confirm fades to black (ScreenTransition kind 1); once that fade has finished the party
	 * leaves for the chosen row {map id, x, y, facing} and the loading step reveals the map. The
	 * right soft key, before a confirm, closes it where the party stands. While walking, the right
	 * soft key opens it once the story has unlocked places on it (LevelSelect.unlockedPlaces, QuestManager).
	 */
	static boolean updateWorldMap(int pressed)
	{
		if (screenState == SCREEN_WORLD_MAP)
		{
			// Closing is allowed only before confirm has started its fade (kind 1).
			if (pressed == KEY_RIGHT_SOFT && ScreenTransition.kind == 0)
			{
				LevelSelect.reset();
				worldMapOpen = false;
				screenState = 0;
				ScreenTransition.start(0);
				return true;
			}
			if (pressed != 0)
			{
				LevelSelect.handleKey(pressed);
			}
			LevelSelect.update();
			ScreenTransition.update();
			if (ScreenTransition.kind == 1 && ScreenTransition.finished)
			{
				short[] row = LevelSelect.getCurrentLevel();
				LevelSelect.reset();
				worldMapOpen = false;
				changeMap(row[0], row[1], row[2], row[3]);
			}
			return true;
		}
		// The world map opens only from walking, with no message showing, no wipe, and no catcher
		// holding the leader.
		if (pressed == KEY_RIGHT_SOFT && screenState == 0 && LevelSelect.unlockedPlaces > 0 && !SceneRenderer.messageActive && instance.isReady() && catcherIndex == -1)
		{
			openWorldMap();
			return true;
		}
		return false;
	}

	/**
	 * Opens the world map on the place of the party's region (LevelSelect.entryOf), the cursor on
	 * it, or on the nearest unlocked place when it is not one; at quest step 2 the row starts one
	 * place further along (LevelSelect.draw), so the party's place is one less. It comes in with the
	 * grid reveal, which leaves ScreenTransition.kind 0, as LevelSelect's confirm needs.
	 */
	static void openWorldMap()
	{
		int place = LevelSelect.entryOf(GameMap.mapId);
		// The index given to open is not clamped; only the cursor is. A place of -1 puts the
		// cursor at 0, and place 4 with 3 places unlocked puts it at 2.
		if (QuestManager.getStep() == 2)
		{
			place--;
		}
		int cursor = place < 0 ? 0 : place >= LevelSelect.unlockedPlaces ? LevelSelect.unlockedPlaces - 1 : place;
		LevelSelect.open(place, cursor);
		worldMapOpen = true;
		screenState = SCREEN_WORLD_MAP;
		ScreenTransition.start(0);
	}

	// The weapon screens (screenState SCREEN_WEAPON on the map): WeaponScreen's upgrade screen
	// (state 7) and craft screen (state 16), opened by talking to the smith and the crafter.
	static final int SCREEN_WEAPON = 16;
	/** NPC ids (a map record's second value) of the smith, who opens the upgrade screen, and the crafter, who opens the craft screen. */
	static final int SMITH_ID = 8, CRAFTER_ID = 17;

	/**
	 * talk's share: the smith opens the upgrade screen, the crafter the craft screen (true);
	 * other NPCs say their line (false).
	 */
	static boolean talkWeapon(NpcActor npc)
	{
		if (npc.id != SMITH_ID && npc.id != CRAFTER_ID)
		{
			return false;
		}
		openWeaponScreen(npc.id == SMITH_ID ? 7 : 16);
		return true;
	}

	/** Opens WeaponScreen as screen 7 (upgrade) or 16 (craft): handleEvent builds its list. */
	static void openWeaponScreen(int screen)
	{
		handleEvent(screen);
		screenState = SCREEN_WEAPON;
		setState(screen);
	}

	/**
	 * The weapon screens' share of a map frame, called after the world map's: while one is open it
	 * takes the keys and the frame (true). State 21 (the chosen weapon is equipped) shows its
	 * message until a key takes it back to the list; WeaponScreen's back sets state 0, which
	 * returns to walking.
	 */
	static boolean updateWeapon(int pressed)
	{
		if (screenState != SCREEN_WEAPON)
		{
			return false;
		}
		switch (state)
		{
		case 7:
			WeaponScreen.handleKey(pressed);
			break;
		case 16:
			WeaponScreen.handleCraftKey(pressed);
			break;
		case 21:
			if (pressed != 0)
			{
				state = 7;
			}
			break;
		default:
			break;
		}
		WeaponScreen.update();
		// State 0 from WeaponScreen's back returns the map to walking in the same frame.
		if (state == 0)
		{
			screenState = 0;
		}
		return true;
	}

	/** The open weapon screen, drawn over the map picture; state 21 adds its message. */
	static void paintWeapon(Graphics g)
	{
		if (state == 16)
		{
			WeaponScreen.drawCraftScreen(g);
		}
		else
		{
			WeaponScreen.drawWeaponScreen(g);
			if (state == 21)
			{
				WeaponScreen.drawIntro(g);
			}
		}
	}

	// The shops (screenState SCREEN_SHOP on the map): ShopScreen over the map picture, opened by
	// talking to a shopkeeper.
	static final int SCREEN_SHOP = 12;
	static ShopScreen shop = new ShopScreen();
	/** NPC ids (a map record's second value) of the shopkeepers: the goods shop's and the equipment shop's. */
	static final int GOODS_KEEPER_ID = 15, EQUIPMENT_KEEPER_ID = 16;

	/** talk's share: a shopkeeper opens its shop (true); other NPCs say their line (false). */
	static boolean talkShop(NpcActor npc)
	{
		if (npc.id != GOODS_KEEPER_ID && npc.id != EQUIPMENT_KEEPER_ID)
		{
			return false;
		}
		openShop(npc.id == EQUIPMENT_KEEPER_ID ? 7 : 0);
		return true;
	}

	/**
	 * Opens a shop at category type (shopType): 0 the goods shop, 7 the equipment shop, whose
	 * Buy and Sell go through the category wheel (the wheel's art is what handleEvent(3) loads for
	 * shopType 7). It starts at its Buy/Sell/Leave menu (ShopScreen state 7) with as many goods on
	 * offer as the story's progress allows (updateTier). ShopScreen closes it with setScreen(0):
	 * walking again where the leader stands.
	 */
	static void openShop(int type)
	{
		shopType = type;
		// The shop's art loads before the category and tier are set.
		GameResources.handleEvent(3);
		ShopScreen.category = type;
		ShopScreen.updateTier();
		screenState = SCREEN_SHOP;
		setState(7);
	}

	/** The shop's share of a map frame: while it is open it takes the keys and the frame (true). */
	static boolean updateShop(int pressed)
	{
		if (screenState != SCREEN_SHOP)
		{
			return false;
		}
		ShopScreen.handleKey(pressed);
		return true;
	}
}
