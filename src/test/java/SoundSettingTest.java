/*
 * Opens the settings screen (state 8) from title entry 3. DOWN sets soundOption 1, clears
 * soundEnabled and stops the music; UP sets option 0 and restarts it. The right soft key returns
 * to the title (4).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundSettingTest {
    @Test
    public void downTurnsTheMusicOffAndUpStartsItAgain() {
        GameHarness.startToTitle();
        GameHarness.selectTitleEntry(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(8);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameCanvas.soundOption);
        assertFalse(GameCanvas.soundEnabled);
        assertFalse("music stopped", GameHarness.musicPlaying());
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameCanvas.soundOption);
        assertTrue("music started", GameHarness.musicPlaying());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(4);
    }
}
