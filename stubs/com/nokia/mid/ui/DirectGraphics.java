// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
// the members that the game calls; DirectUtils.getDirectGraphics gives the implementation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_180 = 180;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void setARGBColor(int argb);
}
