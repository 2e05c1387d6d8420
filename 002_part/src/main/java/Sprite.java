import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two roles. A sheet loaded by name: its frames, the anchor point of each and each frame's hit
 * boxes (body x1 y1 x2 y2, attack x1 y1 x2 y2, then the body and attack x pairs facing left).
 * And an entity of the game's 38-slot pool (type 0 is free), drawn with the sheet of its type.
 * Positions are 16.16 fixed point: in the brawler view height is the jump height, negative upward,
 * in the shooting view the depth from 0 to 159.
 */
public final class Sprite {

    public static ShooterGame owner;

    public Picture[] frames;
    public byte[][] frameOffsets;
    public byte[][] hitBoxes;

    public int type;
    public int x;
    public int y;
    public int height;
    public int velX;
    public int velY;
    public int velZ;
    public int screenX;
    public int screenY;
    public int frame;
    public int lastFrame;
    public int baseFrame;
    public int frameOffset;
    public int drawOffset;
    public int frameSpeed;
    public int direction;
    public boolean facingRight;
    /**
     * Odd: hidden. Below 0: counts up to 0, untouchable meanwhile. Above 0: waits to come in.
     */
    public int delay;
    public int state;
    public int animState;
    public int energy;
    public int maxEnergy;
    public int damage;
    public int speed;
    public int weight;
    public int invulnerable;
    public int comboStep;
    public int comboCount;
    public boolean hit;
    public Sprite target;
    public int savedX;
    public int savedY;
    public int angle;
    public int elevation;
    public int lifeTicks;
    public int scoreReward;
    public int coinReward;
    public int shotFirstFrame;
    public int shotEndFrame;

    /**
     * The character values: values[n] is the first frame of animation n and values[n + 1] the
     * first after it (n 0 to 14); then the frames to add facing left, the coins, the reach of a
     * strike, the ticks between shots and the first and end frame of its shot.
     */
    private int[] values;
    private int frameDelay;
    private int frameTicks;
    private boolean finished;
    private int cooldown;
    private int scale = 256;

    public Sprite() {
    }

    /**
     * A sheet: name.png holds the frames side by side, name.dat their count, width, height and
     * anchor point, then 12 hit box bytes a frame.
     */
    public Sprite(String name) throws Exception {
        Image sheet = Image.createImage(Resources.openStream(name + ".png"));
        DataInputStream in = new DataInputStream(Resources.openStream(name + ".dat"));
        int count = in.read();
        int w = in.read();
        int h = in.read();
        byte[] anchor = {in.readByte(), in.readByte()};
        frames = new Picture[count];
        frameOffsets = new byte[count][];
        hitBoxes = new byte[count][12];
        for (int f = 0; f < count; f++) {
            frames[f] = new Picture(Image.createImage(sheet, f * w, 0, w, h, 0));
            frameOffsets[f] = anchor;
            in.readFully(hitBoxes[f]);
        }
        in.close();
    }

    public void draw(Graphics g, int f, int x, int y) {
        frames[f].draw(g, x, y);
    }

    public int width() {
        return frameWidth(frame + frameOffset);
    }

    public int height() {
        return frameHeight(frame + frameOffset);
    }

    public int frameWidth(int f) {
        return frames[f].width;
    }

    public int frameHeight(int f) {
        return frames[f].height;
    }

    public static int toScreen(int v) {
        return v >> 16;
    }

    /**
     * A length at this sprite's depth in the shooting view.
     */
    public int scaled(int v) {
        return v * scale >> 8;
    }

