import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also the Runnable for its own game thread; constructing it starts the loop.
 */
public class GoldMinerCanvas extends Canvas implements Runnable {

    /**
     * Plays the movement and falling sounds; its flags array holds the sound switch at index 0 and
     * the vibration switch at index 1, where 1 means on.
     */
    SoundPlayer sound;
    // game loop thread
    public Thread gameThread;
    // start of the current frame and time it took, in milliseconds
    public static long frameStart, frameTime;
    // pending action to be performed in the next game loop
    public byte pendingAction = 0;
    public final byte defaultState = 0;
    public final byte limitState = 5;

    /**
     * Owning MIDlet, used to exit and to reach the display for vibration.
     */
    private GoldMinerMidlet midlet;
    /**
     * Graphics of the paint call in progress, stored by paint so that drawGame and moveTrolly can
     * draw through it; drawGame therefore only works after paint has set it.
     */
    public static Graphics graphics;
    // define screen width & height.
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Fixed layout size of 360 by 640 that all drawing and hit tests use; set in the constructor.
     */
    public static int designWidth, designHeight;
    /**
     * Offsets that centre the layout on the real screen: paint translates by them and each pointer
     * handler subtracts them. Example: a 360 by 720 screen gives offsetX 0 and offsetY 40.
     */
    public static int offsetX, offsetY;

    /**
     * Selects what paint draws and how input is read: 0 loading, 1 level loading, 2 playing, 5
     * cart reached the exit, 6 cart derailed, 7 logo, 8 menu, 9 options, 10 help, 11 about. Each
     * pointer handler deals with states 7 and up first and returns.
     */
    public static byte screenState;
    /**
     * Top-left corner of the board in layout pixels; startLevel and restartLevel set it to 3, 78.
     */
    private static int boardX, boardY;
    // game timer
    public static int tick;

    // path generation and board layout
    public int startRow;
    /**
     * buildPath uses startRow and startCol as its walking cursor, so they hold the entry cell
     * again only after startLevel copies currentRow and currentCol back into them.
     */
    public int startCol;
    public int targetRow;
    /**
     * Exit cell in the bottom row. The exit rails are drawn below it, and the cart wins only by
     * leaving the board downward from this cell.
     */
    public int targetCol;
    /**
     * Board size; both level methods set 7 rows of 5 columns, and the arrays are sized from these
     * values on the first level only.
     */
    public int rowCount;
    public int colCount;
    /**
     * Entry cell chosen by startLevel; during play updateTrolly overwrites these with the cell
     * under the cart.
     */
    public int currentRow;
    public int currentCol;
    /**
     * Exit cell chosen by startLevel, always in the last row.
     */
    public int goalRow;
    public int goalCol;
    /**
     * Cell size in layout pixels, 71 by 71; cellWidth also bounds the gate shift and scales the
     * slide distance.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * Set when the cart runs off the board or meets a piece that does not fit; updateTrolly then
     * ends the run as a win or a loss depending on reachedGoal.
     */
    public boolean derailed;

    /**
     * The cell the cart is on, or -1 before it reaches the board. Taps on this cell are ignored,
     * and isSwapBlocked refuses any slide that passes through it.
     */
    public int pieceRow;
    public int pieceCol;
    /**
     * Piece type 0 to 5 of the current cell. The moves in markPath and selectPiece show what each
     * joins: 0 top and bottom, 1 left and right, 2 left and bottom, 3 left and top, 4 top and
     * right, 5 right and bottom.
     */
    public int pieceType;
    /**
     * Which way the cart runs through the current piece, 0 or 1. For piece 0, 0 is upward and 1
     * downward; for piece 1, 0 is rightward and 1 leftward.
     */
    public int pieceDir;

    /**
     * Set to -1 after every release on the menu.
     */
    int touchIndex = 0;

    /**
     * Cell of the latest board tap, stored by pointerPressed for handleSelection to read on the
     * game thread.
     */
    private int pressRow, pressCol;
    private int lastRow, lastCol;
    /**
     * First cell of a slide, -1 when nothing is selected; drawn with a red outline.
     */
    private static int firstRow, firstCol;
    /**
     * Target cell of a slide, -1 when there is none; drawn with a green outline.
     */
    private static int secondRow, secondCol;
    /**
     * Piece copied from the first cell when a slide starts. It is drawn gliding toward the second
     * cell while the cells in between make room.
     */
    private static byte movingPiece;
    /**
     * Height of one side-strip tile, used to repeat stripImage down both edges.
     */
    private static int stripHeight;
    /**
     * Pixels by which the gate image is pushed left to open the entry.
     */
    private static int trollyShift;
    /**
     * Vertical position of the entry gate, set to 50 for each level.
     */
    private static int trackY;

    /**
     * Number of numbered cells in the generated walk, not counting the exit cell.
     */
    public int pathLength = 0;
    /**
     * Row-major scratch grid for buildPath, indexed by row * colCount + col. It holds -1 off the
     * walk, 1 up to pathLength along it, and pathLength + 1 at the exit.
     */
    public int[] pathCells;
    /**
     * Piece type of each cell, 0 to 5; a cell holds -1 only before shuffleBoard fills the cells
     * off the path.
     */
    public byte[][] board;
    /**
     * Copy of the scrambled board, taken at the end of startLevel and restored by restartLevel.
     */
    public byte[][] savedBoard;
    /**
     * Per-cell slide marks set by markShift: 1 or -1 draws the piece down or up by swapOffset and
     * 0 leaves it in place. shiftX does the same sideways.
     */
    public byte[][] shiftY;
    public byte[][] shiftX;
    /**
     * True after the first tap of a slide, until a second tap starts or cancels the slide.
     */
    private static boolean selecting;
    /**
     * Set while a slide within one column runs; swappingCol is set for a slide within one row.
     * Either flag blocks new taps and switches drawGame to animated drawing.
     */
    private static boolean swappingRow;
    private static boolean swappingCol;
    /**
     * Becomes true once swapOffset passes 70 and swapCells has changed the board; from then on
     * drawGame draws the board as stored.
     */
    private static boolean swapApplied;
    /**
     * Becomes true when swapProgress passes the glide distance, which also ends the slide.
     */
    private static boolean swapDone;
    /**
     * Offset in pixels, growing by 10 per frame, for the cells that shift one place to make room.
     */
    private static int swapOffset;
    /**
     * Distance the moved piece has travelled from the first cell toward the second.
     */
    private static int swapProgress;
    /**
     * Cart centre in layout pixels; each level starts it two cell heights above the board.
     */
    private static int trollyX;
    private static int trollyY;
    /**
     * Walk length of the previous level, -1 at first, so that startLevel can reject a new walk of
     * the same length.
     */
    public int previousPathLength;

    /**
     * Shared generator for the entry and exit columns and for the filler pieces.
     */
    public Random random;
    /**
     * Holds the latest random value drawn in startLevel and shuffleBoard.
     */
    public int value;

    // images
    private static Image logoImage;
    private static Image aboutLogo;
    private static Image splashImage;
    private static Image screenImage;
    private static Image scrollBarImage;
    private static Image[] pieceImages;

    private static Image railImage;
    private static Image stripImage;
    private static Image frameTop;
    private static Image frameBottom;
    private static Image gateStand;
    private static Image gateImage;
    private static Image emptyCellImage;
    private static Image minecartImage;

    private static Image optionIcon;
    // animation frames for the falling cart
    private static Image[] cartFrames;
    private static Image playAgainImage;
    private static Image wonImage;
    private static Image loseImage;
    private static Image buttonLeftImage;
    private static Image buttonRightImage;
    public boolean checkedGoal;
    /**
     * True while the cart rolls down onto the board; updateTrolly then moves it by rollTimer
     * instead of along the pieces.
     */
    private static boolean rollingIn;
    /**
     * Menu buttons, created the first time setState enters state 8 and only repositioned after
     * that.
     */
    Button continueButton;
    Button newButton;
    Button optionButton;
    Button helpButton;
    Button aboutButton;
    Button exitButton;
    Button soundOnButton;
    Button soundOffButton;
    Button vibrateOnButton;
    Button vibrateOffButton;
    /**
     * Help text area; paint draws its label with drawText, clipped to the area's rectangle.
     */
    Button scrollArea;
    /**
     * Frames spent on the current piece; moveTrolly hands the cart to the next piece and resets
     * this once it passes the piece's frame limit.
     */
    private static int stepCounter;
    /**
     * Set to true only when the cart leaves the bottom edge at the exit cell; it decides between
     * the won and derailed endings.
     */
    private static boolean reachedGoal;

