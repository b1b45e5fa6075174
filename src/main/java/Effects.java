/*
 * Plays the game's sound effects and looping background music as MIDI through the MIDP media API.
 * Init builds and realizes one player per sound from resources, and each play method then only
 * starts its player. Init must run before any play or stop call. Each call is skipped unless both
 * the sound and hasSound flags are true. The nested FullScreen class gives game screens an
 * abstract base on FullCn.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.media.Manager;

public class Effects {

	public static boolean hasSound=true;
	public static boolean hasLight=false;
	public static boolean hasVibra=false;

	/**
	 * Static and shared by every caller. Only Init assigns these, and an exception there leaves
	 * the players after it unassigned.
	 */
	private static javax.microedition.media.Player hitPlayer,pickPlayer,expPlayer,bgPlayer;
	public static boolean sound=false;
	public static boolean vibra=true;
	public static boolean light=false;

public static void Init() {
	try {
		
		hitPlayer=Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream("/hit.mid"),"audio/midi");
		hitPlayer.realize();
		pickPlayer=Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream("/pick.mid"),"audio/midi");
		pickPlayer.realize();
		expPlayer=Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream("/exp.mid"),"audio/midi");
		expPlayer.realize();
		bgPlayer=Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream("/Aikia2-1.mid"),"audio/midi");
		bgPlayer.realize();
		
		}
	catch (Exception e) {
		System.out.println("Exception in Effects.Init: " + e.toString());
		e.printStackTrace();
		}
	}

public static String err;

public static void setLight(boolean b) {
	}

public static void playHitSound() {
	// Start errors are swallowed, so a missing or failed player simply stays silent.
	if(!sound||!hasSound)return;
	try{hitPlayer.start();}catch(Exception e){}
	}

public static void playPickSound() {
	if(!sound||!hasSound)return;
	try{pickPlayer.start();}catch(Exception e){}
	}

public static void playExpSound() {
	if(!sound||!hasSound)return;
	try{expPlayer.start();}catch(Exception e){}
	}

public static void playBGmusic() {
	if(!sound||!hasSound)return;
	// A loop count of -1 makes the player repeat without end until it is stopped.
	try{bgPlayer.setLoopCount(-1);bgPlayer.start();}catch(Exception e){}
	}

public static void stopBGmusic() {
	if(!sound||!hasSound)return;
	try{bgPlayer.stop();}catch(Exception e){}
	}

public static void vibrate() {
	if(!vibra||!hasVibra)return;
	}

public static abstract class FullScreen extends FullCn
	{
	protected FullScreen() {
		
		}
	}

}
