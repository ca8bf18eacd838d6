package core;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: boots the game's MIDlet in MicroEmulator's headless phone, inside its MIDlet
 * class loader (with the tests' own resources), presses keys on the game's canvas and reads the game's static state.
 */
final class Phone {
    /**
     * Negative codes for the game's navigation keys. Digit keys are pressed as their character
     * codes, so press('2') sends 50.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    /**
     * Static so that restart can hand the previous phone's in-memory record stores to the next
     * emulator. boot sets it to null, so the new emulator's empty store is kept and remembered.
     */
    private static RecordStoreManager records;
    private final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** A new phone with empty record stores; properties are extra JAD lines such as "Debug: true". */
    static Phone boot(String... properties) throws Exception {
        records = null;
        return restart(properties);
    }

    /** Starts the MIDlet again on the record stores of the last phone. */
    static Phone restart(String... properties) throws Exception {
        File jad = File.createTempFile("superboomboom", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Super Boom Boom,,core.GameMidlet\nMIDlet-Name: Super Boom Boom\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Vendor: Super Boom Boom\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        for (String line : properties) {
            out.write(line + "\n");
        }
        out.close();
        // Clearing the current MIDlet lets started() wait for the new GameMidlet instead of seeing
        // the one left by the previous phone.
        MIDletBridge.setCurrentMIDlet(null);
        Headless headless = new Headless();
        // Headless holds its Common in the private field "emulator". Reflection reaches it so the
        // parameters and record store can be set before the MIDlet starts.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        // "--rms memory" keeps record stores in memory only. Adding target/test-classes lets the
        // MIDlet's loader see the tests' resources.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath",
                new File("target/classes").getAbsolutePath(), "--appclasspath", new File("target/test-classes").getAbsolutePath(), "core.GameMidlet", "--propertiesjad", jad.getAbsolutePath()));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // This has to happen before initMIDlet, so the game reads the kept stores when it starts.
        if (records == null) {
            records = common.getRecordStoreManager();
        } else {
            common.setRecordStoreManager(records);
        }
        common.initMIDlet(true);
        // Polls every 20 ms for up to 10 s, so a MIDlet that never shows a screen fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!started()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    private static boolean started() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Started means GameMidlet is current and has set a screen. Until then there is no canvas
        // to press keys on.
        return midlet != null && midlet.getClass().getName().equals("core.GameMidlet")
                && Display.getDisplay(midlet).getCurrent() != null;
    }

    /** Ends the MIDlet as the phone does. */
    void stop() throws Exception {
        // destroyApp is protected, hence the reflection. The 200 ms pause gives the game time to
        // act on it.
        Method destroy = MIDlet.class.getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(midlet, Boolean.TRUE);
        Thread.sleep(200);
    }

    /** Presses a key and waits until the game's loop has acted on it. */
    void press(int key) throws Exception {
        // keyPressed is protected on Canvas and is called directly on the current screen.
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(Display.getDisplay(midlet).getCurrent(), key);
        // The wait ends once GameMidlet.heldKey reads -99. The two frames after it give the screen
        // time to act on the key before the next press.
        await("key " + key + " taken", () -> ((Integer) get("core.GameMidlet", "heldKey")) == -99);
        frames(2);
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Purely time-based, at 80 ms a frame; a slower loop may not have run count frames.
     */
    void frames(int count) throws InterruptedException {
        Thread.sleep(80L * count);
    }

    /** The screen that the loop runs now. */
    Object currentScreen() throws Exception {
        return field(midlet, "screen");
    }

    /** The class name of the screen that the loop runs now. */
    String screen() throws Exception {
        return currentScreen().getClass().getSimpleName();
    }

    boolean running() throws Exception {
        return (Boolean) field(midlet, "running");
    }

    /** A static field of the game's own classes, as the MIDlet's class loader holds them. */
    Object get(String className, String name) throws Exception {
        // Loaded through the MIDlet's class loader, because a core class loaded by the test's own
        // loader is a different class with its own statics.
        Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Calls a static method of the game's own classes. */
    Object midletCall(String className, String name, Object... args) throws Exception {
        // The first declared method with that name and argument count wins. Overloads of the same
        // arity are not told apart, and inherited methods are not searched.
        for (Method method : midlet.getClass().getClassLoader().loadClass(className).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * value must be the boxed field type, e.g. an Integer for an int field.
     */
    void set(String className, String name, Object value) throws Exception {
        Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A field of the running screen, or of what it holds ("subPanel.mode"). */
    Object screenField(String path) throws Exception {
        // A null anywhere along the path gives null instead of throwing.
        Object value = currentScreen();
        for (String name : path.split("\\.")) {
            value = value == null ? null : field(value, name);
        }
        return value;
    }

    static Object field(Object target, String name) throws Exception {
        // Walks up the superclasses, so a field declared in a base screen class is found. The
        // nearest declaration wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void await(String what, Check check) throws Exception {
        await(what, check, 20000);
    }

    void await(String what, Check check, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on " + screen());
            }
            Thread.sleep(20);
        }
    }

    void awaitScreen(String name) throws Exception {
        await(name, () -> screen().equals(name));
    }

    /** From the logo title to the main menu. */
    void toMenu() throws Exception {
        // Waits until the title has blinked more than five times before pressing. State 1 is the
        // menu.
        await("the blinking press", () -> ((Integer) screenField("blinkCount")) > 5);
        press(FIRE);
        await("the menu", () -> ((Integer) screenField("state")) == 1);
    }

    /**
     * Plays the level as a player would until the check holds: launches from a holding diver (a sliding
     * one when it is back where it started), and presses at once when a hopper or a swing holds.
     */
    void climb(Check until) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!until.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the climb did not get there");
            }
            Object actor = screenField("activeObject");
            // With no active object the kind is "", which matches nothing, so the loop only waits.
            String kind = actor == null ? "" : actor.getClass().getSimpleName();
            // A holding diver fires only when aimed at the middle of its minX..maxX range; minX
            // 100 and maxX 900 aim at 500.
            if (kind.equals("Diver") && (Integer) field(actor, "state") == 2 && aimed(actor, ((Integer) field(actor, "minX") + (Integer) field(actor, "maxX")) / 2)
                    || kind.equals("Hopper") && (Integer) field(actor, "phase") == 2
                    || kind.equals("Dropper") && (Integer) field(actor, "mode") == 1) {
                press(FIRE);
            }
            Thread.sleep(10);
        }
    }

    /** Whether a diver that holds the player launches it at about the x (still divers always do). */
    static boolean aimed(Object diver, int x) throws Exception {
        int velX = (Integer) field(diver, "velX");
        // x + 4 * velX is where the diver will be four steps on. With x 400 and velX 20 that gives
        // 480, which is 20 from 500, so it counts as aimed.
        return velX == 0 || Math.abs((Integer) field(diver, "x") + 4 * velX - x) < 250;
    }

    /** Moves the main menu's cursor to an entry and selects it. */
    void choose(int entry) throws Exception {
        while ((Integer) screenField("selectedIndex") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }
}
