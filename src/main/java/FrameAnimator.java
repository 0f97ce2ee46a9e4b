import com.nokia.mid.ui.DirectUtils;

/**
 * Plays sprite animations from the tables of one FrameDataLoader; useTables must run before any
 * cell or paint call, since every reader indexes those arrays.
 */
final class FrameAnimator
{

    /**
     * Drops only this animator's references; the loader still holds the arrays until its own
     * release().
     */
    final void releaseData()
    {
        cropData = null;
        partTable = null;
        partOffsets = null;
        cellData = null;
        cellOffsets = null;
    }

    // Record offsets: cell records are 5 bytes, crop records 6 bytes, part entries 4 bytes; a negative argument keeps the old offset
    private void setOffsets(int cell, int crop, int part)
    {
        if(cell >= 0)
            cellByteOffset = (cell << 2) + cell;
        if(part >= 0)
            partByteOffset = part << 2;
        if(crop >= 0)
            cropByteOffset = (crop << 2) + crop + crop;
    }

    /**
     * Borrows the arrays of PinballCanvas.frameLoaders[loader] rather than copying them, so a
     * later release or reload of that loader changes what this animator reads.
     */
    final void useTables(int loader)
    {
        loaderIndex = loader;
        cropData = PinballCanvas.frameLoaders[loaderIndex].aADDS;
        partTable = PinballCanvas.frameLoaders[loaderIndex].aBNDG;
        partOffsets = PinballCanvas.frameLoaders[loaderIndex].aBTFR;
        cellData = PinballCanvas.frameLoaders[loaderIndex].aFRAM;
        cellOffsets = PinballCanvas.frameLoaders[loaderIndex].aFRSI;
    }

    /**
     * Starts sequence seq over: cellOffsets[seq] is its first cell and cellOffsets[seq + 1] the
     * end bound, so seq must be below the last index of cellOffsets.
     */
    final void setSequence(int seq)
    {
        setOffsets(sequence, -1, -1);
        bAnimFinished = false;
        sequence = seq;
        // The 0xffff mask reads the short as unsigned, so offsets above 32767 stay positive.
        cellIndex= cellOffsets[sequence] & 0xffff;
        cellsPlayed = 0;
        sequenceEnd = cellOffsets[sequence + 1] & 0xffff;
        loadCurrentCell();
    }

    /**
     * Calls setSequence only on a change, so a running sequence keeps its position and hold count.
     */
    final void ensureSequence(int seq)
    {
        if(sequence != seq)
            setSequence(seq);
    }

    private void loadCurrentCell()
    {
        setOffsets(cellIndex, -1, -1);
        // The low 13 bits of the first two bytes give the frame index; the top 3 bits of the
        // second byte are flip flags read during painting.
        frameIndex = (cellData[cellByteOffset] & 0xff | (cellData[cellByteOffset + 1] & 0xff) << 8) & 0x1fff;  
        // 8191 marks a jump back to another cell of the same sequence
        if(frameIndex == 8191)
        {
            // The jump target is relative to the sequence start; only one jump is followed, so a
            // target that is itself a jump marker would be used as frame 8191.
            cellIndex = (cellOffsets[sequence] & 0xffff) + (cellData[cellByteOffset + 2] & 0xff);
            setOffsets(cellIndex, -1, -1);
            frameIndex = (cellData[cellByteOffset] & 0xff | (cellData[cellByteOffset + 1] & 0xff) << 8) & 0x1fff;
        }
        tick = 0;
        // Frame frameIndex uses part entries partOffsets[frameIndex] up to, but not including,
        // partOffsets[frameIndex + 1].
        partStart = partOffsets[frameIndex] & 0xffff;
        partEnd = partOffsets[frameIndex + 1] & 0xffff;
        holdTicks = cellData[cellByteOffset + 2] & 0xff;
        // A hold of 0 becomes -1, so the cell stays and never advances on its own.
        if(holdTicks == 0)
            holdTicks = -1;
    }

    /**
     * Sets cell cell within the current sequence, with cell counted from the sequence start.
     */
    final void setSubCell(int cell)
    {
        setOffsets(-1, -1, -1);
        cellIndex = (cellOffsets[sequence] & 0xffff) + cell;
        loadCurrentCell();
    }

