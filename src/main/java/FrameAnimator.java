import com.nokia.mid.ui.DirectUtils;

/**
 * Plays sprite animations from the tables of one FrameDataLoader; selectFrame must run before any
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
        frameData = null;
        partTable = null;
        cellTable = null;
        cellData = null;
        cellOffsets = null;
    }

    // Record offsets: cell records are 5 bytes, frame records 6 bytes, part index entries 4 bytes; a negative argument keeps the old offset
    private void setOffsets(int i, int j, int k)
    {
        if(i >= 0)
            partOffset = (i << 2) + i;
        if(k >= 0)
            indexOffset = k << 2;
        if(j >= 0)
            frameOffset = (j << 2) + j + j;
    }

    /**
     * Borrows the arrays of PinballCanvas.frameLoaders[i] rather than copying them, so a later
     * release or reload of that loader changes what this animator reads.
     */
    final void selectFrame(int i)
    {
        iMainFrm = i;
        frameData = PinballCanvas.frameLoaders[iMainFrm].aADDS;
        partTable = PinballCanvas.frameLoaders[iMainFrm].aBNDG;
        cellTable = PinballCanvas.frameLoaders[iMainFrm].aBTFR;
        cellData = PinballCanvas.frameLoaders[iMainFrm].aFRAM;
        cellOffsets = PinballCanvas.frameLoaders[iMainFrm].aFRSI;
    }

    /**
     * Starts sequence i over: cellOffsets[i] is its first cell and cellOffsets[i + 1] the end
     * bound, so i must be below the last index of cellOffsets.
     */
    final void setCell(int i)
    {
        setOffsets(iSFrm, -1, -1);
        bAnimFinished = false;
        iSFrm = i;
        // The 0xffff mask reads the short as unsigned, so offsets above 32767 stay positive.
        iCFrm= cellOffsets[iSFrm] & 0xffff;
        iSRFrm = 0;
        iMySFrm = cellOffsets[iSFrm + 1] & 0xffff;
        loadCurrentCell();
    }

    /**
     * Calls setCell only on a change, so a running sequence keeps its position and hold count.
     */
    final void ensureCell(int i)
    {
        if(iSFrm != i)
            setCell(i);
    }

    private void loadCurrentCell()
    {
        setOffsets(iCFrm, -1, -1);
        // The low 13 bits of the first two bytes give the frame index; the top 3 bits of the
        // second byte are flip flags read during painting.
        iFrm = (cellData[partOffset] & 0xff | (cellData[partOffset + 1] & 0xff) << 8) & 0x1fff;  
        // 8191 marks a jump back to another cell of the same sequence
        if(iFrm == 8191)
        {
            // The jump target is relative to the sequence start; only one jump is followed, so a
            // target that is itself a jump marker would be used as frame 8191.
            iCFrm = (cellOffsets[iSFrm] & 0xffff) + (cellData[partOffset + 2] & 0xff);
            setOffsets(iCFrm, -1, -1);
            iFrm = (cellData[partOffset] & 0xff | (cellData[partOffset + 1] & 0xff) << 8) & 0x1fff;
        }
        nRndInd = 0;
        // Frame iFrm uses part entries cellTable[iFrm] up to, but not including, cellTable[iFrm +
        // 1].
        iSFFrm = cellTable[iFrm] & 0xffff;
        iFFrm = cellTable[iFrm + 1] & 0xffff;
        nFrmHld = cellData[partOffset + 2] & 0xff;
        // A hold of 0 becomes -1, so the cell stays and never advances on its own.
        if(nFrmHld == 0)
            nFrmHld = -1;
    }

    /**
     * Sets cell i within the current sequence, with i counted from the sequence start.
     */
    final void setSubCell(int i)
    {
        setOffsets(-1, -1, -1);
        iCFrm = (cellOffsets[iSFrm] & 0xffff) + i;
        loadCurrentCell();
    }

    /**
     * Loads cell i and reads the width of its first part into nFrmW without drawing anything.
     */
    final void prepareFrame(int i)
    {
        setOffsets(-1, -1, -1);
        iCFrm = (cellOffsets[iSFrm] & 0xffff) + i;
        loadCurrentCell();
        nRndCnt = iSFFrm;
        setOffsets(iCFrm, -1, nRndCnt);
        iSP = (partTable[indexOffset] & 0xff | (partTable[indexOffset + 1] & 0xff) << 8) & 0x1fff;
        setOffsets(-1, iSP, -1);
        nFrmW = frameData[frameOffset + 3] & 0xff;
    }

    final void drawAt(int i, int j, boolean flag)
    {
        paintParts(i, j, flag);
    }

    final void paintAt(int i, int j)
    {
        paintAt(i, j, false, false);
    }

    final void paintAt(int i, int j, boolean flag, boolean flag1)
    {
        paintParts(i, j, false);
    }

    /**
     * Draws every part of the current cell offset by (i, j), then advances the hold counter; each
     * call counts as one displayed tick.
     */
    private void paintParts(int i, int j, boolean flag)
    {
        int k = 0;
        int p = 0;
        int r = 0;
        int s = 0;
        nRndCnt = iSFFrm;
        
        if (flag) {
            k = PinballCanvas.graphics.getClipX();
            p = PinballCanvas.graphics.getClipY();
            r = PinballCanvas.graphics.getClipWidth();
            s = PinballCanvas.graphics.getClipHeight();
            PinballCanvas.graphics.setColor(255, 0, 255);
        }
        
        setOffsets(-1, -1, -1);
        while(nRndCnt < iFFrm) 
        {
            setOffsets(-1, -1, nRndCnt);
            iSP = (partTable[indexOffset] & 0xff | (partTable[indexOffset + 1] & 0xff) << 8) & 0x1fff;
            
            setOffsets(iCFrm, iSP, nRndCnt);
            // Bits 5 to 7 of the cell's second byte and of the part entry's second byte are flip
            // flags; bit 0 is horizontal and bit 1 vertical.
            nDOFF = (cellData[partOffset + 1] & 0xff) >> 5;
            nIRR = ((partTable[indexOffset + 1] & 0xff) >> 5);
            
            x = ((cellData[partOffset + 3]) + partTable[indexOffset + 2]);
            y = ((cellData[partOffset + 4]) + partTable[indexOffset + 3]);
            
            // Without a central anchor the horizontal flip bit is inverted, so the default becomes
            // mirrored.
            if(!bCentralAnchorPoint)
            {
                if ((nDOFF & 1) == 0)
                    nDOFF |= 1;
                else
                    nDOFF &= ~1;
            }
            
            // A flip mirrors the offset and toggles the matching image flip bit; two flips cancel
            // out.
            if ((nDOFF & 2) != 0)
            {
                y *= -1;
                if((nIRR & 2) != 0)
                    nIRR &= ~2;
                else
                    nIRR |= 2;
            }
            
            if((nDOFF & 1) != 0)
            {
                x *= -1;
                if((nIRR & 1) != 0)
                    nIRR &= ~1;
                else
                    nIRR |= 1;
            }
            
            x += i;
            y += j;
            // Bit 7 of the first frame byte marks a drawable part; other parts take no space and
            // draw nothing.
            if((frameData[frameOffset] & 0xff & 0x80) != 0)
            {
                nImgCln = nDRIM;
                nSX = frameData[frameOffset + 1] & 0xff;
                nSY = frameData[frameOffset + 2] & 0xff;
                nSW = frameData[frameOffset + 3] & 0xff;
                nSH = frameData[frameOffset + 4] & 0xff;
                nImgW = PinballCanvas.images[nImgCln].getWidth();
                nImgH = PinballCanvas.images[nImgCln].getHeight();
                nTT = 0;
                // Bit 2 swaps the axes: the source rectangle and image size are rotated before
                // flips. Example: image 100x40 with source x=10,y=5,w=20,h=8 becomes
                // x=40-(5+8)=27, y=10, w=8, h=20, image 40x100.
                if((nIRR & 4) != 0)
                {
                    nTT = nSX;
                    nSX = nImgH - (nSY + nSH);
                    nSY = nTT;
                    nTT = nImgW;
                    nImgW = nImgH;
                    nImgH = nTT;
                    nTT = nSW;
                    nSW = nSH;
                    nSH = nTT;
                }
                if((nIRR & 1) != 0)
                    nSX = nImgW - nSX - nSW;
                if((nIRR & 2) != 0)
                    nSY = nImgH - nSY - nSH;
                if(!bCentralAnchorPoint)
                    x -= nSW;
                
                int tX = PinballCanvas.graphics.getClipX();
                int tY = PinballCanvas.graphics.getClipY();
                int tSX = PinballCanvas.graphics.getClipWidth();
                int tSY = PinballCanvas.graphics.getClipHeight();
                
                // Clipping to the part and shifting by the source origin draws only the
                // sub-rectangle of the atlas image; 20 is TOP|LEFT.
                PinballCanvas.graphics.clipRect(x, y, nSW, nSH);
                x -= nSX;
                y -= nSY;
                
                if(PinballCanvas.transforms[nIRR] == 0)
                    PinballCanvas.graphics.drawImage(PinballCanvas.images[nImgCln],x, y, 20);
                else
                    DirectUtils.getDirectGraphics(PinballCanvas.graphics).drawImage(PinballCanvas.images[nImgCln],x, y, 20, PinballCanvas.transforms[nIRR]);
                // Restores the caller's clip, since clipRect only narrows it.
                PinballCanvas.resetClip();
                PinballCanvas.graphics.clipRect(tX, tY, tSX, tSY);
            }
            nRndCnt++;
        }
        nRndInd++;
        // Advance to the next cell once the hold count is exceeded or a redraw is forced
        if(bForceRedraw || nFrmHld != -1)
        {
            // For example, with nFrmHld = 2 the cell is drawn 3 times before moving on.
            if(bForceRedraw || nRndInd > nFrmHld)
            {
                iCFrm++;
                iSRFrm++;
                if(iCFrm < iMySFrm)
                    loadCurrentCell();
                else
                {
                    // At the sequence end the last cell stays shown and bAnimFinished is set; the
                    // caller must restart.
                    iCFrm--;
                    bAnimFinished = true;
                }
            }
            bForceRedraw = false;
        }
    }

    final void playFrame(int i, int j, int k, int l, int i1, int j1)
    {
        startFrame(i, j, k, l, i1, j1, false);
    }

    /**
     * Order matters: selectFrame sets the arrays, setCell the sequence, and setSubCell the cell.
     * bForceRedraw makes this first draw advance at once.
     */
    final void startFrame(int i, int j, int k, int l, int i1, int j1, boolean flag)
    {
        bForceRedraw = true;
        selectFrame(k);
        nDRIM = l;
        setCell(i1);
        setSubCell(j1);
        drawAt(i, j, flag);
    }
    
    boolean bForceRedraw;

    int nDRIM;
    int nImgCln;
	int iSRFrm;
	int nFrmW;
	int iCFrm;
	int iFrm;
	int nDOFF;
	int nIRR;
	int nSW;
	int nSH;
    int nImgW;
	int nImgH;
	int x;
	int y;
	int nSX;
    int nSY;
    int nTT;
	int nRndCnt;
    int nRndInd;
    int iSP;
	int iSFFrm;
	int iFFrm;
	int nFrmHld;
	int iSFrm;
	int iMySFrm;
	boolean bAnimFinished = false;
	int iMainFrm;
	byte frameData[];
	byte partTable[];
	short cellTable[];
	byte cellData[];
	short cellOffsets[];
    int partOffset;
	int indexOffset;
	int frameOffset;
	boolean bCentralAnchorPoint = true;    
}
