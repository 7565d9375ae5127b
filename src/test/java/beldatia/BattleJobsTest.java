/*
 * Drives real battles through the Game harness and checks the player, enemy and panel fields after
 * each step. Each test sets the stage, the hero's position and a seeded Random in BattleItemMenu,
 * then presses keys and runs frames from the test thread. Expected numbers are rebuilt from the
 * Enemy.stats row of whichever enemy kind spawned, so the checks hold for each kind the scene can
 * produce. The helpers share one order: newGameIn reaches the play screen, battleIn starts an
 * encounter, and waitForTurn holds each next key until canAct reports the hero's turn with no
 * damage, skill or message showing.
 */
package beldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/** The player's battle jobs and the rules they rest on. */
public class BattleJobsTest {

    /**
     * Stage 1 at (400, 100) is the town case: after 41 frames of holding DOWN the hero is still
     * walking (state 1), the step counter is 0 and no enemy exists. Stage 15 at (150, 20) with the
     * same seed is still walking after 40 frames and turns to battle state 2 on the 41st.
     */
    @Test
    public void randomBattleStartsAfterWalkingInTheWildButNeverInTown() throws Exception {
        Game town = newGameIn(1, 400, 100);
        town.call(town.canvas, "keyPressed", Game.DOWN);
        town.frames(41);
        assertEquals(1, town.i("BattleItemMenu.player.state"));
        assertEquals(0, town.get("GameCanvas.gameWorld.encounterSteps"));
        assertNull(town.get("BattleItemMenu.currentEnemy"));

        Game game = newGameIn(15, 150, 20);
        game.call(game.canvas, "keyPressed", Game.DOWN);
        game.frames(40);
        assertEquals(1, game.i("BattleItemMenu.player.state"));
        game.frame();
        assertEquals(2, game.i("BattleItemMenu.player.state"));
        game.call(game.canvas, "keyReleased", Game.DOWN);
        assertNotNull(game.get("BattleItemMenu.battleBackdrop"));
        assertTrue((Boolean) game.get("BattleItemMenu.playerTurn"));
        // The kind selects the Enemy.stats row, and with this stage and seed it comes out as 0 or
        // 1.
        int kind = enemyKind(game);
        assertTrue(kind == 0 || kind == 1);
        Game.Drawn d = game.drawn(1);
        String[] names = (String[]) game.get("Enemy.enemyNames");
        String[] categories = (String[]) game.get("Enemy.categoryNames");
        // Column 6 indexes Enemy.categoryNames, and column 4 is drawn as text beside the enemy's
        // name and the four command labels.
        assertTrue(d.texts().containsAll(Arrays.asList(names[kind], categories[stat(game, kind, 6)],
                String.valueOf(stat(game, kind, 4)), "攻击", "忍术", "物品", "逃跑")));
        // These panel digits are read back from where drawNumber cut them: hp starts at 50 and
        // chakra at 30 on a new hero.
        assertEquals(50, d.number(66, 171));
        assertEquals(30, d.number(66, 189));
    }

    @Test
    public void attackHurtsTheEnemyThenItsCounterattackLowersThePanelHp() throws Exception {
        // FIRE on the first command attacks. The enemy loses 10 + 1 minus column 1; with column 1
        // = 3, for example, it loses 8.
        Game game = battleIn(15);
        int kind = enemyKind(game);
        game.press(Game.FIRE);
        // The hit registers some frames after the key, so the test runs up to 100 frames until the
        // enemy's hp drops below its start value in column 4.
        game.until(() -> game.i("BattleItemMenu.currentEnemy.hp") < stat(game, kind, 4), 100);
        assertEquals(stat(game, kind, 4) - (10 + 1 - stat(game, kind, 1)), game.i("BattleItemMenu.currentEnemy.hp"));
        waitForTurn(game);
        // The counterattack costs column 0 minus 1. With column 0 = 6, for example, hp goes from
        // 50 to 45, and the panel at (66, 171) must show the same value.
        int hp = 50 - (stat(game, kind, 0) - 1);
        assertEquals(hp, game.i("BattleItemMenu.player.hp"));
        assertEquals(hp, game.drawn(1).number(66, 171));
    }

