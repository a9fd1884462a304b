/*
 * Opens the menu's Options, Help, About and Exit screens on one game that Host.menu starts once
 * for the class. The tests run in name order. The first two return to the menu, state 8, so each
 * one starts from the menu. Exit runs last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu's screens; Exit goes last, since it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * The text colour: a pixel of it in a painted image marks drawn text.
     */
    private static final int FONT = 0xFFF8DC;

    private static GoldMinerCanvas game;

    @BeforeClass
    public static void startTheGame() {
        game = Host.menu();
    }

    @Test
    public void aOptionsSwitchSoundAndVibrateEachWay() {
        Host.tap(game, 180, game.optionButton.y + 27);
        assertEquals(9, GoldMinerCanvas.screenState);
        // A tap at y 382 flips flags[0] between 1 and 0, and a tap at y 434 does the same to
        // flags[1], so two taps leave sound and vibrate as they were.
        Host.tap(game, 180, 382);
        assertEquals(0, game.sound.flags[0]);
        Host.tap(game, 180, 382);
        assertEquals(1, game.sound.flags[0]);
        Host.tap(game, 180, 434);
        assertEquals(0, game.sound.flags[1]);
        Host.tap(game, 180, 434);
        assertEquals(1, game.sound.flags[1]);
        // The top-right icon at 330,30 leads back to the menu.
        Host.tap(game, 330, 30);
        assertEquals(8, GoldMinerCanvas.screenState);
    }

    @Test
    public void bHelpAndAboutDrawTheirTextAndReturnToTheMenu() {
        Host.tap(game, 180, game.helpButton.y + 27);
        assertEquals(10, GoldMinerCanvas.screenState);
        final Image help = Host.paint(game);
        // The pixel at 27,270 must be text, and no text pixel in rows 267 to 517 may lie left of x
        // 25.
        assertEquals(FONT, Host.rgb(help, 27, 270));
        assertTrue(Host.leftmost(help, FONT, 267, 517) >= 25);
        Host.tap(game, 330, 30);
        assertEquals(8, GoldMinerCanvas.screenState);

        Host.tap(game, 180, game.aboutButton.y + 27);
        assertEquals(11, GoldMinerCanvas.screenState);
        final Image about = Host.paint(game);
        // The About text in rows 280 to 300 must begin right of x 100.
        assertTrue(Host.leftmost(about, FONT, 280, 300) > 100);
        assertEquals(0x8B5A2B, Host.rgb(about, 180, 430));
        Host.tap(game, 330, 30);
        assertEquals(8, GoldMinerCanvas.screenState);
    }

    @Test
    public void zExitEndsTheMidlet() {
        // The tap at 320,617 hits Exit, and the host then shows something other than this MIDlet.
        Host.tap(game, 320, 617);
        Host.waitFor("the host's launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GoldMinerMidlet));
        assertFalse(MIDletBridge.getCurrentMIDlet() == Host.midlet);
    }
}
