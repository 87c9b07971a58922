/*
 * Nokia's createImage methods are absent. Manipulations other than these eight throw here, whereas
 * Nokia's DirectGraphics accepts any mix of flip and rotation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's DirectUtils (Nokia UI API, not served): draws through MIDP 2.0's
 * Graphics.drawRegion with the Sprite transform that matches each manipulation.
 */
public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
            }
        };
    }

    static int toTransform(int manipulation) {
        switch (manipulation) {
            case 0:
                return Sprite.TRANS_NONE;
            case DirectGraphics.FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case DirectGraphics.FLIP_VERTICAL:
                return Sprite.TRANS_MIRROR_ROT180;
            case 90:
                return Sprite.TRANS_ROT270;
            case 180:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL + 90:
                return Sprite.TRANS_MIRROR_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL + 270:
                return Sprite.TRANS_MIRROR_ROT270;
            default:
                throw new IllegalArgumentException("manipulation " + manipulation);
        }
    }
}
