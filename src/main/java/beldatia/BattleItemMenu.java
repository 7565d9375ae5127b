/*
 * Runs the field side of the game: the current stage, its tile images and map grid, the sprites on
 * it, its dialogue lines and the quest, item and player state that touches and keys change. A
 * stage change starts in checkSceneExits, which sets stage, needReload and the loading screen.
 * reloadScene then reloads the image bank when needed, calls loadLevel to parse the stage's map
 * and text records, and fires the stage's entry events. Each frame drawMap renders the layers and
 * sprites and then, by player.uiMode, the dialog, cutscene, pause, status, inventory, buy or sell
 * screen, while processTriggers and the key handlers turn touches and keys into dialogs, rewards,
 * battles and menu moves. The menu screens share tab, cursor, scrollTop, popupChoice and
 * popupOpen, and their exit paths reset them. saveGame and loadGame write and read one record
 * store record, whose field order must stay identical in both.
 */
package beldatia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static fields hold the stage, its images and map, the sprite list, the dialogue text and the
 * shared player, so every instance and the other game classes see the same values. The menu
 * cursors, the dialog choice and the cutscene fields are instance fields.
 */
public class BattleItemMenu
{
  // Place name table, indexed by scene id
  static final String[] placeNames = {
    "鸣人家","木叶村","木叶村","木叶村","木叶村","学校大厅","左边走廊","右边走廊","教室(1)","教室(2)",
    "教室(3)","教室(4)","火影办公室","器材室","一乐拉面馆","训练场","大草原","死亡沙漠","荒芜山",
    "荒凉之地","岩洞","迷雾森林","双塔山","矿井","医院","郊外","道具店","武器店"
  };

  // Scene ids
  static final int SCENE_0 = 0;
  /**
   * Each constant equals its own index in placeNames. The code in this class compares stage with
   * bare numbers instead. placeNames, textRecordSizes and mapRecordSizes each hold 28 entries, one
   * per stage 0 to 27.
   */
  static final int SCENE_1 = 1;
  static final int SCENE_2 = 2;
  static final int SCENE_3 = 3;
  static final int SCENE_4 = 4;
  static final int SCENE_5 = 5, SCENE_6 = 6, SCENE_7 = 7, SCENE_8 = 8, SCENE_9 = 9;
  static final int SCENE_10 = 10, SCENE_11 = 11, SCENE_12 = 12;
  static final int SCENE_13 = 13;
  static final int SCENE_14 = 14, SCENE_15 = 15, SCENE_16 = 16, SCENE_17 = 17, SCENE_18 = 18;
  static final int SCENE_19 = 19, SCENE_20 = 20, SCENE_21 = 21, SCENE_22 = 22, SCENE_23 = 23;
  static final int SCENE_24 = 24, SCENE_25 = 25, SCENE_26 = 26, SCENE_27 = 27;

  // Byte sizes of the packed images: [bank] -> [image set 0/1/2] -> [frame] -> [layer]
  static final int[][][][] imageSizes = {
    // Scene set 0
    {
      {{181},{201},{154},{171},{133},{172},{172},{97},{97},{89},{89},{97},{92},{97},{212},{222},{167},{158},{148},{193},{84},{200},{157},{206},{97},{97},{89},{89},{97},{92},{97},{157},{192},{192},{157},{183},{208},{149},{142},{84},{107},{114},{145},{123},{151},{157},{192},{117},{84},{118},{168},{142},{165},{138},{135},{138},{175},{170},{200},{84},{204},{193},{208},{220},{211},{215},{205},{204},{225},{209},{208},{175},{179},{84}},
      {{155},{155},{153},{151},{135},{125},{207},{144},{192},{156},{149},{200},{213},{214},{236},{211},{217},{212},{215},{212},{209},{217},{212},{216},{106},{135},{254},{167},{166},{118},{119},{165},{176},{164},{112},{125},{179},{103},{83},{83},{175},{149},{168},{271},{169},{261},{251},{282},{255},{305},{186},{204},{149},{202},{214},{173},{1054},{228},{158},{126},{494},{303},{281},{416},{389},{288},{623},{166},{181},{153},{175},{149}},
      {{296},{390},{384},{164},{405},{753},{231},{226},{231},{458},{182},{241},{214},{197},{184},{202},{197},{195},{228},{161},{224},{2587},{182},{197},{184},{202},{196},{232},{255},{222},{195},{230},{161},{201},{197},{197},{184},{202},{195},{230},{161},{225},{242},{215},{182},{998},{239},{171},{208},{139},{119},{142},{215},{136},{695},{410},{513},{364},{715},{656},{175},{200}}
    },
    // Scene set 1
    {
      {{89},{99},{127},{145},{157},{160},{176},{178},{177},{179},{127},{146},{84},{89},{142},{155},{155},{166},{168}},
      {{115},{122},{134},{141},{105},{129},{163},{193},{130},{144},{172},{185},{186},{188},{190},{166},{187},{191},{191},{200},{205},{197},{198},{244},{245},{246},{259},{259},{263},{274},{275},{283},{283},{289},{298},{313},{346},{321},{323},{343},{351},{378},{392},{422},{432},{460},{465},{505},{559},{606},{611},{219}},
      {{102},{103},{112},{116},{118},{119},{119},{121},{121},{127},{125},{115},{113},{137},{164},{138},{158},{159},{170},{182},{197},{143},{248},{258},{262},{289}}
    },
    // Scene set 2
    {
      {{181},{201},{154},{171},{169},{172},{181},{170},{169},{200},{199},{168},{172},{178},{118},{201},{200},{161}},
      {{241},{155},{248},{209},{199},{261},{267},{263},{234},{220},{243},{229},{253},{254},{224},{176},{207},{206},{179},{231},{195},{176},{225},{245},{257},{193},{249},{202},{259},{329},{256},{535},{291},{217},{212},{216},{254},{217},{212},{215},{212},{209},{288},{777},{166},{210},{204},{262},{285},{297}},
      {{169},{152},{139},{139},{121},{753},{342},{841}}
    },
    // Scene set 3
    {
      {{181},{201},{154},{130},{131},{178},{209},{212},{216},{222},{226},{222},{193},{176},{187},{188},{192},{233},{235},{225},{227},{193}},
      {{241},{155},{248},{199},{250},{261},{267},{263},{200},{209},{232},{249},{251},{350,357,365}},
      {{200},{201},{222},{226},{248}}
    }
  };

  // Loaded map image resources
  static Image[][][] tileImages = new Image[3][][];
  //true when the last scene change switched to another tileset
  static boolean needReload = true;
  /**
   * Current animation frame of each tile of image sets 0, 1 and 2, indexed by tile number.
   * loadSceneImages allocates them full of zeros, so every tile starts on its first frame, and
   * drawMap reads tileImages[set][tile][tileFrames[tile]].
   */
  static int[] tileFrames0, tileFrames1, tileFrames2;

  /**
   * Tile numbers listed in a stage's map record for image sets 0, 1 and 2. drawMap steps the
   * tileFrames1 entry of every tile in animatedLayer1. All three are set to null before a new
   * stage loads.
   */
  static int[] animatedLayer0, animatedLayer1, animatedLayer2;
  /**
   * Holds the loaded stage map. tileMap packs every cell into one int: bits 24 to 31 hold the
   * layer-0 tile plus one, bits 16 to 23 the layer-1 tile plus one, bits 8 to 15 the layer-2 tile
   * plus one, and bit 7 (128) a flag. Zero in a layer field means that layer has no tile in the
   * cell.
   */
  static int[][] tileMap;
  /**
   * Index of the current scene, 0 to 27. It selects the image bank, the map and text records, the
   * music group, the trigger and exit tables, the encounter table and the battle backdrop.
   */
  static int stage = 0;

  /**
   * Freely placed layer-1 images from the map record, one {x, y, tile} row each, in map pixels.
   * drawMap draws them all after the layer-1 grid.
   */
  static int[][] layer1Objects;
  /**
   * Same layout as layer1Objects, for image set 2. drawMap draws only the rows near the view,
   * after the sprites.
   */
  static int[][] layer2Objects;
  /**
   * Map size in pixels, 16 per cell. updateScroll clamps the view against these sizes.
   */
  static int mapPixelWidth;
  /**
   * Grid size read from the map header. These values size tileMap and fix the line where each
   * later section of the map record starts.
   */
  static int mapRows, mapCols;
  static int mapPixelHeight;
  //top left corner of the visible part of the map
  static int scrollX, scrollY;
  /**
   * 88 and 104 are half of the 176 by 208 screen size used by the drawing code.
   */
  static final int CENTER_X = 88;
  static final int CENTER_Y = 104;

  // Player and enemy
  static BattleScreen player;        //玩家的实例指针
  /**
   * Non-null while a battle runs. startRandomEncounter and the closing dialog outcomes set it; a
   * successful escape or skill 7 sets it back to null.
   */
  static Enemy currentEnemy; //敌人的精灵指针
  //sprites of the current scene, sprites of kind 0 lead to another scene
  /**
   * Holds Npc objects only; processTriggers casts every element without checking.
   */
  static Vector mapSprites = new Vector();

  /**
   * The single quest-goal marker. parseMapLine places it only when the stage equals
   * Quest.targetPlace. reloadScene clears it before each load, and closing a dialog with target 27
   * or 28 clears it again.
   */
  static Npc questTarget;
  /**
   * Dialogue lines of the current stage. The array is sized from the map header and filled by
   * loadLevel. Each line starts with the six-digit header that loadScript parses.
   */
  static String[] scriptLines;
  /**
   * Dialogue text. Strings that are parsed must start with the six-digit header described at the
   * stage-18 branch of processTriggers.
   */
  static String dialogText;
  /**
   * scriptLines index of the line shown after the current one. 0 means the next confirm ends the
   * dialog.
   */
  static int nextLine;

  /**
   * Portrait kind that drawDialog passes to Npc.drawPortrait. It is read from digits 4 and 5 of a
   * line header or set directly.
   */
  static int speakerKind;
  /**
   * Set to true each time a battle starts, here or in handleDialogKey.
   */
  static boolean playerTurn;
  /**
   * Counts drawMap calls between layer-1 animation steps. The test on the old value 1 advances the
   * frames on every second call and then resets the count to 0.
   */
  static int animTick;
  // UI images
  static Image flashImage, slashImage, digitsImage, dialogBoxImage, tabCursorImage, listCursorImage, barImage, portraitImage;
  /**
   * Ninth image of icon.png. paintPanel and paintBattleMenu clip it to 16-pixel squares and shift
   * it, so a different part of it shows in each slot.
   */
  static Image buttonImage;

  // Byte sizes of the images packed in /image/icon.png
  static final int[] iconImageSizes = {
    622, 717, 621, 321, 200, 181, 168, 679, 571
  };

  /**
   * One generator shared by encounters, escape rolls, random dialog lines, the slash positions of
   * cutscene 2 and the choice of quest target spot.
   */
  static Random random = new Random();
  static StringBuffer logBuffer = new StringBuffer();

  // 页签: 状态/忍术/任务
  int tab;
  // 列表首行索引
  int scrollTop;
  // 当前选中索引
  int cursor; //光标的位置，装备列表菜单选择的位置
  // 弹出菜单选项
  int popupChoice;
  /**
   * While set, the inventory, buy and sell key handlers send keys to popupChoice instead of the
   * list, and the matching painters draw drawTextList over the screen.
   */
  boolean popupOpen;

  /**
   * Byte length of each stage's record in /map/new.txt. loadLevel adds up the entries before stage
   * to find the record, so a wrong entry moves the text of every later stage.
   */
  static final int[] textRecordSizes = {
    144, 1072, 1234, 794, 1144, 210, 82, 50, 626, 130, 128, 230, 1262, 88, 1694, 124,
    32, 566, 34, 380, 982, 336, 278, 756, 230, 130, 100, 94
  };

  // One entry per scene
  static final int[] mapRecordSizes = {
    1405, 8000, 5083, 3482, 2224, 1823, 1614, 1605, 927, 917, 927, 927, 813, 1147, 918,
    2731, 2721, 2721, 2811, 2821, 2796, 2821, 2811, 2794, 938, 2542, 1460, 1450
  };

  /**
   * Set to 0 by startRandomEncounter each time it runs.
   */
  int encounterSteps;
  /**
   * 8 rows by 11 columns, packed like tileMap. It is loaded by loadBattleBackdrop and drawn by
   * drawBattleBackdrop, and set to null when a battle is escaped or the game ends.
   */
  static int[][] battleBackdrop;

  /**
   * Selected option of a choice dialog: 0 or 1 for types 1 and 3, and 0 to 2 for the type-2 shop
   * menu. It indexes the label arrays directly, so it must stay in that range.
   */
  int dialogChoice;
  /**
   * Slide-in step of the dialog frame. Callers set it to 1, drawDialog raises it once per call
   * during the slide, and handleDialogKey takes keys once it reaches 3.
   */
  int dialogSlideStep;

  /**
   * Labels for dialog types 1 and 3. In handleDialogKey, dialogChoice 0 takes the first label's
   * branch and 1 the second.
   */
  String[] acceptLabels = {"接受", "拒绝"};
  /**
   * Labels of the type-2 shop dialog. Choice 0 opens the buy screen (uiMode 6), 1 opens the sell
   * screen (uiMode 7), and 2 closes the dialog.
   */
  String[] shopLabels = {"买东西", "卖东西", "返回"};

  /**
   * While this is set and uiMode is 1, drawMap calls paintCutscene each frame, and paintSprites
   * applies hiddenSpriteKind.
   */
  boolean cutsceneActive;

  /**
   * drawMap draws the dialog box only while this is set, and a plain type-0 dialog takes keys only
   * while it is set, so cutscenes clear it to pause the text.
   */
  boolean dialogShown;

  /**
   * Selects the branch of paintCutscene. Whichever step starts a cutscene sets it together with
   * cutsceneFrame.
   */
  int cutsceneId;
  /**
   * Sprite kind that paintSprites skips while cutsceneActive is set. Kind 1 also hides the player,
   * and -1 hides nothing.
   */
  int hiddenSpriteKind;
  /**
   * Call counter of the running cutscene, raised by paintCutscene as each branch runs.
   */
  int cutsceneFrame;

  /**
   * Screen position, not map position, of the flash, slash and NPC images that paintCutscene
   * draws. Callers that start from map coordinates subtract scrollX and scrollY.
   */
  int effectX;
  int effectY;

  /**
   * Tab order equals the category index used by drawItemList and itemCounts: 0 weapons, 1 armour,
   * 2 consumables.
   */
  static final String[] inventoryTabs = {"武器", "防具", "道具"};

  /**
   * drawTextList shows the row picked by tab, so each row pairs with an inventory tab. Entry 0 is
   * the equip or use action and entry 1 the discard action, as handleInventoryKey treats
   * popupChoice.
   */
  static final String[][] actionLabels = {
    {"装备", "丢弃"},
    {"穿戴", "丢弃"},
    {"吃掉", "丢弃"}
  };

  // Menu tab names
  static final String[] menuTabs = {"状态", "忍术", "任务"};

  // 装备商店物品列表 (武器类 + 防具类), 随 tab 切换
  // tab=0 → 武器索引[0,4,8,12,16]; tab=1 → 防具索引[0,5,8,12,16]
  static final int[][] itemIndexes = {
    {0, 4, 8, 12, 16},
    {0, 5, 8, 12, 16}
  };

  // 道具商店购买菜单
  static final String[][] buyActions = {
    {"购买", "放弃"}
  };

  // 武器/防具商店购买菜单
  static final String[][] buyActionsB = {
    {"购买", "放弃"},
    {"购买", "放弃"}
  };

  // 出售菜单 (道具)
  static final String[][] sellActions = {
    {"卖掉", "放弃"}
  };

  // 出售菜单 (武器/防具)
  static final String[][] sellActionsB = {
    {"卖掉", "放弃"},
    {"卖掉", "放弃"}
  };

  /**
   * Index equals tab in the battle menu. handleBattleKey treats 0 as a basic attack, 1 as the
   * skill list, 2 as the item list and 3 as an escape attempt.
   */
  String[] battleLabels = {"攻击", "忍术", "物品", "逃跑"};

  /**
   * popupOpen is the sell confirmation (popupChoice 0 sells, 1 closes); battleSubmenuOpen means the skill or
   * item submenu of the battle menu is open.
   */
  boolean battleSubmenuOpen;


