/*
 * Starts a level with sound on and walks the in-game menu that the left soft key opens, checking
 * each of its four items by game state and music state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class LevelMenuTest {

    @Test
    void leftSoftKeyOpensTheLevelsMenuWithItsFourItems() {
        final Phone phone = Phone.onLevel(true);
        final GameCanvas game = phone.game;
        phone.openArena();
        int up = phone.key(Canvas.UP);
        int down = phone.key(Canvas.DOWN);
        int ok = phone.key(Canvas.FIRE);

        // The left soft key toggles between play (state 1) and the menu (state 4). It stops the
        // music on the way in and restarts it on the way out.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(4, game.gameState);
        assertTrue(game.sceneCtl.musicPlayer.getState() != Player.STARTED);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, game.gameState);
        assertEquals(Player.STARTED, game.sceneCtl.musicPlayer.getState());

        phone.press(Phone.LEFT_SOFT);
        phone.press(ok);
        assertEquals(1, game.gameState);
        assertEquals(Player.STARTED, game.sceneCtl.musicPlayer.getState());

        // The help pages.
        phone.press(Phone.LEFT_SOFT);
        phone.press(down);
        // The second item shows the help text in state 7. Down turns to page 1, and the right soft
        // key returns to the menu.
        phone.press(ok);
        assertEquals(7, game.gameState);
        assertEquals(game.helpText, game.text);
        phone.press(down);
        assertEquals(1, game.pageIndex);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, game.gameState);

        // The sound setting.
        phone.press(down);
        // The cursor is still on the menu's second item, so down reaches the third, the sound
        // setting in state 6. There, up then OK switches the sound off and returns to the menu.
        phone.press(ok);
        assertEquals(6, game.gameState);
        phone.press(up);
        phone.press(ok);
        assertEquals(4, game.gameState);
        assertFalse(GameCanvas.soundState);

        // Back to the main menu.
        phone.press(down);
        // The fourth item leaves for the main menu.
        phone.press(ok);
        phone.awaitMenu();
        assertEquals(0, game.mainState);
    }
}
