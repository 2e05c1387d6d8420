/*
 * Builds the canvas and the game on the first startApp, links each to the other, shows the canvas
 * and starts its loop; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the canvas and the game, joins them and starts the loop.
 */
public final class ShooterMIDlet extends MIDlet {

    Resources resources;
    ShooterGame game;

    protected void startApp() {
        // A null canvas marks the first start, so a later startApp skips the setup.
        if (resources == null) {
            Resources.midlet = this;
            resources = new Resources();
            game = new ShooterGame(this);
            ShooterGame.resources = resources;
            resources.game = game;
            Display.getDisplay(this).setCurrent(resources);
            resources.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        notifyDestroyed();
    }
}
