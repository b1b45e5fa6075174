/*
 * Keeps a fixed pool of enemy slots in which type NONE marks a free slot, and runs each enemy's
 * behaviour once per update call. decode fills the pool from level lines, or sets the player's
 * start. update then applies contact and burn damage, picks a direction by type and moves the
 * enemy in pixels. Direction choice goes through canMove, getRandomStrollDirection and
 * canISeeThePlayer, which all query the shared playfield. updateGraphics draws the live slots
 * relative to a scroll origin. The playfield and player fields must be set before decode or update
 * runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemies {
	public final static byte NONE=0;
	public final static byte GHOST=1;
	public final static byte BLOB=2;
	public final static byte TROLL=3;
	public final static byte BUG=4;
	public final static byte MAGE=5;
	public final static byte PLAYER=6;
	public final static byte YETI=7;
	public final static byte BLUE_BUG=8;
	/**
	 * The face codes run 0..3 so that adding 1 modulo 4 steps through the directions, which turn
	 * relies on. NO_FACE means no direction.
	 */
	public final static byte NO_FACE=-1;
	public final static byte FACE_DOWN=0;
	public final static byte FACE_LEFT=1;
	public final static byte FACE_UP=2;
	public final static byte FACE_RIGHT=3;
	/**
	 * The state values go in Enemy.state. CASTING, FROZEN and NORMAL go in Enemy.mode, which is
	 * held apart from state.
	 */
	public final static byte MOVING=0;
	public final static byte IMMOBILE=1;
	public final static byte THINKING=2;
	public final static byte DYING=3;
	public final static byte CASTING=4;
	public final static byte FROZEN=5;
	public final static byte NORMAL=6;
	public final static int[] STEPS5={0,1,2,1,0,3,4,3};
	/**
	 * These tables are indexed by type code 0..8. For TROLL (3), the speed is 3, the hits are 3
	 * and the points are 30.
	 */
	public final static byte[] enemySpeeds={0,4,2,3,1,2,0,3,2};
	public final static byte[] enemyHits={0,1,1,3,3,1,0,3,1};
	public final static int[] enemyPoints={0,7,5,30,8,20,0,20,10};
	private Random random=new Random();
	int numEnemies;
	int activeEnemies;
	int firstEmpty;
	private Enemy[] enemies;
	public Playfield playfield;
	public Player player;
	Image ghostIm,ghostDIm,blobIm,blobDIm,trollDIm;
	Image bugIm,bugbIm,yetiDIm,trollIm,mageIm,yetiIm;

public Enemies(int numEnemies) {
	this.numEnemies=numEnemies;
	enemies=new Enemy[numEnemies];
	for(int i=0;i<numEnemies;i++)
		enemies[i]=new Enemy();
	reset();
	blobIm=GameMidlet.getImage("enemy6");
	ghostIm=GameMidlet.getImage("enemy4");
	bugIm=GameMidlet.getImage("enemy3");
	bugbIm=GameMidlet.getImage("enemy2");
	mageIm=GameMidlet.getImage("enemy1");
	trollIm=GameMidlet.getImage("enemy7");
	yetiIm=GameMidlet.getImage("enemy5");
	yetiDIm=GameMidlet.getImage("enemy52");
	}

public void reset() {
	for(int i=0;i<numEnemies;i++)
		enemies[i].type=NONE;
	activeEnemies=0;
	firstEmpty=0;
	}

private byte turnLeft(byte face) {
	if(face==FACE_DOWN)return FACE_RIGHT;
	else return (byte)(face-1);
	}

private byte turnRight(byte face) {
	if(face==FACE_RIGHT)return FACE_DOWN;
	else return (byte)(face+1);
	}

/**
 * Converts tile coordinates to pixels. Speed and hits are taken from the per-type tables, and the
 * remaining fields start at zero or NORMAL.
 */
public int addEnemy(byte type,int x,int y,byte face,byte state,int y2)
	{return addEnemy(type,x*Playfield.TILESIZE,y*Playfield.TILESIZE,face,state,enemySpeeds[type],(byte)0,NORMAL,enemyHits[type],0,(byte)0,0,false);}

/**
 * Scans from firstEmpty for the first free slot and returns its index, or -1 when the pool is
 * full. firstEmpty stays at or below the first free slot. removeEnemy lowers it, and this method
 * sets it to the slot just filled, which the next scan steps past.
 */
