import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageSelectTest {

    @Test
    public void stagesBeyondTheFurthestReachedAreLocked() throws Exception {
        ShooterMIDlet midlet = Emulator.toTitleMenu();
        ShooterGame game = midlet.game;
        Emulator.choose(midlet, "Play");
        Emulator.waitFor("the stage select", () -> game.menuItems == game.stageLabels);
        String locked = "   ? ? ?   ";
        assertEquals("The village", game.stageLabels[0]);
        for (int i = 1; i < 6; i++) {
            assertEquals(locked, game.stageLabels[i]);
        }
        // A locked stage does nothing.
        Emulator.press(midlet, Resources.KEY_NUM8);
        Emulator.choose(midlet, locked);
        Thread.sleep(300);
        assertEquals(20, Emulator.state());

        // One stage further, with coins enough for the first extra entry, whose text it shows.
        MenuPagesTest.back(midlet);
        Emulator.set("maxStage", 1);
        Emulator.set("coins", 500);
        Emulator.choose(midlet, "Play");
        Emulator.waitFor("the stage select", () -> game.menuItems == game.stageLabels && game.stageLabels[1].equals("The forest"));
        assertEquals(locked, game.stageLabels[2]);
        assertEquals("Bonus", game.stageLabels[4]);
        assertEquals(locked, game.stageLabels[5]);
        Emulator.choose(midlet, "Bonus");
        Emulator.waitFor("the extra entry", () -> game.messageKind == 10);
        assertEquals(Resources.text(88), game.menuItems[0] + " " + game.menuItems[1]);
    }
}
