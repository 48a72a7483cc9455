/*
 * Holds the game's shared images, music players and save data as static fields, and provides the
 * drawing, cursor and random helpers that screens call. Screen changes come in through
 * handleEvent, which builds or drops the image sets for the menu, shop and weapon screens. They
 * also come in through startLoading, whose thread runs run to prepare a map or a battle while busy
 * stays true. Loaders mostly fill a slot only when it is null, and the release methods null whole
 * arrays and call System.gc so the next scene loads fresh. saveSnapshot writes save slots and
 * loadSnapshot reads them back in one fixed field order, with a separate play-time store beside
 * them.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Only startLoading and run use an instance; every field and every other method is static, so all
 * loads, screens and save code share one set of resources.
 */
public final class GameResources implements Runnable
{
  /**
   * Starts a background load for the given scene code on a new thread. busy stays true until run
   * finishes, so callers can poll it.
   */
  public final void startLoading(int code)
  {
    Thread localThread = new Thread(this);
    // busy and sceneCode are both set before start, and Thread.start makes those writes visible to
    // the new thread, so run reads the code given to this call.
    busy = true;
    sceneCode = (byte)code;
    localThread.start();
  }
  
  public final void run()
  {
    // Read once into a local, so the switch and the later code == 5 test agree even if
    // startLoading changes sceneCode again while this thread runs.
    byte code = sceneCode;
    // Codes other than 4, 5 and 9 match no case and only clear busy.
    switch (code)
    {    
      case 4:
       // Code 4 prepares a map: NPC slots are replaced and map data dropped before
       // GameState.initMap builds the new map. The 240x240 frame buffer is created only if none
       // exists, so it is reused across maps.
       resetSprites();
       GameState.initMap();
       if (BattleScreen.frameBuffer == null)
       {
         BattleScreen.frameBuffer = BattleScreen.createBlankPixels(240, 240, -1996488705);
       }
       break;
      // Codes 5 and 9 both set up a battle and differ only in how the battle state is entered: 5
      // writes GameState.state = 19 directly, while 9 goes through BattleScreen.setState(20).
      case 5:
      case 9:
       // Frame counter, cursor and the battle's gold total start from zero before initBattle runs.
       GameState.stateFrame = 0;
        cursorIndex = 0;
    battleGold = 0;
        GameState.initBattle();
        if (code == 5) {
          GameState.state = 19;
        } else {
          BattleScreen.setState(20);
        }
        // The fight backdrop and digit sheets are loaded only when missing. releaseSceneImages
        // nulls them, so a battle after a release reloads them, while later battles without a
        // release reuse them.
        if (fightBackground == null) {
          fightBackground = loadImage(1, "fight");
        }
        for (int i = 0; i < numberImages.length; i++)
          if (numberImages[i] == null) {
            // Folder 1 is pk/, so digit sheet i comes from /res/pk/num<i>.png, for example
            // num2.png for i = 2.
            numberImages[i] = loadImage(1, new StringBuffer().append("num").append(i).toString());
          }
        // Scaled copies are rebuilt on every battle load from whatever originals are present: the
        // backdrop to 190x80 and each digit sheet to 80x80. A sheet that failed to load leaves its
        // scaled slot as it was.
        if (fightBackground != null) {
          fightPanelImage = ImageScaler.scale(fightBackground, 190, 80);
        }
        for (int i = 0; i < numberImages.length; i++) {
          if (numberImages[i] != null) {
            scaledNumberImages[i] = ImageScaler.scale(numberImages[i], 80, 80);
          }
        }
        // Unlike code 4, a battle always allocates a new frame buffer, replacing any buffer left
        // from the map.
        BattleScreen.frameBuffer = BattleScreen.createBlankPixels(240, 240, -1996488705);
        // startBattle runs last, after every image above is in place.
        GameState.startBattle();
        break;
    }
    

    // Cleared only after the case has finished; if any step above throws, the thread ends before
    // this line and busy stays true.
    busy = false;
  }
  
  /**
   * Each event code selects the loading or release that a screen change needs; codes 0, 6, 10, 11,
   * 14 and 19 and unlisted codes do nothing. Any exception is caught and logged, so a failure
   * partway leaves the later steps of that case undone.
   */
  public static void handleEvent(int event) {
    try {
      switch (event) {
      case 0: 
        break;
      case 18: 
        // Event 18 only resets the menu step.
        GameState.menuStep = 0;
        break;
      case 2: 
        // Event 2 opens the game menu. Unless skipPortrait is set, the map is drawn into the
        // ground buffer and a 40x50 portrait is cropped from it, starting 20 px left of and 45 px
        // above the hero's position in screen coordinates. saveSnapshot refuses to save while
        // portraitImage is null, and unloadScene sets it to null.
        if (!GameState.skipPortrait) {
          GameState.renderMap(GameMap.groundGraphics);
          portraitImage = cropPortrait(GameMap.toScreenX(GameState.players[0].x - 20), GameMap.toScreenY(GameState.players[0].y - 45), 40, 50, GameMap.groundBuffer);
        }
        GameState.resetMenu();
        // buildList returns the array to keep, so each category's result is stored back into its
        // own field.
        Inventory.slotsCat5 = Inventory.buildList(Inventory.slotsCat5);
        Inventory.slotsCat4 = Inventory.buildList(Inventory.slotsCat4);
        Inventory.slotsCat2 = Inventory.buildList(Inventory.slotsCat2);
        Inventory.goodsSlots = Inventory.buildList(Inventory.goodsSlots);
        Inventory.slotsCat3 = Inventory.buildList(Inventory.slotsCat3);
        Inventory.slotsCat6 = Inventory.buildList(Inventory.slotsCat6);
        Inventory.slotsCat8 = Inventory.buildList(Inventory.slotsCat8);
        Inventory.slotsCat7 = Inventory.buildList(Inventory.slotsCat7);
        // loadGameMenuImages and loadFightImages also fill fight image slot 0 from pk/fm1/0.png,
        // so whichever runs first supplies it here.
        if (fightImages[0] == null) {
          fightImages[0] = loadImage(18, "0");
        }
        break;
      case 19: 
        break;
      case 5: 
        // Event 5 releases everything unloadScene handles, including the extra and dialog images;
        // event 4 keeps those two sets.
        unloadScene(true);
        break;
      case 4: 
        unloadScene(false);
        break;
      case 15: 
        // Event 15 reseeds the generator used by randomInt from the current clock.
        random = new Random(System.currentTimeMillis());
        break;
      case 14: 
        break;
      case 22: 
        // Event 22 builds the three option frame pieces if they are missing; circleImage must
        // already be loaded by loadMiscImages.
        loadOptionImages();
        break;
      case 7: 
        // Event 7 moves the cursor to the first entry before the upgradable weapon list is built;
        // event 16 lists all materials without touching the cursor.
        cursorIndex = 0;
        WeaponScreen.listUpgradable();
        break;
      case 16: 
        WeaponScreen.listAllMaterials();
        break;
      case 3: 
        // The wheel's icons only for the equipment shop (7); every shop draws its frame.
        if (GameState.shopType == 7) {
          shopImages[0] = loadImage(21, "0");
        }
        // These pieces reuse box table entries 6 to 8, the same ones loadOptionImages cuts, but
        // they are rebuilt on every shop event and freed by unloadScene.
        shopImages[1] = SceneRenderer.createBoxPiece(SceneRenderer.boxPieceTable[6], circleImage, false);
        shopImages[2] = SceneRenderer.createBoxPiece(SceneRenderer.boxPieceTable[7], circleImage, false);
        shopImages[3] = SceneRenderer.createBoxPiece(SceneRenderer.boxPieceTable[8], circleImage, false);
        // Menu state and cursor are reset after the images, so the shop opens on its first entry.
        GameState.resetMenu();
        cursorIndex = 0;
        break;
      case 6: 
      case 10: 
      case 11: 
        break;
      }
    } catch (Exception localException) {
      System.out.println(new StringBuffer().append("load gameres er:").append(localException).toString());
    }
  }
  
  private static void loadHudImages()
  {
    // Slots 0 and 1 come from pk/fm0/0.png and 1.png; slots 2 to 5 come from button/0.png to
    // button/3.png, the file number being the slot minus 2.
    hudImages[0] = loadImage(17, "0");
    hudImages[1] = loadImage(17, "1");
    for (int i = 2; i < hudImages.length; i++) {
      hudImages[i] = loadImage(7, new StringBuffer().append(i - 2).append("").toString());
    }
  }
  
  private static void loadFightImages()
  {
    // Slots 1 to 3 are frame pieces cut from circleImage, not files, so the file loop starts at 4.
    for (int i = 4; i < fightImages.length; i++) {
      // Folder 18 is pk/fm1/, so slot 4 loads /res/pk/fm1/4.png and slot 6 loads 6.png.
      fightImages[i] = loadImage(18, new StringBuffer().append(i).append("").toString());
    }
    // Slot 0 is reloaded here even when handleEvent or loadGameMenuImages has already filled it.
    fightImages[0] = loadImage(18, "0");
    
    // The frame pieces (corner, strip, fill) are cut from circleImage, so loadMiscImages must have
    // run first; with a null image createBoxPiece throws.
    fightImages[1] = SceneRenderer.createBoxPiece(SceneRenderer.boxPieceTable[0], circleImage, false);
    fightImages[2] = SceneRenderer.createBoxPiece(SceneRenderer.boxPieceTable[1], circleImage, false);
    fightImages[3] = SceneRenderer.createBoxPiece(SceneRenderer.boxPieceTable[2], circleImage, false);
  }
  
  private static void loadSoundIcon()
  {
    // Folder 19 is pk/, giving /res/pk/0.png. loadPressImage and loadSceneImages both call this,
    // so the icon is decoded again on each of those calls.
    soundIcon = loadImage(19, "0");
  }
  
  public static void loadGameMenuImages()
  {
    // Only empty slots are filled, from gamemenu1/0.png to gamemenu1/5.png, so repeated menu
    // openings decode nothing new until unloadScene clears the array.
    for (int i = 0; i < gameMenuImages.length; i++) {
      if (gameMenuImages[i] == null) {
        gameMenuImages[i] = loadImage(4, new StringBuffer().append("").append(i).toString());
      }
    }
    // This also builds the option frame pieces from circleImage, so loadMiscImages must have run
    // before.
    loadOptionImages();
    if (fightImages[0] == null) {
      fightImages[0] = loadImage(18, "0");
    }
  }
  
  static void loadRoleStatusImage() {
    // Path /res/rsatus/RoleStatus.png; reloaded on every call, with no null check.
    roleStatusImage = loadImage(16, "RoleStatus");
  }
  
  public static void loadSmileIcons()
  {
    // Four icons from smap/sm0.png to smap/sm3.png, reloaded on every call.
    smileIcons[0] = loadImage(15, "sm0");
    smileIcons[1] = loadImage(15, "sm1");
    smileIcons[2] = loadImage(15, "sm2");
    smileIcons[3] = loadImage(15, "sm3");
  }
  
  static void loadBackImage()
  {
    // Folder 20 is sound/, so this reads /res/sound/back.png, the same file that loadMiscImages
    // puts into menu slot 0, decoded a second time into a separate image.
    backImage = loadImage(20, "back");
  }
  
  private static void loadOptionImages()
  {
    // The three pieces are built together here, so an existing slot 0 stands for all three;
    // createBoxPiece cuts box table entries 6 to 8 from circleImage.
    if (optionImages[0] == null)
    {
      optionImages[0] = SceneRenderer.createBoxPiece(SceneRenderer.boxPieceTable[6], circleImage, false);
      optionImages[1] = SceneRenderer.createBoxPiece(SceneRenderer.boxPieceTable[7], circleImage, false);
      optionImages[2] = SceneRenderer.createBoxPiece(SceneRenderer.boxPieceTable[8], circleImage, false);
    }
  }
  
