/**
 * Models one placed charge on the shared GameCanvas.tileMap grid, which waits, bursts into four
 * arms, shows them briefly and then clears them. update() is the per-tick driver: phase 0 counts
 * idle ticks and animates the centre tile, phase 1 runs a short display and then calls dissolve,
 * and phase 3 slides the charge one tile per call until stopped. explode() grows the arms a tile
 * per round through extendSegment, which halts an arm at the map edge or at a cell with the top
 * bit set, and may hit that cell or set off another bullet found there. Most tile writes here keep
 * only a cell's low 8 bits and then OR a frame value into the bits above them.
 */
public class FlameSpreader {

    static final int DIR_NORTH = 0;

    static final int DIR_WEST  = 1;

    static final int DIR_SOUTH = 2;

    static final int DIR_EAST  = 3;

    /**
     * Number of phase-0 update calls after which the charge explodes by itself, unless stalled is
     * set.
     */
    static final int IDLE_LIMIT = 30;

    int      tileX;       // X tile
    int      tileY;       // Y tile
    int      phase;       // State (0 = waiting, 1 = spread, 3 = moving)
    boolean  marked;
    boolean  stalled;     // Keeps update() from spreading on its own
    int      stepCount;   // Animation frame (0..2)
    int      length;      // Spread range
    int      shade;       // Base tile frame
    int      turn;        // Direction


    /**
     * Frame codes already shifted into bits 8 and up: indexes 0 to 3 are the arm tips for north,
     * west, south and east, 4 is the body frame of north and south arms and 5 of west and east
     * arms; the centre ends with whichever body frame the last arm wrote.
     */
    static int[] SPREAD_TILES = { 0x1C00, 0x1D00, 0x1E00, 0x1F00, 0x2000, 0x2100 };

    /**
     * Counts phase-0 ticks; explode resets it, and so does a blocked slide in phase 3.
     */
    int idleTicks = 0;

    /**
     * Tiles covered by each arm, indexed by the DIR_ constants and not counting the centre;
     * dissolve reads these to know which cells to clear.
     */
    int[] segmentLengths = { 0, 0, 0, 0 };
    /**
     * Set once an arm meets an edge or a blocking cell, so later rounds of explode stop growing
     * that arm.
     */
    boolean[] segmentStopped = { false, false, false, false };

    /**
     * Owner of the charge: dissolve returns a shot to its bulletsLeft, its side decides whether
     * hits score, and model.game gives access to the actors.
     */
    PlayerActor model; // Parent player


    /**
     * The fourth argument becomes tileX, the first index into tileMap, and the second becomes
     * tileY; the charge starts idle in phase 0 with every arm at length 0.
     */
    public FlameSpreader(PlayerActor owner, int ty, int tx, int range){
        model = owner;
        tileX = tx;      
        tileY = ty;
        length = range;  
        marked = false;
        stalled = false;
        turn = DIR_NORTH;
    }

    /**
     * Clears every arm cell and the centre back to their low 8 bits, then puts the charge back in
     * phase 0 with fresh arm arrays and gives the owner one shot back.
     */
    public void dissolve(boolean count){
        // Java's % keeps the sign of the dividend, so (n - 2) % 2 and (n - 1) % 2 give offsets (0,
        // -1) for n = 0, (-1, 0) for 1, (0, 1) for 2 and (1, 0) for 3; a north arm of length 2
        // thus clears [tileX][tileY-1] and [tileX][tileY-2], the same cells extendSegment painted.
        for(int n = 0; n < segmentLengths.length; n++)
            for(int s = 1; s <= segmentLengths[n]; s++)
                GameCanvas.tileMap[tileX + (n - 2) % 2 * s][tileY + (n - 1) % 2 * s] &= 255;
        GameCanvas.tileMap[tileX][tileY] &= 255;
        // count is false when the flame is cleared without it counting toward pendingEffectCount.
        if(count)
            GameCanvas.pendingEffectCount ++;
        phase = 0;
        stepCount = 0;
        marked = false;
        stalled = false;
        // New arrays so the next explode starts every arm from zero and unstopped.
        segmentLengths = new int[] { 0, 0, 0, 0 };
        segmentStopped = new boolean[]{ false, false, false, false };
        model.bulletsLeft ++;
    }

