/*
 * Plays and draws frame animations stored in packed byte tables. Tables are attached with
 * useTables or renderFrame. setSequence then picks a sequence and loads its first entry, and each
 * renderParts call draws every part of the current entry's frame before stepping the entry once
 * its hold time has passed. A part is drawn either by clipping a region of a shared image or, for
 * the flag combinations that Game.flipFlags marks, from a static cache of mirrored pixel buffers.
 * Tables must be attached before setSequence, because it reads entryTable at once.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

/**
 * Plays entry sequences from a sprite's tables. Each entry selects a frame, and each of its
 * parts draws one image crop. Offsets are byte positions set by setOffsets.
 */
final class SpriteAnimator {

    int sequenceIndex;
    /**
     * Set when stepping runs past the sequence's last entry; only setSequence clears it.
     */
    boolean finished = false;
    /**
     * When true, the next render advances one entry whatever holdTicks is; renderParts clears it
     * at the end of every call.
     */
    boolean forceStep = false;
    /**
     * When false, every entry's horizontal flag bit is toggled, so the whole frame is mirrored.
     */
    boolean anchored = true;
    int imageIndex;
    /**
     * Index into Game.images used for every part.
     */
    int baseImage;
    /**
     * Width of the first part's crop, set only by prepareEntry.
     */
    int entryWidth;

    int offsetX;
    int offsetY;
    int srcX;
    int srcY;
    int cropWidth;
    int cropHeight;
    int imageWidth;
    int imageHeight;
    int swapTemp;

    /**
     * sequence indexes entryTable; entryIndex is an absolute entry number and entryEnd is one past
     * the sequence's last entry; partStart and partEnd bound the current frame's part records.
     */
    int sequence;
    int entriesPlayed;
    int entryIndex;
    int entryEnd;
    int partStart;
    int partEnd;
    int cropIndex;
    int frameIndex;
    int partCursor;

    /**
     * tick counts renders since loadEntry; a holdTicks of -1 means the entry never advances unless
     * forceStep is set.
     */
    int tick;
    int holdTicks;

    int entryFlags;
    int drawFlags;
    int entryByteOffset;
    int partByteOffset;
    int cropByteOffset;

    byte[] cropData;
    byte[] partData;
    short[] partRanges;
    byte[] entryData;
    short[] entryTable;

    /**
     * Shared by all animators: 200 slots of mirrored pixel buffers, with cacheCount as the next
     * slot to fill.
     */
    static int cacheCount = 0;
    static int[] cacheKeys = new int[200];
    static int[][] cacheBuffers = new int[200][];

    /**
     * After this, useTables must run again before any call that reads the tables.
     */
    final void release() {
        cropData = null;
        partData = null;
        partRanges = null;
        entryData = null;
        entryTable = null;
    }

    // Byte offsets of records of 5 (entry), 6 (crop) and 4 (part) bytes; negative arguments keep the old offset.
    private void setOffsets(int entry, int crop, int part) {
        if(entry >= 0)
            entryByteOffset = (entry << 2) + entry;
        if(part >= 0)
            partByteOffset = part << 2;
        if(crop >= 0)
            cropByteOffset = (crop << 2) + crop + crop;
    }

    final void useTables(SpriteData data) {
        cropData = data.cropData;
        partData = data.pieceData;
        partRanges = data.partOffsets;
        entryData = data.cellData;
        entryTable = data.cellOffsets;
    }

    /**
     * Always restarts at the sequence's first entry, even if seq is already current.
     */
    final void setSequence(int seq) {
        setOffsets(sequence, -1, -1);
        finished = false;
        sequence = seq;
        entryIndex = entryTable[sequence] & 0xFFFF;
        entriesPlayed = 0;
        // Sequence seq owns entries [entryTable[seq], entryTable[seq+1]), so entryTable needs
        // one more slot than there are sequences. Masking with 0xFFFF reads the shorts as unsigned.
        entryEnd = entryTable[sequence + 1] & 0xFFFF;
        loadEntry();
    }

    /**
     * Only restarts on a change, so it can be called every frame without resetting playback.
     */
    final void ensureSequence(int seq) {
        if(sequence != seq)
            setSequence(seq);
    }

