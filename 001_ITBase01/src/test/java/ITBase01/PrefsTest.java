/*
 * Checks that the sound setting and the level reached survive an exit. The first game quits by
 * Exit; a new ITGame01 started over the same record stores shows Continue and resumes at level 1.
 */
package ITBase01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PrefsTest {

    @Test
    public void exitSavesThePrefsAndTheNextStartContinues() throws Exception {
        ITGame01 game = Emulator.toMainMenu();
        // Exit ends the loop, whose last step is destroyApp and its savePrefs.
        game.level = 1;
        Emulator.choose(game, "Sound: on");
        Emulator.choose(game, "Exit");
        Emulator.waitFor("the loop to end", () -> !game.thread.isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ITGame01);

        // Started again, as the emulator's launcher does, over the same record stores.
        ITGame01 again = new ITGame01();
        again.startApp();
        Emulator.waitFor("the main menu", () -> again.gameState == 900);
        assertEquals(0, again.soundOption);
        // With a saved level the first item reads Continue where a first start shows New game.
        assertEquals("Continue", again.controller.painter.labels[0][0]);
        Emulator.choose(again, "Continue");
        Emulator.waitFor("the runner choice", () -> again.gameState == 4);
        assertEquals(1, again.level);
    }
}
