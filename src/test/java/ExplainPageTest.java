/*
 * Opens the explain page (state 7) from title entry 4 and checks its scrolling. The wrapped text
 * must have more than five lines. The offset starts at zero and only goes negative. Right soft
 * returns to the title (state 4) with the offset reset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExplainPageTest {
    @Test
    public void explainPageScrollsTheWrappedTextWithinItsBoundsAndGoesBack() {
        GameCanvas canvas = GameHarness.startToTitle();
        GameHarness.selectTitleEntry(4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(7);
        assertTrue("the text wraps to more than five lines", GameCanvas.explainLineCount > 5);
        assertEquals(GameCanvas.explainLineCount, canvas.explainLines.size());
        GameHarness.press(GameHarness.UP);
        assertEquals("no scrolling above the top", 0, GameCanvas.explainScroll);
        GameHarness.press(GameHarness.DOWN, GameCanvas.explainLineCount);
        assertEquals("scrolling stops at the last lines", 5 - GameCanvas.explainLineCount, GameCanvas.explainScroll);
        GameHarness.press(GameHarness.UP);
        assertEquals(6 - GameCanvas.explainLineCount, GameCanvas.explainScroll);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(4);
        assertEquals(0, GameCanvas.explainScroll);
    }
}