    /**
     * Grows the arms in rounds: each round extends every unstopped arm by one tile, so with length
     * 3 on an open board each arm reaches 3 tiles, while a blocked arm keeps its last open tile.
     * Arms grow interleaved, so a chain explosion set off in one arm happens before the other arms
     * finish.
     */
    public void explode(){
        for(int i = 0; i < length; i++)
            for(int d = 0; d < segmentLengths.length; d++){
                if(!segmentStopped[d]){
                    segmentLengths[d] ++;
                    extendSegment(d);
                }
                advanceSegment(d);
            }
        phase = 1;
        stepCount = 0;
        idleTicks = 0;
        // Registers the charge in GameCanvas.pendingEffects; phase 1 then lets update run out the
        // display.
        GameCanvas.pendingEffects.addElement(this);
    }

    public void update(){
        switch(phase){
            case 0:{
                idleTicks ++;
                if(idleTicks >= IDLE_LIMIT && !stalled){ // Spread once the idle limit is reached
                    explode();
                    return;
                }
                // stepCount cycles 0, 1, 2, 0, so the centre shows frames shade, shade + 1 and
                // shade + 2 in turn.
                stepCount = stepCount >= 2 ? 0 : stepCount + 1;
                // A centre whose bits 17 to 24 read 11 keeps its current frame.
                if(GameCanvas.extractBits(17, 24, GameCanvas.tileMap[tileX][tileY]) != 11){
                    GameCanvas.tileMap[tileX][tileY] &= 255;
                    GameCanvas.tileMap[tileX][tileY] |= (shade + stepCount) << 8;
                }
                break;
            }
            case 1:{
                // explode left stepCount at 0, so the arms stay for two calls (0 to 1, then 1 to
                // 2) and the third call dissolves them with count set.
                if(stepCount < 2)
                    stepCount ++;
                else
                    dissolve(true);
                break;
            }
            case 3:{
                // The step added to (tileX, tileY) is ((turn - 1) % 2, (2 - turn) % 2): turn 0
                // gives (-1, 0), 1 gives (0, 1), 2 gives (1, 0) and 3 gives (0, -1). A true result
                // halts the slide and returns the charge to phase 0 with a fresh idle count.
                if(isOccupiedByPlayer(tileX + (turn - 1) % 2, tileY +(2 - turn) % 2)){
                    idleTicks = 0;
                    phase = 0;
                    return;
                }
                // The old cell is cleared before the move; the new cell gets shade << 8 through
                // setTileBits, called with tileY first.
                GameCanvas.tileMap[tileX][tileY] &= 255;
                tileX += (turn - 1) % 2;
                tileY += (2 - turn) % 2;
                GameCanvas.setTileBits(tileY, tileX, shade << 8);
            }
        }
    }

    /**
     * Returns true when the target is outside the map (first index checked against mapRows, second
     * against mapCols), has the top bit set, reads 34 to 42 or 11 in bits 17 to 24, or holds an
     * active actor. For any other cell it returns false if some active actor stands elsewhere, and
     * true if no actor is active.
     */
    public boolean isOccupiedByPlayer(int y, int x){
        boolean empty = true;
        if(y >= 0 && y < GameCanvas.mapRows && x >= 0 && x < GameCanvas.mapCols){
            int value = GameCanvas.extractBits(17, 24, GameCanvas.tileMap[y][x]);
            if((GameCanvas.tileMap[y][x] & 0x80000000) == 0)
                if(value < 34 || value > 42)
                    if(value != 11){
                        for(int i = 0; i < model.game.actors.length; i++)
                            if(model.game.actors[i].active)
                                if(model.game.actors[i].cellY == y && model.game.actors[i].cellX == x)
                                    return true;
                                else
                                    empty = false;
                    }
        }
        return empty;
    }

