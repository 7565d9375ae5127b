package beldatia;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and drives the pause menu pages (状态/忍术/任务) and the shop buy and sell screens. All of them
 * share the same cursor fields, so every exit or tab change resets them. The static player must be
 * set before any paint or input call, because every method reads it.
 */
public class BattleItemMenu {

    static int sharedState = 0;

    static BattleScreen player;

    static Image cursorImage;
    static Image cursorImage2;
    static Image frameImage;

    // 页签: 状态/忍术/任务
    int tab = 0;
    // 列表首行索引
    int itemCursor = 0;
    // 当前选中索引
    int cursorCol = 0;
    // 弹出菜单选项
    int descMode = 0;
    boolean menuOpen = false;
    int subState = 0;
    int hpValue = 0;

    static final String[] menuTabs = new String[] { "状态", "忍术", "任务" };

    // 装备商店物品列表 (武器类 + 防具类), 随 tab 切换
    // tab=0 → 武器索引[0,4,8,12,16]; tab=1 → 防具索引[0,5,8,12,16]
    static final int[][] itemIndexes = new int[][] {
        { 0, 4, 8, 12, 16 },
        { 0, 5, 8, 12, 16 }
    };

    // 道具商店购买菜单
    static final String[][] buyActions = new String[][] {
        { "购买", "放弃" }
    };

    // 武器/防具商店购买菜单
    static final String[][] buyActionsB = new String[][] {
        { "购买", "放弃" },
        { "购买", "放弃" }
    };

    // 出售菜单 (武器/防具)
    static final String[][] sellActionsB = new String[][] {
        { "卖掉", "放弃" },
        { "卖掉", "放弃" }
    };

    // 出售菜单 (道具)
    static final String[][] sellActions = new String[][] {
        { "卖掉", "放弃" }
    };

