/*
 * Keeps the player's pixel position, grid tile, lives, bombs and pickups, and advances them once
 * per frame. Movement goes tile by tile: a new direction is taken only when span is 0 and the next
 * tile is passable. The player then moves SPEED pixels per frame until span, which starts at
 * TILESIZE, runs out. In mode 0 the player is alive, in mode 1 dying for DYING_TIME frames, and in
 * mode 2 it has reached the exit.
 */
import javax.microedition.lcdui.Image;

public class Player {
	public final static int SPEED=4;
	public final static int FUSE=40;
	public final static int DYING_TIME=20;
	public final static int GOLD_POINTS=50;
	int x,y,fx,fy,startX,startY;
	int mode;
	int invinc,step,span;
	byte face;
	int lives=3,bombs=1,flames=1,extra,exCnt,points;
	public Playfield playfield;
	private Image[] images=new Image[4];

public Player() {
	for(int i=0;i<images.length;i++)
		images[i]=GameMidlet.getImage("player"+(i+1));
	}

public void resetPos() {
	x=startX;
	y=startY;
	fx=x/Playfield.TILESIZE;
	fy=y/Playfield.TILESIZE;
	mode=0;
	face=Enemies.FACE_DOWN;
	span=0;
	invinc=30;
	}

public void update(int dir) {
	if(invinc>0)invinc--;
	if(mode==1) {
		step++;
		if(step==DYING_TIME) {
			lives--;
			if(lives>0)resetPos();
			}
		return;
		}
	if(mode!=0)return;
	if(span==0&&dir!=Enemies.NO_FACE) {
		face=(byte)dir;
		if(playfield.isPassable(fx+dx(),fy+dy(),-1)) {
			playfield.trace[fy][fx]=face;
			span=Playfield.TILESIZE;
			}
		}
	if(span>0) {
		x+=dx()*SPEED;
		y+=dy()*SPEED;
		span-=SPEED;
		}
	// The tile is read at a point 8 pixels right of and below x,y, so fx and fy change partway
	// through a step rather than at its end.
	fx=playfield.getGridX(x+8);
	fy=playfield.getGridY(y+8);
	byte e=playfield.passThrough(fx,fy,true);
	if(e==Playfield.EFF_BURN)kill();
	else if(e==Playfield.EFF_EXIT)mode=2;
	else if(e==Playfield.GOLD)givePoints(GOLD_POINTS);
	else if(e==Playfield.POWER_BOMB)bombs++;
	else if(e==Playfield.POWER_FLAME)flames++;
	else if(e>=Playfield.POWER_RINGBOMB&&e<=Playfield.POWER_HUGEBOMB) {
		// Pickup codes from POWER_RINGBOMB to POWER_HUGEBOMB, minus 6, give the matching bomb
		// type, and each pickup adds three charges.
		extra=e-6;
		exCnt+=3;
		}
	}

private int dx() {
	return (face==Enemies.FACE_LEFT)?-1:(face==Enemies.FACE_RIGHT)?1:0;
	}

private int dy() {
	return (face==Enemies.FACE_UP)?-1:(face==Enemies.FACE_DOWN)?1:0;
	}

public void fire() {
	if(mode!=0)return;
	// A charge is spent only when setBomb reports that the bomb was placed; with no charges left
	// the type falls back to BOMB.
	byte type=(exCnt>0)?(byte)extra:Playfield.BOMB;
	if(playfield.setBomb(type,fx,fy,FUSE)&&exCnt>0) {
		exCnt--;
		if(exCnt==0)extra=0;
		}
	}

public void kill() {
	if(mode!=0||invinc>0||GameMidlet.instance.menuScreen.gameScreen.godmode)return;
	mode=1;
	step=0;
	}

public void givePoints(int p) {
	points+=p;
	}

public Image getImage() {
	return images[face];
	}
}
