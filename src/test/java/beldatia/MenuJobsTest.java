/*
 * Exercises the front-end screens, the pause menu and its pages, and save and continue, all
 * through the Game harness. After each key the tests read GameCanvas.screen (1 splash, 2 title, 3
 * main menu, 4 help, 5 about, 6 loading, 7 play, 10 exit) and player.uiMode (0 walking, 2 pause
 * menu, 3 pages). Labels are checked against the strings one painted frame draws, where the last
 * string drawn is the selected entry. Saving is checked both by reading the record store directly
 * and by comparing a text dump of every saved field before and after a save, reset and continue.
 */
package beldatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs of the main menu, the pause menu and its pages, save and continue. */
public class MenuJobsTest {

    @Test
    public void splashAndTitleShowTwentyFramesEachAndIgnoreKeys() throws Exception {
        Game game = Game.start();
        // Forcing screen 1 with counter 0 restarts the splash. Each press runs one frame, so the 3
        // presses plus 16 frames make 19 frames still on screen 1, and the 20th frame switches to
        // 2.
        game.set("GameCanvas.screen", 1);
        game.set("GameCanvas.frameCounter", 0);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.RSK);
        // Pixels are compared against the resource image, so any key drawing over the splash would
        // fail here.
        assertArrayEquals(pixels(resource("mobile.png")), pixels(game.screenImage));
        game.frames(16);
        assertEquals(1, game.screen());
        game.frame();
        assertEquals(2, game.screen());
        // On the title, the '5' press plus 18 frames make 19 frames, and the 20th frame reaches
        // the main menu.
        game.press('5');
        assertArrayEquals(pixels(resource("sp.png")), pixels(game.screenImage));
        game.frames(18);
        assertEquals(2, game.screen());
        game.frame();
        assertEquals(3, game.screen());
        assertEquals(0, game.i("GameCanvas.selectedIndex"));
        assertEquals("开始游戏", last(drawn(game, 1)));
    }

    @Test
    public void mainMenuShowsSixLabelsWrappingBothWays() throws Exception {
        Game game = Game.start();
        List<String> labels = new ArrayList<>();
        // Seven DOWN presses walk all six labels, and the seventh label wraps back to the first.
        for (int i = 0; i < 7; i++) {
            labels.add(last(drawn(game, 1)));
            game.press(Game.DOWN);
        }
        assertEquals(Arrays.asList("开始游戏", "继续游戏", "音效  开", "游戏帮助", "游戏关于", "退出游戏", "开始游戏"),
                     labels);
        game.press(Game.UP);
        assertEquals("开始游戏", last(drawn(game, 1)));
        // UP from the first entry wraps to the last one.
        game.press(Game.UP);
        assertEquals("退出游戏", last(drawn(game, 1)));
        // RSK does nothing on the main menu: the screen stays 3 and the index stays 5.
        game.press(Game.RSK);
        assertEquals(3, game.screen());
        assertEquals(5, game.i("GameCanvas.selectedIndex"));
    }

    @Test
    public void continueNeedsASaveThenLoadsTheSavedScene() throws Exception {
        Game game = Game.start();
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // The strings of eight painted frames are searched for the message, and the screen stays
        // on the main menu.
        assertTrue(drawn(game, 8).contains("暂无游戏记录！"));
        assertEquals(3, game.screen());
        messageDone(game);
        assertEquals("继续游戏", last(drawn(game, 1)));

        game.set("BattleItemMenu.stage", 12);
        game.set("BattleItemMenu.player.posX", 40);
        game.set("BattleItemMenu.player.posY", 120);
        // The save is written directly under the record store name "game", the same name the save
        // test opens.
        game.call(game.world, "saveGame", "game");
        game.set("BattleItemMenu.stage", 0);
        // keyPressed alone, with no frame, already switches to loading screen 6. The paint then
        // shows the scene name, and two frames finish the load.
        game.call(game.canvas, "keyPressed", Game.FIRE);
        assertEquals(6, game.screen());
        assertTrue(drawn(game, 1).contains("登陆火影办公室"));
        game.frames(2);
        assertEquals(7, game.screen());
        // Stage 12 and the position saved earlier come back, replacing the stage 0 written after
        // the save.
        assertEquals(12, game.i("BattleItemMenu.stage"));
        assertEquals(40, game.i("BattleItemMenu.player.posX"));
        assertEquals(120, game.i("BattleItemMenu.player.posY"));
        assertEquals(0, mode(game));
    }

    @Test
    public void soundTogglesFromTheMainMenuAndThePauseMenu() throws Exception {
        Game game = Game.start();
        // The sound toggle is the third entry, and each FIRE flips soundOn and its label.
        game.press(Game.DOWN, 2);
        game.press(Game.FIRE);
        assertFalse((Boolean) game.get("GameCanvas.soundOn"));
        assertEquals("音效  关", last(drawn(game, 1)));
        game.press(Game.FIRE);
        assertEquals("音效  开", last(drawn(game, 1)));

        game.press(Game.UP, 2);
        // The pause menu's sixth entry toggles the same flag, with a label that has a single
        // space.
        newGame(game);
        game.press(Game.FIRE);
        game.press(Game.DOWN, 5);
        game.press(Game.FIRE);
        assertFalse((Boolean) game.get("GameCanvas.soundOn"));
        assertEquals("音效 关", last(drawn(game, 1)));
        game.press(Game.FIRE);
        assertEquals("音效 开", last(drawn(game, 1)));
    }

    @Test
    public void helpScrollsClampedAndBackReturnsToTheMenuOrTheGame() throws Exception {
        Game game = Game.start();
        game.press(Game.DOWN, 3);
        game.press(Game.FIRE);
        assertEquals(4, game.screen());
        assertEquals("***游戏背景***", drawn(game, 1).get(0));
        game.press(Game.UP);
        // UP at the top keeps scroll at 0, and 45 DOWN presses stop it at 40.
        assertEquals(0, scroll(game));
        game.press(Game.DOWN, 45);
        assertEquals(40, scroll(game));
        assertEquals("左软键：对话时翻页", last(drawn(game, 1)));
        // Going back resets the scroll and returns to the main menu.
        game.press(Game.RSK);
        assertEquals(3, game.screen());
        assertEquals(0, scroll(game));

        // Three UP presses return from the help entry (index 3) to index 0 before starting a game.
        game.press(Game.UP, 3);
        newGame(game);
        game.press(Game.FIRE);
        game.press(Game.DOWN, 4);
        game.press(Game.FIRE);
        assertEquals(4, game.screen());
        // Help opened from the pause menu returns to play screen 7 with the pause menu still open
        // (mode 2).
        game.press(Game.RSK);
        assertEquals(7, game.screen());
        assertEquals(2, mode(game));
    }

    @Test
    public void aboutScrollsClampedAndBackReturnsToTheMenu() throws Exception {
        Game game = Game.start();
        game.press(Game.DOWN, 4);
        game.press(Game.FIRE);
        assertEquals(5, game.screen());
        assertEquals("应用名称：真火影", drawn(game, 1).get(0));
        // Nine DOWN presses stop the scroll at 3, and five UP presses bring it back to 0.
        game.press(Game.DOWN, 9);
        assertEquals(3, scroll(game));
        assertEquals("010-00000001", last(drawn(game, 1)));
        game.press(Game.UP, 5);
        assertEquals(0, scroll(game));
        game.press(Game.RSK);
        assertEquals(3, game.screen());
    }

    @Test
    public void exitSetsTheExitScreenAndTheLoopDestroysTheMidlet() throws Exception {
        Game game = Game.start();
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertEquals(10, game.screen());
        assertNotNull(game.get("BeldatiaMID.instance"));
        // run is called on the test thread with screen 10 set. It returns with running false and
        // the MIDlet instance cleared.
        game.set("GameCanvas.running", true);
        game.call(game.canvas, "run");
        assertFalse((Boolean) game.get("GameCanvas.running"));
        assertNull(game.get("BeldatiaMID.instance"));
    }

    @Test
    public void pauseMenuOpensWithSevenItemsWrapsAndCloses() throws Exception {
        Game game = Game.start();
        newGame(game);
        // Opening the pause menu stops the music, and closing it with RSK creates a new player.
        game.press(Game.FIRE);
        assertEquals(2, mode(game));
        assertNull(game.get("GameCanvas.musicPlayer"));
        assertTrue(drawn(game, 1).containsAll(Arrays.asList(
                "继续游戏", "玩家状态", "道具装备", "保存游戏", "游戏帮助", "音效 开", "回主菜单")));
        // UP wraps the seven-entry menu to its last entry, and DOWN wraps back to the first.
        game.press(Game.UP);
        assertEquals("回主菜单", last(drawn(game, 1)));
        game.press(Game.DOWN);
        assertEquals("继续游戏", last(drawn(game, 1)));
        game.press(Game.RSK);
        assertEquals(0, mode(game));
        assertNotNull(game.get("GameCanvas.musicPlayer"));
        // The first FIRE opens the menu and the second picks its first entry, which closes it
        // again.
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals(0, mode(game));
        assertEquals(0, game.i("BattleItemMenu.player.state"));
    }

    @Test
    public void statusPageShowsTheHerosValues() throws Exception {
        Game game = Game.start();
        newGame(game);
        game.set("BattleItemMenu.player.level", 7);
        game.set("BattleItemMenu.player.hp", 41);
        game.set("BattleItemMenu.player.chakra", 12);
        game.set("BattleItemMenu.player.money", 321);
        game.set("BattleItemMenu.player.exp", 55);
        game.set("BattleItemMenu.player.weaponId", 2);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(3, mode(game));
        // Shown attack and defence add itemStats[type][id][1] for the equipped weapon (id 2) and
        // armour (id 0). The ∨ marks more rows below.
        int[][][] data = (int[][][]) game.get("BattleScreen.itemStats");
        int attack = game.i("BattleItemMenu.player.attack") + data[0][2][1];
        int defence = game.i("BattleItemMenu.player.defense") + data[1][0][1];
        assertTrue(drawn(game, 1).containsAll(Arrays.asList("姓名: 鸣人", "等级: 7", "41/50", "12/30",
                String.valueOf(attack), String.valueOf(defence), "321", "55", "∨")));
        // Five DOWN presses leave scrollTop at 3. The lower rows then show the next-level exp from
        // levelUpExp[level], the equipment names and the ∧ mark.
        game.press(Game.DOWN, 5);
        assertEquals(3, game.i("GameCanvas.gameWorld.scrollTop"));
        String[][] names = (String[][]) game.get("BattleScreen.itemNames");
        int next = ((int[]) game.get("BattleScreen.levelUpExp"))[7];
        assertTrue(drawn(game, 1).containsAll(Arrays.asList(String.valueOf(next), names[0][2], names[1][0], "∧")));
        game.press(Game.RSK);
        assertEquals(2, mode(game));
    }

    @Test
    public void ninjutsuPageListsTheLearnedSkillWithCostAndText() throws Exception {
        Game game = Game.start();
        newGame(game);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // RIGHT moves from the status page to the ninjutsu page, which lists skill 6 with its text
        // lines and cost.
        game.press(Game.RIGHT);
        String[] skill = ((String[][]) game.get("BattleScreen.skillDescriptions"))[6];
        int cost = ((int[]) game.get("BattleScreen.skillCosts"))[6];
        List<String> page = drawn(game, 1);
        assertTrue(page.containsAll(Arrays.asList(skill)));
        assertTrue(page.contains(String.valueOf(cost)));
    }

    @Test
    public void questPageListsQuestZeroAndAnEmptyListIgnoresUpDown() throws Exception {
        Game game = Game.start();
        newGame(game);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // Two RIGHT presses reach the quest page, where the new game's quest 0 is listed.
        game.press(Game.RIGHT, 2);
        assertTrue(drawn(game, 1).containsAll(Arrays.asList("任务", "主线任务", "去木叶村(1)的", "学校找伊鲁卡")));

        // After quest 0 is removed the list is empty, and UP and DOWN leave both scrollTop and the
        // cursor at 0.
        game.call("Quest", "removeQuest", 0);
        game.press(Game.DOWN);
        game.press(Game.UP);
        game.press(Game.DOWN);
        assertEquals(0, game.i("GameCanvas.gameWorld.scrollTop"));
        assertEquals(0, game.i("GameCanvas.gameWorld.cursor"));
        assertFalse(drawn(game, 1).contains("主线任务"));
    }

    @Test
    public void saveShowsSuccessAndWritesTheGameRecord() throws Exception {
        Game game = Game.start();
        newGame(game);
        game.press(Game.FIRE);
        // The fourth pause entry saves. The menu stays open (mode 2) after the success message.
        game.press(Game.DOWN, 3);
        game.press(Game.FIRE);
        assertTrue(drawn(game, 8).contains("保存成功！"));
        assertEquals(2, mode(game));
        // Record 1 is read back as ints: the first is 0 and the third is 260, and the second is
        // skipped.
        RecordStore store = RecordStore.openRecordStore("game", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(0, in.readInt());
        in.readInt();
        assertEquals(260, in.readInt());
    }

    @Test
    public void backToMainMenuResetsTheGame() throws Exception {
        Game game = Game.start();
        newGame(game);
        // The hero is moved to another scene first, so the reset back to stage 0 is visible.
        goTo(game, 12, 120, 120);
        game.press(Game.FIRE);
        // UP wraps to the last pause entry, which returns to the main menu.
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertEquals(3, game.screen());
        assertEquals("开始游戏", last(drawn(game, 1)));
        assertEquals(0, game.i("BattleItemMenu.stage"));
        assertEquals(0, mode(game));
        assertTrue((Boolean) game.get("BattleItemMenu.needReload"));
        // Five empty Vectors concatenate to five "[]", and every quest state and item count must
        // sum to 0.
        assertEquals("[][][][][]", "" + game.get("Quest.activeQuests") + game.get("BattleScreen.learnedSkills")
                + game.get("BattleScreen.ownedWeapons") + game.get("BattleScreen.ownedArmor")
                + game.get("BattleScreen.ownedConsumables"));
        assertEquals(0, Arrays.stream((int[]) game.get("Quest.questStates")).sum());
        assertEquals(0, Arrays.stream((int[][]) game.get("BattleScreen.itemCounts")).flatMapToInt(Arrays::stream).sum());
    }

    @Test
    public void hideAndShowNotifyInGameRebuildTheMusicAndKeysStillWork() throws Exception {
        Game game = Game.start();
        newGame(game);
        // hideNotify drops the music player and showNotify builds a new one. A frame is run while
        // hidden in between.
        game.call(game.canvas, "hideNotify");
        assertNull(game.get("GameCanvas.musicPlayer"));
        game.frame();
        game.call(game.canvas, "showNotify");
        assertNotNull(game.get("GameCanvas.musicPlayer"));
        game.press(Game.FIRE);
        assertEquals(2, mode(game));
        game.press(Game.RSK);
        // Holding DOWN for four frames must move the hero below y 64, showing that keys still
        // reach the game.
        game.hold(Game.DOWN, 4);
        assertTrue(game.i("BattleItemMenu.player.posY") > 64);
    }

    @Test
    public void savedGameContinuedFromTheMenuComesBackTheSame() throws Exception {
        Game game = Game.start();
        newGame(game);
        goTo(game, 12, 120, 120);
        game.set("BattleItemMenu.player.facing", 1);
        game.set("BattleItemMenu.player.level", 12);
        game.set("BattleItemMenu.player.hp", 80);
        game.set("BattleItemMenu.player.maxHp", 160);
        game.set("BattleItemMenu.player.chakra", 20);
        game.set("BattleItemMenu.player.maxChakra", 52);
        game.set("BattleItemMenu.player.money", 777);
        game.set("BattleItemMenu.player.exp", 345);
        game.set("BattleItemMenu.player.attack", 21);
        game.set("BattleItemMenu.player.defense", 6);
        game.set("BattleItemMenu.player.weaponId", 3);
        game.set("BattleItemMenu.player.armorId", 2);
        vector(game, "BattleScreen.learnedSkills").addElement(2);
        vector(game, "BattleScreen.ownedWeapons").addElement(5);
        vector(game, "BattleScreen.ownedArmor").addElement(3);
        vector(game, "BattleScreen.ownedConsumables").addElement(4);
        int[][] counts = (int[][]) game.get("BattleScreen.itemCounts");
        counts[0][5] = 2;
        counts[1][3] = 1;
        counts[2][4] = 7;
        game.call("Quest", "removeQuest", 0);
        game.call("Quest", "startQuest", 1);
        game.call("Quest", "startQuest", 16);
        game.call("Quest", "startQuest", 23);
        game.call("Npc", "setFlag", 2);
        game.call("Npc", "setFlag", 7);
        // The dump taken right after setting every saved field is the reference that continue must
        // reproduce.
        String before = saved(game);

        game.press(Game.FIRE);
        // The save is made, then three DOWN presses from index 3 reach the last entry (index 6),
        // which goes back to the main menu.
        game.press(Game.DOWN, 3);
        game.press(Game.FIRE);
        messageDone(game);
        game.press(Game.DOWN, 3);
        game.press(Game.FIRE);
        assertEquals(3, game.screen());
        // A new game and another return to the menu must leave the state different from the
        // reference, so the final equality proves something.
        newGame(game);
        game.press(Game.FIRE);
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertNotEquals(before, saved(game));

        // From the reset main menu, one DOWN selects continue.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.until(() -> game.screen() == 7, 5);
        // After the play screen appears, two more frames are run before the comparison.
        game.frames(2);
        assertEquals(before, saved(game));
        assertEquals(0, game.i("BattleItemMenu.player.state"));
        assertEquals(0, mode(game));
    }

    /** From the main menu with 开始游戏 selected: starts a new game and pages through the intro. */
    private static void newGame(Game game) {
        game.press(Game.FIRE);
        // Runs up to 200 steps. FIRE pages the intro while mode is 1, and other steps just run a
        // frame, until the hero can walk on screen 7.
        for (int i = 0; i < 200 && !(game.screen() == 7 && mode(game) == 0); i++) {
            if (game.screen() == 7 && mode(game) == 1) {
                game.press(Game.FIRE);
            } else {
                game.frame();
            }
        }
        assertEquals(0, mode(game));
    }

    /** Moves the hero the way a scene exit does; the next frame runs reloadScene. */
    private static void goTo(Game game, int stage, int x, int y) {
        game.set("BattleItemMenu.stage", stage);
        game.set("BattleItemMenu.player.posX", x);
        game.set("BattleItemMenu.player.posY", y);
        // needReload and screen 6 make the first of the two frames run reloadScene, after which
        // the play screen must be back.
        game.set("BattleItemMenu.needReload", true);
        game.set("GameCanvas.screen", 6);
        game.frames(2);
        assertEquals(7, game.screen());
    }

    private static String saved(Game game) {
        StringBuilder s = new StringBuilder();
        for (String path : new String[] {"BattleItemMenu.stage", "Npc.flagBits", "Quest.questStates",
                "Quest.activeQuests", "Quest.targetPlace", "Quest.questType", "BattleScreen.learnedSkills",
                "BattleScreen.ownedWeapons", "BattleScreen.ownedArmor", "BattleScreen.ownedConsumables",
                "BattleScreen.itemCounts"}) {
            // Wrapping each value in an Object[] lets deepToString print arrays and nested arrays
            // by content, so two dumps are equal only when every element matches.
            s.append(path).append('=').append(Arrays.deepToString(new Object[] {game.get(path)})).append('\n');
        }
        for (String f : new String[] {"posX", "posY", "facing", "level", "hp", "maxHp", "chakra",
                "maxChakra", "money", "exp", "attack", "defense", "baseAttack", "weaponId",
                "armorId"}) {
            s.append(f).append('=').append(game.get("BattleItemMenu.player." + f)).append('\n');
        }
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    private static Vector<Object> vector(Game game, String path) {
        return (Vector<Object>) game.get(path);
    }

    private static int mode(Game game) {
        return game.i("BattleItemMenu.player.uiMode");
    }

    private static int scroll(Game game) {
        // This scroll belongs to the help and about screens and is read through the MIDlet's
        // canvas.
        return game.i("BeldatiaMID.gameCanvas.scrollOffset");
    }

    private static void messageDone(Game game) {
        game.until(() -> !(Boolean) game.get("GameCanvas.showingMessage"), 30);
    }

    private static String last(List<String> texts) {
        // This throws if the frame drew no strings.
        return texts.get(texts.size() - 1);
    }

    private static Image resource(String name) throws Exception {
        // The expected images are loaded from /image/ on the test's classpath.
        return Image.createImage(MenuJobsTest.class.getResourceAsStream("/image/" + name));
    }

    private static int[] pixels(Image image) {
        // 176 by 208 matches the size of Game.screenImage, with a scanline of 176.
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    /** Paints n frames into the game's screen and returns every string they drew, in order. */
    private static List<String> drawn(Game game, int n) {
        return game.drawn(n).texts();
    }
}
