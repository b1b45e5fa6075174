/*
 * Starts the headless emulator once for all tests and waits up to 5 seconds for the menu, then
 * drives the menu with emulated key presses. Screen changes happen asynchronously, so assertShown
 * polls the display for up to 2 seconds before asserting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MidletTest {
	static MenuScreen menu;

	@BeforeClass
	public static void start() throws Exception {
		if(GameMidlet.instance==null)
			Headless.main(new String[]{"--usesystemclassloader","GameMidlet"});
		// Up to 100 waits of 50 ms each give the MIDlet 5 seconds to create its menu.
		for(int i=0;i<100&&GameMidlet.instance.menuScreen==null;i++)
			Thread.sleep(50);
		menu=GameMidlet.instance.menuScreen;
	}

	static void assertShown(Displayable d) throws Exception {
		for(int i=0;i<100&&Display.getDisplay(GameMidlet.instance).getCurrent()!=d;i++)
			Thread.sleep(20);
		assertSame(d,Display.getDisplay(GameMidlet.instance).getCurrent());
	}

	static void press(int action) throws Exception {
		// Keys go through the emulator's display as a real press would, and the 100 ms sleep gives
		// the menu time to react.
		MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().keyPressed(menu.getKeyCode(action));
		Thread.sleep(100);
	}

	@Test
	public void startShowsMenu() throws Exception {
		assertShown(menu);
	}

	@Test
	public void newGameShowsLevelOne() throws Exception {
		press(Canvas.FIRE);
		GameScreen gs=menu.gameScreen;
		assertShown(gs);
		assertEquals(1,gs.level);
		assertEquals(11,gs.playfield.width);
		assertEquals(16,gs.player.x);
		assertEquals(16,gs.player.y);
		gs.end();
		assertShown(menu);
	}

	@Test
	public void soundSwitchesBothWays() throws Exception {
		boolean before=Effects.sound;
		// Fire on the second item flips sound each time, and UP moves the selection back to index
		// 0.
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(!before,Effects.sound);
		press(Canvas.FIRE);
		assertEquals(before,Effects.sound);
		press(Canvas.UP);
		assertEquals(0,menu.sel);
	}
}
