/*
 * Loads sprite animations from a compact binary resource and draws the current frame as a set of
 * clipped image blocks. Parsed data is kept in three static tables keyed by the resource path, so
 * instances built from the same path share their arrays. The images and block tables are static as
 * well, so all instances draw from one shared set. A caller picks an action with setAction, steps
 * it with nextFrame, places it with setPosition and then calls draw.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    /**
     * Maps a resource path to its origin array, two ints per action holding origin x then origin
     * y.
     */
    public static Hashtable originCache = null;
    /**
     * Maps a resource path to its frames, indexed by action, then frame, then five shorts per
     * part.
     */
    public static Hashtable frameCache = null;
    /**
     * Maps a resource path to its bounds, six shorts per frame for each action; draw reads only
     * the first two as the frame's x and y offset.
     */
    public static Hashtable boundsCache = null;
    /**
     * When true, draw reflects every part horizontally about posX.
     */
    public boolean mirrored;
    public int type;
    public int width;
    public int height;
    public int posX;
    public int posY;
    /**
     * Records the x last given to setPosition, so it survives later direct changes to posX.
     */
    public int savedPosX;
    public int action;
    public static int lastStrike;
    public int frame;
    public boolean visible;
    public static Image[] images;
    /**
     * Per image, five shorts per block; draw reads indices 1 to 4 as the block's x, y, width and
     * height inside that image.
     */
    public static short[][] blockData;
    public int[] origins;
    public short[][][] frames;
    public short[][] bounds;

    /**
     * Dropping the tables makes the next constructor rebuild them and reload from the resource;
     * instances that already exist keep their own arrays.
     */
    public static void clearCache() {
        try {
            if (originCache != null) {
                originCache.clear();
                originCache = null;
            }
            if (frameCache != null) {
                frameCache.clear();
                frameCache = null;
            }
            if (boundsCache != null) {
                boundsCache.clear();
                boundsCache = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
    }

    /**
     * Returns a value from min to min + range - 1, for example 5 to 7 when min is 5 and range is
     * 3; a range of zero throws ArithmeticException.
     */
    public static int randomInRange(int min, int range) {
        return min + Math.abs(GameCanvas.random.nextInt()) % range;
    }

    /**
     * Sets every field to its default first, so an instance whose loading fails is still left with
     * defined values.
     */
    public SpriteAnimation(Image[] images, String path, int type, int width, int height) {
        this.mirrored = false;
        this.type = 0;
        this.width = 0;
        this.height = 0;
        this.posX = 0;
        this.posY = 0;
        this.savedPosX = 0;
        this.action = 0;
        this.frame = 0;
        this.visible = true;
        this.origins = null;
        this.frames = null;
        this.bounds = null;
        try {
            SpriteAnimation.images = images;
            this.type = type;
            this.width = width;
            this.height = height;
            // If any one table is missing, all three are replaced, which also throws away whatever
            // the others held.
            if (originCache == null || frameCache == null || boundsCache == null) {
                originCache = new Hashtable();
                frameCache = new Hashtable();
                boundsCache = new Hashtable();
            }
            // Animation data is shared between instances loaded from the same file
            if (originCache.containsKey(path) && frameCache.containsKey(path) && frameCache.containsKey(path)) {
                this.origins = (int[])originCache.get(path);
                this.frames = (short[][][])frameCache.get(path);
                this.bounds = (short[][])boundsCache.get(path);
                return;
            }
            // loadData catches its own errors; if the stream failed before the arrays were
            // allocated, they stay null, Hashtable.put rejects the null with an exception, and the
            // catch below logs it.
            this.loadData(path);
            originCache.put(path, this.origins);
            frameCache.put(path, this.frames);
            boundsCache.put(path, this.bounds);
        }
        catch (Exception ex) {
            System.out.println("load  fail file= " + path);
            ex.printStackTrace();
        } 
    }

    /**
     * Counts the frames of the current action only; the frame indices run from 0 to this count
     * minus 1.
     */
    public final int frameCount() {
        return this.frames[this.action].length;
    }

    /**
     * Reads unsigned bytes: the action count, then for each action its frame count and origin x
     * and y, then for each frame its part count, six bound values and five values per part. Every
     * value is one byte from 0 to 255, and read returns -1 once the stream ends.
     */
    public final void loadData(String path) {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));
            final int len = dis.read();
            this.origins = new int[len * 2];
            this.frames = new short[len][][];
            this.bounds = new short[len][];
            for (int i = 0; i < len; ++i) {
                final int numFrames = dis.read();
                this.origins[i * 2 + 0] = dis.read();
                this.origins[i * 2 + 1] = dis.read();
                this.frames[i] = new short[numFrames][];
                // Six bound values are kept for each frame, even when the frame has no parts.
                this.bounds[i] = new short[numFrames * 6];
                for (int j = 0; j < numFrames; ++j) {
                    final int partCount = dis.read();
                    for (int k = 0; k < 6; ++k) {
                        this.bounds[i][j * 6 + k] = (short)dis.read();
                    }
                    // Each part: image index, block index, x, y, transform
                    this.frames[i][j] = new short[partCount * 5];
                    for (int k = 0; k < partCount * 5; k += 5) {
                        this.frames[i][j][k + 0] = (short)dis.read();
                        this.frames[i][j][k + 1] = (short)dis.read();
                        this.frames[i][j][k + 2] = (short)dis.read();
                        this.frames[i][j][k + 3] = (short)dis.read();
                        this.frames[i][j][k + 4] = (short)dis.read();
                    }
                }
            }
            dis.close();
        }
        catch (Exception ex) {
            System.out.println("type=" + this.type);
            ex.printStackTrace();
        }
    }

    /**
     * For each five-value part of the current frame, it clips the screen to the part's rectangle,
     * then draws the whole source image, shifted and transformed so that only the wanted block
     * lands inside the clip. The Graphics clip is left set to the last part drawn.
     */
    public final void draw(Graphics g) {
        if (this.visible) {
            try {
                for (int i = 0; i < this.frames[this.action][this.frame].length; i += 5) {
                    final short picIndex = this.frames[this.action][this.frame][i + 0];
                    final short blockIndex = this.frames[this.action][this.frame][i + 1];
                    // An error in one part is logged and drawing goes on with the next part.
                    try {
                        final short blockX = this.blockData[picIndex][blockIndex * 5 + 1];
                        final short blockY = this.blockData[picIndex][blockIndex * 5 + 2];
                        final short blockW = this.blockData[picIndex][blockIndex * 5 + 3];
                        final short blockH = this.blockData[picIndex][blockIndex * 5 + 4];
                        // Screen x is the part offset minus the frame's bound x, moved by the
                        // sprite's position and the camera; drawY adds the vertical offset and a
                        // quarter tile height as well.
                        int drawX = this.posX + (this.frames[this.action][this.frame][i + 2] - this.bounds[this.action][this.frame * 6 + 0]) + GameCanvas.offsetX - GameCanvas.cameraX;
                        final int drawY = this.posY + (this.frames[this.action][this.frame][i + 3] - this.bounds[this.action][this.frame * 6 + 1]) + GameCanvas.offsetY - GameCanvas.cameraY + GameCanvas.verticalOffset + (GameCanvas.tileHeight >> 2);
                        int transform = this.frames[this.action][this.frame][i + 4];
                        if (this.mirrored) {
                            // Mirror the part horizontally around the action's origin
                            int newX = 0;
                            // Mirroring gives the offset bound x - partX - w, where w is the
                            // part's width on screen. For partX 10, bound x 4 and w 8, the normal
                            // span 6..14 becomes -14..-6, reflected about posX.
                            final int originOffsetX = this.origins[this.action * 2 + 0] - this.bounds[this.action][this.frame * 6 + 0];
                            // Each case swaps the code for one that adds a horizontal flip: 0 and
                            // 2, 1 and 3, 4 and 5, 6 and 7. Codes 4 to 7 are rotated, so their
                            // on-screen width is blockH.
                            switch (transform) {
                                case 0: {
                                    newX = this.origins[this.action * 2 + 0] - this.frames[this.action][this.frame][i + 2] - blockW;
                                    transform = 2;
                                    break;
                                }
                                case 1: {
                                    newX = this.origins[this.action * 2 + 0] - this.frames[this.action][this.frame][i + 2] - blockW;
                                    transform = 3;
                                    break;
                                }
                                case 2: {
                                    newX = this.origins[this.action * 2 + 0] - this.frames[this.action][this.frame][i + 2] - blockW;
                                    transform = 0;
                                    break;
                                }
                                case 3: {
                                    newX = this.origins[this.action * 2 + 0] - this.frames[this.action][this.frame][i + 2] - blockW;
                                    transform = 1;
                                    break;
                                }
                                case 4: {
                                    newX = this.origins[this.action * 2 + 0] - this.frames[this.action][this.frame][i + 2] - blockH;
                                    transform = 5;
                                    break;
                                }
                                case 5: {
                                    newX = this.origins[this.action * 2 + 0] - this.frames[this.action][this.frame][i + 2] - blockH;
                                    transform = 4;
                                    break;
                                }
                                case 6: {
                                    newX = this.origins[this.action * 2 + 0] - this.frames[this.action][this.frame][i + 2] - blockH;
                                    transform = 7;
                                    break;
                                }
                                case 7: {
                                    newX = this.origins[this.action * 2 + 0] - this.frames[this.action][this.frame][i + 2] - blockH;
                                    transform = 6;
                                    break;
                                }
                            }
                            drawX = this.posX + newX - originOffsetX + GameCanvas.offsetX - GameCanvas.cameraX;
                        }
                        int newX = 0;
                        int newY = 0;
                        int newTransform = 0;
                        // Each case finds where the block sits once the whole image has been
                        // transformed, so drawing the image at drawX - newX puts the block's
                        // corner at drawX. For case 2, with image width 100, blockX 20 and blockW
                        // 10, the block moves to x 70 after the flip.
                        switch (transform) {
                            case 0: {
                                g.setClip(drawX, drawY, blockW, blockH);
                                newX = blockX;
                                newY = blockY;
                                newTransform = 0;
                                break;
                            }
                            case 1: {
                                g.setClip(drawX, drawY, blockW, blockH);
                                newX = blockX;
                                newY = this.images[picIndex].getHeight() - blockY - blockH;
                                newTransform = DirectGraphics.FLIP_VERTICAL;
                                break;
                            }
                            case 2: {
                                g.setClip(drawX, drawY, blockW, blockH);
                                newX = this.images[picIndex].getWidth() - blockX - blockW;
                                newY = blockY;
                                newTransform = DirectGraphics.FLIP_HORIZONTAL;
                                break;
                            }
                            case 3: {
                                g.setClip(drawX, drawY, blockW, blockH);
                                newX = this.images[picIndex].getWidth() - blockX - blockW;
                                newY = this.images[picIndex].getHeight() - blockY - blockH;
                                newTransform = 180;
                                break;
                            }
                            case 4: {
                                // Rotated codes swap the clip's width and height, because the
                                // block lies turned on screen.
                                g.setClip(drawX, drawY, blockH, blockW);
                                newX = blockY;
                                newY = blockX;
                                newTransform = DirectGraphics.FLIP_HORIZONTAL + 270;
                                break;
                            }
                            case 5: {
                                g.setClip(drawX, drawY, blockH, blockW);
                                newX = this.images[picIndex].getHeight() - blockY - blockH;
                                newY = blockX;
                                newTransform = 270;
                                break;
                            }
                            case 6: {
                                g.setClip(drawX, drawY, blockH, blockW);
                                newX = blockY;
                                newY = this.images[picIndex].getWidth() - blockX - blockW;
                                newTransform = 90;
                                break;
                            }
                            case 7: {
                                g.setClip(drawX, drawY, blockH, blockW);
                                newX = this.images[picIndex].getHeight() - blockY - blockH;
                                newY = this.images[picIndex].getWidth() - blockX - blockW;
                                newTransform = DirectGraphics.FLIP_HORIZONTAL + 90;
                                break;
                            }
                        }
                        // Anchor 0x14 is Graphics.TOP | Graphics.LEFT, and the Nokia transform
                        // adds a flip constant to a rotation given in degrees.
                        DirectUtils.getDirectGraphics(g).drawImage(images[picIndex], drawX - newX, drawY - newY, 0x14, newTransform);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("image =" + this.images.length + ",image[picIndex] =" + this.images[picIndex] + ",picIndex =" + picIndex + " blockIndex=" + blockIndex + " m_type=" + this.type);
                    }
                }
            }
            catch (Exception ex) {
                System.out.println("action =" + this.action + " currentFrame=" + this.frame);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stores the position in world units; draw subtracts the camera and adds the screen offsets.
     */
    public final void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
        this.savedPosX = x;
    }

    /**
     * Wraps to 0 after the last frame; with 3 frames, frame 2 becomes 0. An action with no frames
     * throws ArithmeticException here.
     */
    public final void nextFrame() {
        ++this.frame;
        this.frame %= this.frames[this.action].length;
    }

    /**
     * The frame is reset so an index from a longer action is never used in the new one; the action
     * itself is not range-checked until draw or nextFrame uses it.
     */
    public final void setAction(int action) {
        this.frame = 0;
        this.action = action;
    }
}
