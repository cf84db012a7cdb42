import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real SeedMIDlet in MicroEmulator's Headless host and drives its SeedCanvas with the
 * emulator's key codes. What the Nokia stand-ins print is kept in PRINTED.
 */
class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static final StringBuffer PRINTED = new StringBuffer();

    static SeedMIDlet midlet;
    static SeedCanvas canvas;

    static SeedCanvas start() {
        if (canvas == null) {
            System.setOut(new PrintStream(new FilterOutputStream(System.out) {
                public void write(int b) throws IOException {
                    PRINTED.append((char) b);
                    super.write(b);
                }
            }, true));
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SeedMIDlet"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof SeedMIDlet);
            midlet = (SeedMIDlet) MIDletBridge.getCurrentMIDlet();
            waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof SeedCanvas);
            canvas = (SeedCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /**
     * Starts the MIDlet if needed, skips the splashes and comes back to the title. The splashes are
     * skipped at once, so that a test doesn't wait their 3 s each; StartTest lets one end by itself.
     */
    static SeedCanvas title() {
        start();
        waitFor("the splashes", () -> canvas.nState != SeedCanvas.STATE_INIT);
        onEventThread(() -> {
            while (canvas.nState == SeedCanvas.STATE_CARRIER || canvas.nState == SeedCanvas.STATE_COM2US) {
                canvas.keyPressed(SELECT);
            }
        });
        waitFor("the title", () -> canvas.nState > SeedCanvas.STATE_COM2US && canvas.nState < SeedCanvas.STATE_LOAD);
        if (canvas.nState != SeedCanvas.STATE_TITLE) {
            onEventThread(canvas::initializeTitle);
        }
        return canvas;
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Runs action on the emulator's event thread, where it delivers keys, and waits for it. */
    static void onEventThread(Runnable action) {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> {
            action.run();
            done.set(true);
        });
        waitFor("the event thread", done::get);
    }

    static void press(int code) {
        onEventThread(() -> canvas.keyPressed(code));
    }

    static void release(int code) {
        onEventThread(() -> canvas.keyReleased(code));
    }

    /** Taps a key; in play it waits until a game frame has taken the tap. */
    static void key(int code) {
        press(code);
        release(code);
        if (canvas.nState == SeedCanvas.STATE_RUN) {
            waitFor("a frame", () -> canvas.nKeyState == SeedCanvas.KEY_OFF);
        }
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Moves the cursor of a list down to item, then selects it. */
    static void choose(String[] items, String cursor, String item) {
        for (int i = 0; !items[(Integer) get(cursor)].equals(item); i++) {
            if (i > items.length) {
                throw new AssertionError(item + " can't be reached");
            }
            key(DOWN);
        }
        key(SELECT);
    }

    /** From the title: the menu's Play, then Easy Mode opens "STAGE 1". */
    static void ready() {
        key(SOFT_LEFT);
        choose(SeedCanvas.MENU_ITEMS, "nMenuIndex", "Play");
        key(SELECT);
    }

    /** From the title: "STAGE 1", then FIRE leaves it. */
    static void play() {
        ready();
        key(SELECT);
        waitFor("play", () -> (Integer) get("nRunState") == SeedCanvas.RUN_STATE_ALIVE);
    }

    static int[] player() {
        return (int[]) get("nDandelionPosition");
    }

    static boolean printedSince(int mark, String line) {
        return PRINTED.indexOf(line, mark) >= 0;
    }

    /** In play: Options, Save, then Back to the game. */
    static void save() {
        key(SOFT_RIGHT);
        choose(SeedCanvas.PAUSE_ITEMS, "nPauseIndex", "Save");
        if (canvas.nState != SeedCanvas.STATE_SAVE_COMPLETE) {
            throw new AssertionError("no \"Save complete\"");
        }
        key(SOFT_RIGHT);
    }

    /** Dies by walking off the ledge of the first stage into the monkeys' row: left at x 1, right at x 10. */
    static void fallFrom(int direction, int times) {
        keys(direction, times);
        waitFor("death", () -> (Integer) get("nRunState") >= SeedCanvas.RUN_STATE_DEAD);
        waitFor("the end of the frame", () -> (Integer) get("nAnimationIndex") < 3);
    }

    /** The store as a restarted program reads it. */
    static SeedCanvas stored() {
        SeedCanvas fresh = new SeedCanvas(midlet);
        fresh.loadData();
        return fresh;
    }

    static Object get(String name) {
        try {
            Field field = SeedCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name) {
        try {
            java.lang.reflect.Method method = SeedCanvas.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = SeedCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
