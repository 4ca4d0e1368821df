/*
 * Draws sub-regions of images by clipping, and plays at most one MIDI sound at a time through the
 * static currentPlayer. playSound first stops any current player, then builds a new one with
 * createPlayer, which loads "/x/g/<name>.mid" through the midlet stored by the two-argument
 * constructor. It then sets the loop count and starts the player. playerUpdate closes players that
 * stop or finish, and clears currentPlayer when it is that player.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundCanvas extends Canvas implements PlayerListener {

    private static Aggto midlet;
    private static GameCanvas game;
    protected boolean doubleBuffered;
    private boolean initialized;
    protected int canvasWidth;
    protected int canvasHeight;
/**
 * Shared by every instance; null whenever no sound is active.
 */
private static Player currentPlayer;


    /**
     * Fills only the static references, which every instance shares; canvas size and full-screen
     * mode are left unset.
     */
    public SoundCanvas(Aggto midlet, GameCanvas game) {

        SoundCanvas.midlet = midlet;
        SoundCanvas.game = game;

    }

	public SoundCanvas() {

		doubleBuffered = isDoubleBuffered();
		initialized = false;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		setFullScreenMode(true);

		currentPlayer = null;

	}

	// Paint the canvas (left empty)
	public void paint(Graphics g) {
	}

	// Set clipping window if not already set
	public final void captureClip(Graphics g) {
		// Only the first clip seen is kept; later clip sizes are ignored.
		if (!initialized) {
			canvasWidth = g.getClipWidth();
			canvasHeight = g.getClipHeight();
			initialized = true;
		}
	}

	// Draw part of an image with an offset
	public static void drawImageOffset(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY) {
		if (img == null) {
			return;
		}

		// Example: srcX 20, destX 50 draws the image at 30, so image column 20 lands at 50 and the
		// clip shows srcW columns.
		g.setClip(destX, destY, srcW, srcH);
		g.drawImage(img, destX - srcX, destY - srcY, 0);
	}

	// Draw a clipped region from an image
	public static void drawImageClipped(Graphics g, Image img, int x, int y, int width, int height, int dx, int dy) {
		if (img == null) {
			return;
		}

		g.setClip(x, y, width, height);
		g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	// Handle player state changes
	public final void playerUpdate(Player player, String status, Object data) {
		if (status == STOPPED || (status == END_OF_MEDIA && player.getState() != Player.STARTED)) {
			// The identity check keeps a newer player from being dropped when an old one reports
			// late.
			if (player == currentPlayer) {
				currentPlayer = null;
			}

			player.close();
		}
	}

	// Create a MIDI player from a resource file
	private static Player createPlayer(String resource, String extension, String contentType) {
		Player player = null;

		try {
			// Any extension other than ".mid" yields null.
			if (extension.equals(".mid")) {
				player = Manager.createPlayer(SoundCanvas.midlet.getClass().getResourceAsStream("/x/g/" + resource + extension), contentType);
				player.addPlayerListener(GameCanvas.playerListener);
			}
		} catch (Exception ex) {
			if (player != null) {
				player.close();
				player = null;
			}
		}

		return player;
	}

	// Play sound by type and loop count
	public static void playSound(int soundType, int loopCount) {
		try {
			stopSound();

			if (currentPlayer == null) {
				String filename = null;

				// A soundType outside 0–2 leaves currentPlayer null, so nothing starts.
				switch (soundType) {
					case 0:
						filename = "sonido1";
						currentPlayer = createPlayer(filename, ".mid", "audio/midi");
						break;
					case 1:
						filename = "sonido2";
						currentPlayer = createPlayer(filename, ".mid", "audio/midi");
						break;
					case 2:
						filename = "sonido3";
						currentPlayer = createPlayer(filename, ".mid", "audio/midi");
						break;
				}

			}

			if (currentPlayer != null) {
				currentPlayer.setLoopCount(loopCount);
				currentPlayer.start();
			}
		} catch (Exception ex) {
		}
	}

	// Stop currently playing sound
	private static void stopSound() {

			try {
				if (currentPlayer != null) {
					currentPlayer.stop();
					currentPlayer = null;
				}
			} catch (Exception ex) {
			}

	}
}
