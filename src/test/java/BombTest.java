/*
 * Plays one blast on an emptied level: with a bomb limit and a range of 2, the player drops two
 * bombs, is refused a third, and stands in the first blast. The test then checks how far the blast
 * reaches, where a wall stops it, the block it breaks, its chain into the second bomb and the
 * return of both bombs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class BombTest {

    static final int BLOCK = 0xA0000000 | 12 << 16 | 14 << 8 | 1;

    @Test
    void bombsSpreadToTheirRangeStopAtWallsBreakBlocksChainAndTrap() {
        final Phone phone = Phone.onLevel(false);
        final GameCanvas game = phone.game;
        phone.openArena();
        final PlayerActor player = game.actors[0];
        GameCanvas.tileMap[5][6] = Phone.WALL;
        GameCanvas.tileMap[3][5] = BLOCK;
        player.bombLimit = 2;
        player.bulletsLeft = 2;
        player.blastRange = 2;
        int ok = phone.key(Canvas.FIRE);

        Phone.place(player, 5, 5);
        phone.press(ok);
        assertTrue(Phone.bomb(5, 5));
        phone.betweenFrames();
        Phone.place(player, 7, 5);
        phone.press(Canvas.KEY_NUM5);
        assertTrue(Phone.bomb(7, 5));
        // No more bombs at once than the limit.
        phone.betweenFrames();
        Phone.place(player, 0, 0);
        phone.press(ok);
        assertEquals(0, Phone.object(0, 0));
        assertEquals(0, player.bulletsLeft);

        final FlameSpreader first = player.bullets[0];
        final FlameSpreader second = player.bullets[1];
        phone.betweenFrames();
        Phone.place(player, 5, 3);
        Phone.waitFor("the first bomb goes off", () -> first.phase == 1);
        // The second bomb lies two rows below the first, inside range 2. It therefore goes off on
        // the same tick, before its own idle count reaches IDLE_LIMIT.
        assertEquals(1, second.phase);
        assertTrue(second.idleTicks < FlameSpreader.IDLE_LIMIT);
        assertTrue(Phone.flame(5, 5) && Phone.flame(4, 5) && Phone.flame(5, 4) && Phone.flame(5, 3) && Phone.flame(6, 5));
        // Rightwards the flame stops at the wall on column 6, which keeps its value 13, so column
        // 7 stays empty. Column 2 is three cells to the left, past the range.
        assertEquals(13, Phone.object(5, 6));
        assertEquals(0, Phone.object(5, 7));
        assertEquals(0, Phone.object(5, 2));
        assertEquals(0, GameCanvas.tileMap[3][5] & 0x20000000);
        Phone.waitFor("the player is trapped", () -> player.state == 3);
        Phone.waitFor("the flames are gone", () -> !first.marked && !second.marked);
        assertEquals(2, player.bulletsLeft);
        assertEquals(0, Phone.object(5, 4));
    }
}
