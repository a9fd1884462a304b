import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Image;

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

    static GoldMinerMidlet midlet;

    private Host() {
    }

    static GoldMinerCanvas start(final int width, final int height) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice",
            String.valueOf(width), String.valueOf(height), "GoldMinerMidlet"});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof GoldMinerMidlet);
        midlet = (GoldMinerMidlet) MIDletBridge.getCurrentMIDlet();
        return midlet.game;
    }

    /** Starts the game on the 360 x 640 device and waits for the menu and its buttons. */
    static GoldMinerCanvas menu() {
        final GoldMinerCanvas game = start(360, 640);
        waitForMenu(game);
        return game;
    }

    /** setState(8) shows the menu before it makes and places the buttons, so waits for those too. */
    static void waitForMenu(final GoldMinerCanvas game) {
        waitFor("the menu", () -> GoldMinerCanvas.screenState == 8 && game.aboutButton != null && game.aboutButton.y > 0);
    }

    /** Taps New on the menu and waits for play with the help overlay. */
    static void newGame(final GoldMinerCanvas game) {
        tap(game, 180, game.newButton.y + 27);
        waitFor("play", () -> GoldMinerCanvas.screenState == 2 && game.showingHelp);
    }

    /** Goes back to the menu from play or a result screen, as a player would. */
    static void toMenu(final GoldMinerCanvas game) {
        do {
            if (GoldMinerCanvas.screenState == 5 || GoldMinerCanvas.screenState == 6) {
                final int shown = GoldMinerCanvas.screenState == 5 ? 29 : 30;
                waitFor("the result buttons", () -> GoldMinerCanvas.tick > shown);
                // In state 5 a tap starts the next level; in state 6 this is the right button.
                tap(game, 250, 390);
            }
            if (GoldMinerCanvas.screenState == 2) {
                tap(game, 330, 30);
            }
            // A frame that began before the tap can still end in a derail, so the menu counts
            // once a frame has run on it.
            final int from = GoldMinerCanvas.tick;
            waitFor("a frame on the menu", () -> GoldMinerCanvas.tick - from >= 2 || GoldMinerCanvas.screenState != 8);
        } while (GoldMinerCanvas.screenState != 8);
    }

    /** A fresh level from wherever the game is, with the help overlay still up. */
    static void level(final GoldMinerCanvas game) {
        toMenu(game);
        newGame(game);
    }

    /** Lays a track from the start down the start column and along the last row to the target. */
    static void layTrack(final GoldMinerCanvas game) {
        final int start = game.startCol;
        final int target = game.targetCol;
        for (int row = 0; row < 6; row++) {
            game.board[row][start] = 0;
        }
        for (int col = Math.min(start, target); col <= Math.max(start, target); col++) {
            game.board[6][col] = 1;
        }
        game.board[6][start] = (byte) (target == start ? 0 : target > start ? 4 : 3);
        if (target != start) {
            game.board[6][target] = (byte) (target > start ? 2 : 5);
        }
    }

    /** Dismisses the help overlay, then taps the top-left corner for the fast run. */
    static void goFast(final GoldMinerCanvas game) {
        tap(game, 50, 50);
        tap(game, 50, 50);
    }

    /** Paints the canvas into an image, serialized with the host's own paints. */
    static Image paint(final GoldMinerCanvas game) {
        final Image image = Image.createImage(game.getWidth(), game.getHeight());
        final CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            game.paint(image.getGraphics());
            done.countDown();
        });
        waitFor("the paint", () -> done.getCount() == 0);
        return image;
    }

    static int rgb(final Image image, final int x, final int y) {
        final int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** The leftmost column holding the colour between the given rows, or -1. */
    static int leftmost(final Image image, final int color, final int top, final int bottom) {
        final int width = image.getWidth();
        final int[] pixels = new int[width * (bottom - top)];
        image.getRGB(pixels, 0, width, 0, top, width, bottom - top);
        int left = -1;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == color && (left < 0 || i % width < left)) {
                left = i % width;
            }
        }
        return left;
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
                fail("timed out waiting for " + what + " in state " + GoldMinerCanvas.screenState);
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
