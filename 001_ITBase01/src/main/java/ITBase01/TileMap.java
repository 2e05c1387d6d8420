/*
 * Loads a level's tile grid from a resource, converts pixel coordinates to tile cells, and answers
 * box queries over the tiles and a parallel collision grid. A constructor fills tiles through
 * loadTiles. markBlocked must then build the collision grid before markSpecial, getCollisionRegion
 * or regionCollisionFlag read it. initCamera passes tiles and tileset to a TileMap2 scroller,
 * which draw re-centres on the player on each call. dispose releases the camera and drops
 * collision and tileset.
 */
package ITBase01;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    ITGame01 game;

    int tileWidth;
    int tileHeight;
    int columns;
    int rows;
    int visibleCols;
    int visibleRows;
    int widthPx;
    int heightPx;

    TileMap2 camera;

    // The x a runner respawns at, and the race length: a runner whose y reaches it has finished.
    int startX;
    int length;

    byte[] tiles;

    byte[] collision;

    Image tileset;

    /**
     * Tiles are fixed at 12 pixels and the pixel size comes from the counts, so 40 columns give
     * widthPx 480.
     */
    public TileMap(ITGame01 game, int columns, int rows, String str, byte[] chunks) {
        this.game = game;
        widthPx = columns * 12;
        heightPx = rows * 12;
        tileWidth = 12;
        tileHeight = 12;
        this.columns = columns;
        this.rows = rows;
        visibleCols = 80;
        visibleRows = 25;
        tiles = new byte[this.columns * this.rows];
        loadTiles(str, chunks, 112);
    }

    /**
     * Counts come from integer division, so 100 pixels with 12-pixel tiles give 8 columns. The
     * last 4 pixels get no tile while widthPx still reads 100.
     */
    public TileMap(ITGame01 game, int width, int height, int tileWidth, int tileHeight, String str, byte[] chunks) {
    	this.game = game;
        widthPx = width;
        heightPx = height;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        columns = this.widthPx / this.tileWidth;
        rows = this.heightPx / this.tileHeight;
        visibleCols = 80;
        visibleRows = 25;
        tiles = new byte[columns * rows];
        loadTiles(str, chunks, 112);
    }

    public void loadTiles(String str, byte[] chunks, int bufSize){
        //read map
        byte[] tmp = game.controller.readAll(str);
        for (int j = 0; j < chunks.length; j++)
        {
            // chunks lists 1-based chunk numbers, copied in order. chunks {3, 1} puts bytes 224..335
            // into tiles[0..111] and bytes 0..111 into tiles[112..223]. tiles must hold
            // chunks.length * bufSize bytes.
            for (int i = 0; i < bufSize; i++) tiles[bufSize * j + i] = tmp[(chunks[j] - 1) * bufSize + i];
        }
	tmp = null;
    }
    /**
     * tileX and tileY each use one coordinate and check no bounds. Integer division truncates
     * toward zero, so x = -5 still maps to column 0.
     */
    public int tileX(int x, int y) {
        return x / this.tileWidth;
    }
    public int tileY(int x, int y) {
        return y / this.tileHeight;
    }
    /**
     * Cells are row-major: x=30, y=25 with 12-pixel tiles and 40 columns gives 2 + 2*40 = 82.
     */
    public int tileIndex(int x, int y) {
        return this.tileX(x, y) + this.tileY(x, y) * this.columns;
    }
    public int tileAt(int x, int y) {
        return this.tiles[this.tileIndex(x, y)];
    }
    /**
     * The end cell is taken at x+width, one pixel past the box, so x=0 with width 12 covers
     * columns 0 and 1. Cells are copied row by row with no clamping.
     */
    public byte[] getRegion(int x, int y, int width, int height) {
        int tileX = this.tileX(x, y);
        int tileY = this.tileY(x, y);
        int endTileX = this.tileX(x + width, y + height);
        int endTileY = this.tileY(x + width, y + height);
        byte[] ret = new byte[(endTileX - tileX + 1) * (endTileY - tileY + 1)];
        for (int i = 0, j = tileY; j <= endTileY; j++) {
            for (int k = tileX; k <= endTileX; k++) {
                ret[i++] = this.tiles[k + j * this.columns];
            }
        }
        return ret;
    }
    public byte[] getCollisionRegion(int x, int y, int width, int height) {
        int tileX = this.tileX(x, y);
        int tileY = this.tileY(x, y);
        int endTileX = this.tileX(x + width, y + height);
        int endTileY = this.tileY(x + width, y + height);
        byte[] ret = new byte[(endTileX - tileX + 1) * (endTileY - tileY + 1)];
        for (int i = 0, j = tileY; j <= endTileY; j++) {
            for (int k = tileX; k <= endTileX; k++) {
                ret[i++] = this.collision[k + j * this.columns];
            }
        }
        return ret;
    }
    /**
     * Returns on the first match. An empty test array gives false.
     */
    public boolean regionContainsAny(int x, int y, int width, int height, byte[] test) {
        byte[] region = getRegion(x, y, width, height);
        for (int i = 0; i < region.length; i++) {
            for (int j = 0; j < test.length; j++) {
                if (region[i] == test[j]) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Each region cell must equal some test value. With an empty test array any nonempty region
     * gives false.
     */
    public boolean regionContainsAll(int x, int y, int width, int height, byte[] test) {
        byte[] region = getRegion(x, y, width, height);
        for (int i = 0; i < region.length; i++) {
            boolean found = false;
            for (int j = 0; j < test.length; j++) {
                found = found || region[i] == test[j];
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
    public byte regionCollisionFlag(int x, int y, int width, int height) {
        byte ret = 0;
        // Disabled collision, or a box touching or crossing any edge of the whole tiles, reports 0.
        // Blocked (1) returns at once; special (2) is kept only if no blocked tile is found.
        // markBlocked must have run first.
        if (!this.game.collisionEnabled || x <= 0 || y <= 0 || x + width >= this.columns * this.tileWidth || y + height >= this.rows * this.tileHeight) {
            return ret;
        }
        int tileX = this.tileX(x, y);
        int tileY = this.tileY(x, y);
        int endTileX = this.tileX(x + width, y + height);
        int endTileY = this.tileY(x + width, y + height);
        for (int j = tileY; j <= endTileY; j++) {
            for (int k = tileX; k <= endTileX; k++) {
                if (this.collision[k + j * this.columns] == 1) {
                    return 1;
                }
                if (this.collision[k + j * this.columns] == 2) {
                    ret = 2;
                }
            }
        }
        return ret;
    }
    /**
     * Each viewport axis is the smaller of map and canvas size, so a map narrower than the screen
     * is not scrolled past its edge. tileset is handed over as it stands.
     */
    public void initCamera() {
        int width = this.widthPx < this.game.canvas.width ? this.widthPx : this.game.canvas.width;
        int height = this.heightPx < this.game.canvas.height ? this.heightPx : this.game.canvas.height;
        this.camera = new TileMap2();
        this.camera.init(width, height);
        this.camera.setTiles(this.tiles, this.columns, this.rows, this.tileset, 16);
    }
    /**
     * Every cell starts blocked (1), and cells whose tile is listed become passable (0). Setting j
     * to vals.length ends the search after the first match. Tiles are signed bytes, so a stored
     * 200 reads as -56 and vals must hold the negative form. A new grid replaces the old one, so
     * markSpecial must run after this.
     */
    public void markBlocked(short[] vals) {
        this.collision = new byte[(this.columns * this.rows)];
        for (int i = 0; i < this.collision.length; i++) {
            this.collision[i] = 1;
        }
        for (int k = 0; k < this.collision.length; k++) {
            for (int j = 0; j < vals.length; j++) {
                if (vals[j] == this.tiles[k]) {
                    this.collision[k] = 0;
                    j = vals.length;
                }
            }
        }
    }
    /**
     * Listed tiles become 2 even if markBlocked had made them passable.
     */
    public void markSpecial(short[] vals) {
        for (int k = 0; k < this.collision.length; k++) {
            for (int j = 0; j < vals.length; j++) {
                if (vals[j] == this.tiles[k]) {
                    this.collision[k] = 2;
                    j = vals.length;
                }
            }
        }
    }
    /**
     * y is counted from the bottom and flipped: with heightPx 300 and player y 100 the camera
     * centres on row pixel 180. In credits mode the camera stays where it is.
     */
    public void updateCamera() {
        if (!this.game.creditsMode) {
            this.camera.centerAtClamped(this.game.player.x, this.heightPx - (this.game.player.y) - 20);
        }
    }
    /**
     * Re-centres before painting, so each frame follows the player's latest position.
     */
    public void draw(Graphics graphics) {
        updateCamera();
        this.camera.draw(graphics);
    }
    /**
     * initCamera must have run, since camera is dereferenced. tiles are kept.
     */
    public void dispose() {
        this.camera.release();
        this.collision = null;
        this.tileset = null;
        System.gc();
    }
}
