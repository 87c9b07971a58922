/*
 * Clears levels 3, 4, 6, 7 and 8 with the harness fight loop, so each enemy family must be hurt
 * and killed for its level to end. Level 5 is only passed through to reach 6 by level select. The
 * run ends on the victory screen (state 16).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FamiliesTest {
    private static void clear(int level) {
        // This returns once play ends or two minutes pass, so the null check is what proves no
        // enemy is left standing.
        GameHarness.fightUntilLevelEnds();
        assertNull("every enemy of level " + level + " is dead", GameHarness.nearestEnemy());
    }

    @Test
    public void eachEnemyFamilyIsHurtAndDiesSoItsLevelIsCleared() {
        GameHarness.startToTitle();
        // flower, blue fay, then spook, demon, and bee with crab
        GameHarness.playLevel(3);
        clear(3);
        GameHarness.skipToPlay(4);
        clear(4);
        GameHarness.skipToPlay(5);
        GameHarness.playLevel(6);
        clear(6);
        GameHarness.skipToPlay(7);
        clear(7);
        GameHarness.skipToPlay(8);
        clear(8);
        GameHarness.waitState(16);
    }
}
