/*
 * Checks level select (state 25). With nothing saved, only level 1 is offered, down stays on it,
 * and right soft returns to the title. After play has reached level 3, the list runs from 1 to 3
 * and wraps both ways. The choice of level 2 then loads it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void levelSelectOffersLevelsUpToTheSavedOneWrappingAndLoadsTheChoice() {
        GameHarness.startToTitle();
        GameHarness.selectTitleEntry(1);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(25, GameCanvas.gameState);
        assertEquals("nothing saved yet: level 1 only", 1, GameCanvas.maxLevel);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameCanvas.selectedLevel);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("back to the title", 4, GameCanvas.gameState);

        GameHarness.playLevel(3);
        GameHarness.pause();
        // Three rights pick the pause menu's fourth entry; after it the menu returns and maxLevel
        // reads 3 on the next visit.
        GameHarness.press(GameHarness.RIGHT, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(9);
        // One right opens level select again, so the cursor is back on the first entry after
        // returning.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(25, GameCanvas.gameState);
        assertEquals(3, GameCanvas.maxLevel);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("down wraps past the saved level", 1, GameCanvas.selectedLevel);
        GameHarness.press(GameHarness.UP);
        assertEquals("up wraps to the saved level", 3, GameCanvas.selectedLevel);
        GameHarness.press(GameHarness.UP);
        assertEquals(2, GameCanvas.selectedLevel);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("back to the pause menu", 9, GameCanvas.gameState);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(25, GameCanvas.gameState);
        // Level 2, reached by up from 3, is accepted and played.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.skipToPlay(2);
    }
}