public int addEnemy(byte type,int x,int y,byte face,byte state,byte speed,byte step,byte mode,byte hits,int span,byte invinc,int power,boolean immaterial) {
	int i=firstEmpty;
	while(i<numEnemies&&enemies[i].type!=NONE)i++;
	if(i==numEnemies)return -1;
	enemies[i].type=type;
	enemies[i].x=x;
	enemies[i].y=y;
	enemies[i].face=face;
	enemies[i].state=state;
	enemies[i].speed=speed;
	enemies[i].step=step;
	enemies[i].mode=mode;
	enemies[i].hits=hits;
	enemies[i].span=span;
	enemies[i].invinc=invinc;
	enemies[i].power=power;
	enemies[i].immaterial=immaterial;
	firstEmpty=i;
	return i;
	}

private void removeEnemy(int i) {
	enemies[i].type=NONE;
	if(firstEmpty>i)firstEmpty=i;
	}

/**
 * Parses "x,y,type" in tiles, so "3,5,1" puts a ghost at tile (3,5). If parsing fails the type
 * stays NONE, so any slot written stays free.
 */
public void decode(String s) {
	int x=0,y=0;
	byte type=NONE;
	try {
		int a=s.indexOf(',');
		int b=s.indexOf(',',a+1);
		x=Integer.parseInt(s.substring(0,a));
		y=Integer.parseInt(s.substring(a+1,b));
		type=(byte)Integer.parseInt(s.substring(b+1));
		}
	catch (Exception e) {
		System.err.println("Enemies.decode");
		e.printStackTrace();
		}
	if(type==PLAYER) {
		player.startX=x*Playfield.TILESIZE;
		player.startY=y*Playfield.TILESIZE;
		}
	else
		addEnemy(type,x,y,FACE_DOWN,THINKING,0);
	}

