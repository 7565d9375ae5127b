/*
 * Represents one battle opponent: it loads the opponent's sprite from a packed resource, draws it
 * each tick according to its state, plays its counterattack, and applies that attack to the hero.
 * On defeat it grants money, drops, progress and quest changes, then closes the battle. Control
 * runs in a loop. While a hit is showing, updateAndDraw calls drawDamage every tick. drawDamage
 * applies the hit once the number has floated away, and either starts an attack (state 1) or a
 * defeat (state 3). State 1 ends by hurting the hero, and state 3 ends by clearing the battle. The
 * hero, the item lists, the quest flags and the shared battle images are all static fields on
 * BattleItemMenu, BattleScreen, Quest and GameCanvas, and this class reads and writes them
 * directly.
 */
package beldatia;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one opponent's live values. All of the tables below are static and are
 * indexed by enemyKind, so a kind id must stay in 0 to 28 to match every row.
 */
public class Enemy {
	/**
	 * Indexes stats, enemyNames and enemyImageSizes. Kinds 0 to 22 share one attack animation and
	 * one reward path. Kinds 23 to 28 each have their own branches for animation, rewards and
	 * closing dialogue.
	 */
	int enemyKind;
	/**
	 * Selects which attack the current counterattack plays. drawDamage only sets it for kinds 24
	 * to 28, and 0 is the plain lunge. When a completed attack finds it above 0, the hero takes 10
	 * extra and the field is set back to 0.
	 */
	int variant;
	/**
	 * 0 and 2 both draw the body, and drawBody adds the hit shake in state 2. 1 plays the attack
	 * and hurts the hero when the animation wraps. 3 hands out rewards once and later closes the
	 * battle.
	 */
	int state;
	/**
	 * Starts at column 4 of the kind's stats row. drawDamage lowers it and clamps it to 0 on the
	 * killing hit. Kind 27's heal raises it, capped at the same column.
	 */
	int hp;
	/**
	 * A single tick counter shared by every state. Each branch wraps it at its own length.
	 * drawDamage resets it to 0 whenever it switches state, so every animation starts from its
	 * first frame.
	 */
	int frame;
	/**
	 * While true, states 0 and 2 call drawDamage every tick. drawDamage clears it on the tick the
	 * hit is applied.
	 */
	boolean showingDamage;
	/**
	 * The amount drawn by the floating number and subtracted from hp when that number leaves the
	 * top. The constructor zeroes it.
	 */
	int damage;
	/**
	 * Top-left of the resting sprite, fixed per sprite by the constructor. Every attack offset and
	 * clip below is measured from it.
	 */
	int posX;
	int posY;
	/**
	 * Decoded once in the constructor and kept for the whole battle. It stays null if loading
	 * throws.
	 */
	Image sprite;
	/**
	 * The overlay for the current attack. drawDamage loads it, or frame 0 of kind 23's animation
	 * does, and the completed attack sets it back to null.
	 */
	Image effectImage;
	/**
	 * While set, hits taken do not trigger a counterattack, and drawBody draws a pulsing overlay
	 * on the enemy.
	 */
	boolean charmed;
	/**
	 * Counts hits taken while charmed. The third one clears both it and charmed.
	 */
	int charmedHits;
	/**
	 * Read only when a kind 11 enemy is defeated, where it switches the reward to the level-based
	 * bonus.
	 */
	boolean bonusReward;
	/**
	 * Kind ids from 28 down to 0, one per row of stats and one per entry of enemyNames and
	 * enemyImageSizes.
	 */
	static final int KIND_28 = 28;
	static final int KIND_27 = 27;
	static final int KIND_26 = 26;
	static final int KIND_25 = 25;
	static final int KIND_24 = 24;
	static final int KIND_23 = 23;
	static final int KIND_22 = 22;
	static final int KIND_21 = 21;
	static final int KIND_20 = 20;
	static final int KIND_19 = 19;
	static final int KIND_18 = 18;
	static final int KIND_17 = 17;
	static final int KIND_16 = 16;
	static final int KIND_15 = 15;
	static final int KIND_14 = 14;
	static final int KIND_13 = 13;
	static final int KIND_12 = 12;
	static final int KIND_11 = 11;
	static final int KIND_10 = 10;
	static final int KIND_9 = 9;
	static final int KIND_8 = 8;
	static final int KIND_7 = 7;
	static final int KIND_6 = 6;
	static final int KIND_5 = 5;
	static final int KIND_4 = 4;
	static final int KIND_3 = 3;
	static final int KIND_2 = 2;
	static final int KIND_1 = 1;
	static final int KIND_0 = 0;

	  /**
	   * Twenty-nine display names in kind order, matching the rows of stats.
	   */
	  static final String enemyNames[] = {
	    "蜈蚣", "甲虫", "巨蛭", "黄蜂", "幽灵", "野猪", "鹰", "豺狼", "山贼", "山猫", "熊", "土匪", "秃鹫", "僵尸", "骷髅", "沙蚕", "蜥蜴", "沙忍", "狼头怪", "蝙蝠", "音忍", "蛇妖", "异形蝎", "卡卡西", "勘九郎", "手鞠 ", "我爱罗", "兜", "大蛇丸" 
	  };

	  static final String categoryNames[] = {
	    "人类", "野兽类", "昆虫类", "鬼怪类", "妖魔类", "BOSS" 
	  };
	  /**
	   * One row per kind: column 0 is attack, 2 the gold reward, 3 the progress added toward the
	   * next level, 4 maximum hp, 5 picks the drop tier and 6 picks the consumable drop.
	   */
	  static final int stats[][] = { 
	    {6,1,5,6,21,1,2}, {8,2,5,10,30,3,2}, {13,3,10,15,40,5,4}, {17,4,10,21,50,7,2}, {18,5,10,24,60,8,3}, {28,9,20,55,110,17,1}, {26,8,15,42,90,14,1}, {25,7,15,40,70,12,1}, {29,10,20,60,120,18,0}, {34,12,25,66,140,22,1}, {37,12,25,69,150,23,1}, {40,13,25,80,150,25,0}, {43,14,30,78,170,26,1}, {45,15,30,82,160,28,3}, {50,15,30,87,190,29,3}, {53,16,35,93,180,31,2}, {55,17,35,99,220,33,1}, {60,18,35,105,210,35,0}, {63,19,40,108,240,36,4}, {65,17,40,114,230,38,1}, {68,20,40,117,260,39,0}, {69,19,45,120,300,40,4}, {72,20,45,120,280,40,4}, {15,5,100,100,100,10,5}, {40,13,250,500,500,25,5}, {50,16,300,600,750,30,5}, {60,19,500,1000,1200,38,5}, {70,22,750,1500,1750,40,5}, {100,25,1000,2000,3000,50,5} 
	  };
	  
	  static final int ATTR_0 = 0;
	  static final int ATTR_1 = 1;
	  static final int ATTR_2 = 2;
	  static final int ATTR_3 = 3;

	  /**
	   * Byte length of each sprite in /image/enemy.png, where the PNGs are stored back to back.
	   * Sprite n starts at the sum of the first n lengths. Sprite 2, for example, starts at 733 +
	   * 555 = 1288 and is 953 bytes long. Entry 12 is 0 because kind 12 is drawn with sprite 6.
	   * That slot adds nothing to the offsets of the sprites after it.
	   */
	  static final int enemyImageSizes[] = {
	    733, 555, 953, 368, 470, 527, 456, 648, 543, 710, 724, 542, 0, 610, 494, 465, 645, 413, 915, 285, 476, 410, 620, 706, 916, 499, 520, 776, 1022 
	  };

	  /**
	   * Byte lengths of the 13 overlays packed the same way in /image/effect.png, indexed 0 to 12.
	   * Effect 2, for example, starts at 689 + 487 = 1176 and is 393 bytes long.
	   */
	  static final int effectImageSizes[] = {
	    689, 487, 393, 2418, 499, 437, 461, 689, 206, 500, 1047, 2749, 2242 
	  };
	  /**
	   * Where drawDamage draws this enemy's damage number. Each tick it moves numberY up by 8, and
	   * the hit lands on the first tick that finds it below 0.
	   */
	  int numberX;
	  int numberY;

