/*
 * Plays the game headlessly through a Game harness. Each test starts a new game, then presses keys
 * or sets fields by dotted path and advances frames. It then checks fields, quest states,
 * inventory lists and screen pixels. The job tests cover the intro, walking, exits, talk, the main
 * story, side and bounty quests, chests, shops, items and the credits; the rule tests check every
 * scene and exit against the MAPS and EXITS tables. The helpers chain as go (set stage and
 * position, then reload), talk (stand and press FIRE), page (press through dialogue) and fight
 * (attack while state is 2). The tests read uiMode 1 as dialogue, 0 as free walking and 2 as the
 * pause menu, and screen 7 as the map, 6 as loading and 9 as the credits.
 */
package beldatia;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The player's jobs in the world (map, scenes, talk, quests, chests, shops, items, credits). */
public class WorldJobsTest {

    // ---- jobs ----

    @Test
    public void newGameResetsTheHeroStartsQuest0AndPlaysTheIntro() throws Exception {
        Game game = Game.start();
        // One FIRE on the first screen starts a new game: screen 7, stage 0, quest 0 at state 1
        // and uiMode 1 for the intro dialogue.
        game.press(Game.FIRE);
        assertEquals(7, game.screen());
        assertEquals(0, game.i("BattleItemMenu.stage"));
        assertEquals(1, mode(game));
        assertEquals(1, quest(game, 0));
        assertTrue(((Vector) game.get("Quest.activeQuests")).contains(0));
        assertEquals(1, game.i("BattleItemMenu.player.level"));
        assertEquals(50, game.i("BattleItemMenu.player.hp"));
        assertEquals(50, game.i("BattleItemMenu.player.maxHp"));
        assertEquals(30, game.i("BattleItemMenu.player.chakra"));
        assertEquals(30, game.i("BattleItemMenu.player.maxChakra"));
        assertEquals(50, game.i("BattleItemMenu.player.money"));
        // The starting kit is weapon 0, armour 0, consumables 0 and 1 with three of each (row 2 of
        // itemCounts), and only skill 6 learned.
        assertEquals("[0]", list(game, "ownedWeapons").toString());
        assertEquals("[0]", list(game, "ownedArmor").toString());
        assertEquals("[0, 1]", list(game, "ownedConsumables").toString());
        assertEquals(3, count(game, 2, 0));
        assertEquals(3, count(game, 2, 1));
        assertEquals("[6]", list(game, "learnedSkills").toString());
        assertEquals(0, game.i("Npc.flagBits"));

        // The script position is saved first, so the next checks can prove that a key press left
        // it unchanged.
        int label = game.i("BattleItemMenu.nextLine");
        game.press(Game.FIRE);
        assertEquals("a key during the slide-in is ignored", label, game.i("BattleItemMenu.nextLine"));
        // Two frames let the slide-in finish and draw, so the black intro background can be
        // sampled at (88, 80).
        game.frames(2);
        assertEquals("intro on a black screen", 0x000000, rgb(game, 88, 80));
        game.press('5');
        assertEquals("'5' is ignored in a text dialogue", label, game.i("BattleItemMenu.nextLine"));
        // Counts FIRE presses until uiMode leaves 1; the intro takes exactly four pages and ends
        // with the hero standing at (260, 64).
        int pages = 0;
        while (mode(game) == 1) {
            game.press(Game.FIRE);
            pages++;
        }
        assertEquals(4, pages);
        assertEquals(0, game.i("BattleItemMenu.player.state"));
        assertEquals(260, game.i("BattleItemMenu.player.posX"));
        assertEquals(64, game.i("BattleItemMenu.player.posY"));
        assertNotEquals("the map is drawn", 0x000000, rgb(game, 88, 80));
    }

    @Test
    public void walkingMovesTheHeroAndTheViewAndThePanelIsDrawn() throws Exception {
        Game game = newGame();
        assertEquals(112, game.i("BattleItemMenu.scrollX"));
        // keyPressed is called directly rather than press, so the key stays down across the frames
        // that follow until keyReleased.
        game.call(game.canvas, "keyPressed", Game.LEFT);
        game.frames(5);
        // Speed climbs by 2 each frame, so after 5 frames it has reached the cap of 8.
        assertEquals("speed tops out at 8", 8, game.i("BattleItemMenu.player.speed"));
        game.frames(7);
        game.call(game.canvas, "keyReleased", Game.LEFT);
        game.frames(6);
        assertEquals(0, game.i("BattleItemMenu.player.state"));
        // Worked numbers: 12 held frames move 2+4+6 and then 9×8, and after release the hero
        // coasts 6+4+2, so posX is 260−84−12 = 164.
        assertEquals(260 - (2 + 4 + 6 + 9 * 8) - (6 + 4 + 2), game.i("BattleItemMenu.player.posX"));
        // The view keeps the hero 80 px from the left, so scrollX is 164−80 = 84, down from the
        // starting 112.
        assertEquals(164 - 80, game.i("BattleItemMenu.scrollX"));
        // The hero is then at screen (80, 64), so a pixel inside his sprite at (87, 77) must match
        // the sprite image's centre colour.
        assertEquals("the hero is drawn where he stands", spriteColour(game), rgb(game, 80 + 7, 64 + 13));

        // Stage 0 is 13 rows, or 208 px tall, so scrollY stops at 208−160 = 48 once the hero walks
        // low enough.
        game.hold(Game.DOWN, 8);
        assertEquals(64 + 52 + 12, game.i("BattleItemMenu.player.posY"));
        assertEquals(208 - 160, game.i("BattleItemMenu.scrollY"));
        assertEquals("the panel", 0xF8F800, rgb(game, 165, 175));
        assertEquals("the money field", digitColour(game), rgb(game, 130, 190));

        // Thirty frames of LEFT run the hero into the left edge, which clamps both posX and
        // scrollX at 0.
        game.hold(Game.LEFT, 30);
        assertEquals("clamped at the map edge", 0, game.i("BattleItemMenu.player.posX"));
        assertEquals(0, game.i("BattleItemMenu.scrollX"));
    }

