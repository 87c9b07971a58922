/*
 * Kills the hero by walking it, at 20 health, into the nearest enemy, which opens the revive offer
 * (state 20). Unpaid, the left soft key leads to a failure notice (21) and the hero stays dead.
 * Dismissing the notice offers revival again. Paid, play resumes (10) with full bars and
 * GameCanvas.revived set. The hero reappears well above where it died and falls slowly while
 * enemies hold still, until it lands back at the same height and revived clears.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RevivalTest {
    @Test
    public void aDeadHeroIsOfferedRevivalThatFailsUnpaidAndWhenPaidComesBackHigherWhileEnemiesWait() {
        GameHarness.startToTitle();
        GameHarness.playLevel(1);
        final EnemySprite hero = GameHarness.hero();
        final EnemySprite bee = GameHarness.nearestEnemy();
        hero.health = 20;
        GameHarness.walkTo(bee.patrolMinX + 5);
        GameHarness.waitState(20);
        assertFalse(hero.visible);
        assertNotNull("the revive prompt", GameHarness.canvas.messageLines);
        // Death height and health are kept to prove the unpaid attempt changes nothing and the
        // paid one lands exactly where the hero fell.
        final int deadY = hero.posY;
        final int deadHealth = hero.health;

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(21);
        GameHarness.waitFor("the failure notice", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.canvas.messageLines != null;
            }
        });
        assertEquals("\u8d2d\u4e70\u5931\u8d25!", GameHarness.canvas.messageLines[0]);
        assertFalse("unpaid, the hero stays dead", hero.visible);
        assertEquals(deadHealth, hero.health);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // The left soft key on the failure notice returns to the offer, not to play.
        assertEquals("asked to retry", 20, GameCanvas.gameState);

        Codec.answerPaid(true);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(10);
        assertTrue(hero.visible);
        assertEquals(EnemySprite.maxHealth, hero.health);
        assertEquals(EnemySprite.maxEnergy, hero.energy);
        assertTrue(GameCanvas.revived);
        // posY grows downward (falling raises it), so a smaller value is higher; the check needs a
        // rise of more than 100 px.
        assertTrue("comes back 160 px higher", hero.posY < deadY - 100);
        int beeX = bee.posX;
        int y = hero.posY;
        GameHarness.frames(5);
        // While revived is set, the enemy's posX must not change over the 5 frames.
        assertEquals("enemies wait while the hero falls", beeX, bee.posX);
        // At most 2 px per frame over 5 frames, plus 2 px of slack: 5 * 2 + 2 = 12 px.
        assertTrue("falls slowly", hero.posY - y <= 5 * 2 + 2);
        GameHarness.waitFor("the hero lands", new GameHarness.Condition() {
            public boolean holds() {
                return !GameCanvas.revived;
            }
        });
        assertEquals(deadY, hero.posY);
    }
}