    private void loadEntry() {
        setOffsets(entryIndex, -1, -1);
        // Low 13 bits of bytes 0 and 1, little-endian; e.g. bytes 0x05, 0x20 give frame 5, and
        // 0x20 >> 5 = 1 becomes the entry flags in renderParts.
        frameIndex = (entryData[entryByteOffset] & 0xFF | (entryData[entryByteOffset+1] & 0xFF) << 8) & 0x1FFF;
        // 8191 (all 13 bits set) is a jump marker. Byte 2 then gives the target entry relative to
        // the sequence's first entry, and that entry is read instead.
        if(frameIndex == 8191) {
            entryIndex = (entryTable[sequence] & 0xFFFF) + (entryData[entryByteOffset+2] & 0xFF);
            setOffsets(entryIndex, -1, -1);
            frameIndex = (entryData[entryByteOffset] & 0xFF | (entryData[entryByteOffset+1] & 0xFF) << 8) & 0x1FFF;
        }
        // Part range is [partRanges[frame], partRanges[frame+1]); after a jump, the hold time
        // comes from the target entry's byte 2.
        tick = 0;
        partStart = partRanges[frameIndex] & 0xFFFF;
        partEnd = partRanges[frameIndex + 1] & 0xFFFF;
        holdTicks = entryData[entryByteOffset+2] & 0xFF;
        if(holdTicks == 0)
            holdTicks = -1;
    }

    /**
     * entryNo counts from the sequence's first entry and is not checked against entryEnd.
     */
    final void seekEntry(int entryNo) {
        setOffsets(-1, -1, -1);
        entryIndex = (entryTable[sequence] & 0xFFFF) + entryNo;
        loadEntry();
    }

    /**
     * Also reads the first part's crop, so the frame is expected to hold at least one part.
     */
    final void prepareEntry(int entryNo) {
        setOffsets(-1, -1, -1);
        entryIndex = (entryTable[sequence] & 0xFFFF) + entryNo;
        loadEntry();
        partCursor = partStart;
        setOffsets(entryIndex, -1, partCursor);
        cropIndex = (partData[partByteOffset] & 0xFF | (partData[partByteOffset+1] & 0xFF) << 8) & 0x1FFF;
        setOffsets(-1, cropIndex, -1);
        entryWidth = cropData[cropByteOffset+3] & 0xFF;
    }

    /**
     * Passes flag through as renderParts' debug argument, unlike the other two overloads.
     */
    final void render(int x, int y, boolean flag) {
        renderParts(x, y, flag);
    }

    final void render(int x, int y) {
        render(x, y, false, false);
    }

    /**
     * Both flags are ignored; renderParts always gets false here.
     */
    final void render(int x, int y, boolean debug, boolean flag2) {
        renderParts(x, y, false);
    }