    @Test
    public void walkingOntoAnExitLoadsTheSceneItLeadsTo() throws Exception {
        Game game = newGame();
        // First the hero walks left under exit 0 of stage 0 (x 72 at the bottom edge, per EXITS),
        // then down until stage 1 has loaded.
        walk(game, Game.LEFT, () -> game.i("BattleItemMenu.player.posX") <= 80);
        walk(game, Game.DOWN, () -> game.screen() == 7 && game.i("BattleItemMenu.stage") == 1);
        assertEquals(37, game.i("BattleItemMenu.mapCols"));
        // He arrives at (168, 436), 32 px below stage 1's exit 1 at (168, 404), which leads back
        // to stage 0.
        assertEquals(168, game.i("BattleItemMenu.player.posX"));
        assertEquals(436, game.i("BattleItemMenu.player.posY"));
        assertEquals(0, game.i("BattleItemMenu.player.state"));

        // Walking up through that exit lands him at (72, 180), 28 px above stage 0's exit at (72,
        // 208).
        walk(game, Game.UP, () -> game.screen() == 7 && game.i("BattleItemMenu.stage") == 0);
        assertEquals(18, game.i("BattleItemMenu.mapCols"));
        assertEquals(72, game.i("BattleItemMenu.player.posX"));
        assertEquals(180, game.i("BattleItemMenu.player.posY"));
    }

    @Test
    public void fireNextToAnNpcTalksAndAwayFromThemOpensThePauseMenu() throws Exception {
        Game game = newGame();
        // In stage 1 at (240, 200), FIRE faces sprite 31 and opens its dialogue at the first
        // script line.
        go(game, 1, 240, 200);
        game.press(Game.FIRE);
        assertEquals(1, mode(game));
        assertEquals(31, game.i("BattleItemMenu.player.dialogTarget"));
        String first = (String) game.get("BattleItemMenu.dialogText");
        assertEquals(((String[]) game.get("BattleItemMenu.scriptLines"))[0], first);
        game.frames(2);
        assertEquals("the dialogue box", 0xE6E1C8, rgb(game, 165, 175));
        // '5' leaves the text unchanged, while FIRE moves it to the second line and then closes
        // the dialogue.
        game.press('5');
        assertEquals(first, game.get("BattleItemMenu.dialogText"));
        game.press(Game.FIRE);
        assertEquals(((String[]) game.get("BattleItemMenu.scriptLines"))[1], game.get("BattleItemMenu.dialogText"));
        game.press(Game.FIRE);
        assertEquals(0, mode(game));

        // The sprite at (480, 420) gives no dialogue to a level 1 hero, so uiMode stays 0.
        talk(game, 480, 420);
        assertEquals("李洛克 wants Lv 10", 0, mode(game));
        // With no sprite near (300, 100), FIRE opens the pause menu (uiMode 2), and RSK closes it
        // again.
        talk(game, 300, 100);
        assertEquals("pause menu", 2, mode(game));
        game.press(Game.RSK);
        assertEquals(0, mode(game));
    }

    @Test
    public void mainStoryRunsFromTheClassroomToTheFightWithKakashi() throws Exception {
        Game game = newGame();
        // Arriving in stage 8 at (24, 176) is enough, with no key press: quest 0 goes to 3, quest
        // 1 to 1, and a dialogue opens.
        go(game, 8, 24, 176);
        assertEquals(3, quest(game, 0));
        assertEquals(1, quest(game, 1));
        assertEquals(1, mode(game));
        // Paging through that scene moves the hero by script to (64, 152).
        page(game);
        assertEquals("the cutscene walk", 64, game.i("BattleItemMenu.player.posX"));
        assertEquals(152, game.i("BattleItemMenu.player.posY"));

        // In stage 14, talking at (72, 70) completes quest 1 and starts quest 2.
        go(game, 14, 72, 70);
        game.press(Game.FIRE);
        page(game);
        assertEquals(3, quest(game, 1));
        assertEquals(1, quest(game, 2));

        // In stage 15 the scroll pickup sets quest 2 to state 2 and takes its kind 29 sprite off
        // the map.
        go(game, 15, 100, 140);
        game.press(Game.FIRE);
        page(game);
        assertEquals("the scroll", 2, quest(game, 2));
        assertFalse(kinds(game).contains(29));

        // Talking in stage 14 again starts a battle (state 2) against enemy kind 23; page stops
        // there instead of pressing through it.
        go(game, 14, 72, 70);
        game.press(Game.FIRE);
        page(game);
        assertEquals("the fight", 2, game.i("BattleItemMenu.player.state"));
        assertEquals(23, game.i("BattleItemMenu.currentEnemy.enemyKind"));
        // Attack is raised to 1000 so the battle ends within fight's 300-step limit.
        game.set("BattleItemMenu.player.attack", 1000);
        fight(game);
        assertEquals(3, quest(game, 2));
        assertEquals(1, quest(game, 3));
        // The win pays 100 on top of the starting 50 and adds skill 4 before the closing dialogue
        // returns the hero to state 0.
        assertEquals(50 + 100, game.i("BattleItemMenu.player.money"));
        assertTrue("空雷术", list(game, "learnedSkills").contains(4));
        page(game);
        assertEquals(0, game.i("BattleItemMenu.player.state"));
    }

