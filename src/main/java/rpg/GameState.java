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
	/** The map's sub-mode: 0 walking, 10 a story scene, 11 a dialog; 6 and 11 hide the status bar. */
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
	static int partyStatus;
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
	static int selectedIndex, selectedId, lastSpeed;
	static SpriteEffect effects = new SpriteEffect();
	static SpriteEffect[] effectSlots = new SpriteEffect[8];
	static byte[] trapFlags = new byte[16];
	static byte[] flagTable = new byte[32];
	static byte[] chestFlags = new byte[64];
	static byte[] npcFlags = new byte[64];
	static int sceneId;
	static boolean introSeen, shopUnlocked, worldMapOpen, endingSeen, taskEnabled;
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
	static int failTimer, turnCount, roundCount, actionCount, comboCount, hitTimer;
	static int[][] drawOrder = new int[8][3];
	static int drawCount;
	/** Per hero slot, the kind of the hero there; -1 once it has fallen. */
	static byte[] pendingKinds = new byte[3];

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
			serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			try
			{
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
		screenMode = screen;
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
	}

	static void initLevel()
	{
	}

	static void resetState()
	{
		state = 0;
		screenState = 0;
		subState = 0;
	}

	static void clearSaveData()
	{
	}

	static void loadScene(int scene)
	{
		sceneId = scene;
	}

	static void setSceneId(int scene)
	{
		sceneId = scene;
	}

	/** Plays effect id at (x, y) on the map. */
	static void showEffect(int id, int x, int y, int mode)
	{
		effects.reset(id, x, y, mode, 0);
	}

	/** The save slots, 0..2: the chosen one is loaded, or an empty slot shows its message. */
	static void chooseLevel(int slot)
	{
		selection = 1;
	}

	/** Draws the three save slots with the selected one marked. */
	static void drawSaveSlots(Graphics g, int selected)
	{
	}

	/** Saves the game to a slot. */
	static void setFrame(int slot)
	{
		pageMode = 1;
	}

	static void updatePlayTime()
	{
	}

	static void finishLoading()
	{
	}

	static void resetMenu()
	{
	}

	static void handleEvent(int event)
	{
		GameResources.handleEvent(event);
	}

	static void assignSlot(int row, int role)
	{
	}

	static void setupList(int first, int count, int length)
	{
	}

	static void drawFrame(Graphics g, int x, int y, int id)
	{
	}

	static void drawCenteredText(Graphics g, String text, int x, int y, int lineGap, int anchor)
	{
	}

	static void drawTextLine(Graphics g, String text, int x, int y, int lineGap, int width, int lines, int first, int color, int outline)
	{
	}

	static void drawSlotActor(Graphics g, int x, int y, int slot)
	{
	}

	// The map.
	static void initMap()
	{
	}

	static void renderMap(Graphics g)
	{
	}

	static void prepareFrame()
	{
	}

	static void resetRender()
	{
	}

	static void changeMap(int mapId, int x, int y, int facing)
	{
	}

	/** True when the leader stands in the box: at (x, y) top-left, or centred on x with its bottom on y. */
	static boolean checkArea(int x, int y, int width, int height, boolean topLeft)
	{
		PartyMember leader = players[0];
		if (leader == null)
		{
			return false;
		}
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
			if (npcs[i] == null || !npcs[i].isActive())
			{
				return i;
			}
		}
		return -1;
	}

	static int findFreeEffectSlot()
	{
		return -1;
	}

	static void startShake(int a, int b, int c, int d, int e)
	{
	}

	// Story scenes.
	static void setLayout(int count)
	{
		actorCount = count;
	}

	static void showDialog(int textId, int dialogMode)
	{
		screenState = dialogMode;
	}

	static void resetScene()
	{
	}

	static void resumeScene()
	{
		screenState = 0;
	}

	static void refreshParty()
	{
	}

	static void resetInput()
	{
		keyState = 0;
		pressedKeys = 0;
	}

	static void playSound(int level, byte kind, int track)
	{
	}

	static void updateSound()
	{
	}

	static void setScene(int scene)
	{
		screenState = scene;
	}

	static void release()
	{
	}

	// Battles.
	static void initBattle()
	{
	}

	static void startBattle()
	{
	}

	static void startBattle(int terrain, int id, boolean tutorial)
	{
		battleId = id;
	}

	static void clearBattle()
	{
		enemies = new Attacker[0];
		enemyCount = 0;
	}

	static void finishWin()
	{
	}

	/** True when a living hero has learned a skill in this battle. */
	static boolean hasNewSkill()
	{
		return false;
	}

	/** The number of fallen heroes. */
	static int getTurn()
	{
		int fallen = 0;
		for (int i = 0; i < pendingKinds.length; i++)
		{
			if (pendingKinds[i] == -1)
			{
				fallen++;
			}
		}
		return fallen;
	}

	static void processKey(int key, boolean dialog)
	{
	}

	static void processDialogKey(int key)
	{
	}

	static void showTip(int tip)
	{
	}

	static void updateEffects()
	{
	}

	static void drawFail(Graphics g)
	{
		failTimer++;
	}

	static void drawHit(Graphics g)
	{
	}

	static void drawDialog(Graphics g, int x, int y)
	{
	}

	static void drawOverlay(Graphics g)
	{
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
		int keys = pressedKeys;
		pressedKeys = 0;
		switch (screenMode)
		{
		case SCREEN_FRONT:
			menuScreen.handleKey(keys);
			break;
		default:
			break;
		}
		// The exit and game-channel prompts end the game by clearing the music track.
		if (musicTrack == -1)
		{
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
			if (GameResources.statusIcons[1] != null && GameResources.logoFrames[3] != null)
			{
				MenuScreen.drawBackdrop(g);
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
		pressedKeys = bit;
		keyState |= bit;
	}

	protected void keyReleased(int keyCode)
	{
		keyState &= ~keyBit(keyCode);
	}
}
