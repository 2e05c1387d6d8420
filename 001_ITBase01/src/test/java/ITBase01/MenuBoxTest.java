package ITBase01;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuBoxTest {

    @Test
    public void instructionsAndStoryScrollAndReturnToTheMenu() throws Exception {
        ITGame01 game = Emulator.toMainMenu();
        Emulator.choose(game, "Instructions");
        Emulator.waitFor("the instructions", () -> game.controller.state == 6 && game.controller.painter.state == 2);
        int start = game.controller.painter.scrollOffset;
        Thread.sleep(300);
        assertEquals(true, game.controller.painter.scrollOffset < start);
        Emulator.press(game, 53);
        Emulator.waitFor("the menu again", () -> game.controller.state == 0 && game.controller.painter.state == 3);

        Emulator.choose(game, "Story");
        Emulator.waitFor("the story", () -> game.controller.state == 7 && game.controller.painter.state == 2);
        Emulator.press(game, 53);
        Emulator.waitFor("the menu again", () -> game.controller.state == 0 && game.controller.painter.state == 3);
        assertEquals(900, game.gameState);
    }
}