    /**
     * Loads cell cell and reads the width of its first part into cellWidth without drawing anything.
     */
    final void prepareCell(int cell)
    {
        setOffsets(-1, -1, -1);
        cellIndex = (cellOffsets[sequence] & 0xffff) + cell;
        loadCurrentCell();
        partCursor = partStart;
        setOffsets(cellIndex, -1, partCursor);
        cropIndex = (partTable[partByteOffset] & 0xff | (partTable[partByteOffset + 1] & 0xff) << 8) & 0x1fff;
        setOffsets(-1, cropIndex, -1);
        cellWidth = cropData[cropByteOffset + 3] & 0xff;
    }

    final void drawAt(int baseX, int baseY, boolean debug)
    {
        paintParts(baseX, baseY, debug);
    }

    final void paintAt(int baseX, int baseY)
    {
        paintAt(baseX, baseY, false, false);
    }

    final void paintAt(int baseX, int baseY, boolean flag, boolean flag1)
    {
        paintParts(baseX, baseY, false);
    }

    /**
     * Draws every part of the current cell offset by (baseX, baseY), then advances the hold counter;
     * each call counts as one displayed tick.
     */
    private void paintParts(int baseX, int baseY, boolean debug)
    {
        int cx = 0;
        int cy = 0;
        int cw = 0;
        int ch = 0;
        partCursor = partStart;
        
        if (debug) {
            cx = PinballCanvas.graphics.getClipX();
            cy = PinballCanvas.graphics.getClipY();
            cw = PinballCanvas.graphics.getClipWidth();
            ch = PinballCanvas.graphics.getClipHeight();
            PinballCanvas.graphics.setColor(255, 0, 255);
        }
        
        setOffsets(-1, -1, -1);
        while(partCursor < partEnd) 
        {
            setOffsets(-1, -1, partCursor);
            cropIndex = (partTable[partByteOffset] & 0xff | (partTable[partByteOffset + 1] & 0xff) << 8) & 0x1fff;
            
            setOffsets(cellIndex, cropIndex, partCursor);
            // Bits 5 to 7 of the cell's second byte and of the part entry's second byte are flip
            // flags; bit 0 is horizontal and bit 1 vertical.
            cellFlags = (cellData[cellByteOffset + 1] & 0xff) >> 5;
            drawFlags = ((partTable[partByteOffset + 1] & 0xff) >> 5);
            
            x = ((cellData[cellByteOffset + 3]) + partTable[partByteOffset + 2]);
            y = ((cellData[cellByteOffset + 4]) + partTable[partByteOffset + 3]);
            
            // Without a central anchor the horizontal flip bit is inverted, so the default becomes
            // mirrored.
            if(!bCentralAnchorPoint)
            {
                if ((cellFlags & 1) == 0)
                    cellFlags |= 1;
                else
                    cellFlags &= ~1;
            }
            
            // A flip mirrors the offset and toggles the matching image flip bit; two flips cancel
            // out.
            if ((cellFlags & 2) != 0)
            {
                y *= -1;
                if((drawFlags & 2) != 0)
                    drawFlags &= ~2;
                else
                    drawFlags |= 2;
            }
            
            if((cellFlags & 1) != 0)
            {
                x *= -1;
                if((drawFlags & 1) != 0)
                    drawFlags &= ~1;
                else
                    drawFlags |= 1;
            }
            
            x += baseX;
            y += baseY;
            // Bit 7 of the first crop byte marks a drawable part; other parts take no space and
            // draw nothing.
            if((cropData[cropByteOffset] & 0xff & 0x80) != 0)
            {
                imageIndex = baseImage;
                srcX = cropData[cropByteOffset + 1] & 0xff;
                srcY = cropData[cropByteOffset + 2] & 0xff;
                cropWidth = cropData[cropByteOffset + 3] & 0xff;
                cropHeight = cropData[cropByteOffset + 4] & 0xff;
                nImgW = PinballCanvas.images[imageIndex].getWidth();
                nImgH = PinballCanvas.images[imageIndex].getHeight();
                swapTemp = 0;
                // Bit 2 swaps the axes: the source rectangle and image size are rotated before
                // flips. Example: image 100x40 with source x=10,y=5,w=20,h=8 becomes
                // x=40-(5+8)=27, y=10, w=8, h=20, image 40x100.
                if((drawFlags & 4) != 0)
                {
                    swapTemp = srcX;
                    srcX = nImgH - (srcY + cropHeight);
                    srcY = swapTemp;
                    swapTemp = nImgW;
                    nImgW = nImgH;
                    nImgH = swapTemp;
                    swapTemp = cropWidth;
                    cropWidth = cropHeight;
                    cropHeight = swapTemp;
                }
                if((drawFlags & 1) != 0)
                    srcX = nImgW - srcX - cropWidth;
                if((drawFlags & 2) != 0)
                    srcY = nImgH - srcY - cropHeight;
                if(!bCentralAnchorPoint)
                    x -= cropWidth;
                
                int origClipX = PinballCanvas.graphics.getClipX();
                int origClipY = PinballCanvas.graphics.getClipY();
                int origClipW = PinballCanvas.graphics.getClipWidth();
                int origClipH = PinballCanvas.graphics.getClipHeight();
                
                // Clipping to the part and shifting by the source origin draws only the
                // sub-rectangle of the atlas image; 20 is TOP|LEFT.
                PinballCanvas.graphics.clipRect(x, y, cropWidth, cropHeight);
                x -= srcX;
                y -= srcY;
                
                if(PinballCanvas.transforms[drawFlags] == 0)
                    PinballCanvas.graphics.drawImage(PinballCanvas.images[imageIndex],x, y, 20);
                else
                    DirectUtils.getDirectGraphics(PinballCanvas.graphics).drawImage(PinballCanvas.images[imageIndex],x, y, 20, PinballCanvas.transforms[drawFlags]);
                // Restores the caller's clip, since clipRect only narrows it.
                PinballCanvas.resetClip();
                PinballCanvas.graphics.clipRect(origClipX, origClipY, origClipW, origClipH);
            }
            partCursor++;
        }
        tick++;
        // Advance to the next cell once the hold count is exceeded or a redraw is forced
        if(forceStep || holdTicks != -1)
        {
            // For example, with holdTicks = 2 the cell is drawn 3 times before moving on.
            if(forceStep || tick > holdTicks)
            {
                cellIndex++;
                cellsPlayed++;
                if(cellIndex < sequenceEnd)
                    loadCurrentCell();
                else
                {
                    // At the sequence end the last cell stays shown and bAnimFinished is set; the
                    // caller must restart.
                    cellIndex--;
                    bAnimFinished = true;
                }
            }
            forceStep = false;
        }
    }

