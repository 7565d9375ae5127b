package beldatia;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the effect animations and the tabbed item list with its stat panels,
// and handles the keys for switching tabs, scrolling and using or discarding items.
public class BattleItemMenu {
    static BattleScreen player;
    boolean busy;
    boolean actionDone;
    String[] menuLabels = {"买东西", "卖东西", "返回"};
    int tab;
    int cursor;
    int action;
    boolean dialogOpen;
    int scrollTop;
    static final String[] equipNames = {"武器", "防具", "道具"};
    static Vector effects = new Vector();
    static Image flashImage;
    static Image handleImage;
    static Image cursorImage;
    static Image cursorImage2;
    static int baseOffset;
    int animState;
    int animCursor;
    static Random random = new Random();
    int choice;
    int hpValue;
    int mpValue;
    static int scrollX;
    static int scrollY;

    public final void paintAnimation(Graphics g) {
        switch (animState) {
            case 0:
                g.setColor(0);
                // Only the top 160 rows are blanked.
                g.fillRect(0, 0, 176, 160);
                return;
            case 1:
                // Three calls move the player up 8 pixels each (24 in all), then five calls move
                // it right 8 each (40 in all). The ninth call runs loadScript(3, 0, 0) and clears
                // busy.
                if (choice++ < 3) {
                    player.stage = 2;
                    BattleScreen p = player;
                    p.posY -= 8;
                    return;
                } else if (choice < 9) {
                    player.stage = 1;
                    BattleScreen p2 = player;
                    p2.posX += 8;
                    return;
                } else {
                    player.stage = 2;
                    loadScript(3, 0, 0);
                    busy = false;
                    return;
                }
            case 2:
                int i = choice;
                choice = i + 1;
                // choice is read before the increment, so frame numbers here start at 0. Frames 0
                // to 2 flash, frame 31 sets actionDone and frame 60 ends the effect. Every other
                // frame cycles the handle animation.
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                        drawFlash(g, choice);
                        break;
                    case 31:
                        actionDone = true;
                        drawHandle(g, 1);
                        break;
                    case 60:
                        busy = false;
                        animCursor = -1;
                        break;
                    default:
                        // Every third frame the effect jumps to a new spot, with hpValue and
                        // mpValue used as its screen position. nextInt() % 20 lies in -19..19, so
                        // x stays within 71..109 and y within 41..79.
                        int i2 = choice % 3;
                        if (i2 == 0) {
                            hpValue = 90 + (random.nextInt() % 20);
                            mpValue = 60 + (random.nextInt() % 20);
                        }
                        drawHandle(g, i2);
                        break;
                }
                // drawFlash and drawHandle leave a narrow clip behind, so it is widened back to
                // the full 176 x 208 screen.
                g.setClip(0, 0, 176, 208);
                return;
            case 3:
                if (choice++ < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    // After three flash calls the image stays drawn, 6 pixels right of the effect
                    // position, on every later call.
                    g.drawImage(NpcSprite.npcImages[1], hpValue + 6, mpValue, 20);
                    return;
                }
            case 4:
                if (choice++ < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    // After three flash calls busy and actionDone are cleared and
                    // player.stateTimer goes back to 0.
                    busy = false;
                    actionDone = false;
                    player.stateTimer = 0;
                    return;
                }
            case 5:
                // Over eight calls the sprite cycles through columns 1, 2, 1, 0 while the player
                // moves down 8 pixels per call, 64 in all.
                if (choice++ < 8) {
                    // The clip is one 15-pixel column wide, so shifting the sheet left by 15 or 30
                    // shows its second or third column.
                    g.setClip(player.posX - scrollX, player.posY - scrollY, 15, player.bodyHeight);
                    switch (choice % 4) {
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
                    player.stage = 3;
                    BattleScreen p3 = player;
                    p3.posY += 8;
                    if (choice == 7) {
                        animCursor = -1;
                        return;
                    }
                    return;
                } else {
                    player.stage = 1;
                    busy = false;
                    actionDone = true;
                    return;
                }
            case 6:
                if (choice++ == 0) {
                    // On the first call the entries of the matching kind are removed from effects.
                    // The next call draws flash frame 2 and the third ends the effect.
                    for (int f2 = 0; f2 < effects.size(); f2++) {
                        if (((NpcSprite) effects.elementAt(f2)).kind == 6) {
                            effects.removeElementAt(f2);
                        }
                    }
                    drawFlash(g, choice);
                    return;
                } else if (choice < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    busy = false;
                    actionDone = true;
                    return;
                }
            case 7:
                if (choice++ == 0) {
                    for (int f3 = 0; f3 < effects.size(); f3++) {
                        if (((NpcSprite) effects.elementAt(f3)).kind == 7) {
                            effects.removeElementAt(f3);
                        }
                    }
                    drawFlash(g, choice);
                    return;
                } else if (choice < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    busy = false;
                    return;
                }
            case 8:
                if (choice++ == 0) {
                    for (int f4 = 0; f4 < effects.size(); f4++) {
                        if (((NpcSprite) effects.elementAt(f4)).kind == 8) {
                            effects.removeElementAt(f4);
                        }
                    }
                    drawFlash(g, choice);
                    return;
                } else if (choice < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    busy = false;
                    actionDone = true;
                    return;
                }
            case 9:
                if (choice++ == 0) {
                    for (int f5 = 0; f5 < effects.size(); f5++) {
                        if (((NpcSprite) effects.elementAt(f5)).kind == 9) {
                            effects.removeElementAt(f5);
                        }
                    }
                    drawFlash(g, choice);
                    return;
                } else if (choice < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    busy = false;
                    actionDone = true;
                    return;
                }
            case 10:
                if (choice++ < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    g.drawImage(NpcSprite.npcImages[23], hpValue + 6, mpValue, 20);
                    actionDone = true;
                    return;
                }
            case 11:
                // From here on the kind removed is one less than the state: 11 removes kind 10, 12
                // kind 11, 13 kind 12.
                if (choice++ == 0) {
                    for (int f6 = 0; f6 < effects.size(); f6++) {
                        if (((NpcSprite) effects.elementAt(f6)).kind == 10) {
                            effects.removeElementAt(f6);
                        }
                    }
                    drawFlash(g, choice);
                    return;
                } else if (choice < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    busy = false;
                    actionDone = true;
                    return;
                }
            case 12:
                if (choice++ == 0) {
                    for (int f7 = 0; f7 < effects.size(); f7++) {
                        if (((NpcSprite) effects.elementAt(f7)).kind == 11) {
                            effects.removeElementAt(f7);
                        }
                    }
                    drawFlash(g, choice);
                    return;
                } else if (choice < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    busy = false;
                    actionDone = true;
                    return;
                }
            case 13:
                if (choice++ == 0) {
                    for (int f8 = 0; f8 < effects.size(); f8++) {
                        if (((NpcSprite) effects.elementAt(f8)).kind == 12) {
                            effects.removeElementAt(f8);
                        }
                    }
                    drawFlash(g, choice);
                    return;
                } else if (choice < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    busy = false;
                    actionDone = true;
                    return;
                }
            case 14:
                if (choice++ < 3) {
                    drawFlash(g, choice);
                    return;
                } else {
                    g.drawImage(NpcSprite.npcImages[2], hpValue + 6, mpValue, 20);
                    actionDone = true;
                    return;
                }
            case 20:
                if (choice++ < 3) {
                    drawFlash(g, choice);
                    return;
                } else if (choice < 7) {
                    g.drawImage(NpcSprite.npcImages[24], hpValue + 6, mpValue, 20);
                    hpValue -= 4;
                    return;
                } else {
                    actionDone = true;
                    busy = false;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Draws one frame of flashImage by clipping to the frame's box and shifting the image so that
     * frame lands inside it. Frame 0 is the top 24 x 31 of the image, frame 1 starts 31 rows down
     * and frame 2 starts 50 rows down. Any other state draws nothing. The clip is left narrowed.
     */
    private final void drawFlash(Graphics g, int state) {
        switch (state) {
            case 0:
                g.setClip(hpValue, mpValue, 24, 31);
                g.drawImage(flashImage, hpValue, mpValue, 20);
                return;
            case 1:
                g.setClip(hpValue + 2, mpValue + 3, 24, 19);
                g.drawImage(flashImage, hpValue + 2, (mpValue + 3) - 31, 20);
                return;
            case 2:
                g.setClip(hpValue + 2, mpValue - 6, 24, 18);
                g.drawImage(flashImage, hpValue + 2, (mpValue - 6) - 50, 20);
                return;
            default:
                return;
        }
    }

    /**
     * The handle is always drawn whole at (76, 60) first. Then one frame from the same image is
     * placed at the effect position: frame 0 is the 9 x 9 box at (15, 66) in the image, frame 1
     * the 15 x 14 box at (0, 64), frame 2 the 23 x 21 box at (0, 43).
     */
    private final void drawHandle(Graphics g, int state) {
        g.setClip(76, 60, 29, 43);
        g.drawImage(handleImage, 76, 60, 20);
        switch (state) {
            case 0:
                g.setClip(hpValue, mpValue, 9, 9);
                g.drawImage(handleImage, hpValue - 15, (mpValue - 66) - 0, 20);
                return;
            case 1:
                g.setClip(hpValue - 3, mpValue - 2, 15, 14);
                g.drawImage(handleImage, (hpValue - 3) - 0, ((mpValue - 2) - 64) - 0, 20);
                return;
            case 2:
                g.setClip(hpValue - 7, mpValue - 6, 23, 21);
                g.drawImage(handleImage, (hpValue - 7) - 0, ((mpValue - 6) - 43) - 0, 20);
                return;
            default:
                return;
        }
    }

    public final void paintTabs(Graphics g) {
        drawBar(g, 0, 176, 0, 24);
        drawBar(g, 0, 176, 30, 133);
        drawBar(g, 0, 176, 139, 202);
        g.setColor(0);
        // tabs are 55 pixels apart
        for (int i = 0; i < equipNames.length; i++) {
            g.drawString(equipNames[i], (((i * 64) - (i * 8)) - i) + 24 + 1, 9, 20);
        }
        // The labels sit at 55 * i + 25, and the cursor sits 19 pixels left of the selected one.
        // The selected label is redrawn outlined at the same spot. For tab 2 the label is at 135
        // and the cursor at 116.
        g.drawImage(cursorImage, (((this.tab * 64) - (this.tab * 8)) - this.tab) + 6, 8, 20);
        drawOutlinedString(g, equipNames[this.tab], (((this.tab * 64) - (this.tab * 8)) - this.tab) + 25, 9, 20);
        drawItemList(g, this.tab);
    }

    /**
     * Category 0, 1, 2 reads skillQueue, armorQueue, buffQueue. Each holds item indices as
     * Integers, with the quantity in imageCache[category][index]. An empty list shows a
     * placeholder centred at x 88 (anchor 17 is top plus horizontal centre).
     */
    public final void drawItemList(Graphics g, int category) {
        Vector items = null;
        switch (category) {
            case 0:
                items = BattleScreen.skillQueue;
                break;
            case 1:
                items = BattleScreen.armorQueue;
                break;
            case 2:
                items = BattleScreen.buffQueue;
                break;
        }
        g.setColor(0);
        int count = items.size();
        if (count > 5) {
            int x2 = 0;
            int y3 = 0;
            // Shows the five-entry window starting at scrollTop, which needs scrollTop to be at
            // most count - 5. The down-key handling keeps that bound.
            for (int i = this.scrollTop; i < this.scrollTop + 5; i++) {
                int idx = ((Integer) items.elementAt(i)).intValue();
                int row = i - this.scrollTop;
                // Rows are 20 pixels apart (16 + 4), so row 4 is at y 118. The name goes at x 10
                // and the quantity at x 120.
                g.drawString(BattleScreen.itemNames[category][idx], 10, 38 + (row * 16) + (row * 4), 20);
                g.drawString(String.valueOf(BattleScreen.imageCache[category][idx]), 120, 38 + (row * 16) + (row * 4), 20);
            }
            int selected = ((Integer) items.elementAt(this.cursor)).intValue();
            // The cursor goes on the row of the selection within the window, cursor - scrollTop.
            g.drawImage(cursorImage2, 70, 38 + (((this.cursor - this.scrollTop) * 16) + ((this.cursor - this.scrollTop) * 4)), 20);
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
            int x3 = 0;
            for (int i2 = 0; i2 < count; i2++) {
                int idx2 = ((Integer) items.elementAt(i2)).intValue();
                g.drawString(BattleScreen.itemNames[category][idx2], 10, 38 + (i2 * 16) + (i2 * 4), 20);
                g.drawString(String.valueOf(BattleScreen.imageCache[category][idx2]), 120, 38 + (i2 * 16) + (i2 * 4), 20);
            }
            // With five or fewer entries the selection is read from scrollTop, not cursor.
            // handleKey keeps the two equal for short lists.
            int selected2 = ((Integer) items.elementAt(this.scrollTop)).intValue();
            g.drawImage(cursorImage2, 70, 38 + (this.scrollTop * 16) + (this.scrollTop * 4), 20);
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
     * skillStats[0][idx] holds the required level, the attack value and the price, in that order.
     */
    private final void drawWeaponStats(Graphics g, int idx) {
        g.setColor(0);
        g.drawString("攻击力", 10, 148, 20);
        g.drawString(String.valueOf(BattleScreen.skillStats[0][idx][1]), 100, 148, 20);
        g.drawString("所需等级", 10, 166, 20);
        g.drawString(String.valueOf(BattleScreen.skillStats[0][idx][0]), 100, 166, 20);
        if (player.stateTimer == 6) {
            g.drawString("买入价格", 10, 184, 20);
            g.drawString(String.valueOf(BattleScreen.skillStats[0][idx][2]), 100, 184, 20);
            return;
        }
        g.drawString("出售价格", 10, 184, 20);
        // Unless stateTimer is 6 the panel shows the sell price, which is half the buy price
        // rounded down: 75 for 150, 37 for 75.
        g.drawString(String.valueOf(BattleScreen.skillStats[0][idx][2] >> 1), 100, 184, 20);
    }

    private final void drawArmorStats(Graphics g, int idx) {
        g.setColor(0);
        g.drawString("防御力", 10, 148, 20);
        g.drawString(String.valueOf(BattleScreen.skillStats[1][idx][1]), 100, 148, 20);
        g.drawString("所需等级", 10, 166, 20);
        g.drawString(String.valueOf(BattleScreen.skillStats[1][idx][0]), 100, 166, 20);
        if (player.stateTimer == 6) {
            g.drawString("买入价格", 10, 184, 20);
            g.drawString(String.valueOf(BattleScreen.skillStats[1][idx][2]), 100, 184, 20);
            return;
        }
        g.drawString("出售价格", 10, 184, 20);
        g.drawString(String.valueOf(BattleScreen.skillStats[1][idx][2] >> 1), 100, 184, 20);
    }

    /**
     * For category 2, skillStats[2][idx] holds the effect type, its amount and the price. Types 0
     * and 1 show no amount.
     */
    private final void drawItemEffects(Graphics g, int idx) {
        g.setColor(0);
        switch (BattleScreen.skillStats[2][idx][0]) {
            case 0:
                g.drawString("解除中毒和狂犬病", 10, 148, 20);
                break;
            case 1:
                g.drawString("解除虚弱状态", 10, 148, 20);
                break;
            case 2:
                g.drawString("加血", 10, 148, 20);
                g.drawString(String.valueOf(BattleScreen.skillStats[2][idx][1]), 100, 148, 20);
                break;
            case 3:
                g.drawString("加查卡拉", 10, 148, 20);
                g.drawString(String.valueOf(BattleScreen.skillStats[2][idx][1]), 100, 148, 20);
                break;
        }
        if (player.stateTimer == 6) {
            g.drawString("买入价格", 10, 166, 20);
            g.drawString(String.valueOf(BattleScreen.skillStats[2][idx][2]), 100, 166, 20);
            return;
        }
        g.drawString("出售价格", 10, 166, 20);
        g.drawString(String.valueOf(BattleScreen.skillStats[2][idx][2] >> 1), 100, 166, 20);
    }

    /**
     * Lists the labels of items[tab] 18 pixels apart from y 86, with entry action drawn outlined.
     */
    private final void drawTextList(Graphics g, String[][] items) {
        drawBar(g, 64, 112, 78, 124);
        g.setColor(0);
        for (int i = 0; i < items[this.tab].length; i++) {
            g.drawString(items[this.tab][i], 76, 86 + (i * 16) + (i * 2), 20);
        }
        drawOutlinedString(g, items[this.tab][this.action], 76 - 0, 86 + (this.action * 16) + (this.action * 2), 20);
    }

    public final void handleKey(int key) {
        int total2;
        int total3;
        if (!this.dialogOpen) {
            // Key codes 50, 52, 53, 54 and 56 are the keypad characters '2', '4', '5', '6' and
            // '8'. They are handled like up, left, select, right and down.
            switch (key) {
                case -7:
                    // Sets player.stateTimer to 2 and resets tab, window, cursor and action, so
                    // the next visit starts on the first entry of the first tab.
                    player.stateTimer = 2;
                    this.tab = 0;
                    this.scrollTop = 0;
                    this.cursor = 0;
                    this.action = 0;
                    return;
                case -6:
                case -5:
                case 53:
                    switch (this.tab) {
                        case 0:
                            // The dialog opens only for a non-empty list, so the dialog branch can
                            // read the entry at cursor without a size check.
                            if (BattleScreen.skillQueue.size() > 0) {
                                this.dialogOpen = true;
                                return;
                            }
                            return;
                        case 1:
                            if (BattleScreen.armorQueue.size() > 0) {
                                this.dialogOpen = true;
                                return;
                            }
                            return;
                        case 2:
                            if (BattleScreen.buffQueue.size() > 0) {
                                this.dialogOpen = true;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case -4:
                case 54:
                    // Tabs wrap 0, 1, 2, 0. The position is reset because each tab shows a
                    // different Vector.
                    this.tab = this.tab < 2 ? this.tab + 1 : 0;
                    this.scrollTop = 0;
                    this.cursor = 0;
                    return;
                case -3:
                case 52:
                    this.tab = this.tab > 0 ? this.tab - 1 : 2;
                    this.scrollTop = 0;
                    this.cursor = 0;
                    return;
                case -2:
                case 56:
                    switch (this.tab) {
                        case 0:
                            total2 = BattleScreen.skillQueue.size();
                            break;
                        case 1:
                            total2 = BattleScreen.armorQueue.size();
                            break;
                        case 2:
                            total2 = BattleScreen.buffQueue.size();
                            break;
                        default:
                            total2 = 0;
                            break;
                    }
                    if (total2 > 5) {
                        // scrollTop and cursor step together, so the highlight stays on the top
                        // row until the window reaches the end. With 8 entries, three presses give
                        // scrollTop 3 and cursor 3. The fourth press keeps scrollTop at 3 (8 - 5)
                        // and moves cursor to 4, the second row.
                        this.scrollTop = this.scrollTop < total2 - 5 ? this.scrollTop + 1 : total2 - 5;
                        this.cursor = this.cursor < total2 - 1 ? this.cursor + 1 : total2 - 1;
                        return;
                    } else if (total2 > 0) {
                        // With five or fewer entries, scrollTop must move in lockstep with cursor,
                        // because drawItemList reads it as the selected index.
                        this.scrollTop = this.scrollTop < total2 - 1 ? this.scrollTop + 1 : total2 - 1;
                        this.cursor = this.cursor < total2 - 1 ? this.cursor + 1 : total2 - 1;
                        return;
                    } else {
                        return;
                    }
                case -1:
                case 50:
                    switch (this.tab) {
                        case 0:
                            total3 = BattleScreen.skillQueue.size();
                            break;
                        case 1:
                            total3 = BattleScreen.armorQueue.size();
                            break;
                        case 2:
                            total3 = BattleScreen.buffQueue.size();
                            break;
                        default:
                            total3 = 0;
                            break;
                    }
                    if (total3 > 0) {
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
            // Closes the dialog and puts the highlight back on the first action.
            case -7:
                this.action = 0;
                this.dialogOpen = false;
                return;
            case -6:
            case -5:
            case 53:
                switch (this.action) {
                    case 0:
                        switch (this.tab) {
                            case 0:
                                int skill = ((Integer) BattleScreen.skillQueue.elementAt(this.cursor)).intValue();
                                // Equipping swaps items: the old item's quantity is given back
                                // first and the new item's is taken after. Re-equipping the item
                                // already worn therefore leaves its quantity unchanged.
                                if (player.level >= BattleScreen.skillStats[0][skill][0]) {
                                    // put the currently equipped weapon back into the list
                                    if (BattleScreen.skillQueue.contains(new Integer(player.skillLevel))) {
                                        BattleScreen.imageCache[0][player.skillLevel] = BattleScreen.imageCache[0][player.skillLevel] + 1;
                                    } else {
                                        BattleScreen.skillQueue.addElement(new Integer(player.skillLevel));
                                        BattleScreen.imageCache[0][player.skillLevel] = 1;
                                    }
                                    player.skillLevel = skill;
                                    if (BattleScreen.imageCache[0][skill] > 1) {
                                        BattleScreen.imageCache[0][skill] = BattleScreen.imageCache[0][skill] - 1;
                                    } else {
                                        BattleScreen.imageCache[0][skill] = 0;
                                        BattleScreen.skillQueue.removeElement(new Integer(skill));
                                    }
                                    GameCanvas.showMessage(new StringBuffer().append("你装备了").append(BattleScreen.itemNames[0][skill]).toString(), 104, 10);
                                    // The Vector's order changes, since the old item is appended
                                    // and removals shift entries, so the position resets to the
                                    // top. The list cannot be empty here because the previous item
                                    // went back in.
                                    this.cursor = 0;
                                    this.scrollTop = 0;
                                    return;
                                }
                                GameCanvas.showMessage("你的等级不够", 104, 10);
                                return;
                            case 1:
                                int armor = ((Integer) BattleScreen.armorQueue.elementAt(this.cursor)).intValue();
                                if (player.level >= BattleScreen.skillStats[1][armor][0]) {
                                    // put the currently worn armor back into the list
                                    if (BattleScreen.armorQueue.contains(new Integer(player.selectedSkill))) {
                                        BattleScreen.imageCache[1][player.selectedSkill] = BattleScreen.imageCache[1][player.selectedSkill] + 1;
                                    } else {
                                        BattleScreen.armorQueue.addElement(new Integer(player.selectedSkill));
                                        BattleScreen.imageCache[1][player.selectedSkill] = 1;
                                    }
                                    player.selectedSkill = armor;
                                    if (BattleScreen.imageCache[1][armor] > 1) {
                                        BattleScreen.imageCache[1][armor] = BattleScreen.imageCache[1][armor] - 1;
                                    } else {
                                        BattleScreen.imageCache[1][armor] = 0;
                                        BattleScreen.armorQueue.removeElement(new Integer(armor));
                                    }
                                    GameCanvas.showMessage(new StringBuffer().append("你穿上了").append(BattleScreen.itemNames[1][armor]).toString(), 104, 10);
                                    this.cursor = 0;
                                    this.scrollTop = 0;
                                    return;
                                }
                                GameCanvas.showMessage("你的等级不够", 104, 10);
                                return;
                            case 2:
                                int item = ((Integer) BattleScreen.buffQueue.elementAt(this.cursor)).intValue();
                                // One unit is used up. The entry leaves the list only when its
                                // quantity reaches 0, and the dialog closes once nothing is left,
                                // so it never reads an empty list.
                                BattleScreen.imageCache[2][item] = BattleScreen.imageCache[2][item] - 1;
                                if (BattleScreen.imageCache[2][item] == 0) {
                                    BattleScreen.buffQueue.removeElement(new Integer(item));
                                    this.scrollTop = 0;
                                    this.cursor = 0;
                                    if (BattleScreen.buffQueue.size() == 0) {
                                        this.dialogOpen = false;
                                    }
                                }
                                // Type 2 raises gold up to maxGold and type 3 raises attackPower
                                // up to defense. Types 0 and 1 change nothing here.
                                switch (BattleScreen.skillStats[2][item][0]) {
                                    case 2:
                                        player.gold += BattleScreen.skillStats[2][item][1];
                                        if (player.gold > player.maxGold) {
                                            player.gold = player.maxGold;
                                        }
                                        break;
                                    case 3:
                                        player.attackPower += BattleScreen.skillStats[2][item][1];
                                        if (player.attackPower > player.defense) {
                                            player.attackPower = player.defense;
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
                                items = BattleScreen.skillQueue;
                                break;
                            case 1:
                                u = 1;
                                items = BattleScreen.armorQueue;
                                break;
                            case 2:
                                u = 2;
                                items = BattleScreen.buffQueue;
                                break;
                        }
                        int item2 = ((Integer) items.elementAt(this.cursor)).intValue();
                        // Discarding drops the whole stack: the quantity is cleared to 0 whatever
                        // it was, not reduced by one.
                        BattleScreen.imageCache[u][item2] = 0;
                        items.removeElement(new Integer(item2));
                        this.scrollTop = 0;
                        this.cursor = 0;
                        // Once the list is empty the dialog closes and action returns to 0.
                        if (items.size() == 0) {
                            this.dialogOpen = false;
                            this.action = 0;
                        }
                        GameCanvas.showMessage(new StringBuffer().append("你丢弃了").append(BattleScreen.itemNames[u][item2]).toString(), 104, 10);
                        return;
                    default:
                        return;
                }
            // Left and right do nothing while the dialog is open.
            case -4:
            case 54:
            default:
                return;
            case -3:
            case 52:
                return;
            case -2:
            case 56:
                // The dialog has two actions, 0 to use or equip and 1 to discard. Up and down both
                // just toggle between them.
                this.action = this.action < 1 ? 1 : 0;
                return;
            case -1:
            case 50:
                this.action = this.action > 0 ? 0 : 1;
                return;
        }
    }
}
