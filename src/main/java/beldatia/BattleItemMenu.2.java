package beldatia;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleItemMenu {
    static final int SCENE_3 = 3;
    static int stage = 0;
    static int worldState;
    static int startX;
    static int camXTmp;
    static int camYTmp;
    static BattleScreen player;
    static Enemy currentSprite;
    static Vector effects = new Vector();
    static boolean flagActive;
    static Image arrowImage;
    static Image barImage;
    static Image frameImage;
    static Image buttonImage;
    static Random random = new Random();
    int idleCount;
    static int[][] cachedData;
    boolean busy;
    int animCursor;

    public final void paintSprites(Graphics g) {
        int playerDrawn = 0;
        if (!busy) {
            for (int index = 0; index < effects.size(); index++) {
                NpcSprite sprite = (NpcSprite) effects.elementAt(index);
                // The player is drawn just before the first sprite whose bottom edge is level with
                // or below the player's, so lower sprites overlap the player. If no sprite
                // qualifies, the player is drawn after all of them.
                if (playerDrawn == 0 && player.posY + player.bodyHeight <= sprite.y + sprite.height) {
                    player.paint(g, this);
                    playerDrawn = 1;
                }
                // Only sprites that overlap the 176x208 view at camXTmp/camYTmp are drawn, but
                // every sprite still counts toward placing the player.
                if (sprite.x + sprite.width >= camXTmp && sprite.x <= camXTmp + 176 && sprite.y + sprite.height >= camYTmp && sprite.y <= camYTmp + 208) {
                    sprite.draw(g, sprite.tileId);
                }

                Object released = null;
            }

            if (playerDrawn == 0) {
                player.paint(g, this);
            }
        } else {
            for (int index = 0; index < effects.size(); index++) {
                NpcSprite sprite = (NpcSprite) effects.elementAt(index);
                if (playerDrawn == 0 && player.posY + player.bodyHeight <= sprite.y + sprite.height) {
                    // While busy, an animCursor of 1 hides the player. playerDrawn is still set,
                    // so the player is not drawn later in the pass.
                    if (animCursor != 1) {
                        player.paint(g, this);
                    }

                    playerDrawn = 1;
                }

                // While busy, sprites whose kind equals animCursor are skipped.
                if (sprite.x + sprite.width >= camXTmp && sprite.x <= camXTmp + 176 && sprite.y + sprite.height >= camYTmp && sprite.y <= camYTmp + 208 && animCursor != sprite.kind) {
                    sprite.draw(g, sprite.tileId);
                }

                Object released = null;
            }

            if (playerDrawn == 0 && animCursor != 1) {
                player.paint(g, this);
            }
        }
    }

    public final void startStage() {
        // Only stages 15 to 23 choose an enemy. Other stages leave currentSprite unchanged, and
        // the setup below runs whenever it is non-null.
        int roll = Math.abs(random.nextInt());
        switch (stage) {
            case 15:
                switch (roll % 2) {
                    case 0:
                        currentSprite = new Enemy(1, false);
                        break;
                    case 1:
                        currentSprite = new Enemy(0, false);
                }
                break;
            case 16:
                switch (roll % 2) {
                    case 0:
                        currentSprite = new Enemy(7, false);
                        break;
                    case 1:
                        currentSprite = new Enemy(6, false);
                }
                break;
            case 17:
                switch (roll % 3) {
                    case 0:
                        currentSprite = new Enemy(15, false);
                        break;
                    case 1:
                        currentSprite = new Enemy(16, false);
                        break;
                    case 2:
                        currentSprite = new Enemy(17, false);
                    default:
                }
                break;
            case 18:
                switch (roll % 2) {
                    case 0:
                        currentSprite = new Enemy(8, false);
                        break;
                    case 1:
                        currentSprite = new Enemy(5, false);
                }
                break;
            case 19:
                switch (roll % 3) {
                    case 0:
                        currentSprite = new Enemy(12, false);
                        break;
                    case 1:
                        currentSprite = new Enemy(13, false);
                        break;
                    case 2:
                        currentSprite = new Enemy(14, false);
                    default:
                }
                break;
            case 20:
                switch (roll % 2) {
                    case 0:
                        currentSprite = new Enemy(21, false);
                        break;
                    case 1:
                        currentSprite = new Enemy(22, false);
                }
                break;
            case 21:
                switch (roll % 3) {
                    case 0:
                        currentSprite = new Enemy(2, false);
                        break;
                    case 1:
                        currentSprite = new Enemy(3, false);
                        break;
                    case 2:
                        currentSprite = new Enemy(4, false);
                    default:
                }
                break;
            case 22:
                switch (roll % 3) {
                    case 0:
                        currentSprite = new Enemy(9, false);
                        break;
                    case 1:
                        currentSprite = new Enemy(10, false);
                        break;
                    case 2:
                        currentSprite = new Enemy(11, false);
                    default:
                }
                break;
            case 23:
                switch (roll % 3) {
                    case 0:
                        currentSprite = new Enemy(18, false);
                        break;
                    case 1:
                        currentSprite = new Enemy(20, false);
                        break;
                    case 2:
                        currentSprite = new Enemy(19, false);
                    default:
                }
            default:
        }

        if (currentSprite != null) {
            SoundManager.playMusic(2);
            loadMap();
            player.state = 2;
            player.velocityX = 0;
            BattleScreen.hudSprite = Enemy.loadEffectImage(0);
            BattleScreen.enemySprite = Enemy.loadEffectImage(10);
            flagActive = true;
        }

        idleCount = 0;
    }

    /**
     * Stages outside 14 to 23 keep mapId 0. Any exception while reading is swallowed, which can
     * leave cachedData partly filled.
     */
    private final void loadMap() {
        int mapId = 0;
        switch (stage) {
            case 14:
                mapId = 100;
                break;
            case 15:
                mapId = 101;
                break;
            case 16:
                mapId = 101;
                break;
            case 17:
                mapId = 102;
                break;
            case 18:
                mapId = 102;
                break;
            case 19:
                mapId = 102;
                break;
            case 20:
                mapId = 103;
                break;
            case 21:
                mapId = 101;
                break;
            case 22:
                mapId = 101;
                break;
            case 23:
                mapId = 103;
        }

        // The grid is 8 rows by 11 columns, and rows are read into a 16-byte buffer.
        cachedData = new int[8][11];
        int lineNumber = 1;
        int length = 0;
        int spare = 0;

        try {
            InputStream in = this.getClass().getResourceAsStream(new StringBuffer().append("/map/").append(mapId).append(".map").toString());
            int[] line = new int[16];

            int read;
            while ((read = in.read()) != -1) {
                // Only a carriage return ends a line, so a last line without one is never decoded.
                if (read == 13) {
                    this.decodeRow(line, lineNumber++, length);
                    // skip the line feed that follows the carriage return
                    in.skip(1L);
                    length = 0;
                } else {
                    line[length++] = read;
                }
            }

            Object released = null;
            in.close();
            Object releasedStream = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    // Lines 1-8, 9-16 and 17-24 of a map file fill bits 24, 16 and 8 of the same 8 rows.
    private final void decodeRow(int[] line, int lineNumber, int length) {
        int marker = 0;
        if (lineNumber >= 17) {
            lineNumber -= 17;

            for (int i = 0; i < length; ++i) {
                if (line[i] > 47) {
                    cachedData[lineNumber][i] |= line[i] - 47 << 8;
                }
            }
        } else if (lineNumber >= 9) {
            lineNumber -= 9;

            for (int i = 0; i < length; ++i) {
                if (line[i] > 47) {
                    cachedData[lineNumber][i] |= line[i] - 47 << 16;
                }
            }
        } else if (lineNumber >= 1) {
            lineNumber -= 1;

            for (int i = 0; i < length; ++i) {
                if (line[i] > 47) {
                    cachedData[lineNumber][i] |= line[i] - 47 << 24;
                }
            }
        }

    }

    public final void paintPanel(Graphics graphics) {
        drawBar(graphics, 0, 176, 160, 202);
        graphics.drawImage(frameImage, 7, 167, 20);
        // Each clip shows one 16x16 cell of buttonImage, picked by the image's offset from the
        // clip. At 80 the image is drawn at 64, which shows sheet columns 16 to 31.
        graphics.setClip(42, 166, 16, 16);
        graphics.drawImage(buttonImage, 42, 166, 20);
        graphics.setClip(80, 166, 16, 16);
        graphics.drawImage(buttonImage, 64, 166, 20);
        graphics.setClip(42, 184, 16, 16);
        graphics.drawImage(buttonImage, -6, 184, 20);
        graphics.setClip(112, 184, 16, 16);
        graphics.drawImage(buttonImage, 80, 184, 20);
        graphics.setClip(120, 169, 7, 10);
        graphics.drawImage(arrowImage, 30, 169, 20);
        graphics.setClip(82, 187, 7, 10);
        graphics.drawImage(arrowImage, -8, 187, 20);
        // drawNumber sets its own clip and resets it to the full screen, which ends the clips set
        // above.
        drawNumber(graphics, player.level, 60, 169);
        drawNumber(graphics, player.gold, 98, 169);
        drawNumber(graphics, player.maxGold, 130, 169);
        drawNumber(graphics, player.attackPower, 60, 187);
        drawNumber(graphics, player.defense, 90, 187);
        drawNumber(graphics, player.goldLimit, 128, 187);
    }

    /**
     * The text is drawn in black one pixel left, right, up and down, then in white on top, giving
     * a 1-pixel outline.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(16777215);
        g.drawString(text, x, y, anchor);
    }

    /**
     * arrowImage acts as a strip of 8-pixel-wide digit cells in its rows 10 to 19. For 42 at x 60,
     * '4' is clipped to 60..67 with the image at 28, which shows image columns 32 to 39.
     */
    public static void drawNumber(Graphics g, int num, int x, int y) {
        String digits = String.valueOf(num);
        int spare = 0;

        for (int index = 0; index < digits.length(); ++index) {
            int digit = digits.charAt(index) - 48;
            // Each digit takes the next 8-pixel slot to the right.
            g.setClip(x + (index << 3), y, 8, 10);
            g.drawImage(arrowImage, x + (index << 3) - (digit << 3), y - 10, 20);
        }

        g.setClip(0, 0, 176, 208);
        Object released = null;
        System.gc();
    }

    public static final void drawBar(Graphics g, int x, int right, int top, int bottom) {
        // The top 6 pixels of barImage form the upper edge. For the lower edge the image is drawn
        // at bottom - 6, so its rows 6 to 11 appear.
        g.setClip(x, top, right - x, 6);
        g.drawImage(barImage, x, top, 20);
        g.setClip(x, bottom, right - x, 6);
        g.drawImage(barImage, x, bottom - 6, 20);
        // The clip is reset before drawing the outline and fill, which reach between the two edge
        // strips.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.drawLine(x, top + 6, x, bottom);
        g.drawLine(right - 1, top + 6, right - 1, bottom);
        g.setColor(88, 176, 16);
        g.drawRect(x + 1, top + 4, 4, bottom - (top + 6) + 2);
        g.drawRect(right - 6, top + 4, 4, bottom - (top + 6) + 2);
        g.setColor(0, 112, 32);
        g.drawRect(x + 2, top + 5, 2, bottom - (top + 6) + 1);
        g.drawRect(right - 5, top + 5, 2, bottom - (top + 6) + 1);
        g.setColor(248, 232, 80);
        g.drawLine(x + 3, top + 6, x + 3, bottom - 1);
        g.drawLine(right - 4, top + 6, right - 4, bottom - 1);
        g.setColor(248, 248, 0);
        // The fill starts 6 pixels inside each side edge and below the top strip, and runs to
        // bottom.
        g.fillRect(x + 6, top + 6, right - x - 12, bottom - top - 6);
    }
}