    private void advanceSegment(int s){
    }

    /**
     * Moves arm s to the cell segmentLengths[s] away from the centre, after explode has already
     * incremented that length. All four cases follow the same steps with mirrored coordinates; the
     * north case is described in full.
     */
    private void extendSegment(int s){
        switch(s){
            case DIR_NORTH:
                // Off the map: undo the increment and freeze the arm; an arm frozen at length 0
                // still marks the centre with its body frame.
                if(tileY - segmentLengths[DIR_NORTH] < 0){
                    segmentLengths[DIR_NORTH] --;
                    segmentStopped[DIR_NORTH] = true;
                    if(segmentLengths[DIR_NORTH] == 0){
                        GameCanvas.tileMap[tileX][tileY] &= 255;
                        GameCanvas.tileMap[tileX][tileY] |= SPREAD_TILES[4];
                    }
                    break;
                }
                int l = GameCanvas.tileMap[tileX][tileY - segmentLengths[DIR_NORTH]];
                // A set top bit blocks the arm; undoing the length keeps dissolve from clearing
                // the blocking cell.
                if((l & 0x80000000) != 0){
                    segmentLengths[DIR_NORTH] --;
                    segmentStopped[DIR_NORTH] = true;
                    if(segmentLengths[DIR_NORTH] == 0){
                        GameCanvas.tileMap[tileX][tileY] &= 255;
                        GameCanvas.tileMap[tileX][tileY] |= SPREAD_TILES[4];
                    }
                    // Bit 29 sends the cell to onFlameHit, except when bit 30 is also set and bits
                    // 6 to 8 are non-zero.
                    if((l & 0x20000000) != 0){
                        if((l & 0x40000000) != 0)
                            if(GameCanvas.extractBits(6, 8, l) != 0) break;
                        // The length was already decremented, so tileY - length - 1 is the blocked
                        // cell itself: a length of 3 drops to 2 and the hit lands at tileY - 3.
                        model.game.onFlameHit(tileX, tileY - segmentLengths[DIR_NORTH] - 1);
                        // Only an owner whose side is 0 earns the 20 points.
                        if(model.side == 0)
                            model.game.score += 20;
                        break;
                    }
                    // For bits 17 to 24 of 25 to 27 or 11, bits 6 to 10 pick an actor and bits 11
                    // to 16 a slot in its bullets array; that bullet explodes at once, which can
                    // cascade, and a matching bulletSlot is cleared to -1.
                    if((GameCanvas.extractBits(17, 24, l) >= 25 && GameCanvas.extractBits(17, 24, l) <= 27) || GameCanvas.extractBits(17, 24, l) == 11){
                        model.game.actors[GameCanvas.extractBits(6, 10, l)].bullets[GameCanvas.extractBits(11, 16, l)].explode();
                        if(GameCanvas.extractBits(11, 16, l) == model.game.actors[GameCanvas.extractBits(6, 10, l)].bulletSlot)
                            model.game.actors[GameCanvas.extractBits(6, 10, l)].bulletSlot = -1;
                    }
                    break;
                }
                // Open cell: paint the tip frame here and turn the previous tip, or the centre
                // when the length is 1, into the body frame.
                GameCanvas.tileMap[tileX][tileY - segmentLengths[DIR_NORTH]] &= 255;
                GameCanvas.tileMap[tileX][tileY - segmentLengths[DIR_NORTH]] |= SPREAD_TILES[0];
                GameCanvas.tileMap[tileX][tileY - segmentLengths[DIR_NORTH] + 1] &= 255;
                GameCanvas.tileMap[tileX][tileY - segmentLengths[DIR_NORTH] + 1] |= SPREAD_TILES[4];
                break;
            // Same steps along the first index with tileX decreasing and body frame
            // SPREAD_TILES[5].
            case DIR_WEST:
                if(tileX - segmentLengths[DIR_WEST] < 0){
                    segmentLengths[DIR_WEST] --;
                    segmentStopped[DIR_WEST] = true;
                    if(segmentLengths[DIR_WEST] == 0){
                        GameCanvas.tileMap[tileX][tileY] &= 255;
                        GameCanvas.tileMap[tileX][tileY] |= SPREAD_TILES[5];
                    }
                    break;
                }
                l = GameCanvas.tileMap[tileX - segmentLengths[DIR_WEST]][tileY];
                if((l & 0x80000000) != 0){
                    segmentLengths[DIR_WEST] --;
                    segmentStopped[DIR_WEST] = true;
                    if(segmentLengths[DIR_WEST] == 0){
                        GameCanvas.tileMap[tileX][tileY] &= 255;
                        GameCanvas.tileMap[tileX][tileY] |= SPREAD_TILES[5];
                    }
                    if((l & 0x20000000) != 0){
                        if((l & 0x40000000) != 0)
                            if(GameCanvas.extractBits(6, 8, l) != 0) break;
                        model.game.onFlameHit(tileX - segmentLengths[DIR_WEST] - 1, tileY);
                        if(model.side == 0)
                            model.game.score += 20;
                        break;
                    }
                    if((GameCanvas.extractBits(17, 24, l) >= 25 && GameCanvas.extractBits(17, 24, l) <= 27) || GameCanvas.extractBits(17, 24, l) == 11){
                        model.game.actors[GameCanvas.extractBits(6, 10, l)].bullets[GameCanvas.extractBits(11, 16, l)].explode();
                        if(GameCanvas.extractBits(11, 16, l) == model.game.actors[GameCanvas.extractBits(6, 10, l)].bulletSlot)
                            model.game.actors[GameCanvas.extractBits(6, 10, l)].bulletSlot = -1;
                    }
                    break;
                }
                GameCanvas.tileMap[tileX - segmentLengths[DIR_WEST]][tileY] &= 255;
                GameCanvas.tileMap[tileX - segmentLengths[DIR_WEST]][tileY] |= SPREAD_TILES[1];
                GameCanvas.tileMap[tileX - segmentLengths[DIR_WEST] + 1][tileY] &= 255;
                GameCanvas.tileMap[tileX - segmentLengths[DIR_WEST] + 1][tileY] |= SPREAD_TILES[5];
                break;
            // Same steps with tileY increasing; the bound is mapCols because tileY is the second
            // tileMap index.
            case DIR_SOUTH:
                if(tileY + segmentLengths[DIR_SOUTH] >= GameCanvas.mapCols){
                    segmentLengths[DIR_SOUTH] --;
                    segmentStopped[DIR_SOUTH] = true;
                    if(segmentLengths[DIR_SOUTH] == 0){
                        GameCanvas.tileMap[tileX][tileY] &= 255;
                        GameCanvas.tileMap[tileX][tileY] |= SPREAD_TILES[4];
                    }
                    break;
                }
                l = GameCanvas.tileMap[tileX][tileY + segmentLengths[DIR_SOUTH]];
                if((l & 0x80000000) != 0){
                    segmentLengths[DIR_SOUTH] --;
                    segmentStopped[DIR_SOUTH] = true;
                    if(segmentLengths[DIR_SOUTH] == 0){
                        GameCanvas.tileMap[tileX][tileY] &= 255;
                        GameCanvas.tileMap[tileX][tileY] |= SPREAD_TILES[4];
                    }
                    if((l & 0x20000000) != 0){
                        if((l & 0x40000000) != 0)
                            if(GameCanvas.extractBits(6, 8, l) != 0) break;
                        model.game.onFlameHit(tileX, tileY + segmentLengths[DIR_SOUTH] + 1);
                        if(model.side == 0)
                            model.game.score += 20;
                        break;
                    }
                    if((GameCanvas.extractBits(17, 24, l) >= 25 && GameCanvas.extractBits(17, 24, l) <= 27) || GameCanvas.extractBits(17, 24, l) == 11){
                        model.game.actors[GameCanvas.extractBits(6, 10, l)].bullets[GameCanvas.extractBits(11, 16, l)].explode();
                        if(GameCanvas.extractBits(11, 16, l) == model.game.actors[GameCanvas.extractBits(6, 10, l)].bulletSlot)
                            model.game.actors[GameCanvas.extractBits(6, 10, l)].bulletSlot = -1;
                    }
                    break;
                }
                GameCanvas.tileMap[tileX][tileY + segmentLengths[DIR_SOUTH]] &= 255;
                GameCanvas.tileMap[tileX][tileY + segmentLengths[DIR_SOUTH]] |= SPREAD_TILES[2];
                // Going south the previous tip sits at length - 1, the opposite sign from north.
                GameCanvas.tileMap[tileX][tileY + segmentLengths[DIR_SOUTH] - 1] &= 255;
                GameCanvas.tileMap[tileX][tileY + segmentLengths[DIR_SOUTH] - 1] |= SPREAD_TILES[4];
                break;
            // Same steps with tileX increasing, bounded by mapRows.
            case DIR_EAST:
                if(tileX + segmentLengths[DIR_EAST] >= GameCanvas.mapRows){
                    segmentLengths[DIR_EAST] --;
                    segmentStopped[DIR_EAST] = true;
                    if(segmentLengths[DIR_EAST] == 0){
                        GameCanvas.tileMap[tileX][tileY] &= 255;
                        GameCanvas.tileMap[tileX][tileY] |= SPREAD_TILES[5];
                    }
                    break;
                }
                l = GameCanvas.tileMap[tileX + segmentLengths[DIR_EAST]][tileY];
                if((l & 0x80000000) != 0){
                    segmentLengths[DIR_EAST] --;
                    segmentStopped[DIR_EAST] = true;
                    if(segmentLengths[DIR_EAST] == 0){
                        GameCanvas.tileMap[tileX][tileY] &= 255;
                        GameCanvas.tileMap[tileX][tileY] |= SPREAD_TILES[5];
                    }
                    if((l & 0x20000000) != 0){
                        if((l & 0x40000000) != 0)
                            if(GameCanvas.extractBits(6, 8, l) != 0) break;
                        model.game.onFlameHit(tileX + segmentLengths[DIR_EAST] + 1, tileY);
                        if(model.side == 0)
                            model.game.score += 20;
                        break;
                    }
                    if((GameCanvas.extractBits(17, 24, l) >= 25 && GameCanvas.extractBits(17, 24, l) <= 27) || GameCanvas.extractBits(17, 24, l) == 11){
                        model.game.actors[GameCanvas.extractBits(6, 10, l)].bullets[GameCanvas.extractBits(11, 16, l)].explode();
                        if(GameCanvas.extractBits(11, 16, l) == model.game.actors[GameCanvas.extractBits(6, 10, l)].bulletSlot)
                            model.game.actors[GameCanvas.extractBits(6, 10, l)].bulletSlot = -1;
                    }
                    break;
                }
                GameCanvas.tileMap[tileX + segmentLengths[DIR_EAST]][tileY] &= 255;
                GameCanvas.tileMap[tileX + segmentLengths[DIR_EAST]][tileY] |= SPREAD_TILES[3];
                GameCanvas.tileMap[tileX + segmentLengths[DIR_EAST] - 1][tileY] &= 255;
                GameCanvas.tileMap[tileX + segmentLengths[DIR_EAST] - 1][tileY] |= SPREAD_TILES[5];
                break;
        }
    }

    public void setMarked(boolean f){
        marked = f;
    }

    public boolean getMarked(){
        return marked;
    }

}
