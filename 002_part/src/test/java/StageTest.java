import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

    @Test
    public void clearingBothHalvesOfTheFirstStageOpensTheSecond() throws Exception {
        ShooterMIDlet midlet = Emulator.toTitleMenu();
        ShooterGame game = midlet.game;
        Emulator.toStage(midlet);
        Emulator.fight(midlet);
        // Every wave cleared: the tally.
        assertEquals(32, Emulator.state());
        assertEquals(2, ShooterGame.subStage);
        assertEquals(0, ShooterGame.enemyCount);
        while (!Emulator.inState(31, 1) || game.menuPending) {
            Emulator.press(midlet, Resources.KEY_NUM5);
        }
        Emulator.waitFor("the stage's banner", () -> !game.bannerActive);
        int score = (Integer) Emulator.get("totalScore");
        assertTrue(score > 0);

        // The shooting stage of the same stage, then its tally and the stage select.
        assertEquals(0, ShooterGame.stageIndex);
        Emulator.shoot(midlet);
        assertEquals(32, Emulator.state());
        Emulator.set("totalScore", 70000 + (Integer) Emulator.get("totalScore"));
        Emulator.set("magic", 300);
        while (game.menuItems != game.stageLabels) {
            Emulator.press(midlet, Resources.KEY_NUM5);
        }
        assertEquals(1, Emulator.get("maxStage"));
        assertEquals("The forest", game.stageLabels[1]);
        assertEquals(1, Resources.readRecord("config")[5]);
        // A score over 65535 and magic over 255 come back whole from the saved config, as at the
        // next start.
        int saved = (Integer) Emulator.get("totalScore");
        Emulator.set("totalScore", 0);
        Emulator.set("magic", 0);
        Emulator.set("configBytes", Resources.readRecord("config"));
        java.lang.reflect.Method restore = ShooterGame.class.getDeclaredMethod("restoreConfig");
        restore.setAccessible(true);
        restore.invoke(game);
        assertTrue(saved > 70000);
        assertEquals(saved, Emulator.get("totalScore"));
        assertEquals(300, Emulator.get("magic"));
    }
}