    @Test
    public void sideQuestOneShotsRewardOnce() throws Exception {
        Game game = newGame();
        // The stage 3 sprite at (60, 100) answers only from level 5, so the first talk leaves
        // uiMode at 0.
        go(game, 3, 60, 100);
        talk(game, 60, 100);
        assertEquals("gated at Lv 5", 0, mode(game));
        game.set("BattleItemMenu.player.level", 5);
        talk(game, 60, 100);
        page(game);
        // Its reward lifts maxHp by 30, from 50 to 80, and a later talk neither opens dialogue nor
        // pays again.
        assertEquals(80, game.i("BattleItemMenu.player.maxHp"));
        assertEquals("生命值上限加30点", game.get("GameCanvas.messageText"));
        waitMessage(game);
        talk(game, 60, 100);
        assertEquals("only once", 0, mode(game));
        assertEquals(80, game.i("BattleItemMenu.player.maxHp"));

        // The stage 2 sprite at (200, 120) teaches skill 0, which is appended after 6; a second
        // talk adds nothing and the list keeps two entries.
        go(game, 2, 200, 120);
        talk(game, 200, 120);
        page(game);
        assertEquals("学会了水绞弹术", game.get("GameCanvas.messageText"));
        assertEquals("[6, 0]", list(game, "learnedSkills").toString());
        waitMessage(game);
        talk(game, 200, 120);
        assertEquals(0, mode(game));
        assertEquals(2, list(game, "learnedSkills").size());
    }

    @Test
    public void bountyQuestIsTakenFoundAndPaidInMoney() throws Exception {
        Game game = newGame();
        go(game, 12, 24, 90);
        talk(game, 24, 90);
        game.frames(2);
        // dialogType 1 is the two-way choice; DOWN then FIRE picks the second option, which
        // refuses and leaves quest 23 at 0.
        assertEquals("accept/refuse", 1, game.i("BattleItemMenu.player.dialogType"));
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals("refused", 0, mode(game));
        assertEquals(0, quest(game, 23));

        // The seeded Random makes the next two draws even, which fixes the search variant and
        // target place 15 checked below.
        game.set("BattleItemMenu.random", rolling(0, 0));
        talk(game, 24, 90);
        game.frames(2);
        // DOWN then UP lands back on the first option, so FIRE accepts the bounty.
        game.press(Game.DOWN);
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertEquals(1, quest(game, 23));
        assertTrue("in the pause menu's quest list", ((Vector) game.get("Quest.activeQuests")).contains(23));
        assertEquals("寻物任务", ((String[][]) game.get("Quest.questTexts"))[23][0]);
        assertEquals(15, game.i("Quest.targetPlace"));
        page(game);
        // While quest 23 is at state 1, the giver gives no dialogue.
        talk(game, 24, 90);
        assertEquals("nothing more until it is done", 0, mode(game));

        go(game, 15, 20, 128);
        // Loading stage 15 places a quest target sprite of kind 28, and the hero talks to it from
        // 20 px above its position.
        assertEquals(28, game.i("BattleItemMenu.questTarget.kind"));
        talk(game, game.i("BattleItemMenu.questTarget.x"), game.i("BattleItemMenu.questTarget.y") - 20);
        // substring(6) skips the six-digit prefix that script lines carry, as
        // everySceneRecordIsRead checks.
        assertEquals("这应该就是要找的包裹！", ((String) game.get("BattleItemMenu.dialogText")).substring(6));
        assertEquals(2, quest(game, 23));
        page(game);
        assertNull(game.get("BattleItemMenu.questTarget"));

        // Back at the giver, the find pays 10 money (50 to 60), leaves hp as it was, resets quest
        // 23 to 0 and removes it from the active list.
        go(game, 12, 24, 90);
        talk(game, 24, 90);
        assertEquals("得到10两银子", game.get("GameCanvas.messageText"));
        assertEquals(60, game.i("BattleItemMenu.player.money"));
        assertEquals(50, game.i("BattleItemMenu.player.hp"));
        assertEquals(0, quest(game, 23));
        assertFalse(((Vector) game.get("Quest.activeQuests")).contains(23));
    }

