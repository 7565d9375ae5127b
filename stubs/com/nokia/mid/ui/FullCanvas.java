/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves.
 * It is a plain MIDP Canvas switched to full-screen mode, the one thing GameCanvas relies on:
 * the game draws its 176x208 screen from (0,0) with no title or soft-key bar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
