// Stand-in for the phone maker's full-screen canvas base, which no registry serves:
// it only puts the canvas in MIDP 2.0 full-screen mode.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	protected FullCn() {
		setFullScreenMode(true);
		}
}
