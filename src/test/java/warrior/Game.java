/*
 * Starts the built game in a headless emulator and lets tests reach inside it by reflection.
 * emulator builds a configured emulator and launch starts the MIDlet on it. start and play also
 * wait for the main menu and for play on level 0, and stop lets the MIDlet exit when a test is
 * done. Every class lookup goes through the MIDlet's class loader. get, set, num and call then
 * reach fields and methods by name, and treat a class-name string as a request for static members.
 * Keys go in as raw key codes through down, up, hold and press, and waitFor polls a condition
 * until a deadline.
 */
package warrior;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.log.Logger;

/**
 * Runs the game as its users do: the MIDlet in MicroEmulator, headless, with the built classes on
 * its class path, loaded by the emulator's MIDlet class loader. Keys go in through the display;
 * game state is read through the MIDlet's class loader.
 */
class Game {
    /**
     * The system property warriors.classes overrides where the built game classes are read from.
     */
    static final String CLASSES = System.getProperty("warriors.classes", "target/classes");

    final MIDlet midlet;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** A new emulator, as on a new phone: its record store is empty. */
    static Common emulator() throws Exception {
        Logger.setLocationEnabled(false);
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field, so the field is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        // The memory record store gives each emulator an empty store. The app class path points at
        // the built classes, and warrior.Warriors is the MIDlet to run.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", CLASSES,
                "warrior.Warriors")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return emulator;
    }

    /** Launches the MIDlet once more on the given emulator. */
    static Game launch(Common emulator) {
        // The MIDlet is read from MIDletBridge right after initMIDlet, as the current one.
        emulator.initMIDlet(true);
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    /** Launches the game on a new emulator and waits for the main menu. */
    static Game start() throws Exception {
        Game game = launch(emulator());
        game.waitState(2, 15000);
        return game;
    }

    /** Launches the game and starts a new one from the main menu. */
    static Game play() throws Exception {
        Game game = start();
        game.newGame();
        return game;
    }

    /** From the main menu: past the tutorial, the stage intro and the story into play on level 0. */
    void newGame() throws InterruptedException {
        // Every key press is followed by a wait for the state it leads to (12, then 6, then 4), so
        // the next key reaches the new screen.
        press(-5);
        waitState(12, 5000);
        press(-6);
        waitState(6, 8000);
        press(-7);
        waitState(4, 5000);
    }

    /** Ends the game through its own exit path and waits until the MIDlet is gone. */
    void stop() throws Exception {
        // A null canvas means the MIDlet has already been destroyed, as after the exit tests, so
        // there is nothing to stop. Otherwise state -1 is written and the method waits up to 5 s
        // for the current MIDlet to change.
        if (canvas() != null) {
            set("GameCanvas", "state", (byte) -1);
            waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        }
    }

    Class<?> type(String name) {
        try {
            // A name without a dot gets the warrior package. Loading through the MIDlet's loader
            // matters because the same class loaded by the test's own loader would be a separate
            // class with separate statics.
            return midlet.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "warrior." + name : name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // The search walks from the class up through its superclasses. When none of them declares
        // the field, the error from the topmost class is rethrown, so the loop ends only by return
        // or by throw.
        for (Class<?> c = type; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** A field of an object, or a static field when target is a class name. */
    Object get(Object target, String name) {
        try {
            // A String target is always taken as a class name, so the fields of a String object
            // cannot be read this way.
            if (target instanceof String) return field(type((String) target), name).get(null);
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int num(Object target, String name) {
        Object value = get(target, name);
        // A Boolean counts as 1 or 0. Any other value must be a Number: an object field throws
        // ClassCastException and a null throws NullPointerException.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    void set(Object target, String name, Object value) {
        // Field.set only widens primitives. A byte or short field must therefore get a Byte or
        // Short, which is why callers cast. An Integer passed for a byte field throws
        // IllegalArgumentException, and that exception is not caught here.
        try {
            if (target instanceof String) field(type((String) target), name).set(null, value);
            else field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of an object, or a static method when target is a class name. */
    Object call(Object target, String name, Object... args) {
        // The first declared method with a matching name and parameter count wins, searched from
        // the class upward. Overloads with the same count are not told apart by argument type.
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        // The InvocationTargetException is unwrapped so that the game's own
                        // exception becomes the cause.
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        // No class in the chain declares a method with this name and number of parameters.
        throw new IllegalArgumentException(name);
    }

    Object canvas() {
        // This is a static field of Warriors. It is null before the canvas exists and again after
        // destroyApp, which MenuTest waits for.
        return get("Warriors", "gameCanvas");
    }

    Object hero() {
        return get(canvas(), "hero");
    }

    Object actor(int i) {
        return ((Object[]) get("GameCanvas", "actors"))[i];
    }

    int state() {
        return num("GameCanvas", "state");
    }

    /** The colour of a pixel on the emulator's screen. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
                .getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking off the alpha byte leaves 0xRRGGBB, so a pixel compares directly with values
        // such as 0xffffff.
        return rgb[0] & 0xffffff;
    }

    void down(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    void up(int key) {
        // A key that ends the game is let go after the MIDlet is gone.
        if (MIDletBridge.getMIDletContext(midlet) != null) MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** Holds a key for ms milliseconds, then lets it go. */
    void hold(int key, long ms) throws InterruptedException {
        down(key);
        Thread.sleep(ms);
        up(key);
        Thread.sleep(40);
    }

    /** A short press, held across one 75 ms frame. */
    void press(int key) throws InterruptedException {
        hold(key, 100);
    }

    void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is polled every 5 ms. Past the deadline an AssertionError names what was
        // awaited and the current GameCanvas state.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(5);
        }
    }

    void waitState(int state, long ms) throws InterruptedException {
        waitFor("state " + state, () -> state() == state, ms);
    }

    /** Walks one way until the hero's x passes x, or the time runs out. */
    void walkTo(int x) throws InterruptedException {
        // The key is chosen once from the hero's current x: -4 when the target lies to the right,
        // otherwise -3. The finally block releases it even when the wait times out.
        int key = x > num("Hero", "posX") ? -4 : -3;
        down(key);
        try {
            waitFor("the hero to reach x " + x, () -> key == -4 ? num("Hero", "posX") >= x : num("Hero", "posX") <= x,
                    15000);
        } finally {
            up(key);
        }
    }

    /**
     * Fights a kind 0 or kind 2 enemy as a player would: walks up to it, turns to face it and
     * strikes until it is dead.
     */
    void strike(Object enemy) throws InterruptedException {
        // The loop runs while the enemy is active, with a 30 s limit. While the hero is not in
        // state 0 it only sleeps. It strikes with -5 for 80 ms when the enemy is 0 to 30 px ahead
        // and he faces right, or 12 to 44 px to his left and he faces left. Otherwise it steps
        // toward the enemy for 60 ms. For example, dx 50 means a step right and dx 20 facing right
        // means a strike.
        long end = System.currentTimeMillis() + 30000;
        while (num(enemy, "active") == 1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the enemy lives on");
            int dx = num(enemy, "posX") - num("Hero", "posX");
            if (num("Hero", "state") != 0) Thread.sleep(20);
            else if (dx >= 0 && dx <= 30 && num("Hero", "facing") == 1 || dx <= -12 && dx >= -44
                    && num("Hero", "facing") == -1) hold(-5, 80);
            else hold(dx > 0 ? -4 : -3, 60);
        }
    }

    /**
     * Stops the game loop between frames, so that a test can call the game's rules itself, and
     * gives them a screen of their own to draw on.
     */
    void freeze() throws InterruptedException {
        set(canvas(), "paused", true);
        // The 150 ms sleep spans two of the 75 ms frames before tests start changing game state.
        Thread.sleep(150);
        // A 176 by 208 off-screen image replaces the static graphics and direct graphics, so rule
        // methods that draw while frozen draw into it. DirectUtils is reached through call, so it
        // is loaded by the MIDlet's loader.
        Object graphics = Image.createImage(176, 208).getGraphics();
        set("GameCanvas", "graphics", graphics);
        set("GameCanvas", "directGraphics", call("com.nokia.mid.ui.DirectUtils", "getDirectGraphics", graphics));
    }
}