    @Test
    public void aChestGivesItsItemsOnceAndStaysOpen() throws Exception {
        Game game = newGame();
        // The chest in stage 16 at (300, 120) adds consumable 2 with a count of 3; a second talk
        // gets nothing.
        go(game, 16, 300, 120);
        talk(game, 300, 120);
        assertEquals(1, mode(game));
        page(game);
        assertTrue(list(game, "ownedConsumables").contains(2));
        assertEquals("蜂蛹×3", 3, count(game, 2, 2));
        talk(game, 300, 120);
        assertEquals("empty now", 0, mode(game));
        assertEquals(3, count(game, 2, 2));

        // Leaving for stage 3 and loading stage 16 again checks that the chest stays empty across
        // a scene reload.
        go(game, 3, 20, 672);
        go(game, 16, 280, 150);
        talk(game, 300, 120);
        assertEquals(0, mode(game));
        assertEquals(3, count(game, 2, 2));
        // The pixel at the chest's screen position must match the centre pixel of npcImages[21],
        // the image it is drawn with once opened.
        int sx = game.i("BattleItemMenu.scrollX"), sy = game.i("BattleItemMenu.scrollY");
        Object opened = ((Object[]) game.get("Npc.npcImages"))[21];
        assertEquals("drawn open", colour(opened), rgb(game, 305 - sx, 116 - sy));
    }

    @Test
    public void shopkeeperAsksWhatToDo() throws Exception {
        Game game = newGame();
        go(game, 26, 80, 50);
        talk(game, 80, 50);
        // dialogType 2 is the shopkeeper's three-way choice, and UP from the first option wraps to
        // the last one, index 2.
        assertEquals(2, game.i("BattleItemMenu.player.dialogType"));
        assertEquals("鸣人，有什么要我为你效劳的？", game.get("BattleItemMenu.dialogText"));
        game.frames(2);
        game.press(Game.UP);
        assertEquals("wraps to 返回", 2, game.i("GameCanvas.gameWorld.dialogChoice"));
        game.press('5');
        assertEquals("'5' is ignored", 1, mode(game));
        // FIRE on the last option closes the dialogue; '5' before it changed nothing.
        game.press(Game.FIRE);
        assertEquals(0, mode(game));

        talk(game, 80, 50);
        game.frames(2);
        // DOWN selects option 1, and LSK confirms it like FIRE, opening the sell screen (uiMode 7)
        // with shop variant 0.
        game.press(Game.DOWN);
        game.press(Game.LSK);
        assertEquals("sell screen", 7, mode(game));
        assertEquals("item shop", 0, game.i("BattleItemMenu.player.dialogVariant"));
        game.press(Game.RSK);
        assertEquals(0, mode(game));

        go(game, 27, 80, 50);
        talk(game, 80, 50);
        game.frames(2);
        // In stage 27, FIRE on option 0 opens the buy screen (uiMode 6) with shop variant 1.
        game.press(Game.FIRE);
        assertEquals("buy screen", 6, mode(game));
        assertEquals("weapon shop", 1, game.i("BattleItemMenu.player.dialogVariant"));
    }

    @Test
    public void buyingTakesMoneyAndAddsTheItemUntilTheMoneyRunsOut() throws Exception {
        Game game = newGame();
        openShop(game, 26, 0);
        // The second entry of the item shop is consumable 1: one FIRE selects it and the next
        // confirms the purchase.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals("已成功购买蜂蜜", game.get("GameCanvas.messageText"));
        // It costs 30, so money falls from 50 to 20 and the stack grows from 3 to 4.
        assertEquals(50 - 30, game.i("BattleItemMenu.player.money"));
        assertEquals(4, count(game, 2, 1));
        waitMessage(game);
        // The list is still open, so a single FIRE tries again; 20 is short of 30, so money and
        // stock stay the same.
        game.press(Game.FIRE);
        assertEquals("你的金钱不够，先去赚钱吧!", game.get("GameCanvas.messageText"));
        assertEquals(20, game.i("BattleItemMenu.player.money"));
        assertEquals(4, count(game, 2, 1));
    }

    @Test
    public void sellingPaysAndEmptiesTheList() throws Exception {
        Game game = newGame();
        openShop(game, 27, 1);
        // The weapon shop's sell list begins with weapon 0, which sells for 50, so money goes from
        // 50 to 100.
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals("已成功卖掉飞镖", game.get("GameCanvas.messageText"));
        assertEquals(50 + 50, game.i("BattleItemMenu.player.money"));
        assertEquals(0, count(game, 0, 0));
        assertTrue(list(game, "ownedWeapons").isEmpty());
        // Selling the last owned item closes the list, and FIRE on an empty list does not reopen
        // it.
        assertFalse("closes on the empty list", (Boolean) game.get("GameCanvas.gameWorld.popupOpen"));
        waitMessage(game);
        game.press(Game.FIRE);
        assertFalse("an empty list doesn't open", (Boolean) game.get("GameCanvas.gameWorld.popupOpen"));
    }

