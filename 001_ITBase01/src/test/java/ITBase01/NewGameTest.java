package ITBase01;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLeadsThroughTheStoryAndRunnerChoiceToTheLevelIntro() throws Exception {
        ITGame01 game = Emulator.toMainMenu();
        Emulator.choose(game, "New game");
        Emulator.waitFor("the story", () -> game.controller.state == 7 && game.controller.painter.state == 2);
        Emulator.press(game, 53);
        Emulator.waitFor("the runner choice", () -> game.gameState == 4);
        Emulator.press(game, 54);
        assertEquals(1, game.selection);
        Emulator.press(game, 52);
        Emulator.press(game, 52);
        assertEquals(3, game.selection);
        assertEquals(28 + 3 * 30, game.controller.objects[game.cursorIndex].posX);
        game.canvas.keyPressed(53);
        Emulator.waitFor("the confirm blink", () -> game.gameState == 5);
        game.canvas.keyReleased(53);
        Emulator.waitFor("the level intro", () -> game.gameState == 6);
        assertEquals(0, game.level);
    }
}
