package beldatia;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the loaded stage map and draws it. itemTable packs every cell into one int: bits 24 to 31
 * hold the layer-0 tile plus one, bits 16 to 23 the layer-1 tile plus one, bits 8 to 15 the
 * layer-2 tile plus one, and bit 7 (128) a flag. Zero in a layer field means that layer has no
 * tile in the cell.
 */
public class GameWorld {

    /**
     * Indexed as [layer][tile][frame]. The matching frameCountsN array holds the frame currently
     * shown for each tile of layer N.
     */
    static Image[][][] tileImages = new Image[3][][];
    static int[] frameCounts0;
    static int[] frameCounts1;
    static int[] frameCounts2;
    static int[] cycleFrames;
    static int[] animatedLayer1;
    static int[] animatedLayer2;
    static int[][] itemTable;
    static int stage = 0;
    static int[][] slotTable;
    static int[][] movingSprites;
    static int mapPixelWidth;
    static int baseOffset;
    static int scrollX;
    static int scrollY;
    static int mapCols;
    static int mapRows;
    static GameData player;
    static Vector effects = new Vector();
    static Effect hazard;
    static String[] labels;
    static int animTick;
    static Random random = new Random();

    static final int MODE_LOAD = 13;

    public final void loadLevel() {
        // Drops the previous map before reading, so both maps are not held in memory at once.
        itemTable = null;
        System.gc();
        int line = 1;
        int col = 0;
        int skipped = 0;
        try {
            InputStream mapStream = getClass().getResourceAsStream("/map/new.map");
            // A map line longer than 512 bytes overflows this buffer.
            byte[] buf = new byte[512];
            int offset = 0;
            for (int k = 0; k < stage; k++) {
                offset += mapRecordSizes[k];
            }
            mapStream.skip(offset);
            // Each line ends with "\r\n"; the '\n' is skipped after every '\r'
            for (int remaining = mapRecordSizes[stage]; remaining > 0; remaining--) {
                int read = mapStream.read();
                // A line is parsed only when its '\r' arrives, so a last line without "\r\n" is
                // never parsed.
                if (read == 13) {
                    parseChunk(buf, line++, col);
                    mapStream.skip(1);
                    col = 0;
                    // Also counts the '\n' skipped above. Without this the loop would read one
                    // byte into the next stage for every line.
                    remaining--;
                } else {
                    buf[col++] = (byte) read;
                }
            }
            mapStream.close();
            Object unused1 = null;
            Object unused2 = null;
        } catch (Exception e) {}

        DataInputStream stream = null;
        char[] chars = new char[64];
        int labelIndex = 0;
        int charCount = 0;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/map/new.txt"));
            int skipBytes = 0;
            for (int idx = 0; idx < stage; idx++) { skipBytes += costTable[idx]; }
            stream.skip(skipBytes);
            // The first 2 bytes of the file are skipped for every stage, so the costTable offsets
            // count from the byte after them.
            stream.skip(2);
            int remainingChars = costTable[stage];
            while (remainingChars > 0) {
                // readChar takes 2 bytes, big-endian. A label longer than 64 characters overflows
                // chars.
                char readChar = stream.readChar();
                if (readChar == '\r') {
                    labels[labelIndex++] = new String(chars, 0, charCount);
                    stream.skip(2);
                    charCount = 0;
                    // Together with the shared decrement below, this accounts for the '\r' and the
                    // skipped '\n', 2 bytes each.
                    remainingChars -= 2;
                } else {
                    chars[charCount++] = (char) readChar;
                }
                remainingChars -= 2;
            }
        } catch (Exception e) {
        } finally {
            try {
                Object unused1 = null;
                stream.close();
                stream = null;
                System.gc();
            } catch (IOException ioe) {}
        }
        // Signals load progress to the canvas. parseChunk bumps it once as well, after the first
        // effect line.
        MessageBox.loadCount++;
        ((Canvas) BeldatiaMID.gameCanvas).repaint();
    }

    // Parses one line of a map record; numbers are stored as ASCII decimal digits
    public final void parseChunk(byte[] buf, int line, int len) {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        if (line == 1) {
            int rowTens = buf[0] - 48;
            mapRows = (rowTens << 3) + (rowTens << 1) + buf[1] - 48;
            int colTens = buf[2] - 48;
            mapCols = (colTens << 3) + (colTens << 1) + buf[3] - 48;
            int labelHundreds = buf[4] - 48;
            int labelTens = buf[5] - 48;
            // Label count is three digits, e.g. "045" gives 45.
            labels = new String[(labelHundreds << 6) + (labelHundreds << 5) + (labelHundreds << 2) + (labelTens << 3) + (labelTens << 1) + buf[6] - 48];
            // Cells are 16 pixels, so a 20-column map is 320 pixels wide. baseOffset is the pixel
            // height in the same way.
            mapPixelWidth = mapCols << 4;
            baseOffset = mapRows << 4;
            itemTable = new int[mapRows][mapCols];
        } else if (line >= 3 && line < 3 + mapRows) {
            int row = line - 3;
            for (int x = 0; x < len; x++) {
                // '0' stores 1, which is tile 0. Any byte up to '/' leaves the field zero, meaning
                // the cell has no tile.
                if (buf[x] > 47) {
                    itemTable[row][x] |= buf[x] - 47 << 24;
                }
            }
        } else if (line >= 4 + mapRows && line < 4 + (mapRows << 1)) {
            int row = line - 4 - mapRows;
            for (int x = 0; x < len; x++) {
                if (buf[x] > 47) {
                    itemTable[row][x] |= buf[x] - 47 << 16;
                }
            }
        } else if (line >= 5 + (mapRows << 1) && line < 5 + (mapRows << 1) + mapRows) {
            int row = line - 5 - (mapRows << 1);
            for (int x = 0; x < len; x++) {
                if (buf[x] > 47) {
                    itemTable[row][x] |= buf[x] - 47 << 8;
                }
            }
        } else if (line >= 6 + (mapRows << 1) + mapRows && line < 6 + (mapRows << 2)) {
            int row = line - 6 - (mapRows << 1) - mapRows;
            for (int x = 0; x < len; x++) {
                // Only digits above '0' set the flag. '0' itself leaves it clear.
                if (buf[x] > 48) {
                    itemTable[row][x] |= 128;
                }
            }
        } else if (line == 7 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            int count = (countTens << 3) + (countTens << 1) + buf[1] - 48;
            // Records are 10 bytes apiece after a 2-digit count and a separator: 3-digit x,
            // 3-digit y, 2-digit id, 1-digit variant, then a separator. Record k starts at 3+10k.
            for (int k = 0; k < count; k++) {
                int xHi = buf[3 + (k << 3) + (k << 1)] - 48;
                int xLo = buf[4 + (k << 3) + (k << 1)] - 48;
                int x = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[5 + (k << 3) + (k << 1)] - 48;
                int yHi = buf[6 + (k << 3) + (k << 1)] - 48;
                int yLo = buf[7 + (k << 3) + (k << 1)] - 48;
                int y = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[8 + (k << 3) + (k << 1)] - 48;
                int idHi = buf[9 + (k << 3) + (k << 1)] - 48;
                int id = (idHi << 3) + (idHi << 1) + buf[10 + (k << 3) + (k << 1)] - 48;
                int variant = buf[11 + (k << 3) + (k << 1)] - 48;
                effects.addElement(new Effect(id, variant, x, y));
            }
            MessageBox.loadCount++;
            ((Canvas) BeldatiaMID.gameCanvas).repaint();
        } else if (line == 9 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            int count = (countTens << 3) + (countTens << 1) + buf[1] - 48;
            for (int k = 0; k < count; k++) {
                int xHi = buf[3 + (k << 3) + (k << 1)] - 48;
                int xLo = buf[4 + (k << 3) + (k << 1)] - 48;
                int x = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[5 + (k << 3) + (k << 1)] - 48;
                int yHi = buf[6 + (k << 3) + (k << 1)] - 48;
                int yLo = buf[7 + (k << 3) + (k << 1)] - 48;
                int y = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[8 + (k << 3) + (k << 1)] - 48;
                int idHi = buf[9 + (k << 3) + (k << 1)] - 48;
                int id = (idHi << 3) + (idHi << 1) + buf[10 + (k << 3) + (k << 1)] - 48;
                int variant = buf[11 + (k << 3) + (k << 1)] - 48;
                switch (stage) {
                    case 1:
                        if (QuestManager.questStates[4] == 1) {
                            effects.addElement(new Effect(id, variant, x, y));
                        }
                        break;
                    case 4:
                        if (QuestManager.questStates[5] == 3) {
                            effects.insertElementAt(new Effect(id, variant, x, y), 7);
                        }
                        break;
                    case 15:
                        switch (id) {
                            case 19:
                                if (QuestManager.questStates[21] < 3) {
                                    effects.insertElementAt(new Effect(id, variant, x, y), 1);
                                }
                                break;
                            case 29:
                                if (QuestManager.questStates[2] < 2) {
                                    effects.addElement(new Effect(id, variant, x, y));
                                }
                                break;
                        }
                        break;
                    case 17:
                        if (QuestManager.questStates[9] == 1) {
                            effects.insertElementAt(new Effect(id, variant, x, y), 1);
                        }
                        break;
                    case 18:
                        if (QuestManager.questStates[19] == 1) {
                            effects.addElement(new Effect(id, variant, x, y));
                        }
                        break;
                    case 19:
                        switch (id) {
                            case 9:
                                if (QuestManager.questStates[8] == 1) {
                                    effects.insertElementAt(new Effect(id, variant, x, y), 3);
                                }
                                break;
                            case 21:
                                if (QuestManager.questStates[17] == 1) {
                                    // Position 4 rather than 3 when the id-9 effect was inserted
                                    // at 3 before this record, keeping the two in the same
                                    // relative order.
                                    if (QuestManager.questStates[8] == 1) {
                                        effects.insertElementAt(new Effect(id, variant, x, y), 4);
                                    } else {
                                        effects.insertElementAt(new Effect(id, variant, x, y), 3);
                                    }
                                }
                                break;
                        }
                        break;
                    case 20:
                        if (QuestManager.questStates[13] == 1) {
                            effects.insertElementAt(new Effect(id, variant, x, y), 1);
                        }
                        break;
                    case 21:
                        switch (id) {
                            case 7:
                                if (QuestManager.questStates[5] == 1) {
                                    effects.insertElementAt(new Effect(id, variant, x, y), 1);
                                }
                                break;
                            case 20:
                                if (QuestManager.questStates[16] < 2) {
                                    // Position 4 when the id-7 effect at index 1 was added first,
                                    // since that pushes later entries back by one.
                                    if (QuestManager.questStates[5] == 1) {
                                        effects.insertElementAt(new Effect(id, variant, x, y), 4);
                                    } else {
                                        effects.insertElementAt(new Effect(id, variant, x, y), 3);
                                    }
                                }
                                break;
                        }
                        break;
                    case 22:
                        if (QuestManager.questStates[7] == 1) {
                            effects.insertElementAt(new Effect(id, variant, x, y), 2);
                        }
                        break;
                    case 23:
                        if (QuestManager.questStates[11] == 1) {
                            effects.insertElementAt(new Effect(id, variant, x, y), 1);
                        }
                        break;
                }
            }
        } else if (line == 11 + (mapRows << 2)) {
            // The hazard is placed only on the quest's target stage. It goes at one randomly
            // chosen candidate, and a task type not listed here leaves hazard as it was.
            if (QuestManager.targetIndex == stage) {
                int count = buf[0] - 48;
                if (count > 0) {
                    int pick = Math.abs(random.nextInt()) % count;
                    // Candidate records are 7 bytes, (pick<<3)-pick, starting after a 1-digit
                    // count and separator: 3-digit x, 3-digit y, separator.
                    int xHi = buf[2 + (pick << 3) - pick] - 48;
                    int xLo = buf[3 + (pick << 3) - pick] - 48;
                    int x = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[4 + (pick << 3) - pick] - 48;
                    int yHi = buf[5 + (pick << 3) - pick] - 48;
                    int yLo = buf[6 + (pick << 3) - pick] - 48;
                    int y = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[7 + (pick << 3) - pick] - 48;
                    switch (QuestManager.taskType) {
                        case 0:
                            hazard = new Effect(30, 0, x, y);
                            break;
                        case 2:
                            hazard = new Effect(27, 0, x, y);
                            break;
                        case 3:
                            if (QuestManager.questStates[23] == 1) {
                                hazard = new Effect(28, 0, x, y);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (line == 13 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            slotTable = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48][3];
            for (int k = 0; k < slotTable.length; k++) {
                // Records are 9 bytes, (k<<3)+k, starting at 3: 3-digit x, 3-digit y, 2-digit
                // layer-1 tile, separator.
                int xHi = buf[3 + (k << 3) + k] - 48;
                int xLo = buf[4 + (k << 3) + k] - 48;
                slotTable[k][0] = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[5 + (k << 3) + k] - 48;
                int yHi = buf[6 + (k << 3) + k] - 48;
                int yLo = buf[7 + (k << 3) + k] - 48;
                slotTable[k][1] = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[8 + (k << 3) + k] - 48;
                int tileTens = buf[9 + (k << 3) + k] - 48;
                slotTable[k][2] = (tileTens << 3) + (tileTens << 1) + buf[10 + (k << 3) + k] - 48;
            }
        } else if (line == 15 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            movingSprites = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48][3];
            for (int k = 0; k < movingSprites.length; k++) {
                int xHi = buf[3 + (k << 3) + k] - 48;
                int xLo = buf[4 + (k << 3) + k] - 48;
                movingSprites[k][0] = (xHi << 6) + (xHi << 5) + (xHi << 2) + (xLo << 3) + (xLo << 1) + buf[5 + (k << 3) + k] - 48;
                int yHi = buf[6 + (k << 3) + k] - 48;
                int yLo = buf[7 + (k << 3) + k] - 48;
                movingSprites[k][1] = (yHi << 6) + (yHi << 5) + (yHi << 2) + (yLo << 3) + (yLo << 1) + buf[8 + (k << 3) + k] - 48;
                int tileTens = buf[9 + (k << 3) + k] - 48;
                movingSprites[k][2] = (tileTens << 3) + (tileTens << 1) + buf[10 + (k << 3) + k] - 48;
            }
        } else if (line == 17 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            cycleFrames = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48];
            for (int k = 0; k < cycleFrames.length; k++) {
                // Each entry is 2 digits plus a separator, so entry k starts at 3+3k.
                int hi = buf[3 + (k << 1) + k] - 48;
                cycleFrames[k] = (hi << 3) + (hi << 1) + buf[4 + (k << 1) + k] - 48;
            }
        } else if (line == 19 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            animatedLayer1 = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48];
            for (int k = 0; k < animatedLayer1.length; k++) {
                int hi = buf[3 + (k << 1) + k] - 48;
                animatedLayer1[k] = (hi << 3) + (hi << 1) + buf[4 + (k << 1) + k] - 48;
            }
        } else if (line == 21 + (mapRows << 2)) {
            int countTens = buf[0] - 48;
            animatedLayer2 = new int[(countTens << 3) + (countTens << 1) + buf[1] - 48];
            for (int k = 0; k < animatedLayer2.length; k++) {
                int hi = buf[3 + (k << 1) + k] - 48;
                animatedLayer2[k] = (hi << 3) + (hi << 1) + buf[4 + (k << 1) + k] - 48;
            }
        }
    }

    /**
     * Draws in world coordinates between the two translate calls. The order is layer 0, then layer
     * 1, slots, hazard, sprites, layer 2 and moving sprites, so layer 2 covers the sprites. The
     * panel and menus are drawn in screen coordinates afterwards.
     */
    public final void drawMap(Graphics graphics) {
        graphics.translate(-scrollX, -scrollY);
        int startCol = scrollX >> 4;
        int startRow = scrollY >> 4;
        // The view is 176 pixels wide and 208-48 = 160 tall, 48 being left for the panel.
        int rightCol = scrollX + 176 >> 4;
        int bottomRow = scrollY + 208 - 48 >> 4;
        // Clamps when the view ends exactly at the map edge. With 20 columns and scrollX 144,
        // (144+176)>>4 = 20 is clamped to 19, so itemTable stays in range.
        int endCol = rightCol == mapCols ? rightCol - 1 : rightCol;
        int endRow = bottomRow == mapRows ? bottomRow - 1 : bottomRow;
        int drawCount = 0;
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                int tile = (itemTable[row][col] >> 24 & 255) - 1;
                if (tile >= 0) {
                    // Anchor 20 is TOP|LEFT, placing the image at the cell's top-left corner.
                    graphics.drawImage(tileImages[0][tile][frameCounts0[tile]], col << 4, row << 4, 20);
                }
            }
        }
        // Layers 1 and 2 start two cells up and left, so images bigger than one cell whose
        // top-left lies just outside the view still show.
        int fromCol = startCol - 2 > 0 ? startCol - 2 : 0;
        int fromRow = startRow - 2 > 0 ? startRow - 2 : 0;
        for (int row = fromRow; row <= endRow; row++) {
            for (int col = fromCol; col <= endCol; col++) {
                int tile = (itemTable[row][col] >> 16 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[1][tile][frameCounts1[tile]], col << 4, row << 4, 20);
                }
            }
        }
        for (int k = 0; k < slotTable.length; k++) {
            graphics.drawImage(tileImages[1][slotTable[k][2]][frameCounts1[slotTable[k][2]]], slotTable[k][0], slotTable[k][1], 20);
        }
        if (hazard != null) {
            switch (hazard.type) {
                case 27:
                    // Anchor 36 is BOTTOM|LEFT, so the hazard stands on its y coordinate.
                    graphics.drawImage(Effect.images[24], hazard.x, hazard.y, 36);
                    break;
                case 28:
                    graphics.drawImage(Effect.images[25], hazard.x, hazard.y, 36);
                    break;
                case 30:
                    graphics.drawImage(Effect.images[23], hazard.x, hazard.y, 36);
                    break;
            }
        }
        paintSprites(graphics);
        for (int row = fromRow; row <= endRow; row++) {
            for (int col = fromCol; col <= endCol; col++) {
                int tile = (itemTable[row][col] >> 8 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[2][tile][frameCounts2[tile]], col << 4, row << 4, 20);
                }
            }
        }
        for (int k = 0; k < movingSprites.length; k++) {
            // Culls with an 80-pixel width margin and a 128-pixel height margin for the image's
            // extent.
            if (movingSprites[k][0] + 80 >= scrollX && movingSprites[k][0] <= scrollX + 176 && movingSprites[k][1] <= scrollY + 208 && movingSprites[k][1] + 128 >= scrollY) {
                graphics.drawImage(tileImages[2][movingSprites[k][2]][frameCounts2[movingSprites[k][2]]], movingSprites[k][0], movingSprites[k][1], 20);
            }
        }
        // Advance the animated tiles of layer 1 every other frame
        if (animTick++ == 1) {
            for (int k = 0; k < animatedLayer1.length; k++) {
                int[] frames = frameCounts1;
                int layer = animatedLayer1[k];
                int next;
                // Wraps to frame 0 after the tile's last image.
                if (frameCounts1[animatedLayer1[k]] < tileImages[1][animatedLayer1[k]].length - 1) {
                    int[] framesAlias = frameCounts1;
                    int idx = animatedLayer1[k];
                    next = framesAlias[idx] = framesAlias[idx] + 1;
                } else {
                    next = 0;
                }
                frames[layer] = next;
            }
            animTick = 0;
        }
        graphics.translate(scrollX, scrollY);
        paintPanel(graphics);
        switch (player.mode) {
            case 1:
                if (actionDone) drawDialog(graphics);
                if (busy) paintAnimation(graphics);
                break;
            case 2:
                drawOptionMenu(graphics);
                break;
            case 3:
                paintPage(graphics);
                break;
            case 4:
                paintTabs(graphics);
                if (dialogOpen) drawTextList(graphics, actionLabels);
                break;
            case 6:
                paintBuyMenu(graphics);
                break;
            case 7:
                paintSellMenu(graphics);
                break;
        }
    }

    /**
     * Draws an 11x16 = 176 by 8x16 = 128 pixel preview from cachedData, 20 pixels down, first
     * frames only. cachedData needs at least 8 rows of 11 columns.
     */
    public final void drawTiles(Graphics graphics) {
        int unusedCount = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 11; col++) {
                int tile = (cachedData[row][col] >> 24 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[0][tile][0], col << 4, 20 + (row << 4), 20);
                }
            }
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 11; col++) {
                int tile = (cachedData[row][col] >> 16 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[1][tile][0], col << 4, 20 + (row << 4), 20);
                }
            }
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 11; col++) {
                int tile = (cachedData[row][col] >> 8 & 255) - 1;
                if (tile >= 0) {
                    graphics.drawImage(tileImages[2][tile][0], col << 4, 20 + (row << 4), 20);
                }
            }
        }
    }

    static final int CHAR_TYPE = 2;
    /**
     * Byte length of each stage's block in /map/new.txt, indexed by stage. Each block is UTF-16,
     * so it is 2 bytes per character. Every value must match the file, or later stages read from
     * the wrong offset.
     */
    static final int[] costTable = new int[]{
        144, 1072, 1234, 794, 1144, 210,
        82, 50, 626, 130, 128, 230,
        1262, 88, 1694, 124, 32, 566,
        34, 380, 982, 336, 278, 756,
        230, 130, 100, 94
    };
    boolean dialogOpen;
    /**
     * Byte length of each stage's record in /map/new.map, indexed by stage. This includes the
     * "\r\n" line ends, and each value must match the file.
     */
    static final int[] mapRecordSizes = new int[]{
        1405, 8000, 5083, 3482, 2224, 1823,
        1614, 1605, 927, 917, 927, 927,
        813, 1147, 918, 2731, 2721, 2721,
        2811, 2821, 2796, 2821, 2811, 2794,
        938, 2542, 1460, 1450
    };
    static int[][] cachedData;
    int choice2;
    String[] menuLabels = {"买东西", "卖东西", "返回"};
    boolean busy;
    boolean actionDone;
    static final String[][] actionLabels = new String[][]{
        {"装备", "丢弃"},
        {"穿戴", "丢弃"},
        {"吃掉", "丢弃"}
    };
}
