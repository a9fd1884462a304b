/*
 * Starts the game on a 360 x 640 device and checks that it opens in state 7, then reaches the menu
 * with the New button's image loaded, 140 px wide at y 310.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheLogoThenReachesTheMenu() {
        final GoldMinerCanvas game = Host.start(360, 640);
        assertEquals(7, GoldMinerCanvas.screenState);
        Host.waitForMenu(game);
        assertNotNull(game.newButton.images[0]);
        assertEquals(140, game.newButton.width);
        assertEquals(310, game.newButton.y);
    }
}
