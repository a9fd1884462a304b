import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** On a screen that isn't 360 px wide the game draws only a notice and ignores taps. */
public class WidthTest {

    @Test
    public void anotherWidthDrawsTheNoticeAndIgnoresTaps() {
        final GoldMinerCanvas game = Host.start(480, 800);
        Host.waitForMenu(game);
        final Image screen = Host.paint(game);
        assertEquals(0x000000, Host.rgb(screen, 10, 10));
        assertEquals(0x000000, Host.rgb(screen, 240, 200));
        Host.tap(game, 60 + 180, 80 + game.newButton.y + 27);
        Host.frames(5);
        assertEquals(8, GoldMinerCanvas.screenState);
    }
}
