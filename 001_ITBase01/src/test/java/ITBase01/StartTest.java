/*
 * Starts the game cold and waits for the second splash, state 2 with image 1, to give way to the
 * main menu in state 900.
 */
package ITBase01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashesGiveWayToTheMainMenu() throws Exception {
        ITGame01 game = Emulator.start();
        Emulator.waitFor("the second splash", () -> game.gameState == 2 && game.canvas.imageIndex == 1);
        Emulator.waitFor("the main menu", () -> game.gameState == 900);
        MenuList menu = game.controller.painter;
        // Menu state 3 is the one the other tests wait for once a menu shows; each row shows the
        // label that its option's index 2 points at.
        assertEquals(3, menu.state);
        String[] shown = new String[menu.labels.length];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = menu.labels[i][menu.options[i][2]];
        }
        // A first start has no level to continue.
        assertArrayEquals(new String[]{"New game", "Control: touch", "Sound: on", "Instructions", "Story", "Exit"}, shown);
    }
}
