/*
 * Answers no to the sound question, then walks the main menu: the order of its items, the help and
 * credits pages, and the sound setting with its two ways out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class MenuTest {

    @Test
    void noToSoundThenMenuItemsHelpCreditsAndSoundSetting() {
        final Phone phone = new Phone();
        final GameCanvas game = phone.game;
        phone.toMenu(false);
        assertFalse(GameCanvas.soundState);
        assertTrue(game.sceneCtl.musicPlayer.getState() != Player.STARTED);

        // Left and right step through the items, skipping item 5 both ways.
        int right = phone.key(Canvas.RIGHT);
        int left = phone.key(Canvas.LEFT);
        // From item 0, six presses of right visit items 1, 2, 3, 4 and 6, then wrap back to 0.
        // Left from 0 goes to 6 and then straight to 4.
        int[] rightwards = {1, 2, 3, 4, 6, 0};
        for (int item : rightwards) {
            phone.press(right);
            assertEquals(item, game.menuItem);
        }
        phone.press(left);
        assertEquals(6, game.menuItem);
        phone.press(left);
        assertEquals(4, game.menuItem);

        // Item 1: the help text, more than one page, turned by up and down.
        while (game.menuItem != 1) {
            phone.press(left);
        }
        phone.press(phone.key(Canvas.FIRE));
        assertEquals(1, game.mainState);
        // A lastLineIndex of at least linesPerPage means the text needs a second page. Down can
        // therefore move pageIndex to 1, and up brings it back to 0.
        assertTrue(game.lastLineIndex >= game.linesPerPage);
        phone.press(phone.key(Canvas.DOWN));
        assertEquals(1, game.pageIndex);
        phone.press(phone.key(Canvas.UP));
        assertEquals(0, game.pageIndex);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.mainState);

        // Item 2: the credits, on one page.
        phone.press(right);
        phone.press(phone.key(Canvas.FIRE));
        assertEquals(2, game.mainState);
        phone.press(phone.key(Canvas.DOWN));
        assertEquals(0, game.pageIndex);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.mainState);

        // Item 3: the sound setting; the right soft key leaves it, OK applies it.
        phone.press(right);
        phone.press(phone.key(Canvas.FIRE));
        assertEquals(3, game.mainState);
        // Up chooses off, then the right soft key leaves without applying anything, so the sound
        // stays off.
        phone.press(phone.key(Canvas.UP));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.mainState);
        assertFalse(GameCanvas.soundState);
        // Item 3 is still selected, so OK reopens the setting. Down then chooses on, and OK
        // applies it and starts the music.
        phone.press(phone.key(Canvas.FIRE));
        phone.press(phone.key(Canvas.DOWN));
        phone.press(phone.key(Canvas.FIRE));
        assertTrue(GameCanvas.soundState);
        assertEquals(Player.STARTED, game.sceneCtl.musicPlayer.getState());
        // Reopened once more, up then OK turns the sound off and stops the music.
        phone.press(phone.key(Canvas.FIRE));
        phone.press(phone.key(Canvas.UP));
        phone.press(phone.key(Canvas.FIRE));
        assertFalse(GameCanvas.soundState);
        assertTrue(game.sceneCtl.musicPlayer.getState() != Player.STARTED);
    }
}
