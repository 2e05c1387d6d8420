package ITBase01;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the canvas and the controller, holds the shared game state and runs the
 * game loop, one tick of logic and one frame about every 50 ms.
 */
public class ITGame01 extends MIDlet implements Runnable {

    GameCanvas canvas;
    GameController controller;
    TileMap map;
    UnitController player;
    UnitController[] opponents;
    UnitController[] objects;
    /**
     * Pick-up cells: {type, x, y} in map pixels. Type 1 is health, 2 is speed, 0 is taken.
     */
    int[][] cells;
    String[][] texts;
    Image[] spriteSheets;
    byte[][] frameData;
    Image hudImage;

    int gameState;
    int lastState;
    int level;
    int levelCount = 2;
    int selection;
    int cursorIndex;
    int iconIndex;
    int confirmTimer;
    boolean redraw;
    boolean hidden;
    int soundOption;
    int vibraOn = 1;
    int controlMode;
    int exitRequest;
    boolean creditsMode;
    boolean collisionEnabled;
    boolean collisionActive;
    int combo;
    boolean gameOver;
    int modeTimer;

    // Input copied from the canvas each tick, with last tick's vertical and fire.
    int key;
    int dirX;
    int dirY;
    int fire;
    int lastKeyVertical;
    int lastKeyFire;
    long logicStartTime;
    long logicEndTime;

    /**
     * Each runner's power (data[10]) and top speed (data[11]), as texts rows 27 and 26 name them:
     * Fox, Hare, Wolf, Bear.
     */
    static final int[][] runnerStats = {{5, 15}, {10, 15}, {10, 12}, {15, 9}};

