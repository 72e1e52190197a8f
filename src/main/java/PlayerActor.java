/*
 * Models one character on the tile map: the keyboard-driven actor at side 0, computer-driven
 * actors, and kinds 4 to 7, which wander at random. update first advances the actor's bomb pool of
 * FlameSpreader objects. It then picks a direction through decideAction, updateAttack or wander,
 * and finally runs updateState, which moves the sprite through tryMove and moveBy, collects
 * pickups through performAction and resolves contact with other actors; draw renders the result
 * for the current state. Computer actors plan with scanSurroundings, which sorts nearby cells into
 * candidate, item, trap and threat lists, then chooseTask and checkTask, which pick a goal, and
 * findPath, a capped A* search whose path followPath steers along. All of it reads and writes bit
 * fields of the shared static GameCanvas.tileMap, where bit 31 marks cells that block ordinary
 * walking, and the constructor loads images before reset because reset measures the sprite sheet.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance owns its own bomb pool, task state and search lists, and game.actors is indexed by
 * side, so tile owner bits, targetActor and targetIndex all rely on side matching the actor's slot
 * in that array.
 */
public class PlayerActor {

    // animation sequences for each movement mode
    public static final byte[][] FRAME_ORDER = new byte[][]{{1}, {0, 1, 2, 1}};
    // per kind: bomb limit, blast range, move speed, bomb pool size and two further limits
    public static final byte[][] STATS_TABLE = new byte[][]{{1, 1, 6, 7, 7, 12}, {2, 1, 4, 7, 9, 12}, {1, 2, 4, 9, 8, 12}, {1, 1, 6, 10, 7, 10}, {0, 0, 6, 0, 0, 6}, {0, 0, 6, 0, 0, 6}, {0, 0, 6, 0, 0, 6}, {0, 0, 6, 0, 0, 6}, {3, 3, 8, 10, 10, 12}};
    // facing directions
    public static final byte FACE_UP = 0;
    /**
     * Facing codes run clockwise from up and are used as the second index of game.npcImages[kind],
     * so each kind has one image per facing; setDirection maps the same codes to movement offsets,
     * and -1 there means stop.
     */
    public static final byte FACE_LEFT = 3;
    public static final byte FACE_DOWN = 2;
    public static final byte FACE_RIGHT = 1;
    // movement modes
    public static final byte MODE_STAND = 0;
    /**
     * Movement modes index FRAME_ORDER: standing always shows frame 1, while walking cycles frames
     * 0, 1, 2, 1 through advanceFrame.
     */
    public static final byte MODE_WALK = 1;
    // player states
    public static final byte STATE_NORMAL = 0;
    /**
     * State 1 walks with a two-frame cycle in updateState and is drawn raised by 2 pixels with
     * owlFrames on top.
     */
    public static final byte STATE_MOVING = 1;
    /**
     * In state 2 isBlocked, isObstacle and addCandidate let the actor pass tiles with bit 29 set
     * even when bit 31 is set, and draw puts the sprite over ufoImages.
     */
    public static final byte STATE_BUSY = 2;
    public static final byte STATE_SPECIAL = 3;
    public static final byte STATE_DYING = 4;
    public static final byte STATE_LEAVING = 5;
    /**
     * State 6 lasts 8 ticks of updateState; draw reveals creatures 4 pixels more per tick and
     * spins other kinds through the four facings.
     */
    public static final byte STATE_HURT = 6;
    /**
     * Size of one animation frame: each facing's image holds three frames side by side, so the
     * width is the image width divided by three. While trapped both are fixed at 27 by 40.
     */
    int frameWidth;
    int frameHeight;
    Image[] images = new Image[4];
    // actor kind; kinds 4 to 7 wander on their own
    byte kind;
    // variant selector (used when loading graphics)
    byte variant;
    byte facing;
    // current animation frame within the order table
    byte frameIndex;
    byte moveMode;
    byte state;
    // false while the actor is out of play
    boolean active;
    // team flag; actors with equal values are allies
    boolean onPlayerTeam;
    /**
     * Copied from STATS_TABLE columns 3, 4 and 5 by reset; bombPoolSize gives the length of the
     * bullets array.
     */
    public byte bombPoolSize;
    public byte rangeLimit;
    public byte speedLimit;
    // number of bombs that may be out at once
    public byte bombLimit;
    // blast range of placed bombs
    public byte blastRange;
    /**
     * Pixels per tick: setDirection copies it into offsetX or offsetY, and tryMove uses it as the
     * largest sideways slide around a corner. interact saves it to savedSpeed and lowers it to 2
     * while trapped.
     */
    public byte moveSpeed;
    /**
     * Starts at bombLimit and drops by one for every bomb fireBullet places; checkTask(4) reads
     * bombLimit minus this value as the number of bombs out.
     */
    public byte bulletsLeft;
    /**
     * Top-left corner of the sprite frame in map pixels; the hit box starts hitOffsetX and
     * hitOffsetY further in.
     */
    public int posX;
    public int posY;
    /**
     * Spawn point used by reset: creatures start with their sprite corner on it, other kinds are
     * centred on it horizontally and stand just above it.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Tile under the hit box centre, recomputed by updateCells at the end of reset and of every
     * updateState; pickups, bomb placement, scanning and path search all start from these.
     */
    public int cellX;
    public int cellY;
    /**
     * Row of the pixel 23 below the hit box top, the box's height.
     */
    public int lowerCell;
    /**
     * Per-tick velocity set by setDirection; updateState adds it through moveBy unless tryMove has
     * already handled a collision.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Offset from posX/posY to the 24 by 23 hit box used by collidesWith and tryMove. Trapping and
     * freeing change it together with posX/posY, so posX + hitOffsetX and posY + hitOffsetY stay
     * the same.
     */
    public int hitOffsetX;
    public int hitOffsetY;
    // index of this actor in the game's actor list; 0 is the human player
    public byte side;
    // bombs off screen on the player's row: 1 to the left, 2 to the right, 3 both
    public byte aiMode;
    /**
     * Blink and grace timer: draw skips the actor on odd values, state 0 counts it down to 0, and
     * while it is nonzero interact cannot trap the actor and creature contact is ignored.
     */
    public int stunTimer = 0;
    /**
     * Bomb pool; a slot is in use while its marked flag is set. fireBullet and updateBullets scan
     * only indices below bombLimit.
     */
    public FlameSpreader[] bullets;
    GameCanvas game;
    /**
     * Trap escapes left: the keyboard actor spends one with keyNum1, computer actors spend one
     * automatically in updateAttack. For side 0 it mirrors GameCanvas.goldCount, which
     * decideAction writes back and saves.
     */
    int lives = 0;
    /**
     * Remote bombs left; fireBullet(true) spends one and, for side 0, stores the new count in
     * GameCanvas.vipCount and saves.
     */
    int ammo = 0;
    /**
     * Timed effect read by decideAction: 1 tries to place a bomb every tick and 2 reverses the
     * direction keys; actionTimer counts each down, and draw shows sprayImage above side 0 while
     * it is nonzero.
     */
    int actionCount;
    int actionTimer;
    // lets the actor push bombs it walks into
    boolean canPushBombs;
    /**
     * Ring buffer of the last five pickup types from performAction, written at recentIndex; when
     * the actor is removed, one random free cell is chosen per nonzero entry.
     */
    int[] recentActions;
    int recentIndex;
    /**
     * Pool slot of the pending remote bomb, or -1; keyNum3 and the removal sequence detonate it
     * through explode and reset it to -1.
     */
    int bulletSlot;
    /**
     * Tick counter shared by the trap timeout, removal, spawn and state 5 timers, and by the
     * respawn wait while inactive.
     */
    int counter;
    /**
     * Ticks into the current wander walk; a walk ends when it reaches 8.
     */
    int subCounter;
    /**
     * moveSpeed from before the actor was trapped, restored when it is freed or leaves state 1 or
     * 2 through interact.
     */
    byte savedSpeed;
    boolean wandering;
    /**
     * Set when the current direction must be re-read: decideAction then checks the held keys and
     * updateAttack reapplies the facing, instead of waiting for a new key press.
     */
    boolean turnPending;
    /**
     * Cell lists filled by scanSurroundings: candidates are reachable-looking cells near the actor
     * outside any bomb's line, trapCells hold pickup types 34 to 42, itemCells hold bomb tiles and
     * threatCells are walkable cells beside a tile with bits 31 and 29. During removal candidates
     * is reused for the scatter cells.
     */
    Vector candidates = new Vector();
    Vector trapCells = new Vector();
    Vector itemCells = new Vector();
    Vector threatCells = new Vector();
    /**
     * One flag per fallback in chooseTask's priority loop; all are set again at the start of every
     * choice, and a branch clears its own flag when its task cannot be used.
     */
    boolean[] taskEnabled = {true, true, true, true, true, true};
    /**
     * Task being carried out by a computer actor; 0 makes updateAttack scan and choose again.
     * lastTask keeps the previous task so chooseTask can follow task 4 with task 5.
     */
    int currentTask;
    int lastTask;
    boolean hunting = false;
    /**
     * True while the actor is heading for a threat cell; it keeps the flee and wait branches out
     * of chooseTask's priority loop.
     */
    boolean threatened = false;
    /**
     * Ticks left in task 2, set by checkTask(2).
     */
    int waitTimer;
    /**
     * Actor chased by task 7, set by scanSurroundings while in state 2.
     */
    int targetIndex;
    int pathIndex;
    /**
     * Set by scanSurroundings to 3, 2 or 1 (0 for none), with targetActor the actor found; the
     * checks run in that order and overwrite one another, so 1 wins over 2 and 2 over 3.
     * chooseTask tries task 8 for modes 1 and 2 and tasks 1, 2 or 9 for mode 3.
     */
    int targetMode;
    int targetActor;
    /**
     * A* working state for findPath: open nodes kept sorted by gScore, expanded nodes, and the
     * result path, stored goal first with the start cell last.
     */
    Vector openList = new Vector();
    Vector closedList = new Vector();
    Vector path = new Vector();
    boolean pathFound = false;
    boolean blocked = false;
    PathNode startNode;
    PathNode currentNode;
    PathNode goalNode;

    /**
     * side is the actor's slot in game.actors. loadImages must run first because reset reads the
     * width and height of npcImages[kind][0].
     */
    public PlayerActor(boolean onPlayerTeam, byte side, int spawnX, int spawnY, byte kind, byte variant, GameCanvas game) {
        this.side = side;
        this.kind = kind;
        this.variant = variant;
        this.game = game;
        this.active = true;
        this.onPlayerTeam = onPlayerTeam;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.recentActions = new int[5];
        this.recentIndex = 0;
        this.loadImages();
        this.reset();
    }

