/*
 * Checks the game's sound on one shared game, with the tests in name order. The first test runs
 * with sound on, and the second turns sound off in Options and leaves it off. The third drives a
 * new SoundPlayer directly. layDerail lays a short straight run into a horizontal piece and runs
 * it fast, so each run ends in a derail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The move sound loops while the cart rolls, a derail swaps it for the fall sound, and Options mutes both. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    private static GoldMinerCanvas game;

    @BeforeClass
    public static void startTheGame() {
        game = Host.menu();
    }

    @Test
    public void aWithSoundOnTheMoveSoundLoopsUntilADerailStartsTheFallSound() {
        Host.level(game);
        layDerail();
        Host.waitFor("the move sound", () -> player() != null && game.sound.playingType == 4
            && player().getState() == Player.STARTED);
        final Player move = player();
        final Vector events = new Vector();
        // Listener events are the JSR-135 event strings, so a loop shows as endOfMedia followed by
        // a later started.
        move.addPlayerListener((p, event, data) -> events.addElement(event));
        Host.waitFor("the move sound to start again at its end", () -> events.indexOf("endOfMedia") >= 0
            && events.lastIndexOf("started") > events.indexOf("endOfMedia"));

        Host.waitFor("the derail", () -> GoldMinerCanvas.screenState == 6);
        // The fall sound comes from a new Player, and the move Player must be closed by then.
        Host.waitFor("the fall sound", () -> player() != move && game.sound.playingType == 5
            && player().getState() == Player.STARTED);
        assertEquals(Player.CLOSED, move.getState());
    }

    @Test
    public void bWithSoundOffNoPlayerStarts() {
        Host.toMenu(game);
        Host.tap(game, 180, game.optionButton.y + 27);
        Host.tap(game, 180, 382);
        assertEquals(0, game.sound.flags[0]);
        Host.tap(game, 330, 30);
        Host.newGame(game);
        layDerail();
        // A one-element array lets the polling lambdas record whether any Player ever reached
        // STARTED.
        final boolean[] started = {false};
        Host.waitFor("the derail", () -> {
            started[0] |= player() != null && player().getState() == Player.STARTED;
            return GoldMinerCanvas.screenState == 6;
        });
        final int from = GoldMinerCanvas.tick;
        // Polling 20 more frames covers the fall after the derail.
        Host.waitFor("the fall", () -> {
            started[0] |= player() != null && player().getState() == Player.STARTED;
            return GoldMinerCanvas.tick - from > 20;
        });
        assertFalse(started[0]);
    }

    @Test
    public void cAnotherFileOfTheSameTypeGetsAPlayerOfItsOwn() {
        // A second SoundPlayer on the same canvas: play loads a file and playWav starts it.
        final SoundPlayer sound = new SoundPlayer(game);
        sound.play("/res/sound/trollyMove.wav", 4);
        sound.playWav();
        Host.waitFor("the move sound", () -> sound.playingType == 4
            && sound.player.getState() == Player.STARTED);
        final Player move = sound.player;
        // Another file under the same type 4 closes the old Player and gets a new one.
        sound.play("/res/sound/click.wav", 4);
        assertEquals(Player.CLOSED, move.getState());
        assertNotSame(move, sound.player);
        sound.close();
    }

    private static Player player() {
        return game.sound.player;
    }

    /** A straight start that ends on a horizontal piece, run fast. */
    private static void layDerail() {
        // Rows 0 to 2 go straight down, and the horizontal piece in row 3 takes no downward
        // travel, so the cart derails there.
        for (int row = 0; row < 3; row++) {
            game.board[row][game.startCol] = 0;
        }
        game.board[3][game.startCol] = 1;
        Host.goFast(game);
    }
}
