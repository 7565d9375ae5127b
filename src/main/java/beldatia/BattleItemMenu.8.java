package beldatia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//map scenes: moving between scenes, following the player with the view and saving/loading the game
public class BattleItemMenu {
	//true when the last scene change switched to another tileset
	static boolean areaChanged = true;
	//current scene
	static int stage = 0;
	//size of the current map in pixels
	static int mapPixelWidth;
	static int mapPixelHeight;
	//top left corner of the visible part of the map
	static int viewOriginX;
	static int viewOriginY;
	static BattleScreen player;
	//sprites of the current scene, sprites of kind 0 lead to another scene
	static Vector npcs = new Vector<>();
	static Image mapImage;
	int tab;

	//moves the player to the scene whose exit he is standing on
	public final void checkSceneExits() {
		// Only the first exit the player overlaps is used, since the method returns right after
		// handling it.
		for (int i = 0; i < npcs.size(); i++) {
			NpcSprite sprite = (NpcSprite) npcs.elementAt(i);
			if (sprite.kind == 0) {
				// Touching edges count as overlap because of >= and <=. Vertically the player's
				// box runs from y + hitTop to y + hitBottom rather than over his full height.
				if (sprite.x + sprite.width >= player.x && sprite.x <= player.x + player.width && sprite.y + sprite.height >= player.y + player.hitTop && sprite.y <= player.y + player.hitBottom) {
					// Coordinates a case leaves unassigned carry over from the current scene, so
					// exits between neighbouring scenes keep the crossing position; going from 1
					// to 2 shifts x by 16 and going back shifts it by -16. Stages 0, 8 to 14 and
					// 24 send the player to one place whatever exit id he touched.
					switch (stage) {
						case 0:
							player.x = 168;
							player.y = 436;
							stage = 1;
							areaChanged = true;
							MapLoader.loadTileset(4);
							break;
						case 1:
							switch (sprite.id) {
								case 0:
									areaChanged = true;
									stage = 5;
									player.x = 280;
									player.y = 96;
									MapLoader.loadTileset(0);
									break;
								case 1:
									areaChanged = true;
									stage = 0;
									player.x = 72;
									player.y = 180;
									MapLoader.loadTileset(0);
									break;
								case 2:
									// Transitions that leave areaChanged false load no tileset and
									// keep the one already in use.
									areaChanged = false;
									stage = 2;
									player.y = 20;
									player.x += 16;
									break;
								case 3:
									areaChanged = true;
									stage = 21;
									player.x = 80;
									player.y = 432;
									MapLoader.loadTileset(1);
									break;
								case 4:
									areaChanged = false;
									stage = 3;
									player.x = 190;
									break;
								case 5:
									areaChanged = false;
									stage = 3;
									player.x = 190;
									player.y = 460;
									break;
								case 6:
									areaChanged = true;
									stage = 15;
									player.x = 20;
									player.y = 128;
									MapLoader.loadTileset(1);
									break;
								case 7:
									areaChanged = true;
									stage = 26;
									player.x = 72;
									player.y = 176;
									MapLoader.loadTileset(0);
									break;
								default:
									break;
							}
							break;
						case 2:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 1;
									player.y = 720;
									player.x -= 16;
									break;
								case 1:
									areaChanged = false;
									stage = 4;
									player.x = 210;
									break;
								case 2:
									areaChanged = true;
									stage = 14;
									player.x = 72;
									player.y = 176;
									MapLoader.loadTileset(0);
									break;
								case 3:
									areaChanged = true;
									stage = 24;
									player.x = 72;
									player.y = 176;
									MapLoader.loadTileset(0);
									break;
								case 4:
									areaChanged = true;
									stage = 25;
									player.x = 300;
									player.y = 20;
									MapLoader.loadTileset(1);
									break;
								case 5:
									areaChanged = true;
									stage = 27;
									player.x = 72;
									player.y = 176;
									MapLoader.loadTileset(0);
									break;
								case 6:
									areaChanged = false;
									stage = 4;
									player.x = 210;
									break;
								default:
									break;
							}
							break;
						case 3:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 1;
									player.x = 32;
									break;
								case 1:
									areaChanged = true;
									stage = 16;
									player.x = 440;
									player.y = 160;
									MapLoader.loadTileset(1);
									break;
								case 2:
									areaChanged = false;
									stage = 1;
									player.x = 32;
									player.y = 442;
									break;
								case 3:
									areaChanged = false;
									stage = 4;
									player.y = 16;
									break;
								default:
									break;
							}
							break;
						case 4:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 3;
									player.y = 720;
									break;
								case 1:
									areaChanged = false;
									stage = 2;
									player.x = 32;
									break;
								case 2:
									areaChanged = false;
									stage = 2;
									player.x = 32;
									break;
								default:
									break;
							}
							break;
						case 5:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 6;
									player.x = 64;
									player.y = 400;
									break;
								case 1:
									areaChanged = false;
									stage = 7;
									player.x = 96;
									player.y = 400;
									break;
								case 2:
									areaChanged = false;
									stage = 12;
									player.x = 120;
									player.y = 144;
									break;
								case 3:
									areaChanged = false;
									stage = 13;
									player.x = 136;
									player.y = 190;
									break;
								case 4:
									areaChanged = true;
									stage = 1;
									player.x = 336;
									player.y = 96;
									MapLoader.loadTileset(4);
									break;
								default:
									break;
							}
							break;
						case 6:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 8;
									player.x = 24;
									player.y = 176;
									break;
								case 1:
									areaChanged = false;
									stage = 9;
									player.x = 24;
									player.y = 176;
									break;
								case 2:
									areaChanged = false;
									stage = 5;
									player.x = 40;
									player.y = 0;
									break;
								default:
									break;
							}
							break;
						case 7:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 10;
									player.x = 144;
									player.y = 180;
									break;
								case 1:
									areaChanged = false;
									stage = 11;
									player.x = 144;
									player.y = 180;
									break;
								case 2:
									areaChanged = false;
									stage = 5;
									player.x = 568;
									player.y = 0;
									break;
								default:
									break;
							}
							break;
						case 8:
							areaChanged = false;
							stage = 6;
							player.x = 112;
							player.y = 206;
							break;
						case 9:
							areaChanged = false;
							stage = 6;
							player.x = 112;
							player.y = 392;
							break;
						case 10:
							areaChanged = false;
							stage = 7;
							player.x = 48;
							player.y = 150;
							break;
						case 11:
							areaChanged = false;
							stage = 7;
							player.x = 48;
							player.y = 330;
							break;
						case 12:
							areaChanged = false;
							stage = 5;
							player.x = 168;
							player.y = 34;
							break;
						case 13:
							areaChanged = false;
							stage = 5;
							player.x = 420;
							player.y = 34;
							break;
						case 14:
							areaChanged = true;
							stage = 2;
							player.x = 168;
							player.y = 304;
							MapLoader.loadTileset(4);
							break;
						case 15:
							switch (sprite.id) {
								case 0:
									areaChanged = true;
									stage = 1;
									player.x = 570;
									player.y = 550;
									MapLoader.loadTileset(4);
									break;
								default:
									break;
							}
							break;
						case 16:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 17;
									player.x = 440;
									player.y = 216;
									break;
								case 1:
									areaChanged = true;
									stage = 3;
									player.x = 20;
									player.y = 672;
									MapLoader.loadTileset(4);
									break;
								default:
									break;
							}
							break;
						case 17:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 16;
									player.x = 20;
									player.y = 128;
									break;
								default:
									break;
							}
							break;
						case 18:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 25;
									player.x = 320;
									player.y = 192;
									break;
								case 1:
									areaChanged = false;
									stage = 19;
									player.x = 160;
									player.y = 0;
									break;
								default:
									break;
							}
							break;
						case 19:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 18;
									player.x = 160;
									player.y = 432;
									break;
								case 1:
									areaChanged = true;
									stage = 20;
									player.x = 48;
									player.y = 432;
									break;
								default:
									break;
							}
							break;
						case 20:
							switch (sprite.id) {
								case 0:
									areaChanged = true;
									stage = 19;
									player.x = 224;
									player.y = 432;
									break;
								default:
									break;
							}
							break;
						case 21:
							switch (sprite.id) {
								case 0:
									areaChanged = false;
									stage = 22;
									player.x = 240;
									player.y = 432;
									break;
								case 1:
									areaChanged = true;
									stage = 1;
									player.x = 128;
									player.y = 20;
									MapLoader.loadTileset(4);
									break;
								default:
									break;
							}
							break;
						case 22:
							switch (sprite.id) {
								case 0:
									areaChanged = true;
									stage = 23;
									player.x = 208;
									player.y = 432;
									break;
								case 1:
									areaChanged = false;
									stage = 21;
									player.x = 192;
									player.y = 20;
									break;
								default:
									break;
							}
							break;
						case 23:
							switch (sprite.id) {
								case 0:
									areaChanged = true;
									stage = 22;
									player.x = 176;
									player.y = 52;
									break;
								default:
									break;
							}
							break;
						case 24:
							areaChanged = true;
							stage = 2;
							player.x = 432;
							player.y = 320;
							MapLoader.loadTileset(4);
							break;
						case 25:
							switch (sprite.id) {
								case 0:
									areaChanged = true;
									stage = 2;
									player.x = 288;
									player.y = 430;
									MapLoader.loadTileset(1);
									break;
								case 1:
									areaChanged = false;
									stage = 18;
									player.x = 80;
									player.y = 0;
									break;
								default:
									break;
							}
							break;
						case 26:
							switch (sprite.id) {
								case 0:
									areaChanged = true;
									stage = 1;
									player.x = 160;
									player.y = 650;
									MapLoader.loadTileset(4);
									break;
								default:
									break;
							}
							break;
						case 27:
							switch (sprite.id) {
								case 0:
									areaChanged = true;
									stage = 2;
									player.x = 64;
									player.y = 330;
									MapLoader.loadTileset(4);
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
					// Reached even when the stage or exit id has no case, so touching such an exit
					// still resets direction and animation, sets the input delay and ends the
					// scan.
					player.direction = 0;
					player.animFrame = 0;
					MapLoader.inputDelay = 6;
					return;
				}
			}
		}
	}

	//keeps the player inside the visible part of the map
	public final void updateView() {
		// The far-edge branches show a view 176 pixels wide and 160 high. The point x+8, y+13 on
		// the player is held 88 from the left and 80 from the top of the view unless that would
		// show past a map edge. Example with a 480 wide map: x 200 gives 208 < 392, so the origin
		// is 120; x 400 gives 408 >= 392, so it stops at 480-176 = 304. The thresholds 80 and 67
		// equal 88-8 and 80-13, so the origin moves without a jump at each edge.
		if (player.x <= 80) {
			viewOriginX = 0;
		} else if (player.x + 8 < mapPixelWidth - 88) {
			viewOriginX = player.x - 88 + 8;
		} else {
			viewOriginX = mapPixelWidth - 176;
		}
		if (player.y <= 67) {
			viewOriginY = 0;
		} else if (player.y + 13 < mapPixelHeight - 80) {
			viewOriginY = player.y - 80 + 13;
		} else {
			// A map smaller than 176 by 160 pixels can make these far-edge origins negative.
			viewOriginY = mapPixelHeight - 160;
		}
	}

	//true if a record store with this name exists
	public final boolean recordStoreExists(String name) {
		// Opening without the create flag throws when no store has this name, and that is read as
		// the store being absent.
		try {
			RecordStore.openRecordStore(name, false);
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/**
	 * Reads the record in exactly the order saveGame writes it. Any field added, removed or moved
	 * must be changed in both methods together, and saves written with the old layout then no
	 * longer read back correctly.
	 */
	public final void loadGame(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// The store holds a single record. The first addRecord on a new store receives id 1,
			// which is why saveGame can later overwrite it with setRecord(1).
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			stage = stream.readInt();
			// The tileset depends on the stage alone, so it is loaded as soon as the stage is
			// read, before the player fields.
			loadStageTileset();
			player.direction = stream.readInt();
			player.x = stream.readInt();
			player.y = stream.readInt();
			player.hp = stream.readInt();
			player.maxHp = stream.readInt();
			player.mp = stream.readInt();
			player.maxMp = stream.readInt();
			player.level = stream.readInt();
			player.exp = stream.readInt();
			player.gold = stream.readInt();
			player.attack = stream.readInt();
			player.defense = stream.readInt();
			player.agility = stream.readInt();
			player.luck = stream.readInt();
			player.weaponId = stream.readInt();
			player.armorId = stream.readInt();
			NpcSprite.eventProgress = stream.readInt();
			// Each vector is stored as a count followed by that many ints; a count of zero reads
			// nothing more for that vector.
			int count = stream.readInt();
			for (int i = 0; i < count; i++) {
				BattleScreen.inventory.addElement(new Integer(stream.readInt()));
			}
			int count1 = stream.readInt();
			for (int i = 0; i < count1; i++) {
				QuestManager.completedQuests.addElement(new Integer(stream.readInt()));
			}
			QuestManager.currentQuest = stream.readInt();
			QuestManager.questStep = stream.readInt();
			// No length is stored for these arrays or for itemGrid, so a record only matches while
			// their sizes are the same as when it was written; a larger array runs past the end
			// and throws.
			for (int i = 0; i < QuestManager.texts[23].length; i++) {
				QuestManager.texts[23][i] = stream.readUTF();
			}
			for (int i = 0; i < QuestManager.questStates.length; i++) {
				QuestManager.questStates[i] = stream.readInt();
			}
			int count2 = stream.readInt();
			for (int i = 0; i < count2; i++) {
				BattleScreen.equipment.addElement(new Integer(stream.readInt()));
			}
			int count3 = stream.readInt();
			for (int i = 0; i < count3; i++) {
				BattleScreen.skills.addElement(new Integer(stream.readInt()));
			}
			int count4 = stream.readInt();
			for (int i = 0; i < count4; i++) {
				BattleScreen.keyItems.addElement(new Integer(stream.readInt()));
			}
			for (int i = 0; i < BattleScreen.itemGrid.length; i++) {
				for (int j = 0; j < BattleScreen.itemGrid[i].length; j++) {
					BattleScreen.itemGrid[i][j] = stream.readInt();
				}
			}
			stream.close();
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			// On any failure, including a missing store or a record that ends early, the fields
			// read so far keep their new values and the rest keep their old ones.
			e.printStackTrace();
		}
	}

	//loads the tileset that belongs to the current scene
	public static final void loadStageTileset() {
		// A loaded game picks its tileset only from here, so these groups have to agree with the
		// loadTileset calls in checkSceneExits for the same stage. A stage with no case loads
		// nothing and keeps whatever tileset is current.
		switch (stage) {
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
				MapLoader.loadTileset(0);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				MapLoader.loadTileset(4);
				break;
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 25:
				MapLoader.loadTileset(1);
				break;
			default:
				break;
		}
	}

	/**
	 * The whole record is built in memory before the store is touched, so an exception while
	 * serialising, such as a vector element that is not an Integer, leaves any stored save as it
	 * was.
	 */
	public final void saveGame(String name) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeInt(stage);
			out.writeInt(player.direction);
			out.writeInt(player.x);
			out.writeInt(player.y);
			out.writeInt(player.hp);
			out.writeInt(player.maxHp);
			out.writeInt(player.mp);
			out.writeInt(player.maxMp);
			out.writeInt(player.level);
			out.writeInt(player.exp);
			out.writeInt(player.gold);
			out.writeInt(player.attack);
			out.writeInt(player.defense);
			out.writeInt(player.agility);
			out.writeInt(player.luck);
			out.writeInt(player.weaponId);
			out.writeInt(player.armorId);
			out.writeInt(NpcSprite.eventProgress);
			out.writeInt(BattleScreen.inventory.size());
			for (int i = 0; i < BattleScreen.inventory.size(); i++) {
				out.writeInt((Integer) BattleScreen.inventory.elementAt(i));
			}
			out.writeInt(QuestManager.completedQuests.size());
			for (int i = 0; i < QuestManager.completedQuests.size(); i++) {
				out.writeInt((Integer) QuestManager.completedQuests.elementAt(i));
			}
			out.writeInt(QuestManager.currentQuest);
			out.writeInt(QuestManager.questStep);
			for (int i = 0; i < QuestManager.texts[23].length; i++) {
				out.writeUTF(QuestManager.texts[23][i]);
			}
			for (int i = 0; i < QuestManager.questStates.length; i++) {
				out.writeInt(QuestManager.questStates[i]);
			}
			out.writeInt(BattleScreen.equipment.size());
			for (int i = 0; i < BattleScreen.equipment.size(); i++) {
				out.writeInt((Integer) BattleScreen.equipment.elementAt(i));
			}
			out.writeInt(BattleScreen.skills.size());
			for (int i = 0; i < BattleScreen.skills.size(); i++) {
				out.writeInt((Integer) BattleScreen.skills.elementAt(i));
			}
			out.writeInt(BattleScreen.keyItems.size());
			for (int i = 0; i < BattleScreen.keyItems.size(); i++) {
				out.writeInt((Integer) BattleScreen.keyItems.elementAt(i));
			}
			for (int i = 0; i < BattleScreen.itemGrid.length; i++) {
				for (int j = 0; j < BattleScreen.itemGrid[i].length; j++) {
					out.writeInt(BattleScreen.itemGrid[i][j]);
				}
			}
			byte[] bs = stream.toByteArray();
			//overwrite the existing save or create a new one
			if (recordStoreExists(name)) {
				RecordStore store = RecordStore.openRecordStore(name, false);
				store.setRecord(1, bs, 0, bs.length);
				store.closeRecordStore();
			} else {
				RecordStore store = RecordStore.openRecordStore(name, true);
				store.addRecord(bs, 0, bs.length);
				store.closeRecordStore();
			}
			out.close();
			stream.close();
			System.gc();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