    /**
     * Roll-in timer that grows by 3 per frame. updateTrolly holds it at 120, so the byte never
     * goes past 123.
     */
    byte rollTimer = 0;
    /**
     * Frame index of the fall animation, counted up to 4 in state 6.
     */
    byte fallFrame = 0;
    /**
     * Direction in which the cart leaves its piece: 0 down, 1 left, 2 right, 3 up. It selects the
     * fall animation sheet in state 6.
     */
    byte trollyDirection = 0;
    boolean flagUnused = false;
    /**
     * When true, entering state 1 builds a fresh level and restartLevel resets pathLength; the
     * retry button sets it to false after restartLevel returns.
     */
    boolean resumeOnShow = true;
    /**
     * Set while the menu is opened over a running game; it freezes the animation, shows the pause
     * overlay and makes the menu offer Continue.
     */
    boolean paused = false;
    /**
     * Speeds up the cart: straight pieces move 7 px per frame instead of 1, and curves turn 6
     * degrees per frame instead of 2. A tap in the top-left corner sets it, and the end of a run
     * clears it.
     */
    boolean fastMode = false;
    /**
     * Help overlay shown at the start of each level; the first tap dismisses it.
     */
    boolean showingHelp = false;
    Image pauseOverlay;
    Image helpOverlay;
    private String digits = "0123456789";

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_LARGE);

    /**
     * Glyph sheets for drawText, one per font index.
     */
    public Image[] fontImages;

    /**
     * Advance width in pixels of each glyph, one row per font, indexed by the character minus '!'.
     */
    public static final byte[][] charWidths = {{4, 8, 15, 13, 19, 15, 4, 8, 8, 8, 14, 4, 8, 4, 9, 12, 8, 12, 12, 13, 12, 12, 12, 12, 12, 4, 4, 12, 13, 13, 12, 23, 15, 14, 15, 15, 14, 13, 17, 15, 5, 10, 15, 12, 18, 15, 17, 14, 17, 17, 14, 14, 15, 15, 23, 15, 17, 14, 6, 9, 6, 10, 14, 5, 12, 12, 10, 12, 12, 9, 12, 12, 4, 6, 11, 4, 17, 12, 12, 12, 12, 8, 10, 6, 12, 13, 18, 11, 13, 12, 9, 4, 9, 14, 0, 0}};

    /**
     * Two entries per font: the column pitch of the glyph sheet at 2 * fontIndex, and the glyph
     * row height at 2 * fontIndex + 1, which drawText also uses as the line height.
     */
    public final byte[] charHeights = {23, 25};

    /**
     * Sine of 0 to 90 degrees in one-degree steps, scaled so that 16384 stands for 1; sin folds
     * every other angle onto this table.
     */
    public static final short[] sinTable = {0, 286, 572, 857, 1143, 1428,
        1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964,
        4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402,
        6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682,
        8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531,
        10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176,
        12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583,
        13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726,
        14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826,
        15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344,
        16362, 16374, 16382, 16384};
    public static final short[] tanTable = {0, 18, 36, 54, 72, 90, 108, 126,
        144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353,
        373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591,
        615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890,
        922, 955, 989, 1024};

    /**
     * Sets up the layout, loads the splash and logo images and the sound player, enters the logo
     * state 7 and starts the game thread. When a call in the try block throws, every step after it
     * is skipped, including startThread.
     */
    public GoldMinerCanvas(GoldMinerMidlet midlet) {

        // Set first, so that the getWidth and getHeight reads below see the full-screen size.
        setFullScreenMode(true);
        try {
            this.midlet = midlet;
            designWidth = 360;
            designHeight = 640;
            screenWidth = getWidth();
            screenHeight = getHeight();
            // Half the difference between the screen and the layout on each axis, so the layout
            // sits in the middle.
            offsetX = (screenWidth - designWidth) >> 1;
            offsetY = (screenHeight - designHeight) >> 1;
            random = new Random();
            // With -1, any walk length passes the repeat check in startLevel on the first level.
            previousPathLength = -1;
            splashImage = Image.createImage("/res/splash.png");
            logoImage = Image.createImage("/res/goldminer/logo.png");

            // create sound player object and load sounds
            sound = new SoundPlayer(this);
            // The later calls that start the movement and fall sounds use the same file and number
            // pairs.
            sound.play("/res/sound/trollyMove.wav", 4);
            sound.play("/res/sound/trollyFall.amr", 5);
            fontImages = new Image[1];
            fontImages[0] = Image.createImage("/res/font0.png");
            // The logo state is set directly because setState does no setup for it; run moves on
            // to the menu after 60 ticks.
            screenState = 7;
            checkedGoal = false;

            // start game loop
            startThread();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // This method draws a String of text on Graphics g using the bitmap font
    public void drawText(String str, Graphics g, int xpos,
            int ypos, int fontIndex, int w, int alignment) {

        // Works on a copy of the characters, because curly quotes are rewritten in place while
        // drawing.
        char chars[] = str.toCharArray();
        // i starts the current line, l ends it (exclusive), k is the pen x position, and j walks
        // the characters.
        int width, i, j, k, l, clipHeight, clipWidth, clipY, clipX;
        k = 0;
        l = 0;
        // The caller's clip is saved because each glyph is drawn through a narrowed clip that must
        // be undone.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // Fixed advance for spaces; other control and non-ASCII characters advance 3 px.
        int spaceWidth = 5;
        // the font sheet starts at '!'
        int diff = '!';
        // Set to 1 when a single word wider than w was cut mid-word, so that the next line
        // restarts at the character that did not fit.
        int xPad = 0;

        // One pass per output line. Example with w 50 and letters 10 px wide: for 'AB CDE', AB is
        // committed at the space (width 20). Then space plus CDE makes k2 35, and 20 + 35 exceeds
        // 50, so the line ends at the space and CDE starts the next line.
        for (i = 0; i < chars.length; i = l + 1) {

            width = 0;
            int k2 = 0;
            // width holds the committed words and k2 the word being measured plus the space before
            // it; the loop stops as soon as the two together exceed w.
            for (j = i; width + k2 <= w; j++) {
                // End of text or a newline ends the line here; the newline itself is not drawn.
                if ((j == chars.length) || (chars[j] == '\n')) {
                    width += k2;
                    l = j;
                    break;
                }
                // A space or non-breaking space (160) commits the word before it and becomes the
                // break point l.
                if ((chars[j] == ' ') || (chars[j] == (char) 160)) {
                    width += k2;
                    l = j;
                    k2 = spaceWidth;
                } else if ((chars[j] <= ' ') || (chars[j] > 127)) {
                    width += k2;
                    l = j;
                    k2 = 3;
                } else {
                    // Glyph width, indexed by the character minus '!'; only printable ASCII
                    // reaches this branch.
                    k2 += charWidths[fontIndex][chars[j] - diff];
                    // A first word that alone is wider than w is cut at the overflowing character,
                    // which moves to the next line through xPad.
                    if ((width == 0) && (k2 > w)) {
                        width += k2;
                        l = j;
                        xPad = 1;
                        break;
                    }
                }
            }

            // Alignment 0 starts the line at xpos, 1 centres it in w, and any other value ends it
            // at xpos. Example: with w 360 and width 120, alignment 1 gives k = xpos + 120.
            if (alignment == 0) {
                k = xpos;
            } else if (alignment == 1) {
                k = xpos + ((w - width) >> 1);
            } else {
                k = xpos - width;
            }

            // Lines more than one glyph height above the clip are measured but not drawn.
            if (ypos >= clipY - charHeights[1]) {
                for (j = i; j < l; j++) {

                    // Glyph position in the sheet: column charVal >> 4 and row charVal & 15, so
                    // each column holds 16 glyphs. Example: 'A' gives 65 - 33 = 32, which is
                    // column 2, row 0.
                    int charVal = chars[j] - diff;
                    if ((chars[j] <= ' ') || (chars[j] == (char) 160)) {
                        k += spaceWidth;
                    } else {
                        if (chars[j] <= 127) {
                            // Clips to one glyph cell, then draws the whole sheet shifted so that
                            // this glyph lands at (k, ypos).
                            g.clipRect(k, ypos, charWidths[fontIndex][charVal] + 1,
                                    charHeights[(fontIndex * 2) + 1]);
                            g.drawImage(fontImages[fontIndex], k - (charVal >> 4)
                                    * charHeights[fontIndex * 2], ypos
                                    - (charVal & 15) * charHeights[(fontIndex * 2)
                                    + 1], Graphics.TOP | Graphics.LEFT);
                            k += charWidths[fontIndex][charVal];

                        } else if ((chars[j] == 8216) || (chars[j] == 8217)
                                || (chars[j] == 8219)) {
                            chars[j] = '\'';
                            charVal = chars[j] - diff;
                            g.clipRect(k, ypos, charWidths[fontIndex][charVal] + 1,
                                    charHeights[(fontIndex * 2) + 1]);
                            g.drawImage(fontImages[fontIndex], k - (charVal >> 4)
                                    * charHeights[fontIndex * 2], ypos
                                    - (charVal & 15) * charHeights[(fontIndex * 2)
                                    + 1], Graphics.TOP | Graphics.LEFT);
                            k += charWidths[fontIndex][charVal];
                        } else {
                            k += 3;
                        }
                    }
                    // Restores the caller's clip after each glyph, because clipRect only narrows
                    // it.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            i = l;
            // Moves to the next line by the glyph row height plus a 2 px gap, which is 27 px for
            // font 0.
            ypos += charHeights[(fontIndex * 2) + 1] + 2;
            // After a mid-word cut, l steps back so that the loop's i = l + 1 restarts on the cut
            // character instead of skipping it.
            l -= xPad == 1 ? 1 : 0;
            xPad = 0;
            // Stops once the pen is below the clip, where later lines could not be seen.
            if (ypos > clipY + clipHeight) {
                break;
            }
        }
    }

    // switch to a new screen state
    private void setState(byte state) {

        // The state is stored before the setup below, so code reached from here sees it and may
        // overwrite it; startLevel, for example, sets 1 and then 2.
        screenState = state;
        switch (screenState) {
            case 0:
                // State 0 either starts the image loader or, when the images are already loaded,
                // goes straight to state 1.
                startLoading();
                break;

            case 1:
                // State 1 sets paused so the game stays frozen while the level is built;
                // startLevel clears it and moves on to state 2. With resumeOnShow false, the state
                // stays at 1.
                rollTimer = 0;
                paused = true;
                if (resumeOnShow) {
                    startLevel();
                }
                break;
            case 8:
                // Buttons and menu images are created only once. An image that fails to load
                // leaves its field null.
                if (continueButton == null) {
                    continueButton = new Button(0, 0, "/res/continue0.png", "/res/continue1.png");
                    newButton = new Button(0, 0, "/res/new0.png", "/res/new1.png");
                    optionButton = new Button(0, 0, "/res/option0.png", "/res/option1.png");
                    helpButton = new Button(0, 0, "/res/help0.png", "/res/help1.png");
                    aboutButton = new Button(0, 0, "/res/about0.png", "/res/about1.png");
                    exitButton = new Button(290, 600, "/res/exit0.png", "/res/exit1.png");
                    try {
                        optionIcon = Image.createImage("/res/goldminer/optionIcon.png");
                        screenImage = Image.createImage("/res/goldminer/screen.png");
                        aboutLogo = Image.createImage("/res/aboutLogo.png");
                    } catch (Exception e) {
                    }
                }
                // With a game paused underneath, Continue heads a column of five buttons from y
                // 276, 65 px apart; otherwise the other four buttons start lower, at y 310.
                if (paused) {
                    continueButton.setPosition(110, 276);
                    newButton.setPosition(continueButton.x, continueButton.y + 65);
                    optionButton.setPosition(continueButton.x, newButton.y + 65);
                    helpButton.setPosition(continueButton.x, optionButton.y + 65);
                    aboutButton.setPosition(continueButton.x, helpButton.y + 65);

                } else {
                    newButton.setPosition(110, 310);
                    optionButton.setPosition(newButton.x, newButton.y + 65);
                    helpButton.setPosition(newButton.x, optionButton.y + 65);
                    aboutButton.setPosition(newButton.x, helpButton.y + 65);
                }

                break;
            case 9:
                if (soundOnButton == null) {
                    // (360 - 183) >> 1 = 88 centres a 183 px wide button. Each on/off pair shares
                    // one spot, and the off buttons list their two images in reverse order.
                    soundOnButton = new Button((designWidth - 183) >> 1, 360, "/res/soundon0.png", "/res/soundon1.png");
                    soundOffButton = new Button((designWidth - 183) >> 1, 360, "/res/soundoff1.png", "/res/soundoff0.png");
                    vibrateOnButton = new Button((designWidth - 183) >> 1, 412, "/res/vibrateon0.png", "/res/vibrateon1.png");
                    vibrateOffButton = new Button((designWidth - 183) >> 1, 412, "/res/vibrateoff1.png", "/res/vibrateoff0.png");
                }
                break;
            case 10:
                try {
                    // The scroll bar image is loaded again on every visit to help.
                    scrollBarImage = Image.createImage("/res/scrollBar.png");
                } catch (Exception e) {
                }
                if (scrollArea == null) {
                    // Text area at 25, 267, screenWidth - 50 wide and 250 high; paint clips
                    // drawText to this rectangle.
                    scrollArea = new Button(25, 267, screenWidth - 50, 250, -1, -1);
                    scrollArea.labelX = 25;
                    scrollArea.labelY = 267;
                    scrollArea.label = "INSTRUCTION\n\nHELP THE 'MINECART' CARRYING GOLD TO REACH ITS DESTINATION BY SWAPPING THE JUMBLED SQUARES TO FORM A TRACK. ";
                }
                break;
            default:
                break;
        }
    }

    // The start level method
    public void startLevel() {
        // Resets the selection and cart state, generates and checks a walk, turns it into track,
        // scrambles the board, keeps a copy for retries and ends in state 2. An exception is
        // printed, and state 2 is still entered.
        try {

            // Level-loading state while the board is rebuilt; setState at the end switches to
            // play.
            screenState = 1;
            pressRow = 0;
            pressCol = 0;
            trollyDirection = 0;

            // cell and selections
            firstRow = -1;
            firstCol = -1;
            secondRow = -1;
            secondCol = -1;
            lastRow = -1;
            lastCol = -1;
            rollTimer = 0;
            pathLength = 0;
            selecting = false;
            swappingRow = false;
            swappingCol = false;
            // Each level begins unpaused and behind the help overlay.
            showingHelp = true;
            paused = false;

            // Geometry is reset for each level: 7 rows of 5 cells of 71 px from 3, 78, so the
            // board spans x 3 to 358 and y 78 to 575.
            trackY = 50;
            trollyShift = 0;
            pieceRow = -1;
            pieceCol = -1;
            pieceType = -1;
            pieceDir = -1;
            cellWidth = 71;
            cellHeight = 71;

            rowCount = 7;
            colCount = 5;
            boardX = 3;
            boardY = 78;
            // The walk goes from a random column of row 0 to a random column of the last row;
            // Math.abs(nextInt() % colCount) gives 0 to 4.
            currentRow = 0;
            goalRow = rowCount - 1;
            currentCol = Math.abs(random.nextInt() % (colCount));
            goalCol = Math.abs(random.nextInt() % (colCount));

            // buildPath walks with startRow/startCol and stops on targetRow/targetCol, so both
            // pairs are set before it runs.
            startRow = currentRow;
            startCol = currentCol;
            targetRow = goalRow;
            targetCol = goalCol;
            derailed = false;
            value = 0;
            // Arrays are allocated on the first level only and then reused, so rowCount and
            // colCount must not grow between levels.
            if (board == null) {
                board = new byte[rowCount][colCount];
                savedBoard = new byte[rowCount][colCount];
                shiftY = new byte[rowCount][colCount];
                shiftX = new byte[rowCount][colCount];
            }

            // initialize arrays
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    board[i][j] = -1;
                    shiftY[i][j] = 0;
                    shiftX[i][j] = 0;
                }
            }

            if (pathCells == null) {
                pathCells = new int[rowCount * colCount];
            }
            // build path
            buildPath();

            // reject paths that are too short, too long or as long as the previous one
            if (pathLength < (colCount + colCount) || pathLength == previousPathLength || pathLength > (rowCount * colCount) - rowCount) {
                startLevel();
                return;
            }
            // Transfer path cells to board
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    board[i][j] = (byte) pathCells[i * colCount + j];
                }
            }

            // The walk left startRow/startCol on the exit, so the entry is restored from
            // currentRow/currentCol.
            startRow = currentRow;
            startCol = currentCol;
            targetRow = goalRow;
            targetCol = goalCol;

            checkedGoal = false;
            // Starts at the entry heading down (toDir 0) with step 1, the number buildPath gave
            // the entry cell.
            markPath(startRow, startCol, 0, 0, 1);

            //Shuffle board
            shuffleBoard();
            // Remembered so that the next level must produce a different walk length.
            previousPathLength = pathLength;
            // Cart centred over the entry column, two cell heights above the board: startCol 2
            // gives x 3 + 142 + 35 = 180 and y 78 - 142 = -64.
            trollyX = boardX + (startCol * cellWidth) + (cellWidth >> 1);
            trollyY = boardY - cellWidth - cellWidth;
            rollingIn = true;
            reachedGoal = false;

            // keep a copy of the shuffled board for restarting
            for (int i1 = 0; i1 < rowCount; i1++) {
                for (int j1 = 0; j1 < colCount; j1++) {
                    savedBoard[i1][j1] = board[i1][j1];
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        setState((byte) 2);

    }

    // Restores the saved board after a failure and starts the cart again
    public void restartLevel() {
        // Resets the same fields as startLevel but keeps the entry, the exit and the walk length,
        // replaces the board with savedBoard, and rolls the cart in again from above.
        try {

            screenState = 1;
            pressRow = 0;
            pressCol = 0;
            trollyDirection = 0;

            // cell and selections
            firstRow = -1;
            firstCol = -1;
            secondRow = -1;
            secondCol = -1;
            lastRow = -1;
            lastCol = -1;
            rollTimer = 0;
            // pathLength is cleared only when resumeOnShow is true; either way it is copied into
            // previousPathLength below.
            if (resumeOnShow) {
                pathLength = 0;
            }
            selecting = false;
            swappingRow = false;
            swappingCol = false;
            showingHelp = true;
            paused = false;
            trackY = 50;
            trollyShift = 0;
            pieceRow = -1;
            pieceCol = -1;
            pieceType = -1;
            pieceDir = -1;
            cellWidth = 71;
            cellHeight = 71;
            rowCount = 7;
            colCount = 5;
            boardX = 3;
            boardY = 78;
            currentRow = 0;
            goalRow = rowCount - 1;

            // Undoes every slide made during the failed run.
            for (int y = 0; y < rowCount; y++) {
                for (int x = 0; x < colCount; x++) {

                    board[y][x] = savedBoard[y][x];
                }
            }

            derailed = false;

            previousPathLength = pathLength;
            // Same starting point as in startLevel, since startCol still holds this level's entry.
            trollyX = boardX + (startCol * cellWidth) + (cellWidth >> 1);
            trollyY = boardY - cellWidth - cellWidth;
            rollingIn = true;
            reachedGoal = false;
            checkedGoal = false;
            // Runs one roll-in step at once: rollTimer becomes 3 and the cart moves down 3 px.
            updateTrolly();

        } catch (Exception e) {
            e.printStackTrace();
        }
        setState((byte) 2);

    }

    /**
     * Random walk over pathCells from the entry (startRow, startCol) to the exit (targetRow,
     * targetCol), numbering cells 1, 2, 3 in the order visited. A step only goes to an unvisited
     * neighbour. When the walk is boxed in, it starts over from currentRow/currentCol with
     * pathLength 0. On return, startRow/startCol equal the exit and pathLength counts the numbered
     * cells before it.
     */
    public void buildPath() {
        try {
            // candidate directions: 1 right, 2 up, 3 left, 4 down
            int[] pathDirections = new int[4];
            int m = 0;
            int leftCell = 0, rightCell = 0, upCell = 0, downCell = 0;
            boolean leftCellVacant, rightCellVacant, upperCellVacant, lowerCellVacant;
            // mark blank cells
            int x = 0;
            // Starts with every cell off the walk.
            for (int n = 0; n < rowCount * colCount; n++) {

                pathCells[n] = -1;
            }

            // random walk until the target cell is reached
            while (startRow != targetRow || startCol != targetCol) {
                // An unnumbered cell under the cursor means the walk can extend from here.
                if (pathCells[startRow * colCount + startCol] == -1) {
                    // check for vacant cells
                    upperCellVacant = (startRow == 0) ? false : pathCells[(startRow - 1) * colCount + startCol] == -1;
                    lowerCellVacant = (startRow == rowCount - 1) ? false : pathCells[(startRow + 1) * colCount + startCol] == -1;
                    leftCellVacant = (startCol == 0) ? false : pathCells[startRow * colCount + startCol - 1] == -1;
                    rightCellVacant = (startCol == colCount - 1) ? false : pathCells[startRow * colCount + startCol + 1] == -1;
                    // Free directions are packed into pathDirections[0..m-1] in the order right,
                    // up, left, down.
                    if (rightCellVacant) {
                        rightCell = 1;
                        pathDirections[m] = rightCell;
                        m++;
                    }
                    if (upperCellVacant) {
                        upCell = 2;
                        pathDirections[m] = upCell;
                        m++;
                    }
                    if (leftCellVacant) {
                        leftCell = 3;
                        pathDirections[m] = leftCell;
                        m++;

                    }
                    if (lowerCellVacant) {

                        downCell = 4;
                        pathDirections[m] = downCell;
                        m++;
                    }

                    // select a random direction among the vacant ones
                    Random rand = new Random();
                    // With m at 0 the cursor is boxed in. pathDirections[0] is 0 because the array
                    // is cleared on each pass, so the switch below leaves the cursor where it is
                    // and the next pass restarts the walk.
                    if (m > 0) {
                        x = pathDirections[Math.abs(rand.nextInt() % m)];
                    } else {
                        x = pathDirections[0];

                    }
                    // number the cell and step in the chosen direction
                    pathCells[startRow * colCount + startCol] = ++pathLength;

                    switch (x) {
                        case 1:
                            startCol++;
                            break;
                        case 2:
                            startRow--;
                            break;
                        case 3:
                            startCol--;
                            break;
                        case 4:
                            startRow++;
                            break;
                        default:
                            break;
                    }
                } else {
                    // the walk ran into itself: start over
                    pathLength = 0;
                    for (int q = 0; q < rowCount * colCount; q++) {
                        if (q < 4 && pathDirections != null) {
                            pathDirections[q] = 0;
                        }
                        pathCells[q] = -1;
                    }
                    startRow = currentRow;
                    startCol = currentCol;
                }
                // reset values
                m = rightCell = upCell = leftCell = downCell = 0;
                if (pathDirections != null) {
                    for (int k = 0; k < pathDirections.length; k++) {
                        pathDirections[k] = 0;
                    }
                }
            }
            // mark endpoint as last cell in path
            pathCells[targetRow * colCount + targetCol] = pathLength + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Replaces the path numbers on the board with track pieces, following the path from the start
    public void markPath(int row, int col, int fromDir, int toDir, int step) {

        // Recursive. At each cell it looks for the neighbour numbered step + 1, writes the piece
        // that joins the arrival direction toDir (0 down, 1 left, 2 up, 3 right) to that
        // neighbour's side, and continues from there. Example: arriving heading down and finding
        // step + 1 to the left writes piece 3, then continues heading left.
        try {
            // The exit piece must lead down and out of the board: heading down gives 0, heading
            // left gives 5, and heading right gives 2. The exit is in the last row, so it cannot
            // be reached heading up.
            if ((row == targetRow) && (col == targetCol)) {

                if (toDir == 1) {
                    board[row][col] = 5;
                    return;
                }
                if (toDir == 0) {
                    board[row][col] = 0;
                    return;
                }
                if (toDir == 3) {
                    board[row][col] = 2;
                }
                return;
            }
            // If no neighbour holds step + 1, the cell keeps its walk number and the recursion
            // stops.
            switch (toDir) {
                case 0:
                    // heading down
                    if (row + 1 <= rowCount - 1 && (board[row + 1][col] == step + 1)) {
                        board[row][col] = 0;
                        step++;
                        markPath(row + 1, col, 0, 0, step);
                        return;
                    } else if (col - 1 >= 0 && (board[row][col - 1] == step + 1)) {
                        board[row][col] = 3;
                        step++;
                        markPath(row, col - 1, 3, 1, step);
                        return;
                    } else if (col + 1 <= colCount - 1 && (board[row][col + 1] == step + 1)) {
                        board[row][col] = 4;
                        step++;
                        markPath(row, col + 1, 4, 3, step);
                        return;
                    }
                    break;
                case 1:
                    // heading left
                    if (col - 1 >= 0 && (board[row][col - 1] == step + 1)) {
                        board[row][col] = 1;
                        step++;
                        markPath(row, col - 1, 1, 1, step);
                        return;
                    } else if (row - 1 >= 0 && (board[row - 1][col] == step + 1)) {
                        board[row][col] = 4;
                        step++;
                        markPath(row - 1, col, 4, 2, step);
                        return;
                    } else if (row + 1 <= rowCount - 1 && (board[row + 1][col] == step + 1)) {
                        board[row][col] = 5;
                        step++;
                        markPath(row + 1, col, 5, 0, step);
                        return;
                    }
                    break;
                case 2:
                    // heading up
                    if (row - 1 >= 0 && (board[row - 1][col] == step + 1)) {
                        board[row][col] = 0;
                        step++;
                        markPath(row - 1, col, 0, 2, step);
                        return;
                    } else if (col - 1 >= 0 && (board[row][col - 1] == step + 1)) {
                        board[row][col] = 2;
                        step++;
                        markPath(row, col - 1, 2, 1, step);
                        return;
                    } else if (col + 1 <= colCount - 1 && (board[row][col + 1] == step + 1)) {
                        board[row][col] = 5;
                        step++;
                        markPath(row, col + 1, 5, 3, step);
                        return;
                    }
                    break;
                case 3:
                    // heading right
                    if (col + 1 <= colCount - 1 && (board[row][col + 1] == step + 1)) {
                        board[row][col] = 1;
                        step++;
                        markPath(row, col + 1, 1, 3, step);
                        return;
                    } else if (row - 1 >= 0 && (board[row - 1][col] == step + 1)) {
                        board[row][col] = 3;
                        step++;
                        markPath(row - 1, col, 3, 2, step);
                        return;
                    } else if (row + 1 <= rowCount - 1 && (board[row + 1][col] == step + 1)) {
                        board[row][col] = 2;
                        step++;
                        markPath(row + 1, col, 2, 0, step);
                        return;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills the cells off the track with random pieces 0 to 5, then rotates rows 1 and below and
     * every column except the entry column by random amounts. Row 0 and the entry column are never
     * rotated, so the entry piece stays where the cart comes in while the other track pieces get
     * scattered.
     */
    public void shuffleBoard() {
        int blanksCreated = 0;

        // fill cells off the path with random pieces
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                if (row == startRow && col == startCol) {
                    continue;
                }
                // Only cells still at -1 are off the track; Math.abs(nextInt() % 6) gives 0 to 5.
                if (board[row][col] < 0) {
                    value = Math.abs(random.nextInt() % 6);
                    board[row][col] = (byte) value;
                }
            }
        }

        // Starting at row 1 leaves row 0 untouched; the startRow check gives the same protection
        // to an entry outside row 0.
        for (int row = 1; row < rowCount; row++) {
            if (row == startRow) {
                // This row contains the start piece, do not move.
                continue;
            }
            // Shift of 1 to rowCount - 1, taken modulo colCount by rotateRow.
            value = Math.abs(random.nextInt() % (rowCount - 1));
            rotateRow(row, value + 1);
        }
        for (int col = 0; col < colCount; col++) {
            if (col == startCol) {

                continue;
            }
            // Shift of 1 to colCount - 1, taken modulo rowCount by rotateColumn.
            value = Math.abs(random.nextInt() % (colCount - 1));
            rotateColumn(col, value + 1);
        }

    }

    /**
     * Rotates a row left by swaps places through a copy: [a,b,c,d,e] with swaps 2 becomes
     * [c,d,e,a,b]. Because of the modulo, any non-negative swaps value works.
     */
    private void rotateRow(int row, int swaps) {
        byte backup[] = new byte[colCount];
        for (int i = 0; i < colCount; i++) {
            backup[i] = board[row][i];
        }
        for (int i = 0; i < colCount; i++) {
            board[row][i] = backup[(i + swaps) % colCount];
        }
    }

    /**
     * Same rotation for a column, moving cells up: row i takes the value from row (i + swaps) %
     * rowCount.
     */
    private void rotateColumn(int col, int swaps) {
        byte backup[] = new byte[rowCount];
        for (int i = 0; i < rowCount; i++) {
            backup[i] = board[i][col];
        }
        for (int i = 0; i < rowCount; i++) {
            board[i][col] = backup[(i + swaps) % rowCount];
        }
    }

    private void startLoading() {
        // load the images on a separate thread so the loading screen does not freeze
        if (pieceImages == null) {
            // A non-null pieceImages marks the images as loaded, so the loader thread runs only
            // until that happens.
            new Thread(new ImageLoader(this)).start();
        } else {
            setState((byte) 1);
        }
    }

    /**
     * Starts run on a new thread. run keeps looping only while gameThread is that thread, so
     * replacing or clearing gameThread ends the old loop.
     */
    public void startThread() {

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Paints on the event thread from whatever state the game thread has left in the shared
     * fields.
     */
    public void paint(Graphics _g) {
        // Only a 360 px wide canvas is drawn; any other width gets a text notice, and the pointer
        // handlers ignore input under the same test.
        if (getWidth() != designWidth) {
            _g.setColor(0x000000);
            _g.fillRect(0, 0, getWidth(), getHeight());
            _g.setColor(0xffffff);
            _g.drawString("Landscape view is not supported.", (getWidth() - _g.getFont().stringWidth("Portrait view is not supported.")) >> 1, getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            _g.drawString("Please switch back to Portrait view", (getWidth() - _g.getFont().stringWidth("Please switch back to Landscape view")) >> 1, (getHeight() >> 1) + 30, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Kept so that drawGame and moveTrolly can draw through the static field.
        graphics = _g;
        _g.setColor(0xffffff);
        _g.fillRect(0, 0, screenWidth, screenHeight);
        // render the current screen state
        _g.translate(offsetX, offsetY);
        switch (screenState) {

            case 0:
                // loading
                _g.drawImage(splashImage, designWidth >> 1, designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                _g.setColor(0xff0000);
                _g.drawString("Loading...", designWidth >> 1, designHeight - 30, Graphics.HCENTER | Graphics.TOP);
                break;
            case 1:
                // level loading
                _g.drawImage(splashImage, designWidth >> 1, designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                _g.setColor(0xff0000);
                _g.drawString("Loading Level...", designWidth >> 1, designHeight - 30, Graphics.HCENTER | Graphics.TOP);
                break;
            case 2:
                // gameplay
                drawGame();
                // The pause overlay is drawn instead of the help overlay when both flags are set.
                if (paused) {
                    _g.drawImage(pauseOverlay, designWidth >> 1, designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else if (showingHelp) {
                    _g.drawImage(helpOverlay, designWidth >> 1, designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Option icon in the top-right corner; in state 2, a release at x above 305 and y
                // between 10 and 55 opens the menu.
                _g.drawImage(optionIcon, designWidth - 45, 10, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                // cart reached the destination
                drawGame();
                _g.setClip(0, 0, designWidth, designHeight);
                // Won screen: banner above the centre and pauseOverlay below it; once tick passes
                // 29, a tap starts a new level.
                _g.drawImage(wonImage, designWidth >> 1, (designHeight >> 1) - 40, Graphics.HCENTER | Graphics.VCENTER);
                _g.setClip(0, 0, designWidth, designHeight);
                _g.drawImage(pauseOverlay, designWidth >> 1, (designHeight >> 1) + 40, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 6:
                // cart derailed
                drawGame();
                _g.setClip(0, 0, designWidth, designHeight);
                // For the first 30 ticks only the lose image is shown, then the retry screen with
                // its two buttons, which pointerReleased accepts only after the same 30 ticks.
                // updateTrolly sets tick to 0 on entering this state.
                if (tick > 30) {
                    _g.drawImage(playAgainImage, designWidth >> 1, (designHeight >> 1) - 40, Graphics.HCENTER | Graphics.VCENTER);
                    _g.drawImage(buttonLeftImage, 50, (designHeight >> 1) + 40, Graphics.TOP | Graphics.LEFT);
                    _g.drawImage(buttonRightImage, designWidth - 128, (designHeight >> 1) + 40, Graphics.TOP | Graphics.LEFT);
                } else {
                    _g.drawImage(loseImage, designWidth >> 1, designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 7:
                // logo
                _g.setClip(0, 0, screenWidth, screenHeight);

                // Logo first, then the splash on top from tick 26; run moves to the menu after
                // tick 60, which takes at least 3 s because each frame lasts at least 50 ms.
                _g.drawImage(logoImage, 30, 225, Graphics.TOP | Graphics.LEFT);

                if (tick > 25) {
                    _g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                }
                break;
            case 8:
                // main menu
                _g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                _g.drawImage(screenImage, 7, designHeight - 430, Graphics.TOP | Graphics.LEFT);
                _g.setColor(0x0000ff);
                // Continue appears only while a game is paused behind the menu.
                if (paused) {
                    continueButton.paint(_g);
                }
                newButton.paint(_g);
                optionButton.paint(_g);
                helpButton.paint(_g);
                aboutButton.paint(_g);
                exitButton.paint(_g);
                break;
            case 9:
                // options
                _g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                _g.drawImage(screenImage, 7, designHeight - 430, Graphics.TOP | Graphics.LEFT);
                // flags[0] is sound and flags[1] vibration; the matching on or off button is
                // shown.
                if (sound.flags[0] == 1) {
                    soundOnButton.paint(_g);
                } else {
                    soundOffButton.paint(_g);
                }
                if (sound.flags[1] == 1) {
                    vibrateOnButton.paint(_g);
                } else {
                    vibrateOffButton.paint(_g);
                }
                _g.drawImage(optionIcon, designWidth - 45, 10, Graphics.TOP | Graphics.LEFT);
                break;
            case 10:
                // help
                _g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                _g.drawImage(screenImage, 7, designHeight - 430, Graphics.TOP | Graphics.LEFT);
                _g.drawImage(optionIcon, designWidth - 45, 10, Graphics.TOP | Graphics.LEFT);

                // The text is clipped to the scroll area, and drawText skips lines outside it.
                _g.setClip(scrollArea.x, scrollArea.y, scrollArea.width, scrollArea.height);
                drawText(scrollArea.label, _g, scrollArea.labelX, scrollArea.labelY, 0, screenWidth - 50, 0);
                _g.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 11:
                // about
                _g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                _g.drawImage(screenImage, 7, designHeight - 430, Graphics.TOP | Graphics.LEFT);
                _g.setColor(0xffffff);
                // Centred (alignment 1) across the full layout width.
                drawText("Version 1.0\nDeveloped by", _g, 0, 280, 0, designWidth, 1);
                if (aboutLogo != null) {
                    _g.drawImage(aboutLogo, (designWidth - 300) >> 1, designHeight - 260, Graphics.TOP | Graphics.LEFT);
                }
                _g.drawImage(optionIcon, designWidth - 45, 10, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the playfield for states 2, 5 and 6 through the static graphics field: side strips,
     * frame, entry rails and gate, exit rails, the board with its selection or slide animation,
     * and the cart or its fall. paint must have stored graphics first.
     */
    public void drawGame() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, designWidth, designHeight);
        int strip;
        // Tiles stripImage down both edges while a whole tile still fits above designHeight.
        for (strip = 0; ((strip + 1) * stripHeight) < designHeight; strip++) {
            graphics.drawImage(stripImage, 0, 0 + strip * stripHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(stripImage, designWidth, 0 + strip * stripHeight, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.drawImage(frameTop, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(frameTop, 0, frameTop.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(frameTop, 0, designHeight - frameBottom.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(frameBottom, 0, designHeight, Graphics.BOTTOM | Graphics.LEFT);

        // Entry rails and gate stands line up with the entry column, two rail images tall from y
        // 2.
        graphics.drawImage(railImage, boardX + (startCol * cellWidth), 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(railImage, boardX + (startCol * cellWidth), 2 + railImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(gateStand, boardX + (startCol * cellWidth), trackY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(gateStand, boardX + ((startCol + 1) * cellWidth), trackY, Graphics.TOP | Graphics.RIGHT);

        // Exit rails start one pixel above the board's bottom edge, under the exit column; with 7
        // rows that is 78 - 1 + 7 * 71 = 574.
        graphics.drawImage(railImage, boardX + targetCol * cellWidth,
                boardY - 1 + ((targetRow + 1) * cellHeight), Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(railImage, boardX + targetCol * cellWidth,
                boardY - 1 + ((targetRow + 1) * cellHeight + railImage.getHeight()), Graphics.TOP | Graphics.LEFT);

        // trollyShift moves this gate image left. updateTrolly raises it to at most cellWidth - 16
        // = 55 during the roll-in and eases it back afterwards.
        graphics.drawImage(gateImage, boardX + 1 + (startCol * cellWidth) - trollyShift, trackY
                + ((gateStand.getHeight() - gateImage.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);

        // Empty cell backgrounds first, pieces on top.
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                graphics.drawImage(emptyCellImage, boardX + col * cellWidth, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
            }
        }

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {

                // No slide running: pieces are drawn in place, with the selection outlines.
                if (!swappingRow && !swappingCol) {
                    if (firstRow == row && firstCol == col) {
                        graphics.setColor(0xff0000);
                        graphics.drawRect(boardX + col * cellWidth - 1, boardY + row * cellHeight - 1, cellWidth, cellHeight);
                    }
                    if (secondRow == row && secondCol == col) {
                        graphics.setColor(0x00ff00);
                        graphics.drawRect(boardX + col * cellWidth - 1, boardY + row * cellHeight - 1, cellWidth + 2, cellHeight + 2);
                    }

                    if (board[row][col] != -1) {
                        graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawImage(pieceImages[0], boardX + col * cellWidth, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    // Slide running. Before swapApplied the board still holds the old layout: the
                    // first cell is left empty, marked cells are drawn offset by swapOffset, and
                    // movingPiece glides over them. After swapApplied the board is final and drawn
                    // in place.
                    if (board[row][col] != -1) {
                        if (firstRow == row && firstCol == col) {
                            if (swapApplied) {
                                graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                            }
                        } else if (secondRow == row && secondCol == col) {
                            // The gliding piece is drawn while the loop visits the second cell,
                            // moving from the first cell toward whichever side the second lies on.
                            if (!swapDone) {
                                if (!swapApplied) {
                                    if (shiftY[row][col] == 1) {
                                        graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth, boardY + row * cellHeight + swapOffset, Graphics.LEFT | Graphics.TOP);
                                    } else if (shiftY[row][col] == -1) {
                                        graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth, boardY + row * cellHeight - swapOffset, Graphics.LEFT | Graphics.TOP);
                                    }
                                    if (shiftX[row][col] == 1) {
                                        graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth + swapOffset, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                                    } else if (shiftX[row][col] == -1) {
                                        graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth - swapOffset, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                                // Same row means a horizontal glide, to the right when secondCol
                                // is larger; otherwise the glide is vertical.
                                if (firstRow == secondRow) {
                                    if (secondCol > firstCol) {
                                        graphics.drawImage(pieceImages[movingPiece], boardX + firstCol * cellWidth + swapProgress, boardY + firstRow * cellHeight, Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        graphics.drawImage(pieceImages[movingPiece], boardX + firstCol * cellWidth - swapProgress, boardY + firstRow * cellHeight, Graphics.LEFT | Graphics.TOP);
                                    }
                                } else {
                                    if (secondRow > firstRow) {
                                        graphics.drawImage(pieceImages[movingPiece], boardX + firstCol * cellWidth, boardY + firstRow * cellHeight + swapProgress, Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        graphics.drawImage(pieceImages[movingPiece], boardX + firstCol * cellWidth, boardY + firstRow * cellHeight - swapProgress, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            } else {
                                graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            if (!swapApplied) {
                                if (shiftY[row][col] == 0 && shiftX[row][col] == 0) {
                                    graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                                } else {
                                    if (shiftY[row][col] == 1) {
                                        graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth, boardY + row * cellHeight + swapOffset, Graphics.LEFT | Graphics.TOP);
                                    } else if (shiftY[row][col] == -1) {
                                        graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth, boardY + row * cellHeight - swapOffset, Graphics.LEFT | Graphics.TOP);
                                    }
                                    if (shiftX[row][col] == 1) {
                                        graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth + swapOffset, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                                    } else if (shiftX[row][col] == -1) {
                                        graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth - swapOffset, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            } else {
                                graphics.drawImage(pieceImages[board[row][col]], boardX + col * cellWidth, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    } else {
                        graphics.drawImage(pieceImages[0], boardX + col * cellWidth, boardY + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        // Outside state 6 the cart is one image centred on trollyX, trollyY.
        if (screenState != 6) {
            graphics.drawImage(minecartImage, trollyX, trollyY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Fall animation: cartFrames[trollyDirection] is a strip of frames. The clip shows one
        // frame, 72 by 49 for left or right travel and 49 by 72 for up or down, and fallFrame
        // picks the frame by shifting the strip left one frame width per step.
        if (screenState == 6) {
            graphics.setClip(0, 0, designWidth, designHeight);
            if (trollyDirection == 1) {
                graphics.setClip(trollyX - 52, trollyY - 25, 72, 49);
                graphics.drawImage(cartFrames[trollyDirection], trollyX - 52 - (fallFrame * 72), trollyY - 25, Graphics.TOP | Graphics.LEFT);
            } else if (trollyDirection == 2) {
                graphics.setClip(trollyX - 20, trollyY - 25, 72, 49);
                graphics.drawImage(cartFrames[trollyDirection], trollyX - 20 - (fallFrame * 72), trollyY - 25, Graphics.TOP | Graphics.LEFT);
            } else if (trollyDirection == 0) {
                graphics.setClip(trollyX - 24, trollyY - 20, 49, 72);
                graphics.drawImage(cartFrames[trollyDirection], trollyX - 24 - (fallFrame * 49), trollyY - 20, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(trollyX - 24, trollyY - 52, 49, 72);
                graphics.drawImage(cartFrames[trollyDirection], trollyX - 24 - (fallFrame * 49), trollyY - 52, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Called when the pointer is dragged on a touch sensitive devices.
     */
    protected void pointerDragged(int x, int y) {
        // Same width guard as paint.
        if (getWidth() != designWidth) {
            return;
        }
        // paint translates the layout by the offsets, so each pointer handler takes its tap
        // back into the layout.
        x -= offsetX;
        y -= offsetY;
        // Drags matter only on the menu, where they feed the position to the buttons' press tests;
        // the && chain stops at the first press that returns true, and exit is tried last.
        if (screenState >= 7) {
            boolean f = false;
            switch (screenState) {
                case 8:
                    if (paused) {
                        f = continueButton.press(x, y);
                    }
                    if (!f && !newButton.press(x, y) && !optionButton.press(x, y)
                            && !helpButton.press(x, y) && !aboutButton.press(x, y)) {
                        exitButton.press(x, y);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * On menu screens, taps go to the buttons. In play, a tap ends a finished round, switches on
     * fast mode, or queues the tapped board cell for handleSelection; while paused or showing
     * help, a tap only dismisses the overlay.
     */
    protected void pointerPressed(int x, int y) {
        if (getWidth() != designWidth) {
            return;
        }
        x -= offsetX;
        y -= offsetY;
        if (screenState >= 7) {
            boolean f = false;
            switch (screenState) {
                case 8:
                    if (paused) {
                        f = continueButton.press(x, y);
                    }
                    if (!f && !newButton.press(x, y) && !optionButton.press(x, y)
                            && !helpButton.press(x, y) && !aboutButton.press(x, y)) {
                        exitButton.press(x, y);
                    }
                    break;
                case 9:
                    {
                        // Only the visible button of each pair is pressed.
                        if (sound.flags[0] == 1) {
                            soundOnButton.press(x, y);
                        } else {
                            soundOffButton.press(x, y);
                        }
                        if (sound.flags[1] == 1) {
                            vibrateOnButton.press(x, y);
                        } else {
                            vibrateOffButton.press(x, y);
                        }
                    }
                    break;
                case 10:
                    // When scrollArea.press returns false, a tap in the rightmost 30 px within the
                    // area's height stores its y in pressY.
                    if (!scrollArea.press(x, y) && x > screenWidth - 30 && y > scrollArea.y && y < scrollArea.y + scrollArea.height) {
                        scrollArea.pressY = y;
                    }
                    break;
                default:
                    break;
            }
            return;

        }

        // Board taps count only while no overlay is up.
        if (!paused && !showingHelp) {

            // Once tick passes 29 on an end screen, a tap on the won screen starts the next level;
            // on the lose screen the buttons are handled on release, so the tap is swallowed here.
            if ((screenState == 5 || screenState == 6) && tick > 29) {
                if (screenState == 5) {
                    resumeOnShow = true;
                    startLevel();
                }
                return;
            }
            // The top-left 150 by 100 corner turns on fast mode for the rest of this run.
            if (x > 0 && x < 150 && y > 0 && y < 100 && !fastMode) {
                fastMode = true;
            }
            // These bounds are one cell wider and taller than the board. The loop below records a
            // tap only when it falls strictly inside a cell, so taps on grid lines or beyond the
            // board queue nothing.
            if ((x > boardX && x < boardX + (colCount + 1) * cellWidth && y > boardY && y < boardY + (rowCount + 1) * cellHeight)) {

                for (int i = 0; i < rowCount; i++) {
                    int j = 0;
                    while (j < colCount) {
                        int cellX = boardX + j * cellWidth;
                        int cellY = boardY + i * cellHeight;

                        if (x > cellX && x < cellX + cellWidth
                                && y > cellY && y < cellY + cellHeight) {

                            pressCol = j;
                            pressRow = i;
                            // Queued rather than handled here, because the game thread also
                            // changes the selection and slide state.
                            pendingAction = 5;

                        }
                        j++;
                    }
                }
            }

        } else {

            // Any tap closes the pause or help overlay.
            paused = false;
            showingHelp = false;

            // Restarts the movement sound when the round is not over and the cart is already on
            // the board or its roll-in timer has passed 99.
            if (screenState != 5 && screenState != 6 && (trollyY > boardY || rollTimer > 99)) {

                try {
                    sound.play("/res/sound/trollyMove.wav", 4);
                    sound.replay();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

    }

    /**
     * Called when the pointer is released on a touch sensitive devices.
     */
    protected void pointerReleased(int x, int y) {
        if (getWidth() != designWidth) {
            return;
        }
        x -= offsetX;
        y -= offsetY;
        if (screenState >= 7) {
            boolean f2 = false;
            switch (screenState) {
                case 8:
                    // Exit is tested first and leaves the MIDlet; otherwise Continue, shown only
                    // when paused, returns to play with the state and board untouched.
                    f2 = exitButton.release(x, y);
                    if (f2) {
                        midlet.exit();
                    } else {
                        if (paused) {
                            f2 = continueButton.release(x, y);
                            if (f2) {
                                setState((byte) 2);
                            }
                        }
                        if (!f2) {
                            // New game: resumeOnShow makes state 1 build a fresh level, and state
                            // 0 first makes sure the images are loaded.
                            if (newButton.release(x, y)) {
                                resumeOnShow = true;
                                setState((byte) 0);
                            } else if (optionButton.release(x, y)) {
                                setState((byte) 9);
                            } else if (helpButton.release(x, y)) {
                                setState((byte) 10);
                            } else if (aboutButton.release(x, y)) {
                                setState((byte) 11);
                            }

                        }
                    }
                    touchIndex = -1;
                    break;
                case 9:
                    // Releasing the visible button flips its flag, so the next paint shows the
                    // other button of the pair.
                    if (sound.flags[0] == 1) {
                        if (soundOnButton.release(x, y)) {
                            sound.flags[0] = 0;
                        }
                    } else {
                        if (soundOffButton.release(x, y)) {
                            sound.flags[0] = 1;
                        }
                    }
                    if (sound.flags[1] == 1) {
                        if (vibrateOnButton.release(x, y)) {
                            sound.flags[1] = 0;
                        }
                    } else {
                        if (vibrateOffButton.release(x, y)) {
                            sound.flags[1] = 1;
                        }
                    }
                    // A release on the top-right icon (x above 315, y between 10 and 55) returns
                    // to the menu.
                    if ((315 < x) && (y > 10) && (y < 55)) {
                        setState((byte) 8);
                    }
                    break;
                case 10:

                    if ((315 < x) && (y > 10) && (y < 55)) {
                        setState((byte) 8);
                    }
                    break;
                case 11:

                    if ((315 < x) && (y > 10) && (y < 55)) {
                        setState((byte) 8);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (screenState) {

            case 2:
                // option icon pauses the game and opens the main menu
                if ((x > designWidth - 55) && (y > 10) && (y < 55)) {
                    sound.close();
                    paused = true;
                    setState((byte) 8);
                }
                break;

            case 6:
                // Retry screen after 30 ticks. With a 640 px layout both buttons sit in y 360 to
                // 420, the right one at x 225 to 290 and the left one at x 45 to 130.
                if (tick > 30) {
                    if (y > (designHeight >> 1) + 40 && y < (designHeight >> 1) + 100 && x > designWidth - 135 && x < designWidth - 70) {
                        sound.close();
                        // Right button: back to the menu with no game to continue, and a fresh
                        // level next time.
                        paused = false;
                        resumeOnShow = true;
                        setState((byte) 8);
                        break;
                    }
                    if (y > (designHeight >> 1) + 40 && y < (designHeight >> 1) + 100 && x > 45 && x < 130) {
                        // Left button: replays the same scrambled board from savedBoard.
                        tick = 0;
                        restartLevel();

                        // Cleared after the restart, so that a later entry to state 1 does not
                        // build a new level and restartLevel keeps pathLength.
                        resumeOnShow = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the game thread for a tap queued by pointerPressed, and clears pendingAction
     * afterwards.
     */
    private void handleSelection() {
        // handle a tap on a board cell: select, or slide a row/column segment
        switch (pendingAction) {

            case 5:
                // Taps on the cart's piece, or during a slide, are dropped.
                if ((pressRow == pieceRow && pressCol == pieceCol) || swappingRow || swappingCol) {
                    break;
                }
                // The first tap picks the cell to move.
                if (!selecting) {
                    selecting = true;
                    firstRow = pressRow;
                    firstCol = pressCol;
                } else if ((pressRow == firstRow && pressCol != firstCol)
                        || (pressCol == firstCol && pressRow != firstRow)) {
                    // A second tap in the same row or column as the first, on another cell, starts
                    // a slide; any other tap, including one on the same cell, cancels the
                    // selection in the last branch.
                    secondRow = pressRow;
                    secondCol = pressCol;
                    // The moving piece is copied now, because swapCells later overwrites the first
                    // cell.
                    movingPiece = board[firstRow][firstCol];
                    // Same row sets swappingCol and same column sets swappingRow; both clear old
                    // slide marks.
                    if (firstRow == secondRow && firstCol != secondCol) {
                        swappingCol = true;
                        for (int i = 0; i < rowCount; i++) {
                            for (int j = 0; j < colCount; j++) {
                                shiftY[i][j] = 0;
                                shiftX[i][j] = 0;
                            }
                        }
                    } else if (firstCol == secondCol && firstRow != secondRow) {
                        swappingRow = true;
                        for (int i = 0; i < rowCount; i++) {
                            for (int j = 0; j < colCount; j++) {
                                shiftY[i][j] = 0;
                                shiftX[i][j] = 0;
                            }
                        }
                    }
                    swapOffset = 0;
                    swapProgress = 0;
                    // A slide whose segment holds the cart's piece is dropped, and the selection
                    // is cleared.
                    if (isSwapBlocked(firstRow, firstCol, secondRow, secondCol)) {
                        swappingRow = false;
                        swappingCol = false;
                        selecting = false;
                        firstRow = -1;
                        firstCol = -1;
                        secondRow = -1;
                        secondCol = -1;
                    } else {
                        // Marks the cells that make room, then lets updateAnimation run the slide
                        // with swapOffset and swapProgress starting at 0.
                        markShift(firstRow, firstCol, secondRow, secondCol);
                        swapDone = false;
                        swapApplied = false;
                        selecting = false;
                    }
                } else {
                    swappingRow = false;
                    swappingCol = false;
                    selecting = false;
                    firstRow = -1;
                    firstCol = -1;
                    secondRow = -1;
                    secondCol = -1;
                }
                break;
            default:
                break;
        }
        pendingAction = 0;
    }

    // Return true if the moved segment contains the piece the cart is on
    private boolean isSwapBlocked(int row1, int col1, int row2, int col2) {
        int cyclePoint = 0;
        int minCycleDistance = 0;
        int trollyCol = (trollyX + 10 - boardX) / cellWidth;
        int trollyRow = (trollyY + 10 - boardY) / cellHeight;

        // Checks the inclusive segment between the two cells in either order. Example: row 3, from
        // column 4 to column 1, is blocked when the cart's piece is anywhere from (3,1) to (3,4).
        // While pieceRow is -1, nothing is blocked.
        if (row1 == row2) {
            if (col2 > col1) {
                for (int i = col1; i <= col2; i++) {
                    if (row1 != pieceRow || pieceCol != i) {
                        continue;
                    }
                    return true;
                }

            } else {
                for (int i = col2; i <= col1; i++) {
                    if (row1 != pieceRow || pieceCol != i) {
                        continue;
                    }
                    return true;
                }

            }
        } else if (row2 > row1) {
            // Same column: the segment is column col1 between the two rows.
            for (int i = row1; i <= row2; i++) {
                if (pieceRow != i || pieceCol != col1) {
                    continue;
                }
                return true;
            }

        } else {
            for (int i = row2; i <= row1; i++) {
                if (pieceRow != i || pieceCol != col1) {
                    continue;
                }
                return true;
            }

        }
        return false;
    }

    /**
     * Marks the cells between the two taps that shift one place toward the first cell. For first
     * (2,1) and second (2,3), cells (2,2) and (2,3) get shiftX -1 and are drawn moving left while
     * the first piece glides right.
     */
    private void markShift(int row1, int col1, int row2, int col2) {
        if (row1 == row2) {
            if (col2 > col1) {
                for (int i = col1 + 1; i <= col2; i++) {
                    shiftX[row1][i] = -1;
                }
            } else {
                for (int i = col2; i < col1; i++) {
                    shiftX[row1][i] = 1;
                }
            }
        } else if (col1 == col2) {
            // Vertical slide: when moving down, rows row1 + 1 to row2 are marked -1 and drawn
            // moving up; when moving up, rows row2 to row1 - 1 are marked 1 and drawn moving down.
            if (row2 > row1) {
                for (int i1 = row1 + 1; i1 <= row2; i1++) {
                    shiftY[i1][col1] = -1;
                }
            } else {
                for (int i2 = row2; i2 < row1; i2++) {
                    shiftY[i2][col1] = 1;
                }
            }
        }
    }

    /**
     * Per-frame update: counts the end-screen timers, or advances the cart and any running slide.
     */
    private void updateAnimation() {
        if (screenState == 5) {
            // Won screen: tick stops at 30, which is enough to pass the tap check for more than
            // 29.
            tick++;
            if (tick > 30) {
                tick = 30;
            }
        } else if (screenState == 6) {
            // Fall frames 1 to 4, then held at 4; tick is held at 31 so the checks for more than
            // 30 stay true.
            fallFrame++;
            if (fallFrame > 3) {
                fallFrame = 4;
            }
            tick++;
            if (tick > 30) {
                tick = 31;
            }
        } else {
            // The cart moves only during play with no overlay up.
            if (screenState == 2 && !paused && !showingHelp) {
                updateTrolly();
            }

            if (swappingRow || swappingCol) {
                if (!swapApplied) {
                    // Room-making cells move 10 px per frame. On the eighth frame swapOffset
                    // reaches 80, which is over 70, and swapCells changes the board at once.
                    swapOffset += 10;
                    if (swapOffset > 70) {
                        swapOffset = 0;
                        swapApplied = true;
                        swapCells(firstRow, firstCol, secondRow, secondCol);
                        for (int i1 = 0; i1 < rowCount; i1++) {
                            for (int j1 = 0; j1 < colCount; j1++) {
                                shiftY[i1][j1] = 0;
                                shiftX[i1][j1] = 0;
                            }
                        }
                    }
                }
                if (!swapDone) {
                    // Glide length is the number of cells between the taps times cellWidth,
                    // covered in eighths. Two cells give 142 in steps of 17, done when 153 passes
                    // 142 on the ninth frame, one frame after the board changed.
                    int swapUnitSize = Math.abs((firstRow == secondRow) ? firstCol - secondCol : firstRow - secondRow) * cellWidth;
                    swapProgress += swapUnitSize / 8;
                    if (swapProgress > swapUnitSize) {
                        // Ending the slide also clears both selections and the swapping flags,
                        // which returns drawGame and handleSelection to normal.
                        swapDone = true;
                        swapProgress = 0;
                        firstRow = -1;
                        firstCol = -1;
                        secondRow = -1;
                        secondCol = -1;
                        swappingRow = false;
                        swappingCol = false;
                    }
                }
            }
        }
    }

    // Moves the first cell to the second one, shifting the cells between by one
    private void swapCells(int row1, int col1, int row2, int col2) {
        // Reads from a copy, so that no value is read after it has been overwritten. Example: row
        // [a,b,c,d,e] with col1 1 and col2 3 becomes [a,c,d,b,e].
        byte copy[][] = new byte[rowCount][colCount];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                copy[i][j] = board[i][j];
            }
        }
        if (row1 == row2) {
            if (col2 > col1) {
                for (int i1 = col1; i1 < col2; i1++) {
                    board[row1][i1] = copy[row1][i1 + 1];
                }
                board[row2][col2] = copy[row1][col1];
            } else {
                // Moving left, cells col2 to col1 - 1 shift right by one and the first piece lands
                // at col2: [a,b,c,d,e] with col1 3 and col2 1 becomes [a,d,b,c,e].
                for (int j2 = col2 + 1; j2 <= col1; j2++) {
                    board[row1][j2] = copy[row1][j2 - 1];
                }
                board[row2][col2] = copy[row1][col1];
            }
        } else if (col1 == col2) {
            if (row2 > row1) {
                for (int i2 = row1; i2 < row2; i2++) {
                    board[i2][col1] = copy[i2 + 1][col1];
                }
                board[row2][col2] = copy[row1][col1];
            } else {
                for (int k2 = row2 + 1; k2 <= row1; k2++) {
                    board[k2][col1] = copy[k2 - 1][col1];
                }
                board[row2][col2] = copy[row1][col1];
            }
        }
    }

    // Advances the cart along the current piece; pieceDir 0 or 1 picks the way through it
    public void moveTrolly(int pieceRow, int pieceCol, int pieceType, int pieceDir) {
        graphics.setColor(0x479eff);

        // Called once per frame, with stepCounter already advanced. Straight pieces move 1 px per
        // frame (7 in fast mode) and pass the cart on once stepCounter exceeds 72 (9). Curves
        // place the cart on a 36 px arc around a cell corner, 2 degrees per frame (6), and pass it
        // on after 45 (15).
        switch (pieceDir) {
            // pieceDir 0: the first way through each piece.
            case 0:
                switch (pieceType) {
                    // Piece 0 with pieceDir 0 runs upward. The next cell up must accept a cart
                    // moving up (selectPiece direction 2); above row 0 there is no cell, so the
                    // run ends.
                    case 0:
                        trollyDirection = 3;
                        if (fastMode) {
                            if (stepCounter <= 9) {
                                trollyY -= 7;
                            } else if (stepCounter > 9) {
                                trollyY -= 7;
                                stepCounter = 0;
                                if (pieceRow - 1 >= 0) {
                                    selectPiece(pieceRow - 1, pieceCol, 0, 2);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 72) {
                                trollyY--;
                            } else if (stepCounter > 72) {
                                trollyY--;
                                stepCounter = 0;
                                if (pieceRow - 1 >= 0) {
                                    selectPiece(pieceRow - 1, pieceCol, 0, 2);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }
                        }
                        break;

                    // Piece 1 runs rightward; the next cell must accept a cart moving right
                    // (direction 3).
                    case 1:
                        trollyDirection = 2;
                        if (fastMode) {
                            if (stepCounter <= 9) {
                                trollyX += 7;
                            } else if (stepCounter > 9) {
                                trollyX += 7;
                                stepCounter = 0;
                                if (pieceCol + 1 <= colCount - 1) {
                                    selectPiece(pieceRow, pieceCol + 1, 1, 3);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 72) {
                                trollyX++;
                            } else if (stepCounter > 72) {
                                trollyX++;
                                stepCounter = 0;
                                if (pieceCol + 1 <= colCount - 1) {
                                    selectPiece(pieceRow, pieceCol + 1, 1, 3);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        }
                        break;

                    // Piece 2 entered from the left: the arc is centred on the cell's bottom-left
                    // corner and runs from 270 degrees (36 px above the corner, on the left edge)
                    // to 360 (36 px right, on the bottom edge), then the cart moves down.
                    case 2:
                        trollyDirection = 0;
                        if (fastMode) {
                            if (stepCounter <= 15) {
                                // Fixed point: 36 * cos >> 14 turns the 16384-based value into
                                // pixels. At 300 degrees, cos(300) = sin(-210) = sin(150) = 8192,
                                // so x lies 36 * 8192 >> 14 = 18 px right of the corner.
                                trollyX = boardX + pieceCol * cellWidth + (36 * cos(270 + stepCounter * 6) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + cellHeight + (36 * sin(270 + stepCounter * 6) >> 14);
                            } else if (stepCounter > 15) {
                                stepCounter = 0;
                                if (pieceRow + 1 <= rowCount - 1) {
                                    // Leaving downward from the bottom row: at the exit cell,
                                    // reachedGoal lets the cart run out as a win.
                                    selectPiece(pieceRow + 1, pieceCol, 2, 0);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = true;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 45) {
                                trollyX = boardX + pieceCol * cellWidth + (36 * cos(270 + stepCounter * 2) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + cellHeight + (36 * sin(270 + stepCounter * 2) >> 14);
                            } else if (stepCounter > 45) {
                                stepCounter = 0;
                                if (pieceRow + 1 <= rowCount - 1) {
                                    selectPiece(pieceRow + 1, pieceCol, 2, 0);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = true;
                                    }
                                    derailed = true;
                                }
                            }

                        }
                        break;

                    // Piece 3 entered from the top: arc around the top-left corner from 0 degrees
                    // (36 px right, on the top edge) to 90 (36 px down, on the left edge), leaving
                    // left.
                    case 3:
                        trollyDirection = 1;
                        if (fastMode) {
                            if (stepCounter <= 15) {
                                trollyX = boardX + pieceCol * cellWidth + (36 * cos(stepCounter * 6) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + (36 * sin(stepCounter * 6) >> 14);
                            } else if (stepCounter > 15) {
                                stepCounter = 0;
                                if (pieceCol - 1 >= 0) {
                                    selectPiece(pieceRow, pieceCol - 1, 3, 1);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 45) {
                                trollyX = boardX + pieceCol * cellWidth + (36 * cos(stepCounter * 2) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + (36 * sin(stepCounter * 2) >> 14);
                            } else if (stepCounter > 45) {
                                stepCounter = 0;
                                if (pieceCol - 1 >= 0) {
                                    selectPiece(pieceRow, pieceCol - 1, 3, 1);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        }
                        break;

                    // Piece 4 entered from the right: arc around the top-right corner from 90
                    // degrees (36 px down, on the right edge) to 180 (36 px left, on the top
                    // edge), leaving up.
                    case 4:
                        trollyDirection = 3;
                        if (fastMode) {
                            if (stepCounter <= 15) {
                                trollyX = boardX + pieceCol * cellWidth + cellWidth + (36 * cos(90 + stepCounter * 6) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + (36 * sin(90 + stepCounter * 6) >> 14);
                            } else if (stepCounter > 15) {
                                stepCounter = 0;
                                if (pieceRow - 1 >= 0) {
                                    selectPiece(pieceRow - 1, pieceCol, 4, 2);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 45) {
                                trollyX = boardX + pieceCol * cellWidth + cellWidth + (36 * cos(90 + stepCounter * 2) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + (36 * sin(90 + stepCounter * 2) >> 14);
                            } else if (stepCounter > 45) {
                                stepCounter = 0;
                                if (pieceRow - 1 >= 0) {
                                    selectPiece(pieceRow - 1, pieceCol, 4, 2);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        }
                        break;

                    // Piece 5 entered from the bottom: arc around the bottom-right corner from 180
                    // degrees (36 px left, on the bottom edge) to 270 (36 px up, on the right
                    // edge), leaving right.
                    case 5:
                        trollyDirection = 2;
                        if (fastMode) {
                            if (stepCounter <= 15) {
                                trollyX = boardX + pieceCol * cellWidth + cellWidth + (36 * cos(180 + stepCounter * 6) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + cellHeight + (36 * sin(180 + stepCounter * 6) >> 14);
                            } else if (stepCounter > 15) {
                                stepCounter = 0;
                                if (pieceCol + 1 <= colCount - 1) {
                                    selectPiece(pieceRow, pieceCol + 1, 5, 3);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 45) {
                                trollyX = boardX + pieceCol * cellWidth + cellWidth + (36 * cos(180 + stepCounter * 2) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + cellHeight + (36 * sin(180 + stepCounter * 2) >> 14);
                            } else if (stepCounter > 45) {
                                stepCounter = 0;
                                if (pieceCol + 1 <= colCount - 1) {
                                    selectPiece(pieceRow, pieceCol + 1, 5, 3);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                break;

            // pieceDir 1: the same pieces run the other way, and the arcs use decreasing angles.
            case 1:
                switch (pieceType) {
                    // Piece 0 runs downward; leaving the bottom row at the exit cell is a win.
                    case 0:
                        trollyDirection = 0;
                        if (fastMode) {
                            if (stepCounter <= 9) {
                                trollyY += 7;
                            } else if (stepCounter > 9) {
                                trollyY += 7;
                                stepCounter = 0;
                                if (pieceRow + 1 <= rowCount - 1) {
                                    selectPiece(pieceRow + 1, pieceCol, 0, 0);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = true;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 72) {
                                trollyY++;
                            } else if (stepCounter > 72) {
                                trollyY++;
                                stepCounter = 0;
                                if (pieceRow + 1 <= rowCount - 1) {
                                    selectPiece(pieceRow + 1, pieceCol, 0, 0);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = true;
                                    }
                                    derailed = true;
                                }
                            }
                        }
                        break;
                    // Piece 1 runs leftward; the next cell must accept a cart moving left
                    // (direction 1).
                    case 1:
                        trollyDirection = 1;
                        if (fastMode) {
                            if (stepCounter <= 9) {
                                trollyX -= 7;
                            } else if (stepCounter > 9) {
                                trollyX -= 7;
                                stepCounter = 0;
                                if (pieceCol - 1 >= 0) {
                                    selectPiece(pieceRow, pieceCol - 1, 1, 1);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 72) {
                                trollyX--;
                            } else if (stepCounter > 72) {
                                trollyX--;
                                stepCounter = 0;
                                if (pieceCol - 1 >= 0) {
                                    selectPiece(pieceRow, pieceCol - 1, 1, 1);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }
                        }
                        break;
                    // Piece 2 entered from the bottom: 360 down to 270 degrees around the
                    // bottom-left corner, leaving left.
                    case 2:
                        trollyDirection = 1;
                        if (fastMode) {
                            if (stepCounter <= 15) {
                                trollyX = boardX + pieceCol * cellWidth + (36 * cos(360 - stepCounter * 6) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + cellHeight + (36 * sin(360 - stepCounter * 6) >> 14);
                            } else if (stepCounter > 15) {
                                stepCounter = 0;
                                if (pieceCol - 1 >= 0) {
                                    selectPiece(pieceRow, pieceCol - 1, 2, 1);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 45) {
                                trollyX = boardX + pieceCol * cellWidth + (36 * cos(360 - stepCounter * 2) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + cellHeight + (36 * sin(360 - stepCounter * 2) >> 14);
                            } else if (stepCounter > 45) {
                                stepCounter = 0;
                                if (pieceCol - 1 >= 0) {
                                    selectPiece(pieceRow, pieceCol - 1, 2, 1);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }
                        }
                        break;
                    // Piece 3 entered from the left: 90 down to 0 degrees around the top-left
                    // corner, leaving up.
                    case 3:
                        trollyDirection = 3;
                        if (fastMode) {
                            if (stepCounter <= 15) {
                                trollyX = boardX + pieceCol * cellWidth + (36 * cos(90 - stepCounter * 6) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + (36 * sin(90 - stepCounter * 6) >> 14);
                            } else if (stepCounter > 15) {
                                stepCounter = 0;
                                if (pieceRow - 1 >= 0) {
                                    selectPiece(pieceRow - 1, pieceCol, 3, 2);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }
                        } else {
                            if (stepCounter <= 45) {
                                trollyX = boardX + pieceCol * cellWidth + (36 * cos(90 - stepCounter * 2) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + (36 * sin(90 - stepCounter * 2) >> 14);
                            } else if (stepCounter > 45) {
                                stepCounter = 0;
                                if (pieceRow - 1 >= 0) {
                                    selectPiece(pieceRow - 1, pieceCol, 3, 2);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }
                        }
                        break;
                    // Piece 4 entered from the top: 180 down to 90 degrees around the top-right
                    // corner, leaving right.
                    case 4:
                        trollyDirection = 2;
                        if (fastMode) {
                            if (stepCounter <= 15) {
                                trollyX = boardX + pieceCol * cellWidth + cellWidth + (36 * cos(180 - stepCounter * 6) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + (36 * sin(180 - stepCounter * 6) >> 14);
                            } else if (stepCounter > 15) {
                                stepCounter = 0;
                                if (pieceCol + 1 <= colCount - 1) {
                                    selectPiece(pieceRow, pieceCol + 1, 4, 3);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        } else {
                            if (stepCounter <= 45) {
                                trollyX = boardX + pieceCol * cellWidth + cellWidth + (36 * cos(180 - stepCounter * 2) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + (36 * sin(180 - stepCounter * 2) >> 14);
                            } else if (stepCounter > 45) {
                                stepCounter = 0;
                                if (pieceCol + 1 <= colCount - 1) {
                                    selectPiece(pieceRow, pieceCol + 1, 4, 3);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = false;
                                    }
                                    derailed = true;
                                }
                            }

                        }
                        break;
                    // Piece 5 entered from the right: 270 down to 180 degrees around the
                    // bottom-right corner, leaving down.
                    case 5:
                        trollyDirection = 0;
                        if (fastMode) {
                            if (stepCounter <= 15) {
                                trollyX = boardX + pieceCol * cellWidth + cellWidth + (36 * cos(270 - stepCounter * 6) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + cellHeight + (36 * sin(270 - stepCounter * 6) >> 14);
                            } else if (stepCounter > 15) {

                                stepCounter = 0;
                                if (pieceRow + 1 <= rowCount - 1) {
                                    selectPiece(pieceRow + 1, pieceCol, 5, 0);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = true;
                                    }
                                    derailed = true;
                                }
                            }
                        } else {
                            if (stepCounter <= 45) {
                                trollyX = boardX + pieceCol * cellWidth + cellWidth + (36 * cos(270 - stepCounter * 2) >> 14);
                                trollyY = boardY + pieceRow * cellHeight + cellHeight + (36 * sin(270 - stepCounter * 2) >> 14);
                            } else if (stepCounter > 45) {
                                stepCounter = 0;
                                if (pieceRow + 1 <= rowCount - 1) {
                                    selectPiece(pieceRow + 1, pieceCol, 5, 0);
                                } else {
                                    if (pieceRow == targetRow && pieceCol == targetCol) {
                                        reachedGoal = true;
                                    }
                                    derailed = true;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            // Any other pieceDir, such as -1, derails the cart at once.
            default:
                derailed = true;
                break;
        }
    }

    // Checks that the next cell fits the direction of travel and makes it the current piece
    public void selectPiece(int pieceRow, int pieceCol, int pieceType, int pieceDir) {
        // The last argument is the direction of travel, coded 0 down, 1 left, 2 up, 3 right. The
        // cell must be open on the side the cart comes from, and the stored pieceDir (0 or 1)
        // tells moveTrolly which way to run through it. A piece without that opening only sets
        // derailed and leaves the current piece fields unchanged. Callers check the board bounds
        // first.
        switch (pieceDir) {
            case 0:
                // Moving down accepts pieces open at the top: 0, 3 and 4.
                if (board[pieceRow][pieceCol] == 0) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 0;
                    this.pieceDir = 1;
                } else if (board[pieceRow][pieceCol] == 3) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 3;
                    this.pieceDir = 0;
                } else if (board[pieceRow][pieceCol] == 4) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 4;
                    this.pieceDir = 1;
                } else {
                    derailed = true;
                }
                break;
            case 1:
                // Moving left accepts pieces open on the right: 1, 4 and 5.
                if (board[pieceRow][pieceCol] == 1) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 1;
                    this.pieceDir = 1;
                } else if (board[pieceRow][pieceCol] == 4) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 4;
                    this.pieceDir = 0;
                } else if (board[pieceRow][pieceCol] == 5) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 5;
                    this.pieceDir = 1;
                } else {
                    derailed = true;
                }
                break;
            case 2:
                // Moving up accepts pieces open at the bottom: 0, 2 and 5.
                if (board[pieceRow][pieceCol] == 0) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 0;
                    this.pieceDir = 0;
                } else if (board[pieceRow][pieceCol] == 2) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 2;
                    this.pieceDir = 1;
                } else if (board[pieceRow][pieceCol] == 5) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 5;
                    this.pieceDir = 0;
                } else {
                    derailed = true;
                }
                break;
            case 3:
                // Moving right accepts pieces open on the left: 1, 3 and 2.
                if (board[pieceRow][pieceCol] == 1) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 1;
                    this.pieceDir = 0;
                } else if (board[pieceRow][pieceCol] == 3) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 3;
                    this.pieceDir = 1;
                } else if (board[pieceRow][pieceCol] == 2) {
                    this.pieceRow = pieceRow;
                    this.pieceCol = pieceCol;
                    this.pieceType = 2;
                    this.pieceDir = 0;
                } else {
                    derailed = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the roll-in while rollingIn is set, then one step along the track per frame, then
     * the ending once derailed is set.
     */
    private void updateTrolly() {
        System.out.println("istrolly" + rollingIn);
        if (rollingIn) {
            // cart rolls in from above the board
            if ((rollTimer += 3) < 90) {
                trollyY += 3;
            } else if (rollTimer > 120) {
                trollyY++;
                rollTimer = 120;
                if ((trollyShift += 5) > cellWidth - 16) {
                    trollyShift = cellWidth - 16;
                }
            }
            // The move sound starts once, on the frame when rollTimer equals 99, while the cart is
            // still above the board.
            if (trollyY < boardY) {
                if (rollTimer == 99) {
                    try {
                        sound.play("/res/sound/trollyMove.wav", 4);
                        sound.replay();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // The cart reaches the board, and the entry piece decides the way through, as in
                // selectPiece's moving-down case. markPath gives the entry 0, 3 or 4, but a slide
                // may have replaced it; for any other piece, pieceDir keeps the -1 set per level
                // and moveTrolly's default branch derails the cart.
                if (board[startRow][startCol] == 0) {
                    pieceDir = 1;
                } else if (board[startRow][startCol] == 3) {
                    pieceDir = 0;
                } else if (board[startRow][startCol] == 4) {
                    pieceDir = 1;
                }
                pieceRow = startRow;
                pieceCol = startCol;
                pieceType = board[startRow][startCol];
                stepCounter = 0;
                derailed = false;
                // Snaps to the board edge, because the creep ends on the first frame when trollyY
                // is no longer above boardY.
                trollyY = boardY;
                rollingIn = false;
                rollTimer = 0;
                // The first step on the entry piece happens in the same frame.
                moveTrolly(pieceRow, pieceCol, pieceType, pieceDir);
            }
        } else {
            // Once the minecart is on the board, the gate eases back 10 px a frame.
            if ((trollyShift -= 10) < 0) {
                trollyShift = 0;
            }
            // Counted before moveTrolly, so the first frame after a hand-over sees 1.
            stepCounter++;

            if (!derailed) {
                moveTrolly(pieceRow, pieceCol, pieceType, pieceDir);
            } else {
                // Won: the cart keeps falling 10 px per frame until y 700, below the 640 px
                // layout, then the won state starts with tick 0.
                if (reachedGoal) {
                    trollyY += 10;
                    if (trollyY > 700) {
                        trollyY = 700;
                        screenState = 5;
                        tick = 0;
                    }
                    fastMode = false;
                    sound.stop();
                } else {
                    // Lost: stops the move sound, plays the fall sound, vibrates if enabled, and
                    // starts the fall animation in state 6 with tick and fallFrame at 0.
                    try {
                        sound.stop();
                        sound.play("/res/sound/trollyFall.amr", 5);
                        sound.playAmr();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    fastMode = false;
                    screenState = 6;
                    vibrate();
                    tick = 0;
                    fallFrame = 0;
                }
            }
            // Cell under the cart, with a 20 px bias: x 180 gives (180 + 20 - 3) / 71 = 2.
            currentCol = (trollyX + 20 - boardX) / cellWidth;
            currentRow = (trollyY + 20 - boardY) / cellHeight;
        }

    }

    /**
     * Vibrates for 500 ms only when the vibration flag is on.
     */
    public void vibrate() {
        if (sound.flags[1] == 1) {
            midlet.display.vibrate(500);
        }
    }

    public void showNotify() {
    }

    /**
     * When the canvas is hidden mid-game, the game pauses and the sound closes; the end screens
     * are left as they are.
     */
    public void hideNotify() {
        if (screenState != 5 && screenState != 6) {
            paused = true;
            sound.close();
        }
    }

    /**
     * Game loop on gameThread: one frame per pass, each lasting at least 50 ms.
     */
    public void run() {

        Thread currentThread = Thread.currentThread();
        while (gameThread == currentThread) {
            // tick counts frames for the logo; the end screens reset it to 0 and cap it.
            tick++;

            frameStart = System.currentTimeMillis();
            try {
                switch (screenState) {
                    case 7:
                        // The logo shows for 60 frames, then the menu.
                        if (tick > 60) {
                            setState((byte) 8);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Animation stops under pause or help, except on the end screens, whose timers must
            // keep running.
            if (!(paused || showingHelp) || screenState == 5 || screenState == 6) {
                updateAnimation();
            }
            // Queued board taps are handled after the animation step, between frames.
            if (pendingAction != 0) {
                handleSelection();
            }
            // Sleeps away the rest of a 50 ms frame; 12 ms of work leads to a 38 ms sleep, and a
            // frame that took 50 ms or more is not slowed further.
            frameTime = System.currentTimeMillis() - frameStart;
            if (frameTime < 50) {
                try {

                    Thread.sleep(50 - frameTime);

                } catch (InterruptedException exception) {
                }
            }
            // repaint only requests a paint, which then runs on the event thread.
            repaint();
        }
    }

    // fixed-point sine, scaled by 16384, angle in degrees
    public final int sin(int i) {
        // Angles are first folded into 0 to 360: -210 becomes 150 and 450 becomes 90, while
        // exactly 360 is kept and gives 0.
        if (i < 0) {
            i = (i % 360) + 360;
        } else if (i > 360) {
            i %= 360;
        }
        // Then mirrored onto the 0 to 90 table: 150 reads sinTable[30] = 8192, and 210 reads
        // -sinTable[30].
        if (i < 91) {
            return sinTable[i];
        }
        if (i < 181) {
            return sinTable[180 - i];
        }
        if (i < 271) {
            return -sinTable[i - 180];
        }
        return -sinTable[360 - i];
    }

    public final int cos(int i) {
        // Uses cos(i) = sin(90 - i), often with a negative argument that sin folds back: cos(300)
        // = sin(-210) = sin(150).
        return sin(90 - i);
    }

    /**
     * Each static setter stores its argument in the matching shared field and returns it
     * unchanged, so a caller can store a value and keep using it in one expression.
     */
    static Image[] setPieceImages(Image[] img) {
        pieceImages = img;
        return img;
    }

    static Image[] setCartFrames(Image[] img) {
        cartFrames = img;
        return img;
    }

    /**
     * Return the stored image arrays, which are null until set.
     */
    static Image[] getPieceImages() {
        return pieceImages;
    }

    static Image[] getCartFrames() {
        return cartFrames;
    }

    static Image setEmptyCellImage(Image img) {
        emptyCellImage = img;
        return img;
    }

    static Image setStripImage(Image img) {
        stripImage = img;
        return img;
    }

    static Image setFrameTop(Image img) {
        frameTop = img;
        return img;
    }

    static Image setFrameBottom(Image img) {
        frameBottom = img;
        return img;
    }

    static Image setRailImage(Image img) {
        railImage = img;
        return img;
    }

    static Image setGateStand(Image img) {
        gateStand = img;
        return img;
    }

    static Image setGateImage(Image img) {
        gateImage = img;
        return img;
    }

    static Image setMinecartImage(Image img) {
        minecartImage = img;
        return img;
    }

    static Image setPlayAgainImage(Image img) {
        playAgainImage = img;
        return img;
    }

    static Image setLoseImage(Image img) {
        loseImage = img;
        return img;
    }

    static Image setWonImage(Image img) {
        wonImage = img;
        return img;
    }

    static Image setButtonLeft(Image img) {
        buttonLeftImage = img;
        return img;
    }

    static Image setButtonRight(Image img) {
        buttonRightImage = img;
        return img;
    }

    static int setStripHeight(int i) {
        stripHeight = i;
        return i;
    }

    static Image getStripImage() {
        return stripImage;
    }

    /**
     * Gives code outside the instance access to the private setState.
     */
    static void setStateOf(GoldMinerCanvas canvas, byte state) {
        canvas.setState(state);
    }

}
