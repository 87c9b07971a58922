/*
 * Starts a new game, skips the story page (state 19) and checks the opening dialog (state 13).
 * Each key shows one page of two text rows. A line's last page moves on to the next line from
 * character 0. The speaker's box switches from top to bottom. Right soft ends the dialog into play
 * (state 10).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DialogTest {
    @Test
    public void keysPageThroughTheLinesWithPortraitsInBothBoxesAndRightSoftSkips() {
        GameCanvas canvas = GameHarness.startToTitle();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(19);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(13);
        GameHarness.frames(2);
        assertEquals(0, GameCanvas.dialogLine);
        assertTrue("the first line speaks in the top box", canvas.topDialogShown);
        // A page holds two rows of chrsInLine characters, so the first page of a long line shows
        // exactly 2 * chrsInLine of them.
        assertEquals("a full first page", 2 * GameCanvas.chrsInLine, GameCanvas.dialogLen);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("second page of the line", 0, GameCanvas.dialogLine);
        assertEquals(2 * GameCanvas.chrsInLine, GameCanvas.charIndex);
        // the rest of the line, a page a key, then the next line from its start
        while (GameCanvas.dialogLine == 0) {
            int shown = GameCanvas.charIndex;
            GameHarness.press(GameHarness.DOWN);
            assertTrue("a full page on", GameCanvas.dialogLine == 1 || GameCanvas.charIndex == shown + 2 * GameCanvas.chrsInLine);
        }
        assertEquals("next line", 1, GameCanvas.dialogLine);
        assertEquals(0, GameCanvas.charIndex);
        GameHarness.frames(1);
        assertTrue("the second line speaks in the bottom box", canvas.bottomDialogShown);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(10);
        assertEquals(0, GameCanvas.dialogLine);
        assertFalse(canvas.topDialogShown);
    }
}
