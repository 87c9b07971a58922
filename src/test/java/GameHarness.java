import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * starts MonkeyMIDlet the way the host does and plays it through the running canvas's key
 * handlers; every wait polls the game's own state, one 80 ms frame at a time
 */
public class GameHarness {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int FRAME = 80;
    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static GameCanvas start() {
        Headless.main(new String[]{"--appclassloader", "system", "MonkeyMIDlet"});
        waitFor("the canvas is shown", new Condition() {
            public boolean holds() {
                return MonkeyMIDlet.app != null && Display.getDisplay(MonkeyMIDlet.app).getCurrent() instanceof GameCanvas;
            }
        });
        canvas = (GameCanvas) Display.getDisplay(MonkeyMIDlet.app).getCurrent();
        return canvas;
    }

    /** starts the game and waits for the title menu */
    static GameCanvas startToTitle() {
        start();
        waitState(4);
        frames(2);
        return canvas;
    }

    static void frames(int n) {
        try {
            Thread.sleep((long) n * FRAME);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** holds the key for two frames, so the game sees it go down, then lets it go */
    static void press(int key) {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    static void waitState(final int state) {
        waitFor("gameState " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state;
            }
        });
    }

    static void waitFor(String what, Condition c) {
        waitFor(what, c, 30000);
    }

    static void waitFor(String what, Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** moves the title menu from its current entry to the given one, going right */
    static void selectTitleEntry(int entry) {
        while (canvas.menuCursor != entry) {
            press(RIGHT);
            waitFor("menu slide", new Condition() {
                public boolean holds() {
                    return canvas.menuScrollDone;
                }
            });
        }
    }

    static boolean musicPlaying() {
        return canvas.bgmPlayer != null && canvas.bgmPlayer.getState() == javax.microedition.media.Player.STARTED;
    }
}
