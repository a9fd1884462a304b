/*
 * Represents a touch button that is pressed on one touch event and confirmed on release, drawn
 * from two images or as a filled rectangle with a label. The state byte, 0 released or 1 pressed,
 * indexes both images and colors in paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Button {

	int x;
	int y;
	int width;
	int height;

	byte state = STATE_RELEASED;

	byte kind = KIND_REGION;
	/**
	 * While images stays null, paint uses colors and label instead; the default constructor
	 * allocates an empty array, so such a button draws nothing until images are set.
	 */
	Image[] images;
	Sprite sprite;

	int[] colors = {COLOR_BLACK, COLOR_RED};
	String label = "button";
	int textColor = COLOR_BLACK;
	int labelX;
	int labelY;
	static final byte KIND_REGION = 1;
	static final byte KIND_SPRITE = 2;

	static final byte STATE_RELEASED = 0;
	static final byte STATE_PRESSED = 1;

	int pressX, pressY;

	static final int COLOR_BLACK     = 0x00000;
	static final int COLOR_RED       = 0xFF0000;

	/**
	 * Incremented by the two positioned constructors to number default labels, so the first of
	 * them gets "button1".
	 */
	static byte count;

	public void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public Button() {
		images = new Image[2];
	}

	public Button(final int x, final int y, final int width, final int height, final int color0, final int color1) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		colors[0] = color0;
		colors[1] = color1;
		kind = KIND_REGION;
		++count;
		label = "button" + count;
		labelX = x + 5;
		labelY = y + 5;
	}

	public Button(final int x, final int y, final String image0, final String image1) {
		this.x = x;
		this.y = y;
		if (images == null) {
			images = new Image[2];
		}

		try{
			images[0] = Image.createImage(image0);
		}
		catch (Exception ex) {}
		try{
			images[1] = Image.createImage(image1);
		}
		catch (Exception ex2) {}

		// A missing pressed image falls back to the released one, and size comes from whichever
		// image loaded; if neither loads, width and height stay 0.
		if (images[1] == null && images[0] != null) {
			images[1] = images[0];
		}

		if (images[0] != null) {
			this.width = images[0].getWidth();
			this.height = images[0].getHeight();
		} 
		else if (images[1] != null) {
			this.width = images[1].getWidth();
			this.height = images[1].getHeight();
		}
		kind = KIND_REGION;
		++count;
		this.label = "button" + count;
	}

	public boolean press(final int pressX, final int pressY) {
		boolean buttonPressed = false;
		if (state == STATE_RELEASED) {
			if (kind == KIND_SPRITE && images != null) {
				if (sprite == null) {
					sprite = new Sprite(Image.createImage(2,2));
				}
				sprite.setPosition(pressX, pressY);
				if (images[0] != null) {
					buttonPressed = sprite.collidesWith(images[0], x, y, false);
				}
				else {
					buttonPressed = sprite.collidesWith(images[1], x, y, false);
				}
			}
			else {
				// Bounds are exclusive on all sides: with x 10 and width 20, only pressX 11 to 29
				// is a hit.
				buttonPressed = (pressX > x && pressX < x+width && pressY > y && pressY < y+height);
			}
			if (buttonPressed) {
				state = STATE_PRESSED;
				this.pressX = pressX;
				this.pressY = pressY;
			}
		}
		return buttonPressed;
	}

	public boolean release(final int pressX, final int pressY){
		if (state == STATE_PRESSED) {
			// Resetting to released first lets press test the release point again, so the click
			// counts only if the touch ends inside the button; the state ends released either way.
			state = STATE_RELEASED;
			this.press(pressX, pressY);
			if ( state == STATE_PRESSED ) {
				state = STATE_RELEASED;
				return true;
			}
		}
		return false;
	}

	public void paint(final Graphics g) {
		if (images != null) {
			if (images[state] != null) {
				g.drawImage(images[state], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else {
			// A color of -1 skips the fill, leaving only the label.
			if (colors[state] != -1) {
				g.setColor(colors[state]);
				g.fillRect(x, y, width, height);
			}
			if (label != null) {
				g.setColor(textColor);
				g.drawString(label, labelX, labelY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
