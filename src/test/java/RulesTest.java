/*
 * Checks the rules of play by calling the canvas's own methods and a lone Button on one level. The
 * help overlay stays up, so the loop leaves the board alone. selectPiece is tried for every piece
 * and direction. buildPath, markPath and shuffleBoard are run over 20 seeded levels. drawText's
 * wrapping and the sin and cos folding are also checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a level whose help overlay stays up, so the game loop leaves the
 * board alone.
 */
public class RulesTest {

    private static final int FONT = 0xFFF8DC;

    private static GoldMinerCanvas game;

    @BeforeClass
    public static void startALevel() {
        game = Host.menu();
        Host.newGame(game);
    }

    @Test
    public void eachDirectionOfTravelAcceptsOnlyPiecesWithARailOnThatSide() {
        // Travel down, left, up, right: the pieces that fit, and the end moveTrolly runs from.
        final int[][] accepted = {{0, 3, 4}, {1, 4, 5}, {0, 2, 5}, {1, 2, 3}};
        final int[][] dirs = {{1, 0, 1}, {1, 0, 1}, {0, 1, 0}, {0, 0, 1}};
        for (int dir = 0; dir < 4; dir++) {
            for (int piece = 0; piece < 6; piece++) {
                game.board[4][2] = (byte) piece;
                // derailed and pieceType are cleared before each call, so a result cannot carry
                // over from the previous piece.
                game.derailed = false;
                game.pieceType = -1;
                // Enters cell 4,2 travelling dir, and any piece outside accepted[dir] must set
                // derailed. For example, travelling left (dir 1), piece 4 is the second fit, so
                // pieceDir must be dirs[1][1] = 0.
                game.selectPiece(4, 2, 0, dir);
                final int fit = indexOf(accepted[dir], piece);
                assertEquals("dir " + dir + " piece " + piece, fit < 0, game.derailed);
                if (fit >= 0) {
                    assertEquals(piece, game.pieceType);
                    assertEquals(dirs[dir][fit], game.pieceDir);
                    assertEquals(4, game.pieceRow);
                    assertEquals(2, game.pieceCol);
                }
            }
        }
    }

    @Test
    public void pathsRunFromTheTopRowToTheBottomRowAndTheirPiecesConnect() {
        // A fixed seed gives the same 20 start and target columns on every run.
        final Random random = new Random(7);
        for (int level = 0; level < 20; level++) {
            game.currentRow = game.startRow = 0;
            game.currentCol = game.startCol = random.nextInt(5);
            game.targetRow = 6;
            game.targetCol = random.nextInt(5);
            game.pathLength = 0;
            game.buildPath();
            // The start is read back from currentRow and currentCol after buildPath, and it must
            // be the cell numbered 1.
            game.startRow = game.currentRow;
            game.startCol = game.currentCol;
            final int[][] cells = new int[game.pathLength + 2][];
            // pathCells numbers the path's cells from 1 to pathLength + 1 and holds -1 elsewhere.
            // Each number must appear once, which fills cells[step]. The numbers are also written
            // onto the board before markPath runs.
            for (int i = 0; i < 35; i++) {
                final int step = game.pathCells[i];
                game.board[i / 5][i % 5] = (byte) step;
                if (step != -1) {
                    assertTrue(step >= 1 && step <= game.pathLength + 1 && cells[step] == null);
                    cells[step] = new int[] {i / 5, i % 5};
                }
            }
            assertEquals(0, cells[1][0]);
            assertEquals(game.startCol, cells[1][1]);
            assertEquals(6, cells[game.pathLength + 1][0]);
            assertEquals(game.targetCol, cells[game.pathLength + 1][1]);

            game.markPath(game.startRow, game.startCol, 0, 0, 1);
            // The start takes the cart from the rail above, and the target lets it out below.
            assertFits(cells[1], 0);
            assertFits(cells[game.pathLength + 1], 2);
            for (int step = 1; step <= game.pathLength; step++) {
                final int[] from = cells[step];
                final int[] to = cells[step + 1];
                // Consecutive steps are one cell apart in row or column.
                assertEquals(1, Math.abs(from[0] - to[0]) + Math.abs(from[1] - to[1]));
                // dir is the travel from one step to the next: 0 down, 1 left, 2 up, 3 right. The
                // next cell must take that travel and the current cell must take the reverse, (dir
                // + 2) % 4. Moving right (3), the current cell is checked with 1.
                final int dir = to[0] > from[0] ? 0 : to[1] < from[1] ? 1 : to[0] < from[0] ? 2 : 3;
                assertFits(to, dir);
                assertFits(from, (dir + 2) % 4);
            }

            final byte start = game.board[game.startRow][game.startCol];
            // After shuffleBoard the start piece is unchanged and every cell holds a piece code
            // from 0 to 5.
            game.shuffleBoard();
            assertEquals(start, game.board[game.startRow][game.startCol]);
            for (int i = 0; i < 35; i++) {
                assertTrue(game.board[i / 5][i % 5] >= 0 && game.board[i / 5][i % 5] <= 5);
            }
        }
    }