  /**
   * Creates the shared player and loads the nine interface images. An exception stops the loading
   * at that point and is caught and ignored, which leaves the later images null.
   */
  public BattleItemMenu()
  {
    // player is static, so building another BattleItemMenu replaces the player that every other
    // reference reads.
    player = new BattleScreen();
    try
    {
      // The nine images sit back to back in one resource, so each read must take exactly the next
      // image's byte count. Reordering iconImageSizes or these reads pairs images with the wrong bytes.
      InputStream in = Class.forName("java.lang.String").getResourceAsStream("/image/icon.png");
      // Must be at least the largest entry of iconImageSizes, which is 717.
      byte[] buf = new byte[1024];
      int r;

      r = iconImageSizes[0];
      new DataInputStream(in).readFully(buf, 0, r);
      // createImage decodes only the first r bytes of buf, so bytes left over from an earlier,
      // longer image do no harm.
      flashImage = Image.createImage(buf, 0, r);
      r = iconImageSizes[1];
      new DataInputStream(in).readFully(buf, 0, r);
      slashImage = Image.createImage(buf, 0, r);
      r = iconImageSizes[2];
      new DataInputStream(in).readFully(buf, 0, r);
      digitsImage = Image.createImage(buf, 0, r);
      r = iconImageSizes[3];
      new DataInputStream(in).readFully(buf, 0, r);
      dialogBoxImage = Image.createImage(buf, 0, r);
      r = iconImageSizes[4];
      new DataInputStream(in).readFully(buf, 0, r);
      tabCursorImage = Image.createImage(buf, 0, r);
      r = iconImageSizes[5];
      new DataInputStream(in).readFully(buf, 0, r);
      listCursorImage = Image.createImage(buf, 0, r);
      r = iconImageSizes[6];
      new DataInputStream(in).readFully(buf, 0, r);
      barImage = Image.createImage(buf, 0, r);
      r = iconImageSizes[7];
      new DataInputStream(in).readFully(buf, 0, r);
      portraitImage = Image.createImage(buf, 0, r);
      r = iconImageSizes[8];
      new DataInputStream(in).readFully(buf, 0, r);
      buttonImage = Image.createImage(buf, 0, r);
      in.close();
      // The buffer and the stream are dropped before System.gc so the 1 KB buffer can be
      // reclaimed.
      buf = null;
      in = null;
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  // Reloads the scene images if needed, releases per-map data and starts the stage's quest events
  public final void reloadScene()
  {
    // checkSceneExits sets needReload. When it is false, the three image sets and their frame
    // arrays from the previous stage stay in use.
    if(needReload)
    {
      // All sets and frame arrays are dropped before loading, so the old and new banks are not
      // held in memory at the same time.
      for(int i = 0; i < (tileImages).length; i++)
      {
        tileImages[i] = null;
      }

      tileFrames0 = null;
      tileFrames1 = null;
      tileFrames2 = null;
      System.gc();
      // Each load step raises GameCanvas.frameCounter and repaints, so the canvas can redraw
      // between the long reads. The counter is set back to 0 at the end of this method.
      GameCanvas.frameCounter++;
      BeldatiaMID.gameCanvas.repaint();
      // Sets 0, 1 and 2 are read one at a time. Each call opens its own resource file for the
      // stage's bank.
      loadSceneImages(0);
      GameCanvas.frameCounter++;
      BeldatiaMID.gameCanvas.repaint();
      loadSceneImages(1);
      GameCanvas.frameCounter++;
      BeldatiaMID.gameCanvas.repaint();
      loadSceneImages(2);
      GameCanvas.frameCounter++;
      BeldatiaMID.gameCanvas.repaint();
    }

    // Per-map data is cleared on every load, with or without an image reload, because loadLevel
    // rebuilds it from the new stage's records.
    questTarget = null;
    animatedLayer0 = null;
    animatedLayer1 = null;
    animatedLayer2 = null;
    scriptLines = null;
    // Emptied here because parseMapLine only appends or inserts sprites; without this, the
    // previous stage's sprites would stay in the list.
    mapSprites.removeAllElements();
    System.gc();
    GameCanvas.frameCounter++;
    BeldatiaMID.gameCanvas.repaint();
    // loadLevel runs only after the per-map fields are nulled and mapSprites emptied.
    loadLevel();
    // The game screen is selected only after loadLevel has built the new map.
    GameCanvas.screen = GameCanvas.SCREEN_GAME;
    // Stage-entry events. Each one checks a quest state before starting its dialog or cutscene.
    switch(stage)
    {
      case 0:
        if(Quest.questStates[0] == 0)
        {
           loadScript(1, 0, 0);
           // Set after loadScript, because loadScript clears cutsceneActive and cutsceneFrame; in
           // the other order the cutscene would be lost.
           cutsceneActive = true;
          cutsceneId = 0;

            cutsceneFrame = 0;
          Quest.startQuest(0);
        }

        break;

      case 1:
        if(Quest.questStates[4] == 1)
        {
           loadScript(6, 0, 8);
           // Must come after loadScript, which resets hiddenSpriteKind to -1.
           hiddenSpriteKind = 1;
          cutsceneId = 5;


           Quest.removeQuest(4);
          Quest.startQuest(5);
        }

        break;

      case 8:
        // On entering stage 8, quest 0 in state 1 is replaced by quest 1, player.uiMode is set to 1
        // and dialogShown is cleared.
        if(Quest.questStates[0] == 1)
        {
           cutsceneActive = true;
          cutsceneId = 1;
            cutsceneFrame = 0;

          // uiMode 1 lets drawMap call paintCutscene. dialogShown stays false, so no box is drawn
          // while the player moves.
          player.uiMode = 1;
          dialogShown = false;
           Quest.removeQuest(0);
          Quest.startQuest(1);
        }

        break;
    }

    // Reset last, after every progress step above.
    GameCanvas.frameCounter = 0;
  }

  // Loads image set idx (0..2) of the bank that belongs to the current stage
  private final void loadSceneImages(int idx)
  {
    // Stage-to-bank mapping. Each group of stages opens the s, d and e files whose digit equals
    // the first index it uses in imageSizes; for example, stages 1 to 4 read s0.png with
    // imageSizes[0].
    try
    {
      InputStream in = null;
      // Every stage from 0 to 27 falls into exactly one of the four groups. The second switch
      // below repeats the same groups to pick the imageSizes bank, so the two switches must change
      // together.
      switch(stage)
      {
        case 0:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 24:
        case 26:
        case 27:

          // idx 0, 1 and 2 open the s, d and e file, which fill tileImages[0], [1] and [2], the
          // images of tileMap layers 0, 1 and 2.
          switch(idx)
          {
            case 0:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/s1.png");
              break;

            case 1:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/d1.png");
              break;

            case 2:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/e1.png");
              break;
          }

          break;

        case 1:
        case 2:
        case 3:
        case 4:
          switch(idx)
          {
            case 0:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/s0.png");
              break;

            case 1:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/d0.png");
              break;

            case 2:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/e0.png");
              break;
          }

          break;

        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 25:
          switch(idx)
          {
            case 0:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/s2.png");
              break;

            case 1:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/d2.png");
              break;

            case 2:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/e2.png");
              break;
          }

          break;

        case 20:
        case 23:
          switch(idx)
          {
            case 0:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/s3.png");
              break;

            case 1:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/d3.png");
              break;

            case 2:
              in = Class.forName("java.lang.String").getResourceAsStream("/image/e3.png");
              break;
          }

          break;
      }

      // 2588 bytes fits the largest entry of imageSizes, which is 2587 in bank 0, set 2. A larger
      // image added to the tables would need a bigger buffer.
      byte[] buf = new byte[2588];
      switch(stage)
      {
        case 0:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 24:
        case 26:
        case 27:

          switch(idx)
          {
            case 0:

              // The second index of imageSizes is the tile number stored in tileMap, and the third
              // is the animation frame that tileFrames selects. One tile of bank 3, set 1 has
              // three frames; every other tile has one.
              tileFrames0 = new int[imageSizes[1][0].length];
              tileImages[0] = new Image[imageSizes[1][0].length][];

              for(int f = 0; f < (tileImages[0]).length; f++)
              {
                tileImages[0][f] = new Image[imageSizes[1][0][f].length];

                for(int l = 0; l < (tileImages[0][f]).length; l++)
                {
                  // Reads exactly this frame's byte count. A wrong size shifts every later image
                  // in the file and breaks its decoding.
                  new DataInputStream(in).readFully(buf, 0, imageSizes[1][0][f][l]);
                  tileImages[0][f][l] = Image.createImage(buf, 0, imageSizes[1][0][f][l]);
                }
              }

              break;

            case 1:

              tileFrames1 = new int[imageSizes[1][1].length];
              tileImages[1] = new Image[imageSizes[1][1].length][];

              for(int f = 0; f < (tileImages[1]).length; f++)
              {
                tileImages[1][f] = new Image[imageSizes[1][1][f].length];

                for(int l = 0; l < (tileImages[1][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[1][1][f][l]);
                  tileImages[1][f][l] = Image.createImage(buf, 0, imageSizes[1][1][f][l]);
                }
              }

              break;

            case 2:

              tileFrames2 = new int[imageSizes[1][2].length];
              tileImages[2] = new Image[imageSizes[1][2].length][];

              for(int f = 0; f < (tileImages[2]).length; f++)
              {
                tileImages[2][f] = new Image[imageSizes[1][2][f].length];

                for(int l = 0; l < (tileImages[2][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[1][2][f][l]);
                  tileImages[2][f][l] = Image.createImage(buf, 0, imageSizes[1][2][f][l]);
                }
              }

              break;
          }

          break;

        case 1:
        case 2:
        case 3:
        case 4:
          switch(idx)
          {
            case 0:

              tileFrames0 = new int[imageSizes[0][0].length];
              tileImages[0] = new Image[imageSizes[0][0].length][];

              for(int f = 0; f < (tileImages[0]).length; f++)
              {
                tileImages[0][f] = new Image[imageSizes[0][0][f].length];

                for(int l = 0; l < (tileImages[0][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[0][0][f][l]);
                  tileImages[0][f][l] = Image.createImage(buf, 0, imageSizes[0][0][f][l]);
                }
              }

              break;

            case 1:

              tileFrames1 = new int[imageSizes[0][1].length];
              tileImages[1] = new Image[imageSizes[0][1].length][];

              for(int f = 0; f < (tileImages[1]).length; f++)
              {
                tileImages[1][f] = new Image[imageSizes[0][1][f].length];

                for(int l = 0; l < (tileImages[1][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[0][1][f][l]);
                  tileImages[1][f][l] = Image.createImage(buf, 0, imageSizes[0][1][f][l]);
                }
              }

              break;

            case 2:

              tileFrames2 = new int[imageSizes[0][2].length];
              tileImages[2] = new Image[imageSizes[0][2].length][];

              for(int f = 0; f < (tileImages[2]).length; f++)
              {
                tileImages[2][f] = new Image[imageSizes[0][2][f].length];

                for(int l = 0; l < (tileImages[2][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[0][2][f][l]);
                  tileImages[2][f][l] = Image.createImage(buf, 0, imageSizes[0][2][f][l]);
                }
              }

              break;
          }

          break;

        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 25:
          switch(idx)
          {
            case 0:

              tileFrames0 = new int[imageSizes[2][0].length];
              tileImages[0] = new Image[imageSizes[2][0].length][];

              for(int f = 0; f < (tileImages[0]).length; f++)
              {
                tileImages[0][f] = new Image[imageSizes[2][0][f].length];

                for(int l = 0; l < (tileImages[0][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[2][0][f][l]);
                  tileImages[0][f][l] = Image.createImage(buf, 0, imageSizes[2][0][f][l]);
                }
              }

              break;

            case 1:

              tileFrames1 = new int[imageSizes[2][1].length];
              tileImages[1] = new Image[imageSizes[2][1].length][];

              for(int f = 0; f < (tileImages[1]).length; f++)
              {
                tileImages[1][f] = new Image[imageSizes[2][1][f].length];

                for(int l = 0; l < (tileImages[1][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[2][1][f][l]);
                  tileImages[1][f][l] = Image.createImage(buf, 0, imageSizes[2][1][f][l]);
                }
              }

              break;

            case 2:

              tileFrames2 = new int[imageSizes[2][2].length];
              tileImages[2] = new Image[imageSizes[2][2].length][];

              for(int f = 0; f < (tileImages[2]).length; f++)
              {
                tileImages[2][f] = new Image[imageSizes[2][2][f].length];

                for(int l = 0; l < (tileImages[2][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[2][2][f][l]);
                  tileImages[2][f][l] = Image.createImage(buf, 0, imageSizes[2][2][f][l]);
                }
              }

              break;
          }

          break;

        case 20:
        case 23:
          switch(idx)
          {
            case 0:

              tileFrames0 = new int[imageSizes[3][0].length];
              tileImages[0] = new Image[imageSizes[3][0].length][];

              for(int f = 0; f < (tileImages[0]).length; f++)
              {
                tileImages[0][f] = new Image[imageSizes[3][0][f].length];

                for(int l = 0; l < (tileImages[0][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[3][0][f][l]);
                  tileImages[0][f][l] = Image.createImage(buf, 0, imageSizes[3][0][f][l]);
                }
              }

              break;

            case 1:

              tileFrames1 = new int[imageSizes[3][1].length];
              tileImages[1] = new Image[imageSizes[3][1].length][];

              for(int f = 0; f < (tileImages[1]).length; f++)
              {
                tileImages[1][f] = new Image[imageSizes[3][1][f].length];

                for(int l = 0; l < (tileImages[1][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[3][1][f][l]);
                  tileImages[1][f][l] = Image.createImage(buf, 0, imageSizes[3][1][f][l]);
                }
              }

              break;

            case 2:

              tileFrames2 = new int[imageSizes[3][2].length];
              tileImages[2] = new Image[imageSizes[3][2].length][];

              for(int f = 0; f < (tileImages[2]).length; f++)
              {
                tileImages[2][f] = new Image[imageSizes[3][2][f].length];

                for(int l = 0; l < (tileImages[2][f]).length; l++)
                {
                  new DataInputStream(in).readFully(buf, 0, imageSizes[3][2][f][l]);
                  tileImages[2][f][l] = Image.createImage(buf, 0, imageSizes[3][2][f][l]);
                }
              }

              break;
          }

          break;
      }

      // For a stage outside 0 to 27 no file is opened, and the NullPointerException from this
      // close ends in the catch below.
      in.close();
      buf = null;
      in = null;
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

    /**
     * Draws the stage sprites and the player in one pass, so the player is layered among them.
     * drawMap calls it between layers 1 and 2, in map coordinates.
     */
    public final void paintSprites(Graphics g) {
        // 0 until the player has been painted in this pass; it is used as a flag.
        int playerDrawn = 0;
        if (!cutsceneActive) {
            // Sprites are drawn in mapSprites order, so the positions where parseMapLine inserts
            // quest sprites decide which sprites cover which.
            for (int index = 0; index < mapSprites.size(); index++) {
                Npc sprite = (Npc) mapSprites.elementAt(index);
                // The player is painted just before the first sprite whose bottom edge is at or
                // below the player's. With posY 100 and bodyHeight 30 the player's bottom is 130,
                // so a sprite at y 110 with height 25 (bottom 135) is drawn over the player.
                if (playerDrawn == 0 && player.posY + player.bodyHeight <= sprite.y + sprite.height) {
                    player.paint(g, this);
                    playerDrawn = 1;
                }
                // Only sprites that overlap the 176x208 view at scrollX/scrollY are drawn, but
                // every sprite still counts toward placing the player.
                if (sprite.x + sprite.width >= scrollX && sprite.x <= scrollX + 176 && sprite.y + sprite.height >= scrollY && sprite.y <= scrollY + 208) {
                    sprite.draw(g, sprite.variant);
                }

            }

            // If no sprite reached below the player, the player is painted last, over all of them.
            if (playerDrawn == 0) {
                player.paint(g, this);
            }
        } else {
            // Cutscene pass: same order as above, with hiddenSpriteKind filtering both the sprites
            // and the player.
            for (int index = 0; index < mapSprites.size(); index++) {
                Npc sprite = (Npc) mapSprites.elementAt(index);
                if (playerDrawn == 0 && player.posY + player.bodyHeight <= sprite.y + sprite.height) {
                    // While cutsceneActive, a hiddenSpriteKind of 1 hides the player. playerDrawn is still set,
                    // so the player is not drawn later in the pass.
                    if (hiddenSpriteKind != 1) {
                        player.paint(g, this);
                    }

                    playerDrawn = 1;
                }

                // While cutsceneActive, sprites whose kind equals hiddenSpriteKind are skipped.
                if (sprite.x + sprite.width >= scrollX && sprite.x <= scrollX + 176 && sprite.y + sprite.height >= scrollY && sprite.y <= scrollY + 208 && hiddenSpriteKind != sprite.kind) {
                    sprite.draw(g, sprite.variant);
                }

            }

            // Same fallback as above, unless the player is hidden.
            if (playerDrawn == 0 && hiddenSpriteKind != 1) {
                player.paint(g, this);
            }
        }
    }

    public final void startRandomEncounter() {
        // Only stages 15 to 23 choose an enemy. Other stages leave currentEnemy unchanged, and
        // the setup below runs whenever it is non-null.
        int roll = Math.abs(random.nextInt());
        switch (stage) {
            case 15:
                // roll % 2 gives each of two kinds an even chance. A roll of 7 gives 1 and enemy
                // kind 0.
                switch (roll % 2) {
                    case 0:
                        currentEnemy = new Enemy(1, false);
                        break;
                    case 1:
                        currentEnemy = new Enemy(0, false);
                }
                break;
            case 16:
                switch (roll % 2) {
                    case 0:
                        currentEnemy = new Enemy(7, false);
                        break;
                    case 1:
                        currentEnemy = new Enemy(6, false);
                }
                break;
            case 17:
                // roll % 3 spreads the roll over three kinds. A roll of 8 gives 2 and enemy kind
                // 17.
                switch (roll % 3) {
                    case 0:
                        currentEnemy = new Enemy(15, false);
                        break;
                    case 1:
                        currentEnemy = new Enemy(16, false);
                        break;
                    case 2:
                        currentEnemy = new Enemy(17, false);
                    default:
                }
                break;
            case 18:
                switch (roll % 2) {
                    case 0:
                        currentEnemy = new Enemy(8, false);
                        break;
                    case 1:
                        currentEnemy = new Enemy(5, false);
                }
                break;
            case 19:
                switch (roll % 3) {
                    case 0:
                        currentEnemy = new Enemy(12, false);
                        break;
                    case 1:
                        currentEnemy = new Enemy(13, false);
                        break;
                    case 2:
                        currentEnemy = new Enemy(14, false);
                    default:
                }
                break;
            case 20:
                switch (roll % 2) {
                    case 0:
                        currentEnemy = new Enemy(21, false);
                        break;
                    case 1:
                        currentEnemy = new Enemy(22, false);
                }
                break;
            case 21:
                switch (roll % 3) {
                    case 0:
                        currentEnemy = new Enemy(2, false);
                        break;
                    case 1:
                        currentEnemy = new Enemy(3, false);
                        break;
                    case 2:
                        currentEnemy = new Enemy(4, false);
                    default:
                }
                break;
            case 22:
                switch (roll % 3) {
                    case 0:
                        currentEnemy = new Enemy(9, false);
                        break;
                    case 1:
                        currentEnemy = new Enemy(10, false);
                        break;
                    case 2:
                        currentEnemy = new Enemy(11, false);
                    default:
                }
                break;
            case 23:
                switch (roll % 3) {
                    case 0:
                        currentEnemy = new Enemy(18, false);
                        break;
                    case 1:
                        currentEnemy = new Enemy(20, false);
                        break;
                    case 2:
                        currentEnemy = new Enemy(19, false);
                    default:
                }
            default:
        }

        if (currentEnemy != null) {
            // Track 2 plays while a battle is set up. handleDialogKey starts its fixed fights with
            // the same six steps.
            GameCanvas.playMusic(2);
            loadBattleBackdrop();
            player.state = BattleScreen.STATE_BATTLE;
            player.speed = 0;
            // Effect images 0 and 10 are loaded as the cast and impact sprites. A successful
            // escape sets both back to null.
            BattleScreen.castSprite = Enemy.loadEffectImage(0);
            BattleScreen.impactSprite = Enemy.loadEffectImage(10);
            // The player acts first in every battle started here.
            playerTurn = true;
        }

        // Reset whether or not a battle started.
        encounterSteps = 0;
    }

    /**
     * Stages outside 14 to 23 keep mapId 0. Any exception while reading is swallowed, which can
     * leave battleBackdrop partly filled.
     */
    private final void loadBattleBackdrop() {
        // mapId picks /map/<mapId>.map. Several stages share one backdrop; for example, stages 15,
        // 16, 21 and 22 all use 101.
        int mapId = 0;
        switch (stage) {
            case 14:
                mapId = 100;
                break;
            case 15:
                mapId = 101;
                break;
            case 16:
                mapId = 101;
                break;
            case 17:
                mapId = 102;
                break;
            case 18:
                mapId = 102;
                break;
            case 19:
                mapId = 102;
                break;
            case 20:
                mapId = 103;
                break;
            case 21:
                mapId = 101;
                break;
            case 22:
                mapId = 101;
                break;
            case 23:
                mapId = 103;
        }

        // A fresh zeroed grid, so any cell that the file leaves out draws no tile.
        battleBackdrop = new int[8][11];
        // File lines are counted from 1 to match the ranges in decodeRow: 1 to 8, 9 to 16 and 17
        // to 24.
        int lineNumber = 1;
        int length = 0;

        try {
            InputStream in = this.getClass().getResourceAsStream(new StringBuffer().append("/map/").append(mapId).append(".map").toString());
            // Holds one text line of up to 16 characters.
            int[] line = new int[16];

            int read;
            // A row is handed to decodeRow only when its carriage return (13) arrives, so a last
            // row without one is not decoded.
            while ((read = in.read()) != -1) {
                if (read == 13) {
                    this.decodeRow(line, lineNumber++, length);
                    // skip the line feed that follows the carriage return
                    in.skip(1L);
                    length = 0;
                } else {
                    line[length++] = read;
                }
            }

            in.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    // Lines 1-8, 9-16 and 17-24 of a map file fill bits 24, 16 and 8 of the same 8 rows.
    private final void decodeRow(int[] line, int lineNumber, int length) {
        // Each character above '/' (47) stores its code minus 47. '0' stores 1, which
        // drawBattleBackdrop reads as tile 0, and 'A' (65) stores 18, tile 17. '/' and lower leave
        // the cell empty.
        if (lineNumber >= 17) {
            lineNumber -= 17;

            for (int i = 0; i < length; ++i) {
                if (line[i] > 47) {
                    // OR-ing lets the three line groups share one int per cell without clearing
                    // each other's bits.
                    battleBackdrop[lineNumber][i] |= line[i] - 47 << 8;
                }
            }
        } else if (lineNumber >= 9) {
            lineNumber -= 9;

            for (int i = 0; i < length; ++i) {
                if (line[i] > 47) {
                    battleBackdrop[lineNumber][i] |= line[i] - 47 << 16;
                }
            }
        } else if (lineNumber >= 1) {
            lineNumber -= 1;

            for (int i = 0; i < length; ++i) {
                if (line[i] > 47) {
                    battleBackdrop[lineNumber][i] |= line[i] - 47 << 24;
                }
            }
        }

    }

    /**
     * Bottom status panel in screen coordinates: a bar from y 160 to 202, with the portrait, icon
     * cells and six numbers drawn on top.
     */
    public final void paintPanel(Graphics graphics) {
        drawBar(graphics, 0, 176, 160, 202);
        graphics.drawImage(portraitImage, 7, 167, 20);
        // Each setClip and drawImage pair shows one 16 by 16 cell of buttonImage. The x offset of
        // the image chooses which cell lands in the window.
        graphics.setClip(42, 166, 16, 16);
        graphics.drawImage(buttonImage, 42, 166, 20);
        graphics.setClip(80, 166, 16, 16);
        graphics.drawImage(buttonImage, 64, 166, 20);
        graphics.setClip(42, 184, 16, 16);
        graphics.drawImage(buttonImage, -6, 184, 20);
        graphics.setClip(112, 184, 16, 16);
        graphics.drawImage(buttonImage, 80, 184, 20);
        // The two 7 by 10 windows each show one glyph of digitsImage, chosen by the image offset.
        graphics.setClip(120, 169, 7, 10);
        graphics.drawImage(digitsImage, 30, 169, 20);
        graphics.setClip(82, 187, 7, 10);
        graphics.drawImage(digitsImage, -8, 187, 20);
        // drawNumber resets the clip to the full screen after each call, which also undoes the
        // narrow clips set above.
        drawNumber(graphics, player.level, 60, 169);
        drawNumber(graphics, player.hp, 98, 169);
        drawNumber(graphics, player.maxHp, 130, 169);
        drawNumber(graphics, player.chakra, 60, 187);
        drawNumber(graphics, player.maxChakra, 90, 187);
        drawNumber(graphics, player.money, 128, 187);
    }

    /**
     * Draws text with a one-pixel black outline: the text is painted four times, offset left,
     * right, up and down, then once in white on top.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        // The colour is left white, which is why callers set black again before drawing plain text
        // after this.
        g.setColor(16777215);
        g.drawString(text, x, y, anchor);
    }

    /**
     * digitsImage acts as a strip of 8-pixel-wide digit cells in its rows 10 to 19. For 42 at x 60,
     * '4' is clipped to 60..67 with the image at 28, which shows image columns 32 to 39.
     */
    public static void drawNumber(Graphics g, int num, int x, int y) {
        String digits = String.valueOf(num);

        for (int index = 0; index < digits.length(); ++index) {
            // Subtracting 48 turns the characters '0' to '9' into 0 to 9.
            int digit = digits.charAt(index) - 48;
            // Each digit gets its own 8-pixel cell, so digit n of the string starts at x + 8n.
            g.setClip(x + (index << 3), y, 8, 10);
            // Shifting the image left by 8 times the digit value brings that digit's cell under
            // the clip, and y - 10 brings image row 10 to the top of the clip.
            g.drawImage(digitsImage, x + (index << 3) - (digit << 3), y - 10, 20);
        }

        // Restores the full screen clip so that the caller's later drawing is not cut to the last
        // digit.
        g.setClip(0, 0, 176, 208);
        System.gc();
    }

    /**
     * Draws a framed panel from x to right (exclusive) and from top to bottom + 6: image caps at
     * the top and bottom, green and yellow side borders and a yellow fill. paintPanel's bar from
     * 160 to 202 fills x 6 to 169 and y 166 to 201.
     */
    public static final void drawBar(Graphics g, int x, int right, int top, int bottom) {
        // The top 6 rows of barImage form the upper cap.
        g.setClip(x, top, right - x, 6);
        g.drawImage(barImage, x, top, 20);
        // The clip sits at bottom but the image is drawn 6 rows higher, so image rows 6 to 11 form
        // the lower cap.
        g.setClip(x, bottom, right - x, 6);
        g.drawImage(barImage, x, bottom - 6, 20);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        // The black outer edges run from just under the top cap down to bottom.
        g.drawLine(x, top + 6, x, bottom);
        g.drawLine(right - 1, top + 6, right - 1, bottom);
        g.setColor(88, 176, 16);
        g.drawRect(x + 1, top + 4, 4, bottom - (top + 6) + 2);
        g.drawRect(right - 6, top + 4, 4, bottom - (top + 6) + 2);
        g.setColor(0, 112, 32);
        g.drawRect(x + 2, top + 5, 2, bottom - (top + 6) + 1);
        g.drawRect(right - 5, top + 5, 2, bottom - (top + 6) + 1);
        g.setColor(248, 232, 80);
        g.drawLine(x + 3, top + 6, x + 3, bottom - 1);
        g.drawLine(right - 4, top + 6, right - 4, bottom - 1);
        g.setColor(248, 248, 0);
        // The fill leaves 6 pixels on each side for the borders.
        g.fillRect(x + 6, top + 6, right - x - 12, bottom - top - 6);
    }

  /*
   * Dispatches the hero's touch on trigger sprites and the quest target into quest, item and dialogue state,
   * using static fields shared by every instance.
   */

    // Finds the trigger sprite the hero touches and runs what the current stage ties to it.
    public final void processTriggers() {
        int i;
        Npc sprite;
        // Sprites are tested in mapSprites order, and only the first overlapping one with a non-zero
        // kind is handled, because the loop returns after it.
        for (i = 0; i < mapSprites.size(); i++) {
            sprite = (Npc) mapSprites.elementAt(i);
            if (sprite.kind == 0) {
                continue;
            }
            // Edges are inclusive, so a sprite that only touches the hero's box still counts; with
            // x 100 and width 20 it overlaps a hero whose posX is 120.
            if (!(sprite.x <= player.posX + player.bodyWidth && sprite.x + sprite.width >= player.posX)) {
                continue;
            }
            if (!(sprite.y <= player.posY + player.bodyHeight && sprite.y + sprite.height >= player.posY)) {
                continue;
            }
            // Any stage outside 1 to 27, or any kind a stage does not list, still reaches the
            // return below. The quest target and the fall-through at the end are then skipped for this
            // call.
            switch (stage) {
                // On stage 1, kinds 31, 32 and 34 only play a fixed or random line; kind 15 runs
                // quest 16.
                case 1:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 15:
                            // Quest 16 starts here, moves to state 2 when kind 20 is touched on
                            // stage 21, and closes here with 5 more defense. handleDialogKey
                            // target 15 shows the message once the quest's state is 3.
                            if (player.level >= 10) {
                                // State 0 offers the quest through Quest.startQuest; state 2 closes it
                                // through Quest.removeQuest and gives the reward. Any other state does
                                // nothing.
                                if (Quest.questStates[16] == 0) {
                                    Quest.startQuest(16);
                                    loadScript(sprite.kind, sprite.variant, 18);
                                } else if (Quest.questStates[16] == 2) {
                                    Quest.removeQuest(16);
                                    loadScript(sprite.kind, sprite.variant, 25);
                                    player.defense += 5;
                                }
                            }
                            break;
                        case 34:
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                loadScript(sprite.kind, sprite.variant, 4);
                            } else {
                                loadScript(sprite.kind, sprite.variant, 5);
                            }
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.variant, 2);
                            break;
                    }
                    break;
                case 2:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 6:
                            // Quest.questStates[24] is set straight to 1 rather than through Quest.startQuest.
                            // The check on 0 makes this branch run once.
                            if (Quest.questStates[24] == 0) {
                                loadScript(sprite.kind, sprite.variant, 25);
                                Quest.questStates[24] = 1;
                                // Skill 0 is learned here. When this line's dialog closes,
                                // handleDialogKey target 6 shows the message and moves quest 24 to
                                // state 3.
                                BattleScreen.learnedSkills.addElement(new Integer(0));
                            }
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.variant, 2);
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.variant, 3);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 16:
                            // Quest 17 starts here from level 15, reaches state 2 when kind 21 is
                            // touched on stage 19, and closes here by teaching skill 5.
                            if (player.level >= 15) {
                                if (Quest.questStates[17] == 0) {
                                    loadScript(sprite.kind, sprite.variant, 4);
                                    Quest.startQuest(17);
                                } else if (Quest.questStates[17] == 2) {
                                    loadScript(sprite.kind, sprite.variant, 14);
                                    Quest.removeQuest(17);
                                    BattleScreen.learnedSkills.addElement(new Integer(5));
                                }
                            }
                            break;
                        case 17:
                            // Quest 18 starts here from level 5, reaches state 2 at kind 7 on
                            // stage 4, and closes here with 500 money.
                            if (player.level >= 5) {
                                if (Quest.questStates[18] == 0) {
                                    loadScript(sprite.kind, sprite.variant, 16);
                                    Quest.startQuest(18);
                                } else if (Quest.questStates[18] == 2) {
                                    loadScript(sprite.kind, sprite.variant, 23);
                                    Quest.removeQuest(18);
                                    player.money += 500;
                                }
                            }
                            break;
                    }
                    break;
                case 3:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 13:
                            // Writing 3 directly, not via Quest.startQuest, makes this a one-time reward,
                            // since the check on 0 fails afterwards.
                            if (player.level >= 5 && Quest.questStates[14] == 0) {
                                Quest.questStates[14] = 3;
                                loadScript(sprite.kind, sprite.variant, 4);
                                // maxHp rises by 30 while hp keeps its value.
                                player.maxHp += 30;
                            }
                            break;
                        case 14:
                            // One-time like quest 14: stat bonus plus one item 4 in the ownedArmor
                            // list.
                            if (player.level >= 5 && Quest.questStates[15] == 0) {
                                loadScript(sprite.kind, sprite.variant, 9);
                                Quest.questStates[15] = 3;
                                // attack and baseAttack both rise, so an escape, which resets
                                // attack to baseAttack, keeps the bonus.
                                player.attack += 5;
                                player.baseAttack += 5;
                                // An id in ownedArmor means its count sits in itemCounts[1]; a new id
                                // overwrites the slot with 1 instead of adding to it.
                                if (BattleScreen.ownedArmor.contains(new Integer(4))) {
                                    BattleScreen.itemCounts[1][4]++;
                                } else {
                                    BattleScreen.ownedArmor.addElement(new Integer(4));
                                    BattleScreen.itemCounts[1][4] = 1;
                                }
                            }
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.variant, 3);
                            break;
                        case 34:
                            switch (sprite.variant) {
                                case 0:
                                    loadScript(sprite.kind, sprite.variant, 1);
                                    break;
                                case 1:
                                    loadScript(sprite.kind, sprite.variant, 2);
                                    break;
                            }
                            break;
                    }
                    break;
                case 4:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 7:
                            // This branch moves quest 18 to state 2, and its break leaves the
                            // switch before the level check, so a touch while quest 18 is in state
                            // 1 never reaches quest 21.
                            if (Quest.questStates[18] == 1) {
                                Quest.questStates[18] = 2;
                                loadScript(sprite.kind, sprite.variant, 25);
                                break;
                            }
                            if (player.level >= 10) {
                                if (Quest.questStates[21] == 0) {
                                    loadScript(sprite.kind, sprite.variant, 12);
                                    Quest.startQuest(21);
                                } else if (Quest.questStates[21] == 2) {
                                    loadScript(sprite.kind, sprite.variant, 22);
                                }
                            }
                            break;
                        case 33:
                            // The type-3 yes branch in handleDialogKey takes one weapon 0, teaches
                            // skill 2 and sets quest 22 to state 2; closing with target 33 then
                            // turns that into 3.
                            if (player.level >= 15 && Quest.questStates[22] == 0 && BattleScreen.ownedWeapons.contains(new Integer(0))) {
                                loadScript(sprite.kind, sprite.variant, 6);
                            }
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.variant, 3);
                            break;
                        case 35:
                            switch (sprite.variant) {
                                case 0:
                                    loadScript(sprite.kind, sprite.variant, 0);
                                    break;
                                case 1:
                                    loadScript(sprite.kind, sprite.variant, 5);
                                    break;
                            }
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.variant, 1);
                            break;
                    }
                    break;
                case 5:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.variant, 3);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.variant, 1);
                            break;
                    }
                    break;
                case 6:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.variant, 1);
                            break;
                    }
                    break;
                case 7:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                    }
                    break;
                case 8:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.variant, 14);
                            break;
                        case 34:
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                loadScript(sprite.kind, sprite.variant, 12);
                            } else {
                                loadScript(sprite.kind, sprite.variant, 13);
                            }
                            break;
                    }
                    break;
                case 9:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.variant, 2);
                            break;
                        case 35:
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                loadScript(sprite.kind, sprite.variant, 0);
                            } else {
                                loadScript(sprite.kind, sprite.variant, 1);
                            }
                            break;
                    }
                    break;
                case 10:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            // The sprite's variant picks the script directly, so variant 3
                            // loads script 3.
                            loadScript(sprite.kind, sprite.variant, sprite.variant);
                            break;
                    }
                    break;
                case 11:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 35:
                            switch (sprite.variant) {
                                case 0:
                                    loadScript(sprite.kind, sprite.variant, 0);
                                    break;
                                case 1:
                                    loadScript(sprite.kind, sprite.variant, 2);
                                    break;
                            }
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.variant, 4);
                            break;
                    }
                    break;
                case 12:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 4:
                            // Checks quests 3, 10 and 12 in that order and advances only the first
                            // one in state 1 to the next quest, each with its own starting line.
                            if (Quest.questStates[3] == 1) {
                                loadScript(sprite.kind, sprite.variant, 0);
                                Quest.removeQuest(3);
                                Quest.startQuest(4);
                            } else if (Quest.questStates[10] == 1) {
                                loadScript(sprite.kind, sprite.variant, 18);
                                Quest.removeQuest(10);
                                Quest.startQuest(11);
                            } else if (Quest.questStates[12] == 1) {
                                loadScript(sprite.kind, sprite.variant, 27);
                                Quest.removeQuest(12);
                                Quest.startQuest(13);
                            }
                            break;
                        case 26:
                            // Before quest 23 is in activeQuests, touching this sprite opens a
                            // question dialog and leaves quest state as it is.
                            if (!Quest.activeQuests.contains(new Integer(23))) {
                                // Opens the type-1 offer dialog. Accepting it in handleDialogKey
                                // calls Quest.startQuest(23) and shows the quest's detail lines.
                                player.uiMode = 1;
                                player.dialogType = 1;
                                dialogShown = true;
                                speakerKind = 26;
                                player.dialogTarget = 26;
                                dialogChoice = 0;
                                dialogSlideStep = 1;
                            } else if (Quest.questStates[23] == 2) {
                                // Quest 23 in state 2 pays level times 10, the same sum as
                                // giveReward: level 7 gives 56 + 14 = 70.
                                player.uiMode = 1;
                                player.dialogType = 0;
                                speakerKind = 26;
                                player.dialogTarget = 26;
                                dialogSlideStep = 1;
                                nextLine = 0;
                                dialogShown = true;
                                // For any other topic, dialogText keeps whatever text it held
                                // before.
                                switch (Quest.questType) {
                                    case 2:
                                        dialogText = "000000\u4f60\u4eec\u7ec8\u4e8e\u5e73\u5b89\u5230\u8fbe\u4e86\uff0c\u9e23\u4eba\uff0c\u916c\u91d1";
                                        break;
                                    case 3:
                                        dialogText = "000000\u597d\u7684\uff0c\u5305\u88f9\u6211\u6536\u4e0b\u4e86\uff0c\u8fd9\u662f\u4f60\u7684\u916c\u91d1";
                                        break;
                                }
                                player.money += (player.level << 3) + (player.level << 1);
                                Quest.removeQuest(23);
                                GameCanvas.showMessage("\u5f97\u5230" + ((player.level << 3) + (player.level << 1)) + "\u4e24\u94f6\u5b50", 104, 10);
                            }
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.variant, 30);
                            break;
                    }
                    break;
                case 13:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                    }
                    break;
                case 14:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 2:
                            // Kind 2 on stage 14 checks quests 1, 2, 6 and 20 in this order, so
                            // only the first matching state runs, and quest 20 is offered only
                            // when the earlier checks fail.
                            if (Quest.questStates[1] == 1) {
                                loadScript(sprite.kind, sprite.variant, 0);
                                Quest.removeQuest(1);
                                Quest.startQuest(2);
                            } else if (Quest.questStates[2] == 2) {
                                loadScript(sprite.kind, sprite.variant, 6);
                            } else if (Quest.questStates[6] == 1) {
                                loadScript(sprite.kind, sprite.variant, 28);
                                Quest.removeQuest(6);
                                Quest.startQuest(7);
                            } else if (Quest.questStates[20] == 0) {
                                if (player.level >= 20) {
                                    loadScript(sprite.kind, sprite.variant, 33);
                                    Quest.startQuest(20);
                                }
                            } else if (Quest.questStates[20] == 2) {
                                loadScript(sprite.kind, sprite.variant, 39);
                            }
                            break;
                        case 18:
                            // Quest 19 needs a level above 20, not 20 or more like quest 20 above.
                            // Touching kind 22 on stage 18 closes it.
                            if (player.level > 20) {
                                if (Quest.questStates[19] == 0) {
                                    Quest.startQuest(19);
                                    loadScript(sprite.kind, sprite.variant, 16);
                                }
                            }
                            break;
                    }
                    break;
                case 15:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 23:
                            // Each stage's kind-23 pickup uses its own Npc flag index, so
                            // each can be collected once regardless of the others.
                            if (Npc.getFlag(0) == 0) {
                                // The flag is set before the reward, so a second touch finds it
                                // set and gives nothing.
                                Npc.setFlag(0);
                                loadScript(sprite.kind, sprite.variant, 2);
                                player.money += 100;
                            }
                            break;
                        case 24:
                            // giveReward pays only for questType 1 or 4. Stages 15 to 19, 21 and
                            // 22 all send kind 24 to it.
                            giveReward();
                            break;
                        case 19:
                            // Only state 1 counts. parseMapLine places kind 19 on stage 15 while
                            // quest 21 is below state 3.
                            if (Quest.questStates[21] == 1) {
                                // Uses script index 0 with dialogTarget 1 and variant 0 instead of
                                // the sprite's own kind and variant.
                                loadScript(1, 0, 0);
                                Quest.questStates[21] = 2;
                                // The method returns once this sprite is handled, so shrinking
                                // mapSprites here cannot make the outer loop skip or repeat a sprite.
                                for (int j = 0; j < mapSprites.size(); j++) {
                                    if (((Npc) mapSprites.elementAt(j)).kind == 19) {
                                        mapSprites.removeElementAt(j--);
                                    }
                                }
                            }
                            break;
                        case 29:
                            if (Quest.questStates[2] == 1) {
                                loadScript(1, 0, 1);
                                Quest.questStates[2] = 2;
                                for (int j = 0; j < mapSprites.size(); j++) {
                                    if (((Npc) mapSprites.elementAt(j)).kind == 29) {
                                        mapSprites.removeElementAt(j--);
                                    }
                                }
                            }
                            break;
                    }
                    break;
                case 16:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 23:
                            // Flag 2 marks this stage's pickup. The three items go to consumable
                            // id 2.
                            if (Npc.getFlag(2) == 0) {
                                Npc.setFlag(2);
                                loadScript(sprite.kind, sprite.variant, 0);
                                // An id in ownedConsumables means its count sits in itemCounts[2]; a
                                // new id sets the count instead of adding to a stale value.
                                if (BattleScreen.ownedConsumables.contains(new Integer(2))) {
                                    BattleScreen.itemCounts[2][2] += 3;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(2));
                                    BattleScreen.itemCounts[2][2] = 3;
                                }
                            }
                            break;
                    }
                    break;
                case 17:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 10:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 23:
                            if (Npc.getFlag(6) == 0) {
                                Npc.setFlag(6);
                                loadScript(sprite.kind, sprite.variant, 13);
                                if (BattleScreen.ownedConsumables.contains(new Integer(7))) {
                                    BattleScreen.itemCounts[2][7] += 3;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(7));
                                    BattleScreen.itemCounts[2][7] = 3;
                                }
                            }
                            break;
                    }
                    break;
                case 18:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 22:
                            // Only while quest 19 is in state 1, the same state in which
                            // parseMapLine places kind 22 on stage 18.
                            if (Quest.questStates[19] == 1) {
                                // The first six digits are a header parsed below: digit 0 is
                                // dialogType plus one, digits 1 to 3 are nextLine plus one,
                                // and digits 4 to 5 are speakerKind. For "100101" that gives dialogType 0,
                                // nextLine 0 and speakerKind 1.
                                dialogText = "100101\u8fd9\u5c31\u662f\u5e97\u957f\u8981\u7684\u86c7\u9ebb\u8349\u5427!";
                                // This dialog is set up by hand in the same steps as loadScript,
                                // but with a literal line instead of an entry of scriptLines.
                                dialogShown = true;
                                dialogSlideStep = 1;
                                player.uiMode = 1;
                                player.dialogType = Integer.parseInt(dialogText.substring(0, 1)) - 1;
                                nextLine = Integer.parseInt(dialogText.substring(1, 4)) - 1;
                                speakerKind = Integer.parseInt(dialogText.substring(4, 6));
                                player.dialogTarget = 22;
                                player.dialogVariant = 0;
                                dialogChoice = 0;
                                cutsceneActive = false;
                                cutsceneFrame = 0;
                                hiddenSpriteKind = -1;
                                // Removing every kind-22 sprite keeps the sprite from being
                                // touched again on this visit.
                                Quest.removeQuest(19);
                                for (int j = 0; j < mapSprites.size(); j++) {
                                    if (((Npc) mapSprites.elementAt(j)).kind == 22) {
                                        mapSprites.removeElementAt(j--);
                                    }
                                }
                            }
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 23:
                            if (Npc.getFlag(3) == 0) {
                                Npc.setFlag(3);
                                loadScript(sprite.kind, sprite.variant, 0);
                                if (BattleScreen.ownedConsumables.contains(new Integer(4))) {
                                    BattleScreen.itemCounts[2][4] += 3;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(4));
                                    BattleScreen.itemCounts[2][4] = 3;
                                }
                            }
                            break;
                    }
                    break;
                case 19:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 23:
                            if (Npc.getFlag(5) == 0) {
                                Npc.setFlag(5);
                                loadScript(sprite.kind, sprite.variant, 10);
                                if (BattleScreen.ownedConsumables.contains(new Integer(6))) {
                                    BattleScreen.itemCounts[2][6] += 2;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(6));
                                    BattleScreen.itemCounts[2][6] = 2;
                                }
                                if (BattleScreen.ownedConsumables.contains(new Integer(3))) {
                                    BattleScreen.itemCounts[2][3] += 3;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(3));
                                    BattleScreen.itemCounts[2][3] = 3;
                                }
                            }
                            break;
                        case 9:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 21:
                            loadScript(sprite.kind, sprite.variant, 9);
                            // There is no state check here. parseMapLine adds kind 21 to stage 19
                            // only while quest 17 is in state 1.
                            Quest.questStates[17] = 2;
                            for (int j = 0; j < mapSprites.size(); j++) {
                                if (((Npc) mapSprites.elementAt(j)).kind == 21) {
                                    mapSprites.removeElementAt(j--);
                                }
                            }
                            break;
                    }
                    break;
                case 20:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 23:
                            if (Npc.getFlag(8) == 0) {
                                Npc.setFlag(8);
                                loadScript(sprite.kind, sprite.variant, 27);
                                if (BattleScreen.ownedConsumables.contains(new Integer(9))) {
                                    BattleScreen.itemCounts[2][9] += 3;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(9));
                                    BattleScreen.itemCounts[2][9] = 3;
                                }
                            }
                            break;
                        case 12:
                            // With quest 13 active the script plays; any other state sets
                            // player.uiMode to 2 (the pause menu) instead.
                            if (Quest.questStates[13] == 1) {
                                loadScript(sprite.kind, sprite.variant, 0);
                            } else {
                                player.uiMode = 2;
                            }
                            break;
                    }
                    break;
                case 21:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 23:
                            if (Npc.getFlag(1) == 0) {
                                Npc.setFlag(1);
                                loadScript(sprite.kind, sprite.variant, 6);
                                if (BattleScreen.ownedConsumables.contains(new Integer(0))) {
                                    BattleScreen.itemCounts[2][0] += 3;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(0));
                                    BattleScreen.itemCounts[2][0] = 3;
                                }
                                if (BattleScreen.ownedConsumables.contains(new Integer(3))) {
                                    BattleScreen.itemCounts[2][3] += 2;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(3));
                                    BattleScreen.itemCounts[2][3] = 2;
                                }
                            }
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 7:
                            // Quest 5 in state 1 moves on to quest 6 here. parseMapLine adds kind
                            // 7 to stage 21 only in that state.
                            if (Quest.questStates[5] == 1) {
                                loadScript(sprite.kind, sprite.variant, 0);
                                Quest.removeQuest(5);
                                Quest.startQuest(6);
                            }
                            break;
                        case 20:
                            if (Quest.questStates[16] == 1) {
                                // Script set 1 is used here too, but with the sprite's variant
                                // rather than 0.
                                loadScript(1, sprite.variant, 7);
                                // State 2 is what stage 1's kind 15 checks before closing quest 16
                                // with the defense bonus.
                                Quest.questStates[16] = 2;
                                for (int j = 0; j < mapSprites.size(); j++) {
                                    if (((Npc) mapSprites.elementAt(j)).kind == 20) {
                                        mapSprites.removeElementAt(j--);
                                    }
                                }
                            }
                            break;
                    }
                    break;
                case 22:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 23:
                            if (Npc.getFlag(4) == 0) {
                                Npc.setFlag(4);
                                loadScript(sprite.kind, sprite.variant, 6);
                                if (BattleScreen.ownedConsumables.contains(new Integer(5))) {
                                    BattleScreen.itemCounts[2][5] += 4;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(5));
                                    BattleScreen.itemCounts[2][5] = 4;
                                }
                            }
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 8:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                    }
                    break;
                case 23:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 23:
                            if (Npc.getFlag(7) == 0) {
                                Npc.setFlag(7);
                                loadScript(sprite.kind, sprite.variant, 17);
                                if (BattleScreen.ownedConsumables.contains(new Integer(8))) {
                                    BattleScreen.itemCounts[2][8] += 3;
                                } else {
                                    BattleScreen.ownedConsumables.addElement(new Integer(8));
                                    BattleScreen.itemCounts[2][8] = 3;
                                }
                            }
                            break;
                        case 11:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                    }
                    break;
                case 24:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.variant, 2);
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.variant, 5);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.variant, 3);
                            break;
                    }
                    break;
                case 25:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.variant, 2);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                    }
                    break;
                case 26:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.variant, 2);
                            break;
                        case 18:
                            // Opens a type-2 dialog whose text has no six-digit header; stage 27's
                            // kind 18 matches this except for dialogVariant.
                            player.uiMode = 1;
                            // dialogVariant 0 makes the buy and sell screens show the single
                            // consumables list.
                            player.dialogType = 2;
                            dialogText = "\u9e23\u4eba\uff0c\u6709\u4ec0\u4e48\u8981\u6211\u4e3a\u4f60\u6548\u52b3\u7684\uff1f";
                            speakerKind = 18;
                            player.dialogTarget = 18;
                            player.dialogVariant = 0;
                            dialogChoice = 0;
                            dialogSlideStep = 1;
                            dialogShown = true;
                            break;
                    }
                    break;
                case 27:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.variant, 0);
                            break;
                        case 18:
                            player.uiMode = 1;
                            player.dialogType = 2;
                            dialogText = "\u9e23\u4eba\uff0c\u6709\u4ec0\u4e48\u8981\u6211\u4e3a\u4f60\u6548\u52b3\u7684\uff1f";
                            speakerKind = 18;
                            player.dialogTarget = 18;
                            // dialogVariant 1 makes the buy and sell screens show the weapon and
                            // armour tabs.
                            player.dialogVariant = 1;
                            dialogChoice = 0;
                            dialogSlideStep = 1;
                            dialogShown = true;
                            break;
                    }
                    break;
            }
            // Leaving here means a touched trigger always takes priority over the quest target and the
            // fall-through below.
            return;
        }
        // Unlike the trigger test, this treats questTarget.y as the target's bottom edge. It
        // overlaps when that bottom is at or below the hero's top and its top is at or above the
        // hero's bottom.
        if (questTarget != null && questTarget.x <= player.posX + player.bodyWidth && questTarget.x + questTarget.width >= player.posX && questTarget.y >= player.posY && questTarget.y - questTarget.height <= player.posY + player.bodyHeight) {
            // Any quest target kind opens a type-0 dialog. An unlisted kind reuses the dialogText
            // text already set.
            cutsceneActive = false;
            // Sets the text, target and speaker by kind. Kinds 27 and 28 also move quest 23 to
            // state 2, which the stage-12 board checks before paying.
            switch (questTarget.kind) {
                default:
                    break;
                case 30:
                    dialogText = "000000\u5475\uff0c\u770b\u4f60\u8fd8\u5f80\u54ea\u8dd1\uff0c\u7eb3\u547d\u6765\uff01";
                    player.dialogTarget = 30;
                    speakerKind = 1;
                    break;
                case 28:
                    dialogText = "000000\u8fd9\u5e94\u8be5\u5c31\u662f\u8981\u627e\u7684\u5305\u88f9\uff01";
                    player.dialogTarget = 28;
                    speakerKind = 28;
                    Quest.questStates[23] = 2;
                    Quest.questTexts[23][1] = "\u4f60\u5df2\u627e\u5230\u8981\u627e\u7684\u5305";
                    Quest.questTexts[23][2] = "\u88f9\uff0c\u53ef\u4ee5\u56de\u53bb\u4e86\u3002";
                    break;
                case 27:
                    dialogText = "000000\u6211\u7684\u5b89\u5168\u5c31\u5168\u9760\u4f60\u4e86\uff01";
                    player.dialogTarget = 27;
                    speakerKind = 27;
                    Quest.questStates[23] = 2;
                    break;
            }
            // nextLine 0 makes the next confirm close the dialog, and handleDialogKey then acts on
            // dialogTarget 27, 28 or 30.
            dialogShown = true;
            player.uiMode = 1;
            player.dialogType = 0;
            dialogSlideStep = 1;
            nextLine = 0;
            // Returning here keeps a touched quest target from also opening the pause menu below.
            return;
        }
        // Reached only when nothing overlaps the hero. The music player is closed before its
        // reference is dropped, and GameCanvas.musicPlayer is left null afterwards.
        player.uiMode = 2;
        GameCanvas.musicPlayer.close();
        GameCanvas.musicPlayer = null;
        System.gc();
    }


	/**
	 * Pays and closes quest 23 when questType is 1 or 4; processTriggers calls it from the kind-24
	 * sprites. Any other type does nothing.
	 */
	private final void giveReward() {
		switch (Quest.questType) {
		case 1:					// Arrived safely: pay the reward.
			dialogText = "000000你们终于平安抵达了，这是你的酬金";
			player.uiMode = 1;
			player.dialogType = 0;
			// dialogTarget 24 has no case in handleDialogKey's closing switch, so closing this
			// dialog only clears dialogText and returns to uiMode 0.
			player.dialogTarget = 24;
			speakerKind = 24;
			dialogShown = true;
			dialogSlideStep = 1;
			// nextLine 0 makes the next confirm in handleDialogKey close the dialog. dialogSlideStep 1
			// restarts the frame slide-in.
			nextLine = 0;
			// The reward is level * 10, built from shifts: level 5 gives (5 << 3) + (5 << 1)
			// = 40 + 10 = 50 silver. The message below repeats the same sum and must match.
			player.money += (player.level << 3) + (player.level << 1);
			Quest.removeQuest(23);
			GameCanvas.showMessage("得到" + ((player.level << 3) + (player.level << 1))+ "两银子", 104, 10);
			break;
		// Same as case 1 except for the line of text.
		case 4:					// Parcel delivered: pay the reward.
			dialogText = "000000好的，包裹我收下了，这是你的酬金";
			player.uiMode = 1;
			player.dialogType = 0;
			player.dialogTarget = 24;
			speakerKind = 24;
			dialogShown = true;
			dialogSlideStep = 1;
			nextLine = 0;
			player.money += (player.level << 3) + (player.level << 1);
			Quest.removeQuest(23);
			GameCanvas.showMessage("得到" + ((player.level << 3) + (player.level << 1))+ "两银子", 104, 10);
			break;

		default:
			break;
		}
	}

	// A script line starts with the dialog type (1 digit), the next line index (3 digits)
	// and the speaker kind (2 digits), followed by the text.
	private final void loadScript(int target, int variant, int index) {
		// uiMode 1 makes drawMap draw the dialog box each frame.
		player.uiMode = 1;
		// index must lie within scriptLines, which loadLevel sized from the map header and filled
		// from the stage's text record.
		dialogText = scriptLines[index];
		// Types are stored from 1 in the line and used from 0, so a leading '1' gives dialogType
		// 0.
		player.dialogType = Integer.parseInt(scriptLines[index].substring(0, 1)) - 1;
		// The stored index is also 1-based. A stored "001" gives nextLine 0, which ends the dialog
		// on the next confirm.
		nextLine = Integer.parseInt(scriptLines[index].substring(1, 4)) - 1;
		// Digits 4 and 5 give speakerKind directly, with no offset.
		speakerKind = Integer.parseInt(scriptLines[index].substring(4, 6));
		// dialogTarget decides what handleDialogKey does at mid-dialog steps and when the dialog
		// closes. dialogVariant picks the shop type for the buy and sell screens.
		player.dialogTarget = target;
		player.dialogVariant = variant;
		// Resets the choice and restarts the slide-in, so each new dialog opens on option 0.
		dialogChoice = 0;
		dialogSlideStep = 1;
		dialogShown = true;
		// Clears the cutscene state. Callers that want a cutscene with this line set those fields
		// after the call, as reloadScene does.
		cutsceneActive = false;
		cutsceneFrame = 0;
		hiddenSpriteKind = -1;
	}

	/**
	 * Pause list on the left, in a bar 74 pixels wide. Items are 20 pixels apart from y 10 and
	 * centred on x 37 (anchor 17), and the selected one is drawn again with an outline.
	 */
	public final void drawPauseMenu(Graphics g) {
		BattleItemMenu.drawBar(g, 0, 74, 0, 154);
		g.setColor(0);
		for (int i = 0; i < GameCanvas.pauseMenuItems.length; i++) {
			// Item 5 gets a suffix that shows whether sound is on; every other item is drawn
			// unchanged.
			if (i != 5)
				g.drawString(GameCanvas.pauseMenuItems[i], 37, 10 + (i << 4) + (i << 2), 17);
			else if (GameCanvas.soundOn)
				g.drawString(GameCanvas.pauseMenuItems[i] + " 开", 37, 10 + (i << 4) + (i << 2), 17);
			else
				g.drawString(GameCanvas.pauseMenuItems[i] + " 关", 37, 10 + (i << 4) + (i << 2), 17);
		}
		// The selected item uses the same suffix rule, so the outlined text lies exactly over the
		// plain one.
		if (GameCanvas.selectedIndex != 5)
			BattleItemMenu.drawOutlinedString(g, GameCanvas.pauseMenuItems[GameCanvas.selectedIndex], 37, 10
					+ (GameCanvas.selectedIndex << 4) + (GameCanvas.selectedIndex << 2), 17);
		else if (GameCanvas.soundOn)
			BattleItemMenu.drawOutlinedString(g, GameCanvas.pauseMenuItems[GameCanvas.selectedIndex] + " 开", 37, 10
					+ (GameCanvas.selectedIndex << 4) + (GameCanvas.selectedIndex << 2), 17);
		else
			BattleItemMenu.drawOutlinedString(g, GameCanvas.pauseMenuItems[GameCanvas.selectedIndex] + " 关", 37, 10
					+ (GameCanvas.selectedIndex << 4) + (GameCanvas.selectedIndex << 2), 17);
	}

	/**
	 * Keys for the pause menu. 50, 56 and 53 are the keypad codes of '2', '8' and '5', handled
	 * like the arrow and fire keys.
	 */
	public final void handlePauseMenuKey(int key) {
		switch (key) {
		// The right soft key resumes play, resets the selection and restarts the stage's music.
		case GameCanvas.SOFTKEY_RIGHT:
			player.uiMode = 0;
			GameCanvas.selectedIndex = 0;
			BattleItemMenu.playStageMusic();
			break;
		case GameCanvas.KEY_DOWN:
		case 56:
			// Down wraps from the last item to 0, and up wraps from 0 to the last item.
			GameCanvas.selectedIndex = GameCanvas.selectedIndex < GameCanvas.pauseMenuItems.length - 1 ? ++GameCanvas.selectedIndex : 0;
			break;
		case GameCanvas.KEY_UP:
		case 50:
			GameCanvas.selectedIndex = GameCanvas.selectedIndex > 0 ? --GameCanvas.selectedIndex : GameCanvas.pauseMenuItems.length - 1;
			break;
		case GameCanvas.KEY_FIRE:
		case GameCanvas.SOFTKEY_LEFT:
		case 53:
			switch (GameCanvas.selectedIndex) {
			case 0:
				player.uiMode = 0;
				BattleItemMenu.playStageMusic();
				break;
			case 1:
				// uiModes 3 and 4 open the status pages and the inventory; both return to uiMode 2
				// when closed.
				player.uiMode = 3;
				break;
			case 2:
				player.uiMode = 4;
				break;
			case 3:
				// Always writes to the record store named game.
				saveGame("game");
				GameCanvas.showMessage("保存成功！", 104, 10);
				break;
			case 4:
				// lastScreen keeps the current screen before the story screen replaces it.
				GameCanvas.lastScreen = GameCanvas.screen;
				GameCanvas.screen = GameCanvas.SCREEN_STORY;
				break;
			case 5:
				// Only flips the flag; drawPauseMenu reads it to show the state.
				GameCanvas.soundOn = !GameCanvas.soundOn;
				break;
			case 6:
				// Item 6 drops all stage data, quests, owned-item lists and counts, then returns to screen
				// 3. needReload and stage 0 force a full load on the next start.
				for (int i = 0; i < tileImages.length; i++)
					tileImages[i] = null;

				System.gc();
				tileFrames0 = null;
				tileFrames1 = null;
				tileFrames2 = null;
				animatedLayer0 = null;
				animatedLayer1 = null;
				animatedLayer2 = null;
				scriptLines = null;
				mapSprites.removeAllElements();
				tileMap = null;
				BattleItemMenu.needReload = true;
				System.gc();
				player.uiMode = 0;
				// Stage 0 together with needReload makes the next new game load bank 1 and stage
				// 0's map from scratch.
				BattleItemMenu.stage = 0;
				Quest.reset();
				BattleScreen.learnedSkills.removeAllElements();
				BattleScreen.ownedWeapons.removeAllElements();
				BattleScreen.ownedArmor.removeAllElements();
				BattleScreen.ownedConsumables.removeAllElements();

				// Every count in itemCounts is zeroed so that no items carry over into a new game.
				for (int i = 0; i < BattleScreen.itemCounts.length; i++) {
					for (int j = 0; j < BattleScreen.itemCounts[i].length; j++)
						BattleScreen.itemCounts[i][j] = 0;
				}

				System.gc();
				try {
					GameCanvas.selectedIndex = 0;
					// The logo image is reloaded for the main menu. If loading fails, the previous
					// logoImage stays.
					GameCanvas.logoImage = Image.createImage("/image/logo.png");
				} catch (IOException ex) {
				}
				GameCanvas.screen = GameCanvas.SCREEN_MAIN_MENU;
				break;
			}
			break;
		}
	}

	/**
	 * Draws the dialog box at the bottom of the screen. On the first calls after dialogSlideStep
	 * is set to 1 it slides in from the right, then it shows the portrait, text and options for
	 * player.dialogType.
	 */
	public final void drawDialog(Graphics g) {
		// Steps 1 and 2 draw a partly slid box and advance the step. Step 1 draws 4 repeated
		// pieces at x 160 down to 112 and the left edge at 96; step 2 draws 9 pieces down to x 32
		// and the edge at 16.
		if (dialogSlideStep < 3) {
			for (int i = 1; i < (dialogSlideStep << 2) + dialogSlideStep; i++) {
				// The 16-pixel clip, with the image drawn 16 pixels to the left, shows image
				// columns 16 to 31, the piece repeated across the box.
				g.setClip(176 - (i << 4), 160, 16, 48);
				g.drawImage(dialogBoxImage, 176 - (i << 4) - 16, 154, 20);
			}

			// (step << 6) + (step << 4) is 80 times the step, so the edge piece moves 80 pixels
			// left per step.
			g.setClip(176 - ((dialogSlideStep << 6) + (dialogSlideStep << 4)), 154, 16, 54);
			g.drawImage(dialogBoxImage, 176 - ((dialogSlideStep << 6) + (dialogSlideStep << 4)), 154,
					20);
			dialogSlideStep++;
			g.setClip(0, 0, 176, 208);
		} else {
			// Full box: the 16-pixel left edge piece at x 0 and ten repeated pieces from x 16 to
			// 160.
			g.setClip(0, 154, 16, 54);
			g.drawImage(dialogBoxImage, 0, 154, 20);
			for (int i = 1; i < 11; i++) {
				g.setClip(i << 4, 160, 16, 48);
				g.drawImage(dialogBoxImage, (i << 4) - 16, 154, 20);
			}

			g.setClip(0, 0, 176, 208);
			switch (player.dialogType) {
			case 0:
				Npc.drawPortrait(g, speakerKind);
				g.setColor(0, 0, 0);
				// The six header characters are skipped. Characters 6 to 13 fill the first row and
				// the rest the second, so a line of 6 + 8 characters fits in one row.
				if (dialogText.length() > 14) {
					g.drawString(dialogText.substring(6, 14), 45, 166, 20);
					g.drawString(dialogText.substring(14, dialogText.length()), 45, 186, 20);
				} else {
					g.drawString(dialogText.substring(6, dialogText.length()), 45, 166, 20);
				}
				break;
			case 1:					// Accept or refuse a quest.
				Npc.drawPortrait(g, speakerKind);
				// The option bar sits above the box on the right, with the two labels 18 pixels
				// apart.
				drawBar(g, 130, 176, 108, 154);
				g.setColor(0, 0, 0);
				g.drawString("你要领取任务吗？", 45, 166, 20);
				for (int i = 0; i < acceptLabels.length; i++)
					g.drawString(acceptLabels[i], 141, 118 + (i << 4) + (i << 1), 20);

				drawOutlinedString(g, acceptLabels[dialogChoice], 141, 118
						+ (dialogChoice << 4) + (dialogChoice << 1), 20);
				break;
			case 2:					// Shop choice: buy, sell, or return.
				Npc.drawPortrait(g, speakerKind);
				drawBar(g, 120, 176, 94, 154);
				g.setColor(0, 0, 0);
				// Type-2 text has no header, so its first 8 characters make the first row.
				g.drawString(dialogText.substring(0, 8), 45, 166, 20);
				g.drawString(dialogText.substring(8, dialogText.length()), 45, 186, 20);
				for (int i = 0; i < shopLabels.length; i++)
					g.drawString(shopLabels[i], 130, 102 + (i << 4) + (i << 1), 20);

				drawOutlinedString(g, shopLabels[dialogChoice], 130, 102 + (dialogChoice << 4)
						+ (dialogChoice << 1), 20);
				break;
			case 3:					// Yes or no prompt.
				Npc.drawPortrait(g, speakerKind);
				drawBar(g, 130, 176, 108, 154);
				g.setColor(0, 0, 0);
				// Same text layout as type 0, with the acceptLabels entries drawn as the two
				// options.
				if (dialogText.length() > 14) {
					g.drawString(dialogText.substring(6, 14), 45, 166, 20);
					g.drawString(dialogText.substring(14, dialogText.length()), 45, 186, 20);
				} else {
					g.drawString(dialogText.substring(6, dialogText.length()), 45, 166, 20);
				}
				for (int i = 0; i < acceptLabels.length; i++)
					g.drawString(acceptLabels[i], 141, 118 + (i << 4) + (i << 1), 20);

				drawOutlinedString(g, acceptLabels[dialogChoice], 141, 118
						+ (dialogChoice << 4) + (dialogChoice << 1), 20);
			}
		}
	}

	/**
	 * Keys are ignored until the slide-in finishes, that is, until dialogSlideStep reaches 3.
	 */
	public final void handleDialogKey(int key) {
		if (dialogSlideStep >= 3) {
			// Each dialog type has its own keys: type 0 only confirms, while types 1 to 3 also
			// move dialogChoice.
			switch (player.dialogType) {
			case 0:
				// A plain dialog responds only while dialogShown is set. Several scripted steps
				// below clear it to hold the dialog while cutsceneActive is set.
				if (dialogShown) {
					switch (key) {
					case GameCanvas.KEY_FIRE:
					case GameCanvas.SOFTKEY_LEFT:
						// nextLine 0 means there is no next line. The dialog closes, and dialogTarget
						// picks the outcome: a battle, a reward message or a quest change.
						if (nextLine == 0) {
							switch (player.dialogTarget) {
							// Target 2 serves two quests of one sprite: quest 2 in state 2 starts
							// the battle with enemy kind 23; otherwise quest 20 in state 2 is
							// closed with skill 3.
							case 2:
								if (Quest.questStates[2] == 2) {
									GameCanvas.playMusic(2);
									// Same battle start as startRandomEncounter, with a fixed
									// enemy. Targets 8 to 12 below repeat it with kinds 24 to 28.
									BattleItemMenu.currentEnemy = new Enemy(23, false);
									loadBattleBackdrop();
									player.state = BattleScreen.STATE_BATTLE;
									player.speed = 0;
									BattleScreen.castSprite = Enemy.loadEffectImage(0);
									BattleScreen.impactSprite = Enemy.loadEffectImage(10);
									BattleItemMenu.playerTurn = true;
									break;
								}
								// Reached only when the battle above did not start, because the
								// break there leaves the switch.
								if (Quest.questStates[20] == 2) {
									Quest.removeQuest(20);
									BattleScreen.learnedSkills.addElement(new Integer(3));// 学会技能:土龙弹
									GameCanvas.showMessage("学会了土龙弹", 104, 8);
								}
								break;

							case 6:
								if (Quest.questStates[24] == 1) {
									GameCanvas.showMessage("学会了水绞弹术", 104, 8);
									// State 3 marks the reward as given, so this message shows
									// only once.
									Quest.questStates[24] = 3;
								}
								break;
							case 7:
								if (Quest.questStates[21] == 2) {
									GameCanvas.showMessage("学会了豪火球术", 104, 8);
									Quest.removeQuest(21);
									BattleScreen.learnedSkills.addElement(new Integer(1));
								}
								break;

							case 8:
								// Targets 8, 9, 10 and 11 each start one fixed fight while quest
								// 7, 8, 9 or 11 is in state 1.
								if (Quest.questStates[7] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentEnemy = new Enemy(24, false);
									loadBattleBackdrop();
									player.state = BattleScreen.STATE_BATTLE;
									player.speed = 0;
									BattleScreen.castSprite = Enemy.loadEffectImage(0);
									BattleScreen.impactSprite = Enemy.loadEffectImage(10);
									BattleItemMenu.playerTurn = true;
								}
								break;

							case 9:
								if (Quest.questStates[8] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentEnemy = new Enemy(25, false);
									loadBattleBackdrop();
									player.state = BattleScreen.STATE_BATTLE;
									player.speed = 0;
									BattleScreen.castSprite = Enemy.loadEffectImage(0);
									BattleScreen.impactSprite = Enemy.loadEffectImage(10);
									BattleItemMenu.playerTurn = true;
								}
								break;

							case 10:
								if (Quest.questStates[9] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentEnemy = new Enemy(26, false);
									loadBattleBackdrop();
									player.state = BattleScreen.STATE_BATTLE;
									player.speed = 0;
									BattleScreen.castSprite = Enemy.loadEffectImage(0);
									BattleScreen.impactSprite = Enemy.loadEffectImage(10);
									BattleItemMenu.playerTurn = true;
								}
								break;

							case 11:
								if (Quest.questStates[11] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentEnemy = new Enemy(27, false);
									loadBattleBackdrop();
									player.state = BattleScreen.STATE_BATTLE;
									player.speed = 0;
									BattleScreen.castSprite = Enemy.loadEffectImage(0);
									BattleScreen.impactSprite = Enemy.loadEffectImage(10);
									BattleItemMenu.playerTurn = true;
								}
								break;

							case 12:
								// Quest 13 in state 1 starts the fight with kind 28; state 3 ends
								// the game instead.
								if (Quest.questStates[13] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentEnemy = new Enemy(28, false);
									loadBattleBackdrop();
									player.state = BattleScreen.STATE_BATTLE;
									player.speed = 0;
									BattleScreen.castSprite = Enemy.loadEffectImage(0);
									BattleScreen.impactSprite = Enemy.loadEffectImage(10);
									BattleItemMenu.playerTurn = true;
								} else if (Quest.questStates[13] == 3) {
									// Game end: the stage data is dropped, quests are cleared with
									// Quest.reset and the player with clearState, and the credits
									// screen starts with track 3.
									cutsceneActive = false;
									dialogShown = false;
									for (int i = 0; i < tileImages.length; i++)
										tileImages[i] = null;

									tileFrames0 = null;
									tileFrames1 = null;
									tileFrames2 = null;
									System.gc();
									questTarget = null;
									animatedLayer0 = null;
									animatedLayer1 = null;
									animatedLayer2 = null;
									scriptLines = null;
									mapSprites.removeAllElements();
									battleBackdrop = null;
									Quest.reset();
									player.clearState();
									System.gc();
									BattleItemMenu.stage = 0;
									// needReload and stage 0 force a full load when a new game
									// starts.
									BattleItemMenu.needReload = true;
									GameCanvas.screen = GameCanvas.SCREEN_CREDITS;
									GameCanvas.playMusic(3);
								}
								break;
							case 13:
								if (Quest.questStates[14] == 3) {// 生命+30
									GameCanvas.showMessage("生命值上限加30点", 104, 8);
								}
								break;
							case 14:
								if (Quest.questStates[15] == 3) {// 攻击力+5
									GameCanvas.showMessage("绿色练功服，并且攻击力提高5点", 104, 8);
								}
								break;
							case 15:
								if (Quest.questStates[16] == 3) {// 防御力+5
									GameCanvas.showMessage("防御力增加5点", 104, 8);
								}
								break;
							case 16:
								if (Quest.questStates[17] == 3) {
									GameCanvas.showMessage("学会了瞬身术", 104, 8);
								}
								break;
							case 17:
								if (Quest.questStates[18] == 3) {
									GameCanvas.showMessage("得到了500两银子", 104, 8);
								}
								break;
							case 22:
								// Ten of consumable 6 are added each time a dialog with target 22
								// closes, with the usual add-or-count rule.
								GameCanvas.showMessage("奖励10个章鱼烧!", 104, 10);
								if (BattleScreen.ownedConsumables.contains(new Integer(6))) {
									BattleScreen.itemCounts[2][6] += 10;
								} else {
									BattleScreen.ownedConsumables.addElement(new Integer(6));
									BattleScreen.itemCounts[2][6] = 10;
								}
								break;
							case 27:
							case 28:
								// Closing the quest-target dialog removes the marker, so it cannot
								// be touched again.
								questTarget = null;
								break;
							case 30:
								GameCanvas.playMusic(2);
								// Target 30 starts a fight with enemy kind 11; the second argument
								// is true here and false in every other battle start.
								BattleItemMenu.currentEnemy = new Enemy(11, true);
								loadBattleBackdrop();
								player.state = BattleScreen.STATE_BATTLE;
								player.speed = 0;
								BattleScreen.castSprite = Enemy.loadEffectImage(0);
								BattleScreen.impactSprite = Enemy.loadEffectImage(10);
								BattleItemMenu.playerTurn = true;
								break;
							case 33:
								if (Quest.questStates[22] == 2) {
									GameCanvas.showMessage("学会了纠缠根须术", 104, 8);
									Quest.questStates[22] = 3;
								}
								break;
							}
							// Clearing the text and setting uiMode 0 close the dialog; drawMap
							// draws no dialog once uiMode is 0.
							BattleItemMenu.dialogText = null;
							player.uiMode = 0;
						} else {
							// There is a next line. Some maps first start a scripted step that is
							// keyed on the index of the line about to show.
							switch (player.dialogTarget) {
							case 1:
								if (stage == 0 && nextLine == 3)
									cutsceneActive = false;
								break;

							case 4:
								// Runs only on stage 12 while quest 10 or quest 12 is not yet in
								// state 3.
								if (stage == 12
										&& ((Quest.questStates[10] != 3) || (Quest.questStates[12] != 3))) {
									switch (nextLine) {
									case 9:
										cutsceneActive = true;
										cutsceneId = 2;
										cutsceneFrame = 0;
										hiddenSpriteKind = 1;
										// This gives effectX 64 + 12 = 76, and effectY 64 + 6 =
										// 70.
										effectX = (4 << 4) + 12;
										effectY = (4 << 4) + 6;
										dialogShown = false;
										break;

									case 10:
										cutsceneActive = false;
										hiddenSpriteKind = -1;
										break;

									case 15:
										cutsceneActive = true;
										cutsceneId = 3;
										cutsceneFrame = 0;
										effectX = (5 << 4);
										effectY = 60;
										break;

									case 17:
										dialogShown = false;
										cutsceneId = 4;
										cutsceneFrame = 0;
										effectX = (5 << 4);
										effectY = 60;
										break;
									}
								}
								break;

							case 6:
								if (stage == 1) {
									switch (nextLine) {
									case 9:
										dialogShown = false;
										cutsceneActive = true;
										break;

									case 16:
										cutsceneActive = true;
										cutsceneId = 6;
										cutsceneFrame = 0;
										dialogShown = false;
										// Subtracting the scroll turns a map position into a
										// screen position, since paintCutscene draws after drawMap
										// has undone its translate.
										effectX = 346 - scrollX;
										effectY = 160 - scrollY;
										break;
									}
								}
								break;

							case 7:
								switch (nextLine) {
								case 5:
									// dialogShown stays true here, so the text keeps drawing and
									// taking keys during cutscene 7, which removes the kind-7
									// sprites.
									dialogShown = true;
									cutsceneActive = true;
									cutsceneId = 7;
									cutsceneFrame = 0;
									effectX = 250 - scrollX;
									effectY = 96 - scrollY;
									break;
								}
								break;

							case 8:
								// Targets 8 to 12 start their cutscenes at fixed lines with the
								// box paused. Cutscenes 8, 9, 11, 12 and 13 remove sprite kinds 8,
								// 9, 10, 11 and 12 and then show the box again.
								switch (nextLine) {
								case 5:
									dialogShown = false;
									cutsceneActive = true;
									cutsceneId = 8;
									cutsceneFrame = 0;
									effectX = 202 - scrollX;
									effectY = 256 - scrollY;
									break;
								}
								break;

							case 9:
								switch (nextLine) {
								case 8:
									dialogShown = false;
									cutsceneActive = true;
									cutsceneId = 9;
									cutsceneFrame = 0;
									effectX = 218 - scrollX;
									effectY = 256 - scrollY;
									break;
								}
								break;

							case 10:
								switch (nextLine) {
								case 6:
									dialogShown = false;
									cutsceneActive = true;
									cutsceneId = 10;
									cutsceneFrame = 0;
									effectX = 96 - scrollX;
									effectY = 128 - scrollY;
									break;

								case 11:
									dialogShown = false;
									cutsceneActive = true;
									cutsceneId = 11;
									cutsceneFrame = 0;
									effectX = 96 - scrollX;
									effectY = 128 - scrollY;
									break;
								}
								break;

							case 11:
								switch (nextLine) {
								case 16:
									dialogShown = false;
									cutsceneActive = true;
									cutsceneId = 12;
									cutsceneFrame = 0;
									effectX = 60 - scrollX;
									effectY = 64 - scrollY;
									break;
								}
								break;

							case 12:
								switch (nextLine) {
								case 6:
									dialogShown = false;
									cutsceneActive = true;
									cutsceneId = 14;
									cutsceneFrame = 0;
									effectX = 80 - scrollX;
									effectY = 56 - scrollY;
									break;

								case 14:
									dialogShown = false;
									cutsceneActive = true;
									cutsceneId = 13;
									cutsceneFrame = 0;
									effectX = 60 - scrollX;
									effectY = 64 - scrollY;
									break;

								case 15:
									dialogShown = true;
									cutsceneActive = true;
									cutsceneId = 14;
									// Starting at frame 3 skips the flash calls of cutscene 14, so
									// its image appears at once while the text stays shown.
									cutsceneFrame = 3;
									effectX = 80 - scrollX;
									effectY = 56 - scrollY;
									break;
								}
								break;
							}
							// nextLine is overwritten last, because the three lines before it still
							// read scriptLines[nextLine].
							dialogText = scriptLines[nextLine];
							player.dialogType = Integer.parseInt(scriptLines[nextLine].substring(0, 1)) - 1;
							speakerKind = Integer.parseInt(scriptLines[nextLine].substring(4, 6));
							nextLine = Integer.parseInt(scriptLines[nextLine].substring(1, 4)) - 1;
						}
					}
				}
				break;
			case 1:
				switch (key) {
				case GameCanvas.SOFTKEY_LEFT:
				case GameCanvas.KEY_FIRE:
				case 53:
					switch (dialogChoice) {
					case 0: // 接取任务
						// Accepting starts quest 23 and turns the dialog into a plain one that
						// shows the quest's detail lines.
						Quest.startQuest(23);
						// drawDialog skips these six characters; dialogType is set directly below
						// rather than parsed from them.
						dialogText = "100026";
						for (int i = 1; i < Quest.questTexts[23].length; i++)
							dialogText += Quest.questTexts[23][i];
						// questType 1 also starts cutscene 20 next to the player, with the text
						// paused until the cutscene ends.
						if (Quest.questType == 1) {
							cutsceneActive = true;
							dialogShown = false;
							cutsceneId = 20;
							// 16 pixels right of the player, in screen coordinates; cutscene 20
							// moves it 4 pixels left per call.
							effectX = player.posX + 16 - scrollX;
							effectY = player.posY - scrollY;
							cutsceneFrame = 0;
						}
						player.dialogType = 0;
						break;
					case 1:
						player.uiMode = 0;
						dialogChoice = 0;
						break;
					}
					break;
				case GameCanvas.KEY_UP:
				case 50:
					// There are two options, so up and down both toggle between 0 and 1.
					dialogChoice = dialogChoice > 0 ? 0 : 1;
					break;
				case GameCanvas.KEY_DOWN:
				case 56:
					dialogChoice = dialogChoice < 1 ? 1 : 0;
					break;
				}
				break;
			case 2:
				switch (key) {
				case GameCanvas.SOFTKEY_LEFT:
				case GameCanvas.KEY_FIRE:
					switch (dialogChoice) {
					case 0:
						// uiMode 6 and 7 are the buy and sell screens; the shop type comes from
						// the dialogVariant set when the dialog opened.
						player.uiMode = 6;
						break;
					case 1:
						player.uiMode = 7;
						break;
					case 2:
						player.uiMode = 0;
						dialogChoice = 0;
						break;
					}
					// Resets the shared menu cursors for whichever screen comes next, and drops
					// the shop text.
					tab = 0;
					scrollTop = 0;
					cursor = 0;
					popupChoice = 0;
					dialogText = null;
					break;
				case GameCanvas.KEY_UP:
				case 50:
					// Wraps among the three options: down goes from 2 to 0 and up from 0 to 2.
					dialogChoice = dialogChoice > 0 ? --dialogChoice : 2;
					break;
				case GameCanvas.KEY_DOWN:
				case 56:
					dialogChoice = dialogChoice < 2 ? ++dialogChoice : 0;
					break;
				}
				break;
			case 3:
				switch (key) {
				case GameCanvas.KEY_DOWN:
				case 56:
					dialogChoice = dialogChoice < 1 ? ++dialogChoice : 0;
					break;
				case GameCanvas.KEY_UP:
				case 50:
					dialogChoice = dialogChoice > 0 ? --dialogChoice : 1;
					break;
				case GameCanvas.KEY_FIRE:
				case GameCanvas.SOFTKEY_LEFT:
					switch (dialogChoice) {
					case 0:
						// The answer picks the script line that follows: 9 after the first option,
						// 11 after the second.
						nextLine = 9;
						// Accepting uses up one item. Its entry leaves ownedWeapons when the count
						// reaches 0.
						if (--BattleScreen.itemCounts[0][0] == 0) {
							BattleScreen.ownedWeapons.removeElement(new Integer(0));
						}
						BattleScreen.learnedSkills.addElement(new Integer(2));
						Quest.questStates[22] = 2;
						break;
					case 1:
						nextLine = 11;
						break;
					}
					// Reset so that the next choice dialog starts on option 0.
					dialogChoice = 0;
					// The line is loaded in the same order as above, with nextLine parsed last.
					dialogText = scriptLines[nextLine];
					player.dialogType = Integer.parseInt(scriptLines[nextLine].substring(0, 1)) - 1;
					speakerKind = Integer.parseInt(scriptLines[nextLine].substring(4, 6));
					nextLine = Integer.parseInt(scriptLines[nextLine].substring(1, 4)) - 1;
					break;
				}
			}
		}
	}

  // Draws the effect animations and the tabbed item list with its stat panels,
  // and handles the keys for switching tabs, scrolling and using or discarding items.

    public final void paintCutscene(Graphics g) {
        // drawMap calls this once per frame while cutsceneActive is set in uiMode 1. Each branch
        // counts its own steps in cutsceneFrame.
        switch (cutsceneId) {
            case 0:
                // Cutscene 0 only blacks out the 160-pixel map area above the panel. It ends when
                // handleDialogKey clears cutsceneActive.
                g.setColor(0);
                g.fillRect(0, 0, 176, 160);
                return;
            case 1:
                // Three calls move the player up 8 pixels each (24 in all), then five calls move
                // it right 8 each (40 in all). The ninth call runs loadScript(3, 0, 0) and clears
                // cutsceneActive.
                if (cutsceneFrame++ < 3) {
                    player.facing = BattleScreen.DIR_UP;
                    player.posY -= 8;
                    return;
                } else if (cutsceneFrame < 9) {
                    player.facing = BattleScreen.DIR_RIGHT;
                    player.posX += 8;
                    return;
                } else {
                    player.facing = BattleScreen.DIR_UP;
                    loadScript(3, 0, 0);
                    cutsceneActive = false;
                    return;
                }
            case 2:
                // cutsceneFrame is read before the increment, so frame numbers here start at 0. Frames 0
                // to 2 flash, frame 31 sets dialogShown and frame 60 ends the effect. Every other
                // frame cycles the slash animation.
                switch (cutsceneFrame++) {
                    case 0:
                    case 1:
                    case 2:
                        drawFlash(g, cutsceneFrame);
                        break;
                    case 31:
                        dialogShown = true;
                        drawSlash(g, 1);
                        break;
                    case 60:
                        cutsceneActive = false;
                        hiddenSpriteKind = -1;
                        break;
                    default:
                        // Every third frame the effect jumps to a new spot, with effectX and
                        // effectY used as its screen position. nextInt() % 20 lies in -19..19, so
                        // x stays within 71..109 and y within 41..79.
                        int i2 = cutsceneFrame % 3;
                        if (i2 == 0) {
                            effectX = 90 + (random.nextInt() % 20);
                            effectY = 60 + (random.nextInt() % 20);
                        }
                        drawSlash(g, i2);
                        break;
                }
                // drawFlash and drawSlash leave a narrow clip behind, so it is widened back to
                // the full 176 x 208 screen.
                g.setClip(0, 0, 176, 208);
                return;
            case 3:
                // Three flash calls (the third draws nothing, since drawFlash has no frame 3),
                // then NPC image 1 is drawn on every call until handleDialogKey switches to
                // cutscene 4.
                if (cutsceneFrame++ < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    g.drawImage(Npc.npcImages[1], effectX + 6, effectY, 20);
                    return;
                }
            case 4:
                if (cutsceneFrame++ < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    // After three flash calls cutsceneActive and dialogShown are cleared and
                    // player.uiMode goes back to 0.
                    cutsceneActive = false;
                    dialogShown = false;
                    player.uiMode = 0;
                    return;
                }
            case 5:
                // Eight calls move the player down 8 pixels each, 64 in all, and draw the walking
                // frame by hand, since hiddenSpriteKind 1 hides the player in paintSprites. The
                // ninth call ends the scene and shows the dialog again.
                if (cutsceneFrame++ < 8) {
                    // The 15-pixel clip shows one frame of playerSprite. Offsets 0, -15 and -30
                    // choose the frame from cutsceneFrame % 4.
                    g.setClip(player.posX - scrollX, player.posY - scrollY, 15, player.bodyHeight);
                    switch (cutsceneFrame % 4) {
                        case 0:
                            g.drawImage(BattleScreen.playerSprite, player.posX - scrollX, player.posY - scrollY, 20);
                            break;
                        case 1:
                        case 3:
                            g.drawImage(BattleScreen.playerSprite, (player.posX - scrollX) - 15, player.posY - scrollY, 20);
                            break;
                        case 2:
                            g.drawImage(BattleScreen.playerSprite, (player.posX - scrollX) - 30, player.posY - scrollY, 20);
                            break;
                    }
                    g.setClip(0, 0, 176, 208);
                    player.facing = BattleScreen.DIR_DOWN;
                    player.posY += 8;
                    // From the seventh step on, paintSprites draws the player as well.
                    if (cutsceneFrame == 7) {
                        hiddenSpriteKind = -1;
                        return;
                    }
                    return;
                } else {
                    player.facing = BattleScreen.DIR_RIGHT;
                    cutsceneActive = false;
                    dialogShown = true;
                    return;
                }
            case 6:
                if (cutsceneFrame++ == 0) {
                    // On the first call the entries of the matching kind are removed from mapSprites.
                    // The next call draws flash frame 2 and the third ends the effect.
                    for (int f2 = 0; f2 < mapSprites.size(); f2++) {
                        if (((Npc) mapSprites.elementAt(f2)).kind == 6) {
                            mapSprites.removeElementAt(f2--);
                        }
                    }
                    drawFlash(g, cutsceneFrame);
                    return;
                } else if (cutsceneFrame < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    cutsceneActive = false;
                    dialogShown = true;
                    return;
                }
            case 7:
                // Removes the kind-7 sprites and flashes like cutscene 6, but leaves dialogShown
                // as it is, since handleDialogKey kept it set for this scene.
                if (cutsceneFrame++ == 0) {
                    for (int f3 = 0; f3 < mapSprites.size(); f3++) {
                        if (((Npc) mapSprites.elementAt(f3)).kind == 7) {
                            mapSprites.removeElementAt(f3--);
                        }
                    }
                    drawFlash(g, cutsceneFrame);
                    return;
                } else if (cutsceneFrame < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    cutsceneActive = false;
                    return;
                }
            case 8:
                if (cutsceneFrame++ == 0) {
                    for (int f4 = 0; f4 < mapSprites.size(); f4++) {
                        if (((Npc) mapSprites.elementAt(f4)).kind == 8) {
                            mapSprites.removeElementAt(f4--);
                        }
                    }
                    drawFlash(g, cutsceneFrame);
                    return;
                } else if (cutsceneFrame < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    cutsceneActive = false;
                    dialogShown = true;
                    return;
                }
            case 9:
                if (cutsceneFrame++ == 0) {
                    for (int f5 = 0; f5 < mapSprites.size(); f5++) {
                        if (((Npc) mapSprites.elementAt(f5)).kind == 9) {
                            mapSprites.removeElementAt(f5--);
                        }
                    }
                    drawFlash(g, cutsceneFrame);
                    return;
                } else if (cutsceneFrame < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    cutsceneActive = false;
                    dialogShown = true;
                    return;
                }
            case 10:
                if (cutsceneFrame++ < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    // From the fourth call on, NPC image 23 is drawn every frame and the text
                    // resumes. The scene stays active until another step changes cutsceneId or
                    // clears cutsceneActive.
                    g.drawImage(Npc.npcImages[23], effectX + 6, effectY, 20);
                    dialogShown = true;
                    return;
                }
            case 11:
                // Cutscenes 11, 12 and 13 remove kinds 10, 11 and 12, one less than their ids.
                if (cutsceneFrame++ == 0) {
                    for (int f6 = 0; f6 < mapSprites.size(); f6++) {
                        if (((Npc) mapSprites.elementAt(f6)).kind == 10) {
                            mapSprites.removeElementAt(f6--);
                        }
                    }
                    drawFlash(g, cutsceneFrame);
                    return;
                } else if (cutsceneFrame < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    cutsceneActive = false;
                    dialogShown = true;
                    return;
                }
            case 12:
                if (cutsceneFrame++ == 0) {
                    for (int f7 = 0; f7 < mapSprites.size(); f7++) {
                        if (((Npc) mapSprites.elementAt(f7)).kind == 11) {
                            mapSprites.removeElementAt(f7--);
                        }
                    }
                    drawFlash(g, cutsceneFrame);
                    return;
                } else if (cutsceneFrame < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    cutsceneActive = false;
                    dialogShown = true;
                    return;
                }
            case 13:
                if (cutsceneFrame++ == 0) {
                    for (int f8 = 0; f8 < mapSprites.size(); f8++) {
                        if (((Npc) mapSprites.elementAt(f8)).kind == 12) {
                            mapSprites.removeElementAt(f8--);
                        }
                    }
                    drawFlash(g, cutsceneFrame);
                    return;
                } else if (cutsceneFrame < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    cutsceneActive = false;
                    dialogShown = true;
                    return;
                }
            case 14:
                if (cutsceneFrame++ < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else {
                    // Like cutscene 10, with NPC image 2. Starting it at frame 3 goes straight to
                    // this image.
                    g.drawImage(Npc.npcImages[2], effectX + 6, effectY, 20);
                    dialogShown = true;
                    return;
                }
            case 20:
                // Cutscene 20: three flash calls, then three calls that draw NPC image 24 while
                // moving it 12 pixels left in all, then the dialog resumes.
                if (cutsceneFrame++ < 3) {
                    drawFlash(g, cutsceneFrame);
                    return;
                } else if (cutsceneFrame < 7) {
                    g.drawImage(Npc.npcImages[24], effectX + 6, effectY, 20);
                    effectX -= 4;
                    return;
                } else {
                    dialogShown = true;
                    cutsceneActive = false;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Draws one frame of flashImage by clipping to the frame's box and shifting the image so that
     * frame lands inside it. Frame 0 is the top 24 x 31 of the image, frame 1 starts 31 rows down
     * and frame 2 starts 50 rows down. Any other frame draws nothing. The clip is left narrowed.
     */
    private final void drawFlash(Graphics g, int frame) {
        switch (frame) {
            case 0:
                g.setClip(effectX, effectY, 24, 31);
                g.drawImage(flashImage, effectX, effectY, 20);
                return;
            case 1:
                g.setClip(effectX + 2, effectY + 3, 24, 19);
                g.drawImage(flashImage, effectX + 2, (effectY + 3) - 31, 20);
                return;
            case 2:
                g.setClip(effectX + 2, effectY - 6, 24, 18);
                g.drawImage(flashImage, effectX + 2, (effectY - 6) - 50, 20);
                return;
            default:
                return;
        }
    }

    /**
     * The slash image is always drawn whole at (76, 60) first. Then one frame from the same image is
     * placed at the effect position: stroke 0 is the 9 x 9 box at (15, 66) in the image, stroke 1
     * the 15 x 14 box at (0, 64), stroke 2 the 23 x 21 box at (0, 43).
     */
    private final void drawSlash(Graphics g, int stroke) {
        g.setClip(76, 60, 29, 43);
        g.drawImage(slashImage, 76, 60, 20);
        switch (stroke) {
            case 0:
                g.setClip(effectX, effectY, 9, 9);
                g.drawImage(slashImage, effectX - 15, (effectY - 66) - 0, 20);
                return;
            case 1:
                g.setClip(effectX - 3, effectY - 2, 15, 14);
                g.drawImage(slashImage, (effectX - 3) - 0, ((effectY - 2) - 64) - 0, 20);
                return;
            case 2:
                g.setClip(effectX - 7, effectY - 6, 23, 21);
                g.drawImage(slashImage, (effectX - 7) - 0, ((effectY - 6) - 43) - 0, 20);
                return;
            default:
                return;
        }
    }

    public final void paintInventory(Graphics g) {
        // Three bars: the tab header, the item list from y 30 to 133, and the detail panel of the
        // selected item.
        drawBar(g, 0, 176, 0, 24);
        drawBar(g, 0, 176, 30, 133);
        drawBar(g, 0, 176, 139, 202);
        g.setColor(0);
        // tabs are 55 pixels apart
        for (int i = 0; i < inventoryTabs.length; i++) {
            // (i * 64) - (i * 8) - i is 55i, so the tab labels sit at x 25, 80 and 135.
            g.drawString(inventoryTabs[i], (((i * 64) - (i * 8)) - i) + 24 + 1, 9, 20);
        }
        // The tab cursor sits 19 pixels left of its label.
        g.drawImage(tabCursorImage, (((this.tab * 64) - (this.tab * 8)) - this.tab) + 6, 8, 20);
        drawOutlinedString(g, inventoryTabs[this.tab], (((this.tab * 64) - (this.tab * 8)) - this.tab) + 25, 9, 20);
        // The list and the details follow this.tab, which handleInventoryKey changes.
        drawItemList(g, this.tab);
    }

    /**
     * Category 0, 1, 2 reads ownedWeapons, ownedArmor, ownedConsumables. Each holds item indices as
     * Integers, with the quantity in itemCounts[category][index]. An empty list shows a
     * placeholder centred at x 88 (anchor 17 is top plus horizontal centre).
     */
    public final void drawItemList(Graphics g, int category) {
        // Callers pass 0 to 2: paintInventory passes its tab, and paintSellMenu passes 2 or its
        // weapon or armour tab.
        Vector items = null;
        switch (category) {
            case 0:
                items = BattleScreen.ownedWeapons;
                break;
            case 1:
                items = BattleScreen.ownedArmor;
                break;
            case 2:
                items = BattleScreen.ownedConsumables;
                break;
        }
        g.setColor(0);
        int count = items.size();
        // With more than five entries only the window from scrollTop is drawn. Rows are 20 pixels
        // apart from y 38, with the name at x 10 and the count at x 120.
        if (count > 5) {
            for (int i = this.scrollTop; i < this.scrollTop + 5; i++) {
                int idx = ((Integer) items.elementAt(i)).intValue();
                int row = i - this.scrollTop;
                g.drawString(BattleScreen.itemNames[category][idx], 10, 38 + (row * 16) + (row * 4), 20);
                g.drawString(String.valueOf(BattleScreen.itemCounts[category][idx]), 120, 38 + (row * 16) + (row * 4), 20);
            }
            // The highlighted entry is cursor, drawn at row cursor - scrollTop, which
            // handleInventoryKey keeps between 0 and 4.
            int selected = ((Integer) items.elementAt(this.cursor)).intValue();
            g.drawImage(listCursorImage, 70, 38 + (((this.cursor - this.scrollTop) * 16) + ((this.cursor - this.scrollTop) * 4)), 20);
            drawOutlinedString(g, BattleScreen.itemNames[category][selected], 10 - 0, 38 + (((this.cursor - this.scrollTop) * 16) + ((this.cursor - this.scrollTop) * 4)), 20);
            switch (category) {
                case 0:
                    drawWeaponStats(g, selected);
                    return;
                case 1:
                    drawArmorStats(g, selected);
                    return;
                case 2:
                    drawItemEffects(g, selected);
                    return;
                default:
                    return;
            }
        } else if (count > 0) {
            // All entries fit, so each one is drawn at its own row.
            for (int i2 = 0; i2 < count; i2++) {
                int idx2 = ((Integer) items.elementAt(i2)).intValue();
                g.drawString(BattleScreen.itemNames[category][idx2], 10, 38 + (i2 * 16) + (i2 * 4), 20);
                g.drawString(String.valueOf(BattleScreen.itemCounts[category][idx2]), 120, 38 + (i2 * 16) + (i2 * 4), 20);
            }
            // With five or fewer entries the selection is read from scrollTop, not cursor.
            // handleInventoryKey keeps the two equal for short lists.
            int selected2 = ((Integer) items.elementAt(this.scrollTop)).intValue();
            // The cursor image and the outlined name go on row scrollTop.
            g.drawImage(listCursorImage, 70, 38 + (this.scrollTop * 16) + (this.scrollTop * 4), 20);
            drawOutlinedString(g, BattleScreen.itemNames[category][selected2], 10 - 0, 38 + (this.scrollTop * 16) + (this.scrollTop * 4), 20);
            switch (category) {
                case 0:
                    drawWeaponStats(g, selected2);
                    return;
                case 1:
                    drawArmorStats(g, selected2);
                    return;
                case 2:
                    drawItemEffects(g, selected2);
                    return;
                default:
                    return;
            }
        } else {
            // Empty list: a centred placeholder and no detail panel.
            switch (category) {
                case 0:
                    g.drawString("暂无武器", 88, 38, 17);
                    return;
                case 1:
                    g.drawString("暂无防具", 88, 38, 17);
                    return;
                case 2:
                    g.drawString("暂无道具", 88, 38, 17);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * itemStats[0][idx] holds the required level, the attack value and the price, in that order.
     */
    private final void drawWeaponStats(Graphics g, int idx) {
        // Detail rows at y 148, 166 and 184: attack, required level, and the full price in uiMode
        // 6 or half of it otherwise.
        g.setColor(0);
        g.drawString("攻击力", 10, 148, 20);
        g.drawString(String.valueOf(BattleScreen.itemStats[0][idx][1]), 100, 148, 20);
        g.drawString("所需等级", 10, 166, 20);
        g.drawString(String.valueOf(BattleScreen.itemStats[0][idx][0]), 100, 166, 20);
        // uiMode 6 is the buy screen, so the full price shown there is what the player pays.
        if (player.uiMode == 6) {
            g.drawString("买入价格", 10, 184, 20);
            g.drawString(String.valueOf(BattleScreen.itemStats[0][idx][2]), 100, 184, 20);
            return;
        }
        g.drawString("出售价格", 10, 184, 20);
        // Unless uiMode is 6 the panel shows the sell price, which is half the buy price
        // rounded down: 75 for 150, 37 for 75.
        g.drawString(String.valueOf(BattleScreen.itemStats[0][idx][2] >> 1), 100, 184, 20);
    }

    /**
     * Same panel as drawWeaponStats, using itemStats[1]; column 1 is the defense value.
     */
    private final void drawArmorStats(Graphics g, int idx) {
        g.setColor(0);
        g.drawString("防御力", 10, 148, 20);
        g.drawString(String.valueOf(BattleScreen.itemStats[1][idx][1]), 100, 148, 20);
        g.drawString("所需等级", 10, 166, 20);
        g.drawString(String.valueOf(BattleScreen.itemStats[1][idx][0]), 100, 166, 20);
        if (player.uiMode == 6) {
            g.drawString("买入价格", 10, 184, 20);
            g.drawString(String.valueOf(BattleScreen.itemStats[1][idx][2]), 100, 184, 20);
            return;
        }
        g.drawString("出售价格", 10, 184, 20);
        g.drawString(String.valueOf(BattleScreen.itemStats[1][idx][2] >> 1), 100, 184, 20);
    }

    /**
     * For category 2, itemStats[2][idx] holds the effect type, its amount and the price. Types 0
     * and 1 show no amount.
     */
    private final void drawItemEffects(Graphics g, int idx) {
        g.setColor(0);
        switch (BattleScreen.itemStats[2][idx][0]) {
            case 0:
                g.drawString("解除中毒和狂犬病", 10, 148, 20);
                break;
            case 1:
                g.drawString("解除虚弱状态", 10, 148, 20);
                break;
            case 2:
                g.drawString("加血", 10, 148, 20);
                g.drawString(String.valueOf(BattleScreen.itemStats[2][idx][1]), 100, 148, 20);
                break;
            case 3:
                g.drawString("加查卡拉", 10, 148, 20);
                g.drawString(String.valueOf(BattleScreen.itemStats[2][idx][1]), 100, 148, 20);
                break;
        }
        // The price row moves up to y 166, because consumables use only one row for their effect.
        if (player.uiMode == 6) {
            g.drawString("买入价格", 10, 166, 20);
            g.drawString(String.valueOf(BattleScreen.itemStats[2][idx][2]), 100, 166, 20);
            return;
        }
        g.drawString("出售价格", 10, 166, 20);
        g.drawString(String.valueOf(BattleScreen.itemStats[2][idx][2] >> 1), 100, 166, 20);
    }

    /**
     * Lists the labels of items[tab] 18 pixels apart from y 86, with entry popupChoice drawn outlined.
     */
    private final void drawTextList(Graphics g, String[][] items) {
        // Popup bar from x 64 to 112, drawn over whichever screen calls it.
        drawBar(g, 64, 112, 78, 124);
        g.setColor(0);
        for (int i = 0; i < items[this.tab].length; i++) {
            g.drawString(items[this.tab][i], 76, 86 + (i * 16) + (i * 2), 20);
        }
        drawOutlinedString(g, items[this.tab][this.popupChoice], 76 - 0, 86 + (this.popupChoice * 16) + (this.popupChoice * 2), 20);
    }

    public final void handleInventoryKey(int key) {
        int total2;
        int total3;
        // Without the popup, keys switch tabs, move through the list and open the popup; with it,
        // keys pick and run an action.
        if (!this.popupOpen) {
            switch (key) {
                case GameCanvas.SOFTKEY_RIGHT:
                    // Sets player.uiMode to 2 and resets tab, window, cursor and popupChoice, so
                    // the next visit starts on the first entry of the first tab.
                    player.uiMode = 2;
                    this.tab = 0;
                    this.scrollTop = 0;
                    this.cursor = 0;
                    this.popupChoice = 0;
                    return;
                case GameCanvas.SOFTKEY_LEFT:
                case GameCanvas.KEY_FIRE:
                case 53:
                    // The popup opens only on a non-empty list, so the actions below always find
                    // an entry at cursor.
                    switch (this.tab) {
                        case 0:
                            if (BattleScreen.ownedWeapons.size() > 0) {
                                this.popupOpen = true;
                                return;
                            }
                            return;
                        case 1:
                            if (BattleScreen.ownedArmor.size() > 0) {
                                this.popupOpen = true;
                                return;
                            }
                            return;
                        case 2:
                            if (BattleScreen.ownedConsumables.size() > 0) {
                                this.popupOpen = true;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case GameCanvas.KEY_RIGHT:
                case 54:
                    // Tabs wrap from 0 to 1 to 2 and back to 0, and the list window starts over at
                    // the top of the new tab.
                    this.tab = this.tab < 2 ? this.tab + 1 : 0;
                    this.scrollTop = 0;
                    this.cursor = 0;
                    return;
                case GameCanvas.KEY_LEFT:
                case 52:
                    this.tab = this.tab > 0 ? this.tab - 1 : 2;
                    this.scrollTop = 0;
                    this.cursor = 0;
                    return;
                case GameCanvas.KEY_DOWN:
                case 56:
                    switch (this.tab) {
                        case 0:
                            // total2 is the size of the current tab's list.
                            total2 = BattleScreen.ownedWeapons.size();
                            break;
                        case 1:
                            total2 = BattleScreen.ownedArmor.size();
                            break;
                        case 2:
                            total2 = BattleScreen.ownedConsumables.size();
                            break;
                        default:
                            total2 = 0;
                            break;
                    }
                    if (total2 > 5) {
                        // Long lists: scrollTop stops at size - 5 while cursor goes up to size -
                        // 1. With 7 entries, six presses give scrollTop 2 and cursor 6, which puts
                        // the cursor on row 4.
                        this.scrollTop = this.scrollTop < total2 - 5 ? this.scrollTop + 1 : total2 - 5;
                        this.cursor = this.cursor < total2 - 1 ? this.cursor + 1 : total2 - 1;
                        return;
                    } else if (total2 > 0) {
                        // Short lists: both move together, which is why drawItemList reads the
                        // selection from scrollTop.
                        this.scrollTop = this.scrollTop < total2 - 1 ? this.scrollTop + 1 : total2 - 1;
                        this.cursor = this.cursor < total2 - 1 ? this.cursor + 1 : total2 - 1;
                        return;
                    } else {
                        return;
                    }
                case GameCanvas.KEY_UP:
                case 50:
                    switch (this.tab) {
                        case 0:
                            total3 = BattleScreen.ownedWeapons.size();
                            break;
                        case 1:
                            total3 = BattleScreen.ownedArmor.size();
                            break;
                        case 2:
                            total3 = BattleScreen.ownedConsumables.size();
                            break;
                        default:
                            total3 = 0;
                            break;
                    }
                    if (total3 > 0) {
                        // Up moves both back by one, down to 0. In a long list with scrollTop 2
                        // and cursor 6, one press gives 1 and 5.
                        this.scrollTop = this.scrollTop > 0 ? this.scrollTop - 1 : 0;
                        this.cursor = this.cursor > 0 ? this.cursor - 1 : 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
        switch (key) {
            case GameCanvas.SOFTKEY_RIGHT:
                this.popupChoice = 0;
                this.popupOpen = false;
                return;
            case GameCanvas.SOFTKEY_LEFT:
            case GameCanvas.KEY_FIRE:
            case 53:
                // popupChoice 0 equips, wears or uses the entry at cursor; 1 discards it.
                switch (this.popupChoice) {
                    case 0:
                        switch (this.tab) {
                            case 0:
                                // Equipping needs player.level to be at least the weapon's
                                // required level in column 0 of itemStats.
                                int weapon = ((Integer) BattleScreen.ownedWeapons.elementAt(this.cursor)).intValue();
                                if (player.level >= BattleScreen.itemStats[0][weapon][0]) {
                                    // put the currently equipped weapon back into the list
                                    if (BattleScreen.ownedWeapons.contains(new Integer(player.weaponId))) {
                                        BattleScreen.itemCounts[0][player.weaponId] = BattleScreen.itemCounts[0][player.weaponId] + 1;
                                    } else {
                                        BattleScreen.ownedWeapons.addElement(new Integer(player.weaponId));
                                        BattleScreen.itemCounts[0][player.weaponId] = 1;
                                    }
                                    // With weapon 2 worn and weapon 4 held once, weapon 2 goes
                                    // back to the list, or its count rises if it is already
                                    // listed, and weapon 4 leaves the list because its count falls
                                    // to 0.
                                    player.weaponId = weapon;
                                    if (BattleScreen.itemCounts[0][weapon] > 1) {
                                        BattleScreen.itemCounts[0][weapon] = BattleScreen.itemCounts[0][weapon] - 1;
                                    } else {
                                        BattleScreen.itemCounts[0][weapon] = 0;
                                        BattleScreen.ownedWeapons.removeElement(new Integer(weapon));
                                    }
                                    GameCanvas.showMessage(new StringBuffer().append("你装备了").append(BattleScreen.itemNames[0][weapon]).toString(), 104, 10);
                                    // The list may have changed length, so the window goes back to
                                    // the top.
                                    this.cursor = 0;
                                    this.scrollTop = 0;
                                    return;
                                }
                                GameCanvas.showMessage("你的等级不够", 104, 10);
                                return;
                            case 1:
                                int armor = ((Integer) BattleScreen.ownedArmor.elementAt(this.cursor)).intValue();
                                if (player.level >= BattleScreen.itemStats[1][armor][0]) {
                                    // put the currently worn armor back into the list
                                    if (BattleScreen.ownedArmor.contains(new Integer(player.armorId))) {
                                        BattleScreen.itemCounts[1][player.armorId] = BattleScreen.itemCounts[1][player.armorId] + 1;
                                    } else {
                                        BattleScreen.ownedArmor.addElement(new Integer(player.armorId));
                                        BattleScreen.itemCounts[1][player.armorId] = 1;
                                    }
                                    player.armorId = armor;
                                    if (BattleScreen.itemCounts[1][armor] > 1) {
                                        BattleScreen.itemCounts[1][armor] = BattleScreen.itemCounts[1][armor] - 1;
                                    } else {
                                        BattleScreen.itemCounts[1][armor] = 0;
                                        BattleScreen.ownedArmor.removeElement(new Integer(armor));
                                    }
                                    GameCanvas.showMessage(new StringBuffer().append("你穿上了").append(BattleScreen.itemNames[1][armor]).toString(), 104, 10);
                                    this.cursor = 0;
                                    this.scrollTop = 0;
                                    return;
                                }
                                GameCanvas.showMessage("你的等级不够", 104, 10);
                                return;
                            case 2:
                                int item = ((Integer) BattleScreen.ownedConsumables.elementAt(this.cursor)).intValue();
                                // One copy is used. At 0 the entry leaves the list, and the popup
                                // closes if nothing is left.
                                BattleScreen.itemCounts[2][item] = BattleScreen.itemCounts[2][item] - 1;
                                if (BattleScreen.itemCounts[2][item] == 0) {
                                    BattleScreen.ownedConsumables.removeElement(new Integer(item));
                                    this.scrollTop = 0;
                                    this.cursor = 0;
                                    if (BattleScreen.ownedConsumables.size() == 0) {
                                        this.popupOpen = false;
                                    }
                                }
                                // Type 2 raises hp up to maxHp and type 3 raises chakra
                                // up to maxChakra. Types 0 and 1 change nothing here.
                                switch (BattleScreen.itemStats[2][item][0]) {
                                    case 2:
                                        player.hp += BattleScreen.itemStats[2][item][1];
                                        if (player.hp > player.maxHp) {
                                            player.hp = player.maxHp;
                                        }
                                        break;
                                    case 3:
                                        player.chakra += BattleScreen.itemStats[2][item][1];
                                        if (player.chakra > player.maxChakra) {
                                            player.chakra = player.maxChakra;
                                        }
                                        break;
                                }
                                GameCanvas.showMessage(new StringBuffer().append("你吃下了").append(BattleScreen.itemNames[2][item]).toString(), 104, 10);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        int u = 0;
                        Vector items = null;
                        switch (this.tab) {
                            case 0:
                                u = 0;
                                items = BattleScreen.ownedWeapons;
                                break;
                            case 1:
                                u = 1;
                                items = BattleScreen.ownedArmor;
                                break;
                            case 2:
                                u = 2;
                                items = BattleScreen.ownedConsumables;
                                break;
                        }
                        // Discarding removes every copy of the entry at once, unlike use, which
                        // takes one copy.
                        int item2 = ((Integer) items.elementAt(this.cursor)).intValue();
                        BattleScreen.itemCounts[u][item2] = 0;
                        items.removeElement(new Integer(item2));
                        this.scrollTop = 0;
                        this.cursor = 0;
                        // Once the list is empty the dialog closes and popupChoice returns to 0.
                        if (items.size() == 0) {
                            this.popupOpen = false;
                            this.popupChoice = 0;
                        }
                        GameCanvas.showMessage(new StringBuffer().append("你丢弃了").append(BattleScreen.itemNames[u][item2]).toString(), 104, 10);
                        return;
                    default:
                        return;
                }
            case GameCanvas.KEY_RIGHT:
            case 54:
            default:
                return;
            case GameCanvas.KEY_LEFT:
            case 52:
                return;
            case GameCanvas.KEY_DOWN:
            case 56:
                // There are two actions, so up and down both toggle between 0 and 1.
                this.popupChoice = this.popupChoice < 1 ? 1 : 0;
                return;
            case GameCanvas.KEY_UP:
            case 50:
                this.popupChoice = this.popupChoice > 0 ? 0 : 1;
                return;
        }
    }


    /**
     * Three-tab menu: the status sheet, the learned skills with their chakra costs, and the active
     * quests with details in the lower panel.
     */
    public final void paintStatusPages(Graphics g) {
        // 标题栏
        drawBar(g, 0, 176, 0, 24);
        // 状态页用单面板, 其他用双面板
        if (tab == 0) {
            // The status tab uses one tall bar for its nine rows; the other tabs use a list bar
            // and a detail bar.
            drawBar(g, 0, 176, 30, 202);
        } else {
            drawBar(g, 0, 176, 30, 133);
            drawBar(g, 0, 176, 139, 202);
        }
        // 页签
        g.setColor(0);
        for (int i = 0; i < menuTabs.length; i++) {
            // Same 55-pixel tab spacing as paintInventory: x 25, 80 and 135.
            g.drawString(menuTabs[i], 25 + (i << 6) - (i << 3) - i, 9, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(tabCursorImage, 6 + (tab << 6) - (tab << 3) - tab, 8, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(g, menuTabs[tab], 25 + (tab << 6) - (tab << 3) - tab, 9, Graphics.TOP | Graphics.LEFT);
        // drawOutlinedString leaves the colour white, so black is set again for the page text.
        g.setColor(0);

        switch (tab) {
        case 0: { // ---- 状态页 ----
            g.drawImage(portraitImage, 8, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString("姓名: 鸣人", 67, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString("等级: " + player.level, 67, 58, Graphics.TOP | Graphics.LEFT);
            // The clip from y 88 to 196 cuts off rows that the window pushes below the bar.
            g.setClip(0, 88, 176, 108);
            // The window always spans six of the nine rows 0..8. handleStatusKey caps scrollTop
            // at 3, so i never passes 8.
            for (int i = scrollTop; i < scrollTop + 6; i++) {
                switch (i) {
                case 0:
                    // Shift binds looser than minus, so this is 88+(i-scrollTop)*18. The third
                    // visible row (offset 2) lands at y 124.
                    g.drawString("生命值:", 10, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(player.hp + "/" + player.maxHp, 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawString("查克拉:", 10, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(player.chakra + "/" + player.maxChakra, 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawString("攻击力:", 10, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    // Shown attack is the base value plus column 1 of the itemStats[0] row picked
                    // by weaponId. The same index selects the weapon name in the 当前武器 row.
                    g.drawString(String.valueOf(player.attack + BattleScreen.itemStats[0][player.weaponId][1]), 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawString("防御力:", 10, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    // Shown defense is built the same way, from itemStats[1] and armorId,
                    // which also names the armour in the 当前防护 row.
                    g.drawString(String.valueOf(player.defense + BattleScreen.itemStats[1][player.armorId][1]), 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawString("金钱:", 10, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(player.money), 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.drawString("当前经验值:", 10, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(player.exp), 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                    g.drawString("升级经验值:", 10, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    // levelUpExp is only read for levels below 41. From level 41 on, the text
                    // "已满" is shown instead.
                    if (player.level < 41) {
                        g.drawString(String.valueOf(BattleScreen.levelUpExp[player.level]), 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString("已满", 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 7:
                    g.drawString("当前武器:", 10, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(BattleScreen.itemNames[0][player.weaponId], 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 8:
                    g.drawString("当前防护:", 10, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(BattleScreen.itemNames[1][player.armorId], 88, 88 + (i - scrollTop << 4) + (i - scrollTop << 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            // The arrow points down while rows remain below the window, and up once the window
            // reaches its last position (scrollTop 3).
            if (scrollTop < 3) {
                g.drawString("∨", 168, 198, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawString("∧", 168, 198, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // Restores the full clip for the rest of this frame's drawing.
            g.setClip(0, 0, 176, 208);
            break;
        }

        case 1: { // ---- 忍术页 ----
            int sz = BattleScreen.learnedSkills.size();
            // With more than five entries the list scrolls. scrollTop is the top visible index,
            // cursor the absolute selection, and cursor-scrollTop its row, which navigation
            // keeps between 0 and 4. Rows are 20 px apart, so row 3 sits at y 98.
            if (sz > 5) {
                for (int i = scrollTop; i < scrollTop + 5; i++) {
                    int item = ((Integer) BattleScreen.learnedSkills.elementAt(i)).intValue();
                    g.drawString(BattleScreen.skillDescriptions[item][0], 10, 38 + (i - scrollTop << 4) + (i - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(BattleScreen.skillCosts[item]), 130, 38 + (i - scrollTop << 4) + (i - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                }
                int item = ((Integer) BattleScreen.learnedSkills.elementAt(cursor)).intValue();
                g.drawImage(listCursorImage, 100, 38 + (cursor - scrollTop << 4) + (cursor - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                drawOutlinedString(g, BattleScreen.skillDescriptions[item][0], 10, 38 + (cursor - scrollTop << 4) + (cursor - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                for (int j = 1; j < BattleScreen.skillDescriptions[item].length; j++) {
                    g.drawString(BattleScreen.skillDescriptions[item][j], 10, 148 + (j - 1 << 4) + (j - 1 << 1), Graphics.TOP | Graphics.LEFT);
                }
            } else if (sz > 0) {
                for (int i = 0; i < sz; i++) {
                    int item = ((Integer) BattleScreen.learnedSkills.elementAt(i)).intValue();
                    g.drawString(BattleScreen.skillDescriptions[item][0], 10, 38 + (i << 4) + (i << 2), Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(BattleScreen.skillCosts[item]), 130, 38 + (i << 4) + (i << 2), Graphics.TOP | Graphics.LEFT);
                }
                // Short list: the selection is read from scrollTop, which handleStatusKey moves in
                // step with cursor.
                int item = ((Integer) BattleScreen.learnedSkills.elementAt(scrollTop)).intValue();
                g.drawImage(listCursorImage, 100, 38 + (scrollTop << 4) + (scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                drawOutlinedString(g, BattleScreen.skillDescriptions[item][0], 10, 38 + (scrollTop << 4) + (scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                for (int j = 1; j < BattleScreen.skillDescriptions[item].length; j++) {
                    g.drawString(BattleScreen.skillDescriptions[item][j], 10, 148 + (j - 1 << 4) + (j - 1 << 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
        }

        case 2: { // ---- 任务页 ----
            // Same window rules as the skill tab, applied to Quest.activeQuests.
            int sz = Quest.activeQuests.size();
            String title = null;
            if (sz > 5) {
                for (int i = scrollTop; i < scrollTop + 5; i++) {
                    int item = ((Integer) Quest.activeQuests.elementAt(i)).intValue();
                    // Quest ids below 15 are listed under the fixed label 主线任务 instead of their
                    // own first text line. Their detail lines still come from questTexts.
                    if (item < 15) {
                        title = "主线任务";
                        g.drawString(title, 10, 38 + (i - scrollTop << 4) + (i - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(Quest.questTexts[item][0], 10, 38 + (i - scrollTop << 4) + (i - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                    }
                }
                int item = ((Integer) Quest.activeQuests.elementAt(cursor)).intValue();
                g.drawImage(listCursorImage, 100, 38 + (cursor - scrollTop << 4) + (cursor - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                title = item < 15 ? "主线任务" : Quest.questTexts[item][0];
                drawOutlinedString(g, title, 10, 38 + (cursor - scrollTop << 4) + (cursor - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                for (int j = 1; j < Quest.questTexts[item].length; j++) {
                    g.drawString(Quest.questTexts[item][j], 10, 148 + (j - 1 << 4) + (j - 1 << 1), Graphics.TOP | Graphics.LEFT);
                }
            } else if (sz > 0) {
                for (int i = 0; i < sz; i++) {
                    int item = ((Integer) Quest.activeQuests.elementAt(i)).intValue();
                    if (item < 15) {
                        g.drawString("主线任务", 10, 38 + (i << 4) + (i << 2), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(Quest.questTexts[item][0], 10, 38 + (i << 4) + (i << 2), Graphics.TOP | Graphics.LEFT);
                    }
                }
                int item = ((Integer) Quest.activeQuests.elementAt(scrollTop)).intValue();
                g.drawImage(listCursorImage, 130, 38 + (scrollTop << 4) + (scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                title = item < 15 ? "主线任务" : Quest.questTexts[item][0];
                drawOutlinedString(g, title, 10, 38 + (scrollTop << 4) + (scrollTop << 2), Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                for (int j = 1; j < Quest.questTexts[item].length; j++) {
                    g.drawString(Quest.questTexts[item][j], 10, 148 + (j - 1 << 4) + (j - 1 << 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
        }
        }
    }

    public final void handleStatusKey(int keyEvent) {
        // count stays 0 on the status tab, so the list rules below apply only to tabs 1 and 2.
        int count = 0;
        switch (keyEvent) {
        // Leaving the menu sets player.uiMode to 2 and clears the cursors, so the next opening
        // starts on the status tab.
        case GameCanvas.SOFTKEY_RIGHT:
            player.uiMode = 2;
            tab = 0;
            scrollTop = 0;
            cursor = 0;
            popupChoice = 0;
            break;
        case 54: // 6: 下一页签
        case GameCanvas.KEY_RIGHT:
            // Tabs wrap, and the window starts over at the top.
            tab = (tab < 2) ? tab + 1 : 0;
            scrollTop = 0;
            cursor = 0;
            break;
        case 52: // 4: 上一页签
        case GameCanvas.KEY_LEFT:
            tab = (tab > 0) ? tab - 1 : 2;
            scrollTop = 0;
            cursor = 0;
            break;
        case 56: // 8: 下移
        case GameCanvas.KEY_DOWN:
            switch (tab) {
            case 0:
                // The status page scrolls only its window, from 0 to 3; cursor is not used there.
                scrollTop = (scrollTop < 3) ? scrollTop + 1 : 3;
                break;
            case 1:
                count = BattleScreen.learnedSkills.size();
                break;
            case 2:
                count = Quest.activeQuests.size();
                break;
            }
            // Same long and short list rules as handleInventoryKey: a window of five, with
            // scrollTop capped at count - 5.
            if (count > 5) {
                scrollTop = (scrollTop < count - 5) ? scrollTop + 1 : count - 5;
                cursor = (cursor < count - 1) ? cursor + 1 : count - 1;
            } else if (count > 0) {
                scrollTop = (scrollTop < count - 1) ? scrollTop + 1 : count - 1;
                cursor = (cursor < count - 1) ? cursor + 1 : count - 1;
            }
            break;
        case 50: // 2: 上移
        case GameCanvas.KEY_UP:
            switch (tab) {
            case 0:
                scrollTop = (scrollTop > 0) ? scrollTop - 1 : 0;
                break;
            case 1:
                count = BattleScreen.learnedSkills.size();
                break;
            case 2:
                count = Quest.activeQuests.size();
                break;
            }
            // Up moves both back by one, down to 0.
            if (count > 0) {
                scrollTop = (scrollTop > 0) ? scrollTop - 1 : 0;
                cursor = (cursor > 0) ? cursor - 1 : 0;
            }
            break;
        }
    }

    // ======================================================
    // 商店购买菜单
    // player.dialogVariant == 0 时: 道具商店, 仅显示道具列表
    // player.dialogVariant != 0 时: 显示 "武器/防具" 双页
    // ======================================================

    public final void paintBuyMenu(Graphics g) {
        // dialogVariant 0 selects the single-list item shop. Any other value selects the two-tab weapon and
        // armour shop.
        if (player.dialogVariant == 0) {
            // 道具商店: 单列表
            drawBar(g, 0, 176, 0, 24);
            drawBar(g, 0, 176, 30, 133);
            drawBar(g, 0, 176, 139, 202);
            g.setColor(0);
            g.drawString("购买道具", 88, 9, Graphics.HCENTER | Graphics.TOP);
            // Five rows are always drawn from scrollTop, so itemNames[2] needs at least five
            // entries.
            for (int i = scrollTop; i < scrollTop + 5; i++) {
                g.drawString(BattleScreen.itemNames[2][i], 10, 38 + (i - scrollTop << 4) + (i - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
            }
            // The cursor row is cursor - scrollTop. handleBuyInput moves both together, so the row
            // stays 0 until scrollTop reaches its cap.
            g.drawImage(listCursorImage, 70, 38 + (cursor - scrollTop << 4) + (cursor - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(g, BattleScreen.itemNames[2][cursor], 10, 38 + (cursor - scrollTop << 4) + (cursor - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
            // In the item shop the cursor is the consumable id itself, so itemStats[2][cursor]
            // gives its effect and price.
            drawItemEffects(g, cursor);
            if (popupOpen) {
                drawTextList(g, buyActions);
            }
        } else {
            // 武器/防具商店: 双页签购买菜单
            drawBar(g, 0, 176, 0, 24);
            drawBar(g, 0, 176, 30, 133);
            drawBar(g, 0, 176, 139, 202);
            g.setColor(0);
            g.drawString("购买武器", 44, 9, Graphics.HCENTER | Graphics.TOP);
            g.drawString("购买防具", 132, 9, Graphics.HCENTER | Graphics.TOP);
            // 当前页签标题与选中物品详情
            switch (tab) {
            case 0: // 购买武器
                drawOutlinedString(g, "购买武器", 44, 9, Graphics.HCENTER | Graphics.TOP);
                // itemIndexes maps the cursor to a weapon or armour id. Both rows hold five ids,
                // so the list never scrolls.
                drawWeaponStats(g, itemIndexes[tab][cursor]);
                break;
            case 1: // 购买防具
                drawOutlinedString(g, "购买防具", 132, 9, Graphics.HCENTER | Graphics.TOP);
                drawArmorStats(g, itemIndexes[tab][cursor]);
                break;
            }
            // 物品列表
            for (int i = scrollTop; i < scrollTop + 5; i++) {
                g.drawString(BattleScreen.itemNames[tab][itemIndexes[tab][i]], 10, 38 + (i - scrollTop << 4) + (i - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(listCursorImage, 70, 38 + (cursor - scrollTop << 4) + (cursor - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(g, BattleScreen.itemNames[tab][itemIndexes[tab][cursor]], 10, 38 + (cursor - scrollTop << 4) + (cursor - scrollTop << 2), Graphics.TOP | Graphics.LEFT);
            if (popupOpen) {
                // buyActionsB has one row per tab, so the row that drawTextList picks by tab stays
                // in range.
                drawTextList(g, buyActionsB);
            }
        }
    }

    public final void handleBuyInput(int keyEvent) {
        // dialogVariant 0 is the single-list item shop; other values use the weapon and armour
        // tabs, the same split as paintBuyMenu.
        if (player.dialogVariant == 0) {
            // 道具商店购买模式
            if (!popupOpen) {
                // 浏览模式: 光标移动
                switch (keyEvent) {
                case GameCanvas.SOFTKEY_RIGHT: // 返回
                    // Leaving the shop sets uiMode to 0 and clears every cursor and dialogChoice.
                    player.uiMode = 0;
                    cursor = 0;
                    tab = 0;
                    scrollTop = 0;
                    popupChoice = 0;
                    dialogChoice = 0;
                    break;
                case GameCanvas.KEY_DOWN: case 56: // 下移
                    // Both move down, and scrollTop stops at length - 5. With 10 items, five
                    // presses give cursor 5 and scrollTop 5, and a sixth gives cursor 6 on row 1.
                    cursor = (cursor < (BattleScreen.itemNames[2].length - 1)) ?
                        cursor + 1 : BattleScreen.itemNames[2].length - 1;
                    scrollTop = (scrollTop < (BattleScreen.itemNames[2].length - 5)) ?
                        scrollTop + 1 : BattleScreen.itemNames[2].length - 5;
                    break;
                case GameCanvas.KEY_UP: case 50: // 上移
                    // Both move up. From cursor 9 and scrollTop 5, one press gives 8 and 4, which
                    // keeps the cursor on row 4.
                    cursor = (cursor > 0) ? (cursor - 1) : 0;
                    scrollTop = (scrollTop > 0) ? (scrollTop - 1) : 0;
                    break;
                case GameCanvas.SOFTKEY_LEFT: case GameCanvas.KEY_FIRE: case 53: // 确认 → 打开菜单
                    // The popup opens on any entry, since the shop list always has items.
                    popupOpen = true;
                    popupChoice = 0;
                    break;
                }
            } else {
                // 菜单模式: 上下选择 购买/放弃
                switch (keyEvent) {
                case GameCanvas.SOFTKEY_RIGHT: // 返回
                    popupOpen = false;
                    popupChoice = 0;
                    break;
                case GameCanvas.KEY_DOWN: case 56: // 下
                    // With only two options, up and down both toggle popupChoice between 0 and 1.
                    popupChoice = (popupChoice < 1) ? 1 : 0;
                    break;
                case GameCanvas.KEY_UP: case 50: // 上
                    popupChoice = (popupChoice > 0) ? 0 : 1;
                    break;
                case GameCanvas.SOFTKEY_LEFT: case GameCanvas.KEY_FIRE: case 53: // 确认选项
                    switch (popupChoice) {
                    case 0: // --- 购买 ---
                        // Column 2 of the item's itemStats row is its price. Gold is only taken
                        // when the player can pay the full price.
                        if (player.money >= BattleScreen.itemStats[2][cursor][2]) {
                            // The price is taken first, then one copy is added.
                            player.money -= BattleScreen.itemStats[2][cursor][2];
                            // The list holds each owned id once, and itemCounts counts the
                            // copies. The first purchase adds the id and sets its count to 1.
                            if (BattleScreen.ownedConsumables.contains(new Integer(cursor))) {
                                BattleScreen.itemCounts[2][cursor]++;
                            } else {
                                BattleScreen.ownedConsumables.addElement(new Integer(cursor));
                                BattleScreen.itemCounts[2][cursor] = 1;
                            }
                            GameCanvas.showMessage("已成功购买" + BattleScreen.itemNames[2][cursor], 104, 10);
                        } else {
                            GameCanvas.showMessage("你的金钱不够，先去赚钱吧!", 104, 10);
                        }
                        break;
                    case 1: // --- 放弃 ---
                        popupOpen = false;
                        popupChoice = 0;
                        break;
                    }
                    break;
                }
            }
        } else {
            // 武器/防具商店: 双页签切换
            if (!popupOpen) {
                switch (keyEvent) {
                case GameCanvas.SOFTKEY_RIGHT: // 返回
                    player.uiMode = 0;
                    cursor = 0;
                    tab = 0;
                    scrollTop = 0;
                    popupChoice = 0;
                    dialogChoice = 0;
                    break;
                case GameCanvas.SOFTKEY_LEFT: case GameCanvas.KEY_FIRE: case 53: // 确认 → 打开
                    popupOpen = true;
                    popupChoice = 0;
                    break;
                case 54: case GameCanvas.KEY_RIGHT: // 右
                    // There are two tabs, so left and right both toggle, and the list starts over
                    // at the top.
                    tab = (tab < 1) ? 1 : 0;
                    cursor = 0;
                    scrollTop = 0;
                    break;
                case 52: case GameCanvas.KEY_LEFT: // 左
                    tab = (tab > 0) ? 0 : 1;
                    cursor = 0;
                    scrollTop = 0;
                    break;
                case GameCanvas.KEY_DOWN: case 56: // 下移
                    // itemIndexes rows have five entries, so cursor runs from 0 to 4 and scrollTop
                    // stays at 5 - 5 = 0.
                    cursor = (cursor < itemIndexes[tab].length - 1) ?
                        cursor + 1 : itemIndexes[tab].length - 1;
                    scrollTop = (scrollTop < itemIndexes[tab].length - 5) ?
                        scrollTop + 1 : itemIndexes[tab].length - 5;
                    break;
                case GameCanvas.KEY_UP: case 50: // 上移
                    cursor = (cursor > 0) ? (cursor - 1) : 0;
                    scrollTop = (scrollTop > 0) ? (scrollTop - 1) : 0;
                    break;
                }
            } else {
                switch (keyEvent) {
                case GameCanvas.SOFTKEY_RIGHT: // 返回
                    popupOpen = false;
                    popupChoice = 0;
                    break;
                case GameCanvas.KEY_DOWN: case 56: // 下
                    popupChoice = (popupChoice < 1) ? 1 : 0;
                    break;
                case GameCanvas.KEY_UP: case 50: // 上
                    popupChoice = (popupChoice > 0) ? 0 : 1;
                    break;
                case GameCanvas.SOFTKEY_LEFT: case GameCanvas.KEY_FIRE: case 53: // 确认选项
                    switch (popupChoice) {
                    case 0: // 购买
                        // Weapons are recorded in ownedWeapons and armour in ownedArmor. Both
                        // follow the same once-per-id, counted-copies rule under itemCounts[tab].
                        Vector vec = (tab == 0) ? BattleScreen.ownedWeapons : BattleScreen.ownedArmor;
                        // The price is column 2 of the chosen id's row in itemStats[tab].
                        if (player.money >= BattleScreen.itemStats[tab][itemIndexes[tab][cursor]][2]) {
                            player.money -= BattleScreen.itemStats[tab][itemIndexes[tab][cursor]][2];
                            if (vec.contains(new Integer(itemIndexes[tab][cursor]))) {
                                BattleScreen.itemCounts[tab][itemIndexes[tab][cursor]]++;
                            } else {
                                vec.addElement(new Integer(itemIndexes[tab][cursor]));
                                BattleScreen.itemCounts[tab][itemIndexes[tab][cursor]] = 1;
                            }
                            GameCanvas.showMessage("已成功购买" + BattleScreen.itemNames[tab][itemIndexes[tab][cursor]], 104, 10);
                        } else {
                            GameCanvas.showMessage("你的金钱不够，先去赚钱吧!", 104, 10);
                        }
                        break;
                    case 1: // 放弃
                        popupOpen = false;
                        popupChoice = 0;
                        break;
                    }
                    break;
                }
            }
        }
    }

    // ======================================================
    // 商店出售菜单
    // ======================================================

    public final void paintSellMenu(Graphics g) {
        // Same two layouts as paintBuyMenu, but the list comes from what the player owns, drawn
        // through drawItemList.
        if (player.dialogVariant == 0) {
            drawBar(g, 0, 176, 0, 24);
            drawBar(g, 0, 176, 30, 133);
            drawBar(g, 0, 176, 139, 202);
            g.setColor(0);
            g.drawString("出售道具", 88, 9, Graphics.HCENTER | Graphics.TOP);
            // Category 2 lists ownedConsumables, with the detail panel for the selected entry.
            drawItemList(g, 2);
            if (popupOpen) {
                drawTextList(g, sellActions);
            }
        } else {
            drawBar(g, 0, 176, 0, 24);
            drawBar(g, 0, 176, 30, 133);
            drawBar(g, 0, 176, 139, 202);
            g.setColor(0);
            g.drawString("出售武器", 44, 9, Graphics.HCENTER | Graphics.TOP);
            g.drawString("出售防具", 132, 9, Graphics.HCENTER | Graphics.TOP);
            // 高亮当前页签标题
            switch (tab) {
            case 0:
                drawOutlinedString(g, "出售武器", 44, 9, Graphics.HCENTER | Graphics.TOP);
                break;
            case 1:
                drawOutlinedString(g, "出售防具", 132, 9, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            // tab 0 or 1 lists ownedWeapons or ownedArmor.
            drawItemList(g, tab);
            if (popupOpen) {
                drawTextList(g, sellActionsB);
            }
        }
    }

  /*
   * Battle command menu and sell list screen. tab, cursor, scrollTop and popupChoice are shared by both
   * key handlers, so the back and exit paths below reset them before the other screen reads them.
   */

    //--------------------------界面进行的方法------------------------------------

    public final void handleSellKey(int keyCode)
    {
        // When player.dialogVariant is 0 only the category-2 list (ownedConsumables) is offered; otherwise tab picks
        // ownedWeapons (0) or ownedArmor (1). Keys 0x32, 0x38, 0x35, 0x34 and 0x36 are the keypad
        // characters '2', '8', '5', '4' and '6'.
        if (player.dialogVariant==0)
        {
            if (!popupOpen)
            {
                switch (keyCode)
                {
                    case GameCanvas.KEY_UP: //上,2
                    case 0x32:
                        // Up moves both cursor and scrollTop back by one, down to 0.
                        cursor = cursor > 0 ? cursor - 1 : 0;
                        scrollTop = scrollTop > 0 ? scrollTop - 1 : 0;
                        break;
                    case GameCanvas.KEY_DOWN: //下,8
                    case 0x38:
                        // With more than 5 entries the window shows 5 rows: scrollTop stops at
                        // size-5 while cursor runs to size-1. Example: 8 entries, seven presses
                        // give cursor 7, scrollTop 3.
                        if(BattleScreen.ownedConsumables.size()>5)
                        {
                            cursor = cursor < BattleScreen.ownedConsumables.size()-1 ? cursor + 1 : BattleScreen.ownedConsumables.size()-1;
                            scrollTop = scrollTop < BattleScreen.ownedConsumables.size()-5 ? scrollTop + 1 : BattleScreen.ownedConsumables.size()-5;
                        }
                        else if (BattleScreen.ownedConsumables.size() > 0)
                        {
                            // With 5 or fewer entries scrollTop moves in step with cursor, up to
                            // size-1.
                            scrollTop = scrollTop < BattleScreen.ownedConsumables.size()-1 ? scrollTop + 1 : BattleScreen.ownedConsumables.size()-1;
                            cursor = cursor<BattleScreen.ownedConsumables.size()-1?cursor+1:BattleScreen.ownedConsumables.size()-1;
                        }
                        break;
                    case GameCanvas.SOFTKEY_LEFT:
                    case GameCanvas.KEY_FIRE: //选择,5
                    case 0x35:
                        // The dialog only opens on a non-empty list, so elementAt(cursor) below
                        // has an entry to read.
                        if (BattleScreen.ownedConsumables.size()>0)
                        {
                            popupOpen = true;//打开选项
                            popupChoice = 0;
                        }
                        break;
                    case GameCanvas.SOFTKEY_RIGHT:
                        // Back: clears player.uiMode and every cursor so the next opening starts
                        // at the top.
                        player.uiMode = 0;
                        cursor = 0;
                        tab = 0;
                        scrollTop = 0;
                        popupChoice = 0;
                        dialogChoice = 0;
                        break;//返回
                }
            }
            else
            {
                switch (keyCode)
                {
                    case GameCanvas.KEY_UP: //上,2
                    case 0x32:
                        // There are only two options, so either direction toggles popupChoice between 0
                        // (sell) and 1 (close).
                        popupChoice = popupChoice > 0 ? 0 : 1;
                        break;
                    case GameCanvas.KEY_DOWN: //下,8
                    case 0x38:
                        popupChoice = popupChoice < 1 ? 1 : 0;
                        break;
                    case GameCanvas.KEY_FIRE: //选择,5
                    case 0x35:
                    case GameCanvas.SOFTKEY_LEFT:
                        switch (popupChoice)
                        {
                            case 0:
                                //卖掉道具，收入gold
                                int d=((Integer)BattleScreen.ownedConsumables.elementAt(cursor)).intValue();
                                // itemStats[..][d][2] is the sale price credited to money.
                                // itemCounts[..][d] is the quantity held; the entry leaves the
                                // list only when it reaches 0, so the dialog stays open for
                                // repeated sales of the same entry.
                                player.money += BattleScreen.itemStats[2][d][2];
                                BattleScreen.itemCounts[2][d]--;
                                if (BattleScreen.itemCounts[2][d] == 0)
                                {
                                    BattleScreen.ownedConsumables.removeElement(new Integer(d));
                                    cursor=0;
                                    scrollTop=0;
                                    if (BattleScreen.ownedConsumables.size()==0)
                                    {
                                        popupOpen = false;
                                    }
                                }


                                GameCanvas.showMessage("已成功卖掉" + BattleScreen.itemNames[2][d], 104, 10);

                                break;
                            case 1:
                                popupOpen = false;
                                popupChoice = 0;
                                break;//关闭对话框
                        }

                        break;
                    case GameCanvas.SOFTKEY_RIGHT:
                        popupOpen = false;
                        popupChoice = 0;
                        break;
                }
            }
        }
        else
        {
            // sackSize is measured only while the popup is closed, where the list moves; the popup
            // branch picks the list again.
            int sackSize = 0;
            if (!popupOpen)
            {
                switch (tab)
                {
                    case 0:
                        sackSize = BattleScreen.ownedWeapons.size();
                        break;
                    case 1:
                        sackSize = BattleScreen.ownedArmor.size();
                        break;
                }
                switch (keyCode)
                {
                    case GameCanvas.KEY_UP: //上,2
                    case 0x32:
                        cursor = cursor > 0 ? cursor - 1 : 0;
                        scrollTop = scrollTop > 0 ? scrollTop - 1 : 0;
                        break;
                    case GameCanvas.KEY_DOWN: //下,8
                    case 0x38:
                        if(sackSize>5)
                        {
                            cursor = cursor < sackSize-1 ? cursor + 1 : sackSize-1;
                            scrollTop = scrollTop < sackSize-5 ? scrollTop + 1 : sackSize-5;
                        }
                        else if (sackSize > 0)
                        {
                            scrollTop = scrollTop < sackSize-1 ? scrollTop + 1 : sackSize-1;
                            cursor = cursor<sackSize-1?cursor+1:sackSize-1;
                        }
                        break;
                    case GameCanvas.SOFTKEY_LEFT:
                    case GameCanvas.KEY_FIRE: //选择,5
                    case 0x35:
                        if (sackSize>0)
                        {
                            popupOpen = true;//打开选项
                            popupChoice = 0;
                        }
                        break;
                    case GameCanvas.SOFTKEY_RIGHT:
                        player.uiMode = 0;
                        cursor = 0;
                        tab = 0;
                        scrollTop = 0;
                        popupChoice = 0;
                        dialogChoice = 0;
                        break;//返回
                    case GameCanvas.KEY_RIGHT: //右,6
                    case 0x36:
                        // There are two tabs, so left and right both toggle, and the list starts
                        // over.
                        tab = tab < 1 ? 1 : 0;
                        cursor = 0;
                        scrollTop = 0;
                        break;
                    case GameCanvas.KEY_LEFT: //左,4
                    case 0x34:
                        tab = tab > 0 ? 0 : 1;
                        cursor = 0;
                        scrollTop = 0;
                        break;
                }
            }
            else
            {
                switch (keyCode)
                {
                    case GameCanvas.KEY_UP: //上,2
                    case 0x32:
                        popupChoice = popupChoice > 0 ? 0 : 1;
                        break;
                    case GameCanvas.KEY_DOWN: //下,8
                    case 0x38:
                        popupChoice = popupChoice < 1 ? 1 : 0;
                        break;
                    case GameCanvas.KEY_FIRE: //选择,5
                    case 0x35:
                    case GameCanvas.SOFTKEY_LEFT:
                        Vector sack=null;
                        switch (tab)
                        {
                            case 0:
                                sack = BattleScreen.ownedWeapons;
                                break;
                            case 1:
                                sack = BattleScreen.ownedArmor;
                                break;
                        }
                        switch (popupChoice)
                        {
                            case 0:
                                //卖掉物品，收入gold
                                int d=((Integer)sack.elementAt(cursor)).intValue();
                                // Same sale rule as the dialogVariant==0 branch but indexed by tab; tab
                                // cannot change while the dialog is open because left and right
                                // are not handled there.
                                player.money += BattleScreen.itemStats[tab][d][2];
                                BattleScreen.itemCounts[tab][d]--;
                                if (BattleScreen.itemCounts[tab][d] == 0)
                                {
                                    sack.removeElement(new Integer(d));
                                    cursor=0;
                                    scrollTop=0;
                                    if (sack.size()==0)
                                    {
                                        popupOpen = false;
                                    }
                                }

                                GameCanvas.showMessage("已成功卖掉" + BattleScreen.itemNames[tab][d], 104, 10);
                                break;
                            case 1:
                                popupOpen = false;
                                popupChoice = 0;
                                break;//关闭对话框
                        }

                        break;
                    case GameCanvas.SOFTKEY_RIGHT:
                        popupOpen = false;
                        popupChoice = 0;
                        break;
                }
            }
        }
    }

    /**
     * Battle command screen: the enemy's name, category and hp at the top, then either the four
     * commands with the player's hp and chakra or the skill or item submenu.
     */
    public final void paintBattleMenu(Graphics g)
    {
        //画角色的信息(上面)
        drawBar(g,0,176, 0, 24);//画角色的菜单
        g.setColor(0); //画名字
        // Enemy.stats[kind][6] selects the category name; the same column decides whether skill 8
        // works in handleBattleKey.
        g.drawString(Enemy.enemyNames[currentEnemy.enemyKind], 8, 9, 20);
        g.drawString(Enemy.categoryNames[Enemy.stats[currentEnemy.enemyKind][6]], 70, 9, 20);
        // Reads currentEnemy, so it needs a battle in progress.
        g.drawString(String.valueOf(currentEnemy.hp), 130, 9, 20);
        //主菜单
        if (!battleSubmenuOpen)
        {

            // Main menu: a command bar and a stats bar.
            drawBar(g,0,176, 130, 154);
            drawBar(g,0,176, 160, 202);
            //画菜单
            g.setColor(0x0);
            for (int d = 0; d < battleLabels.length; d++)
            {
                // (d<<5)+(d<<3)-d is 39d, so the commands sit at x 16, 55, 94 and 133.
                g.drawString(battleLabels[d], 16+(d<<5)+(d<<3)-d, 138, 20);
            }
            // tab is the highlighted command.
            drawOutlinedString(g,battleLabels[tab],16+(tab<<5)+(tab<<3)-tab,138,20);


            g.setColor(0x000000);
            g.drawImage(portraitImage, 7, 168, 20);
            // Each clipped draw shows one 16 by 16 cell of buttonImage, chosen by the image
            // offset.
            g.setClip(48, 168, 16, 16);
            g.drawImage(buttonImage, 32, 168, 20);
            g.setClip(48, 186, 16, 16);
            g.drawImage(buttonImage, 00, 186, 20);
            g.setClip(88, 171, 7, 10);
            g.drawImage(digitsImage, -2, 171, 20);
            g.setClip(88, 189, 7, 10);
            g.drawImage(digitsImage, -2, 189, 20);

            // Current and maximum side by side: hp against maxHp, chakra against maxChakra.
            // The item effects in handleBattleKey cap the first of each pair at the second.
            drawNumber(g,player.hp, 66, 171);
            drawNumber(g,player.maxHp, 96, 171);
            drawNumber(g,player.chakra, 66, 189);
            drawNumber(g,player.maxChakra, 96, 189);
        }
        else//子菜单
        {
            // Submenu: one tall bar replaces the command and stats bars.
            drawBar(g,0,176, 130, 202);//画出剩下的重绘界面
            //画其它的东西(面板和菜单)
            g.setColor(0x0);

            // tab 1 lists learnedSkills with costs, tab 2 lists ownedConsumables with quantities. Rows are
            // 18 px apart ((n<<4)+(n<<1)), so row 3 sits at y 136+54 = 190.
            switch (tab)
            {
                case 1://忍术菜单
                    int size=BattleScreen.learnedSkills.size();
                    // More than 4 entries: rows scrollTop..scrollTop+3 are shown, which needs
                    // scrollTop <= size-4, the cap handleBattleKey keeps for this submenu.
                    if (size>4)
                    {
                        for (int d = scrollTop; d < scrollTop + 4; d++)
                        {
                            int kind=((Integer)BattleScreen.learnedSkills.elementAt(d)).intValue();
                            // Long list: rows from scrollTop, 18 pixels apart from y 136, with the
                            // name at x 10 and the cost or count at x 120.
                            g.drawString(BattleScreen.skillDescriptions[kind][0], 10,  136 + ((d - scrollTop) << 4) + ((d - scrollTop) << 1), 20);
                            g.drawString(String.valueOf(BattleScreen.skillCosts[kind]), 120,  136 + ((d - scrollTop) << 4) + ((d - scrollTop) << 1), 20);
                        }
                        //绘制
                        g.drawImage(listCursorImage, 70, 136 + ((cursor - scrollTop) << 4) + ((cursor - scrollTop) << 1), 20);
                    }
                    else
                    {
                        // With 4 or fewer entries the cursor row is taken from scrollTop, which
                        // the up and down keys move in step with cursor.
                        if (size>0)
                        {
                            for (int d = 0; d < size; d++)
                            {
                                int kind=((Integer)BattleScreen.learnedSkills.elementAt(d)).intValue();
                                g.drawString(BattleScreen.skillDescriptions[kind][0], 10,  136 + (d << 4) + (d << 1), 20);
                                g.drawString(String.valueOf(BattleScreen.skillCosts[kind]), 120,  136 + (d << 4) + (d << 1), 20);
                            }
                            //绘制

                            g.drawImage(listCursorImage, 70, 136 + (scrollTop << 4) + (scrollTop << 1), 20);
                        }
                    }
                    break;
                case 2://道具菜单
                    // Item submenu, with the same window rules as the skill list.
                    size=BattleScreen.ownedConsumables.size();
                    if (size>4)
                    {
                        for (int d = scrollTop; d < scrollTop + 4; d++)
                        {
                            int kind=((Integer)BattleScreen.ownedConsumables.elementAt(d)).intValue();
                            g.drawString(BattleScreen.itemNames[2][kind], 10,  136 + ((d - scrollTop) << 4) + ((d - scrollTop) << 1), 20);
                            g.drawString(String.valueOf(BattleScreen.itemCounts[2][kind]), 120,  136 + ((d - scrollTop) << 4) + ((d - scrollTop) << 1), 20);
                        }
                        //绘制
                        int kind=((Integer)BattleScreen.ownedConsumables.elementAt(cursor)).intValue();
                        g.drawImage(listCursorImage, 70, 136 + ((cursor - scrollTop) << 4) + ((cursor - scrollTop) << 1), 20);
                    }
                    else
                    {
                        if (size>0)
                        {
                            for (int d = 0; d < size; d++)
                            {
                                int kind=((Integer)BattleScreen.ownedConsumables.elementAt(d)).intValue();
                                g.drawString(BattleScreen.itemNames[2][kind], 10,  136 + (d << 4) + (d << 1), 20);
                                g.drawString(String.valueOf(BattleScreen.itemCounts[2][kind]), 120,  136 + (d << 4) + (d << 1), 20);
                            }
                            //绘制
                            int kind=((Integer)BattleScreen.ownedConsumables.elementAt(scrollTop)).intValue();

                            g.drawImage(listCursorImage, 70, 136 + (scrollTop << 4) + (scrollTop << 1), 20);
                        }
                        else
                        {
                            // Placeholder near the top of the screen when no consumables are left.
                            g.drawString("暂无道具", 88, 38, 17);
                        }
                    }
                    break;
            }
        }
    }

    public final void handleBattleKey(int keyCode)
    {
        // Main menu keys move tab and run a command; submenu keys move through the list and use
        // the selected skill or item.
        if (!battleSubmenuOpen)
        {        //未打开子菜单

                // Keys are ignored while player.skillActive is set.
                if (!player.skillActive)
                {
                    switch (keyCode)
                    {
                        case GameCanvas.KEY_LEFT: //左,4
                        case 0x34:
                            // The four commands wrap from 0 to 3 and back.
                            tab = tab > 0 ? tab - 1 : 3;
                            break;
                        case GameCanvas.KEY_RIGHT: //右,6
                        case 0x36:
                            tab = tab < 3 ? tab + 1 : 0;
                            break;
                        case GameCanvas.SOFTKEY_LEFT:
                        case GameCanvas.KEY_FIRE: //选择,5
                        case 0x35:
                            switch (tab)
                            {
                                case 0:
                                    // A basic attack uses skillId 0 or 1 at random; learned skills
                                    // start at skillId 2.
                                    if (Math.abs(random.nextInt())%2==0)
                                        {
                                            player.skillId =0;
                                        }
                                    else player.skillId =1;
                                    player.skillActive = true;
                                    // The attack starts at frame 0.
                                    player.frame = 0;
                                    break;
                                case 1://忍术菜单
                                    //调出菜单
                                    if (BattleScreen.learnedSkills.size()>0)
                                    {
                                        // The skill list opens only if at least one skill is
                                        // learned.
                                        battleSubmenuOpen=true;
                                    }
                                    break;
                                case 2:
                                    // The submenu opens only on a non-empty list, so
                                    // elementAt(cursor) there has an entry.
                                    if (BattleScreen.ownedConsumables.size()>0)
                                    {
                                        battleSubmenuOpen=true;
                                    }
                                    //调出菜单
                                    break;
                                case 3://逃跑菜单
                                    //如果成功了
                                    // Half of escape attempts succeed. Success clears battle-only
                                    // status, restores attack, and drops the enemy, backdrop and battle
                                    // sprites so System.gc can reclaim them.
                                    if (Math.abs(random.nextInt())%2==0) //成功了，回到主界面
                                    {
                                        // Escape restores the stage music and the field state in
                                        // the same steps as skill 7 below.
                                        playStageMusic();
                                        battleSubmenuOpen = false;
                                        player.itemUsed = false;
                                        player.state = BattleScreen.STATE_IDLE;
                                        player.weakened = false;
                                        player.poisoned = false;
                                        player.attack = player.baseAttack;
                                        currentEnemy = null;
                                        battleBackdrop=null;
                                        tab=0;
                                        BattleScreen.castSprite=null;

                                        BattleScreen.impactSprite=null;

                                        System.gc();
                                    }
                                    else
                                    {
                                        GameCanvas.showMessage("很不幸!你没跑掉!", 104, 10);
                                        // A failed escape sets enemyTurnPending and keeps the
                                        // battle going.
                                        GameCanvas.enemyTurnPending = true;
                                    }
                                    break;
                            }
                            break;
                    }
                }

        }
        else        //子菜单(忍术或道具)
        {
            switch (keyCode)
            {
                case GameCanvas.SOFTKEY_RIGHT:
                    // Closing the submenu resets its window. tab stays, so the same command stays
                    // highlighted.
                    battleSubmenuOpen = false;
                    scrollTop = 0;
                    cursor = 0;
                    break;
                case GameCanvas.KEY_FIRE:
                case GameCanvas.SOFTKEY_LEFT:
                case 0x35: //如果选择了道具或者技能
                    switch (tab)
                    {
                        case 1://忍术菜单
                            //如果玩家的CP够释放
                            int iCode=((Integer)BattleScreen.learnedSkills.elementAt(cursor)).intValue();
                            // skillId is the learned code plus 2, so code 0 becomes skillId 2 and
                            // costs skillCosts[0].
                            player.skillId =iCode+2; //咒语编号开始
                            // The chakra check comes before any effect. Failing it only shows a
                            // message and keeps the submenu open.
                            if (player.chakra>=BattleScreen.skillCosts[player.skillId -2])
                            {
                                // Each skillId loads its effect image into skillSprite, or acts at
                                // once for ids 7, 8 and 9.
                                player.skillActive = true; //展开技能

                                //装载精灵对象
                                switch (player.skillId)
                                {
                                        case 2:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(11);
                                            break;
                                        case 3:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(3);
                                            break;
                                        case 4:
                                        case 5:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(12);
                                            break;
                                        case 6:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(2);
                                            break;
                                        case 7://逃跑,回到开始状态
                                            // skillId 7 ends the battle like a successful escape,
                                            // and its chakra is still paid below.
                                            playStageMusic();
                                            player.itemUsed = false;
                                            player.state = BattleScreen.STATE_IDLE;
                                            player.weakened = false;
                                            player.poisoned = false;
                                            player.attack = player.baseAttack;

                                            battleBackdrop=null;//内存释放

                                            BattleScreen.castSprite=null;

                                            BattleScreen.impactSprite=null;

                                            player.skillActive = false;

                                            currentEnemy = null;

                                            System.gc();//随时内存回收

                                            break;
                                        case 8:
                                            // Column 6 of Enemy.stats must be 0 for the charm to
                                            // work; otherwise the method returns before any chakra
                                            // is paid.
                                            if (Enemy.stats[currentEnemy.enemyKind][6]!=0) //如果不成功
                                            {
                                                player.skillActive = false;
                                                GameCanvas.showMessage("只对人类的敌人有效!", 104, 10);
                                                return;
                                            }
                                            else currentEnemy.charmed = true;
                                            currentEnemy.charmedHits = 0;
                                            break;
                                        case 12:
                                            BattleScreen.skillSprite=Enemy.loadEffectImage(1);
                                            break;
                                        case 9:

                                            // The passive skill returns before its cost is paid
                                            // and keeps the submenu open.
                                            GameCanvas.showMessage("被动技能，无法使用!", 104, 10);
                                            player.skillActive = false;

                                            return;
                                    }
                                    // Paid once the effect is set up. The submenu then closes and
                                    // the command bar goes back to the first command.
                                    player.chakra -= BattleScreen.skillCosts[player.skillId -2];
                                    battleSubmenuOpen=false;
                                    scrollTop=0;
                                    tab=0;
                                    cursor=0;
                                    player.frame = 0;

                                    break;
                            }
                            else //如果不成功
                            {
                                GameCanvas.showMessage("查克拉不足了", 104, 10);
                            }
                            break;
                        case 2://道具菜单
                            //记录下道具的类型(编号)
                            if (player.itemUsed!=true)
                            {
                                // One item per turn: itemUsed blocks a second use until it is
                                // cleared.
                                iCode=((Integer)BattleScreen.ownedConsumables.elementAt(cursor)).intValue();
                                // itemStats[2][code][0] is the effect kind and [1] its amount: 0
                                // clears poisoned, 1 clears weakened and restores attack, 2 adds to
                                // hp up to maxHp, 3 adds to chakra up to maxChakra.
                                // Example: hp 80, maxHp 100, amount 30 gives 100.
                                switch (BattleScreen.itemStats[2][iCode][0])
                                {
                                        case 0:
                                            player.poisoned = false;
                                            break;
                                        case 1:
                                            player.weakened = false;
                                            player.attack = player.baseAttack;
                                            break;
                                        case 2:
                                            // The amount is also stored in damage and
                                            // showingDamage is set, with numberX and numberY set
                                            // below.
                                            player.damage = BattleScreen.itemStats[2][iCode][1];
                                            player.hp+=BattleScreen.itemStats[2][iCode][1];
                                            if (player.hp>player.maxHp)
                                            {
                                                player.hp=player.maxHp;
                                            }
                                            player.showingDamage=true;
                                            break;
                                        case 3:
                                            player.damage = BattleScreen.itemStats[2][iCode][1];
                                            player.chakra+=BattleScreen.itemStats[2][iCode][1];
                                            if (player.chakra>player.maxChakra)
                                            {
                                                player.chakra=player.maxChakra;
                                            }
                                            player.showingDamage=true;
                                            break;
                                }
                                // One copy is used; at 0 the id leaves ownedConsumables.
                                BattleScreen.itemCounts[2][iCode]--;

                                if (BattleScreen.itemCounts[2][iCode]==0)
                                {
                                    BattleScreen.ownedConsumables.removeElement(new Integer(iCode));
                                }
                                player.numberX=123;//伤害数字原点坐标
                                player.numberY=60;//伤害数字原点坐标

                                battleSubmenuOpen=false;
                                tab=0;//回到第一菜单
                                scrollTop=0;
                                cursor=0;
                                // Marks the item use for this turn.
                                player.itemUsed=true;
                            }
                            else
                            {
                                GameCanvas.showMessage("一回合只能使用一次!", 104, 10);
                            }
                            break;
                    }

                    break;
                case GameCanvas.KEY_UP: //上,2
                case 0x32:
                    // Up moves both back by one, down to 0.
                    scrollTop = scrollTop > 0 ? scrollTop - 1 : 0;
                    cursor = cursor > 0 ? cursor - 1 : 0;
                    break;
                case GameCanvas.KEY_DOWN: //下,8
                case 0x38:
                    int sackSize;
                    switch (tab)
                    {
                        case 1:
                            sackSize=BattleScreen.learnedSkills.size();
                            // Window of 4 rows: scrollTop stops at size-4, cursor at size-1.
                            // Example: 6 entries, five presses give cursor 5, scrollTop 2.
                            if (sackSize>4)
                            {
                                scrollTop = scrollTop < sackSize-4 ? scrollTop + 1 : sackSize-4;
                                cursor = cursor<sackSize-1?cursor+1:sackSize-1;
                            }
                            else if (sackSize>0)
                            {
                                // With 4 or fewer entries both move together up to size-1; paintBattleMenu
                                // takes the cursor row from scrollTop.
                                scrollTop = scrollTop < sackSize-1 ? scrollTop + 1 : sackSize-1;
                                cursor = cursor<sackSize-1?cursor+1:sackSize-1;
                            }

                            break;
                        case 2:
                            sackSize=BattleScreen.ownedConsumables.size();
                            if (sackSize>4)
                            {
                                scrollTop = scrollTop < sackSize-4 ? scrollTop + 1 : sackSize-4;
                                cursor = cursor<sackSize-1?cursor+1:sackSize-1;
                            }
                            else if (sackSize>0)
                            {
                                scrollTop = scrollTop < sackSize-1 ? scrollTop + 1 : sackSize-1;

                                cursor = cursor<sackSize-1?cursor+1:sackSize-1;
                            }

                            break;
                    }
                    break;
            }
        }
    }


  //map scenes: moving between scenes, following the player with the view and saving/loading the game

	//moves the player to the scene whose exit he is standing on
	public final void checkSceneExits() {
		// Scans mapSprites for the first kind-0 exit that overlaps the player; when a stage has
		// several exits, the exit's variant picks the destination.
		for (int i = 0; i < mapSprites.size(); i++) {
			Npc sprite = (Npc) mapSprites.elementAt(i);
			if (sprite.kind == 0) {
				// Touching edges count as overlap because of >= and <=. Vertically the player's
				// box runs from y + bodyOffsetY to y + bodyHeight rather than over his full height.
				if (sprite.x + sprite.width >= player.posX && sprite.x <= player.posX + player.bodyWidth && sprite.y + sprite.height >= player.posY + player.bodyOffsetY && sprite.y <= player.posY + player.bodyHeight) {
					// Each exit sets the new stage, the arrival position and needReload. In every
					// case here needReload is true exactly when the two stages use different banks
					// in loadSceneImages, so reloadScene keeps the tiles on moves within one bank.
					switch (stage) {
						case 0:
							// Arrival positions are map pixels on the new stage. Where only one
							// coordinate is set, the other carries over from the old stage.
							player.posX = 168;
							player.posY = 436;
							stage = 1;
							needReload = true;
							GameCanvas.playMusic(4);
							break;
						case 1:
							// Stage 1 has eight exits, variants 0 to 7.
							switch (sprite.variant) {
								case 0:
									needReload = true;
									stage = 5;
									player.posX = 280;
									player.posY = 96;
									GameCanvas.playMusic(0);
									break;
								case 1:
									needReload = true;
									stage = 0;
									player.posX = 72;
									player.posY = 180;
									GameCanvas.playMusic(0);
									break;
								case 2:
									// Transitions that leave needReload false load no tileset and
									// keep the one already in use.
									needReload = false;
									stage = 2;
									player.posY = 20;
									// Keeps the column, shifted 16 pixels, and puts the player at
									// the top edge.
									player.posX += 16;
									break;
								case 3:
									needReload = true;
									stage = 21;
									player.posX = 80;
									player.posY = 432;
									GameCanvas.playMusic(1);
									break;
								case 4:
									needReload = false;
									stage = 3;
									player.posX = 190;
									break;
								case 5:
									needReload = false;
									stage = 3;
									player.posX = 190;
									player.posY = 460;
									break;
								case 6:
									needReload = true;
									stage = 15;
									player.posX = 20;
									player.posY = 128;
									GameCanvas.playMusic(1);
									break;
								case 7:
									needReload = true;
									stage = 26;
									player.posX = 72;
									player.posY = 176;
									GameCanvas.playMusic(0);
									break;
								default:
									break;
							}
							break;
						case 2:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 1;
									// Reverse of the stage-1 exit to stage 2: y 720 on stage 1,
									// with the 16-pixel shift undone.
									player.posY = 720;
									player.posX -= 16;
									break;
								case 1:
									needReload = false;
									stage = 4;
									player.posX = 210;
									break;
								case 2:
									needReload = true;
									stage = 14;
									player.posX = 72;
									player.posY = 176;
									GameCanvas.playMusic(0);
									break;
								case 3:
									needReload = true;
									stage = 24;
									player.posX = 72;
									player.posY = 176;
									GameCanvas.playMusic(0);
									break;
								case 4:
									needReload = true;
									stage = 25;
									player.posX = 300;
									player.posY = 20;
									GameCanvas.playMusic(1);
									break;
								case 5:
									needReload = true;
									stage = 27;
									player.posX = 72;
									player.posY = 176;
									GameCanvas.playMusic(0);
									break;
								case 6:
									needReload = false;
									stage = 4;
									player.posX = 210;
									break;
								default:
									break;
							}
							break;
						case 3:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 1;
									player.posX = 32;
									break;
								case 1:
									needReload = true;
									stage = 16;
									player.posX = 440;
									player.posY = 160;
									GameCanvas.playMusic(1);
									break;
								case 2:
									needReload = false;
									stage = 1;
									player.posX = 32;
									player.posY = 442;
									break;
								case 3:
									needReload = false;
									stage = 4;
									player.posY = 16;
									break;
								default:
									break;
							}
							break;
						case 4:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 3;
									player.posY = 720;
									break;
								case 1:
									needReload = false;
									stage = 2;
									player.posX = 32;
									break;
								case 2:
									needReload = false;
									stage = 2;
									player.posX = 32;
									break;
								default:
									break;
							}
							break;
						case 5:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 6;
									player.posX = 64;
									player.posY = 400;
									break;
								case 1:
									needReload = false;
									stage = 7;
									player.posX = 96;
									player.posY = 400;
									break;
								case 2:
									needReload = false;
									stage = 12;
									player.posX = 120;
									player.posY = 144;
									break;
								case 3:
									needReload = false;
									stage = 13;
									player.posX = 136;
									player.posY = 190;
									break;
								case 4:
									needReload = true;
									stage = 1;
									player.posX = 336;
									player.posY = 96;
									GameCanvas.playMusic(4);
									break;
								default:
									break;
							}
							break;
						case 6:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 8;
									player.posX = 24;
									player.posY = 176;
									break;
								case 1:
									needReload = false;
									stage = 9;
									player.posX = 24;
									player.posY = 176;
									break;
								case 2:
									needReload = false;
									stage = 5;
									player.posX = 40;
									player.posY = 0;
									break;
								default:
									break;
							}
							break;
						case 7:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 10;
									player.posX = 144;
									player.posY = 180;
									break;
								case 1:
									needReload = false;
									stage = 11;
									player.posX = 144;
									player.posY = 180;
									break;
								case 2:
									needReload = false;
									stage = 5;
									player.posX = 568;
									player.posY = 0;
									break;
								default:
									break;
							}
							break;
						case 8:
							needReload = false;
							stage = 6;
							player.posX = 112;
							player.posY = 206;
							break;
						case 9:
							needReload = false;
							stage = 6;
							player.posX = 112;
							player.posY = 392;
							break;
						case 10:
							needReload = false;
							stage = 7;
							player.posX = 48;
							player.posY = 150;
							break;
						case 11:
							needReload = false;
							stage = 7;
							player.posX = 48;
							player.posY = 330;
							break;
						case 12:
							needReload = false;
							stage = 5;
							player.posX = 168;
							player.posY = 34;
							break;
						case 13:
							needReload = false;
							stage = 5;
							player.posX = 420;
							player.posY = 34;
							break;
						case 14:
							needReload = true;
							stage = 2;
							player.posX = 168;
							player.posY = 304;
							GameCanvas.playMusic(4);
							break;
						case 15:
							switch (sprite.variant) {
								case 0:
									needReload = true;
									stage = 1;
									player.posX = 570;
									player.posY = 550;
									GameCanvas.playMusic(4);
									break;
								default:
									break;
							}
							break;
						case 16:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 17;
									player.posX = 440;
									player.posY = 216;
									break;
								case 1:
									needReload = true;
									stage = 3;
									player.posX = 20;
									player.posY = 672;
									GameCanvas.playMusic(4);
									break;
								default:
									break;
							}
							break;
						case 17:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 16;
									player.posX = 20;
									player.posY = 128;
									break;
								default:
									break;
							}
							break;
						case 18:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 25;
									player.posX = 320;
									player.posY = 192;
									break;
								case 1:
									needReload = false;
									stage = 19;
									player.posX = 160;
									player.posY = 0;
									break;
								default:
									break;
							}
							break;
						case 19:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 18;
									player.posX = 160;
									player.posY = 432;
									break;
								case 1:
									needReload = true;
									stage = 20;
									player.posX = 48;
									player.posY = 432;
									break;
								default:
									break;
							}
							break;
						case 20:
							switch (sprite.variant) {
								case 0:
									needReload = true;
									stage = 19;
									player.posX = 224;
									player.posY = 432;
									break;
								default:
									break;
							}
							break;
						case 21:
							switch (sprite.variant) {
								case 0:
									needReload = false;
									stage = 22;
									player.posX = 240;
									player.posY = 432;
									break;
								case 1:
									needReload = true;
									stage = 1;
									player.posX = 128;
									player.posY = 20;
									GameCanvas.playMusic(4);
									break;
								default:
									break;
							}
							break;
						case 22:
							switch (sprite.variant) {
								case 0:
									needReload = true;
									stage = 23;
									player.posX = 208;
									player.posY = 432;
									break;
								case 1:
									needReload = false;
									stage = 21;
									player.posX = 192;
									player.posY = 20;
									break;
								default:
									break;
							}
							break;
						case 23:
							switch (sprite.variant) {
								case 0:
									needReload = true;
									stage = 22;
									player.posX = 176;
									player.posY = 52;
									break;
								default:
									break;
							}
							break;
						case 24:
							needReload = true;
							stage = 2;
							player.posX = 432;
							player.posY = 320;
							GameCanvas.playMusic(4);
							break;
						case 25:
							switch (sprite.variant) {
								case 0:
									needReload = true;
									stage = 2;
									player.posX = 288;
									player.posY = 430;
									GameCanvas.playMusic(1);
									break;
								case 1:
									needReload = false;
									stage = 18;
									player.posX = 80;
									player.posY = 0;
									break;
								default:
									break;
							}
							break;
						case 26:
							switch (sprite.variant) {
								case 0:
									needReload = true;
									stage = 1;
									player.posX = 160;
									player.posY = 650;
									GameCanvas.playMusic(4);
									break;
								default:
									break;
							}
							break;
						case 27:
							switch (sprite.variant) {
								case 0:
									needReload = true;
									stage = 2;
									player.posX = 64;
									player.posY = 330;
									GameCanvas.playMusic(4);
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
					// Reached even when the stage or exit id has no case, so touching such an exit
					// still stops the player (state and frame), switches to the loading screen and
					// ends the scan.
					player.state = BattleScreen.STATE_IDLE;
					player.frame = 0;
					GameCanvas.screen = GameCanvas.SCREEN_LOADING;
					return;
				}
			}
		}
	}

	//keeps the player inside the visible part of the map
	public final void updateScroll() {
		// Horizontal: the player stays at screen x 80 except near the map edges, where the view
		// stops. On a 320-wide map, posX 200 gives scrollX 120, and posX 260 gives the clamp 320 -
		// 176 = 144.
		if (player.posX <= 80) {
			scrollX = 0;
		} else if (player.posX + 8 < mapPixelWidth - 88) {
			// posX - 88 + 8 equals posX - 80, which meets the left threshold, so the view does not
			// jump at posX 80.
			scrollX = player.posX - 88 + 8;
		} else {
			scrollX = mapPixelWidth - 176;
		}
		// Vertical uses the 160-pixel map area above the panel and keeps the player at screen y
		// 67.
		if (player.posY <= 67) {
			scrollY = 0;
		} else if (player.posY + 13 < mapPixelHeight - 80) {
			// posY - 80 + 13 is posY - 67, which meets the top threshold.
			scrollY = player.posY - 80 + 13;
		} else {
			// Bottom clamp: the last 160 pixel rows of the map fill the view.
			scrollY = mapPixelHeight - 160;
		}
	}

	//true if a record store with this name exists
	public final boolean recordStoreExists(String name) {
		// Opens without creating; a missing store raises RecordStoreException, and the method
		// returns false.
		try {
			RecordStore.openRecordStore(name, false);
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/**
	 * Reads record 1 of the named store in exactly the order saveGame writes it, so any change to
	 * one method must be made to the other.
	 */
	public final void loadGame(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Record 1 is the only record that saveGame writes.
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// Only the stage number is set here; no images or map are loaded.
			stage = stream.readInt();
			// The music depends on the stage alone, so it is started as soon as the stage is
			// read, before the player fields.
			playStageMusic();
			player.state = stream.readInt();
			player.posX = stream.readInt();
			player.posY = stream.readInt();
			player.hp = stream.readInt();
			player.maxHp = stream.readInt();
			player.chakra = stream.readInt();
			player.maxChakra = stream.readInt();
			player.level = stream.readInt();
			player.exp = stream.readInt();
			player.money = stream.readInt();
			player.attack = stream.readInt();
			player.defense = stream.readInt();
			player.baseAttack = stream.readInt();
			player.facing = stream.readInt();
			player.weaponId = stream.readInt();
			player.armorId = stream.readInt();
			Npc.flagBits = stream.readInt();
			int count = stream.readInt();
			// The lists are appended to, so learnedSkills, activeQuests and the three owned lists
			// must be empty before loading, as the pause menu's item 6 leaves them.
			for (int i = 0; i < count; i++) {
				BattleScreen.learnedSkills.addElement(new Integer(stream.readInt()));
			}
			int count1 = stream.readInt();
			for (int i = 0; i < count1; i++) {
				Quest.activeQuests.addElement(new Integer(stream.readInt()));
			}
			Quest.targetPlace = stream.readInt();
			Quest.questType = stream.readInt();
			// No length is stored for these arrays or for itemCounts, so a record only matches while
			// their sizes are the same as when it was written; a larger array runs past the end
			// and throws.
			for (int i = 0; i < Quest.questTexts[23].length; i++) {
				Quest.questTexts[23][i] = stream.readUTF();
			}
			for (int i = 0; i < Quest.questStates.length; i++) {
				Quest.questStates[i] = stream.readInt();
			}
			int count2 = stream.readInt();
			for (int i = 0; i < count2; i++) {
				BattleScreen.ownedWeapons.addElement(new Integer(stream.readInt()));
			}
			int count3 = stream.readInt();
			for (int i = 0; i < count3; i++) {
				BattleScreen.ownedArmor.addElement(new Integer(stream.readInt()));
			}
			int count4 = stream.readInt();
			for (int i = 0; i < count4; i++) {
				BattleScreen.ownedConsumables.addElement(new Integer(stream.readInt()));
			}
			for (int i = 0; i < BattleScreen.itemCounts.length; i++) {
				for (int j = 0; j < BattleScreen.itemCounts[i].length; j++) {
					BattleScreen.itemCounts[i][j] = stream.readInt();
				}
			}
			stream.close();
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			// A failure leaves whatever was read so far in place.
			e.printStackTrace();
		}
	}

	//plays the music track that belongs to the current scene
	public static final void playStageMusic() {
		// A loaded game picks its track only from here, so these groups have to agree with the
		// playMusic calls in checkSceneExits for the same stage. A stage with no case plays
		// nothing and keeps whatever track is current.
		switch (stage) {
			case 0:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 24:
			case 26:
			case 27:
				GameCanvas.playMusic(0);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				GameCanvas.playMusic(4);
				break;
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 25:
				GameCanvas.playMusic(1);
				break;
			default:
				break;
		}
	}

	/**
	 * Writes stage, player fields, Npc.flagBits, skills, quests, owned items and every itemCounts
	 * entry into one byte array and stores it as record 1 of the named store.
	 */
	public final void saveGame(String name) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			// The field order is the format; loadGame reads the same sequence.
			out.writeInt(stage);
			out.writeInt(player.state);
			out.writeInt(player.posX);
			out.writeInt(player.posY);
			out.writeInt(player.hp);
			out.writeInt(player.maxHp);
			out.writeInt(player.chakra);
			out.writeInt(player.maxChakra);
			out.writeInt(player.level);
			out.writeInt(player.exp);
			out.writeInt(player.money);
			out.writeInt(player.attack);
			out.writeInt(player.defense);
			out.writeInt(player.baseAttack);
			out.writeInt(player.facing);
			out.writeInt(player.weaponId);
			out.writeInt(player.armorId);
			out.writeInt(Npc.flagBits);
			out.writeInt(BattleScreen.learnedSkills.size());
			for (int i = 0; i < BattleScreen.learnedSkills.size(); i++) {
				// Each Integer element is unboxed to its int value.
				out.writeInt((Integer) BattleScreen.learnedSkills.elementAt(i));
			}
			out.writeInt(Quest.activeQuests.size());
			for (int i = 0; i < Quest.activeQuests.size(); i++) {
				out.writeInt((Integer) Quest.activeQuests.elementAt(i));
			}
			out.writeInt(Quest.targetPlace);
			out.writeInt(Quest.questType);
			// Only quest 23's lines are stored; they are the lines that processTriggers rewrites
			// at run time.
			for (int i = 0; i < Quest.questTexts[23].length; i++) {
				out.writeUTF(Quest.questTexts[23][i]);
			}
			for (int i = 0; i < Quest.questStates.length; i++) {
				out.writeInt(Quest.questStates[i]);
			}
			out.writeInt(BattleScreen.ownedWeapons.size());
			for (int i = 0; i < BattleScreen.ownedWeapons.size(); i++) {
				out.writeInt((Integer) BattleScreen.ownedWeapons.elementAt(i));
			}
			out.writeInt(BattleScreen.ownedArmor.size());
			for (int i = 0; i < BattleScreen.ownedArmor.size(); i++) {
				out.writeInt((Integer) BattleScreen.ownedArmor.elementAt(i));
			}
			out.writeInt(BattleScreen.ownedConsumables.size());
			for (int i = 0; i < BattleScreen.ownedConsumables.size(); i++) {
				out.writeInt((Integer) BattleScreen.ownedConsumables.elementAt(i));
			}
			for (int i = 0; i < BattleScreen.itemCounts.length; i++) {
				for (int j = 0; j < BattleScreen.itemCounts[i].length; j++) {
					out.writeInt(BattleScreen.itemCounts[i][j]);
				}
			}
			byte[] bs = stream.toByteArray();
			//overwrite the existing save or create a new one
			if (recordStoreExists(name)) {
				// An existing store has its record 1 overwritten in place.
				RecordStore store = RecordStore.openRecordStore(name, false);
				store.setRecord(1, bs, 0, bs.length);
				store.closeRecordStore();
			} else {
				// A new store gets its first record, which the record store numbers 1, so loadGame
				// can read it.
				RecordStore store = RecordStore.openRecordStore(name, true);
				store.addRecord(bs, 0, bs.length);
				store.closeRecordStore();
			}
			out.close();
			stream.close();
			System.gc();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Loads the current stage's map from /map/new.map and its dialogue from /map/new.txt. The map
     * must be parsed first, because its header line allocates scriptLines.
     */
    public final void loadLevel() {
        // The old grid is dropped first, so two maps are not held at once.
        tileMap = null;
        System.gc();
        // Lines are counted from 1, the numbering that parseMapLine uses.
        int line = 1;
        int col = 0;
        try {
            InputStream mapStream = getClass().getResourceAsStream("/map/new.map");
            // Holds one map line, which must be at most 512 bytes.
            byte[] buf = new byte[512];
            int offset = 0;
            // The record starts after the records of all earlier stages.
            for (int k = 0; k < stage; k++) {
                offset += mapRecordSizes[k];
            }
            mapStream.skip(offset);
            // Each line ends with "\r\n"; the '\n' is skipped after every '\r'
            for (int remaining = mapRecordSizes[stage]; remaining > 0; remaining--) {
                // Reads one byte at a time until the stage's record size is used up.
                int read = mapStream.read();
                if (read == 13) {
                    parseMapLine(buf, line++, col);
                    mapStream.skip(1);
                    col = 0;
                    // Counts the skipped '\n', so each '\r\n' pair uses two bytes of the budget; a
                    // record such as "12\r\n" is 4 bytes.
                    remaining--;
                } else {
                    buf[col++] = (byte) read;
                }
            }
            mapStream.close();
        } catch (Exception e) {}

        DataInputStream stream = null;
        // One dialogue line of up to 64 characters.
        char[] chars = new char[64];
        int labelIndex = 0;
        int charCount = 0;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/map/new.txt"));
            int skipBytes = 0;
            // Byte offset of this stage's text record; textRecordSizes counts bytes, two per
            // character.
            for (int idx = 0; idx < stage; idx++) { skipBytes += textRecordSizes[idx]; }
            stream.skip(skipBytes);
            // The first 2 bytes of the file are skipped for every stage, so the textRecordSizes offsets
            // count from the byte after them.
            stream.skip(2);
            // remainingChars counts bytes: 2 per character and 4 for each '\r' together with its
            // skipped '\n'.
            int remainingChars = textRecordSizes[stage];
            while (remainingChars > 0) {
                // readChar takes 2 bytes, big-endian. A line longer than 64 characters overflows
                // chars.
                char readChar = stream.readChar();
                if (readChar == '\r') {
                    // scriptLines gets one entry per '\r'. Its length comes from the map header,
                    // so the record must hold no more lines than that.
                    scriptLines[labelIndex++] = new String(chars, 0, charCount);
                    stream.skip(2);
                    charCount = 0;
                    remainingChars -= 2;
                } else {
                    chars[charCount++] = readChar;
                }
                remainingChars -= 2;
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
                stream = null;
                System.gc();
            } catch (IOException ioe) {}
        }
        // Signals load progress to the canvas. parseMapLine bumps it once as well, after the first
        // effect line.
        GameCanvas.frameCounter++;
        BeldatiaMID.gameCanvas.repaint();
    }

    // Parses one line of a map record; numbers are stored as ASCII decimal digits
    public final void parseMapLine(byte[] buf, int line, int len) {
        if (line == 1) {
            // (t << 3) + (t << 1) is 10t, so the two digits make a decimal number.
            int rowTens = buf[0] - 48;
            mapRows = (rowTens << 3) + (rowTens << 1) + buf[1] - 48;
            int colTens = buf[2] - 48;
            mapCols = (colTens << 3) + (colTens << 1) + buf[3] - 48;
            int labelHundreds = buf[4] - 48;
            int labelTens = buf[5] - 48;
            // (h<<6)+(h<<5)+(h<<2) is 100h, which weights the hundreds digit.
            scriptLines = new String[(labelHundreds << 6) + (labelHundreds << 5) + (labelHundreds << 2) + (labelTens << 3) + (labelTens << 1) + buf[6] - 48];
            // Cells are 16 pixels, so a 20-column map is 320 pixels wide. mapPixelHeight is the pixel
            // height in the same way.
            mapPixelWidth = mapCols << 4;
            mapPixelHeight = mapRows << 4;
            // The grid starts zeroed, so cells with no character in a layer line stay empty.
            tileMap = new int[mapRows][mapCols];
        } else if (line >= 3 && line < 3 + mapRows) {
            int row = line - 3;
            for (int x = 0; x < len; x++) {
                // Same character coding as decodeRow: '0' stores 1, which is read back as tile 0.
                if (buf[x] > 47) {
                    tileMap[row][x] |= buf[x] - 47 << 24;
                }
            }
        } else if (line >= 4 + mapRows && line < 4 + (mapRows << 1)) {
            // Layer 1 goes to bits 16 to 23.
            int row = line - 4 - mapRows;
            for (int x = 0; x < len; x++) {
                if (buf[x] > 47) {
                    tileMap[row][x] |= buf[x] - 47 << 16;
                }
            }
        } else if (line >= 5 + (mapRows << 1) && line < 5 + (mapRows << 1) + mapRows) {
            // Layer 2 goes to bits 8 to 15.
            int row = line - 5 - (mapRows << 1);
            for (int x = 0; x < len; x++) {
                if (buf[x] > 47) {
                    tileMap[row][x] |= buf[x] - 47 << 8;
                }
            }
        } else if (line >= 6 + (mapRows << 1) + mapRows && line < 6 + (mapRows << 2)) {
            int row = line - 6 - (mapRows << 1) - mapRows;
            for (int x = 0; x < len; x++) {
                // Flag rows: any character above '0' sets bit 7, and '0' itself leaves it clear,
                // unlike in the tile layers.
                if (buf[x] > 48) {
                    tileMap[row][x] |= 128;
                }
            }
        } else if (line == 7 + (mapRows << 2)) {
            // Sprite line: a two-digit count, then one 10-character entry per sprite from offset
            // 3: x (3 digits), y (3), kind (2), variant (1) and a separator. "120064341" gives x
            // 120, y 64, kind 34 and variant 1.
            int countTens = buf[0] - 48;
            int count = (countTens << 3) + (countTens << 1) + buf[1] - 48;
            for (int k = 0; k < count; k++) {
                int xHi = buf[3 + (k << 3) + (k << 1)] - 48;
                int xLo = buf[4 + (k << 3) + (k << 1)] - 48;
                // 100 times the hundreds digit, plus 10 times the tens digit, plus the units
                // digit.
                int x = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[5 + (k << 3) + (k << 1)] - 48;
                int yHi = buf[6 + (k << 3) + (k << 1)] - 48;
                int yLo = buf[7 + (k << 3) + (k << 1)] - 48;
                int y = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[8 + (k << 3) + (k << 1)] - 48;
                int idHi = buf[9 + (k << 3) + (k << 1)] - 48;
                int id = (idHi << 3) + (idHi << 1) + buf[10 + (k << 3) + (k << 1)] - 48;
                int variant = buf[11 + (k << 3) + (k << 1)] - 48;
                mapSprites.addElement(new Npc(id, variant, x, y));
            }
            GameCanvas.frameCounter++;
            BeldatiaMID.gameCanvas.repaint();
        } else if (line == 9 + (mapRows << 2)) {
            // Quest sprites: same entry format, each added only while its quest is in the required
            // state.
            int countTens = buf[0] - 48;
            int count = (countTens << 3) + (countTens << 1) + buf[1] - 48;
            for (int k = 0; k < count; k++) {
                int xHi = buf[3 + (k << 3) + (k << 1)] - 48;
                int xLo = buf[4 + (k << 3) + (k << 1)] - 48;
                int x = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[5 + (k << 3) + (k << 1)] - 48;
                int yHi = buf[6 + (k << 3) + (k << 1)] - 48;
                int yLo = buf[7 + (k << 3) + (k << 1)] - 48;
                int y = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[8 + (k << 3) + (k << 1)] - 48;
                int idHi = buf[9 + (k << 3) + (k << 1)] - 48;
                int id = (idHi << 3) + (idHi << 1) + buf[10 + (k << 3) + (k << 1)] - 48;
                int variant = buf[11 + (k << 3) + (k << 1)] - 48;
                // insertElementAt positions count the sprites from the earlier sprite line, so
                // that line must hold at least that many. The position sets the drawing order in
                // paintSprites and the order in which processTriggers tests sprites.
                switch (stage) {
                    case 1:
                        if (Quest.questStates[4] == 1) {
                            mapSprites.addElement(new Npc(id, variant, x, y));
                        }
                        break;
                    case 4:
                        if (Quest.questStates[5] == 3) {
                            mapSprites.insertElementAt(new Npc(id, variant, x, y), 7);
                        }
                        break;
                    case 15:
                        switch (id) {
                            case 19:
                                if (Quest.questStates[21] < 3) {
                                    mapSprites.insertElementAt(new Npc(id, variant, x, y), 1);
                                }
                                break;
                            case 29:
                                if (Quest.questStates[2] < 2) {
                                    mapSprites.addElement(new Npc(id, variant, x, y));
                                }
                                break;
                        }
                        break;
                    case 17:
                        if (Quest.questStates[9] == 1) {
                            mapSprites.insertElementAt(new Npc(id, variant, x, y), 1);
                        }
                        break;
                    case 18:
                        if (Quest.questStates[19] == 1) {
                            mapSprites.addElement(new Npc(id, variant, x, y));
                        }
                        break;
                    case 19:
                        switch (id) {
                            case 9:
                                if (Quest.questStates[8] == 1) {
                                    mapSprites.insertElementAt(new Npc(id, variant, x, y), 3);
                                }
                                break;
                            case 21:
                                if (Quest.questStates[17] == 1) {
                                    if (Quest.questStates[8] == 1) {
                                        // Goes after the kind-9 sprite at position 3 when that one
                                        // was inserted, and takes position 3 itself otherwise.
                                        mapSprites.insertElementAt(new Npc(id, variant, x, y), 4);
                                    } else {
                                        mapSprites.insertElementAt(new Npc(id, variant, x, y), 3);
                                    }
                                }
                                break;
                        }
                        break;
                    case 20:
                        if (Quest.questStates[13] == 1) {
                            mapSprites.insertElementAt(new Npc(id, variant, x, y), 1);
                        }
                        break;
                    case 21:
                        switch (id) {
                            case 7:
                                if (Quest.questStates[5] == 1) {
                                    mapSprites.insertElementAt(new Npc(id, variant, x, y), 1);
                                }
                                break;
                            case 20:
                                if (Quest.questStates[16] < 2) {
                                    if (Quest.questStates[5] == 1) {
                                        mapSprites.insertElementAt(new Npc(id, variant, x, y), 4);
                                    } else {
                                        mapSprites.insertElementAt(new Npc(id, variant, x, y), 3);
                                    }
                                }
                                break;
                        }
                        break;
                    case 22:
                        if (Quest.questStates[7] == 1) {
                            mapSprites.insertElementAt(new Npc(id, variant, x, y), 2);
                        }
                        break;
                    case 23:
                        if (Quest.questStates[11] == 1) {
                            mapSprites.insertElementAt(new Npc(id, variant, x, y), 1);
                        }
                        break;
                }
            }
        } else if (line == 11 + (mapRows << 2)) {
            // The quest target is placed only on the quest's target stage. It goes at one randomly
            // chosen candidate, and a task type not listed here leaves questTarget as it was.
            if (Quest.targetPlace == stage) {
                // Candidate spots: a one-digit count, then 7-character entries from offset 2, each
                // an x and a y of 3 digits plus a separator; (pick << 3) - pick is 7 times pick.
                int count = buf[0] - 48;
                if (count > 0) {
                    // With 3 candidates, a roll of 10 picks spot 1.
                    int pick = Math.abs(random.nextInt()) % count;
                    int xHi = buf[2 + (pick << 3) - pick] - 48;
                    int xLo = buf[3 + (pick << 3) - pick] - 48;
                    int x = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[4 + (pick << 3) - pick] - 48;
                    int yHi = buf[5 + (pick << 3) - pick] - 48;
                    int yLo = buf[6 + (pick << 3) - pick] - 48;
                    int y = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[7 + (pick << 3) - pick] - 48;
                    switch (Quest.questType) {
                        case 0:
                            // Kind 30, 27 or 28 depending on questType; drawMap and
                            // processTriggers handle these three kinds.
                            questTarget = new Npc(30, 0, x, y);
                            break;
                        case 2:
                            questTarget = new Npc(27, 0, x, y);
                            break;
                        case 3:
                            if (Quest.questStates[23] == 1) {
                                questTarget = new Npc(28, 0, x, y);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (line == 13 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            // Object lines: a two-digit count, then 9-character entries from offset 3: x (3), y
            // (3), tile (2) and a separator; (k << 3) + k is 9k.
            layer1Objects = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48][3];
            for (int k = 0; k < layer1Objects.length; k++) {
                int xHi = buf[3 + (k << 3) + k] - 48;
                int xLo = buf[4 + (k << 3) + k] - 48;
                layer1Objects[k][0] = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[5 + (k << 3) + k] - 48;
                int yHi = buf[6 + (k << 3) + k] - 48;
                int yLo = buf[7 + (k << 3) + k] - 48;
                layer1Objects[k][1] = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[8 + (k << 3) + k] - 48;
                int tileTens = buf[9 + (k << 3) + k] - 48;
                // The tile number indexes tileImages[1] directly, with no minus-one offset.
                layer1Objects[k][2] = (tileTens << 3) + (tileTens << 1) + buf[10 + (k << 3) + k] - 48;
            }
        } else if (line == 15 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            layer2Objects = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48][3];
            for (int k = 0; k < layer2Objects.length; k++) {
                int xHi = buf[3 + (k << 3) + k] - 48;
                int xLo = buf[4 + (k << 3) + k] - 48;
                layer2Objects[k][0] = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[5 + (k << 3) + k] - 48;
                int yHi = buf[6 + (k << 3) + k] - 48;
                int yLo = buf[7 + (k << 3) + k] - 48;
                layer2Objects[k][1] = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[8 + (k << 3) + k] - 48;
                int tileTens = buf[9 + (k << 3) + k] - 48;
                layer2Objects[k][2] = (tileTens << 3) + (tileTens << 1) + buf[10 + (k << 3) + k] - 48;
            }
        } else if (line == 17 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            // Animated-tile lists: a two-digit count, then 3-character entries from offset 3, each
            // a two-digit tile number and a separator.
            animatedLayer0 = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48];
            for (int k = 0; k < animatedLayer0.length; k++) {
                int hi = buf[3 + (k << 1) + k] - 48;
                animatedLayer0[k] = (hi << 3) + (hi << 1) + buf[4 + (k << 1) + k] - 48;
            }
        } else if (line == 19 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            animatedLayer1 = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48];
            for (int k = 0; k < animatedLayer1.length; k++) {
                int hi = buf[3 + (k << 1) + k] - 48;
                animatedLayer1[k] = (hi << 3) + (hi << 1) + buf[4 + (k << 1) + k] - 48;
            }
        } else if (line == 21 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            animatedLayer2 = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48];
            for (int k = 0; k < animatedLayer2.length; k++) {
                int hi = buf[3 + (k << 1) + k] - 48;
                animatedLayer2[k] = (hi << 3) + (hi << 1) + buf[4 + (k << 1) + k] - 48;
            }
        }
    }

    /**
     * Draws in world coordinates between the two translate calls. The order is layer 0, then layer
     * 1, layer-1 objects, quest target, sprites, layer 2 and layer-2 objects, so layer 2 covers the sprites. The
     * panel and menus are drawn in screen coordinates afterwards.
     */
    public final void drawMap(Graphics graphics) {
        // Everything up to the matching translate is drawn in map pixels.
        graphics.translate(-scrollX, -scrollY);
        // First and last visible cells. The view is 176 wide and 160 high, which is the 208-pixel
        // screen less the 48-pixel panel.
        int startCol = scrollX >> 4;
        int startRow = scrollY >> 4;
        int rightCol = scrollX + 176 >> 4;
        int bottomRow = scrollY + 208 - 48 >> 4;
        // Clamps when the view ends exactly at the map edge. With 20 columns and scrollX 144,
        // (144+176)>>4 = 20 is clamped to 19, so tileMap stays in range.
        int endCol = rightCol == mapCols ? rightCol - 1 : rightCol;
        int endRow = bottomRow == mapRows ? bottomRow - 1 : bottomRow;
        int drawCount = 0;
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                // The layer-0 field minus one gives the tile. A 0 in the field becomes -1 and is
                // skipped.
                int tile = (tileMap[row][col] >> 24 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[0][tile][tileFrames0[tile]], col << 4, row << 4, 20);
                }
            }
        }
        // Layers 1 and 2 start two cells above and left of the view, so images that begin there
        // and reach into the view are still drawn.
        int fromCol = startCol - 2 > 0 ? startCol - 2 : 0;
        int fromRow = startRow - 2 > 0 ? startRow - 2 : 0;
        for (int row = fromRow; row <= endRow; row++) {
            for (int col = fromCol; col <= endCol; col++) {
                int tile = (tileMap[row][col] >> 16 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[1][tile][tileFrames1[tile]], col << 4, row << 4, 20);
                }
            }
        }
        // Every layer-1 object is drawn, with no visibility test.
        for (int k = 0; k < layer1Objects.length; k++) {
            graphics.drawImage(tileImages[1][layer1Objects[k][2]][tileFrames1[layer1Objects[k][2]]], layer1Objects[k][0], layer1Objects[k][1], 20);
        }
        // The quest target is drawn after layer 1, under the sprites and layer 2.
        if (questTarget != null) {
            switch (questTarget.kind) {
                case 27:
                    // Anchor 36 is BOTTOM|LEFT, so the quest target stands on its y coordinate.
                    graphics.drawImage(Npc.npcImages[24], questTarget.x, questTarget.y, 36);
                    break;
                case 28:
                    graphics.drawImage(Npc.npcImages[25], questTarget.x, questTarget.y, 36);
                    break;
                case 30:
                    graphics.drawImage(Npc.npcImages[23], questTarget.x, questTarget.y, 36);
                    break;
            }
        }
        // Sprites and the player come between layers 1 and 2.
        paintSprites(graphics);
        for (int row = fromRow; row <= endRow; row++) {
            for (int col = fromCol; col <= endCol; col++) {
                int tile = (tileMap[row][col] >> 8 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[2][tile][tileFrames2[tile]], col << 4, row << 4, 20);
                }
            }
        }
        for (int k = 0; k < layer2Objects.length; k++) {
            // A layer-2 object is skipped unless the box from x to x + 80 and from y to y + 128
            // meets the view.
            if (layer2Objects[k][0] + 80 >= scrollX && layer2Objects[k][0] <= scrollX + 176 && layer2Objects[k][1] <= scrollY + 208 && layer2Objects[k][1] + 128 >= scrollY) {
                graphics.drawImage(tileImages[2][layer2Objects[k][2]][tileFrames2[layer2Objects[k][2]]], layer2Objects[k][0], layer2Objects[k][1], 20);
            }
        }
        // Advance the animated tiles of layer 1 every other frame
        if (animTick++ == 1) {
            for (int k = 0; k < animatedLayer1.length; k++) {
                int next;
                // Each listed tile steps to its next frame and wraps to 0 after the last.
                if (tileFrames1[animatedLayer1[k]] < tileImages[1][animatedLayer1[k]].length - 1) {
                    next = tileFrames1[animatedLayer1[k]] + 1;
                } else {
                    next = 0;
                }
                tileFrames1[animatedLayer1[k]] = next;
            }
            animTick = 0;
        }
        // Undoes the translate so that the panel and the menus draw in screen coordinates.
        graphics.translate(scrollX, scrollY);
        paintPanel(graphics);
        // uiMode selects the overlay: 1 the dialog and cutscene, 2 the pause menu, 3 the status
        // pages, 4 the inventory, 6 the buy screen and 7 the sell screen. 0 and any other mode
        // draw no overlay.
        switch (player.uiMode) {
            case 1:
                if (dialogShown) drawDialog(graphics);
                if (cutsceneActive) paintCutscene(graphics);
                break;
            case 2:
                drawPauseMenu(graphics);
                break;
            case 3:
                paintStatusPages(graphics);
                break;
            case 4:
                paintInventory(graphics);
                // The inventory's action popup uses actionLabels, one row per tab.
                if (popupOpen) drawTextList(graphics, actionLabels);
                break;
            case 6:
                paintBuyMenu(graphics);
                break;
            case 7:
                paintSellMenu(graphics);
                break;
        }
    }

    /**
     * Draws an 11x16 = 176 by 8x16 = 128 pixel preview from battleBackdrop, 20 pixels down, first
     * frames only. battleBackdrop needs at least 8 rows of 11 columns.
     */
    public final void drawBattleBackdrop(Graphics graphics) {
        // Reads the current stage's tileImages, so the backdrop tiles come from the bank loaded
        // for that stage.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 11; col++) {
                int tile = (battleBackdrop[row][col] >> 24 & 255) - 1;
                if (tile >= 0) {
                    // Frame 0 of each tile, whatever tileFrames holds.
                    graphics.drawImage(tileImages[0][tile][0], col << 4, 20 + (row << 4), 20);
                }
            }
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 11; col++) {
                int tile = (battleBackdrop[row][col] >> 16 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[1][tile][0], col << 4, 20 + (row << 4), 20);
                }
            }
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 11; col++) {
                int tile = (battleBackdrop[row][col] >> 8 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[2][tile][0], col << 4, 20 + (row << 4), 20);
                }
            }
        }
    }
}
