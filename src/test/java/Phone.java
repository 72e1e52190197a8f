import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts BnbMIDlet in MicroEmulator's Headless host inside the test's JVM and presses the keys a
 * player presses. Headless runs one MIDlet a JVM, so each test class runs in a JVM of its own.
 */
class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final long TIMEOUT_MS = 30000;
    static final int WALL = 0x80000000 | 12 << 16 | 13 << 8 | 1;

    final GameCanvas game;

    Phone() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "BnbMIDlet"});
        waitFor("the MIDlet shows its canvas", () -> BnbMIDlet.getInstance() != null
                && Display.getDisplay(BnbMIDlet.getInstance()).getCurrent() instanceof GameCanvas);
        game = (GameCanvas) Display.getDisplay(BnbMIDlet.getInstance()).getCurrent();
    }

    /** Waits with a generous time-out; the loop runs about 10 frames a second. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits until the loop starts its next pass: it has counted the pass and is about to sleep
     * before the pass's update, so what is done now is seen by that update.
     */
    void betweenFrames() {
        final int pass = game.gameLoop.gcCounter;
        waitFor("the next frame", () -> game.gameLoop.gcCounter != pass);
    }

    /** A key press counts for one frame: pressed between two frames, released after the next one. */
    void press(int key) {
        hold(key);
        frames(1);
        release(key);
    }

    void hold(int key) {
        betweenFrames();
        game.keyPressed(key);
    }

    void release(int key) {
        game.keyReleased(key);
    }

    int key(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    /** Answers the sound question and waits until the menu stands still and takes keys. */
    void toMenu(boolean sound) {
        waitFor("the sound question", () -> game.screen == -1 && game.introTimer == 30);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        awaitMenu();
    }

    /** Waits until the menu stands still and takes keys. */
    void awaitMenu() {
        waitFor("the menu", () -> game.screen == 1 && game.transition == 0 && game.menuY == 274
                && game.menuArrowX == 43 && game.cameraTimer == 0);
    }

    /** From the menu to the selection screen. */
    void toSelection() {
        press(key(Canvas.FIRE));
        waitFor("the selection screen", () -> game.screen == 2 && game.transition == 0);
    }

    /** From the selection screen to the first level: figure 0, no teammate, then play. */
    void toLevel() {
        press(key(Canvas.FIRE));
        press(Canvas.KEY_NUM0);
        press(Canvas.KEY_NUM0);
        press(LEFT_SOFT);
        awaitPlay();
    }

    void awaitPlay() {
        waitFor("the player stands on the level", () -> game.screen == 3 && game.transition == 0
                && game.gameState == 1 && game.actors[0].state == 0);
    }

    /** Between two frames, turns the whole map into open floor and parks every figure but the player. */
    void openArena() {
        betweenFrames();
        GameCanvas.pendingEffects.removeAllElements();
        for (int i = 0; i < game.actors.length; i++) {
            for (int b = 0; b < game.actors[i].bullets.length; b++) {
                if (game.actors[i].bullets[b].marked) {
                    game.actors[i].bullets[b].dissolve(false);
                }
            }
        }
        for (int r = 0; r < GameCanvas.mapRows; r++) {
            for (int c = 0; c < GameCanvas.mapCols; c++) {
                GameCanvas.tileMap[r][c] = 1;
            }
        }
        for (int i = 1; i < game.actors.length; i++) {
            game.actors[i].active = false;
        }
    }

    /** A flame under the figure traps it; the flames are then put out. */
    void trap(final PlayerActor actor) {
        final int flame = 28 << 8 | 1;
        waitFor("the figure is trapped", () -> {
            if (actor.state != 3) {
                GameCanvas.tileMap[actor.cellY][actor.cellX] = flame;
            }
            return actor.state == 3;
        });
        for (int r = 0; r < GameCanvas.mapRows; r++) {
            for (int c = 0; c < GameCanvas.mapCols; c++) {
                if (GameCanvas.tileMap[r][c] == flame) {
                    GameCanvas.tileMap[r][c] = 1;
                }
            }
        }
    }

    /** Pages a purchase's text to its last page and pays with the left soft key. */
    void pay() {
        while (game.pageIndex < game.lastLineIndex / game.linesPerPage) {
            press(key(Canvas.DOWN));
        }
        press(LEFT_SOFT);
    }

    /** Puts a figure's hit box on a cell. */
    static void place(PlayerActor actor, int row, int col) {
        actor.posX = col * 24 - actor.hitOffsetX;
        actor.posY = row * 24 - actor.hitOffsetY;
        actor.updateCells();
    }

    static int object(int row, int col) {
        return GameCanvas.extractBits(17, 24, GameCanvas.tileMap[row][col]);
    }

    /** Waits for a number of frames of the loop. */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            betweenFrames();
        }
    }

    /** A new phone led through the menu and the selection screen to the first level. */
    static Phone onLevel(boolean sound) {
        Phone phone = new Phone();
        phone.toMenu(sound);
        phone.toSelection();
        phone.toLevel();
        return phone;
    }

    /** A new phone led to a level with figure 0 and a random teammate, the level this many steps down. */
    static Phone onLevelWithTeammate(int levelSteps) {
        Phone phone = new Phone();
        phone.toMenu(false);
        phone.toSelection();
        int ok = phone.key(Canvas.FIRE);
        phone.press(ok);
        phone.press(ok);
        for (int i = 0; i < levelSteps; i++) {
            phone.press(phone.key(Canvas.DOWN));
        }
        phone.press(ok);
        phone.press(LEFT_SOFT);
        phone.awaitPlay();
        return phone;
    }

    static boolean bomb(int row, int col) {
        return object(row, col) >= 25 && object(row, col) <= 27;
    }

    static boolean flame(int row, int col) {
        return object(row, col) >= 28 && object(row, col) <= 33;
    }

    /** What the phone shows now, drawn by the canvas itself. */
    int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        game.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