    /**
     * Only flag bits 1 (mirror columns) and 2 (mirror rows) are applied to the pixels here.
     */
    private static void drawTransformed(Image img, int x, int y,
                                         int srcX, int srcY, int width, int height,
                                         int drawFlags, int imageIndex) {
        // Key is the passed index times 4 plus the two mirror bits; the caller folds the part
        // cursor into that index, so each part and mirror combination gets its own buffer.
        int cacheKey = imageIndex << 2;

        if((drawFlags & 1) != 0)
            cacheKey++;
        if((drawFlags & 2) != 0)
            cacheKey += 2;

        int cacheIndex;
        for(cacheIndex = 0; cacheIndex < cacheCount; cacheIndex++)
            if(cacheKey == cacheKeys[cacheIndex]) {
                // The cached buffer is drawn with this call's width and height, because the key
                // does not include the crop size.
                if(x < 999)
                    Game.graphics.drawRGB(cacheBuffers[cacheIndex], 0, width, x, y, width, height, true);
                return;
            }

        int pixelCount = width * height;
        int[] buffer = new int[pixelCount];
        // When all 200 slots are used, filling restarts at slot 0 and overwrites the oldest
        // buffers.
        if (cacheCount == cacheKeys.length)
            cacheCount = 0;
        cacheKeys[cacheCount] = cacheKey;
        cacheBuffers[cacheCount] = buffer;
        cacheCount++;

        img.getRGB(buffer, 0, width, srcX, srcY, width, height);

        int swapIndex1;
        int swapIndex2;
        int rowStart;
        int pos;
        int temp;

        if((drawFlags & 1) != 0) {
            // Swaps column i with column width-1-i in every row; for width 4 that swaps 0 with 3
            // and 1 with 2, and an odd middle column stays put.
            for(swapIndex1 = 0; swapIndex1 < width / 2; swapIndex1++) {
                rowStart = 0;
                while(rowStart < pixelCount) {
                    pos = rowStart + swapIndex1;
                    temp = buffer[pos];
                    buffer[pos] = buffer[(rowStart + width) - swapIndex1 - 1];
                    buffer[(rowStart + width) - swapIndex1 - 1] = temp;
                    rowStart += width;
                }
            }
        }

        if((drawFlags & 2) != 0) {
            // swapIndex1 is the start of the last row; for height 3 and width 2 it is 4, and only
            // row 0 is swapped with row 2.
            swapIndex1 = (height - 1) * width;
            swapIndex2 = height / 2 * width;
            for(pos = 0; pos < width; pos++) {
                rowStart = 0;
                while(rowStart < swapIndex2) {
                    temp = pos + rowStart;
                    int swapTemp = buffer[temp];
                    buffer[temp] = buffer[(pos + swapIndex1) - rowStart];
                    buffer[(pos + swapIndex1) - rowStart] = swapTemp;
                    rowStart += width;
                }
            }
        }

        // An x of 999 or more only fills the cache and draws nothing.
        if(x < 999)
            Game.graphics.drawRGB(buffer, 0, width, x, y, width, height, true);
    }

