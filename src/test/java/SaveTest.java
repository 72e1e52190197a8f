/*
 * Checks that reaching the first level stores firstRun as over, and that saveData followed by
 * loadData brings back every field set here.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SaveTest {

    @Test
    void firstLevelEndsTheFirstRunAndWhatIsSavedIsWhatIsLoaded() {
        final Phone phone = new Phone();
        final GameCanvas game = phone.game;
        phone.toMenu(true);
        assertTrue(game.firstRun);
        phone.toSelection();
        phone.toLevel();
        // firstRun is set to true in memory, so loadData reading false shows that reaching the
        // level saved it.
        game.firstRun = true;
        game.loadData();
        assertFalse(game.firstRun);

        game.vipRemaining = 1;
        game.unlockedLevel = 7;
        game.levelIndex = 5;
        game.smsEnabled = false;
        game.helpEnabled = false;
        GameCanvas.goldCount = 12;
        GameCanvas.vipCount = 34;
        game.smsSentCount = 2;
        game.saveData();
        // Every field gets a different value before loadData, so any field that is not saved and
        // loaded fails its assertion.
        game.vipRemaining = 0;
        game.unlockedLevel = 0;
        game.levelIndex = 0;
        game.firstRun = true;
        game.smsEnabled = true;
        game.helpEnabled = true;
        GameCanvas.goldCount = 0;
        GameCanvas.vipCount = 0;
        game.smsSentCount = 1;
        game.loadData();
        assertEquals(1, game.vipRemaining);
        assertEquals(7, game.unlockedLevel);
        assertEquals(5, game.levelIndex);
        assertFalse(game.firstRun);
        assertFalse(game.smsEnabled);
        assertFalse(game.helpEnabled);
        assertEquals(12, GameCanvas.goldCount);
        assertEquals(34, GameCanvas.vipCount);
        assertEquals(2, game.smsSentCount);
    }
}
