/*
 * Stand-in for FullCanvas of the Nokia UI API, the phone maker's device API, which no package
 * registry serves. It is a plain MIDP Canvas that turns full-screen mode on, so getWidth() and
 * getHeight() give the whole display and the soft keys reach keyPressed as raw key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