    Random rnd = new Random();
    Thread thread;

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            controller = new GameController(this);
            controller.painter = new MenuList(canvas.width, canvas.height);
            initChoice();
            texts = controller.parseStrings(controller.readAll("/texts.txt"));
            controller.loadPrefs();
            if (controlMode == 0) {
                canvas.resetPad();
            }
            String[] names = {"/splash1.png", "/splash2.png", "/title.png", "/intro.png", "/win.png", "/lose.png"};
            for (int i = 0; i < names.length; i++) {
                canvas.images[i] = controller.loadImage(names[i]);
            }
            spriteSheets = new Image[]{controller.loadImage("/sprites.png")};
            frameData = new byte[][]{controller.readAll("/frames.dat")};
            hudImage = controller.loadImage("/hud.png");
            canvas.initAudio();
            gameState = 1;
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        exitRequest = 1;
        controller.savePrefs();
    }

    public void run() {
        while (exitRequest == 0) {
            long start = System.currentTimeMillis();
            tick();
            try {
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
        destroyApp(true);
        notifyDestroyed();
    }

    public void tick() {
        lastKeyVertical = dirY;
        lastKeyFire = fire;
        key = canvas.keyDigit;
        dirX = canvas.moveX;
        dirY = canvas.moveY;
        fire = canvas.fireAction;
        boolean pressed = fire != 0 && lastKeyFire == 0;
        logicStartTime = System.currentTimeMillis();
        switch (gameState) {
            case 1:
            case 2:
                // Each splash stays for two seconds, or until a key.
                canvas.imageIndex = (byte) (gameState - 1);
                if (++modeTimer > 40 || modeTimer > 2 && (key != 0 || dirX != 0 || dirY != 0 || fire != 0)) {
                    if (gameState == 1) {
                        gameState = 2;
                    } else {
                        openMainMenu();
                    }
                }
                break;
            case 3:
                controller.setState(7);
                break;
            case 4:
                if (dirX != 0) {
                    // A move is taken once per press.
                    selection = (selection + dirX + 4) % 4;
                    canvas.moveX = 0;
                }
                if (pressed) {
                    confirmTimer = 20;
                    gameState = 5;
                }
                break;
            case 5:
                if (--confirmTimer <= 0) {
                    gameState = 6;
                }
                break;
            case 6:
                canvas.imageIndex = 3;
                if (pressed) {
                    startRace();
                }
                break;
            case 50:
                if (fire == 1 || fire == -1) {
                    controller.setState(1);
                    break;
                }
                runRace();
                break;
            case 75:
                // One credit line after another, then the main menu.
                if (canvas.messageTimer == 0) {
                    if (++modeTimer < texts[13].length) {
                        canvas.initState();
                        canvas.message = texts[13][modeTimer];
                        canvas.messageTimer = 30;
                        canvas.messageStyle = 0;
                    } else {
                        creditsMode = false;
                        gameState = 99;
                    }
                }
                break;
            case 85:
            case 100:
                if (pressed) {
                    releaseRace();
                    gameState = gameState == 85 ? 6 : 4;
                }
                break;
            case 99:
                releaseRace();
                openMainMenu();
                break;
            case 900:
                controller.chooseState();
                break;
        }
        if (gameState != lastState) {
            lastState = gameState;
            modeTimer = 0;
        }
        logicEndTime = System.currentTimeMillis();
        canvas.needsPaint = true;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    void openMainMenu() {
        // The main menu is opened over state 2 with the title behind it.
        gameState = 2;
        canvas.imageIndex = 2;
        canvas.initState();
        canvas.pendingImage = canvas.images[2];
        canvas.playSound(0, 1);
        controller.setState(0);
    }

    /**
     * Loads the level's table: {columns|startX|length|map chunks...}, the walkable and the special
     * tile ids, then a row of 17 values per unit (data[0..16]; a springboard's data[6] is its own
     * data[15], the id it checks hits with) and a row of {type|x|y} per pick-up cell, y counted up
     * the track.
     */
    void startRace() {
        String[][] rows = controller.parseStrings(controller.readAll("/level" + (level + 1) + ".txt"));
        int[] head = numbers(rows[0]);
        byte[] chunks = new byte[head.length - 3];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = (byte) head[i + 3];
        }
        controller.initObjects();
        map = new TileMap(this, head[0], chunks.length * 112 / head[0], "/map.dat", chunks);
        map.startX = head[1];
        map.length = head[2];
        map.tileset = controller.loadImage("/tiles.png");
        map.markBlocked(shorts(numbers(rows[1])));
        map.markSpecial(shorts(numbers(rows[2])));
        map.initCamera();
        Vector rivals = new Vector();
        Vector things = new Vector();
        Vector pickups = new Vector();
        for (int i = 3; i < rows.length; i++) {
            int[] values = numbers(rows[i]);
            if (values.length == 3) {
                values[2] = map.heightPx - values[2];
                pickups.addElement(values);
            } else if (values[7] == 0) {
                values[6] = selection;
                values[10] = runnerStats[selection][0];
                values[11] = runnerStats[selection][1];
                player = new UnitController(this, values);
            } else if (values[7] == 1) {
                // The rivals run as the runners not chosen, in their table order.
                if (values[6] <= selection) {
                    values[6]--;
                }
                rivals.addElement(new UnitController(this, values));
            } else {
                things.addElement(new UnitController(this, values));
            }
        }
        opponents = new UnitController[rivals.size()];
        rivals.copyInto(opponents);
        objects = new UnitController[things.size()];
        things.copyInto(objects);
        cells = new int[pickups.size()][];
        pickups.copyInto(cells);
        collisionEnabled = true;
        gameOver = false;
        combo = 0;
        gameState = 50;
        canvas.playSound(1, 1);
    }

    void runRace() {
        redraw = true;
        player.update();
        for (int i = 0; i < opponents.length; i++) {
            opponents[i].update();
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i].update();
        }
        // Places, 0 first: a runner further up the track, or level with a lower id, is ahead.
        for (int i = 0; i <= opponents.length; i++) {
            UnitController unit = runner(i);
            unit.data[16] = 0;
            for (int j = 0; j <= opponents.length; j++) {
                UnitController other = runner(j);
                if (other.y > unit.y || other.y == unit.y && j < i) {
                    unit.data[16]++;
                }
            }
        }
        if (player.y >= map.length && !gameOver && gameState == 50) {
            gameOver = true;
            if (player.data[16] == 0) {
                gameState = 85;
                canvas.imageIndex = 4;
                canvas.playSound(2, 1);
                if (level + 1 < levelCount) {
                    level++;
                }
                controller.savePrefs();
            } else {
                gameState = 100;
                canvas.imageIndex = 5;
                canvas.playSound(3, 1);
            }
        }
    }

    void releaseRace() {
        if (map != null) {
            map.dispose();
        }
        map = null;
        player = null;
        opponents = null;
        objects = null;
        cells = null;
        collisionEnabled = false;
        initChoice();
    }

    /**
     * Lets all animation objects go but the cursor and the icon of the runner choice, which stay
     * ready for it whenever no race runs.
     */
    void initChoice() {
        controller.initObjects();
        cursorIndex = controller.addObject(-1, 28, 96, 2, 1, 1, 1);
        iconIndex = controller.addObject(-1, 28, 103, 8, 2, 4, 1);
    }

    UnitController runner(int id) {
        return id == 0 ? player : opponents[id - 1];
    }

    public int random(int n) {
        return rnd.nextInt(n);
    }

    /**
     * What a unit's box meets, in race coordinates: y counts up the track and the box reaches h
     * down from y. The first of: a pick-up cell, taken (50 + its type); an attacking unit other
     * than id (the player 20, a rival 20 + its state); a track object (its kind); another unit's
     * body (its id), an airborne one only while collisionActive is set; else 100.
     */
    public int checkHit(int id, int x, int y, int w, int h) {
        boolean airborne = collisionActive;
        collisionActive = false;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][0] > 0 && overlaps(x, y, w, h, cells[i][1], map.heightPx - cells[i][2], 12, 12)) {
                int type = cells[i][0];
                cells[i][0] = 0;
                return 50 + type;
            }
        }
        for (int i = 0; i <= opponents.length; i++) {
            UnitController unit = runner(i);
            int state = unit.data[0];
            // A side attack reaches 16 px to its side; a rival's jump lands with its body.
            int reachX = state == 2 ? unit.x : state == 3 ? unit.x - 16 : unit.x - 5;
            if (unit.data[15] != id && (state == 2 || state == 3 || state == 4 && i > 0)
                    && overlaps(x, y, w, h, reachX, unit.y + 8, state == 4 ? 10 : 16, 16)) {
                return i == 0 ? 20 : 20 + state;
            }
        }
        for (int i = 0; i < objects.length; i++) {
            UnitController thing = objects[i];
            if (thing.data[15] != id && overlaps(x, y, w, h, thing.x, thing.y, 16, 16)) {
                return thing.data[7];
            }
        }
        for (int i = 0; i <= opponents.length; i++) {
            UnitController unit = runner(i);
            boolean up = unit.data[0] == 4 || unit.data[0] == 8;
            if (unit.data[15] != id && (airborne || !up) && overlaps(x, y, w, h, unit.x - 5, unit.y + 8, 10, 16)) {
                return i;
            }
        }
        return 100;
    }

    static boolean overlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y - h < y2 && y2 - h2 < y;
    }

    static int[] numbers(String[] row) {
        int[] values = new int[row.length];
        for (int i = 0; i < row.length; i++) {
            values[i] = Integer.parseInt(row[i].trim());
        }
        return values;
    }

    static short[] shorts(int[] values) {
        short[] ret = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            ret[i] = (short) values[i];
        }
        return ret;
    }
}
