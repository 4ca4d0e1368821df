package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Aggto extends MIDlet {


    private static GameCanvas game;  // The main game canvas

    // Constructor: Initialize the game when app starts
    public Aggto() {
        game = new GameCanvas(this);

    }

    // Called when app starts or resumes
    protected final void startApp() {
        if (game != null)
			game.start();

        // Set the game canvas as the visible screen
        Display.getDisplay(this).setCurrent(game);


    }

    // Not used, but required by MIDlet
    protected final void pauseApp() {
    }

    // Called when app is closed
    protected final void destroyApp(boolean unconditional) {

        try {

			// Stop the game loop
			game.running = false;
			// Nothing to join when the loop thread was never stored or has already been joined and
			// cleared.
			if (game.loopThread == null) return;

			// Wait for loop to finish before closing
			try {
				// Blocks until the loop thread returns after it sees running set to false.
				game.loopThread.join();
				game.loopThread = null;
			} catch (InterruptedException ex) {
			}
		} catch (Throwable ex) {
		}

    }
}
