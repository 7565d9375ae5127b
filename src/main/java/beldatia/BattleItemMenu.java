package beldatia;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Owns the shared scene image banks, the UI images from /image/icon.png and the per-map state.
 * Nearly all of it is static, so a second instance shares the same data and overwrites player and
 * the UI images.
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
  static final int DEFAULT_MODE = 1;
  static final int CHAR_TYPE = 2;
  static final int SCENE_3 = 3;
  static final int BYTE_TYPE = 4;
  static final int SCENE_5 = 5, SCENE_6 = 6, SCENE_7 = 7, SCENE_8 = 8, SCENE_9 = 9;
  static final int SCENE_10 = 10, SCENE_11 = 11, SCENE_12 = 12;
  static final int MODE_LOAD = 13;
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
  /**
   * Starts true, so the first reloadScene loads all three image sets. reloadScene only reads this
   * flag and never clears it.
   */
  static boolean needReload = true;
  /**
   * loadSceneImages allocates these with one zeroed slot per frame of image sets 0, 1 and 2. They
   * are set to null before every reload.
   */
  static int[] frameCounts0, frameCounts1, frameCounts2;

  static int[] cycleFrames, animatedLayer1, animatedLayer2;
  static int[][] itemTable;
  static int stage = 0;

  static int[][] slotTable;
  static int[][] movingSprites;
  static int mapPixelWidth;
  static int mapRows, mapCols;
  static int baseOffset;
  static int scrollX, scrollY;
  static final int CENTER_X = 88;
  static final int CENTER_Y = 104;

  // Player and enemy
  static GameData player;
  static Enemy enemy;
  static Vector effects = new Vector();

  static Effect hazard;
  static String[] labels;
  static String currentLabel;
  static int offsetX;

  static int nextScene;
  static boolean flagActive;
  static int animTick;
  // UI images
  static Image flashImage, handleImage, arrowImage, frameImage2, cursorImage, cursorImage2, barImage, frameImage;
  static Image buttonImage;

  // Byte sizes of the images packed in /image/icon.png
  static final int[] readSizes = {
    622, 717, 621, 321, 200, 181, 168, 679, 571
  };

  static Random random = new Random();
  static StringBuffer logBuffer = new StringBuffer();

  int tab;
  int scrollTop;
  int cursor;
  int action;
  boolean dialogOpen;

  static final int[] costTable = {
    144, 1072, 1234, 794, 1144, 210, 82, 50, 626, 130, 128, 230, 1262, 88, 1694, 124,
    32, 566, 34, 380, 982, 336, 278, 756, 230, 130, 100, 94
  };

  // One entry per scene
  static final int[] mapRecordSizes = {
    1405, 8000, 5083, 3482, 2224, 1823, 1614, 1605, 927, 917, 927, 927, 813, 1147, 918,
    2731, 2721, 2721, 2811, 2821, 2796, 2821, 2811, 2794, 938, 2542, 1460, 1450
  };

  int idleCount;
  static int[][] cachedData;

  int choice2;
  int cursorRow;

  String[] acceptLabels = {"接受", "拒绝"};
  String[] menuLabels = {"买东西", "卖东西", "返回"};

  boolean busy;

  boolean actionDone;

  int animState;
  int animCursor;
  int choice;

  int hpValue;
  int mpValue;

  static final String[] equipNames = {"武器", "防具", "道具"};

  static final String[][] actionLabels = {
    {"装备", "丢弃"},
    {"穿戴", "丢弃"},
    {"吃掉", "丢弃"}
  };

  // Menu tab names
  static final String[] menuTabs = {"状态", "忍术", "任务"};

  static final int[][] itemIndexes = {
    {0, 4, 8, 12, 16},
    {0, 5, 8, 12, 16}
  };

  static final String[][] buyActions = {
    {"购买", "放弃"}
  };

  static final String[][] buyActionsB = {
    {"购买", "放弃"},
    {"购买", "放弃"}
  };

  static final String[][] sellActions = {
    {"卖掉", "放弃"}
  };

  static final String[][] sellActionsB = {
    {"卖掉", "放弃"},
    {"卖掉", "放弃"}
  };

  String[] battleLabels = {"攻击", "忍术", "物品", "逃跑"};

  boolean busyFlag;

  public BattleItemMenu()
  {
    player = new GameData();
    try
    {
      // The nine images sit back to back in one resource, so each read must take exactly the next
      // image's byte count. Reordering readSizes or these reads pairs images with the wrong bytes.
      InputStream in = Class.forName("java.lang.String").getResourceAsStream("/image/icon.png");
      // Must be at least the largest entry of readSizes, which is 717.
      byte[] buf = new byte[1024];
      int r;

      r = readSizes[0];
      in.read(buf, 0, r);
      flashImage = Image.createImage(buf, 0, r);
      r = readSizes[1];
      in.read(buf, 0, r);
      handleImage = Image.createImage(buf, 0, r);
      r = readSizes[2];
      in.read(buf, 0, r);
      arrowImage = Image.createImage(buf, 0, r);
      r = readSizes[3];
      in.read(buf, 0, r);
      frameImage2 = Image.createImage(buf, 0, r);
      r = readSizes[4];
      in.read(buf, 0, r);
      cursorImage = Image.createImage(buf, 0, r);
      r = readSizes[5];
      in.read(buf, 0, r);
      cursorImage2 = Image.createImage(buf, 0, r);
      r = readSizes[6];
      in.read(buf, 0, r);
      barImage = Image.createImage(buf, 0, r);
      r = readSizes[7];
      in.read(buf, 0, r);
      frameImage = Image.createImage(buf, 0, r);
      r = readSizes[8];
      in.read(buf, 0, r);
      buttonImage = Image.createImage(buf, 0, r);
      // Any exception, including a missing resource, is swallowed. Images from the failing one
      // onward then stay null or keep the values an earlier instance set.
      in.close();
      buf = null;
      in = null;
      // Drops the buffer and stream before the larger scene images are loaded.
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  // Reloads the scene images if needed, releases per-map data and starts the stage's quest events
  public final void reloadScene()
  {
    // Old images are released and collected before the new sets are read, so two banks are never
    // held at once.
    if(needReload)
    {
      for(int i = 0; i < (tileImages).length; i++)
      {
        tileImages[i] = null;
      }

      frameCounts0 = null;
      frameCounts1 = null;
      frameCounts2 = null;
      System.gc();
      // Each step bumps the loading counter and repaints so the loading screen can advance. With a
      // reload this happens five times, without one only once, and the counter returns to 0 at the
      // end.
      GameScreen.progress++;
      ((Canvas) BeldatiaMID.gameCanvas).repaint();
      // Each call opens its own file, so the sets do not depend on each other's stream position.
      // The order here only paces the progress counter.
      loadSceneImages(0);
      GameScreen.progress++;
      ((Canvas) BeldatiaMID.gameCanvas).repaint();
      loadSceneImages(1);
      GameScreen.progress++;
      ((Canvas) BeldatiaMID.gameCanvas).repaint();
      loadSceneImages(2);
      GameScreen.progress++;
      ((Canvas) BeldatiaMID.gameCanvas).repaint();
    }

    // Per-map data is cleared on every call, even when the images are kept.
    hazard = null;
    cycleFrames = null;
    animatedLayer1 = null;
    animatedLayer2 = null;
    labels = null;
    effects.removeAllElements();
    System.gc();
    GameScreen.progress++;
    ((Canvas) BeldatiaMID.gameCanvas).repaint();
    // loadLevel runs only after the per-map fields are nulled and the effects emptied.
    loadLevel();
    GameScreen.phase = 7;
    // Scripted events start only for stages 0, 1 and 8, and only when the quest state matches.
    // Entering these stages with any other state starts nothing.
    switch(stage)
    {
      case 0:
        // Runs only while quest 0 is in state 0. The script is loaded before startQuest(0) is
        // called.
        if(Quests.questStates[0] == 0)
        {
           loadScript(1, 0, 0);
           busy = true;
          animState = 0;

            choice = 0;
          Quests.startQuest(0);
        }

        break;

      case 1:
        // On entering stage 1, quest 4 in state 1 is replaced by quest 5.
        if(Quests.questStates[4] == 1)
        {
           loadScript(6, 0, 8);
           animCursor = 1;
          animState = 5;


           Quests.removeQuest(4);
          Quests.startQuest(5);
        }

        break;

      case 8:
        // On entering stage 8, quest 0 in state 1 is replaced by quest 1, player.mode is set to 1
        // and actionDone is cleared.
        if(Quests.questStates[0] == 1)
        {
           busy = true;
          animState = 1;
            choice = 0;

          player.mode = 1;
          actionDone = false;
           Quests.removeQuest(0);
          Quests.startQuest(1);
        }

        break;
    }

    GameScreen.progress = 0;
  }

  // Loads image set idx (0..2) of the bank that belongs to the current stage
  private final void loadSceneImages(int idx)
  {
    // The stage picks both the file and the bank in imageSizes. Stages 1–4 use bank 0 with
    // s0/d0/e0. Stages 0, 5–14, 24, 26 and 27 use bank 1 with s1/d1/e1. Stages 15–19, 21, 22 and
    // 25 use bank 2, and stages 20 and 23 use bank 3. Both switches must list the same stages, or
    // the opened file and the byte sizes read from it will not match.
    try
    {
      InputStream in = null;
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

      // Must hold the largest single image in imageSizes, which is 2587 bytes in bank 0, set 2. A
      // bigger image in any bank needs a bigger buffer.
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

              frameCounts0 = new int[imageSizes[1][0].length];
              tileImages[0] = new Image[imageSizes[1][0].length][];

              // Frames and their layers are read in array order from one stream, so the size table
              // must follow the file order exactly. A frame with several layers takes consecutive
              // reads; for example, 350, 357 and 365 in bank 3, set 1 take three.
              for(int f = 0; f < (tileImages[0]).length; f++)
              {
                tileImages[0][f] = new Image[imageSizes[1][0][f].length];

                for(int l = 0; l < (tileImages[0][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[1][0][f][l]);
                  tileImages[0][f][l] = Image.createImage(buf, 0, imageSizes[1][0][f][l]);
                }
              }

              break;

            case 1:

              frameCounts1 = new int[imageSizes[1][1].length];
              tileImages[1] = new Image[imageSizes[1][1].length][];

              for(int f = 0; f < (tileImages[1]).length; f++)
              {
                tileImages[1][f] = new Image[imageSizes[1][1][f].length];

                for(int l = 0; l < (tileImages[1][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[1][1][f][l]);
                  tileImages[1][f][l] = Image.createImage(buf, 0, imageSizes[1][1][f][l]);
                }
              }

              break;

            case 2:

              frameCounts2 = new int[imageSizes[1][2].length];
              tileImages[2] = new Image[imageSizes[1][2].length][];

              for(int f = 0; f < (tileImages[2]).length; f++)
              {
                tileImages[2][f] = new Image[imageSizes[1][2][f].length];

                for(int l = 0; l < (tileImages[2][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[1][2][f][l]);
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

              frameCounts0 = new int[imageSizes[0][0].length];
              tileImages[0] = new Image[imageSizes[0][0].length][];

              for(int f = 0; f < (tileImages[0]).length; f++)
              {
                tileImages[0][f] = new Image[imageSizes[0][0][f].length];

                for(int l = 0; l < (tileImages[0][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[0][0][f][l]);
                  tileImages[0][f][l] = Image.createImage(buf, 0, imageSizes[0][0][f][l]);
                }
              }

              break;

            case 1:

              frameCounts1 = new int[imageSizes[0][1].length];
              tileImages[1] = new Image[imageSizes[0][1].length][];

              for(int f = 0; f < (tileImages[1]).length; f++)
              {
                tileImages[1][f] = new Image[imageSizes[0][1][f].length];

                for(int l = 0; l < (tileImages[1][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[0][1][f][l]);
                  tileImages[1][f][l] = Image.createImage(buf, 0, imageSizes[0][1][f][l]);
                }
              }

              break;

            case 2:

              frameCounts2 = new int[imageSizes[0][2].length];
              tileImages[2] = new Image[imageSizes[0][2].length][];

              for(int f = 0; f < (tileImages[2]).length; f++)
              {
                tileImages[2][f] = new Image[imageSizes[0][2][f].length];

                for(int l = 0; l < (tileImages[2][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[0][2][f][l]);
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

              frameCounts0 = new int[imageSizes[2][0].length];
              tileImages[0] = new Image[imageSizes[2][0].length][];

              for(int f = 0; f < (tileImages[0]).length; f++)
              {
                tileImages[0][f] = new Image[imageSizes[2][0][f].length];

                for(int l = 0; l < (tileImages[0][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[2][0][f][l]);
                  tileImages[0][f][l] = Image.createImage(buf, 0, imageSizes[2][0][f][l]);
                }
              }

              break;

            case 1:

              frameCounts1 = new int[imageSizes[2][1].length];
              tileImages[1] = new Image[imageSizes[2][1].length][];

              for(int f = 0; f < (tileImages[1]).length; f++)
              {
                tileImages[1][f] = new Image[imageSizes[2][1][f].length];

                for(int l = 0; l < (tileImages[1][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[2][1][f][l]);
                  tileImages[1][f][l] = Image.createImage(buf, 0, imageSizes[2][1][f][l]);
                }
              }

              break;

            case 2:

              frameCounts2 = new int[imageSizes[2][2].length];
              tileImages[2] = new Image[imageSizes[2][2].length][];

              for(int f = 0; f < (tileImages[2]).length; f++)
              {
                tileImages[2][f] = new Image[imageSizes[2][2][f].length];

                for(int l = 0; l < (tileImages[2][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[2][2][f][l]);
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

              frameCounts0 = new int[imageSizes[3][0].length];
              tileImages[0] = new Image[imageSizes[3][0].length][];

              for(int f = 0; f < (tileImages[0]).length; f++)
              {
                tileImages[0][f] = new Image[imageSizes[3][0][f].length];

                for(int l = 0; l < (tileImages[0][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[3][0][f][l]);
                  tileImages[0][f][l] = Image.createImage(buf, 0, imageSizes[3][0][f][l]);
                }
              }

              break;

            case 1:

              frameCounts1 = new int[imageSizes[3][1].length];
              tileImages[1] = new Image[imageSizes[3][1].length][];

              for(int f = 0; f < (tileImages[1]).length; f++)
              {
                tileImages[1][f] = new Image[imageSizes[3][1][f].length];

                for(int l = 0; l < (tileImages[1][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[3][1][f][l]);
                  tileImages[1][f][l] = Image.createImage(buf, 0, imageSizes[3][1][f][l]);
                }
              }

              break;

            case 2:

              frameCounts2 = new int[imageSizes[3][2].length];
              tileImages[2] = new Image[imageSizes[3][2].length][];

              for(int f = 0; f < (tileImages[2]).length; f++)
              {
                tileImages[2][f] = new Image[imageSizes[3][2][f].length];

                for(int l = 0; l < (tileImages[2][f]).length; l++)
                {
                  in.read(buf, 0, imageSizes[3][2][f][l]);
                  tileImages[2][f][l] = Image.createImage(buf, 0, imageSizes[3][2][f][l]);
                }
              }

              break;
          }

          break;
      }

      // If no case covers the stage or idx, in stays null and this call throws. The catch swallows
      // the NullPointerException, and tileImages[idx] stays null as reloadScene left it.
      in.close();
      buf = null;
      in = null;
      System.gc();
    }
    catch (Exception e)
    {
    }
  }
}
