import static org.junit.Assert.*;

import org.junit.Test;

public class ExplainPageTest {
    @Test
    public void explainPageScrollsTheWrappedTextWithinItsBoundsAndGoesBack() {
        GameCanvas canvas = GameHarness.startToTitle();
        GameHarness.selectTitleEntry(4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(7);
        assertTrue("the text wraps to more than five lines", GameCanvas.listLength > 5);
        assertEquals(GameCanvas.listLength, canvas.listSet.size());
        GameHarness.press(GameHarness.UP);
        assertEquals("no scrolling above the top", 0, GameCanvas.selectScroll);
        GameHarness.press(GameHarness.DOWN, GameCanvas.listLength);
        assertEquals("scrolling stops at the last lines", 5 - GameCanvas.listLength, GameCanvas.selectScroll);
        GameHarness.press(GameHarness.UP);
        assertEquals(6 - GameCanvas.listLength, GameCanvas.selectScroll);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(4);
        assertEquals(0, GameCanvas.selectScroll);
    }
}
