/*
 * Turns vibration and sound effects off through the settings menu, checks the saved record, then
 * starts a second ShooterMIDlet to see that both flags are read back from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theFirstTwoSettingsAreSavedAndReadBack() throws Exception {
        ShooterMIDlet midlet = Emulator.toTitleMenu();
        ShooterGame game = midlet.game;
        Emulator.choose(midlet, "Settings");
        Emulator.waitFor("the settings", () -> game.menuItems == Resources.settingLabels);
        Emulator.choose(midlet, Resources.settingLabels[1]);
        Emulator.waitFor("vibration off", () -> !Resources.settingFlags[1]);
        Emulator.choose(midlet, Resources.settingLabels[0]);
        Emulator.waitFor("sound effects off", () -> !Resources.settingFlags[0]);
        Emulator.settle(game);
        Emulator.press(midlet, -7);
        Emulator.waitFor("the title menu", () -> game.menuItems == ShooterGame.mainMenuItems);
        // Sound effects were turned off, so the record's first byte is 0.
        assertEquals(0, Resources.readRecord("settings")[0]);

        // A new start reads the first two back from the record.
        Resources.settingFlags[0] = true;
        Resources.settingFlags[1] = true;
        // Both flags were set true in memory just before, so only reading the record can turn them
        // off again during startApp.
        ShooterMIDlet again = new ShooterMIDlet();
        again.startApp();
        Emulator.waitFor("the title menu", () -> again.game.menuPending && again.game.transitionState == 1);
        assertFalse(Resources.settingFlags[0]);
        assertFalse(Resources.settingFlags[1]);
    }
}
