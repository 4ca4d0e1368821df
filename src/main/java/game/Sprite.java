package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animates by clipping a sheet: draw shows a frameWidth by frameHeight window starting at
 * frameOffsetX, frameOffsetY.
 */
public abstract class Sprite {

	protected Image image;             // The spritesheet image
	protected boolean animating;          // Is animation running?
	protected boolean visible;            // Is the sprite visible?
	protected int posX;                   // X position
	protected int posY;                   // Y position
	protected int frameOffsetX;           // Current X offset in sheet
	protected int frameCount;             // How many frames along X
	protected int baseOffsetX;            // Base X offset
	protected int frameOffsetY;           // Current Y offset in sheet
	protected int frameRows;              // How many frames along Y
	protected int baseOffsetY;            // Base Y offset
	protected int velocityX;              // Movement speed in X
	protected int velocityY;              // Movement speed in Y
	protected int frameWidth;             // Width of one frame
	protected int frameHeight;            // Height of one frame
	protected int frameTimer;             // Time until next frame
	protected int frameDelay;             // Delay between frame changes

	// Constructor: set sprite image
	public Sprite(Image image) {
		this.image = image;
		animating = true;
		visible = true;
		posX = 0;
		posY = 0;
		frameOffsetX = 0;
		frameCount = 0;
		baseOffsetX = 0;
		frameOffsetY = 0;
		frameRows = 0;
		baseOffsetY = 0;
		velocityX = 0;
		velocityY = 0;
		frameWidth = 0;
		frameHeight = 0;
		frameTimer = 0;
		frameDelay = 0;
	}

	// Moves and animates the sprite
	public void advance() {
		if (animating) {
			// Update position based on velocity
			posX += velocityX;
			posY += velocityY;

			// Wait for the next frame to be displayed
			if (frameTimer <= frameDelay) {
				frameTimer++;
			} else {
				frameTimer = 0;

				// Advance to the next frame based on animation type
				if (frameCount > 0) {
					frameOffsetX += frameWidth;
				}
				if (frameRows > 0) {
					frameOffsetY += frameHeight;
				}
			}

			// Return to the first frame if the last frame has been reached
			if (frameOffsetX > baseOffsetX + frameWidth * (frameCount - 1)) {
				frameOffsetX = baseOffsetX;
			}
			if (frameOffsetY > baseOffsetY + frameHeight * (frameRows - 1)) {
				frameOffsetY = baseOffsetY;
			}
		}
	}

	// Draws the sprite on a canvas
	public final void draw(Graphics g) {
		// Does nothing when hidden or without an image. The clip stays set to this frame after
		// drawing.
		if (visible && image != null) {
			// Set drawing clip to sprite size
			g.setClip(posX, posY, frameWidth, frameHeight);
			// Draw the current frame
			g.drawImage(image, posX - frameOffsetX, posY - frameOffsetY, 0);
		}
	}

	// Changes which image is used for the sprite
	public final void setImage(Image image) {
		this.image = image;
	}

	// Checks if the sprite should move between frames
	public final boolean getAnimating() {
		return animating;
	}

	// Sets whether the sprite should move between frames
	public final void setAnimating(boolean animating) {
		this.animating = animating;
	}

	public final boolean getVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	// Stops the sprite's animation and hides it
	public final void stop() {
		setAnimating(false);
		setVisible(false);
	}

	public final void start() {
		setAnimating(true);
  		setVisible(true);
	}

	public final void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	// Setea los frames modificando X si el sprite es solo horizontal o bien X e Y si es omnidireccional
	public final void setFrameLayout(int baseOffsetX, int baseOffsetY, int frameXCount, int frameYCount) {
		// The current offsets restart at the base, so a new layout always begins at its first
		// frame.
		frameOffsetX = baseOffsetX;       // Current offset
		this.frameCount = frameXCount;        // How many frames along X
		this.baseOffsetX = baseOffsetX;    // Base offset (constant)

		frameOffsetY = baseOffsetY;       // Current offset
		this.frameRows = frameYCount;       // How many frames along Y
		this.baseOffsetY = baseOffsetY;   // Base offset (constant)
	}

	// Establece la velocidad de movimiento del sprite
	public final void setVelocity(int velocityX, int velocityY) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;
	}

	// Sets the width and height of each sprite frame
	public final void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	// Sets how many game loops to wait before changing frames
	public final void setFrameDelay(int delay) {
		frameDelay = delay;
	}

}