  /**
   * Loads the NPC image of this slot once. Slot 7 is recoloured per map, and on other maps it stays
   * null. Slot 33 uses enemy art "e5". Slot 19 also pulls in the game menu images, even if its
   * image was already cached.
   */
  static void loadNpcImage(int slot)
  {
    if (NpcActor.images[slot] == null) {
      // On map 7 the colours of /res/actor/n7.png go from spriteRegions[0] to [2], and on map 21
      // from [0] to [1]; map 15 loads that file unchanged.
      if (slot == 7) {
        switch (GameMap.mapId) {
        case 7: 
          NpcActor.images[slot] = createColoredImage(new StringBuffer().append("/res/actor/n").append(slot).append(".png").toString(), 
          
            spriteRegions[0], spriteRegions[2], false);
          break;
        case 21: 
          NpcActor.images[slot] = createColoredImage(new StringBuffer().append("/res/actor/n").append(slot).append(".png").toString(), 
          
            spriteRegions[0], 
            spriteRegions[1], false);
          break;
        case 15: 
          NpcActor.images[slot] = loadImage(0, new StringBuffer().append("n").append(slot).toString());
        }
        
      } else if (slot == 33) {
        // Slot 33 reads /res/actor/e5.png, and every other slot reads /res/actor/n<slot>.png, for
        // example n12.png for slot 12.
        NpcActor.images[slot] = loadImage(0, "e5");
      } else {
        NpcActor.images[slot] = loadImage(0, new StringBuffer().append("n").append(slot).toString());
      }

    }
    
    if (slot == 19)
    {
      loadGameMenuImages();
    }
  }
  

  static void releaseNpcImages()
  {
    // Slots 0 to 2 and slot 23 keep their images; every other slot becomes null and is loaded
    // again by loadNpcImage when requested.
    for (int i = 3; i < NpcActor.images.length; i++) {
      if (i != 23) {
        NpcActor.images[i] = null;
      }
    }
    // Collection is requested right after the references are dropped, so the memory can be
    // reclaimed before the next map's images are decoded.
    System.gc();
  }
  
  static void loadEffectImage(int kind)
  {
    // Kind 0 loads /res/round.png (folder 3 has no subfolder), and any other kind loads
    // /res/wmap/!.png; each image is decoded once and then kept.
    if (kind == 0) {
      if (roundImage == null) {
        roundImage = loadImage(3, "round");
      }
    } else if (exclaimImage == null) {
      exclaimImage = loadImage(14, "!");
    }
  }
  
  static void playBgMusic()
  {
    try {
      // This avoids restarting music that is already playing.
      if (bgMusicPlayer.getState() != Player.STARTED)
      {
        // Loop count -1 makes the player repeat until stopped. If loadBgMusic has not created the
        // player, the null access is caught and logged below.
        bgMusicPlayer.setLoopCount(-1);
        bgMusicPlayer.start();
      }
    }
    catch (Exception localException) {
      System.out.println(new StringBuffer().append("startMusicG error ").append(localException).toString());
    }
  }
  
  static void stopBgMusic()
  {
    try {
      // The player is stopped only while musicOn is set; with music off it is left in whatever
      // state it has.
      if (musicOn) {
        bgMusicPlayer.stop();
      }
    }
    catch (MediaException localMediaException) {
      localMediaException.printStackTrace();
    }
  }
  
  static void loadBgMusic()
  {
    try {
      // The player is created once. realize and prefetch acquire the MIDI resources up front so
      // that start can begin quickly, and the resource stream is closed after prefetch.
      if (bgMusicPlayer == null)
      {
        DataInputStream localDataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/sound.mid"));
        bgMusicPlayer = Manager.createPlayer(localDataInputStream, "audio/midi");
        bgMusicPlayer.realize();
        bgMusicPlayer.prefetch();
        if (bgMusicPlayer != null)
        {
          localDataInputStream.close();
          System.gc();
        }
      }
    } catch (Exception localException) {
      System.out.println(new StringBuffer().append("loadMusicG er: ").append(localException).toString());
    }
  }
  
  /**
   * Null until loadBgMusic succeeds; playBgMusic and stopBgMusic both use it.
   */
  static Player bgMusicPlayer = null;
  

  static void loadStatusIcons()
  {
    // Folder 23 is logo/ and folder 24 is logonew/, so the icons come from logo/0.png to 3.png and
    // the frames from logonew/logo0.png to logo7.png.
    for (int i = 0; i < statusIcons.length; i++) {
      statusIcons[i] = loadImage(23, new StringBuffer().append("").append(i).toString());
    }
    for (int i = 0; i < logoFrames.length; i++) {
      logoFrames[i] = loadImage(24, new StringBuffer().append("logo").append(i).toString());
    }
  }
  
  /**
   * Drops the logo frames and every status icon except the last (index 3), then fills only the
   * empty menu slots: 0 and 1 from menu/m0 and m1, 2 to 4 from head/h0 to h2, and 8 from menu/t35.
   * Slots already set keep their image, so after loadMiscImages slot 0 stays sound/back and slot 2
   * stays dialog0; slots 5 to 7 are never loaded here.
   */
  static void reloadBaseImages()
  {
    for (int i = 0; i < statusIcons.length - 1; i++) {
      statusIcons[i] = null;
    }
    for (int i = 0; i < logoFrames.length; i++) {
      logoFrames[i] = null;
    }
    for (int i = 0; i < menuImages.length; i++) {
      if (menuImages[i] == null)
      {
        if (i <= 1) {
          menuImages[i] = loadImage(8, new StringBuffer().append("m").append(i).toString());
        }
        
        if ((i >= 2) && (i <= 4)) {
          menuImages[i] = loadImage(9, new StringBuffer().append("h").append(i - 2).toString());
        }
        if (i == 8) {
          menuImages[i] = loadImage(8, "t35");
        }
      }
    }
    // The option pieces need circleImage, as in every loadOptionImages call.
    loadOptionImages();
    System.gc();
  }
  
  static void releaseMenuImages()
  {
    // All nine menu slots are cleared, including those set by loadMiscImages; circleImage is a
    // separate field and survives, so option pieces can still be rebuilt afterwards.
    for (int i = 0; i < menuImages.length; i++) {
      menuImages[i] = null;
    }
    System.gc();
  }
  
  static void loadDialogImages()
  {
    // Reads /res/dialog0.png and /res/dialog1.png into empty slots only; unloadScene(true) clears
    // both.
    for (int i = 0; i < dialogImages.length; i++) {
      if (dialogImages[i] == null) {
        dialogImages[i] = loadImage(3, new StringBuffer().append("dialog").append(i).toString());
      }
    }
  }
  
  static void loadPressImage()
  {
    // /res/press5.png is decoded once and kept until unloadScene clears it, while the sound icon
    // is reloaded on every call.
    if (pressImage == null) {
      pressImage = loadImage(3, "press5");
    }
    loadSoundIcon();
  }
  
  static void loadSceneImages()
  {
    // The battle backdrop is picked by terrain. Terrain 1 loads pk/ground0 and building/10, 2 and
    // 5 load the same two sky images, 3 loads the frame pair and 4 the single map image gm0; any
    // other terrain loads no backdrop.
    switch (GameMap.battleTerrain) {
    case 1: 
      groundImages[0] = loadImage(1, "ground0");
      groundImages[1] = loadImage(6, "10");
      break;
    case 2: 
      skyImages[0] = loadImage(1, "sky0");
      skyImages[1] = loadImage(1, "sky1");
      break;
    case 3: 
      for (int i = 0; i < frameImages.length; i++) {
        frameImages[i] = loadImage(1, new StringBuffer().append("frame").append(i).toString());
      }
      break;
    case 4: 
      gameMapImage = loadImage(1, "gm0");
      break;
    case 5: 
      skyImages[0] = loadImage(1, "sky0");
      skyImages[1] = loadImage(1, "sky1");
    }
    // Combat slot 0 is not loaded here; slots 1 to 4 come from pk/Combat13, 17, 18 and 19.
    combatImages[1] = loadImage(1, "Combat13");
    combatImages[2] = loadImage(1, "Combat17");
    combatImages[3] = loadImage(1, "Combat18");
    combatImages[4] = loadImage(1, "Combat19");
    
    // The HUD, fight images and sound icon are reloaded in full for every battle, whatever they
    // held before.
    loadHudImages();
    loadFightImages();
    loadSoundIcon();
    
    // Player frames are grouped by role: 0 to 10 are role 0 (10 skipped), 11 to 15 are role 1 (12
    // skipped, also loaded in script level 9), and 16 is role 2.
    for (int i = 0; i < playerImages.length; i++) {
      // Slots of inactive roles are not touched, so they keep whatever they held, which is null
      // after releaseSceneImages.
      if (i < 11)
      {
        if ((GameState.roles[0].isActive()) && (i != 10)) {
          playerImages[i] = loadImage(0, new StringBuffer().append("p").append(i).toString());
        }
      }
      else if (i < 16)
      {
        if (((GameState.roles[1].isActive()) || (LevelScript.levelId == 9)) && (i != 12)) {
          playerImages[i] = loadImage(0, new StringBuffer().append("p").append(i).toString());
        }
      }
      else if ((i >= 16) && 
        (GameState.roles[2].isActive())) {
        playerImages[i] = loadImage(0, new StringBuffer().append("p").append(i).toString());
      }
    }
    
    // The effect sheet loads only when slot 0 is empty, which is the case after
    // releaseSceneImages, because that method clears every effect slot except 14 and 17.
    if (SpriteEffect.images[0] == null) {
      SpriteEffect.loadImages();
    }
  }
  
  static void loadArrowImages()
  {
    // Five arrows from Arrow/0.png to Arrow/4.png, all reloaded on each call; drawArrow draws only
    // slot 0.
    for (int i = 0; i < arrowImages.length; i++) {
      arrowImages[i] = loadImage(22, new StringBuffer().append("").append(i).toString());
    }
    System.gc();
  }
  
