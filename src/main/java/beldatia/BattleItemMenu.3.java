package beldatia;
import java.util.Random;
import java.util.Vector;

/**
 * Dispatches the hero's touch on trigger sprites and hazards into quest, item and dialogue state,
 * using static fields shared by every instance.
 */
public class BattleItemMenu {
    // Finds the trigger sprite the hero touches and runs what the current stage ties to it.
    public final void processTriggers() {
        int i;
        NpcSprite sprite;
        // Sprites are tested in effects order, and only the first overlapping one with a non-zero
        // kind is handled, because the loop returns after it.
        for (i = 0; i < effects.size(); i++) {
            sprite = (NpcSprite) effects.elementAt(i);
            // Kind 0 never triggers anything and never blocks a later sprite in the list.
            if (sprite.kind == 0) {
                continue;
            }
            // Edges are inclusive, so a sprite that only touches the hero's box still counts; with
            // x 100 and width 20 it overlaps a hero whose pos_x is 120.
            if (!(sprite.x_axis <= mainCanvas.pos_x + mainCanvas.width && sprite.x_axis + sprite.width >= mainCanvas.pos_x)) {
                continue;
            }
            if (!(sprite.y_axis <= mainCanvas.pos_y + mainCanvas.height && sprite.y_axis + sprite.height >= mainCanvas.pos_y)) {
                continue;
            }
            // Any stage outside 1 to 27, or any kind a stage does not list, still reaches the
            // return below. The hazard and the fall-through at the end are then skipped for this
            // call.
            switch (stage) {
                case 1:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 15:
                            // Below level 10 this sprite does nothing, but it still ends the call.
                            if (mainCanvas.level >= 10) {
                                // State 0 offers the quest through Quest.add; state 2 closes it
                                // through Quest.del and gives the reward. Any other state does
                                // nothing.
                                if (Quest.list[16] == 0) {
                                    Quest.add(16);
                                    loadScript(sprite.kind, sprite.sub_index, 18);
                                } else if (Quest.list[16] == 2) {
                                    Quest.del(16);
                                    loadScript(sprite.kind, sprite.sub_index, 25);
                                    mainCanvas.exp += 5;
                                }
                            }
                            break;
                        case 34:
                            // Math.abs(Integer.MIN_VALUE) stays negative, but that value is even,
                            // so the remainder is always 0 or 1 and each script gets about half
                            // the touches.
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                loadScript(sprite.kind, sprite.sub_index, 4);
                            } else {
                                loadScript(sprite.kind, sprite.sub_index, 5);
                            }
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.sub_index, 2);
                            break;
                    }
                    break;
                case 2:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 6:
                            // Quest.list[24] is set straight to 1 rather than through Quest.add.
                            // The check on 0 makes this branch run once.
                            if (Quest.list[24] == 0) {
                                loadScript(sprite.kind, sprite.sub_index, 25);
                                Quest.list[24] = 1;
                                Main.EFFECTS.addElement(new Integer(0));
                            }
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.sub_index, 2);
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.sub_index, 3);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 16:
                            // Same offer and close pattern as quest 16. Quest 17 reaches state 2
                            // only through the stage-19 kind-21 branch.
                            if (mainCanvas.level >= 15) {
                                if (Quest.list[17] == 0) {
                                    loadScript(sprite.kind, sprite.sub_index, 4);
                                    Quest.add(17);
                                } else if (Quest.list[17] == 2) {
                                    loadScript(sprite.kind, sprite.sub_index, 14);
                                    Quest.del(17);
                                    Main.EFFECTS.addElement(new Integer(5));
                                }
                            }
                            break;
                        case 17:
                            // Quest 18 is moved from 1 to 2 by the stage-4 kind-7 branch, which
                            // this branch then pays with 500 money.
                            if (mainCanvas.level >= 5) {
                                if (Quest.list[18] == 0) {
                                    loadScript(sprite.kind, sprite.sub_index, 16);
                                    Quest.add(18);
                                } else if (Quest.list[18] == 2) {
                                    loadScript(sprite.kind, sprite.sub_index, 23);
                                    Quest.del(18);
                                    mainCanvas.money += 500;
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
                            // Writing 3 directly, not via Quest.add, makes this a one-time reward,
                            // since the check on 0 fails afterwards.
                            if (mainCanvas.level >= 5 && Quest.list[14] == 0) {
                                Quest.list[14] = 3;
                                loadScript(sprite.kind, sprite.sub_index, 4);
                                mainCanvas.maxHp += 30;
                            }
                            break;
                        case 14:
                            // One-time like quest 14: stat bonus plus one item 4 in the itemIds
                            // list.
                            if (mainCanvas.level >= 5 && Quest.list[15] == 0) {
                                loadScript(sprite.kind, sprite.sub_index, 9);
                                Quest.list[15] = 3;
                                mainCanvas.STR1 += 5;
                                mainCanvas.STR2 += 5;
                                // An id in itemIds means its count sits in imageCache[1]; a new id
                                // overwrites the slot with 1 instead of adding to it.
                                if (Main.itemIds.contains(new Integer(4))) {
                                    Main.imageCache[1][4]++;
                                } else {
                                    Main.itemIds.addElement(new Integer(4));
                                    Main.imageCache[1][4] = 1;
                                }
                            }
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.sub_index, 3);
                            break;
                        case 34:
                            switch (sprite.sub_index) {
                                case 0:
                                    loadScript(sprite.kind, sprite.sub_index, 1);
                                    break;
                                case 1:
                                    loadScript(sprite.kind, sprite.sub_index, 2);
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
                            // The break leaves the kind switch, so a touch that advances quest 18
                            // does not also offer quest 21.
                            if (Quest.list[18] == 1) {
                                Quest.list[18] = 2;
                                loadScript(sprite.kind, sprite.sub_index, 25);
                                break;
                            }
                            if (mainCanvas.level >= 10) {
                                if (Quest.list[21] == 0) {
                                    loadScript(sprite.kind, sprite.sub_index, 12);
                                    Quest.add(21);
                                } else if (Quest.list[21] == 2) {
                                    loadScript(sprite.kind, sprite.sub_index, 22);
                                }
                            }
                            break;
                        case 33:
                            // No quest state changes here, so the script plays on every touch
                            // while the three conditions hold.
                            if (mainCanvas.level >= 15 && Quest.list[22] == 0 && Main.SKILLS.contains(new Integer(0))) {
                                loadScript(sprite.kind, sprite.sub_index, 6);
                            }
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.sub_index, 3);
                            break;
                        case 35:
                            switch (sprite.sub_index) {
                                case 0:
                                    loadScript(sprite.kind, sprite.sub_index, 0);
                                    break;
                                case 1:
                                    loadScript(sprite.kind, sprite.sub_index, 5);
                                    break;
                            }
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.sub_index, 1);
                            break;
                    }
                    break;
                case 5:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.sub_index, 3);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.sub_index, 1);
                            break;
                    }
                    break;
                case 6:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.sub_index, 1);
                            break;
                    }
                    break;
                case 7:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                    }
                    break;
                case 8:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.sub_index, 14);
                            break;
                        case 34:
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                loadScript(sprite.kind, sprite.sub_index, 12);
                            } else {
                                loadScript(sprite.kind, sprite.sub_index, 13);
                            }
                            break;
                    }
                    break;
                case 9:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.sub_index, 2);
                            break;
                        case 35:
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                loadScript(sprite.kind, sprite.sub_index, 0);
                            } else {
                                loadScript(sprite.kind, sprite.sub_index, 1);
                            }
                            break;
                    }
                    break;
                case 10:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            // The sprite's sub_index picks the script directly, so sub_index 3
                            // loads script 3.
                            loadScript(sprite.kind, sprite.sub_index, sprite.sub_index);
                            break;
                    }
                    break;
                case 11:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 35:
                            switch (sprite.sub_index) {
                                case 0:
                                    loadScript(sprite.kind, sprite.sub_index, 0);
                                    break;
                                case 1:
                                    loadScript(sprite.kind, sprite.sub_index, 2);
                                    break;
                            }
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.sub_index, 4);
                            break;
                    }
                    break;
                case 12:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 4:
                            // Only the first matching state advances, checked in this order. Each
                            // step swaps the finished quest for the next: 3 to 4, 10 to 11, 12 to
                            // 13.
                            if (Quest.list[3] == 1) {
                                loadScript(sprite.kind, sprite.sub_index, 0);
                                Quest.del(3);
                                Quest.add(4);
                            } else if (Quest.list[10] == 1) {
                                loadScript(sprite.kind, sprite.sub_index, 18);
                                Quest.del(10);
                                Quest.add(11);
                            } else if (Quest.list[12] == 1) {
                                loadScript(sprite.kind, sprite.sub_index, 27);
                                Quest.del(12);
                                Quest.add(13);
                            }
                            break;
                        case 26:
                            // Before quest 23 is in fullquests, touching this sprite opens a
                            // question dialog and leaves quest state as it is.
                            if (!Quest.fullquests.contains(new Integer(23))) {
                                mainCanvas.mode = 1;
                                mainCanvas.dialogType = 1;
                                question_show = true;
                                su = 26;
                                mainCanvas.talkTarget = 26;
                                selection = 0;
                                selection1 = 1;
                            } else if (Quest.list[23] == 2) {
                                mainCanvas.mode = 1;
                                mainCanvas.dialogType = 0;
                                su = 26;
                                mainCanvas.talkTarget = 26;
                                selection1 = 1;
                                current_dialog = 0;
                                question_show = true;
                                // For any other topic, current_event keeps whatever text it held
                                // before.
                                switch (Quest.topic) {
                                    case 2:
                                        current_event = "000000\u4f60\u4eec\u7ec8\u4e8e\u5e73\u5b89\u5230\u8fbe\u4e86\uff0c\u9e23\u4eba\uff0c\u916c\u91d1";
                                        break;
                                    case 3:
                                        current_event = "000000\u597d\u7684\uff0c\u5305\u88f9\u6211\u6536\u4e0b\u4e86\uff0c\u8fd9\u662f\u4f60\u7684\u916c\u91d1";
                                        break;
                                }
                                // Shift-and-add gives level * 10; level 12 pays 96 + 24 = 120.
                                mainCanvas.money += (mainCanvas.level << 3) + (mainCanvas.level << 1);
                                Quest.del(23);
                                // The tip recomputes the same sum, so it shows exactly the amount
                                // just added.
                                GameView.showTip("\u5f97\u5230" + ((mainCanvas.level << 3) + (mainCanvas.level << 1)) + "\u4e24\u94f6\u5b50", 104, 10);
                            }
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.sub_index, 30);
                            break;
                    }
                    break;
                case 13:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                    }
                    break;
                case 14:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 2:
                            // Checked in order; only the first true condition runs. If quest 20 is
                            // at 0 but the level is under 20, nothing happens and later states are
                            // not checked.
                            if (Quest.list[1] == 1) {
                                loadScript(sprite.kind, sprite.sub_index, 0);
                                Quest.del(1);
                                Quest.add(2);
                            } else if (Quest.list[2] == 2) {
                                loadScript(sprite.kind, sprite.sub_index, 6);
                            } else if (Quest.list[6] == 1) {
                                loadScript(sprite.kind, sprite.sub_index, 28);
                                Quest.del(6);
                                Quest.add(7);
                            } else if (Quest.list[20] == 0) {
                                if (mainCanvas.level >= 20) {
                                    loadScript(sprite.kind, sprite.sub_index, 33);
                                    Quest.add(20);
                                }
                            } else if (Quest.list[20] == 2) {
                                loadScript(sprite.kind, sprite.sub_index, 39);
                            }
                            break;
                        case 18:
                            // This gate is strictly greater than 20, unlike the >= checks
                            // elsewhere, so level 20 itself gets nothing.
                            if (mainCanvas.level > 20) {
                                if (Quest.list[19] == 0) {
                                    Quest.add(19);
                                    loadScript(sprite.kind, sprite.sub_index, 16);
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
                            // Each stage's kind-23 pickup uses its own NpcSprite flag index, so
                            // each can be collected once regardless of the others.
                            if (NpcSprite.getFlag(0) == 0) {
                                NpcSprite.setFlag(0);
                                loadScript(sprite.kind, sprite.sub_index, 2);
                                mainCanvas.money += 100;
                            }
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 19:
                            if (Quest.list[21] == 1) {
                                // Loads from script set 1 rather than the sprite's own kind.
                                loadScript(1, 0, 0);
                                Quest.list[21] = 2;
                                // The method returns once this sprite is handled, so shrinking
                                // effects here cannot make the outer loop skip or repeat a sprite.
                                for (int j = 0; j < effects.size(); j++) {
                                    if (((NpcSprite) effects.elementAt(j)).kind == 19) {
                                        effects.removeElementAt(j);
                                    }
                                }
                            }
                            break;
                        case 29:
                            // Moving quest 2 to 2 is what lets the stage-14 kind-2 branch play its
                            // state-2 script.
                            if (Quest.list[2] == 1) {
                                loadScript(1, 0, 1);
                                Quest.list[2] = 2;
                                for (int j = 0; j < effects.size(); j++) {
                                    if (((NpcSprite) effects.elementAt(j)).kind == 29) {
                                        effects.removeElementAt(j);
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
                            if (NpcSprite.getFlag(2) == 0) {
                                NpcSprite.setFlag(2);
                                loadScript(sprite.kind, sprite.sub_index, 0);
                                // An id in itemObtained means its count sits in imageCache[2]; a
                                // new id sets the count instead of adding to a stale value.
                                if (Main.itemObtained.contains(new Integer(2))) {
                                    Main.imageCache[2][2] += 3;
                                } else {
                                    Main.itemObtained.addElement(new Integer(2));
                                    Main.imageCache[2][2] = 3;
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
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 23:
                            if (NpcSprite.getFlag(6) == 0) {
                                NpcSprite.setFlag(6);
                                loadScript(sprite.kind, sprite.sub_index, 13);
                                if (Main.itemObtained.contains(new Integer(7))) {
                                    Main.imageCache[2][7] += 3;
                                } else {
                                    Main.itemObtained.addElement(new Integer(7));
                                    Main.imageCache[2][7] = 3;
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
                            if (Quest.list[19] == 1) {
                                // The first six digits are a header parsed below: digit 0 is
                                // dialogType plus one, digits 1 to 3 are current_dialog plus one,
                                // and digits 4 to 5 are su. For "100101" that gives dialogType 0,
                                // current_dialog 0 and su 1.
                                current_event = "100101\u8fd9\u5c31\u662f\u5e97\u957f\u8981\u7684\u86c7\u9ebb\u8349\u5427!";
                                question_show = true;
                                selection1 = 1;
                                mainCanvas.mode = 1;
                                // The header must be six ASCII digits, or parseInt throws
                                // NumberFormatException.
                                mainCanvas.dialogType = Integer.parseInt(current_event.substring(0, 1)) - 1;
                                current_dialog = Integer.parseInt(current_event.substring(1, 4)) - 1;
                                su = Integer.parseInt(current_event.substring(4, 6));
                                mainCanvas.talkTarget = 22;
                                mainCanvas.talkVariant = 0;
                                selection = 0;
                                mp = false;
                                selection2 = 0;
                                param = -1;
                                // Clearing quest 19 here means the check on state 1 fails on later
                                // touches, so this dialog opens once per quest.
                                Quest.del(19);
                                for (int j = 0; j < effects.size(); j++) {
                                    if (((NpcSprite) effects.elementAt(j)).kind == 22) {
                                        effects.removeElementAt(j);
                                    }
                                }
                            }
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 23:
                            if (NpcSprite.getFlag(3) == 0) {
                                NpcSprite.setFlag(3);
                                loadScript(sprite.kind, sprite.sub_index, 0);
                                if (Main.itemObtained.contains(new Integer(4))) {
                                    Main.imageCache[2][4] += 3;
                                } else {
                                    Main.itemObtained.addElement(new Integer(4));
                                    Main.imageCache[2][4] = 3;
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
                            if (NpcSprite.getFlag(5) == 0) {
                                NpcSprite.setFlag(5);
                                loadScript(sprite.kind, sprite.sub_index, 10);
                                if (Main.itemObtained.contains(new Integer(6))) {
                                    Main.imageCache[2][6] += 2;
                                } else {
                                    Main.itemObtained.addElement(new Integer(6));
                                    Main.imageCache[2][6] = 2;
                                }
                                if (Main.itemObtained.contains(new Integer(3))) {
                                    Main.imageCache[2][3] += 3;
                                } else {
                                    Main.itemObtained.addElement(new Integer(3));
                                    Main.imageCache[2][3] = 3;
                                }
                            }
                            break;
                        case 9:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 21:
                            loadScript(sprite.kind, sprite.sub_index, 9);
                            // Quest 17 is set to 2 without checking its current state. Stage 2's
                            // kind-16 branch waits for this value before closing the quest.
                            Quest.list[17] = 2;
                            for (int j = 0; j < effects.size(); j++) {
                                if (((NpcSprite) effects.elementAt(j)).kind == 21) {
                                    effects.removeElementAt(j);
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
                            if (NpcSprite.getFlag(8) == 0) {
                                NpcSprite.setFlag(8);
                                loadScript(sprite.kind, sprite.sub_index, 27);
                                if (Main.itemObtained.contains(new Integer(9))) {
                                    Main.imageCache[2][9] += 3;
                                } else {
                                    Main.itemObtained.addElement(new Integer(9));
                                    Main.imageCache[2][9] = 3;
                                }
                            }
                            break;
                        case 12:
                            // With quest 13 active the script plays; any other state switches
                            // mainCanvas.state to 2 instead.
                            if (Quest.list[13] == 1) {
                                loadScript(sprite.kind, sprite.sub_index, 0);
                            } else {
                                mainCanvas.state = 2;
                            }
                            break;
                    }
                    break;
                case 21:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 23:
                            if (NpcSprite.getFlag(1) == 0) {
                                NpcSprite.setFlag(1);
                                loadScript(sprite.kind, sprite.sub_index, 6);
                                if (Main.itemObtained.contains(new Integer(0))) {
                                    Main.imageCache[2][0] += 3;
                                } else {
                                    Main.itemObtained.addElement(new Integer(0));
                                    Main.imageCache[2][0] = 3;
                                }
                                if (Main.itemObtained.contains(new Integer(3))) {
                                    Main.imageCache[2][3] += 2;
                                } else {
                                    Main.itemObtained.addElement(new Integer(3));
                                    Main.imageCache[2][3] = 2;
                                }
                            }
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 7:
                            if (Quest.list[5] == 1) {
                                loadScript(sprite.kind, sprite.sub_index, 0);
                                Quest.del(5);
                                Quest.add(6);
                            }
                            break;
                        case 20:
                            if (Quest.list[16] == 1) {
                                // Script set 1 is used here too, but with the sprite's sub_index
                                // rather than 0.
                                loadScript(1, sprite.sub_index, 7);
                                Quest.list[16] = 2;
                                for (int j = 0; j < effects.size(); j++) {
                                    if (((NpcSprite) effects.elementAt(j)).kind == 20) {
                                        effects.removeElementAt(j);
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
                            if (NpcSprite.getFlag(4) == 0) {
                                NpcSprite.setFlag(4);
                                loadScript(sprite.kind, sprite.sub_index, 6);
                                if (Main.itemObtained.contains(new Integer(5))) {
                                    Main.imageCache[2][5] += 4;
                                } else {
                                    Main.itemObtained.addElement(new Integer(5));
                                    Main.imageCache[2][5] = 4;
                                }
                            }
                            break;
                        case 24:
                            giveReward();
                            break;
                        case 8:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                    }
                    break;
                case 23:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 23:
                            if (NpcSprite.getFlag(7) == 0) {
                                NpcSprite.setFlag(7);
                                loadScript(sprite.kind, sprite.sub_index, 17);
                                if (Main.itemObtained.contains(new Integer(8))) {
                                    Main.imageCache[2][8] += 3;
                                } else {
                                    Main.itemObtained.addElement(new Integer(8));
                                    Main.imageCache[2][8] = 3;
                                }
                            }
                            break;
                        case 11:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                    }
                    break;
                case 24:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.sub_index, 2);
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.sub_index, 5);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 31:
                            loadScript(sprite.kind, sprite.sub_index, 3);
                            break;
                    }
                    break;
                case 25:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.sub_index, 2);
                            break;
                        case 32:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                    }
                    break;
                case 26:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 35:
                            loadScript(sprite.kind, sprite.sub_index, 2);
                            break;
                        case 18:
                            // Opens a type-2 dialog whose text has no six-digit header; stage 27's
                            // kind 18 matches this except for talkVariant.
                            mainCanvas.mode = 1;
                            mainCanvas.dialogType = 2;
                            current_event = "\u9e23\u4eba\uff0c\u6709\u4ec0\u4e48\u8981\u6211\u4e3a\u4f60\u6548\u52b3\u7684\uff1f";
                            su = 18;
                            mainCanvas.talkTarget = 18;
                            mainCanvas.talkVariant = 0;
                            selection = 0;
                            selection1 = 1;
                            question_show = true;
                            break;
                    }
                    break;
                case 27:
                    switch (sprite.kind) {
                        default:
                            break;
                        case 34:
                            loadScript(sprite.kind, sprite.sub_index, 0);
                            break;
                        case 18:
                            mainCanvas.mode = 1;
                            mainCanvas.dialogType = 2;
                            current_event = "\u9e23\u4eba\uff0c\u6709\u4ec0\u4e48\u8981\u6211\u4e3a\u4f60\u6548\u52b3\u7684\uff1f";
                            su = 18;
                            mainCanvas.talkTarget = 18;
                            mainCanvas.talkVariant = 1;
                            selection = 0;
                            selection1 = 1;
                            question_show = true;
                            break;
                    }
                    break;
            }
            // Leaving here means a touched trigger always takes priority over the hazard and the
            // fall-through below.
            return;
        }
        // Unlike the trigger test, this treats hazard.y_axis as the hazard's bottom edge. It
        // overlaps when that bottom is at or below the hero's top and its top is at or above the
        // hero's bottom.
        if (hazard != null && hazard.x_axis <= mainCanvas.pos_x + mainCanvas.width && hazard.x_axis + hazard.width >= mainCanvas.pos_x && hazard.y_axis >= mainCanvas.pos_y && hazard.y_axis - hazard.height <= mainCanvas.pos_y + mainCanvas.height) {
            // Any hazard kind opens a type-0 dialog. An unlisted kind reuses the current_event
            // text already set.
            mp = false;
            switch (hazard.kind) {
                default:
                    break;
                case 30:
                    current_event = "000000\u5475\uff0c\u770b\u4f60\u8fd8\u5f80\u54ea\u8dd1\uff0c\u7eb3\u547d\u6765\uff01";
                    mainCanvas.talkTarget = 30;
                    su = 1;
                    break;
                case 28:
                    current_event = "000000\u8fd9\u5e94\u8be5\u5c31\u662f\u8981\u627e\u7684\u5305\u88f9\uff01";
                    mainCanvas.talkTarget = 28;
                    su = 28;
                    // State 2 on quest 23 is what the stage-12 kind-26 branch checks before paying
                    // and clearing the quest.
                    Quest.list[23] = 2;
                    Quest.txt[23][1] = "\u4f60\u5df2\u627e\u5230\u8981\u627e\u7684\u5305";
                    Quest.txt[23][2] = "\u88f9\uff0c\u53ef\u4ee5\u56de\u53bb\u4e86\u3002";
                    break;
                case 27:
                    current_event = "000000\u6211\u7684\u5b89\u5168\u5c31\u5168\u9760\u4f60\u4e86\uff01";
                    mainCanvas.talkTarget = 27;
                    su = 27;
                    Quest.list[23] = 2;
                    break;
            }
            question_show = true;
            mainCanvas.mode = 1;
            mainCanvas.dialogType = 0;
            selection1 = 1;
            current_dialog = 0;
            return;
        }
        // Reached only when nothing overlaps the hero. The music player is closed before its
        // reference is dropped, and GameView.musicPlayer is left null afterwards.
        mainCanvas.mode = 2;
        GameView.musicPlayer.close();
        GameView.musicPlayer = null;
        // System.gc() is only a request; the collector may run later or not at all.
        System.gc();
    }

    /**
     * Holds NpcSprite objects only; processTriggers casts every element without checking.
     */
    static Vector effects = new Vector();
    static int baseOffset;
    /**
     * Selects the switch branch in processTriggers; 1 to 27 are handled, and 0 handles no sprite
     * kind.
     */
    static int stage = 0;
    static int[][] itemTable;
    static Random random = new Random();
    static Main mainCanvas;
    /**
     * May be null; processTriggers checks it before reading any field.
     */
    static NpcSprite hazard;
    /**
     * Dialogue text. Strings that are parsed must start with the six-digit header described at the
     * stage-18 branch.
     */
    static String current_event;
    static int current_dialog;
    static int su;
    int index;
    int selection;
    int selection1;
    boolean mp;
    boolean question_show;
    int param;
    int selection2;
}