    /**
     * Starts a new life at the spawn point: restores stats from STATS_TABLE, rebuilds the bomb
     * pool, clears AI state and places the sprite. It runs from the constructor and after 51
     * inactive ticks in update, and leaves stunTimer alone, so update sets the blink afterwards.
     */
    public void reset() {
        this.active = true;
        this.facing = 2;
        this.frameIndex = 0;
        this.moveMode = 0;
        // Every life opens facing down, standing, in the 8-tick state 6.
        this.state = 6;
        this.frameWidth = this.game.npcImages[this.kind][0].getWidth() / 3;
        this.frameHeight = this.game.npcImages[this.kind][0].getHeight();
        // Shift binds looser than minus, so this is (frameWidth - tileWidth) / 2, centring the
        // tile-wide hit box in the frame; a 30-pixel frame on 24-pixel tiles gives 3.
        this.hitOffsetX = this.frameWidth - this.game.tileWidth >> 1;
        // Puts the hit box near the feet: a 40-pixel frame on 24-pixel tiles gives 40 - 24 + 1 + 4
        // = 21 pixels below posY.
        this.hitOffsetY = this.frameHeight - this.game.tileHeight + 1 + 4;
        this.offsetX = 0;
        this.offsetY = 0;
        this.counter = 0;
        this.subCounter = 0;
        this.wandering = false;
        this.turnPending = false;
        this.aiMode = 0;
        this.bombLimit = STATS_TABLE[this.kind][0];
        this.blastRange = STATS_TABLE[this.kind][1];
        this.moveSpeed = STATS_TABLE[this.kind][2];
        this.bombPoolSize = STATS_TABLE[this.kind][3];
        this.rangeLimit = STATS_TABLE[this.kind][4];
        this.speedLimit = STATS_TABLE[this.kind][5];
        this.actionTimer = 0;
        this.actionCount = 0;
        this.canPushBombs = false;
        this.savedSpeed = this.moveSpeed;
        this.bulletsLeft = this.bombLimit;
        this.bulletSlot = -1;
        // The pool is sized from the stats table, but only the first bombLimit slots are ever
        // used or updated.
        this.bullets = new FlameSpreader[this.bombPoolSize];

        for (int i = 0; i < this.bullets.length; ++i) {
            // Each slot gets a fresh FlameSpreader with the current blastRange; fireBullet writes
            // the cell and range again every time it uses a slot.
            this.bullets[i] = new FlameSpreader(this, this.cellX, this.cellY, this.blastRange);
        }

        // Only the keyboard actor takes its trap escapes and remote bombs from the saved static
        // counters and clears game.itemActivated; every other actor starts with none.
        if (this.side == 0) {
            this.game.itemActivated = false;
            this.lives = GameCanvas.goldCount;
            this.ammo = GameCanvas.vipCount;
        } else {
            this.lives = 0;
            this.ammo = 0;
        }

        this.currentTask = 0;
        this.lastTask = 0;
        this.threatened = false;
        this.waitTimer = 0;
        this.targetIndex = 0;
        this.pathIndex = 0;
        this.targetMode = 0;
        this.targetActor = 0;
        // Creatures start with their sprite corner at the spawn point; other kinds are centred
        // with their feet one pixel above it, e.g. frameWidth 30 and spawnX 100 give posX 85.
        if (this.kind >= 4 && this.kind <= 7) {
            this.posX = this.spawnX;
            this.posY = this.spawnY - 1;
        } else {
            this.posX = this.spawnX - this.frameWidth / 2;
            this.posY = this.spawnY - this.frameHeight - 1;
        }

        // Brings cellX, cellY and lowerCell in line with the new position before anything reads
        // them.
        this.updateCells();
    }

    /**
     * Loads the four facing images for this kind into the shared game.npcImages cache, skipping
     * any already present. The cache is indexed by kind only, so the first variant loaded for a
     * kind is the one every actor of that kind draws. The name joins kind, variant and facing as
     * decimals: kind 8, variant 0, facing 3 gives /npc_803.png.
     */
    public void loadImages() {
        for (int i = 0; i < 4; ++i) {
            try {
                if (this.game.npcImages[this.kind][i] == null) {
                    this.game.npcImages[this.kind][i] = Image.createImage("/npc_" + this.kind + this.variant + i + ".png");
                }
            } catch (IOException e) {
                // A failed load is only printed; the slot stays null and the next actor of this
                // kind tries it again.
                e.printStackTrace();
            }
        }

    }

    public void updateCells() {
        // Adding half a tile before dividing rounds the hit box to the nearest column and row:
        // with 24-pixel tiles, posX 40 and hitOffsetX 3, cellX is (40 + 3 + 12) / 24 = 2.
        this.cellX = (this.posX + this.hitOffsetX + this.game.tileWidth / 2) / this.game.tileWidth;
        this.cellY = (this.posY + this.hitOffsetY + this.game.tileHeight / 2) / this.game.tileHeight;
        this.lowerCell = (this.posY + this.hitOffsetY + 23) / this.game.tileHeight;
    }

    public int getX() {
        return this.posX;
    }

    public int getY() {
        return this.posY;
    }

    /**
     * Steps through FRAME_ORDER[moveMode] and wraps to 0; walking runs frameIndex 0, 1, 2, 3, 0,
     * which shows frames 0, 1, 2, 1.
     */
    public void advanceFrame() {
        if (this.frameIndex < FRAME_ORDER[this.moveMode].length - 1) {
            ++this.frameIndex;
        } else {
            this.frameIndex = 0;
        }

    }

    /**
     * Moves by (dx, dy) but clamps each axis so the hit box's top-left stays between 0 and one
     * tile short of the map size; an overshoot lands exactly on the limit instead of being
     * refused.
     */
    public void moveBy(int dx, int dy) {
        if (this.posX + dx <= -this.hitOffsetX) {
            this.posX = -this.hitOffsetX;
        } else if (this.posX + dx >= this.game.mapPixelW - this.game.tileWidth - this.hitOffsetX) {
            this.posX = this.game.mapPixelW - this.game.tileWidth - this.hitOffsetX;
        } else {
            this.posX = this.posX + dx;
        }

        if (this.posY + dy <= -this.hitOffsetY) {
            this.posY = -this.hitOffsetY;
        } else if (this.posY + dy >= this.game.mapPixelH - this.hitOffsetY - this.game.tileHeight) {
            this.posY = this.game.mapPixelH - this.hitOffsetY - this.game.tileHeight;
        } else {
            this.posY = this.posY + dy;
        }

    }

