/*
 * Drives MonkeyMIDlet in a headless emulator through the key handlers of the canvas it shows.
 * start must run first: it stores that canvas in a static field, and every key helper sends to it.
 * Waits re-check a condition every 10 ms until a timeout and fail with the current gameState.
 * Higher helpers combine presses and waits to reach menus, levels and enemies, and to fight.
 */
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * starts MonkeyMIDlet the way the host does and plays it through the running canvas's key
 * handlers; every wait polls the game's own state, one 80 ms frame at a time
 */
public class GameHarness {
    /**
     * The negative values are the device codes the game gets for arrows, fire and soft keys. Digit
     * and symbol keys are sent as their character codes, as 35 (#), 42 (*) and 57 (9) in the
     * tests.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Frame length in milliseconds, used by frames() to turn a frame count into a sleep.
     */
    static final int FRAME = 80;
    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static GameCanvas start() {
        // With the system class loader, the game's classes are the same ones the tests read, so
        // static fields such as GameCanvas.gameState reflect the running game.
        Headless.main(new String[]{"--appclassloader", "system", "MonkeyMIDlet"});
        waitFor("the canvas is shown", new Condition() {
            public boolean holds() {
                // app is checked first because it stays null until the MIDlet's constructor runs.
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
        sleep((long) n * FRAME);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption is rethrown unchecked, so the test fails instead of continuing
            // early.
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

    /**
     * Unlike press, no frame passes after the release, so a following key may arrive at once.
     */
    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** holds the key until the game has acted on it, then lets it go */
    static void tap(int key, String what, Condition acted) {
        canvas.keyPressed(key);
        waitFor(what, acted);
        canvas.keyReleased(key);
        frames(1);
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

    /**
     * The condition is checked before the clock, so one that already holds returns at once.
     * Conditions may press keys themselves, as skipToPlay's does.
     */
    static void waitFor(String what, Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ")");
            }
            sleep(10);
        }
    }

    /** moves the title menu from its current entry to the given one, going right */
    static void selectTitleEntry(int entry) {
        // Each step waits for the slide to finish, so the cursor is read only after it has
        // settled.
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
        // bgmPlayer is null when no music has been created, which counts as not playing.
        return canvas.bgmPlayer != null && canvas.bgmPlayer.getState() == javax.microedition.media.Player.STARTED;
    }

    /** reaches a level through the level select screen, from the title or from play, and skips to play */
    static void playLevel(int level) {
        // From the title, entry 1 opens level select. From play, one right from the pause menu's
        // first entry opens it.
        if (GameCanvas.gameState == 4) {
            selectTitleEntry(1);
        } else {
            pause();
            press(RIGHT);
        }
        press(FIRE);
        waitState(25);
        // The level is set directly instead of stepped to with keys; the following fire accepts
        // it.
        GameCanvas.selectedLevel = (byte) level;
        press(FIRE);
        skipToPlay(level);
    }

    /** opens the pause menu from play, once the hero can act */
    static void pause() {
        tap(LEFT_SOFT, "the pause menu", new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 9;
            }
        });
    }

    /** skips the story pages and dialogs until the given level is in play */
    static void skipToPlay(final int level) {
        waitFor("play on level " + level, new Condition() {
            public boolean holds() {
                // Story pages (19) and dialogs (13) are skipped with right soft from inside the
                // poll. Play counts only once the level matches, the state is 10, fadeIn is set
                // and the hero has landed.
                if (GameCanvas.gameState == 13 || GameCanvas.gameState == 19) {
                    press(RIGHT_SOFT);
                }
                return GameCanvas.currentLevel == level && GameCanvas.gameState == 10 && canvas.fadeIn && EnemySprite.landed;
            }
        });
    }

    static EnemySprite hero() {
        return GameCanvas.actors[GameCanvas.heroIndex];
    }

    static EnemySprite actorOfType(int type) {
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].type == type) {
                return GameCanvas.actors[i];
            }
        }
        // Fails at once when the current level has no actor of that type.
        throw new AssertionError("no actor of type " + type);
    }

    /** steps toward the enemy until it is within the given distance */
    static void approach(final EnemySprite enemy, final int distance) {
        // Both positions are re-read after every one-frame step, so a moving enemy is followed.
        while (Math.abs(enemy.posX - hero().posX) > distance) {
            hold(enemy.posX > hero().posX ? RIGHT : LEFT, 1);
        }
    }

    /** runs toward x until the hero is within a step of it */
    static void walkTo(final int x) {
        // The direction is fixed at the start, and the key stays down until the hero is within 5
        // pixels of x or past it.
        final int key = x > hero().posX ? RIGHT : LEFT;
        canvas.keyPressed(key);
        waitFor("the hero at x " + x, new Condition() {
            public boolean holds() {
                return key == RIGHT ? hero().posX >= x - 5 : hero().posX <= x + 5;
            }
        });
        canvas.keyReleased(key);
        frames(2);
    }

    /** the nearest boss or regular enemy still standing, or null */
    static EnemySprite nearestEnemy() {
        EnemySprite best = null;
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            EnemySprite a = GameCanvas.actors[i];
            // Types 2 and 5 are bosses and 50 to 100 regular enemies. Other actors, such as the
            // torch (4), box (6) and stone (110), are never chosen, and neither are dead or hidden
            // ones.
            if (a != null && a.visible && a.health > 0 && (a.type == 2 || a.type == 5 || a.type >= 50 && a.type <= 100)
                    && (best == null || Math.abs(a.posX - hero().posX) < Math.abs(best.posX - hero().posX))) {
                best = a;
            }
        }
        return best;
    }

    /** walks to each enemy in turn and holds fire on it behind the shield, as a player would, until the level ends */
    static void fightUntilLevelEnds() {
        // Stops after two minutes, or as soon as the state leaves play (10), for example on the
        // victory screen or a closing dialog.
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.gameState == 10 && System.currentTimeMillis() < end) {
            EnemySprite target = nearestEnemy();
            if (target == null) {
                frames(1);
                continue;
            }
            int dx = target.posX - hero().posX;
            // When within 40 pixels of the target with more than 50 energy and no shield up, the
            // shield (key 35) goes up first.
            if (Math.abs(dx) < 40 && !hero().specialActive && hero().energy > 50) {
                tap(35, "the shield", new Condition() {
                    public boolean holds() {
                        return hero().specialActive || GameCanvas.gameState != 10;
                    }
                });
            } else if (Math.abs(dx) > 16) {
                hold(dx > 0 ? RIGHT : LEFT, 1);
            } else if (hero().mirrored != dx < 0 && Math.abs(dx) > 2) {
                // one step to turn round, then a pause so the next tap is no double tap
                hold(dx > 0 ? RIGHT : LEFT, 1);
                frames(4);
            } else {
                // Close and facing the target, the hero holds fire for three frames, long enough
                // for strikes to land.
                hold(FIRE, 3);
            }
        }
    }
}
