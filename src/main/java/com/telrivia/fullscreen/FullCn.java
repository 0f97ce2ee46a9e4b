/*
 * Full-screen Canvas that always reports a fixed 176 by 205 size.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public int getWidth()  { return 176; }
    public int getHeight() { return 205; }

    protected FullCn() {
        setFullScreenMode(true);
    }
}
