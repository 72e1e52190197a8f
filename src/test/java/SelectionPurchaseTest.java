/*
 * After the first run, buys figure 5 and then the teammate on the selection screen, each through
 * its own purchase dialog. A cancelled purchase leaves the choice blocked, a paid one lets it
 * through, and two flags read back afterwards stay false.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class SelectionPurchaseTest {

    @Test
    void afterTheFirstRunTheTeammateAndFigureFiveAreBoughtOnce() {
        final Phone phone = Phone.onLevel(false);
        final GameCanvas game = phone.game;
        int ok = phone.key(Canvas.FIRE);
        // On the level, the left soft key opens its menu, and up reaches the item back to the main
        // menu. OK there opens the registration, which is paid and closed to reach the selection
        // screen.
        phone.press(Phone.LEFT_SOFT);
        phone.press(phone.key(Canvas.UP));
        phone.press(ok);
        phone.awaitMenu();
        phone.press(ok);
        phone.pay();
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the selection screen", () -> game.screen == 2 && game.transition == 0);

        // Figure 5 opens purchase 6; not bought, the choice does not go through.
        phone.press(phone.key(Canvas.LEFT));
        assertEquals(5, game.menuCursor);
        phone.press(ok);
        assertTrue(game.dialogOpen);
        assertEquals(6, game.purchaseType);
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(game.dialogOpen);
        // Once the purchase is cancelled, the cursor stays in pane 0 instead of moving on.
        assertEquals(0, game.menuCursorPane);
        phone.press(ok);
        phone.pay();
        phone.press(Phone.RIGHT_SOFT);
        phone.press(ok);
        assertEquals(5, game.heroCursor);
        assertEquals(1, game.menuCursorPane);

        // The teammate opens purchase 5.
        phone.press(ok);
        assertTrue(game.dialogOpen);
        assertEquals(5, game.purchaseType);
        phone.pay();
        phone.press(Phone.RIGHT_SOFT);
        phone.press(ok);
        // The paid teammate choice gives backIndex 4 and moves to menu page 1.
        assertEquals(4, game.backIndex);
        assertEquals(1, game.menuPage);

        // Both flags are set true in memory before loadData, so reading them back false shows the
        // purchases saved them as false.
        game.smsEnabled = true;
        game.helpEnabled = true;
        game.loadData();
        assertFalse(game.smsEnabled);
        assertFalse(game.helpEnabled);
    }
}
