/*
 * Pauses a race with key -6, visits the instructions and continues. It pauses again with -7 and
 * lets the credits run back to the main menu, which releases the race. A third race is left by the
 * Main menu item.
 */
package ITBase01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theSoftKeyPausesTheRaceAndItsMenuWorks() throws Exception {
        ITGame01 game = Emulator.toMainMenu();
        Emulator.toRace(game);
        Emulator.press(game, -6);
        // State 900 only calls chooseState, so runRace is not called and the units stay put.
        Emulator.waitFor("the pause menu", () -> game.gameState == 900 && game.controller.state == 1);
        Emulator.choose(game, "Instructions");
        Emulator.waitFor("the instructions", () -> game.controller.state == 6);
        Emulator.press(game, 53);
        Emulator.waitFor("the pause menu again", () -> game.controller.state == 1 && game.controller.painter.state == 3);
        Emulator.choose(game, "Continue");
        Emulator.waitFor("the race again", () -> game.gameState == 50);

        Emulator.press(game, -7);
        Emulator.waitFor("the pause menu", () -> game.controller.state == 1);
        Emulator.choose(game, "Credits");
        Emulator.waitFor("the credits", () -> game.gameState == 75 && game.creditsMode);
        // The credits start at texts[13][1]: modeTimer is reset to 0 when the state changes and is
        // raised before each line is read.
        Emulator.waitFor("the first line", () -> game.texts[13][1].equals(game.canvas.message));
        Emulator.waitFor("the last line", () -> game.texts[13][3].equals(game.canvas.message));
        Emulator.waitFor("the main menu", () -> game.gameState == 900 && game.controller.state == 0);
        // State 99 calls releaseRace after the last line, so the map is gone by the time the menu
        // is back.
        assertNull(game.map);
        assertTrue(!game.creditsMode);

        Emulator.toRace(game);
        Emulator.press(game, -6);
        Emulator.choose(game, "Main menu");
        Emulator.waitFor("the main menu", () -> game.controller.state == 0 && game.gameState == 900);
        assertNull(game.player);
        // releaseRace ends in initChoice, which keeps only the runner choice's cursor and icon,
        // hence two objects.
        assertEquals(2, game.controller.objectCount);
    }
}