	  /**
	   * Builds a full-health enemy of kind enemyIndex and sets rewarded into bonusReward. An index
	   * outside 0 to 28 throws at the stats lookup, before the image load is reached.
	   */
	  public Enemy(int enemyIndex, boolean rewarded) {
	    int spriteIndex;
	    this.enemyKind = enemyIndex;
	    this.bonusReward = rewarded;
	    this.state = 0;
	    this.frame = 0;
	    this.damage = 0;
	    // For example, kind 0 starts with 21 hp and kind 28 with 3000.
	    this.hp = Enemy.stats[enemyIndex][4];
	    // kind 12 shares the sprite and position of kind 6
	    switch (enemyIndex) {
	      case 12:
	        spriteIndex = 6;
	        break;
	      default:
	        spriteIndex = enemyIndex;
	    }
	    // Places the resting sprite. The choice is keyed by sprite, not kind, so kind 12 lands
	    // where kind 6 does.
	    switch (spriteIndex) {
	      case 0:
	        this.posX = 29;
	        this.posY = 63;
	        break;
	      case 1:
	        this.posX = 33;
	        this.posY = 98;
	        break;
	      case 2:
	        this.posX = 25;
	        this.posY = 80;
	        break;
	      case 3:
	        this.posX = 30;
	        this.posY = 90;
	        break;
	      case 4:
	        this.posX = 30;
	        this.posY = 86;
	        break;
	      case 5:
	        this.posX = 30;
	        this.posY = 95;
	        break;
	      case 6:
	        this.posX = 31;
	        this.posY = 94;
	        break;
	      case 7:
	        this.posX = 35;
	        this.posY = 88;
	        break;
	      case 8:
	        this.posX = 28;
	        this.posY = 95;
	        break;
	      case 9:
	        this.posX = 20;
	        this.posY = 95;
	        break;
	      case 10:
	        this.posX = 32;
	        this.posY = 77;
	        break;
	      case 11:
	        this.posX = 24;
	        this.posY = 88;
	        break;
	      case 13:
	        this.posX = 33;
	        this.posY = 86;
	        break;
	      case 14:
	        this.posX = 34;
	        this.posY = 84;
	        break;
	      case 15:
	        this.posX = 30;
	        this.posY = 103;
	        break;
	      case 16:
	        this.posX = 24;
	        this.posY = 88;
	        break;
	      case 17:
	        this.posX = 22;
	        this.posY = 93;
	        break;
	      case 18:
	        this.posX = 22;
	        this.posY = 80;
	        break;
	      case 19:
	        this.posX = 31;
	        this.posY = 93;
	        break;
	      case 20:
	        this.posX = 34;
	        this.posY = 94;
	        break;
	      case 21:
	        this.posX = 28;
	        this.posY = 102;
	        break;
	      case 22:
	        this.posX = 28;
	        this.posY = 94;
	        break;
	      case 23:
	        this.posX = 30;
	        this.posY = 87;
	        break;
	      case 24:
	        this.posX = 39;
	        this.posY = 83;
	        break;
	      case 25:
	        this.posX = 23;
	        this.posY = 89;
	        break;
	      case 26:
	        this.posX = 27;
	        this.posY = 88;
	        break;
	      case 27:
	        this.posX = 32;
	        this.posY = 93;
	        break;
	      case 28:
	        this.posX = 28;
	        this.posY = 81;
	        break;
	    }
	    // Any failure in this block goes to the empty catch and leaves sprite null: a missing
	    // resource, a short file, or undecodable bytes.
	    try {
	      // the enemy sprites are packed back to back in one file; skip the ones before this sprite
	      InputStream in = Class.forName("java.lang.String").getResourceAsStream("/image/enemy.png");
	      // Moves the stream past every earlier sprite. For sprite 3 it skips 733, 555 and 953
	      // bytes, which is 2241 bytes.
	      for (int j = 0; j < spriteIndex; j++) {
	          in.skip(Enemy.enemyImageSizes[j]);
	      }
	      byte data[] = new byte[Enemy.enemyImageSizes[spriteIndex]];
	      // readFully keeps reading until the buffer is full and throws if the stream ends first.
	      new DataInputStream(in).readFully(data, 0, data.length);
	      // Decodes this sprite's PNG bytes on their own.
	      this.sprite = Image.createImage(data, 0, data.length);
	      in.close();
	      in = null;
	      data = null;
	      // The stream and buffer references are dropped first, so the collection requested here
	      // can reclaim the raw bytes now that they are decoded.
	      System.gc();
	    } 
	    catch (Exception e) {}
	  }
	  
	  /**
	   * Reads overlay effectIndex from the packed effect file with the same skip-and-read steps as
	   * the constructor. Returns null on any exception, including an index above 12, whose size
	   * lookup throws inside the try. Callers store the result in effectImage.
	   */
	  public static Image loadEffectImage(int effectIndex) {
		  Image image ;
	    try {
	      // the effect images are packed back to back in one file; skip the ones before this image
	      InputStream in = Class.forName("java.lang.String").getResourceAsStream("/image/effect.png");
	      for (int j = 0; j < effectIndex; j++) {
	          in.skip(Enemy.effectImageSizes[j]);
	      }
	      byte data[] = new byte[Enemy.effectImageSizes[effectIndex]];
	      new DataInputStream(in).readFully(data, 0, data.length);
	      image = Image.createImage(data, 0, data.length);
	      in.close();
	      in = null;
	      data = null;
	      System.gc();
	      return image;
	    } 
	    catch (Exception e) {
	      return null;
	    }
	  }

