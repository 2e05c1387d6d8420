/*
 * Runs a two-round action game on a MIDP display: a side-scrolling brawler (gameMode 0) that leads
 * into a perspective shooting round (gameMode 1) on the same stage. List menus, text pages, a
 * result tally and an HTTP high-score exchange surround the two rounds. tick and paint defer to
 * the menu while menuPending is set and otherwise branch on screenState. Every moving object comes
 * from one pool of 38 Sprites, and enemies, bullets, drones and shots are packed lists into that
 * pool. loadData must run first, since it builds the tables, records and menu assets the rest
 * reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ShooterGame implements CommandListener, Runnable {

    /**
     * Height of the HUD strip above the play area. The constructor subtracts it from the canvas
     * height to get screenHeight, and the play-area painters translate down by it before drawing
     * and back up afterward.
     */
    public static int topMargin = 16;
    /**
     * Shared input and display object. tick, updateMenu and the menu handlers read keys through
     * its isPressed, anyKeyPressed, pollInput and consumeInput, and it hosts the name-entry Form
     * through showForm.
     */
    public static Resources resources;

    public Picture wayImage;
    public Picture healthBar;
    public Picture magicIcon;
    public Sprite dotsSprite;
    /**
     * Frames of the portrait sprite. The dialogue screen draws the frame chosen by summaryMode,
     * and value tables draw frame 2 beside their title. Entries 0 and 1 may be nulled to free
     * memory and are reloaded by startStage.
     */
    public Picture[] portraitFrames;
    public int portraitWidth;
    public int portraitHeight;
    public Font font = Resources.smallFont;
    /**
     * Read only when building the info page, where it chooses between text 29 and text 30.
     */
    public int modeFlag;
    /**
     * Gates paintHud. Any change to player energy or magic sets it so the HUD strip is drawn
     * again, and paintHud clears it after drawing.
     */
    public boolean repaintNeeded = true;
    /**
     * Number of ticks the stage banner holds its text at full strength. startStage sets it to 20,
     * and tick decrements it only after bannerFade has reached 6.
     */
    public int flashCount;
    /**
     * Scroll phase of the perspective ground. scrollBackground adds scrollSpeed each tick and
     * subtracts 20 once it passes 20, so after the first wrap it stays within 1..20 and shifts the
     * band distances in paintPerspective.
     */
    public int groundOffset;
    /**
     * Countdown set to 20 when a side-view wave loads during play. paintGame shows the marker at
     * 20 and at every value not divisible by 5, so the marker blinks off at 15, 10 and 5 and stays
     * hidden from 0 on.
     */
    public int blinkTimer;
    /**
     * Height of the result panel: four fifths of the play area minus two margins, capped at 100 by
     * the constructor. Both the tally row layout and the panel-opening animation in tick derive
     * from it.
     */
    public int menuHeight;
    /**
     * Tells the overlay screens 22 and 32 to repaint the scene underneath them once. They clear it
     * after drawing, so later frames redraw only the overlay on top of the kept picture.
     */
    public boolean redrawNeeded = true;
    public boolean blinkOn;
    public int blinkTicks;
    /**
     * Wipe progress passed to fillGradient as its offset. It counts up toward 16 for a full wipe
     * in the banner, result and death screens.
     */
    public int fadeLevel;
    /**
     * Wipe direction passed to fillGradient. 0 covers the strips from their left edges and 1
     * uncovers them; the banner switches to 1 for its exit.
     */
    public int fadeMode;
    /**
     * Banner stage. 0 while the wipe covers the strip; 1 while the text fades in, holds and fades
     * out; 2 while the wipe uncovers the strip.
     */
    public int bannerPhase;
    /**
     * Fade step of the banner text, 0 to 6, handed to Resources.drawFadedText together with a step
     * count of 6.
     */
    public int bannerFade;
    public boolean bannerActive;
    /**
     * Result screen stage. 0 while the wipe grows; 1 while the title bar opens to full height; 2
     * while the panel opens and the bonuses are counted into the score.
     */
    public int resultState;
    /**
     * Grows by 50 per play tick. showRoundSummary turns it into the remaining bonus, 300000 minus
     * that count, which the tally then moves into the score at one point per 100.
     */
    public int timeBonus;
    public String[] stageLabels;
    /**
     * Number of stage-select entries shown by name rather than as the locked placeholder.
     */
    public int unlockedCount;

    private static MIDlet midlet;

    private static Random rng = new Random();
    /**
     * Persistent progress record of 11 bytes in the layout saveConfig writes. loadData copies the
     * stored record over it, and restoreConfig unpacks it into the progress fields.
     */
    private static byte[] configBytes = new byte[11];

    private static int canvasWidth;
    private static int canvasHeight;

    public static int screenWidth = 240;
    public static int screenHeight = 180;

    private static int counterA;
    private static int counterB;
    /**
     * Chooses what tick and paintGame do: 31 play, 22 dialogue pages, 32 result tally, 33 death
     * wipe, 34 game over, 20 stage select, and -1 before any stage has started.
     */
    private static int screenState;
    /**
     * 0 for the side-scrolling round and 1 for the perspective shooting round. selectStage sets 0,
     * and finishing a side-view tally sets 1 and restarts the same stage in that mode.
     */
    private static int gameMode;

    /**
     * Sprite codes preloaded by loadStageAssets for the side view; each code reaches its cache
     * slot through spriteSlot.
     */
    public static final byte[] bgSpriteIds = {1, 18, 14, 15, 16, 17};
    /**
     * Sprite codes preloaded by loadSkyAssets for the shooting round.
     */
    public static final byte[] shooterSpriteIds = {19, 20, 21, 22, 23, 29, 30, 31, 32, 33, 34, 35};
    /**
     * Maps a sprite type code to its index in spriteNames and spriteCache, so several codes share
     * one loaded graphic. Codes 2 and 3 both use slot 2, codes 9 to 11 use slot 5, and code 36
     * reuses slot 12.
     */
    public static final byte[] spriteSlot = {
            0, 1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 7, 8, 9,
            10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            25, 26, 27, 28, 12
    };
    /**
     * Resource names for each cache slot, passed to the Sprite constructor by loadSprite.
     */
    public static final String[] spriteNames = {
            "", "pchar", "enemyA", "enemyB", "enemyC", "enemyD", "enemyE",
            "bigdragon", "bomb", "blood", "finish", "bullet", "dragon", "syoujun",
            "pshot", "horming", "mahou", "a", "b", "c", "d", "e",
            "baku", "hit", "tama_c", "tama_e", "tama_f",
            "tama_g", "tama_h"
    };

    /**
     * One loaded graphic per slot, filled lazily by loadSprite and read through getSpriteFor.
     * releaseStage empties every slot, and loadStageSprites drops the enemy slots a side-view wave
     * does not use.
     */
    public Sprite[] spriteCache = new Sprite[spriteNames.length];
    public Picture[] bgTiles;
    public Picture[] groundTiles;
    public Picture skyPicture;

    /**
     * Pool of 38 Sprites, created in the constructor and reused for every role. Type 0 marks a
     * free entry, and sortSprites reorders the references each tick to set drawing order.
     */
    private static Sprite[] sprites = new Sprite[38];
    /**
     * Sprite that currently serves as the player, taken from the pool by startStage.
     */
    public static Sprite player;
    /**
     * Aiming marker in the shooting round. It moves with the player's key moves and drifts back
     * toward the player when no direction key is held.
     */
    public static Sprite crosshair;
    /**
     * Packed lists into the pool, with capacities 6, 12, 2 and 6 and counts kept below. Removal
     * copies the last entry into the freed index and nulls the tail, so any loop that removes
     * while iterating must step its index back by one.
     */
    public static Sprite[] enemies = new Sprite[6];
    public static Sprite[] bullets = new Sprite[12];
    public static Sprite[] drones = new Sprite[2];
    public static Sprite[] shots = new Sprite[6];

    public static int enemyCount;
    public static int bulletCount;
    public static int droneCount;
    public static int shotCount;

    /**
     * Number of enemies locked by the crosshair, 0 to 3. A release sets it to -10 and
     * handlePlayerInput counts it back up by one per tick; no new lock is taken while it is
     * negative.
     */
    private static int grabCount;
    private static Sprite[] grabbed = new Sprite[3];

    // Tangent lookup used by angleBetween
    private static short[] tanTable = new short[32];
    /**
     * 128 sine entries read from sintab.data as big-endian 16-bit values, covering half of the
     * 256-step circle. The second half comes from negation, and cosines come from adding 64 to the
     * index.
     */
    public static short[] sinTable = new short[128];

    /**
     * Side-view spawn table per wave: 6 rows of 8 values from act<stage>.dat. Column 0 is the
     * sprite code, column 1 is multiplied by 10 on load and passed with columns 2 to 5 to
     * setStats, and columns 6 and 7 place the sprite.
     */
    public static short[][][] stageData;
    /**
     * Shooting-round spawn table per wave: 6 rows of 6 values. Column 0 plus 23 is the sprite
     * type, column 1 is scaled by 10, and columns 1 to 5 feed setStats.
     */
    public static short[][][] shotData;

    private static int stageCount;
    private static int shotStageCount;

    /**
     * 17 rows of 24 values from charData.dat, indexed by type minus 1 and passed whole to
     * Sprite.load by initCharacter.
     */
    private static int[][] charData;
    private static int charCount = 17;

    /**
     * 18 rows of 3 values from charDataShot.dat, indexed by type minus 19, so types 19 to 36 use
     * it. The first two values go to Sprite.load and the third becomes frameSpeed.
     */
    private static int[][] shotCharData;
    private static int shotCharCount = 18;

    /**
     * Ten coin thresholds, each a byte from lvTbl.dat times 10. getRank returns the index of the
     * first one the coin count has not yet reached.
     */
    private static short[] levelThresholds;

    private static String[] stageNames;
    private static String[][][] dialogue;

    /**
     * Per stage and mode values from config.dat. onMenuSelect reads entry 0 as the summary mode,
     * which picks the portrait frame for the dialogue pages.
     */
    private static int[][][] stageSpawnData;

    /**
     * Which string of wrappedLines the dialogue screen is paging through.
     */
    private static int roundIndex;
    private static int summaryMode;

    /**
     * Text rows per dialogue page, fitted to the portrait height by showSummary.
     */
    public int linesPerPage;
    public int lineGap;
    public int pageMargin;
    public int pageIndex;
    public int pageTicks;
    public int pageBlink;
    /**
     * Pages each dialogue string needs: its wrapped line count divided by linesPerPage, rounded
     * up.
     */
    public byte[] pageCounts;
    public String[][] wrappedLines;
    /**
     * Dialogue stage: 0 fading text in, 2 waiting for a key, 1 fading out before the next page.
     */
    public int summaryPhase;

    /**
     * Per-stage numbers appended to the bg, ground and sky resource names when stage assets load.
     */
    private static int[] stageBackground;
    private static int[] stageSky;

    private static String[][] stageDescriptions;
    private static String[] continueLabels;

    /**
     * Height of the first side-view background tile, set by loadStageAssets. checkAttackHit
     * subtracts it to turn a screen y into a world y for hit effects.
     */
    public static int groundHeight = 100;
    /**
     * Lowest y the side-view player may walk to: the play height minus groundHeight. It also
     * bounds the random y of magic-attack effects.
     */
    public static int groundTop = 100;
    /**
     * Height of the sky picture; the perspective ground is drawn in the space below it.
     */
    public static int skyHeight = 90;
    /**
     * Phases advanced by scrollSpeed in scrollBackground and kept within 1..25 once they wrap.
     */
    public static int scrollA;
    public static int scrollB;
    public static int scrollSpeed = 4;
    /**
     * Added to velZ on each tick the side-view player is in the air, pulling height back toward 0.
     */
    public static final int gravityStep = Resources.random(3 << 16);
    /**
     * Latch set while key bit 16 is held. updatePlayer reads it to start an attack, a combo step
     * or an air action.
     */
    public static int jumpFlag;
    /**
     * True on a side-view tick while key bit 256 or 512 is held. handleCollisions then skips
     * enemies behind the player for the player's attacks, and enemies in front of the player for
     * incoming hits.
     */
    public static boolean dashing;
    /**
     * Chooses which hit effect checkAttackHit spawns: type 16 while it is set during a dash, type
     * 15 otherwise.
     */
    public static boolean hitFromDash;
    /**
     * Left edge of the view in world pixels. In the side view updateCamera eases it after the
     * player; in the shooting round scrollBackground wraps it within the sky picture width so the
     * sky can be tiled.
     */
    public static int cameraX;
    /**
     * Shooting-round scroll request. 1 shifts the world left by player.speed, 2 shifts it right,
     * and 0 means no scroll; handlePlayerInput sets it when the player pushes into the outer
     * quarter of the screen.
     */
    public static int scrollDir;
    /**
     * Stage being played; it indexes every per-stage table.
     */
    public static int stageIndex;
    /**
     * Wave within the stage. On the last wave the final enemies load and the side-view magic
     * attack is refused.
     */
    public static int subStage;

    /**
     * Highest stage index unlocked in the stage-select list; stored in one byte of the config
     * record.
     */
    private static int maxStage;
    private static int stagesCleared;
    private static int numStages;
    /**
     * Score needed before the last stage is listed by name: a config.dat byte times 5000.
     */
    private static int unlockThreshold;
    /**
     * Coin counts that open the two extra stage-select entries, each a config.dat byte times 100.
     */
    private static int[] continueScores;
    /**
     * Shared countdown used three ways: the death delay in the shooting round, the opening
     * animation of the result panel, and the game-over timeout that startDeathScreen sets to 100.
     */
    private static int timerCounter;
    /**
     * Length of the current magic attack in ticks, 30 in the side view and 10 in the shooting
     * round. While it is nonzero the normal enemy and player updates are skipped.
     */
    private static int specialTimer;
    /**
     * Shooting-round dash. Positive ticks move the player right and negative ticks move it left,
     * each at four times walking speed.
     */
    private static int dashTimer;
    private static short[] mapX;
    private static short[] mapY;
    /**
     * Rank from getRank(coins). Each rank raises the player's starting stats by 5.
     */
    private static int rankIndex;
    private static int coins;
    /**
     * Coins earned in the current round; the tally moves them into coins one per tick.
     */
    private static int coinsLeft;
    /**
     * Magic units. The HUD shows magic % 10 as dots and magic / 10 as a count, each magic attack
     * costs 10, and hits stop adding to it at 990.
     */
    private static int magic;
    private static int totalScore;
    /**
     * Kill reward total for the round; the tally turns each unit into 50 points.
     */
    private static int enemyBonus;
    /**
     * Set at most once per tally when coins reach a new rank; it switches the panel to the rank-up
     * message.
     */
    private static boolean rankUp;
    private static boolean unusedFlag = false;
    private static boolean loading;
    /**
     * Set while a side-view wave loads during play. paintGame then draws text 52 at the bottom in
     * place of the soft label.
     */
    private static boolean hintVisible;

    public boolean exitRequested;
    /**
     * Which of two alternating ground bands gets the tint. It flips each time groundOffset wraps,
     * so the stripes appear to move toward the viewer.
     */
    public int stripeFrame;
    public boolean settingsDirty;
    /**
     * Set when a reset from the confirm page opened the name form. The next high-score page then
     * continues to stage select.
     */
    public boolean restartPending;
    /**
     * Enables select (index 0, keys 16 or 1024) and back (index 1, key 2048) in updateMenu, and
     * controls which soft labels are drawn.
     */
    public boolean[] softKeyEnabled = {false, false};
    /**
     * Menu kind: 0 selectable list, 1 wrapped text page, 2 label and value table.
     */
    public byte menuKind;
    public String menuTitle;
    public String[] menuItems;
    public String[] menuValues;
    public boolean[] itemToggled;
    public boolean[] itemState;
    public int visibleRows;
    public int rowGap;
    public int menuAreaHeight;
    /**
     * Top of the menu list area in pixels. The logo banner pushes it below the title image.
     */
    public static int menuTop;
    /**
     * First visible row when a list scrolls by window rather than staying centred.
     */
    public int scrollTop;
    public static Picture logoImage;
    public static Sprite arrowSprite;
    public static Sprite softLabel;
    public int menuLevels = 3;
    public boolean menuLocked = false;
    /**
     * When set, paint shows only a black screen with text 52. It covers the time a stage takes to
     * load.
     */
    public boolean showMessage = false;
    public Font menuFont = Resources.boldFont;
    public int selectedIndex;
    /**
     * Menu transition state. 2 shows the logo until 1500 on the tickCounter clock, 3 waits for a
     * key with a blinking prompt, 0 fades rows in over fadeTicks, and 1 accepts input.
     */
    public byte transitionState = 2;
    public int rowPitch;
    public static Picture titleImage;
    public static Picture transitionImage;
    /**
     * For list menus, true draws a fixed window starting at scrollTop and scrolls it at the ends;
     * false keeps the selection centred and wraps the list around.
     */
    public boolean fitsOnScreen = false;
    /**
     * Redraw only the list area. menuDirty additionally repaints the background, title and soft
     * labels.
     */
    public boolean dirtyFlag = true;
    public boolean menuDirty = true;
    public boolean tickDirty = true;
    /**
     * Right shift applied to row fades. It is 4 at the start of a transition and counts down to 0,
     * so the rows brighten.
     */
    public int fadeTicks;
    /**
     * Identifies the open text page, so onMenuSelect knows what select and back mean for it.
     */
    public int messageKind;
    public int transitionStart;
    /**
     * When set, tick runs updateMenu and paint runs paintMenu in place of the game.
     */
    public boolean menuPending = false;
    public boolean hasTitleImage = true;
    /**
     * Animation offsets eased back to 0 each menu tick, by 4 for the underline and by 3 for row
     * sliding. Input is ignored until all of them reach 0.
     */
    public int horizOffset;
    public int vertOffset;
    public int slideOffset;
    /**
     * Menu clock, advanced by 50 on each updateMenu call.
     */
    public int tickCounter;

    public final String scoreUrlDefault = "http://scores.example/connectx/in";
    public final String gameCodeDefault = "GAME_CODE";
    public final String portalDefault = "ScorePortal";
    /**
     * These three values are replaced by application properties in loadHighScores when present.
     */
    public String portalCode = portalDefault;
    public String gameCode = gameCodeDefault;
    public String scoreUrl = scoreUrlDefault;
    public final String scoreGroupName = "hiscore";
    public final String emptyName = "- - -";
    public final int maxScores = 10;
    /**
     * 1 makes a saved name lead to the upload prompt; other values go straight to the local table.
     * It is read from an application property.
     */
    public static int submitMode = 1;
    /**
     * Row 0 is the local table saved to the hiscore record; row 1 holds scores downloaded from the
     * server.
     */
    public String[][] highScoreNames;
    public int[][] highScores;
    private Command submitCommand;
    public Form nameForm;
    /**
     * Table row the current score went into. It is used when the name is saved and when the entry
     * is uploaded.
     */
    public int selectedSlot;
    public TextField nameField;
    public String playerName;
    public byte pendingAction;
    /**
     * Request being built by postScore and sent by run on a separate thread.
     */
    private ByteArrayOutputStream postBuffer;
    private DataOutputStream postStream;
    private String postUrl;
    public int postKind;
    /**
     * Byte count of the unmasked header (kind, portal and game code); masking in run starts after
     * it.
     */
    public int postHeaderLength;

    /**
     * Identity of the main menu list. onMenuSelect compares menuItems against it by reference.
     */
    public static String[] mainMenuItems;
    /**
     * Main menu text. onMenuSelect matches the chosen label by its position in this array, so
     * reordering the entries changes which action each one runs.
     */
    public static final String[] mainMenuLabels = {
            Resources.text(2),
            Resources.text(1),
            Resources.text(3),
            Resources.text(4),
            Resources.text(5),
            Resources.text(6),
            Resources.text(8),
            Resources.text(7),
            Resources.text(9),
            Resources.text(10)
    };

    /**
     * Sizes the play area from Resources. For a 240×200 canvas screenHeight is 184, and with
     * Resources.margin 10 the panel is 184*4/5 - 20 = 127, capped to 100. It also registers this
     * object as Sprite.owner and fills the sprite pool.
     */
    public ShooterGame(MIDlet app) {
        submitCommand = new Command(Resources.text(11), Command.OK, 1);
        playerName = "";
        midlet = app;
        Sprite.owner = this;
        screenWidth = Resources.width;
        screenHeight = Resources.height - topMargin;
        canvasWidth = Resources.width;
        canvasHeight = Resources.height;
        menuHeight = screenHeight * 4 / 5 - Resources.margin * 2;
        if (menuHeight > 100) {
            menuHeight = 100;
        }
        counterA = 0;
        counterB = 0;
        loading = false;
        // Every pool entry exists from the start, so findFreeSprite can test type without null
        // checks.
        for (int idx = 0; idx < 38; idx++) {
            sprites[idx] = new Sprite();
        }
    }

    /**
     * Packs progress into 11 bytes. Score bits 8-15 and 0-7 go to bytes 0-1, and bits 24-31 and
     * 16-23 to bytes 8-9; coins go to 2-3, magic low and high to 4 and 10, maxStage to 5 and
     * stagesCleared to 6-7. A score of 70000 (0x11170) gives 0x11, 0x70 in bytes 0-1 and 0x00,
     * 0x01 in bytes 8-9.
     */
    private void saveConfig() throws Exception {
        configBytes[0] = (byte) (totalScore >> 8);
        configBytes[1] = (byte) (totalScore & 255);
        configBytes[2] = (byte) (coins >> 8);
        configBytes[3] = (byte) (coins & 255);
        configBytes[4] = (byte) (magic & 255);
        configBytes[5] = (byte) (maxStage & 255);
        configBytes[6] = (byte) (stagesCleared >> 8);
        configBytes[7] = (byte) (stagesCleared & 255);
        configBytes[8] = (byte) (totalScore >> 24);
        configBytes[9] = (byte) (totalScore >> 16);
        configBytes[10] = (byte) (magic >> 8);
        Resources.saveRecord("config", configBytes);
    }

    /**
     * Startup loader. It restores the settings and config records, each left at defaults if
     * missing, then reads the packed data files in a fixed order, since restoreConfig needs
     * levelThresholds. It finishes on the main menu.
     */
    public void loadData() throws Exception {
        screenState = -1;
        byte[] buf = new byte[256];
        try {
            // Each setting is one bit of the first byte: bit idx holds flag idx.
            byte[] settings = Resources.readRecord("settings");
            for (int idx = 0; idx < Resources.settingFlags.length; idx++) {
                Resources.settingFlags[idx] = (settings[0] & 1 << idx) != 0;
            }
        } catch (Exception ignored) {
        }
        try {
            // A record saved in 8 bytes leaves the high bytes added after them at 0.
            byte[] config = Resources.readRecord("config");
            System.arraycopy(config, 0, configBytes, 0, config.length);
        } catch (Exception ignored) {
        }
        Resources.loadPak("/0.pak");
        Resources.initPak();
        // config.dat layout: stage count, unlock byte, two continue bytes, 16 skipped bytes, two
        // wave counts per stage, the spawn bytes those counts announce, then one background number
        // and one sky number per stage.
        InputStream cfg = Resources.openStream("config.dat");
        numStages = cfg.read();
        // A byte of 4 gives 4 * 100 * 50 = 20000 points.
        unlockThreshold = cfg.read() * 100 * 50;
        continueScores = new int[2];
        continueScores[0] = cfg.read() * 100;
        continueScores[1] = cfg.read() * 100;
        for (int idx = 0; idx < 16; idx++) {
            cfg.read();
        }
        // These per-stage counts also size the dialogue arrays below, one text id per counted
        // entry.
        int[][] stageSubCounts = new int[numStages][2];
        for (int stage = 0; stage < numStages; stage++) {
            for (int sub = 0; sub < 2; sub++) {
                stageSubCounts[stage][sub] = cfg.read();
            }
        }
        // Sized for 6 values per entry, so the counts in config.dat must be at most 6.
        stageSpawnData = new int[numStages][2][6];
        for (int stage = 0; stage < numStages; stage++) {
            for (int sub = 0; sub < 2; sub++) {
                for (int k = 0; k < stageSubCounts[stage][sub]; k++) {
                    stageSpawnData[stage][sub][k] = cfg.read();
                }
            }
        }
        stageBackground = new int[numStages];
        stageSky = new int[numStages];
        for (int stage = 0; stage < numStages; stage++) {
            stageBackground[stage] = cfg.read();
        }
        for (int stage = 0; stage < numStages; stage++) {
            stageSky[stage] = cfg.read();
        }
        cfg.close();
        // mapData.dat: one skipped byte, then numStages + 2 coordinate pairs.
        InputStream mapStream = Resources.openStream("mapData.dat");
        mapX = new short[numStages + 2];
        mapY = new short[numStages + 2];
        mapStream.read();
        for (int idx = 0; idx < numStages + 2; idx++) {
            mapX[idx] = (short) mapStream.read();
            mapY[idx] = (short) mapStream.read();
        }
        mapStream.close();
        // sintab.data holds the 128 sine entries followed by the 32 tangent entries, each two
        // bytes with the high byte first. Bytes 0xFF 0x80 decode to -128, because the high byte
        // keeps its sign when shifted.
        InputStream sinStream = Resources.openStream("sintab.data");
        for (int idx = 0; idx < sinTable.length; idx++) {
            sinStream.read(buf, 0, 2);
            sinTable[idx] = (short) (buf[0] << 8 | buf[1] & 255);
        }
        for (int idx = 0; idx < tanTable.length; idx++) {
            sinStream.read(buf, 0, 2);
            tanTable[idx] = (short) (buf[0] << 8 | buf[1] & 255);
        }
        sinStream.close();
        // First byte skipped, then 24 values for each of the 17 character types.
        InputStream charStream = Resources.openStream("charData.dat");
        charData = new int[charCount][24];
        charStream.read();
        for (int idx = 0; idx < charCount; idx++) {
            for (int k = 0; k < 24; k++) {
                charData[idx][k] = charStream.read();
            }
        }
        charStream.close();
        InputStream shotCharStream = Resources.openStream("charDataShot.dat");
        shotCharData = new int[shotCharCount][3];
        shotCharStream.read();
        for (int idx = 0; idx < shotCharCount; idx++) {
            for (int k = 0; k < 3; k++) {
                shotCharData[idx][k] = shotCharStream.read();
            }
        }
        shotCharStream.close();
        // Ten bytes, each scaled by 10, so a byte of 30 is a threshold of 300 coins.
        InputStream lvStream = Resources.openStream("lvTbl.dat");
        levelThresholds = new short[10];
        for (int idx = 0; idx < 10; idx++) {
            levelThresholds[idx] = (short) (lvStream.read() * 10);
        }
        lvStream.close();
        stageNames = new String[numStages];
        // Text ids are consecutive: stage names from 63, dialogue lines from 67 in stage and mode
        // order, descriptions from 80 at two per stage, and the continue labels at 88 and 89.
        int nameBase = 63;
        for (int idx = 0; idx < numStages; idx++) {
            stageNames[idx] = Resources.text(nameBase + idx);
        }
        int lineBase = 67;
        // The second level is replaced per entry with an array sized from the counts read above.
        dialogue = new String[numStages][2][8];
        for (int stage = 0; stage < numStages; stage++) {
            for (int sub = 0; sub < 2; sub++) {
                int count = stageSubCounts[stage][sub];
                dialogue[stage][sub] = new String[count];
                for (int k = 0; k < stageSubCounts[stage][sub]; k++) {
                    dialogue[stage][sub][k] = Resources.text(lineBase);
                    lineBase++;
                }
            }
        }
        int descBase = 80;
        stageDescriptions = new String[numStages][2];
        for (int stage = 0; stage < numStages; stage++) {
            for (int sub = 0; sub < 2; sub++) {
                stageDescriptions[stage][sub] = Resources.text(descBase++);
            }
        }
        continueLabels = new String[2];
        for (int idx = 0; idx < 2; idx++) {
            continueLabels[idx] = Resources.text(88 + idx);
        }
        // Must follow the lvTbl read, because it computes rankIndex through getRank.
        restoreConfig();
        loadHighScores();
        loadMenuAssets();
        Resources.finishLoad();
        // mainMenuItems holds this same array reference, which onMenuSelect relies on for its
        // identity checks.
        mainMenuItems = mainMenuLabels;
        showMenu(mainMenuItems, null, true);
        showMenuScreen();
    }

    /**
     * Forces both the scene under the overlays and the HUD strip to be drawn on the next paint.
     */
    public void markRedraw() {
        redrawNeeded = true;
        repaintNeeded = true;
    }

    public void setExit(boolean exit) {
        if (exit) {
            exitRequested = true;
        }
    }

    // Returns a 0..255 angle from (x1, y1) to (x2, y2) using a binary search in the tangent table
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int quadrant = 0;
        // Lower half-plane: add half a turn and rotate the vector by 180 degrees so dy is no
        // longer negative.
        if (dy < 0) {
            quadrant = 128;
            dx = -dx;
            dy = -dy;
        }
        int negative = 0;
        // Fold a negative dx onto the right side and remember the sign so the result can be
        // mirrored later.
        if (dx < 0) {
            dx = -dx;
            negative = 1;
        }
        int result;
        // Shallow vectors search the table with dy over dx and steep ones with dx over dy, so the
        // ratio never exceeds one.
        if (dx >= dy) {
            int scale;
            // Inputs are expected with 16 fractional bits. scale is dx / 16384, so ratio is about
            // dy/dx times 16384, and any dx below 16384 returns 0 without searching.
            if ((scale = dx >> 14) == 0) {
                return 0;
            }
            int ratio = dy / scale;
            int lo = 0;
            int hi = 32;
            // The binary search leaves lo at the first table index whose entry is at least ratio,
            // or at 32 when every entry is smaller.
            while (hi > lo) {
                int mid = (lo + hi) >> 1;
                if (ratio <= tanTable[mid]) {
                    hi = mid;
                } else {
                    mid++;
                    lo = mid;
                }
            }
            // Mirrored vectors measure from the opposite side as 128 - lo, masked to 0..255
            // because quadrant 128 plus 128 wraps to 0.
            if (negative == 0) {
                result = quadrant + lo;
            } else {
                result = (quadrant + (128 - lo)) & 255;
            }
        } else {
            int scale;
            if ((scale = dy >> 14) == 0) {
                return 0;
            }
            int ratio = dx / scale;
            int lo = 0;
            int hi = 32;
            while (hi > lo) {
                int mid = (lo + hi) >> 1;
                if (ratio <= tanTable[mid]) {
                    hi = mid;
                } else {
                    mid++;
                    lo = mid;
                }
            }
            // Steep vectors are measured from the quarter turn at 64, moving toward 128 when dx
            // was negative.
            if (negative != 0) {
                result = quadrant + (64 + lo);
            } else {
                result = quadrant + (64 - lo);
            }
        }
        return result;
    }

    /**
     * Heading from one sprite to another in the ground plane, taken from their stored x and y.
     */
    public static int angleTo(Sprite from, Sprite to) {
        return angleBetween(from.x, from.y, to.x, to.y);
    }

    /**
     * Elevation angle toward the target. The x difference is divided by the heading's cosine
     * entry, shifted 8 for scale, to get the distance along the heading; when that entry is 0 the
     * y difference is used instead. angleBetween then measures the height difference against that
     * distance.
     */
    public static int leadAngle(Sprite from, Sprite to, int angle) {
        int dy = to.y - from.y;
        if (angle < 64) {
            if (sinTable[angle + 64] != 0) {
                dy = ((to.x - from.x) << 8) / sinTable[angle + 64];
            }
        } else if (angle < 128) {
            if (sinTable[angle - 64] != 0) {
                dy = ((-(to.x - from.x)) << 8) / sinTable[angle - 64];
            }
        } else if (angle < 192) {
            if (sinTable[angle - 64] != 0) {
                dy = ((to.x - from.x) << 8) / sinTable[angle - 64];
            }
        } else if (sinTable[angle - 192] != 0) {
            dy = ((to.x - from.x) << 8) / sinTable[angle - 192];
        }
        return angleBetween(0, 0, dy, to.height - from.height);
    }

    /**
     * Splits speed along a 256-step heading into velY from the sine and velX from the cosine at
     * index + 64. Angles of 128 and up use the first half of the table with speed negated, and
     * cosine indices past 127 are read 128 lower and negated. For angle 192: idx becomes 64, speed
     * is negated, and the cosine then reads entry 0. velY is entry * speed * 256, so an entry of
     * 256 moves speed whole pixels per tick in positions shifted by 16.
     */
    public static void setHeading(Sprite spr, int angle, int speed) {
        int idx = angle & 255;
        spr.angle = idx;
        if (idx >= 128) {
            idx -= 128;
            speed = -speed;
        }
        spr.velY = (sinTable[idx] * speed) << 8;
        idx += 64;
        if (idx >= 128) {
            spr.velX = (-(sinTable[idx - 128] * speed)) << 8;
        } else {
            spr.velX = (sinTable[idx] * speed) << 8;
        }
    }

    /**
     * Splits speed between climb and ground. velZ comes from the sine of the elevation; the ground
     * part comes from its cosine, shifted back by 8 and made positive, and setHeading spreads it
     * over x and y by heading. A cosine entry of 256 passes the whole speed to the ground part.
     */
    public static void setVelocityAt(Sprite spr, int angle, int elevation, int speed) {
        int yaw = angle & 255;
        int pitch = elevation & 255;
        spr.angle = yaw;
        spr.elevation = pitch;
        int signedSpeed = speed;
        if (pitch >= 128) {
            pitch -= 128;
            signedSpeed = -speed;
        }
        spr.velZ = (sinTable[pitch] * signedSpeed) << 8;
        pitch += 64;
        int horizontal;
        if (pitch >= 128) {
            horizontal = -(sinTable[pitch - 128] * signedSpeed) >> 8;
        } else {
            horizontal = (sinTable[pitch] * signedSpeed) >> 8;
        }
        if (horizontal < 0) {
            horizontal *= -1;
        }
        setHeading(spr, yaw, horizontal);
    }

    /**
     * Scales the top 16 random bits into 0..n-1 for positive n; callers subtract n/2 or a similar
     * amount to centre the result. With n 240 the value is 240 * r / 65536 for r in 0..65535.
     */
    public static int randomSigned(int n) {
        return n * (rng.nextInt() >>> 16) >> 16;
    }

    /**
     * Drawing priority: the loading message first, then the menu, and only then the game screen
     * for the current state.
     */
    public void paint(Graphics g) {
        if (showMessage) {
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, Resources.width, Resources.height);
            g.setClip(0, 0, Resources.width, Resources.height);
            String msg = Resources.text(52);
            int msgY = (Resources.height - Resources.fontHeight) / 2;
            Resources.drawText(g, msg, Resources.centerX, msgY, Graphics.HCENTER | Graphics.TOP, 0);
            return;
        }
        if (menuPending) {
            paintMenu(g);
            return;
        }
        paintGame(g);
    }

    /**
     * Paints the current game screen. The overlay states reuse paintSideView or paintPerspective
     * as their background.
     */
    public void paintGame(Graphics g) {
        if (screenState == 31) {
            g.setFont(font);
            if (gameMode == 0) {
                paintSideView(g);
                // Visible at 20 and at every value not divisible by 5, so the marker blinks off at
                // 15, 10 and 5 and disappears from 0 on.
                if (blinkTimer == 20 || blinkTimer % 5 != 0) {
                    wayImage.drawAnchored(g, screenWidth - 1, topMargin + screenHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
                }
            } else {
                paintPerspective(g);
                if (blinkTimer == 20 || blinkTimer % 5 != 0) {
                    Resources.drawString(g, Resources.text(53), screenWidth >> 1, screenHeight - Resources.fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // While a wave is loading, the loading text replaces the soft label drawn further
            // down.
            if (hintVisible) {
                Resources.drawString(g, Resources.text(52), screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            paintHud(g);
            if (bannerActive) {
                // Two text lines plus padding. The banner sits at the bottom in the side view and
                // mid-screen in the shooting round.
                int bannerHeight = (Resources.lineHeight << 1) + 12;
                int bannerY;
                if (gameMode == 0) {
                    bannerY = canvasHeight - bannerHeight;
                } else {
                    bannerY = canvasHeight / 2 - Resources.fontHeight;
                }
                fillGradient(g, 0, bannerY, screenWidth, bannerHeight, 0, fadeLevel, 16, fadeMode);
                if (bannerPhase == 1) {
                    int textY = bannerY + 4;
                    String label;
                    if (gameMode == 0) {
                        label = Resources.formatText(47, "" + (stageIndex + 1));
                    } else {
                        label = Resources.text(61);
                    }
                    Resources.drawFadedText(g, label, screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP, 6, bannerFade);
                    int nameY = textY + (Resources.lineHeight + 4);
                    Resources.drawFadedText(g, stageNames[stageIndex], screenWidth / 2, nameY, Graphics.HCENTER | Graphics.TOP, 6, bannerFade);
                }
            }
            if (!hintVisible) {
                softLabel.draw(g, 0, Resources.width - softLabel.width() - 1, Resources.height - softLabel.height() - 1);
            }
        } else if (screenState == 22) {
            // The scene is painted once; later frames redraw only the text band, portrait and
            // arrow on top of it.
            if (redrawNeeded) {
                redrawNeeded = false;
                if (gameMode == 0) {
                    paintSideView(g);
                } else {
                    paintPerspective(g);
                }
            }
            g.setFont(menuFont);
            int textY = pageMargin;
            int leftX = pageMargin;
            // pageBlink alternates between 0 and 1 each tick, bobbing the continue arrow by one
            // pixel.
            int arrowY = -arrowSprite.height() - 1 + pageBlink + portraitHeight;
            int textX = leftX + portraitWidth;
            fillBand(g, 32);
            portraitFrames[summaryMode].draw(g, 0, 0);
            for (int row = 0; row < linesPerPage && pageIndex * linesPerPage + row < wrappedLines[roundIndex].length; row++) {
                Resources.drawFadedText(g, wrappedLines[roundIndex][pageIndex * linesPerPage + row], textX, textY, Graphics.TOP | Graphics.LEFT, 4, pageTicks);
                textY += Resources.itemHeight + lineGap;
            }
            arrowSprite.draw(g, 1, screenWidth - arrowSprite.width(), arrowY);
            softLabel.draw(g, 1, 1, Resources.height - softLabel.height() - 1);
        } else if (screenState == 32) {
            if (redrawNeeded) {
                redrawNeeded = false;
                if (gameMode == 0) {
                    paintSideView(g);
                } else {
                    paintPerspective(g);
                }
            }
            paintHud(g);
            g.setFont(menuFont);
            g.translate(0, topMargin);
            g.setColor(0);
            // The panel is centred in the play area, and the title bar extends one font height
            // plus padding above and below it.
            int panelY = (screenHeight - menuHeight) / 2;
            int barY = panelY - Resources.fontHeight - 2;
            int barH = menuHeight + Resources.fontHeight * 2 + 4;
            if (resultState == 2) {
                g.setColor(0);
                g.fillRect(0, barY, canvasWidth, barH);
            } else {
                // While the bar opens, timerCounter insets it from top and bottom, so the black
                // band grows from the centre as the counter falls.
                barY += timerCounter;
                int innerH = barH - timerCounter * 2;
                if (resultState == 0) {
                    fillGradient(g, 0, barY, canvasWidth, innerH, 0, fadeLevel, 16, fadeMode);
                } else {
                    g.fillRect(0, barY, canvasWidth, innerH);
                }
            }
            if (resultState != 0) {
                Resources.drawText(g, Resources.text(48), screenWidth / 2, barY + 3, Graphics.HCENTER | Graphics.TOP, 0);
            }
            if (resultState == 2) {
                g.setColor(0x404040);
                g.fillRect(0, panelY + timerCounter, screenWidth, menuHeight - timerCounter * 2);
                g.setColor(0x65647a);
                g.drawRect(-1, panelY + timerCounter, screenWidth + 2, menuHeight - timerCounter * 2);
                // The rows appear only once the panel has finished opening.
                if (timerCounter == 0) {
                    int rowsTop = panelY;
                    if (rankUp) {
                        Resources.drawText(g, Resources.text(49), screenWidth / 2, screenHeight / 2 - Resources.margin, Graphics.HCENTER | Graphics.TOP, 0);
                        String[] numbers = {"" + rankIndex, "" + (rankIndex + 1)};
                        g.setColor(0xffffff);
                        Resources.drawTextOutline(g, Resources.formatTexts(50, numbers), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP, 0);
                    } else {
                        // Five rows: the time bonus in thousands, the enemy bonus in points, the
                        // score, this round's coins and the coin total. Rows 2 and 4 use the bold
                        // font without an outline.
                        String[] labels = {Resources.text(59), Resources.text(55), Resources.text(54), Resources.text(57), Resources.text(56)};
                        int[] values = {timeBonus / 1000, enemyBonus * 50, totalScore, coinsLeft, coins};
                        int count = labels.length;
                        // Spreads the rows evenly. With menuHeight 100 and lineHeight 14, gap is
                        // (100 - 70) / 6 = 5 and the rows are 19 pixels apart.
                        int gap = (menuHeight - count * Resources.lineHeight) / (count + 1);
                        int step = gap + Resources.lineHeight;
                        int rowY = rowsTop + gap;
                        g.setColor(0xffffff);
                        for (int row = 0; row < count; row++) {
                            if (row != 2 && row != 4) {
                                g.setFont(font);
                                Resources.drawTextOutline(g, labels[row], screenWidth / 2 + 10, rowY, Graphics.TOP | Graphics.RIGHT, 0);
                            } else {
                                g.setFont(menuFont);
                                Resources.drawText(g, labels[row], screenWidth / 2 + 10, rowY, Graphics.TOP | Graphics.RIGHT, 0);
                            }
                            Resources.drawTextOutline(g, "" + values[row], screenWidth / 2 + 15, rowY, Graphics.TOP | Graphics.LEFT, 0);
                            rowY += step;
                        }
                    }
                }
            }
        } else if (screenState == 33) {
            // Red wipe covering the whole canvas after death, driven by fadeLevel.
            fillGradient(g, 0, 0, canvasWidth, canvasHeight, 0x440000, fadeLevel, 16, fadeMode);
        } else if (screenState == 34) {
            g.setFont(menuFont);
            g.setColor(0x440000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0xcc5050);
            g.drawString(Resources.text(51), screenWidth >> 1, screenHeight - Resources.margin >> 1, Graphics.HCENTER | Graphics.TOP);
        }
        // The continue prompt sits under the panel on the result screen and near the bottom
        // elsewhere.
        if (blinkOn) {
            int promptY;
            if (screenState == 32) {
                promptY = (screenHeight - menuHeight) / 2 + menuHeight + 2;
            } else {
                promptY = screenHeight - Resources.margin - 2;
            }
            g.setFont(menuFont);
            Resources.drawString(g, Resources.text(58), screenWidth >> 1, promptY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Side-view scene. The top tiles alternate between bgTiles 0 and 1 by world column, so cameraX
     * 50 with 32-pixel tiles starts with tile 1 drawn at x -18, and bgTiles 2 fills the rows
     * beneath. Sprites follow in pool order, which sortSprites keeps by y, and the enemy health
     * bars come last.
     */
    private void paintSideView(Graphics g) {
        g.translate(0, topMargin);
        g.setClip(0, 0, screenWidth, screenHeight);
        int tileW = bgTiles[0].width;
        int tileH = bgTiles[0].height;
        int tileIdx = cameraX / tileW % 2;
        int tileX = -cameraX % tileW;
        int count = screenWidth / tileW + 1;
        int rows = screenHeight / tileH;
        // One extra column covers the partial tile at the right edge.
        if (screenWidth % tileW != 0) {
            count++;
        }
        for (int col = 0; col < count; col++) {
            bgTiles[tileIdx].draw(g, tileX, 0);
            tileIdx = (tileIdx + 1) % 2;
            int tileY = tileH;
            for (int r = 0; r < rows; r++) {
                bgTiles[2].draw(g, tileX, tileY);
                tileY += tileH;
            }
            tileX += tileW;
        }
        for (int idx = 0; idx < 38; idx++) {
            Sprite spr = sprites[idx];
            // Sprites with an odd delay are skipped, so a delay that changes makes them flicker.
            if (spr.type != 0 && spr.delay % 2 == 0) {
                int sx = spr.screenX;
                int sy = spr.screenY;
                if (spr.type >= 1 && spr.type <= 12) {
                    // Drop shadow under characters
                    g.setColor(0x404040);
                    g.fillArc(sx, sy + spr.height() - Sprite.toScreen(spr.height) - 3, spr.width(), 6, 0, 360);
                }
                // The last frame is drawn half its height lower than the others.
                if (spr.frame == spr.lastFrame) {
                    sy += spr.frameHeight(spr.lastFrame) / 2;
                }
                // Left-facing frames are stored drawOffset frames after the right-facing ones.
                if (spr.facingRight) {
                    getSpriteFor(spr.type).draw(g, spr.frame + spr.frameOffset, sx, sy);
                } else {
                    getSpriteFor(spr.type).draw(g, spr.frame + spr.frameOffset + spr.drawOffset, sx, sy);
                }
            }
        }
        for (int idx = 0; idx < enemyCount; idx++) {
            int bx = Sprite.toScreen(enemies[idx].x) - cameraX - healthBar.width / 2;
            int by = enemies[idx].screenY - healthBar.height;
            healthBar.draw(g, bx, by);
            g.setColor(0xffe500);
            // The yellow fill is 23 pixels wide at full energy and scales with energy over
            // maxEnergy.
            g.fillRect(bx + 10, by + 3, 23 * enemies[idx].energy / enemies[idx].maxEnergy, 3);
        }
        g.translate(0, -topMargin);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Shooting-round scene: eight ground bands spaced by a distance projection, the tiled sky
     * above them, then the sprites in pool order, which sortSprites keeps by height.
     */
    private void paintPerspective(Graphics g) {
        g.translate(0, topMargin);
        g.setClip(0, 0, screenWidth, screenHeight);
        int tileW = groundTiles[0].width;
        int tileH = groundTiles[0].height;
        int groundPhase = groundOffset % tileH;
        int cols = screenWidth / tileW + 1;
        int rowsNeeded = (screenHeight - skyHeight) / tileH + 2;
        // Eight ground bands at distances starting from 180 - groundOffset and stepping down by
        // 20. Band y is 65536/dist * groundSpan / 1638, so with a 74-pixel span dist 180 gives 16
        // and dist 160 gives 18. Bands thicken toward the viewer, and yTop shifts them so the
        // first one starts at the horizon.
        int dist = -groundOffset + 180;
        int horizon = skyHeight;
        int stripe = stripeFrame;
        int kDiv = 1638;
        // Ground bands are spaced by a 1/distance projection
        int curY = 65536 / dist * (screenHeight - skyHeight) / kDiv;
        int yTop = horizon - curY;
        for (int band = 0; band < 8; band++) {
            dist -= 20;
            // The last band reaches distance 20 - groundOffset, which is 0 when groundOffset is
            // 20; the clamp to 1 keeps the division defined.
            if (dist <= 0) {
                dist = 1;
            }
            int nextY = 65536 / dist * (screenHeight - skyHeight) / kDiv;
            int bandH = nextY - curY;
            g.setClip(0, curY + yTop, screenWidth, bandH);
            int tx = 0;
            for (int col = 0; col < cols; col++) {
                groundTiles[0].draw(g, tx, curY + yTop);
                tx += tileW;
            }
            // Every other band is tinted, and stripeFrame decides which ones.
            if (stripe == 0) {
                Resources.setTint(g, 0x906b7560);
                g.fillRect(0, curY + yTop, screenWidth, bandH);
            }
            stripe = (stripe + 1) % 2;
            curY = nextY;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int skyW = skyPicture.width;
        int skyX = -cameraX % skyW;
        int skyCount = screenWidth / skyW + 1;
        for (int col = 0; col < skyCount; col++) {
            skyPicture.draw(g, skyX, 0);
            skyX += skyW;
        }
        for (int idx = 0; idx < 38; idx++) {
            Sprite spr = sprites[idx];
            if (spr.type != 0 && spr.delay % 2 == 0) {
                // The player, the crosshair and type 23 are drawn at full size with a frame picked
                // from their height. Everything else is scaled by depth around its anchor.
                if (spr.type != 19 && spr.type != 20 && spr.type != 23) {
                    int h = spr.height();
                    int scaledH = spr.scaled(h);
                    int fx = spr.screenX - spr.scaled(spr.frameOffsets[spr.frame + spr.frameOffset][0]);
                    int fy = spr.screenY - (h + scaledH >> 1);
                    spr.drawScaled(g, spr.frame + spr.frameOffset, fx, fy, spr.scaled(spr.width()), scaledH);
                } else {
                    // The frame steps from baseFrame by frameSpeed for every 160 pixels of height,
                    // in the sprite's direction.
                    spr.frame = spr.baseFrame + spr.frameSpeed * Sprite.toScreen(spr.height) / 160 * spr.direction;
                    int fx = spr.screenX - spr.frameOffsets[spr.frame + spr.frameOffset][0];
                    int fy = spr.screenY - spr.frameHeight(spr.frame + spr.frameOffset);
                    spr.draw(g, spr.frame + spr.frameOffset, fx, fy);
                }
                // Locked enemies carry the crosshair's frame 1 centred on them.
                if (spr.hit) {
                    crosshair.draw(g, 1, spr.screenX - crosshair.frameWidth(1) / 2, spr.screenY - spr.height() / 2 - crosshair.frameHeight(1) / 2);
                }
            }
        }
        g.translate(0, -topMargin);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Black strip with a one-pixel grey rule along its lower edge.
     */
    public void fillBand(Graphics g, int bandHeight) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, bandHeight);
        g.setColor(0x65647a);
        g.fillRect(0, bandHeight - 1, screenWidth, 1);
    }

    /**
     * Draws energy cells of 5 points each from right to left, a row of ten magic dots and the
     * magic count. maxEnergy 85 with energy 42 gives 17 cells with 8 lit; magic 37 shows 7 dots
     * and a count of 3.
     */
    private void paintHud(Graphics g) {
        if (!repaintNeeded) {
            return;
        }
        fillBand(g, topMargin);
        int iconW = dotsSprite.width() - 1;
        int cells = player.maxEnergy / 5;
        int cellX = 4 + (cells - 1) * iconW;
        int cellY = 1;
        int filled = player.energy / 5;
        for (int idx = cells - 1; idx >= 0; idx--) {
            int frame;
            if (idx < filled) {
                frame = 2;
            } else {
                frame = 3;
            }
            dotsSprite.draw(g, frame, cellX, cellY);
            cellX -= iconW;
        }
        int magicUnits = magic % 10;
        int x2 = 4 + 9 * (dotsSprite.width() - 1);
        int y2 = 2 + dotsSprite.height();
        for (int idx = 9; idx >= 0; idx--) {
            int frame;
            if (idx < magicUnits) {
                frame = 0;
            } else {
                frame = 1;
            }
            dotsSprite.draw(g, frame, x2, y2);
            x2 -= iconW;
        }
        String countText = "" + (magic / 10);
        int countX = screenWidth - menuFont.stringWidth(countText) - 2;
        int countY = topMargin - 1;
        magicIcon.drawAnchored(g, countX, countY, Graphics.BOTTOM | Graphics.RIGHT);
        // The count is grey on the last wave, where updatePlayer refuses the side-view magic
        // attack.
        if (subStage == stageCount - 1) {
            g.setColor(0x808080);
        } else {
            g.setColor(0xffffff);
        }
        g.setFont(menuFont);
        g.drawString(countText, screenWidth - 1, countY, Graphics.BOTTOM | Graphics.RIGHT);
        repaintNeeded = false;
    }

    /**
     * One game step. The menu takes over while menuPending is set; otherwise the stage banner
     * advances and the branch for screenState runs. Input is polled at the end, except where a
     * branch returns early.
     */
    public void tick() throws Exception {
        System.gc();
        if (menuPending) {
            updateMenu();
            return;
        }
        if ((screenState == 31 || screenState == 20) && bannerActive) {
            // Banner timeline: the wipe covers in 16 ticks, the text fades up in 6, holds until
            // flashCount runs out, fades down in 6, and the wipe uncovers in 16 with fadeMode 1.
            // With flashCount 20 the banner lasts 64 ticks.
            if (bannerPhase == 0) {
                if (++fadeLevel >= 16) {
                    bannerPhase = 1;
                    bannerFade = 0;
                }
            } else if (bannerPhase == 1) {
                if (flashCount > 0) {
                    if (bannerFade < 6) {
                        bannerFade++;
                    } else {
                        flashCount--;
                    }
                } else if (--bannerFade <= 0) {
                    fadeLevel = 0;
                    fadeMode = 1;
                    bannerPhase = 2;
                }
            } else if (++fadeLevel >= 16) {
                bannerActive = false;
                bannerPhase = 0;
            }
        }
        if (screenState == 31) {
            // Key bit 2048 or a setExit request pauses into the main menu, titled with the stage
            // name; back from that menu resumes the game.
            if (exitRequested || resources.isPressed(2048)) {
                resources.consumeInput();
                exitRequested = false;
                showMenu(mainMenuItems, stageNames[stageIndex], true);
                setSoftKey((byte) 1, true);
                showMenuScreen();
                return;
            }
            // Nothing moves while the banner is showing.
            if (!bannerActive) {
                if (blinkTimer > 0) {
                    blinkTimer--;
                }
                if (gameMode == 0) {
                    timeBonus += 50;
                    // With all enemies gone, the next wave loads, or the result tally opens after
                    // the last wave.
                    if (enemyCount == 0) {
                        if (subStage + 1 < stageCount) {
                            subStage++;
                            loadStageSprites(stageIndex, subStage);
                            if (subStage == stageCount - 1) {
                                Resources.playSound(3, 0);
                            }
                        } else {
                            showRoundSummary();
                        }
                    }
                    updatePlayer();
                    // A running magic attack freezes enemy AI, collisions and the camera.
                    if (specialTimer == 0) {
                        for (int idx = 0; idx < droneCount; idx++) {
                            drones[idx].targetPlayer(null);
                        }
                        for (int idx = 0; idx < enemyCount; idx++) {
                            enemies[idx].chase(player);
                        }
                        for (int idx = 0; idx < bulletCount; idx++) {
                            bullets[idx].targetPlayer(player);
                        }
                        handleCollisions();
                        updateCamera();
                    }
                    // Any pool sprite that reports it is no longer alive triggers the death
                    // screen.
                    for (int idx = 0; idx < 38; idx++) {
                        Sprite spr = sprites[idx];
                        if (spr.type != 0) {
                            if (!spr.isAlive()) {
                                startDeathScreen();
                            }
                            if (spr.type != 0) {
                                spr.updateAnim();
                            }
                        }
                    }
                    sortSprites();
                } else {
                    timeBonus += 50;
                    // When the player's energy ran out, timerCounter was set to 5; the death
                    // screen follows when it reaches 0.
                    if (timerCounter > 0) {
                        timerCounter--;
                        if (timerCounter == 0) {
                            startDeathScreen();
                        }
                    } else {
                        if (enemyCount == 0) {
                            if (subStage + 1 < shotStageCount) {
                                subStage++;
                                loadStageSprites(stageIndex, subStage);
                                if (subStage == shotStageCount - 1) {
                                    Resources.playSound(3, 0);
                                }
                            } else {
                                showRoundSummary();
                            }
                        }
                        if (specialTimer == 0) {
                            handlePlayerInput();
                            // Player hit box in screen pixels, built from the current frame's box
                            // relative to the frame anchor and the sprite's top.
                            int pFrame = player.frame + player.frameOffset;
                            byte[] pBoxes = player.hitBoxes[pFrame];
                            int px1 = player.screenX + pBoxes[0] - player.frameOffsets[pFrame][0];
                            int px2 = player.screenX + pBoxes[2] - player.frameOffsets[pFrame][0];
                            int py1 = player.screenY - player.height() + pBoxes[1];
                            int py2 = player.screenY - player.height() + pBoxes[3];
                            for (int idx = 0; idx < enemyCount; idx++) {
                                Sprite spr = enemies[idx];
                                // Spawn delays start odd (21, plus 20 per row, plus an even random
                                // amount), and stepping by 2 keeps them odd, so paintPerspective
                                // hides the enemy until the clamp to 0. Example: 27, 25 ... 1, -1,
                                // then 0.
                                if (spr.delay > 0) {
                                    spr.delay -= 2;
                                    if (spr.delay < 0) {
                                        spr.delay = 0;
                                    }
                                } else {
                                    spr.applyMotion();
                                    // Enemies under the crosshair are locked, up to 3, while no
                                    // release cooldown is running and they are not already locked.
                                    if (grabCount >= 0 && grabCount < 3 && !spr.hit
                                            && checkSpriteHit(crosshair.screenX, crosshair.screenX + crosshair.width(), crosshair.screenY, crosshair.screenY + crosshair.height(), spr)) {
                                        spr.hit = true;
                                        grabbed[grabCount++] = spr;
                                    }
                                    // The world shifts opposite to the scroll request, so
                                    // on-screen objects move with the view.
                                    if (scrollDir == 1) {
                                        spr.x -= player.speed << 16;
                                    } else if (scrollDir == 2) {
                                        spr.x += player.speed << 16;
                                    }
                                    // A negative height means the enemy has passed the player's
                                    // plane. It can hurt the player there unless a dash is
                                    // running, and is then removed or recycled according to its
                                    // type.
                                    if (spr.height < 0) {
                                        if (dashTimer == 0 && checkSpriteHit(px1, px2, py1, py2, spr)) {
                                            repaintNeeded = true;
                                            player.energy -= spr.damage;
                                            if (player.energy <= 0) {
                                                player.energy = 0;
                                                timerCounter = 5;
                                            }
                                            player.frameOffset = 5;
                                            player.animState = 2;
                                            Sprite effect = findFreeSprite();
                                            if (effect != null) {
                                                initSprite(effect, 29, 2);
                                                effect.placeAt(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Sprite.toScreen(player.height));
                                            }
                                            Resources.playEffect(17, 1);
                                        }
                                        // Type 24 is removed, which counts as a kill and swaps the
                                        // last enemy into this index; idx-- revisits that index.
                                        if (spr.type == 24) {
                                            onEnemyKilled(spr);
                                            idx--;
                                        } else if (spr.type == 28) {
                                            // Type 28 reverses its approach and bounces back out.
                                            spr.velZ *= -1;
                                            spr.bounce();
                                        } else {
                                            // Types 25 to 27 restart from the far plane at 159, at
                                            // the positions their spawn code uses.
                                            switch (spr.type) {
                                                case 25:
                                                    spr.placeAt(-screenWidth / 2, randomSigned(screenHeight / 2) - screenHeight / 4, 159);
                                                    break;
                                                case 26:
                                                    spr.placeAt(randomSigned(screenWidth / 2) - screenWidth / 4, randomSigned(screenHeight / 2) - screenHeight / 4, 159);
                                                    break;
                                                case 27:
                                                    spr.placeAt(randomSigned(screenWidth / 2) - screenWidth / 4, randomSigned(screenHeight / 2) - screenHeight / 4, 159);
                                                    spr.savedX = spr.x;
                                                    spr.savedY = spr.y;
                                                    spr.angle = 0;
                                                    spr.x = spr.savedX + 48;
                                                    spr.y = spr.savedY + 48;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else if (spr.velZ > 0 && spr.height > 80 << 16) {
                                        spr.velZ *= -1;
                                        spr.bounce();
                                    }
                                }
                            }
                            for (int idx = 0; idx < bulletCount; idx++) {
                                Sprite spr = bullets[idx];
                                spr.applyMotion();
                                if (scrollDir == 1) {
                                    spr.x -= player.speed << 16;
                                } else if (scrollDir == 2) {
                                    spr.x += player.speed << 16;
                                }
                                // A bullet is removed once it passes the player's plane, after the
                                // hit test.
                                if (spr.height < 0) {
                                    if (dashTimer == 0 && checkSpriteHit(px1, px2, py1, py2, spr)) {
                                        repaintNeeded = true;
                                        player.energy -= spr.damage;
                                        if (player.energy <= 0) {
                                            player.energy = 0;
                                            timerCounter = 5;
                                        }
                                        player.frameOffset = 5;
                                        player.animState = 2;
                                        Sprite effect = findFreeSprite();
                                        if (effect != null) {
                                            initSprite(effect, 29, 2);
                                            effect.placeAt(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Sprite.toScreen(player.height));
                                        }
                                        Resources.playEffect(17, 1);
                                    }
                                    removeBullet(spr);
                                    idx--;
                                }
                            }
                            for (int idx = 0; idx < shotCount; idx++) {
                                Sprite shot = shots[idx];
                                if (shot.type == 22) {
                                    // Homing shot steers toward its locked target while below it
                                    if (shot.target != null) {
                                        if (shot.height < shot.target.height) {
                                            shot.angle = angleTo(shot, shot.target);
                                            shot.elevation = leadAngle(shot, shot.target, shot.angle);
                                            setVelocityAt(shot, shot.angle, shot.elevation, 8);
                                        } else {
                                            shot.velY = 0;
                                            shot.velX = 0;
                                            shot.velZ = 8 << 16;
                                        }
                                    } else {
                                        shot.velY = 0;
                                        shot.velX = 0;
                                        shot.velZ = 8 << 16;
                                    }
                                }
                                shot.applyMotion();
                                if (scrollDir == 1) {
                                    shot.x -= player.speed << 16;
                                } else if (scrollDir == 2) {
                                    shot.x += player.speed << 16;
                                }
                                // Shots live until they reach 160 pixels of height.
                                if (Sprite.toScreen(shot.height) < 160) {
                                    int sFrame = shot.frame + shot.frameOffset;
                                    byte[] sBoxes = shot.hitBoxes[sFrame];
                                    int sx1 = shot.screenX + sBoxes[0] - shot.frameOffsets[sFrame][0];
                                    int sx2 = shot.screenX + sBoxes[2] - shot.frameOffsets[sFrame][0];
                                    int sy1 = shot.screenY + sBoxes[1] - shot.height();
                                    int sy2 = shot.screenY + sBoxes[3] - shot.height();
                                    int ei = 0;
                                    while (ei < enemyCount) {
                                        Sprite target = enemies[ei];
                                        // A target is skipped while it is still spawning, when it
                                        // is more than 100 pixels of height from the shot, when it
                                        // is at 160 or higher, or when the boxes miss.
                                        if (target.delay > 0 || shot.height - (100 << 16) > target.height || target.height > shot.height + (100 << 16)
                                                || target.height >= 160 << 16 || !checkSpriteHit(sx1, sx2, sy1, sy2, target)) {
                                            ei++;
                                            continue;
                                        }
                                        target.energy -= shot.damage;
                                        if (target.energy <= 0) {
                                            Sprite fx = findFreeSprite();
                                            if (fx != null) {
                                                initSprite(fx, 29, 2);
                                                fx.placeAt(Sprite.toScreen(target.x), Sprite.toScreen(target.y), Sprite.toScreen(target.height));
                                            }
                                            Resources.playEffect(12, 1);
                                            onEnemyKilled(target);
                                            ei--;
                                        } else {
                                            Sprite fx = findFreeSprite();
                                            if (fx != null) {
                                                initSprite(fx, 30, 2);
                                                fx.placeAt(Sprite.toScreen(shot.x), Sprite.toScreen(shot.y), 0);
                                            }
                                        }
                                        // A shot damages at most one enemy and is then removed;
                                        // removeShot swaps the last shot into this index, so idx
                                        // steps back.
                                        removeShot(shot);
                                        idx--;
                                        break;
                                    }
                                } else {
                                    removeShot(shot);
                                    idx--;
                                }
                            }
                        } else {
                            // Magic attack countdown. On its last tick every enemy loses three
                            // times the player's damage and all locks are cleared; during the
                            // seven ticks before that, random explosion effects are scattered over
                            // the screen.
                            specialTimer--;
                            if (specialTimer == 0) {
                                for (int idx = 0; idx < enemyCount; idx++) {
                                    Sprite spr = enemies[idx];
                                    spr.energy -= player.damage * 3;
                                    spr.hit = false;
                                    if (spr.energy <= 0) {
                                        Sprite fx = findFreeSprite();
                                        if (fx != null) {
                                            initSprite(fx, 29, 2);
                                            fx.placeAt(Sprite.toScreen(spr.x), Sprite.toScreen(spr.y), Sprite.toScreen(spr.height));
                                        }
                                        Resources.playEffect(12, 1);
                                        onEnemyKilled(spr);
                                        idx--;
                                    }
                                }
                                for (int idx = 0; idx < 3; idx++) {
                                    grabbed[idx] = null;
                                }
                                grabCount = 0;
                            } else if (specialTimer < 8) {
                                Sprite fx = findFreeSprite();
                                if (fx != null) {
                                    initSprite(fx, 29, 2);
                                    fx.placeAt(randomSigned(screenWidth) - screenWidth / 2, randomSigned(screenHeight) - screenHeight / 2, 1);
                                }
                            }
                        }
                    }
                }
            }
            // Shooting-round physics runs for every pool sprite on every play tick, including
            // while the banner shows.
            if (gameMode == 1) {
                scrollBackground();
                for (int idx = 0; idx < 38; idx++) {
                    Sprite spr = sprites[idx];
                    if (spr.type != 0) {
                        spr.updatePhysics();
                        spr.updateBox();
                    }
                }
                sortSprites();
            }
        } else if (screenState == 22) {
            // Dialogue paging: fade in over 4 ticks, wait for a key, fade out, then show the next
            // page, the next string, or return to play after the last one.
            if (summaryPhase == 0) {
                if (pageTicks < 4) {
                    pageTicks++;
                } else {
                    summaryPhase = 2;
                }
            } else if (summaryPhase == 1) {
                if (pageTicks > 0) {
                    pageTicks--;
                } else {
                    pageIndex++;
                    if (pageIndex >= pageCounts[roundIndex]) {
                        pageIndex = 0;
                        roundIndex++;
                        if (roundIndex >= wrappedLines.length) {
                            // Mode 0 drops portrait frame 0, and startStage reloads the portraits
                            // when it finds it null.
                            if (summaryMode == 0) {
                                portraitFrames[0] = null;
                            }
                            screenState = 31;
                            repaintNeeded = true;
                        } else {
                            summaryPhase = 0;
                        }
                    } else {
                        summaryPhase = 0;
                    }
                }
            } else if (resources.anyKeyPressed()) {
                summaryPhase = 1;
                resources.consumeInput();
            }
            if (pageBlink == 0) {
                pageBlink = 1;
            } else {
                pageBlink = 0;
            }
            resources.pollInput();
        } else if (screenState == 32) {
            if (resultState == 0) {
                if (++fadeLevel >= 16) {
                    Resources.playSound(2, 0);
                    resultState = 1;
                    bannerFade = 0;
                } else {
                    redrawNeeded = true;
                }
            } else if (resultState == 1) {
                // Bar opening: timerCounter falls by 2 per tick from its start in
                // showRoundSummary, then restarts at half the panel height for the panel itself.
                timerCounter -= 2;
                if (timerCounter < 0) {
                    timerCounter = menuHeight >> 1;
                    resultState = 2;
                }
            } else if (resultState == 2) {
                if (timerCounter > 0) {
                    timerCounter -= 4;
                    if (timerCounter < 0) {
                        timerCounter = 0;
                    }
                } else if (timerCounter == 0) {
                    // Count the bonuses into the score; a key press skips the current one
                    if (timeBonus > 0) {
                        // Steps of 5000 mean 50 points per tick. A remaining bonus of 120000 takes
                        // 24 ticks and adds 1200 points, matching the 120 shown in thousands.
                        int step = 5000;
                        if (resources.anyKeyPressed() || timeBonus < 5000) {
                            step = timeBonus;
                            resources.consumeInput();
                        }
                        timeBonus -= step;
                        totalScore += step / 100;
                    } else if (enemyBonus > 0) {
                        // The enemy bonus moves one unit, 50 points, per tick.
                        int step = 1;
                        if (resources.anyKeyPressed()) {
                            step = enemyBonus;
                            resources.consumeInput();
                        }
                        enemyBonus -= step;
                        totalScore += step * 50;
                    } else if (player.energy > 0) {
                        repaintNeeded = true;
                        // Remaining energy pays 50 points per unit, counted 5 units per tick.
                        int step = 5;
                        if (resources.anyKeyPressed() || player.energy < 5) {
                            step = player.energy;
                            resources.consumeInput();
                        }
                        totalScore += step * 50;
                        player.energy -= step;
                    } else if (coinsLeft > 0) {
                        int step = 1;
                        if (resources.anyKeyPressed()) {
                            resources.consumeInput();
                            step = coinsLeft;
                        }
                        coinsLeft -= step;
                        coins += step;
                        // Coins are capped at 9999 to fit the two config bytes.
                        if (coins > 9999) {
                            coins = 9999;
                        }
                    } else {
                        // The rank is raised at most once per tally.
                        if (!rankUp && getRank(coins) > rankIndex) {
                            rankUp = true;
                            rankIndex = getRank(coins);
                        }
                        if (resources.anyKeyPressed()) {
                            showMessage = true;
                            resources.pollInput();
                            resources.consumeInput();
                            blinkOn = false;
                            blinkTicks = 0;
                            // After the shooting round, the next stage unlocks if this was the
                            // highest one and below numStages - 2; progress is saved and stage
                            // select opens. After the side view, the shooting round of the same
                            // stage starts.
                            if (gameMode != 0) {
                                if (stageIndex == maxStage && stageIndex < numStages - 2) {
                                    maxStage++;
                                }
                                if (stagesCleared < 9999) {
                                    stagesCleared++;
                                }
                                saveConfig();
                                showStageSelect();
                                return;
                            }
                            gameMode = 1;
                            saveConfig();
                            startStage(stageIndex);
                        } else if (--blinkTicks <= 0) {
                            redrawNeeded = true;
                            blinkOn = !blinkOn;
                            blinkTicks = 5;
                        }
                    }
                }
            }
        } else if (screenState == 33) {
            // The red wipe runs past 16, then the game-over screen follows.
            if (++fadeLevel > 16) {
                screenState = 34;
            }
        } else if (screenState == 34) {
            // Game over ends after the 100-tick countdown from startDeathScreen or on key bit 16.
            // A qualifying score opens the name form; otherwise the main menu returns. Either way
            // the score is zeroed and saved.
            if (--timerCounter == 0 || resources.isPressed(16)) {
                blinkOn = false;
                blinkTicks = 0;
                if (!checkHighScore(totalScore)) {
                    showMenu(mainMenuItems, null, true);
                    showMenuScreen();
                    setSoftKey((byte) 1, false);
                }
                totalScore = 0;
                saveConfig();
                return;
            }
            if (--blinkTicks <= 0) {
                blinkOn = !blinkOn;
                blinkTicks = 5;
            }
        }
        resources.pollInput();
    }

    /**
     * Enters the death wipe. timerCounter 100 later serves as the game-over timeout.
     */
    public void startDeathScreen() {
        Resources.playSound(1, 1);
        timerCounter = 100;
        fadeLevel = 0;
        fadeMode = 0;
        screenState = 33;
    }

    /**
     * Opens the result tally. The elapsed count becomes the bonus: after 2000 play ticks it is
     * 100000, leaving 200000. timerCounter starts at half the panel plus half a font height plus 2
     * for the opening bar.
     */
    public void showRoundSummary() {
        timeBonus = 300000 - timeBonus;
        resultState = 0;
        fadeLevel = 0;
        fadeMode = 0;
        timerCounter = (menuHeight >> 1) + Resources.fontHeight / 2 + 2;
        screenState = 32;
    }

    /**
     * Keeps the player a tenth of the screen behind centre in the facing direction and clamps to
     * the area opened by the current wave, 2 * subStage + 1 screen widths. It closes a third of
     * the gap per tick, rounded toward zero, so from 0 toward 90 it goes 30, 50, 63.
     */
    private void updateCamera() {
        int targetX = Sprite.toScreen(player.x) - screenWidth / 2;
        int camTarget;
        if (player.facingRight) {
            camTarget = targetX + screenWidth / 10;
        } else {
            camTarget = targetX - screenWidth / 10;
        }
        if (camTarget < 0) {
            camTarget = 0;
        } else if (camTarget > screenWidth * (2 * subStage + 1)) {
            camTarget = screenWidth * (2 * subStage + 1);
        }
        if (cameraX < camTarget) {
            cameraX += (camTarget - cameraX) / 3;
            if (cameraX > camTarget) {
                cameraX = camTarget;
            }
        } else if (cameraX > camTarget) {
            cameraX -= (cameraX - camTarget) / 3;
            if (cameraX < camTarget) {
                cameraX = camTarget;
            }
        }
    }

    /**
     * Shooting-round scrolling. cameraX follows the scroll request and wraps within the sky width;
     * the ground phase wraps at 20 and flips the stripe each time.
     */
    private void scrollBackground() {
        if (scrollDir == 1) {
            cameraX += player.speed;
        } else if (scrollDir == 2) {
            cameraX -= player.speed;
        }
        if (cameraX < 0) {
            cameraX += skyPicture.width;
        } else if (cameraX > skyPicture.width) {
            cameraX -= skyPicture.width;
        }
        groundOffset += scrollSpeed;
        if (groundOffset > 20) {
            groundOffset -= 20;
            stripeFrame = (stripeFrame + 1) % 2;
        }
        scrollA += scrollSpeed;
        scrollB += scrollSpeed;
        if (scrollA > 25) {
            scrollA -= 25;
        }
        if (scrollB > 25) {
            scrollB -= 25;
        }
    }

    /**
     * Side-view combat each tick, in order: the player's and drones' attack boxes against enemy
     * bodies, then, unless the player has a delay, enemy attack boxes and bullets against the
     * player's body. hitBoxes rows hold a right-facing body box in 0-3, an attack box in 4-7, and
     * left-facing x pairs in 8-9 and 10-11.
     */
    private void handleCollisions() {
        byte[] pBoxes = player.hitBoxes[player.frame + player.frameOffset];
        int pLeft = player.screenX;
        int pRight = player.screenX;
        int atkY1 = player.screenY + pBoxes[5];
        int atkY2 = player.screenY + pBoxes[7];
        int atkX1;
        int atkX2;
        if (player.facingRight) {
            atkX1 = pLeft + pBoxes[4];
            atkX2 = pRight + pBoxes[6];
        } else {
            atkX1 = pLeft + pBoxes[10];
            atkX2 = pRight + pBoxes[11];
        }
        // Entries for drones that are not type 17 stay all zero, which checkAttackHit rejects as a
        // zero-size box.
        int[] droneX1 = {0, 0};
        int[] droneX2 = {0, 0};
        int[] droneY1 = {0, 0};
        int[] droneY2 = {0, 0};
        for (int idx = 0; idx < droneCount; idx++) {
            if (drones[idx].type == 17) {
                byte[] dBoxes = drones[idx].hitBoxes[drones[idx].frame + drones[idx].frameOffset];
                if (drones[idx].facingRight) {
                    droneX1[idx] = drones[idx].screenX + dBoxes[4];
                    droneX2[idx] = drones[idx].screenX + dBoxes[6];
                } else {
                    droneX1[idx] = drones[idx].screenX + dBoxes[10];
                    droneX2[idx] = drones[idx].screenX + dBoxes[11];
                }
                droneY1[idx] = drones[idx].screenY + dBoxes[5];
                droneY2[idx] = drones[idx].screenY + dBoxes[7];
            }
        }
        for (int idx = 0; idx < enemyCount; idx++) {
            if (enemies[idx].delay == 0) {
                int mode = 0;
                if (dashing) {
                    hitFromDash = true;
                    mode = 1;
                    // While dashing, enemies behind the player cannot be hit by the player's
                    // attack.
                    if (player.facingRight ? enemies[idx].x < player.x : player.x < enemies[idx].x) {
                        continue;
                    }
                }
                if (checkAttackHit(atkX1, atkX2, atkY1, atkY2, enemies[idx], mode)) {
                    Resources.playEffect(18, 1);
                    // Damage by player state: 6 and 8 deal double, 7 deals double and grants one
                    // magic, 0 knocks the enemy back a random distance without damage, and any
                    // other state deals single damage.
                    if (player.state != 8 && player.state != 6) {
                        if (player.state == 7) {
                            enemies[idx].setAnim(10);
                            enemies[idx].energy -= player.damage * 2;
                            if (magic < 990) {
                                repaintNeeded = true;
                                magic++;
                            }
                        } else if (player.state == 0) {
                            enemies[idx].setAnim(9);
                            if (player.facingRight) {
                                enemies[idx].x += Resources.random(48 << 16);
                            } else {
                                enemies[idx].x -= Resources.random(48 << 16);
                            }
                        } else {
                            enemies[idx].setAnim(9);
                            enemies[idx].energy -= player.damage * 1;
                        }
                    } else {
                        enemies[idx].setAnim(10);
                        enemies[idx].energy -= player.damage * 2;
                    }
                    if (enemies[idx].energy <= 0) {
                        enemies[idx].energy = 0;
                        enemies[idx].setAnim(10);
                    }
                    // The hit enemy turns to face the player.
                    if (player.x > enemies[idx].x) {
                        enemies[idx].facingRight = true;
                    } else {
                        enemies[idx].facingRight = false;
                    }
                }
                for (int d = 0; d < droneCount; d++) {
                    if (checkAttackHit(droneX1[d], droneX2[d], droneY1[d], droneY2[d], enemies[idx], 0)) {
                        Resources.playEffect(18, 1);
                        enemies[idx].setAnim(10);
                        enemies[idx].energy -= player.damage * 2;
                        if (magic < 990) {
                            repaintNeeded = true;
                            magic++;
                        }
                        if (enemies[idx].energy <= 0) {
                            enemies[idx].energy = 0;
                            enemies[idx].setAnim(10);
                        }
                        if (player.x > enemies[idx].x) {
                            enemies[idx].facingRight = true;
                        } else {
                            enemies[idx].facingRight = false;
                        }
                    }
                }
            }
        }
        // A nonzero player delay skips every hit on the player.
        if (player.delay != 0) {
            return;
        }
        int bodyLeft = player.screenX;
        int bodyRight = player.screenX;
        int bodyY1 = player.screenY + pBoxes[1];
        int bodyY2 = player.screenY + pBoxes[3];
        int bodyX1;
        int bodyX2;
        if (player.facingRight) {
            bodyX1 = bodyLeft + pBoxes[0];
            bodyX2 = bodyRight + pBoxes[2];
        } else {
            bodyX1 = bodyLeft + pBoxes[8];
            bodyX2 = bodyRight + pBoxes[9];
        }
        for (int idx = 0; idx < enemyCount; idx++) {
            if (dashing) {
                hitFromDash = false;
                // While dashing, only enemies behind the player can land a hit.
                if (player.facingRight ? player.x < enemies[idx].x : enemies[idx].x < player.x) {
                    continue;
                }
            }
            if (checkAttackHit(bodyX1, bodyX2, bodyY1, bodyY2, enemies[idx], 1)) {
                Resources.playEffect(18, 1);
                // Hits on a player in state 5 or 6, or from an enemy in state 8, deal double
                // damage and use animation 10.
                if (player.state != 5 && player.state != 6 && enemies[idx].state != 8) {
                    if (!dashing || player.invulnerable >= 21) {
                        if (player.x > enemies[idx].x) {
                            player.facingRight = false;
                        } else {
                            player.facingRight = true;
                        }
                    }
                    player.setAnim(9);
                    player.energy -= enemies[idx].damage * 1;
                    repaintNeeded = true;
                } else {
                    if (player.x > enemies[idx].x) {
                        player.facingRight = false;
                    } else {
                        player.facingRight = true;
                    }
                    player.setAnim(10);
                    player.energy -= enemies[idx].damage * 2;
                    repaintNeeded = true;
                }
                if (player.energy <= 0) {
                    if (player.x > enemies[idx].x) {
                        player.facingRight = false;
                    } else {
                        player.facingRight = true;
                    }
                    player.energy = 0;
                    player.setAnim(10);
                }
            }
        }
        for (int idx = 0; idx < bulletCount; idx++) {
            hitFromDash = false;
            // While dashing, a bullet on the player's facing side meets the attack box and is
            // destroyed without harm; otherwise a body hit hurts the player.
            if (dashing && (player.facingRight && player.screenX < bullets[idx].screenX
                    || !player.facingRight && bullets[idx].screenX + bullets[idx].width() < player.screenX + player.width())) {
                hitFromDash = true;
                if (checkAttackHit(atkX1, atkX2, atkY1, atkY2, bullets[idx], 0)) {
                    removeBullet(bullets[idx]);
                    idx--;
                }
            } else if (checkAttackHit(bodyX1, bodyX2, bodyY1, bodyY2, bullets[idx], 1)) {
                Resources.playEffect(18, 1);
                if (player.state != 5 && player.state != 6) {
                    player.setAnim(9);
                    player.energy -= bullets[idx].damage * 1;
                    repaintNeeded = true;
                } else {
                    player.setAnim(10);
                    player.energy -= bullets[idx].damage * 2;
                    repaintNeeded = true;
                }
                if (player.energy <= 0) {
                    player.energy = 0;
                    player.setAnim(10);
                }
                // The player turns toward the side the bullet came from.
                if (bullets[idx].velX < 0) {
                    player.facingRight = true;
                } else {
                    player.facingRight = false;
                }
                removeBullet(bullets[idx]);
                idx--;
            }
        }
    }

    private int maxOf(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private int minOf(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    // mode 0 tests against the sprite's body box, mode 1 against its attack box
    private boolean checkAttackHit(int x1, int x2, int y1, int y2, Sprite spr, int mode) {
        // A zero-size query box never hits; the drone entries rely on this.
        if (x1 == x2 && y1 == y2) {
            return false;
        }
        int bx1 = spr.screenX;
        int by1 = spr.screenY;
        int bx2 = spr.screenX;
        int by2 = spr.screenY;
        byte[] boxes = spr.hitBoxes[spr.frame + spr.frameOffset];
        if (mode == 0) {
            if (spr.facingRight) {
                bx1 += boxes[0];
                by1 += boxes[1];
                bx2 += boxes[2];
                by2 += boxes[3];
            } else {
                bx1 += boxes[8];
                by1 += boxes[1];
                bx2 += boxes[9];
                by2 += boxes[3];
            }
        } else if (mode == 1) {
            if (spr.facingRight) {
                bx1 += boxes[4];
                by1 += boxes[5];
                bx2 += boxes[6];
                by2 += boxes[7];
            } else {
                bx1 += boxes[10];
                by1 += boxes[5];
                bx2 += boxes[11];
                by2 += boxes[7];
            }
        }
        // A zero-size target box never hits either. That includes modes other than 0 and 1, which
        // leave the box at the sprite position.
        if (bx1 == bx2 && by1 == by2) {
            return false;
        }
        // The boxes must overlap; edges that only touch do not count. The centre of the overlap,
        // moved to world coordinates with cameraX and groundHeight, places the hit effect.
        if (x1 < bx2 && x2 > bx1 && y1 < by2 && y2 > by1) {
            int hx;
            int hy;
            if (dashing && hitFromDash) {
                hx = (maxOf(x1, bx1) + minOf(x2, bx2)) / 2;
                hy = (maxOf(y1, by1) + minOf(y2, by2)) / 2;
                Sprite effect = findFreeSprite();
                if (effect != null) {
                    initCharacter(effect, 16, 2);
                    effect.setPosition(cameraX + hx, hy - groundHeight, Resources.random(30));
                    effect.facingRight = true;
                }
            } else {
                hx = (maxOf(x1, bx1) + minOf(x2, bx2)) / 2;
                hy = (maxOf(y1, by1) + minOf(y2, by2)) / 2;
                Sprite effect = findFreeSprite();
                if (effect != null) {
                    initCharacter(effect, 15, 2);
                    effect.setPosition(cameraX + hx, hy - groundHeight, 0);
                    effect.facingRight = true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Hit test for the shooting round. The target's body box is taken relative to its frame anchor
     * and vertical centre and scaled by depth through Sprite.scaled before the overlap test.
     */
    private boolean checkSpriteHit(int x1, int x2, int y1, int y2, Sprite spr) {
        if (x1 == x2 && y1 == y2) {
            return false;
        }
        int frameIdx = spr.frame + spr.frameOffset;
        byte[] boxes = spr.hitBoxes[frameIdx];
        int bx1 = spr.screenX + spr.scaled(boxes[0] - spr.frameOffsets[frameIdx][0]);
        int bx2 = spr.screenX + spr.scaled(boxes[2] - spr.frameOffsets[frameIdx][0]);
        int half = spr.height() >> 1;
        int baseY = spr.screenY - half;
        int by1 = baseY + spr.scaled(boxes[1] - half);
        int by2 = baseY + spr.scaled(boxes[3] - half);
        if (bx1 == bx2 && by1 == by2) {
            return false;
        }
        if (x1 < bx2 && x2 > bx1 && y1 < by2 && y2 > by1) {
            return true;
        }
        return false;
    }

    // Depth sort: by y in side view, by altitude in the shooting stage
    private void sortSprites() {
        // Exchange sort over all 38 entries. Free entries are never swapped, so they keep their
        // places while active sprites are ordered among themselves: smaller y first in the side
        // view, greater height first in the shooting round, so later entries draw on top.
        if (gameMode == 0) {
            for (int i = 0; i < 38; i++) {
                for (int j = i; j < 38; j++) {
                    Sprite first = sprites[i];
                    Sprite second = sprites[j];
                    if (first.type != 0 && second.type != 0 && first.y > second.y) {
                        sprites[i] = second;
                        sprites[j] = first;
                    }
                }
            }
        } else {
            for (int i = 0; i < 38; i++) {
                for (int j = i; j < 38; j++) {
                    Sprite first = sprites[i];
                    Sprite second = sprites[j];
                    if (first.type != 0 && second.type != 0 && first.height < second.height) {
                        sprites[i] = second;
                        sprites[j] = first;
                    }
                }
            }
        }
    }

    /**
     * Zeroes progress and writes it straight to the config record.
     */
    private void resetProgress() throws Exception {
        totalScore = 0;
        coins = 0;
        magic = 0;
        rankIndex = 0;
        maxStage = 0;
        stagesCleared = 0;
        saveConfig();
    }

    /**
     * Inverse of saveConfig. Bytes 2 and 5 are read signed, which covers coins up to 9999 and
     * stage numbers below 128.
     */
    private void restoreConfig() {
        totalScore = configBytes[8] << 24 | (configBytes[9] & 255) << 16 | (configBytes[0] & 255) << 8 | configBytes[1] & 255;
        coins = configBytes[2] << 8 | configBytes[3] & 255;
        magic = (configBytes[10] & 255) << 8 | configBytes[4] & 255;
        maxStage = configBytes[5];
        stagesCleared = (configBytes[6] & 255) << 8 | configBytes[7] & 255;
        rankIndex = getRank(coins);
    }

    /**
     * The first threshold the value is below gives the rank; a value that reaches all ten still
     * gets 9.
     */
    private int getRank(int score) {
        for (int idx = 0; idx < 10; idx++) {
            if (score < levelThresholds[idx]) {
                return idx;
            }
        }
        return 9;
    }

    /**
     * Clears the lists and the pool, resets round state, loads the mode's assets and spawn table,
     * spawns the first wave and queues the stage intro page. Play resumes in state 31 once that
     * page is left.
     */
    private void startStage(int stage) throws Exception {
        enemyCount = 0;
        bulletCount = 0;
        droneCount = 0;
        shotCount = 0;
        releaseStage();
        stageIndex = stage;
        subStage = 0;
        cameraX = 0;
        timerCounter = 0;
        specialTimer = 0;
        dashTimer = 0;
        coinsLeft = 0;
        enemyBonus = 0;
        rankUp = false;
        fadeMode = 0;
        fadeLevel = 0;
        flashCount = 20;
        bannerActive = true;
        bannerPhase = 0;
        bannerFade = 0;
        timeBonus = 0;
        // Portrait frames may have been dropped on an earlier last wave or dialogue, so they are
        // reloaded from the first pak.
        if (portraitFrames[0] == null) {
            Resources.loadPak("/0.pak");
            portraitFrames = new Sprite("portrait").frames;
        }
        int musicId;
        if (gameMode == 0) {
            Resources.loadPak("/0.pak");
            loadStageAssets();
            player = findFreeSprite();
            initCharacter(player, 1, 1);
            // Starting stats grow with rank: the first setStats value is 80 + 5 per rank here and
            // 50 + 5 per rank in the shooting round.
            player.setStats(80 + rankIndex * 5, (rankIndex + 1) * 5, 8, 0, 0);
            player.setPosition(24, groundTop >> 1, 0);
            player.facingRight = true;
            player.updateAnim();
            // act<stage>.dat: a wave count, then 6 rows of 8 bytes per wave, with column 1 scaled
            // by 10.
            InputStream stageStream = Resources.openStream("act" + stage + ".dat");
            stageCount = stageStream.read();
            stageData = new short[stageCount][6][8];
            for (int s = 0; s < stageCount; s++) {
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 8; col++) {
                        stageData[s][row][col] = (short) stageStream.read();
                    }
                    stageData[s][row][1] *= 10;
                }
            }
            stageStream.close();
            // Music ids are 4 + 2 * stage for the side view and 5 + 2 * stage for the shooting
            // round, the same formula the sound setting uses to restart music.
            musicId = 4 + stageIndex * 2;
        } else {
            Resources.loadPak("/2.pak");
            loadSkyAssets();
            player = findFreeSprite();
            initSprite(player, 19, 2);
            player.setStats(50 + rankIndex * 5, (rankIndex + 1) * 5, 8, 0, 0);
            player.placeAt(0, 50, 0);
            player.updateBox();
            crosshair = findFreeSprite();
            initSprite(crosshair, 20, Integer.MAX_VALUE);
            crosshair.setStats(0, 0, 0, 0, 0);
            crosshair.placeAt(0, 10, 1);
            crosshair.updateBox();
            scrollA = 5;
            scrollB = 0;
            InputStream shotStream = Resources.openStream("shot" + stage + ".dat");
            shotStageCount = shotStream.read();
            shotData = new short[shotStageCount][6][6];
            for (int s = 0; s < shotStageCount; s++) {
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 6; col++) {
                        shotData[s][row][col] = (short) shotStream.read();
                    }
                    shotData[s][row][1] *= 10;
                }
            }
            shotStream.close();
            musicId = 5 + stageIndex * 2;
        }
        loadStageSprites(stageIndex, subStage);
        Resources.finishLoad();
        // Intro page of kind 8; selecting it opens this stage's dialogue through onMenuSelect.
        showText(8, stageNames[stage], stageDescriptions[stageIndex][gameMode], false);
        setSoftKey((byte) 0, true);
        setSoftKey((byte) 1, false);
        showMenuScreen();
        screenState = 31;
        Resources.playSound(musicId, 0);
        showMessage = false;
    }

    /**
     * Spawns one wave, and on the last wave drops the first two portrait frames. The side view
     * prunes cached enemy graphics, loads the needed ones and places enemies past the right edge
     * of the screen; the shooting round spawns enemies at the far plane with staggered delays and
     * a motion pattern per type.
     */
    private void loadStageSprites(int stage, int sub) throws Exception {
        if (sub == stageCount - 1) {
            portraitFrames[0] = null;
            portraitFrames[1] = null;
        }
        if (gameMode == 0) {
            if (screenState == 31) {
                blinkTimer = 20;
                hintVisible = true;
                resources.pollInput();
            }
            // Drop cached enemy graphics this wave does not use
            boolean[] needed = new boolean[spriteNames.length];
            for (int row = 0; row < 6; row++) {
                short code = stageData[sub][row][0];
                if (code >= 2) {
                    byte slot = spriteSlot[code];
                    if (stageData[sub][row][1] > 0) {
                        needed[slot] = true;
                    }
                }
            }
            // Only codes 2 to 12 are candidates for pruning.
            for (int idx = 2; idx <= 12; idx++) {
                if (!needed[spriteSlot[idx]]) {
                    spriteCache[spriteSlot[idx]] = null;
                }
            }
            Resources.loadPak("/1.pak");
            for (int row = 0; row < 6; row++) {
                short code = stageData[sub][row][0];
                short count = stageData[sub][row][1];
                short p2 = stageData[sub][row][2];
                short p3 = stageData[sub][row][3];
                short p4 = stageData[sub][row][4];
                short p5 = stageData[sub][row][5];
                short p6 = stageData[sub][row][6];
                short p7 = stageData[sub][row][7];
                if (count != 0) {
                    Sprite spr = findFreeSprite();
                    // At most 6 enemies; rows beyond that are skipped, and the pool entry found
                    // for them stays free.
                    if (spr != null && enemyCount < 6) {
                        if (getSpriteFor(code) == null) {
                            loadSprite(code);
                        }
                        enemies[enemyCount++] = spr;
                        initCharacter(spr, code, 1);
                        spr.setStats(count, p2, p3, p4, p5);
                        // x lands a screen width right of the camera, plus up to a random 40 and
                        // the row's offset; y is twice the row value.
                        spr.setPosition(cameraX + screenWidth + Resources.random(40) + p6, p7 * 2, 0);
                    }
                }
            }
            hintVisible = false;
        } else {
            for (int row = 0; row < 6; row++) {
                short code = shotData[sub][row][0];
                short count = shotData[sub][row][1];
                short p2 = shotData[sub][row][2];
                short p3 = shotData[sub][row][3];
                short p4 = shotData[sub][row][4];
                short p5 = shotData[sub][row][5];
                if (count != 0) {
                    Sprite spr = findFreeSprite();
                    if (spr != null && enemyCount < 6) {
                        loadSprite(code + 23);
                        enemies[enemyCount++] = spr;
                        initSprite(spr, code + 23, 2);
                        spr.setStats(count, p2, p3, p4, p5);
                        // The delay is odd, so the enemy stays hidden until it counts out; each
                        // later row waits 20 ticks longer.
                        spr.delay = row * 20 + 21 + 2 * randomSigned(5);
                        switch (code + 23) {
                            // Motion per type: 24 starts at the top edge moving down, 25 at the
                            // left edge moving right, and 26 to 28 at a random spot. All approach
                            // from height 159 at weight << 14. Type 27 keeps its spawn point and
                            // starts shifted 48 in x and y from it.
                            case 24:
                                spr.placeAt(randomSigned(screenWidth / 2) - screenWidth / 4, -screenHeight / 2, 159);
                                spr.velX = 0;
                                spr.velY = spr.speed << 14;
                                spr.velZ = -spr.weight << 14;
                                break;
                            case 25:
                                spr.placeAt(-screenWidth / 2, randomSigned(screenHeight / 2) - screenHeight / 4, 159);
                                spr.velX = spr.speed << 16;
                                spr.velY = 0;
                                spr.velZ = -spr.weight << 14;
                                break;
                            case 26:
                                spr.placeAt(randomSigned(screenWidth / 2) - screenWidth / 4, randomSigned(screenHeight / 2) - screenHeight / 4, 159);
                                spr.velX = 0;
                                spr.velY = 0;
                                spr.velZ = -spr.weight << 14;
                                break;
                            case 27:
                                spr.placeAt(randomSigned(screenWidth / 2) - screenWidth / 4, randomSigned(screenHeight / 2) - screenHeight / 4, 159);
                                spr.savedX = spr.x;
                                spr.savedY = spr.y;
                                spr.velX = 0;
                                spr.velY = 0;
                                spr.velZ = -spr.weight << 14;
                                spr.angle = 0;
                                spr.x = spr.savedX + 48;
                                spr.y = spr.savedY + 48;
                                break;
                            case 28:
                                spr.placeAt(randomSigned(screenWidth / 2) - screenWidth / 4, randomSigned(screenHeight / 2) - screenHeight / 4, 159);
                                spr.velZ = -spr.weight << 14;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            Resources.finishLoad();
            hintVisible = false;
        }
    }

    /**
     * Loads a shooting-round type (19 to 36) from shotCharData and clears the lock, target and
     * delay left over from the entry's previous use.
     */
    private void initSprite(Sprite spr, int type, int flag) {
        spr.load(type, shotCharData[type - 19][0], shotCharData[type - 19][1], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                flag);
        spr.baseFrame = spr.frame;
        spr.frameSpeed = shotCharData[type - 19][2];
        spr.hit = false;
        spr.target = null;
        spr.delay = 0;
    }

    /**
     * Loads a side-view type (1 to 17) with all 24 of its charData values.
     */
    private void initCharacter(Sprite spr, int type, int flag) {
        spr.load(type, charData[type - 1][0], charData[type - 1][1], charData[type - 1][2], charData[type - 1][3], charData[type - 1][4], charData[type - 1][5],
                charData[type - 1][6], charData[type - 1][7], charData[type - 1][8], charData[type - 1][9], charData[type - 1][10], charData[type - 1][11],
                charData[type - 1][12], charData[type - 1][13], charData[type - 1][14], charData[type - 1][15], charData[type - 1][16], charData[type - 1][17],
                charData[type - 1][18], charData[type - 1][19], charData[type - 1][20], charData[type - 1][21], charData[type - 1][22], charData[type - 1][23],
                flag);
        spr.delay = 0;
    }

    /**
     * Side-view bullet of type 18, using the firing sprite's frame range. fireBullet reads the
     * last setStats value back as speed.
     */
    private void initBullet(Sprite spr, int first, int second, int flag, int energy, int damage, int speed) {
        spr.load(18, first, second, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, flag);
        spr.setStats(energy, damage, speed, 0, 0);
    }

    /**
     * Loads a slot's graphic only once; codes that share a slot share the load.
     */
    public void loadSprite(int code) throws Exception {
        if (spriteCache[spriteSlot[code]] == null) {
            spriteCache[spriteSlot[code]] = new Sprite(spriteNames[spriteSlot[code]]);
        }
    }

    /**
     * Returns the first free entry in the current pool order, or null when all 38 are busy, so
     * every caller must check the result.
     */
    private static Sprite findFreeSprite() {
        for (int idx = 0; idx < sprites.length; idx++) {
            Sprite spr = sprites[idx];
            if (spr.type == 0) {
                return spr;
            }
        }
        return null;
    }

    /**
     * Shooting-round input, checked in priority order: finishing the two-tick hurt animation, the
     * magic attack, a running dash, a new dash, then movement, firing and releasing locks. Each of
     * the earlier cases returns.
     */
    private void handlePlayerInput() {
        if (player.frameOffset == 5) {
            player.frameOffset = 6;
            player.animState = 2;
            return;
        }
        if (player.frameOffset == 6) {
            player.frameOffset = 0;
            player.animState = 2;
            return;
        }
        // Key bit 4096 with at least 10 magic starts a 10-tick magic attack through a type 23
        // effect.
        if (resources.isPressed(4096) && magic >= 10) {
            Sprite spr = findFreeSprite();
            if (spr != null) {
                initSprite(spr, 23, 3);
                spr.placeAt(Sprite.toScreen(player.x), Sprite.toScreen(player.y), 2);
                spr.facingRight = true;
                spr.lifeTicks = 6;
                specialTimer = 10;
                magic -= 10;
                repaintNeeded = true;
                return;
            }
        }
        // A dash moves at four times walking speed (shift 18 instead of 16); near the right
        // quarter of the screen the world scrolls instead.
        if (dashTimer > 0) {
            dashTimer--;
            if (player.screenX > screenWidth * 3 / 4) {
                scrollDir = 1;
            } else {
                player.x += player.speed << 18;
                if (crosshair.screenX < screenWidth) {
                    crosshair.x += player.speed << 18;
                }
            }
            player.frameOffset = 4;
            player.animState = 2;
            Sprite fx = findFreeSprite();
            if (fx != null) {
                initSprite(fx, 36, 4);
                fx.placeAt(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Sprite.toScreen(player.height));
                fx.facingRight = true;
                fx.baseFrame = 3;
                fx.frame = 4;
                fx.direction = 1;
            }
            return;
        }
        if (dashTimer < 0) {
            dashTimer++;
            if (player.screenX < screenWidth / 4) {
                scrollDir = 2;
            } else {
                player.x -= player.speed << 18;
                if (crosshair.screenX > 0) {
                    crosshair.x -= player.speed << 18;
                }
            }
            player.frameOffset = 3;
            player.animState = 2;
            Sprite fx = findFreeSprite();
            if (fx != null) {
                initSprite(fx, 36, 4);
                fx.placeAt(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Sprite.toScreen(player.height));
                fx.facingRight = true;
                fx.baseFrame = 3;
                fx.frame = 3;
                fx.direction = 1;
            }
            return;
        }
        // A dash heads toward the centre, rightward from the left half and leftward from the right
        // half, for 3 ticks.
        if (resources.isPressed(32)) {
            resources.clearKey(32);
            if (player.x < 0) {
                dashTimer = 3;
            } else {
                dashTimer = -3;
            }
            Sprite fx = findFreeSprite();
            if (fx != null) {
                initSprite(fx, 30, 2);
                fx.placeAt(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Sprite.toScreen(player.height));
                fx.facingRight = true;
                fx.frame = 0;
                fx.frameOffset = 0;
                fx.direction = 1;
                fx.animState = 4;
            }
            return;
        }
        // Walking. With no horizontal key the crosshair drifts back to the player's x.
        scrollDir = 0;
        if (resources.isPressed(4)) {
            if (player.screenX < screenWidth / 4) {
                scrollDir = 2;
            } else {
                player.x -= player.speed << 16;
                if (crosshair.screenX > 0) {
                    crosshair.x -= player.speed << 16;
                }
            }
            player.frameOffset = 3;
            player.animState = 2;
        } else if (resources.isPressed(8)) {
            if (player.screenX > screenWidth * 3 / 4) {
                scrollDir = 1;
            } else {
                player.x += player.speed << 16;
                if (crosshair.screenX < screenWidth) {
                    crosshair.x += player.speed << 16;
                }
            }
            player.frameOffset = 4;
            player.animState = 2;
        } else if (crosshair.x < player.x) {
            crosshair.x += player.speed << 16;
        } else if (crosshair.x > player.x) {
            crosshair.x -= player.speed << 16;
        }
        // Vertical moves keep screenY between 20 and the play height. With no vertical key the
        // crosshair settles 30 to 40 pixels above the player.
        if (resources.isPressed(1)) {
            if (player.screenY > 20) {
                player.y -= player.speed << 16;
                if (crosshair.screenY > 0) {
                    crosshair.y -= player.speed << 16;
                }
            }
        } else if (resources.isPressed(2)) {
            if (player.screenY < screenHeight) {
                player.y += player.speed << 16;
                if (crosshair.screenY < screenHeight) {
                    crosshair.y += player.speed << 16;
                }
            }
        } else if (crosshair.y < player.y - (40 << 16)) {
            crosshair.y += player.speed << 16;
        } else if (crosshair.y > player.y - (30 << 16)) {
            crosshair.y -= player.speed << 16;
        }
        // Key bit 16 fires one shot aimed at the crosshair while fewer than 6 shots exist;
        // clearKey makes each press fire only once.
        if (resources.isPressed(16)) {
            resources.clearKey(16);
            if (shotCount < 6) {
                Sprite spr = findFreeSprite();
                if (spr != null) {
                    shots[shotCount++] = spr;
                    initSprite(spr, 21, Integer.MAX_VALUE);
                    spr.setStats(0, 20, 0, 0, 0);
                    spr.placeAt(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Sprite.toScreen(player.height) + 1);
                    spr.updateBox();
                    spr.angle = angleTo(spr, crosshair);
                    setHeading(spr, spr.angle, 8);
                    spr.velZ = 8 << 16;
                    Resources.playEffect(16, 1);
                }
            }
        }
        // Release homing shots at every locked enemy
        if ((resources.isPressed(8192) || grabCount == 3) && shotCount + grabCount < 6) {
            // The locks are cleared even when the pool ran out of entries, and the -10 starts the
            // cooldown.
            for (int idx = 0; idx < grabCount; idx++) {
                Sprite spr = findFreeSprite();
                if (spr != null) {
                    shots[shotCount++] = spr;
                    initSprite(spr, 22, Integer.MAX_VALUE);
                    spr.setStats(0, 10, 0, 0, 0);
                    spr.placeAt(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Sprite.toScreen(player.height) + 1);
                    spr.updateBox();
                    spr.velZ = 8 << 16;
                    spr.target = grabbed[idx];
                    grabbed[idx].hit = false;
                    Resources.playEffect(16, 1);
                }
            }
            for (int idx = 0; idx < 3; idx++) {
                grabbed[idx] = null;
            }
            grabCount = -10;
        }
        if (grabCount < 0) {
            grabCount++;
        }
    }

    /**
     * Side-view player step: invulnerability countdown, the magic attack, then movement by
     * animation state. Movement is gathered in moveX and moveY and applied at the end in whole
     * pixels, clamped to the view horizontally and to 0..groundTop vertically.
     */
    private void updatePlayer() {
        if (player.invulnerable > 0) {
            player.invulnerable--;
        } else if (specialTimer == 0) {
            // The magic attack needs key bit 4096, the player on the ground, at least 10 magic and
            // a wave other than the last. It runs for 30 ticks with a one-line dialogue.
            if (resources.isPressed(4096) && player.height == 0 && magic >= 10 && subStage != stageCount - 1) {
                repaintNeeded = true;
                magic -= 10;
                player.setAnim(14);
                player.facingRight = true;
                specialTimer = 30;
                showSummary(new String[]{Resources.text(79)}, 1);
                Resources.playEffect(15, 1);
            }
        } else {
            // During the attack, each tick spawns a type 14 effect and moves type 13 sprites by
            // their velX. At the end every on-screen enemy other than type 12 is knocked out and
            // the type 13 sprites are cleared.
            Sprite spr = findFreeSprite();
            if (spr != null) {
                initCharacter(spr, 14, 2);
                spr.setPosition(cameraX + randomSigned(screenWidth), randomSigned(groundTop), 0);
                spr.facingRight = true;
            }
            for (int idx = 0; idx < 38; idx++) {
                if (sprites[idx].type == 13) {
                    sprites[idx].x += sprites[idx].velX;
                }
            }
            if (--specialTimer == 0) {
                player.setAnim(0);
                for (int idx = 0; idx < enemyCount; idx++) {
                    if (enemies[idx].type != 12 && 0 < enemies[idx].screenX + enemies[idx].width() && enemies[idx].screenX < screenWidth) {
                        enemies[idx].energy = 0;
                        enemies[idx].setAnim(10);
                    }
                }
                for (int idx = 0; idx < 38; idx++) {
                    if (sprites[idx].type == 13) {
                        sprites[idx].clear();
                    }
                }
            }
        }
        if (specialTimer == 0) {
            dashing = false;
            int moveX = 0;
            int moveY = 0;
            // States 2, 3, 4 and 7 only refresh the fire latch; the branches below handle every
            // other state.
            if (player.state != 2 && player.state != 3 && player.state != 4 && player.state != 7) {
                if (player.state == 8) {
                    if (player.facingRight) {
                        moveX = player.speed * 3;
                    } else {
                        moveX = -player.speed * 3;
                    }
                } else if (player.state == 5) {
                    player.velZ += gravityStep;
                    player.height += player.velZ;
                    if (player.height > 0) {
                        player.height = 0;
                        player.setAnim(0);
                        jumpFlag = 0;
                    } else {
                        if (!resources.isPressed(4) && !resources.isPressed(64)) {
                            if (resources.isPressed(8) || resources.isPressed(128)) {
                                moveX = player.speed + 1;
                                player.facingRight = true;
                            }
                        } else {
                            moveX = -player.speed;
                            player.facingRight = false;
                        }
                        if (resources.isPressed(16)) {
                            jumpFlag = 1;
                        }
                        if (jumpFlag > 0) {
                            player.setAnim(6);
                            player.velX = moveX;
                        }
                    }
                } else if (player.state == 6) {
                    jumpFlag = 0;
                    moveX = player.velX;
                    player.velZ += gravityStep;
                    player.height += player.velZ;
                    if (player.height > 0) {
                        player.height = 0;
                        player.setAnim(0);
                    }
                } else if (player.state != 9) {
                    // State 10 drifts away from its facing by a random step. While airborne it
                    // falls, and on landing it relaunches once with animation 11.
                    if (player.state == 10) {
                        moveX = Resources.random(6);
                        if (player.facingRight) {
                            moveX = -moveX;
                        }
                        if (player.height < 0) {
                            player.velZ += gravityStep;
                            player.height += player.velZ;
                            if (player.height >= 0) {
                                player.velZ = -Resources.random(8 << 16);
                                player.height += player.velZ;
                                player.setAnim(11);
                                Resources.playEffect(20, 1);
                            }
                        }
                    } else if (player.state == 11) {
                        if (player.height < 0) {
                            moveX = Resources.random(6);
                            if (player.facingRight) {
                                moveX = -moveX;
                            }
                            player.velZ += gravityStep;
                            player.height += player.velZ;
                            if (player.height >= 0) {
                                if (player.energy == 0) {
                                    player.setAnim(12);
                                } else {
                                    player.height = 0;
                                    player.velZ = 0;
                                }
                            }
                        }
                        if (player.invulnerable == 0) {
                            player.delay = -10;
                            player.setAnim(0);
                        }
                    } else if (player.state != 12) {
                        player.setAnim(0);
                        if (resources.isPressed(1)) {
                            moveY = -player.speed;
                            player.setAnim(1);
                        } else if (resources.isPressed(2)) {
                            moveY = player.speed + 1;
                            player.setAnim(1);
                        }
                        if (resources.isPressed(4)) {
                            moveX = -player.speed;
                            player.facingRight = false;
                            player.setAnim(1);
                        } else if (resources.isPressed(8)) {
                            moveX = player.speed + 1;
                            player.facingRight = true;
                            player.setAnim(1);
                        }
                        // Keys 256 or 512 cancel movement and combos and set dashing for this
                        // tick.
                        if (resources.isPressed(256) || resources.isPressed(512)) {
                            player.setAnim(0);
                            player.frame++;
                            dashing = true;
                            moveY = 0;
                            moveX = 0;
                            player.comboStep = 0;
                            player.comboCount = 0;
                        }
                        if (resources.isPressed(16)) {
                            jumpFlag = 1;
                        }
                        // Fire chains attacks by comboStep. Step 2 adds an effect, and step 3
                        // summons up to two drones facing opposite ways.
                        if (jumpFlag > 0) {
                            if (player.comboStep == 0) {
                                player.setAnim(2);
                            } else if (player.comboStep == 1) {
                                player.setAnim(3);
                            } else if (player.comboStep == 2) {
                                player.setAnim(4);
                                Sprite spr = findFreeSprite();
                                if (spr != null) {
                                    initCharacter(spr, 16, 2);
                                    spr.setPosition(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Resources.random(-20));
                                    spr.facingRight = true;
                                }
                            } else if (player.comboStep == 3) {
                                Sprite spr = findFreeSprite();
                                if (spr != null && droneCount < 2) {
                                    drones[droneCount++] = spr;
                                    initCharacter(spr, 17, 1);
                                    spr.setPosition(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Resources.random(-15));
                                    spr.facingRight = true;
                                }
                                Sprite second = findFreeSprite();
                                if (second != null && droneCount < 2) {
                                    drones[droneCount++] = second;
                                    initCharacter(second, 17, 1);
                                    second.setPosition(Sprite.toScreen(player.x), Sprite.toScreen(player.y), Resources.random(-15));
                                    second.facingRight = false;
                                }
                                player.setAnim(7);
                                Resources.playEffect(19, 1);
                            }
                        } else {
                            // Without fire, the third idle tick resets the combo.
                            if (player.comboCount++ == 2) {
                                player.comboStep = 0;
                                player.comboCount = 0;
                            }
                            // Keys 32, 64 or 128 launch a jump with a random upward velocity; 8192
                            // alone plays animation 8.
                            if (!resources.isPressed(32) && !resources.isPressed(64) && !resources.isPressed(128)) {
                                if (resources.isPressed(8192)) {
                                    player.setAnim(8);
                                }
                            } else {
                                player.setAnim(5);
                                player.velZ = -Resources.random(16 << 16);
                            }
                        }
                    }
                }
            } else {
                jumpFlag = 0;
                if (resources.isPressed(16)) {
                    jumpFlag = 1;
                }
            }
            // The stepwise loop equals adding moveX. x is kept within cameraX..cameraX+screenWidth
            // and stored back with its fraction dropped.
            if (moveX < 0) {
                int px = Sprite.toScreen(player.x);
                while (moveX++ < 0) {
                    px--;
                }
                if (px < cameraX) {
                    px = cameraX;
                }
                player.x = px << 16;
            } else if (moveX > 0) {
                int px = Sprite.toScreen(player.x);
                while (moveX-- > 0) {
                    px++;
                }
                if (px > cameraX + screenWidth) {
                    px = cameraX + screenWidth;
                }
                player.x = px << 16;
            }
            if (moveY < 0) {
                int py = Sprite.toScreen(player.y);
                while (moveY++ < 0) {
                    py--;
                }
                if (py < 0) {
                    py = 0;
                }
                player.y = py << 16;
            } else if (moveY > 0) {
                int py = Sprite.toScreen(player.y);
                while (moveY-- > 0) {
                    py++;
                }
                if (py > groundTop) {
                    py = groundTop;
                }
                player.y = py << 16;
                return;
            }
        }
    }

    /**
     * Banks the enemy's rewards, removes it from the locked list if it is locked, clears it and
     * moves the last enemy into its index. Callers that iterate over enemies must step their index
     * back.
     */
    public static void onEnemyKilled(Sprite spr) {
        enemyBonus += spr.scoreReward;
        coinsLeft += spr.coinReward;
        for (int idx = 0; idx < enemyCount; idx++) {
            if (enemies[idx] == spr) {
                if (spr.hit) {
                    spr.hit = false;
                    // The locked list is packed the same way: the last lock fills the hole.
                    for (int slot = 0; slot < 3; slot++) {
                        if (grabbed[slot] == spr) {
                            grabbed[slot] = grabbed[--grabCount];
                            grabbed[grabCount] = null;
                        }
                    }
                }
                enemies[idx].clear();
                enemies[idx] = enemies[--enemyCount];
                enemies[enemyCount] = null;
                return;
            }
        }
    }

    /**
     * Fires a straight bullet from the enemy's leading edge; adding cameraX turns the screen x
     * back into a world x.
     */
    public void fireBullet(Sprite spr) {
        Sprite fx = findFreeSprite();
        if (fx != null && bulletCount < 12) {
            bullets[bulletCount++] = fx;
            initBullet(fx, spr.shotFirstFrame, spr.shotEndFrame, 1, 1, 1, 18);
            int fy = Sprite.toScreen(spr.y);
            if (spr.facingRight) {
                fx.setPosition(cameraX + spr.screenX + spr.width(), fy, Resources.random(-40));
                fx.velX = fx.speed << 16;
                fx.facingRight = true;
            } else {
                fx.setPosition(cameraX + spr.screenX, fy, Resources.random(-40));
                fx.velX = -fx.speed << 16;
                fx.facingRight = false;
            }
            fx.velY = 0;
        }
    }

    /**
     * Fires type 31 + kind toward the player's position and height, at half of a speed set from
     * twice the shooter's weight.
     */
    public void fireAimedBullet(Sprite spr, int kind) {
        Sprite fx = findFreeSprite();
        if (fx != null && bulletCount < 12) {
            bullets[bulletCount++] = fx;
            initSprite(fx, 31 + kind, Integer.MAX_VALUE);
            fx.setStats(0, spr.damage, spr.weight * 2, 0, 0);
            fx.placeAt(Sprite.toScreen(spr.x), Sprite.toScreen(spr.y), Sprite.toScreen(spr.height) + 1);
            fx.updateBox();
            fx.velZ = -fx.speed << 16;
            fx.angle = angleTo(fx, player);
            fx.elevation = leadAngle(fx, player, fx.angle);
            setVelocityAt(fx, fx.angle, fx.elevation, fx.speed / 2);
        }
    }

    /**
     * Swap-remove; nothing happens when the sprite is not listed.
     */
    public static void removeBullet(Sprite spr) {
        for (int idx = 0; idx < bulletCount; idx++) {
            if (bullets[idx] == spr) {
                bullets[idx].clear();
                bullets[idx] = bullets[--bulletCount];
                bullets[bulletCount] = null;
                return;
            }
        }
    }

    public static void removeDrone(Sprite spr) {
        for (int idx = 0; idx < droneCount; idx++) {
            if (drones[idx] == spr) {
                drones[idx].clear();
                drones[idx] = drones[--droneCount];
                drones[droneCount] = null;
                return;
            }
        }
    }

    public static void removeShot(Sprite spr) {
        for (int idx = 0; idx < shotCount; idx++) {
            if (shots[idx] == spr) {
                shots[idx].clear();
                shots[idx] = shots[--shotCount];
                shots[shotCount] = null;
                return;
            }
        }
    }

    /**
     * The result may be null until loadSprite has filled the slot.
     */
    public Sprite getSpriteFor(int code) {
        return spriteCache[spriteSlot[code]];
    }

    /**
     * Side-view assets: character graphics, the stage background, and the ground line derived from
     * its first tile's height.
     */
    public void loadStageAssets() throws Exception {
        System.gc();
        loading = true;
        bgTiles = null;
        for (int idx = 0; idx < bgSpriteIds.length; idx++) {
            loadSprite(bgSpriteIds[idx]);
        }
        bgTiles = new Sprite("bg" + stageBackground[stageIndex]).frames;
        groundHeight = bgTiles[0].height;
        groundTop = screenHeight - groundHeight;
        wayImage = new Picture("way.png");
        healthBar = new Picture("healthbar.png");
        loading = false;
    }

    /**
     * Shooting-round assets. skyHeight comes from the sky picture, and codes 24 to 28 cover every
     * enemy type.
     */
    public void loadSkyAssets() throws Exception {
        loading = true;
        for (int idx = 0; idx < shooterSpriteIds.length; idx++) {
            loadSprite(shooterSpriteIds[idx]);
        }
        groundTiles = new Sprite("ground" + stageSky[stageIndex]).frames;
        skyPicture = new Picture("sky" + stageSky[stageIndex] + ".png");
        skyHeight = skyPicture.height;
        for (int idx = 24; idx < 29; idx++) {
            loadSprite(idx);
        }
        loading = false;
    }

    /**
     * Frees every pool entry and every stage graphic. The lists are not touched here, so
     * startStage zeroes their counts itself.
     */
    public void releaseStage() {
        for (int idx = 0; idx < 38; idx++) {
            sprites[idx].clear();
        }
        groundTiles = null;
        skyPicture = null;
        bgTiles = null;
        wayImage = null;
        healthBar = null;
        for (int idx = 0; idx < spriteCache.length; idx++) {
            spriteCache[idx] = null;
        }
        System.gc();
    }

    // Wipe effect: eight vertical strips whose translucent width follows offset
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int color, int offset, int bands, int phase) {
        // Eight strips of w/8 + 1 pixels. With bands 16, limit is 9: strip b is fully covered once
        // offset - b reaches 9, so offset 16 covers all eight, and at offset 10 strip 3 covers 7/9
        // of its width.
        int bandW = w / 8 + 1;
        int limit = bands - 7;
        for (int b = 0; b < 8; b++) {
            int lvl = offset - b;
            if (lvl < 0) {
                lvl = 0;
            }
            int segW;
            if (lvl >= limit) {
                segW = bandW;
            } else {
                segW = bandW * lvl / limit;
            }
            int segX;
            if (phase == 1) {
                segX = b * bandW + segW;
                segW = bandW - segW;
            } else {
                segX = b * bandW;
            }
            // Alpha follows the covered share of the strip, from 0 to 255.
            Resources.setTint(g, 255 * segW / bandW << 24 | color);
            g.fillRect(x + segX, y, segW, h);
        }
    }

    /**
     * Builds the stage list: unlocked stages up to maxStage by name, the last stage also once the
     * score reaches unlockThreshold, and two extra entries once coins reach their costs. Locked
     * entries show a placeholder that onMenuSelect ignores. Stage graphics are freed before the
     * list appears.
     */
    public void showStageSelect() throws Exception {
        stageLabels = new String[stageNames.length + 2];
        unlockedCount = 0;
        for (int idx = 0; idx < stageNames.length; idx++) {
            if (idx == stageNames.length - 1 && totalScore >= unlockThreshold) {
                stageLabels[idx] = stageNames[idx];
                unlockedCount++;
            } else if (idx > maxStage) {
                // onMenuSelect compares labels against this same literal by reference, which
                // matches because identical string literals are interned.
                stageLabels[idx] = "   ? ? ?   ";
            } else {
                stageLabels[idx] = stageNames[idx];
                unlockedCount++;
            }
        }
        for (int idx = 0; idx < 2; idx++) {
            if (coins < continueScores[idx]) {
                stageLabels[stageNames.length + idx] = "   ? ? ?   ";
            } else {
                stageLabels[stageNames.length + idx] = Resources.text(90);
                unlockedCount++;
            }
        }
        releaseStage();
        showMenu(stageLabels, Resources.text(62), false);
        setSoftKey((byte) 1, true);
        showMenuScreen();
        Resources.playSound(0, 0);
        screenState = 20;
        showMessage = false;
    }

    /**
     * Lays out dialogue pages beside the portrait. With portrait height 32, margin 14 and
     * itemHeight 12, there are 2 lines per page, a gap of (32 - 24) / 3 = 2 and a page margin of
     * 3. Each string is wrapped to the width left over beside the portrait and needs ceil(lines /
     * linesPerPage) pages.
     */
    public void showSummary(String[] lines, int mode) {
        summaryMode = mode;
        int textTop = 34;
        int boxHeight = portraitHeight;
        int boxWidth = portraitWidth;
        linesPerPage = boxHeight / Resources.margin;
        lineGap = (boxHeight - linesPerPage * Resources.itemHeight) / (linesPerPage + 1);
        pageMargin = (boxHeight - linesPerPage * (Resources.itemHeight + lineGap) + lineGap) / 2;
        int count = lines.length;
        wrappedLines = new String[count][];
        pageCounts = new byte[count];
        for (int idx = 0; idx < count; idx++) {
            wrappedLines[idx] = wrapText(lines[idx], Resources.menuWidth - pageMargin * 2 - boxWidth, menuFont);
            pageCounts[idx] = (byte) (wrappedLines[idx].length / linesPerPage);
            if (wrappedLines[idx].length % linesPerPage != 0) {
                pageCounts[idx]++;
            }
        }
        pageIndex = 0;
        roundIndex = 0;
        resources.consumeInput();
        summaryPhase = 0;
        menuPending = false;
        redrawNeeded = true;
        screenState = 22;
        // Side-view dialogue in mode 0 opens with a sound effect.
        if (gameMode == 0 && mode == 0) {
            Resources.playEffect(13, 1);
        }
    }

    /**
     * Dispatches select (action 0) and back (action 1). Text pages are routed by messageKind
     * first; some return at once, and others fall through to the list handling below, sometimes
     * with action changed.
     */
    public void onMenuSelect(int index, String label, byte action) throws Exception {
        if (menuKind == 1) {
            // Upload prompt: select posts the saved entry, and back shows the local table.
            if (messageKind == 1 || messageKind == 7) {
                if (action == 0) {
                    pendingAction = 1;
                    showText(6, Resources.text(41), Resources.text(44), false);
                    showMenuScreen();
                    try {
                        postScore(scoreUrl, 1, gameCode, portalCode, highScoreNames[0][selectedSlot], "score", "" + highScores[0][selectedSlot]);
                    } catch (Exception ignored) {
                    }
                } else if (action == 1) {
                    pendingAction = 0;
                    showHighScores((byte) 0);
                }
                return;
            }
            // After a failed upload, any key reopens the prompt.
            if (messageKind == 6) {
                showText(7, Resources.text(41), Resources.text(42), false);
                setSoftKey((byte) 0, true);
                setSoftKey((byte) 1, true);
                showMenuScreen();
                return;
            }
            // Empty-name warning: reopen the name form.
            if (messageKind == 2) {
                resources.showForm(nameForm);
                return;
            }
            // Stage intro: open the dialogue for this stage and mode.
            if (messageKind == 8) {
                showSummary(dialogue[stageIndex][gameMode], stageSpawnData[stageIndex][gameMode][0]);
                return;
            }
            // New-game confirm: reset progress, first asking for a name if the old score
            // qualifies.
            if (messageKind == 9) {
                if (action == 0) {
                    if (checkHighScore(totalScore)) {
                        restartPending = true;
                        resetProgress();
                    } else {
                        resetProgress();
                        showStageSelect();
                    }
                    return;
                }
            } else {
                if (messageKind == 10) {
                    showStageSelect();
                    return;
                }
                // Quit-stage confirm: select goes to stage select, and back becomes a normal back
                // so the main menu returns.
                if (messageKind == 11) {
                    if (action == 0) {
                        showStageSelect();
                        return;
                    }
                    action = 1;
                } else {
                    // After a name was taken during a reset, leaving the high-score page continues
                    // to stage select.
                    if (messageKind == 13 && restartPending) {
                        restartPending = false;
                        showStageSelect();
                        return;
                    }
                    if (messageKind == 12 && action == 0) {
                        resources.exit();
                    }
                }
            }
        }
        if (action == 0) {
            if (menuKind == 0) {
                if (menuItems == mainMenuItems) {
                    if (label.equals(mainMenuLabels[0])) {
                        // During play the first entry asks before leaving the stage; otherwise it
                        // opens stage select directly.
                        if (screenState == 31) {
                            showText(11, label, Resources.text(18), false);
                            setSoftKey((byte) 0, true);
                        } else {
                            showStageSelect();
                        }
                        return;
                    }
                    if (label.equals(mainMenuLabels[1])) {
                        // With no coins yet, fresh progress starts without asking.
                        if (coins == 0) {
                            resetProgress();
                            showStageSelect();
                        } else {
                            showText(9, label, Resources.text(17), false);
                            setSoftKey((byte) 0, true);
                        }
                    } else if (label.equals(mainMenuLabels[2])) {
                        showValueMenu(0, new String[]{Resources.text(54), Resources.text(21), Resources.text(22), Resources.text(23), Resources.text(24), Resources.text(25)},
                                new String[]{"" + totalScore, "" + stagesCleared, "" + rankIndex, "" + coins, "" + (80 + rankIndex * 5), "" + magic, "" + totalScore});
                    } else if (label.equals(mainMenuLabels[3])) {
                        onSubmitChoice((byte) 0);
                    } else if (label.equals(mainMenuLabels[4])) {
                        onSubmitChoice((byte) 1);
                    } else if (label.equals(mainMenuLabels[5])) {
                        // Settings list: every row is a toggle that mirrors
                        // Resources.settingFlags.
                        showMenu(Resources.settingLabels, label, false);
                        for (int idx = 0; idx < Resources.settingLabels.length; idx++) {
                            itemToggled[idx] = true;
                            itemState[idx] = Resources.settingFlags[idx];
                        }
                        setSoftKey((byte) 1, true);
                    } else if (label.equals(mainMenuLabels[6])) {
                        showText(0, label, Resources.text(26), false);
                    } else if (label.equals(mainMenuLabels[7])) {
                        showText(0, label, Resources.text(27), false);
                    } else if (label.equals(mainMenuLabels[8])) {
                        StringBuffer buffer = new StringBuffer(Resources.text(28));
                        buffer.append(' ');
                        if (modeFlag == 1) {
                            buffer.append(Resources.text(29));
                        } else {
                            buffer.append(Resources.text(30));
                        }
                        showText(0, label, buffer.toString(), false);
                    } else if (label.equals(mainMenuLabels[9])) {
                        showText(12, label, Resources.text(19), false);
                        setSoftKey((byte) 0, true);
                    }
                } else {
                    // Any other list is the stage select, where placeholder entries are ignored.
                    if (menuItems != Resources.settingLabels) {
                        if (label != "   ? ? ?   ") {
                            selectStage(index);
                        }
                        return;
                    }
                    settingsDirty = true;
                    if (itemToggled[index]) {
                        itemState[index] = !itemState[index];
                        Resources.settingFlags[index] = itemState[index];
                        // Setting 2 controls music: off stops it, and on restarts the stage track
                        // during play.
                        if (index == 2) {
                            if (!itemState[2]) {
                                Resources.stopSound();
                            } else if (screenState == 31) {
                                int sound = 4 + stageIndex * 2;
                                if (gameMode == 1) {
                                    sound++;
                                }
                                Resources.playSound(sound, 0);
                            }
                        }
                    }
                }
            }
        } else if (action == 1) {
            // Back from the main menu resumes the game. From other lists, changed settings are
            // saved as a bitmask and the main menu returns.
            if (menuItems == mainMenuItems) {
                menuPending = false;
                repaintNeeded = true;
            } else {
                if (menuItems == Resources.settingLabels && settingsDirty) {
                    try {
                        byte[] bs = {0};
                        for (int idx = 0; idx < Resources.settingFlags.length; idx++) {
                            if (Resources.settingFlags[idx]) {
                                bs[0] |= 1 << idx;
                            }
                        }
                        Resources.saveRecord("settings", bs);
                    } catch (Exception ignored) {
                    }
                    settingsDirty = false;
                }
                if (stageNames != null && screenState == 31) {
                    showMenu(mainMenuItems, stageNames[stageIndex], true);
                } else {
                    showMenu(mainMenuItems, null, true);
                }
                if (screenState == 31) {
                    setSoftKey((byte) 1, true);
                }
            }
        }
    }

    /**
     * Stage entries start the side view with the loading screen up; the extra entries open their
     * description page of kind 10.
     */
    public void selectStage(int index) throws Exception {
        if (index < numStages) {
            Resources.stopSound();
            Resources.playEffect(14, 1);
            logoImage = null;
            titleImage = null;
            transitionImage = null;
            showMessage = true;
            resources.pollInput();
            gameMode = 0;
            startStage(index);
            showMessage = false;
        } else {
            showText(10, stageLabels[index], Resources.text(88 + index - numStages), false);
            showMenuScreen();
        }
    }

    /**
     * Hands tick and paint over to the menu and discards pending input, so the key that opened the
     * menu does not act again.
     */
    public void showMenuScreen() {
        menuPending = true;
        resources.consumeInput();
    }

    /**
     * Loaded only while titleImage is null.
     */
    public void loadMenuAssets() throws Exception {
        if (titleImage == null) {
            arrowSprite = new Sprite("arrow");
            softLabel = new Sprite("softlabel");
            logoImage = new Picture("logo.png");
            titleImage = new Picture("title.png");
            dotsSprite = new Sprite("dots");
            magicIcon = new Picture("magic.png");
            portraitFrames = new Sprite("portrait").frames;
            portraitWidth = portraitFrames[0].width;
            portraitHeight = portraitFrames[0].height;
        }
    }

    public void setSoftKey(byte index, boolean enabled) {
        softKeyEnabled[index] = enabled;
    }

    /**
     * List layout. Row height is itemHeight plus twice the amount margin exceeds it, and the row
     * count is forced odd so a centre row exists, at most 5. E.g. area 125, itemHeight 12, margin
     * 16: 125 / 20 = 6 rows, made 5, gap (125 - 60) / 6 = 10, pitch 22. Short lists shrink to
     * their length.
     */
    public void showMenu(String[] items, String title, boolean hasBanner) throws Exception {
        fitsOnScreen = false;
        hasTitleImage = hasBanner;
        if (titleImage != null && hasBanner) {
            menuTop = 4 + titleImage.height;
        } else {
            menuTop = Resources.width / 4;
            fitsOnScreen = true;
        }
        menuKind = 0;
        menuTitle = title;
        menuItems = items;
        int labelH = Resources.fontHeight;
        if (softLabel.height() > Resources.fontHeight) {
            labelH = softLabel.height();
        }
        labelH++;
        menuAreaHeight = Resources.height - menuTop - labelH;
        visibleRows = menuAreaHeight / (Resources.itemHeight + (Resources.margin - Resources.itemHeight) * 2);
        if (visibleRows % 2 == 0) {
            visibleRows--;
        }
        if (visibleRows <= 0) {
            visibleRows = 1;
        }
        rowGap = (menuAreaHeight - Resources.itemHeight * visibleRows) / (visibleRows + 1);
        rowPitch = Resources.itemHeight + rowGap;
        if (visibleRows > 5) {
            menuTop += (visibleRows - 5) / 2 * rowPitch;
            menuAreaHeight = rowGap + rowPitch * 5;
            visibleRows = 5;
        }
        if (menuItems.length <= visibleRows) {
            fitsOnScreen = true;
            visibleRows = menuItems.length;
        }
        menuAreaHeight = visibleRows * rowPitch + rowGap;
        softKeyEnabled[0] = true;
        softKeyEnabled[1] = false;
        itemToggled = new boolean[menuItems.length];
        itemState = new boolean[menuItems.length];
        selectedIndex = 0;
        scrollTop = 0;
        fadeTicks = 4;
        menuDirty = true;
        // The logo state is left alone so startup still shows it.
        if (transitionState != 2) {
            transitionState = 0;
        }
    }

    /**
     * Text page: the text is wrapped to the width minus 18, only back is enabled by default, and
     * rows use the margin as pitch.
     */
    public void showText(int kind, String title, String text, boolean hasBanner) {
        hasTitleImage = hasBanner;
        if (titleImage != null && hasBanner) {
            menuTop = 4 + titleImage.height;
        } else {
            menuTop = Resources.width / 4;
        }
        messageKind = kind;
        menuTitle = title;
        menuItems = wrapText(text, Resources.width - 18, menuFont);
        menuAreaHeight = Resources.height - menuTop - softLabel.height() - 1;
        visibleRows = menuAreaHeight / Resources.margin;
        rowGap = (menuAreaHeight - Resources.itemHeight * visibleRows) / (visibleRows + 1);
        rowPitch = Resources.itemHeight + rowGap;
        if (visibleRows > menuItems.length) {
            visibleRows = menuItems.length;
        }
        menuAreaHeight = visibleRows * rowPitch + rowGap;
        selectedIndex = 0;
        scrollTop = 0;
        menuKind = 1;
        fitsOnScreen = false;
        softKeyEnabled[0] = false;
        softKeyEnabled[1] = true;
        fadeTicks = 4;
        menuDirty = true;
        transitionState = 0;
    }

    /**
     * Two-column page of labels and values under title 20.
     */
    public void showValueMenu(int kind, String[] items, String[] values) {
        menuTop = Resources.width / 4;
        messageKind = kind;
        hasTitleImage = false;
        menuTitle = Resources.text(20);
        menuItems = items;
        menuValues = values;
        menuAreaHeight = Resources.height - menuTop - softLabel.height() - 1;
        visibleRows = menuAreaHeight / Resources.margin;
        rowGap = (menuAreaHeight - Resources.itemHeight * visibleRows) / (visibleRows + 1);
        rowPitch = Resources.itemHeight + rowGap;
        if (visibleRows > menuItems.length) {
            visibleRows = menuItems.length;
        }
        menuAreaHeight = visibleRows * rowPitch + rowGap;
        selectedIndex = 0;
        scrollTop = 0;
        menuKind = 2;
        fitsOnScreen = false;
        softKeyEnabled[0] = false;
        softKeyEnabled[1] = true;
        fadeTicks = 4;
        menuDirty = true;
        transitionState = 0;
    }

    /**
     * Menu step while the display is shown: advances the clock, runs the transition state and
     * eases the offsets. Only when all of these are settled does it read up, down, select and
     * back.
     */
    public void updateMenu() throws Exception {
        if (!resources.isShown()) {
            return;
        }
        tickCounter += 50;
        if (transitionState == 2) {
            if (tickCounter - transitionStart >= 1500) {
                transitionState = 0;
                logoImage = null;
                menuDirty = true;
            }
        } else if (transitionState == 3) {
            if (resources.anyKeyPressed()) {
                transitionState = 0;
                transitionImage = null;
                blinkOn = false;
                menuDirty = true;
            } else if (--blinkTicks <= 0) {
                blinkTicks = 4;
                blinkOn = !blinkOn;
            }
        } else if (transitionState == 0) {
            fadeTicks--;
            if (fadeTicks <= 0) {
                transitionState = 1;
            }
            menuDirty = true;
        } else {
            if (horizOffset < 0) {
                horizOffset += 4;
                if (horizOffset > 0) {
                    horizOffset = 0;
                }
                dirtyFlag = true;
            } else if (horizOffset > 0) {
                horizOffset -= 4;
                if (horizOffset < 0) {
                    horizOffset = 0;
                }
                dirtyFlag = true;
            }
            if (vertOffset < 0) {
                vertOffset += 4;
                if (vertOffset > 0) {
                    vertOffset = 0;
                }
                dirtyFlag = true;
            } else if (vertOffset > 0) {
                vertOffset -= 4;
                if (vertOffset < 0) {
                    vertOffset = 0;
                }
                dirtyFlag = true;
            } else if (slideOffset < 0) {
                slideOffset += 3;
                if (slideOffset > 0) {
                    slideOffset = 0;
                }
                dirtyFlag = true;
            } else if (slideOffset > 0) {
                slideOffset -= 3;
                if (slideOffset < 0) {
                    slideOffset = 0;
                }
                dirtyFlag = true;
            } else if (resources.isPressed(2)) {
                if (menuKind == 0) {
                    // List menus wrap from the last entry to the first, and the underline animates
                    // from the old label's width to the new one.
                    int prev = selectedIndex;
                    selectedIndex++;
                    if (selectedIndex >= menuItems.length) {
                        scrollTop = 0;
                        selectedIndex -= menuItems.length;
                    }
                    if (fitsOnScreen) {
                        if (selectedIndex >= scrollTop + visibleRows) {
                            scrollTop++;
                            slideOffset = rowPitch;
                        } else {
                            vertOffset = -rowPitch;
                        }
                    } else {
                        slideOffset = rowPitch;
                    }
                    int prevWidth = menuFont.stringWidth(menuItems[prev]);
                    horizOffset = menuFont.stringWidth(menuItems[selectedIndex]) - prevWidth >> 1;
                    Resources.playEffect(14, 1);
                } else if (selectedIndex + visibleRows < menuItems.length) {
                    slideOffset = rowPitch;
                    selectedIndex++;
                    scrollTop = selectedIndex;
                }
                dirtyFlag = true;
            } else if (resources.isPressed(1)) {
                if (menuKind == 0) {
                    int prev = selectedIndex;
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex += menuItems.length;
                        scrollTop = menuItems.length - visibleRows;
                    }
                    if (fitsOnScreen) {
                        if (selectedIndex < scrollTop) {
                            scrollTop--;
                            slideOffset = -rowPitch;
                        } else {
                            vertOffset = rowPitch;
                        }
                    } else {
                        slideOffset = -rowPitch;
                    }
                    int prevWidth = menuFont.stringWidth(menuItems[prev]);
                    horizOffset = menuFont.stringWidth(menuItems[selectedIndex]) - prevWidth >> 1;
                    Resources.playEffect(14, 1);
                } else if (selectedIndex > 0) {
                    slideOffset = -rowPitch;
                    selectedIndex--;
                    scrollTop = selectedIndex;
                }
                dirtyFlag = true;
            } else {
                // Select and back each call onMenuSelect at most once per press, because the input
                // is consumed afterward.
                if (resources.isPressed(16) || resources.isPressed(1024)) {
                    if (softKeyEnabled[0] && tickDirty) {
                        onMenuSelect(selectedIndex, menuItems[selectedIndex], (byte) 0);
                    }
                    resources.consumeInput();
                    dirtyFlag = true;
                    return;
                }
                if (resources.isPressed(2048)) {
                    if (softKeyEnabled[1] && tickDirty) {
                        onMenuSelect(selectedIndex, null, (byte) 1);
                    }
                    resources.consumeInput();
                    dirtyFlag = true;
                    return;
                }
            }
        }
        resources.pollInput();
    }

    public void paintMenu(Graphics g) {
        if (transitionState == 2) {
            g.setColor(0);
            g.fillRect(0, 0, Resources.width, Resources.height);
            int logoX = Resources.centerX - logoImage.width / 2;
            int logoY = Resources.centerY - logoImage.height / 2;
            logoImage.draw(g, logoX, logoY);
            return;
        }
        g.setFont(menuFont);
        if (menuDirty) {
            if (titleImage != null && hasTitleImage) {
                g.setColor(0);
                g.fillRect(0, 0, Resources.width, Resources.height);
            } else {
                g.setColor(0x353535);
                g.fillRect(0, 0, Resources.width, Resources.height);
            }
            if (titleImage != null && hasTitleImage) {
                titleImage.draw(g, (Resources.menuWidth - titleImage.width) / 2, 2);
            } else if (menuTitle != null) {
                int titleY;
                if (menuKind == 2) {
                    titleY = menuTop - Resources.itemHeight - 2;
                    g.setColor(0x65647a);
                    g.fillRect(0, titleY - 2, canvasWidth, Resources.itemHeight + 4);
                } else {
                    titleY = (Resources.height / 4 - Resources.itemHeight) / 2;
                    g.setColor(0x454545);
                }
                if (menuKind == 2) {
                    portraitFrames[2].draw(g, 1, menuTop - portraitHeight);
                    g.setColor(0xffffff);
                    Resources.drawTextOutline(g, menuTitle, Resources.width + portraitWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP, 0);
                } else {
                    Resources.drawText(g, menuTitle, Resources.width >> 1, titleY, Graphics.HCENTER | Graphics.TOP, 0);
                }
            }
        }
        if (!menuDirty && !dirtyFlag) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, menuTop, Resources.width, menuAreaHeight);
        if (titleImage == null || !hasTitleImage) {
            g.setColor(0x65647a);
            g.drawLine(0, menuTop - 1, Resources.width, menuTop - 1);
            g.drawLine(0, menuTop + menuAreaHeight, Resources.width, menuTop + menuAreaHeight);
        }
        g.setClip(0, menuTop, Resources.width, menuAreaHeight);
        // Centred lists start half a window above the selection and wrap to the end of the list.
        int rowIdx;
        if (menuKind == 0) {
            if (fitsOnScreen) {
                rowIdx = scrollTop;
            } else {
                rowIdx = selectedIndex - visibleRows / 2;
            }
        } else {
            rowIdx = selectedIndex;
        }
        int rowY = menuTop + rowGap;
        int rowCount = visibleRows;
        if (rowCount > menuItems.length) {
            rowCount = menuItems.length;
        }
        // While sliding, one extra row is drawn so the row entering the window is visible.
        if (slideOffset < 0) {
            rowCount++;
        } else if (slideOffset > 0) {
            rowY -= rowPitch;
            rowIdx--;
            rowCount++;
        }
        for (int row = 0; row < rowCount; row++) {
            int offs = slideOffset;
            int idx = row + rowIdx;
            if (idx < 0) {
                idx += menuItems.length;
            } else if (idx >= menuItems.length) {
                idx -= menuItems.length;
            }
            if (idx >= menuItems.length) {
                break;
            }
            paintMenuRow(g, menuItems[idx], Resources.width / 2, rowY + offs, idx);
            if (menuKind == 0 && idx == selectedIndex) {
                // Underline bars either side of the selected entry
                int textW = menuFont.stringWidth(menuItems[idx]);
                if (itemToggled[idx]) {
                    textW += menuFont.stringWidth(Resources.text(36));
                }
                // The bars run from 5 pixels in to 10 pixels short of the label, adjusted by the
                // easing offset.
                int lineW = (Resources.width - textW) / 2 + horizOffset - 10;
                int lineY = rowY + menuFont.getBaselinePosition() / 2 + vertOffset;
                g.setColor(0xffffff);
                g.fillRect(5, lineY, lineW, 2);
                g.fillRect(Resources.width - lineW - 5, lineY, lineW, 2);
            }
            rowY += rowPitch;
        }
        g.setClip(0, 0, Resources.width, Resources.height);
        // Centred lists show a hint line; windowed lists show up and down arrows when rows are
        // hidden.
        if (menuKind == 0 && !fitsOnScreen) {
            if (menuDirty) {
                g.setFont(font);
                Resources.drawText(g, Resources.text(31), Resources.width / 2, Resources.height - Resources.margin, Graphics.HCENTER | Graphics.TOP, fadeTicks);
            }
        } else {
            int arrowX = Resources.menuWidth - arrowSprite.width() - 2;
            if (scrollTop > 0) {
                arrowSprite.draw(g, 0, arrowX, menuTop + 1);
            }
            if (scrollTop + visibleRows < menuItems.length) {
                arrowSprite.draw(g, 1, arrowX, menuTop + menuAreaHeight - arrowSprite.height() - 1);
            }
        }
        if (menuDirty) {
            if (softKeyEnabled[0]) {
                softLabel.draw(g, 1, 1, Resources.height - softLabel.height() - 1);
            }
            if (softKeyEnabled[1]) {
                softLabel.draw(g, 0, Resources.width - softLabel.width() - 1, Resources.height - softLabel.height() - 1);
            }
        }
        dirtyFlag = false;
        menuDirty = false;
    }

    // Rows fade out with distance from the focus row and near the list edges
    public void paintMenuRow(Graphics g, String label, int x, int y, int idx) {
        // full is two row pitches. With pitch 22, a row a full pitch from the focus gets extra 22
        // and fade 22 once fadeTicks reaches 0, and rows crossing the area edge lose the rest in
        // proportion.
        int full = rowPitch << 1;
        int extra = 0;
        if (menuKind == 0) {
            int top = menuTop + rowGap;
            int focusY;
            if (fitsOnScreen) {
                focusY = top + ((selectedIndex - scrollTop) * rowPitch + vertOffset);
            } else {
                focusY = top + (visibleRows >> 1) * rowPitch;
            }
            int dist = Math.abs(y - focusY);
            if (dist > rowPitch) {
                dist = rowPitch;
            }
            extra += dist;
        }
        if (y - (menuTop + rowGap) < 0) {
            extra += (full - extra) * (menuTop + rowGap - y) / rowPitch;
        } else if (y + rowPitch - (menuTop + menuAreaHeight) > 0) {
            extra += (full - extra) * (y + rowPitch - (menuTop + menuAreaHeight)) / rowPitch;
        }
        int fade = full - extra >> fadeTicks;
        if (menuKind == 2) {
            Resources.drawFadedText(g, label, 4, y, Graphics.TOP | Graphics.LEFT, full, fade);
            Resources.drawFadedText(g, menuValues[idx], screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT, full, fade);
        } else {
            StringBuffer buffer = new StringBuffer(label);
            if (menuKind == 0 && itemToggled[idx]) {
                buffer.append(" ");
                if (itemState[idx]) {
                    buffer.append(Resources.text(35));
                } else {
                    buffer.append(Resources.text(36));
                }
            }
            Resources.drawFadedText(g, buffer.toString(), x, y, Graphics.HCENTER | Graphics.TOP, full, fade);
        }
    }

    /**
     * Reads server settings from application properties, keeping the defaults when a property is
     * absent. It then fills both tables with empty entries and reads the local record: ten score
     * and name pairs, then the last player name. A missing or short record leaves the remaining
     * defaults.
     */
    public void loadHighScores() throws Exception {
        try {
            String gameCodeProperty = Resources.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (gameCodeProperty != null) {
                gameCode = gameCodeProperty.trim();
            }
            String portalProperty = Resources.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (portalProperty != null) {
                portalCode = portalProperty.trim();
            }
            String urlProperty = Resources.midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (urlProperty != null) {
                scoreUrl = urlProperty.trim();
            }
            String uploadProperty = Resources.midlet.getAppProperty("ms-highscoreUpload");
            if (uploadProperty != null) {
                submitMode = Integer.parseInt(uploadProperty.trim());
            }
        } catch (Exception ignored) {
        }
        highScoreNames = new String[2][maxScores];
        highScores = new int[2][maxScores];
        for (int idx = 0; idx < maxScores; idx++) {
            highScores[0][idx] = 0;
            highScoreNames[0][idx] = emptyName;
            highScores[1][idx] = 0;
            highScoreNames[1][idx] = emptyName;
        }
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(Resources.readRecord("hiscore"));
            DataInputStream din = new DataInputStream(bin);
            for (int idx = 0; idx < maxScores; idx++) {
                highScores[0][idx] = din.readInt();
                highScoreNames[0][idx] = din.readUTF();
            }
            playerName = din.readUTF();
            din.close();
        } catch (Exception ignored) {
        }
    }

    public void showNameEntry() {
        showText(1, Resources.text(41), Resources.text(42), false);
        setSoftKey((byte) 0, true);
        setSoftKey((byte) 1, true);
        showMenuScreen();
    }

    /**
     * Name form submit. An empty name shows a warning page whose select reopens the form;
     * otherwise the name goes into the selected slot, and the whole local table is written back in
     * the layout loadHighScores reads.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == submitCommand) {
            try {
                playerName = nameField.getString().trim();
                if (playerName.length() <= 0) {
                    showText(2, Resources.text(38), Resources.text(40), false);
                    showMenuScreen();
                    resources.showForm(resources);
                    return;
                }
                nameForm = null;
                nameField = null;
                highScoreNames[0][selectedSlot] = playerName;
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                for (byte slot = 0; slot < maxScores; slot++) {
                    dout.writeInt(highScores[0][slot]);
                    dout.writeUTF(highScoreNames[0][slot]);
                }
                dout.writeUTF(playerName);
                byte[] bs = bout.toByteArray();
                dout.close();
                Resources.saveRecord("hiscore", bs);
            } catch (Exception ignored) {
            }
            if (submitMode == 1) {
                showNameEntry();
            } else {
                showHighScores((byte) 0);
            }
            resources.showForm(resources);
        }
    }

    /**
     * Inserts the score into the first slot it strictly beats, shifting lower rows down and
     * dropping the last, then opens the name form. Ties go below existing entries: with 500, 300,
     * 100, a score of 300 takes slot 2.
     */
    public boolean checkHighScore(int score) {
        for (byte slot = 0; slot < maxScores; slot++) {
            if (score > highScores[0][slot]) {
                for (byte lower = maxScores - 1; lower > slot; lower--) {
                    highScores[0][lower] = highScores[0][lower - 1];
                    highScoreNames[0][lower] = highScoreNames[0][lower - 1];
                }
                selectedSlot = slot;
                highScores[0][slot] = score;
                nameForm = new Form(Resources.text(38));
                String[] numbers = {"" + (slot + 1), "" + score};
                nameField = new TextField(Resources.formatTexts(39, numbers), playerName, 10, TextField.ANY);
                nameForm.append(nameField);
                nameForm.addCommand(submitCommand);
                nameForm.setCommandListener(this);
                resources.showForm(nameForm);
                return true;
            }
        }
        return false;
    }

    /**
     * Choice 1 downloads the server table by posting kind 2; other values show the local table.
     */
    public void onSubmitChoice(byte choice) {
        pendingAction = choice;
        if (pendingAction == 1) {
            showText(0, Resources.text(5), Resources.text(45), false);
            showMenuScreen();
            try {
                postScore(scoreUrl, 2, gameCode, portalCode, highScoreNames[0][selectedSlot], "score", "" + highScores[0][selectedSlot]);
            } catch (Exception ignored) {
            }
        } else {
            showHighScores((byte) 0);
        }
    }

    public void showHighScores(byte table) {
        String title;
        if (table == 0) {
            title = Resources.text(4);
        } else {
            title = Resources.text(5);
        }
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx < maxScores; idx++) {
            buffer.append((idx + 1) + ". " + highScoreNames[table][idx] + " - " + highScores[table][idx] + '\n');
        }
        showText(13, title, buffer.toString(), false);
        showMenuScreen();
    }

    /**
     * Called from the network thread. Parses a long and a status; for status 1 it parses an int, a
     * string and up to ten name and score strings into table 1. Any other status, or a parse
     * failure, shows the fallback page for the request kind.
     */
    public synchronized void onPostResponse(int kind, byte[] bs) {
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(bs));
            din.readLong();
            switch (din.readInt()) {
                case 1: {
                    din.readInt();
                    din.readUTF();
                    int count = din.readInt();
                    if (count > maxScores) {
                        count = maxScores;
                    }
                    for (int idx = 0; idx < count; idx++) {
                        highScoreNames[1][idx] = din.readUTF();
                        highScores[1][idx] = Integer.parseInt(din.readUTF());
                    }
                    showHighScores((byte) 1);
                    return;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        if (kind == 2) {
            showText(0, Resources.text(5), Resources.text(46), false);
            showMenuScreen();
        } else if (kind == 1) {
            showText(7, Resources.text(41), Resources.text(42), false);
            setSoftKey((byte) 0, true);
            setSoftKey((byte) 1, true);
            showMenuScreen();
        }
    }

    /**
     * Builds the request, with kind, portal and game code as the header followed by key and value
     * strings, and hands it to run on a new thread.
     */
    public void postScore(String url, int kind, String gameCodeValue, String portal, String player, String scoreGroup, String score) throws Exception {
        postKind = kind;
        postUrl = url;
        postBuffer = new ByteArrayOutputStream();
        postStream = new DataOutputStream(postBuffer);
        postStream.writeInt(kind);
        postStream.writeUTF(portal);
        postStream.writeUTF(gameCodeValue);
        postHeaderLength = postBuffer.size();
        postStream.writeUTF("playerName");
        postStream.writeUTF(player);
        postStream.writeUTF("scoreGroup");
        postStream.writeUTF(scoreGroup);
        postStream.writeUTF("score");
        postStream.writeUTF(score);
        postStream.writeUTF("ap-returnScoreGroup");
        postStream.writeUTF(scoreGroup);
        new Thread(this).start();
    }

    /**
     * Failure reply in the layout onPostResponse reads, with status -1 so it takes the fallback
     * path.
     */
    private byte[] buildErrorResponse(int code, String message) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeLong(-1L);
            dout.writeInt(-1);
            dout.writeInt(code);
            dout.writeUTF(message);
            return bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the buffered request as an HTTP POST and reads the whole body when the status is 200;
     * any failure builds an error reply instead. The connection and stream are closed in finally.
     */
    public void run() {
        HttpConnection connection = null;
        DataInputStream din = null;
        byte[] result;
        try {
            byte[] request = postBuffer.toByteArray();
            postBuffer.close();
            postStream.close();
            connection = (HttpConnection) Connector.open(postUrl);
            postUrl = null;
            // Everything after the header is XOR-masked with the shared key
            if ("SCORE_KEY" != null && "SCORE_KEY".length() > 0) {
                byte[] key = "SCORE_KEY".getBytes();
                // Byte i is XORed with key byte i modulo the key length, counting from the start
                // of the request, so the header stays readable.
                for (int idx = postHeaderLength; idx < request.length; idx++) {
                    request[idx] ^= key[idx % key.length];
                }
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", Integer.toString(request.length));
            connection.setRequestProperty("Connection", "close");
            OutputStream out = connection.openOutputStream();
            out.write(request);
            out.flush();
            out.close();
            din = connection.openDataInputStream();
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new Exception("" + responseCode);
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int value;
            while ((value = din.read()) != -1) {
                bout.write(value);
            }
            result = bout.toByteArray();
            bout.close();
        } catch (Exception e) {
            result = buildErrorResponse(1001, e.toString());
            e.printStackTrace();
        } finally {
            if (din != null) {
                try {
                    din.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        onPostResponse(postKind, result);
    }

    /**
     * Greedy wrap: each line takes break points from nextBreak while the trimmed text fits
     * maxWidth, and an explicit newline ends a line and is skipped. If the first word alone is too
     * wide, it is cut at the longest prefix that fits and the rest continues on the next line.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        String current = null;
        do {
            int pos = start;
            int newline = text.indexOf('\n', pos);
            do {
                int prevPos = pos;
                String previous = current;
                pos = nextBreak(text, pos);
                if (newline > -1 && newline < pos) {
                    pos = newline;
                }
                current = text.substring(start, pos).trim();
                if (font.stringWidth(current) > maxWidth) {
                    if (prevPos == start) {
                        // A single word is too wide: cut it at the widest fitting prefix
                        int cut = current.length() - 1;
                        while (cut > 0) {
                            String part = current.substring(0, cut);
                            if (font.stringWidth(part) <= maxWidth) {
                                pos = prevPos + cut;
                                current = part;
                                break;
                            }
                            cut--;
                        }
                        break;
                    }
                    pos = prevPos;
                    current = previous;
                    break;
                }
                if (pos == newline) {
                    pos++;
                    break;
                }
            } while (pos < length);
            lines.addElement(current);
            start = pos;
        } while (start < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Next possible line break: after a space, or before/after a CJK or full-width character
    private static int nextBreak(String text, int from) {
        // A wide character is a break on its own, so such text can break between any two
        // characters.
        if (isWideChar(text.charAt(from))) {
            return from + 1;
        }
        int space;
        while (true) {
            space = text.indexOf(' ', from);
            if (space != 0) {
                break;
            }
            from++;
        }
        // The break falls after the space, or at the end of the text, unless a wide character
        // appears before that.
        int end = space;
        if (end == -1) {
            end = text.length();
        } else {
            end++;
        }
        for (int idx = from + 1; idx < end; idx++) {
            if (isWideChar(text.charAt(idx))) {
                return idx;
            }
        }
        return end;
    }

    /**
     * The ranges cover the CJK blocks from 0x2E80 up to the Hangul syllables, the compatibility
     * ideographs, and the full-width forms.
     */
    private static boolean isWideChar(int c) {
        return c >= 0x2e80 && c < 0xac00 || c >= 0xf900 && c < 0xfb00 || c >= 0xff00 && c < 0xffe0;
    }
}
