import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ShooterMIDlet in MicroEmulator with no display and its JAD, as the README's command does
 * with a window, and drives it through its canvas while its own loop runs.
 */
class Emulator {

    static ShooterMIDlet start() {
        Headless.main(new String[]{"--appclassloader", "system", "ShooterMIDlet", "--propertiesjad", "ShooterGame.jad"});
        // There is no sound device here: the music stays off.
        Resources.settingFlags[2] = false;
        return (ShooterMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * A key held for a few ticks of the game loop, then let go.
     */
    static void press(ShooterMIDlet midlet, int keyCode) throws InterruptedException {
        midlet.resources.keyPressed(keyCode);
        Thread.sleep(150);
        midlet.resources.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /**
     * The title menu, once the logo has given way to it.
     */
    static ShooterMIDlet toTitleMenu() throws InterruptedException {
        ShooterMIDlet midlet = start();
        ShooterGame game = midlet.game;
        waitFor("the title menu", () -> game.menuPending && game.transitionState == 1 && game.menuItems == ShooterGame.mainMenuItems);
        return midlet;
    }

    /**
     * Moves the menu to the item and selects it.
     */
    static void choose(ShooterMIDlet midlet, String label) throws InterruptedException {
        ShooterGame game = midlet.game;
        settle(game);
        while (!game.menuItems[game.selectedIndex].equals(label)) {
            press(midlet, Resources.KEY_NUM8);
            settle(game);
        }
        press(midlet, Resources.KEY_NUM5);
    }

    /**
     * Waits until a menu or text page has faded in and stopped sliding, so that it takes keys.
     */
    static void settle(ShooterGame game) throws InterruptedException {
        waitFor("the menu to settle", () -> game.menuPending && game.transitionState == 1
                && game.slideOffset == 0 && game.vertOffset == 0 && game.horizOffset == 0);
    }

    static Object get(String field) throws Exception {
        Field f = ShooterGame.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String field, Object value) throws Exception {
        Field f = ShooterGame.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int state() throws Exception {
        return (Integer) get("screenState");
    }

    static boolean inState(int screenState, int gameMode) {
        try {
            return state() == screenState && (Integer) get("gameMode") == gameMode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * From the title menu: the first stage, its text and story pages, to its brawler stage.
     */
    static void toStage(ShooterMIDlet midlet) throws Exception {
        ShooterGame game = midlet.game;
        choose(midlet, game.mainMenuLabels[0]);
        waitFor("the stage select", () -> game.menuItems == game.stageLabels);
        choose(midlet, game.stageLabels[0]);
        waitFor("the stage text", () -> game.menuKind == 1 && game.messageKind == 8);
        settle(game);
        press(midlet, -6);
        waitFor("the story", () -> inState(22, 0));
        while (!inState(31, 0)) {
            press(midlet, Resources.KEY_NUM5);
        }
        waitFor("the stage's banner", () -> !game.bannerActive);
    }

    /**
     * Plays the brawler stage: walks up to the first enemy and strikes, until the stage ends. The
     * player's energy is kept up, so that the stage ends cleared.
     */
    static void fight(ShooterMIDlet midlet) throws Exception {
        long end = System.currentTimeMillis() + 240000;
        while (state() == 31) {
            assertTrue("the brawler stage to end", System.currentTimeMillis() < end);
            Sprite p = ShooterGame.player;
            p.energy = p.maxEnergy;
            Sprite e = ShooterGame.enemyCount > 0 ? ShooterGame.enemies[0] : null;
            int key = Resources.KEY_NUM5;
            if (e == null) {
                key = 0;
            } else if (e.x > p.x + (20 << 16)) {
                key = Resources.KEY_NUM6;
            } else if (e.x < p.x - (20 << 16)) {
                key = Resources.KEY_NUM4;
            } else if (e.y > p.y + (3 << 16)) {
                key = Resources.KEY_NUM8;
            } else if (e.y < p.y - (3 << 16)) {
                key = Resources.KEY_NUM2;
            }
            if (key == 0) {
                Thread.sleep(50);
            } else {
                press(midlet, key);
            }
        }
    }

    /**
     * Plays the shooting stage: steers the crosshair onto the first enemy and fires, homing shots
     * too, energy kept up, until the stage ends.
     */
    static void shoot(ShooterMIDlet midlet) throws Exception {
        long end = System.currentTimeMillis() + 240000;
        while (state() == 31) {
            assertTrue("the shooting stage to end", System.currentTimeMillis() < end);
            Sprite p = ShooterGame.player;
            p.energy = p.maxEnergy;
            Sprite e = ShooterGame.enemyCount > 0 ? ShooterGame.enemies[0] : null;
            Sprite aim = ShooterGame.crosshair;
            int key = Resources.KEY_NUM5;
            if (e != null && e.delay == 0 && e.screenX < aim.screenX - 8) {
                key = Resources.KEY_NUM4;
            } else if (e != null && e.delay == 0 && e.screenX > aim.screenX + 8) {
                key = Resources.KEY_NUM6;
            }
            press(midlet, key);
            press(midlet, key == Resources.KEY_NUM5 ? Resources.KEY_POUND : Resources.KEY_NUM5);
        }
    }
}
