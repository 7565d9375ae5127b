package beldatia;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dialog, pause-menu and battle-trigger state. Most of it is static, so every instance shares one
 * current dialog and one loaded stage.
 */
public class BattleItemMenu {
	static final int HALF_STEP = 2;
	static final int FULL_STEP = 4;
	static Image[][][] tileImages = new Image[3][][];
	static boolean needReload = true;
	static int[] frameCounts0;
	static int[] frameCounts1;
	static int[] frameCounts2;
	static int[] cycleFrames;
	static int[] animatedLayer1;
	static int[] animatedLayer2;
	static int[][] itemTable;
	static int stage = 0;
	static int counter;
	static int scrollX;
	static int scrollY;
	static BattleScreen player;
	static Enemy currentSprite;
	static Vector effects = new Vector<>();
	static Effect hazard;
	static String[] labels;
	static String currentLabel;
	static int offsetX;
	static int nextScene;
	static boolean flagActive;
	static Image frameImage2;
	int tab;
	int scrollTop;
	int cursor;
	int action;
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

	private final void giveReward() {
		switch (QuestManager.taskType) {
		case 1:					// Arrived safely: pay the reward.
			// The six-character prefix keeps the text aligned, because drawDialog prints from
			// index 6.
			currentLabel = "000000你们终于平安抵达了，这是你的酬金";
			player.mode = 1;
			player.dialogType = 0;
			player.mapId = 24;
			nextScene = 24;
			actionDone = true;
			cursorRow = 1;
			// offsetX 0 makes the next confirm in handleDialogKey close the dialog. cursorRow 1
			// restarts the frame slide-in.
			offsetX = 0;
			// The reward is rewardUnits * 10, built from shifts: 5 units gives (5 << 3) + (5 << 1)
			// = 40 + 10 = 50 silver. The message below repeats the same sum and must match.
			player.gold += (player.rewardUnits << 3) + (player.rewardUnits << 1);
			// Quest 23 is the one that dialogType 1 starts when the player accepts.
			QuestManager.removeQuest(23);
			GameCanvas.showMessage("得到" + ((player.rewardUnits << 3) + (player.rewardUnits << 1))+ "两银子", 104, 10);
			break;
		case 4:					// Parcel delivered: pay the reward.
			currentLabel = "000000好的，包裹我收下了，这是你的酬金";
			player.mode = 1;
			player.dialogType = 0;
			player.mapId = 24;
			nextScene = 24;
			actionDone = true;
			cursorRow = 1;
			offsetX = 0;
			player.gold += (player.rewardUnits << 3) + (player.rewardUnits << 1);
			QuestManager.removeQuest(23);
			GameCanvas.showMessage("得到" + ((player.rewardUnits << 3) + (player.rewardUnits << 1))+ "两银子", 104, 10);
			break;

		default:
			break;
		}
	}

	// A label starts with the dialog type (1 digit), the next label index (3 digits)
	// and the scene id (2 digits), followed by the text.
	private final void loadScript(int scene, int variant, int index) {
		player.mode = 1;
		currentLabel = labels[index];
		// Types are stored from 1 in the label and used from 0, so a leading '1' gives dialogType
		// 0.
		player.dialogType = Integer.parseInt(labels[index].substring(0, 1)) - 1;
		// The stored index is also 1-based. A stored "001" gives offsetX 0, which ends the dialog
		// on the next confirm.
		offsetX = Integer.parseInt(labels[index].substring(1, 4)) - 1;
		nextScene = Integer.parseInt(labels[index].substring(4, 6));
		player.mapId = scene;
		player.subScene = variant;
		choice2 = 0;
		// Starting at 1 makes drawDialog run the two slide-in frames before it shows any text.
		cursorRow = 1;
		actionDone = true;
		busy = false;
		choice = 0;
		animCursor = -1;
	}

