import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A tap in the top-left corner during play sends the cart on at full speed. */
public class FastModeTest {

    private static GoldMinerCanvas game;

    @BeforeClass
    public static void startTheGame() {
        game = Host.menu();
    }

    @Test
    public void aTopLeftTapMakesTheCartCrossAStraightCellInAboutTenFrames() {
        Host.level(game);
        for (int row = 0; row < 7; row++) {
            game.board[row][game.startCol] = 0;
        }
        Host.goFast(game);
        assertTrue(game.fastMode);
        Host.waitFor("the second row", () -> game.pieceRow == 1);
        final int from = GoldMinerCanvas.tick;
        Host.waitFor("the third row", () -> game.pieceRow == 2);
        assertTrue(GoldMinerCanvas.tick - from <= 15);
    }

    @Test
    public void theFastRunLeavesTheBottomRightCurveAtTheMiddleOfItsBottomEdge() {
        Host.level(game);
        final int start = game.startCol;
        // The cart enters a bottom-right curve (5) from its right end and turns down.
        final int row = start == 4 ? 0 : 1;
        final int col = start == 4 ? 3 : start;
        if (start == 4) {
            game.board[0][4] = 3;
        } else {
            game.board[0][start] = 4;
            game.board[0][start + 1] = 2;
            game.board[1][start + 1] = 3;
        }
        game.board[row][col] = 5;
        game.board[row + 1][col] = 0;
        game.board[row + 2][col] = 0;
        Host.goFast(game);
        Host.waitFor("the piece below the curve", () -> game.pieceRow == row + 1 && game.pieceCol == col);
        // The 40 px cart is drawn centred on its position, which the straight piece keeps in x.
        assertEquals(3 + col * 71 + 35 - 20, Host.leftmost(Host.paint(game), 0xFFD700, 0, 640));
        Host.waitFor("the next piece down", () -> game.pieceRow == row + 2);
        assertEquals(col, game.pieceCol);
        assertEquals(2, GoldMinerCanvas.screenState);
    }
}
