/*
 * Clears level 9 with the harness's fight loop. It then follows the closing dialog (state 13, with
 * 18 queued as next) into the scrolling ending and back to the title, where currentLevel is 1 and
 * the title music, track 1, plays again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {
    @Test
    public void clearingLevelNineLeadsThroughItsClosingDialogToTheEndingAndTheTitle() {
        GameHarness.startToTitle();
        GameHarness.playLevel(9);
        GameHarness.fightUntilLevelEnds();
        assertEquals("closing dialog", 13, GameCanvas.gameState);
        assertEquals(18, GameCanvas.nextState);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(18);
        GameHarness.frames(20);
        assertEquals("the ending story scrolls", 18, GameCanvas.gameState);
        assertTrue(GameCanvas.textScrolling);
        GameHarness.waitState(4);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(1, GameCanvas.musicTrack);
        assertTrue("title music", GameHarness.musicPlaying());
    }
}
