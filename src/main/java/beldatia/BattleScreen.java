/*
 * Holds the player's stats, inventory and map position, and draws the player both walking on the
 * tile map and in battle. paint dispatches on state, and its animated branches advance one shared
 * frame counter per call. Each animation therefore runs over successive calls and finishes when
 * frame wraps to 0. At that point a skill writes its damage into BattleItemMenu.currentEnemy and
 * passes the turn, a dodge hands the turn back, and a hit settles hp through paintNumber.
 * updatePosition moves the player at most one step per call, easing speed with the held key and
 * pushing the collision box back out of solid tiles. The owned-item lists and itemCounts are
 * static, so reset or clearState must run before a new or loaded game fills them.
 */
package beldatia;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold one player's position and stats, while the images, item tables and
 * owned-item lists are static, so every instance shares them.
 */
public class BattleScreen {

  /**
   * Loads only playerSprite and heroBattleSprite; castSprite, impactSprite and skillSprite are not
   * set here.
   */
  public BattleScreen() {
    try {
      // A resource path that starts with '/' is resolved from the root of the class path, so the
      // lookup class does not matter; String is the one used here.
      Class clazz = Class.forName("java.lang.String");
      // Both sprite sheets are stored back to back in one resource.
      InputStream inputStream = clazz.getResourceAsStream("/image/player.png");
      byte[] data = new byte[2048];
      // Both reads fill the same 2048-byte buffer from its start, so each spriteSizes entry must
      // be at most 2048 and the two reads must follow the order of the images in the resource. Any
      // exception is swallowed and leaves the sprites null.
      new DataInputStream(inputStream).readFully(data, 0, spriteSizes[0]);
      playerSprite = Image.createImage(data, 0, spriteSizes[0]);
      new DataInputStream(inputStream).readFully(data, 0, spriteSizes[1]);
      heroBattleSprite = Image.createImage(data, 0, spriteSizes[1]);
      inputStream.close();
      // Dropping the buffer before System.gc lets its 2048 bytes be reclaimed, though the gc call
      // is only a request to the VM.
      data = null;
      System.gc();
    } catch (Exception e) {
    }
  }

  /**
   * Restores a new game's player values. The four owned-item lists and itemCounts are static, so
   * this also resets them for every BattleScreen.
   */
  public void reset() {
    hp = 50;
    maxHp = 50;
    // frame and speed start at 0, so the first walk starts from rest and the first animation from
    // its first cell.
    frame = 0;
    speed = 0;
    posX = 260;
    posY = 64;
    level = 1;
    facing = DIR_DOWN;
    chakra = 30;
    maxChakra = 30;
    attack = 10;
    baseAttack = 10;
    defense = 0;
    money = 50;
    // Each itemCounts row has as many slots as the matching itemNames group (17, 17, 10); all are
    // zeroed before the starting entries are set.
    clearState();
    // Each index added to a list is paired with a nonzero slot at the same index in a row of
    // itemCounts: ownedWeapons with row 0, ownedArmor with row 1, ownedConsumables with row 2.
    ownedWeapons.addElement(new Integer(0));
    itemCounts[0][0] = 1;
    // weaponId indexes itemStats[0], so it must stay below 17.
    weaponId = 0;
    ownedArmor.addElement(new Integer(0));
    itemCounts[1][0] = 1;
    armorId = 0;
    ownedConsumables.addElement(new Integer(0));
    // Consumables 0 and 1 each start as a stack of three, while the single weapon and armor
    // entries count 1.
    itemCounts[2][0] = 3;
    ownedConsumables.addElement(new Integer(1));
    itemCounts[2][1] = 3;

    // clearState has just emptied learnedSkills, so this entry is the only skill a new game starts
    // with.
    learnedSkills.addElement(new Integer(6));
  }

  /**
   * Empties the four owned-item lists and zeroes every count in itemCounts, so that a game loaded
   * next holds only its saved entries.
   */
  public void clearState() {
    learnedSkills.removeAllElements();
    ownedWeapons.removeAllElements();
    ownedArmor.removeAllElements();
    ownedConsumables.removeAllElements();
    // Rows are zeroed in place instead of being reallocated, so each row keeps the length of its
    // itemNames group.
    for (int i = 0; i < itemCounts.length; ++i) {
      int[] row = itemCounts[i];
      for (int j = 0; j < row.length; ++j) {
        row[j] = 0;
      }
    }
  }

