/*
 * Nokia's soft-key constants are absent here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas (Nokia UI API, not served): a MIDP 2.0 Canvas in full-screen
 * mode.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