    /**
     * Draws relative to the view origin (viewX, viewY). Nothing is drawn while inactive or on odd
     * stunTimer values, which makes a respawned or freed actor blink.
     */
    public void draw(Graphics g, int viewX, int viewY) {
        if (this.active && this.stunTimer % 2 == 0) {
            // Marker above the keyboard actor, bobbing 2 pixels with game.animFrame: sprayImage
            // while a timed action runs, cursorImage when aiMode is 0, otherwise dangerImage with
            // arrows for the sides aiMode flags.
            if (this.side == 0) {
                if (this.actionTimer != 0) {
                    g.drawImage(this.game.sprayImage, this.posX - viewX + this.frameWidth / 2 - 6, this.posY - viewY - 14 - this.game.animFrame % 2 * 2, 0);
                } else if (this.aiMode == 0) {
                    g.drawImage(this.game.cursorImage, this.posX - viewX + this.frameWidth / 2 - 7, this.posY - viewY - 14 - this.game.animFrame % 2 * 2, 0);
                } else {
                    g.drawImage(this.game.dangerImage, this.posX - viewX + this.frameWidth / 2 - 7, this.posY - viewY - 14 - this.game.animFrame % 2 * 2, 0);
                    // aiMode 1 or 3 adds the left arrow frame, 2 or 3 the right one.
                    if (this.aiMode == 3 || this.aiMode == 1) {
                        this.game.drawTiledFrame(g, this.posX - viewX + this.frameWidth / 2 - 7 - 10, this.posY - viewY - 14, 10, 11, 0, this.game.leftRightImage);
                    }

                    if (this.aiMode == 3 || this.aiMode == 2) {
                        this.game.drawTiledFrame(g, this.posX - viewX + this.frameWidth / 2 + 6, this.posY - viewY - 14, 10, 11, 1, this.game.leftRightImage);
                    }
                }
            }

            switch (this.state) {
                case 0:
                case 5:
                    // The shadow frame is kind / 8, which is 1 only for kind 8 among the table's
                    // kinds 0 to 8; kind 5 has no shadow in states 0 and 5.
                    if (this.kind != 5) {
                        this.game.drawTiledFrame(g, this.posX - viewX + this.frameWidth / 2 - 9, this.posY - viewY + this.frameHeight - 8, 18, 12, this.kind / 8, this.game.shadowImage);
                    }

                    this.game.drawTiledFrame(g, this.posX - viewX, this.posY - viewY, this.frameWidth, this.frameHeight, FRAME_ORDER[this.moveMode][this.frameIndex], this.game.npcImages[this.kind][this.facing]);
                    break;
                // State 1 draws frame 1 raised 2 pixels, then owlFrames[facing] centred over the
                // frame; kind 8 is moved down 10 pixels and given separate horizontal offsets for
                // facings 1 and 3.
                case 1:
                    this.game.drawTiledFrame(g, this.posX - viewX + this.frameWidth / 2 - 9, this.posY - viewY + this.frameHeight - 8, 18, 12, this.kind / 8, this.game.shadowImage);
                    if (this.kind != 8) {
                        this.game.drawTiledFrame(g, this.posX - viewX, this.posY - viewY - 2, this.frameWidth, this.frameHeight, 1, this.game.npcImages[this.kind][this.facing]);
                    } else if (this.facing != 0 && this.facing != 2) {
                        if (this.facing == 1) {
                            this.game.drawTiledFrame(g, this.posX - viewX + 2 - 4, this.posY - viewY - 2 + 10, this.frameWidth, this.frameHeight, 1, this.game.npcImages[this.kind][this.facing]);
                        } else {
                            this.game.drawTiledFrame(g, this.posX - viewX + 2 + 4, this.posY - viewY - 2 + 10, this.frameWidth, this.frameHeight, 1, this.game.npcImages[this.kind][this.facing]);
                        }
                    } else {
                        this.game.drawTiledFrame(g, this.posX - viewX + 2, this.posY - viewY - 2 + 10, this.frameWidth, this.frameHeight, 1, this.game.npcImages[this.kind][this.facing]);
                    }

                    g.drawImage(this.game.owlFrames[this.facing], this.posX - viewX - (this.game.owlFrames[this.facing].getWidth() - this.frameWidth >> 1), this.posY - viewY + this.frameHeight - 23, 0);
                    break;
                // State 2 draws ufoImages[facing] first and then part of the sprite sheet on top
                // through drawSubImage, again with fixed offsets for kind 8.
                case 2:
                    this.game.drawTiledFrame(g, this.posX - viewX + this.frameWidth / 2 - 9, this.posY - viewY + this.frameHeight - 8, 18, 12, this.kind / 8, this.game.shadowImage);
                    g.drawImage(this.game.ufoImages[this.facing], this.posX - viewX - (this.game.ufoImages[this.facing].getWidth() - this.frameWidth >> 1), this.posY - viewY + this.frameHeight - 27, 0);
                    if (this.kind != 8) {
                        this.game.drawSubImage(g, this.posX - viewX, this.posY - viewY, this.frameWidth, 0, this.frameWidth, this.frameHeight - 27 + 4, this.game.npcImages[this.kind][this.facing]);
                    } else if (this.facing != 0 && this.facing != 2) {
                        if (this.facing == 1) {
                            this.game.drawSubImage(g, this.posX - viewX - 4, this.posY - viewY + 10, this.frameWidth, 0, this.frameWidth, 27, this.game.npcImages[this.kind][this.facing]);
                        } else {
                            this.game.drawSubImage(g, this.posX - viewX + 4, this.posY - viewY + 10, this.frameWidth, 0, this.frameWidth, 27, this.game.npcImages[this.kind][this.facing]);
                        }
                    } else {
                        this.game.drawSubImage(g, this.posX - viewX + 1, this.posY - viewY + 10, this.frameWidth, 0, this.frameWidth, 27, this.game.npcImages[this.kind][this.facing]);
                    }
                    break;
                // Trapped: trappedImage at the sprite corner, with eyes drawn as two 3-pixel
                // squares on even frames and two short lines on odd ones; updateState cycles
                // frameIndex 0 to 2.
                case 3:
                    this.game.drawTiledFrame(g, this.posX - viewX + this.frameWidth / 2 - 9, this.posY - viewY + this.frameHeight - 8, 18, 12, this.kind / 8, this.game.shadowImage);
                    g.drawImage(this.game.trappedImage, this.posX - viewX, this.posY - viewY, 0);
                    g.setColor(1426063360);
                    if (this.frameIndex % 2 == 0) {
                        g.fillRect(this.posX - viewX + 6, this.posY - viewY + 13, 3, 3);
                        g.fillRect(this.posX - viewX + 18, this.posY - viewY + 13, 3, 3);
                    } else {
                        g.drawLine(this.posX - viewX + 5, this.posY - viewY + 14, this.posX - viewX + 10, this.posY - viewY + 14);
                        g.drawLine(this.posX - viewX + 17, this.posY - viewY + 14, this.posX - viewX + 22, this.posY - viewY + 14);
                    }
                    break;
                // Removal frames from dieImage; the vertical offset -(counter - 6) * 5 is 0 at
                // counter 6 and -10 at counter 8, rising 5 pixels per tick past 6.
                case 4:
                    this.game.drawTiledFrame(g, this.posX - viewX + 3, this.posY - viewY - (this.counter - 6) * 5, 18, 33, this.frameIndex, this.game.dieImage);
                    break;
                // Spawning: creatures are revealed 4 pixels more per tick of counter, other kinds
                // spin through facings starting at (0 + 2) % 4 = 2, facing down.
                case 6:
                    if (this.kind >= 4 && this.kind <= 7) {
                        this.game.drawTiledFrame(g, this.posX - viewX, this.posY - viewY, this.frameWidth, this.counter * 4, 1, this.game.npcImages[this.kind][this.facing]);
                    } else {
                        this.game.drawTiledFrame(g, this.posX - viewX + this.frameWidth / 2 - 9, this.posY - viewY + this.frameHeight - 8, 18, 12, this.kind / 8, this.game.shadowImage);
                        this.game.drawTiledFrame(g, this.posX - viewX, this.posY - viewY, this.frameWidth, this.frameHeight, 1, this.game.npcImages[this.kind][(this.counter + 2) % 4]);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Bombs update before anything else and even while the actor is inactive, so a dead actor's
     * bombs still count down. A bomb in phase 1 is left to whatever updates pendingEffects.
     */
    public void update() {
        this.updateBullets();
        if (this.active) {
            // Creatures never read keys or plan; they wander except while being removed or
            // spawning, and updateState skips pickups for them.
            if (this.kind >= 4 && this.kind <= 7) {
                if (this.state != 4 && this.state != 6) {
                    this.wander();
                }

                this.updateState();
            } else {
                if (this.side == 0) {
                    // (posX - cameraX + hitOffsetX) / tileWidth is the hit box's column on screen,
                    // so hiddenCols counts the map columns left of the view; cellX 12 on screen
                    // column 4 gives 8, and columns 0 to 7 are scanned.
                    int hiddenCols = this.cellX - (this.posX - this.game.cameraX + this.hitOffsetX + 12 - 12) / this.game.tileWidth;
                    // aiMode is rebuilt from 0 every tick from the two scans below.
                    this.aiMode = 0;

                    for (int col = 0; col < hiddenCols; ++col) {
                        if (this.isSpecialTile(col * this.game.tileWidth, this.cellY * this.game.tileHeight)) {
                            this.aiMode = 1;
                        }
                    }

                    // Columns from hiddenCols + 9 on lie beyond a nine-column view; a bomb there
                    // turns 1 into 3 and 0 into 2.
                    for (int col = hiddenCols + 9; col < GameCanvas.mapCols; ++col) {
                        if (this.isSpecialTile(col * this.game.tileWidth, this.cellY * this.game.tileHeight)) {
                            if (this.aiMode == 1) {
                                this.aiMode = 3;
                            } else {
                                this.aiMode = 2;
                            }
                        }
                    }

                    // Keys are read after aiMode is set, and the resulting movement happens in
                    // updateState later in the same call.
                    this.decideAction();
                } else if (this.state != 4 && this.state != 5 && this.state != 6) {
                    this.updateAttack();
                }

                this.updateState();
            }
        } else if (this.kind >= 4 && this.kind <= 7 || this.side != 0 && this.onPlayerTeam) {
            ++this.counter;
            if (this.counter > 50) {
                this.counter = 0;
                this.reset();
                this.stunTimer = 30;
            }
        }

    }

    /**
     * Advances each marked bomb among the first bombLimit slots.
     */
    private void updateBullets() {
        for (int i = 0; i < this.bombLimit; ++i) {
            if (this.bullets[i].marked && this.bullets[i].phase != 1) {
                this.bullets[i].update();
            }
        }

    }

    /**
     * Runs the per-state timers and movement, then refreshes the cell, applies the tile under the
     * actor and checks contact with the other actors; scattered is only filled during removal.
     */
    private void updateState() {
        Vector scattered = new Vector();
        switch (this.state) {
            // No break after this case: state 0 counts stunTimer down to a floor of 0 and then
            // moves exactly as state 2 does.
            case 0:
                this.stunTimer = --this.stunTimer <= 0 ? 0 : this.stunTimer;
            case 2:
                switch (this.moveMode) {
                    case 1:
                        // tryMove returns true when it has already moved the actor against an
                        // obstacle; otherwise the full offset goes through moveBy, whose clamp
                        // keeps the actor on the map.
                        if (!this.tryMove(this.hitOffsetX, this.hitOffsetY, 23, 23)) {
                            this.moveBy(this.offsetX, this.offsetY);
                        }

                        this.advanceFrame();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (this.moveMode) {
                    case 1:
                        if (!this.tryMove(this.hitOffsetX, this.hitOffsetY, 23, 23)) {
                            this.moveBy(this.offsetX, this.offsetY);
                        }

                        // State 1 toggles frames 0 and 1 directly instead of using FRAME_ORDER.
                        this.frameIndex = ++this.frameIndex > 1 ? 0 : this.frameIndex;
                        break;
                    default:
                        break;
                }
                break;
            // After more than 50 ticks trapped without being freed or escaping, the actor moves on
            // to removal.
            case 3:
                ++this.counter;
                if (this.counter > 50) {
                    this.counter = 0;
                    this.frameIndex = 0;
                    this.state = 4;
                }

                switch (this.moveMode) {
                    default:
                        // frameIndex cycles 0, 1, 2 for the trapped eyes.
                        this.frameIndex = ++this.frameIndex > 2 ? 0 : this.frameIndex;
                        break;
                }
                break;
            case 4:
                // scatter the collected items over random free tiles
                if (this.recentActions[0] != 0 && this.candidates.isEmpty()) {
                    // Gathers every cell without bit 31, then moves one random cell per recorded
                    // pickup into scattered, removing it so no cell is picked twice. The isEmpty
                    // test makes this run once per removal, since candidates then holds the picks
                    // until the actor is deactivated.
                    for (int col = 0; col < GameCanvas.mapCols; ++col) {
                        for (int row = 0; row < GameCanvas.mapRows; ++row) {
                            PathNode cell = new PathNode(col, row);
                            if ((GameCanvas.tileMap[row][col] & Integer.MIN_VALUE) == 0) {
                                this.candidates.addElement(cell);
                            }
                        }
                    }

                    for (int i = 0; i < this.recentActions.length && this.recentActions[i] != 0; ++i) {
                        int pick = this.game.randomInt(0, this.candidates.size() - 1);
                        scattered.addElement(this.candidates.elementAt(pick));
                        this.candidates.removeElementAt(pick);
                    }

                    this.candidates.removeAllElements();
                    this.candidates = scattered;
                    this.game.attackTimers[this.side] = 1;
                }

                ++this.counter;
                this.frameIndex = ++this.frameIndex > 2 ? 0 : this.frameIndex;
                // Removal ends on the next multiple of 6, so it lasts 6 ticks whether counter
                // started at 0 (trap timeout, hit while trapped) or at 6 (touched by a creature).
                if (this.counter % 6 == 0) {
                    this.active = false;
                    this.candidates.removeAllElements();
                    this.counter = 0;
                    // A pending remote bomb goes off when its owner is removed.
                    if (this.bulletSlot != -1) {
                        this.bullets[this.bulletSlot].explode();
                        this.bulletSlot = -1;
                    }

                    // Only the keyboard actor's bombs are dissolved here; any in phase 1 are first
                    // taken out of GameCanvas.pendingEffects.
                    if (this.side == 0) {
                        for (int i = 0; i < this.bombLimit; ++i) {
                            if (this.bullets[i].marked) {
                                if (this.bullets[i].phase == 1) {
                                    GameCanvas.pendingEffects.removeElement(this.bullets[i]);
                                }

                                this.bullets[i].dissolve(false);
                            }
                        }
                    }

                    // playerCount counts only non-creature actors with onPlayerTeam false.
                    if (!this.onPlayerTeam && (this.kind < 4 || this.kind == 8)) {
                        --this.game.playerCount;
                    }
                }
                break;
            // State 5 lasts three ticks, moving the sprite down each tick, and then returns to
            // state 0.
            case 5:
                ++this.counter;
                if (this.state == 2) {
                    this.posY += 4;
                } else {
                    this.posY += 2;
                }

                if (this.counter > 2) {
                    this.state = 0;
                    this.counter = 0;
                }
                break;
            // After 8 spawn ticks the actor enters state 0.
            case 6:
                ++this.counter;
                if (this.counter >= 8) {
                    this.counter = 0;
                    this.state = 0;
                }
                break;
            default:
                break;
        }

        // The cell must be current before the tile under the actor is read.
        this.updateCells();
        // extractBits(17, 24, ...) gives the tile type that performAction, addCandidate and
        // fireBullet compare against.
        int tileType = GameCanvas.extractBits(17, 24, GameCanvas.tileMap[this.cellY][this.cellX]);
        // Creatures never collect pickups or trigger applyItem.
        if (this.kind < 4 || this.kind > 7) {
            this.performAction(tileType);
        }

        // While trapped, touching an ally (equal onPlayerTeam) frees this actor. Touching any other
        // active, non-trapped actor kills it, and the human player scores 50 for a creature or 100
        // per three levels for others. For example, at level 7 that is 100 * (7/3 + 1) = 300.
        if (this.state == 3) {
            for (int i = 0; i < this.game.actors.length; ++i) {
                if (i != this.side) {
                    PlayerActor other = this.game.actors[i];
                    // Trapped or dying actors neither free nor kill a trapped one.
                    if (other.active && other.state != 3 && other.state != 4 && this.collidesWith(other)) {
                        if (other.onPlayerTeam == this.onPlayerTeam) {
                            // an ally frees this actor
                            this.counter = 0;
                            this.state = 0;
                            this.frameIndex = 0;
                            this.frameWidth = this.game.npcImages[this.kind][0].getWidth() / 3;
                            this.frameHeight = this.game.npcImages[this.kind][0].getHeight();
                            // Undoes interact's offsets using the restored frame size, so posX +
                            // hitOffsetX and posY + hitOffsetY, and with them the hit box, stay
                            // where they were.
                            this.posX += 13 - this.frameWidth / 2;
                            this.hitOffsetX -= 13 - this.frameWidth / 2;
                            this.posY += 40 - this.frameHeight;
                            this.hitOffsetY -= 40 - this.frameHeight;
                            this.moveSpeed = this.savedSpeed;
                            this.turnPending = true;
                            this.currentTask = 0;
                            this.lastTask = 0;
                        } else {
                            if (other.side == 0) {
                                if (this.kind >= 4 && this.kind <= 7) {
                                    this.game.score += 50;
                                } else {
                                    this.game.score += 100 * (this.game.levelIndex / 3 + 1);
                                }
                            }

                            this.state = 4;
                            this.frameIndex = 0;
                            this.counter = 0;
                        }
                    }
                }
            }
        } else if (this.onPlayerTeam && this.state != 4 && this.state != 6 && this.stunTimer == 0) {
            for (int i = 0; i < this.game.actors.length; ++i) {
                if (i != this.side) {
                    PlayerActor other = this.game.actors[i];
                    if (other.kind >= 4 && other.kind <= 7 && other.active && other.state != 3 && other.state != 4 && other.state != 6 && other.stunTimer == 0 && this.collidesWith(other)) {
                        this.state = 4;
                        this.frameIndex = 0;
                        // Counter 6 starts the removal animation at its resting height in draw and
                        // still leaves six ticks before deactivation.
                        this.counter = 6;
                    }
                }
            }
        }

    }

    /**
     * Turns key flags into movement and actions for the keyboard actor. keyHeld values are read
     * only when turnPending is set, while the one-shot key flags are cleared as soon as they are
     * used, so one press turns once.
     */
    private void decideAction() {
        if (this.state != 4 && this.state != 5 && this.state != 6) {
            if (this.actionCount == 2) {
                // reversed controls
                if (this.turnPending) {
                    this.turnPending = false;
                    if (this.game.keyHeldUp == 1) {
                        this.setDirection((byte) 2);
                    } else if (this.game.keyHeldDown == 1) {
                        this.setDirection((byte) 0);
                    } else if (this.game.keyHeldLeft == 1) {
                        this.setDirection((byte) 1);
                    } else if (this.game.keyHeldRight == 1) {
                        this.setDirection((byte) 3);
                    } else {
                        // -1 stops the actor when no direction key is held.
                        this.setDirection((byte) -1);
                    }
                } else if (this.game.keyUp == 1) {
                    this.game.keyUp = 0;
                    this.setDirection((byte) 2);
                } else if (this.game.keyDown == 1) {
                    this.game.keyDown = 0;
                    this.setDirection((byte) 0);
                } else if (this.game.keyLeft == 1) {
                    this.game.keyLeft = 0;
                    this.setDirection((byte) 1);
                } else if (this.game.keyRight == 1) {
                    this.game.keyRight = 0;
                    this.setDirection((byte) 3);
                }

                // When the reversed-controls timer runs out, turnPending makes the next call
                // re-read the held keys with the normal mapping.
                --this.actionTimer;
                if (this.actionTimer == 0) {
                    this.actionCount = 0;
                    this.turnPending = true;
                }
            } else {
                if (this.actionCount == 1) {
                    // Auto-fire tries a bomb every tick while the timer runs; fireBullet itself
                    // refuses unsuitable cells and a full pool.
                    this.fireBullet(false);
                    --this.actionTimer;
                    if (this.actionTimer == 0) {
                        this.actionCount = 0;
                    }
                }

                if (this.turnPending) {
                    this.turnPending = false;
                    if (this.game.keyHeldUp == 1) {
                        this.setDirection((byte) 0);
                    } else if (this.game.keyHeldDown == 1) {
                        this.setDirection((byte) 2);
                    } else if (this.game.keyHeldLeft == 1) {
                        this.setDirection((byte) 3);
                    } else if (this.game.keyHeldRight == 1) {
                        this.setDirection((byte) 1);
                    } else {
                        this.setDirection((byte) -1);
                    }
                } else if (this.game.keyUp == 1) {
                    this.game.keyUp = 0;
                    this.setDirection((byte) 0);
                } else if (this.game.keyDown == 1) {
                    this.game.keyDown = 0;
                    this.setDirection((byte) 2);
                } else if (this.game.keyLeft == 1) {
                    this.game.keyLeft = 0;
                    this.setDirection((byte) 3);
                } else if (this.game.keyRight == 1) {
                    this.game.keyRight = 0;
                    this.setDirection((byte) 1);
                }
            }

            // Outside the trap, OK places an ordinary bomb; keyNum3 detonates the pending remote
            // bomb if there is one and otherwise places a new remote bomb while ammo lasts.
            if (this.state != 3) {
                if (this.game.keyOk == 1) {
                    this.fireBullet(false);
                } else if (this.game.keyNum3 == 1) {
                    if (this.bulletSlot != -1) {
                        this.bullets[this.bulletSlot].explode();
                        this.bulletSlot = -1;
                    } else if (this.ammo > 0) {
                        this.fireBullet(true);
                    }
                }
            } else if (this.game.keyNum1 == 1 && this.lives > 0) {
                // Spending an escape breaks out of the trap: the count is saved at once, a 5-tick
                // blink starts, and the frame size, position and speed changed by interact are
                // undone as when an ally frees the actor.
                --this.lives;
                if (this.side == 0) {
                    GameCanvas.goldCount = this.lives;
                    this.game.saveData();
                }

                this.stunTimer = 5;
                this.counter = 0;
                this.state = 0;
                this.frameIndex = 0;
                this.frameWidth = this.game.npcImages[this.kind][0].getWidth() / 3;
                this.frameHeight = this.game.npcImages[this.kind][0].getHeight();
                this.posX += 13 - this.frameWidth / 2;
                this.hitOffsetX -= 13 - this.frameWidth / 2;
                this.posY += 40 - this.frameHeight;
                this.hitOffsetY -= 40 - this.frameHeight;
                this.moveSpeed = this.savedSpeed;
                this.turnPending = true;
            }
        }

    }

    /**
     * Per-tick planning for computer actors: escapes a trap with a spare life, reapplies motion
     * after a state change, and runs or replaces currentTask.
     */
    private void updateAttack() {
        // The escape fires when the trap counter is exactly 5, so an actor with lives leaves
        // within a few ticks; with none it waits to be freed or for the 50-tick timeout.
        if (this.state == 3 && this.counter == 5 && this.lives != 0) {
            --this.lives;
            this.counter = 0;
            this.state = 0;
            this.frameIndex = 0;
            this.frameWidth = this.game.npcImages[this.kind][0].getWidth() / 3;
            this.frameHeight = this.game.npcImages[this.kind][0].getHeight();
            this.posX += 13 - this.frameWidth / 2;
            this.hitOffsetX -= 13 - this.frameWidth / 2;
            this.posY += 40 - this.frameHeight;
            this.hitOffsetY -= 40 - this.frameHeight;
            this.moveSpeed = this.savedSpeed;
            this.turnPending = true;
            this.currentTask = 0;
            this.lastTask = 0;
        }

        // A walking actor keeps its facing with offsets recomputed from the current moveSpeed; a
        // standing one stays stopped.
        if (this.turnPending) {
            this.turnPending = false;
            if (this.moveMode == 1) {
                this.setDirection(this.facing);
            } else {
                this.setDirection((byte) -1);
            }
        }

        // Radius 4 scans rings 0 to 3, a 7 by 7 square of cells centred on the actor.
        if (this.currentTask == 0) {
            this.scanSurroundings(4);
            this.chooseTask();
        }

        // Path tasks end when the path is used up, task 2 waits out waitTimer, 5 places a bomb at
        // once, 7 and 9 place one at the end of their path, and 8 follows only while its target
        // stays trapped. Ending a task stores it in lastTask and sets currentTask to 0 so the next
        // call chooses again.
        switch (this.currentTask) {
            case 1:
            case 3:
            case 4:
            case 6:
                if (!this.path.isEmpty()) {
                    this.followPath();
                } else {
                    this.lastTask = this.currentTask;
                    this.currentTask = 0;
                }
                break;
            case 2:
                --this.waitTimer;
                if (this.waitTimer <= 0) {
                    this.lastTask = this.currentTask;
                    this.currentTask = 0;
                }

                // With another actor close by (targetMode 3), waiting is re-evaluated every 5
                // ticks of waitTimer.
                if (this.targetMode == 3 && this.waitTimer % 5 == 0) {
                    this.lastTask = this.currentTask;
                    this.currentTask = 0;
                }
                break;
            case 5:
                this.fireBullet(false);
                this.lastTask = this.currentTask;
                this.currentTask = 0;
                break;
            case 7:
            case 9:
                if (!this.path.isEmpty()) {
                    this.followPath();
                } else {
                    this.fireBullet(false);
                    this.lastTask = this.currentTask;
                    this.currentTask = 0;
                }
                break;
            case 8:
                if (!this.path.isEmpty() && this.game.actors[this.targetActor].state == 3) {
                    this.followPath();
                } else {
                    this.lastTask = this.currentTask;
                    this.currentTask = 0;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Chooses the next task from the lists scanSurroundings left. Target modes come first, then
     * the state 2 rules, then a priority loop; a trapped actor gets a task only from modes 1 or 2.
     */
    private void chooseTask() {
        for (int i = 0; i < this.taskEnabled.length; ++i) {
            this.taskEnabled[i] = true;
        }

        switch (this.targetMode) {
            case 1:
            case 2:
                if (this.checkTask(8)) {
                    this.currentTask = 8;
                    return;
                }
                break;
            case 3:
                // With targetMode 3: flee to a candidate if bombs are near, else wait for them,
                // else approach targetActor and bomb it.
                if (this.state != 2 && this.state != 3) {
                    if (!this.itemCells.isEmpty() && this.checkTask(1)) {
                        this.currentTask = 1;
                        return;
                    }

                    if (!this.itemCells.isEmpty() && this.checkTask(2)) {
                        this.currentTask = 2;
                        return;
                    }

                    if (this.checkTask(9)) {
                        this.currentTask = 9;
                        return;
                    }
                }
                break;
            default:
                break;
        }

        // In state 2 the actor flees or waits when bombs are near and otherwise chases targetIndex
        // with task 7.
        if (this.state == 2) {
            if (!this.itemCells.isEmpty() && this.checkTask(1)) {
                this.currentTask = 1;
                return;
            }

            if (!this.itemCells.isEmpty() && this.checkTask(2)) {
                this.currentTask = 2;
                return;
            }

            if (this.checkTask(7)) {
                this.currentTask = 7;
                return;
            }
        } else if (this.state != 3) {
            // Priority order: 1 flee from nearby bombs, 2 wait for them, 3 fetch a pickup, 5 bomb
            // after reaching a threat cell, 4 go to a threat cell, 6 roam. Every branch that is
            // entered, except the last, either sets a task or clears its own flag, so the next
            // pass moves on to the next option.
            while (this.currentTask == 0) {
                if (this.taskEnabled[0] && !this.threatened) {
                    if (!this.itemCells.isEmpty()) {
                        if (this.checkTask(1)) {
                            this.currentTask = 1;
                        } else {
                            this.taskEnabled[0] = false;
                        }
                    } else {
                        this.taskEnabled[0] = false;
                    }
                } else if (this.taskEnabled[1] && !this.threatened) {
                    if (!this.itemCells.isEmpty()) {
                        if (this.checkTask(2)) {
                            this.currentTask = 2;
                        } else {
                            this.taskEnabled[1] = false;
                        }
                    } else {
                        this.taskEnabled[1] = false;
                    }
                } else if (this.taskEnabled[2] && !this.trapCells.isEmpty()) {
                    if (this.checkTask(3)) {
                        this.currentTask = 3;
                    } else {
                        this.taskEnabled[2] = false;
                    }
                } else if (this.taskEnabled[3] && this.lastTask == 4) {
                    if (this.checkTask(5)) {
                        this.currentTask = 5;
                    } else {
                        this.taskEnabled[3] = false;
                    }
                } else if (this.taskEnabled[4]) {
                    // With no threat cells left the actor stops counting as threatened, which
                    // opens the flee and wait branches again.
                    if (!this.threatCells.isEmpty()) {
                        if (this.checkTask(4)) {
                            this.currentTask = 4;
                        } else {
                            this.taskEnabled[4] = false;
                        }
                    } else {
                        this.taskEnabled[4] = false;
                        this.threatened = false;
                    }
                } else if (this.taskEnabled[5] && this.checkTask(6)) {
                    this.currentTask = 6;
                }
            }

        }
    }

    /**
     * Tests whether a task can start and prepares it, mostly by leaving a findPath result in path;
     * returns true when the task can run.
     */
    private boolean checkTask(int task) {
        int i;
        switch (task) {
            case 1:
                // Tries candidates nearest first, in ring order, and stops at the first reachable
                // one; the test below then checks that a path was stored.
                for (i = 0; i < this.candidates.size() && !this.findPath(this.cellX, this.cellY, ((PathNode) this.candidates.elementAt(i)).col, ((PathNode) this.candidates.elementAt(i)).row); ++i) {
                }

                if (!this.path.isEmpty()) {
                    return true;
                }
                break;
            case 2:
                for (i = 0; i < this.itemCells.size(); ++i) {
                    int col = ((PathNode) this.itemCells.elementAt(i)).col;
                    int row = ((PathNode) this.itemCells.elementAt(i)).row;
                    if (i == 0) {
                        // Sets waitTimer to the largest value of (IDLE_LIMIT - idleTicks + 4) over
                        // the bombs in range. For example, idleTicks 10 gives 24 ticks. This task
                        // always succeeds.
                        this.waitTimer = FlameSpreader.IDLE_LIMIT - this.game.actors[GameCanvas.extractBits(6, 10, GameCanvas.tileMap[row][col])].bullets[GameCanvas.extractBits(11, 16, GameCanvas.tileMap[row][col])].idleTicks + 4;
                    } else if (this.waitTimer < FlameSpreader.IDLE_LIMIT - this.game.actors[GameCanvas.extractBits(6, 10, GameCanvas.tileMap[row][col])].bullets[GameCanvas.extractBits(11, 16, GameCanvas.tileMap[row][col])].idleTicks + 4) {
                        this.waitTimer = FlameSpreader.IDLE_LIMIT - this.game.actors[GameCanvas.extractBits(6, 10, GameCanvas.tileMap[row][col])].bullets[GameCanvas.extractBits(11, 16, GameCanvas.tileMap[row][col])].idleTicks + 4;
                    }
                }

                return true;
            case 3:
                // Only the first trap cell, the nearest in ring order, is tried.
                this.findPath(this.cellX, this.cellY, ((PathNode) this.trapCells.firstElement()).col, ((PathNode) this.trapCells.firstElement()).row);
                if (!this.path.isEmpty()) {
                    return true;
                }
                break;
            case 4:
                // Heads for a threat cell only while fewer than three bombs are out and at least
                // one is left; success marks the actor threatened.
                if (this.bombLimit - this.bulletsLeft < 3 && this.bulletsLeft != 0) {
                    for (i = 0; i < this.threatCells.size(); ++i) {
                        if (this.findPath(this.cellX, this.cellY, ((PathNode) this.threatCells.elementAt(i)).col, ((PathNode) this.threatCells.elementAt(i)).row)) {
                            this.threatened = true;
                            return true;
                        }
                    }
                }

                this.threatened = false;
                break;
            case 5:
                // Rescans, then accepts the bomb only if some candidate outside both the actor's
                // row and column can be reached; path is cleared because task 5 places the bomb
                // where the actor stands.
                this.scanSurroundings(4);

                for (i = 0; i < this.candidates.size(); ++i) {
                    if (((PathNode) this.candidates.elementAt(i)).col != this.cellX && ((PathNode) this.candidates.elementAt(i)).row != this.cellY && this.findPath(this.cellX, this.cellY, ((PathNode) this.candidates.elementAt(i)).col, ((PathNode) this.candidates.elementAt(i)).row)) {
                        this.path.removeAllElements();
                        return true;
                    }
                }

                // No escape cell: the nearest threat cell is dropped and the actor no longer
                // counts as threatened.
                this.threatCells.removeElementAt(0);
                this.threatened = false;
                break;
            case 6:
                // Roams only with no threat and no bombs in view, trying candidates from the last,
                // outermost ring inward, so the actor heads as far out as the search reaches.
                if (!this.threatened && this.itemCells.isEmpty()) {
                    for (i = this.candidates.size() - 1; i >= 0; --i) {
                        if (this.findPath(this.cellX, this.cellY, ((PathNode) this.candidates.elementAt(i)).col, ((PathNode) this.candidates.elementAt(i)).row)) {
                            return true;
                        }
                    }
                }
                break;
            case 7:
                // Tasks 7, 8 and 9 path to the cell the other actor held when the task was chosen.
                if (this.findPath(this.cellX, this.cellY, this.game.actors[this.targetIndex].cellX, this.game.actors[this.targetIndex].cellY)) {
                    return true;
                }
                break;
            case 8:
                if (this.findPath(this.cellX, this.cellY, this.game.actors[this.targetActor].cellX, this.game.actors[this.targetActor].cellY)) {
                    return true;
                }
                break;
            case 9:
                if (this.findPath(this.cellX, this.cellY, this.game.actors[this.targetActor].cellX, this.game.actors[this.targetActor].cellY)) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Refreshes targetMode, targetActor and the four cell lists around the actor. Candidates are
     * built ring by ring, so earlier entries are nearer.
     */
    private void scanSurroundings(int radius) {
        this.candidates.removeAllElements();
        this.trapCells.removeAllElements();
        this.itemCells.removeAllElements();
        this.threatCells.removeAllElements();
        this.targetMode = 0;
        this.targetActor = 0;
        int i;
        // Actors with onPlayerTeam look at the teamSize slots after their own; others look at
        // slots 0 up to actorCount - teamSize - enemyCount - 1. Distance is checked per axis, so
        // radius 4 covers a 9 by 9 square.
        if (this.onPlayerTeam) {
            for (i = 0; i < this.game.teamSize; ++i) {
                if (this.game.actors[this.side + 1 + i].active && Math.abs(this.game.actors[this.side + 1 + i].cellX - this.cellX) <= radius && Math.abs(this.game.actors[this.side + 1 + i].cellY - this.cellY) <= radius) {
                    this.targetMode = 3;
                    this.targetActor = this.side + 1 + i;
                }
            }
        } else {
            for (i = 0; i < this.game.actorCount - this.game.teamSize - this.game.enemyCount; ++i) {
                if (this.game.actors[i].active && Math.abs(this.game.actors[i].cellX - this.cellX) <= radius && Math.abs(this.game.actors[i].cellY - this.cellY) <= radius) {
                    this.targetMode = 3;
                    this.targetActor = i;
                }
            }
        }

        if (this.onPlayerTeam) {
            // Mode 2 for actors with onPlayerTeam: actor 0 is trapped. In two-actor teams without
            // it, the partner checked is side + 1 when slot side - 1 has onPlayerTeam set and side
            // - 1 otherwise.
            if (this.game.actors[0].state == 3) {
                this.targetMode = 2;
                this.targetActor = 0;
            }
        } else if (this.game.teamSize == 2) {
            if (this.game.actors[this.side - 1].onPlayerTeam) {
                if (this.game.actors[this.side + 1].state == 3) {
                    this.targetMode = 2;
                    this.targetActor = this.side + 1;
                }
            } else if (this.game.actors[this.side - 1].state == 3) {
                this.targetMode = 2;
                this.targetActor = this.side - 1;
            }
        }

        // Mode 1 runs last and so takes precedence: actors with onPlayerTeam check slot side + 1
        // (and side + 2 in two-actor teams), others check actor 0.
        if (this.onPlayerTeam) {
            if (this.game.teamSize == 2) {
                if (this.game.actors[this.side + 1].state == 3) {
                    this.targetMode = 1;
                    this.targetActor = this.side + 1;
                } else if (this.game.actors[this.side + 2].state == 3) {
                    this.targetMode = 1;
                    this.targetActor = this.side + 2;
                }
            } else if (this.game.actors[this.side + 1].state == 3) {
                this.targetMode = 1;
                this.targetActor = this.side + 1;
            }
        } else if (this.game.actors[0].state == 3) {
            this.targetMode = 1;
            this.targetActor = 0;
        }

        if (this.state != 3) {
            // walk outward in square rings around the actor
            for (i = 0; i < radius; ++i) {
                int step;
                // Ring 0 is the actor's own cell; ring i adds its left and right columns (2i + 1
                // cells each) and its top and bottom rows without corners (2i - 1 each), 8i cells
                // in all. Radius 4 lists 1 + 8 + 16 + 24 = 49 cells before filtering.
                if (i == 0) {
                    this.addCandidate(this.cellX, this.cellY);
                } else {
                    for (step = 0; step < 1 + i * 2; ++step) {
                        this.addCandidate(this.cellX - i, this.cellY - i + step);
                        this.addCandidate(this.cellX + i, this.cellY - i + step);
                    }

                    for (step = 0; step < 1 + (i - 1) * 2; ++step) {
                        this.addCandidate(this.cellX - i + 1 + step, this.cellY - i);
                        this.addCandidate(this.cellX - i + 1 + step, this.cellY + i);
                    }
                }
            }

            // Threat cells are candidates with a neighbour that has bits 31 and 29; they are not
            // collected in state 2, where such neighbours are walkable.
            if (this.state != 2) {
                for (i = 0; i < this.candidates.size(); ++i) {
                    int col = ((PathNode) this.candidates.elementAt(i)).col;
                    int row = ((PathNode) this.candidates.elementAt(i)).row;
                    if (row - 1 >= 0 && (GameCanvas.tileMap[row - 1][col] & Integer.MIN_VALUE) != 0 && (GameCanvas.tileMap[row - 1][col] & 536870912) != 0) {
                        this.threatCells.addElement((PathNode) this.candidates.elementAt(i));
                    } else if (col + 1 < GameCanvas.mapCols && (GameCanvas.tileMap[row][col + 1] & Integer.MIN_VALUE) != 0 && (GameCanvas.tileMap[row][col + 1] & 536870912) != 0) {
                        this.threatCells.addElement((PathNode) this.candidates.elementAt(i));
                    } else if (row + 1 < GameCanvas.mapRows && (GameCanvas.tileMap[row + 1][col] & Integer.MIN_VALUE) != 0 && (GameCanvas.tileMap[row + 1][col] & 536870912) != 0) {
                        this.threatCells.addElement((PathNode) this.candidates.elementAt(i));
                    } else if (col - 1 >= 0 && (GameCanvas.tileMap[row][col - 1] & Integer.MIN_VALUE) != 0 && (GameCanvas.tileMap[row][col - 1] & 536870912) != 0) {
                        this.threatCells.addElement((PathNode) this.candidates.elementAt(i));
                    }
                }

                // A threat cell walled in on all four sides by bit-31 cells or the map edge is
                // dropped; i steps back after each removal so the next element is not skipped.
                for (i = 0; i < this.threatCells.size(); ++i) {
                    int col = ((PathNode) this.threatCells.elementAt(i)).col;
                    int row = ((PathNode) this.threatCells.elementAt(i)).row;
                    if ((row - 1 < 0 || (GameCanvas.tileMap[row - 1][col] & Integer.MIN_VALUE) != 0) && (col + 1 >= GameCanvas.mapCols || (GameCanvas.tileMap[row][col + 1] & Integer.MIN_VALUE) != 0) && (row + 1 >= GameCanvas.mapRows || (GameCanvas.tileMap[row + 1][col] & Integer.MIN_VALUE) != 0) && (col - 1 < 0 || (GameCanvas.tileMap[row][col - 1] & Integer.MIN_VALUE) != 0)) {
                        this.threatCells.removeElementAt(i);
                        --i;
                    }
                }
            }

            // drop candidates that lie in a bomb's blast line
            for (i = 0; i < this.itemCells.size(); ++i) {
                // For each bomb, its owner and slot come from the tile, and candidates in the same
                // row or column within that bomb's length are removed regardless of walls between
                // them, so later tasks aim only for cells off those lines.
                int bombCol = ((PathNode) this.itemCells.elementAt(i)).col;
                int bombRow = ((PathNode) this.itemCells.elementAt(i)).row;

                for (int k = 0; k < this.candidates.size(); ++k) {
                    int col = ((PathNode) this.candidates.elementAt(k)).col;
                    int row = ((PathNode) this.candidates.elementAt(k)).row;
                    if (col == bombCol && Math.abs(row - bombRow) <= this.game.actors[GameCanvas.extractBits(6, 10, GameCanvas.tileMap[bombRow][bombCol])].bullets[GameCanvas.extractBits(11, 16, GameCanvas.tileMap[bombRow][bombCol])].length || row == bombRow && Math.abs(col - bombCol) <= this.game.actors[GameCanvas.extractBits(6, 10, GameCanvas.tileMap[bombRow][bombCol])].bullets[GameCanvas.extractBits(11, 16, GameCanvas.tileMap[bombRow][bombCol])].length) {
                        this.candidates.removeElementAt(k);
                        --k;
                    }
                }
            }
        }

        if (this.state == 2) {
            if (this.onPlayerTeam) {
                // In state 2, actors with onPlayerTeam true chase actor 2 while actor 1 is active,
                // otherwise actor 3. All other actors chase actor 0.
                if (this.game.actors[1].active) {
                    this.targetIndex = 2;
                } else {
                    this.targetIndex = 3;
                }
            } else {
                this.targetIndex = 0;
            }
        }

    }

    /**
     * Classifies one cell for scanSurroundings; cells off the map are ignored.
     */
    private void addCandidate(int col, int row) {
        PathNode cell = new PathNode(col, row);
        if (col >= 0 && col < GameCanvas.mapCols && row >= 0 && row < GameCanvas.mapRows) {
            int tile = GameCanvas.tileMap[row][col];
            // In state 2, cells with bit 31 and bit 29 count as walkable candidates, matching
            // isObstacle. FlameSpreader types 25–27 are recorded as items in every state.
            if (this.state == 2) {
                if ((tile & Integer.MIN_VALUE) != 0) {
                    if (GameCanvas.extractBits(17, 24, tile) >= 25 && GameCanvas.extractBits(17, 24, tile) <= 27) {
                        this.itemCells.addElement(cell);
                    }

                    if ((tile & 536870912) != 0) {
                        this.candidates.addElement(cell);
                    }
                } else {
                    this.candidates.addElement(cell);
                }
            } else if ((tile & Integer.MIN_VALUE) != 0) {
                // Outside state 2 a bit-31 cell never becomes a candidate.
                if (GameCanvas.extractBits(17, 24, tile) >= 25 && GameCanvas.extractBits(17, 24, tile) <= 27) {
                    this.itemCells.addElement(cell);
                }
            } else {
                // Free cells are always candidates; those holding pickup types 34 to 42 are also
                // listed as trap cells.
                if (GameCanvas.extractBits(17, 24, tile) >= 34 && GameCanvas.extractBits(17, 24, tile) <= 42) {
                    this.trapCells.addElement(cell);
                }

                this.candidates.addElement(cell);
            }
        }

    }

    /**
     * Steers along path, whose last element is the next cell. The direction changes only when the
     * actor's cell reaches that element, so between cells it keeps its heading.
     */
    private void followPath() {
        if (this.path.isEmpty()) {
            this.pathFound = false;
            this.setDirection((byte) -1);
        } else {
            PathNode next = (PathNode) this.path.lastElement();
            // findPath stores the start cell last, so the first call pops it at once and turns
            // toward the first real step.
            if (next.col == this.cellX && next.row == this.cellY) {
                this.path.removeElement(this.path.lastElement());
                if (this.path.isEmpty()) {
                    this.pathFound = false;
                    this.setDirection((byte) -1);
                } else {
                    PathNode following = (PathNode) this.path.lastElement();
                    // Consecutive path cells are four-way neighbours, so only one of these tests
                    // applies.
                    if (following.col > this.cellX) {
                        this.setDirection((byte) 1);
                    } else if (following.col < this.cellX) {
                        this.setDirection((byte) 3);
                    } else if (following.row > this.cellY) {
                        this.setDirection((byte) 2);
                    } else if (following.row < this.cellY) {
                        this.setDirection((byte) 0);
                    }
                }
            } else if ((GameCanvas.tileMap[next.row][next.col] & Integer.MIN_VALUE) != 0) {
                // The next cell has become blocked: the task is dropped and chosen again on the
                // next updateAttack.
                this.currentTask = 0;
            }
        }

    }

    /**
     * Random walk for creatures: while idle a walk starts when randomInt(0, 5) returns 0; a walk
     * heads one random direction for 8 ticks, then stops and clears the offsets.
     */
    private void wander() {
        if (!this.wandering) {
            if (this.game.randomInt(0, 5) == 0) {
                this.wandering = true;
            }
        } else {
            if (this.subCounter == 0) {
                this.setDirection((byte) this.game.randomInt(0, 3));
            }

            ++this.subCounter;
            if (this.subCounter == 8) {
                this.wandering = false;
                this.setDirection((byte) -1);
                this.offsetX = 0;
                this.offsetY = 0;
                this.subCounter = 0;
            }
        }

    }

    private void fireBullet(boolean stalled) {
        // A bomb is placed only on a cell without bit 31 whose type is outside 34–42 (pickup
        // types, see performAction). At most bombLimit bombs exist at once, since only that
        // many pool slots are scanned.
        if ((GameCanvas.tileMap[this.cellY][this.cellX] & Integer.MIN_VALUE) == 0 && (GameCanvas.extractBits(17, 24, GameCanvas.tileMap[this.cellY][this.cellX]) < 34 || GameCanvas.extractBits(17, 24, GameCanvas.tileMap[this.cellY][this.cellX]) > 42)) {
            for (int slot = 0; slot < this.bombLimit; ++slot) {
                if (!this.bullets[slot].marked) {
                    this.bullets[slot].marked = true;
                    --this.bulletsLeft;
                    this.bullets[slot].tileY = this.cellX;
                    this.bullets[slot].tileX = this.cellY;
                    this.bullets[slot].length = this.blastRange;
                    this.bullets[slot].stalled = stalled;
                    int tile;
                    if (GameCanvas.extractBits(17, 24, GameCanvas.tileMap[this.cellY][this.cellX]) == 11) {
                        // The owner's side goes into bits 22 and up and the slot into bits 16 and
                        // up. Other code reads them back with extractBits(6,10) and
                        // extractBits(11,16) to find the FlameSpreader object, so side and slot must fit
                        // those fields.
                        tile = 0x90000b00 | this.side << 22 | slot << 16;
                    } else {
                        tile = 0x90001900 | this.side << 22 | slot << 16;
                    }

                    if (stalled) {
                        // Bit 27 marks a remote bomb. bulletSlot remembers it so the next remote
                        // press can trigger it through explode, and placeTile refuses to
                        // redirect tiles that have this bit.
                        tile |= 134217728;
                        this.bulletSlot = slot;
                        // Remote bombs use up ammo as well as a pool slot.
                        --this.ammo;
                        if (this.side == 0) {
                            GameCanvas.vipCount = this.ammo;
                            this.game.saveData();
                        }
                    }

                    this.bullets[slot].shade = tile >> 8;
                    // The tile is written only after the slot is fully set up, and the return
                    // limits each call to one bomb.
                    GameCanvas.setTileBits(this.cellX, this.cellY, tile);
                    return;
                }
            }

        }
    }

    /**
     * Sets facing and velocity: 0 to 3 move that way at moveSpeed, -1 stops and keeps the facing.
     * A new facing restarts the animation; moveSpeed 6 with direction 3 gives offsetX -6.
     */
    public void setDirection(byte direction) {
        if (this.facing != direction && direction != -1) {
            this.facing = direction;
            this.frameIndex = 0;
        }

        if (direction != -1) {
            this.moveMode = 1;
        } else {
            this.moveMode = 0;
            this.frameIndex = 0;
        }

        switch (direction) {
            case -1:
                this.offsetY = 0;
                this.offsetX = 0;
                break;
            case 0:
                this.offsetX = 0;
                this.offsetY = -this.moveSpeed;
                break;
            case 1:
                this.offsetY = 0;
                this.offsetX = this.moveSpeed;
                break;
            case 2:
                this.offsetX = 0;
                this.offsetY = this.moveSpeed;
                break;
            case 3:
                this.offsetY = 0;
                this.offsetX = -this.moveSpeed;
                break;
            default:
                break;
        }

    }

    /**
     * Pixel version of isObstacle: converts (x, y) to its tile. Normally bit 31 blocks; in state 2
     * a bit-31 tile blocks only without bit 29.
     */
    private boolean isBlocked(int x, int y) {
        int tile = GameCanvas.tileMap[y / this.game.tileHeight][x / this.game.tileWidth];
        if (this.state == 2) {
            if ((tile & Integer.MIN_VALUE) == 0 || (tile & 536870912) != 0) {
                return false;
            }

            return true;
        } else {
            if ((tile & Integer.MIN_VALUE) != 0) {
                return true;
            }

            return false;
        }
    }

    /**
     * True when the tile at the pixel has type 25 to 27, the bomb tiles.
     */
    private boolean isSpecialTile(int x, int y) {
        int tileType = GameCanvas.extractBits(17, 24, GameCanvas.tileMap[y / this.game.tileHeight][x / this.game.tileWidth]);
        if (tileType >= 25 && tileType <= 27) {
            return true;
        }
        return false;
    }

    /**
     * Overlap test of two 24 by 23 hit boxes; strict comparisons mean boxes that only share an
     * edge do not collide, e.g. lefts 0 and 24 give 0 + 24 > 24, false.
     */
    private boolean collidesWith(PlayerActor other) {
        int left = this.posX + this.hitOffsetX;
        int top = this.posY + this.hitOffsetY;
        int otherLeft = other.posX + other.hitOffsetX;
        int otherTop = other.posY + other.hitOffsetY;
        if (left + 24 > otherLeft && top + 23 > otherTop && otherLeft + 24 > left && otherTop + 23 > top) {
            return true;
        }
        return false;
    }

    /**
     * Reacts to tile types 28 to 33 under the actor: in state 1 or 2 it lowers frameHeight and
     * hitOffsetY by 6 or 12 and moves to state 5; in state 0 with no stun running it traps the
     * actor.
     */
    public void interact() {
        int tileType = GameCanvas.extractBits(17, 24, GameCanvas.tileMap[this.cellY][this.cellX]);
        if (tileType >= 28 && tileType <= 33) {
            if (this.state == 1 || this.state == 2) {
                if (this.state == 2) {
                    this.hitOffsetY -= 12;
                    this.frameHeight -= 12;
                } else {
                    this.hitOffsetY -= 6;
                    this.frameHeight -= 6;
                }

                this.state = 5;
                this.moveMode = 0;
                this.frameIndex = 0;
                this.moveSpeed = this.savedSpeed;
                this.turnPending = true;
            } else if (this.state == 0 && this.stunTimer == 0) {
                // Trapping cancels any timed action and starts the 50-tick trap timer.
                this.actionCount = 0;
                this.actionTimer = 0;
                this.counter = 0;
                this.state = 3;
                this.frameIndex = 0;
                // The frame becomes 27 by 40; posX/posY move by (13 - frameWidth / 2, 40 -
                // frameHeight) in one direction and the hit box offsets by the same amount in the
                // other, so the hit box stays put. Freeing reverses this with the restored size.
                this.posX -= 13 - this.frameWidth / 2;
                this.hitOffsetX += 13 - this.frameWidth / 2;
                this.posY -= 40 - this.frameHeight;
                this.hitOffsetY += 40 - this.frameHeight;
                this.frameHeight = 40;
                this.frameWidth = 27;
                // Speed is saved before the trap's speed of 2 is set, so freeing can restore it.
                this.savedSpeed = this.moveSpeed;
                this.moveSpeed = 2;
                this.turnPending = true;
                this.currentTask = 0;
            }
        }

    }

    /**
     * Applies the tile under the actor in states 0, 1 and 5 only.
     */
    private void performAction(int tileType) {
        if (this.state != 2 && this.state != 3 && this.state != 4 && this.state != 6) {
            if (tileType >= 34 && tileType <= 42) {
                // Collecting a pickup clears all but the low 8 bits of the tile; the keyboard
                // actor scores 20 unless the type is 37.
                GameCanvas.tileMap[this.cellY][this.cellX] &= 255;
                if (this.side == 0 && tileType != 37) {
                    this.game.score += 20;
                }

                this.recentActions[this.recentIndex] = tileType;
                // recentIndex wraps after the fifth entry, so the buffer keeps the latest five
                // pickups.
                this.recentIndex = ++this.recentIndex >= this.recentActions.length ? 0 : this.recentIndex;
            }

            // game.applyItem is called for every tile type, not only for pickups.
            this.game.applyItem(this, tileType);
        }

    }

    /**
     * Called by tryMove when the actor runs into a tile with bit 30. Only non-creature actors act,
     * and only when the tile lacks bit 27 and game.isTileOccupied reports the cell ahead as free.
     */
    private void placeTile(int x, int y) {
        int row = y / this.game.tileHeight;
        int col = x / this.game.tileWidth;
        // dir is facing + 1 wrapped to 0..3, and (row + (dir - 2) % 2, col + (dir - 1) % 2) is the
        // cell ahead; Java's remainder keeps the sign, so facing 3 gives dir 0 and column - 1,
        // facing 0 gives row - 1, facing 1 column + 1 and facing 2 row + 1.
        int dir = this.facing + 1 >= 4 ? 0 : this.facing + 1;
        if ((this.kind < 4 || this.kind > 7) && (GameCanvas.tileMap[row][col] & 134217728) == 0 && !this.game.isTileOccupied(row + (dir - 2) % 2, col + (dir - 1) % 2)) {
            if (dir != 0 && dir != 1) {
                // The mask clears bits 20 to 27 before the new field is written; both branches set
                // bit 27, so later calls on the same tile do nothing while that bit stays set.
                GameCanvas.tileMap[row][col] &= -267386881;
                GameCanvas.tileMap[row][col] |= (0x20 | dir) << 22;
                // The cell ahead has the new tile value, raised by 2^26 here or lowered by 2^24 in
                // the other branch and with its low 8 bits masked off, ORed into it.
                GameCanvas.tileMap[row + (dir - 2) % 2][col + (dir - 1) % 2] |= GameCanvas.tileMap[row][col] + 67108864 & -256;
            } else {
                GameCanvas.tileMap[row][col] &= -267386881;
                GameCanvas.tileMap[row][col] |= (0x24 | dir) << 22;
                GameCanvas.tileMap[row + (dir - 2) % 2][col + (dir - 1) % 2] |= GameCanvas.tileMap[row][col] - 16777216 & -256;
            }
        }

    }

    private void pushTile(int x, int y) {
        int tile = GameCanvas.tileMap[y / this.game.tileHeight][x / this.game.tileWidth];
        // The bomb takes the pusher's facing as its turn even when it cannot move.
        this.game.actors[GameCanvas.extractBits(6, 10, tile)].bullets[GameCanvas.extractBits(11, 16, tile)].turn = this.facing;
        // The offsets ((facing-1)%2, (2-facing)%2) give the cell ahead for FACE_UP, FACE_RIGHT,
        // FACE_DOWN and FACE_LEFT. If the bomb can enter that cell, it is set to phase 3 and
        // slides.
        if (!this.game.actors[GameCanvas.extractBits(6, 10, tile)].bullets[GameCanvas.extractBits(11, 16, tile)].isOccupiedByPlayer(y / this.game.tileHeight + (this.facing - 1) % 2, x / this.game.tileWidth + (2 - this.facing) % 2)) {
            this.game.actors[GameCanvas.extractBits(6, 10, tile)].bullets[GameCanvas.extractBits(11, 16, tile)].phase = 3;
        }

    }

    /**
     * Collision step for the coming offset: builds the hit box (boxX, boxY, boxWidth by boxHeight)
     * after the move, checks its two leading corners with isBlocked, and when either is blocked
     * moves the actor itself and returns true. It returns false when the way is clear or the actor
     * is leaving a bomb tile, leaving updateState to apply the full offset.
     */
    public boolean tryMove(int boxX, int boxY, int boxWidth, int boxHeight) {
        int left = this.posX + boxX + this.offsetX;
        int right = this.posX + boxX + boxWidth + this.offsetX;
        int top = this.posY + boxY + this.offsetY;
        int bottom = this.posY + boxY + boxHeight + this.offsetY;
        // Clamps the box to the map so tile lookups stay in range; per axis only one side is
        // clamped in a call.
        if (left < 0) {
            left = 0;
        } else if (right >= this.game.mapPixelW) {
            right = this.game.mapPixelW - 1;
        }

        if (top < 0) {
            top = 0;
        } else if (bottom >= this.game.mapPixelH) {
            bottom = this.game.mapPixelH - 1;
        }

        int tileCol;
        int tileRow;
        int step;
        switch (this.facing) {
            case 0:
                // Moving up within a bomb tile: when the new and the current top edge both touch a
                // bomb and lie in the same tile row, the move is not treated as blocked, so an
                // actor can walk off a bomb it stands on.
                if ((this.isSpecialTile(left, top) || this.isSpecialTile(right, top)) && (this.isSpecialTile(left, top - this.offsetY) || this.isSpecialTile(right, top - this.offsetY)) && top / this.game.tileHeight == (top - this.offsetY) / this.game.tileHeight) {
                    break;
                }

                // Both corners blocked: the box is placed flush under the blocking row, bit-30
                // tiles go to placeTile, and an aligned bomb may be pushed.
                if (this.isBlocked(left, top) && this.isBlocked(right, top)) {
                    this.moveBy(0, (top / this.game.tileHeight + 1) * this.game.tileHeight - (this.getY() + boxY));
                    if ((GameCanvas.tileMap[top / this.game.tileHeight][left / this.game.tileWidth] & 1073741824) != 0) {
                        this.placeTile(left, top);
                    }

                    // A bomb is pushed only when both corners are on the same tile column, that
                    // is, when the actor is aligned with it. It also needs canPushBombs and the
                    // normal state.
                    if (this.canPushBombs && this.state == 0 && this.isSpecialTile(left, top) && this.isSpecialTile(right, top) && left / this.game.tileWidth == right / this.game.tileWidth) {
                        this.pushTile(left, top);
                    }

                    return true;
                }

                // Only the left corner blocked: slide right by at most moveSpeed toward the next
                // column, then spend the rest of the speed moving up. With 24-pixel tiles, left 46
                // and speed 6 the slide is 48 - 46 = 2 and the climb 4.
                if (this.isBlocked(left, top) && !this.isBlocked(right, top)) {
                    tileCol = left / this.game.tileWidth;
                    tileRow = top / this.game.tileHeight;
                    if ((tileCol + 1) * this.game.tileWidth - left >= this.moveSpeed) {
                        step = this.moveSpeed;
                    } else {
                        step = (tileCol + 1) * this.game.tileWidth - left;
                    }

                    this.moveBy(step, (tileRow + 1) * this.game.tileHeight - (this.getY() + boxY));
                    this.moveBy(0, -this.moveSpeed + step);
                    return true;
                }

                // Only the right corner blocked: the mirror case, sliding left until the right
                // edge sits one pixel short of the blocking column.
                if (!this.isBlocked(left, top) && this.isBlocked(right, top)) {
                    tileCol = right / this.game.tileWidth;
                    tileRow = top / this.game.tileHeight;
                    if (tileCol * this.game.tileWidth - right <= -this.moveSpeed) {
                        step = -this.moveSpeed;
                    } else {
                        step = tileCol * this.game.tileWidth - right - 1;
                    }

                    this.moveBy(step, (tileRow + 1) * this.game.tileHeight - (this.getY() + boxY));
                    this.moveBy(0, -this.moveSpeed - step);
                    return true;
                }
                break;
            // Moving right uses the same scheme on the right edge, sliding vertically around a
            // blocked corner.
            case 1:
                if ((this.isSpecialTile(right, top) || this.isSpecialTile(right, bottom)) && (this.isSpecialTile(right - this.offsetX, top) || this.isSpecialTile(right - this.offsetX, bottom)) && right / this.game.tileWidth == (right - this.offsetX) / this.game.tileWidth) {
                    break;
                }

                // Both right corners blocked: the right edge is placed one pixel left of the
                // blocking column.
                if (this.isBlocked(right, top) && this.isBlocked(right, bottom)) {
                    this.moveBy(right / this.game.tileWidth * this.game.tileWidth - (this.getX() + boxX + boxWidth) - 1, 0);
                    if ((GameCanvas.tileMap[bottom / this.game.tileHeight][right / this.game.tileWidth] & 1073741824) != 0) {
                        this.placeTile(right, bottom);
                    }

                    if (this.canPushBombs && this.state == 0 && this.isSpecialTile(right, bottom) && this.isSpecialTile(right, top) && top / this.game.tileHeight == bottom / this.game.tileHeight) {
                        this.pushTile(right, bottom);
                    }

                    return true;
                }

                // Only the top corner blocked: slide down by at most moveSpeed toward the next
                // row, then move right with what is left.
                if (this.isBlocked(right, top) && !this.isBlocked(right, bottom)) {
                    tileCol = right / this.game.tileWidth;
                    tileRow = top / this.game.tileHeight;
                    if ((tileRow + 1) * this.game.tileHeight - top >= this.moveSpeed) {
                        step = this.moveSpeed;
                    } else {
                        step = (tileRow + 1) * this.game.tileHeight - top;
                    }

                    this.moveBy(tileCol * this.game.tileWidth - (this.getX() + boxX + boxWidth) - 1, step);
                    this.moveBy(this.moveSpeed - step, 0);
                    return true;
                }

                if (!this.isBlocked(right, top) && this.isBlocked(right, bottom)) {
                    tileCol = right / this.game.tileWidth;
                    tileRow = bottom / this.game.tileHeight;
                    if (tileRow * this.game.tileHeight - bottom <= -this.moveSpeed) {
                        step = -this.moveSpeed;
                    } else {
                        step = tileRow * this.game.tileHeight - bottom - 1;
                    }

                    this.moveBy(tileCol * this.game.tileWidth - (this.getX() + boxX + boxWidth) - 1, step);
                    this.moveBy(this.moveSpeed + step, 0);
                    return true;
                }
                break;
            // Moving down mirrors the upward case on the bottom edge.
            case 2:
                if ((this.isSpecialTile(left, bottom) || this.isSpecialTile(right, bottom)) && (this.isSpecialTile(left, bottom - this.offsetY) || this.isSpecialTile(right, bottom - this.offsetY)) && bottom / this.game.tileHeight == (bottom - this.offsetY) / this.game.tileHeight) {
                    break;
                }

                if (this.isBlocked(left, bottom) && this.isBlocked(right, bottom)) {
                    this.moveBy(0, bottom / this.game.tileHeight * this.game.tileHeight - (this.getY() + boxY + boxHeight) - 1);
                    if ((GameCanvas.tileMap[bottom / this.game.tileHeight][left / this.game.tileWidth] & 1073741824) != 0) {
                        this.placeTile(left, bottom);
                    }

                    if (this.canPushBombs && this.state == 0 && this.isSpecialTile(left, bottom) && this.isSpecialTile(right, bottom) && left / this.game.tileWidth == right / this.game.tileWidth) {
                        this.pushTile(left, bottom);
                    }

                    return true;
                }

                if (this.isBlocked(left, bottom) && !this.isBlocked(right, bottom)) {
                    tileCol = left / this.game.tileWidth;
                    tileRow = bottom / this.game.tileHeight;
                    if ((tileCol + 1) * this.game.tileWidth - left >= this.moveSpeed) {
                        step = this.moveSpeed;
                    } else {
                        step = (tileCol + 1) * this.game.tileWidth - left;
                    }

                    this.moveBy(step, tileRow * this.game.tileHeight - (this.getY() + boxY + boxHeight) - 1);
                    this.moveBy(0, this.moveSpeed - step);
                    return true;
                }

                if (!this.isBlocked(left, bottom) && this.isBlocked(right, bottom)) {
                    tileCol = right / this.game.tileWidth;
                    tileRow = bottom / this.game.tileHeight;
                    if (tileCol * this.game.tileWidth - right <= -this.moveSpeed) {
                        step = -this.moveSpeed;
                    } else {
                        step = tileCol * this.game.tileWidth - right - 1;
                    }

                    this.moveBy(step, tileRow * this.game.tileHeight - (this.getY() + boxY + boxHeight) - 1);
                    this.moveBy(0, this.moveSpeed + step);
                    return true;
                }
                break;
            // Moving left mirrors the rightward case on the left edge.
            case 3:
                if ((this.isSpecialTile(left, top) || this.isSpecialTile(left, bottom)) && (this.isSpecialTile(left - this.offsetX, top) || this.isSpecialTile(left - this.offsetX, bottom)) && left / this.game.tileWidth == (left - this.offsetX) / this.game.tileWidth) {
                    break;
                }

                if (this.isBlocked(left, top) && this.isBlocked(left, bottom)) {
                    this.moveBy((left / this.game.tileWidth + 1) * this.game.tileWidth - (this.getX() + boxX), 0);
                    if ((GameCanvas.tileMap[top / this.game.tileHeight][left / this.game.tileWidth] & 1073741824) != 0) {
                        this.placeTile(left, top);
                    }

                    if (this.canPushBombs && this.state == 0 && this.isSpecialTile(left, top) && this.isSpecialTile(left, bottom) && top / this.game.tileHeight == bottom / this.game.tileHeight) {
                        this.pushTile(left, top);
                    }

                    return true;
                }

                if (this.isBlocked(left, top) && !this.isBlocked(left, bottom)) {
                    tileCol = left / this.game.tileWidth;
                    tileRow = top / this.game.tileHeight;
                    if ((tileRow + 1) * this.game.tileHeight - top >= this.moveSpeed) {
                        step = this.moveSpeed;
                    } else {
                        step = (tileRow + 1) * this.game.tileHeight - top;
                    }

                    this.moveBy((tileCol + 1) * this.game.tileWidth - (this.getX() + boxX), step);
                    this.moveBy(-this.moveSpeed + step, 0);
                    return true;
                }

                if (!this.isBlocked(left, top) && this.isBlocked(left, bottom)) {
                    tileCol = left / this.game.tileWidth;
                    tileRow = bottom / this.game.tileHeight;
                    if (tileRow * this.game.tileHeight - bottom <= -this.moveSpeed) {
                        step = -this.moveSpeed;
                    } else {
                        step = tileRow * this.game.tileHeight - bottom - 1;
                    }

                    this.moveBy((tileCol + 1) * this.game.tileWidth - (this.getX() + boxX), step);
                    this.moveBy(-this.moveSpeed - step, 0);
                    return true;
                }
                break;
            default:
                break;
        }

        // No corner blocked: the caller moves the full offset.
        return false;
    }

    // A* search limited to 20 expansions; the path is stored goal first
    public boolean findPath(int fromCol, int fromRow, int toCol, int toRow) {
        boolean found = false;
        int steps = 0;
        // A start equal to the goal counts as found at once.
        if (fromCol == toCol && fromRow == toRow) {
            return true;
        } else {
            this.path.removeAllElements();
            this.openList.removeAllElements();
            this.closedList.removeAllElements();
            this.startNode = new PathNode(fromCol, fromRow);
            this.goalNode = new PathNode(toCol, toRow);
            // fScore holds the steps from the start, hScore the Manhattan distance to the goal and
            // gScore their sum, which orders the open list; a goal 3 columns and 2 rows away gives
            // the start 0, 5 and 5.
            this.startNode.fScore = 0;
            this.startNode.hScore = Math.abs(toCol - fromCol) + Math.abs(toRow - fromRow);
            this.startNode.gScore = this.startNode.fScore + this.startNode.hScore;
            this.openList.addElement(this.startNode);

            while (this.openList.size() != 0) {
                // expandNeighbors keeps the open list sorted by gScore, so its first element is
                // the most promising node.
                this.currentNode = (PathNode) this.openList.firstElement();
                this.closedList.addElement(this.currentNode);
                this.openList.removeElementAt(0);
                if (this.currentNode.col == toCol && this.currentNode.row == toRow) {
                    // Following parent links from the goal adds cells goal first; the start cell,
                    // which has no parent, is added last.
                    while (this.currentNode.parent != null) {
                        this.path.addElement(this.currentNode);
                        this.currentNode = this.currentNode.parent;
                    }

                    this.path.addElement(this.currentNode);
                    found = true;
                    break;
                }

                // The goal must leave the open list within 20 expansions; longer or winding routes
                // report false even when they exist, and path stays empty.
                if (++steps >= 20) {
                    found = false;
                    break;
                }

                this.expandNeighbors();
            }

            return found;
        }
    }

    private void expandNeighbors() {
        // Neighbours are tried up, down, left, right, skipping map edges and obstacles.
        if (this.currentNode.row - 1 >= 0 && !this.isObstacle(this.currentNode.col, this.currentNode.row - 1)) {
            this.addNeighbor(this.currentNode.col, this.currentNode.row - 1);
        }

        if (this.currentNode.row + 1 < GameCanvas.mapRows && !this.isObstacle(this.currentNode.col, this.currentNode.row + 1)) {
            this.addNeighbor(this.currentNode.col, this.currentNode.row + 1);
        }

        if (this.currentNode.col - 1 >= 0 && !this.isObstacle(this.currentNode.col - 1, this.currentNode.row)) {
            this.addNeighbor(this.currentNode.col - 1, this.currentNode.row);
        }

        if (this.currentNode.col + 1 < GameCanvas.mapCols && !this.isObstacle(this.currentNode.col + 1, this.currentNode.row)) {
            this.addNeighbor(this.currentNode.col + 1, this.currentNode.row);
        }

        // Compares every pair (i, k) with k at or after i and swaps when the earlier node scores
        // higher, leaving the lowest gScore first.
        for (int i = 0; i < this.openList.size(); ++i) {
            for (int k = i; k < this.openList.size(); ++k) {
                if (((PathNode) this.openList.elementAt(i)).gScore > ((PathNode) this.openList.elementAt(k)).gScore) {
                    PathNode swap = (PathNode) this.openList.elementAt(i);
                    this.openList.setElementAt((PathNode) this.openList.elementAt(k), i);
                    this.openList.setElementAt(swap, k);
                }
            }
        }

    }

    private void addNeighbor(int col, int row) {
        // Every step costs 1. An open node gets this node as parent if the route is shorter, a
        // closed node found more cheaply is moved back to the open list, and otherwise a new node
        // is opened.
        int cost = this.currentNode.fScore + 1;
        PathNode node;
        if ((node = this.findOpenNode(col, row)) != null) {
            for (int i = 0; i < 4; ++i) {
                if (this.currentNode.children[i] == null) {
                    this.currentNode.children[i] = node;
                    break;
                }
            }

            // Only a strictly shorter step count re-parents a node.
            if (cost < node.fScore) {
                node.fScore = cost;
                node.gScore = cost + node.hScore;
                node.parent = this.currentNode;
            }

            return;
        }

        PathNode closed;
        if ((closed = this.findClosedNode(col, row)) != null) {
            for (int i = 0; i < 4; ++i) {
                if (this.currentNode.children[i] == null) {
                    this.currentNode.children[i] = closed;
                    break;
                }
            }

            if (cost < closed.fScore) {
                closed.fScore = cost;
                closed.gScore = cost + closed.hScore;
                closed.parent = this.currentNode;
                this.closedList.removeElement(closed);
                this.openList.addElement(closed);
            }

            return;
        }

        PathNode created = new PathNode(col, row);
        created.parent = this.currentNode;
        created.fScore = cost;
        // The heuristic is the Manhattan distance to goalNode, matching four-way movement.
        created.hScore = Math.abs(this.goalNode.col - col) + Math.abs(this.goalNode.row - row);
        created.gScore = cost + created.hScore;
        this.openList.addElement(created);

        for (int i = 0; i < 4; ++i) {
            if (this.currentNode.children[i] == null) {
                this.currentNode.children[i] = created;
                break;
            }
        }
    }

    /**
     * Linear search by cell; returns null when the cell is not on the open list.
     */
    private PathNode findOpenNode(int col, int row) {
        for (int i = 0; i < this.openList.size(); ++i) {
            PathNode node = (PathNode) this.openList.elementAt(i);
            if (col == node.col && row == node.row) {
                return node;
            }
        }

        return null;
    }

    /**
     * Linear search by cell; returns null when the cell has not been expanded.
     */
    private PathNode findClosedNode(int col, int row) {
        for (int i = 0; i < this.closedList.size(); ++i) {
            PathNode node = (PathNode) this.closedList.elementAt(i);
            if (col == node.col && row == node.row) {
                return node;
            }
        }

        return null;
    }

    /**
     * Cell version of isBlocked for path search: bit 31 makes a cell an obstacle, except in state
     * 2, where a bit-29 cell stays passable.
     */
    private boolean isObstacle(int col, int row) {
        int tile = GameCanvas.tileMap[row][col];
        if (this.state == 2) {
            if ((tile & Integer.MIN_VALUE) == 0 || (tile & 536870912) != 0) {
                return false;
            }

            return true;
        } else {
            if ((tile & Integer.MIN_VALUE) != 0) {
                return true;
            }

            return false;
        }
    }
}
