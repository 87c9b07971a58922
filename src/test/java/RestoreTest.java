/*
 * Drives the paid restores: '0' asks for life and '7' for magic, both through state 20. The
 * billing stub first answers unpaid, so the left soft key leads to a failure notice (21) and
 * nothing changes. After Codec.answerPaid(true), the same request fills the bar to its maximum.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestoreTest {
    @Test
    public void zeroAndSevenOfferLifeAndMagicWhichFailUnpaidAndFillWhenPaid() {
        GameHarness.startToTitle();
        GameHarness.playLevel(1);
        final EnemySprite hero = GameHarness.hero();
        // The '#' shield is used first so that energy sits below its maximum. Later, the paid life
        // restore can be shown to leave energy alone, and the magic restore can be shown to raise
        // it.
        GameHarness.tap(35, "a shield", new GameHarness.Condition() {
            public boolean holds() {
                return hero.specialActive;
            }
        });
        hero.health = 100;
        int energy = hero.energy;

        GameHarness.press(48);
        assertEquals("the life prompt", 20, GameCanvas.gameState);
        assertTrue(GameHarness.canvas.reviveLifeRequested);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the failure notice", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 21 && GameHarness.canvas.messageLines != null;
            }
        });
        assertEquals("unpaid, the life bar stays", 100, hero.health);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("back to play", 10, GameCanvas.gameState);

        // The stub's reply is static, so it keeps answering paid from here on and the '7' request
        // needs no second call.
        Codec.answerPaid(true);
        GameHarness.press(48);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(10);
        assertEquals("life full", EnemySprite.maxHealth, hero.health);
        assertEquals(energy, hero.energy);

        GameHarness.press(55);
        assertEquals("the magic prompt", 20, GameCanvas.gameState);
        assertTrue(GameHarness.canvas.reviveMagicRequested);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(10);
        assertEquals("magic full", EnemySprite.maxEnergy, hero.energy);
    }
}
