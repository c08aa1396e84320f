/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Draws an image flipped
 * or rotated through MIDP 2's Graphics.drawRegion with a Sprite transform. Rotations are
 * counter-clockwise, as the constants' names count them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 0:
                transform = Sprite.TRANS_NONE;
                break;
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270;
                break;
            case ROTATE_180:
                transform = Sprite.TRANS_ROT180;
                break;
            // This stub takes only these five values. Nokia's DirectGraphics also accepts
            // ROTATE_270 and flips combined with a rotation, which this stub rejects.
            default:
                throw new IllegalArgumentException("manipulation " + manipulation);
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
