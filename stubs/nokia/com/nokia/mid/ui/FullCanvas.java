/*
 * Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a MIDP Canvas that
 * asks for the whole screen, soft key rows included.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
