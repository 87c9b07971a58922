/*
 * Checks both ways of turning down a paid offer. Pressing '0' in play opens state 20, and the
 * right soft key goes back to play (10) with no message left on screen. A hero at 20 health walked
 * into the nearest enemy also reaches state 20, and declining there ends at the title (4) with
 * actors cleared and title music on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PurchaseDeclineTest {
    @Test
    public void decliningARestoreReturnsToPlayAndDecliningRevivalReturnsToTheTitle() {
        GameHarness.startToTitle();
        GameHarness.playLevel(1);
        EnemySprite hero = GameHarness.hero();
        GameHarness.press(48);
        assertEquals(20, GameCanvas.gameState);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("back to play", 10, GameCanvas.gameState);
        assertNull(GameHarness.canvas.messageLines);

        hero.health = 20;
        GameHarness.walkTo(GameHarness.nearestEnemy().patrolMinX + 5);
        GameHarness.waitState(20);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("back to the title", 4, GameCanvas.gameState);
        assertNull(GameCanvas.actors);
        assertTrue("title music", GameHarness.musicPlaying());
    }
}
