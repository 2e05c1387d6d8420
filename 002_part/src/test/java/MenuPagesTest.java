/*
 * Opens each title menu item in turn in the headless emulator, checks what its page shows, and
 * goes back to the title menu before the next one; a new game with coins set asks first and clears
 * them, and Play comes last, leaving the test on the stage select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuPagesTest {

    /**
     * Waits until the page takes keys, so that the press is not lost mid-slide, then presses -7
     * and waits for the title menu items to come back.
     */
    static void back(ShooterMIDlet midlet) throws Exception {
        Emulator.settle(midlet.game);
        Emulator.press(midlet, -7);
        Emulator.waitFor("the title menu", () -> midlet.game.menuItems == ShooterGame.mainMenuItems);
    }

    @Test
    public void eachTitleMenuItemOpensItsPage() throws Exception {
        ShooterMIDlet midlet = Emulator.toTitleMenu();
        ShooterGame game = midlet.game;

        Emulator.choose(midlet, "Status");
        Emulator.waitFor("the status", () -> game.menuKind == 2);
        assertEquals(Resources.text(20), game.menuTitle);
        assertEquals("80", game.menuValues[4]);
        back(midlet);

        Emulator.choose(midlet, "Ranking");
        Emulator.waitFor("the ranking", () -> game.messageKind == 13);
        assertEquals("1. - - - - 0", game.menuItems[0]);
        back(midlet);

        Emulator.choose(midlet, "Settings");
        Emulator.waitFor("the settings", () -> game.menuItems == Resources.settingLabels);
        // The third setting is expected to be a toggle shown off, in step with Emulator.start
        // clearing settingFlags[2].
        assertTrue(game.itemToggled[2] && game.itemState[0] && !game.itemState[2]);
        back(midlet);

        String[] pages = {"Story", "Controls", "About"};
        int[] texts = {26, 27, 28};
        for (int i = 0; i < pages.length; i++) {
            Emulator.choose(midlet, pages[i]);
            Emulator.waitFor(pages[i], () -> game.menuKind == 1 && game.messageKind == 0);
            // Only the first item is compared, as the start of the whole text.
            assertTrue(Resources.text(texts[i]).startsWith(game.menuItems[0]));
            back(midlet);
        }

        // With a score, a new game asks first, then starts afresh at the stage select.
        Emulator.set("coins", 100);
        Emulator.choose(midlet, "New game");
        Emulator.waitFor("the reset question", () -> game.messageKind == 9);
        Emulator.settle(game);
        // Key -6 answers the question yes: the stage select follows and the coins read back as 0.
        Emulator.press(midlet, -6);
        Emulator.waitFor("the stage select", () -> game.menuItems == game.stageLabels);
        assertEquals(0, Emulator.get("coins"));
        back(midlet);

        Emulator.choose(midlet, "Play");
        Emulator.waitFor("the stage select", () -> game.menuItems == game.stageLabels);
    }
}
