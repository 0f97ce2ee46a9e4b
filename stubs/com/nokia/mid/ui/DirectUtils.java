/*
 * Stand-in for the Nokia UI device API (com.nokia.mid.ui), which no registry serves. It holds only
 * what FrameAnimator calls and draws through MIDP 2 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