    @Test
    public void ninjutsuCostsChakraAndOnlyTheMatchingCategoryGetsHalfAttackMore() throws Exception {
        Game game = battleIn(15);
        int kind = enemyKind(game);
        // This enemy is in category 2, the category that learned skill 0 matches and skill 1 does
        // not.
        assertEquals(2, stat(game, kind, 6));
        Vector<Object> ninjutsu = list(game, "learnedSkills");
        // The appended skills sit below the entry the list already starts with, so one DOWN
        // selects skill 0 and two select skill 1.
        ninjutsu.addElement(0);
        ninjutsu.addElement(1);

        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // Skill 0 takes 5 chakra, leaving 25, and adds 5 (half of attack 10) to the plain damage.
        assertEquals(25, game.i("BattleItemMenu.player.chakra"));
        assertEquals(10 + 1 + 5 - stat(game, kind, 1), damageShown(game));
        waitForTurn(game);

        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.press(Game.DOWN, 2);
        game.press(Game.FIRE);
        // Skill 1 also takes 5 chakra, from 25 down to 20, but it deals only the plain 10 + 1
        // minus column 1 because the category does not match.
        assertEquals(20, game.i("BattleItemMenu.player.chakra"));
        assertEquals(10 + 1 - stat(game, kind, 1), damageShown(game));
    }

    @Test
    public void itemRaisesHpAndChakraUpToTheMaxWithoutUsingTheTurn() throws Exception {
        Game game = battleIn(15);
        // Row 2 of itemCounts is held by reference, so the write below and the later reads act on
        // the game's own array.
        int[] counts = ((int[][]) game.get("BattleScreen.itemCounts"))[2];
        list(game, "ownedConsumables").addElement(2);
        counts[2] = 1;
        // Hp and chakra are lowered first so that each restore has room to reach its cap.
        game.set("BattleItemMenu.player.hp", 20);
        game.set("BattleItemMenu.player.chakra", 10);

        game.press(Game.RIGHT, 2);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.RSK);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        waitForTurn(game);
        // Hp comes back to 50 and stops at the maximum. This read is taken after waitForTurn, so
        // no enemy attack came in between.
        assertEquals(50, game.i("BattleItemMenu.player.hp"));
        assertEquals(2, counts[1]);
        // Enemy state 0 and an untouched hp show that the item use neither passed the turn nor hit
        // the enemy.
        assertEquals(0, game.i("BattleItemMenu.currentEnemy.state"));
        assertEquals(stat(game, enemyKind(game), 4), game.i("BattleItemMenu.currentEnemy.hp"));

