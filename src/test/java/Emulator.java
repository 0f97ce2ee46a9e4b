import java.awt.image.BufferedImage;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts mmpinballMIDlet in MicroEmulator's headless host, in this JVM, and drives it as a player
 * would: key presses and releases, waits on the canvas's state, and reads of the screen.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    private Emulator() {
    }

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "mmpinballMIDlet"});
        }
    }

    /** Presses and releases a key, giving the game a few frames to see each change. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void hold(int keyCode, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(120);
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

    /** From a fresh start to the main menu (state 15), answering the sound prompt with fire. */
    static void toMainMenu() throws Exception {
        start();
        waitState(15000, 11);
        press(FIRE);
        waitState(5000, 125);
        press(FIRE);
        waitState(5000, 15);
    }

    static BufferedImage screen() throws Exception {
        Thread.sleep(150);
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage())
                .getImage();
    }
}
