/*
 * Checks the hero's fire chain in level 1. Fire released after a kick and pressed again later
 * starts a fresh punch. Fire held near a bee runs punch, kick and uppercut in that order, and the
 * bee takes 9 and 20 damage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AttackChainTest {
    @Test
    public void heldFireChainsPunchKickAndUppercutWithTheirDamage() {
        GameCanvas canvas = GameHarness.startToTitle();
        GameHarness.playLevel(1);
        final EnemySprite hero = GameHarness.hero();
        // fire let go during the kick: a press after the chain's window starts a punch again
        GameHarness.tap(GameHarness.FIRE, "the kick", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 5;
            }
        });
        GameHarness.waitFor("the kick ends", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 0;
            }
        });
        GameHarness.frames(6);
        // The key stays down only until a strike starts, so this tests a single press, not the
        // held chain.
        canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitFor("a strike", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action != 0;
            }
        });
        assertEquals("a punch, not the uppercut", 4, hero.action);
        canvas.keyReleased(GameHarness.FIRE);
        GameHarness.frames(6);
        final EnemySprite bee = GameHarness.nearestEnemy();
        // Within 26 pixels the chain's strikes reach the bee.
        GameHarness.approach(bee, 26);
        StringBuffer actions = new StringBuffer();
        canvas.keyPressed(GameHarness.FIRE);
        // Samples the hero's action every 5 ms for up to two seconds and records each change as a
        // digit. It stops once the uppercut (action 6) appears.
        long end = System.currentTimeMillis() + 2000;
        char last = ' ';
        while (last != '6' && System.currentTimeMillis() < end) {
            char now = (char) ('0' + hero.action);
            if (now != last) {
                actions.append(now);
                last = now;
            }
            GameHarness.sleep(5);
        }
        canvas.keyReleased(GameHarness.FIRE);
        String seen = actions.toString();
        // Only the part from the first punch is compared, because the record begins with whatever
        // action was current when sampling started, such as idle 0.
        assertEquals("punch, kick, then the uppercut once the kick is over", "4506", seen.substring(seen.indexOf('4')));
        GameHarness.frames(2);
        // The bee starts at 100 here, so 100 - 9 - 20 = 71 means the kick itself did no damage.
        assertEquals("9 for the punch, none for the kick, 20 for the uppercut", 100 - 9 - 20, bee.health);
    }
}
