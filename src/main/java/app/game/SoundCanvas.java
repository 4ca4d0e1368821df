/*
 * Full-screen canvas base that adds clipped sprite drawing and a shared table of three tone
 * sounds. loadAllSounds fills each empty slot from an .ott resource under /x/g/, which loadSound
 * reads twice: once to count its bytes and size a buffer, then again to fill it. playSound stops
 * all three slots before playing the chosen one, so sounds must be loaded first or nothing plays.
 * Load and playback errors are printed and leave the slot null instead of propagating.
 */
package app.game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SoundCanvas extends FullCanvas
{
	protected boolean doubleBuffered = isDoubleBuffered();

	private boolean initialized = false;

	protected int screenWidth = getWidth();
	protected int screenHeight = getHeight();
	private static Sound[] sounds = new Sound[3];

	public final void markInitialized()
	{
		if (!this.initialized)
			this.initialized = true;
	}

	/**
	 * Draws one frame of a sprite sheet: the clip limits output to a srcW by srcH box at the
	 * destination, and the sheet is shifted so (srcX, srcY) lands there. Example: frame at 20,0
	 * drawn to 50,40 places the sheet at 30,40.
	 */
	public static void drawFrame(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY)
	{
		if (img != null)
		{
			g.setClip(destX, destY, srcW, srcH);
			g.drawImage(img, destX - srcX, destY - srcY, 0);
		}
	}

	public static void drawClippedImage(Graphics g, Image img, int x, int y, int width, int height, int dx, int dy)
	{
		if (img != null)
		{
			g.setClip(x, y, width, height);
			g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	private Sound loadSound(String fileName, String fileExtension)
	{
		InputStream data = null;
		byte[] soundData = null;
		int soundSize = 0;
		Sound sound = null;
		// First pass only counts the resource's length.
		try
		{
			data = getClass().getResourceAsStream("/x/g/" + fileName + fileExtension);
			while (data.read() != -1) {
				soundSize++;
			}
			// If the first pass fails, soundData stays null and the second pass fails too,
			// returning null.
			soundData = new byte[soundSize];
			data.close();
		}
		catch (Exception e)
		{
			sound = null;
			System.out.println(e + " " + fileName + fileExtension);
		}
		try
		{
			data = getClass().getResourceAsStream("/x/g/" + fileName + fileExtension);
			// Only ".ott" files become a tone Sound. Any other extension or failure returns null.
			if (fileExtension.equals(".ott")) {
				new DataInputStream(data).readFully(soundData);
				sound = new Sound(soundData, Sound.FORMAT_TONE);
				sound.init(soundData, Sound.FORMAT_TONE);
			}
			data.close();
		}
		catch (Exception e)
		{
			sound = null;
			System.out.println(e + " " + fileName + fileExtension);
		}
		return sound;
	}

	public static void playSound(int soundType, int loopCount)
	{
		try
		{
			// All three sounds are stopped first so at most one plays.
			stopSound(0);
			stopSound(1);
			stopSound(2);

			// An index outside 0 to 2 throws inside the try and is only printed.
			if (sounds[soundType] != null)
				sounds[soundType].play(loopCount);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	private static void stopSound(int index)
	{
		try {
			if (sounds[index] != null)
				sounds[index].stop();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}
	public final void loadAllSounds() {
		try {
			if (sounds[0] == null)
				sounds[0] = loadSound("sonido1", ".ott");
		} catch (Exception e) {
			System.out.println(e);
		}
		try {
			if (sounds[1] == null)
				sounds[1] = loadSound("sonido2", ".ott");
		} catch (Exception e) {
			System.out.println(e);
		}
		try {
			if (sounds[2] == null)
				sounds[2] = loadSound("sonido3", ".ott");
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}