public int update() {
	int count=0;
	int first,second,h;
	// center offsets x and y to the enemy's midpoint. fx and fy are the tile under that point, and
	// sx and sy are the point's pixel offset within that tile.
	int face,center=8;
	for(int i=0;i<numEnemies;i++) {
		if(enemies[i].type!=NONE) {
			count++;
			Enemy enemy=enemies[i];
			int fx=playfield.getGridX(enemy.x+center);
			int fy=playfield.getGridY(enemy.y+center);
			int sx=(enemy.x+center)%Playfield.TILESIZE;
			int sy=(enemy.y+center)%Playfield.TILESIZE;
			// invinc counts down the immunity ticks given after a burn hit.
			if(enemy.invinc>0)enemy.invinc--;
			if(enemy.state!=DYING) {
				// has enemy hit player?
				if(fx==player.fx&&fy==player.fy&&
				(player.mode!=1&&player.mode!=2)&&
				!GameMidlet.instance.menuScreen.gameScreen.godmode)player.kill();
				// has player hit enemy?
				if(playfield.passThrough(fx,fy,false)==Playfield.EFF_BURN&&enemy.invinc==0) {
					// A yeti never loses hits. The first burn freezes it for 70 ticks, held in
					// step, and a burn while frozen kills it.
					if(enemy.type==YETI) {
						if(enemy.mode==FROZEN) {
							enemy.state=DYING;
							enemy.mode=NORMAL;
							player.givePoints(enemyPoints[enemy.type]);
							enemy.span=1;
							}
						else {
							enemy.mode=FROZEN;
							enemy.step=70;
							}
						}
					else
						enemy.hits--;
					// The 15 ticks of immunity stop one burn from hitting again on every tick.
					// They also drive the blinking in updateGraphics.
					enemy.invinc=15;
					if(enemy.hits==0) {
						enemy.state=DYING;
						player.givePoints(enemyPoints[enemy.type]);
						enemy.span=0;
						}
					}
				}
			// A ghost that finds its way blocked only turns, staying THINKING, and tries to move
			// on the next tick.
			if(enemy.type==GHOST) {
				enemy.step++;
				if(enemy.step==8)enemy.step=0;
				if(enemy.state==THINKING) {
					if(canMove(fx,fy,enemy.face,i)) {
						enemy.state=MOVING;
						enemy.span=Playfield.TILESIZE;
						}
					else
						enemy.face=getRandomStrollDirection(fx,fy,enemy.face,true);
					}
				}
			else if(enemy.type==TROLL) {
				if(enemy.state==THINKING) {
					// A troll speeds up as it takes damage: 3 hits left gives speed 3, and 1 hit
					// left gives 5.
					enemy.speed=(byte)(6-enemy.hits);
					byte face2=getRandomStrollDirection(fx,fy,enemy.face,true);
					if(face2!=NO_FACE) {
						enemy.face=face2;
						enemy.state=MOVING;
						enemy.span=Playfield.TILESIZE;
						}
					// Seeing the player overrides the stroll with a charge over the whole
					// distance. A player 4 tiles below gives span 4*TILESIZE facing down.
					face=canISeeThePlayer(fx,fy);
					if(face!=NO_FACE) {
						enemy.speed=5;
						enemy.face=(byte)face;
						enemy.span=(face==FACE_DOWN||face==FACE_UP)?Math.abs(player.fy-fy):Math.abs(player.fx-fx);
						enemy.span*=Playfield.TILESIZE;
						}
					}
				if(enemy.state!=MOVING)enemy.step=0;
				else {
					enemy.step++;
					if(enemy.step==8)enemy.step=0;
					}
				}
			else if(enemy.type==BUG||enemy.type==BLUE_BUG) {
				if(enemy.state==THINKING) {
					byte face2=getRandomStrollDirection(fx,fy,enemy.face,true);
					if(face2!=NO_FACE) {
						enemy.face=face2;
						enemy.state=MOVING;
						enemy.span=Playfield.TILESIZE;
						}
					}
				}
			else if(enemy.type==YETI) {
				if(enemy.mode==FROZEN) {
					enemy.step--;
					if(enemy.step==0) {
						enemy.mode=NORMAL;
						}
					}
				else {
					if(enemy.state==THINKING) {
						// A yeti follows the trace direction stored for its tile, and strolls at
						// random where that direction is NO_FACE.
						h=playfield.trace[fy][fx];
						if(h==NO_FACE)
							face=getRandomStrollDirection(fx,fy,enemy.face,true);
						else if(canMove(fx,fy,h,i))
							face=h;
						else
							face=NO_FACE;
						if(face!=NO_FACE) {
							enemy.face=(byte)face;
							enemy.state=MOVING;
							enemy.span=Playfield.TILESIZE;
							}
						}
					if(enemy.state!=MOVING)enemy.step=0;
					else {
						enemy.step++;
						if(enemy.step==16)enemy.step=0;
						}
					}
				}
			else if(enemy.type==BLOB) {
				enemy.step++;
				if(enemy.step==8)enemy.step=0;
				// The speed is rerolled to 1..3 on every tick.
				enemy.speed=(byte)(1+(Math.abs(random.nextInt())%3));
				if(enemy.state==THINKING) {
					int dx=(player.fx-fx);
					int dy=(player.fy-fy);
					first=(dx==0)?NO_FACE:(dx>0)?FACE_RIGHT:FACE_LEFT;
					second=(dy==0)?NO_FACE:(dy>0)?FACE_DOWN:FACE_UP;
					// The blob tries the axis with the larger gap first. For dx=1 and dy=-4 the
					// values swap, so it tries UP and then RIGHT. A tie keeps horizontal first.
					if(Math.abs(dx)<Math.abs(dy)){h=first;first=second;second=h;}
					if(canMove(fx,fy,first,i)) {
						enemy.state=MOVING;
						enemy.face=(byte)first;
						enemy.span=Playfield.TILESIZE;
						}
					else if(canMove(fx,fy,second,i)) {
						enemy.state=MOVING;
						enemy.face=(byte)second;
						enemy.span=Playfield.TILESIZE;
						}
					}
				}
			else if(enemy.type==MAGE) {
				if(enemy.power<30)
					enemy.power++;
				// The mage starts a 15-tick cast when it faces a player in plain line. Fire is
				// launched at step 10, five ticks in, from its tile in a tile-sized step along its
				// facing, and the cast ends at step 0.
				if(enemy.state!=DYING&&enemy.face==canISeeThePlayer(fx,fy)&&enemy.mode!=CASTING) {
					enemy.mode=CASTING;
					enemy.step=15;
					}
				if(enemy.mode==CASTING) {
					enemy.step--;
					if(enemy.step==10) {
						int dx=(enemy.face==FACE_LEFT)?-1:enemy.face==FACE_RIGHT?1:0;
						int dy=(enemy.face==FACE_UP)?-1:enemy.face==FACE_DOWN?1:0;
						playfield.addFire(Playfield.FIRE_STRAIGHT,fx*Playfield.TILESIZE,fy*Playfield.TILESIZE,dx*Playfield.TILESIZE,dy*Playfield.TILESIZE,(byte)4);
						enemy.power=0;
						}
					else if(enemy.step==0)
						enemy.mode=NORMAL;
					}
				else {
					if(enemy.state==THINKING) {
						face=getRandomStrollDirection(fx,fy,enemy.face,true);
						if(face!=NO_FACE) {
							enemy.state=MOVING;
							enemy.face=(byte)face;
							enemy.span=Playfield.TILESIZE;
							}
						}
					if(enemy.state!=MOVING)enemy.step=0;
					else {
						enemy.step++;
						if(enemy.step==8)enemy.step=0;
						}
					}
				}
			// ----- move enemy if its moving ----
			if(enemy.state==DYING)
				removeEnemy(i);
			else {
				// Only NORMAL mode moves, so a frozen yeti or a casting mage stands still. Using
				// min(speed, span) keeps the last step from overshooting the target.
				if(enemy.state==MOVING&&enemy.mode==NORMAL) {
					h=Math.min(enemy.speed,enemy.span);
					switch(enemy.face) {
						case FACE_DOWN:
							if(playfield.isPassable(playfield.getGridX(enemy.x+center),playfield.getGridY(enemy.y+Playfield.TILESIZE),i)) {
								enemy.y+=h;
								enemy.span-=h;
								if(enemy.span<=0)enemy.state=THINKING;
								}
							else {
								enemy.face=FACE_UP;
								// When the way is blocked, the enemy reverses just far enough to
								// recentre. For sy=12 the span is 4, so it walks back up until its
								// midpoint offset is 8.
								enemy.span=(sy>center)?sy-center:sy+center;
								}
							break;
						case FACE_RIGHT:
							if(playfield.isPassable(playfield.getGridX(enemy.x+Playfield.TILESIZE),playfield.getGridY(enemy.y+center),i)) {
								enemy.x+=h;
								enemy.span-=h;
								if(enemy.span<=0)enemy.state=THINKING;
								}
							else {
								enemy.face=FACE_LEFT;
								enemy.span=(sx>center)?sx-center:sx+center;
								}
							break;
						case FACE_UP:
							if(playfield.isPassable(playfield.getGridX(enemy.x+center),playfield.getGridY(enemy.y-1),i)) {
								enemy.y-=h;
								enemy.span-=h;
								if(enemy.span<=0)enemy.state=THINKING;
								}
							else {
								enemy.face=FACE_DOWN;
								enemy.span=(sy<center)?center-sy:center*3-sy;
								}
							break;
						case FACE_LEFT:
							if(playfield.isPassable(playfield.getGridX(enemy.x-1),playfield.getGridY(enemy.y+center),i)) {
								enemy.x-=h;
								enemy.span-=h;
								if(enemy.span<=0)enemy.state=THINKING;
								}
							else {
								enemy.face=FACE_RIGHT;
								enemy.span=(sx<center)?center-sx:center*3-sx;
								}
							break;
						}
					}
				// Mark the enemy's position on the grid
				if(enemy.type==BLOB) playfield.occupy(fx,fy);
				}	
			}
		}
	return count;
	}

