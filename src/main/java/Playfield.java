/*
 * Keeps a tile map with parallel per-tile byte arrays, loads levels from a text resource, runs
 * bombs, flames, moving fires, switch gates and enemy spawners once per tick, and draws the
 * scrolled map with a status bar. The constructor reads every level line and loads the images. The
 * public player and enemies fields are not set by the constructor, so they must be assigned before
 * loadLevel, setBomb, update or updateScreen run. Each frame, update should run before
 * updateScreen. update and setFlame share firetype and firemap: firetype says what burns or waits
 * on a tile, and firemap holds that tile's flame age or bomb fuse. setFlame records switch hits in
 * nextSwitchActivationId, and update applies them to the gates on the next tick.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Playfield {
    /**
     * Tile codes stored in grid, each doubling as an index into allImages and passableTiles;
     * firetype reuses FLAME and the bomb codes, and POWERUP tiles keep a bonus code such as
     * POWER_BOMB in cnt.
     */
    public static final byte EMPTY = 0;
    public static final byte ROAD1 = 1;
    public static final byte ROAD2 = 2;
    public static final byte ROAD3 = 3;
    public static final byte ROAD4 = 4;
    public static final byte ROAD5 = 5;
    public static final byte ROAD6 = 6;
    public static final byte ROAD7 = 7;
    public static final byte ROAD8 = 8;
    public static final byte ROAD9 = 9;
    public static final byte WALL = 10;
    public static final byte BRICK = 11;
    public static final byte ROCK = 12;
    public static final byte CLOSED_DOOR = 13;
    public static final byte OPEN_DOOR = 14;
    public static final byte SPAWNER = 15;
    public static final byte SWITCH_OFF = 16;
    public static final byte SWITCH_ON = 17;
    public static final byte SGATEV_CLOSED = 18;
    public static final byte SGATEV_OPEN = 19;
    public static final byte SGATEH_CLOSED = 20;
    public static final byte SGATEH_OPEN = 21;
    public static final byte CHEST = 22;
    public static final byte FLAME = 23;
    public static final byte TREASURE = 24;
    public static final byte BOMB = 25;
    public static final byte RINGBOMB = 26;
    public static final byte POWERBOMB = 27;
    public static final byte BRANCHBOMB = 28;
    public static final byte HUGEBOMB = 29;
    public static final byte POWER_BOMB = 30;
    public static final byte POWER_FLAME = 31;
    public static final byte POWER_RINGBOMB = 32;
    private static final byte POWER_UNUSED_1 = 33;
    private static final byte POWER_UNUSED_2 = 34;
    public static final byte POWER_HUGEBOMB = 35;
    /**
     * GOLD is also the chest content that setFlame turns into TREASURE, and the value passThrough
     * returns when treasure is picked up; as an image index it is the second POWERUP animation
     * frame.
     */
    public static final byte GOLD = 37;
    public static final byte POWERUP = 36;
    /**
     * Pixels per tile; pixel positions of player and fires divide by it to get grid cells.
     */
    public static final int TILESIZE = 16;
    /**
     * Results of passThrough besides picked-up item codes; EFF_BURN means the tile is burning,
     * EFF_EXIT an open door.
     */
    public static final byte EFF_NONE = 0;
    public static final byte EFF_BURN = 10;
    public static final byte EFF_EXIT = 11;

    /**
     * pAnim wraps to 0 when it reaches this value.
     */
    private static final int ANIM_PERIOD = 120;

    /**
     * Kinds of travelling fire: FIRE_NONE marks a free pool slot, FIRE_STRAIGHT stops at the first
     * blocking tile, FIRE_BRANCH also spawns sideways straight fires, and FIRE_SPREAD calls
     * setFlame in flame-only mode so it passes bombs.
     */
    private static final byte FIRE_NONE = 0;
    public static final byte FIRE_STRAIGHT = 1;
    private static final byte FIRE_SPREAD = 3;

    private static final byte FIRE_BRANCH = 4;
    /**
     * Size of the fire pool; when all slots are in use, addFire drops the new fire and returns -1.
     */
    private static final int MAX_FIRES = 28;

    /**
     * loadLevel always sets OBJECTIVE_CLEAN, under which update sets levelClear once no spawners
     * or enemies remain.
     */
    public static final byte OBJECTIVE_NONE = 0;
    public static final byte OBJECTIVE_COLLECT = 1;
    public static final byte OBJECTIVE_CLEAN = 2;

    /**
     * Level text being parsed; readChar consumes it from stringPos and returns -1 at its end.
     */
    private String levelText;
    private int stringPos;
    /**
     * Number of levels, read from the first line of the levels resource.
     */
    public int levCount = 0;

    /**
     * Indexed by grid tile code, so it needs one entry per code from EMPTY to GOLD (38 entries);
     * isPassable checks bombs separately before consulting it.
     */
    boolean passableTiles[] = {
        true, true, true, true, true, true, true, true, true, true,  //EMPTY,ROAD1-9
        false, false, false, false, true, false, false, false, false, true,  //WALL,BRICK,ROCK,CDOOR,ODOOR,SPAWNER,SWITCHES,SGATEV
        false, true, true, true, true, false, false, false, false, false, //SGATEH,CHEST,FLAME,TREASURE,BOMB...HUGEBOMB
        true, true, true, true, true, true, true, true
    };    //POWER_BOMB...POWER_HUGEBOMB,POWERUP,GOLD

    /**
     * One encoded level per entry, in resource order; loadLevel picks one by its 1-based number.
     */
    private String[] levelStrings;
    private Fire[] fires;
    /**
     * One slot of the travelling-fire pool: x and y are pixel positions, xsp and ysp pixels moved
     * per update, and cnt the steps left before the fire dies.
     */
    public class Fire {
        byte type;
        byte cnt;
        int x;
        int y;
        int xsp;
        int ysp;
        public static final int DATA_LENGTH = 18;
    }
    /**
     * Every slot below this index is in use, so addFire can start its scan here; removeFire lowers
     * it and clearFires resets it to 0.
     */
    int firstEmpty;

    /**
     * Map size in tiles, and the screen area in pixels set by setDrawDimensions.
     */
    int width, height;
    int drawWidth, drawHeight;

    int pAnim;
    /**
     * Placed bombs still waiting to explode; setBomb refuses once it reaches player.bombs, and
     * each detonation in update decrements it.
     */
    int bombs;

    /**
     * All per-tile arrays are indexed [y][x]; cnt holds tile-specific data: a neighbour mask for
     * walls, a switch bit, a gate's switch mask, chest and powerup contents, rock hit counts or a
     * spawner timer.
     */
    byte grid[][];
    byte cnt[][];
    /**
     * Occupation timers: occupy sets 2 and update counts them down, so a tile stays occupied for
     * two ticks unless it is occupied again.
     */
    byte occ[][];
    byte trace[][];
    /**
     * For FLAME tiles firemap is an age counting up to 9; for bomb tiles it is the fuse counting
     * down to 0.
     */
    byte firemap[][];
    byte firetype[][];

    /**
     * Set by update when the objective is met; closed doors then open on later updates.
     */
    boolean levelClear;
    byte levelObjective;

    /**
     * Bitmask of switches hit by flames: setFlame ORs switch bits into nextSwitchActivationId, and
     * update moves that into switchActivationId and clears it, so gates toggle one tick after the
     * hit.
     */
    int switchActivationId, nextSwitchActivationId;

    public Player player;
    public Enemies enemies;
    Image allImages[];
    Image icons[];

    /**
     * Returns the next level character, or -1 once the text is used up.
     */
    private int readChar() {
        if (stringPos >= levelText.length()) return -1;
        return levelText.charAt(stringPos++);
    }

    /**
     * Builds an x by y map before any level is loaded and loads all tile, item and HUD images;
     * allImages has spare slots, and slot 38 holds the third POWERUP animation frame.
     */
    public Playfield(int x, int y) {
        loadLevelStrings();

        allImages = new Image[45];
        this.width = x;
        this.height = y;
        this.initArrays(this.width, this.height);

        fires = new Fire[MAX_FIRES];
        for (int i = 0; i < MAX_FIRES; i++) {
            fires[i] = new Fire();
        }
        clearFires();

        allImages[EMPTY] = GameMidlet.getImage("grass1");
        allImages[WALL] = GameMidlet.getImage("mountain");
        allImages[BRICK] = GameMidlet.getImage("tree2");
        allImages[CLOSED_DOOR] = GameMidlet.getImage("door1");
        allImages[OPEN_DOOR] = GameMidlet.getImage("door2");
        allImages[SPAWNER] = GameMidlet.getImage("enemy1");
        allImages[ROCK] = GameMidlet.getImage("tree1");
        
        allImages[SWITCH_OFF] = GameMidlet.getImage("switch1");
        allImages[SWITCH_ON] = GameMidlet.getImage("switch2");

        allImages[SGATEV_CLOSED] = GameMidlet.getImage("sgate0");
        allImages[SGATEV_OPEN] = GameMidlet.getImage("sgate1");
        allImages[SGATEH_CLOSED] = GameMidlet.getImage("sgate2");
        allImages[SGATEH_OPEN] = GameMidlet.getImage("sgate3");

        allImages[CHEST] = GameMidlet.getImage("chest");

        allImages[ROAD1] = GameMidlet.getImage("road1");
        allImages[ROAD2] = GameMidlet.getImage("road2");
        allImages[ROAD3] = GameMidlet.getImage("road3");
        allImages[ROAD4] = GameMidlet.getImage("road4");
        allImages[ROAD5] = GameMidlet.getImage("road5");
        allImages[ROAD6] = GameMidlet.getImage("road6");
        allImages[ROAD7] = GameMidlet.getImage("road7");
        allImages[ROAD8] = GameMidlet.getImage("road8");
        allImages[ROAD9] = GameMidlet.getImage("road9");

        allImages[TREASURE] = GameMidlet.getImage("treasure");
        allImages[BOMB] = GameMidlet.getImage("fireball");
        allImages[RINGBOMB] = allImages[BOMB];
        allImages[POWERBOMB] = allImages[BOMB];
        allImages[BRANCHBOMB] = allImages[BOMB];
        allImages[HUGEBOMB] = allImages[BOMB];
        allImages[POWER_BOMB] = GameMidlet.getImage("poweri1");
        allImages[POWER_FLAME] = GameMidlet.getImage("poweri2");
        allImages[POWER_RINGBOMB] = GameMidlet.getImage("poweri4");
        allImages[POWER_UNUSED_1] = GameMidlet.getImage("poweri5");
        allImages[POWER_UNUSED_2] = GameMidlet.getImage("poweri6");
        allImages[POWER_HUGEBOMB] = GameMidlet.getImage("poweri7");
        allImages[FLAME] = GameMidlet.getImage("spell2");


        allImages[POWERUP] = GameMidlet.getImage("power0");
        allImages[GOLD] = GameMidlet.getImage("power1");
        allImages[38] = GameMidlet.getImage("power2");



        icons = new Image[4];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = GameMidlet.getImage("icon" + (i + 1));
        }
        // The second HUD icon reuses the bomb image instead of icon2.
        icons[1] = allImages[BOMB];


        pAnim = 0;

    }

    /**
     * Takes the first free pool slot at or after firstEmpty. Example: with slots 0 to 2 busy and
     * firstEmpty 0, the scan stops at 3, fills it and sets firstEmpty to 3. Returns the slot
     * index, or -1 when the pool is full.
     */
    public int addFire(byte type, int x, int y, int xsp, int ysp, byte cnt) {
        int i = firstEmpty;
        while (i < MAX_FIRES && (fires[i].type != FIRE_NONE))
            i++;
        if (i == MAX_FIRES) {
            return -1;
        } else {
            fires[i].type = type;
            fires[i].x = x;
            fires[i].y = y;
            fires[i].xsp = xsp;
            fires[i].ysp = ysp;
            fires[i].cnt = cnt;
            firstEmpty = i;
            return i;
        }
    }

    /**
     * Frees a slot and keeps firstEmpty at or below the lowest free slot.
     */
    private void removeFire(int i) {
        fires[i].type = FIRE_NONE;
        if (firstEmpty > i) firstEmpty = i;
    }

    private void clearFires() {
        for (int i = 0; i < MAX_FIRES; i++) {
            fires[i].type = FIRE_NONE;
        }
        firstEmpty = 0;
    }

    private void setLevelText(String s) {
        levelText = s;
        stringPos = 0;
    }

    /**
     * Level format: width;height; then width*height tile characters, each minus 'A' giving a tile
     * code ('K' gives 10, WALL), then an optional M section of ';'-separated enemy entries closed
     * by 'M', then an optional T section of switch and chest entries closed by 'T'. A number past
     * the last level loads the last one. Any parse failure is printed and leaves the level partly
     * loaded.
     */
    public void loadLevel(int l) {
        try {
            l--;  // -- to convert user-friendly to index
            if (l >= levelStrings.length) l = levelStrings.length - 1;
            this.setLevelText(levelStrings[l]);

            int curChar;
            StringBuffer tmp = new StringBuffer();
            while ((curChar = this.readChar()) != ';') {
                tmp.append((char) curChar);
            }
            this.width = Integer.parseInt(tmp.toString());
            StringBuffer tmp2 = new StringBuffer();
            while ((curChar = this.readChar()) != ';') {
                tmp2.append((char) curChar);
            }
            this.height = Integer.parseInt(tmp2.toString());
            // Reallocates every per-tile array to the new size, so cnt and occ start at zero and
            // switch ids are reset.
            initArrays(width, height);


            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    grid[y][x] = (byte) (this.readChar() - 'A');
                    trace[y][x] = -1;
                    firemap[y][x] = 0;
                    firetype[y][x] = 0;
                }
            }
            enemies.reset();
            curChar = this.readChar();
            // Each enemy entry up to ';' goes to enemies.decode; the closing 'M' ends the section,
            // and any text read before it in that round is discarded.
            if (curChar == 'M') {
                boolean notDone = true;
                while (notDone) {
                    StringBuffer es = new StringBuffer();
                    while ((curChar = this.readChar()) != ';') {
                        if (curChar == 'M') {
                            notDone = false;
                            break;
                        }
                        es.append((char) curChar);
                    }
                    if (notDone) {
                        enemies.decode(es.toString());
                    }
                }

                curChar = this.readChar();
            }
            if (curChar == 'T') {
                StringBuffer es;
                boolean notDone = true;
                // Bit given to the next switch: 1, 2, 4 and so on. As a byte it becomes -128 after
                // 64, and 0 after that.
                byte curswid = 1;
                while (notDone) {
                    es = new StringBuffer();
                    while ((curChar = this.readChar()) != ';') {
                        if (curChar == 'T') {
                            notDone = false;
                            break;
                        }
                        es.append((char) curChar);
                    }
                    if (!notDone) {
                        break;
                    }
                    String esString = es.toString();
                    try {
                        // Switch entry "sX,Y:gx,gy,gx,gy..." Example "s3,4:5,6,7,8": swx 3, swy 4;
                        // the first pass reads gate (5,6), the second finds no further comma, sets
                        // start to the length 11 and reads (7,8). Each listed tile's cnt gains
                        // this switch's bit, and the switch tile stores the bit itself.
                        if (esString.charAt(0) == 's') {
                            String shortString = esString.substring(1);
                            int comma1 = shortString.indexOf(',');
                            int colon = shortString.indexOf(':');
                            int start = 0;
                            int comma2 = 0;
                            int swx = Integer.parseInt(shortString.substring(start, comma1)),
                                    swy = Integer.parseInt(shortString.substring(comma1 + 1, colon));
                            while (start != shortString.length()) {
                                start = colon;
                                comma2 = shortString.indexOf(',', start + 1);
                                start = shortString.indexOf(',', comma2 + 1);
                                if (start == -1) {
                                    start = shortString.length();
                                }
                                int incx = Integer.parseInt(shortString.substring(colon + 1, comma2)),
                                        incy = Integer.parseInt(shortString.substring(comma2 + 1, start));
                                colon = start;
                                cnt[incy][incx] += curswid;
                            }
                            cnt[swy][swx] = curswid;
                            curswid *= 2;
                        } else if (esString.charAt(0) == 'c') {
                            int comma = esString.indexOf(',');
                            int colon = esString.indexOf(':');
                            int bx = Integer.parseInt(esString.substring(1, comma));
                            int by = Integer.parseInt(esString.substring(comma + 1, colon));
                            int typeval = Integer.parseInt(esString.substring(colon + 1));
                            cnt[by][bx] = (byte) typeval;
                        }
                    }
                    catch (Exception e) {
                        System.err.println("Playfield.loadlevel");
                        e.printStackTrace();
                    }
                }
            }

            // Stores in each wall's cnt a mask of wall neighbours: 1 below, 2 left, 4 above, 8
            // right. A wall with walls below and to its right gets 1 + 8 = 9. This runs after the
            // T section, so it replaces any cnt given to a wall there.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (grid[y][x] == Playfield.WALL) {
                        byte count = 0;
                        if (y < height - 1 && grid[y + 1][x] == Playfield.WALL) count++;
                        if (x > 0 && grid[y][x - 1] == Playfield.WALL) count += 2;
                        if (y > 0 && grid[y - 1][x] == Playfield.WALL) count += 4;
                        if (x < width - 1 && grid[y][x + 1] == Playfield.WALL) count += 8;
                        cnt[y][x] = count;
                    }
                }
            }
            player.resetPos();
            levelObjective = OBJECTIVE_CLEAN;
            levelClear = false;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Playfield.loadlevel2");
        }

    }

    private void initArrays(int x, int y) {
        grid = new byte[y][x];
        cnt = new byte[y][x];
        occ = new byte[y][x];
        trace = new byte[y][x];
        firemap = new byte[y][x];
        firetype = new byte[y][x];

        switchActivationId = 0;
        nextSwitchActivationId = 0x0;
    }

    /**
     * Reads levels.txt through a 1000-character buffer: the first line gives the level count, and
     * each following line becomes one level string. Each line, including its newline, must fit in
     * the buffer.
     */
    private void loadLevelStrings() {
        try {
            InputStream is = GameMidlet.instance.getClass().getResourceAsStream("/levels.txt");
            Reader isr = new InputStreamReader(is);
            char cbline[] = new char[1000];
            boolean firstLine = true;
            int ret;
            int currentLevel = 0;
            int lineStart = 0;
            int totalSize = 0;
            int l = 0;
            int i = 0;
            // Starting at 1 keeps the loop running long enough to read the count line, which then
            // replaces it.
            levCount = 1;
            while (currentLevel < levCount) {
                // Tops up the buffer; at end of stream nothing is added and the remaining
                // characters are still split into lines.
                if ((ret = isr.read(cbline, totalSize, 1000 - totalSize)) != -1) {
                    totalSize += ret;
                }
                while (l < totalSize && (cbline[l] != '\n')) l++;
                // The length stops one character short of the newline, dropping the character just
                // before it (a carriage return in CR LF text).
                String line = new String(cbline, lineStart, (l - 1) - lineStart);
                int k = 0;
                // Moves the unread characters after the newline to the front of the buffer so the
                // next line starts at index 0.
                for (i = l + 1; i < totalSize; i++) {
                    cbline[k] = cbline[i];
                    k++;
                }
                totalSize = k; l = 0; lineStart = 0;
                if (firstLine) {
                    firstLine = false;
                    levCount = Integer.parseInt(line);
                    levelStrings = new String[levCount];
                } else {
                    levelStrings[currentLevel++] = line;
                }
            }
            isr.close();
        } catch (Exception e) {
            System.err.println("Exception in ReadLevels: ");
            e.printStackTrace();
        }
    }

    /**
     * Empties the map and clears all placed bombs; occ and the fire pool are left as they are.
     */
    public void reset() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                grid[y][x] = EMPTY;
                cnt[y][x] = 0;
                trace[y][x] = -1;
                firemap[y][x] = 0;
                firetype[y][x] = 0;
            }
        }
        bombs = 0;
    }

    int getGridX(int px) {
        return px / TILESIZE;
    }

    int getGridY(int py) {
        return py / TILESIZE;
    }

    /**
     * Places a bomb of the given type with a fuse of time ticks at tile x, y, which must lie on
     * the grid. It fails when the player's bomb limit is reached, the tile is not EMPTY or a road,
     * or a bomb already sits there; a burning tile can take a bomb, which replaces the flame. A
     * fuse above 127 wraps when stored as a byte.
     */
    public boolean setBomb(byte bombType, int x, int y, int time) {
        if (bombs >= player.bombs) {
            return false;
        } else {
            if (grid[y][x] <= ROAD9 && firetype[y][x] <= FLAME) {
                firetype[y][x] = bombType;
                firemap[y][x] = (byte) time;
                bombs += 1;
                return true;
            } else
                return false;
        }
    }

    /**
     * Sets tile x, y burning for a flame of the given size and returns true when a travelling fire
     * should stop there. Off-grid cells stop it. flameOnly is the FIRE_SPREAD mode: it passes
     * through bombs, does not count rock hits and does not stop at spawners.
     */
    public boolean setFlame(int x, int y, int size, boolean flameOnly) {
        if (x < 0 || x >= width || y < 0 || y >= height) return true;
        byte oldg = grid[y][x];
        // A bomb hit by flame keeps the shorter of its fuse and size + 1, so with size 1 it
        // explodes within two ticks and chains with the fire.
        if (firetype[y][x] > FLAME) {
            firemap[y][x] = (byte) Math.min(firemap[y][x], (byte) (size + 1));
            return !flameOnly;
        }
        if (oldg <= ROAD9 || oldg == POWERUP) {
            firetype[y][x] = FLAME;
            // Stored negative so update's count up to 9 gives the burn time: size 1 starts at -1
            // and burns for ten increments.
            firemap[y][x] = (byte) -size;
            return false;
        } else if (oldg == BRICK) {
            firetype[y][x] = FLAME;
            firemap[y][x] = (byte) -size;
            return true;
        } else if (oldg == CHEST) {
            firetype[y][x] = FLAME;
            firemap[y][x] = (byte) -size;
            
            if (cnt[y][x] == GOLD) {
                grid[y][x] = TREASURE;
            } else {
                grid[y][x] = POWERUP;
            }
            return false;
        } else if (oldg == ROCK) {
            firetype[y][x] = FLAME;
            firemap[y][x] = (byte) -size;
            if (cnt[y][x] != 2) {
                if (!flameOnly) cnt[y][x]++;
            }
            return true;
        } else if (oldg == SPAWNER) {
            player.givePoints(10);
            firetype[y][x] = FLAME;
            firemap[y][x] = (byte) -size;
            if (flameOnly) return false;
        }

        if (oldg == SGATEH_OPEN || oldg == SGATEV_OPEN) {
            firetype[y][x] = FLAME;
            firemap[y][x] = (byte) -size;
            return false;
        } else if (oldg == SWITCH_ON || oldg == SWITCH_OFF) {
            firetype[y][x] = FLAME;
            firemap[y][x] = (byte) -size;
            nextSwitchActivationId = nextSwitchActivationId | cnt[y][x];
            if (oldg == SWITCH_OFF) {
                grid[y][x] = SWITCH_ON;
            } else grid[y][x] = SWITCH_OFF;
            return true;
        }

        // Walls, doors, closed gates and treasure stop the fire without burning.
        return true;


    }

    /**
     * Off-grid cells and bomb tiles are never passable; otherwise passableTiles decides by tile
     * code.
     */
    boolean isPassable(int x, int y, int ignore) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return false;
        } else if (firetype[y][x] > FLAME) {
            return false;
        } else {
            return passableTiles[grid[y][x]];
        }
    }

    boolean isBomb(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return false;
        } else {
            return firetype[y][x] > FLAME;
        }
    }

    boolean isOccupied(int x, int y) {
        return occ[y][x] != 0;
    }

    void occupy(int x, int y) {
        occ[y][x] = 2;
    }

    void setDrawDimensions(int x, int y) {
        drawWidth = x;
        drawHeight = y;
    }

    /**
     * Reports what walking onto tile x, y does. With pick false it only probes and changes
     * nothing; with pick true, treasure yields GOLD and a powerup yields its bonus code from cnt,
     * and either tile becomes EMPTY. A burning tile reports EFF_BURN before its tile is checked.
     */
    public byte passThrough(int x, int y, boolean pick) {
        byte g = grid[y][x];
        if (firetype[y][x] == FLAME) return EFF_BURN;
        switch (g) {
            case OPEN_DOOR: return EFF_EXIT;
            case TREASURE:
                if (!pick) return EFF_NONE;
                Effects.playExpSound();
                grid[y][x] = EMPTY;
                return Playfield.GOLD;
            case POWERUP:
                if (!pick) return EFF_NONE;
                byte bonus = cnt[y][x];
                Effects.playExpSound();
                grid[y][x] = EMPTY;
                System.out.println("bonus: " + bonus);
                return bonus;

            default:
                return EFF_NONE;
        }
    }

    /**
     * One game tick: scans every tile column by column to age flames, count down and detonate
     * bombs, toggle gates, open doors and run spawners, then moves every live pool fire and lets
     * enemies update. An exception anywhere ends the rest of the tick and is only printed.
     */
    public void update() {
        try {
        int x, y = 0;
        int enemyCount = 0;
        // Takes the switch hits gathered since the last tick, then clears the collector for hits
        // made during this tick.
        switchActivationId = nextSwitchActivationId;
        nextSwitchActivationId = 0;
        for (x = 0; x < width; x++) {
            for (y = 0; y < height; y++) {
                if (occ[y][x] > 0) occ[y][x]--;
                byte g = grid[y][x];


                if (firetype[y][x] == FLAME) {
                    firemap[y][x]++;
                    // At age 9 the flame ends, and a brick, a spawner or a rock with 2 hits is
                    // removed with it.
                    if (firemap[y][x] == 9) {
                        firetype[y][x] = FIRE_NONE;
                        if ((g == ROCK && cnt[y][x] == 2) || g == SPAWNER || g == BRICK) {
                            grid[y][x] = EMPTY;
                        }
                    }
                } else if (firetype[y][x] > FLAME && firetype[y][x] != RINGBOMB) {
                    firemap[y][x]--;
                    if (firemap[y][x] == 0) {
                        Effects.playHitSound();
                        //bomb detonated.
                        bombs--;
                        // A huge bomb's setFlame call still sees the bomb in firetype, so it only
                        // clamps firemap to 0; the tile then burns from 0 and no fires are sent
                        // out.
                        if (firetype[y][x] == HUGEBOMB) {
                            setFlame(x, y, 1, false);
                            firetype[y][x] = FLAME;
                        } else {
                            byte fireType = (firetype[y][x] == BOMB) ? FIRE_STRAIGHT : (firetype[y][x] == BRANCHBOMB ? FIRE_BRANCH : FIRE_SPREAD);
                            // Four fires leave the bomb's tile, one per direction, each with cnt
                            // flames + 1. They move before counting down, so with flames 2 they
                            // burn the tiles 1 and 2 away and die on the third step. They are
                            // first moved later in this same update.
                            addFire(fireType, x * TILESIZE, y * TILESIZE, -TILESIZE, 0, (byte) (player.flames + 1));
                            addFire(fireType, x * TILESIZE, y * TILESIZE, TILESIZE, 0, (byte) (player.flames + 1));
                            addFire(fireType, x * TILESIZE, y * TILESIZE, 0, -TILESIZE, (byte) (player.flames + 1));
                            addFire(fireType, x * TILESIZE, y * TILESIZE, 0, TILESIZE, (byte) (player.flames + 1));
                            firetype[y][x] = FLAME;
                        }
                    }
                } else if (firetype[y][x] == RINGBOMB) {
                    firemap[y][x]--;
                    if (firemap[y][x] == 0) {
                        bombs--;
                        // A ring bomb burns the border of the 5x5 square around it (corners are
                        // hit twice) and clears its own tile, without the hit sound.
                        for (int i = -2; i <= 2; i++) {
                            setFlame(x - 2, y + i, 1, false);
                            setFlame(x + 2, y + i, 1, false);
                            setFlame(x + i, y - 2, 1, false);
                            setFlame(x + i, y + 2, 1, false);
                        }
                        firetype[y][x] = FIRE_NONE;
                    }
                }

                if (g == CLOSED_DOOR) {
                    if (levelClear) {
                        grid[y][x] = Playfield.OPEN_DOOR;
                    }

                } else if (g >= SGATEV_CLOSED && g <= SGATEH_OPEN && (cnt[y][x] & switchActivationId)!=0) {
                    switch (g) {
                        case SGATEV_CLOSED:
                            grid[y][x] = SGATEV_OPEN;
                            break;
                        case SGATEV_OPEN:
                            grid[y][x] = SGATEV_CLOSED;
                            break;
                        case SGATEH_CLOSED:
                            grid[y][x] = SGATEH_OPEN;
                            break;
                        case SGATEH_OPEN:
                            grid[y][x] = SGATEH_CLOSED;
                            break;
                    }
                } else if (g == SPAWNER) {
                    // Spawners count toward enemyCount, so a level cannot be cleared while any
                    // remain; each spawns a blob every 120 ticks when its tile is not occupied.
                    enemyCount++;
                    cnt[y][x]++;
                    if (cnt[y][x] == 120) {
                        cnt[y][x] = 0;
                        if (!isOccupied(x, y)) {
                            enemies.addEnemy(Enemies.BLOB, x, y, Enemies.FACE_DOWN, Enemies.THINKING, 0);
                        }
                    }
                }

            }


        }
        // Slots are visited in index order, so a fire added here into a higher slot than i is also
        // moved in this loop, while one put in a lower free slot waits until the next update.
        for (int i = 0; i < MAX_FIRES; i++) {

            if (fires[i].type != FIRE_NONE) {
                Fire f = fires[i];
                f.x += f.xsp;
                f.y += f.ysp;
                // The step counts down before the tile is burned, so the step that takes cnt to 0
                // burns nothing.
                f.cnt--;
                if (f.cnt == 0) {
                    removeFire(i);
                } else {
                    int tX = getGridX(f.x),
                            tY = getGridY(f.y);
                    if (f.type == FIRE_STRAIGHT && setFlame(tX, tY, 1, false)) {
                        removeFire(i);
                    } else if (f.type == FIRE_BRANCH) {
                        // While more than one step remains, a branch fire starts straight fires
                        // sideways into passable neighbours with cnt - 2. With cnt 4 here, each
                        // child gets 2 and burns one tile.
                        if (f.cnt > 1) {
                            if (f.xsp != 0) {
                                if (isPassable(tX, tY + 1, -1)) addFire(FIRE_STRAIGHT, f.x, f.y, 0, TILESIZE, (byte) (f.cnt - 2));
                                if (isPassable(tX, tY - 1, -1)) addFire(FIRE_STRAIGHT, f.x, f.y, 0, -TILESIZE, (byte) (f.cnt - 2));
                            }
                            if (f.ysp != 0) {
                                if (isPassable(tX + 1, tY, -1)) addFire(FIRE_STRAIGHT, f.x, f.y, TILESIZE, 0, (byte) (f.cnt - 2));
                                if (isPassable(tX - 1, tY, -1)) addFire(FIRE_STRAIGHT, f.x, f.y, -TILESIZE, 0, (byte) (f.cnt - 2));
                            }
                        }
                        if (setFlame(tX, tY, 1, false)) removeFire(i);
                    } else if (f.type == FIRE_SPREAD && setFlame(tX, tY, 1, true)) {
                        removeFire(i);
                    }
                }
            }
        }
        // enemies.update is expected to return the number of enemies still present, which adds to
        // the spawner count.
        enemyCount += enemies.update();
        if (levelObjective == OBJECTIVE_CLEAN && enemyCount == 0) levelClear = true;
        } catch(Exception e) {
            System.err.println("exception in update " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Draws the map view below a status bar that is TILESIZE pixels high: tiles, enemies, player,
     * bombs and flames, then the HUD values. It advances the powerup animation counter once per
     * call. Exceptions are printed and end the drawing for that frame.
     */
    public void updateScreen(Graphics g) {
        int scrx = 0;
        int scry = 0;
        try {
            int txtHeight=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL).getHeight();
            int innerDrawHeight=drawHeight-TILESIZE;
        g.setColor(206, 173, 115);
        g.fillRect(0, 0, drawWidth, drawHeight);

        g.setColor(17, 17, 17);
        g.drawRect(0, 0, drawWidth - 1, TILESIZE - 1);
        int px = player.x + TILESIZE / 2,
        	py = player.y + TILESIZE / 2;
        // Centres the camera on the player's middle, then clamps it to the map edges. Example:
        // view 176 wide, map 20 tiles (320 px), player centre 300 gives 212, clamped to 320 - 176
        // = 144. A map no wider than the view, or a negative result, gives 0.
        scrx = px - drawWidth / 2;
        scry = py - innerDrawHeight / 2;
        if (scrx > 0 && drawWidth < grid[0].length * TILESIZE) {
            if (scrx + drawWidth > grid[0].length * TILESIZE) scrx = grid[0].length * TILESIZE - drawWidth;
        } else {
            scrx = 0;
        }
        if (scry > 0 && innerDrawHeight < grid.length * TILESIZE) {
            if (scry + innerDrawHeight > grid.length * TILESIZE) scry = grid.length * TILESIZE - innerDrawHeight;
        } else {
            scry = 0;
        }


        // tx and ty are the first visible tile, mx and my the negative sub-tile offset. Two extra
        // columns and rows cover partly shown tiles, trimmed at the map edge: with scrx 144 and
        // width 176, tx is 9 and tw is 13, cut to 11 for a 20-tile map.
        int tx = scrx/TILESIZE, ty = scry/TILESIZE;
        int mx = -(scrx % TILESIZE), my = -(scry % TILESIZE);
        int tw = drawWidth/TILESIZE + 2, th = innerDrawHeight/TILESIZE + 2;
        
        if (tx + tw > grid[0].length)
            tw = grid[0].length - tx;
        if (ty + th > grid.length)
            th = grid.length - ty;

        int x = 0,y = 0;
        
        g.setClip(0,TILESIZE,drawWidth,innerDrawHeight);
        for (x = 0; x < tw; x++) {
            for (y = 0; y < th; y++) {
                byte curt = grid[ty+y][tx+x];
                if (curt == POWERUP) {
                    g.drawImage(allImages[EMPTY], x * TILESIZE + mx, TILESIZE + y*TILESIZE + my, Graphics.TOP | Graphics.LEFT);
                    // The powerup frame cycles through images 36, 37, 38, 37 as pAnim % 4 runs 0
                    // to 3, with the bonus item's image drawn on top from cnt.
                    g.drawImage(allImages[POWERUP + (pAnim%4==3?1:pAnim%4)], x * TILESIZE + mx, TILESIZE + y*TILESIZE + my, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(allImages[cnt[ty+y][tx+x]], x * TILESIZE + mx, TILESIZE + y*TILESIZE + my, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Codes above ROCK are drawn over grass so their sprites show it behind them.
                    if (curt > ROCK) g.drawImage(allImages[EMPTY], x*TILESIZE + mx, TILESIZE + y*TILESIZE + my, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(allImages[curt], x * TILESIZE + mx, TILESIZE + y * TILESIZE + my, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        g.setColor(120, 120, 120);
        enemies.updateGraphics( -scrx + TILESIZE / 2, TILESIZE + -scry + TILESIZE / 2, drawWidth, drawHeight + TILESIZE, g);


        // The player blinks, being drawn for 2 of every 3 counter values, using step in mode 1 and
        // invinc otherwise.
        if ((player.mode != 1 && ((player.invinc % 3) < 2)) || (player.mode == 1 && (player.step % 3) < 2))
        	g.drawImage(player.getImage(), player.x - scrx+TILESIZE / 2, TILESIZE + player.y - scry+TILESIZE / 2, Graphics.VCENTER | Graphics.HCENTER);

        // Bombs and flames are drawn from firetype after the player so they cover sprites.
        for (x = 0; x < tw; x++) {
            for (y = 0; y < th; y++) {
                if (firetype[ty+y][tx+x] > 0) {
                    g.drawImage(allImages[firetype[ty+y][tx+x]], x * TILESIZE + mx,
                            TILESIZE + y * TILESIZE + my, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        if(GameMidlet.instance.menuScreen.gameScreen.godmode) {
        	g.setColor(0,0,0);
        	g.setClip(0,TILESIZE,drawWidth, 30);
        	g.drawString("Cheater!", 0, TILESIZE, Graphics.TOP|Graphics.LEFT);
        }
        // Restricts drawing to the status bar for the HUD icons and counters.
        g.setClip(0,0,drawWidth,TILESIZE);
        g.drawImage(icons[0], 2, TILESIZE / 2, Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(icons[1], 26, TILESIZE / 2, Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(icons[2], 50, TILESIZE / 2, Graphics.LEFT | Graphics.VCENTER);
        g.setColor(17, 17, 17);
        if (player.extra != 0) {
            g.drawImage(allImages[player.extra + 6], TILESIZE / 2 + 66, TILESIZE / 2, Graphics.LEFT | Graphics.VCENTER);
            if (player.exCnt > 0)
                g.drawString(Integer.toString(player.exCnt), TILESIZE / 2 + 66 + 15, TILESIZE/ 2 + txtHeight/2,
                        Graphics.BOTTOM | Graphics.LEFT);
        }
        // The displayed life count is one less than player.lives.
        g.drawString(Integer.toString(player.lives - 1), TILESIZE, TILESIZE / 2 + txtHeight/2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Integer.toString(player.bombs), TILESIZE + 24, TILESIZE / 2 + txtHeight/2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Integer.toString(player.flames), TILESIZE + 24 * 2, TILESIZE / 2 + txtHeight/2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Integer.toString(player.points), drawWidth - 2, TILESIZE / 2 + txtHeight/2,
        Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(255, 80, 0);
        pAnim++;
        if (pAnim == ANIM_PERIOD) pAnim = 0;
        } catch (Exception e) {
            System.err.println("exception in updatescreen " + e.toString());
        }
    }
}