    /**
     * Draws parts partStart to partEnd-1, then advances tick and possibly the entry.
     */
    private void renderParts(int baseX, int baseY, boolean debug) {
        partCursor = partStart;
        int b3Backup = 0;
        int c2Backup = 0;
        int dummy = 0;
        int dummy2 = 0;

        if(debug) {
            int cx = Game.graphics.getClipX();
            int cy = Game.graphics.getClipY();
            int cw = Game.graphics.getClipWidth();
            int ch = Game.graphics.getClipHeight();
            Game.graphics.setColor(255, 0, 255);
        }

        setOffsets(-1, -1, -1);
        // The clip is saved so that it can be restored after each part's clipRect narrows it.
        int origClipX = Game.graphics.getClipX();
        int origClipY = Game.graphics.getClipY();
        int origClipW = Game.graphics.getClipWidth();
        int origClipH = Game.graphics.getClipHeight();

        while(partCursor < partEnd) {
            setOffsets(-1, -1, partCursor);
            // A part record's bytes 0 and 1 hold a 13-bit crop id plus 3 draw-flag bits; bytes 2
            // and 3 are a signed offset.
            cropIndex = (partData[partByteOffset] & 0xFF | (partData[partByteOffset+1] & 0xFF) << 8) & 0x1FFF;
            setOffsets(entryIndex, cropIndex, partCursor);

            // Entry flags come from the top bits of the entry's id byte. Draw flags come from the
            // top bits of the part's crop id byte.
            entryFlags = (entryData[entryByteOffset+1] & 0xFF) >> 5;
            drawFlags = (partData[partByteOffset+1] & 0xFF) >> 5;

            // Unmasked bytes are sign-extended, so each offset is the entry's -128..127 plus the
            // part's -128..127.
            offsetX = entryData[entryByteOffset+3] + partData[partByteOffset+2];
            offsetY = entryData[entryByteOffset+4] + partData[partByteOffset+3];

            if(!anchored) {
                if((entryFlags & 1) == 0)
                    entryFlags |= 1;
                else
                    entryFlags &= ~1;
            }

            // Entry flips compose with the part's own flips by XOR: a part with draw flag 1 inside
            // an entry with flag 1 ends with flag 0 and a negated x offset.
            if((entryFlags & 2) != 0) {
                offsetY *= -1;
                if((drawFlags & 2) != 0)
                    drawFlags &= ~2;
                else
                    drawFlags |= 2;
            }

            if((entryFlags & 1) != 0) {
                offsetX *= -1;
                if((drawFlags & 1) != 0)
                    drawFlags &= ~1;
                else
                    drawFlags |= 1;
            }

            offsetX += baseX;
            offsetY += baseY;

            // Only crop records with bit 128 set are drawn. Other records are skipped but still
            // advance the cursor.
            if((cropData[cropByteOffset] & 0xFF & 128) != 0) {
                imageIndex = baseImage;
                // Crop bytes 1 to 4 are unsigned, so source positions and sizes range from 0 to
                // 255.
                srcX = cropData[cropByteOffset+1] & 0xFF;
                srcY = cropData[cropByteOffset+2] & 0xFF;
                cropWidth = cropData[cropByteOffset+3] & 0xFF;
                cropHeight = cropData[cropByteOffset+4] & 0xFF;

                imageWidth = Game.images[imageIndex].getWidth();
                imageHeight = Game.images[imageIndex].getHeight();
                swapTemp = 0;

                // Indexed by the 3 draw-flag bits, 0 to 7.
                if(Game.flipFlags[drawFlags] != 0) {
                    drawTransformed(Game.images[imageIndex], offsetX, offsetY,
                            srcX, srcY, cropWidth, cropHeight,
                            drawFlags, imageIndex + (partCursor << 8));
                } else {
                    // Bit 4 moves the crop into the coordinates of the image turned by 90 degrees
                    // and swaps the image and crop sizes.
                    if((drawFlags & 4) != 0) {
                        swapTemp = srcX;
                        srcX = imageHeight - (srcY + cropHeight);
                        srcY = swapTemp;

                        swapTemp = imageWidth;
                        imageWidth = imageHeight;
                        imageHeight = swapTemp;

                        swapTemp = cropWidth;
                        cropWidth = cropHeight;
                        cropHeight = swapTemp;
                    }

                    // E.g. image width 64, srcX 10, crop width 16 gives srcX 38.
                    if((drawFlags & 1) != 0)
                        srcX = imageWidth - srcX - cropWidth;

                    if((drawFlags & 2) != 0)
                        srcY = imageHeight - srcY - cropHeight;

                    // The x offset was negated, so the crop is moved left by its width to end at
                    // that point.
                    if(!anchored)
                        offsetX -= cropWidth;

                    // Restricts drawing to the crop's screen rectangle; moving the image by -srcX,
                    // -srcY puts the crop's corner there.
                    Game.graphics.clipRect(offsetX, offsetY, cropWidth, cropHeight);
                    offsetX -= srcX;
                    offsetY -= srcY;

                    if(Game.flipFlags[drawFlags] == 0) {
                        // Anchor 20 is TOP | LEFT.
                        Game.graphics.drawImage(Game.images[imageIndex], offsetX, offsetY, 20);
                    } else {
                        DirectUtils.getDirectGraphics(Game.graphics)
                                .drawImage(Game.images[imageIndex], offsetX, offsetY, 20, Game.flipFlags[drawFlags]);
                    }

                    Game.resetClip();
                    // clipRect only narrows the clip, so the saved clip is applied again.
                    Game.graphics.clipRect(origClipX, origClipY, origClipW, origClipH);
                }
            }

            partCursor++;
        }

        tick++;

        if(!forceStep && holdTicks == -1) {
            return;
        }

        // E.g. with holdTicks 2, ticks 1 and 2 keep the entry and tick 3 advances, so the entry
        // shows for 3 renders.
        if(forceStep || tick > holdTicks) {
            entryIndex++;
            entriesPlayed++;
            if(entryIndex < entryEnd) {
                loadEntry();
            } else {
                // The last entry stays current; later steps keep setting finished and counting
                // entriesPlayed.
                entryIndex--;
                finished = true;
            }
        }

        forceStep = false;
    }

    final void renderAt(int x, int y, SpriteData data, int image, int seq, int entryNo) {
        renderFrame(x, y, data, image, seq, entryNo, false);
    }

    /**
     * forceStep is set, so after this entry is drawn the animator also moves on one entry.
     */
    final void renderFrame(int x, int y, SpriteData data, int image,
                           int seq, int entryNo, boolean debug) {
        forceStep = true;
        useTables(data);
        baseImage = image;
        setSequence(seq);
        seekEntry(entryNo);
        render(x, y, debug);
    }
}
