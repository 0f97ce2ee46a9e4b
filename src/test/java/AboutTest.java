import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class AboutTest {

    @Test
    public void creditsScrollWithTheMidletVersionAndLeftSoftGoesBack() throws Exception {
        Emulator.toMainMenu(false);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5000, 26);
        assertEquals("1.0.0", PinballCanvas.version);
        int top = PinballCanvas.scratchB;
        Thread.sleep(500);
        assertTrue("the credits move up", PinballCanvas.scratchB < top);
        // Credits row 3 is the version. When it scrolls into view, a text run as wide as the
        // version string shows on its line.
        // (measureString counts the letter spacing after the last glyph too)
        int width = (Integer) Emulator.call("measureString", "1.0.0", 0, 7) - PinballCanvas.glyphMetrics[0][0];
        long end = System.currentTimeMillis() + 20000;
        boolean shown = false;
        while (!shown && System.currentTimeMillis() < end) {
            int y = 22 + 3 * 15 + PinballCanvas.scratchB;
            if (y > 40 && y < 90) {
                BufferedImage screen = Emulator.screen();
                for (int line = 24; line < 120 && !shown; line++) {
                    shown = runWidth(screen, line) == width;
                }
            }
            Thread.sleep(20);
        }
        assertTrue("the version is shown", shown);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(8000, 15);
    }

    // width of the span of pixels on a line that differ from the line's background at x 8
    private static int runWidth(BufferedImage screen, int y) {
        int background = screen.getRGB(8, y);
        int left = -1;
        int right = -1;
        for (int x = 8; x < 168; x++) {
            if (screen.getRGB(x, y) != background) {
                if (left < 0) {
                    left = x;
                }
                right = x;
            }
        }
        return left < 0 ? 0 : right - left + 1;
    }
}
