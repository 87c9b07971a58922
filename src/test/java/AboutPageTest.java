/*
 * Opens the about page (state 11) from title entry 5. It checks that up cannot scroll above zero,
 * that twelve downs stop at aboutMaxScroll, and that right soft returns to the title (state 4)
 * with the scroll reset to zero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutPageTest {
    @Test
    public void aboutPageScrollsWithinItsBoundsAndGoesBack() {
        GameHarness.startToTitle();
        GameHarness.selectTitleEntry(5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(11);
        assertNotNull(GameCanvas.words[9]);
        GameHarness.press(GameHarness.UP);
        assertEquals("no scrolling above the top", 0, GameCanvas.aboutScroll);
        GameHarness.press(GameHarness.DOWN, 12);
        assertEquals("scrolling stops at the last line", GameCanvas.aboutMaxScroll, GameCanvas.aboutScroll);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(4);
        assertEquals(0, GameCanvas.aboutScroll);
    }
}
