/*
 * Checks the hero's moves in level 1, in order. Holding right runs and releasing idles. A double
 * tap left dashes and faces left. Up jumps and lands on the same row, and fire punches. The #, *
 * and 9 keys cast the shield, wave and dash attack for 50, 40 and 50 energy. Finally a frame is
 * painted offscreen and its pixels checked for a full life bar and a partly filled magic bar.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HeroTest {
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so pixels compare with plain 0xRRGGBB colours.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void heroRunsDashesJumpsAttacksAndUsesSpecialsWithLifeAndMagicBars() {
        GameCanvas canvas = GameHarness.startToTitle();
        GameHarness.playLevel(1);
        final EnemySprite hero = GameHarness.hero();
        int x = hero.posX;
        canvas.keyPressed(GameHarness.RIGHT);
        GameHarness.frames(3);
        assertEquals("run", 1, hero.action);
        canvas.keyReleased(GameHarness.RIGHT);
        GameHarness.frames(2);
        assertEquals(0, hero.action);
        assertTrue(hero.posX > x);
        // press ends with the key released and one frame passed, so pressing again straight after
        // is the second tap of a double tap.
        GameHarness.press(GameHarness.LEFT);
        canvas.keyPressed(GameHarness.LEFT);
        GameHarness.frames(2);
        assertEquals("a double tap dashes", 2, hero.action);
        assertTrue(hero.mirrored);
        canvas.keyReleased(GameHarness.LEFT);
        GameHarness.frames(2);

        final int groundY = hero.posY;
        GameHarness.tap(GameHarness.UP, "the jump", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 3 && hero.posY < groundY;
            }
        });
        GameHarness.waitFor("the landing", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 0;
            }
        });
        assertEquals(groundY, hero.posY);
        GameHarness.tap(GameHarness.FIRE, "a punch", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 4;
            }
        });

        // Four frames let the punch finish so the next key is not taken as part of it.
        GameHarness.frames(4);
        GameHarness.tap(35, "the shield", new GameHarness.Condition() {
            public boolean holds() {
                return hero.specialActive;
            }
        });
        assertEquals(EnemySprite.maxEnergy - 50, hero.energy);
        assertTrue(GameCanvas.heroProtect.visible);
        GameHarness.tap(42, "the wave", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 10;
            }
        });
        assertEquals(EnemySprite.maxEnergy - 90, hero.energy);
        GameHarness.waitFor("the wave ends", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 0;
            }
        });
        GameHarness.tap(57, "the dash attack", new GameHarness.Condition() {
            public boolean holds() {
                return hero.action == 9;
            }
        });
        // The costs add up to 50 + 40 + 50 = 140; from the 200 named in the bar check, 60 remain.
        assertEquals(EnemySprite.maxEnergy - 140, hero.energy);

        // An offscreen image of screen size receives a full paint, so the test reads exactly what
        // would be drawn.
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.paint(screen.getGraphics());
        int bar = 0x3c5aff;
        assertEquals("full life bar", bar, pixel(screen, 80, 10));
        // At x 40 the magic bar is drawn and at x 50 it is not, as 60 of 200 fills less of its bar
        // than full life fills at x 80.
        assertEquals("magic bar at 60 of 200", bar, pixel(screen, 40, 15));
        assertTrue("magic bar ends early", pixel(screen, 50, 15) != bar);
    }
}
