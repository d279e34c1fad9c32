import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs GM in the headless emulator (one per test JVM) and drives its PetCanvas by keys.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8;
    public static PetCanvas c;

    /** The MIDlet as the emulator starts it; the first call boots the emulator. */
    public static PetCanvas boot() throws Exception {
        if (GM.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                    new File("src/main/jad/pet.jad").getAbsolutePath(), "GM"});
            long end = System.currentTimeMillis() + 20000;
            while ((GM.instance == null || GM.instance.canvas == null) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            c = GM.instance.canvas;
        }
        return c;
    }

    /** A newly started game; with keepStores false the record stores are wiped first (a first run). */
    public static PetCanvas fresh(boolean keepStores) throws Exception {
        boot();
        c.stopped = true;
        Thread.sleep(150);
        if (!keepStores) {
            for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
                RecordStore.deleteRecordStore(name);
            }
        }
        c = new PetCanvas();
        GM.instance.canvas = c;
        c.start();
        waitFor(keepStores ? 15 : 95, 95);
        return c;
    }

    /** Waits until the game is in the state, or either state; fails after 10 s. */
    public static void waitFor(int state, int orState) throws Exception {
        waitFor(state, orState, 10000);
    }

    public static void waitFor(int state, int orState, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (c.state != state && c.state != orState) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + c.state + ", waited for " + state);
            }
            Thread.sleep(10);
        }
        frames(1);
    }

    /** Waits until n more frames have run. */
    public static void frames(int n) throws Exception {
        for (int i = 0; i <= n; i++) {
            long t = c.nextFrameTime;
            long end = System.currentTimeMillis() + 5000;
            while (c.nextFrameTime == t && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    public static void down(int key) throws Exception {
        c.keyPressed(key);
        frames(1);
    }

    public static void up(int key) throws Exception {
        c.keyReleased(key);
        frames(1);
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            down(key);
            up(key);
        }
    }

    /** A first run through language and splash to the home menu. */
    public static PetCanvas home() throws Exception {
        fresh(false);
        press(FIRE);
        waitFor(15, -1);
        press(FIRE);
        waitFor(4, -1);
        return c;
    }

    /** A first run to the registration screen. */
    public static void toRegistration() throws Exception {
        home();
        press(FIRE);
        waitFor(47, -1);
    }

    /** Registers a pet by keys and waits for play (7). */
    public static void newPet() throws Exception {
        toRegistration();
        press(FIRE, '2', FIRE);
        press(DOWN, FIRE, FIRE);
        press(DOWN, FIRE, FIRE);
        press(DOWN, FIRE, '3', FIRE);
        press(DOWN, FIRE);
        waitFor(7, -1);
        quiet();
    }

    /** Holds back the clock rules (prompts, hints, hours) so that only keys move the pet. */
    public static void quiet() throws Exception {
        c.nextTick = Long.MAX_VALUE;
        long end = System.currentTimeMillis() + 5000;
        while (c.location != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** From play through the in-game menu's save and exit to the home menu. */
    public static void saveAndExit() throws Exception {
        press(SOFT_RIGHT);
        waitFor(10, -1);
        press(DOWN, DOWN, FIRE);
        waitFor(23, -1);
        press(SOFT_LEFT);
        waitFor(4, -1);
    }

    /** Turns the ring on screen (play, games or rooms) to position p and presses fire. */
    public static void ring(int p) throws Exception {
        while (c.cursor != p) {
            press(RIGHT);
            while (c.sliding) {
                frames(1);
            }
        }
        press(FIRE);
    }

    /** Calls a private rule of PetCanvas that no key reaches. */
    public static Object call(String name, Object... args) throws Exception {
        for (Method m : PetCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(c, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
