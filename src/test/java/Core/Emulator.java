package Core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs Core.Midlet in MicroEmulator inside the test JVM, as the emulator runs it: the emulator's
 * MIDlet class loader loads the game from target/classes, so the game's classes are reached by
 * name and reflection. Keys go in through the emulator's display, held for a frame or two as a
 * finger would; state and screen come out.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The GameManager of the running game. */
    public final Object game;

    public Emulator() {
        System.setProperty("java.awt.headless", "true");
        // Headless keeps record stores in memory, so every start begins with none.
        Headless.main(new String[] {"--quiet", "--classpath", new File("target/classes").toURI().toString(),
                "--device", "device/game320x240.xml", "Core.Midlet"});
        game = get(MIDletBridge.getCurrentMIDlet(), "m_main");
    }

    public void stop() {
        if (MIDletBridge.getMIDletAccess() != null) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                // already destroyed by the game itself
            }
        }
        MIDletBridge.setCurrentMIDlet(null);
    }

    public void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        sleep(150);
        display.keyReleased(code);
        sleep(150);
    }

    /** Walks one tile: holds the key until the hero starts the step, as a tap does. */
    public void step(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        await(() -> num("lastKey") == code);
        await(() -> num("player.moveStage") == 2 || num("player.state") == 0);
        display.keyReleased(code);
        await(() -> num("player.moveStage") == 0 && num("player.state") == 0);
        sleep(100);
    }

    public void walk(int code, int tiles) {
        for (int i = 0; i < tiles; i++) {
            step(code);
        }
    }

    public void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Presses the key until the condition holds. */
    public void keyUntil(int code, Callable<Boolean> condition) {
        for (int i = 0; i < 60 && !holds(condition); i++) {
            key(code);
            sleep(200);
        }
        await(condition);
    }

    public void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game never reached the expected state");
            }
            sleep(50);
        }
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    /** The page the game shows: "LogoScreen", "MenuScreen", "Scene", "WorldScene" or "MovieScreen". */
    public String page() {
        Object page = get(game, "currentPage");
        return page == null ? "" : page.getClass().getSimpleName();
    }

    /** Follows a path of fields, such as "player.tileX" or "heroes[0].hp", from an object. */
    public static Object get(Object from, String path) {
        Object value = from;
        for (String part : path.split("\\.")) {
            String name = part.replaceAll("\\[.*", "");
            value = read(value, name);
            for (String index : part.replaceAll("^[^\\[]*", "").replaceAll("[\\[\\]]", " ").trim().split("\\s+")) {
                if (!index.isEmpty()) {
                    value = Array.get(value, Integer.parseInt(index));
                }
            }
        }
        return value;
    }

    public Object get(String path) {
        return get(game, path);
    }

    public int num(String path) {
        return ((Number) get(game, path)).intValue();
    }

    /** A static field of a game class, such as ("unnamed.GameData", "records[0]"). */
    public Object statics(String className, String path) {
        try {
            Class<?> type = Class.forName(className, true, game.getClass().getClassLoader());
            int dot = path.indexOf('.');
            String first = dot < 0 ? path : path.substring(0, dot);
            Object value = get(new Object[] {type}, "#" + first);
            return dot < 0 ? value : get(value, path.substring(dot + 1));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public void set(Object on, String name, Object value) {
        try {
            Field field = field(on.getClass(), name);
            field.set(on, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a game method by name with the given arguments. */
    public Object call(Object on, String name, Object... args) {
        for (Class<?> type = on.getClass(); type != null; type = type.getSuperclass()) {
            for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(on, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Object read(Object from, String name) {
        try {
            if (name.startsWith("#")) {
                // a static field of the class held in from[0]
                Class<?> type = (Class<?>) ((Object[]) from)[0];
                return field(type, name.substring(1)).get(null);
            }
            return field(from.getClass(), name).get(from);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                Field field = t.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type.getName());
    }

    /** The emulator's display as the game last painted it. */
    public BufferedImage screen() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    public int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xffffff;
    }

    /** How many pixels of the area have the colour, or with other = true do not have it. */
    public int count(int x, int y, int w, int h, int rgb, boolean other) {
        BufferedImage screen = screen();
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (((screen.getRGB(i, j) & 0xffffff) == rgb) != other) {
                    n++;
                }
            }
        }
        return n;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The hero stands in the scene on the tile, facing so, with the camera's top left tile there. */
    public void assertAt(int scene, int x, int y, int facing, int cameraX, int cameraY) {
        org.junit.Assert.assertArrayEquals(new int[] {scene, x, y, facing, cameraX, cameraY}, new int[] {
            num("scene.sceneId"), num("player.tileX"), num("player.tileY"),
            num("player.facing"), num("player.tileOffX"), num("player.tileOffY")});
    }

    /** Opens a scene with the hero on a tile, through the entry record and the scene's own hand-off, as a map link does. */
    public void enter(int scene, int x, int y, int cameraX, int cameraY, int facing) {
        Object entry = get("player.entry");
        String[] fields = {"sceneId", "tileX", "tileY", "tileOffX", "tileOffY"};
        int[] values = {scene, x, y, cameraX, cameraY};
        for (int i = 0; i < fields.length; i++) {
            set(entry, fields[i], (short) values[i]);
        }
        set(entry, "facing", (byte) facing);
        Object page = get("scene");
        set(page, "sceneId", scene);
        set(page, "closing", true);
        set(page, "toScene", true);
        call(page, "resetBars");
        await(() -> inScene(scene) && num("player.tileX") == x);
    }

    /** Scene n is open and its bars are gone. */
    public boolean inScene(int n) {
        return page().equals("Scene") && num("scene.sceneId") == n && num("scene.state") == 1
                && !(Boolean) get("scene.revealing") && !(Boolean) get("scene.closing")
                && !(Boolean) get("scene.exitReady");
    }

    /** From the start: waits out the logos and answers the sound question; the title opens. */
    public void toTitle(boolean sound) {
        await(() -> ((Number) get(game, "logoScreen.state")).intValue() == 1);
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        await(() -> page().equals("MenuScreen") && ((Number) get(game, "menuScreen.state")).intValue() == 0);
    }

    /** From the title cover: opens the entries and confirms entry n. */
    public void titleEntry(int n) {
        key(FIRE);
        await(() -> ((Number) get(game, "menuScreen.state")).intValue() == 1);
        for (int i = 0; i < n; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the start to the first scene of a new game, confirming each line of the opening movie. */
    public void newGame() {
        toTitle(true);
        titleEntry(0);
        // the first scene opens with the story dialog of its SetMovieScript area, which sets record 0
        keyUntil(FIRE, () -> page().equals("Scene") && get("dialog") == null
                && ((Number) statics("unnamed.GameData", "records[0]")).intValue() == 1);
    }
}