    @Test
    public void beatingTheLastBossEndsInTheCredits() throws Exception {
        Game game = newGame();
        // FIRE opens the pause menu, and its fourth entry saves; the save is compared with the
        // load at the end of the test.
        game.press(Game.FIRE);
        game.press(Game.DOWN, 3);
        game.press(Game.FIRE);
        waitMessage(game);
        game.press(Game.RSK);
        assertEquals(0, mode(game));
        // Snapshot of the skill and item lists and counts as saved, taken before the boss fight
        // changes them.
        String saved = lists(game);
        // Quest 13 is started directly, and the stage 20 sprite at (60, 50) then starts the battle
        // with enemy kind 28.
        game.call("Quest", "startQuest", 13);
        go(game, 20, 60, 50);
        talk(game, 60, 50);
        page(game);
        assertEquals(28, game.i("BattleItemMenu.currentEnemy.enemyKind"));
        game.set("BattleItemMenu.player.attack", 5000);
        fight(game);
        assertEquals(3, quest(game, 13));
        page(game);
        // After the closing dialogue the credits (screen 9) show, and the game data is already
        // reset to stage 0 with quest 13 at 0.
        assertEquals(9, game.screen());
        assertEquals("the game data is cleared", 0, game.i("BattleItemMenu.stage"));
        assertEquals(0, quest(game, 13));
        assertEquals(0, game.i("GameCanvas.selectedIndex"));
        game.press(Game.DOWN, 20);
        // Twenty DOWN presses stop at index 9, that is 19 − 10.
        assertEquals("clamped", 19 - 10, game.i("GameCanvas.selectedIndex"));
        // A null music player stands for a phone without one, and leaving the credits must still
        // reach screen 3 with its logo loaded.
        game.set("GameCanvas.musicPlayer", null);
        game.press(Game.FIRE);
        assertEquals("a phone that made no music player still has the logo", 3, game.screen());
        assertNotNull(game.get("GameCanvas.logoImage"));

        // The second entry on screen 3 loads the save; the map must be up within 5 frames.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.until(() -> game.screen() == 7, 5);
        game.frames(2);
        // Equal strings mean the load rebuilt every list exactly as saved, with no entry added
        // twice.
        assertEquals("the saved game, each entry once", saved, lists(game));
    }

    @Test
    public void itemsAreEquippedEatenAndDiscardedFromThePauseMenu() throws Exception {
        Game game = newGame();
        // Weapon 1 is added with a count of 1, and hp is lowered to 10 so the heal can be checked
        // against the cap.
        list(game, "ownedWeapons").addElement(1);
        ((int[][]) game.get("BattleScreen.itemCounts"))[0][1] = 1;
        game.set("BattleItemMenu.player.hp", 10);
        // FIRE at (200, 64), where no sprite stands, opens the pause menu; its third entry is the
        // item screen (uiMode 4).
        talk(game, 200, 64);
        game.press(Game.DOWN, 2);
        game.press(Game.FIRE);
        assertEquals(4, mode(game));

        game.press(Game.DOWN);
        // The second weapon needs level 2: at level 1 nothing is equipped, and once the level is
        // set the same FIRE equips it.
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals("你的等级不够", game.get("GameCanvas.messageText"));
        assertEquals(0, game.i("BattleItemMenu.player.weaponId"));
        waitMessage(game);
        game.set("BattleItemMenu.player.level", 2);
        game.press(Game.FIRE);
        assertEquals("你装备了短剑", game.get("GameCanvas.messageText"));
        assertEquals(1, game.i("BattleItemMenu.player.weaponId"));
        // Equipping takes weapon 1 out of the owned list and returns weapon 0 to it, with a count
        // of 2.
        assertEquals("[0]", list(game, "ownedWeapons").toString());
        assertEquals("the old one back", 2, count(game, 0, 0));
        waitMessage(game);

        game.press(Game.RSK);
        // RSK steps back, RIGHT twice reaches the consumables, DOWN selects consumable 1, and two
        // FIREs eat it.
        game.press(Game.RIGHT, 2);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals("你吃下了蜂蜜", game.get("GameCanvas.messageText"));
        // The heal from 10 stops at maxHp 50, and the stack drops from 3 to 2.
        assertEquals("capped", 50, game.i("BattleItemMenu.player.hp"));
        assertEquals(2, count(game, 2, 1));
        waitMessage(game);
        game.press(Game.DOWN);
        // The next action down discards the rest of the stack, so its count becomes 0 and it
        // leaves the owned list.
        game.press(Game.FIRE);
        assertEquals("你丢弃了蜂蜜", game.get("GameCanvas.messageText"));
        assertEquals("the whole stack", "[0]", list(game, "ownedConsumables").toString());
        assertEquals(0, count(game, 2, 1));
    }

    // ---- rules ----

    @Test
    public void questNpcsAdvanceTheChainOnlyInTheirState() throws Exception {
        Game game = newGame();
        go(game, 12, 80, 40);
        // The stage 12 sprite at (80, 40) stays silent while only quest 0 is active.
        talk(game, 80, 40);
        assertEquals("火影 before quest 3", 0, mode(game));
        assertEquals(1, ((Vector) game.get("Quest.activeQuests")).size());

        // With quest 3 started it completes 3 and starts 4; talking to it again gives nothing.
        game.call("Quest", "startQuest", 3);
        talk(game, 80, 40);
        assertEquals(3, quest(game, 3));
        assertEquals(1, quest(game, 4));
        page(game);
        talk(game, 80, 40);
        assertEquals("火影 after", 0, mode(game));

        // Arriving in stage 1 at (336, 96) completes quest 4 and starts quest 5, with no key
        // press.
        go(game, 1, 336, 96);
        assertEquals(3, quest(game, 4));
        assertEquals(1, quest(game, 5));
        page(game);

        go(game, 21, 246, 90);
        talk(game, 246, 90);
        assertEquals(3, quest(game, 5));
        assertEquals(1, quest(game, 6));
        page(game);
        // Completing quest 5 in stage 21 also removes the sprite of kind 7 from the map.
        assertFalse("佐助 left", kinds(game).contains(7));

        go(game, 14, 72, 70);
        talk(game, 72, 70);
        assertEquals(3, quest(game, 6));
        assertEquals(1, quest(game, 7));
        page(game);
        talk(game, 72, 70);
        assertEquals("卡卡西 after", 0, mode(game));
        // Completed quests leave the active list, and quest 0 stays in it because nothing in this
        // run completes it.
        assertEquals("[0, 7]", game.get("Quest.activeQuests").toString());
    }

