/*
 * Drives a main menu, started once for the class, into the instructions and the story and back. It
 * also checks a MenuList built on its own: painting one item, wrapping a long line into rows of
 * labels, and answering a command pressed twice.
 */
package ITBase01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuBoxTest {

    /**
     * Started once in start and used by the menu test; the box test builds its own MenuList and
     * never touches it.
     */
    static ITGame01 game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.toMainMenu();
    }

    @Test
    public void instructionsAndStoryScrollAndReturnToTheMenu() throws Exception {
        Emulator.choose(game, "Instructions");
        Emulator.waitFor("the instructions", () -> game.controller.state == 6 && game.controller.painter.state == 2);
        // Taken once the text shows; 300 ms later, about six ticks of the 50 ms loop, the offset
        // must have fallen, so the text scrolls up by itself.
        int start = game.controller.painter.scrollOffset;
        Thread.sleep(300);
        assertEquals(true, game.controller.painter.scrollOffset < start);
        // Key code 53 is the digit 5 in MIDP; it leaves the text, and the menu is back when its
        // painter state is 3 again.
        Emulator.press(game, 53);
        Emulator.waitFor("the menu again", () -> game.controller.state == 0 && game.controller.painter.state == 3);

        Emulator.choose(game, "Story");
        Emulator.waitFor("the story", () -> game.controller.state == 7 && game.controller.painter.state == 2);
        Emulator.press(game, 53);
        Emulator.waitFor("the menu again", () -> game.controller.state == 0 && game.controller.painter.state == 3);
        // After both texts the controller still runs the menu through game state 900, whose tick
        // only calls chooseState.
        assertEquals(900, game.gameState);
    }

    @Test
    public void aBoxPaintsOneItemWrapsByCharactersAndAnswersEverySoftKeyPress() throws Exception {
        // Sized as a 176 x 208 screen and apart from any game state.
        MenuList box = new MenuList(176, 208);
        box.addItemAt(0, "Continue", 1);
        box.selectFirstItem();
        // Paints into an off-screen image; the test needs only that this does not throw.
        box.forcePaint(Image.createImage(176, 208));

        box.reset();
        String text = "Él corrió más rápido que nadie por la pista de montaña, sin caer ni una vez.";
        // The rows joined with single spaces give the text back, so each break falls on a space
        // that is dropped and no accented character is lost or split.
        box.wrapText(0, text);
        StringBuilder lines = new StringBuilder(box.labels[0][0]);
        for (int i = 1; i < box.labels.length; i++) {
            lines.append(' ').append(box.labels[i][0]);
        }
        assertTrue(box.labels.length > 1);
        assertEquals(text, lines.toString());

        // An item with two labels, shown as a soft-key command, is pressed twice.
        box.reset();
        box.addOption(0, new String[]{"Sound: on", "Sound: off"}, 11, 0);
        Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        box.attach(canvas);
        box.commandAction(box.commands[0], canvas);
        // handleKey(0) answers the option's id, 11, after each of the two presses, not just the
        // first.
        assertEquals(11, box.handleKey(0));
        box.commandAction(box.commands[0], canvas);
        assertEquals(11, box.handleKey(0));
    }
}