public void updateGraphics(int originX,int originY,int w,int h,Graphics g) {
	// An unmatched type draws with the image left from the previous enemy, or with ghostIm if it
	// is the first one drawn.
	Image im=ghostIm;
	for(int i=0;i<numEnemies;i++) {
		if(enemies[i].type!=NONE) {
			Enemy enemy=enemies[i];
			if(enemy.type==Enemies.GHOST)
				im=ghostIm;
			else if(enemy.type==Enemies.TROLL)
				im=trollIm;
			else if(enemy.type==Enemies.BUG||enemy.type==Enemies.BLUE_BUG)
				im=(enemy.type==Enemies.BUG)?bugIm:bugbIm;
			else if(enemy.type==Enemies.YETI) {
				// A frozen yeti alternates images on even steps below 15, so it flashes as the
				// thaw nears.
				if(enemy.mode==Enemies.FROZEN)
					im=(enemy.step<15&&enemy.step%2==0)?yetiIm:yetiDIm;
				else if(enemy.state==THINKING)
					im=yetiDIm;
				else
					im=yetiIm;
				}
			else if(enemy.type==BLOB)
				im=blobIm;
			else if(enemy.type==MAGE)
				im=mageIm;
			int x=enemy.x+originX;
			int y=enemy.y+originY;
			// Culls enemies more than 8 pixels outside the w by h view.
			if(x>-8&&x<w+8&&y>-8&&y<h+8) {
				// Skipping odd immunity ticks makes a hit enemy blink, while a dying enemy is
				// always drawn.
				if(enemy.invinc%2==0||enemy.state==DYING)
					g.drawImage(im,x,y,Graphics.VCENTER|Graphics.HCENTER);
				}
			}
		}
	}

/**
 * Tries straight ahead, then a turn to a randomly chosen side, then the other side, then reverse,
 * and returns the first open one or NO_FACE. When ahead is open and keepStraight is true, each
 * open side has a 1 in 4 chance of being taken. Without keepStraight it always goes straight.
 */
