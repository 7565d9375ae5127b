package beldatia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BeldatiaMID in MicroEmulator's headless host, so that the game's classes come from
 * MicroEmulator's MIDlet class loader and its resource lookups work, then stops the game's own
 * loop and runs its frames from the test thread, one run() step at a time. The game's classes
 * are reached by reflection: the test's own beldatia classes are another loader's copies.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    final ClassLoader loader;
    final Object canvas;
    final Object world;
    final Image screenImage = Image.createImage(176, 208);
    final Graphics g = screenImage.getGraphics();

    private Game(MIDlet midlet) throws Exception {
        loader = midlet.getClass().getClassLoader();
        canvas = get("BeldatiaMID.gameCanvas");
        world = get("GameCanvas.gameWorld");
    }

    /** Launches the MIDlet and plays its splash and title screens up to the main menu. */
    static Game start() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "beldatia.BeldatiaMID"});
        Game game = new Game(MIDletBridge.getCurrentMIDlet());
        game.set("GameCanvas.running", false);
        Thread.sleep(400);
        game.until(() -> game.screen() == 3, 100);
        return game;
    }

    int screen() {
        return (Integer) get("GameCanvas.screen");
    }

    /**
     * One step of GameCanvas.run(): a scene load on the loading screen, else a painted frame.
     * The repaints that the step asks for are served before it returns, as serviceRepaints does
     * in run(), so that no paint of MicroEmulator's own runs beside the test's keys and frames.
     */
    void frame() {
        if (screen() == 6) {
            call(world, "reloadScene");
        } else {
            call(canvas, "paint", g);
        }
        call(canvas, "serviceRepaints");
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until the condition holds; fails after max frames. */
    void until(BooleanSupplier done, int max) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == max) {
                throw new AssertionError("not reached in " + max + " frames");
            }
            frame();
        }
    }

    /** A key pressed and released, then one frame. */
    void press(int key) {
        call(canvas, "keyPressed", key);
        call(canvas, "keyReleased", key);
        frame();
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** A key held down for n frames, then released and the hero left to stop. */
    void hold(int key, int n) {
        call(canvas, "keyPressed", key);
        frames(n);
        call(canvas, "keyReleased", key);
        frames(6);
    }

    /** Reads a static field and the fields after it: "BattleItemMenu.player.level". */
    Object get(String path) {
        String[] names = path.split("\\.");
        try {
            Object value = null;
            Class<?> type = loader.loadClass("beldatia." + names[0]);
            for (int i = 1; i < names.length; i++) {
                Field f = field(type, names[i]);
                value = f.get(value);
                type = value == null ? null : value.getClass();
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(path, e);
        }
    }

    int i(String path) {
        return (Integer) get(path);
    }

    void set(String path, Object v) {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        try {
            Object target = owner.indexOf('.') < 0 ? null : get(owner);
            Class<?> type = target == null ? loader.loadClass("beldatia." + owner) : target.getClass();
            field(type, path.substring(dot + 1)).set(target, v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** Calls a method of a game object, or a static one when target is a class name. */
    Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof String ? loader.loadClass("beldatia." + target) : target.getClass();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(name, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Paints n frames, as paint alone does, into a Drawn over the screen image. */
    Drawn drawn(int n) {
        Drawn d = new Drawn(g, (Image) get("BattleItemMenu.digitsImage"));
        for (int i = 0; i < n; i++) {
            call(canvas, "paint", d);
        }
        return d;
    }

    /**
     * Passes the drawing of a frame on to the screen image and keeps what it drew: its strings,
     * and the digits that drawNumber cuts from digitsImage.
     */
    static final class Drawn extends Graphics {
        private final Graphics g;
        private final Image digitStrip;
        private final List<Object[]> strings = new ArrayList<>();
        private final Map<List<Integer>, Integer> digits = new HashMap<>();
        private int clipX, clipY, clipW, clipH;

        Drawn(Graphics g, Image digitStrip) {
            this.g = g;
            this.digitStrip = digitStrip;
        }

        @Override
        public void drawString(String text, int x, int y, int anchor) {
            strings.add(new Object[] {text, x, y});
            g.drawString(text, x, y, anchor);
        }

        @Override
        public void drawImage(Image image, int x, int y, int anchor) {
            if (image == digitStrip && clipW == 8 && clipH == 10) {
                digits.put(Arrays.asList(clipX, clipY), (clipX - x) >> 3);
            }
            g.drawImage(image, x, y, anchor);
        }

        @Override
        public void drawLine(int x1, int y1, int x2, int y2) {
            g.drawLine(x1, y1, x2, y2);
        }

        @Override
        public void drawRect(int x, int y, int w, int h) {
            g.drawRect(x, y, w, h);
        }

        @Override
        public void fillRect(int x, int y, int w, int h) {
            g.fillRect(x, y, w, h);
        }

        @Override
        public void setClip(int x, int y, int w, int h) {
            clipX = x;
            clipY = y;
            clipW = w;
            clipH = h;
            g.setClip(x, y, w, h);
        }

        @Override
        public void setColor(int rgb) {
            g.setColor(rgb);
        }

        @Override
        public void setColor(int r, int gr, int b) {
            g.setColor(r, gr, b);
        }

        @Override
        public void setFont(Font font) {
            g.setFont(font);
        }

        @Override
        public void translate(int x, int y) {
            g.translate(x, y);
        }

        List<String> texts() {
            List<String> texts = new ArrayList<>();
            for (Object[] s : strings) {
                texts.add((String) s[0]);
            }
            return texts;
        }

        /** The number drawNumber drew with its first digit at (x, y). */
        int number(int x, int y) {
            StringBuilder n = new StringBuilder();
            for (Integer d; (d = digits.get(Arrays.asList(x, y))) != null; x += 8) {
                n.append(d);
            }
            return Integer.parseInt(n.toString());
        }

        /** The value the status page draws at x 88 on the row of the given label. */
        String valueOf(String label) {
            for (Object[] l : strings) {
                if (l[0].equals(label)) {
                    for (Object[] v : strings) {
                        if (v[2].equals(l[2]) && v[1].equals(88)) {
                            return (String) v[0];
                        }
                    }
                }
            }
            return null;
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
