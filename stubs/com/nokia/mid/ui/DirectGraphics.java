// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws an image turned counter-clockwise by 90, 180 or 270 degrees, or flipped horizontally
 * (0x2000) or vertically (0x4000), through MIDP 2's drawRegion.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
        case 90:
            transform = Sprite.TRANS_ROT270;
            break;
        case 180:
            transform = Sprite.TRANS_ROT180;
            break;
        case 270:
            transform = Sprite.TRANS_ROT90;
            break;
        case FLIP_HORIZONTAL:
            transform = Sprite.TRANS_MIRROR;
            break;
        case FLIP_VERTICAL:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
        // Nokia's DirectGraphics accepts combined values such as FLIP_HORIZONTAL | 90, but this
        // stub draws them untransformed.
        default:
            transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
