/*
 * Runs each job of play on a fresh level from Host.level, with one game shared by every test in
 * the class. The tests write game.board directly to lay known track. They slide pieces with cell
 * taps through Host.tapCell. They watch the game loop act through screenState, pieceRow and
 * pieceCol, tick, and the shiftX and shiftY marks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of play, each from a fresh level: New, slides, the run to the goal, derail, pause. */
public class PlayTest {

    private static GoldMinerCanvas game;

    @BeforeClass
    public static void startTheGame() {
        game = Host.menu();
    }

    @Test
    public void newGameLoadsTheImagesAndBuildsALevelThenTheCartRollsIn() {
        Host.level(game);
        for (int i = 0; i < 6; i++) {
            assertNotNull(GoldMinerCanvas.getPieceImages()[i]);
        }
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                assertTrue(game.board[row][col] >= 0 && game.board[row][col] <= 5);
            }
        }
        assertTrue(game.pathLength >= 10 && game.pathLength <= 28);
        assertEquals(0, game.startRow);
        assertEquals(6, game.targetRow);
        // The tap at 180,620 dismisses the help overlay, and only then does the cart roll onto the
        // start piece.
        Host.tap(game, 180, 620);
        assertFalse(game.showingHelp);
        Host.waitFor("the cart on the start piece", () -> game.pieceRow == 0 && game.pieceCol == game.startCol);
    }

    @Test
    public void tapsSlideARowAndAColumnSegmentEachWay() {
        Host.level(game);
        Host.tap(game, 180, 620);
        // The column right of the start column, wrapping from 4 to 0, so the column slide stays
        // clear of the cart.
        final int col = (game.startCol + 1) % 5;
        final byte[] row = game.board[5].clone();
        // Tapping 5,0 and then 5,3 rotates cells 0 to 3 of row 5 left by one. Cells 1 to 3 carry
        // shift mark -1 while they move. Once the slide settles, a row of a,b,c,d,e reads
        // b,c,d,a,e.
        slide(5, 0, 5, 3);
        for (int i = 1; i <= 3; i++) {
            assertEquals(-1, game.shiftX[5][i]);
        }
        settle(() -> game.shiftX[5][3] == 0);
        assertArrayEquals(new byte[] {row[1], row[2], row[3], row[0], row[4]}, game.board[5]);
        // The reverse slide marks cells 0 to 2 with +1 and brings the row back.
        slide(5, 3, 5, 0);
        for (int i = 0; i <= 2; i++) {
            assertEquals(1, game.shiftX[5][i]);
        }
        settle(() -> game.shiftX[5][0] == 0);
        assertArrayEquals(row, game.board[5]);

        final byte[][] before = Host.copy(game.board);
        // A slide from row 2 down to row 6 moves rows 3 to 6 up one, each marked -1 in shiftY, and
        // row 2's piece lands in row 6.
        slide(2, col, 6, col);
        for (int i = 3; i <= 6; i++) {
            assertEquals(-1, game.shiftY[i][col]);
        }
        settle(() -> game.shiftY[6][col] == 0);
        for (int i = 2; i < 6; i++) {
            assertEquals(before[i + 1][col], game.board[i][col]);
        }
        // The reverse slide marks rows 2 to 5 with +1 and restores the whole board.
        slide(6, col, 2, col);
        for (int i = 2; i <= 5; i++) {
            assertEquals(1, game.shiftY[i][col]);
        }
        settle(() -> game.shiftY[2][col] == 0);
        assertArrayEquals(before, game.board);
    }

    @Test
    public void slidesAreCancelledOffTheLineAndRefusedAroundTheCart() {
        Host.level(game);
        final int cart = game.startCol;
        final int other = (cart + 2) % 5;
        // Since row % 5 reaches every column, row 3 becomes horizontal pieces except at the cart's
        // column, which stays vertical like the rest of that column.
        for (int row = 0; row < 7; row++) {
            game.board[row][cart] = 0;
            game.board[3][row % 5] = (byte) (row % 5 == cart ? 0 : 1);
        }
        Host.tap(game, 180, 620);
        final byte[][] before = Host.copy(game.board);
        // A second tap in neither the row nor the column drops the selection, so the third tap
        // starts a new one instead of sliding.
        slide(3, cart, 5, other);
        Host.tapCell(game, 3, other);
        // Twelve frames give any slide time to run, and the board must still be untouched.
        Host.frames(12);
        assertArrayEquals(before, game.board);
        Host.tapCell(game, 5, cart);

        Host.waitFor("the cart on the second row", () -> game.pieceRow == 1);
        // A tap on the cart's piece is dropped, so the next two taps make a slide.
        Host.tapCell(game, 1, cart);
        slide(3, cart, 3, other);
        // The second tapped cell receives the first cell's piece, so board[3][other] turns 0 when
        // the slide lands.
        Host.waitFor("the slide beside the cart", () -> game.board[3][other] == 0);
        Host.frames(3);
        // A segment that holds the cart's piece is refused.
        final byte[][] slid = Host.copy(game.board);
        // Rows 0 to 2 of the cart's column include row 1, where the cart stands, so the board and
        // the cart stay put.
        slide(0, cart, 2, cart);
        Host.frames(12);
        assertEquals(1, game.pieceRow);
        assertArrayEquals(slid, game.board);
    }

    @Test
    public void theCartFollowsTheTrackToTheGoalAndATapStartsANewLevel() {
        Host.level(game);
        Host.layTrack(game);
        Host.goFast(game);
        // Result-screen taps only count once tick passes 29, the same wait Host.toMenu uses. A tap
        // then builds a new level with a different path length.
        Host.waitFor("the goal", () -> GoldMinerCanvas.screenState == 5);
        final int length = game.pathLength;
        Host.waitFor("the result", () -> GoldMinerCanvas.tick > 29);
        Host.tap(game, 180, 300);
        assertEquals(2, GoldMinerCanvas.screenState);
        assertNotEquals(length, game.pathLength);
    }

    @Test
    public void aDerailedCartFallsThenRetriesTheSameBoardOrReturnsToTheMenu() {
        Host.level(game);
        // The board as the level was built, which a retry must bring back exactly.
        final byte[][] saved = Host.copy(game.savedBoard);
        derail();
        Host.waitFor("the last fall frame", () -> game.fallFrame == 4);
        Host.waitFor("the buttons", () -> GoldMinerCanvas.tick > 30);
        // The left button at 80,390 retries on the saved board. On the second derail, the right
        // button at 250,390 goes to the menu unpaused.
        Host.tap(game, 80, 390);
        assertEquals(2, GoldMinerCanvas.screenState);
        assertArrayEquals(saved, game.board);

        derail();
        Host.waitFor("the buttons", () -> GoldMinerCanvas.tick > 30);
        Host.tap(game, 250, 390);
        assertEquals(8, GoldMinerCanvas.screenState);
        assertFalse(game.paused);
    }

    @Test
    public void theOptionIconPausesAndContinueResumesTheSameLevel() {
        Host.level(game);
        Host.tap(game, 180, 620);
        final byte[][] board = Host.copy(game.board);
        final int length = game.pathLength;
        // The option icon during play opens the menu paused, and Continue sits at y 276. Its
        // middle, 276 + 27 = 303, returns to the same level, still paused.
        Host.tap(game, 330, 30);
        assertEquals(8, GoldMinerCanvas.screenState);
        assertTrue(game.paused);
        assertEquals(276, game.continueButton.y);
        Host.tap(game, 180, 303);
        assertEquals(2, GoldMinerCanvas.screenState);
        assertTrue(game.paused);
        assertArrayEquals(board, game.board);
        assertEquals(length, game.pathLength);
        // Dismissing the overlay unpauses play, and hideNotify, which the host calls when the
        // canvas is hidden, pauses it again.
        Host.tap(game, 180, 620);
        assertFalse(game.paused);
        game.hideNotify();
        assertTrue(game.paused);
    }

    /** Waits for markShift's marks to clear, when swapCells has run, then for the slide to end. */
    private static void settle(final Host.Condition marksCleared) {
        Host.waitFor("the slide", marksCleared);
        Host.frames(2);
    }

    private static void slide(final int row1, final int col1, final int row2, final int col2) {
        Host.tapCell(game, row1, col1);
        Host.tapCell(game, row2, col2);
    }

    /** A horizontal piece under the start piece throws the cart off on the fast run. */
    private static void derail() {
        // A vertical start piece sends the cart down into a horizontal piece, which takes no
        // downward travel.
        game.board[0][game.startCol] = 0;
        game.board[1][game.startCol] = 1;
        Host.goFast(game);
        Host.waitFor("the derail", () -> GoldMinerCanvas.screenState == 6);
    }
}
