/*
 * Checks that choosing Exit on the title menu brings up a question, and that pressing key -6 on it
 * ends the MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        ShooterMIDlet midlet = Emulator.toTitleMenu();
        ShooterGame game = midlet.game;
        Emulator.choose(midlet, "Exit");
        Emulator.waitFor("the question", () -> game.messageKind == 12);
        // The page takes keys only once it has faded in and stopped sliding, so the press would
        // otherwise be lost.
        Emulator.settle(game);
        Emulator.press(midlet, -6);
        Emulator.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof ShooterMIDlet));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ShooterMIDlet);
    }
}
