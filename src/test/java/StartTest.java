/*
 * Checks start-up: right after start the state is 2, then it passes through states 100 and 3 to
 * the title (4) with sound enabled and title music playing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTwoSplashesThenTheTitleWithMusic() {
        GameHarness.start();
        assertEquals(2, GameCanvas.gameState);
        GameHarness.waitState(100);
        GameHarness.waitState(3);
        GameHarness.waitState(4);
        assertTrue(GameCanvas.soundEnabled);
        assertTrue("title music playing", GameHarness.musicPlaying());
    }
}
