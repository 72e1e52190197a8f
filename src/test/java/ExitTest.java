/*
 * Answers the sound question, steps left from item 0 onto item 6 and confirms it. Then it checks
 * that the game loop stops and that the emulator no longer holds this MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest {

    @Test
    void itemSixEndsTheProgram() {
        final Phone phone = new Phone();
        phone.toMenu(true);
        phone.press(phone.key(Canvas.LEFT));
        // The key is held rather than pressed, because press waits for a following frame, and that
        // frame never comes once the loop has ended.
        phone.hold(phone.key(Canvas.FIRE));
        Phone.waitFor("the loop ends", () -> !phone.game.gameLoop.isAlive());
        assertFalse(phone.game.running);
        Phone.waitFor("the MIDlet is destroyed",
                () -> MIDletBridge.getCurrentMIDlet() != BnbMIDlet.getInstance());
        assertNotSame(BnbMIDlet.getInstance(), MIDletBridge.getCurrentMIDlet());
    }
}
