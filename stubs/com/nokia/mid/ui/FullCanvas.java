/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. A Canvas that takes the
 * whole screen: full-screen mode is turned on, so the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub lacks the KEY_SOFTKEY1-style key constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