	/**
	 * Rows are 20 pixels apart: y = 10 + i * 20, so row 3 sits at 70. Anchor 17 is Graphics.TOP |
	 * HCENTER.
	 */
	public final void drawOptionMenu(Graphics g) {
		BattleItemMenu.drawBar(g, 0, 74, 0, 154);
		g.setColor(0);
		for (int i = 0; i < GameCanvas.pauseMenuItems.length; i++) {
			// Item 5 is the sound toggle. Its label gets the current on or off state appended.
			if (i != 5)
				g.drawString(GameCanvas.pauseMenuItems[i], 37, 10 + (i << 4) + (i << 2), 17);
			else if (GameCanvas.soundOn)
				g.drawString(GameCanvas.pauseMenuItems[i] + " 开", 37, 10 + (i << 4) + (i << 2), 17);
			else
				g.drawString(GameCanvas.pauseMenuItems[i] + " 关", 37, 10 + (i << 4) + (i << 2), 17);
		}
		// The selected row is drawn a second time, outlined, over the plain text drawn above.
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
	 * Pause-menu input. 50, 56 and 53 are Canvas.KEY_NUM2, KEY_NUM8 and KEY_NUM5. Up and down wrap
	 * around at both ends.
	 */
	public final void handleMenuKey(int key) {
		switch (key) {
		case -7:
			player.mode = 0;
			GameCanvas.selectedIndex = 0;
			BattleItemMenu.playStageMusic();
			break;
		case -2:
		case 56:
			GameCanvas.selectedIndex = GameCanvas.selectedIndex < GameCanvas.pauseMenuItems.length - 1 ? ++GameCanvas.selectedIndex : 0;
			break;
		case -1:
		case 50:
			GameCanvas.selectedIndex = GameCanvas.selectedIndex > 0 ? --GameCanvas.selectedIndex : GameCanvas.pauseMenuItems.length - 1;
			break;
		case -5:
		case -6:
		case 53:
			switch (GameCanvas.selectedIndex) {
			case 0:
				player.mode = 0;
				BattleItemMenu.playStageMusic();
				break;
			case 1:
				player.mode = 3;
				break;
			case 2:
				player.mode = 4;
				break;
			case 3:
				saveGame("game");
				GameCanvas.showMessage("保存成功！", 104, 10);
				break;
			case 4:
				GameCanvas.lastScreen = GameCanvas.screen;
				GameCanvas.screen = 4;
				break;
			case 5:
				GameCanvas.soundOn = !GameCanvas.soundOn;
				break;
			case 6:
				// Item 6 drops all stage data, quests, queues and counts, then returns to screen
				// 3. needReload and stage 0 force a full load on the next start.
				for (int i = 0; i < tileImages.length; i++)
					tileImages[i] = null;

				System.gc();
				frameCounts0 = null;
				frameCounts1 = null;
				frameCounts2 = null;
				cycleFrames = null;
				animatedLayer1 = null;
				animatedLayer2 = null;
				labels = null;
				effects.removeAllElements();
				itemTable = null;
				BattleItemMenu.needReload = true;
				System.gc();
				player.mode = 0;
				BattleItemMenu.stage = 0;
				QuestManager.reset();
				BattleScreen.effectQueue.removeAllElements();
				BattleScreen.skillQueue.removeAllElements();
				BattleScreen.summonQueue.removeAllElements();
				BattleScreen.buffQueue.removeAllElements();

				// Every count in imageCache is zeroed so that no items carry over into a new game.
				for (int i = 0; i < BattleScreen.imageCache.length; i++) {
					for (int j = 0; j < BattleScreen.imageCache[i].length; j++)
						BattleScreen.imageCache[i][j] = 0;
				}

				System.gc();
				try {
					// The index is reset before the logo loads. If loading fails, the exception is
					// swallowed and the screen still switches to 3.
					GameCanvas.selectedIndex = 0;
					GameCanvas.logoImage = Image.createImage("/image/logo.png");
				} catch (IOException ex) {
				}
				GameCanvas.screen = 3;
				break;
			}
			break;
		}
	}

	/**
	 * Anchor 20 is Graphics.TOP | LEFT. The text area is the 176x208 screen below y = 154.
	 */
	public final void drawDialog(Graphics g) {
		// The frame slides in over two frames. Row 1 draws tiles 1 to 4 with its edge at x = 176 -
		// 80 = 96. Row 2 draws tiles 1 to 9 with its edge at 16.
		if (cursorRow < 3) {
			for (int i = 1; i < (cursorRow << 2) + cursorRow; i++) {
				g.setClip(176 - (i << 4), 160, 16, 48);
				g.drawImage(frameImage2, 176 - (i << 4) - 16, 154, 20);
			}

			g.setClip(176 - ((cursorRow << 6) + (cursorRow << 4)), 154, 16, 54);
			g.drawImage(frameImage2, 176 - ((cursorRow << 6) + (cursorRow << 4)), 154,
					20);
			cursorRow++;
			// The clip is restored so that later drawing is not cut to the last tile.
			g.setClip(0, 0, 176, 208);
		} else {
			g.setClip(0, 154, 16, 54);
			g.drawImage(frameImage2, 0, 154, 20);
			for (int i = 1; i < 11; i++) {
				g.setClip(i << 4, 160, 16, 48);
				g.drawImage(frameImage2, (i << 4) - 16, 154, 20);
			}

			g.setClip(0, 0, 176, 208);
			switch (player.dialogType) {
			case 0:
				Effect.drawEffect(g, nextScene);
				g.setColor(0, 0, 0);
				// Text starts at index 6, after the header. Eight characters fit on the first line
				// and the rest goes on the second.
				if (currentLabel.length() > 14) {
					g.drawString(currentLabel.substring(6, 14), 45, 166, 20);
					g.drawString(currentLabel.substring(14, currentLabel.length()), 45, 186, 20);
				} else {
					g.drawString(currentLabel.substring(6, currentLabel.length()), 45, 166, 20);
				}
				break;
			case 1:					// Accept or refuse a quest.
				Effect.drawEffect(g, nextScene);
				drawBar(g, 130, 176, 108, 154);
				g.setColor(0, 0, 0);
				g.drawString("你要领取任务吗？", 45, 166, 20);
				// Option rows are 18 pixels apart: y = 118 + i * 18.
				for (int i = 0; i < acceptLabels.length; i++)
					g.drawString(acceptLabels[i], 141, 118 + (i << 4) + (i << 1), 20);

				drawOutlinedString(g, acceptLabels[choice2], 141, 118
						+ (choice2 << 4) + (choice2 << 1), 20);
				break;
			case 2:					// Shop choice: buy, sell, or return.
				Effect.drawEffect(g, nextScene);
				drawBar(g, 120, 176, 94, 154);
				g.setColor(0, 0, 0);
				g.drawString(currentLabel.substring(0, 8), 45, 166, 20);
				g.drawString(currentLabel.substring(8, currentLabel.length()), 45, 186, 20);
				for (int i = 0; i < menuLabels.length; i++)
					g.drawString(menuLabels[i], 130, 102 + (i << 4) + (i << 1), 20);

				drawOutlinedString(g, menuLabels[choice2], 130, 102 + (choice2 << 4)
						+ (choice2 << 1), 20);
				break;
			case 3:					// Yes or no prompt.
				Effect.drawEffect(g, nextScene);
				drawBar(g, 130, 176, 108, 154);
				g.setColor(0, 0, 0);
				if (currentLabel.length() > 14) {
					g.drawString(currentLabel.substring(6, 14), 45, 166, 20);
					g.drawString(currentLabel.substring(14, currentLabel.length()), 45, 186, 20);
				} else {
					g.drawString(currentLabel.substring(6, currentLabel.length()), 45, 166, 20);
				}
				for (int i = 0; i < acceptLabels.length; i++)
					g.drawString(acceptLabels[i], 141, 118 + (i << 4) + (i << 1), 20);

				drawOutlinedString(g, acceptLabels[choice2], 141, 118
						+ (choice2 << 4) + (choice2 << 1), 20);
			}
		}
	}

	/**
	 * Keys are ignored until the slide-in finishes, that is, until cursorRow reaches 3.
	 */
	public final void handleDialogKey(int key) {
		if (cursorRow >= 3) {
			switch (player.dialogType) {
			case 0:
				// A plain dialog responds only while actionDone is set. Several scripted steps
				// below clear it to hold the dialog while busy is set.
				if (actionDone) {
					switch (key) {
					case -5:
					case -6:
						// offsetX 0 means there is no next label. The dialog closes, and mapId
						// picks the outcome: a battle, a reward message or a quest change.
						if (offsetX == 0) {
							switch (player.mapId) {
							case 2:
								if (QuestManager.questStates[2] == 2) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentSprite = new Enemy(23, false);
									loadMap();
									player.moveState = 2;
									player.moveFrame = 0;
									BattleScreen.hudSprite = Enemy.loadEffectImage(0);
									BattleScreen.enemySprite = Enemy.loadEffectImage(10);
									BattleItemMenu.flagActive = true;
									break;
								}
								if (QuestManager.questStates[20] == 2) {
									QuestManager.removeQuest(20);
									BattleScreen.effectQueue.addElement(new Integer(3));// 学会技能:土龙弹
									GameCanvas.showMessage("学会了土龙弹", 104, 8);
								}
								break;

							case 6:
								if (QuestManager.questStates[24] == 1) {
									GameCanvas.showMessage("学会了水绞弹术", 104, 8);
									QuestManager.questStates[24] = 3;
								}
								break;
							case 7:
								if (QuestManager.questStates[21] == 2) {
									GameCanvas.showMessage("学会了豪火球术", 104, 8);
									QuestManager.removeQuest(21);
									BattleScreen.effectQueue.addElement(new Integer(1));
								}
								break;

							case 8:
								if (QuestManager.questStates[7] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentSprite = new Enemy(24, false);
									loadMap();
									player.moveState = 2;
									player.moveFrame = 0;
									BattleScreen.hudSprite = Enemy.loadEffectImage(0);
									BattleScreen.enemySprite = Enemy.loadEffectImage(10);
									BattleItemMenu.flagActive = true;
								}
								break;

							case 9:
								if (QuestManager.questStates[8] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentSprite = new Enemy(25, false);
									loadMap();
									player.moveState = 2;
									player.moveFrame = 0;
									BattleScreen.hudSprite = Enemy.loadEffectImage(0);
									BattleScreen.enemySprite = Enemy.loadEffectImage(10);
									BattleItemMenu.flagActive = true;
								}
								break;

							case 10:
								if (QuestManager.questStates[9] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentSprite = new Enemy(26, false);
									loadMap();
									player.moveState = 2;
									player.moveFrame = 0;
									BattleScreen.hudSprite = Enemy.loadEffectImage(0);
									BattleScreen.enemySprite = Enemy.loadEffectImage(10);
									BattleItemMenu.flagActive = true;
								}
								break;

							case 11:
								if (QuestManager.questStates[11] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentSprite = new Enemy(27, false);
									loadMap();
									player.moveState = 2;
									player.moveFrame = 0;
									BattleScreen.hudSprite = Enemy.loadEffectImage(0);
									BattleScreen.enemySprite = Enemy.loadEffectImage(10);
									BattleItemMenu.flagActive = true;
								}
								break;

							case 12:
								if (QuestManager.questStates[13] == 1) {
									GameCanvas.playMusic(2);
									BattleItemMenu.currentSprite = new Enemy(28, false);
									loadMap();
									player.moveState = 2;
									player.moveFrame = 0;
									BattleScreen.hudSprite = Enemy.loadEffectImage(0);
									BattleScreen.enemySprite = Enemy.loadEffectImage(10);
									BattleItemMenu.flagActive = true;
								} else if (QuestManager.questStates[13] == 3) {
									busy = false;
									actionDone = false;
									for (int i = 0; i < tileImages.length; i++)
										tileImages[i] = null;

									frameCounts0 = null;
									frameCounts1 = null;
									frameCounts2 = null;
									System.gc();
									hazard = null;
									cycleFrames = null;
									animatedLayer1 = null;
									animatedLayer2 = null;
									labels = null;
									effects.removeAllElements();
									cachedData = null;
									QuestManager.reset();
									player.clearState();
									System.gc();
									BattleItemMenu.stage = 0;
									BattleItemMenu.needReload = true;
									GameCanvas.screen = 9;
									GameCanvas.playMusic(3);
								}
								break;
							case 13:
								if (QuestManager.questStates[14] == 3) {// 生命+30
									GameCanvas.showMessage("生命值上限加30点", 104, 8);
								}
								break;
							case 14:
								if (QuestManager.questStates[15] == 3) {// 攻击力+5
									GameCanvas.showMessage("绿色练功服，并且攻击力提高5点", 104, 8);
								}
								break;
							case 15:
								if (QuestManager.questStates[16] == 3) {// 防御力+5
									GameCanvas.showMessage("防御力增加5点", 104, 8);
								}
								break;
							case 16:
								if (QuestManager.questStates[17] == 3) {
									GameCanvas.showMessage("学会了瞬身术", 104, 8);
								}
								break;
							case 17:
								if (QuestManager.questStates[18] == 3) {
									GameCanvas.showMessage("得到了500两银子", 104, 8);
								}
								break;
							// The item list and its count are kept in step. The count is set on
							// first entry and added to when the item is already listed.
							case 22:
								GameCanvas.showMessage("奖励10个章鱼烧!", 104, 10);
								if (BattleScreen.buffQueue.contains(new Integer(6))) {
									BattleScreen.imageCache[2][6] += 10;
								} else {
									BattleScreen.buffQueue.addElement(new Integer(6));
									BattleScreen.imageCache[2][6] = 10;
								}
								break;
							case 27:
							case 28:
								hazard = null;
								break;
							case 30:
								GameCanvas.playMusic(2);
								BattleItemMenu.currentSprite = new Enemy(11, true);
								loadMap();
								player.moveState = 2;
								player.moveFrame = 0;
								BattleScreen.hudSprite = Enemy.loadEffectImage(0);
								BattleScreen.enemySprite = Enemy.loadEffectImage(10);
								BattleItemMenu.flagActive = true;
								break;
							case 33:
								if (QuestManager.questStates[22] == 2) {
									GameCanvas.showMessage("学会了纠缠根须术", 104, 8);
									QuestManager.questStates[22] = 3;
								}
								break;
							}
							BattleItemMenu.currentLabel = null;
							player.mode = 0;
						} else {
							// There is a next label. Some maps first start a scripted step that is
							// keyed on the index of the label about to show.
							switch (player.mapId) {
							case 1:
								if (stage == 0 && offsetX == 3)
									busy = false;
								break;

							case 4:
								if (stage == 12
										&& ((QuestManager.questStates[10] != 3) || (QuestManager.questStates[12] != 3))) {
									switch (offsetX) {
									case 9:
										busy = true;
										animState = 2;
										choice = 0;
										animCursor = 1;
										// This gives hpValue 64 + 12 = 76, and mpValue 64 + 6 =
										// 70.
										hpValue = (4 << 4) + 12;
										mpValue = (4 << 4) + 6;
										actionDone = false;
										break;

									case 10:
										busy = false;
										animCursor = -1;
										break;

									case 15:
										busy = true;
										animState = 3;
										choice = 0;
										hpValue = (5 << 4);
										mpValue = 60;
										break;

									case 17:
										actionDone = false;
										animState = 4;
										choice = 0;
										hpValue = (5 << 4);
										mpValue = 60;
										break;
									}
								}
								break;

							case 6:
								if (stage == 1) {
									switch (offsetX) {
									case 9:
										actionDone = false;
										busy = true;
										break;

									case 16:
										busy = true;
										animState = 6;
										choice = 0;
										actionDone = false;
										// These values are fixed map positions with the current
										// scroll taken off.
										hpValue = 346 - scrollX;
										mpValue = 160 - scrollY;
										break;
									}
								}
								break;

							case 7:
								switch (offsetX) {
								case 5:
									actionDone = true;
									busy = true;
									animState = 7;
									choice = 0;
									hpValue = 250 - scrollX;
									mpValue = 96 - scrollY;
									break;
								}
								break;

							case 8:
								switch (offsetX) {
								case 5:
									actionDone = false;
									busy = true;
									animState = 8;
									choice = 0;
									hpValue = 202 - scrollX;
									mpValue = 256 - scrollY;
									break;
								}
								break;

							case 9:
								switch (offsetX) {
								case 8:
									actionDone = false;
									busy = true;
									animState = 9;
									choice = 0;
									hpValue = 218 - scrollX;
									mpValue = 256 - scrollY;
									break;
								}
								break;

							case 10:
								switch (offsetX) {
								case 6:
									actionDone = false;
									busy = true;
									animState = 10;
									choice = 0;
									hpValue = 96 - scrollX;
									mpValue = 128 - scrollY;
									break;

								case 11:
									actionDone = false;
									busy = true;
									animState = 11;
									choice = 0;
									hpValue = 96 - scrollX;
									mpValue = 128 - scrollY;
									break;
								}
								break;

							case 11:
								switch (offsetX) {
								case 16:
									actionDone = false;
									busy = true;
									animState = 12;
									choice = 0;
									hpValue = 60 - scrollX;
									mpValue = 64 - scrollY;
									break;
								}
								break;

							case 12:
								switch (offsetX) {
								case 6:
									actionDone = false;
									busy = true;
									animState = 14;
									choice = 0;
									hpValue = 80 - scrollX;
									mpValue = 56 - scrollY;
									break;

								case 14:
									actionDone = false;
									busy = true;
									animState = 13;
									choice = 0;
									hpValue = 60 - scrollX;
									mpValue = 64 - scrollY;
									break;

								case 15:
									actionDone = true;
									busy = true;
									animState = 14;
									choice = 3;
									hpValue = 80 - scrollX;
									mpValue = 56 - scrollY;
									break;
								}
								break;
							}
							// offsetX is overwritten last, because the three lines before it still
							// read labels[offsetX].
							currentLabel = labels[offsetX];
							player.dialogType = Integer.parseInt(labels[offsetX].substring(0, 1)) - 1;
							nextScene = Integer.parseInt(labels[offsetX].substring(4, 6));
							offsetX = Integer.parseInt(labels[offsetX].substring(1, 4)) - 1;
						}
					}
				}
				break;
			case 1:
				switch (key) {
				case -6:
				case -5:
				case 53:
					switch (choice2) {
					case 0: // 接取任务
						QuestManager.startQuest(23);
						// The header "100026" only pads the text to index 6. dialogType is set
						// directly below and is not parsed from it.
						currentLabel = "100026";
						// Index 0 of the quest texts is skipped. Only entries 1 onward form the
						// spoken text.
						for (int i = 1; i < QuestManager.dialogTexts[23].length; i++)
							currentLabel += QuestManager.dialogTexts[23][i];
						if (QuestManager.taskType == 1) {
							busy = true;
							actionDone = false;
							animState = 20;
							hpValue = player.playerX + 16 - scrollX;
							mpValue = player.playerY - scrollY;
							choice = 0;
						}
						player.dialogType = 0;
						break;
					case 1:
						player.mode = 0;
						choice2 = 0;
						break;
					}
					break;
				case -1:
				case 50:
					// With two options, up and down both just toggle between 0 and 1.
					choice2 = choice2 > 0 ? 0 : 1;
					break;
				case -2:
				case 56:
					choice2 = choice2 < 1 ? 1 : 0;
					break;
				}
				break;
			case 2:
				switch (key) {
				case -6:
				case -5:
					switch (choice2) {
					case 0:
						player.mode = 6;
						break;
					case 1:
						player.mode = 7;
						break;
					case 2:
						player.mode = 0;
						choice2 = 0;
						break;
					}
					// Every shop choice resets the list position, so buy and sell always open at
					// the top.
					tab = 0;
					scrollTop = 0;
					cursor = 0;
					action = 0;
					currentLabel = null;
					break;
				case -1:
				case 50:
					choice2 = choice2 > 0 ? --choice2 : 2;
					break;
				case -2:
				case 56:
					choice2 = choice2 < 2 ? ++choice2 : 0;
					break;
				}
				break;
			case 3:
				switch (key) {
				case -2:
				case 56:
					choice2 = choice2 < 1 ? ++choice2 : 0;
					break;
				case -1:
				case 50:
					choice2 = choice2 > 0 ? --choice2 : 1;
					break;
				case -5:
				case -6:
					switch (choice2) {
					case 0:
						offsetX = 9;
						// Accepting uses up one item. Its entry leaves skillQueue when the count
						// reaches 0.
						if (--BattleScreen.imageCache[0][0] == 0) {
							BattleScreen.skillQueue.removeElement(new Integer(0));
						}
						BattleScreen.effectQueue.addElement(new Integer(2));
						QuestManager.questStates[22] = 2;
						break;
					case 1:
						offsetX = 11;
						break;
					}
					choice2 = 0;
					// The label is loaded in the same order as above, with offsetX parsed last.
					currentLabel = labels[offsetX];
					player.dialogType = Integer.parseInt(labels[offsetX].substring(0, 1)) - 1;
					nextScene = Integer.parseInt(labels[offsetX].substring(4, 6));
					offsetX = Integer.parseInt(labels[offsetX].substring(1, 4)) - 1;
					break;
				}
			}
		}
	}
}
