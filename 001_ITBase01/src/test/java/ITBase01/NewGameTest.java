/*
 * Plays a new game from the main menu through the story and the runner choice into the race,
 * checking the selection, where the cursor sits, and the stats the chosen runner and the rivals
 * start with.
 */
package ITBase01;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLeadsThroughTheStoryAndRunnerChoiceToTheRace() throws Exception {
        ITGame01 game = Emulator.toMainMenu();
        Emulator.choose(game, "New game");
        Emulator.waitFor("the story", () -> game.controller.state == 7 && game.controller.painter.state == 2);
        Emulator.press(game, 53);
        Emulator.waitFor("the runner choice", () -> game.gameState == 4);
        Emulator.press(game, 54);
        assertEquals(1, game.selection);
        // Key 52 moves the choice left: selection = (selection + dirX + 4) % 4 gives (1 - 1 + 4) %
        // 4 = 0, then (0 - 1 + 4) % 4 = 3.
        Emulator.press(game, 52);
        Emulator.press(game, 52);
        assertEquals(3, game.selection);
        // From x 28 the cursor moves 30 px per runner, so with runner 3 it is at 118.
        assertEquals(28 + 3 * 30, game.controller.objects[game.cursorIndex].posX);
        game.canvas.keyPressed(53);
        Emulator.waitFor("the confirm blink", () -> game.gameState == 5);
        game.canvas.keyReleased(53);
        Emulator.waitFor("the level intro", () -> game.gameState == 6);
        assertEquals(0, game.level);
        // Bear races with low top speed and high power; the rivals are the first two others.
        Emulator.press(game, 53);
        Emulator.waitFor("the race", () -> game.gameState == 50);
        // runnerStats[3] is {15, 9}. startRace lowers by one each rival id not above the choice,
        // so with 3 chosen their ids end below it.
        assertEquals(3, game.player.data[6]);
        assertEquals(9, game.player.data[11]);
        assertEquals(15, game.player.data[10]);
        assertEquals(0, game.opponents[0].data[6]);
        assertEquals(1, game.opponents[1].data[6]);
    }
}
