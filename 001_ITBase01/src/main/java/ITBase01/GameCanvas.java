/*
 * Draws every game screen and turns key presses and touches into the move and fire values that
 * ITGame01 reads. paint renders only when needsPaint is set. It keeps the first Graphics it
 * receives, with a Nokia DirectGraphics for it, and most helpers draw through those stored
 * objects. renderFrame applies any queued clear and centred image, then renderState picks a layout
 * from game.gameState and finishes by letting controller.painter paint on top. Sprites are cut
 * from six-byte frame records in game.frameData and shifted by the map camera when there is one.
 * Short tunes are built from hex strings into Nokia Sound objects.
 */
package ITBase01;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    Graphics graphics;
    DirectGraphics directGraphics;
    ITGame01 game;
    boolean ready = true;
    boolean vibrationOn = true;
    long currentTime;
    long lastTime;
    /**
     * Milliseconds between two rendered frames, counted from one paint to the next, so render time
     * is included. It is shown in the debug strip.
     */
    int frameDelta;
    int activeIndex;
    /**
     * moveX and moveY are -1, 0 or 1. fireAction is 2 for fire, or 1 and -1 from two special key
     * codes. All four go back to 0 on any release.
     */
    int moveX;
    int moveY;
    /**
     * The digit pressed, except that 0 is stored as 10, and # and * are stored as their character
     * codes 35 and 42.
     */
    int keyDigit;
    int fireAction;
    int width;
    int height;
    boolean needsClear = false;
    int clearColor;
    /**
     * Drawn once, centred, by the next renderFrame after any clear, and then dropped.
     */
    Image pendingImage;
    Image[] images;
    Image overlayImage;
    byte imageIndex;
    /**
     * Selects both the sprite sheet and the matching frame table, so every sprite drawn here uses
     * the same pair.
     */
    byte playerIndex;
    boolean needsPaint;
    boolean showDebug;
    String message;
    int messageTimer;
    int messageStyle;
    /**
     * Each string is turned into bytes two hex digits at a time by hexToBytes. The field is set to
     * null once loadSounds has run.
     */
    String[] soundData = {"024A3A71C985B9C985B97DA5B9D1C9BC04004B1C5185D8A24C49B617619628A30BB0924A30CB0BB0A30930A24A30CB0BB0A30930A30BB0924930A3126D85D86D865251849250A000"
            , "024A3A5DC985B9C985B8C404000F1C5186585D851849851200"
            , "024A3A71490538B5490538B51D05390404001F2C61A69A61A59A4E04604D045A4DA6924D24E04604C800"
            , "024A3A79490538B5490538B541251549111404001B2C5DA55A5E06605E065A5DA55A4A046048040000"
            , "024A3A5DC985B9C985B8C404000D1C5E06606E0A24C000"
            , "024A3A75490538B5490538B50D0525110404000D2C4DA4E04604E04D8000"
            , "024A3A75490538B5490538B50D3D35093C0400112C61A6205A061859A51A450000"};
    Sound[] sounds;
    /**
     * Index of the sound last started, or -1 when none is recorded.
     */
    int playingSound;
    boolean touchEnabled = hasPointerEvents();
    /**
     * Centre of the touch pad. 0, 0 leaves it to be set where the finger next lands.
     */
    int padX;
    int padY;

    /**
     * The screen size is read once here, and every clip and centring step uses these values.
     * initState queues a black clear for the first frame.
     */
    public GameCanvas(ITGame01 game) {
        this.width = getWidth();
        this.height = getHeight();
        this.needsClear = false;
        this.images = new Image[8];
        this.imageIndex = 0;
        this.playerIndex = 0;
        this.needsPaint = false;
        this.showDebug = false;
        this.playingSound = -1;
        this.game = game;
        initState();
    }

    public void paint(Graphics g) {
        if (this.needsPaint) {
            this.needsPaint = false;
            // Only the first Graphics is stored. Helpers that use this.graphics cannot draw until
            // one paint has happened with needsPaint set.
            if (this.graphics == null) {
                this.graphics = g;
                this.directGraphics = DirectUtils.getDirectGraphics(g);
            }
            try {
                renderFrame();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.currentTime = System.currentTimeMillis();
            this.frameDelta = (int) (this.currentTime - this.lastTime);
            this.lastTime = this.currentTime;
            // The debug strip shows three millisecond values: the game's logic time, the time from
            // the end of logic to now, and frameDelta.
            if (this.showDebug) {
                g.setClip(0, 0, this.width, this.height);
                g.setColor(-1);
                g.fillRect(0, 0, this.width, 12);
                g.setColor(0);
                g.drawString(Integer.toString((int) (this.game.logicEndTime - this.game.logicStartTime)), 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawString(Integer.toString((int) (this.currentTime - this.game.logicEndTime)), 40, 0, Graphics.TOP | Graphics.LEFT);
                g.drawString(Integer.toString(this.frameDelta), 80, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Each press first resets all four inputs, so only the latest key counts.
        int action = getGameAction(keyCode);
        this.moveX = 0;
        this.moveY = 0;
        this.keyDigit = 0;
        this.fireAction = 0;
        // UP sets moveY to +1 and DOWN sets it to -1.
        switch (action) {
            case LEFT:
                this.moveX = -1;
                break;
            case RIGHT:
                this.moveX = 1;
                break;
            case DOWN:
                this.moveY = -1;
                break;
            case UP:
                this.moveY = 1;
                break;
            case FIRE:
                this.fireAction = 2;
                break;
            default:
                break;
        }
        // This switch runs after the game-action switch, so digit keys and key codes -7 and -6
        // override what it set. Digits form an eight-way pad around 5, which fires. Keys 1-3 give
        // moveY 1, as UP does.
        switch (keyCode) {
            case -7:
                this.fireAction = 1;
                break;
            case -6:
                this.fireAction = -1;
                break;
            case KEY_POUND:
                this.keyDigit = 35;
                break;
            case KEY_STAR:
                this.keyDigit = 42;
                break;
            case KEY_NUM0:
                this.keyDigit = 10;
                break;
            case KEY_NUM1:
                this.keyDigit = 1;
                this.moveX = -1;
                this.moveY = 1;
                break;
            case KEY_NUM2:
                this.keyDigit = 2;
                this.moveY = 1;
                break;
            case KEY_NUM3:
                this.keyDigit = 3;
                this.moveX = 1;
                this.moveY = 1;
                break;
            case KEY_NUM4:
                this.keyDigit = 4;
                this.moveX = -1;
                break;
            case KEY_NUM5:
                this.keyDigit = 5;
                this.fireAction = 2;
                break;
            case KEY_NUM6:
                this.keyDigit = 6;
                this.moveX = 1;
                break;
            case KEY_NUM7:
                this.keyDigit = 7;
                this.moveX = -1;
                this.moveY = -1;
                break;
            case KEY_NUM8:
                this.keyDigit = 8;
                this.moveY = -1;
                break;
            case KEY_NUM9:
                this.keyDigit = 9;
                this.moveX = 1;
                this.moveY = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Any release clears every input, even if another key is still held.
     */
    public void keyReleased(int keyCode) {
        this.moveX = 0;
        this.moveY = 0;
        this.keyDigit = 0;
        this.fireAction = 0;
    }

    /**
     * Puts the pad centre in the middle of the screen. By the field's rule, setPointer(0, 0)
     * instead leaves it to be set by the next touch.
     */
    public void resetPad() {
        setPointer(this.width / 2, this.height / 2);
    }

    public void setPointer(int x, int y) {
        this.padX = x;
        this.padY = y;
    }

    public void pointerPressed(int x, int y) {
        // An open menu takes the tap. In play the pad centre is set first if it is not armed.
        if (this.game.controller.painter.state != 0) {
            this.game.controller.painter.pointerPressed(x, y);
            return;
        }
        if (this.padX == 0 && this.padY == 0) {
            setPointer(x, y);
        }
        // Passing the press on sets the inputs at once. A press that has just armed the pad is at
        // distance 0 from the centre, so it counts as fire.
        pointerDragged(x, y);
    }

    public void pointerDragged(int x, int y) {
        // More than 12 px from the centre moves that way, as the keys do. Nearer than that is fire.
        if (this.game.controller.painter.state != 0) {
            return;
        }
        // For example, with the centre at (88, 104) a touch at (70, 104) is left of 76, so moveX
        // is -1, moveY is 0 and fireAction becomes 0. A touch anywhere inside the 25 by 25 square
        // around the centre fires.
        this.moveX = x < this.padX - 12 ? -1 : (x > this.padX + 12 ? 1 : 0);
        this.moveY = y < this.padY - 12 ? 1 : (y > this.padY + 12 ? -1 : 0);
        this.fireAction = this.moveX == 0 && this.moveY == 0 ? 2 : 0;
    }

    public void pointerReleased(int x, int y) {
        // Lifting the finger clears the inputs just as a key release does. The pad centre is kept.
        keyReleased(0);
    }

    public void showNotify() {
        this.game.hidden = false;
    }

    public void hideNotify() {
        this.game.hidden = true;
        if (this.game.gameState == 50) {
            this.game.controller.setState(1);
        }
    }

    public void drawCentered(Image img) {
        // For example, a 100 by 50 image on a 176 by 208 screen lands at (38, 79). Images larger
        // than the screen get negative offsets.
        drawClipped(img, 0, 0, img.getWidth(), img.getHeight(), (this.width - img.getWidth()) / 2, (this.height - img.getHeight()) / 2);
    }

    public void drawAt(Image img, int destX, int destY) {
        drawClipped(img, 0, 0, img.getWidth(), img.getHeight(), destX, destY);
    }

    public void drawClipped(Image img, int srcX, int srcY, int w, int h, int destX, int destY) {
        // Only the right and bottom edges are tested. An overhang to the left or top is left to
        // the clip.
        if (destX >= this.width || destY >= this.height) {
            return;
        }
        // Only the w by h window is visible. The image is shifted so that (srcX, srcY) lands on
        // (destX, destY).
        this.graphics.setClip(destX, destY, w, h);
        this.graphics.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Graphics g, Image img, int srcX, int srcY, int w, int h, int destX, int destY) {
        // Does the same as drawClipped, but on the Graphics passed in and with no off-screen
        // check, so it does not depend on the stored Graphics.
        g.setClip(destX, destY, w, h);
        g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawOffsetClipped(Image img, int srcX, int srcY, int w, int h, int destX, int destY, int clipX, int clipY, int clipW, int clipH) {
        // destX and destY are relative to the clip rectangle, and the drawn area is where that
        // rectangle overlaps the w by h window. For example, with clipX 10 and destX 5 the window
        // starts at x 15.
        this.graphics.setClip(clipX, clipY, clipW, clipH);
        this.graphics.clipRect(destX + clipX, destY + clipY, w, h);
        this.graphics.drawImage(img, (destX + clipX) - srcX, (destY + clipY) - srcY, Graphics.TOP | Graphics.LEFT);
    }

    // Each frame takes six bytes: offset x, offset y, width, height, source x, source y.
    // A negative width or height flips the frame on that axis.
    public void drawSprite(Image spritesheet, int originX, int originY, int frameIndex, byte[] frameData) {
        int dataIndex = frameIndex * 6;
        byte offsetX = frameData[dataIndex];
        dataIndex++;
        byte offsetY = frameData[dataIndex];
        dataIndex++;
        int frameW = frameData[dataIndex];
        // A zero width marks an empty frame, and the height and source bytes are not read.
        if (frameW == 0) {
            return;
        }
        dataIndex++;
        int frameH = frameData[dataIndex];
        int flipMode = 0;
        if (frameW < 0) {
            frameW *= -1;
            flipMode = 1;
        }
        if (frameH < 0) {
            frameH *= -1;
            flipMode |= 2;
        }
        dataIndex++;
        // Source coordinates are signed bytes stored 128 lower, so adding 128 gives 0 to 255. A
        // stored -128 means 0 and 127 means 255. Widths and heights are limited to 127.
        byte srcX = frameData[dataIndex];
        dataIndex++;
        byte srcY = frameData[dataIndex];
        // With a camera, the origin is a world position and the camera's pixel offset turns it
        // into a screen position. Without one, it is already a screen position.
        if (this.game.map == null || this.game.map.camera == null) {
            drawTransformed(spritesheet, srcX + 128, srcY + 128, frameW, frameH, originX + offsetX, originY + offsetY, flipMode);
        } else {
            drawTransformed(spritesheet, srcX + 128, srcY + 128, frameW, frameH, (originX + offsetX) - this.game.map.camera.pixelX, (originY + offsetY) - this.game.map.camera.pixelY, flipMode);
        }
    }

    public void drawTransformed(Image img, int srcX, int srcY, int w, int h, int destX, int destY, int flipMode) {
        // Sprites wholly off screen are skipped. Otherwise the clip is reset to the screen and
        // narrowed to the w by h destination box.
        if (destX > this.width || destX + w < 0 || destY > this.height || destY + h < 0) {
            return;
        }
        this.graphics.setClip(0, 0, this.width, this.height);
        this.graphics.clipRect(destX, destY, w, h);
        // A flip mirrors the whole image, so the source window moves to the other side. The image
        // is placed so that the window still lands at destX. For example, image width 256, srcX
        // 10, w 20: the image is drawn at destX - 226, which puts mirrored columns 226 to 246 at
        // destX. The DirectGraphics constants used are horizontal flip, vertical flip, and a 180
        // degree rotation for both flips.
        switch (flipMode) {
            case 0:
                this.graphics.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                this.directGraphics.drawImage(img, (destX + srcX) - img.getWidth() + w, destY - srcY, Graphics.TOP | Graphics.LEFT, 8192);
                return;
            case 2:
                this.directGraphics.drawImage(img, destX - srcX, (destY + srcY) - img.getHeight() + h, Graphics.TOP | Graphics.LEFT, 16384);
                return;
            case 3:
                this.directGraphics.drawImage(img, (destX + srcX) - img.getWidth() + w, (destY + srcY) - img.getHeight() + h, Graphics.TOP | Graphics.LEFT, 180);
                return;
            default:
                return;
        }
    }

    public void loadBackground(String path, int bgColor) {
        // Nothing is drawn here. The clear and the image wait for the next renderFrame.
        this.clearColor = bgColor;
        this.needsClear = true;
        this.pendingImage = this.game.controller.loadImage(path);
    }

    public void showImage(String path, int bgColor) {
        // Unlike loadBackground, this draws at once through the stored Graphics and releases the
        // image straight after.
        fillScreen(bgColor);
        this.pendingImage = this.game.controller.loadImage(path);
        if (this.pendingImage != null) {
            drawCentered(this.pendingImage);
            this.pendingImage = null;
            System.gc();
        }
    }

    public void fillScreen(int color) {
        this.graphics.setClip(0, 0, this.width, this.height);
        this.graphics.setColor(color);
        this.graphics.fillRect(0, 0, this.width, this.height);
    }

    public void initState() {
        this.clearColor = 0;
        this.needsClear = true;
    }

    public void initAudio() {
        loadSounds();
    }

    public void renderFrame() {
        // The clear runs before the queued image so that the image ends up on top of it.
        if (this.needsClear) {
            this.needsClear = false;
            fillScreen(this.clearColor);
        }
        if (this.pendingImage != null) {
            drawCentered(this.pendingImage);
            this.pendingImage = null;
            System.gc();
        }
        renderState();
    }

    public void renderState() {
        // Each case clears and lays out one screen by game state. Cases 4 and 5 share one layout,
        // which is repeated in both.
        switch (this.game.gameState) {
            case 1:
                this.graphics.setClip(0, 0, this.width, this.height);
                this.graphics.setColor(255, 255, 255);
                this.graphics.fillRect(0, 0, this.width, this.height);
                drawCentered(this.images[this.imageIndex]);
                break;
            case 2:
                this.graphics.setClip(0, 0, this.width, this.height);
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, this.width, this.height);
                drawCentered(this.images[this.imageIndex]);
                break;
            case 4:
                this.graphics.setClip(0, 0, this.width, this.height);
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, this.width, this.height);
                this.graphics.setColor(255, 255, 255);
                this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                this.graphics.drawString(this.game.texts[14][0], 29, 53, Graphics.TOP | Graphics.LEFT);
                this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.graphics.drawString(this.game.texts[25][this.game.selection], 61, 105, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString(this.game.texts[26][this.game.selection], 61, 116, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString(this.game.texts[27][this.game.selection], 61, 127, Graphics.TOP | Graphics.LEFT);
                this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 28, 70, 3, this.game.frameData[this.playerIndex]);
                this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 58, 70, 4, this.game.frameData[this.playerIndex]);
                this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 88, 70, 5, this.game.frameData[this.playerIndex]);
                this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 118, 70, 6, this.game.frameData[this.playerIndex]);
                this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 28, 103, 7, this.game.frameData[this.playerIndex]);
                // The cursor moves 30 px per selection, matching the icons at x 28, 58, 88 and
                // 118. For example, selection 2 puts it at x 88 and sets the icon's frameBase to
                // 12.
                this.game.controller.objects[this.game.cursorIndex].posX = 28 + (this.game.selection * 30);
                this.game.controller.objects[this.game.iconIndex].frameBase = 8 + (this.game.selection * 2);
                this.game.controller.removeDeadObjects();
                drawSprites(this.game.controller.objects, this.game.controller.freeSlots, this.game.controller.objectCount);
                break;
            case 5:
                // This screen is drawn only while confirmTimer is above 0. Otherwise state 5 draws
                // nothing but the painter.
                if (this.game.confirmTimer > 0) {
                    this.graphics.setClip(0, 0, this.width, this.height);
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(0, 0, this.width, this.height);
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    this.graphics.drawString(this.game.texts[14][0], 29, 53, Graphics.TOP | Graphics.LEFT);
                    this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    this.graphics.drawString(this.game.texts[25][this.game.selection], 61, 105, Graphics.TOP | Graphics.LEFT);
                    this.graphics.drawString(this.game.texts[26][this.game.selection], 61, 116, Graphics.TOP | Graphics.LEFT);
                    this.graphics.drawString(this.game.texts[27][this.game.selection], 61, 127, Graphics.TOP | Graphics.LEFT);
                    this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 28, 70, 3, this.game.frameData[this.playerIndex]);
                    this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 58, 70, 4, this.game.frameData[this.playerIndex]);
                    this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 88, 70, 5, this.game.frameData[this.playerIndex]);
                    this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 118, 70, 6, this.game.frameData[this.playerIndex]);
                    this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], 28, 103, 7, this.game.frameData[this.playerIndex]);
                    this.game.controller.objects[this.game.cursorIndex].frameDelay = 1;
                    // animState toggles on every render, and drawSprites draws only state 0, so
                    // the cursor shows on every other frame.
                    this.game.controller.objects[this.game.cursorIndex].animState = this.game.controller.objects[this.game.cursorIndex].animState == 0 ? 1 : 0;
                    this.game.controller.removeDeadObjects();
                    drawSprites(this.game.controller.objects, this.game.controller.freeSlots, this.game.controller.objectCount);
                    break;
                }
                break;
            case 6:
                this.graphics.setClip(0, 0, this.width, this.height);
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, this.width, this.height);
                this.graphics.setColor(255, 255, 255);
                this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                this.graphics.drawString(this.game.texts[10][0], 41, 53, Graphics.TOP | Graphics.LEFT);
                this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Shown one-based: level 0 prints as 1.
                this.graphics.drawString(this.game.texts[15][0] + (this.game.level + 1), 41, 105, Graphics.TOP | Graphics.LEFT);
                // The left 51 by 32 part of the image is drawn first. Then a 28 by 28 tile is
                // taken from x 51 onward, one per selection, so selection 1 reads from x 79.
                drawClipped(this.images[this.imageIndex], 0, 0, 51, 32, 41, 73);
                drawClipped(this.images[this.imageIndex], 51 + (this.game.selection * 28), 0, 28, 28, 41, 121);
                break;
            case 50:
                // The world is redrawn only when game.redraw is set: the map first, then cells,
                // then the actors' draw calls, then the sorted sprite list, with the HUD on top.
                if (this.game.redraw) {
                    this.game.map.draw(this.graphics);
                    drawCells();
                    this.game.player.draw();
                    for (int i = 0; i < this.game.opponents.length; i++) {
                        this.game.opponents[i].draw();
                    }
                    for (int i = 0; i < this.game.objects.length; i++) {
                        this.game.objects[i].draw();
                    }
                    this.game.controller.removeDeadObjects();
                    sortSprites();
                    drawSprites(this.game.controller.objects, this.game.controller.freeSlots, this.game.controller.objectCount);
                    drawHud();
                }
                // The message is drawn on every paint, even when the world is not redrawn, so its
                // timer counts paint calls.
                drawMessage();
                break;
            case 75:
                drawMessage();
                break;
            case 85:
                this.graphics.setClip(0, 0, this.width, this.height);
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, this.width, this.height);
                drawCentered(this.images[this.imageIndex]);
                break;
            case 100:
                this.graphics.setClip(0, 0, this.width, this.height);
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, this.width, this.height);
                drawCentered(this.images[this.imageIndex]);
                break;
            case 900:
                // The background is drawn only while painter.state is 0. When the painter is in
                // another state, it alone paints this screen.
                if (this.game.controller.painter.state == 0) {
                    this.graphics.setClip(0, 0, this.width, this.height);
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(0, 0, this.width, this.height);
                    drawCentered(this.images[this.imageIndex]);
                    break;
                }
                break;
        }
        // postRender does nothing. The painter always paints last, above every layout, and redraw
        // is cleared whatever the state.
        postRender();
        this.game.controller.painter.paintIfDirty(this.graphics);
        this.game.redraw = false;
    }

    public void drawSprites(Animation[] anims, int[] order, int count) {
        // Animations are drawn in freeSlots order, and only the first count entries are used.
        for (int i = 0; i < count; i++) {
            int idx = order[i];
            // Only state 0 is drawn. Entries in any other state keep their slot but stay hidden,
            // and the confirm screen uses this to blink its cursor.
            switch (anims[idx].animState) {
                case 0:
                    this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], anims[idx].posX, anims[idx].posY, anims[idx].frameBase + anims[idx].frameIndex + anims[idx].extraOffset, this.game.frameData[this.playerIndex]);
                    break;
            }
        }
    }

    public void drawHud() {
        // A 25 by 208 strip from x 25 of hudImage is placed against the right edge of the screen,
        // behind the bars and markers drawn next.
        drawClipped(this.game.hudImage, 25, 0, 25, 208, this.width - 25, 0);
        // data[2] is treated as 0-100 and the bar fills from the bottom. At 50 it reads from y
        // 114 with height 51 and is drawn at y 152. At 100 it starts at y 102.
        drawClipped(this.game.hudImage, 0, 64 + ((100 - this.game.player.data[2]) * 101) / 100, 25, ((this.game.player.data[2] * 101) / 100) + 1, this.width - 25, 102 + ((101 * (100 - this.game.player.data[2])) / 100));
        // data[6] picks a 16 px row of the HUD image. data[16] picks a slot every 19 px from y
        // 19.
        drawClipped(this.game.hudImage, 0, this.game.player.data[6] * 16, 25, 16, this.width - 25, 19 + (this.game.player.data[16] * 19));
        for (int i = 0; i < this.game.opponents.length; i++) {
            drawClipped(this.game.hudImage, 0, this.game.opponents[i].data[6] * 16, 25, 16, this.width - 25, 19 + (this.game.opponents[i].data[16] * 19));
        }
        // A three-line track from y 14 to 114 with end caps. Each marker sits at 14 plus the
        // percentage of the map still ahead. For example, with map.length 1000 and y 250, (750 *
        // 100) / 1000 = 75, so the marker is drawn at y 89.
        this.graphics.setClip(0, 0, this.width, this.height);
        this.graphics.setColor(180, 180, 180);
        this.graphics.drawLine(5, 14, 5, 14 + 100);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawLine(6, 14, 6, 14 + 100);
        this.graphics.setColor(180, 180, 180);
        this.graphics.drawLine(7, 14, 7, 14 + 100);
        drawClipped(this.game.hudImage, 0, 165, 7, 7, 3, 13);
        drawClipped(this.game.hudImage, 0, 165, 7, 7, 3, 113);
        // data[6] picks a 7 px marker row starting at y 172 of hudImage. The player's marker is
        // drawn after the opponents', so it sits on top.
        for (int i = 0; i < this.game.opponents.length; i++) {
            drawClipped(this.game.hudImage, 0, 172 + (this.game.opponents[i].data[6] * 7), 7, 7, 3, 14 + (((this.game.map.length - this.game.opponents[i].y) * 100) / this.game.map.length));
        }
        drawClipped(this.game.hudImage, 0, 172 + (this.game.player.data[6] * 7), 7, 7, 3, 14 + (((this.game.map.length - this.game.player.y) * 100) / this.game.map.length));
    }

    public void drawCells() {
        int fi;
        for (int i = 0; i < this.game.cells.length; i++) {
            // Each row holds type, x and y. Rows with a type of 0 or less are skipped. Type 1
            // draws frame 49, type 2 frame 77, and any other positive type frame 88.
            if (this.game.cells[i][0] > 0) {
                switch (this.game.cells[i][0]) {
                    case 1:
                        fi = 49;
                        break;
                    case 2:
                        fi = 77;
                        break;
                    default:
                        fi = 88;
                        break;
                }
                this.game.canvas.drawSprite(this.game.spriteSheets[this.playerIndex], this.game.cells[i][1], this.game.cells[i][2], fi, this.game.frameData[this.playerIndex]);
            }
        }
    }

    public void drawMessage() {
        // The timer counts down one per paint. When it reaches 0 the message stops showing, but
        // the string is kept.
        if (this.messageTimer > 0) {
            this.messageTimer--;
            this.graphics.setClip(0, 0, this.width, this.height);
            this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int textW = this.graphics.getFont().stringWidth(this.message);
            this.graphics.setColor(100, 100, 100);
            // A grey copy drawn 1 px down and right acts as a shadow. The text is centred across
            // the width, 10 px above the middle.
            this.graphics.drawString(this.message, 1 + ((this.width / 2) - (textW / 2)), 1 + ((this.height / 2) - 10), Graphics.TOP | Graphics.LEFT);
            this.graphics.setColor(255, 255, 255);
            // Style 1 varies green with the timer: the values 0, 63, 126, 189 and 252 repeat every
            // five paints.
            if (this.messageStyle == 1) {
                this.graphics.setColor(255, 63 * (this.messageTimer % 5), 100);
            }
            this.graphics.drawString(this.message, (this.width / 2) - (textW / 2), (this.height / 2) - 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void sortSprites() {
        this.game.controller.sortByPriority();
    }

    public void loadSounds() {
        // Any exception ends the loop and is ignored, so entries after the failing one stay null.
        // playSound and stopSound catch the resulting errors. Each sound gets the same bytes and
        // format code 1 twice, once in the constructor and once in init.
        try {
            this.sounds = new Sound[this.soundData.length];
            for (int i = 0; i < this.soundData.length; i++) {
                this.sounds[i] = new Sound(hexToBytes(this.soundData[i]), 1);
                this.sounds[i].init(hexToBytes(this.soundData[i]), 1);
            }
        } catch (Exception e) {
        }
        // The hex strings are released whether or not loading succeeded.
        this.soundData = null;
    }

    public byte[] hexToBytes(String hex) {
        // Takes digits and uppercase A to F. Any other character is read as if counted from 'A'.
        // Each pair becomes high * 16 + low, so "4A" gives 4 * 16 + 10 = 74.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            char c1 = hex.charAt(i + 1);
            int val1 = (c1 < '0' || c1 > '9') ? (c1 - 'A') + 10 : c1 - '0';
            char c0 = hex.charAt(i);
            bytes[i / 2] = (byte) (val1 + ((c0 < '0' || c0 > '9') ? (c0 - 'A') + 10 : c0 - '0') * 16);
        }
        return bytes;
    }

    public void playSound(int soundIndex, int loops) {
        // Any sound that is playing stops first, even when the sound option is off.
        stopSound();
        if (this.game.soundOption == 0) {
            return;
        }
        try {
            this.sounds[soundIndex].play(loops);
        } catch (Exception e) {
        }
        // The index is recorded even if play threw, so the next stopSound will still try to stop
        // it.
        this.playingSound = soundIndex;
    }

    public void stopSound() {
        if (this.playingSound != -1) {
            try {
                this.sounds[this.playingSound].stop();
            } catch (Exception e) {
            }
            this.playingSound = -1;
        }
    }

    public void postRender() {
    }

    public void vibrate(int duration) {
        if (this.game.vibraOn == 0) {
            return;
        }
        try {
            // Passes 32 as the frequency and duration in milliseconds. Any failure from the device
            // is ignored.
            DeviceControl.startVibra(32, duration);
        } catch (Exception e) {
        }
    }
}
