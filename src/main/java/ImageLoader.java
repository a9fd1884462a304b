/*
 * Loads every game image from the JAR into GoldMinerCanvas, mostly through its static setters,
 * then switches the canvas to state 1. As a Runnable it can load off the caller's thread; the
 * state change sits after the try block, so it happens even when one image fails and the remaining
 * ones are skipped.
 */
import javax.microedition.lcdui.Image;

class ImageLoader implements Runnable {

	private final GoldMinerCanvas game;
	
	ImageLoader(final GoldMinerCanvas canvas) {
		this.game = canvas;
	}
	
	public void run() {
		try {
			GoldMinerCanvas.setPieceImages(new Image[6]);
			GoldMinerCanvas.setCartFrames(new Image[4]);
			
			// One loop fills both arrays: six rail pieces rail0 to rail5, and, for i below 4, the
			// cart frames fall0 to fall3.
			for (int i = 0; i < GoldMinerCanvas.getPieceImages().length; ++i) {
				GoldMinerCanvas.getPieceImages()[i] = Image.createImage("/res/goldminer/rail" + i + ".png");
				if (i < 4) {
					GoldMinerCanvas.getCartFrames()[i] = Image.createImage("/res/goldminer/fall" + i + ".png");
				}
			}
			
			GoldMinerCanvas.setEmptyCellImage(Image.createImage("/res/goldminer/tile.png"));
			GoldMinerCanvas.setStripImage(Image.createImage("/res/goldminer/strip.png"));
			GoldMinerCanvas.setFrameTop(Image.createImage("/res/goldminer/topBand.png"));
			GoldMinerCanvas.setFrameBottom(Image.createImage("/res/goldminer/bottomBand.png"));
			GoldMinerCanvas.setRailImage(Image.createImage("/res/goldminer/startRail.png"));
			GoldMinerCanvas.setGateStand(Image.createImage("/res/goldminer/gateStand.png"));
			GoldMinerCanvas.setGateImage(Image.createImage("/res/goldminer/gate.png"));
			GoldMinerCanvas.setMinecartImage(Image.createImage("/res/goldminer/trolley.png"));
			GoldMinerCanvas.setPlayAgainImage(Image.createImage("/res/goldminer/playAgain.png"));
			GoldMinerCanvas.setLoseImage(Image.createImage("/res/goldminer/youlose.png"));
			GoldMinerCanvas.setWonImage(Image.createImage("/res/goldminer/you_won.png"));
			GoldMinerCanvas.setButtonLeft(Image.createImage("/res/goldminer/yes.png"));
			GoldMinerCanvas.setButtonRight(Image.createImage("/res/goldminer/no.png"));
			// These two overlays are stored on this canvas instance rather than statically.
			game.pauseOverlay = Image.createImage("/res/goldminer/touch.png");
			game.helpOverlay = Image.createImage("/res/goldminer/touch2Strart.png");
			// Strip height comes from the loaded strip image, so this must follow setStripImage.
			GoldMinerCanvas.setStripHeight(GoldMinerCanvas.getStripImage().getHeight());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		GoldMinerCanvas.setStateOf(game, (byte)1);
	}
}
