/*
 * Checks enemy behaviour across four levels. In level 1 a bee patrols, the torch animates and the
 * clouds drift; then the bee switches to chasing the hero and hits for 20. The level 2 boss fires
 * and shows its health bar once punched. The level 5 boss's strike shows its effect and hurts. The
 * level 6 spook stays hidden and cannot be hit until the hero comes near.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemiesTest {
    @Test
    public void enemiesPatrolChaseHitAndBossesStrikeWhileTheLevelAnimates() {
        final GameCanvas canvas = GameHarness.startToTitle();
        // a new game loads level 1 before its story page, and nothing moves until play
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(19);
        final EnemySprite bee = GameHarness.actorOfType(50);
        // This is read on the story page, before play, when the patrol has its first target but
        // has not moved toward it yet.
        assertEquals("a patrol first heads for its max corner", bee.patrolMaxX, bee.targetX);
        GameHarness.skipToPlay(1);
        final EnemySprite hero = GameHarness.hero();
        final EnemySprite torch = GameHarness.actorOfType(4);
        // Starting values are kept so the wait passes only after each has changed; the clouds must
        // move to a lower x.
        final int beeX = bee.posX, torchFrame = torch.frame, cloudX = GameCanvas.clouds[0].posX;
        GameHarness.waitFor("the bee patrols, the torch flickers and the clouds drift", new GameHarness.Condition() {
            public boolean holds() {
                return bee.posX != beeX && torch.frame != torchFrame && GameCanvas.clouds[0].posX < cloudX;
            }
        });
        // This stands the hero just inside the bee's patrol area, five pixels from its left bound.
        GameHarness.walkTo(bee.patrolMinX + 5);
        GameHarness.frames(1);
        assertEquals("the bee chases the hero", hero.posX, bee.targetX);
        GameHarness.waitFor("the bee hits the hero", new GameHarness.Condition() {
            public boolean holds() {
                return hero.health < EnemySprite.maxHealth;
            }
        });
        assertEquals("hit for the bee's attack power", EnemySprite.maxHealth - 20, hero.health);

        GameHarness.playLevel(2);
        final EnemySprite boss = GameHarness.actorOfType(2);
        GameHarness.approach(boss, 100);
        GameHarness.waitFor("boss 2 fires", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.bossFire.visible;
            }
        });
        GameHarness.approach(boss, 25);
        // A one-frame step toward the boss turns the hero to face it before punching.
        GameHarness.hold(boss.posX < GameHarness.hero().posX ? GameHarness.LEFT : GameHarness.RIGHT, 1);
        GameHarness.waitFor("the boss bar", new GameHarness.Condition() {
            public boolean holds() {
                // The condition punches one frame on every poll, so waiting keeps hitting until
                // the bar shows and boss health drops below 250.
                GameHarness.hold(GameHarness.FIRE, 1);
                return canvas.bossBarShown && canvas.bossHealth < 250;
            }
        });

        GameHarness.playLevel(5);
        final EnemySprite buddha = GameHarness.actorOfType(5);
        GameHarness.approach(buddha, 60);
        final int health = GameHarness.hero().health;
        GameHarness.waitFor("boss 5 strikes with its effect", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.buddhaEffect.visible;
            }
        });
        GameHarness.waitFor("the strike hurts", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.hero().health < health;
            }
        });

        GameHarness.playLevel(6);
        final EnemySprite spook = GameHarness.actorOfType(60);
        assertFalse(spook.targetReached);
        assertTrue("unseen, it takes no hits", spook.inAction);
        // At 28 pixels the hero is close enough for the spook to reach its target and appear.
        GameHarness.approach(spook, 28);
        GameHarness.waitFor("the spook appears", new GameHarness.Condition() {
            public boolean holds() {
                return spook.targetReached;
            }
        });
    }
}
