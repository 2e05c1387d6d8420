import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StoryTest {

    @Test
    public void theFirstStageShowsItsTextThenItsStoryPages() throws Exception {
        ShooterMIDlet midlet = Emulator.toTitleMenu();
        ShooterGame game = midlet.game;
        Emulator.choose(midlet, "Play");
        Emulator.waitFor("the stage select", () -> game.menuItems == game.stageLabels);
        Emulator.choose(midlet, "The village");
        Emulator.waitFor("the stage text", () -> game.menuKind == 1 && game.messageKind == 8);
        assertEquals("The village", game.menuTitle);
        Emulator.settle(game);
        Emulator.press(midlet, -6);
        Emulator.waitFor("the story", () -> Emulator.inState(22, 0));
        assertEquals(2, game.wrappedLines.length);
        assertNotNull(game.portraitFrames[0]);
        assertEquals(Resources.text(67), join(game.wrappedLines[0]));
        assertEquals(Resources.text(68), join(game.wrappedLines[1]));
        while (!Emulator.inState(31, 0)) {
            Emulator.press(midlet, Resources.KEY_NUM5);
        }
        assertEquals(2, ShooterGame.enemyCount);
    }

    static String join(String[] lines) {
        StringBuffer b = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            b.append(' ').append(lines[i]);
        }
        return b.toString();
    }
}