        // A plain attack is made here so that a new turn allows the next item use.
        game.press(Game.FIRE);
        waitForTurn(game);
        game.press(Game.RIGHT, 2);
        game.press(Game.FIRE);
        game.press(Game.DOWN, 2);
        game.press(Game.FIRE);
        waitForTurn(game);
        // Chakra rises from 10 to the cap of 30.
        assertEquals(30, game.i("BattleItemMenu.player.chakra"));
        // The last unit brings the count to 0 and removes id 2 from ownedConsumables.
        assertEquals(0, counts[2]);
        assertFalse(list(game, "ownedConsumables").contains(2));
    }

    @Test
    public void fleeingFailsOnAnOddRollAndTheEnemyAttacksThenSucceedsOnAnEvenOne() throws Exception {
        Game game = battleIn(15);
        int kind = enemyKind(game);
        // The seed is set just before the flee roll. LEFT wraps the command cursor to the last
        // command.
        game.set("BattleItemMenu.random", new Random(1));
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        assertEquals("很不幸!你没跑掉!", game.get("GameCanvas.messageText"));
        waitForTurn(game);
        // A failed flee still gives the enemy its attack, costing column 0 minus 1.
        assertEquals(50 - (stat(game, kind, 0) - 1), game.i("BattleItemMenu.player.hp"));

        game.set("BattleItemMenu.random", new Random(0));
        game.press(Game.FIRE);
        assertEquals(0, game.i("BattleItemMenu.player.state"));
        assertNull(game.get("BattleItemMenu.battleBackdrop"));
        assertNull(game.get("BattleItemMenu.currentEnemy"));
        // After escaping, the money at (128, 187) on the field panel is still 50.
        assertEquals(50, game.drawn(1).number(128, 187));
    }

    @Test
    public void winPaysMoneyAndExpAndLevelsUpAsThePanelAndStatusPageShow() throws Exception {
        Game game = battleIn(15);
        int kind = enemyKind(game);
        // The exp is one short of the level-2 threshold of 20.
        game.set("BattleItemMenu.player.exp", 19);
        assertTrue(winByAttacking(game).startsWith("得到" + stat(game, kind, 2) + "两银子"));
        int money = 50 + stat(game, kind, 2);
        // The threshold is subtracted on level-up. For example, with column 3 = 5 the exp goes 19
        // + 5 = 24, then 24 - 20 leaves 4.
        int exp = 19 + stat(game, kind, 3) - 20;
        assertEquals(0, game.i("BattleItemMenu.player.state"));
        assertEquals(money, game.i("BattleItemMenu.player.money"));
        assertEquals(exp, game.i("BattleItemMenu.player.exp"));
        assertEquals(2, game.i("BattleItemMenu.player.level"));
        // Level 2 brings maxHp +10, maxChakra +2 and attack +1, and it also refills hp and chakra.
        assertEquals(60, game.i("BattleItemMenu.player.maxHp"));
        assertEquals(60, game.i("BattleItemMenu.player.hp"));
        assertEquals(32, game.i("BattleItemMenu.player.maxChakra"));
        assertEquals(32, game.i("BattleItemMenu.player.chakra"));
        assertEquals(11, game.i("BattleItemMenu.player.attack"));

        Game.Drawn panel = game.drawn(1);
        // The panel positions are level (60, 169), hp/maxHp (98, 169)/(130, 169), chakra/maxChakra
        // (60, 187)/(90, 187) and money (128, 187).
        assertEquals(Arrays.asList(2, 60, 60, 32, 32, money), Arrays.asList(panel.number(60, 169), panel.number(98, 169),
                panel.number(130, 169), panel.number(60, 187), panel.number(90, 187), panel.number(128, 187)));
        // FIRE opens the pause menu and one DOWN selects the status page.
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        Game.Drawn status = game.drawn(1);
        assertTrue(status.texts().contains("等级: 2"));
        assertEquals(String.valueOf(money), status.valueOf("金钱:"));
        assertEquals(String.valueOf(exp), status.valueOf("当前经验值:"));
        // The status page shows 12, one more than player.attack. It adds the equipped weapon's
        // itemStats value, as the status page test in MenuJobsTest computes.
        assertEquals("12", status.valueOf("攻击力:"));
    }

    @Test
    public void losingWakesTheHeroInTheHospitalWithFullHpAndHisMoney() throws Exception {
        Game game = battleIn(15);
        // Hp 5 together with a failed flee lets the enemy's counterattack defeat the hero.
        game.set("BattleItemMenu.player.hp", 5);
        game.set("BattleItemMenu.random", new Random(1));
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        // State 4 marks the loss, and one more frame raises the defeat message.
        game.until(() -> game.i("BattleItemMenu.player.state") == 4, 100);
        game.frame();
        assertEquals("你被打败了!", game.get("GameCanvas.messageText"));
        // The loss passes through loading screen 6. Its next frame runs reloadScene and moves on
        // to play screen 7.
        game.until(() -> game.screen() == 6, 30);
        game.frame();
        assertEquals(7, game.screen());
        assertEquals(24, game.i("BattleItemMenu.stage"));
        assertEquals("医院", ((String[]) game.get("BattleItemMenu.placeNames"))[24]);
        // The hero wakes at (64, 64) in stage 24, walking, with hp refilled to 50 and money still
        // 50.
        assertEquals(Arrays.asList(64, 64, 0, 50, 50), Arrays.asList(game.i("BattleItemMenu.player.posX"),
                game.i("BattleItemMenu.player.posY"), game.i("BattleItemMenu.player.state"),
                game.i("BattleItemMenu.player.hp"), game.i("BattleItemMenu.player.money")));
        assertNull(game.get("BattleItemMenu.currentEnemy"));
        // The pause menu and status page (uiMode 3) still open after the defeat.
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.frame();
        assertEquals(3, game.i("BattleItemMenu.player.uiMode"));
    }

    @Test
    public void attackDamageIsAtLeastOne() throws Exception {
        // Stage 23 spawns an enemy whose column 1 exceeds 10 + 1, so the raw damage would be below
        // 1.
        Game game = battleIn(23);
        int kind = enemyKind(game);
        assertTrue(10 + 1 - stat(game, kind, 1) < 1);
        game.press(Game.FIRE);
        assertEquals(1, damageShown(game));
        game.until(() -> game.i("BattleItemMenu.currentEnemy.hp") < stat(game, kind, 4), 20);
        // Both the shown damage and the hp loss are clamped up to 1.
        assertEquals(stat(game, kind, 4) - 1, game.i("BattleItemMenu.currentEnemy.hp"));
    }

    @Test
    public void expStopsAtLevel41AndAWinGivesAtMostOneLevel() throws Exception {
        Game game = battleIn(15);
        // At level 41 a win adds no exp and no level.
        game.set("BattleItemMenu.player.level", 41);
        game.set("BattleItemMenu.player.exp", 7);
        winByAttacking(game);
        assertEquals(41, game.i("BattleItemMenu.player.level"));
        assertEquals(7, game.i("BattleItemMenu.player.exp"));

        game.set("BattleItemMenu.player.level", 1);
        // With 1000 exp at level 1, one win raises the hero to level 2 only, and just 20 is
        // subtracted. With column 3 = 5, for example, exp ends at 985.
        game.set("BattleItemMenu.player.exp", 1000);
        game.set("BattleItemMenu.random", new Random(1));
        // The first battle ended inside winByAttacking, so a new battle is started directly on the
        // world object.
        game.call(game.world, "startRandomEncounter");
        int kind = enemyKind(game);
        winByAttacking(game);
        assertEquals(2, game.i("BattleItemMenu.player.level"));
        assertEquals(1000 + stat(game, kind, 3) - 20, game.i("BattleItemMenu.player.exp"));
    }

    @Test
    public void battleMistakesShowTheirMessageAndTakeNothing() throws Exception {
        Game game = battleIn(15);
        int[] counts = ((int[][]) game.get("BattleScreen.itemCounts"))[2];
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        // The first ninjutsu entry does not work on this enemy. The cast is refused with a message
        // and the chakra stays at 30.
        game.press(Game.FIRE);
        assertEquals("只对人类的敌人有效!", game.get("GameCanvas.messageText"));
        waitForTurn(game);
        assertEquals(30, game.i("BattleItemMenu.player.chakra"));
        // With 4 chakra the cast is refused before any cost is taken, and no skill animation
        // starts.
        game.set("BattleItemMenu.player.chakra", 4);
        game.press(Game.FIRE);
        assertEquals("查克拉不足了", game.get("GameCanvas.messageText"));
        waitForTurn(game);
        assertEquals(4, game.i("BattleItemMenu.player.chakra"));
        assertFalse((Boolean) game.get("BattleItemMenu.player.skillActive"));

        // RSK leaves the ninjutsu list. After one item use, counts[0] reads 2.
        game.press(Game.RSK);
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals(2, counts[0]);
        // A second item in the same turn is refused with a message. The count stays at 2 and the
        // enemy has not acted.
        game.press(Game.RIGHT, 2);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals("一回合只能使用一次!", game.get("GameCanvas.messageText"));
        assertEquals(2, counts[0]);
        assertEquals(0, game.i("BattleItemMenu.currentEnemy.state"));
    }

    /** A new game begun in the given scene, the hero moved to (x, y). */
    private static Game newGameIn(int stage, int x, int y) throws Exception {
        // The stage is written before FIRE on the first main-menu entry, and the play screen must
        // appear within 5 frames.
        Game game = Game.start();
        game.set("BattleItemMenu.stage", stage);
        game.press(Game.FIRE);
        game.until(() -> game.screen() == 7, 5);
        game.set("BattleItemMenu.player.posX", x);
        game.set("BattleItemMenu.player.posY", y);
        // The seed makes encounter timing and enemy choice repeat from run to run.
        game.set("BattleItemMenu.random", new Random(1));
        return game;
    }

    /** A new game in the given wild scene, in the battle its walking counter starts, the hero's turn. */
    private static Game battleIn(int stage) throws Exception {
        Game game = newGameIn(stage, 150, 20);
        // Calling startRandomEncounter directly skips the walk that the first test uses.
        game.call(game.world, "startRandomEncounter");
        waitForTurn(game);
        return game;
    }

    /** Runs frames until the battle takes the hero's keys again. */
    private static void waitForTurn(Game game) {
        // Fails with an AssertionError after 200 frames.
        game.until(() -> canAct(game), 200);
    }

    private static boolean canAct(Game game) {
        // All four flags must agree: it is the hero's turn, and no damage number, skill animation
        // or message is showing.
        return (Boolean) game.get("BattleItemMenu.playerTurn") && !(Boolean) game.get("BattleItemMenu.player.showingDamage")
                && !(Boolean) game.get("BattleItemMenu.player.skillActive") && !(Boolean) game.get("GameCanvas.showingMessage");
    }

    /** Attacks turn after turn until the enemy falls and the battle closes; returns the reward message. */
    private static String winByAttacking(Game game) {
        // Each turn attacks, then runs frames until either a message appears or the hero may act
        // again. A message ends the loop once the enemy is gone and the message is closed.
        for (int turn = 0; turn < 10; turn++) {
            waitForTurn(game);
            game.press(Game.FIRE);
            game.until(() -> game.get("GameCanvas.messageText") != null || canAct(game), 200);
            String message = (String) game.get("GameCanvas.messageText");
            if (message != null) {
                game.until(() -> game.get("BattleItemMenu.currentEnemy") == null && !(Boolean) game.get("GameCanvas.showingMessage"), 30);
                return message;
            }
        }
        throw new AssertionError("enemy not beaten in 10 turns");
    }

    /** The damage number the enemy shows once the hero's attack or 忍术 lands. */
    private static int damageShown(Game game) {
        // The damage is read only after the enemy's showingDamage flag rises, within 30 frames.
        game.until(() -> (Boolean) game.get("BattleItemMenu.currentEnemy.showingDamage"), 30);
        return game.i("BattleItemMenu.currentEnemy.damage");
    }

    private static int enemyKind(Game game) {
        return game.i("BattleItemMenu.currentEnemy.enemyKind");
    }

    private static int stat(Game game, int kind, int column) {
        // The row is the enemy kind and the column selects one stat.
        return ((int[][]) game.get("Enemy.stats"))[kind][column];
    }

    @SuppressWarnings("unchecked")
    private static Vector<Object> list(Game game, String name) {
        return (Vector<Object>) game.get("BattleScreen." + name);
    }
}
