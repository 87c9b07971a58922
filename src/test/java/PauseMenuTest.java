/*
 * Checks the five-entry pause menu (state 9) in level 1. The cursor wraps from 0 to 4 and back,
 * and entry 0 resumes play. Left soft on entry 2 opens the sound setting (state 8), where down
 * stops the music and up restarts the level's track 5. Entry 4 quits to the title, unloading the
 * actors and restarting title music.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void pauseMenuPicksOneOfFiveResumesSetsSoundAndQuitsToTheTitle() {
        GameHarness.startToTitle();
        GameHarness.playLevel(1);
        GameHarness.pause();
        assertNotNull("the level stays loaded behind the menu", GameCanvas.actors);
        GameHarness.press(GameHarness.LEFT);
        assertEquals("wraps to the last entry", 4, GameCanvas.pauseChoice);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, GameCanvas.pauseChoice);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("resume", 10, GameCanvas.gameState);

        GameHarness.pause();
        // Two rights reach entry 2, and left soft opens it as the sound setting.
        GameHarness.press(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("sound setting", 8, GameCanvas.gameState);
        GameHarness.press(GameHarness.DOWN);
        assertFalse(GameHarness.musicPlaying());
        GameHarness.press(GameHarness.UP);
        assertTrue("the level music again", GameHarness.musicPlaying());
        assertEquals(5, GameCanvas.musicTrack);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("back to the pause menu", 9, GameCanvas.gameState);

        // Four steps from entry 0 reach quit; with the cursor left on 2 they would stop on 1, so
        // returning from the sound setting puts it back at 0.
        GameHarness.press(GameHarness.RIGHT, 4);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("quit", 4, GameCanvas.gameState);
        assertNull(GameCanvas.actors);
        assertEquals(1, GameCanvas.musicTrack);
        assertTrue("title music", GameHarness.musicPlaying());
    }
}
