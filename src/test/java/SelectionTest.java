/*
 * Drives the selection screen through the Phone harness. It enters selection, leaves it with the
 * right soft key back to the menu, and enters again. It then picks a figure, a teammate and a
 * level with arrow and fire keys, checks that key 0 steps between pages, and starts the level with
 * the left soft key. Once the level is shown, it compares the first tile row with the map resource
 * read directly, and checks that music plays with sound on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class SelectionTest {

    @Test
    void figureTeammateAndLevelThenTheLevelsMapAndMusic() throws IOException {
        final Phone phone = new Phone();
        final GameCanvas game = phone.game;
        phone.toMenu(true);
        phone.toSelection();
        phone.press(Phone.RIGHT_SOFT);
        // Waiting for transition 0 as well as screen 1 makes sure the menu has finished appearing
        // before selection is entered a second time.
        Phone.waitFor("the menu", () -> game.screen == 1 && game.transition == 0);
        phone.toSelection();

        // The arrow and fire keys are turned into key codes through the phone, while KEY_NUM0 is
        // pressed directly.
        int right = phone.key(Canvas.RIGHT);
        int left = phone.key(Canvas.LEFT);
        int ok = phone.key(Canvas.FIRE);
        // One step right and fire set heroCursor to 1 and move the focus to pane 1; left and fire
        // there set backIndex to 3 and open page 1.
        phone.press(right);
        phone.press(ok);
        assertEquals(1, game.heroCursor);
        assertEquals(1, game.menuCursorPane);
        phone.press(left);
        phone.press(ok);
        assertEquals(3, game.backIndex);
        assertEquals(1, game.menuPage);
        // The level is picked with down and up, beside the arrows drawn on its frame.
        phone.press(phone.key(Canvas.DOWN));
        phone.press(ok);
        assertEquals(1, game.levelIndex);
        assertEquals(2, game.menuPage);

        // Key 0 from the last page goes back to the first and clears the teammate.
        phone.press(Canvas.KEY_NUM0);
        assertEquals(0, game.menuPage);
        assertEquals(-1, game.backIndex);
        // From page 0 the same key leads forward to page 1, where the level is picked again, this
        // time with up.
        phone.press(Canvas.KEY_NUM0);
        assertEquals(1, game.menuPage);
        phone.press(phone.key(Canvas.UP));
        phone.press(ok);
        assertEquals(0, game.levelIndex);

        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the loading bar", () -> game.transition == 2);
        Phone.waitFor("the level", () -> game.screen == 3 && game.transition == 0);
        // With the teammate cleared there are two actors, and the first one's kind matches the
        // figure picked earlier.
        assertEquals(1, game.actors[0].kind);
        assertEquals(2, game.actors.length);

        // The map begins with column and row counts as ints; skipping 12 + 16 bytes lands on the
        // first row, and only the low byte of each value is compared.
        DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/11.map"));
        assertEquals(GameCanvas.mapCols, map.readInt());
        assertEquals(GameCanvas.mapRows, map.readInt());
        map.skipBytes(12 + 4 * 4);
        for (int c = 0; c < GameCanvas.mapCols; c++) {
            assertEquals(map.readInt() & 0xff, GameCanvas.tileMap[0][c] & 0xff);
        }
        assertEquals(Player.STARTED, game.sceneCtl.musicPlayer.getState());
        assertTrue(GameCanvas.soundState);
    }
}
