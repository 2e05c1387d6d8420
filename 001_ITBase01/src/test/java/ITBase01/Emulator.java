package ITBase01;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ITGame01 in MicroEmulator with no display, as the README's command does with a window,
 * and drives it through its canvas while its own loop runs.
 */
class Emulator {

    static ITGame01 start() {
        Headless.main(new String[]{"--appclassloader", "system", "ITBase01.ITGame01"});
        return (ITGame01) MIDletBridge.getCurrentMIDlet();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * A key held for a few ticks of the game loop, then let go.
     */
    static void press(ITGame01 game, int keyCode) throws InterruptedException {
        game.canvas.keyPressed(keyCode);
        Thread.sleep(200);
        game.canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    static ITGame01 toMainMenu() throws InterruptedException {
        ITGame01 game = start();
        waitFor("the main menu", () -> game.gameState == 900 && game.controller.state == 0);
        Thread.sleep(100);
        return game;
    }

    /**
     * Moves the menu's marker to the item whose label is shown, and fires it.
     */
    static void choose(ITGame01 game, String label) throws InterruptedException {
        // The menu is built within the tick that opened it.
        Thread.sleep(100);
        MenuList menu = game.controller.painter;
        int item = 0;
        while (!menu.labels[item][menu.options[item][2]].equals(label)) {
            item++;
        }
        while (menu.selectedIndex != item) {
            press(game, menu.selectedIndex < item ? 56 : 50);
        }
        press(game, 53);
    }

    /**
     * From the main menu: a new game, the story left, the first runner chosen, the race started.
     */
    static void toRace(ITGame01 game) throws InterruptedException {
        choose(game, "New game");
        waitFor("the story", () -> game.controller.state == 7 && game.controller.painter.state == 2);
        press(game, 53);
        waitFor("the runner choice", () -> game.gameState == 4);
        press(game, 53);
        waitFor("the level intro", () -> game.gameState == 6);
        press(game, 53);
        waitFor("the race", () -> game.gameState == 50);
    }
}
