import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The screen, the input and the game loop, with the helpers the game shares: the text table,
 * record stores, packs, text drawing and sounds.
 */
public final class Resources extends Canvas implements Runnable {

    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    public static int margin;
    public static int fontHeight;
    public static int lineHeight;
    public static int itemHeight;
    public static int menuWidth;
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static ShooterMIDlet midlet;

    private static Random rng = new Random();
    private static String[] texts = readTexts("/text.txt");

    /**
     * Sound effects, vibration and music, all on until the settings say otherwise.
     */
    public static boolean[] settingFlags = {true, true, true};
    public static String[] settingLabels = {text(91), text(92), text(93)};

    // The current pack: its bytes and, once read, the name, start and length of each entry.
    private static byte[] pakData;
    private static String[] pakNames;
    private static int[] pakStarts;
    private static int[] pakLengths;

    // The music that repeats, -1 for none, and the ticks since it last sounded.
    private static int playing = -1;
    private static int musicTicks;

    public ShooterGame game;
    private boolean running;
    private int keys;
    private int latched;
    private int consumed;

    public Resources() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
        fontHeight = boldFont.getHeight();
        itemHeight = fontHeight;
        lineHeight = fontHeight + 2;
        margin = fontHeight + 4;
        menuWidth = width;
    }

    // The text table: one string a line, "\n" for a line break and {0}, {1} for what is filled in.
    private static String[] readTexts(String path) {
        try {
            String all = new String(readAll(path), "UTF-8");
            int count = 1;
            for (int i = 0; i < all.length(); i++) {
                if (all.charAt(i) == '\n') {
                    count++;
                }
            }
            String[] lines = new String[count];
            int start = 0;
            for (int i = 0; i < count; i++) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                lines[i] = replace(all.substring(start, end), "\\n", "\n");
                start = end + 1;
            }
            return lines;
        } catch (Exception e) {
            return new String[0];
        }
    }

    private static String replace(String s, String from, String to) {
        int at;
        while ((at = s.indexOf(from)) >= 0) {
            s = s.substring(0, at) + to + s.substring(at + from.length());
        }
        return s;
    }

    private static byte[] readAll(String path) throws Exception {
        InputStream in = Resources.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static String text(int n) {
        return texts[n];
    }

    public static String formatText(int n, String s) {
        return formatTexts(n, new String[]{s});
    }

    public static String formatTexts(int n, String[] s) {
        String t = texts[n];
        for (int i = 0; i < s.length; i++) {
            t = replace(t, "{" + i + "}", s[i]);
        }
        return t;
    }

    /**
     * 0 to n - 1; for a negative n, n + 1 to 0.
     */
    public static int random(int n) {
        if (n < 0) {
            return -random(-n);
        }
        return n == 0 ? 0 : (rng.nextInt() >>> 1) % n;
    }

    public static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Throws when no record of that name was saved.
     */
    public static byte[] readRecord(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * A pack is an int count, then a UTF name and an int length an entry, then the entries' bytes
     * in the same order.
     */
    public static void loadPak(String path) throws Exception {
        pakData = readAll(path);
        pakNames = null;
    }

    public static void initPak() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(pakData));
        int count = in.readInt();
        pakNames = new String[count];
        pakStarts = new int[count];
        pakLengths = new int[count];
        for (int i = 0; i < count; i++) {
            pakNames[i] = in.readUTF();
            pakLengths[i] = in.readInt();
        }
        int start = pakData.length - in.available();
        for (int i = 0; i < count; i++) {
            pakStarts[i] = start;
            start += pakLengths[i];
        }
    }

    public static InputStream openStream(String name) throws Exception {
        if (pakNames == null) {
            initPak();
        }
        for (int i = 0; i < pakNames.length; i++) {
            if (pakNames[i].equals(name)) {
                return new ByteArrayInputStream(pakData, pakStarts[i], pakLengths[i]);
            }
        }
        throw new Exception("no " + name + " in the pack");
    }

    public static void finishLoad() {
        pakData = null;
        pakNames = null;
        System.gc();
    }

    /**
     * White text over a one pixel shadow in the current colour, dimmed by level steps of a half.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int level) {
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(0xff >> level, 0xff >> level, 0xff >> level);
        g.drawString(s, x, y, anchor);
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setColor(0);
        drawText(g, s, x, y, anchor, 0);
    }

    /**
     * Text in the current colour with a black outline.
     */
    public static void drawTextOutline(Graphics g, String s, int x, int y, int anchor, int level) {
        int color = g.getColor();
        g.setColor(0);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * White text as bright as level is of steps.
     */
    public static void drawFadedText(Graphics g, String s, int x, int y, int anchor, int steps, int level) {
        int c = steps <= 0 ? 255 : 255 * Math.max(0, Math.min(level, steps)) / steps;
        g.setColor(c, c, c);
        g.drawString(s, x, y, anchor);
    }

    /**
     * MIDP fills are opaque: the colour is taken without its alpha.
     */
    public static void setTint(Graphics g, int argb) {
        g.setColor(argb & 0xffffff);
    }

    /**
     * Music 0-11, repeated while loop is 0. The tunes are missing, so each is a tone of its own
     * from the MIDP 2.0 media API.
     */
    public static void playSound(int id, int loop) {
        stopSound();
        if (settingFlags[2]) {
            tone(60 + id, 400);
            if (loop == 0) {
                playing = id;
            }
        }
    }

    public static void playEffect(int id, int n) {
        if (settingFlags[2] && settingFlags[0]) {
            tone(60 + id, 100);
        }
        if (settingFlags[1] && id == 17 && midlet != null) {
            Display.getDisplay(midlet).vibrate(100);
        }
    }

    public static void stopSound() {
        playing = -1;
    }

    private static void tone(int note, int duration) {
        try {
            Manager.playTone(note, duration, 50);
        } catch (Exception e) {
        }
    }

    public boolean isPressed(int bit) {
        return ((keys | latched) & ~consumed & bit) != 0;
    }

    public boolean anyKeyPressed() {
        return ((keys | latched) & ~consumed) != 0;
    }

    /**
     * Keys down now count again only once let go and pressed anew.
     */
    public void consumeInput() {
        consumed = keys | latched;
        latched = 0;
    }

    /**
     * Forgets the presses of the tick that ended; held keys stay.
     */
    public void pollInput() {
        latched = 0;
    }

    public void clearKey(int bit) {
        consumed |= keys & bit;
        latched &= ~bit;
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                return 32;
            case KEY_NUM1:
                return 64;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 8;
            case KEY_NUM7:
                return 256;
            case KEY_NUM8:
                return 2;
            case KEY_NUM9:
                return 512;
            case KEY_STAR:
                return 4096;
            case KEY_POUND:
                return 8192;
            case -6:
                return 1024;
            case -7:
                return 2048;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keys |= bit;
        latched |= bit;
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        keys &= ~bit;
        consumed &= ~bit;
    }

    public void showForm(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    public void exit() {
        running = false;
        midlet.exit();
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        try {
            game.loadData();
            while (running) {
                long start = System.currentTimeMillis();
                // A score server's answer (onPostResponse) waits for the tick and its paint.
                synchronized (game) {
                    game.tick();
                    if (playing >= 0 && ++musicTicks % 40 == 0) {
                        tone(60 + playing, 400);
                    }
                    repaint();
                    serviceRepaints();
                }
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics g) {
        game.paint(g);
    }

    /**
     * Hidden while still the current screen (by the phone, not by the game's own Form): a pause.
     */
    protected void hideNotify() {
        if (Display.getDisplay(midlet).getCurrent() == this) {
            game.setExit(true);
        }
    }

    protected void showNotify() {
        game.markRedraw();
    }
}