    public void drawScaled(Graphics g, int f, int x, int y, int w, int h) {
        Image src = frames[f].image;
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                out[j * w + i] = in[j * sh / h * sw + i * sw / w];
            }
        }
        g.drawRGB(out, 0, w, x, y, w, h, true);
    }

    /**
     * Takes on a type, with its character values and the ticks each frame is shown for.
     */
    public void load(int type, int v0, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9, int v10, int v11,
                     int v12, int v13, int v14, int v15, int v16, int v17, int v18, int v19, int v20, int v21, int v22, int v23, int flag) {
        clear();
        this.type = type;
        values = new int[]{v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20, v21, v22, v23};
        Sprite sheet = owner.getSpriteFor(type);
        frames = sheet.frames;
        frameOffsets = sheet.frameOffsets;
        hitBoxes = sheet.hitBoxes;
        frameDelay = flag;
        direction = 1;
        facingRight = true;
        drawOffset = v16;
        coinReward = v17;
        shotFirstFrame = v20;
        shotEndFrame = v21;
        // The frame of lying on the ground, the last of being knocked down.
        lastFrame = v11 - 1;
        state = -1;
        setAnim(0);
    }

    public void setStats(int energy, int damage, int speed, int weight, int v) {
        this.energy = energy;
        maxEnergy = energy;
        this.damage = damage;
        this.speed = speed;
        this.weight = weight;
        scoreReward = v;
    }

    public void setPosition(int x, int y, int height) {
        this.x = x << 16;
        this.y = y << 16;
        this.height = height << 16;
    }

    public void placeAt(int x, int y, int depth) {
        setPosition(x, y, depth);
    }

    /**
     * Starts animation n, unless it runs already. Being knocked down throws the sprite up.
     */
    public void setAnim(int n) {
        if (n == state) {
            return;
        }
        state = n;
        frame = values[n];
        frameTicks = 0;
        finished = false;
        if (n == 10) {
            velZ = -(4 << 16);
            height = Math.min(height, -(1 << 16));
            invulnerable = 30;
        }
    }

    /**
     * The brawler view: the frames, delay counting up and the place on the screen.
     */
    public void updateAnim() {
        if (delay < 0) {
            delay++;
        }
        if (++frameTicks >= frameDelay) {
            frameTicks = 0;
            if (++frame >= values[state + 1]) {
                endAnim();
            }
        }
        if (type == 0) {
            return;
        }
        int f = frame + frameOffset;
        screenX = toScreen(x) - ShooterGame.cameraX - frameOffsets[f][0];
        screenY = ShooterGame.groundHeight + toScreen(y) + toScreen(height) - frameOffsets[f][1];
    }

    private void endAnim() {
        switch (state) {
            case 2:
            case 3:
            case 4:
                // A strike of the combo is over: the next press goes on to the next one.
                comboStep = state - 1;
                comboCount = 0;
                setAnim(0);
                return;
            case 7:
                comboStep = 0;
                setAnim(0);
                return;
            case 8:
            case 9:
                setAnim(0);
                return;
            case 5:
            case 6:
            case 10:
            case 11:
            case 12:
            case 14:
                // Held on the last frame until the game or chase moves on.
                frame--;
                finished = true;
                return;
        }
        if (type >= 13 && type <= 16) {
            // effects play once
            clear();
            return;
        }
        frame = values[state];
    }

    /**
     * A brawler enemy: walks to the target, strikes in reach now and then, fires; knocked down,
     * it is thrown back and, with no energy left, leaves the game when it lands.
     */
    public void chase(Sprite target) {
        if (state == 10) {
            velZ += 1 << 15;
            height += velZ;
            x += facingRight ? -(2 << 16) : 2 << 16;
            if (height >= 0) {
                height = 0;
                if (energy <= 0) {
                    ShooterGame.onEnemyKilled(this);
                    return;
                }
                setAnim(0);
                delay = -10;
            }
            return;
        }
        if (state == 2 || state == 7 || state == 9) {
            return;
        }
        int dx = toScreen(target.x - x);
        int dy = toScreen(target.y - y);
        facingRight = dx > 0;
        if (values[19] > 0 && ++lifeTicks % values[19] == 0 && Math.abs(dy) < 6) {
            setAnim(7);
            owner.fireBullet(this);
            return;
        }
        if (Math.abs(dx) <= values[18] && Math.abs(dy) <= 4) {
            // in reach: a strike, then a second's rest
            if (--cooldown <= 0) {
                cooldown = 20;
                setAnim(2);
            } else {
                setAnim(0);
            }
            return;
        }
        if (Math.abs(dx) > values[18]) {
            x += (dx > 0 ? speed : -speed) << 16;
        }
        if (dy != 0) {
            y += (dy > 0 ? 1 : -1) << 16;
        }
        setAnim(1);
    }

    /**
     * A drone flies ahead striking, then leaves; a bullet flies until it is off the screen.
     */
    public void targetPlayer(Sprite target) {
        if (type == 17) {
            x += (facingRight ? 4 : -4) << 16;
            if (++lifeTicks > 40) {
                ShooterGame.removeDrone(this);
            }
            return;
        }
        x += velX;
        y += velY;
        if (screenX + width() < 0 || screenX > ShooterGame.screenWidth) {
            ShooterGame.removeBullet(this);
        }
    }

    /**
     * False only once the death animation is over.
     */
    public boolean isAlive() {
        return state != 12 || !finished;
    }

    /**
     * The path of a shooting stage enemy, and its shots.
     */
    public void applyMotion() {
        switch (type) {
            case 25:
                // across the screen and back
                if (Math.abs(toScreen(x)) > ShooterGame.screenWidth / 2) {
                    velX = -velX;
                }
                break;
            case 26:
                // drifts to the player's side
                velX = (ShooterGame.player.x > x ? speed : -speed) << 14;
                break;
            case 27:
                // circles round the point it was placed at
                angle = (angle + 4) & 255;
                x = savedX + (cos(angle) * 48 << 8);
                y = savedY + (sin(angle) * 48 << 8);
                break;
        }
        int depth = toScreen(height);
        if (type >= 24 && type <= 28 && ++lifeTicks % 40 == 0 && depth > 20 && depth < 150) {
            owner.fireAimedBullet(this, type - 24);
        }
    }

    private static int sin(int a) {
        a &= 255;
        return a < 128 ? ShooterGame.sinTable[a] : -ShooterGame.sinTable[a - 128];
    }

    private static int cos(int a) {
        return sin(a + 64);
    }

    public void bounce() {
        velX = -velX;
        velY = -velY;
    }

    /**
     * The shooting view: moves, runs the frames, ends effects and the magic.
     */
    public void updatePhysics() {
        if (delay > 0) {
            return;
        }
        x += velX;
        y += velY;
        height += velZ;
        if (animState > 0 && --animState == 0) {
            frameOffset = 0;
        }
        if (type == 23) {
            if (--lifeTicks <= 0) {
                clear();
            }
            return;
        }
        if (type != 19 && type != 20 && ++frameTicks >= frameDelay) {
            frameTicks = 0;
            if (++frame >= values[1]) {
                if (type == 29 || type == 30 || type == 36) {
                    clear();
                    return;
                }
                frame = values[0];
            }
        }
    }

    /**
     * The place and scale in the perspective view: far sprites shrink toward the centre.
     */
    public void updateBox() {
        if (type == 0) {
            return;
        }
        int depth = Math.max(toScreen(height), -40);
        scale = (80 << 8) / (80 + depth);
        screenX = ShooterGame.screenWidth / 2 + (toScreen(x) * scale >> 8);
        screenY = ShooterGame.screenHeight / 2 + (toScreen(y) * scale >> 8);
    }

    public void clear() {
        type = 0;
        x = 0;
        y = 0;
        height = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
        frameOffset = 0;
        animState = 0;
        delay = 0;
        energy = 0;
        invulnerable = 0;
        comboStep = 0;
        comboCount = 0;
        hit = false;
        target = null;
        lifeTicks = 0;
        cooldown = 0;
        scale = 256;
    }
}
