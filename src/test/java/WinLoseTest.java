/*
 * Tests how a level ends. beatTheOpponent traps the opponent and then moves the player onto it.
 * Unregistered, the win banner (gameState 2) opens the registration dialog (purchaseType 0); two
 * payments leave vipRemaining at 1, and closing leads to selection. After that, a win goes
 * straight to level 1; its map row 2 matches the resource, and loadData restores it. Setting the
 * player to state 4 brings the lose banner and then the menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class WinLoseTest {

    /** The opponent is trapped and the player's touch finishes it. */
    static void beatTheOpponent(Phone phone) {
        PlayerActor player = phone.game.actors[0];
        PlayerActor opponent = phone.game.actors[1];
        phone.openArena();
        phone.betweenFrames();
        opponent.active = true;
        Phone.place(opponent, 5, 5);
        // The player waits at 9,9 while the opponent is trapped and moves onto 5,5 only
        // afterwards, so the touch comes after the trap.
        Phone.place(player, 9, 9);
        phone.trap(opponent);
        phone.betweenFrames();
        Phone.place(player, 5, 5);
    }

    @Test
    void noOpponentStandingWinsTheNextLevelAndAFallenPlayerLoses() throws IOException {
        final Phone phone = Phone.onLevel(false);
        final GameCanvas game = phone.game;

        // Not registered yet: the end of the level opens the registration; paying goes on.
        beatTheOpponent(phone);
        Phone.waitFor("the win banner", () -> game.gameState == 2);
        assertEquals(0, game.playerCount);
        Phone.waitFor("the registration", () -> game.dialogOpen && game.purchaseType == 0);
        phone.pay();
        phone.pay();
        assertEquals(1, game.vipRemaining);
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the selection screen", () -> game.screen == 2 && game.transition == 0);

        // Registered: the next level is unlocked, saved and loaded.
        phone.toLevel();
        assertEquals(0, game.levelIndex);
        beatTheOpponent(phone);
        Phone.waitFor("the win banner", () -> game.gameState == 2);
        Phone.waitFor("the next level", () -> game.levelIndex == 1 && game.transition == 0
                && game.gameState == 1 && game.actors[0].state == 0);
        DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/21.map"));
        // Skipping 20 bytes, four ints and two rows of ints reaches the first value of row 2.
        map.skipBytes(20 + 4 * 4 + 4 * GameCanvas.mapCols * 2);
        assertEquals(map.readInt(), GameCanvas.tileMap[2][0]);
        // levelIndex is reset to 0 before loadData, so the 1 that follows must come from saved
        // data.
        game.levelIndex = 0;
        game.loadData();
        assertEquals(1, game.levelIndex);

        // The player falls: the lose banner, then the menu.
        phone.betweenFrames();
        // State 4 is the same fallen state the trap test waits for; it is set here between frames.
        game.actors[0].state = 4;
        Phone.waitFor("the lose banner", () -> game.gameState == 3);
        phone.awaitMenu();
        assertTrue(!game.dialogOpen);
    }
}