    @Test
    public void buttonsHitInsideTheirBorderAndClickOnlyOnAReleaseInside() {
        // Presses at 10 or 30 miss and presses at 11 or 29 hit, so only points strictly inside the
        // square count.
        final Button button = new Button(10, 10, 20, 20, 0, 0);
        assertFalse(button.press(10, 15));
        assertFalse(button.press(30, 15));
        assertFalse(button.press(15, 30));
        assertTrue(button.press(11, 11));
        // A release outside after a press gives no click and still returns the button to released.
        assertFalse(button.release(40, 15));
        assertEquals(Button.STATE_RELEASED, button.state);
        assertTrue(button.press(29, 29));
        // A later press elsewhere misses but does not drop the held press, so the release at 29,29
        // clicks.
        assertFalse(button.press(15, 15));
        assertTrue(button.release(29, 29));
        assertEquals(Button.STATE_RELEASED, button.state);
        // A release with no press before it gives no click.
        assertFalse(button.release(15, 15));
    }

    @Test
    public void drawTextWrapsAtSpacesAndCutsAWordWiderThanTheLine() {
        // 'W' is 23 px wide and lines are 27 px apart.
        final Image spaced = Image.createImage(100, 60);
        // With a 60 px line, "WW WW" breaks at the space. Two W's span 46 px, so x 40 is text and
        // x 55 is blank. Row 37 holds the second line.
        game.drawText("WW WW", spaced.getGraphics(), 0, 0, 0, 60, 0);
        assertEquals(FONT, Host.rgb(spaced, 40, 10));
        assertEquals(0xFFFFFF, Host.rgb(spaced, 55, 10));
        assertEquals(FONT, Host.rgb(spaced, 40, 37));

        final Image cut = Image.createImage(100, 60);
        // "WWWW" has no space and is 92 px wide on a 50 px line, so it is cut after two W's and
        // the other two go to the next line.
        game.drawText("WWWW", cut.getGraphics(), 0, 0, 0, 50, 0);
        assertEquals(FONT, Host.rgb(cut, 40, 10));
        assertEquals(0xFFFFFF, Host.rgb(cut, 55, 10));
        assertEquals(FONT, Host.rgb(cut, 40, 37));
        assertEquals(0xFFFFFF, Host.rgb(cut, 55, 37));
    }

    @Test
    public void sinAndCosFoldEveryQuadrantOntoTheTable() {
        // sin takes degrees and gives 16384 at 90. Other angles fold onto sinTable's first
        // quadrant: 120 uses entry 60, 200 gives -entry 20, 300 gives -entry 60, and 360, 450 and
        // -90 wrap round to 0, 16384 and -16384.
        assertEquals(0, game.sin(0));
        assertEquals(16384, game.sin(90));
        assertEquals(GoldMinerCanvas.sinTable[60], game.sin(120));
        assertEquals(-GoldMinerCanvas.sinTable[20], game.sin(200));
        assertEquals(-GoldMinerCanvas.sinTable[60], game.sin(300));
        assertEquals(0, game.sin(360));
        assertEquals(16384, game.sin(450));
        assertEquals(-16384, game.sin(-90));
        // cos(a) equals sin(a + 90). For example, cos 300 = sin 390 = entry 30.
        assertEquals(16384, game.cos(0));
        assertEquals(-16384, game.cos(180));
        assertEquals(0, game.cos(270));
        assertEquals(GoldMinerCanvas.sinTable[30], game.cos(300));
    }

    /** The piece at the cell takes a cart travelling in that direction. */
    private static void assertFits(final int[] cell, final int dir) {
        game.derailed = false;
        game.selectPiece(cell[0], cell[1], 0, dir);
        assertFalse("piece " + game.board[cell[0]][cell[1]] + " travelling " + dir, game.derailed);
    }

    private static int indexOf(final int[] values, final int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        // -1 when the piece is absent, meaning it must derail.
        return -1;
    }
}
