/*
 * Checks where the hero stands in level 1. First the hero is on the ground at row 7. Next the hero
 * rides the moving stone (type 110), which carries the hero across the pit. Finally, stepping off
 * with nothing below, the hero falls off the bottom of the map, is hidden with zero health, and
 * the game enters state 20.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LandingTest {
    @Test
    public void heroLandsOnGroundAndOnAMovingStoneAndDiesFallingOffTheMap() {
        final GameCanvas canvas = GameHarness.startToTitle();
        GameHarness.playLevel(1);
        final EnemySprite hero = GameHarness.hero();
        final EnemySprite stone = GameHarness.actorOfType(110);
        assertEquals("landed on the ground row", 7 * GameCanvas.tileHeight, hero.posY);

        // the ground ends at x 552; the stone crosses the pit beyond it
        GameHarness.walkTo(546);
        // The stone must be beside the edge and heading right, so a two-frame step right puts the
        // hero onto it.
        GameHarness.waitFor("the stone near the edge, coming right", new GameHarness.Condition() {
            public boolean holds() {
                return stone.posX >= 550 && stone.posX <= 556 && stone.targetX == stone.patrolMaxX;
            }
        });
        GameHarness.hold(GameHarness.RIGHT, 2);
        GameHarness.frames(2);
        // On the stone the hero's y is one tile above the stone's y plus 5, e.g. 200 - tileHeight
        // + 5 for a stone at 200.
        assertEquals("standing on the stone", stone.posY - GameCanvas.tileHeight + 5, hero.posY);
        assertTrue(stone.carryingHero);
        int heroX = hero.posX;
        int stoneX = stone.posX;
        GameHarness.frames(5);
        // Over five frames the hero moves by exactly the stone's displacement, so the ride is
        // driven by the stone and not by keys.
        assertEquals("carried by the stone", stone.posX - stoneX, hero.posX - heroX);
        assertTrue(hero.visible);

        GameHarness.waitFor("the stone back at the left end", new GameHarness.Condition() {
            public boolean holds() {
                return stone.posX <= 532;
            }
        });
        GameHarness.walkTo(530);
        GameHarness.waitFor("the stone at the far end", new GameHarness.Condition() {
            public boolean holds() {
                return stone.posX >= 596;
            }
        });
        // The step is taken with the stone at its far end, beyond the ground's edge at 552, where
        // the hero leaves it in a jump or fall (action 3).
        GameHarness.tap(GameHarness.LEFT, "the hero off the stone, falling into the pit", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 3;
            }
        });
        GameHarness.waitState(20);
        assertFalse(hero.visible);
        // The fall stops at mapRows * tileHeight, the map's bottom edge.
        assertEquals("fell off the bottom of the map", GameCanvas.tileHeight * GameCanvas.mapRows, hero.posY);
        assertEquals(0, hero.health);
    }
}
