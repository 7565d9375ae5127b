/*
 * Drives the whole game on one full-screen canvas. A thread in run ticks about every 150 ms and,
 * depending on the static screen field, reloads a scene, exits, or repaints synchronously. The
 * same field picks what paint draws and where keyPressed routes keys: splash and title advance by
 * counting frames, and menus and text screens change screen directly. During play, the player's
 * state chooses map walking (states 0 and 1) or battle drawing and input, all delegated to the
 * shared BattleItemMenu world. A message overlay, drawn after any screen, blocks keys while shown,
 * and music is a single MIDI player that is closed when the canvas is hidden and rebuilt when it
 * is shown.
 */
package beldatia;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Serves as both the Displayable and the Runnable started by the MIDlet; apart from scrollOffset
 * every field is static, so the static helpers below share state with the instance.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public GameCanvas() {
        // The world object is created once and kept in a static field; every game-screen branch in
        // paint and keyPressed goes through it.
        gameWorld = new BattleItemMenu();
    }

    /**
     * Besides drawing, paint advances state: the splash timer, player movement, encounter counting
     * and the message animation each move one step per call, so the pace of run sets their speed.
     */
    protected void paint(Graphics g) {
        g.setFont(smallFont);
        switch (screen) {
            case SCREEN_SPLASH:
                showSplash(g, "/image/mobile.png");
                break;
            case SCREEN_TITLE:
                showSplash(g, "/image/sp.png");
                break;
            case SCREEN_MAIN_MENU:
                drawMainMenu(g);
                break;
            case SCREEN_STORY:
                drawStory(g);
                break;
            case SCREEN_ABOUT:
                drawAbout(g);
                break;
            case SCREEN_LOADING:
                drawLoading(g);
                break;
            case SCREEN_GAME:
                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // State 0 only scrolls and draws the map; state 1 also moves the player and checks
                // exits; any other state is drawn as a battle.
                switch (BattleItemMenu.player.state) {
                    case 0:
                        gameWorld.updateScroll();
                        gameWorld.drawMap(g);
                        break;
                    case 1:
                        BattleItemMenu.player.updatePosition();
                        gameWorld.updateScroll();
                        gameWorld.drawMap(g);
                        gameWorld.checkSceneExits();

                        if (screen != SCREEN_LOADING) {
                            // Post-increment compares before counting, so startRandomEncounter fires on the
                            // call where encounterSteps was 40, the 41st frame if it starts at 0. This
                            // is skipped if a scene exit just switched to loading.
                            if (gameWorld.encounterSteps++ == 40) {
                                gameWorld.startRandomEncounter();
                            }
                        }
                        break;
                    default:
                        // Backdrop and battle menu go first so both fighters are painted over
                        // them.
                        gameWorld.drawBattleBackdrop(g);
                        gameWorld.paintBattleMenu(g);

                        // When playerTurn is set, the enemy is drawn before the player and so
                        // sits beneath it; otherwise the player is drawn first.
                        if (BattleItemMenu.playerTurn) {
                            BattleItemMenu.currentEnemy.updateAndDraw(g, BattleItemMenu.player);

                            if (BattleItemMenu.player.state != BattleScreen.STATE_IDLE) {
                                BattleItemMenu.player.paint(g, gameWorld);
                            }
                        } else {
                            BattleItemMenu.player.paint(g, gameWorld);
                            if (BattleItemMenu.currentEnemy != null) {
                                BattleItemMenu.currentEnemy.updateAndDraw(g, BattleItemMenu.player);
                            }
                        }
                        break;
                }
                break;
            case SCREEN_CREDITS:
                drawCredits(g);
                break;
            case SCREEN_EXIT:
            default:
                break;
        }

        // The overlay is drawn last so it covers whichever screen was painted, the splash
        // included.
        if (showingMessage) {
            drawMessage(g);
        }
    }

    public final void keyPressed(int keyCode) {
        // While a message shows, every key is dropped, so no screen reacts until drawMessage
        // clears showingMessage.
        if (showingMessage) {
            return;
        }

        switch (screen) {
            case SCREEN_MAIN_MENU:
                handleMenuKey(keyCode);
                break;

            case SCREEN_STORY:
                scrollStory(keyCode);
                break;

            case SCREEN_ABOUT:
                scrollAbout(keyCode);
                break;
            case SCREEN_GAME:
                // lastKey holds the pressed key until keyReleased sets it back to 0.
                lastKey = keyCode;

                switch (BattleItemMenu.player.state) {
                    case 0:
                        // uiMode selects a sub-mode of state 0. Values 5 and above 7 have no
                        // case, so their keys are ignored.
                        switch (BattleItemMenu.player.uiMode) {
                            // 尝试移动角色
                            case 0:
                                // Any key, even fire or an unknown one, switches to state 1. facing
                                // holds direction: 0 left, 1 right, 2 up, 3 down.
                                BattleItemMenu.player.state = BattleScreen.STATE_MOVE;

                                switch (keyCode) {
                                    case KEY_RIGHT:
                                    case '6':
                                        BattleItemMenu.player.facing = BattleScreen.DIR_RIGHT;
                                        break;

                                    case KEY_LEFT:
                                    case '4':
                                        BattleItemMenu.player.facing = BattleScreen.DIR_LEFT;
                                        break;

                                    case KEY_DOWN:
                                    case '8':
                                        BattleItemMenu.player.facing = BattleScreen.DIR_DOWN;
                                        break;

                                    case KEY_UP:
                                    case '2':
                                        BattleItemMenu.player.facing = BattleScreen.DIR_UP;
                                        break;

                                    case SOFTKEY_LEFT:
                                    case KEY_FIRE:
                                    case '5':
                                        // processTriggers runs after state has already been set to
                                        // moving above, so it sees state 1.
                                        gameWorld.processTriggers();
                                        break;
                                }
                                break;

                            case 1:
                                gameWorld.handleDialogKey(keyCode);
                                break;

                            case 2:
                                gameWorld.handlePauseMenuKey(keyCode);
                                break;

                            case 3:
                                gameWorld.handleStatusKey(keyCode);
                                break;
                            case 4:
                                gameWorld.handleInventoryKey(keyCode);
                                break;
                            case 6:

                                gameWorld.handleBuyInput(keyCode);
                                break;


                            case 7:

                                gameWorld.handleSellKey(keyCode);
                                break;

                        }
                        break;

                    case 1:
                        // Presses while walking only change facing; fire and soft keys have no
                        // case here, unlike state 0.
                        BattleItemMenu.player.state = BattleScreen.STATE_MOVE;

                        switch (keyCode) {
                            case KEY_RIGHT:
                            case '6':
                                BattleItemMenu.player.facing = BattleScreen.DIR_RIGHT;
                                break;

                            case KEY_LEFT:
                            case '4':
                                BattleItemMenu.player.facing = BattleScreen.DIR_LEFT;
                                break;

                            case KEY_DOWN:
                            case '8':
                                BattleItemMenu.player.facing = BattleScreen.DIR_DOWN;
                                break;

                            case KEY_UP:
                            case '2':
                                BattleItemMenu.player.facing = BattleScreen.DIR_UP;
                                break;
                        }

                        break;
                    case 2:
                        // Battle-menu input is taken only while playerTurn is set and no damage is
                        // being shown.
                        if (BattleItemMenu.playerTurn && !BattleItemMenu.player.showingDamage) {
                            gameWorld.handleBattleKey(keyCode);
                        }
                        break;
                }
                break;
            case SCREEN_CREDITS:
                handleCreditsKey(keyCode);
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        lastKey = 0;
    }

    /**
     * Loads and draws the image only on the call where frameCounter is 0. Because the counter is
     * post-incremented, the else branch sees 20 on the 20th call; then screen++ moves splash 1 to
     * title 2 or title 2 to main menu 3, and the counter reset makes the next call load the next
     * image.
     */
    private final void showSplash(Graphics g, String fileName) {
        try {
            if ((frameCounter++) == 0) {
                logoImage = null;
                // The old image reference is dropped and collection requested before the new image
                // is loaded.
                System.gc();
                logoImage = Image.createImage(fileName);
                // 0x1 | 0x2 is HCENTER | VCENTER, so the image is centred at (88, 104), the middle
                // of the 176 x 208 screen.
                g.drawImage(logoImage, 88, 104, 0x1 | 0x2);
            } else if (frameCounter == 20) {
                screen++;
                frameCounter = 0;
                if (screen == SCREEN_MAIN_MENU) {
                    logoImage = null;
                    System.gc();
                    // The main menu draws logoImage without loading it, so it must be set here
                    // before screen 3 is painted.
                    logoImage = Image.createImage("/image/logo.png");
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Only the selected item is shown, as one line at (88, 186) under the logo; anchor 17 is TOP |
     * HCENTER.
     */
    private final void drawMainMenu(Graphics g) {
        g.drawImage(logoImage, 88, 104, 0x1 | 0x2);

        g.setColor(0x000000);
        // Item 2 is the sound toggle, so its label gets one of two suffixes chosen by soundOn.
        if (selectedIndex == 2) {
            if (soundOn) {
                BattleItemMenu.drawOutlinedString(g, menuItems[selectedIndex] + "  开", 88, 186, 17);
            } else {
                BattleItemMenu.drawOutlinedString(g, menuItems[selectedIndex] + "  关", 88, 186, 17);
            }
        } else {
            BattleItemMenu.drawOutlinedString(g, menuItems[selectedIndex], 88, 186, 17);
        }
    }

    /**
     * Up and down wrap around the six items: up from 0 goes to 5 and down from 5 goes to 0.
     */
    private final void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case KEY_UP:
            case '2':
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = menuItems.length - 1;
                }
                break;

            case KEY_DOWN:
            case '8':
                if (selectedIndex < menuItems.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
                break;

            case SOFTKEY_LEFT:
            case KEY_FIRE:
            case '5':
                switch (selectedIndex) {
                    // New game resets the player, quests and Npc.flagBits, then leaves scene
                    // building to run through the loading screen.
                    case 0:
                        try {
                            logoImage = null;
                            System.gc();
                            selectedIndex = 0;
                            BattleItemMenu.player.reset();
                            Quest.reset();
                            Npc.flagBits = 0;
                            screen = SCREEN_LOADING;
                            // screen is already loading when music starts, so an exception from
                            // playStageMusic is swallowed without stopping the game.
                            BattleItemMenu.playStageMusic();
                        } catch (Exception e) {
                        }
                        break;

                    case 1:
                        // Continue needs a record store named game; otherwise a notice shows at y
                        // 104, with its line break after 9 characters.
                        if (gameWorld.recordStoreExists("game")) {
                            logoImage = null;
                            System.gc();
                            selectedIndex = 0;
                            // drawProgressBar sizes the bar from frameCounter, so it is zeroed
                            // before loading begins.
                            frameCounter = 0;

                            gameWorld.loadGame("game");

                            screen = SCREEN_LOADING;
                        } else {
                            showMessage("暂无游戏记录！", 104, 9);
                        }
                        break;

                    case 2:
                        // Only the flag changes here; playMusic reads it when a new track starts.
                        if (soundOn) {
                            soundOn = false;
                        } else {
                            soundOn = true;
                        }
                        break;

                    case 3:
                        // lastScreen remembers the menu so the right soft key on the text screen
                        // returns to it.
                        lastScreen = screen;
                        screen = SCREEN_STORY;
                        break;

                    case 4:
                        lastScreen = screen;
                        screen = SCREEN_ABOUT;
                        break;

                    case 5:
                        // Exiting is done by run, which sees SCREEN_EXIT on its next tick.
                        screen = SCREEN_EXIT;
                        break;
                }
                break;
        }
    }

    /**
     * Draws ten lines from scrollOffset, 18 pixels apart from y 14: (k << 4) + (k << 1) is 16k +
     * 2k, so line k = 3 sits at y 68. Anchor 20 is TOP | LEFT.
     */
    private final void drawStory(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.setColor(0xffffff);
        // The loop reads indexes scrollOffset to scrollOffset + 9, which stay inside storyLines
        // because scrollStory caps the offset at length − 10.
        for (int i = scrollOffset; i < scrollOffset + 10; i++) {
            g.drawString(storyLines[i],
                         8,
                         14 + ((i - scrollOffset) << 4) + ((i - scrollOffset) << 1),
                         20);
        }
    }

    private final void scrollStory(int keyCode) {
        switch (keyCode) {
            case KEY_UP:
            case '2':
                // Up stops at 0 and down stops at length − 10; the else branches restate the bound
                // rather than move past it.
                if (scrollOffset > 0) {
                    scrollOffset--;
                } else {
                    scrollOffset = 0;
                }
                break;

            case KEY_DOWN:
            case '8':
                if (scrollOffset < storyLines.length - 10) {
                    scrollOffset++;
                } else {
                    scrollOffset = storyLines.length - 10;
                }
                break;

            // The offset is rewound so the next visit starts at the top.
            case SOFTKEY_RIGHT:
                scrollOffset = 0;
                screen = lastScreen;
                break;
        }
    }

    /**
     * Uses the same ten-line, 18-pixel layout as drawStory, over aboutLines and the same
     * scrollOffset.
     */
    private final void drawAbout(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.setColor(0xffffff);
        for (int i = scrollOffset; i < scrollOffset + 10; i++) {
            g.drawString(aboutLines[i],
                         8,
                         14 + ((i - scrollOffset) << 4) + ((i - scrollOffset) << 1),
                         Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void scrollAbout(int keyCode) {
        switch (keyCode) {
            case KEY_UP:
            case '2':
                if (scrollOffset > 0) {
                    scrollOffset--;
                } else {
                    scrollOffset = 0;
                }
                break;

            case KEY_DOWN:
            case '8':
                // aboutLines holds 13 entries, so the offset runs from 0 to 3.
                if (scrollOffset < aboutLines.length - 10) {
                    scrollOffset++;
                } else {
                    scrollOffset = aboutLines.length - 10;
                }
                break;

            case SOFTKEY_RIGHT:
                scrollOffset = 0;
                screen = lastScreen;
                break;
        }
    }

    /**
     * The heading joins a fixed prefix with the place name at index stage, so stage must be a
     * valid index into placeNames.
     */
    private final void drawLoading(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.setColor(0xffffff);
        g.drawString("登陆" + BattleItemMenu.placeNames[BattleItemMenu.stage], SCREEN_WIDTH / 2, 80, 17);

        drawProgressBar(g);
    }

    /**
     * Two one-pixel lines at y 115 and 114 form a two-tone bar of length 20 × frameCounter: (f <<
     * 4) + (f << 2) is 16f + 4f, so f = 5 ends at x 118.
     */
    private final void drawProgressBar(Graphics g) {
        g.setColor(244, 219, 41);
        g.drawLine(18, 115, 18 + (frameCounter << 4) + (frameCounter << 2), 115);

        g.setColor(203, 96, 7);
        g.drawLine(18, 114, 18 + (frameCounter << 4) + (frameCounter << 2), 114);
    }

    /**
     * selectedIndex, not scrollOffset, is the first visible line, with the same 18-pixel spacing;
     * creditsLines has 19 entries, so it ranges from 0 to 9.
     */
    public final void drawCredits(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.setColor(0xffffff);
        for (int i = selectedIndex; i < selectedIndex + 10; i++) {
            g.drawString(creditsLines[i],
                         8,
                         14 + ((i - selectedIndex) << 4) + ((i - selectedIndex) << 1),
                         20);
        }
    }

    private final void handleCreditsKey(int keyCode) {
        switch (keyCode) {
            // Any confirm key or either soft key leaves the credits; selectedIndex is reset
            // because the main menu reuses it as its selection.
            case KEY_FIRE:
            case SOFTKEY_LEFT:
            case '5':
            case SOFTKEY_RIGHT:
                try {
                    // The logo is loaded first, so a missing or failing music player cannot
                    // leave it null; the return to the main menu happens either way.
                    logoImage = Image.createImage("/image/logo.png");
                    musicPlayer.stop();
                } catch (Exception e) {
                }

                selectedIndex = 0;
                screen = SCREEN_MAIN_MENU;
                // A redraw is queued at once for the menu just selected.
                repaint();
                break;

            case KEY_UP:
            case '2':
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = 0;
                }
                break;

            case KEY_DOWN:
            case '8':
                if (selectedIndex < creditsLines.length - 10) {
                    selectedIndex++;
                } else {
                    selectedIndex = creditsLines.length - 10;
                }
                break;
        }
    }

    /**
     * Animates by frameCounter, post-incremented on each call: the first 4 calls open two black
     * bands 4 to 16 pixels tall around messageY, the next 15 show the text on a 32-pixel band, the
     * next 4 close the bands, and the 24th call clears the message.
     */
    private final void drawMessage(Graphics g) {
        if ((frameCounter++) < 4) {
            g.setColor(0x000000);
            // The upper band grows upward by moving its top edge; at frameCounter 3 it spans
            // messageY − 12 to messageY and the lower band spans messageY to messageY + 12.
            g.fillRect(0, messageY - (frameCounter << 2), SCREEN_WIDTH, frameCounter << 2);
            g.fillRect(0, messageY, SCREEN_WIDTH, frameCounter << 2);
        } else if (frameCounter < 20) {
            g.setColor(0x000000);
            g.fillRect(0, messageY, SCREEN_WIDTH, 16);
            g.fillRect(0, messageY - 16, SCREEN_WIDTH, 16);

            g.setColor(0xffffff);
            // Text longer than messageSplitIndex is broken there into an upper and a lower line.
            // The 7-character notice from the main menu, with split 9, is instead drawn as one
            // line at messageY − 6.
            if (messageText.length() > messageSplitIndex) {
                g.drawString(messageText.substring(0, messageSplitIndex), SCREEN_WIDTH / 2, messageY - 16, Graphics.TOP | Graphics.HCENTER);
                g.drawString(messageText.substring(messageSplitIndex), SCREEN_WIDTH / 2, messageY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(messageText, SCREEN_WIDTH / 2, messageY - 6, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (frameCounter < 24) {
            g.setColor(0x000000);
            // Band height is (23 − frameCounter) × 4, giving 12, 8, 4 and finally 0 at
            // frameCounter 23.
            g.fillRect(0, messageY - ((23 - frameCounter) << 2), SCREEN_WIDTH, (23 - frameCounter) << 2);
            g.fillRect(0, messageY, SCREEN_WIDTH, (23 - frameCounter) << 2);
        } else {
            // frameCounter returns to 0 so the next animation or timer that reads it starts from
            // the beginning.
            frameCounter = 0;
            messageText = null;
            System.gc();
            showingMessage = false;

            // The enemy's turn starts only after the message has finished.
            if (enemyTurnPending) {
                enemyTurnPending = false;
                BattleItemMenu.playerTurn = false;
                // The enemy is put in state 1 at frame 0, and paint, now seeing playerTurn false,
                // calls updateAndDraw on it after the player each frame.
                BattleItemMenu.currentEnemy.state = 1;
                BattleItemMenu.currentEnemy.frame = 0;
            }
        }
    }

    /**
     * messageY is the y the bands open around, and splitIndex is where the text breaks into two
     * lines. frameCounter is not reset here, so the animation assumes it is 0 on entry.
     */
    public static void showMessage(String message, int y, int splitIndex) {
        messageText = message;
        messageY = y;
        messageSplitIndex = splitIndex;
        showingMessage = true;
    }

    /**
     * Builds a player for /music/n.mid, so n = 2 gives /music/2.mid. A loop count of −1 repeats it
     * indefinitely, and it is realized and prefetched but started only if soundOn. Any failure is
     * printed; musicPlayer then stays null if creation failed.
     */
    public static final void playMusic(int n) {
        // The previous musicPlayer is closed first so two MIDI players never coexist.
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
        }
        try {
            // The call resolves to getResourceAsStream on Class.class; the leading slash makes the
            // path start from the root of the application's resources.
            InputStream is = Class.forName("java.lang.String").getClass().getResourceAsStream("/music/"+n+".mid");
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.setLoopCount(-1);
            musicPlayer.realize();
            musicPlayer.prefetch();
            if (soundOn) musicPlayer.start();
            is.close();
            is = null;
        } catch (Exception e) { e.printStackTrace();}
    }

    public void showNotify() {
        // hideNotify closes musicPlayer, so music is rebuilt whenever the canvas is shown again.
        // States 0 and 1 use stage music, other states use track 2, and credits use track 3.
        switch (screen) {
            case SCREEN_GAME:
                //播放音乐
                if (BattleItemMenu.player.state != BattleScreen.STATE_IDLE &&
                    BattleItemMenu.player.state != BattleScreen.STATE_MOVE) {
                    playMusic(2);
                } else {
                    BattleItemMenu.playStageMusic();
                }
                break;

            case SCREEN_CREDITS:
                playMusic(3);
                break;
        }
    }

    /**
     * After this musicPlayer is null, so playMusic has nothing to close and showNotify builds a
     * fresh player.
     */
    public void hideNotify() {
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
        }
    }

    /**
     * Runs while running is true. A pass that takes under 150 ms sleeps the rest, so a 40 ms pass
     * sleeps 110 ms; a longer pass still sleeps 20 ms.
     */
    public void run() {
        long startTime = 0L;
        long sleepTime = 0L;

        try {
            for (;running;) {
                startTime = System.currentTimeMillis();
                System.gc();

                switch (screen) {
                    case SCREEN_LOADING:
                        // On loading ticks the loop calls reloadScene instead of repainting.
                        gameWorld.reloadScene();
                        break;
                    case SCREEN_EXIT:
                        // running is cleared first so the loop ends once this pass's sleep is
                        // over.
                        running = false;
                        BeldatiaMID.exitApp();
                        break;

                    default:
                        repaint();
                        // serviceRepaints waits for the queued paint to finish, so the frame is
                        // drawn before the elapsed time is measured.
                        serviceRepaints();
                        break;
                }
                sleepTime = System.currentTimeMillis() - startTime;
                if (sleepTime < 150L) {
                    Thread.sleep(150L - sleepTime);
                } else {
                    Thread.sleep(20L);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    // 数据变量
    static final int KEY_UP = -1;
    /**
     * Together with KEY_UP these are the canvas's negative codes for arrows, fire and soft keys;
     * digit keys arrive as character codes, which is why handlers also match '2', '4', '5', '6'
     * and '8'.
     */
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    static final int SOFTKEY_LEFT = -6;
    static final int SOFTKEY_RIGHT = -7;
    static final int KEY_FIRE = -5;

    /**
     * showSplash advances by screen++, so SPLASH, TITLE and MAIN_MENU must stay consecutive
     * values.
     */
    static final int SCREEN_SPLASH = 1;
    static final int SCREEN_TITLE = 2;
    static final int SCREEN_MAIN_MENU = 3;
    static final int SCREEN_STORY = 4;
    static final int SCREEN_ABOUT = 5;
    static final int SCREEN_LOADING = 6;
    static final int SCREEN_GAME = 7;
    /**
     * Screen values with no case in paint, such as PAUSE and EXTRA, draw nothing but the message
     * overlay.
     */
    static final int SCREEN_PAUSE = 8;
    static final int SCREEN_CREDITS = 9;
    static final int SCREEN_EXIT = 10;
    static final int SCREEN_EXTRA = 11;
    /**
     * Written by key handlers and by showSplash during paint; the MIDlet constructor starts it at
     * SCREEN_SPLASH.
     */
    static int screen;
    static int lastScreen;

    /**
     * Every full-screen fill uses these sizes, and half of each gives the centre point (88, 104)
     * used for the images.
     */
    static final int SCREEN_WIDTH = 176;
    static final int SCREEN_HEIGHT = 208;

    static boolean running = true;

    static int lastKey = 0;

    static boolean soundOn = true;
    static boolean showingMessage;

    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                                               Font.STYLE_PLAIN,
                                               Font.SIZE_SMALL);

    static final int LINE_SPACING_LARGE = 36;
    static final int LINE_SPACING_XL = LINE_SPACING_LARGE + 4;

    static final int TEXT_PADDING = 20;
    static final int TEXT_ANCHOR = 17;

    /**
     * Serves as both the main-menu selection and the credits scroll position, so moving between
     * those screens resets it to 0.
     */
    static int selectedIndex;
    /**
     * Shared by the story and about screens and reset when either is left.
     */
    int scrollOffset;

    /**
     * The order fixes what selectedIndex means in handleMenuKey: 0 new game, 1 continue, 2 sound,
     * 3 story, 4 about, 5 exit.
     */
    static final String[] menuItems =
    new String[] { "开始游戏", "继续游戏", "音效", "游戏帮助", "游戏关于", "退出游戏" };

    /**
     * Drawn ten at a time by drawStory; empty strings act as blank separator lines.
     */
    static final String[] storyLines = new String[] {
        "***游戏背景***",
        "从小身上封印着邪恶的",
        "九尾妖狐，无父无母的",
        "主人公鸣人受尽了村人",
        "的冷落，但是他却不知",
        "道原因，只是拼命用各",
        "种恶作剧试图吸引大家",
        "的注意力，人们却反而",
        "更远离他，好在还是有",
        "依卡鲁老师关心他，鸣",
        "人的性格才没有变得扭",
        "曲，他总是干劲十足，",
        "嘻嘻哈哈，超级乐观为",
        "了让更多的人认可自己",
        "鸣人的目标是--成为",
        "第六代火影!火影是世",
        "上最强的五位忍者之一",
        "的封号，鸣人是否可以",
        "实现自己的目标呢？","",
        "***游戏简介***",
        "本游戏拥有清新的画面",
        "，百听不厌的音乐，庞",
        "大的场景，复杂的任务",
        "系统，金木水火土五系",
        "敌人，拥有不同的华丽",
        "攻击效果。游戏中不仅",
        "有经典的打怪升级概念",
        "，最好不时去和游戏中",
        "人物对话，他们会对你",
        "的游戏过程提供不少帮",
        "助，如果想知道最终过",
        "关，玩家要按着主线任",
        "务的提示去做。最后祝",
        "大家早日通关!","",
        "***按键信息***",
        "左软键：确认/选择",
        "右软键：返回",
        "方向键：翻动选项",
        "数字键2、4、6、8与方",
        "向键功能相同，数字键",
        "5和中间键功能等同左","软键。",
        "左软键：在游戏中，当",
        "玩家靠近游戏中人物时",
        "点击会进行对话，当玩",
        "家不在这两者旁边时点",
        "击会调出副菜单。",
        "左软键：对话时翻页"
    };

    static final String[] aboutLines = new String[] {
        "应用名称：真火影",
        "版本号：v1.0.0",
        "发行商：",
        "示例游戏发行",
        "股份公司",
        "客服电话:",
        "010-00000000",
        "客户信箱:",
        "support@publisher.example",
        "开发商：",
        "示例开发团队",
        "联系电话:",
        "010-00000001"
    };

    static final String[] pauseMenuItems =
        new String[] { "继续游戏", "玩家状态", "道具装备", "保存游戏", "游戏帮助", "音效", "回主菜单" };

    /**
     * Holds whichever splash or logo image is current; it is set to null before each new load.
     */
    static Image logoImage;
    static BattleItemMenu gameWorld;
    /**
     * Shared by the splash timer, the loading bar and the message animation; the splash timer and
     * the message reset it when they finish.
     */
    static int frameCounter;

    /**
     * 游戏创意制作致谢内容
     */
    static  String creditsLines[] = new String[]{
            "**恭喜您爆机了**",
            "感谢你使用示例开发团",
            "队的产品，本工作自成",
            "立以来，一直以积极的",
            "工作态度，勤恳的工作",
            "作风，本着一颗服务的",
            "心为广大用户提供各类","娱乐产品。",
            "本工作室近期上线上品",
            "如下《非凡公主西瑞》",
            "《火影枪手》《铂金弹",
            "头》《女神转生》《大",
            "内密探》《魔幻世界》",
            "还有一款的免费网络产",
            "品《CIE》，集成了图文",
            "聊天，新闻，小说，论",
            "谈等功能，下载地址:","http://download.example",
            "敬请大家下载试用!"};

    /**
     * When true, drawMessage clears it and hands the turn to the enemy as the message closes.
     */
    static boolean enemyTurnPending = false;

    static String messageText;
    static int messageY;
    static int messageSplitIndex;
    /**
     * Only one player exists at a time; playMusic and hideNotify close it before it is replaced or
     * dropped.
     */
    static Player musicPlayer;
}