  /**
   * Loads enemy image enemyType and the effect images its attacks need, each only if missing. Cases
   * 8 and 9 always overwrite slot 10, with plain or recoloured art.
   */
  static void loadFightEnemyImage(int enemyType)
  {
    try {
      // The enemy's own art, actor/e<type>.png, is loaded once; for example type 3 reads
      // /res/actor/e3.png.
      if (Attacker.images[enemyType] == null) {
        Attacker.images[enemyType] = loadImage(0, new StringBuffer().append("e").append(enemyType).toString());
      }
      // Effect slots are shared between enemy types: types 0, 5 and 7 all use slot 7, and types 2,
      // 5 and 7 all use slot 16. Whichever type loads first fills the slot for the others.
      switch (enemyType) {
      case 0: 
        if (SpriteEffect.images[7] == null) {
          SpriteEffect.images[7] = loadImage(10, "7");
        }
        break;
      case 1: 
        break;
      case 2: 
        if (SpriteEffect.images[16] == null) {
          SpriteEffect.images[16] = loadImage(10, "16");
        }
        break;
      case 3: 
        break;
      case 4: 
        if (SpriteEffect.images[11] == null) {
          SpriteEffect.images[11] = loadImage(10, "11");
        }
        break;
      case 5: 
        if (SpriteEffect.images[7] == null) {
          SpriteEffect.images[7] = loadImage(10, "7");
        }
        if (SpriteEffect.images[16] == null) {
          SpriteEffect.images[16] = loadImage(10, "16");
        }
        break;
      case 6: 
        if (SpriteEffect.images[13] == null) {
          SpriteEffect.images[13] = loadImage(10, "13");
        }
        break;
      case 7: 
        if (SpriteEffect.images[7] == null) {
          SpriteEffect.images[7] = loadImage(10, "12");
        }
        if (SpriteEffect.images[16] == null) {
          SpriteEffect.images[16] = loadImage(10, "16");
        }
        break;
      case 8: 
        Attacker.images[10] = loadImage(0, "e10");
        break;
      case 9: 
        Attacker.images[10] = createColoredImage("/res/actor/e10.png", 
          
          spriteRegions[3], 
          spriteRegions[4], false);
        
        break;
      case 14: 
      // Types 13 and 14 both need the enemy art e15, kept in enemy slot 15.
      case 13: 
        if (Attacker.images[15] == null) {
          Attacker.images[15] = loadImage(0, "e15");
        }
        break;
      case 16: 
        // Type 16 adds the enemy art e18 and effects 21, 25 and 26, then falls into the empty
        // cases below, which do nothing.
        if (Attacker.images[18] == null) {
          Attacker.images[18] = loadImage(0, "e18");
        }
        if (SpriteEffect.images[21] == null) {
          SpriteEffect.images[21] = loadImage(10, "21");
        }
        if (SpriteEffect.images[25] == null) {
          SpriteEffect.images[25] = loadImage(10, "25");
        }
        if (SpriteEffect.images[26] == null) {
          SpriteEffect.images[26] = loadImage(10, "26");
        }
      case 10: 
      case 11: 
      case 12: 
      case 15: 
      }
    } catch (Exception localException) {
      // Missing files already return null from loadImage and are logged there; this catch handles
      // any other exception, such as a type beyond the enemy image array.
      System.out.println(new StringBuffer().append(" load fight enemy img er:").append(localException).toString());
    }
  }
  
  static void loadTrapImage(int type)
  {
    // Clearing first drops the old image before the new one is decoded, and a failed load leaves
    // the slot null rather than the old image. The file is trap/trap<type>.png, and type runs 0 to
    // 8 to fit the nine slots.
    trapImages[type] = null;
    trapImages[type] = loadImage(11, new StringBuffer().append("trap").append(type).toString());
  }
  
  static void loadFaceImage()
  {
    // /res/phiz.png is decoded once and kept.
    if (faceImage == null) {
      faceImage = loadImage(3, "phiz");
    }
  }
  
  static void loadMiscImages()
  {
    // Always reloads, overwriting menu slots 0, 2 and 5 with sound/back, dialog0 and sound/p.
    // circleImage, from /res/circle.png, is the source of every frame piece that createBoxPiece
    // builds in this class.
    menuImages[0] = loadImage(20, "back");
    menuImages[5] = loadImage(20, "p");
    
    menuImages[2] = loadImage(3, "dialog0");
    circleImage = loadImage(3, "circle");
  }
  
  static void releaseSceneImages()
  {
    // The loop bound is the six HUD slots; the guards keep the index inside the three-slot digit
    // arrays.
    for (int i = 0; i < hudImages.length; i++) {
      hudImages[i] = null;
      if (i < numberImages.length) {
        numberImages[i] = null;
      }
      if (i < scaledNumberImages.length) {
        scaledNumberImages[i] = null;
      }
    }
    // Fight slots 0 to 3 survive and only the file images 4 to 6 are dropped, so
    // loadGameMenuImages later finds slot 0 still present.
    for (int i = 4; i < fightImages.length; i++) {
      fightImages[i] = null;
    }
    for (int i = 0; i < SpriteEffect.images.length; i++) {
      // Effect slot 17 survives both scene releases; slot 14, the map's NPC effect (NpcActor type
      // 25), survives the battle's, back to which the map returns.
      if (i != 17 && i != 14) {
        SpriteEffect.images[i] = null;
      }
    }
    for (int i = 0; i < groundImages.length; i++) {
      groundImages[i] = null;
    }
    for (int i = 0; i < frameImages.length; i++) {
      frameImages[i] = null;
    }
    for (int i = 0; i < combatImages.length; i++) {
      combatImages[i] = null;
    }
    for (int i = 0; i < playerImages.length; i++) {
      playerImages[i] = null;
    }
    Bullet.releaseSprites();
    fightPanelImage = null;
    fightBackground = null;
    skyImages[0] = null;
    skyImages[1] = null;
    gameMapImage = null;
    winImage = null;
    failImage = null;
    // The battle timer and the cursor are reset, so the next screen starts from zero and from its
    // first entry.
    GameState.battleTimer = 0;
    cursorIndex = 0;
    System.gc();
  }
  
  /**
   * Used by handleEvent events 4 and 5. Afterwards portraitImage is null, so saveSnapshot returns
   * false until the portrait is set again, as event 2 does. The game menu images, shop pieces and
   * map layers must also be reloaded before use.
   */
  static void unloadScene(boolean releaseAll)
  {
    resetSprites();
    for (int i = 0; i < gameMenuImages.length; i++) {
      gameMenuImages[i] = null;
    }
    // Collection is requested after each large group is dropped, not only at the end.
    System.gc();
    for (int i = 0; i < 4; i++) {
      shopImages[i] = null;
    }
    System.gc();
    // Effect slot 17 survives here too, but unlike in releaseSceneImages, slot 14 is cleared.
    for (int i = 0; i < SpriteEffect.images.length; i++) {
      if (i != 17) {
        SpriteEffect.images[i] = null;
      }
    }
    // The map layers, the ground buffer and its Graphics are dropped together; event 2 needs the
    // buffer and its Graphics again before it can draw and crop the portrait.
    GameMap.overlay = null;
    GameMap.groundBuffer = null;
    GameMap.groundGraphics = null;
    portraitImage = null;
    
    cursorIndex = 0;
    
    GameMap.background = null;
    GameMap.foreground = null;
    GameMap.shadow = null;
    GameMap.decoration = null;
    GameMap.animation = null;
    if (releaseAll) {
      for (int i = 0; i < extraImages.length; i++) {
        extraImages[i] = null;
      }
      dialogImages[0] = null;
      dialogImages[1] = null;
    }
    // Cleared in both modes; loadPressImage reloads it on request.
    pressImage = null;
    System.gc();
  }
  
  private static void resetSprites()
  {
    // Each slot gets a fresh NpcActor instead of null, so code that walks npcs and extraNpcs
    // always finds an object; loadSnapshot, for one, writes into the npcs entries' fields
    // directly.
    for (int i = 0; i < GameState.npcs.length; i++) {
      GameState.npcs[i] = null;
      GameState.npcs[i] = new NpcActor();
    }
    for (int i = 0; i < GameState.extraNpcs.length; i++) {
      GameState.extraNpcs[i] = null;
      GameState.extraNpcs[i] = new NpcActor();
    }
    // Effect slots 28 and 29 are dropped here as well as by the wider effect loops in the release
    // methods.
    SpriteEffect.images[28] = null;
    SpriteEffect.images[29] = null;
    
    // All per-map counters restart at zero for the next map.
    GameState.npcCount = 0;
    GameState.eventCount = 0;
    GameState.trapCount = 0;
    GameState.bulletCount = 0;
    GameState.effectCount = 0;
    
    GameMap.collisionData = null;
    GameMap.eventData = null;
    
    TrapActor.trapImage = null;
    
    // Every marker is replaced with a new Marker rather than cleared in place.
    for (int i = 0; i < GameState.markers.length; i++) {
      GameState.markers[i] = new Marker();
    }
    // Layers are cleared only when layer 0 exists, and then all of them at once.
    if (GameMap.tileLayers[0] != null)
    {
      for (int i = 0; i < GameMap.tileLayers.length; i++)
        GameMap.tileLayers[i] = null;
    }
    GameMap.collisionData = null;
    GameMap.eventData = null;
    System.gc();
  }
  
  static int nextTickValue(int unused)
  {
    // Returns the last decimal digit of tickCounter, wrapping the counter to 0 once it passes
    // 10000: 37 gives 7, and 10001 resets to 0 and gives 0. This method reads the counter but does
    // not advance it.
    if (tickCounter > 10000) {
      tickCounter = 0;
    }
    return tickCounter % 10;
  }
  
  static int randomInt(int min, int max)
  {
    // The unsigned shift makes the value non-negative before the modulo, giving an inclusive range
    // min to max. Example: (3, 5) gives 3 + n % 3. max must be at least
    // min, or this divides by zero or yields a negative span.
    int i = (random.nextInt() >>> 1) % (max + 1 - min) + min;
    return i;
  }
  
  public static void drawTile(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY, int mode, Image image, boolean unused)
  {
    // Clips to the destination rectangle (destX, destY, width, height). Mode 0 shifts the whole
    // sheet so source (srcX, srcY) lands there; modes 1 to 3 use drawRegion transforms 2, 1 and 3.
    // Anchor 20 is TOP|LEFT.
    g.setClip(destX, destY, width, height);
    // The clip set above remains on g after return. Mode 1 uses Sprite.TRANS_MIRROR (left-right
    // flip), mode 2 TRANS_MIRROR_ROT180 (top-bottom flip) and mode 3 TRANS_ROT180; any other mode
    // draws nothing.
    switch (mode) {
    case 0: 
      // For example, srcX 16 and srcY 0 at destX 100 put the sheet's origin at x 84, so the
      // clipped window shows the sheet from column 16 onward.
      g.drawImage(image, destX - srcX, destY - srcY, 20);
      break;
    case 3: 
      g.drawRegion(image, srcX, srcY, width, height, 3, destX, destY, 20);
      break;
    case 1: 
      g.drawRegion(image, srcX, srcY, width, height, 2, destX, destY, 20);
      break;
    case 2: 
      g.drawRegion(image, srcX, srcY, width, height, 1, destX, destY, 20);
    }
    
  }
  
