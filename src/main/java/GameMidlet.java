/*
 * Boots the game: startApp sets up Effects and shows the menu, while the static instance lets
 * other screens switch the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	static GameMidlet instance;
	MenuScreen menuScreen;

public GameMidlet() {
	instance=this;
	}

public static Image getImage(String name) {
	try {
		return Image.createImage("/"+name+".png");
		}
	catch (Exception e) {
		System.out.println("Exception in GameMidlet.getImage("+name+"): "+e.toString());
		e.printStackTrace();
		return null;
		}
	}

void show(Effects.FullScreen screen) {
	Display.getDisplay(this).setCurrent(screen);
	}

protected void startApp() {
	// startApp also runs when the app resumes, so an existing menu means setup has already
	// happened.
	if(menuScreen!=null)return;
	Effects.Init();
	menuScreen=new MenuScreen();
	show(menuScreen);
	}

protected void pauseApp() {
	}

protected void destroyApp(boolean unconditional) {
	}
}
