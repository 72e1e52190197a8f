/*
 * Ends the first level by setting timeLeft to 1, then follows the registration dialog: from the
 * level's end, from the menu's first item, and through paying. After each step, loadData reloads
 * the counters to show that they were saved.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class RegistrationTest {

    @Test
    void afterTheFirstRunTwoMessagesRegisterTheGame() {
        final Phone phone = Phone.onLevel(false);
        final GameCanvas game = phone.game;

        // The end of a level opens the registration; the right soft key goes back to the menu.
        phone.betweenFrames();
        game.timeLeft = 1;
        Phone.waitFor("the registration", () -> game.dialogOpen && game.purchaseType == 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitMenu();
        assertTrue(!game.dialogOpen);

        // The menu's first item opens it now instead of the selection screen.
        int ok = phone.key(Canvas.FIRE);
        phone.press(ok);
        assertTrue(game.dialogOpen);
        assertEquals(0, game.purchaseType);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(!game.dialogOpen);
        assertEquals(1, game.screen);

        phone.press(ok);
        phone.pay();
        // Paying sends two messages and moves the dialog to step 1. smsSentCount is then set to 1,
        // and loadData restoring 2 shows the count was saved.
        assertEquals(1, game.dialogStep);
        assertEquals(2, game.smsSentCount);
        assertEquals(0, game.vipRemaining);
        game.smsSentCount = 1;
        game.loadData();
        assertEquals(2, game.smsSentCount);
        phone.press(Phone.LEFT_SOFT);
        // The left soft key moves to step 2 and grants one vipRemaining, which loadData brings
        // back after it is cleared.
        assertEquals(2, game.dialogStep);
        assertEquals(1, game.vipRemaining);
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the selection screen", () -> game.screen == 2 && game.transition == 0);
        game.vipRemaining = 0;
        game.loadData();
        assertEquals(1, game.vipRemaining);
    }
}
