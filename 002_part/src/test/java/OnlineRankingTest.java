/*
 * Runs the score server on a free local port, points scoreUrl at it, sends a top local score and
 * reads the online table back, then stops the server and expects the online ranking to show its
 * error page.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import scoreserver.ScoreServer;

public class OnlineRankingTest {

    @Test
    public void aScoreSentStandsInTheTableReadBack() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes before ScoreServer.start
        // binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer server = ScoreServer.start(port);
        ShooterMIDlet midlet = Emulator.toTitleMenu();
        ShooterGame game = midlet.game;
        game.scoreUrl = "http://127.0.0.1:" + port + "/scores";

        // After a name entry: asked to send, yes.
        game.highScoreNames[0][0] = "ACE";
        game.highScores[0][0] = 1234;
        game.showNameEntry();
        Emulator.settle(game);
        Emulator.press(midlet, -6);
        Emulator.waitFor("the online table", () -> game.messageKind == 13 && Resources.text(5).equals(game.menuTitle)
                && game.menuItems[0].startsWith("1."));
        // Row 1 of the score tables holds the online table read back, row 0 the local entry set
        // above.
        assertEquals("ACE", game.highScoreNames[1][0]);
        assertEquals(1234, game.highScores[1][0]);
        assertEquals("1. ACE - 1234", game.menuItems[0]);

        // With the server gone, the online ranking shows the error page.
        server.stop(0);
        MenuPagesTest.back(midlet);
        Emulator.choose(midlet, "Online ranking");
        Emulator.waitFor("the error page", () -> game.messageKind == 0 && game.menuItems[0].startsWith("The online"));
    }
}
