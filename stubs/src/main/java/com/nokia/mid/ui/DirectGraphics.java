// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image
// drawing with a flip or rotation that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * manipulation: 8192 flips horizontally, 16384 vertically, 180 turns the image half round.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
