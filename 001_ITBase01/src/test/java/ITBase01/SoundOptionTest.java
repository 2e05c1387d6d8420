/*
 * Turns sound off from the main menu and checks that the item's label flips and that playSound
 * then starts nothing, leaving playingSound at -1.
 */
package ITBase01;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundOptionTest {

    @Test
    public void theSoundOptionSilencesTheGame() throws Exception {
        ITGame01 game = Emulator.toMainMenu();
        Emulator.choose(game, "Sound: on");
        Emulator.waitFor("sound off", () -> game.soundOption == 0);
        MenuList menu = game.controller.painter;
        assertEquals("Sound: off", menu.labels[menu.selectedIndex][menu.options[menu.selectedIndex][2]]);
        game.canvas.playSound(4, 1);
        assertEquals(-1, game.canvas.playingSound);
    }
}
