/*
 * Draws a three-item menu and moves the highlight with game keys; FIRE starts a game with music,
 * toggles Effects.sound or exits.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Effects.FullScreen {
	GameScreen gameScreen;
	int sel;

protected void paint(Graphics g) {
	int w=getWidth(),h=getHeight();
	g.setColor(0,0,0);
	g.fillRect(0,0,w,h);
	String[] items={"New game",Effects.sound?"Sound: on":"Sound: off","Exit"};
	for(int i=0;i<items.length;i++) {
		g.setColor(i==sel?0xffcc00:0xffffff);
		g.drawString(items[i],w/2,h/3+i*20,Graphics.TOP|Graphics.HCENTER);
		}
	}

protected void keyPressed(int keyCode) {
	int a=getGameAction(keyCode);
	// Adding 2 modulo 3 steps up with wraparound, so from 0 the selection goes to 2.
	if(a==UP)sel=(sel+2)%3;
	else if(a==DOWN)sel=(sel+1)%3;
	else if(a==FIRE) {
		if(sel==0) {
			gameScreen=new GameScreen();
			Effects.playBGmusic();
			GameMidlet.instance.show(gameScreen);
			}
		else if(sel==1)
			Effects.sound=!Effects.sound;
		else {
			GameMidlet.instance.destroyApp(true);
			GameMidlet.instance.notifyDestroyed();
			}
		}
	// Every key repaints, refreshing the highlight and sound label.
	repaint();
	}
}
