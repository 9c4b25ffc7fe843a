import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the player meets it: the iApp MIDlet started by MicroEmulator's Headless
 * launcher through its MIDlet class loader, keys sent through the emulator's display, and the
 * game's state read by reflection from the classes that loader made.
 */
public final class Phone {

    /**
     * The device's soft keys: the left one is the game's menu, cancel and resume key, the right
     * one its purchase and battle command key.
     */
    public static final int LEFT_SOFT_KEY = -6, RIGHT_SOFT_KEY = -7;

    private static MIDlet midlet;

    /**
     * Starts the MIDlet unless it runs, and waits for the title screen.
     */
    public static void start() {
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            Headless.main(new String[]{"--rms", "file", "iApp"});
            midlet = MIDletBridge.getCurrentMIDlet();
            waitFor(() -> state() == 101);
        }
    }

    /**
     * Starts the MIDlet unless it runs and brings it back to the title screen, where its frame
     * loop only repaints.
     */
    public static void title() {
        start();
        Display display = Display.getDisplay(midlet);
        if (display.getCurrent() != game()) {
            display.setCurrent((Displayable) game());
            waitFor(() -> display.getCurrent() == game());
        }
        if (state() == 104) {
            press(LEFT_SOFT_KEY);
        } else if (state() != 101) {
            call(game(), "exitToTitle", 0);
        }
        waitFor(() -> state() == 101);
    }

    /**
     * From the title, 新的历程 starts a new game; waits for the map.
     */
    public static void newGame() {
        title();
        press('1');
        choose(get(game(), "mainMenu"), 0, -1);
        waitForTheMap();
    }

    /**
     * Waits until the map shows and no script runs.
     */
    public static void waitForTheMap() {
        waitFor(() -> state() == 11 && getInt(type("Game"), "flowState") == 5);
    }

    /**
     * From the map, opens 系统 in the status menu and selects the entry.
     */
    public static void system(int entry) {
        press(LEFT_SOFT_KEY);
        choose(get(game(), "statusMenu"), 5, -2);
        assertEquals(18, state());
        choose(get(game(), "settingsMenu"), entry, -2);
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /**
     * A new object of one of the game's classes, made by its constructor that takes as many
     * arguments.
     */
    public static Object make(String name, Object... args) {
        for (Constructor<?> constructor : type(name).getDeclaredConstructors()) {
            if (constructor.getParameterCount() == args.length) {
                try {
                    return constructor.newInstance(args);
                } catch (ReflectiveOperationException ex) {
                    throw new AssertionError(ex);
                }
            }
        }
        throw new AssertionError("no constructor of " + name);
    }

    public static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    public static Object game() {
        return get(type("iApp"), "gameScreen");
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                if (type.getSuperclass() == null) {
                    throw ex;
                }
            }
        }
    }

    /**
     * A field of an object, or a static field when the owner is a Class.
     */
    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    public static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) {
        try {
            Field field = field(owner, name);
            field.set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Calls a method, also a private one, by name and argument count; a static one when the owner
     * is a Class.
     */
    public static Object call(Object owner, String name, Object... args) {
        for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(owner instanceof Class ? null : owner, args);
                    } catch (InvocationTargetException ex) {
                        throw new AssertionError(ex.getCause());
                    } catch (ReflectiveOperationException ex) {
                        throw new AssertionError(ex);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static int state() {
        return getInt(type("Game"), "screenState");
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Presses and releases each key in turn, giving the game a few frames after each.
     */
    public static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            pause(250);
        }
    }

    /**
     * Moves a menu's frame with the key until it stands on the entry, then selects it.
     */
    public static void choose(Object menu, int entry, int key) {
        while (getInt(menu, "selectedIndex") != entry) {
            press(key);
        }
        press(-5);
    }

    /**
     * Holds a key down for a while, as a player walking does.
     */
    public static void hold(int key, int millis) {
        display().keyPressed(key);
        pause(millis);
        display().keyReleased(key);
        pause(200);
    }

    /**
     * Holds a key down until the condition holds, then lets it go.
     */
    public static void walk(int key, BooleanSupplier until) {
        display().keyPressed(key);
        try {
            waitFor(until);
        } finally {
            display().keyReleased(key);
        }
        pause(200);
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, screen state " + state());
            }
            pause(50);
        }
    }
}
