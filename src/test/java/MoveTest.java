/*
 * Checks walking on an emptied level. A held direction key moves the player up to a wall's edge
 * and release stops it, and an upward step that stands partly under an open cell slides round a
 * wall's corner onto that cell.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class MoveTest {


    @Test
    void heldKeyWalksWallsStopCornersSlideReleaseStops() {
        final Phone phone = Phone.onLevel(false);
        final GameCanvas game = phone.game;
        phone.openArena();
        final PlayerActor player = game.actors[0];
        GameCanvas.tileMap[5][8] = Phone.WALL;
        GameCanvas.tileMap[4][3] = Phone.WALL;
        Phone.place(player, 5, 5);

        int right = phone.key(Canvas.RIGHT);
        phone.hold(right);
        // The hit box is 24 pixels wide. Its right edge at 8 * 24 - 1 = 191 is the last pixel
        // before the wall cell at column 8, while the player's cell is 7.
        Phone.waitFor("the wall stops the walk", () -> player.cellX == 7
                && player.posX + player.hitOffsetX + 23 == 8 * 24 - 1);
        phone.frames(3);
        assertEquals(7, player.cellX);
        assertEquals(8 * 24 - 1, player.posX + player.hitOffsetX + 23);
        phone.release(right);
        phone.frames(2);
        assertEquals(0, player.moveMode);

        // Two thirds of the box stand under the open cell: walking up slides round the wall's corner.
        phone.betweenFrames();
        Phone.place(player, 5, 3);
        // Column 3 starts at x 72, so adding 16 spans the box over 88 to 111. That puts 8 pixels
        // under the wall at column 3 and 16 under open column 4.
        player.posX += 16;
        phone.hold(Canvas.KEY_NUM2);
        Phone.waitFor("the slide round the corner", () -> player.cellX == 4 && player.cellY == 3);
        phone.release(Canvas.KEY_NUM2);
        phone.frames(2);
        int y = player.posY;
        phone.frames(3);
        assertEquals(y, player.posY);
        // After the slide, the box is aligned to column 4 at x 96 and stands still.
        assertEquals(4 * 24, player.posX + player.hitOffsetX);
        assertTrue(player.moveMode == 0);
    }
}