    /** Each scene's record: cols, rows, script lines, exits, other sprites at the start of a new game. */
    static final int[][] MAPS = {
        {18, 13, 4, 1, 0}, {37, 47, 26, 8, 4}, {28, 29, 26, 7, 6}, {13, 47, 16, 4, 6}, {15, 15, 26, 3, 5},
        {37, 10, 5, 5, 3}, {11, 28, 2, 3, 2}, {11, 28, 1, 3, 1}, {11, 13, 15, 1, 2}, {11, 13, 3, 1, 2},
        {11, 13, 3, 1, 3}, {11, 13, 5, 1, 3}, {11, 11, 31, 1, 3}, {11, 14, 2, 1, 1}, {11, 13, 40, 1, 2},
        {16, 12, 3, 1, 4}, {29, 12, 1, 2, 2}, {29, 16, 14, 1, 2}, {11, 29, 1, 2, 2}, {15, 29, 11, 2, 2},
        {11, 29, 28, 1, 1}, {18, 29, 8, 2, 3}, {16, 29, 7, 2, 2}, {14, 29, 18, 1, 1}, {11, 13, 6, 1, 4},
        {21, 14, 3, 2, 2}, {11, 13, 3, 1, 3}, {11, 13, 2, 1, 2}};

    @Test
    public void everySceneRecordIsRead() throws Exception {
        Game game = newGame();
        // Quest 0 is removed first, because with it active, arriving in stage 8 starts its story
        // dialogue (see the main-story test).
        game.call("Quest", "removeQuest", 0);
        for (int s = 0; s < 28; s++) {
            // y −16 is the top of the range the hero may stand in, so every scene accepts it as a
            // start position.
            go(game, s, 0, -16);
            game.frame();
            int[] m = MAPS[s];
            String at = "scene " + s;
            assertEquals(at, m[0], game.i("BattleItemMenu.mapCols"));
            assertEquals(at, m[1], game.i("BattleItemMenu.mapRows"));
            // tileMap is indexed rows first, so it has m[1] rows of m[0] cells each.
            int[][] cells = (int[][]) game.get("BattleItemMenu.tileMap");
            assertEquals(at, m[1], cells.length);
            assertEquals(at, m[0], cells[0].length);
            String[] lines = (String[]) game.get("BattleItemMenu.scriptLines");
            assertEquals(at, m[2], lines.length);
            for (String line : lines) {
                // Each script line starts with six digits, and characters 1 to 3 form a number no
                // larger than the line count; for example "012345…" gives 123.
                assertTrue(at + ": " + line, line != null && line.matches("\\d{6}.+"));
                assertTrue(at + ": " + line, Integer.parseInt(line.substring(1, 4)) <= lines.length);
            }
            // Sprites of kind 0 are exits, so the sprites are split into exits and all other
            // kinds.
            Vector kinds = kinds(game);
            int exits = 0;
            for (Object k : kinds) {
                exits += (Integer) k == 0 ? 1 : 0;
            }
            assertEquals(at, m[3], exits);
            assertEquals(at, m[4], kinds.size() - exits);
        }
    }

    /** Each exit of a scene: from, exit id, x, y, to. */
    static final int[][] EXITS = {
        {0, 0, 72, 208, 1},
        {1, 0, 336, 64, 5}, {1, 1, 168, 404, 0}, {1, 2, 288, 752, 2}, {1, 3, 128, 0, 21}, {1, 4, 0, 300, 3},
        {1, 5, 0, 442, 3}, {1, 6, 592, 550, 15}, {1, 7, 160, 618, 26},
        {2, 0, 304, 0, 1}, {2, 1, 0, 100, 4}, {2, 2, 168, 272, 14}, {2, 3, 432, 288, 24}, {2, 4, 288, 464, 25},
        {2, 5, 64, 298, 27}, {2, 6, 0, 200, 4},
        {3, 0, 208, 300, 1}, {3, 1, 0, 640, 16}, {3, 2, 208, 460, 1}, {3, 3, 96, 752, 4},
        {4, 0, 96, 0, 3}, {4, 1, 240, 100, 2}, {4, 2, 240, 200, 2},
        {5, 0, 0, 16, 6}, {5, 1, 592, 16, 7}, {5, 2, 168, 0, 12}, {5, 3, 420, 0, 13}, {5, 4, 280, 160, 1},
        {6, 0, 176, 206, 8}, {6, 1, 176, 392, 9}, {6, 2, 64, 448, 5},
        {7, 0, 0, 150, 10}, {7, 1, 0, 330, 11}, {7, 2, 96, 448, 5},
        {8, 0, 0, 176, 6}, {9, 0, 0, 176, 6}, {10, 0, 176, 180, 7}, {11, 0, 176, 180, 7},
        {12, 0, 120, 176, 5}, {13, 0, 136, 224, 5}, {14, 0, 72, 208, 2}, {15, 0, 0, 128, 1},
        {16, 0, 0, 128, 17}, {16, 1, 464, 160, 3}, {17, 0, 464, 216, 16},
        {18, 0, 140, 0, 25}, {18, 1, 160, 464, 19}, {19, 0, 100, 0, 18}, {19, 1, 176, 464, 20},
        {20, 0, 48, 464, 19}, {21, 0, 192, 0, 22}, {21, 1, 80, 464, 1}, {22, 0, 176, 0, 23}, {22, 1, 240, 464, 21},
        {23, 0, 208, 464, 22}, {24, 0, 72, 208, 2}, {25, 0, 300, 0, 2}, {25, 1, 320, 224, 18},
        {26, 0, 72, 208, 1}, {27, 0, 72, 208, 2}};

