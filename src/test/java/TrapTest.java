/*
 * Tests the trapped state on a level with teammate 0, where the actors are player, teammate and
 * opponent. A trapped player gets out with key 1, which spends one lives (goldCount follows), or
 * through a teammate's touch at no cost. A trapped teammate touched by the opponent becomes
 * inactive. A trapped player walled in on four sides falls to state 4, the pickup it carried lands
 * on some tile, and the level is lost (gameState 3).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class TrapTest {


    @Test
    void trappedFiguresAreFreedFinishedOrFallAndScatterTheirPickups() {
        final Phone phone = Phone.onLevelWithTeammate(0);
        final GameCanvas game = phone.game;
        phone.openArena();
        final PlayerActor player = game.actors[0];
        final PlayerActor mate = game.actors[1];
        final PlayerActor opponent = game.actors[2];
        assertTrue(mate.onPlayerTeam && !opponent.onPlayerTeam);
        Phone.place(player, 5, 5);

        // Key 1 uses one ice water.
        int ice = player.lives;
        phone.trap(player);
        phone.press(Canvas.KEY_NUM1);
        assertEquals(0, player.state);
        assertEquals(ice - 1, player.lives);
        assertEquals(ice - 1, GameCanvas.goldCount);

        // A teammate's touch frees.
        phone.frames(6);
        phone.trap(player);
        phone.betweenFrames();
        // The teammate is activated and put on the player's tile between frames, so the touch is
        // seen on a later update.
        mate.active = true;
        Phone.place(mate, 5, 5);
        Phone.waitFor("the teammate frees the player", () -> player.state == 0);
        assertEquals(ice - 1, player.lives);

        // An opponent's touch finishes.
        phone.betweenFrames();
        Phone.place(mate, 9, 9);
        phone.trap(mate);
        phone.betweenFrames();
        opponent.active = true;
        Phone.place(opponent, 9, 9);
        Phone.waitFor("the opponent finishes the teammate", () -> !mate.active);
        phone.betweenFrames();
        // The opponent is switched off again so that it plays no part in the walled-in case.
        opponent.active = false;

        // Walled in alone, a trapped figure falls by itself and its pickups scatter.
        phone.betweenFrames();
        Phone.place(player, 5, 5);
        // Walls on all four sides leave no figure a way to reach the player.
        GameCanvas.tileMap[4][5] = Phone.WALL;
        GameCanvas.tileMap[6][5] = Phone.WALL;
        GameCanvas.tileMap[5][4] = Phone.WALL;
        GameCanvas.tileMap[5][6] = Phone.WALL;
        // The tile holds object 36 above the low byte, and the wait on recentActions[0] shows the
        // player has picked it up.
        GameCanvas.tileMap[5][5] = 36 << 8 | 1;
        Phone.waitFor("the pickup is taken", () -> player.recentActions[0] == 36);
        phone.trap(player);
        Phone.waitFor("the player falls", () -> player.state == 4);
        Phone.waitFor("the pickup lands somewhere", () -> {
            // Every tile is scanned because where the scattered pickup lands is not fixed.
            for (int r = 0; r < GameCanvas.mapRows; r++) {
                for (int c = 0; c < GameCanvas.mapCols; c++) {
                    if (Phone.object(r, c) == 36) {
                        return true;
                    }
                }
            }
            return false;
        });
        Phone.waitFor("the level is lost", () -> game.gameState == 3);
    }
}
