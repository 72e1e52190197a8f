/*
 * Opens the help text from the main menu, then hides the canvas behind a Form to pause the game.
 * The pause stops the music, shows its own text and ignores FIRE. Only the right soft key ends it,
 * bringing back the help text at 8 lines a page and the music.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class PauseTest {

    @Test
    void hiddenCanvasPausesUntilTheRightSoftKeyBringsBackTextAndMusic() {
        final Phone phone = new Phone();
        final GameCanvas game = phone.game;
        phone.toMenu(true);
        phone.press(phone.key(Canvas.RIGHT));
        phone.press(phone.key(Canvas.FIRE));
        assertEquals(game.helpText, game.text);

        Display display = Display.getDisplay(BnbMIDlet.getInstance());
        // Making any other displayable current hides the canvas, which triggers the pause.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> game.paused);
        assertTrue(game.sceneCtl.musicPlayer.getState() != Player.STARTED);
        display.setCurrent(game);
        Phone.waitFor("the pause text", () -> game.pauseText.equals(game.text));
        phone.press(phone.key(Canvas.FIRE));
        assertTrue(game.paused);

        phone.press(Phone.RIGHT_SOFT);
        assertTrue(!game.paused);
        assertEquals(game.helpText, game.text);
        assertEquals(8, game.linesPerPage);
        assertEquals(Player.STARTED, game.sceneCtl.musicPlayer.getState());
    }
}