	  /**
	   * Called once per battle tick. It draws the enemy and advances its state machine, so each
	   * call moves the current animation on by one frame. Draw calls here use anchor 20, which is
	   * Graphics.TOP | Graphics.LEFT (16 + 4), so x and y are the image's top-left corner.
	   */
	  public final void updateAndDraw(Graphics g, BattleScreen bs) {
	    int temp ;
	    switch (this.state) {
	      case 0:
	      // State 2 shares this path. drawBody reads state and adds the shake, and a hit still in
	      // flight keeps floating.
	      case 2:
	        this.drawBody(g);
	        if (this.showingDamage) {
	          this.drawDamage(g, bs, this.damage);
	        }
	        break;
	      case 1:
	        // Chooses the attack animation. Every branch advances frame and wraps it to 0 on its
	        // last frame, and the completion check after this switch depends on that wrap.
	        switch (this.enemyKind) {
	          case 0:
	          case 1:
	          case 2:
	          case 3:
	          case 4:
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
	          case 15:
	          case 16:
	          case 17:
	          case 18:
	          case 19:
	          case 20:
	          case 21:
	          case 22:
	            // Frame 0 draws the sprite 30 pixels to the right as a lunge, and frames 1 and 2
	            // draw it at rest. The attack therefore lasts three ticks.
	            switch (this.frame) {
	              case 0:
	                g.drawImage(this.sprite, this.posX + 30, this.posY, 20);
	                break;
	              default:
	                g.drawImage(this.sprite, this.posX, this.posY, 20);
	            }
	            if (this.frame < 2) {
	              ++this.frame;
	            } else {
	              this.frame = 0;
	            }
	            break;
	          case 23:
	            // Kind 23's sheet has cells 26 pixels wide. Drawing it 26 pixels left inside a
	            // clip at posX shows the image's columns 26 to 51, its second cell.
	            g.setClip(this.posX, this.posY - 5, 26, 42);
	            g.drawImage(this.sprite, this.posX - 26, this.posY - 5, 20);
	            // Nine frames, 0 to 8, with the counter wrapping after frame 8.
	            switch (this.frame) {
	              case 0:
	                // Frame 0 loads effect 2, which frames 5 to 8 draw. Frames 1 to 4 draw from
	                // BattleScreen.castSprite instead.
	                this.effectImage = Enemy.loadEffectImage(2);
	                break;
	              case 1:
	                g.setClip(-39, 103, 41, 3);
	                g.drawImage(BattleScreen.castSprite, -39, 103, 20);
	                g.setClip(50, 39, 3, 30);
	                g.drawImage(BattleScreen.castSprite, 50, 35, 20);
	                g.setClip(50, 143, 3, 30);
	                g.drawImage(BattleScreen.castSprite, 50, 139, 20);
	                break;
	              case 2:
	                g.setClip(50, 52, 3, 30);
	                g.drawImage(BattleScreen.castSprite, 50, 48, 20);
	                g.setClip(50, 129, 3, 30);
	                g.drawImage(BattleScreen.castSprite, 50, 125, 20);
	                g.setClip(-19, 103, 41, 3);
	                g.drawImage(BattleScreen.castSprite, -19, 103, 20);
	                g.setClip(80, 103, 41, 3);
	                g.drawImage(BattleScreen.castSprite, 80, 103, 20);
	                break;
	              case 3:
	                g.setClip(27, 74, 51, 67);
	                g.drawImage(BattleScreen.castSprite, 17, 40, 20);
	                g.setClip(-12, 103, 38, 3);
	                g.drawImage(BattleScreen.castSprite, -16, 97, 20);
	                g.setClip(77, 103, 38, 3);
	                g.drawImage(BattleScreen.castSprite, 74, 100, 20);
	                break;
	              case 4:
	                g.setClip(30, 94, 38, 22);
	                g.drawImage(BattleScreen.castSprite, 27, 85, 20);
	                break;
	              case 5:
	                for (int j = 0; j < 2; ++j) {
	                  // (j << 5) + (j << 3) + (j << 2) is 44 * j: 0 for j = 0, and 32 + 8 + 4 = 44
	                  // for j = 1. The overlay is shown as two stacked 44-pixel strips at x 130.
	                  g.setClip(130, (j << 5) + (j << 3) + (j << 2), 11, 44);
	                  g.drawImage(this.effectImage, 130, (j << 5) + (j << 3) + (j << 2), 20);
	                }
	                break;
	              case 6:
	                for (int j = 0; j < 2; ++j) {
	                  // The same two strips are moved 44 lower, to y 44 and 88. A 32x37 window at
	                  // 118,103 shows the overlay from its column 11, because the image is drawn
	                  // at x 107.
	                  g.setClip(130, 44 + (j << 5) + (j << 3) + (j << 2), 11, 44);
	                  g.drawImage(this.effectImage, 130, 44 + (j << 5) + (j << 3) + (j << 2), 20);
	                }
	                g.setClip(118, 103, 32, 37);
	                g.drawImage(this.effectImage, 107, 98, 20);
	                break;
	              case 7:
	                g.setClip(130, 88, 11, 44);
	                g.drawImage(this.effectImage, 130, 88, 20);
	                g.setClip(118, 103, 32, 37);
	                g.drawImage(this.effectImage, 107, 98, 20);
	                break;
	              case 8:
	                g.setClip(118, 103, 32, 37);
	                g.drawImage(this.effectImage, 107, 98, 20);
	                break;
	            }
	            if (this.frame < 8) {
	              ++this.frame;
	            } else {
	              this.frame = 0;
	            }
	            break;
	          case 24:
	            // Kind 24 plays the variant drawDamage picked: 0 is the lunge, 1 uses effect 4 and
	            // 2 uses effect 12.
	            switch (this.variant) {
	              case 0:
	                switch (this.frame) {
	                  case 0:
	                    // The 30x43 clip limits the draw to the sheet's first cell, whether it
	                    // lunges 30 right on frame 0 or rests.
	                    g.setClip(this.posX + 30, this.posY, 30, 43);
	                    g.drawImage(this.sprite, this.posX + 30, this.posY, 20);
	                    break;
	                  default:
	                    g.setClip(this.posX, this.posY, 30, 43);
	                    g.drawImage(this.sprite, this.posX, this.posY, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 1:
	                // Drawing the sprite 43 pixels up inside a 37-high clip shows the sheet's
	                // second row of 43-pixel cells. The overlay then moves 30 pixels right on each
	                // of three frames.
	                g.setClip(this.posX + 5, this.posY, 30, 37);
	                g.drawImage(this.sprite, this.posX + 5, this.posY - 43, 20);
	                switch (this.frame) {
	                  case 0:
	                    g.setClip(this.posX + 30, this.posY, 39, 36);
	                    g.drawImage(this.effectImage, this.posX + 30, this.posY, 20);
	                    break;
	                  case 1:
	                    g.setClip(this.posX + 60, this.posY, 39, 36);
	                    g.drawImage(this.effectImage, this.posX + 60, this.posY, 20);
	                    break;
	                  case 2:
	                    g.setClip(this.posX + 90, this.posY, 39, 36);
	                    g.drawImage(this.effectImage, this.posX + 90, this.posY, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 2:
	                // The clip windows stay at x 123 and 114 while the overlay's draw position
	                // changes, so a different part of effect 12 shows through on each of the four
	                // frames.
	                switch (this.frame) {
	                  case 0:
	                    g.setClip(123, 49, 41, 77);
	                    g.drawImage(this.effectImage, 123, 96, 20);
	                    break;
	                  case 1:
	                    g.setClip(123, 49, 41, 77);
	                    g.drawImage(this.effectImage, 123, 80, 20);
	                    g.setClip(114, 108, 18, 19);
	                    g.drawImage(this.effectImage, 74, 108, 20);
	                    break;
	                  case 2:
	                    g.setClip(123, 65, 41, 77);
	                    g.drawImage(this.effectImage, 123, 65, 20);
	                    g.setClip(114, 108, 19, 18);
	                    g.drawImage(this.effectImage, 56, 108, 20);
	                    break;
	                  case 3:
	                    g.setClip(123, 49, 41, 77);
	                    g.drawImage(this.effectImage, 123, 49, 20);
	                    g.setClip(114, 108, 18, 18);
	                    g.drawImage(this.effectImage, 73, 89, 20);
	                }
	                if (this.frame < 3) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	            }
	            break;
	          case 25:
	            // Kind 25 draws its sprite without a clip in every variant.
	            switch (this.variant) {
	              case 0: 
	                switch (this.frame) {
	                  case 0:
	                    g.drawImage(this.sprite, this.posX + 30, this.posY, 20);
	                    break;
	                  default:
	                    g.drawImage(this.sprite, this.posX, this.posY, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 1:
	                g.drawImage(this.sprite, this.posX, this.posY, 20);
	                switch (this.frame) {
	                  case 0:
	                    // The overlay travels 30 pixels right per frame, starting 30 right of the
	                    // body and 23 pixels above posY.
	                    g.drawImage(this.effectImage, this.posX + 30, this.posY - 23, 20);
	                    break;
	                  case 1:
	                    g.drawImage(this.effectImage, this.posX + 60, this.posY - 23, 20);
	                    break;
	                  case 2:
	                    g.drawImage(this.effectImage, this.posX + 90, this.posY - 23, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 2:
	                // The body stays at rest while the same four effect-12 frames that kind 24's
	                // variant 2 uses play over it.
	                g.drawImage(this.sprite, this.posX, this.posY, 20);
	                switch (this.frame) {
	                  case 0:
	                    g.setClip(123, 49, 41, 77);
	                    g.drawImage(this.effectImage, 123, 96, 20);
	                    break;
	                  case 1:
	                    g.setClip(123, 49, 41, 77);
	                    g.drawImage(this.effectImage, 123, 80, 20);
	                    g.setClip(114, 108, 18, 19);
	                    g.drawImage(this.effectImage, 74, 108, 20);
	                    break;
	                  case 2:
	                    g.setClip(123, 65, 41, 77);
	                    g.drawImage(this.effectImage, 123, 65, 20);
	                    g.setClip(114, 108, 19, 18);
	                    g.drawImage(this.effectImage, 56, 108, 20);
	                    break;
	                  case 3:
	                    g.setClip(123, 49, 41, 77);
	                    g.drawImage(this.effectImage, 123, 49, 20);
	                    g.setClip(114, 108, 18, 18);
	                    g.drawImage(this.effectImage, 73, 89, 20);
	                    break;
	                }
	                if (this.frame < 3) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	            }
	            break;
	          case 26:
	            // Kind 26: variant 1 uses effect 9, variant 2 uses effect 5, and variant 3 loads
	            // no overlay.
	            switch (this.variant) {
	              case 0:
	                switch (this.frame) {
	                  case 0:
	                    g.drawImage(this.sprite, this.posX + 30, this.posY, 20);
	                    break;
	                  default:
	                    g.drawImage(this.sprite, this.posX, this.posY, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 1:
	                g.drawImage(this.sprite, this.posX, this.posY, 20);
	                switch (this.frame) {
	                  case 0:
	                    // The overlay travels right in 30-pixel steps, 18 pixels below posY.
	                    g.drawImage(this.effectImage, this.posX + 30, this.posY + 18, 20);
	                    break;
	                  case 1:
	                    g.drawImage(this.effectImage, this.posX + 60, this.posY + 18, 20);
	                    break;
	                  case 2:
	                    g.drawImage(this.effectImage, this.posX + 90, this.posY + 18, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 2:
	                g.drawImage(this.sprite, this.posX, this.posY, 20);
	                switch (this.frame) {
	                  case 0:
	                    // Same travel as variant 1, but 18 pixels above posY.
	                    g.drawImage(this.effectImage, this.posX + 30, this.posY - 18, 20);
	                    break;
	                  case 1:
	                    g.drawImage(this.effectImage, this.posX + 60, this.posY - 18, 20);
	                    break;
	                  case 2:
	                    g.drawImage(this.effectImage, this.posX + 90, this.posY - 18, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              // Variant 3 uses only the sprite. Two copies of it alternate between three
	              // spots, each pair held for two frames, over nine frames.
	              case 3:
	                switch (this.frame) {
	                  case 0:
	                  case 1:
	                    g.drawImage(this.sprite, this.posX + 10, this.posY - 10, 20);
	                    g.drawImage(this.sprite, this.posX, this.posY, 20);
	                    break;
	                  case 2:
	                  case 3:
	                    g.drawImage(this.sprite, this.posX + 30, this.posY, 20);
	                    g.drawImage(this.sprite, this.posX, this.posY, 20);
	                    break;
	                  case 4:
	                  case 5:
	                    g.drawImage(this.sprite, this.posX + 10, this.posY - 10, 20);
	                    g.drawImage(this.sprite, this.posX, this.posY, 20);
	                    break;
	                  case 6:
	                  case 7:
	                    g.drawImage(this.sprite, this.posX + 30, this.posY, 20);
	                    g.drawImage(this.sprite, this.posX + 10, this.posY - 10, 20);
	                    break;
	                  case 8:
	                    g.drawImage(this.sprite, this.posX + 10, this.posY - 10, 20);
	                    g.drawImage(this.sprite, this.posX, this.posY, 20);
	                }
	                if (this.frame < 8) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	            }
	            break;
	          case 27:
	            // Kind 27's cells are 34 pixels high. Frame 0 draws 34 up inside a clip that
	            // starts 9 above posY, which shows the second row shifted 30 right as the lunge.
	            switch (this.variant) {
	              case 0:
	                switch (this.frame) {
	                  case 0:
	                    g.setClip(this.posX + 30, this.posY - 9, 22, 43);
	                    g.drawImage(this.sprite, this.posX + 30, this.posY - 9 - 34, 20);
	                    break;
	                  default:
	                    g.setClip(this.posX, this.posY, 25, 34);
	                    g.drawImage(this.sprite, this.posX, this.posY, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 1:
	                // The attacking pose holds the second row. The clip is reset afterwards so the
	                // overlay is not cut to the 22x43 body window.
	                g.setClip(this.posX, this.posY - 9, 22, 43);
	                g.drawImage(this.sprite, this.posX, this.posY - 9 - 34, 20);
	                g.setClip(0, 0, 176, 208);
	                switch (this.frame) {
	                  case 0:
	                    g.drawImage(this.effectImage, this.posX + 30, this.posY, 20);
	                    break;
	                  case 1:
	                    g.drawImage(this.effectImage, this.posX + 60, this.posY, 20);
	                    break;
	                  case 2:
	                    g.drawImage(this.effectImage, this.posX + 90, this.posY, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 2:
	                // The body holds its second-row pose while the impact overlay runs four
	                // frames, 0 to 3.
	                g.setClip(this.posX, this.posY - 9, 22, 43);
	                g.drawImage(this.sprite, this.posX, this.posY - 9 - 34, 20);
	                switch (this.frame) {
	                  case 0:
	                  case 1:
	                    // This variant heals, and its overlay comes from BattleScreen.impactSprite,
	                    // not an effect image.
	                    g.setClip(this.posX + 2, 97, 18, 21);
	                    // The image is drawn 33 left of the clip and from y 46, so the window
	                    // shows impactSprite from its column 33 and row 51.
	                    g.drawImage(BattleScreen.impactSprite, this.posX + 2 - 33, 46, 20);
	                    break;
	                  case 2:
	                  case 3:
	                    g.setClip(this.posX - 2, 92, 27, 30);
	                    g.drawImage(BattleScreen.impactSprite, this.posX - 2, 61, 20);
	                }
	                if (this.frame < 3) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	            }
	            break;
	          case 28:
	            // Kind 28 picks among six variants. The clipped body pose and the cycle length
	            // both depend on the variant.
	            switch (this.variant) {
	              case 0:
	                switch (this.frame) {
	                  case 0:
	                    g.setClip(this.posX + 30, this.posY, 31, 46);
	                    g.drawImage(this.sprite, this.posX + 30, this.posY, 20);
	                    break;
	                  default:
	                    g.setClip(this.posX, this.posY, 31, 46);
	                    g.drawImage(this.sprite, this.posX, this.posY, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 1:
	                // Drawing 46 up inside a clip that starts 13 below posY shows the top 33
	                // pixels of the sheet's second 46-pixel row.
	                g.setClip(this.posX, this.posY + 13, 37, 33);
	                g.drawImage(this.sprite, this.posX, this.posY + 13 - 46, 20);
	                switch (this.frame) {
	                  case 0:
	                    g.setClip(this.posX + 30, this.posY + 13, 29, 30);
	                    g.drawImage(this.effectImage, this.posX + 30, this.posY + 13, 20);
	                    break;
	                  case 1:
	                    g.setClip(this.posX + 60, this.posY + 13, 29, 30);
	                    g.drawImage(this.effectImage, this.posX + 60, this.posY + 13, 20);
	                    break;
	                  case 2:
	                    g.setClip(this.posX + 90, this.posY + 13, 29, 30);
	                    g.drawImage(this.effectImage, this.posX + 90, this.posY + 13, 20);
	                }
	                if (this.frame < 2) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 2:
	                g.setClip(this.posX, this.posY + 13, 37, 33);
	                g.drawImage(this.sprite, this.posX, this.posY + 13 - 46, 20);
	                switch (this.frame) {
	                  case 0:
	                    // (temp << 4) - (temp << 1) is 14 * temp. For temp = 3 that is 48 - 6 =
	                    // 42. Three 14-pixel cells are stacked at y 0, 14 and 28 from the
	                    // overlay's second 14-pixel row, and a 16x14 cap sits at 42.
	                    for (temp = 0; temp < 3; ++temp) {
	                      g.setClip(128, (temp << 4) - (temp << 1), 18, 14);
	                      g.drawImage(this.effectImage, 128, (temp << 4) - (temp << 1) - 14, 20);
	                    }
	                    g.setClip(128, 42, 16, 14);
	                    g.drawImage(this.effectImage, 128, 42, 20);
	                    break;
	                  case 1:
	                    // Eight cells now reach y 98, and the cap moves to 112, which is 8 * 14.
	                    for (temp = 0; temp < 8; ++temp) {
	                      g.setClip(128, (temp << 4) - (temp << 1), 18, 14);
	                      g.drawImage(this.effectImage, 128, (temp << 4) - (temp << 1) - 14, 20);
	                    }
	                    g.setClip(128, 112, 16, 14);
	                    g.drawImage(this.effectImage, 128, 112, 20);
	                    break;
	                  case 2:
	                    for (temp = 0; temp < 8; ++temp) {
	                      g.setClip(128, (temp << 4) - (temp << 1), 18, 14);
	                      g.drawImage(this.effectImage, 128, (temp << 4) - (temp << 1) - 14, 20);
	                    }
	                    g.setClip(117, 104, 40, 37);
	                    g.drawImage(this.effectImage, 95, 104, 20);
	                    break;
	                  case 3:
	                    for (temp = 0; temp < 8; ++temp) {
	                      g.setClip(128, (temp << 4) - (temp << 1), 18, 14);
	                      g.drawImage(this.effectImage, 128, (temp << 4) - (temp << 1) - 14, 20);
	                    }
	                    g.setClip(113, 95, 45, 48);
	                    g.drawImage(this.effectImage, 51, 95, 20);
	                    break;
	                  case 4:
	                    for (temp = 0; temp < 8; ++temp) {
	                      // A 6-wide clip at x 134 over an image drawn at 118 shows only the
	                      // overlay's columns 16 to 21 in each cell.
	                      g.setClip(134, (temp << 4) - (temp << 1), 6, 14);
	                      g.drawImage(this.effectImage, 118, (temp << 4) - (temp << 1), 20);
	                    }
	                    g.setClip(112, 90, 51, 57);
	                    g.drawImage(this.effectImage, 55, 42, 20);
	                    break;
	                  case 5:
	                    for (temp = 0; temp < 8; ++temp) {
	                      g.setClip(134, (temp << 4) - (temp << 1), 6, 14);
	                      g.drawImage(this.effectImage, 118, (temp << 4) - (temp << 1), 20);
	                    }
	                    g.setClip(107, 90, 57, 59);
	                    g.drawImage(this.effectImage, 107, 53, 20);
	                }
	                // Six frames, 0 to 5.
	                if (this.frame < 5) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 3:
	                g.setClip(this.posX, this.posY + 13, 37, 33);
	                g.drawImage(this.sprite, this.posX, this.posY + 13 - 46, 20);
	                switch (this.frame) {
	                  case 0:
	                    g.setClip(118, 87, 45, 36);
	                    // The window stays in one place while the image's y changes. The visible
	                    // part of effect 3 starts at row 123, then 51, 0 and 92 (87 + 36, 85 - 34,
	                    // 76 - 76, 94 - 2).
	                    g.drawImage(this.effectImage, 118, -36, 20);
	                    break;
	                  case 1:
	                    g.setClip(119, 85, 43, 41);
	                    g.drawImage(this.effectImage, 119, 34, 20);
	                    break;
	                  case 2:
	                    g.setClip(117, 76, 44, 51);
	                    g.drawImage(this.effectImage, 117, 76, 20);
	                    break;
	                  case 3:
	                    g.setClip(123, 94, 35, 31);
	                    g.drawImage(this.effectImage, 123, 2, 20);
	                }
	                if (this.frame < 3) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 4:
	                g.setClip(this.posX, this.posY + 13, 37, 33);
	                g.drawImage(this.sprite, this.posX, this.posY + 13 - 46, 20);
	                switch (this.frame) {
	                  case 0:
	                    // Effect 12 seen through a fixed 32x32 window. Its draw height changes
	                    // each frame and a small second window is added from frame 1.
	                    g.setClip(123, 95, 32, 32);
	                    g.drawImage(this.effectImage, 83, 81, 20);
	                    break;
	                  case 1:
	                    g.setClip(123, 95, 32, 32);
	                    g.drawImage(this.effectImage, 83, 75, 20);
	                    g.setClip(114, 108, 18, 19);
	                    g.drawImage(this.effectImage, 74, 108, 20);
	                    break;
	                  case 2:
	                    g.setClip(123, 95, 32, 32);
	                    g.drawImage(this.effectImage, 83, 58, 20);
	                    g.setClip(114, 108, 19, 18);
	                    g.drawImage(this.effectImage, 56, 108, 20);
	                    break;
	                  case 3:
	                    g.setClip(123, 95, 32, 32);
	                    g.drawImage(this.effectImage, 83, 72, 20);
	                    g.setClip(114, 108, 18, 18);
	                    g.drawImage(this.effectImage, 73, 89, 20);
	                }
	                if (this.frame < 3) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	                break;
	              case 5:
	                // These four frames repeat kind 23's frames 5 to 8 with the same effect 2.
	                // Here they are packed into a four-tick cycle.
	                g.setClip(this.posX, this.posY + 13, 37, 33);
	                g.drawImage(this.sprite, this.posX, this.posY + 13 - 46, 20);
	                switch (this.frame) {
	                  case 0:
	                    for (temp = 0; temp < 2; ++temp) {
	                      g.setClip(130, (temp << 5) + (temp << 3) + (temp << 2), 11, 44);
	                      g.drawImage(this.effectImage, 130, (temp << 5) + (temp << 3) + (temp << 2), 20);
	                    }
	                    break;
	                  case 1:
	                    for (temp = 0; temp < 2; ++temp) {
	                      g.setClip(130, 44 + (temp << 5) + (temp << 3) + (temp << 2), 11, 44);
	                      g.drawImage(this.effectImage, 130, 44 + (temp << 5) + (temp << 3) + (temp << 2), 20);
	                    }
	                    g.setClip(118, 103, 32, 37);
	                    g.drawImage(this.effectImage, 107, 98, 20);
	                    break;
	                  case 2:
	                    g.setClip(130, 88, 11, 44);
	                    g.drawImage(this.effectImage, 130, 88, 20);
	                    g.setClip(118, 103, 32, 37);
	                    g.drawImage(this.effectImage, 107, 98, 20);
	                    break;
	                  case 3:
	                    g.setClip(118, 103, 32, 37);
	                    g.drawImage(this.effectImage, 107, 98, 20);
	                }
	                if (this.frame < 3) {
	                  ++this.frame;
	                } else {
	                  this.frame = 0;
	                }
	            }
	        }
	        // the attack animation has finished: apply its effect
	        if (this.frame == 0) {
	          // This check runs on every state-1 tick but only passes after a wrap. drawDamage
	          // enters state 1 with frame 0 and the first tick always advances it, so the check
	          // cannot pass on the first tick. Returning to state 0 lets drawBody resume the
	          // resting cycle.
	          this.effectImage = null;
	          this.state = 0;
	          // The heal does not touch the hero's damage. It hands the turn straight back and
	          // adds 150 hp up to column 4, which is 1750 for kind 27: 1700 becomes 1850 and is
	          // capped at 1750.
	          if (this.enemyKind == 27 && this.variant == 2) {
	        	  BattleItemMenu.player.state = BattleScreen.STATE_BATTLE;
	        	  BattleItemMenu.player.frame = 0;
	        	  BattleItemMenu.playerTurn = true;
	        	  BattleItemMenu.player.skillActive = false;
	            this.hp += 150;
	            if (this.hp > Enemy.stats[this.enemyKind][4]) {
	              this.hp = Enemy.stats[this.enemyKind][4];
	            }
	          } else if (!bs.dodging) {
	            // Set only by the roll below and only for kinds 2, 8, 11 and 15. It adds 5 after
	            // the base damage is computed.
	            boolean hasSpecialAttack = false;
	            // One attack in five has a side effect: kinds 2, 8, 11 and 15 hit 5 harder, kinds
	            // 3, 7 and 22 poison the hero, and kinds 4, 13 and 21 weaken him.
	            if (Math.abs(BattleItemMenu.random.nextInt()) % 100 < 20) {
	              switch (this.enemyKind) {
	                case 2:
	                case 8:
	                case 11:
	                case 15:
	                  hasSpecialAttack = true;
	                  break;
	                case 3:
	                case 7:
	                case 22:
	                	BattleItemMenu.player.poisoned = true;
	                	BattleItemMenu.player.statusHits = 0;
	                  break;
	                case 4:
	                case 13:
	                case 21:
	                	BattleItemMenu.player.weakened = true;
	                	BattleItemMenu.player.statusHits = 0;
	                  break;
	                default:
	                  break;
	              }
	            }
	            // Puts the hero into his hit state from frame 0 with his own damage number
	            // showing, so his drawing code plays the reaction.
	            BattleItemMenu.player.showingDamage = true;
	            BattleItemMenu.player.state = BattleScreen.STATE_HIT;
	            BattleItemMenu.player.frame = 0;
	            // Hero damage is the attacker's column 0, minus player.defense, minus the
	            // worn armour's value, then adjusted below. For example, attack 40 with
	            // defense 5 and an armour value of 3 gives 32, or 42 with the +10 of a boss
	            // special.
	            BattleItemMenu.player.damage = Enemy.stats[this.enemyKind][0] - BattleItemMenu.player.defense - BattleScreen.itemStats[1][BattleItemMenu.player.armorId][1];
	            // For kind 8 (attack 29) against defense 4 and an armour value of 0, the base is
	            // 25, and the special makes it 30.
	            if (hasSpecialAttack) {
	            	BattleItemMenu.player.damage = BattleItemMenu.player.damage + 5;
	            }
	            // Poison adds player.level to every hit and ends on the fifth counted hit. The hit
	            // that applied it is counted too, because it was set above with the counter at 0.
	            if (BattleItemMenu.player.poisoned) {
	            	BattleItemMenu.player.damage = BattleItemMenu.player.damage + BattleItemMenu.player.level;
	                if (++BattleItemMenu.player.statusHits == 5) {
	                	BattleItemMenu.player.poisoned = false;
	                	BattleItemMenu.player.statusHits = 0;
	                }
	            }
	            if (BattleItemMenu.player.weakened) {
	              // Weakness lowers attack by player.level only while it still equals baseAttack, so
	              // repeated weakened hits do not stack the drop. The attack comes back when
	              // the count reaches 5.
	              if (BattleItemMenu.player.baseAttack == BattleItemMenu.player.attack) {
	            	  BattleItemMenu.player.attack = BattleItemMenu.player.attack - BattleItemMenu.player.level;
	              }
	              // Weakness and poison share statusHits. With both active it advances twice per
	              // attack, and applying either status resets the other's count.
	              if (++BattleItemMenu.player.statusHits == 5) {
	            	  BattleItemMenu.player.weakened = false;
	            	  BattleItemMenu.player.statusHits = 0;
	            	  BattleItemMenu.player.attack = BattleItemMenu.player.baseAttack;
	              }
	            }
	            // Applies only to boss specials. Setting variant back to 0 limits the bonus to the
	            // attack that used the special.
	            if (this.variant > 0) {
	            	BattleItemMenu.player.damage = BattleItemMenu.player.damage + 10;
	              this.variant = 0;
	            }
	            // Every completed attack hurts for at least 1, even when defense and the armour
	            // value exceed the attack.
	            if (BattleItemMenu.player.damage <= 0) {
	            	BattleItemMenu.player.damage = 1;
	            }
	            // The hero's damage number always starts from this spot, whichever enemy struck.
	            BattleItemMenu.player.numberX = 123;
	            BattleItemMenu.player.numberY = 60;
	          }
	        }
	        break;
	      case 3:
	        // defeated: hand out the rewards once, then leave the battle after a short pause
	        if (this.frame++ == 0) {
	          // Rewards, drops and level-up notes are appended to this one string and shown
	          // together at the end of this tick. The tick then returns before the exit check
	          // below.
	          String message = "";
	          switch (this.enemyKind) {
	            // Bosses pay column 2 into bs.money and move the quest chain on: 23 ends quest 2
	            // and starts 3, 24 moves 7 to 8, 25 moves 8 to 9, 26 moves 9 to 10, and 27 moves
	            // 11 to 12. Bosses roll no drops and leave weakness and poison in place.
	            case 23:
	              Quest.removeQuest(2);
	              Quest.startQuest(3);
	              // Kind 23 also pushes technique 4 into learnedSkills, which the message reports.
	              BattleScreen.learnedSkills.addElement(new Integer(4));
	              message = message + "得到" + Enemy.stats[this.enemyKind][2] + "两银子，并学会了空雷术";
	              bs.money += Enemy.stats[this.enemyKind][2];
	              break;
	            case 24:
	              Quest.removeQuest(7);
	              Quest.startQuest(8);
	              message = message + "得到" + Enemy.stats[this.enemyKind][2] + "两银子";
	              bs.money += Enemy.stats[this.enemyKind][2];
	              break;
	            case 25:
	              Quest.removeQuest(8);
	              Quest.startQuest(9);
	              message = message + "得到" + Enemy.stats[this.enemyKind][2] + "两银子";
	              bs.money += Enemy.stats[this.enemyKind][2];
	              break;
	            case 26:
	              Quest.removeQuest(9);
	              Quest.startQuest(10);
	              message = message + "得到" + Enemy.stats[this.enemyKind][2] + "两银子";
	              bs.money += Enemy.stats[this.enemyKind][2];
	              break;
	            case 27:
	              Quest.removeQuest(11);
	              Quest.startQuest(12);
	              message = message + "得到" + Enemy.stats[this.enemyKind][2] + "两银子";
	              bs.money += Enemy.stats[this.enemyKind][2];
	              break;
	            // Kind 28 ends quest 13 and starts no further quest.
	            case 28:
	              Quest.removeQuest(13);
	              message = message + "得到" + Enemy.stats[this.enemyKind][2] + "两银子";
	              bs.money += Enemy.stats[this.enemyKind][2];
	              break;
	            default:
	              // Kind 11 never reaches the drop rolls or the status clearing, with or without
	              // the bonus.
	              if (this.enemyKind == 11) {
	                if (this.bonusReward) {
	                	// The bonus for kind 11 is 10 times player.level, computed as level*8 +
	                	// level*2, so level 7 gives 70. It is added to player.money, and quest
	                	// 23 and BattleItemMenu.questTarget are cleared.
	                	BattleItemMenu.player.money += (BattleItemMenu.player.level << 3) + (BattleItemMenu.player.level << 1);
	                  Quest.removeQuest(23);
	                  message = message + "得到" + ((BattleItemMenu.player.level << 3) + (BattleItemMenu.player.level << 1)) + "两银子";
	                  BattleItemMenu.questTarget = null;
	                } else {
	                  // Without the bonus, kind 11 pays its column 2 amount like any other kind.
	                  bs.money += Enemy.stats[this.enemyKind][2];
	                  message = message + "得到" + Enemy.stats[this.enemyKind][2] + "两银子";
	                }
	              } else {
	                // Every regular kind except 11 reaches this path.
	                bs.money += Enemy.stats[this.enemyKind][2];
	                message = message + "得到" + Enemy.stats[this.enemyKind][2] + "两银子";
	                // Defeating a kind 8 while quest 20 is in state 1 moves that quest to state 2.
	                // Any other quest state is left alone.
	                if (Quest.questStates[20] == 1 && this.enemyKind == 8) {
	                  Quest.questStates[20] = 2;
	                }
	                // A regular win clears weakness and poison and restores attack to baseAttack.
	                BattleItemMenu.player.weakened = false;
	                BattleItemMenu.player.poisoned = false;
	                BattleItemMenu.player.attack = BattleItemMenu.player.baseAttack;
	                // Picks weapon, armour or consumable with equal odds, then rolls that
	                // category's own chance: 5, 5 or 10 in 100. A weapon therefore drops about
	                // once in 60 wins.
	                switch (Math.abs(BattleItemMenu.random.nextInt()) % 3) {
	                  case 0:
	                    if (Math.abs(BattleItemMenu.random.nextInt()) % 100 < 5) {
	                      int itemId = 0;
	                      // Column 5 sets the tier: 10 or less gives weapon ids 0 to 4, 11 to 20
	                      // gives 5 to 8, 21 to 30 gives 9 to 12, and above 30 gives 13 to 16.
	                      // Kind 9 has 22 there, so it drops ids 9 to 12.
	                      if (Enemy.stats[this.enemyKind][5] <= 10) {
	                        itemId = Math.abs(BattleItemMenu.random.nextInt()) % 5;
	                      } else if (Enemy.stats[this.enemyKind][5] <= 20) {
	                        itemId = Math.abs(BattleItemMenu.random.nextInt()) % 4 + 5;
	                      } else if (Enemy.stats[this.enemyKind][5] <= 30) {
	                        itemId = Math.abs(BattleItemMenu.random.nextInt()) % 4 + 9;
	                      } else {
	                        itemId = Math.abs(BattleItemMenu.random.nextInt()) % 4 + 13;
	                      }
	                      // Each id sits in the list once. itemCounts[0][id] holds how many the
	                      // player owns, so a repeat drop raises the count instead of adding a
	                      // second entry.
	                      if (BattleScreen.ownedWeapons.contains(new Integer(itemId))) {
	                        BattleScreen.itemCounts[0][itemId]++;
	                        message = message + "，得到" + BattleScreen.itemNames[0][itemId];
	                      } else {
	                        BattleScreen.ownedWeapons.addElement(new Integer(itemId));
	                        BattleScreen.itemCounts[0][itemId] = 1;
	                        message = message + "，得到" + BattleScreen.itemNames[0][itemId];
	                      }
	                    }
	                    break;
	                  case 1:
	                    if (Math.abs(BattleItemMenu.random.nextInt()) % 100 < 5) {
	                      int itemId = 0;
	                      if (Enemy.stats[this.enemyKind][5] <= 10) {
	                        // At the lowest tier, armour draws ids 0 to 3. The higher tiers use
	                        // the same ranges as weapons.
	                        itemId = Math.abs(BattleItemMenu.random.nextInt()) % 4;
	                      } else if (Enemy.stats[this.enemyKind][5] <= 20) {
	                        itemId = Math.abs(BattleItemMenu.random.nextInt()) % 4 + 5;
	                      } else if (Enemy.stats[this.enemyKind][5] <= 30) {
	                        itemId = Math.abs(BattleItemMenu.random.nextInt()) % 4 + 9;
	                      } else {
	                        itemId = Math.abs(BattleItemMenu.random.nextInt()) % 4 + 13;
	                      }
	                      // Uses the same one-entry-per-id rule as weapons, with the count kept in
	                      // itemCounts[1].
	                      if (BattleScreen.ownedArmor.contains(new Integer(itemId))) {
	                        BattleScreen.itemCounts[1][itemId]++;
	                        message = message + "，得到" + BattleScreen.itemNames[1][itemId];
	                      } else {
	                        BattleScreen.ownedArmor.addElement(new Integer(itemId));
	                        BattleScreen.itemCounts[1][itemId] = 1;
	                        message = message + "，得到" + BattleScreen.itemNames[1][itemId];
	                      }
	                    }
	                    break;
	                  case 2:
	                    if (Math.abs(BattleItemMenu.random.nextInt()) % 100 < 10) {
	                      // Column 6 chooses the consumable drop: 1 or 2 give consumable 0 and 3 gives
	                      // consumable 3.
	                      // Any other value picks by column 5 between 1 and 2, 6 and 7, or 8 and
	                      // 9.
	                      switch (Enemy.stats[this.enemyKind][6]) {
	                        case 1:
	                        case 2:
	                          if (BattleScreen.ownedConsumables.contains(new Integer(0))) {
	                            BattleScreen.itemCounts[2][0]++;
	                            message = message + "，得到" + BattleScreen.itemNames[2][0];
	                          } else {
	                            BattleScreen.ownedConsumables.addElement(new Integer(0));
	                            BattleScreen.itemCounts[2][0] = 1;
	                            message = message + "，得到" + BattleScreen.itemNames[2][0];
	                          }
	                          break;
	                        case 3:
	                          if (BattleScreen.ownedConsumables.contains(new Integer(3))) {
	                            BattleScreen.itemCounts[2][3]++;
	                            message = message + "，得到" + BattleScreen.itemNames[2][3];
	                          } else {
	                            BattleScreen.ownedConsumables.addElement(new Integer(3));
	                            BattleScreen.itemCounts[2][3] = 1;
	                            message = message + "，得到" + BattleScreen.itemNames[2][3];
	                          }
	                          break;
	                        default:
	                          int itemId = 0;
	                          // Kind 8, with 0 in column 6 and 18 in column 5, lands here and
	                          // gives id 6 or 7. Kind 2, with 4 and 5, gives 1 or 2.
	                          if (Enemy.stats[this.enemyKind][5] <= 10) {
	                            if (Math.abs(BattleItemMenu.random.nextInt()) % 2 == 0) {
	                              itemId = 1;
	                            } else {
	                              itemId = 2;
	                            }
	                          } else if (Enemy.stats[this.enemyKind][5] <= 20) {
	                            itemId = Math.abs(BattleItemMenu.random.nextInt()) % 2 + 6;
	                          } else if (Enemy.stats[this.enemyKind][5] <= 30) {
	                            itemId = Math.abs(BattleItemMenu.random.nextInt()) % 2 + 6;
	                          } else {
	                            itemId = Math.abs(BattleItemMenu.random.nextInt()) % 2 + 8;
	                          }
	                          if (BattleScreen.ownedConsumables.contains(new Integer(itemId))) {
	                            BattleScreen.itemCounts[2][itemId]++;
	                            message = message + "，得到" + BattleScreen.itemNames[2][itemId];
	                          } else {
	                            BattleScreen.ownedConsumables.addElement(new Integer(itemId));
	                            BattleScreen.itemCounts[2][itemId] = 1;
	                            message = message + "，得到" + BattleScreen.itemNames[2][itemId];
	                          }
	                      }
	                    }
	                }
	              }
	              break;
	          }
	          // Progress only accrues below level 41. levelUpExp is indexed by bs.level, so it
	          // needs entries for levels 0 to 40.
	          if (bs.level < 41) {
	            // At most one level is gained per win, and the surplus carries over. With 90
	            // progress, a threshold of 100 and a gain of 55 (kind 5), the total is 145, one
	            // level is gained and 45 remains.
	            bs.exp += Enemy.stats[this.enemyKind][3];
	            if (bs.exp >= BattleScreen.levelUpExp[bs.level]) {
	              bs.exp -= BattleScreen.levelUpExp[bs.level];
	              // Levels 10, 15, 20 and 30 push technique ids 7, 8, 9 and 10 into learnedSkills
	              // and append the matching text to the message.
	              switch (++bs.level) {
	                case 10:
	                  BattleScreen.learnedSkills.addElement(new Integer(7));
	                  message = message + "，领悟了替身术";
	                  break;
	                case 15:
	                  BattleScreen.learnedSkills.addElement(new Integer(8));
	                  message = message + "，领悟了影分身术";
	                  break;
	                case 20:
	                  BattleScreen.learnedSkills.addElement(new Integer(9));
	                  message = message + "，领悟了鸣人连弹";
	                  break;
	                case 30:
	                  BattleScreen.learnedSkills.addElement(new Integer(10));
	                  message = message + "，领悟了螺旋丸";
	              }
	              // Each level raises maxHp by 10, maxChakra by 2 and baseAttack by 1, and refills
	              // hp, chakra and attack to the new maxima.
	              bs.maxHp += 10;
	              bs.maxChakra += 2;
	              bs.baseAttack += 1;
	              // defense is half the level, plus 5 once quest 16 is in state 3. Level 11
	              // gives 5, or 10.
	              if (Quest.questStates[16] == 3) {
	                bs.defense = bs.level / 2 + 5;
	              } else {
	                bs.defense = bs.level / 2;
	              }
	              bs.hp = bs.maxHp;
	              bs.chakra = bs.maxChakra;
	              bs.attack = bs.baseAttack;
	            }
	          }
	          // After this tick the state-3 branch draws nothing until the exit below.
	          GameCanvas.showMessage(message, 104, 10);
	          message = null;
	          return;
	        }
	        // The defeat tick left frame at 1, and each later tick adds 1 before this test. The
	        // battle therefore closes on the 21st tick of state 3.
	        if (this.frame > 20) {
	          BattleItemMenu.playStageMusic();
	          // Only bosses open a dialogue here. Each one picks a script line and sets
	          // dialogTarget to 2, 8, 9, 10, 11 or 12 for kinds 23 to 28.
	          switch (this.enemyKind) {
	            case 23:
	              // Puts the battle screen in mode 1, the mode every boss uses for the dialogue
	              // set up below.
	              bs.uiMode = 1;
	              BattleItemMenu.dialogText = BattleItemMenu.scriptLines[8];
	              // A script line starts with a digit string. Character 0 minus 1 becomes player.dialogType,
	              // characters 1 to 3 minus 1 become nextLine, and characters 4 and 5 become
	              // speakerKind; "304512" would give 2, 44 and 12. A line shorter than six
	              // characters or not numeric throws here.
	              BattleItemMenu.player.dialogType = Integer.parseInt(BattleItemMenu.scriptLines[8].substring(0, 1)) - 1;
	              BattleItemMenu.nextLine = Integer.parseInt(BattleItemMenu.scriptLines[8].substring(1, 4)) - 1;
	              BattleItemMenu.speakerKind = Integer.parseInt(BattleItemMenu.scriptLines[8].substring(4, 6));
	              BattleItemMenu.player.dialogTarget = 2;
	              // These world flags show the dialogue box from its first slide step, end any
	              // running cutscene, and clear hiddenSpriteKind to -1.
	              GameCanvas.gameWorld.dialogSlideStep = 1;
	              GameCanvas.gameWorld.dialogShown = true;
	              GameCanvas.gameWorld.cutsceneActive = false;
	              GameCanvas.gameWorld.cutsceneFrame = 0;
	              GameCanvas.gameWorld.hiddenSpriteKind = -1;
	              break;
	            case 24:
	              bs.uiMode = 1;
	              BattleItemMenu.dialogText = BattleItemMenu.scriptLines[4];
	              BattleItemMenu.player.dialogType = Integer.parseInt(BattleItemMenu.scriptLines[4].substring(0, 1)) - 1;
	              BattleItemMenu.nextLine = Integer.parseInt(BattleItemMenu.scriptLines[4].substring(1, 4)) - 1;
	              BattleItemMenu.speakerKind = Integer.parseInt(BattleItemMenu.scriptLines[4].substring(4, 6));
	              BattleItemMenu.player.dialogTarget = 8;
	              GameCanvas.gameWorld.dialogSlideStep = 1;
	              GameCanvas.gameWorld.dialogShown = true;
	              GameCanvas.gameWorld.cutsceneActive = false;
	              GameCanvas.gameWorld.cutsceneFrame = 0;
	              GameCanvas.gameWorld.hiddenSpriteKind = -1;
	              break;
	            case 25:
	              bs.uiMode = 1;
	              BattleItemMenu.dialogText = BattleItemMenu.scriptLines[5];
	              BattleItemMenu.player.dialogType = Integer.parseInt(BattleItemMenu.scriptLines[5].substring(0, 1)) - 1;
	              BattleItemMenu.nextLine = Integer.parseInt(BattleItemMenu.scriptLines[5].substring(1, 4)) - 1;
	              BattleItemMenu.speakerKind = Integer.parseInt(BattleItemMenu.scriptLines[5].substring(4, 6));
	              BattleItemMenu.player.dialogTarget = 9;
	              GameCanvas.gameWorld.dialogSlideStep = 1;
	              GameCanvas.gameWorld.dialogShown = true;
	              GameCanvas.gameWorld.cutsceneActive = false;
	              GameCanvas.gameWorld.cutsceneFrame = 0;
	              GameCanvas.gameWorld.hiddenSpriteKind = -1;
	              break;
	            case 26:
	              bs.uiMode = 1;
	              // Kind 26 uses scriptLines[5], the same entry as kind 25.
	              BattleItemMenu.dialogText = BattleItemMenu.scriptLines[5];
	              BattleItemMenu.player.dialogType = Integer.parseInt(BattleItemMenu.scriptLines[5].substring(0, 1)) - 1;
	              BattleItemMenu.nextLine = Integer.parseInt(BattleItemMenu.scriptLines[5].substring(1, 4)) - 1;
	              BattleItemMenu.speakerKind = Integer.parseInt(BattleItemMenu.scriptLines[5].substring(4, 6));
	              BattleItemMenu.player.dialogTarget = 10;
	              GameCanvas.gameWorld.dialogSlideStep = 1;
	              GameCanvas.gameWorld.dialogShown = true;
	              GameCanvas.gameWorld.cutsceneActive = false;
	              GameCanvas.gameWorld.cutsceneFrame = 0;
	              GameCanvas.gameWorld.hiddenSpriteKind = -1;
	              break;
	            case 27:
	              bs.uiMode = 1;
	              BattleItemMenu.dialogText = BattleItemMenu.scriptLines[13];
	              BattleItemMenu.player.dialogType = Integer.parseInt(BattleItemMenu.scriptLines[13].substring(0, 1)) - 1;
	              BattleItemMenu.nextLine = Integer.parseInt(BattleItemMenu.scriptLines[13].substring(1, 4)) - 1;
	              BattleItemMenu.speakerKind = Integer.parseInt(BattleItemMenu.scriptLines[13].substring(4, 6));
	              BattleItemMenu.player.dialogTarget = 11;
	              GameCanvas.gameWorld.dialogSlideStep = 1;
	              GameCanvas.gameWorld.dialogShown = true;
	              GameCanvas.gameWorld.cutsceneActive = false;
	              GameCanvas.gameWorld.cutsceneFrame = 0;
	              GameCanvas.gameWorld.hiddenSpriteKind = -1;
	              break;
	            case 28:
	              bs.uiMode = 1;
	              BattleItemMenu.dialogText = BattleItemMenu.scriptLines[12];
	              BattleItemMenu.player.dialogType = Integer.parseInt(BattleItemMenu.scriptLines[12].substring(0, 1)) - 1;
	              BattleItemMenu.nextLine = Integer.parseInt(BattleItemMenu.scriptLines[12].substring(1, 4)) - 1;
	              BattleItemMenu.speakerKind = Integer.parseInt(BattleItemMenu.scriptLines[12].substring(4, 6));
	              BattleItemMenu.player.dialogTarget = 12;
	              GameCanvas.gameWorld.dialogSlideStep = 1;
	              GameCanvas.gameWorld.dialogShown = true;
	              GameCanvas.gameWorld.cutsceneActive = false;
	              GameCanvas.gameWorld.cutsceneFrame = 0;
	              GameCanvas.gameWorld.hiddenSpriteKind = -1;
	          }
	          // The battle ends here and the shared battle images and backdrop are dropped.
	          // Regular enemies leave through here without a scene jump.
	          bs.state = BattleScreen.STATE_IDLE;
	          bs.skillActive = false;
	          BattleScreen.castSprite = null;
	          BattleScreen.impactSprite = null;
	          BattleItemMenu.battleBackdrop = null;
	          BattleItemMenu.currentEnemy = null;
	          // Returns the frame counter to 0 after the battle is closed.
	          this.frame = 0;
	        }
	    }
	  }

	  /**
	   * Draws the enemy at rest. In state 2, when player.skillId is below 2, it shakes for three
	   * ticks shifted 10, 5 and 0 pixels left with an overlay from BattleScreen.impactSprite, and
	   * the frame is not wrapped there. In state 0 the frame cycles 0 to 2, which also drives the
	   * charm overlay.
	   */
	  public final void drawBody(Graphics g) {
	    if (this.state != 0) {
	      if (BattleItemMenu.player.skillId < 2) {
	        // The post-increment means each call in state 2 moves on one step. Frames 0 to 2 shake
	        // the body, and every later frame draws it plainly until a state change resets frame.
	        switch (this.frame++) {
	          case 0:
	        	  drawSprite(g, 10);
	        	  g.setClip(this.posX + 4, this.posY + 5, 21, 20);
	        	  // The impact overlay is shown through a 21x20 window taken from impactSprite's
	        	  // column 33 and row 31.
	        	  g.drawImage(BattleScreen.impactSprite, this.posX + 4 - 33, this.posY + 5 - 31, 20);
	            break;
	          case 1:
	        	  drawSprite(g, 5);
	        	  g.setClip(this.posX, this.posY, 29, 30);
	        	  g.drawImage(BattleScreen.impactSprite, this.posX, this.posY, 20);
	            break;
	          case 2:
	        	  drawSprite(g, 0);
	        	  g.setClip(this.posX, this.posY, 30, 30);
	        	  g.drawImage(BattleScreen.impactSprite, this.posX - 29, this.posY, 20);
	            break;
	          default:
	        	  drawSprite(g, 0);
	        }
	        // Restores the clip the overlays narrowed, so later drawing in the tick is not cut to
	        // a small window.
	        g.setClip(0, 0, 176, 208);
	      } else {
	    	  drawSprite(g, 0);
	      }
	    } else {
	    	  drawSprite(g, 0);
	      // In state 0 the frame repeats 0, 1, 2 with the body always at rest.
	      if (this.frame < 2) {
	        ++this.frame;
	      } else {
	        this.frame = 0;
	      }
	    }
	    // The charm overlay uses a clip that grows from 9x9 to 23x21 around the same point, one
	    // size per frame modulo 3.
	    if (this.charmed) {
	      // Modulo 3 is needed because the state-2 shake lets frame climb past 2.
	      switch (this.frame % 3) {
	        case 0: 
	          g.setClip(44, 70, 9, 9);
	          g.drawImage(BattleItemMenu.slashImage, 29, 4, 20);
	          break;
	        case 1:
	          g.setClip(41, 68, 15, 14);
	          g.drawImage(BattleItemMenu.slashImage, 41, 4, 20);
	          break;
	        case 2:
	          g.setClip(37, 64, 23, 21);
	          g.drawImage(BattleItemMenu.slashImage, 37, 21, 20);
	      }
	    }
	  }
	  
	  /**
	   * Draws the resting sprite shifted left by offset pixels. Kinds 0 to 22 draw the whole
	   * image; boss sprites are sheets clipped to their first cell, with the clip reset
	   * afterwards.
	   */
	  public final void drawSprite(Graphics g, int offset) {
		  // Sprites for kinds 0 to 22 are single images, so they are drawn whole and leave the
		  // clip unchanged.
		  if (this.enemyKind < 23) {
	  		  g.drawImage(this.sprite, this.posX - offset, this.posY, 20);
	  		  } else {
	  			  switch (this.enemyKind) {
	  				case 23:
	  					  g.setClip(this.posX - offset, this.posY, 26, 39);
	  			  		  g.drawImage(this.sprite, this.posX - offset, this.posY, 20);
	  					  break;
	                  case 24:
	                	  g.setClip(this.posX - offset, this.posY, 30, 43);
	                	  g.drawImage(this.sprite, this.posX - offset, this.posY, 20);
	                	break;
	                  case 25:
	                	  g.drawImage(this.sprite, this.posX - offset, this.posY, 20);
	                	break;
	                  case 26:
	                	  g.drawImage(this.sprite, this.posX - offset, this.posY, 20);
	                	  break;
	                  case 27:
	                	  g.setClip(this.posX - offset, this.posY, 25, 34);
	                	  g.drawImage(this.sprite, this.posX - offset, this.posY, 20);
	                	break;
	                  case 28:
	                	  g.setClip(this.posX - offset, this.posY, 37, 46);
	                	  g.drawImage(this.sprite, this.posX - offset, this.posY, 20);
	                	  break;
	  			  }
	            // Runs for every boss kind, including 25 and 26 which set no clip, so the screen
	            // leaves this method with the full 176 by 208 clip.
	            g.setClip(0, 0, 176, 208);

	  		  }
		  
	  }

	  /**
	   * Draws the floating damage number each tick. Once it has floated above the top, it applies
	   * the damage and then ends a charmed hit, starts the counterattack, or defeats the enemy.
	   */
	  public final void drawDamage(Graphics g, BattleScreen bs, int damage) {
	    // The text is read one digit at a time below, so each character must be a digit.
	    String s = String.valueOf(damage);
	    // digits are cut out of one strip image, 8 pixels per digit
	    g.setClip(this.numberX, this.numberY, 10, 10);
	    // Before the digits, a 10x10 cell is drawn from the strip's column 80.
	    g.drawImage(BattleItemMenu.digitsImage, this.numberX - 80, this.numberY, 20);
	    for (int j = 0; j < s.length(); ++j) {
	      g.setClip(this.numberX + 10 + (j << 3), this.numberY, 8, 10);
	      // The shift binds after the subtraction, so digit d is cut from column 8 * d. For 37,
	      // the 3 comes from column 24 at numberX + 10 and the 7 from column 56 at numberX + 18.
	      g.drawImage(BattleItemMenu.digitsImage, this.numberX + 10 + (j << 3) - (s.charAt(j) - 48 << 3), this.numberY, 20);
	    }
	    s = null;
	    // the number has floated off the top: apply the damage
	    if (this.numberY < 0) {
	    	// Clears the hero's itemUsed flag on the tick the hit lands, whichever branch follows.
	    	BattleItemMenu.player.itemUsed = false;
	      this.showingDamage = false;
	      // Survival needs strictly more hp than the hit. With 30 hp, a hit of 30 is fatal and a
	      // hit of 29 leaves 1.
	      if (this.hp > this.damage) {
	        this.hp -= this.damage;
	        // While charmed, the enemy does not counterattack and the turn returns to the player.
	        // The charm ends after the third hit taken this way.
	        if (this.charmed) {
	          if (++this.charmedHits == 3) {
	            this.charmed = false;
	            this.charmedHits = 0;
	          }
	          this.state = 0;
	          this.frame = 0;
	          BattleItemMenu.playerTurn = true;
	          BattleItemMenu.player.skillActive = false;
	        } else {
	          // Enters the attack state. For kinds 24 to 28 the switch below then picks the attack
	          // variant and loads its overlay before the first animation tick.
	          this.state = 1;
	          switch (this.enemyKind) {
	            // One counterattack in five is special, split evenly between variant 1 with effect
	            // 4 and variant 2 with effect 12. The rest use variant 0.
	            case 24:
	              if (Math.abs(BattleItemMenu.random.nextInt()) % 100 < 20) {
	                if (Math.abs(BattleItemMenu.random.nextInt()) % 2 == 0) {
	                  this.variant = 1;
	                  this.effectImage = Enemy.loadEffectImage(4);
	                } else {
	                  this.variant = 2;
	                  this.effectImage = Enemy.loadEffectImage(12);
	                }
	              } else {
	                this.variant = 0;
	              }
	              break;
	            case 25:
	              if (Math.abs(BattleItemMenu.random.nextInt()) % 100 < 20) {
	                if (Math.abs(BattleItemMenu.random.nextInt()) % 2 == 0) {
	                  this.variant = 1;
	                  this.effectImage = Enemy.loadEffectImage(7);
	                } else {
	                  this.variant = 2;
	                  this.effectImage = Enemy.loadEffectImage(12);
	                }
	              } else {
	                this.variant = 0;
	              }
	              break;
	            // The special is split three ways. Variant 3 loads no overlay because its
	            // animation uses only the sprite.
	            case 26:
	              if (Math.abs(BattleItemMenu.random.nextInt()) % 100 < 20) {
	                switch (Math.abs(BattleItemMenu.random.nextInt()) % 3) {
	                  case 0:
	                    this.variant = 1;
	                    this.effectImage = Enemy.loadEffectImage(9);
	                    break;
	                  case 1:
	                    this.variant = 2;
	                    this.effectImage = Enemy.loadEffectImage(5);
	                    break;
	                  case 2:
	                    this.variant = 3;
	                }
	              } else {
	                this.variant = 0;
	              }
	              break;
	            // Variant 2 is the heal, and its animation draws from BattleScreen.impactSprite,
	            // so no effect is loaded for it.
	            case 27:
	              if (Math.abs(BattleItemMenu.random.nextInt()) % 100 < 20) {
	                if (Math.abs(BattleItemMenu.random.nextInt()) % 2 == 0) {
	                  this.variant = 1;
	                  this.effectImage = Enemy.loadEffectImage(8);
	                } else {
	                  this.variant = 2;
	                }
	              } else {
	                this.variant = 0;
	              }
	              break;
	            case 28:
	              // The special is split five ways, onto variants 1 to 5 with effects 6, 11, 3, 12
	              // and 2.
	              if (Math.abs(BattleItemMenu.random.nextInt()) % 100 < 20) {
	                switch (Math.abs(BattleItemMenu.random.nextInt()) % 5) {
	                  case 0:
	                    this.variant = 1;
	                    this.effectImage = Enemy.loadEffectImage(6);
	                    break;
	                  case 1:
	                    this.variant = 2;
	                    this.effectImage = Enemy.loadEffectImage(11);
	                    break;
	                  case 2:
	                    this.variant = 3;
	                    this.effectImage = Enemy.loadEffectImage(3);
	                    break;
	                  case 3:
	                    this.variant = 4;
	                    this.effectImage = Enemy.loadEffectImage(12);
	                    break;
	                  case 4:
	                    this.variant = 5;
	                    this.effectImage = Enemy.loadEffectImage(2);
	                }
	              } else {
	                this.variant = 0;
	              }
	              break;
	          }
	          // Once 7 is in learnedSkills (pushed on reaching level 10), each counterattack has a 2
	          // in 10 chance to set bs.dodging. That cancels its damage when the animation ends.
	          if (BattleScreen.learnedSkills.contains(new Integer(7)) && Math.abs(BattleItemMenu.random.nextInt()) % 10 <= 1) {
	            bs.dodging = true;
	          }
	          // The hero's turn is off while the attack plays. Frame 0 starts the animation, and
	          // the completion check in updateAndDraw hands the turn onward.
	          BattleItemMenu.playerTurn = false;
	          this.frame = 0;
	        }
	      } else {
	        // A killing hit sets hp to exactly 0 and starts the defeat sequence from frame 0. The
	        // next updateAndDraw then pays out the rewards.
	        this.hp = 0;
	        this.state = 3;
	        this.frame = 0;
	      }
	    }
	    // Runs on every call, including the one that applies the hit. A number starting at 60
	    // passes 52, 44 and so on down to 4, then -4, and the hit lands on the ninth call.
	    this.numberY -= 8;
	  }
}
