import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the stages rest on, with the first stage held in its menu so that the loop leaves the
 * sprites here alone.
 */
public class RulesTest {

    static Sprite character(int type) throws Exception {
        int[] v = ((int[][]) Emulator.get("charData"))[type - 1];
        Sprite s = new Sprite();
        s.load(type, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15],
                v[16], v[17], v[18], v[19], v[20], v[21], v[22], v[23], 1);
        return s;
    }

    static int ticksUntil(Sprite s, int state) {
        int ticks = 0;
        while (s.state != state && ticks < 100) {
            s.updateAnim();
            ticks++;
        }
        return ticks;
    }

    @Test
    public void hitsCombosAnglesAndPaths() throws Exception {
        ShooterMIDlet midlet = Emulator.toTitleMenu();
        ShooterGame game = midlet.game;
        Emulator.toStage(midlet);
        Emulator.press(midlet, -7);
        Emulator.waitFor("the menu", () -> game.menuPending);
        Sprite player = ShooterGame.player;

        // An enemy knocked down with energy left gets up, blinking and untouchable for a while.
        Sprite enemy = character(2);
        enemy.setStats(20, 3, 1, 0, 5);
        enemy.setPosition(100, 50, 0);
        enemy.setAnim(10);
        assertTrue(enemy.height < 0 && enemy.velZ < 0);
        int ticks = 0;
        while (enemy.state == 10 && ticks++ < 100) {
            enemy.chase(player);
        }
        assertEquals(0, enemy.state);
        assertEquals(-10, enemy.delay);
        enemy.updateAnim();
        assertEquals(-9, enemy.delay);

        // With no energy it leaves the game when it lands, and its rewards are counted.
        ShooterGame.enemies[ShooterGame.enemyCount++] = enemy;
        int coins = (Integer) Emulator.get("coinsLeft");
        enemy.energy = 0;
        enemy.setAnim(10);
        while (enemy.type != 0 && ticks++ < 200) {
            enemy.chase(player);
        }
        assertEquals(0, enemy.type);
        assertEquals(coins + 1, Emulator.get("coinsLeft"));

        // In reach it strikes, then rests; a hurt enemy goes back to standing.
        enemy = character(2);
        enemy.setStats(20, 3, 1, 0, 5);
        enemy.x = player.x + (10 << 16);
        enemy.y = player.y;
        enemy.chase(player);
        assertEquals(2, enemy.state);
        assertFalse(enemy.facingRight);
        ticksUntil(enemy, 0);
        enemy.chase(player);
        assertEquals(0, enemy.state);
        enemy.setAnim(9);
        assertEquals(2, ticksUntil(enemy, 0));

        // The combo: each strike that ends leads on to the next; the drones end it.
        Sprite hero = character(1);
        for (int strike = 2; strike <= 4; strike++) {
            hero.setAnim(strike);
            ticksUntil(hero, 0);
            assertEquals(strike - 1, hero.comboStep);
        }
        hero.setAnim(7);
        ticksUntil(hero, 0);
        assertEquals(0, hero.comboStep);
        // Alive until the death animation is over.
        hero.setAnim(12);
        for (int i = 0; i < 3; i++) {
            hero.updateAnim();
            assertTrue(hero.isAlive());
        }
        hero.updateAnim();
        assertFalse(hero.isAlive());

        // Angles of 256 a turn from the tangent table, headings from the sine table.
        assertEquals(0, ShooterGame.angleBetween(0, 0, 10 << 16, 0));
        assertEquals(32, ShooterGame.angleBetween(0, 0, 10 << 16, 10 << 16));
        assertEquals(64, ShooterGame.angleBetween(0, 0, 0, 10 << 16));
        assertEquals(128, ShooterGame.angleBetween(0, 0, -(10 << 16), 0));
        assertEquals(192, ShooterGame.angleBetween(0, 0, 0, -(10 << 16)));
        Sprite shot = new Sprite();
        ShooterGame.setHeading(shot, 64, 8);
        assertEquals(0, shot.velX);
        assertEquals(8 << 16, shot.velY);
        ShooterGame.setHeading(shot, 128, 8);
        assertEquals(-(8 << 16), shot.velX);

        // The perspective: a sprite twice as far is half as far from the centre.
        shot.type = 21;
        shot.placeAt(40, 20, 0);
        shot.updateBox();
        assertEquals(ShooterGame.screenWidth / 2 + 40, shot.screenX);
        shot.placeAt(40, 20, 80);
        shot.updateBox();
        assertEquals(ShooterGame.screenWidth / 2 + 20, shot.screenX);
        assertEquals(ShooterGame.screenHeight / 2 + 10, shot.screenY);
        assertEquals(8, shot.scaled(16));
    }
}
