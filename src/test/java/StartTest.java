/*
 * Checks the start: screen -1 first shows a logo, whose centre pixel at 120,160 is tested.
 * introTimer reaching 30 while still on screen -1 marks the sound question. Answering with the
 * left soft key leads through loading (screen 0) to the menu (screen 1), with sound on and music
 * started.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void logosThenSoundQuestionThenYesLeadsToTheMenuWithMusic() {
        final Phone phone = new Phone();
        final GameCanvas game = phone.game;
        assertEquals(-1, game.screen);
        // The first logo stands in the middle of a white screen.
        assertEquals(0xffc800, phone.pixel(120, 160));
        Phone.waitFor("the sound question", () -> game.screen == -1 && game.introTimer == 30);

        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the loading bar", () -> game.screen == 0);
        Phone.waitFor("the menu", () -> game.screen == 1);
        assertTrue(GameCanvas.soundState);
        assertEquals(Player.STARTED, game.sceneCtl.musicPlayer.getState());
    }
}
