/*
 * Replaces the game's static random source with a fixed roll so chance outcomes repeat. With roll
 * 35, punching the level 1 box grants the defence boost. With roll 22, the killed bee drops an
 * attack-boost item, which the hero collects by walking over it. Collecting it starts the attack
 * timer bar.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class EnemyLifeTest {
    /** a die that always rolls the same number */
    static class FixedRoll extends Random {
        int value;

        public int nextInt() {
            return value;
        }
    }

    @Test
    public void aBoxPaysOnlyToAPunchAndAKilledEnemyIsRemovedAndDropsAnItemThatWalkingCollects() {
        final GameCanvas canvas = GameHarness.startToTitle();
        FixedRoll roll = new FixedRoll();
        // The field is static and is set before the level loads, so every later roll the game
        // makes through it comes from this object.
        GameCanvas.random = roll;
        GameHarness.playLevel(1);
        final EnemySprite hero = GameHarness.hero();
        EnemySprite box = GameHarness.actorOfType(6);
        // Walking into the box must leave it shut (action 0), which shows that only a punch opens
        // it.
        GameHarness.walkTo(box.posX + 8);
        GameHarness.frames(2);
        assertEquals("walking into the box does not open it", 0, box.action);
        assertFalse(EnemySprite.defenseBoostActive);
        roll.value = 35;
        GameHarness.press(GameHarness.FIRE);
        assertEquals("a punch opens it", 1, box.action);
        assertTrue(EnemySprite.defenseBoostActive);
        assertEquals("defence hint", 4, GameCanvas.hintType);

        final EnemySprite bee = GameHarness.nearestEnemy();
        int count = GameCanvas.actors.length;
        roll.value = 22;
        boolean hurt = false;
        // Steps right while more than 26 pixels from the bee and punches one frame at a time
        // otherwise. Action 2 on the bee, seen at least once, marks a hurt reaction.
        while (bee.visible) {
            if (bee.posX - hero.posX > 26) {
                GameHarness.hold(GameHarness.RIGHT, 1);
            } else {
                GameHarness.hold(GameHarness.FIRE, 1);
                hurt |= bee.action == 2;
            }
        }
        assertTrue("hurt by the hits", hurt);
        GameHarness.frames(2);
        // A death leaves the actors array shorter, and the loop below confirms the bee is no
        // longer in it.
        assertTrue("the dead enemy is removed", GameCanvas.actors.length < count);
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            assertNotSame(bee, GameCanvas.actors[i]);
        }
        final EnemySprite drop = GameCanvas.dropItem;
        assertNotNull("the roll drops an item", drop);
        assertEquals("attack boost", 2, drop.action);

        // The hero first walks 40 pixels past the item on its own side, then crosses to 10 pixels
        // beyond it, so the pickup happens while walking over it. For example, with the hero left
        // of an item at 300, it goes to 260 and then to 310.
        int side = hero.posX < drop.posX ? -1 : 1;
        GameHarness.walkTo(drop.posX + side * 40);
        GameHarness.walkTo(drop.posX - side * 10);
        assertNull("collected", GameCanvas.dropItem);
        assertFalse(drop.visible);
        assertTrue(EnemySprite.attackBoostActive);
        assertEquals("attack hint", 3, GameCanvas.hintType);
        GameHarness.waitFor("the boost's timer bar runs", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.attackBarTimer > 2;
            }
        });
    }
}
