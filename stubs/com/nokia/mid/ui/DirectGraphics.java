/*
 * Nokia's ROTATE constants and pixel methods are absent here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's DirectGraphics (Nokia UI API, not served): only the image drawing that the
 * game calls.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /**
     * draws the image rotated counter-clockwise by 0, 90, 180 or 270 degrees, or flipped; a
     * horizontal flip added to a rotation is applied after the rotation
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
