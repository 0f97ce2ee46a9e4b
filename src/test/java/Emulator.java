import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts mmpinballMIDlet in MicroEmulator's headless host, in this JVM, with the application
 * properties of the jar (test resource mmpinball.jad), and drives it as a player would: key
 * presses, pauseApp/startApp, waits on the canvas's state, and reads of the screen.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    private Emulator() {
    }

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            String jad = new File(Emulator.class.getResource("/mmpinball.jad").toURI()).getPath();
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "mmpinballMIDlet",
                    "--propertiesjad", jad});
        }
    }

    static void press(int keyCode) throws Exception {
        hold(keyCode, 120);
    }

    /**
     * Holds a key down for ms milliseconds, then gives the game a few frames to see the release
     * (on a slow machine it waits for the frames themselves).
     */
    static void hold(int keyCode, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(ms);
        frames();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
        frames();
    }

    private static void frames() throws Exception {
        int frame = PinballCanvas.blinkCounter, seen = 0;
        long end = System.currentTimeMillis() + 2000;
        while (seen < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            if (PinballCanvas.blinkCounter != frame) {
                frame = PinballCanvas.blinkCounter;
                seen++;
            }
        }
    }

    static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    static void startApp() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** Waits until the canvas is in one of the given states; fails after the timeout. */
    static void waitState(long timeoutMs, int... states) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (int s : states) {
                if (PinballCanvas.state == s) {
                    Thread.sleep(150);
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("state " + PinballCanvas.state + " after " + timeoutMs + " ms, expected one of "
                + java.util.Arrays.toString(states));
    }

    /** From a fresh start to the main menu (state 15), with the music on or off at the prompt. */
    static void toMainMenu(boolean music) throws Exception {
        start();
        waitState(15000, 11);
        press(music ? FIRE : LEFT_SOFT);
        waitState(8000, 125);
        press(FIRE);
        waitState(8000, 15);
    }

    /** From the main menu's row 0 or 1 (1 or 2 players) into play, with a ball in the plunger lane. */
    static void startGame(int players) throws Exception {
        toMainMenu(false);
        if (players == 2) {
            press(DOWN);
        }
        press(FIRE);
        waitState(15000, 45);
        press(FIRE);
        waitState(15000, 49);
    }

    /** Holds fire to charge the plunger, releases it, and waits until the ball has left the lane. */
    static void launch() throws Exception {
        hold(FIRE, 900);
        Thread.sleep(600);
    }

    /** Drops each ball in play into the drain, launching the next, until done holds; fails after ms. */
    static void drainUntil(long ms, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (PinballCanvas.state == 49) {
                if (PinballCanvas.screen == 8) {
                    launch();
                }
                placeBall(80, 278, 0, 4000);
            }
            Thread.sleep(1500);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("still in state " + PinballCanvas.state + " after " + ms + " ms");
        }
    }

    /**
     * Puts ball 0 at (x, y) pixels of the table with velocity (vx, vy), in the game's units. The host
     * runs paint, and so each frame, on its event thread; callSerially runs the placement on that
     * thread between two frames, so no frame writes the old position back over it.
     */
    static void placeBall(int x, int y, int vx, int vy) throws Exception {
        FutureTask<Object> place = new FutureTask<>(() -> {
            PinballCanvas.ballX[0] = x << 6;
            PinballCanvas.ballY[0] = y << 6;
            return call("setBallVelocity", 0, vx, vy, true);
        });
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(place);
        place.get(10, TimeUnit.SECONDS);
    }

    /** The game's one record in the store "MMPinball". */
    static byte[] storeRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MMPinball", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return record;
    }

    /** The big-endian long at offset in a record. */
    static long longAt(byte[] record, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | record[offset + i] & 255;
        }
        return value;
    }

    /** Calls one of the canvas's own static methods by name. */
    static Object call(String name, Object... args) throws Exception {
        return invoke(null, name, args);
    }

    /** Calls one of the canvas's own methods by name, on the MIDlet's canvas when it is not static. */
    static Object invoke(Object canvas, String name, Object... args) throws Exception {
        for (Method m : PinballCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static BufferedImage screen() throws Exception {
        Thread.sleep(150);
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage())
                .getImage();
    }
}