    @Test
    public void everyExitLeadsIntoTheNextSceneOffItsExits() throws Exception {
        Game game = newGame();
        game.call("Quest", "removeQuest", 0);
        for (int[] e : EXITS) {
            String at = e[0] + ":" + e[1];
            // Map sizes in pixels are tiles × 16; for scene 1 that is 37<<4 = 592 by 47<<4 = 752.
            int w = MAPS[e[0]][0] << 4, h = MAPS[e[0]][1] << 4;
            // The start point is 13 px above the exit and clamped into x 0..w−16 and y −16..h−26;
            // for {1, 2, 288, 752, 2}, y = min(739, 726) = 726.
            int x = Math.max(0, Math.min(e[2], w - 16)), y = Math.max(-16, Math.min(e[3] - 13, h - 26));
            go(game, e[0], x, y);
            // The key follows the edge the exit lies on (top UP, bottom DOWN, left LEFT, right
            // RIGHT); an exit inside the map, such as {1, 0, 336, 64, 5}, is entered with DOWN.
            int key = e[3] == 0 ? Game.UP : e[3] == h ? Game.DOWN : e[2] == 0 ? Game.LEFT : e[2] == w ? Game.RIGHT : Game.DOWN;
            game.call(game.canvas, "keyPressed", key);
            // A single frame with the key down must already trigger the exit and switch to the
            // loading screen 6.
            game.frame();
            game.call(game.canvas, "keyReleased", key);
            assertEquals(at, 6, game.screen());
            // Two more frames must finish loading the target stage and return to screen 7.
            game.frames(2);
            assertEquals(at, e[4], game.i("BattleItemMenu.stage"));
            assertEquals(at, 7, game.screen());
            x = game.i("BattleItemMenu.player.posX");
            y = game.i("BattleItemMenu.player.posY");
            w = game.i("BattleItemMenu.mapPixelWidth");
            h = game.i("BattleItemMenu.mapPixelHeight");
            // The landing point must lie inside the new map's range for the hero.
            assertTrue(at + " -> " + x + "," + y, x >= 0 && x <= w - 16 && y >= -16 && y <= h - 26);
            for (Object o : (Vector) game.get("BattleItemMenu.mapSprites")) {
                int ex = (Integer) field(o, "x"), ey = (Integer) field(o, "y");
                // The hero's feet (y+16 to y+26) and his 16 px width must not overlap any exit's
                // 16 px box in the new scene.
                assertFalse(at + " lands on exit " + field(o, "variant") + " at " + x + "," + y, (Integer) field(o, "kind") == 0
                        && ex + 16 >= x && ex <= x + 16 && ey + 16 >= y + 16 && ey <= y + 26);
            }
        }
    }

    @Test
    public void aQuestRewardGoesToTheMoneyOnThePanelNotTheHp() throws Exception {
        Game game = newGame();
        // Money starts at 95 so the 10 reward takes it to three digits.
        game.set("BattleItemMenu.player.money", 95);
        go(game, 12, 24, 90);
        // The first draw is odd here, which gives the delivery variant instead of the search one.
        game.set("BattleItemMenu.random", rolling(1, 0));
        talk(game, 24, 90);
        game.frames(2);
        game.press(Game.FIRE);
        assertEquals("送货任务", ((String[][]) game.get("Quest.questTexts"))[23][0]);
        page(game);

        go(game, 15, 100, 30);
        talk(game, 100, 30);
        assertEquals("得到10两银子", game.get("GameCanvas.messageText"));
        page(game);
        waitMessage(game);
        game.frame();
        assertEquals(105, game.i("BattleItemMenu.player.money"));
        assertEquals(50, game.i("BattleItemMenu.player.hp"));
        // With money at 105, the third digit position (148, 190) shows digit colour, while (118,
        // 172) in the HP field is still panel yellow.
        assertEquals("money shows three digits", digitColour(game), rgb(game, 148, 190));
        assertEquals("HP still two", 0xF8F800, rgb(game, 118, 172));
    }

    // ---- helpers ----

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones; any failure is rethrown with the field name.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static Game newGame() throws Exception {
        // Starts a game, presses FIRE for a new game and pages through the intro, leaving the hero
        // free in stage 0 at (260, 64).
        Game game = Game.start();
        game.press(Game.FIRE);
        page(game);
        return game;
    }

    /** Loads a scene the way an exit does: stage and position set, then the loading screen. */
    private static void go(Game game, int stage, int x, int y) {
        // Position is set before the reload so the new scene loads around it, and needReload with
        // screen 6 makes the next frame load the stage.
        game.set("BattleItemMenu.stage", stage);
        game.set("BattleItemMenu.player.posX", x);
        game.set("BattleItemMenu.player.posY", y);
        game.set("BattleItemMenu.needReload", true);
        game.set("GameCanvas.screen", 6);
        game.frame();
    }

