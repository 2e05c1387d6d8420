package ITBase01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * checkHit and the places, with the race held in its pause menu so that the units stay put.
 */
public class CheckHitTest {

    @Test
    public void checkHitAnswersAndThePlaces() throws Exception {
        ITGame01 game = Emulator.toMainMenu();
        Emulator.toRace(game);
        Emulator.press(game, -6);
        Emulator.waitFor("the pause menu", () -> game.controller.state == 1);
        UnitController player = game.player;
        UnitController rival = game.opponents[0];
        UnitController other = game.opponents[1];
        player.x = 84;
        player.y = 300;
        rival.x = 40;
        rival.y = 300;
        other.x = 130;
        other.y = 300;

        // A pick-up cell answers once, then is taken.
        assertEquals(51, game.checkHit(0, 80, 1004, 9, 8));
        assertEquals(0, game.cells[0][0]);
        assertEquals(100, game.checkHit(0, 80, 1004, 9, 8));

        // An attacking unit: the player 20, a rival 20 + its state; never the asker itself.
        rival.data[0] = 2;
        assertEquals(22, game.checkHit(0, 50, 315, 9, 8));
        assertEquals(100, game.checkHit(1, 50, 315, 9, 8));
        rival.data[0] = 1;
        player.data[0] = 3;
        assertEquals(20, game.checkHit(1, 70, 315, 9, 8));
        player.data[0] = 1;

        // A track object answers its kind.
        assertEquals(10, game.checkHit(0, 26, 595, 9, 8));

        // A body answers its id; an airborne one only while collisionActive is set, which is then
        // cleared.
        assertEquals(1, game.checkHit(0, 38, 310, 9, 8));
        player.data[0] = 4;
        assertEquals(100, game.checkHit(1, 82, 310, 9, 8));
        game.collisionActive = true;
        assertEquals(0, game.checkHit(1, 82, 310, 9, 8));
        assertFalse(game.collisionActive);

        // Places: further up the track is ahead.
        player.data[0] = 1;
        player.y = 1000;
        rival.y = 1500;
        other.y = 500;
        Emulator.choose(game, "Continue");
        Emulator.waitFor("the places", () -> player.data[16] == 1);
        assertEquals(0, rival.data[16]);
        assertEquals(2, other.data[16]);

        // A map of 200 x 90 px in 12 px tiles has whole tiles up to 192 x 84; a box in the strip
        // beyond them touches no tile.
        TileMap map = new TileMap(game, 200, 90, 12, 12, "/map.dat", new byte[]{1});
        map.markBlocked(new short[0]);
        assertEquals(1, map.regionCollisionFlag(20, 20, 10, 5));
        assertEquals(0, map.regionCollisionFlag(20, 85, 10, 3));
    }
}
