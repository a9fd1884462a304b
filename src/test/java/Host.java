import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in this test JVM through MicroEmulator's Headless, and drives its
 * canvas as the host does: through the pointer handlers, polling the game loop with a bounded wait.
 */
final class Host {

    interface Condition {
        boolean holds();
    }

    private Host() {
    }

    static GoldMinerCanvas start(final int width, final int height) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice",
            String.valueOf(width), String.valueOf(height), "GoldMinerMidlet"});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof GoldMinerMidlet);
        return ((GoldMinerMidlet) MIDletBridge.getCurrentMIDlet()).game;
    }

    /** Starts the game on the 360 x 640 device and waits for the menu and its buttons. */
    static GoldMinerCanvas menu() {
        final GoldMinerCanvas game = start(360, 640);
        waitFor("the menu", () -> GoldMinerCanvas.screenState == 8 && game.aboutButton != null && game.aboutButton.y > 0);
        return game;
    }

    /** Taps New on the menu and waits for play with the help overlay. */
    static void newGame(final GoldMinerCanvas game) {
        tap(game, 180, game.newButton.y + 27);
        waitFor("play", () -> GoldMinerCanvas.screenState == 2 && game.showingHelp);
    }

    static void tap(final GoldMinerCanvas game, final int x, final int y) {
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        waitFor("the tap to be handled", () -> game.pendingAction == 0);
    }

    /** Taps the centre of a board cell. */
    static void tapCell(final GoldMinerCanvas game, final int row, final int col) {
        tap(game, 3 + col * 71 + 35, 78 + row * 71 + 35);
    }

    static void waitFor(final String what, final Condition condition) {
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                fail("interrupted");
            }
        }
    }

    /** Waits for the game loop to run the given number of frames. */
    static void frames(final int count) {
        final int from = GoldMinerCanvas.tick;
        waitFor(count + " frames", () -> GoldMinerCanvas.tick - from >= count);
    }

    static byte[][] copy(final byte[][] board) {
        final byte[][] copy = new byte[board.length][];
        for (int i = 0; i < board.length; i++) {
            copy[i] = board[i].clone();
        }
        return copy;
    }
}
