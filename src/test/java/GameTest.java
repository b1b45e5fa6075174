/*
 * Drives GameScreen without its thread, by calling frame and the key handlers directly, after
 * starting the emulated MIDlet so that images and the menu exist. Each test sets up a scenario by
 * writing tiles and counts straight into the playfield grid. It then checks positions, tile
 * changes, points, lives or the shown screen. Enemies are cleared first, so only the enemies a
 * test adds take part.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
	GameScreen gs;
	Player p;
	Playfield pf;

	@Before
	public void newGame() throws Exception {
		MidletTest.start();
		gs=new GameScreen();
		// Player.kill reads godmode through the menu's gameScreen, so this instance must be
		// registered there.
		GameMidlet.instance.menuScreen.gameScreen=gs;
		p=gs.player;
		pf=gs.playfield;
		gs.enemies.reset();
	}

	void frames(int n) {
		for(int i=0;i<n;i++)gs.frame();
	}

	void walk(int action,int tiles) {
		gs.keyPressed(gs.getKeyCode(action));
		// With 16-pixel tiles, a tile takes 16/SPEED = 4 frames; for example, 2 tiles take 8
		// frames.
		frames(tiles*16/Player.SPEED);
		gs.keyReleased(gs.getKeyCode(action));
	}

	@Test
	public void movesTileByTileAndIsBlocked() {
		walk(Canvas.RIGHT,1);
		assertEquals(32,p.x);
		assertEquals(2,p.fx);
		assertEquals(Enemies.FACE_RIGHT,pf.trace[1][1]);
		// Up is blocked here, so y stays 16, but the face still turns up.
		walk(Canvas.UP,1);
		assertEquals(16,p.y);
		assertEquals(Enemies.FACE_UP,p.face);
		// The bomb dropped at column 2 blocks the way back: after walking left to x 16, walking
		// right leaves x at 16.
		gs.keyPressed(gs.getKeyCode(Canvas.FIRE));
		walk(Canvas.LEFT,1);
		walk(Canvas.RIGHT,1);
		assertEquals(16,p.x);
	}

	@Test
	public void blastBurnsTreesRocksChestsSwitchesAndSpawners() {
		pf.grid[5][4]=Playfield.BRICK;
		pf.grid[5][6]=Playfield.ROCK;
		pf.grid[4][5]=Playfield.CHEST;
		pf.cnt[4][5]=Playfield.POWER_FLAME;
		pf.grid[6][5]=Playfield.SWITCH_OFF;
		pf.cnt[6][5]=1;
		pf.grid[7][3]=Playfield.SGATEV_CLOSED;
		pf.cnt[7][3]=1;
		// Per the asserts, one blast burns the brick, leaves the rock, turns the chest into the
		// power-up stored in its cnt, and lets the switch open the gate that shares cnt 1.
		pf.setBomb(Playfield.BOMB,5,5,1);
		frames(12);
		assertEquals(Playfield.EMPTY,pf.grid[5][4]);
		assertEquals(Playfield.ROCK,pf.grid[5][6]);
		assertEquals(Playfield.POWERUP,pf.grid[4][5]);
		assertEquals(Playfield.SWITCH_ON,pf.grid[6][5]);
		assertEquals(Playfield.SGATEV_OPEN,pf.grid[7][3]);
		pf.grid[4][5]=Playfield.SPAWNER;
		pf.cnt[4][5]=0;
		// The second blast burns the rock and the spawner, which is worth 10 points, and flips the
		// gate closed again.
		pf.setBomb(Playfield.BOMB,5,5,1);
		frames(12);
		assertEquals(Playfield.EMPTY,pf.grid[5][6]);
		assertEquals(Playfield.EMPTY,pf.grid[4][5]);
		assertEquals(10,p.points);
		assertEquals(Playfield.SGATEV_CLOSED,pf.grid[7][3]);
	}

	@Test
	public void ringBombBurnsARingTwoTilesAway() {
		pf.setBomb(Playfield.RINGBOMB,5,5,1);
		frames(1);
		// Ring flames land two tiles out, including the corner two rows up and two columns right,
		// while the adjacent tile stays unburnt.
		assertEquals(Playfield.FLAME,pf.firetype[5][3]);
		assertEquals(Playfield.FLAME,pf.firetype[3][7]);
		assertEquals(0,pf.firetype[5][4]);
	}

	@Test
	public void hiddenAndShownAgainRunsOneGameLoop() throws Exception {
		pf.grid[4][5]=Playfield.SPAWNER;
		pf.cnt[4][5]=0;
		gs.showNotify();
		gs.hideNotify();
		// After the second show, the field names only the new thread, so the first loop exits at
		// its next check.
		gs.showNotify();
		Thread.sleep(1000);
		gs.hideNotify();
		assertTrue(pf.cnt[4][5]<25);
	}

	@Test
	public void picksUpPowerUpsAndGold() {
		byte[] row={Playfield.POWER_BOMB,Playfield.POWER_FLAME,Playfield.POWER_RINGBOMB,0,Playfield.POWER_HUGEBOMB};
		for(int i=0;i<row.length;i++) {
			// A 0 in row marks a treasure tile; every other entry becomes a power-up tile holding
			// its code in cnt.
			pf.grid[1][2+i]=row[i]==0?Playfield.TREASURE:Playfield.POWERUP;
			pf.cnt[1][2+i]=row[i];
		}
		walk(Canvas.RIGHT,2);
		assertEquals(2,p.bombs);
		assertEquals(2,p.flames);
		walk(Canvas.RIGHT,1);
		assertEquals(Playfield.RINGBOMB,p.extra);
		// The ring bomb is placed on the player's tile, column 4, and uses one of its three
		// charges.
		gs.keyPressed(gs.getKeyCode(Canvas.FIRE));
		assertEquals(Playfield.RINGBOMB,pf.firetype[1][4]);
		assertEquals(2,p.exCnt);
		walk(Canvas.RIGHT,1);
		assertEquals(Player.GOLD_POINTS,p.points);
		walk(Canvas.RIGHT,1);
		assertEquals(Playfield.HUGEBOMB,p.extra);
		assertEquals(Playfield.EMPTY,pf.grid[1][6]);
	}

	@Test
	public void burntEnemiesGiveTheirPoints() {
		gs.enemies.addEnemy(Enemies.GHOST,5,5,Enemies.FACE_DOWN,Enemies.THINKING,0);
		gs.enemies.addEnemy(Enemies.YETI,7,3,Enemies.FACE_DOWN,Enemies.THINKING,0);
		pf.setBomb(Playfield.BOMB,5,5,1);
		frames(1);
		assertEquals(Enemies.enemyPoints[Enemies.GHOST],p.points);
		pf.setBomb(Playfield.BOMB,7,3,1);
		frames(1);
		// The yeti survives the first blast, and only a later blast adds its points.
		assertEquals(Enemies.enemyPoints[Enemies.GHOST],p.points);
		frames(20);
		pf.setBomb(Playfield.BOMB,7,3,1);
		frames(1);
		assertEquals(Enemies.enemyPoints[Enemies.GHOST]+Enemies.enemyPoints[Enemies.YETI],p.points);
	}

	@Test
	public void enemyOnPlayerKillsButNotInGodModeNorDoesABlast() {
		// KEY_POUND toggles godmode, so the player survives both the troll on its tile and its own
		// bomb; turning it off lets the troll kill on the next frame.
		gs.keyPressed(Canvas.KEY_POUND);
		gs.enemies.addEnemy(Enemies.TROLL,1,1,Enemies.FACE_DOWN,Enemies.IMMOBILE,0);
		gs.keyPressed(gs.getKeyCode(Canvas.FIRE));
		frames(Player.FUSE+12);
		assertEquals(0,p.mode);
		gs.keyPressed(Canvas.KEY_POUND);
		frames(1);
		assertEquals(1,p.mode);
	}

	@Test
	public void livesLostThenGameOverShowsMenu() throws Exception {
		for(int life=3;life>0;life--) {
			assertEquals(life,p.lives);
			gs.keyPressed(gs.getKeyCode(Canvas.FIRE));
			// FUSE frames for the bomb under the player, then DYING_TIME frames to lose the life
			// and respawn.
			frames(Player.FUSE+Player.DYING_TIME+1);
		}
		assertEquals(0,p.lives);
		MidletTest.assertShown(GameMidlet.instance.menuScreen);
	}

	void stepOnOpenDoor(int x,int y) {
		gs.enemies.reset();
		frames(2);
		assertEquals(Playfield.OPEN_DOOR,pf.grid[y][x]);
		// Starting one tile left of the door, two frames of 4 pixels put the x+8 test point inside
		// the door tile.
		p.startX=(x-1)*16;
		p.startY=y*16;
		p.resetPos();
		gs.keyPressed(gs.getKeyCode(Canvas.RIGHT));
		frames(2);
	}

	@Test
	public void clearedLevelOpensDoorToNextLevelAndLastEndsGame() throws Exception {
		gs.enemies.addEnemy(Enemies.BUG,9,5,Enemies.FACE_DOWN,Enemies.IMMOBILE,0);
		frames(1);
		assertEquals(Playfield.CLOSED_DOOR,pf.grid[7][10]);
		stepOnOpenDoor(10,7);
		assertEquals(2,gs.level);
		assertEquals(13,pf.width);
		assertEquals(16,p.x);
		assertEquals(0,p.mode);
		// Marking this as the last level makes the exit end the game instead of loading another.
		gs.level=pf.levCount;
		pf.grid[7][2]=Playfield.EMPTY;
		stepOnOpenDoor(12,9);
		MidletTest.assertShown(GameMidlet.instance.menuScreen);
	}
}