    /** Stands at (x, y) and presses OK. */
    private static void talk(Game game, int x, int y) {
        game.set("BattleItemMenu.player.posX", x);
        game.set("BattleItemMenu.player.posY", y);
        game.press(Game.FIRE);
    }

    /** Presses -5 until the dialogue closes, waiting out cutscenes, slide-ins and fights. */
    private static void page(Game game) {
        // Stops when uiMode leaves 1 or state reaches 2, so a battle started from dialogue is left
        // to fight; it fails after 300 presses.
        for (int n = 0; mode(game) == 1 && game.i("BattleItemMenu.player.state") < 2; n++) {
            assertTrue("the dialogue never closed", n < 300);
            game.press(Game.FIRE);
        }
    }

    /** Attacks until the battle is over and its aftermath has passed. */
    private static void fight(Game game) {
        for (int n = 0; game.i("BattleItemMenu.player.state") == 2; n++) {
            assertTrue("the fight never ended", n < 300);
            // FIRE is pressed only on the player's turn when no damage is showing; otherwise a
            // frame is advanced, and more than 300 steps fail the test.
            if ((Boolean) game.get("BattleItemMenu.playerTurn") && !(Boolean) game.get("BattleItemMenu.player.showingDamage")) {
                game.press(Game.FIRE);
            } else {
                game.frame();
            }
        }
    }

    private static void walk(Game game, int key, BooleanSupplier until) {
        // Holds the key until the condition holds (up to 80 frames), then waits up to 10 frames
        // for the hero to stop on the map screen.
        game.call(game.canvas, "keyPressed", key);
        game.until(until, 80);
        game.call(game.canvas, "keyReleased", key);
        game.until(() -> game.i("BattleItemMenu.player.state") == 0 && game.screen() == 7, 10);
    }

    /** Opens the shop of a scene and chooses 买东西 (0) or 卖东西 (1). */
    private static void openShop(Game game, int stage, int choice) {
        go(game, stage, 80, 50);
        talk(game, 80, 50);
        game.frames(2);
        game.press(Game.DOWN, choice);
        game.press(Game.FIRE);
        // The buy screen is uiMode 6 and the sell screen 7, so choice 0 or 1 maps to 6 + choice.
        assertEquals(6 + choice, mode(game));
    }

    private static void waitMessage(Game game) {
        // Waits up to 30 frames for the on-screen message to go away.
        game.until(() -> !(Boolean) game.get("GameCanvas.showingMessage"), 30);
    }

    /** A Random whose next draws give |nextInt()| % 2 == rolls[0], rolls[1], ... */
    private static Random rolling(int... rolls) {
        // Tries seeds from 0 upwards until one yields the wanted parities, e.g. rolling(1, 0)
        // needs an odd first draw and an even second.
        for (long seed = 0; ; seed++) {
            Random r = new Random(seed);
            boolean fits = true;
            for (int roll : rolls) {
                fits &= Math.abs(r.nextInt()) % 2 == roll;
            }
            if (fits) {
                // A fresh Random with the same seed is returned, because the tested one has
                // already used up its draws.
                return new Random(seed);
            }
        }
    }

    private static int mode(Game game) {
        return game.i("BattleItemMenu.player.uiMode");
    }

    private static int quest(Game game, int n) {
        return ((int[]) game.get("Quest.questStates"))[n];
    }

    private static Vector list(Game game, String name) {
        return (Vector) game.get("BattleScreen." + name);
    }

    private static String lists(Game game) {
        // Joins the four lists and the deep string of itemCounts into one string, so a save and a
        // load can be compared in one assertion.
        return "" + list(game, "learnedSkills") + list(game, "ownedWeapons") + list(game, "ownedArmor")
                + list(game, "ownedConsumables") + java.util.Arrays.deepToString((int[][]) game.get("BattleScreen.itemCounts"));
    }

    private static int count(Game game, int row, int id) {
        // Row 0 holds weapon counts and row 2 consumable counts, indexed by item id.
        return ((int[][]) game.get("BattleScreen.itemCounts"))[row][id];
    }

    private static Vector kinds(Game game) {
        // A new Vector of each map sprite's kind, in sprite order.
        Vector kinds = new Vector();
        for (Object o : (Vector) game.get("BattleItemMenu.mapSprites")) {
            kinds.addElement(field(o, "kind"));
        }
        return kinds;
    }

    private static int rgb(Game game, int x, int y) {
        int[] px = new int[1];
        // Reads one pixel of the screen image and masks off alpha, so it can be compared with
        // 0xRRGGBB constants.
        game.screenImage.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    private static int colour(Object image) {
        javax.microedition.lcdui.Image im = (javax.microedition.lcdui.Image) image;
        int[] px = new int[1];
        // Samples the image's centre pixel as a colour that stands for the whole image.
        im.getRGB(px, 0, 1, im.getWidth() / 2, im.getHeight() / 2, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    private static int spriteColour(Game game) {
        return colour(game.get("BattleScreen.playerSprite"));
    }

    private static int digitColour(Game game) {
        return colour(game.get("BattleItemMenu.digitsImage"));
    }
}
