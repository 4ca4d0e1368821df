/*
 * MIDlet entry point: builds one GameScreen, starts and shows it in startApp, and in destroyApp
 * clears its running flag and joins its thread.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Aggto extends MIDlet
{
	private static GameScreen gameScreen;

	public Aggto()
	{
		this.gameScreen = new GameScreen(this);
	}

	protected final void startApp()
	{
		if (this.gameScreen != null) {
			this.gameScreen.start();
		}

		Display.getDisplay(this).setCurrent(this.gameScreen);
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
		try
		{
			this.gameScreen.running = false;
			if (this.gameScreen.thread == null) {
				return;
    		}
			try
			{
				// Blocks until the screen's thread ends; the thread reference is cleared only
				// after the join completes.
				this.gameScreen.thread.join();
				this.gameScreen.thread = null;
				return;
			}
			catch (InterruptedException ex)
			{
			}
		}
		catch (Throwable ex) {
		}
	}
}
