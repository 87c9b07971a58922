/*
 * Follows a new game from the title through loading (state 6), where loadStep reaches 40. The
 * story page (state 19) for level 1 follows, with a hero preview. Then comes the chapter 1 dialog,
 * whose next state is play. In play the hero lands on ground row 7 with full health.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsLevelOneThroughStoryAndChapterDialogIntoPlay() {
        final GameCanvas canvas = GameHarness.startToTitle();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(6);
        GameHarness.waitFor("the progress bar moves", new GameHarness.Condition() {
            public boolean holds() {
                return canvas.loadStep >= 40;
            }
        });
        GameHarness.waitState(19);
        assertEquals(1, GameCanvas.currentLevel);
        assertNotNull("the hero running on the story page", canvas.heroPreview);
        // No key is pressed here, so the story page moves on to the dialog by itself.
        GameHarness.waitState(13);
        GameHarness.frames(2);
        assertEquals(10, GameCanvas.nextState);
        assertEquals("chapter title", 1, GameCanvas.chapterNumber);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitState(10);
        GameHarness.waitFor("the hero lands on the ground", new GameHarness.Condition() {
            public boolean holds() {
                return canvas.fadeIn && EnemySprite.landed;
            }
        });
        assertEquals(7 * GameCanvas.tileHeight, GameHarness.hero().posY);
        assertEquals(EnemySprite.maxHealth, GameHarness.hero().health);
    }
}
