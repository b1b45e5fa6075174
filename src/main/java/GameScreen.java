/*
 * Runs the game on a canvas: showing the screen starts a thread that calls frame every FRAME_TIME
 * ms. Each frame moves the player in the held direction, updates the playfield, then loads the
 * next level, ends the game, or repaints. Key handlers only set dir or fire a bomb, so movement
 * takes effect on the next frame. The constructor links player, enemies and playfield to one
 * another before level 1 is loaded.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Effects.FullScreen implements Runnable {
	public static final int FRAME_TIME=50;
	boolean godmode;
	Player player;
	Enemies enemies;
	Playfield playfield;
	int level;
	int dir=Enemies.NO_FACE;
	/**
	 * A loop keeps running only while this field names its own thread, so clearing or replacing
	 * the field stops the old loop after its current frame.
	 */
	private Thread thread;

public GameScreen() {
	player=new Player();
	enemies=new Enemies(32);
	playfield=new Playfield(1,1);
	playfield.player=player;
	playfield.enemies=enemies;
	enemies.playfield=playfield;
	enemies.player=player;
	player.playfield=playfield;
	playfield.setDrawDimensions(getWidth(),getHeight());
	loadLevel(1);
	}

void loadLevel(int l) {
	level=l;
	playfield.reset();
	playfield.loadLevel(l);
	}

void frame() {
	player.update(dir);
	playfield.update();
	if(player.mode==2) {
		if(level<playfield.levCount)loadLevel(level+1);
		else end();
		}
	else if(player.lives==0)
		end();
	repaint();
	}

void end() {
	thread=null;
	Effects.stopBGmusic();
	GameMidlet.instance.show(GameMidlet.instance.menuScreen);
	}

public void run() {
	while(thread==Thread.currentThread()) {
		frame();
		try {
			Thread.sleep(FRAME_TIME);
			}
		catch (InterruptedException e) {
			System.out.println("GameScreen.run: "+e.toString());
			}
		}
	}

protected void showNotify() {
	thread=new Thread(this);
	thread.start();
	}

protected void hideNotify() {
	thread=null;
	}

protected void paint(Graphics g) {
	playfield.updateScreen(g);
	}

protected void keyPressed(int keyCode) {
	if(keyCode==KEY_POUND) {
		godmode=!godmode;
		return;
		}
	int a=getGameAction(keyCode);
	if(a==FIRE)player.fire();
	else if(a==UP)dir=Enemies.FACE_UP;
	else if(a==DOWN)dir=Enemies.FACE_DOWN;
	else if(a==LEFT)dir=Enemies.FACE_LEFT;
	else if(a==RIGHT)dir=Enemies.FACE_RIGHT;
	}

protected void keyReleased(int keyCode) {
	if(getGameAction(keyCode)!=FIRE)dir=Enemies.NO_FACE;
	}
}
