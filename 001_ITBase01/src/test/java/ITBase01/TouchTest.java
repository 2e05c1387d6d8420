/*
 * Taps the Story row twice, once to mark it and once to open it. In a race it uses the touch pad:
 * a first touch sets the centre and reads as fire 2, a drag to the left steers, and letting go
 * clears the direction.
 */
package ITBase01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest {

    @Test
    public void tapsChooseMenuItemsAndSteerTheRunner() throws Exception {
        ITGame01 game = Emulator.toMainMenu();
        MenuList menu = game.controller.painter;
        // The bottom of the Story row, as it is drawn.
        int rowY = menu.textY + menu.scrollOffset + 5 * (menu.totalItemHeight / menu.options.length) - 2;
        game.canvas.pointerPressed(menu.boxX + 10, rowY);
        assertEquals(4, menu.selectedIndex);
        game.canvas.pointerPressed(menu.boxX + 10, rowY);
        Emulator.waitFor("the story", () -> game.controller.state == 7);
        Emulator.press(game, 53);
        Emulator.waitFor("the menu again", () -> game.controller.state == 0 && menu.state == 3);

        Emulator.toRace(game);
        // Control mode 1: the first touch sets the pad's centre, a drag to its left steers left.
        game.canvas.pointerPressed(88, 100);
        Thread.sleep(200);
        assertEquals(2, game.fire);
        game.canvas.pointerDragged(40, 100);
        // Read after the drag, so the runner must have moved more than 8 px left by steering
        // alone.
        int x = game.player.x;
        Emulator.waitFor("the runner to move left", () -> game.player.x < x - 8);
        assertEquals(-1, game.dirX);
        game.canvas.pointerReleased(40, 100);
        Emulator.waitFor("the input to clear", () -> game.dirX == 0);
        assertTrue(game.player.data[0] != 0);
    }
}