  /**
   * Draws the player for the current state and steps that state's animation. It also ends skill
   * and dodge turns, applies skill damage to BattleItemMenu.currentEnemy and, after a defeat,
   * switches GameCanvas to the loading screen. Idle and walking draw at posX/posY and restore the
   * clip to the 176 by 208 window at BattleItemMenu.scrollX/scrollY. Battle states clip to fixed
   * screen rectangles. The anchor 0x14 is Graphics.TOP | Graphics.LEFT, so each position is the
   * sheet's top-left corner and the clip picks the visible cell.
   */
  public void paint(Graphics g, BattleItemMenu world) {
    switch (state) {
      case STATE_IDLE:

        // The clip is one 15-pixel cell, bodyHeight tall, and the sheet is shifted so only that
        // cell shows. Rows sit 26 pixels apart: DIR_DOWN at 0, DIR_UP at 26, DIR_LEFT at 52,
        // DIR_RIGHT at 78. Idle uses the middle column.
        g.setClip(posX, posY, 15, bodyHeight);
        switch (facing) {
          case DIR_LEFT:
            g.drawImage(playerSprite, posX - 15, posY - 52, 0x14);
            break;
          case DIR_RIGHT:
            g.drawImage(playerSprite, posX - 15, posY - 78, 0x14);
            break;
          case DIR_UP:
            g.drawImage(playerSprite, posX - 15, posY - 26, 0x14);
            break;
          case DIR_DOWN:
            g.drawImage(playerSprite, posX - 15, posY - 0, 0x14);
            break;
        }
        // Restoring the window clip keeps later drawing from being cut down to the player's
        // 15-pixel cell.
        g.setClip(BattleItemMenu.scrollX, BattleItemMenu.scrollY, 176, 208);
        break;

      case STATE_MOVE:

        // Same cell and row scheme as idle, but the column follows frame: 0 shows the left column,
        // 1 and 3 the middle one and 2 the right one, giving a four-step walk cycle.
        g.setClip(posX, posY, 15, bodyHeight);
        {
          switch (facing) {
            case DIR_LEFT:
              switch (frame) {
                case 0:
                  g.drawImage(playerSprite, posX, posY - 52, 0x14);
                  break;
                case 1:
                case 3:
                  g.drawImage(playerSprite, posX - 15, posY - 52, 0x14);
                  break;
                case 2:
                  g.drawImage(playerSprite, posX - 30, posY - 52, 0x14);
                  break;
              }
              break;
            case DIR_RIGHT:
              switch (frame) {
                case 0:
                  g.drawImage(playerSprite, posX, posY - 78, 0x14);
                  break;
                case 1:
                case 3:
                  g.drawImage(playerSprite, posX - 15, posY - 78, 0x14);
                  break;
                case 2:
                  g.drawImage(playerSprite, posX - 30, posY - 78, 0x14);
                  break;
              }
              break;
            case DIR_UP:
              switch (frame) {
                case 0:
                  g.drawImage(playerSprite, posX, posY - 26, 0x14);
                  break;
                case 1:
                case 3:
                  g.drawImage(playerSprite, posX - 15, posY - 26, 0x14);
                  break;
                case 2:
                  g.drawImage(playerSprite, posX - 30, posY - 26, 0x14);
                  break;
              }
              break;
            case DIR_DOWN:
              switch (frame) {
                case 0:
                  g.drawImage(playerSprite, posX, posY, 0x14);
                  break;
                case 1:
                case 3:
                  g.drawImage(playerSprite, posX - 15, posY, 0x14);
                  break;
                case 2:
                  g.drawImage(playerSprite, posX - 30, posY, 0x14);
                  break;
              }
              break;
          }

          // frame runs 0, 1, 2, 3 and back to 0, one step per paint call, so one full walk cycle
          // takes four calls.
          if (frame < 3) {
            ++frame;
          } else {
            frame = 0;
          }
          g.setClip(BattleItemMenu.scrollX, BattleItemMenu.scrollY, 176, 208);
          break;
        }

      case STATE_BATTLE:

        // A skill plays over many calls. Each skillId case draws the cells for the current frame
        // and then advances frame up to its own last value. After that frame returns to 0, and the
        // result is applied after the switch.
        if (skillActive) {
          switch (skillId) {
            // Skill 0 uses only heroBattleSprite, with three cells on frames 0, 1 and 2, so it
            // resolves on the third call.
            case 0:
              switch (frame) {
                case 0:
                  g.setClip(124, 91, 22, 34);
                  g.drawImage(heroBattleSprite, 101, 90, 0x14);
                  break;
                case 1:
                  g.setClip(121, 93, 25, 32);
                  g.drawImage(heroBattleSprite, 121, 58, 0x14);
                  break;
                case 2:
                  g.setClip(123, 93, 23, 32);
                  g.drawImage(heroBattleSprite, 98, 58, 0x14);
                  break;
              }
              if (frame < 2) {
                ++frame;
              } else {
                frame = 0;
              }
              break;
            // Skill 1 runs eight cells, frames 0 to 7, where frames 1, 5 and 6 repeat one cell; it
            // resolves on the eighth call.
            case 1:
              switch (frame) {
                case 0:
                  g.setClip(68, 103, 43, 20);
                  g.drawImage(heroBattleSprite, 68, 3, 0x14);
                  break;
                case 1:
                case 5:
                case 6:
                  g.setClip(45, 90, 23, 35);
                  g.drawImage(heroBattleSprite, 45, 90, 0x14);
                  break;
                case 2:
                  g.setClip(45, 91, 22, 34);
                  g.drawImage(heroBattleSprite, 22, 90, 0x14);
                  break;
                case 3:
                  g.setClip(45, 93, 25, 32);
                  g.drawImage(heroBattleSprite, 45, 58, 0x14);
                  break;
                case 4:
                  g.setClip(45, 93, 23, 32);
                  g.drawImage(heroBattleSprite, 20, 58, 0x14);
                  break;
                case 7:
                  g.setClip(85, 103, 43, 20);
                  g.drawImage(heroBattleSprite, 85, 3, 0x14);
                  break;
              }
              if (frame < 7) {
                ++frame;
              } else {
                frame = 0;
              }
              break;

            // Skills 2 to 6 and 12 share the wind-up of paintSkillEffect on frames 0 to 4 and add
            // their own skillSprite cells from frame 5. Here (i << 4) - (i << 1) is 14 * i, so the
            // loops stack 14-pixel pieces down a column at x 44: three pieces at y 0, 14 and 28 on
            // frame 5, eight pieces at y 0 to 98 from frame 6. A tip is drawn just below them, at
            // 42 and then at 112.
            case 2:
              paintSkillEffect(g);
              switch (frame) {
                case 5:
                  for (int i = 0; i < 3; ++i) {
                    g.setClip(44, (i << 4) - (i << 1), 18, 14);
                    g.drawImage(skillSprite, 44, (i << 4) - (i << 1) - 14, 0x14);
                  }
                  g.setClip(44, 42, 16, 14);
                  g.drawImage(skillSprite, 44, 42, 0x14);
                  break;
                case 6:
                  for (int i = 0; i < 8; ++i) {
                    g.setClip(44, (i << 4) - (i << 1), 18, 14);
                    g.drawImage(skillSprite, 44, (i << 4) - (i << 1) - 14, 0x14);
                  }
                  g.setClip(44, 112, 16, 14);
                  g.drawImage(skillSprite, 44, 112, 0x14);
                  break;
                case 7:
                  for (int i = 0; i < 8; ++i) {
                    g.setClip(44, (i << 4) - (i << 1), 18, 14);
                    g.drawImage(skillSprite, 44, (i << 4) - (i << 1) - 14, 0x14);
                  }
                  g.setClip(33, 104, 40, 37);
                  g.drawImage(skillSprite, 11, 104, 0x14);
                  break;
                case 8:
                  for (int i = 0; i < 8; ++i) {
                    g.setClip(44, (i << 4) - (i << 1), 18, 14);
                    g.drawImage(skillSprite, 44, (i << 4) - (i << 1) - 14, 0x14);
                  }
                  g.setClip(29, 95, 45, 48);
                  g.drawImage(skillSprite, -33, 95, 0x14);
                  break;
                case 9:
                  for (int i = 0; i < 8; ++i) {
                    // From frame 9 the column pieces narrow to a 6-pixel strip at x 50, cut from
                    // another part of skillSprite.
                    g.setClip(50, (i << 4) - (i << 1), 6, 14);
                    g.drawImage(skillSprite, 34, (i << 4) - (i << 1), 0x14);
                  }
                  g.setClip(28, 90, 51, 57);
                  g.drawImage(skillSprite, -29, 42, 0x14);
                  break;
                case 10:
                  for (int i = 0; i < 8; ++i) {
                    g.setClip(50, (i << 4) - (i << 1), 6, 14);
                    g.drawImage(skillSprite, 34, (i << 4) - (i << 1), 0x14);
                  }
                  g.setClip(23, 90, 57, 59);
                  g.drawImage(skillSprite, 23, 53, 0x14);
                  break;
              }
              // Skill 2 wraps after frame 10, so its result is applied on the eleventh call.
              if (frame < 10) {
                ++frame;
              } else {
                frame = 0;
              }
              break;

            // Skills 3 to 6 and 12 each draw frames 5 to 8 after the wind-up and wrap after frame
            // 8, so they resolve on the ninth call.
            case 3:
              paintSkillEffect(g);
              switch (frame) {
                case 5:
                  g.setClip(32, 87, 45, 36);
                  g.drawImage(skillSprite, 32, -36, 0x14);
                  break;
                case 6:
                  g.setClip(33, 85, 43, 41);
                  g.drawImage(skillSprite, 33, 34, 0x14);
                  break;
                case 7:
                  g.setClip(31, 76, 44, 51);
                  g.drawImage(skillSprite, 31, 76, 0x14);
                  break;
                case 8:
                  g.setClip(37, 94, 35, 31);
                  g.drawImage(skillSprite, 37, 2, 0x14);
                  break;
              }
              if (frame < 8) {
                ++frame;
              } else {
                frame = 0;
              }
              break;

            case 4:
              paintSkillEffect(g);
              switch (frame) {
                case 5:
                  g.setClip(39, 95, 32, 32);
                  g.drawImage(skillSprite, -1, 81, 0x14);
                  break;
                case 6:
                  g.setClip(39, 95, 32, 32);
                  g.drawImage(skillSprite, -1, 75, 0x14);
                  g.setClip(30, 108, 18, 19);
                  g.drawImage(skillSprite, -10, 108, 0x14);
                  break;
                case 7:
                  g.setClip(39, 95, 32, 32);
                  g.drawImage(skillSprite, -1, 58, 0x14);
                  g.setClip(30, 108, 19, 18);
                  g.drawImage(skillSprite, -28, 108, 0x14);
                  break;
                case 8:
                  g.setClip(39, 95, 32, 32);
                  g.drawImage(skillSprite, -1, 72, 0x14);
                  g.setClip(30, 108, 18, 18);
                  g.drawImage(skillSprite, -11, 89, 0x14);
                  break;
              }
              if (frame < 8) {
                ++frame;
              } else {
                frame = 0;
              }
              break;

            case 5:
              paintSkillEffect(g);
              switch (frame) {
                case 5:
                  g.setClip(39, 49, 41, 77);
                  g.drawImage(skillSprite, 39, 96, 0x14);
                  break;
                case 6:
                  g.setClip(39, 49, 41, 77);
                  g.drawImage(skillSprite, 39, 83 - 3, 0x14);
                  g.setClip(30, 108, 18, 19);
                  g.drawImage(skillSprite, -10, 108, 0x14);
                  break;
                case 7:
                  g.setClip(39, 65, 41, 77);
                  g.drawImage(skillSprite, 39, 65, 0x14);
                  g.setClip(30, 108, 19, 18);
                  g.drawImage(skillSprite, -28, 108, 0x14);
                  break;
                case 8:
                  g.setClip(39, 49, 41, 77);
                  g.drawImage(skillSprite, 39, 49, 0x14);
                  g.setClip(30, 108, 18, 18);
                  g.drawImage(skillSprite, -11, 89, 0x14);
                  break;
              }

              if (frame < 8) {
                ++frame;
              } else {
                frame = 0;
              }
              break;

            // Here (i << 5) + (i << 3) + (i << 2) is 44 * i, so frame 5 stacks two 44-pixel pieces
            // at y 0 and 44, and frame 6 moves them to 44 and 88.
            case 6:
              paintSkillEffect(g);
              switch (frame) {
                case 5:
                  for (int i = 0; i < 2; ++i) {
                    g.setClip(46, (i << 5) + (i << 3) + (i << 2), 11, 44);
                    g.drawImage(skillSprite, 46, (i << 5) + (i << 3) + (i << 2), 0x14);
                  }
                  break;
                case 6:
                  for (int i = 0; i < 2; ++i) {
                    g.setClip(46, 44 + (i << 5) + (i << 3) + (i << 2), 11, 44);
                    g.drawImage(skillSprite, 46, 44 + (i << 5) + (i << 3) + (i << 2), 0x14);
                  }
                  g.setClip(34, 103, 32, 37);
                  g.drawImage(skillSprite, 23, 98, 0x14);
                  break;
                case 7:
                  g.setClip(46, 88, 11, 44);
                  g.drawImage(skillSprite, 46, 88, 0x14);
                  g.setClip(34, 103, 32, 37);
                  g.drawImage(skillSprite, 23, 98, 0x14);
                  break;
                case 8:
                  g.setClip(34, 103, 32, 37);
                  g.drawImage(skillSprite, 23, 98, 0x14);
                  break;
              }
              if (frame < 8) {
                ++frame;
              } else {
                frame = 0;
              }
              break;

            // Skill 7 draws no skillSprite cells, only the flash cells of paintSkillFrame on
            // frames 5 to 7, and resolves on the eighth call. The damage switch below has no case
            // 7, so the enemy's damage value is not recomputed, only raised to 1 if lower.
            case 7:
              paintSkillEffect(g);
              paintSkillFrame(g);

              if (frame < 7) {
                ++frame;
              } else {
                frame = 0;
              }
              break;

            // Skill 8 runs 31 frames. From frame 8, frame % 3 cycles 2, 0, 1, and each 2 picks a
            // new slash point, so the three strokes of one slash land at one spot.
            // Random.nextInt() can be negative and Java's % keeps the sign, so effectX falls in
            // 111 to 149 and effectY in 71 to 109.
            case 8:
              paintSkillEffect(g);
              paintSkillFrame(g);
              if (frame > 7) {
                int stroke = frame % 3;
                if (stroke == 2) {
                  effectX = 130 + BattleItemMenu.random.nextInt() % 20;
                  effectY = 90 + BattleItemMenu.random.nextInt() % 20;
                }
                paintSlash(g, stroke);
              }
              if (frame < 30) {
                ++frame;
              } else
                frame = 0;
              break;

            // Skill 10 repeats the skill 0 cells on frames 8 to 10, with a second copy 10 pixels
            // up and to the left of each, and resolves on the eleventh call.
            case 10:
              paintSkillEffect(g);
              paintSkillFrame(g);

              switch (frame) {
                case 8:
                  g.setClip(114, 81, 22, 34);
                  g.drawImage(heroBattleSprite, 91, 80, 0x14);
                  g.setClip(124, 91, 22, 34);
                  g.drawImage(heroBattleSprite, 101, 90, 0x14);
                  break;

                case 9:
                  g.setClip(111, 83, 25, 32);
                  g.drawImage(heroBattleSprite, 111, 48, 0x14);
                  g.setClip(121, 93, 25, 32);
                  g.drawImage(heroBattleSprite, 121, 58, 0x14);
                  break;

                case 10:
                  g.setClip(113, 83, 23, 32);
                  g.drawImage(heroBattleSprite, 88, 48, 0x14);
                  g.setClip(123, 93, 23, 32);
                  g.drawImage(heroBattleSprite, 98, 58, 0x14);
                  break;
              }
              if (frame < 10) {
                ++frame;
              } else {
                frame = 0;
              }
              break;
            // Skill 11 plays the three skill 0 cells on frames 5 to 7 and then the eight skill 1
            // cells on frames 8 to 15, resolving on the sixteenth call.
            case 11:
              paintSkillEffect(g);
              switch (frame) {
                case 5:
                  g.setClip(124, 91, 22, 34);
                  g.drawImage(heroBattleSprite, 101, 90, 0x14);
                  break;
                case 6:
                  g.setClip(121, 93, 25, 32);
                  g.drawImage(heroBattleSprite, 121, 58, 0x14);
                  break;
                case 7:
                  g.setClip(123, 93, 23, 32);
                  g.drawImage(heroBattleSprite, 98, 58, 0x14);
                  break;
                case 8:
                  g.setClip(68, 103, 43, 20);
                  g.drawImage(heroBattleSprite, 68, 3, 0x14);
                  break;
                case 9:
                case 13:
                case 14:
                  g.setClip(45, 90, 23, 35);
                  g.drawImage(heroBattleSprite, 45, 90, 0x14);
                  break;
                case 10:
                  g.setClip(45, 91, 22, 34);
                  g.drawImage(heroBattleSprite, 22, 90, 0x14);
                  break;
                case 11:
                  g.setClip(45, 93, 25, 32);
                  g.drawImage(heroBattleSprite, 45, 58, 0x14);
                  break;
                case 12:
                  g.setClip(45, 93, 23, 32);
                  g.drawImage(heroBattleSprite, 20, 58, 0x14);
                  break;
                case 15:
                  g.setClip(85, 103, 43, 20);
                  g.drawImage(heroBattleSprite, 85, 3, 0x14);
                  break;
              }
              if (frame < 15) {
                ++frame;
              } else {
                frame = 0;
              }
              break;
            // Skill 12 shows a 17-pixel-high band whose clip moves left, from x 99 on frame 5 to x
            // 1 on frame 8.
            case 12:
              paintSkillEffect(g);
              switch (frame) {
                case 5:
                  g.setClip(99, 100, 32, 17);
                  g.drawImage(skillSprite, 24, 100, 0x14);
                  break;
                case 6:
                  g.setClip(66, 100, 38, 17);
                  g.drawImage(skillSprite, 29, 100, 0x14);
                  break;
                case 7:
                  g.setClip(39, 100, 37, 17);
                  g.drawImage(skillSprite, 39, 100, 0x14);
                  break;
                case 8:
                  g.setClip(1, 100, 32, 17);
                  g.drawImage(skillSprite, -74, 100, 0x14);
                  break;

              }
              if (frame < 8) {
                ++frame;
              } else {
                frame = 0;
              }
              break;
          }
          // The battle states draw in fixed screen coordinates, so the clip returns to the whole
          // 176 by 208 screen.
          g.setClip(0, 0, 176, 208);
          // frame is 0 here when the skill's animation has just wrapped, or when skillId has no
          // animation case and frame was still 0, as with skill 9; skillActive is cleared below,
          // so this block runs once per skill.
          if (frame == 0) {
            skillSprite = null;
            // Skill 8 does not resolve here: it hands control back with playerTurn set and no
            // damage number.
            if (skillId != 8) {
              // The enemy is put in state 2 from frame 0 with showingDamage on and its number at
              // (40, 60), and the player's turn ends, all before the damage is computed.
              BattleItemMenu.currentEnemy.state = 2;
              BattleItemMenu.currentEnemy.frame = 0;
              BattleItemMenu.currentEnemy.showingDamage = true;
              BattleItemMenu.currentEnemy.numberX = 40;
              BattleItemMenu.currentEnemy.numberY = 60;
              skillActive = false;
              BattleItemMenu.playerTurn = false;
              // Elemental skills deal bonus damage against the matching enemy kind.
              switch (skillId) {
                case 0:
                  // Plain hit: attack plus column 1 of the itemStats[0] row picked by
                  // weaponId, minus column 1 of the enemy's stats. Right after reset() that is
                  // 10 + 1 minus the stat.
                  BattleItemMenu.currentEnemy.damage = attack + itemStats[0][weaponId][1] -
                      Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  break;
                case 1:
                  BattleItemMenu.currentEnemy.damage = attack + itemStats[0][weaponId][1] -
                      Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  break;
                case 2: {
                  // The bonus is half of attack, rounded down: with attack 10 a matching
                  // stats[6] adds 5. Skills 2 to 6 each match one value of stats[6]: 2, 1, 0, 4
                  // and 3 in turn.
                  if (Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][6] == 2)
                    BattleItemMenu.currentEnemy.damage =
                        attack + itemStats[0][weaponId][1] + attack / 2 -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  else
                    BattleItemMenu.currentEnemy.damage = attack + itemStats[0][weaponId][1] -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  break;
                }
                case 3: {
                  if (Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][6] == 1)
                    BattleItemMenu.currentEnemy.damage =
                        attack + itemStats[0][weaponId][1] + attack / 2 -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  else
                    BattleItemMenu.currentEnemy.damage = attack + itemStats[0][weaponId][1] -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  break;
                }
                case 4: {
                  if (Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][6] == 0)
                    BattleItemMenu.currentEnemy.damage =
                        attack + itemStats[0][weaponId][1] + attack / 2 -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  else
                    BattleItemMenu.currentEnemy.damage = attack + itemStats[0][weaponId][1] -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  break;
                }
                case 5: {
                  if (Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][6] == 4)
                    BattleItemMenu.currentEnemy.damage =
                        attack + itemStats[0][weaponId][1] + attack / 2 -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  else
                    BattleItemMenu.currentEnemy.damage = attack + itemStats[0][weaponId][1] -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  break;
                }
                case 6: {
                  if (Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][6] == 3)
                    BattleItemMenu.currentEnemy.damage =
                        attack + itemStats[0][weaponId][1] + attack / 2 -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  else
                    BattleItemMenu.currentEnemy.damage = attack + itemStats[0][weaponId][1] -
                        Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  break;
                }
                case 9: {
                  // Skill 9 returns here, before the clamp below, so the enemy's damage value is
                  // left as it was and paint ends at once.
                  return;
                }
                case 10: {
                  // Shift binds looser than + and -, so this is (attack + weapon value - enemy
                  // stat) * 2; with 10 + 1 - 4 it gives 14.
                  BattleItemMenu.currentEnemy.damage =
                      attack + itemStats[0][weaponId][1] -
                      Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1] << 1;
                  break;
                }
                // The weapon-boosted attack is doubled before the enemy stat is taken off: (10 +
                // 1) * 2 - 4 gives 18.
                case 11: {
                  BattleItemMenu.currentEnemy.damage =
                      (attack + itemStats[0][weaponId][1] << 1) -
                      Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1];
                  break;
                }
                // Three times the plain hit, as the doubled term plus one more: with 10 + 1 - 4
                // that is 14 + 7 = 21.
                case 12: {
                  BattleItemMenu.currentEnemy.damage =
                      (attack + itemStats[0][weaponId][1] -
                      Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1] << 1) +
                      (attack + itemStats[0][weaponId][1] -
                      Enemy.stats[BattleItemMenu.currentEnemy.enemyKind][1]);
                  break;
                }
                // Skill 7, and any other id without a case, leaves the damage value unchanged
                // here.
                default:
                  break;
              }
              // Each skill that reaches this point deals at least 1: 10 + 1 - 15 gives -4, which
              // becomes 1.
              if (BattleItemMenu.currentEnemy.damage <= 0)
                BattleItemMenu.currentEnemy.damage = 1;
              break;
            } else {
              BattleItemMenu.playerTurn = true;
              // With skillActive cleared, the next call skips the skill switch and draws the
              // standing player with the status labels.
              skillActive = false;
              frame = 0;
            }

          }
          // This break ends the attack case while a skill animates, so the dodging and status
          // drawing below runs only once skillActive is false.
          break;
        }
        // Dodging lasts eleven calls (frame 0 to 10); only frames 0 to 2 draw the flash, and the
        // wrap to 0 ends it.
        if (dodging) {
          // The 16 by 24 dodge pose at (127, 101) stays on screen for all eleven dodge frames,
          // under the flash cells.
          g.setClip(127, 101, 16, 24);
          g.drawImage(heroBattleSprite, 105, 34, 0x14);
          switch (frame) {
            case 0:
              g.setClip(123, 90, 24, 31);
              g.drawImage(BattleItemMenu.flashImage, 123, 90, 0x14);
              break;
            case 1:
              g.setClip(125, 93, 24, 19);
              g.drawImage(BattleItemMenu.flashImage, 125, 62, 0x14);
              break;
            case 2:
              g.setClip(125, 84, 24, 18);
              g.drawImage(BattleItemMenu.flashImage, 125, 34, 0x14);
              break;
          }
          if (frame < 10) {
            ++frame;
          } else {
            frame = 0;
          }
          // When the dodge wraps, the turn returns to the player and the enemy goes back to state
          // 0 from frame 0.
          if (frame == 0) {
            BattleItemMenu.playerTurn = true;
            skillActive = false;
            BattleItemMenu.currentEnemy.state = 0;
            BattleItemMenu.currentEnemy.frame = 0;
            dodging = false;
          }
        } else {
          // Both labels are drawn in red at the same spot, 123, 70, above the standing player.
          g.setColor(0xff0000);
          if (poisoned)
            g.drawString("中毒", 123, 70, 0x14);
          if (weakened)
            g.drawString("虚弱", 123, 70, 0x14);
          g.setClip(123, 90, 23, 35);
          g.drawImage(heroBattleSprite, 123, 90, 0x14);
          if (showingDamage) {
            // Type 1 only draws the rising number; unlike type 2 it leaves hp alone.
            paintNumber(g, 1, damage);
          }
        }
        g.setClip(0, 0, 176, 208);
        break;

      case STATE_HIT:
        g.setClip(123, 90, 23, 35);
        g.drawImage(heroBattleSprite, 123, 90, 0x14);
        // frame++ tests the old value, so the impact cells show on the first two calls only; frame
        // keeps counting while the number rises.
        switch (frame++) {
          case 0:
            g.setClip(125, 97, 18, 21);
            g.drawImage(impactSprite, 92, 46, 0x14);
            break;
          case 1:
            g.setClip(121, 92, 27, 30);
            g.drawImage(impactSprite, 121, 61, 0x14);
            break;
        }

        // paintNumber type 2 also takes the damage from hp once the number has risen out of
        // view.
        if (showingDamage)
          paintNumber(g, 2, damage);
        g.setClip(0, 0, 176, 208);
        break;

      case STATE_DEFEATED:
        // The message is shown on the first call only; once frame passes 22 the player gets full
        // attack and hp back and is placed at (64, 64) facing DIR_DOWN.
        if (frame++ == 0) {
          GameCanvas.showMessage("你被打败了!", 104, 10);
          break;
        }
        if (frame > 22) {
          weakened = false;
          poisoned = false;
          attack = baseAttack;
          hp = maxHp;
          state = 0;
          facing = DIR_DOWN;
          frame = 0;
          posX = 64;
          posY = 64;
          // The battle images, backdrop and enemy are dropped before System.gc so their memory can
          // be reclaimed before the reload.
          castSprite = null;
          impactSprite = null;
          BattleItemMenu.battleBackdrop = null;
          BattleItemMenu.currentEnemy = null;
          // The command bar's tab is the pause pages' tab too; a lost flight leaves it at 3.
          GameCanvas.gameWorld.tab = 0;
          System.gc();
          BattleItemMenu.needReload = true;
          BattleItemMenu.stage = 24;
          GameCanvas.showingMessage = false;
          GameCanvas.frameCounter = 0;
          GameCanvas.screen = GameCanvas.SCREEN_LOADING;
          BattleItemMenu.playStageMusic();
        }
        break;
    }
  }

  /**
   * Shared wind-up for the skills that call it: frames 0 to 4 draw the casting pose, plus
   * castSprite pieces on frames 1 to 4, so castSprite must be set then. From frame 5 the standing
   * sprite is drawn unless the skill (7, 8, 10, 11) draws its own.
   */
  private final void paintSkillEffect(Graphics g) {
    if (frame < 5) {
      g.setClip(123, 92, 22, 33);
      g.drawImage(heroBattleSprite, 123, 25, 0x14);
    } else {
      switch (skillId) {
        case 7:
        case 8:
        case 10:
        case 11:
          break;
        default:
          g.setClip(123, 90, 23, 35);
          g.drawImage(heroBattleSprite, 123, 90, 0x14);
      }
    }
    // Frames 1 to 3 draw thin 3-pixel strips of castSprite, horizontal ones along y 103 and
    // vertical ones along x 133, which shift between frames; frame 4 draws one 38 by 22 cell.
    // Frame 0 and frames from 5 draw nothing from castSprite.
    switch (frame) {
      case 1:
        g.setClip(44, 103, 41, 3);
        g.drawImage(castSprite, 44, 103, 0x14);
        g.setClip(133, 39, 3, 30);
        g.drawImage(castSprite, 133, 35, 0x14);
        g.setClip(133, 143, 3, 30);
        g.drawImage(castSprite, 133, 139, 0x14);
        break;
      case 2:
        g.setClip(133, 52, 3, 30);
        g.drawImage(castSprite, 133, 48, 0x14);
        g.setClip(133, 129, 3, 30);
        g.drawImage(castSprite, 133, 125, 0x14);
        g.setClip(64, 103, 41, 3);
        g.drawImage(castSprite, 64, 103, 0x14);
        g.setClip(163, 103, 41, 3);
        g.drawImage(castSprite, 163, 103, 0x14);
        break;
      case 3:
        g.setClip(110, 74, 51, 67);
        g.drawImage(castSprite, 110, 40, 0x14);
        g.setClip(71, 103, 38, 3);
        g.drawImage(castSprite, 67, 97, 0x14);
        g.setClip(160, 103, 38, 3);
        g.drawImage(castSprite, 157, 100, 0x14);
        break;
      case 4:
        g.setClip(113, 94, 38, 22);
        g.drawImage(castSprite, 110, 85, 0x14);
        break;
    }
  }

  /**
   * Draws the three flash cells of BattleItemMenu.flashImage on frames 5, 6 and 7, the same cells
   * the dodge shows on frames 0, 1 and 2; other frames draw nothing. Skills 7, 8 and 10 call it
   * after paintSkillEffect.
   */
  public void paintSkillFrame(Graphics g) {
    switch (frame) {
      case 5:
        g.setClip(123, 90, 24, 31);
        g.drawImage(BattleItemMenu.flashImage, 123, 90, 0x14);
        break;

      case 6:
        g.setClip(125, 93, 24, 19);
        g.drawImage(BattleItemMenu.flashImage, 125, 62, 0x14);
        break;

      case 7:
        g.setClip(125, 84, 24, 18);
        g.drawImage(BattleItemMenu.flashImage, 125, 34, 0x14);
        break;
    }
  }

  /**
   * Draws the fixed 29 by 43 slash cell at (118, 82) and then one cell of
   * BattleItemMenu.slashImage around (effectX, effectY). Stroke 2 draws a 9 by 9 cell at the point
   * itself, stroke 0 a 15 by 14 cell reaching 3 pixels left of it, and stroke 1 a 23 by 21 cell
   * reaching 7 pixels left. Skill 8 calls it with strokes in the order 2, 0, 1.
   */
  private final void paintSlash(Graphics g, int stroke) {
    g.setClip(118, 82, 29, 43);
    g.drawImage(BattleItemMenu.slashImage, 118, 82, 0x14);
    switch (stroke) {
      case 0:
        g.setClip(effectX - 3, effectY - 2, 15, 14);
        g.drawImage(BattleItemMenu.slashImage, effectX - 3, effectY - 2 - 64, 0x14);
        break;
      case 1:
        g.setClip(effectX - 7, effectY - 6, 23, 21);
        g.drawImage(BattleItemMenu.slashImage, effectX - 7, effectY - 6 - 43, 0x14);
        break;
      case 2:
        g.setClip(effectX, effectY, 9, 9);
        g.drawImage(BattleItemMenu.slashImage, effectX - 15, effectY - 66, 0x14);
        break;
    }
  }

  /**
   * Draws amount as a 10-pixel lead glyph followed by 8-pixel digit cells from
   * BattleItemMenu.digitsImage at (numberX, numberY), then moves the number 8 pixels up. Types 0
   * and 1 take their cells from the strip row at y 10, type 2 from the row at y 0. Once numberY is
   * below 0, every type stops showingDamage and type 2 also settles the hit. Any other type draws
   * nothing but still moves numberY.
   */
  public void paintNumber(Graphics g, int type, int amount) {
    String str = String.valueOf(amount);
    // Digits are cut from the number strip, 8 pixels per digit.
    switch (type) {
      case 0:
        g.setClip(numberX, numberY, 10, 10);
        // The lead glyph is the strip cell at x 80, just after the ten digit cells at x 0 to 72.
        g.drawImage(BattleItemMenu.digitsImage, numberX - 80, numberY - 10, 0x14);
        // Each clip shows the strip cell for its character. For 27, the first clip is at numberX +
        // 10 with the strip shifted left by 2 * 8 = 16, and the second is at numberX + 18 with the
        // strip shifted by 56.
        for (int digit = 0; digit < str.length(); digit++) {
          g.setClip(numberX + 10 + (digit << 3), numberY, 8, 10);
          g.drawImage(BattleItemMenu.digitsImage,
              numberX + 10 + (digit << 3) - ((str.charAt(digit) - 0x30) << 3), numberY - 10,
              0x14);
        }
        // The test runs before numberY drops. A number started at y 60 is drawn at 60, 52, down to
        // 4 and then -4, and ends on that ninth call.
        if (numberY < 0)
          showingDamage = false;
        break;
      case 1:
        g.setClip(numberX, numberY, 10, 10);
        g.drawImage(BattleItemMenu.digitsImage, numberX - 80, numberY - 10, 0x14);
        for (int digit = 0; digit < str.length(); digit++) {
          g.setClip(numberX + 10 + (digit << 3), numberY, 8, 10);
          g.drawImage(BattleItemMenu.digitsImage,
              numberX + 10 + (digit << 3) - ((str.charAt(digit) - 0x30) << 3), numberY - 10,
              0x14);
        }
        if (numberY < 0) {
          showingDamage = false;
        }
        break;
      case 2:
        g.setClip(numberX, numberY, 10, 10);
        g.drawImage(BattleItemMenu.digitsImage, numberX - 80, numberY, 0x14);
        for (int digit = 0; digit < str.length(); digit++) {
          g.setClip(numberX + 10 + (digit << 3), numberY, 8, 10);
          g.drawImage(BattleItemMenu.digitsImage,
              numberX + 10 + (digit << 3) - ((str.charAt(digit) - 0x30) << 3), numberY, 0x14);
        }
        if (numberY < 0) {
          showingDamage = false;
          // hp must exceed the damage to go on; equal or less switches to STATE_DEFEATED, the
          // STATE_DEFEATED branch of paint.
          if (hp > damage) {
            // After the damage is taken, control returns to the player in STATE_BATTLE from frame
            // 0.
            hp -= damage;
            BattleItemMenu.playerTurn = true;
            state = STATE_BATTLE;
            frame = 0;
          } else {
            state = STATE_DEFEATED;
            itemUsed = false;
            frame = 0;
          }
        }
        break;
      default:
        break;
    }
    str = null;
    // numberY falls 8 pixels on each call whatever the type, so the number climbs up the screen.
    numberY -= 8;
  }

  // Bit 7 of a map tile marks it as solid; the player slides around corners.
  public void updatePosition() {
    // While the key is held, speed rises by 2 up to 8; on release it falls by 2 and,
    // at 0, returns to state 0. A step is at most 8 pixels, under one 16-pixel tile, so the edge
    // cannot pass over a whole tile.
    switch (facing) {
      // A lastKey of KEY_LEFT or '4' counts as holding left; any other value starts braking.
      case DIR_LEFT:
        if ((GameCanvas.lastKey != GameCanvas.KEY_LEFT && GameCanvas.lastKey != '4')) {
          if (speed > 0)
            speed -= 2;
          else {
            state = 0;
            frame = 0;
            return;
          }
        } else if (speed < 8)
          speed += 2;
        // From rest the steps are 2, 4, 6 and 8 pixels. After release the steps are 6, 4, 2 and 0,
        // and the next call finds speed 0 and returns to idle.
        posX -= speed;
        // At the map's left edge the player is held at x 0 and the tile checks are skipped for
        // this step.
        if (posX < 0) {
          posX = 0;
          break;
        }
        // edgeTile is the column under the box's left edge. nearTile and farTile are the rows of
        // the box top, posY + bodyOffsetY, and of posY + bodyHeight, one past its last pixel row.
        int edgeTile = posX >> 4;
        // An index equal to mapCols is pulled back to mapCols - 1, keeping the column read from
        // tileMap below mapCols.
        if (edgeTile == BattleItemMenu.mapCols)
          edgeTile = BattleItemMenu.mapCols - 1;
        int nearTile = posY + bodyOffsetY >> 4;
        int farTile = posY + bodyHeight >> 4;
        if (farTile == BattleItemMenu.mapRows)
          farTile = BattleItemMenu.mapRows - 1;
        // When the box's rows agree, only the tile ahead in that row can block. After the snap,
        // slideBack and slideForward record whether the row above or below is open in both the
        // blocking column and the box's own column. The player is nudged 2 pixels toward the open
        // side, or, if both are open, toward the side nearer the box's middle.
        if (nearTile == farTile) {
          if (((BattleItemMenu.tileMap[nearTile][edgeTile] >> 7) & 1) == 1) {
            boolean slideBack = false;
            boolean slideForward = false;
            // posX 37 gives edgeTile 2; if that tile is solid, posX becomes (2 + 1) * 16 = 48, the
            // blocking tile's right edge.
            posX = edgeTile + 1 << 4;
            if (nearTile > 1) {
              if (((BattleItemMenu.tileMap[nearTile - 1][edgeTile + 1] >> 7) & 1) == 0 &&
                  ((BattleItemMenu.tileMap[nearTile - 1][edgeTile] >> 7) & 1) == 0)
                slideBack = true;
            }
            if (nearTile < BattleItemMenu.mapRows - 1) {
              if (((BattleItemMenu.tileMap[nearTile + 1][edgeTile + 1] >> 7) & 1) == 0 &&
                  ((BattleItemMenu.tileMap[nearTile + 1][edgeTile] >> 7) & 1) == 0)
                slideForward = true;
            }
            if (slideBack) {
              if (slideForward) {
                // With posY 64 the box middle is 64 + 16 + 5 = 85, and 85 & 15 is 5, so the player
                // slides up.
                if (((posY + bodyOffsetY + ((bodyHeight - bodyOffsetY) >> 1)) & 0xf) < 8)
                  posY -= 2;
                else
                  posY += 2;
              } else {
                posY -= 2;
              }
            } else if (slideForward) {
              posY += 2;
            }
          }
        } else if (((posY + bodyHeight) & 0xf) == 0) {
          if (((BattleItemMenu.tileMap[nearTile][edgeTile] >> 7) & 1) == 1) {
            posX = edgeTile + 1 << 4;
            if (((BattleItemMenu.tileMap[farTile][edgeTile] >> 7) & 1) == 0 &&
                ((BattleItemMenu.tileMap[farTile][edgeTile + 1] >> 7) & 1) == 0)
              posY += 2;
          }
        } else {
          // The box spans two rows: two solid tiles just stop it, and one solid tile also pushes
          // it 2 pixels toward the open row.
          int nearSolid = (BattleItemMenu.tileMap[nearTile][edgeTile] >> 7) & 1;
          int farSolid = (BattleItemMenu.tileMap[farTile][edgeTile] >> 7) & 1;
          if (nearSolid == 1 && farSolid == 1)
            posX = edgeTile + 1 << 4;
          else if (nearSolid == 1 && farSolid == 0) {
            posX = edgeTile + 1 << 4;
            posY += 2;
          } else if (nearSolid == 0 && farSolid == 1) {
            posX = edgeTile + 1 << 4;
            posY -= 2;
          }
        }
        break;
      // Moving right mirrors the left case with KEY_RIGHT or '6'. edgeTile comes from the right
      // edge posX + bodyWidth, a block puts that edge on the tile's left side, and the slide test
      // uses edgeTile - 1 as the second column.
      case DIR_RIGHT:
        if ((GameCanvas.lastKey != GameCanvas.KEY_RIGHT && GameCanvas.lastKey != '6')) {
          if (speed > 0)
            speed -= 2;
          else {
            state = 0;
            frame = 0;
            return;
          }
        } else if (speed < 8)
          speed += 2;
        posX += speed;
        // The right clamp keeps the box's right edge at mapPixelWidth and skips the tile checks
        // for the step.
        if (posX > BattleItemMenu.mapPixelWidth - bodyWidth) {
          posX = BattleItemMenu.mapPixelWidth - bodyWidth;
          break;
        }
        // posX 37 gives 53 >> 4 = 3; if tile 3 is solid, posX becomes 3 * 16 - 16 = 32, and the
        // box ends just before x 48.
        edgeTile = posX + bodyWidth >> 4;
        if (edgeTile == BattleItemMenu.mapCols)
          edgeTile = BattleItemMenu.mapCols - 1;
        nearTile = posY + bodyOffsetY >> 4;
        farTile = posY + bodyHeight >> 4;
        if (farTile == BattleItemMenu.mapRows)
          farTile = BattleItemMenu.mapRows - 1;
        if (nearTile == farTile) {
          if (((BattleItemMenu.tileMap[nearTile][edgeTile] >> 7) & 1) == 1) {
            posX = (edgeTile << 4) - bodyWidth;
            boolean slideBack = false;
            boolean slideForward = false;
            if (nearTile > 1) {
              if (((BattleItemMenu.tileMap[nearTile - 1][edgeTile] >> 7) & 1) == 0 &&
                  ((BattleItemMenu.tileMap[nearTile - 1][edgeTile - 1] >> 7) & 1) == 0)
                slideBack = true;
            }
            if (nearTile < BattleItemMenu.mapRows - 1) {
              if (((BattleItemMenu.tileMap[nearTile + 1][edgeTile] >> 7) & 1) == 0 &&
                  ((BattleItemMenu.tileMap[nearTile + 1][edgeTile - 1] >> 7) & 1) == 0)
                slideForward = true;
            }
            if (slideBack) {
              if (slideForward) {
                if (((posY + bodyOffsetY + ((bodyHeight - bodyOffsetY) >> 1)) & 0xf) < 8)
                  posY -= 2;
                else
                  posY += 2;
              } else {
                posY -= 2;
              }
            } else if (slideForward) {
              posY += 2;
            }
          }
        } else if (((posY + bodyHeight) & 0xf) == 0) {
          if (((BattleItemMenu.tileMap[nearTile][edgeTile] >> 7) & 1) == 1) {
            posX = (edgeTile << 4) - bodyWidth;
            if (((BattleItemMenu.tileMap[farTile][edgeTile] >> 7) & 1) == 0 &&
                ((BattleItemMenu.tileMap[farTile][edgeTile - 1] >> 7) & 1) == 0)
              posY += 2;
          }
        } else {
          int nearSolid = (BattleItemMenu.tileMap[nearTile][edgeTile] >> 7) & 1;
          int farSolid = (BattleItemMenu.tileMap[farTile][edgeTile] >> 7) & 1;
          if (nearSolid == 1 && farSolid == 1)
            posX = (edgeTile << 4) - bodyWidth;
          else if (nearSolid == 1 && farSolid == 0) {
            posX = (edgeTile << 4) - bodyWidth;
            posY += 2;
          } else if (nearSolid == 0 && farSolid == 1) {
            posX = (edgeTile << 4) - bodyWidth;
            posY -= 2;
          }
        }
        break;
      // Moving up, edgeTile is the row of the box top, and nearTile and farTile are the columns of
      // posX and of posX + bodyWidth; the key test takes KEY_UP or '2'.
      case DIR_UP:
        if ((GameCanvas.lastKey != GameCanvas.KEY_UP && GameCanvas.lastKey != '2')) {
          if (speed > 0)
            speed -= 2;
          else {
            state = 0;
            frame = 0;
            return;
          }
        } else if (speed < 8)
          speed += 2;
        posY -= speed;
        // posY may go down to -bodyOffsetY = -16. There the box top sits at y 0 while the upper
        // part of the sprite lies above the map.
        if (posY < -bodyOffsetY) {
          posY = -bodyOffsetY;
          break;
        }
        edgeTile = posY + bodyOffsetY >> 4;
        if (edgeTile == BattleItemMenu.mapRows)
          edgeTile = BattleItemMenu.mapRows - 1;
        nearTile = posX >> 4;
        farTile = posX + bodyWidth >> 4;
        if (farTile == BattleItemMenu.mapCols)
          farTile = BattleItemMenu.mapCols - 1;
        if (nearTile == farTile) {
          if (((BattleItemMenu.tileMap[edgeTile][nearTile] >> 7) & 1) == 1) {
            // edgeTile 3 puts the box top at 4 * 16 = 64, so posY becomes 48.
            posY = (edgeTile + 1 << 4) - bodyOffsetY;
            boolean slideBack = false;
            boolean slideForward = false;
            if (nearTile > 1) {
              if (((BattleItemMenu.tileMap[edgeTile][nearTile - 1] >> 7) & 1) == 0 &&
                  ((BattleItemMenu.tileMap[edgeTile + 1][nearTile - 1] >> 7) & 1) == 0)
                slideBack = true;
            }
            if (nearTile < BattleItemMenu.mapCols - 1) {
              if (((BattleItemMenu.tileMap[edgeTile][nearTile + 1] >> 7) & 1) == 0 &&
                  ((BattleItemMenu.tileMap[edgeTile + 1][nearTile + 1] >> 7) & 1) == 0)
                slideForward = true;
            }
            if (slideBack) {
              if (slideForward) {
                // The side is picked by the box's horizontal middle within its tile: posX 37 gives
                // 45 & 15 = 13, so the player slides right.
                if ((((posX + (bodyWidth >> 1)) & 0xf)) < 8)
                  posX -= 2;
                else
                  posX += 2;
              } else {
                posX -= 2;
              }
            } else if (slideForward) {
              posX += 2;
            }
          }
        } else if ((posX & 0xf) == 0) {
          int nearSolid = (BattleItemMenu.tileMap[edgeTile][nearTile] >> 7) & 1;
          if (nearSolid == 1)
            posY = (edgeTile + 1 << 4) - bodyOffsetY;
        } else {
          // Across two columns, either solid tile stops the box; when only one is solid, the box
          // also moves 2 pixels toward the open column.
          int nearSolid = (BattleItemMenu.tileMap[edgeTile][nearTile] >> 7) & 1;
          int farSolid = (BattleItemMenu.tileMap[edgeTile][farTile] >> 7) & 1;
          if (nearSolid == 1 && farSolid == 1)
            posY = (edgeTile + 1 << 4) - bodyOffsetY;
          else if (nearSolid == 1 && farSolid == 0) {
            posY = (edgeTile + 1 << 4) - bodyOffsetY;
            posX += 2;
          } else if (nearSolid == 0 && farSolid == 1) {
            posY = (edgeTile + 1 << 4) - bodyOffsetY;
            posX -= 2;
          }
        }
        break;
      // Moving down, edgeTile is the row of posY + bodyHeight, one past the box's last pixel row,
      // and a block puts that value on the solid row's top edge; the key test takes KEY_DOWN or
      // '8'.
      case DIR_DOWN:
        if ((GameCanvas.lastKey != GameCanvas.KEY_DOWN && GameCanvas.lastKey != '8')) {
          if (speed > 0)
            speed -= 2;
          else {
            state = 0;
            frame = 0;
            return;
          }
        } else if (speed < 8)
          speed += 2;
        posY += speed;
        // The box bottom is held at BattleItemMenu.mapPixelHeight.
        if (posY + bodyHeight > BattleItemMenu.mapPixelHeight) {
          posY = BattleItemMenu.mapPixelHeight - bodyHeight;
          break;
        }
        edgeTile = posY + bodyHeight >> 4;
        if (edgeTile == BattleItemMenu.mapRows)
          edgeTile = BattleItemMenu.mapRows - 1;
        nearTile = posX >> 4;
        farTile = posX + bodyWidth >> 4;
        if (farTile == BattleItemMenu.mapCols)
          farTile = BattleItemMenu.mapCols - 1;
        if (nearTile == farTile) {
          if (((BattleItemMenu.tileMap[edgeTile][nearTile] >> 7) & 1) == 1) {
            // edgeTile 6 sets posY to 96 - 26 = 70, so the box ends just above y 96.
            posY = (edgeTile << 4) - bodyHeight;
            boolean slideBack = false;
            boolean slideForward = false;
            if (nearTile > 1) {
              if (((BattleItemMenu.tileMap[edgeTile][nearTile - 1] >> 7) & 1) == 0 &&
                  ((BattleItemMenu.tileMap[edgeTile - 1][nearTile - 1] >> 7) & 1) == 0)
                slideBack = true;
            }
            if (nearTile < BattleItemMenu.mapCols - 1) {
              if (((BattleItemMenu.tileMap[edgeTile][nearTile + 1] >> 7) & 1) == 0 &&
                  ((BattleItemMenu.tileMap[edgeTile - 1][nearTile + 1] >> 7) & 1) == 0)
                slideForward = true;
            }
            if (slideBack) {
              if (slideForward) {
                if ((((posX + (bodyWidth >> 1)) & 0xf)) < 8)
                  posX -= 2;
                else
                  posX += 2;
              } else {
                posX -= 2;
              }
            } else if (slideForward) {
              posX += 2;
            }
          }
        } else if ((posX & 0xf) == 0) {
          int nearSolid = (BattleItemMenu.tileMap[edgeTile][nearTile] >> 7) & 1;
          if (nearSolid == 1)
            posY = (edgeTile << 4) - bodyHeight;
        } else {
          int nearSolid = (BattleItemMenu.tileMap[edgeTile][nearTile] >> 7) & 1;
          int farSolid = (BattleItemMenu.tileMap[edgeTile][farTile] >> 7) & 1;
          if (nearSolid == 1 && farSolid == 1)
            posY = (edgeTile << 4) - bodyHeight;
          else if (nearSolid == 1 && farSolid == 0) {
            posY = (edgeTile << 4) - bodyHeight;
            posX += 2;
          } else if (nearSolid == 0 && farSolid == 1) {
            posY = (edgeTile << 4) - bodyHeight;
            posX -= 2;
          }
        }
        break;
    }
  }

  /**
   * Static, so shared by every instance: the constructor sets playerSprite and heroBattleSprite, a
   * defeat sets castSprite and impactSprite to null, and each finished skill sets skillSprite to
   * null.
   */
  static Image playerSprite, heroBattleSprite, castSprite, impactSprite, skillSprite;

  /**
   * Three groups of 17, 17 and 10 names; the static block sizes each itemCounts row from these
   * lengths, so a name added here also gets a count slot.
   */
  static final String itemNames[][] =
      {{"飞镖", "短剑", "回旋镖", "镰刀", "铁钩", "飞刀", "吹矢", "双尖刀",
        "千本", "铁蒺藜", "袖箭", "飞爪", "链刀", "苦无",
        "蛇刺", "风魔手里剑", "忍刀"},
       {"护目镜", "避光器", "护额", "练功服", "绿色练功服", "铁护额",
        "皮革护甲片", "硬皮胸甲", "下忍训练服", "兽骨胸甲", "铁纱衣", "铜制护甲片",
        "忍服", "钢制胸甲", "钢丝软甲", "钢纱衣", "高级忍服"},
       {"解毒剂", "蜂蜜", "蜂蛹", "圣水", "糯米糕", "烧酒", "章鱼烧", "兵粮丸",
        "烤肉", "特制兵粮丸"}};

  /**
   * Eleven rows; each starts with a skill name followed by one to three description lines, so the
   * rows differ in length.
   */
  static final String skillDescriptions[][] = {
      {"水绞弹术", "攻击昆虫类敌人可", "以发挥强大作用。"},
      {"豪火球术", "攻击野兽类敌人可", "以发挥强大作用。"},
      {"纠缠根须", "攻击人类敌人可以", "发挥强大作用。"},
      {"土龙弹", "攻击妖魔类敌人可", "以发挥强大作用。"},
      {"空雷术", "攻击鬼怪类敌人可", "以发挥强大作用。"},
      {"瞬身术", "逃跑时使用的忍术"},
      {"色诱术", "迷惑对手，但是对", "非人类的敌人和", "BOSS无效。"},
      {"替身术", "迷惑对手，使对方", "的攻击无效。"},
      {"影分身术", "利用分身攻击敌人"},
      {"鸣人连弹", "与分身配合的多重", "攻击。"},
      {"螺旋丸", "强力的查克拉旋转", "攻击。"}};

  /**
   * Eleven values, as many as skillDescriptions has rows.
   */
  static final int skillCosts[] = {5, 5, 5, 5, 5, 1, 5, 0, 10, 15, 30};

  /**
   * Groups 0 and 1 have 17 rows, like itemNames groups 0 and 1; group 2 has 10, like itemNames
   * group 2. paint reads column 1 of group 0 at weaponId.
   */
  static final int itemStats[][][] =
      {
      {
        {1, 1, 50},
        {2, 6, 100},
        {4, 9, 200},
        {7, 12, 300},
        {10, 10, 250},
        {12, 16, 350},
        {14, 18, 400},
        {17, 22, 450},
        {20, 20, 500},
        {23, 26, 600},
        {25, 29, 700},
        {28, 33, 800},
        {30, 30, 750},
        {33, 38, 900},
        {37, 40, 1100},
        {39, 45, 1200},
        {40, 40, 1000}
      },
      {
        {1, 1, 50},
        {2, 3, 100},
        {4, 6, 200},
        {7, 9, 300},
        {5, 10, 400},
        {10, 5, 250},
        {12, 10, 300},
        {17, 13, 400},
        {20, 10, 500},
        {23, 15, 600},
        {25, 18, 700},
        {28, 20, 850},
        {30, 15, 750},
        {33, 21, 800},
        {37, 23, 900},
        {39, 25, 1200},
        {40, 20, 1000}
      },
      {
        {0, 0, 20},
        {2, 50, 30},
        {3, 30, 30},

        {1, 0, 20},
        {2, 120, 70},
        {3, 70, 40},

        {2, 200, 100},
        {3, 90, 70},

        {2, 400, 180},
        {3, 110, 90}
      }
  };

  /**
   * Indexed [group][item]; rows are created in the static block below, then zeroed by clearState
   * and refilled by reset or a loaded game.
   */
  static int itemCounts[][] = new int[3][];

  static {
    // Static initializers run in the order they appear, and itemNames comes first, so its lengths
    // are set when this loop reads them.
    for (int i = 0; i < itemCounts.length; ++i)
      itemCounts[i] = new int[itemNames[i].length];
  }

  /**
   * Direction values also pick the sprite row in paint.
   */
  static final int DIR_LEFT = 0, DIR_RIGHT = 1, DIR_UP = 2, DIR_DOWN = 3, STATE_DEFEATED = 4;

  /**
   * paint switches on state with these values and STATE_DEFEATED; updatePosition sets state to 0
   * when the player comes to rest.
   */
  static final int STATE_IDLE = 0, STATE_MOVE = 1, STATE_BATTLE = 2, STATE_HIT = 3;

  /**
   * Pixels moved per updatePosition call, from 0 to 8 in steps of 2.
   */
  int speed;

  /**
   * Holds a DIR_ value; updatePosition moves along it.
   */
  int facing;

  /**
   * Top-left corner of the 26-pixel-high player cell, in the same coordinates as the tile map,
   * where one tile is 16 pixels.
   */
  int posX, posY;

  /**
   * The collision box spans posX to posX + bodyWidth and posY + bodyOffsetY to posY + bodyHeight,
   * so it covers only the lower 10 pixels of the sprite; paint also uses bodyHeight as the drawn
   * cell's height.
   */
  int bodyWidth = 16, bodyHeight = 26, bodyOffsetY = 16;

  int state;

  int uiMode;

  int dialogType;

  int dialogTarget, dialogVariant;

  /**
   * Animation counter shared by all states. Each animated branch of paint wraps it at its own
   * limit, and each state change shown here sets it back to 0.
   */
  int frame;

  int hp, maxHp;

  /**
   * Damage the player is taking. paintNumber type 2 subtracts it only while hp is greater, so hp
   * stays at least 1 after a hit; otherwise the player is defeated.
   */
  int damage;
  boolean showingDamage;

  int level;

  int chakra;

  int maxChakra;

  /**
   * attack feeds every damage rule in paint; a defeat copies baseAttack back into attack.
   */
  int attack, baseAttack;

  int defense;

  int money;


  /**
   * Index into itemStats[0]; each damaging skill adds column 1 of that row to attack.
   */
  int weaponId;

  int armorId;

  /**
   * While true, the battle branch of paint plays skillId's animation instead of the status
   * display; resolving the skill clears it.
   */
  boolean skillActive;

  boolean itemUsed;

  /**
   * Chooses the animation and damage rule in paint: 0 to 6 and 10 to 12 compute damage, 7 and 9
   * leave the damage value as it was, and 8 leaves the turn with the player.
   */
  int skillId;

  int exp;

  /**
   * weakened and poisoned show red labels in battle, and a defeat clears both.
   */
  boolean weakened;

  boolean poisoned;

  /**
   * While true and no skill is active, the battle branch plays the eleven-frame dodge and then
   * hands the turn back.
   */
  boolean dodging;

  int statusHits;

  /**
   * 42 values that never decrease, from 10 up to 1200.
   */
  static final int[] levelUpExp =
      {10, 20, 40, 60, 80, 120, 160, 190, 220, 250, 270, 290, 320, 320,
       360, 390, 410, 440, 470, 500, 530, 550, 580, 610, 630, 660, 680,
       710, 730, 750, 780, 800, 830, 850, 870, 900, 930, 950, 970, 1000, 1100, 1200};

  /**
   * Static, so every instance reads and changes the same lists; clearState empties all four.
   */
  static Vector learnedSkills = new Vector();

  static Vector ownedWeapons = new Vector();

  static Vector ownedArmor = new Vector();

  static Vector ownedConsumables = new Vector();

  /**
   * Byte lengths of the walking and battle images in /image/player.png, in the order they are
   * stored.
   */
  static final int[] spriteSizes = new int[] {1588, 1750};

  /**
   * The current skill 8 slash point, chosen at random on each stroke 2 and read by paintSlash.
   */
  int effectX, effectY;

  /**
   * Where paintNumber draws the player's number; numberY drops by 8 on each call until it goes
   * below 0.
   */
  int numberX, numberY;
}
