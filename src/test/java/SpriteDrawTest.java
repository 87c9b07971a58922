/*
 * Draws a one-part SpriteAnimation frame onto a 60 x 60 image for each of the eight transform
 * codes, unmirrored and mirrored. It compares every pixel with where the code, the part offset and
 * the sprite's bounds should put a 3 x 2 block. The block is cut from a 6 x 4 sheet through
 * blockData, and every block pixel has its own colour. A wrong rotation, flip or offset therefore
 * changes at least one compared pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteDrawTest {
    static final int W = 3, H = 2;

    /** the block's pixel at (x, y): every pixel its own colour */
    static int block(int x, int y) {
        // x + 1 and y + 1 land in separate hex digits, so no two pixels match and none is white.
        // For example, (0, 0) gives 0x101040 and (2, 1) gives 0x302040.
        return 0x100000 * (x + 1) + 0x1000 * (y + 1) + 0x40;
    }

    /** where each transform code puts the block's pixels: the pixel shown at (x, y) */
    static int expected(int code, int x, int y) {
        // Codes 0 to 3 keep the block W wide (none, vertical flip, horizontal flip, both). Codes 4
        // to 7 swap the axes, so the shown part is H wide and W tall; code 4 is a plain transpose.
        switch (code) {
            case 0: return block(x, y);
            case 1: return block(x, H - 1 - y);
            case 2: return block(W - 1 - x, y);
            case 3: return block(W - 1 - x, H - 1 - y);
            case 4: return block(y, x);
            case 5: return block(y, H - 1 - x);
            case 6: return block(W - 1 - y, x);
            default: return block(W - 1 - y, H - 1 - x);
        }
    }

    @Test
    public void everyTransformCodeDrawsTheBlockTurnedAndMirroredWhereDrawPlacesIt() {
        GameHarness.start();
        // a 6 x 4 sheet, black but for the 3 x 2 block at (2, 1)
        int[] sheet = new int[6 * 4];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Row y + 1 and column x + 2 of a 6-wide sheet place the block at (2, 1); block(0,
                // 0) goes to index 8.
                sheet[(y + 1) * 6 + x + 2] = block(x, y);
            }
        }
        Image[] images = {Image.createRGBImage(sheet, 6, 4, false)};
        SpriteAnimation sprite = new SpriteAnimation(images, "/hero.bin", 0, 0, 0);
        // The row's values match where the block was written: image 0, at x 2 and y 1, W by H.
        SpriteAnimation.blockData = new short[][]{{0, 2, 1, W, H}};
        sprite.action = 0;
        sprite.frame = 0;
        sprite.origins = new int[]{7, 0};
        sprite.bounds = new short[][]{{4, 6, 0, 0, 0, 0}};
        // With the camera at 0, world positions are screen positions.
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        sprite.setPosition(20, 20);
        for (int code = 0; code < 8; code++) {
            for (int m = 0; m < 2; m++) {
                // one part at x 5, y 9 with this transform
                sprite.frames = new short[][][]{{{0, 0, 5, 9, (short) code}}};
                sprite.mirrored = m == 1;
                // A mutable MIDP image starts all white, which is why 0xffffff is the expected
                // colour outside the part.
                Image screen = Image.createImage(60, 60);
                sprite.draw(screen.getGraphics());
                int w = code < 4 ? W : H, h = code < 4 ? H : W;
                // unmirrored the part starts at posX + x - bound; mirrored it is reflected round posX
                int left = sprite.mirrored ? 20 - 5 - w + 4 : 20 + 5 - 4;
                // The vertical bound 6 is subtracted like the horizontal one, and a quarter of
                // tileHeight is added.
                int top = 20 + 9 - 6 + GameCanvas.tileHeight / 4;
                int[] shown = new int[60 * 60];
                screen.getRGB(shown, 0, 60, 0, 0, 60, 60);
                for (int y = 0; y < 60; y++) {
                    for (int x = 0; x < 60; x++) {
                        int want = 0xffffff;
                        if (x >= left && x < left + w && y >= top && y < top + h) {
                            // When mirrored, the column is read back to front within the part, so
                            // the mirror is applied after the transform.
                            want = expected(code, sprite.mirrored ? w - 1 - (x - left) : x - left, y - top);
                        }
                        assertEquals("code " + code + (sprite.mirrored ? " mirrored" : "") + " at " + x + "," + y,
                                Integer.toHexString(want), Integer.toHexString(shown[y * 60 + x] & 0xffffff));
                    }
                }
            }
        }
    }
}