  static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor)
  {
    // A plain pass-through that leaves the current clip unchanged, unlike drawTile.
    g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
  }
  
  static void drawClippedImage(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY, Image image)
  {
    // As in drawTile mode 0, the sheet is moved left by srcX so that the clip shows the wanted
    // columns: srcX 20 at destX 50 draws the image at x 30.
    g.setClip(destX, destY, width, height);
    // Only the x source offset is applied; the image is drawn at row destY unshifted.
    g.drawImage(image, destX - srcX, destY, 20);
  }
  
  /**
   * Builds "/res/<folder>/<name>.png" from the folder index. Returns null and logs on a
   * missing file or a bad index; callers must check for null.
   */
  static Image loadImage(int folder, String name)
  {
    try
    {
      // The folder argument indexes this table. Folder 18 with name "4" gives /res/pk/fm1/4.png,
      // and folder 3 gives a file directly under /res/; indices 1 and 19 both lead to pk/.
      String[] imageNames = { "actor/", "pk/", "buiding/", "", "gamemenu1/", "map/", 
        "building/", "button/", "menu/", "head/", "effect/", 
        "trap/", "bullet/", "demo/", "wmap/", "smap/", "rsatus/", "pk/fm0/", 
        "pk/fm1/", "pk/", "sound/", "shop/", "Arrow/", "logo/", "logonew/" };
      
      name = new StringBuffer().append("/res/").append(imageNames[folder]).
        append(name).append(".png").toString();
      // The full path is kept in name, so the log line below reports the path that failed.
      return Image.createImage(name);
    }
    catch (Exception localException) {
      System.out.println(new StringBuffer().append("createImage er name = ").append(name).append("ex = ").append(localException).toString());
      
      return null;
    }
  }
  
  static void drawArrow(Graphics g, int x, int y, int direction)
  {
    // The clip is reset to the full 240x240 screen first; arrow image 0 is always drawn, and
    // direction is passed on to MenuScreen.drawImageAt.
    g.setClip(0, 0, 240, 240);
    MenuScreen.drawImageAt(g, x, y, direction, arrowImages[0]);
  }
  
  public static void drawShadowTextCentered(Graphics g, String text, int x, int y, int color, int anchor)
  {
    // The width is estimated as charWidth times the character count, for example 6 characters at
    // 12 px give 72 px; it is used only for the clip.
    int textWidth = GameState.charWidth * text.length();
    // Anchor 17 (HCENTER|TOP) clips a box centred on x, and anchor 20 (TOP|LEFT) clips a box
    // starting at x; with any other anchor the current clip is kept. The font is not set here.
    switch (anchor) {
    case 17: 
      g.setClip(x - textWidth / 2, y, textWidth, GameState.font.getHeight());
      break;
    case 20: 
      g.setClip(x, y, textWidth, GameState.font.getHeight());
    }
    
    

    g.setColor(0);
    // The black copy one pixel down and right is drawn first, so the coloured text covers it and
    // the black shows only as a drop shadow.
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }
  
  public static void drawShadowText(Graphics g, String text, int x, int y, int unused, int color, int anchor)
  {
    text.length();
    // Unlike drawShadowTextCentered, this sets GameState.font and leaves the clip as it is.
    g.setFont(GameState.font);
    g.setColor(0);
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }
  
  static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int color)
  {
    // Black copies at (1,1), (2,1) and (1,2) widen the shadow below and to the right before the
    // outline is drawn.
    g.setColor(0);
    g.drawString(text, x + 1, y + 1, anchor);
    g.drawString(text, x + 2, y + 1, anchor);
    g.drawString(text, x + 1, y + 2, anchor);
    byte[] offsets = { -1, 0, 1, 0, 0, -1, 0, 1 };
    for (int i = 1; i < offsets.length / 2; i++) {
      g.drawString(text, x + offsets[i] + 1, y + offsets[(i + 1)] + 1, anchor);
    }
    // Read two at a time, the table gives the pairs (-1,0), (1,0), (0,-1) and (0,1). These place
    // an outline copy one pixel left of, right of, above and below the text, which is then drawn
    // on top in color.
    for (int i = 0; i < offsets.length / 2; i++) {
      g.setColor(outlineColor);
      g.drawString(text, x + offsets[(i << 1)], y + offsets[((i << 1) + 1)], anchor);
    }

    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }
  
  /**
   * One shared position for every scrolling line; each call that has to scroll moves it one pixel
   * left, and setScrollX places it directly.
   */
  private static int textScrollX = 0;
  
  static void setScrollX(int x) {
    textScrollX = x;
  }
  
  static void drawScrollingText(Graphics g, String text, int x, int y, int width, int color)
  {
    int textWidth;
    // Text narrower than width is drawn without scrolling at x, with a full-screen clip and the
    // font that drawShadowText sets.
    if ((textWidth = GameState.charWidth * text.length()) < width)
    {
      g.setClip(0, 0, 240, 240);
      drawShadowText(g, text, x, y, 0, color, 
        20);
    } else {
      // scroll left until the text has fully passed, then restart at the right edge
      textScrollX = textScrollX > x - textWidth ? --textScrollX : x + width;
      
      // Example: x 40, width 160 and 200 px of text. The position counts down by one per call
      // while above -160, then jumps back to 200. The clip is a fixed box from x 38 to 201 and
      // from y-2 down 40 px, whatever x and width are.
      g.setClip(38, y - 2, 164, 40);
      g.setColor(0);
      g.drawString(text, textScrollX + 1, y + 1, 20);
      
      g.setColor(color);
      g.drawString(text, textScrollX, y, 20);
    }
  }
  
  public static void drawMultilineText(Graphics g, String text, int x, int y, int lineLength, int color, int unused1, int unused2)
  {
    int length = text.length();
    
    String[] lines = new String[100];
    int column = 0;
    int lineCount = 0;
    // '&' forces a line break; lines also wrap after lineLength characters
    for (int i = 0; i < length; i++) {
      if ((text.charAt(i) == '&') || (column == lineLength)) {
        column = 0;
        lineCount++;
      }
      if (text.charAt(i) != '&') {
        if (lines[lineCount] == null) {
          lines[lineCount] = text.substring(i, i + 1);
        } else
          lines[lineCount] = new StringBuffer().append(lines[lineCount]).append(text.charAt(i)).toString();
        column++;
      }
    }
    // A trailing '&' leaves column at 0, so its empty line is not counted.
    if (column > 0) {
      lineCount++;
    }
    for (int i = 0; i < lineCount; i++)
    {
      // A line left empty by "&&" or a leading '&' draws nothing.
      if (lines[i] == null)
        continue;
      g.setColor(0);
      // Lines are 20 px apart, each a black copy one pixel down and right under text in the fixed
      // colour 65520.
      g.drawString(lines[i], x + 1, 
        y + i * 20 + 1, 20);
      g.setColor(65520);
      g.drawString(lines[i], x, y + i * 20, 20);
    }
  }
  

  public static void drawNumber(Graphics g, int value, int x, int y, int digitWidth, int digitHeight, Image image)
  {
    // Negative values draw nothing. Digits go left to right from x: 305 with width 8 draws frames
    // 3, 0 and 5 at x, x+8 and x+16.
    if (value >= 0) {
      String digits = String.valueOf(value);
      
      for (int i = 0; i < digits.length(); i++) {
        drawFrame(g, i * digitWidth + x, y, digitWidth, 
          
          digitHeight, Integer.parseInt(digits.substring(i, i + 1)), image);
      }
    }
  }
  

  public static void drawNumberRight(Graphics g, int value, int x, int y, int digitWidth, int digitHeight, Image image)
  {
    // Negative values draw nothing, as in drawNumber.
    if (value >= 0) {
      String digits;
      int digitCount = (digits = String.valueOf(value)).length();
      for (int index = 0; index < digitCount; index++) {
        // Right-aligned: the last digit sits at x. For example, 3 digits of width 10 go at
        // x-20, x-10 and x.
        drawFrame(g, x - ((digitCount - 1) * digitWidth - index * digitWidth), y, digitWidth, digitHeight, Integer.parseInt(digits.substring(index, index + 1)), image);
      }
    }
  }
  
  /**
   * Digit or frame n in a grid sheet: column n % columns, row n / columns, where columns = image
   * width / frame width. Example: a 100 px wide sheet with 10 px frames puts frame 12 at column 2,
   * row 1.
   */
  public static void drawFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, int frame, Image image)
  {
    int columns = image.getWidth() / frameWidth;
    g.setClip(x, y, frameWidth, frameHeight);
    // Moving the whole sheet under a frame-sized clip shows only the wanted frame; the clip stays
    // set after return.
    g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, 20);
  }
  
  /**
   * Three battle positions; advanceSelection and retreatSelection copy entry cursorIndex into
   * targetPlace, and removeTargetPlace rearranges the entries.
   */
  static byte[] targetPlaces = new byte[3];
  
  /**
   * Place 0 shifts the entries left, so {a, b, c} becomes {b, c, c}. Place 1 copies entry 2 into
   * entry 1, and also into entry 0 when entry 0 holds 1, so {1, b, c} becomes {c, c, c}. Other
   * places change nothing.
   */
  static void removeTargetPlace(int place)
  {
    byte value;
    switch (place) {
    case 0: 
      value = targetPlaces[2];
      targetPlaces[0] = targetPlaces[1];
      break;
    case 1: 
      value = targetPlaces[2];
      if (targetPlaces[0] == 1) {
        targetPlaces[0] = targetPlaces[2];
      }
      break;
    default:
      return;
    }
    
    // Only reached for places 0 and 1; other places return before this write.
    targetPlaces[1] = value;
  }
  
  static final byte[][] frameSequence = {new byte[] { 0, 0, 0, 0, 1, 1 }, new byte[] { 0, 0, 0, 0, 0, 1, 1, 1, 2 }, new byte[] { 3, 3, 3, 3, 3, 3, 4, 4, 4 }, 
    new byte[] { 4, 4, 5, 5, 5, 5, 6, 6, 6 }, new byte[] { 7, 7, 7, 7, 7, 7, 8, 8, 8 }, 
    new byte[] { 8, 8, 9, 9, 9, 9, 10, 10, 10 }, new byte[] { 11, 11, 11, 11, 11, 12, 12, 12 }, 
    new byte[] { 12, 12, 13, 13, 13, 13, 13, 14, 14 }, new byte[] { 15, 15, 15, 15, 15, 16, 16, 16 }, 
    new byte[] { 16, 16, 17, 17, 17, 17, 17, 18, 18 }, 
    new byte[] { 19, 19, 19, 19, 19, 19, 19, 20 }, 
    new byte[] { 20, 20, 20, 20, 21, 21, 21, 22, 22 }, 
    new byte[] { 23, 23, 23, 23, 24, 24 }, new byte[] { 25, 25, 25, 25, 25, 26 }, 
    new byte[] { 27, 27, 27, 27, 27, 27 }, new byte[] { 28, 28, 28, 28, 28, 28 }, 
    new byte[] { 25, 25, 25, 25, 25 } };
  
  static void moveCursorUp(int unused)
  {
    // Clamped, not wrapped: up stops at 0 and moveCursorDown stops at 2, so the cursor stays
    // within 0 to 2.
    cursorIndex = (cursorIndex == 0 ? 0 : --cursorIndex);
  }
  
  static void moveCursorDown(int unused)
  {
    cursorIndex = (cursorIndex != 2 ? ++cursorIndex : 2);
  }
  
  static void cycleCursorUp(int unused, int max)
  {
    // Wraps from 0 to max; cycleCursorDown wraps from its max to 0. Both must be given the same
    // maximum to cycle evenly.
    cursorIndex = (cursorIndex == 0 ? max : --cursorIndex);
  }
  
  static void cycleCursorDown(int max, int unused)
  {
    // Example with max 3: 3 wraps to 0, and any other index rises by one.
    cursorIndex = (cursorIndex == max ? 0 : ++cursorIndex);
  }
  
  static void advanceSelection(int max, int unused)
  {
    // Example with max 2: the cursor goes 0, 1, 2 and back to 0, and targetPlace takes
    // targetPlaces[1], [2] and then [0].
    cursorIndex = (cursorIndex == max ? 0 : ++cursorIndex);
    // cursorIndex indexes targetPlaces, which has 3 entries, so max must be at most 2.
    targetPlace = targetPlaces[cursorIndex];
  }
  

  static void retreatSelection(int max, int unused)
  {
    // The reverse of advanceSelection: 0 wraps to max, and targetPlace again follows the new
    // cursorIndex.
    cursorIndex = (cursorIndex == 0 ? max : --cursorIndex);
    targetPlace = targetPlaces[cursorIndex];
  }
  

  static void selectFirstActive() {
    // Picks the lowest-indexed active enemy among the first enemyCount; when none is active,
    // targetPlace keeps its previous value.
    for (int i = 0; i < GameState.enemyCount; i++)
      if (GameState.enemies[i].isActive()) {
        targetPlace = i;
        break;
      }
  }
  
  private static Image cropPortrait(int x, int y, int width, int height, Image source)
  {
    // The size arguments are ignored; the crop is always 40x50. It is kept inside the source
    // image, so a hero near the edge of the view still gets a thumbnail.
    x = Math.max(0, Math.min(x, source.getWidth() - 40));
    y = Math.max(0, Math.min(y, source.getHeight() - 50));
    // With transform 0 the region is copied unrotated. A source narrower than 40 px or shorter
    // than 50 px clamps the origin to 0, and createImage then throws because the region no longer
    // fits.
    return Image.createImage(source, x, y, 40, 50, 0);
  }
  
  /**
   * Moves selectedSlot up to the next filled slot of the party order, a filled slot being one
   * whose fighter kind is not -1. Example with lastSlot 2 and slots {filled, empty, filled}: from
   * 0, slot 1 is empty and slot 2 is filled, so the selection jumps to 2. When the next slot is
   * the last one and empty, the selection steps back one if that slot is filled. From lastSlot or
   * beyond it wraps to 0, or to 1 if slot 0 is empty and slot 1 filled.
   */
  static void selectUpArrow(int unused, int lastSlot) {
    try {
      if (selectedSlot < lastSlot) {
        if (GameState.fighterKinds[GameState.partyOrder[(selectedSlot + 
          1)]] != -1) {
          selectedSlot += 1;
        } else if (selectedSlot + 1 < lastSlot) {
          if (GameState.fighterKinds[GameState.partyOrder[(selectedSlot + 
            2)]] != -1) {
            selectedSlot += 2;
          }
        } else if (GameState.fighterKinds[GameState.partyOrder[(selectedSlot - 
          1)]] != -1) {
          selectedSlot -= 1;
        }
      }
      else if (GameState.fighterKinds[GameState.partyOrder[0]] != -1) {
        selectedSlot = 0;
      } else if (GameState.fighterKinds[GameState.partyOrder[1]] != -1) {
        selectedSlot = 1;
      }
    }
    catch (Exception localException) {
      // Index errors from stepping past either end of the party order land here and are logged,
      // leaving selectedSlot unchanged.
      System.out.println(new StringBuffer().append("selectUpArrow : ").append(localException).toString());
    }
  }
  
  /**
   * The mirror of selectUpArrow going down. Example with slots {filled, empty, filled}: from 2,
   * slot 1 is empty and slot 0 is filled, so the selection jumps to 0. From 0 it wraps to lastSlot
   * if that slot is filled, otherwise to lastSlot - 1 if that one is filled. This method has no
   * catch, so exceptions reach the caller.
   */
  static void selectDownArrow(int unused, int lastSlot) {
    if (selectedSlot > 0) {
      if (GameState.fighterKinds[GameState.partyOrder[(selectedSlot - 
        1)]] != -1) {
        selectedSlot -= 1;
      } else if (selectedSlot - 1 > 0) {
        if (GameState.fighterKinds[GameState.partyOrder[(selectedSlot - 
          2)]] != -1) {
          selectedSlot -= 2;
        }
      } else if ((selectedSlot + 1 < GameState.partyOrder.length) && 
        (GameState.fighterKinds[GameState.partyOrder[(selectedSlot + 1)]] != -1)) {
        selectedSlot += 1;
      }
    }
    else if (GameState.fighterKinds[GameState.partyOrder[lastSlot]] != -1) {
      selectedSlot = lastSlot;
    } else if (GameState.fighterKinds[GameState.partyOrder[(lastSlot - 1)]] != -1) {
      selectedSlot = (lastSlot - 1);
    }
  }
  
  /**
   * Index 0 is city.mid and index 1 is fight.mid, from the fileNames table in loadMusicTracks.
   */
  private static Player[] musicPlayers = new Player[2];
  /**
   * When false, startMusicTrack returns at once and stopBgMusic does nothing.
   */
  static boolean musicOn;
  static void loadMusicTracks()
  {
    String[] fileNames = { "city.mid", "fight.mid" };
    try {
      // Each missing player is created, realized and prefetched once; an exception ends the loop
      // and is only logged, so later players stay null.
      for (int i = 0; i < musicPlayers.length; i++) {
        if (musicPlayers[i] == null)
        {
          DataInputStream localDataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/res/").append(fileNames[i]).toString()));
          musicPlayers[i] = Manager.createPlayer(localDataInputStream, "audio/midi");
          musicPlayers[i].realize();
          musicPlayers[i].prefetch();
          if (musicPlayers[i] != null)
          {
            localDataInputStream.close();
            System.gc();
          }
        }
      }
    }
    catch (Exception localException) {
      System.out.println(new StringBuffer().append("set music err is ").append(localException).toString());
    }
  }
  
  static void startMusicTrack(int track) {
    try {
      if (!musicOn) {
        return;
      }
      // Any started track is stopped and rewound to 0, so a track picked again starts from its
      // beginning.
      for (int i = 0; i < musicPlayers.length; i++) {
        if (musicPlayers[i].getState() == Player.STARTED)
        {
          musicPlayers[i].stop();
          musicPlayers[i].setMediaTime(0L);
        }
      }
      // Track 5 selects the fight track and anything else the city track. Players must be loaded
      // first, or the null access is caught and logged.
      int i = track != 5 ? 0 : 1;
      if (musicPlayers[i].getState() != Player.STARTED)
      {
        musicPlayers[i].setLoopCount(-1);
        musicPlayers[i].start();
      }
    } catch (Exception localException) {
      System.out.println(new StringBuffer().append(" start music er:").append(localException).toString());
    }
  }
  
  static void stopMusic() {
    // Unlike startMusicTrack, this skips null players, ignores musicOn and does not rewind the
    // tracks.
    for (int i = 0; i < musicPlayers.length; i++) {
      if (musicPlayers[i] != null && musicPlayers[i].getState() == Player.STARTED)
        try {
          musicPlayers[i].stop();
        }
        catch (MediaException localMediaException) {
          System.out.println(new StringBuffer().append(" stop music er: ").append(localMediaException).toString());
        }
    }
  }

  /**
   * Two ints per save slot: [2n] is set to 1 once slot n has been saved, and [2n+1] holds its play
   * time, so slot 2 uses entries 4 and 5.
   */
  static int[] timeData = new int[12];
  /**
   * saveTimeRecord stores this value right after calling GameState.updatePlayTime.
   */
  static int timeValue;
  /**
   * Marks this slot as used and stores its play time in the 12-int table, so slot ranges 0
   * to 5. The whole table is written as record 1 of store "time".
   */
  static boolean saveTimeRecord(int slot)
  {
    boolean bool;
    try {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      
      // Called before the table entry is filled, so the stored time is current.
      GameState.updatePlayTime();
      timeData[(slot << 1)] = 1;
      timeData[((slot << 1) + 1)] = timeValue;
      
      // Twelve big-endian ints (48 bytes), which loadTimeRecord reads back in the same order.
      for (int i = 0; i < timeData.length; i++) {
        localDataOutputStream.writeInt(timeData[i]);
      }
      byte[] data = localByteArrayOutputStream.toByteArray();
      localByteArrayOutputStream.close();
      localDataOutputStream.close();
      RecordStore localRecordStore = RecordStore.openRecordStore("time", true);
      // The store holds one record: the first save adds it, which gives it ID 1 in a new store,
      // and later saves overwrite record 1.
      if (localRecordStore.getNumRecords() == 0) {
        localRecordStore.addRecord(data, 0, data.length);
      } else {
        localRecordStore.setRecord(1, data, 0, data.length);
      }
      localRecordStore.closeRecordStore();
      System.gc();
      bool = true;
    } catch (Exception localException) {
      System.out.println(new StringBuffer().append("save time error , ").append(localException).toString());
      bool = false;
    }
    return bool;
  }
  
  static final boolean loadTimeRecord()
  {
    try
    {
      RecordStore localRecordStore;
      // openRecordStore with create false throws when the store does not exist, so a missing store
      // ends in the catch and returns false; a read that fails midway leaves timeData partly
      // overwritten.
      if ((localRecordStore = RecordStore.openRecordStore(
        "time", false)) == null)
        return false;
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
        localRecordStore.getRecord(1));
      DataInputStream localDataInputStream = new DataInputStream(
        localByteArrayInputStream);
      
      for (int i = 0; i < timeData.length; i++) {
        timeData[i] = localDataInputStream.readInt();
      }
      
      localByteArrayInputStream.close();
      localDataInputStream.close();
      localRecordStore.closeRecordStore();
      return true;
    }
    catch (Exception localException) {}
    return false;
  }
  
  private static Image createThumbnail(int[] pixels)
  {
    try {
      // Builds an opaque 40x50 image from 2000 ARGB ints, the alpha being ignored; an array
      // shorter than that throws, and the method logs and returns null.
      return Image.createRGBImage(pixels, 40, 50, false);
    }
    catch (Exception localException) {
      System.out.println(new StringBuffer().append(" creatRgbImg er : ").append(localException).toString());
    }
    return null;
  }
  
  /**
   * One thumbnail per save slot 0 to 2, filled by loadSaveThumbnails from the "tile<n>" stores and
   * by saveSnapshot.
   */
  static Image[] saveThumbnails = new Image[3];
  
  /**
   * Only unloadScene(true) touches these, clearing all three.
   */
  private static Image[] extraImages = new Image[3];
  
  /**
   * Used by randomInt; handleEvent event 15 reseeds it from the clock.
   */
  private static Random random = new Random(System.currentTimeMillis());
  
  // Loads a PNG and swaps palette colours (oldColors -> newColors) in its PLTE chunk,
  // then rewrites the chunk's CRC so the image still decodes.
  private static Image createColoredImage(String path, int[] oldColors, int[] newColors, boolean unused)
  {
    try
    {
      InputStream localInputStream = "".getClass().getResourceAsStream(path);
      // The resource is read to its end, however few bytes each read gives.
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      for (int b; (b = localInputStream.read()) != -1; )
        localByteArrayOutputStream.write(b);
      byte[] png = localByteArrayOutputStream.toByteArray();
      localInputStream.close();

      int mode = 0;

      try
      {
        // With no PLTE chunk, index stays 0, reading the length at index - 4 throws, and the inner
        // catch lets the unmodified bytes decode.
        int index = 0;
        // Starting from all ones and inverting the result at the end is the CRC-32 convention that
        // PNG chunk checksums use; 0xEDB88320 below is that polynomial in reversed bit order.
        int crc = -1;

        // find the "PLTE" chunk type
        for (int i = 0; i < png.length; i++) {
          if ((png[i] == 80) && (png[(i + 1)] == 76) && 
            (png[(i + 2)] == 84) && (png[(i + 3)] == 69)) {
            index = i;
            break;
          }
        }
        // chunk length is stored in the four bytes before the type
        int total = (png[index - 4] & 0xFF) << 24 | (png[index - 3] & 0xFF) << 16 | 
          (png[index - 2] & 0xFF) << 8 | png[index - 1] & 0xFF;

        if (mode == 0)
        {
          // Each palette entry is three bytes (red, green, blue), so there are total/3 entries.
          // The pairs apply in order: oldColors[i] is matched byte by byte, an old colour 0x112233
          // matching bytes 0x11, 0x22 and 0x33, and is replaced by newColors[i]. A later pair can
          // therefore remap a colour that an earlier pair wrote.
          for (int i = 0; i < oldColors.length; i++) {
            for (int j = 0; j < total / 3; j++) {
              int pos = index + 4 + j * 3;

              int red = png[pos] & 0xFF;
              int green = png[(pos + 1)] & 0xFF;
              int blue = png[(pos + 2)] & 0xFF;

              if ((red == (oldColors[i] >> 16 & 0xFF)) && (green == (oldColors[i] >> 8 & 0xFF)) && (blue == (oldColors[i] & 0xFF))) {
                png[pos] = ((byte)(newColors[i] >> 16));
                png[(pos + 1)] = ((byte)(newColors[i] >> 8));
                png[(pos + 2)] = ((byte)newColors[i]);
              }
            }
          }
        } else {
          for (int j = 0; j < total / 3; j++) {
            int pos = index + 4 + j * 3;

            png[pos] = ((byte)(newColors[0] >> 16));
            png[(pos + 1)] = ((byte)(newColors[0] >> 8));
            png[(pos + 2)] = ((byte)newColors[0]);
          }
        }

        // CRC-32 over chunk type and palette data
        for (int i = index; i < index + total + 4; i++) {
          int value = crc ^ png[i] & 0xFF;
          for (int bit = 0; bit < 8; bit++) {
            if ((value & 1) != 0) {
              value = value >>> 1 ^ 0xEDB88320;
            } else {
              value >>>= 1;
            }
          }
          crc = value;
        }

        int checksum = ~crc;

        // The new CRC overwrites the four big-endian bytes that follow the palette data, where PNG
        // keeps the chunk checksum.
        png[(index + 4 + total)] = ((byte)(checksum >> 24));
        png[(index + 4 + total + 1)] = ((byte)(checksum >> 16));
        png[(index + 4 + total + 2)] = ((byte)(checksum >> 8));
        png[(index + 4 + total + 3)] = ((byte)checksum);
      }
      catch (Exception localException) {
        System.out.println(new StringBuffer().append("imgConvert error ").append(localException).toString());
      }
      // Decodes the patched bytes, or the unpatched ones if patching failed; only a read or decode
      // failure returns null.
      return Image.createImage(png, 0, png.length);
    }
    catch (Exception localException) {
      System.out.println(new StringBuffer().append("getColoredImage error ").append(localException).toString());
    }
    return null;
  }
  


  static void loadSaveThumbnails()
  {
    // A missing or unreadable store is logged and leaves that slot's thumbnail as it was.
    for (int i = 0; i < saveThumbnails.length; i++) {
      loadThumbnail(i);
    }
  }
  
  static short[][] itemTable = null;
  static short[][] mapLayerTwo = null;
  
  /**
   * Reads record 1 of "tile<n>": an int count, then that many ARGB ints, as saveSnapshot writes
   * them. A count below 2000 gives createThumbnail too few pixels, so the slot becomes null. The
   * shared recordStore field holds the open store.
   */
  private static boolean loadThumbnail(int slot)
  {
    String recordName = String.valueOf(new StringBuffer().append("tile").append(slot).toString());
    try
    {
      int[] pixels;
      if ((recordStore = RecordStore.openRecordStore(recordName, false)) == null) {
        return false;
      }
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      pixels = new int[(localDataInputStream.readInt())];

      for (int i = 0; i < pixels.length; i++)
        pixels[i] = localDataInputStream.readInt();
      saveThumbnails[slot] = createThumbnail(pixels);
      localByteArrayInputStream.close();
      localDataInputStream.close();
      recordStore.closeRecordStore();
      System.gc();
      return true;
    } catch (Exception localException) {
      System.out.println(new StringBuffer().append(" load loadTileData err:").append(localException).toString());
    }
    return false;
  }
  
  /**
   * Restores this save slot from the record store named by the slot number. Fields are read in
   * exactly the order saveSnapshot writes them, so any field added, removed or reordered must
   * change both methods together. On any exception it returns false and skips finishLoading,
   * possibly leaving game state half overwritten.
   */
  public static boolean loadSnapshot(int slot) {
    // The state store is named by the bare slot number, for example "2", while the thumbnail store
    // for that slot is "tile2".
    String recordName = String.valueOf(slot);
    try {
      if ((recordStore = RecordStore.openRecordStore(recordName, 
        false)) == null) {
        return false;
      }
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
        recordStore.getRecord(1));
      DataInputStream localDataInputStream = new DataInputStream(
        localByteArrayInputStream);

      // The stream layout starts with scene id, then map id, then player position, heading and
      // frame.
      GameState.setSceneId(localDataInputStream.readInt());

      GameMap.mapId = localDataInputStream.readInt();
      // The hero is marked active before its position fields are filled from the stream.
      GameState.players[0].setActive(true);
      GameState.players[0].x = localDataInputStream.readInt();
      GameState.players[0].y = localDataInputStream.readInt();
      GameState.players[0].heading = localDataInputStream.readInt();
      GameState.players[0].frame = localDataInputStream.readInt();
      Inventory.refresh();
      gold = localDataInputStream.readInt();
      GameState.follower.setActive(localDataInputStream.readBoolean());
      GameState.follower.type = localDataInputStream.readInt();
      GameState.follower.x = localDataInputStream.readInt();
      GameState.follower.y = localDataInputStream.readInt();

      for (int i = 0; i < 3; i++) {
        GameState.roles[i].setActive(localDataInputStream.readBoolean());
        // Only hp is stored, so the displayed hp starts equal to it.
        GameState.roles[i].displayHp = GameState.roles[i].hp = localDataInputStream.readInt();
        GameState.roles[i].maxHp = localDataInputStream.readInt();
        GameState.roles[i].mp = localDataInputStream.readInt();
        GameState.roles[i].maxMp = localDataInputStream.readInt();
        GameState.roles[i].attack = localDataInputStream.readInt();
        GameState.roles[i].defense = localDataInputStream.readInt();
        GameState.roles[i].speed = localDataInputStream.readInt();
        GameState.roles[i].accuracy = localDataInputStream.readInt();
        GameState.roles[i].level = localDataInputStream.readInt();
        GameState.roles[i].exp = localDataInputStream.readInt();

        GameState.roles[i].maxExp = localDataInputStream.readInt();
        GameState.roles[i].magicAttack = localDataInputStream.readInt();
        GameState.roles[i].magicDefense = localDataInputStream.readInt();
        GameState.roles[i].hitRate = localDataInputStream.readInt();
        GameState.roles[i].dodgeRate = localDataInputStream.readInt();
        GameState.roles[i].critRate = localDataInputStream.readInt();
        GameState.roles[i].baseAttack = localDataInputStream.readInt();
        GameState.roles[i].baseDefense = localDataInputStream.readInt();
        GameState.roles[i].baseAgility = localDataInputStream.readInt();
        GameState.roles[i].weaponId = localDataInputStream.readInt();
        GameState.roles[i].armorId = localDataInputStream.readInt();
        GameState.roles[i].accessoryId = localDataInputStream.readInt();
        // read(byte[]) fills the array from the stream, so the array's current length decides how
        // many bytes are consumed and must equal the length saveSnapshot wrote from it.
        localDataInputStream.read(GameState.roles[i].rankLevels);

        GameState.roles[i].setStatus(localDataInputStream.readByte());
        GameState.roles[i].setBuff(localDataInputStream.readByte());
        GameState.roles[i].setDebuff(localDataInputStream.readByte());
        GameState.roles[i].setElement(localDataInputStream.readByte());
        // The type is not stored; it is set from the role index.
        GameState.roles[i].type = i;
      }

      for (int i = 0; i < QuestManager.states.length; i++) {
        QuestManager.states[i] = localDataInputStream.readByte();
      }

      QuestManager.setStep(localDataInputStream.readByte());

      LevelScript.levelId = localDataInputStream.readInt();

      for (int i = 0; i < Inventory.equippedSlots.length; i++) {
        for (int j = 0; j < Inventory.equippedSlots[i].length; j++) {
          Inventory.equippedSlots[i][j] = localDataInputStream.readByte();
        }
      }
      for (int i = 0; i < Inventory.slotsCat4.length; i++) {
        Inventory.slotsCat4[i] = localDataInputStream.readByte();
      }

      for (int i = 0; i < Inventory.slotsCat5.length; i++) {
        Inventory.slotsCat5[i] = localDataInputStream.readByte();
      }

      for (int i = 0; i < Inventory.slotsCat2.length; i++) {
        Inventory.slotsCat2[i] = localDataInputStream.readByte();
      }

      for (int i = 0; i < Inventory.goodsSlots.length; i++) {
        Inventory.goodsSlots[i] = localDataInputStream.readByte();
      }

      for (int i = 0; i < Inventory.slotsCat3.length; i++) {
        Inventory.slotsCat3[i] = localDataInputStream.readByte();
      }

      for (int i = 0; i < Inventory.slotsCat6.length; i++) {
        Inventory.slotsCat6[i] = localDataInputStream.readByte();
      }

      for (int i = 0; i < Inventory.slotsCat8.length; i++) {
        Inventory.slotsCat8[i] = localDataInputStream.readByte();
      }
      for (int i = 0; i < Inventory.slotsCat7.length; i++) {
        Inventory.slotsCat7[i] = localDataInputStream.readByte();
      }

      for (int i = 0; i < Marker.flags.length; i++) {
        Marker.flags[i] = localDataInputStream.readByte();
      }
      GameState.introSeen = localDataInputStream.readBoolean();
      GameState.shopUnlocked = localDataInputStream.readBoolean();

      for (int i = 0; i < GameState.weapons.length; i++) {
        GameState.weapons[i].setOwned(localDataInputStream.readBoolean());
        GameState.weapons[i].setNumber(localDataInputStream.readInt());
        GameState.weapons[i].setEquipped(localDataInputStream.readBoolean());
        GameState.weapons[i].setLevel(localDataInputStream.readInt());
        GameState.weapons[i].count = localDataInputStream.readInt();
        GameState.weapons[i].setPower(localDataInputStream.readInt());
        GameState.weapons[i].setDefense(localDataInputStream.readInt());
        GameState.weapons[i].setHpBonus(localDataInputStream.readInt());
        GameState.weapons[i].setMpBonus(localDataInputStream.readInt());
        GameState.weapons[i].setSpeedBonus(localDataInputStream.readInt());
        GameState.weapons[i].setKind(localDataInputStream.readInt());
        GameState.weapons[i].setHitBonus(localDataInputStream.readInt());
        GameState.weapons[i].setDodgeBonus(localDataInputStream.readInt());
        GameState.weapons[i].setCritBonus(localDataInputStream.readInt());
        GameState.weapons[i].setEffect(localDataInputStream.readInt());
        GameState.weapons[i].setEffectValue(localDataInputStream.readInt());
        GameState.weapons[i].setDuration(localDataInputStream.readInt());
        GameState.weapons[i].owner = localDataInputStream.readInt();
        GameState.weapons[i].setPrice(localDataInputStream.readInt());
      }


      for (int i = 0; i < GameState.armors.length; i++) {
        GameState.armors[i].setOwned(localDataInputStream.readBoolean());
        GameState.armors[i].setPower(localDataInputStream.readInt());
        GameState.armors[i].setDefense(localDataInputStream.readInt());
        GameState.armors[i].setNumber(localDataInputStream.readInt());
        GameState.armors[i].setHpBonus(localDataInputStream.readInt());
        GameState.armors[i].setKind(localDataInputStream.readInt());
        GameState.armors[i].count = localDataInputStream.readInt();
        GameState.armors[i].setEquipped(localDataInputStream.readBoolean());
        GameState.armors[i].owner = localDataInputStream.readInt();
        GameState.armors[i].setPrice(localDataInputStream.readInt());
      }

      for (int i = 0; i < GameState.accessories.length; i++) {
        GameState.accessories[i].setOwned(localDataInputStream.readBoolean());
        GameState.accessories[i].setPower(localDataInputStream.readInt());
        GameState.accessories[i].setDefense(localDataInputStream.readInt());
        GameState.accessories[i].setNumber(localDataInputStream.readInt());
        GameState.accessories[i].setHpBonus(localDataInputStream.readInt());
        GameState.accessories[i].setKind(localDataInputStream.readInt());
        GameState.accessories[i].count = localDataInputStream.readInt();
        GameState.accessories[i].setEquipped(localDataInputStream.readBoolean());
        GameState.accessories[i].setEffectValue(localDataInputStream.readInt());
        GameState.accessories[i].setEffect(localDataInputStream.readInt());
        GameState.accessories[i].setDuration(localDataInputStream.readInt());
        GameState.accessories[i].setLevel(localDataInputStream.readInt());
        GameState.accessories[i].owner = localDataInputStream.readInt();
        GameState.accessories[i].setPrice(localDataInputStream.readInt());
      }
      for (int i = 0; i < GameState.npcs.length; i++) {
        GameState.npcs[i].x = localDataInputStream.readInt();
        GameState.npcs[i].y = localDataInputStream.readInt();
        GameState.npcs[i].heading = localDataInputStream.readInt();
        // Stored as an int and narrowed back to a byte here.
        GameState.npcs[i].direction = (byte) localDataInputStream.readInt();
      }
      Role.leaderIndex = localDataInputStream.readByte();
      GameState.partySize = localDataInputStream.readByte();

      for (int i = 0; i < GameState.chestFlags.length; i++) {
        GameState.chestFlags[i] = localDataInputStream.readByte();
      }
      Inventory.sortByType = localDataInputStream.readBoolean();
      Inventory.autoEquip = localDataInputStream.readBoolean();

      for (int i = 0; i < Attacker.defeatFlags.length; i++) {
        Attacker.defeatFlags[i] = localDataInputStream.readByte();
      }
      // The layout carries gold twice, both copies written from the same field, so this second
      // read overwrites the first with an equal value; both reads must stay to keep the layout
      // aligned.
      GameResources.gold = localDataInputStream.readInt();

      ShopScreen.portraitId = localDataInputStream.readInt();

      for (int i = 0; i < SceneRenderer.messageFlags.length; i++) {
        SceneRenderer.messageFlags[i] = localDataInputStream.readByte();
      }

      for (int i = 0; i < LevelScript.triggerFlags.length; i++) {
        LevelScript.triggerFlags[i] = localDataInputStream.readByte();
      }
      GameState.worldMapOpen = localDataInputStream.readBoolean();
      LevelSelect.unlockedPlaces = localDataInputStream.readInt();

      Role.formation = localDataInputStream.readByte();

      GameMenuScreen.activeGauge = localDataInputStream.readInt();
      GameMenuScreen.pendingGauge = localDataInputStream.readInt();
      // Also read by length, like rankLevels, so this array must have the length that saveSnapshot
      // wrote.
      localDataInputStream.read(GameMenuScreen.gaugeValues);
      GameState.endingSeen = localDataInputStream.readBoolean();
      for (int i = 0; i < GameState.npcFlags.length; i++) {
        GameState.npcFlags[i] = localDataInputStream.readByte();
      }
      for (int i = 0; i < GameState.craftItems.length; i++) {
        GameState.craftItems[i].setOwned(localDataInputStream.readBoolean());
        GameState.craftItems[i].setNumber(localDataInputStream.readInt());
        GameState.craftItems[i].count = localDataInputStream.readInt();
      }
      for (int i = 0; i < GameState.materials.length; i++) {
        GameState.materials[i].setOwned(localDataInputStream.readBoolean());
        GameState.materials[i].setNumber(localDataInputStream.readInt());
        GameState.materials[i].count = localDataInputStream.readInt();
      }

      localByteArrayInputStream.close();
      localDataInputStream.close();
      recordStore.closeRecordStore();
      // Cleared so the closed store is no longer referenced.
      recordStore = null;
      
      System.gc();
    } catch (Exception localException) {
      System.out.println(new StringBuffer().append(" load record err:").append(localException).toString());
      return false;
    }
    // Runs only after every field has been read and the store closed; a failed load returns before
    // reaching it.
    GameState.finishLoading();
    return true;
  }

  /**
   * Saves this slot as two record stores. "tile<n>" holds a 40x50 ARGB thumbnail of the map
   * around the player, written as a count followed by 2000 ints. "<n>" holds the game state in the
   * exact order loadSnapshot reads it. Returns false if no portrait has been taken yet or on any
   * exception. If the thumbnail store was written first, it may then exist without a matching
   * state record.
   */
  public static boolean saveSnapshot(int slot)
  {
    String recordName = String.valueOf(slot);
    try {
      if (portraitImage == null) {
        System.out.println(" no have img");
        return false;
      }
      // The slot also indexes saveThumbnails, which has three entries, so slots 0 to 2 are valid.
      saveThumbnails[slot] = null;
      // The map is drawn again and the portrait re-cropped, so the thumbnail shows the hero's
      // current surroundings rather than those at the time the menu opened.
      GameState.renderMap(GameMap.groundGraphics);
      portraitImage = cropPortrait(GameMap.toScreenX(GameState.players[0].x - 20), GameMap.toScreenY(GameState.players[0].y - 45), 40, 50, GameMap.groundBuffer);
      
      // Copied out of the portrait, so saveThumbnails holds its own 40x50 image.
      saveThumbnails[slot] = Image.createImage(portraitImage, 0, 0, 40, 
        
        50, 0);
      // 2000 = 40 * 50 pixels, which matches the RGB image size expected by createThumbnail.
      int[] pixels = new int[2000];
      // Offset 0 and scan length 40 put row r at pixels[r * 40], the order createRGBImage reads
      // back.
      saveThumbnails[slot].getRGB(pixels, 0, 40, 0, 0, 40, 
        
        50);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      // The count goes first so that loadThumbnail can size its array before reading the pixels.
      localDataOutputStream.writeInt(pixels.length);
      for (int i = 0; i < pixels.length; i++) {
        localDataOutputStream.writeInt(pixels[i]);
      }
      byte[] data = localByteArrayOutputStream.toByteArray();
      localByteArrayOutputStream.close();
      localDataOutputStream.close();
      // For slot 1 this is the store "tile1"; a new store gets the data as record 1, and an
      // existing one has record 1 overwritten.
      RecordStore localRecordStore = RecordStore.openRecordStore(
        new StringBuffer().append("tile").append(recordName).toString(), 
        true);
      
      if (localRecordStore.getNumRecords() == 0) {
        localRecordStore.addRecord(data, 0, data.length);
      } else
        localRecordStore.setRecord(1, data, 0, data.length);
      localRecordStore.closeRecordStore();



      // Fresh streams for the state record, whose fields follow exactly the order loadSnapshot
      // reads.
      localByteArrayOutputStream = new ByteArrayOutputStream();
      localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      
      localDataOutputStream.writeInt(GameState.sceneId);
      
      localDataOutputStream.writeInt(GameMap.mapId);
      
      localDataOutputStream.writeInt(GameState.players[0].x);
      localDataOutputStream.writeInt(GameState.players[0].y);
      
      localDataOutputStream.writeInt(GameState.players[0].heading);
      localDataOutputStream.writeInt(GameState.players[0].frame);
      
      localDataOutputStream.writeInt(gold);
      
      localDataOutputStream.writeBoolean(GameState.follower.isActive());
      localDataOutputStream.writeInt(GameState.follower.type);
      localDataOutputStream.writeInt(GameState.follower.x);
      localDataOutputStream.writeInt(GameState.follower.y);
      
      for (int i = 0; i < 3; i++) {
        localDataOutputStream.writeBoolean(GameState.roles[i].isActive());
        // Only hp is written; loadSnapshot sets both hp and its displayed copy from it.
        localDataOutputStream.writeInt(GameState.roles[i].hp);
        localDataOutputStream.writeInt(GameState.roles[i].maxHp);
        localDataOutputStream.writeInt(GameState.roles[i].mp);
        localDataOutputStream.writeInt(GameState.roles[i].maxMp);
        localDataOutputStream.writeInt(GameState.roles[i].attack);
        localDataOutputStream.writeInt(GameState.roles[i].defense);
        localDataOutputStream.writeInt(GameState.roles[i].speed);
        localDataOutputStream.writeInt(GameState.roles[i].accuracy);
        localDataOutputStream.writeInt(GameState.roles[i].level);
        localDataOutputStream.writeInt(GameState.roles[i].exp);
        localDataOutputStream.writeInt(GameState.roles[i].maxExp);
        localDataOutputStream.writeInt(GameState.roles[i].magicAttack);
        localDataOutputStream.writeInt(GameState.roles[i].magicDefense);
        localDataOutputStream.writeInt(GameState.roles[i].hitRate);
        localDataOutputStream.writeInt(GameState.roles[i].dodgeRate);
        localDataOutputStream.writeInt(GameState.roles[i].critRate);
        localDataOutputStream.writeInt(GameState.roles[i].baseAttack);
        localDataOutputStream.writeInt(GameState.roles[i].baseDefense);
        localDataOutputStream.writeInt(GameState.roles[i].baseAgility);
        localDataOutputStream.writeInt(GameState.roles[i].weaponId);
        localDataOutputStream.writeInt(GameState.roles[i].armorId);
        localDataOutputStream.writeInt(GameState.roles[i].accessoryId);
        // Writes the whole array; its length comes from the array and is not recorded in the
        // stream.
        localDataOutputStream.write(GameState.roles[i].rankLevels);
        localDataOutputStream.writeByte(GameState.roles[i].getStatus());
        localDataOutputStream.writeByte(GameState.roles[i].getBuff());
        localDataOutputStream.writeByte(GameState.roles[i].getDebuff());
        localDataOutputStream.writeByte(GameState.roles[i].getElement());
      }
      
      for (int i = 0; i < QuestManager.states.length; i++) {
        localDataOutputStream.writeByte(QuestManager.states[i]);
      }
      
      localDataOutputStream.writeByte(QuestManager.getStep());
      
      localDataOutputStream.writeInt(LevelScript.levelId);
      for (int j = 0; j < Inventory.equippedSlots.length; j++) {
        for (int i = 0; i < Inventory.equippedSlots[j].length; i++) {
          localDataOutputStream.writeByte(Inventory.equippedSlots[j][i]);
        }
      }
      

      for (int i = 0; i < Inventory.slotsCat4.length; i++) {
        localDataOutputStream.writeByte(Inventory.slotsCat4[i]);
      }
      

      for (int i = 0; i < Inventory.slotsCat5.length; i++) {
        localDataOutputStream.writeByte(Inventory.slotsCat5[i]);
      }
      

      for (int i = 0; i < Inventory.slotsCat2.length; i++) {
        localDataOutputStream.writeByte(Inventory.slotsCat2[i]);
      }
      

      for (int i = 0; i < Inventory.goodsSlots.length; i++) {
        localDataOutputStream.writeByte(Inventory.goodsSlots[i]);
      }
      

      for (int i = 0; i < Inventory.slotsCat3.length; i++) {
        localDataOutputStream.writeByte(Inventory.slotsCat3[i]);
      }
      

      for (int i = 0; i < Inventory.slotsCat6.length; i++) {
        localDataOutputStream.writeByte(Inventory.slotsCat6[i]);
      }
      

      for (int i = 0; i < Inventory.slotsCat8.length; i++) {
        localDataOutputStream.writeByte(Inventory.slotsCat8[i]);
      }
      

      for (int i = 0; i < Inventory.slotsCat7.length; i++) {
        localDataOutputStream.writeByte(Inventory.slotsCat7[i]);
      }
      

      for (int i = 0; i < Marker.flags.length; i++) {
        localDataOutputStream.writeByte(Marker.flags[i]);
      }
      
      localDataOutputStream.writeBoolean(GameState.introSeen);
      localDataOutputStream.writeBoolean(GameState.shopUnlocked);
      
      for (int i = 0; i < GameState.weapons.length; i++) {
        localDataOutputStream.writeBoolean(GameState.weapons[i].isOwned());
        localDataOutputStream.writeInt(GameState.weapons[i].getNumber());
        localDataOutputStream.writeBoolean(GameState.weapons[i].isEquipped());
        localDataOutputStream.writeInt(GameState.weapons[i].getLevel());
        localDataOutputStream.writeInt(GameState.weapons[i].count);
        localDataOutputStream.writeInt(GameState.weapons[i].getPower());
        localDataOutputStream.writeInt(GameState.weapons[i].getDefense());
        localDataOutputStream.writeInt(GameState.weapons[i].getHpBonus());
        localDataOutputStream.writeInt(GameState.weapons[i].getMpBonus());
        localDataOutputStream.writeInt(GameState.weapons[i].getSpeedBonus());
        localDataOutputStream.writeInt(GameState.weapons[i].getKind());
        localDataOutputStream.writeInt(GameState.weapons[i].getHitBonus());
        localDataOutputStream.writeInt(GameState.weapons[i].getDodgeBonus());
        localDataOutputStream.writeInt(GameState.weapons[i].getCritBonus());
        localDataOutputStream.writeInt(GameState.weapons[i].getEffect());
        localDataOutputStream.writeInt(GameState.weapons[i].getEffectValue());
        localDataOutputStream.writeInt(GameState.weapons[i].getDuration());
        localDataOutputStream.writeInt(GameState.weapons[i].owner);
        localDataOutputStream.writeInt(GameState.weapons[i].getPrice());
      }
      
      for (int i = 0; i < GameState.armors.length; i++) {
        localDataOutputStream.writeBoolean(GameState.armors[i].isOwned());
        localDataOutputStream.writeInt(GameState.armors[i].getPower());
        localDataOutputStream.writeInt(GameState.armors[i].getDefense());
        localDataOutputStream.writeInt(GameState.armors[i].getNumber());
        localDataOutputStream.writeInt(GameState.armors[i].getHpBonus());
        localDataOutputStream.writeInt(GameState.armors[i].getKind());
        localDataOutputStream.writeInt(GameState.armors[i].count);
        localDataOutputStream.writeBoolean(GameState.armors[i].isEquipped());
        localDataOutputStream.writeInt(GameState.armors[i].owner);
        localDataOutputStream.writeInt(GameState.armors[i].getPrice());
      }
      

      for (int i = 0; i < GameState.accessories.length; i++) {
        localDataOutputStream.writeBoolean(GameState.accessories[i].isOwned());
        localDataOutputStream.writeInt(GameState.accessories[i].getPower());
        localDataOutputStream.writeInt(GameState.accessories[i].getDefense());
        localDataOutputStream.writeInt(GameState.accessories[i].getNumber());
        localDataOutputStream.writeInt(GameState.accessories[i].getHpBonus());
        localDataOutputStream.writeInt(GameState.accessories[i].getKind());
        localDataOutputStream.writeInt(GameState.accessories[i].count);
        localDataOutputStream.writeBoolean(GameState.accessories[i].isEquipped());
        localDataOutputStream.writeInt(GameState.accessories[i].getEffectValue());
        localDataOutputStream.writeInt(GameState.accessories[i].getEffect());
        localDataOutputStream.writeInt(GameState.accessories[i].getDuration());
        localDataOutputStream.writeInt(GameState.accessories[i].getLevel());
        localDataOutputStream.writeInt(GameState.accessories[i].owner);
        localDataOutputStream.writeInt(GameState.accessories[i].getPrice());
      }
      

      for (int i = 0; i < GameState.npcs.length; i++) {
        localDataOutputStream.writeInt(GameState.npcs[i].x);
        localDataOutputStream.writeInt(GameState.npcs[i].y);
        localDataOutputStream.writeInt(GameState.npcs[i].heading);
        // direction is written as a four-byte int, even though loadSnapshot narrows it to a byte.
        localDataOutputStream.writeInt(GameState.npcs[i].direction);
      }
      
      localDataOutputStream.writeByte(Role.leaderIndex);
      localDataOutputStream.writeByte(GameState.partySize);
      
      for (int i = 0; i < GameState.chestFlags.length; i++) {
        localDataOutputStream.writeByte(GameState.chestFlags[i]);
      }
      
      localDataOutputStream.writeBoolean(Inventory.sortByType);
      localDataOutputStream.writeBoolean(Inventory.autoEquip);
      
      for (int i = 0; i < Attacker.defeatFlags.length; i++) {
        localDataOutputStream.writeByte(Attacker.defeatFlags[i]);
      }
      
      // The second copy of gold; loadSnapshot reads both, so neither write can be dropped on its
      // own.
      localDataOutputStream.writeInt(GameResources.gold);
      localDataOutputStream.writeInt(ShopScreen.portraitId);
      
      for (int i = 0; i < SceneRenderer.messageFlags.length; i++) {
        localDataOutputStream.writeByte(SceneRenderer.messageFlags[i]);
      }
      
      for (int i = 0; i < LevelScript.triggerFlags.length; i++) {
        localDataOutputStream.writeByte(LevelScript.triggerFlags[i]);
      }
      
      localDataOutputStream.writeBoolean(GameState.worldMapOpen);
      localDataOutputStream.writeInt(LevelSelect.unlockedPlaces);
      localDataOutputStream.writeByte(Role.formation);
      localDataOutputStream.writeInt(GameMenuScreen.activeGauge);
      localDataOutputStream.writeInt(GameMenuScreen.pendingGauge);
      localDataOutputStream.write(GameMenuScreen.gaugeValues);
      localDataOutputStream.writeBoolean(GameState.endingSeen);
      for (int i = 0; i < GameState.npcFlags.length; i++) {
        localDataOutputStream.writeByte(GameState.npcFlags[i]);
      }
      // The goods and the materials: each entry's owned flag, number and count (loadSnapshot and
      // Inventory.restore rebuild the rest from the item table).
      for (int i = 0; i < GameState.craftItems.length; i++) {
        localDataOutputStream.writeBoolean(GameState.craftItems[i].isOwned());
        localDataOutputStream.writeInt(GameState.craftItems[i].getNumber());
        localDataOutputStream.writeInt(GameState.craftItems[i].count);
      }
      for (int i = 0; i < GameState.materials.length; i++) {
        localDataOutputStream.writeBoolean(GameState.materials[i].isOwned());
        localDataOutputStream.writeInt(GameState.materials[i].getNumber());
        localDataOutputStream.writeInt(GameState.materials[i].count);
      }
      
      data = localByteArrayOutputStream.toByteArray();
      localByteArrayOutputStream.close();
      localDataOutputStream.close();
      // Named by the bare slot number, so slot 1 uses the store "1".
      localRecordStore = RecordStore.openRecordStore(recordName, true);
      if (localRecordStore.getNumRecords() == 0) {
        localRecordStore.addRecord(data, 0, data.length);
      } else {
        localRecordStore.setRecord(1, data, 0, data.length);
      }
      localRecordStore.closeRecordStore();
      System.gc();
    } catch (Exception localException) {
      System.out.println(new StringBuffer().append("save er : ").append(localException).toString());
      return false;
    }
    return true;
  }
  
  /**
   * Shared by loadThumbnail and loadSnapshot; the save methods open their own local stores.
   */
  private static RecordStore recordStore;
  
  /**
   * Set by startLoading and read once at the start of run.
   */
  private static byte sceneCode;
  
  /**
   * True from startLoading until run finishes its case.
   */
  static boolean busy;
  
  /**
   * Filled from logo/ by loadStatusIcons; reloadBaseImages drops all but the last.
   */
  static Image[] statusIcons = new Image[4];
  static Image[] logoFrames = new Image[8];
  
  static Image[] smileIcons = new Image[4];
  /**
   * Nine slots from mixed sources: loadMiscImages sets 0, 2 and 5, and reloadBaseImages fills
   * whichever of 0 to 4 and 8 are still empty.
   */
  static Image[] menuImages = new Image[9];
  
  /**
   * Only slots 1 to 4 are loaded, by loadSceneImages.
   */
  static Image[] combatImages = new Image[5];
  
  /**
   * Files gamemenu1/0.png to 5.png, loaded by loadGameMenuImages and cleared by unloadScene.
   */
  static Image[] gameMenuImages = new Image[6];
  static Image gameMapImage;
  static Image[] groundImages = new Image[2];
  static Image[] frameImages = new Image[2];
  static Image[] skyImages = new Image[2];
  static Image demoImage;
  /**
   * Slot 0 is loaded from shop/0.png only for shop type 7; slots 1 to 3 are frame pieces rebuilt
   * on each shop event.
   */
  static Image[] shopImages = new Image[4];
  static Image[] optionImages = new Image[3];
  
  static Image[] hudImages = new Image[6];
  /**
   * Slots 0 and 4 to 6 come from pk/fm1/; slots 1 to 3 are frame pieces cut from circleImage.
   */
  static Image[] fightImages = new Image[7];
  static Image soundIcon;
  
  static Image roleStatusImage;
  
  static Image fightBackground;
  
  /**
   * Digit sheets pk/num0 to num2; their 80x80 copies beside them are rebuilt for each battle.
   */
  static Image[] numberImages = new Image[3];
  static Image[] scaledNumberImages = new Image[3];
  static Image fightPanelImage;
  /**
   * The source of every createBoxPiece call here; only loadMiscImages loads it, and nothing in
   * this class clears it.
   */
  private static Image circleImage;
  static Image[] arrowImages = new Image[5];
  static Image[] dialogImages = new Image[2];
  static Image pressImage;
  static Image roundImage;
  static Image faceImage;
  static Image exclaimImage;
  static Image winImage = null;
  
  static Image failImage = null;
  /**
   * The cropped view of the hero on the map, set by event 2 and by saveSnapshot and cleared by
   * unloadScene; saving needs it to be non-null.
   */
  static Image portraitImage;
  /**
   * Hero frames p0 to p16, grouped by role, loaded for active roles by loadSceneImages.
   */
  static final Image[] playerImages = new Image[17];
  
  /**
   * One cursor shared by the menus, the shop, the weapon screens and target selection; several
   * loaders and release methods reset it to 0.
   */
  static int cursorIndex = 0;
  // The party's gold (money): coins add to it, shown in the game menu and the shop, paid out and
  // spent by Role.
  static int gold = 0;
  
  /**
   * Reset to 0 at each battle load in run.
   */
  static int battleGold = 0;
  /**
   * A position in the party order, moved by selectUpArrow and selectDownArrow.
   */
  static int selectedSlot = 0;
  
  /**
   * Set by advanceSelection, retreatSelection and selectFirstActive.
   */
  static int targetPlace = 0;
  
  static Image bufferImage;
  
  // Palette colour pairs for recoloured art: [0] old colours of actor/n7.png, [1] its new colours
  // on map 21, [2] on map 7; [3] old colours of actor/e10.png, [4] its new colours for enemy 9.
  // The placeholder art has the one palette colour 0x608C52.
  static int[][] spriteRegions = { { 0x608C52 }, { 0x8C5260 }, { 0x52608C }, { 0x608C52 }, { 0x8C8C52 } };
  static Image backImage = null;
  /**
   * Files trap/trap0.png to trap8.png, loaded one at a time by loadTrapImage.
   */
  static Image[] trapImages = new Image[9];
  
  /**
   * Read and wrapped by nextTickValue.
   */
  static int tickCounter;
  
  // Name tags over some map NPCs (/res/persontip.png, 49x13 strips), loaded by NpcActor.initFromData.
  static Image personTipImage;

  // Set when an object is marked dead (GameObject.setDead).
  static boolean changed;

  /**
   * Sound effect by id (39, 45 and 49 in the game menu and the shop). The game ships no
   * sound-effect files, only the three MIDI tracks, so nothing is played.
   */
  static void playSound(int soundId)
  {
  }
  
  // When nonzero, a map NPC starts its walk animation at frame 2 instead of 0 (NpcActor.setState).
  static int flag;
  
  // Gold won in the last battle, shown on the battle's victory screen.
  static int goldReward;
  
  // Corner, border and fill pieces of the battle's bottom panel (BattleScreen.drawBattleField).
  static Image[] panelImages = new Image[3];
  
  // Victory screen backdrop; [1] is the full-width tile stacked down the screen.
  static Image[] winBackground = new Image[2];
}
