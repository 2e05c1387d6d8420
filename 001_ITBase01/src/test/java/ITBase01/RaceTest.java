/*
 * Runs a whole race with up held and checks that the camera follows the runner. The finish must
 * set gameOver and the state that matches the place, and the next press must release the race.
 */
package ITBase01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    @Test
    public void aRaceRunsFromTheStartToTheFinish() throws Exception {
        ITGame01 game = Emulator.toMainMenu();
        Emulator.toRace(game);
        assertEquals(2, game.opponents.length);
        assertEquals(4, game.objects.length);
        int startY = game.player.y;
        // Up held all the way.
        game.canvas.keyPressed(50);
        Emulator.waitFor("the player to speed up", () -> game.player.y > startY + 100);
        // The camera's top is above the map's last screen, so it has scrolled along with the
        // runner.
        assertTrue(game.map.camera.pixelY < game.map.heightPx - game.canvas.height);
        Emulator.waitFor("the end of the race", () -> game.gameState == 85 || game.gameState == 100);
        game.canvas.keyReleased(50);
        assertTrue(game.gameOver);
        assertTrue(game.player.y >= game.map.length);
        // Place 0 is first: a win gives state 85 and raises the level from 0 to 1, below
        // levelCount 2; a loss gives state 100 and leaves level 0.
        boolean won = game.player.data[16] == 0;
        assertEquals(won ? 85 : 100, game.gameState);
        assertEquals(won ? 1 : 0, game.level);
        Emulator.press(game, 53);
        // 85 leads to the next intro and 100 back to the runner choice, and both release the map
        // first.
        Emulator.waitFor("the next step", () -> game.gameState == (won ? 6 : 4));
        assertNull(game.map);
    }
}