    final void playFrame(int baseX, int baseY, int loader, int image, int seq, int cell)
    {
        startFrame(baseX, baseY, loader, image, seq, cell, false);
    }

    /**
     * Order matters: useTables sets the arrays, setSequence the sequence, and setSubCell the cell.
     * forceStep makes this first draw advance at once.
     */
    final void startFrame(int baseX, int baseY, int loader, int image, int seq, int cell, boolean debug)
    {
        forceStep = true;
        useTables(loader);
        baseImage = image;
        setSequence(seq);
        setSubCell(cell);
        drawAt(baseX, baseY, debug);
    }
    
    boolean forceStep;

    int baseImage;
    int imageIndex;
	int cellsPlayed;
	int cellWidth;
	int cellIndex;
	int frameIndex;
	int cellFlags;
	int drawFlags;
	int cropWidth;
	int cropHeight;
    int nImgW;
	int nImgH;
	int x;
	int y;
	int srcX;
    int srcY;
    int swapTemp;
	int partCursor;
    int tick;
    int cropIndex;
	int partStart;
	int partEnd;
	int holdTicks;
	int sequence;
	int sequenceEnd;
	boolean bAnimFinished = false;
	int loaderIndex;
	byte cropData[];
	byte partTable[];
	short partOffsets[];
	byte cellData[];
	short cellOffsets[];
    int cellByteOffset;
	int partByteOffset;
	int cropByteOffset;
	boolean bCentralAnchorPoint = true;    
}
