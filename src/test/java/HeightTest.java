import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** On a 360 px wide screen of another height the layout is centred, and taps land where it is drawn. */
public class HeightTest {

    @Test
    public void aTallerScreenTakesTapsWhereTheButtonsAreDrawn() {
        final GoldMinerCanvas game = Host.start(360, 760);
        Host.waitForMenu(game);
        Host.tap(game, 180, 60 + game.aboutButton.y + 27);
        assertEquals(11, GoldMinerCanvas.screenState);
    }
}