    public final void paintPage(Graphics g) {
        // 标题栏
        drawBar(g, 0, 176, 0, 24);
        // 状态页用单面板, 其他用双面板
        if (tab == 0) {
            drawBar(g, 0, 176, 30, 202);
        } else {
            drawBar(g, 0, 176, 30, 133);
            drawBar(g, 0, 176, 139, 202);
        }
        // 页签
        g.setColor(0);
        for (int i = 0; i < menuTabs.length; i++) {
            // Tab titles sit 55 px apart, since (i<<6)-(i<<3)-i = 64i-8i-i = 55i. That puts them
            // at x 25, 80 and 135, and the cursor image at 6+55*tab.
            g.drawString(menuTabs[i], 25 + (i << 6) - (i << 3) - i, 9, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(cursorImage, 6 + (tab << 6) - (tab << 3) - tab, 8, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(g, menuTabs[tab], 25 + (tab << 6) - (tab << 3) - tab, 9, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);

        switch (tab) {
        case 0: { // ---- 状态页 ----
            g.drawImage(frameImage, 8, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString("姓名: 鸣人", 67, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString("等级: " + player.level, 67, 58, Graphics.TOP | Graphics.LEFT);
            // The clip keeps the six 18 px rows (6*18 = 108) inside the panel from y 88 to 195. It
            // must be reset to the full screen after the loop.
            g.setClip(0, 88, 176, 108);
            // The window always spans six of the nine rows 0..8. handleNavigation caps itemCursor
            // at 3, so i never passes 8.
            for (int i = itemCursor; i < itemCursor + 6; i++) {
                switch (i) {
                case 0:
                    // Shift binds looser than minus, so this is 88+(i-itemCursor)*18. The third
                    // visible row (offset 2) lands at y 124.
                    g.drawString("生命值:", 10, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(player.life + "/" + player.maxGold, 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawString("查克拉:", 10, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(player.attackPower + "/" + player.defense, 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawString("攻击力:", 10, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    // Shown attack is the base value plus column 1 of the skillStats[0] row picked
                    // by skillLevel. The same index selects the weapon name in the 当前武器 row.
                    g.drawString(String.valueOf(player.baseSpeed + BattleScreen.skillStats[0][player.skillLevel][1]), 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawString("防御力:", 10, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    // Shown defense is built the same way, from skillStats[1] and selectedSkill,
                    // which also names the armour in the 当前防护 row.
                    g.drawString(String.valueOf(player.comboCount + BattleScreen.skillStats[1][player.selectedSkill][1]), 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawString("金钱:", 10, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(player.goldLimit), 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.drawString("当前经验值:", 10, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(player.poisonTimer), 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                    g.drawString("升级经验值:", 10, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    // jumpHeights is only read for levels below 41. From level 41 on, the text
                    // "已满" is shown instead.
                    if (player.level < 41) {
                        g.drawString(String.valueOf(BattleScreen.jumpHeights[player.level]), 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString("已满", 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 7:
                    g.drawString("当前武器:", 10, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(BattleScreen.itemNames[0][player.skillLevel], 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 8:
                    g.drawString("当前防护:", 10, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString(BattleScreen.itemNames[1][player.selectedSkill], 88, 88 + (i - itemCursor << 4) + (i - itemCursor << 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            // The arrow points down while rows remain below the window, and up once the window
            // reaches its last position (itemCursor 3).
            if (itemCursor < 3) {
                g.drawString("∨", 168, 198, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawString("∧", 168, 198, Graphics.BOTTOM | Graphics.RIGHT);
            }
            g.setClip(0, 0, 176, 208);
            break;
        }

        case 1: { // ---- 忍术页 ----
            int sz = BattleScreen.effectQueue.size();
            // With more than five entries the list scrolls. itemCursor is the top visible index,
            // cursorCol the absolute selection, and cursorCol-itemCursor its row, which navigation
            // keeps between 0 and 4. Rows are 20 px apart, so row 3 sits at y 98.
            if (sz > 5) {
                for (int i = itemCursor; i < itemCursor + 5; i++) {
                    int item = ((Integer) BattleScreen.effectQueue.elementAt(i)).intValue();
                    g.drawString(BattleScreen.skillDescriptions[item][0], 10, 38 + (i - itemCursor << 4) + (i - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(BattleScreen.skillCosts[item]), 130, 38 + (i - itemCursor << 4) + (i - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                }
                int item = ((Integer) BattleScreen.effectQueue.elementAt(cursorCol)).intValue();
                g.drawImage(cursorImage2, 100, 38 + (cursorCol - itemCursor << 4) + (cursorCol - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                drawOutlinedString(g, BattleScreen.skillDescriptions[item][0], 10, 38 + (cursorCol - itemCursor << 4) + (cursorCol - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                // Entry 0 is the list title. Entries 1 onward are the detail lines for the lower
                // panel, 18 px apart from y 148.
                for (int j = 1; j < BattleScreen.skillDescriptions[item].length; j++) {
                    g.drawString(BattleScreen.skillDescriptions[item][j], 10, 148 + (j - 1 << 4) + (j - 1 << 1), Graphics.TOP | Graphics.LEFT);
                }
            } else if (sz > 0) {
                for (int i = 0; i < sz; i++) {
                    int item = ((Integer) BattleScreen.effectQueue.elementAt(i)).intValue();
                    g.drawString(BattleScreen.skillDescriptions[item][0], 10, 38 + (i << 4) + (i << 2), Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(BattleScreen.skillCosts[item]), 130, 38 + (i << 4) + (i << 2), Graphics.TOP | Graphics.LEFT);
                }
                int item = ((Integer) BattleScreen.effectQueue.elementAt(itemCursor)).intValue();
                g.drawImage(cursorImage2, 100, 38 + (itemCursor << 4) + (itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                drawOutlinedString(g, BattleScreen.skillDescriptions[item][0], 10, 38 + (itemCursor << 4) + (itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                for (int j = 1; j < BattleScreen.skillDescriptions[item].length; j++) {
                    g.drawString(BattleScreen.skillDescriptions[item][j], 10, 148 + (j - 1 << 4) + (j - 1 << 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
        }

        case 2: { // ---- 任务页 ----
            int sz = QuestManager.activeQuests.size();
            String title = null;
            if (sz > 5) {
                for (int i = itemCursor; i < itemCursor + 5; i++) {
                    int item = ((Integer) QuestManager.activeQuests.elementAt(i)).intValue();
                    // Quest ids below 15 are listed under the fixed label 主线任务 instead of their
                    // own first text line. Their detail lines still come from dialogTexts.
                    if (item < 15) {
                        title = "主线任务";
                        g.drawString(title, 10, 38 + (i - itemCursor << 4) + (i - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(QuestManager.dialogTexts[item][0], 10, 38 + (i - itemCursor << 4) + (i - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                    }
                }
                int item = ((Integer) QuestManager.activeQuests.elementAt(cursorCol)).intValue();
                g.drawImage(cursorImage2, 100, 38 + (cursorCol - itemCursor << 4) + (cursorCol - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                title = item < 15 ? "主线任务" : QuestManager.dialogTexts[item][0];
                drawOutlinedString(g, title, 10, 38 + (cursorCol - itemCursor << 4) + (cursorCol - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                for (int j = 1; j < QuestManager.dialogTexts[item].length; j++) {
                    g.drawString(QuestManager.dialogTexts[item][j], 10, 148 + (j - 1 << 4) + (j - 1 << 1), Graphics.TOP | Graphics.LEFT);
                }
            } else if (sz > 0) {
                for (int i = 0; i < sz; i++) {
                    int item = ((Integer) QuestManager.activeQuests.elementAt(i)).intValue();
                    if (item < 15) {
                        g.drawString("主线任务", 10, 38 + (i << 4) + (i << 2), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(QuestManager.dialogTexts[item][0], 10, 38 + (i << 4) + (i << 2), Graphics.TOP | Graphics.LEFT);
                    }
                }
                int item = ((Integer) QuestManager.activeQuests.elementAt(itemCursor)).intValue();
                g.drawImage(cursorImage2, 130, 38 + (itemCursor << 4) + (itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                title = item < 15 ? "主线任务" : QuestManager.dialogTexts[item][0];
                drawOutlinedString(g, title, 10, 38 + (itemCursor << 4) + (itemCursor << 2), Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                for (int j = 1; j < QuestManager.dialogTexts[item].length; j++) {
                    g.drawString(QuestManager.dialogTexts[item][j], 10, 148 + (j - 1 << 4) + (j - 1 << 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
        }
        }
    }

    public final void handleNavigation(int keyEvent) {
        int count = 0;
        switch (keyEvent) {
        // Leaving the menu sets player.stateTimer to 2 and clears the cursors, so the next opening
        // starts on the status tab.
        case -7:
            player.stateTimer = 2;
            tab = 0;
            itemCursor = 0;
            cursorCol = 0;
            descMode = 0;
            break;
        case 54: // 6: 下一页签
        case -4:
            // Tabs wrap from 2 back to 0. Both cursors reset, so an index from one list is never
            // applied to another.
            tab = (tab < 2) ? tab + 1 : 0;
            itemCursor = 0;
            cursorCol = 0;
            break;
        case 52: // 4: 上一页签
        case -3:
            tab = (tab > 0) ? tab - 1 : 2;
            itemCursor = 0;
            cursorCol = 0;
            break;
        case 56: // 8: 下移
        case -2:
            // The status tab has a fixed nine rows, so its window top stops at 9-6 = 3. count
            // stays 0 for this tab, so the block below does nothing.
            switch (tab) {
            case 0:
                itemCursor = (itemCursor < 3) ? itemCursor + 1 : 3;
                break;
            case 1:
                count = BattleScreen.effectQueue.size();
                break;
            case 2:
                count = QuestManager.activeQuests.size();
                break;
            }
            // Both cursors advance together until the window top hits count-5. After that only the
            // selection moves, up to count-1. With count 8 the top stops at 3 and the selection at
            // 7.
            if (count > 5) {
                itemCursor = (itemCursor < count - 5) ? itemCursor + 1 : count - 5;
                cursorCol = (cursorCol < count - 1) ? cursorCol + 1 : count - 1;
            } else if (count > 0) {
                itemCursor = (itemCursor < count - 1) ? itemCursor + 1 : count - 1;
                cursorCol = (cursorCol < count - 1) ? cursorCol + 1 : count - 1;
            }
            break;
        case 50: // 2: 上移
        case -1:
            switch (tab) {
            case 0:
                itemCursor = (itemCursor > 0) ? itemCursor - 1 : 0;
                break;
            case 1:
                count = BattleScreen.effectQueue.size();
                break;
            case 2:
                count = QuestManager.activeQuests.size();
                break;
            }
            // Up is ignored on an empty list. Both cursors drop together and stop at 0, which
            // keeps the selection within the window.
            if (count > 0) {
                itemCursor = (itemCursor > 0) ? itemCursor - 1 : 0;
                cursorCol = (cursorCol > 0) ? cursorCol - 1 : 0;
            }
            break;
        }
    }

    // ======================================================
    // 商店购买菜单
    // player.hp == 0 时: 道具商店, 仅显示道具列表
    // player.hp != 0 时: 显示 "武器/防具" 双页
    // ======================================================

    public final void paintBuyMenu(Graphics g) {
        // hp 0 selects the single-list item shop. Any other value selects the two-tab weapon and
        // armour shop.
        if (player.hp == 0) {
            // 道具商店: 单列表
            drawBar(g, 0, 176, 0, 24);
            drawBar(g, 0, 176, 30, 133);
            drawBar(g, 0, 176, 139, 202);
            g.setColor(0);
            g.drawString("购买道具", 88, 9, Graphics.HCENTER | Graphics.TOP);
            // Five rows are always drawn from itemCursor, so itemNames[2] needs at least five
            // entries.
            for (int i = itemCursor; i < itemCursor + 5; i++) {
                g.drawString(BattleScreen.itemNames[2][i], 10, 38 + (i - itemCursor << 4) + (i - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(cursorImage2, 70, 38 + (cursorCol - itemCursor << 4) + (cursorCol - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(g, BattleScreen.itemNames[2][cursorCol], 10, 38 + (cursorCol - itemCursor << 4) + (cursorCol - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
            drawItemEffects(g, cursorCol);
            if (menuOpen) {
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
                // itemIndexes maps a list position to an item id. On the armour tab, position 1 is
                // item 5.
                drawWeaponStats(g, itemIndexes[tab][cursorCol]);
                break;
            case 1: // 购买防具
                drawOutlinedString(g, "购买防具", 132, 9, Graphics.HCENTER | Graphics.TOP);
                drawArmorStats(g, itemIndexes[tab][cursorCol]);
                break;
            }
            // 物品列表
            for (int i = itemCursor; i < itemCursor + 5; i++) {
                g.drawString(BattleScreen.itemNames[tab][itemIndexes[tab][i]], 10, 38 + (i - itemCursor << 4) + (i - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(cursorImage2, 70, 38 + (cursorCol - itemCursor << 4) + (cursorCol - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(g, BattleScreen.itemNames[tab][itemIndexes[tab][cursorCol]], 10, 38 + (cursorCol - itemCursor << 4) + (cursorCol - itemCursor << 2), Graphics.TOP | Graphics.LEFT);
            if (menuOpen) {
                drawTextList(g, buyActionsB);
            }
        }
    }

    public final void handleBuyInput(int keyEvent) {
        if (player.hp == 0) {
            // 道具商店购买模式
            if (!menuOpen) {
                // 浏览模式: 光标移动
                switch (keyEvent) {
                case -7: // 返回
                    // Leaving the shop sets stateTimer to 0 and clears every cursor and subState.
                    player.stateTimer = 0;
                    cursorCol = 0;
                    tab = 0;
                    itemCursor = 0;
                    descMode = 0;
                    subState = 0;
                    break;
                case -2: case 56: // 下移
                    // The selection stops at the last item. The window top stops at length-5 so
                    // five rows stay filled.
                    cursorCol = (cursorCol < (BattleScreen.itemNames[2].length - 1)) ?
                        cursorCol + 1 : BattleScreen.itemNames[2].length - 1;
                    itemCursor = (itemCursor < (BattleScreen.itemNames[2].length - 5)) ?
                        itemCursor + 1 : BattleScreen.itemNames[2].length - 5;
                    break;
                case -1: case 50: // 上移
                    cursorCol = (cursorCol > 0) ? (cursorCol - 1) : 0;
                    itemCursor = (itemCursor > 0) ? (itemCursor - 1) : 0;
                    break;
                case -6: case -5: case 53: // 确认 → 打开菜单
                    menuOpen = true;
                    descMode = 0;
                    break;
                }
            } else {
                // 菜单模式: 上下选择 购买/放弃
                switch (keyEvent) {
                case -7: // 返回
                    menuOpen = false;
                    descMode = 0;
                    break;
                case -2: case 56: // 下
                    // With only two options, up and down both toggle descMode between 0 and 1.
                    descMode = (descMode < 1) ? 1 : 0;
                    break;
                case -1: case 50: // 上
                    descMode = (descMode > 0) ? 0 : 1;
                    break;
                case -6: case -5: case 53: // 确认选项
                    switch (descMode) {
                    case 0: // --- 购买 ---
                        // Column 2 of the item's skillStats row is its price. Gold is only taken
                        // when the player can pay the full price.
                        if (player.goldLimit >= BattleScreen.skillStats[2][cursorCol][2]) {
                            player.goldLimit -= BattleScreen.skillStats[2][cursorCol][2];
                            // The queue holds each owned id once, and imageCache counts the
                            // copies. The first purchase adds the id and sets its count to 1.
                            if (BattleScreen.buffQueue.contains(new Integer(cursorCol))) {
                                BattleScreen.imageCache[2][cursorCol]++;
                            } else {
                                BattleScreen.buffQueue.addElement(new Integer(cursorCol));
                                BattleScreen.imageCache[2][cursorCol] = 1;
                            }
                            // The action menu stays open after a purchase, so the item can be
                            // bought again. Only 放弃 or -7 closes it.
                            GameCanvas.showMessage("已成功购买" + BattleScreen.itemNames[2][cursorCol], 104, 10);
                        } else {
                            GameCanvas.showMessage("你的金钱不够，先去赚钱吧!", 104, 10);
                        }
                        break;
                    case 1: // --- 放弃 ---
                        menuOpen = false;
                        descMode = 0;
                        break;
                    }
                    break;
                }
            }
        } else {
            // 武器/防具商店: 双页签切换
            if (!menuOpen) {
                switch (keyEvent) {
                case -7: // 返回
                    player.stateTimer = 0;
                    cursorCol = 0;
                    tab = 0;
                    itemCursor = 0;
                    descMode = 0;
                    subState = 0;
                    break;
                case -6: case -5: case 53: // 确认 → 打开
                    menuOpen = true;
                    descMode = 0;
                    break;
                case 54: case -4: // 右
                    // With just two tabs, left and right both flip between 0 and 1.
                    tab = (tab < 1) ? 1 : 0;
                    cursorCol = 0;
                    itemCursor = 0;
                    break;
                case 52: case -3: // 左
                    tab = (tab > 0) ? 0 : 1;
                    cursorCol = 0;
                    itemCursor = 0;
                    break;
                case -2: case 56: // 下移
                    cursorCol = (cursorCol < itemIndexes[tab].length - 1) ?
                        cursorCol + 1 : itemIndexes[tab].length - 1;
                    itemCursor = (itemCursor < itemIndexes[tab].length - 5) ?
                        itemCursor + 1 : itemIndexes[tab].length - 5;
                    break;
                case -1: case 50: // 上移
                    cursorCol = (cursorCol > 0) ? (cursorCol - 1) : 0;
                    itemCursor = (itemCursor > 0) ? (itemCursor - 1) : 0;
                    break;
                }
            } else {
                switch (keyEvent) {
                case -7: // 返回
                    menuOpen = false;
                    descMode = 0;
                    break;
                case -2: case 56: // 下
                    descMode = (descMode < 1) ? 1 : 0;
                    break;
                case -1: case 50: // 上
                    descMode = (descMode > 0) ? 0 : 1;
                    break;
                case -6: case -5: case 53: // 确认选项
                    switch (descMode) {
                    case 0: // 购买
                        // Weapons are recorded in weaponQueue and armour in armorQueue. Both
                        // follow the same once-per-id, counted-copies rule under imageCache[tab].
                        Vector vec = (tab == 0) ? BattleScreen.weaponQueue : BattleScreen.armorQueue;
                        if (player.goldLimit >= BattleScreen.skillStats[tab][itemIndexes[tab][cursorCol]][2]) {
                            player.goldLimit -= BattleScreen.skillStats[tab][itemIndexes[tab][cursorCol]][2];
                            if (vec.contains(new Integer(itemIndexes[tab][cursorCol]))) {
                                BattleScreen.imageCache[tab][itemIndexes[tab][cursorCol]]++;
                            } else {
                                vec.addElement(new Integer(itemIndexes[tab][cursorCol]));
                                BattleScreen.imageCache[tab][itemIndexes[tab][cursorCol]] = 1;
                            }
                            GameCanvas.showMessage("已成功购买" + BattleScreen.itemNames[tab][itemIndexes[tab][cursorCol]], 104, 10);
                        } else {
                            GameCanvas.showMessage("你的金钱不够，先去赚钱吧!", 104, 10);
                        }
                        break;
                    case 1: // 放弃
                        menuOpen = false;
                        descMode = 0;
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
        if (player.hp == 0) {
            drawBar(g, 0, 176, 0, 24);
            drawBar(g, 0, 176, 30, 133);
            drawBar(g, 0, 176, 139, 202);
            g.setColor(0);
            g.drawString("出售道具", 88, 9, Graphics.HCENTER | Graphics.TOP);
            // Row 2 is passed for the item shop. Otherwise the current tab picks weapons or
            // armour.
            drawItemList(g, 2);
            if (menuOpen) {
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
            drawItemList(g, tab);
            if (menuOpen) {
                drawTextList(g, sellActionsB);
            }
        }
    }

}
