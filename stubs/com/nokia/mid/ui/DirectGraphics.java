/*
 * Stand-in for the Nokia UI device API (com.nokia.mid.ui), which no registry serves. It holds only
 * what FrameAnimator calls. The canvas passes its transforms table as the manipulation, and those
 * values are MIDP 2 Sprite.TRANS_* codes (flip bits 1/2 and the axis swap of FrameAnimator map to
 * TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT90), so the whole image is drawn through
 * Graphics.drawRegion with that transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), manipulation, x, y, anchor);
    }
}
