import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest {

    @Test
    public void theLogoGivesWayToTheTitleMenu() throws Exception {
        ShooterMIDlet midlet = Emulator.start();
        ShooterGame game = midlet.game;
        Emulator.waitFor("the logo", () -> game.menuPending && game.transitionState == 2);
        Emulator.waitFor("the title menu", () -> game.transitionState == 1);
        assertTrue(game.menuItems == ShooterGame.mainMenuItems);
        assertArrayEquals(new String[]{"Play", "New game", "Status", "Ranking", "Online ranking", "Settings", "Story",
                "Controls", "About", "Exit"}, game.menuItems);
        assertEquals(0, game.menuKind);
    }
}
