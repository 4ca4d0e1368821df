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

	public static void drawFrame(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
	{
		if (paramImage != null)
		{
			// The clip selects a w×h window at (x, y), and the image is shifted by the source
			// offset. Source 171,41 drawn at 100,50 places the image at -71,9. The clip stays set
			// for later draws.
			paramGraphics.setClip(paramInt5, paramInt6, paramInt3, paramInt4);
			paramGraphics.drawImage(paramImage, paramInt5 - paramInt1, paramInt6 - paramInt2, 0);
		}
	}

	public static void drawClippedImage(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
	{
		if (paramImage != null)
		{
			paramGraphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
			// Anchor 20 is TOP|LEFT.
			paramGraphics.drawImage(paramImage, paramInt5, paramInt6, 20);
		}
	}

	private Sound loadSound(String paramString1, String paramString2)
	{
		InputStream localInputStream = null;
		byte[] arrayOfBte = null;
		int i = 0;
		Sound localSound = null;
		// First pass only counts the resource's length.
		try
		{
			// The resource length is unknown from the stream, so the file is read once to size the
			// buffer and then reopened.
			localInputStream = getClass().getResourceAsStream(new StringBuffer().append("/x/g/").append(paramString1).append(paramString2).toString());
			while (localInputStream.read() != -1) {
				i++;
			}
			arrayOfBte = new byte[i];
			localInputStream.close();
		}
		catch (Exception localException1)
		{
			localSound = null;
			System.out.println(new StringBuffer().append(localException1).append(" ").append(paramString1).append(paramString2).toString());
		}
		try
		{
			localInputStream = getClass().getResourceAsStream(new StringBuffer().append("/x/g/").append(paramString1).append(paramString2).toString());
			// Only ".ott" files become a Sound (type 1, Sound.FORMAT_TONE). Any other extension or
			// failure returns null.
			if (paramString2.equals(".ott")) {
				new DataInputStream(localInputStream).readFully(arrayOfBte);
				localSound = new Sound(arrayOfBte, 1);
				localSound.init(arrayOfBte, 1);
			}
			localInputStream.close();
		}
		catch (Exception localException2)
		{
			localSound = null;
			System.out.println(new StringBuffer().append(localException2).append(" ").append(paramString1).append(paramString2).toString());
		}
		return localSound;
	}

	public static void playSound(int paramInt1, int paramInt2)
	{
		try
		{
			// All three sounds are stopped first so at most one plays. paramInt2 is passed to play
			// as the loop count.
			stopSound(0);
			stopSound(1);
			stopSound(2);

			if (sounds[paramInt1] != null)
				sounds[paramInt1].play(paramInt2);
		}
		catch (Exception localException)
		{
			System.out.println(localException);
		}
	}

	private static void stopSound(int paramInt)
	{
		try {
			if (sounds[paramInt] != null)
				sounds[paramInt].stop();
		}
		catch (Exception localException)
		{
			System.out.println(localException);
		}
	}
	public final void loadAllSounds() {
		try {
			// Only empty slots are loaded, so repeated calls keep existing sounds. A failed load
			// stays null, and playSound skips it.
			if (sounds[0] == null)
				sounds[0] = loadSound("sonido1", ".ott");
		} catch (Exception localException1) {
			System.out.println(localException1);
		}
		try {
			if (sounds[1] == null)
				sounds[1] = loadSound("sonido2", ".ott");
		} catch (Exception localException2) {
			System.out.println(localException2);
		}
		try {
			if (sounds[2] == null)
				sounds[2] = loadSound("sonido3", ".ott");
		} catch (Exception localException3) {
			System.out.println(localException3);
		}
	}
}
