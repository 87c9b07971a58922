/*
 * Plays level 1 from a new game to its end. It checks the victory screen (state 16, music track 2)
 * and the loading state 6 that sets level 2. It then checks that level 2 opens with a dialog whose
 * next state is play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelClearTest {
    @Test
    public void clearingLevelOneShowsTheVictoryScreenThenLoadsLevelTwo() {
        GameHarness.startToTitle();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.skipToPlay(1);
        GameHarness.fightUntilLevelEnds();
        assertEquals("victory screen", 16, GameCanvas.gameState);
        assertEquals(2, GameCanvas.musicTrack);
        GameHarness.waitState(6);
        assertEquals(2, GameCanvas.currentLevel);
        GameHarness.waitState(13);
        assertEquals("level 2 opens with its dialog", 10, GameCanvas.nextState);
    }
}
