import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the game's Midlet in MicroEmulator's headless runtime, with its own
 * instrumenting class loader and memory record stores, and drives it through the host's key
 * events. The game's classes belong to that class loader, so their members are reached by name.
 */
final class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_2 = '2', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_8 = '8', POUND = '#';

    /** What the host was told by the MIDlet (platform requests) through MicroEmulator's messages. */
    final List<String> hostMessages = new Vector<>();

    private final Common emulator;

    Game() throws Exception {
        Message.addListener((level, title, text, throwable) -> hostMessages.add(text));
        Headless headless = new Headless();
        emulator = (Common) get(headless, "emulator");
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "Midlet"));
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor("the canvas", 5000, () -> canvas() != null);
    }

    /** Starts the MIDlet again in the same host, with the same record stores. */
    void restart() throws Exception {
        Object old = canvas();
        emulator.initMIDlet(true);
        waitFor("a new canvas", 5000, () -> canvas() != null && canvas() != old);
    }

    MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    Object canvas() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    Object field(String name) throws Exception {
        return get(canvas(), name);
    }

    int state() throws Exception {
        return (Integer) field("screenState");
    }

    /** A key pressed and released, as a player does; it returns once the canvas has had it. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            Thread.sleep(120);
        }
    }

    void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    void waitState(int state, long millis) throws Exception {
        waitFor("state " + state, millis, () -> state() == state);
    }

    /** From the start: the logo, the sound question answered with the left soft key, the intro. */
    void toMainMenu() throws Exception {
        Class<?> canvasClass = canvas().getClass();
        waitFor("the sound question", 8000, () -> !(Boolean) getStatic(canvasClass, "showLogo"));
        press(LEFT_SOFT);
        waitState(3, 10000);
    }

    /** Main menu entry 0, the game sub-menu, then its entry 0, the song select. */
    void toSongSelect() throws Exception {
        press(FIRE);
        waitState(4, 2000);
        press(FIRE);
        waitState(10, 2000);
    }

    /** In the song select, sets a row (0 role, 1 song, 2 level, 3 mode, 4 pet) by pressing right. */
    void choose(int row, int value) throws Exception {
        while ((Integer) field("menuIndex") != row) {
            press(KEY_8);
        }
        while (((byte[]) field("gameSettings"))[row] != value) {
            press(KEY_6);
        }
    }

    /** Starts the round from the song select and waits until play begins. */
    void startRound() throws Exception {
        press(LEFT_SOFT);
        waitState(5, 5000);
    }

    Object player() throws Exception {
        return field("playerTrack");
    }

    /** Presses the arrows shown in lane order, then 5 when the marker is at the beat point. */
    void danceBeat() throws Exception {
        Object track = player();
        // as a player would, only after the pass that spawned them (and recorded the spawn) is over
        waitFor("arrows", 6000, () -> get(track, "arrows") != null && (Long) call(track, "getElapsedTime") > 0
                && (Long) call(track, "getElapsedTime") < 1500);
        Object[] arrows = (Object[]) get(track, "arrows");
        for (Object arrow : arrows) {
            press(new int[]{KEY_2, KEY_8, KEY_4, KEY_6}[(Byte) get(arrow, "direction")]);
        }
        waitFor("the beat point", 3000, () -> (Long) call(track, "getElapsedTime") >= 1920);
        press(KEY_5);
    }

    /** The text of the next message box, once it has gone. */
    String message() throws Exception {
        Object box = field("messageBox");
        waitFor("a message", 2000, () -> (Integer) get(box, "remainingFrames") > 0);
        String text = String.join("", (String[]) get(box, "lines"));
        waitFor("the message to go", 5000, () -> (Integer) get(box, "remainingFrames") == 0);
        return text;
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of the game by name and argument count. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new object of one of the game's classes, built as the game builds it. */
    Object create(String className, Object... args) throws Exception {
        Class<?> type = Class.forName(className, true, canvas().getClass().getClassLoader());
        for (java.lang.reflect.Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }
}