byte getRandomStrollDirection(int fx,int fy,byte face,boolean keepStraight) {
	int turn=(Math.abs(random.nextInt())%2==0)?1:-1;
	boolean[] canMove=new boolean[4];
	canMove[0]=canMove(fx,fy,face,-1);	
	canMove[1]=canMove(fx,fy,turn(face,turn),-1);
	canMove[2]=canMove(fx,fy,turn(face,-turn),-1);
	canMove[3]=canMove(fx,fy,turn(face,2),-1);
	if(!canMove[0]) {
		if(!canMove[1]) {
			if(!canMove[2]) {
				if(!canMove[3]) 
					return NO_FACE;
				else
					return turn(face,2);
				}
			else
				return turn(face,-turn);
			}
		else
			return turn(face,turn);
		}
	else if(keepStraight) {
		int rand;
		if(canMove[1]) {
			rand=Math.abs(random.nextInt())%4;
			if(rand==0)
				return turn(face,turn);
			}
		if(!canMove[2]) return face;
		rand=Math.abs(random.nextInt())%4;
		if(rand==0)
			return turn(face,-turn);
		}
	return face;
	}

/**
 * Wraps modulo 4, so turn(3,1)=0, turn(0,-1)=3 and turn(1,2)=3.
 */
byte turn(byte face,int turn) {
	byte b=(byte)(face+turn);
	if(b>3)b-=4;
	if(b<0)b+=4;
	return b;
	}

byte getRandomSafeDirection(int fx,int fy,int face) {
	return NO_FACE;
	}

/**
 * Checks the enemy's own tile plus the next 6 tiles along the facing direction for bombs, without
 * stopping at walls.
 */
boolean bombAhead(int fx,int fy,byte face) {
	int stepx=(face==FACE_LEFT)?-1:(face==FACE_RIGHT)?1:0;
	int stepy=(face==FACE_UP)?-1:(face==FACE_DOWN)?1:0;
	for(int i=0;i<7;i++) {
		if(playfield.isBomb(fx,fy))
			return true;
		fx+=stepx;
		fy+=stepy;
		}
	return false;
	}

/**
 * Sees only along a shared row or column, and only if every tile between the two, both ends
 * included, is passable. It returns the direction from the enemy toward the player. The same tile,
 * or player mode 2, counts as unseen.
 */
byte canISeeThePlayer(int fx,int fy) {
	if(player.mode==2)return Enemies.NO_FACE;
	int dx,dy,h,face;
	if(player.fx==fx) {
		if(player.fy==fy)return Enemies.NO_FACE;
		if(player.fy>fy) {
			dy=fy;
			h=player.fy;
			face=Enemies.FACE_DOWN;
			}
		else {
			dy=player.fy;
			h=fy;
			face=Enemies.FACE_UP;
			}
		for(int i=dy;i<=h;i++)
			if(!playfield.isPassable(fx,i,-1))
				return Enemies.NO_FACE;
		return (byte)face;
		}
	else if(player.fy==fy) {
		if(player.fx>fx) {
			dx=fx;
			h=player.fx;
			face=Enemies.FACE_RIGHT;
			}
		else {
			dx=player.fx;
			h=fx;
			face=Enemies.FACE_LEFT;
			}
		for(int i=dx;i<=h;i++)
			if(!playfield.isPassable(i,fy,-1))
				return Enemies.NO_FACE;
		return (byte)face;
		}
	return Enemies.NO_FACE;
	}

/**
 * The neighbouring tile must be passable, with ignore passed on to isPassable, and not occupied.
 * NO_FACE is never movable.
 */
boolean canMove(int fx,int fy,int face,int ignore) {
	if(face==NO_FACE)return false;
	int stepx=(face==FACE_LEFT)?-1:(face==FACE_RIGHT)?1:0;
	int stepy=(face==FACE_UP)?-1:(face==FACE_DOWN)?1:0;
	return (playfield.isPassable(fx+stepx,fy+stepy,ignore)&&!playfield.isOccupied(fx+stepx,fy+stepy));
	}

/**
 * One pool slot. x and y are in pixels, span is the number of pixels left in the current move,
 * step serves as both an animation frame and a timer, and power counts up to 30 for mages.
 */
public class Enemy {
	public final static int DATA_LENGTH=25;
	byte type;
	int x,y;
	byte face,state,speed,step,mode;
	byte hits;
	int span;
	byte invinc;
	int power;
	boolean immaterial;
	public Enemy() {
		type=NONE;
		}
	}
}
