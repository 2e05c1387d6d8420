import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void aGameOverWithAHighScoreTakesTheNameIntoTheRanking() throws Exception {
        ShooterMIDlet midlet = Emulator.toTitleMenu();
        ShooterGame game = midlet.game;
        Emulator.toStage(midlet);
        Emulator.set("totalScore", 1234);
        // Down with no energy left: the death animation, then the game over.
        ShooterGame.player.energy = 0;
        ShooterGame.player.setAnim(12);
        Emulator.waitFor("the game over", () -> Emulator.inState(34, 0));
        Emulator.press(midlet, Resources.KEY_NUM5);
        Emulator.waitFor("the name entry", () -> Display.getDisplay(midlet).getCurrent() == game.nameForm && game.nameForm != null);
        assertEquals(0, game.selectedSlot);
        java.lang.reflect.Field submit = ShooterGame.class.getDeclaredField("submitCommand");
        submit.setAccessible(true);
        // An empty name: its page on the canvas, then the back key goes back to the Form.
        game.nameField.setString("");
        game.commandAction((javax.microedition.lcdui.Command) submit.get(game), game.nameForm);
        Emulator.waitFor("the empty name page", () -> Display.getDisplay(midlet).getCurrent() == midlet.resources && game.messageKind == 2);
        Emulator.settle(game);
        Emulator.press(midlet, -7);
        Emulator.waitFor("the name entry again", () -> Display.getDisplay(midlet).getCurrent() == game.nameForm);
        game.nameField.setString("ACE");
        game.commandAction((javax.microedition.lcdui.Command) submit.get(game), game.nameForm);

        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Resources.readRecord("hiscore")));
        assertEquals(1234, saved.readInt());
        assertEquals("ACE", saved.readUTF());
        // Asked to send the score; declined, the ranking shows the name.
        Emulator.waitFor("the upload question", () -> game.messageKind == 1);
        Emulator.settle(game);
        Emulator.press(midlet, -7);
        Emulator.waitFor("the ranking", () -> game.messageKind == 13);
        assertEquals("1. ACE - 1234", game.menuItems[0]);
        assertTrue(Display.getDisplay(midlet).getCurrent() == midlet.resources);
        // The Form hid the canvas, but no in-play menu waits for the next stage.
        assertFalse(game.exitRequested);
    }
}
