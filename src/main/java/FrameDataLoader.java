/**
 * Reads one entry of a packed animation resource into the five tables that FrameAnimator.useTables
 * later takes through PinballCanvas.frameLoaders: crop records, part entries, per-frame part
 * offsets, cell records and per-sequence cell offsets. Each table is preceded by a little-endian
 * 16-bit count, masked to unsigned, so a table may hold up to 65535 records. The two offset tables
 * get one extra element, so a reader can take entries i and i + 1 as a half-open range. release
 * drops the tables again.
 */
final class FrameDataLoader {

    /**
     * Sets each count to -1 and each array to null, then asks for a collection; load must run
     * again before these tables are read.
     */
    final void release() {
        nADDS = -1;
        aADDS = null;
        nBNDG = -1;
        aBNDG = null;
        nBTFR = -1;
        aBTFR = null;
        nFRAM = -1;
        aFRAM = null;
        nFRSI = -1;
        aFRSI = null;
        System.gc();
    }

    /**
     * Opens the resource, reads the given entry, and closes it; returns false on a short read or
     * any exception.
     */
    final boolean load(String path, int entry) {
        return load(path, entry, true, true);
    }

    /**
     * With doOpen false the entry is read from the resource already open in PinballCanvas, and
     * with doClose false it stays open for further reads; the public overload passes true for
     * both.
     */
    private boolean load(String name, int entry, boolean doOpen, boolean doClose) {
        if (doOpen) {
            PinballCanvas.openResource(name);
        }
        PinballCanvas.selectEntry(entry);
        try {
            nADDS = (short) (PinballCanvas.resourceStream.read() | PinballCanvas.resourceStream.read() << 8);
            // Record sizes here match the strides in FrameAnimator: crops 6 bytes, part entries
            // 4, cells 5.
            aADDS = new byte[(nADDS & '\uFFFF') * 6];
            if (PinballCanvas.resourceStream.read(aADDS, 0, (nADDS & '\uFFFF') * 6) != (nADDS & '\uFFFF') * 6) {
                return false;
            }
            nBNDG = (short) (PinballCanvas.resourceStream.read() | PinballCanvas.resourceStream.read() << 8);
            aBNDG = new byte[(nBNDG & '\uFFFF') * 4];
            if (PinballCanvas.resourceStream.read(aBNDG, 0, (nBNDG & '\uFFFF') * 4) != (nBNDG & '\uFFFF') * 4) {
                return false;
            }
            nBTFR = (short) (PinballCanvas.resourceStream.read() | PinballCanvas.resourceStream.read() << 8);
            // Stored as per-entry counts; accumulate them into start offsets
            aBTFR = new short[(nBTFR & '\uFFFF') + 1];
            aBTFR[0] = 0;
            // For example, stored counts 3, 0, 2 give the offsets 0, 3, 3, 5.
            for (int j = 1; j < (nBTFR & '\uFFFF') + 1; j++) {
                aBTFR[j] = (short) ((aBTFR[j - 1] & '\uFFFF') + (PinballCanvas.resourceStream.read() & 255));
            }
            nFRAM = (short) (PinballCanvas.resourceStream.read() | PinballCanvas.resourceStream.read() << 8);
            aFRAM = new byte[(nFRAM & '\uFFFF') * 5];
            if (PinballCanvas.resourceStream.read(aFRAM, 0, (nFRAM & '\uFFFF') * 5) != (nFRAM & '\uFFFF') * 5) {
                return false;
            }
            nFRSI = (short) ((PinballCanvas.resourceStream.read() & 255 | (PinballCanvas.resourceStream.read() & 255) << 8));
            aFRSI = new short[(nFRSI & '\uFFFF') + 1];
            aFRSI[0] = 0;
            for (int k = 1; k < (nFRSI & '\uFFFF') + 1; k++) {
                aFRSI[k] = (short) ((aFRSI[k - 1] & '\uFFFF') + (PinballCanvas.resourceStream.read() & 255));
            }
            if (doClose) {
                PinballCanvas.closeResource();
            }
            System.gc();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
    short nADDS;
    byte aADDS[];
    short nBNDG;
    byte aBNDG[];
    short nBTFR;
    short aBTFR[];
    short nFRAM;
    byte aFRAM[];
    short nFRSI;
    short aFRSI[];

    FrameDataLoader() {
        aADDS = null;
        aBNDG = null;
        aBTFR = null;
        aFRAM = null;
        aFRSI = null;
    }
}
