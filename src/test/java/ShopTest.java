/*
 * Tests the shop that the right soft key opens during play. Its cursor cycles through four goods
 * with purchaseType 2, 3, 5 and 6 and shows each good's description. Music stops while the shop is
 * open and starts again when it closes. The buy helper pays for each good in turn; the test then
 * checks that ammo and lives rise by ten in total and that loadData restores those totals. With
 * high counts, the shop answers with enoughMessage instead of selling.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class ShopTest {

    /** Opens the shop, moves its cursor to a good and pays for it, then closes the shop. */
    static void buy(Phone phone, int steps) {
        phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < steps; i++) {
            phone.press(phone.key(Canvas.RIGHT));
        }
        phone.pay();
        assertEquals(2, phone.game.dialogStep);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.game.gameState);
    }

    @Test
    void theLevelsShopSellsItsFourGoodsAndRefusesTooMany() {
        final Phone phone = Phone.onLevel(true);
        final GameCanvas game = phone.game;
        phone.openArena();
        final PlayerActor player = game.actors[0];

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, game.gameState);
        assertTrue(game.dialogOpen);
        assertEquals(2, game.purchaseType);
        assertTrue(game.sceneCtl.musicPlayer.getState() != Player.STARTED);
        // From type 2 the right key visits 3, 5 and 6 and wraps back to 2; one left from 2 wraps
        // to 6, and three more lefts return to 2.
        int[] types = {3, 5, 6, 2};
        for (int type : types) {
            phone.press(phone.key(Canvas.RIGHT));
            assertEquals(type, game.purchaseType);
            assertEquals(game.purchaseDescriptions[type], game.text);
        }
        phone.press(phone.key(Canvas.LEFT));
        assertEquals(6, game.purchaseType);
        phone.press(phone.key(Canvas.LEFT));
        phone.press(phone.key(Canvas.LEFT));
        phone.press(phone.key(Canvas.LEFT));
        assertEquals(2, game.purchaseType);
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(game.dialogOpen);
        assertEquals(1, game.gameState);
        assertEquals(Player.STARTED, game.sceneCtl.musicPlayer.getState());

        int timers = player.ammo;
        int ice = player.lives;
        buy(phone, 0);
        buy(phone, 1);
        buy(phone, 2);
        buy(phone, 3);
        assertEquals(timers + 10, player.ammo);
        assertEquals(ice + 10, player.lives);
        // After loadData the static vipCount and goldCount equal the new ammo and lives, so the
        // purchases were stored.
        game.loadData();
        assertEquals(timers + 10, GameCanvas.vipCount);
        assertEquals(ice + 10, GameCanvas.goldCount);
        assertFalse(game.smsEnabled);
        assertFalse(game.helpEnabled);

        // Enough is enough.
        phone.betweenFrames();
        // With ammo at 90 and lives at 95, the first two goods show enoughMessage, paying changes
        // neither value, and the dialog falls back to step 0.
        player.ammo = 90;
        player.lives = 95;
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(game.enoughMessage, game.text);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(90, player.ammo);
        phone.press(phone.key(Canvas.RIGHT));
        assertEquals(game.enoughMessage, game.text);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(95, player.lives);
        assertEquals(0, game.dialogStep);
    }
}
