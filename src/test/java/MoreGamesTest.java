/*
 * Collects every message text the emulator reports through a Message listener. It then confirms
 * main-menu item 4 and waits until one of those texts carries the game's address, which that item
 * asks the phone to open.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

class MoreGamesTest {

    @Test
    void itemFourHandsTheAddressToThePhone() {
        final List<String> shown = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                shown.add(text);
            }
        });
        Phone phone = new Phone();
        phone.toMenu(true);
        // Four presses of right from item 0 land on item 4.
        for (int i = 0; i < 4; i++) {
            phone.press(phone.key(Canvas.RIGHT));
        }
        phone.press(phone.key(Canvas.FIRE));
        Phone.waitFor("the phone is asked to open the address",
                () -> shown.toString().contains("http://www.game.example"));
    }
}
