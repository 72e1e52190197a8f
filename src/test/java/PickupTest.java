/*
 * Writes each pickup straight into the tile under the player, then reads the player's fields.
 * Pickups 34 to 36 raise speed, bomb limit and range up to their limits. Pickups 38 and 40 add to
 * a player count and to a static total. Pickup 37 starts a timed effect with a marker, 39 allows
 * pushing bombs, and 41 and 42 start two rides.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class PickupTest {


    /** Lays a pickup under the player and waits until it is taken. */
    static void take(Phone phone, int pickup) {
        final PlayerActor player = phone.game.actors[0];
        phone.betweenFrames();
        final int row = player.cellY;
        final int col = player.cellX;
        // The whole tile is replaced, and its object value drops to 0 once the player takes the
        // pickup.
        GameCanvas.tileMap[row][col] = pickup << 8 | 1;
        Phone.waitFor("pickup " + pickup + " is taken", () -> Phone.object(row, col) == 0);
        // The next pass starts, then the one after: the tick after the pickup has run in full.
        phone.frames(2);
    }

    @Test
    void pickupsRaiseStatsUpToTheLimitsCountAndGiveEffects() {
        final Phone phone = Phone.onLevel(false);
        final GameCanvas game = phone.game;
        phone.openArena();
        final PlayerActor player = game.actors[0];
        Phone.place(player, 5, 1);

        take(phone, 34);
        // One 34 brings moveSpeed to 8. One 35 lifts both the limit and the stock of bombs to 2,
        // and one 36 lifts the range to 2.
        assertEquals(8, player.moveSpeed);
        take(phone, 35);
        assertEquals(2, player.bombLimit);
        assertEquals(2, player.bulletsLeft);
        take(phone, 36);
        assertEquals(2, player.blastRange);
        player.moveSpeed = player.speedLimit;
        player.bombLimit = player.bombPoolSize;
        player.blastRange = player.rangeLimit;
        take(phone, 34);
        take(phone, 35);
        take(phone, 36);
        assertEquals(player.speedLimit, player.moveSpeed);
        assertEquals(player.bombPoolSize, player.bombLimit);
        assertEquals(player.rangeLimit, player.blastRange);

        // ice and timers hold the values from before pickups 38 and 40. Each must rise by exactly
        // one, on the player and in the matching static count.
        int ice = player.lives;
        int timers = player.ammo;
        take(phone, 38);
        take(phone, 40);
        assertEquals(ice + 1, player.lives);
        assertEquals(ice + 1, GameCanvas.goldCount);
        assertEquals(timers + 1, player.ammo);
        assertEquals(timers + 1, GameCanvas.vipCount);

        // The spray: bombs drop by themselves, or the keys swap, for a while, with the marker.
        phone.betweenFrames();
        player.blastRange = 1;
        player.bombLimit = 1;
        player.bulletsLeft = 1;
        take(phone, 37);
        // The effect lasts between 1 and 99 ticks. Its kind, 1 or 2 in actionCount, may come out
        // either way, so both branches are checked.
        assertTrue(player.actionTimer > 0 && player.actionTimer < 100, "timer " + player.actionTimer + " effect " + player.actionCount + " state " + player.state);
        // The marker's pixel is found in screen terms, with the camera subtracted. It lies 6 left
        // of the figure's centre plus 7, and 14 above its top plus 6.
        final int markerX = player.posX - game.cameraX + player.frameWidth / 2 - 6 + 7;
        final int markerY = player.posY - game.cameraY - 14 + 6;
        Phone.waitFor("the spray's marker", () -> phone.pixel(markerX, markerY) == 0xc800c8);
        if (player.actionCount == 1) {
            Phone.waitFor("a bomb drops by itself", () -> player.bulletsLeft == 0);
        } else {
            assertEquals(2, player.actionCount);
            phone.press(phone.key(Canvas.UP));
            assertEquals(PlayerActor.FACE_DOWN, player.facing);
            phone.press(phone.key(Canvas.RIGHT));
            assertEquals(PlayerActor.FACE_LEFT, player.facing);
        }
        phone.betweenFrames();
        // A timer of 1 ends the effect on the next tick, and the player moves to row 9, column 9,
        // away from any dropped bomb.
        player.actionTimer = 1;
        Phone.place(player, 9, 9);
        Phone.waitFor("the spray wears off", () -> player.actionTimer == 0 && player.actionCount == 0);
        Phone.waitFor("the dropped bomb is gone", () -> player.bulletsLeft == player.bombLimit);

        // The glove: walking into a bomb pushes it until it meets a wall.
        Phone.waitFor("the dropped bombs are gone", () -> player.bulletsLeft == player.bombLimit);
        phone.openArena();
        GameCanvas.tileMap[8][10] = Phone.WALL;
        Phone.place(player, 8, 5);
        take(phone, 39);
        assertTrue(player.canPushBombs);
        phone.press(phone.key(Canvas.FIRE));
        phone.betweenFrames();
        Phone.place(player, 8, 3);
        int right = phone.key(Canvas.RIGHT);
        phone.hold(right);
        // The pushed bomb slides from column 5 to column 9, next to the wall at column 10, leaving
        // its first cell empty.
        Phone.waitFor("the bomb slides to the wall", () -> Phone.bomb(8, 9));
        phone.release(right);
        assertEquals(0, Phone.object(8, 5));

        // The two rides.
        phone.betweenFrames();
        Phone.place(player, 2, 2);
        int speed = player.moveSpeed;
        take(phone, 41);
        assertEquals(1, player.state);
        assertEquals(6, player.moveSpeed);
        // A flame throws the rider off.
        phone.betweenFrames();
        GameCanvas.tileMap[2][2] = 28 << 8 | 1;
        // A flame under the rider gives state 5. State 0 and the speed from before the ride follow
        // once the test clears the flame.
        Phone.waitFor("the rider is thrown off", () -> player.state == 5);
        GameCanvas.tileMap[2][2] = 1;
        Phone.waitFor("the ride ends", () -> player.state == 0);
        assertEquals(speed, player.moveSpeed);
        phone.betweenFrames();
        Phone.place(player, 2, 4);
        take(phone, 42);
        assertEquals(2, player.state);
        assertEquals(12, player.moveSpeed);
    }
}
