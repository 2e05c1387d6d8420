/*
 * Scrolls a wrapping map of 12 px tiles through an off-screen image that works as a ring buffer
 * one or two tiles larger than the view. init sizes the buffer, and setTiles loads the map and
 * tile sheet, so init must run first. setPosition, scrollTo and the centring calls turn a pixel
 * position into a tile position and a ring offset. redraw then repaints only the buffer cells
 * whose tile changed, tracked in cache. draw copies the buffer to the screen in up to four clipped
 * pieces to undo the ring wrap.
 */
package ITBase01;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap2 {

    /**
     * One byte per tile, row-major, mapWidth by mapHeight; redraw reads the bytes as tile numbers
     * 0 to 255.
     */
    byte[] mapData;
    int mapWidth;
    int mapHeight;
    /**
     * Tile that contains the top-left pixel of the view.
     */
    int tileX;
    int tileY;

    Image buffer;
    Graphics bufferGraphics;
    /**
     * Tile byte last drawn in each buffer cell, so unchanged cells are skipped.
     */
    byte[] cache;
    int bufferCols;
    int bufferRows;
    /**
     * Buffer column and row that hold the top-left tile of the view.
     */
    int offsetX;
    int offsetY;

    Image tileImage;
    int tilesPerRow;
    int pixelX;
    int pixelY;
    int viewWidth;
    int viewHeight;

    public void init(int viewW, int viewH) {
        pixelX = 0;
        pixelY = 0;
        viewWidth = viewW;
        viewHeight = viewH;
        // One more column than whole tiles in the view, or two if the view ends part way through a
        // tile: a width of 96 gives 9 columns, 100 gives 10.
        bufferCols = viewW / 12 + (viewW % 12 == 0 ? 1 : 2);
        bufferRows = viewH / 12 + (viewH % 12 == 0 ? 1 : 2);
        cache = new byte[bufferCols * bufferRows];
        buffer = Image.createImage(bufferCols * 12, bufferRows * 12);
        bufferGraphics = buffer.getGraphics();
    }

    public void setTiles(byte[] map, int mapW, int mapH, Image tileImg, int tilesInARow) {
        mapData = map;
        mapWidth = mapW;
        mapHeight = mapH;
        tileImage = tileImg;
        tilesPerRow = tilesInARow;
        tileX = 0;
        tileY = 0;
        offsetX = 0;
        offsetY = 0;
        // Sets every cell to -1, so the first redraw paints each cell whose map byte is not -1.
        for (int i = 0; i < cache.length; i++) {
            cache[i] = -1;
        }
        redraw();
    }

    /**
     * Wraps the position into the map, so negative or large values repeat the map. For example,
     * with bufferCols 10, x 150 gives tileX 12 and offsetX 2.
     */
    public void setPosition(int x, int y) {
        while (x < 0) {
            x += mapWidth * 12;
        }
        while (y < 0) {
            y += mapHeight * 12;
        }
        while (x >= mapWidth * 12) {
            x -= mapWidth * 12;
        }
        while (y >= mapHeight * 12) {
            y -= mapHeight * 12;
        }

        pixelX = x;
        pixelY = y;
        tileX = x / 12;
        tileY = pixelY / 12;
        offsetX = x / 12 % bufferCols;
        offsetY = y / 12 % bufferRows;
        redraw();
    }

    /**
     * Clamps the position so the view stays inside the map instead of wrapping.
     */
    public void scrollTo(int x, int y) {
        if (x < 0) {
            x = 0;
        } else if (x >= mapWidth * 12 - viewWidth) {
            x = mapWidth * 12 - viewWidth;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= mapHeight * 12 - viewHeight) {
            y = mapHeight * 12 - viewHeight;
        }
        setPosition(x, y);
    }

    public void centerAt(int x, int y) {
        setPosition(x - viewWidth / 2, y - viewHeight / 2);
    }

    public void centerAtClamped(int x, int y) {
        scrollTo(x - viewWidth / 2, y - viewHeight / 2);
    }

    /**
     * Walks the buffer cells in row-major order and works out the map tile each cell should hold.
     * Columns before offsetX hold the tiles at the far end of the ring: with bufferCols 10,
     * offsetX 2 and tileX 12, columns 0 and 1 get map columns 20 and 21, and columns 2 to 9 get 12
     * to 19. Rows work the same way around offsetY.
     */
    public void redraw() {
        try {
            int bufferIndex = 0;
            int x = tileX + (bufferCols - offsetX);
            int y = tileY + (bufferRows - offsetY);
            if (y < 0) {
                y += mapHeight;
            }
            if (y >= mapHeight) {
                y -= mapHeight;
            }
            if (x < 0) {
                x += mapWidth;
            }
            if (x >= mapWidth) {
                x -= mapWidth;
            }

            for (int bufferY = 0; bufferY < bufferRows; bufferY++) {
                // From row offsetY on, the rows hold tileY and the rows below it.
                if (bufferY == offsetY) {
                    y -= bufferRows;
                    if (y < 0) {
                        y += mapHeight;
                    }
                }
                // first pass fills columns 0..offsetX, second pass offsetX..bufferCols
                int bufferX = 0;
                int xEnd = offsetX;
                for (int side = 0; side < 2; side++) {
                    for (; bufferX < xEnd; bufferX++) {
                        int mapIndex = y * mapWidth + x;
                        x++;
                        if (x >= mapWidth) {
                            x -= mapWidth;
                        }
                        if (mapIndex >= 0 && mapIndex < mapData.length) {
                            if (cache[bufferIndex++] != mapData[mapIndex]) {
                                int i = mapData[mapIndex];
                                cache[bufferIndex - 1] = (byte) i;
                                // Turns the signed byte into a tile number from 0 to 255.
                                if (i < 0) {
                                    i += 256;
                                }
                                bufferGraphics.setClip(bufferX * 12, bufferY * 12, 12,
                                        12);
                                // Shifts the tile sheet so only tile i, at column i % tilesPerRow
                                // and row i / tilesPerRow, shows through the 12 px clip.
                                bufferGraphics.drawImage(tileImage, bufferX * 12 - (i % tilesPerRow) * 12,
                                        bufferY * 12 - (i / tilesPerRow) * 12,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            bufferIndex++;
                            pixelX = 0;
                        }
                    }
                    // After the first pass, x has run bufferCols ahead of tileX, so stepping back
                    // bufferCols gives tileX for column offsetX. After the second pass, x is back
                    // at the row's start column, so only the row advances.
                    if (side == 0) {
                        x -= bufferCols;
                        if (x < 0) {
                            x += mapWidth;
                        }
                        xEnd = bufferCols;
                    } else {
                        y++;
                        if (y >= mapHeight) {
                            y -= mapHeight;
                        }
                    }
                }
            }
        } catch (Exception e) {
            pixelX = 0;
            pixelY = 0;
        }
    }

    public void drawTo(Image img) {
        draw(img.getGraphics());
    }

    /**
     * Places buffer column offsetX at the left edge of the view, less the pixel offset within the
     * tile, and draws the wrapped part of the buffer at r and b. For example, offsetX 2,
     * bufferCols 10, a pixel offset of 5 and a view width of 96 give r = 91: columns 2 onwards
     * fill the first 91 px and the columns from 0 fill the last 5 px.
     */
    public void draw(Graphics g) {
        int xOffset = pixelX % 12;
        int yOffset = pixelY % 12;
        int r = (bufferCols - offsetX) * 12 - xOffset;
        int b = (bufferRows - offsetY) * 12 - yOffset;
        int r2 = viewWidth - r;
        int b2 = viewHeight - b;
        int x = -(offsetX * 12) - xOffset;
        int y = -(offsetY * 12) - yOffset;

        if (offsetY == 0) {
            if (offsetX == 0) {
                g.setClip(0, 0, viewWidth, viewHeight);
                g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, 0, r, viewHeight);
                g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(r, 0, r2, viewHeight);
                g.drawImage(buffer, r, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (offsetX == 0) {
                g.setClip(0, 0, viewWidth, b);
                g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, b, viewWidth, b2);
                g.drawImage(buffer, x, b, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, 0, r, b);
                g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(r, 0, r2, b);
                g.drawImage(buffer, r, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, b, r, b2);
                g.drawImage(buffer, x, b, Graphics.TOP | Graphics.LEFT);
                g.setClip(r, b, r2, b2);
                g.drawImage(buffer, r, b, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Drops the buffer and map; init and setTiles must run again before any drawing.
     */
    public void release() {
        mapData = null;
        cache = null;
        tileImage = null;
        bufferGraphics = null;
        buffer = null;
    }

    /**
     * Draws the x2 by y2 px region at x1, y1 of image at map pixel x, y, shifted into view
     * coordinates by the scroll position and clipped to the view.
     */
    public void drawClipped(Image image, int x1, int y1, int x2, int y2, Graphics g,
                            int x, int y) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(x - pixelX, y - pixelY, x2, y2);
        g.drawImage(image, x - x1 - pixelX, y - y1 - pixelY, Graphics.TOP | Graphics.LEFT);
    }
}
