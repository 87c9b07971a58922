/*
 * Spends energy on three '#' shields, then checks that with exactly 50 left, the 50-cost shield
 * and the '9' attack are both refused. The '*' wave, costing 40, still goes through.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpecialCostTest {
    @Test
    public void aSpecialIsRefusedAtExactlyItsEnergyCost() {
        GameHarness.startToTitle();
        GameHarness.playLevel(1);
        final EnemySprite hero = GameHarness.hero();
        // Each shield must take exactly 50, so the targets are maxEnergy - 50, - 100 and - 150,
        // and the next check requires the last to be 50.
        for (int i = 1; i <= 3; i++) {
            final int left = EnemySprite.maxEnergy - 50 * i;
            GameHarness.tap(35, "a shield", new GameHarness.Condition() {
                public boolean holds() {
                    return hero.energy == left;
                }
            });
        }
        assertEquals(50, hero.energy);
        // Both keys are held for 3 frames, yet neither may fire: energy must exceed the cost, not
        // merely equal it.
        GameHarness.hold(35, 3);
        GameHarness.hold(57, 3);
        assertEquals("shield and dash attack refused at 50", 50, hero.energy);
        assertTrue(hero.action != 9);
        // 50 exceeds 40, so the wave is allowed and leaves 50 - 40 = 10.
        GameHarness.tap(42, "the wave, which costs 40", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 10;
            }
        });
        assertEquals(10, hero.energy);
    }
}
