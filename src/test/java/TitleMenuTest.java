/*
 * Checks the title carousel. LEFT starts a slide, and menuScrollDone stays false until it ends.
 * LEFT from entry 0 wraps to entry 6, and RIGHT wraps back. Entry 3 chosen with the left soft key
 * opens state 8, and the right soft key returns to the title (4). Entry 5 chosen with FIRE opens
 * state 11.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void leftAndRightSlideThroughTheSevenEntriesWrappingAndFireOrLeftSoftPicks() {
        final GameCanvas canvas = GameHarness.startToTitle();
        assertEquals(0, canvas.menuCursor);
        GameHarness.press(GameHarness.LEFT);
        assertFalse("the menu slides", canvas.menuScrollDone);
        GameHarness.waitFor("slide done", new GameHarness.Condition() {
            public boolean holds() {
                return canvas.menuScrollDone;
            }
        });
        assertEquals("left from the first entry wraps to the last", 6, canvas.menuCursor);
        GameHarness.selectTitleEntry(0);
        assertEquals("right from the last entry wraps to the first", 0, canvas.menuCursor);
        GameHarness.selectTitleEntry(3);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(8);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(4);
        GameHarness.selectTitleEntry(5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(11);
    }
}
