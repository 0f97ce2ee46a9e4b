/*
 * Calls the canvas's static loaders by reflection through Emulator.call and checks counts, sizes
 * and sample values in the static fields of PinballCanvas they fill. The MIDlet boots once for the
 * whole class, so the tests share that static state. Where a test needs a stage, it first loads
 * sprite slots 13 and 14, because loadStage draws them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each data file read through the program's own loader, to its end, while the MIDlet waits at the
 * sound prompt (nothing else reads the paks then).
 */
public class DataFilesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        // State 11 is the sound prompt. Waiting for it before any test means the loaders here run
        // while the MIDlet is idle.
        Emulator.waitState(15000, 11);
    }

    @Test
    public void mathTablesGiveCosineSineSquareRootAndAngle() throws Exception {
        // The values imply a circle of 256 angle steps with 64 as the unit length. cosOf(0) is 64,
        // sinOf(64) is a quarter turn at 64, and sinOf(192), three quarters of a turn, is -64.
        assertEquals(64, Emulator.call("cosOf", 0));
        assertEquals(0, Emulator.call("cosOf", 64));
        assertEquals(64, Emulator.call("sinOf", 64));
        assertEquals(-64, Emulator.call("sinOf", 192));
        // sqrtOf is only required to be close: 400 plus or minus 8 for 160000.
        int root = (Integer) Emulator.call("sqrtOf", 160000);
        assertTrue("sqrt(160000) = " + root, Math.abs(root - 400) <= 8);
        // A vector of (0, 1000) lies along the second axis, so angleOf gives a quarter turn, 64.
        assertEquals(64, Emulator.call("angleOf", 0, 1000));
    }

    @Test
    public void fontsMapEveryCharacterOfTheTexts() throws Exception {
        assertEquals(3, PinballCanvas.glyphMaps.length);
        // Every printable ASCII character from '!' to '~' must map to a glyph index of 0 or more
        // in font map 0.
        for (char c = '!'; c <= '~'; c++) {
            assertTrue("glyph for " + c, PinballCanvas.glyphMaps[0][c] >= 0);
        }
        assertTrue((Integer) Emulator.call("measureString", "T21", 0, 5) > 0);
    }

    @Test
    public void textTablesLoadEveryString() throws Exception {
        int[] counts = {240, 240, 90};
        // Entries run from 2 down to 0, so entry 0's 240 strings are the ones left in texts after
        // the test.
        for (int entry = 2; entry >= 0; entry--) {
            Emulator.call("loadTexts", entry);
            assertEquals(counts[entry], PinballCanvas.texts.length);
            for (byte[] text : PinballCanvas.texts) {
                assertTrue(text.length > 0);
            }
        }
    }

    @Test
    public void spriteImagesAndLampGroupsLoad() throws Exception {
        // Each row is {slot, entry, frame} as passed to loadImageFromPak. Nulling the slot first
        // means the 1 it returns must come from this load.
        int[][] slotEntryFrame = {{0, 0, 0}, {1, 1, 0}, {2, 2, 0}, {13, 13, 0}, {14, 14, 0}, {17, 11, 5}, {18, 12, 0}};
        for (int[] s : slotEntryFrame) {
            PinballCanvas.images[s[0]] = null;
            assertEquals("image " + s[0], 1, Emulator.call("loadImageFromPak", "/SPRITE.pak", s[0], s[1], s[2]));
        }
        assertEquals(176, PinballCanvas.images[0].getWidth());
        assertNotNull(PinballCanvas.images[5]);
        // loadStage(3) returns 0 and leaves groupFrames with one entry per object, and more than
        // 34 objects in all.
        assertEquals(0, Emulator.call("loadStage", 3));
        assertTrue(PinballCanvas.objectCount > 34);
        assertEquals(PinballCanvas.objectCount, PinballCanvas.groupFrames.length);
    }

    @Test
    public void animationsAndTheTableMapLoad() throws Exception {
        int[] ids = {0, 2, 3, 4, 5, 6, 10, 11};
        for (int id : ids) {
            FrameDataLoader loader = new FrameDataLoader();
            assertTrue("ANIM " + id, loader.load("/ANIM.pak", id));
            assertTrue(loader.aFRSI.length > 1);
        }
        // the level loader draws the loading-screen images 13 and 14 after each stage
        Emulator.call("loadImageFromPak", "/SPRITE.pak", 13, 13, 0);
        Emulator.call("loadImageFromPak", "/SPRITE.pak", 14, 14, 0);
        assertEquals(0, Emulator.call("loadStage", 4));
        assertEquals(4, PinballCanvas.mapTileOffsets.length);
        for (int layer = 0; layer < 4; layer++) {
            assertTrue(PinballCanvas.mapTileOffsets[layer].length > 0);
            assertTrue(PinballCanvas.mapRuns[layer].length > 0);
        }
    }

    @Test
    public void theTableMapHoldsEveryTileTheTableCodeHandlesInItsLayer() throws Exception {
        Emulator.call("loadImageFromPak", "/SPRITE.pak", 13, 13, 0);
        Emulator.call("loadImageFromPak", "/SPRITE.pak", 14, 14, 0);
        assertEquals(0, Emulator.call("loadStage", 4));
        // layer 0: ramp mouths, orbit turn, kickout, lanes, lap counter, scoop, holes, centre,
        // inlanes; layers 1 and 2: the ramps' floor and events; layer 3: the floor by the gate
        int[][] idsByLayer = {{9, 10, 14, 27, 28, 32, 33, 34, 35, 41, 42, 43, 47, 51, 52, 60, 61, 62},
                {8, 21, 55, 56}, {8, 21, 53, 54}, {11}};
        // readTileRow fills row with the tile ids of columns 0 to 175 of one map row. The scan
        // covers rows 0 to 295 of each layer.
        byte[] row = new byte[176];
        for (int layer = 0; layer < 4; layer++) {
            java.util.Set<Integer> found = new java.util.HashSet<>();
            for (int y = 0; y < 296; y++) {
                Emulator.call("readTileRow", layer, y, 0, 176, row, 0);
                for (byte tile : row) {
                    found.add((int) tile);
                }
            }
            for (int id : idsByLayer[layer]) {
                assertTrue("tile " + id + " in layer " + layer, found.contains(id));
            }
        }
        // where the code catches the ball: kickout (90,60), scoop (71,98), lap counter (115,124),
        // hole (8,283)
        int[][] places = {{27, 90, 60}, {47, 71, 98}, {43, 115, 124}, {52, 8, 283}};
        // Each place is {tile id, x, y}. Reading from x to x + 1 fetches the single tile under
        // that pixel into row[0].
        for (int[] p : places) {
            Emulator.call("readTileRow", 0, p[2], p[1], p[1] + 1, row, 0);
            assertEquals(p[0], row[0]);
        }
    }

    @Test
    public void videoScriptsLoad() throws Exception {
        String[] paks = {"LOGO", "MENU", "BASIC", "BASIC2", "OPTIONAL", "LCHANCE"};
        for (String pak : paks) {
            // loadScript is an instance method, so it is invoked on the game canvas; a negative
            // result fails the pak.
            assertTrue(pak, (Integer) Emulator.invoke(mmpinballMIDlet.game, "loadScript", "/VIDEO_" + pak + ".pak", 0) >= 0);
        }
    }

    @Test
    public void songsAreMidiFiles() throws Exception {
        // BGM.pak is opened once, then songs 0 to 22 are read from it. Each must start with
        // "MThd", the header of a Standard MIDI File.
        Emulator.call("openResource", "/BGM.pak");
        for (int i = 0; i < 23; i++) {
            byte[] song = (byte[]) Emulator.call("readSongBytes", i, null);
            assertArrayEquals("song " + i, "MThd".getBytes(), java.util.Arrays.copyOf(song, 4));
        }
    }

    @Test
    public void splashAndLogoImagesDecode() throws Exception {
        // The splash is 176 by 220 pixels when decoded through the MIDP Image API.
        Image splash = Image.createImage("/splash.png");
        assertEquals(176, splash.getWidth());
        assertEquals(220, splash.getHeight());
        assertNotNull(Image.createImage("/igaparts.png"));
    }
}
