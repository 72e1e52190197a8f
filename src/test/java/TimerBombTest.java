/*
 * Tests that key 3 drops a timer bomb on the player's tile, costing one ammo, which vipCount
 * mirrors. The bomb stays in phase 0 for more than FlameSpreader.IDLE_LIMIT frames. A second key 3
 * sets phase 1, clears bulletSlot and puts flames on a neighbouring tile.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class TimerBombTest {

    @Test
    void keyThreeDropsATimerBombThatWaitsUntilKeyThreeAgain() {
        final Phone phone = Phone.onLevel(false);
        final GameCanvas game = phone.game;
        phone.openArena();
        final PlayerActor player = game.actors[0];
        Phone.place(player, 5, 5);
        int timers = player.ammo;
        assertTrue(timers > 0);

        phone.press(Canvas.KEY_NUM3);
        // The bomb is taken from bulletSlot right after the first press, since the second press
        // sets that slot to -1.
        final FlameSpreader bomb = player.bullets[player.bulletSlot];
        assertTrue(Phone.bomb(5, 5));
        assertEquals(1, GameCanvas.extractBits(5, 5, GameCanvas.tileMap[5][5]));
        assertEquals(timers - 1, player.ammo);
        assertEquals(timers - 1, GameCanvas.vipCount);

        phone.betweenFrames();
        Phone.place(player, 9, 9);
        // Running ten frames past IDLE_LIMIT shows the bomb does not go off by itself and stays
        // marked.
        phone.frames(FlameSpreader.IDLE_LIMIT + 10);
        assertEquals(0, bomb.phase);
        assertTrue(bomb.marked);

        phone.press(Canvas.KEY_NUM3);
        assertEquals(-1, player.bulletSlot);
        assertEquals(1, bomb.phase);
        assertTrue(Phone.flame(5, 6));
        Phone.waitFor("its flames are gone", () -> !bomb.marked);
        // Ammo is still one less after the flames are gone, so setting the bomb off costs nothing
        // more.
        assertEquals(timers - 1, player.ammo);
    }
}
