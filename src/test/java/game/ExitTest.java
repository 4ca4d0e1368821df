/*
 * Checks that the menu's exit entry destroys the game MIDlet and hands MicroEmulator back to its
 * launcher. It also checks that settings changed before the exit are written to record stores and
 * read back on the next start, and that the host's destroyApp stops the loop thread. Each test
 * first calls running, which restarts the MIDlet when an earlier test left it destroyed, so the
 * tests pass in any order.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** M11 Exit and P11 quit: each leaves the MIDlet destroyed, and the host starts it again. */
public class ExitTest extends GameTestBase {

   /** After an exit or quit, MicroEmulator starts the game again the way it did at boot. */
   static void running() throws Exception {
      // game.running is false after an exit; attach then waits for a canvas other than the old
      // one, so the static game field ends up on the live canvas.
      if (!game.running) {
         ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
         attach();
      }
   }

   static void waitForExit() throws InterruptedException {
      waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
      assertFalse(game.running);
   }

   static int stored(String name) throws Exception {
      // Opened with create false, so a store the game never wrote throws and fails the test.
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
         return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
      } finally {
         store.closeRecordStore();
      }
   }

   @Test
   public void exitWithNothingChangedLeavesAtOnce() throws Exception {
      running();
      select(10);
      press(FIRE);
      assertFalse("no save sequence", (Boolean) field("exitPending"));
      waitForExit();
   }

   @Test
   public void exitSavesTheChangedSettingsAndTheNextStartReadsThemBack() throws Exception {
      running();
      select(3);
      press(FIRE);
      select(4);
      press(FIRE);
      select(5);
      press(RIGHT);
      // Read after the speed step, so the expected saved value includes the +5.
      int speed = GameCanvas.settings[6];
      select(6);
      press(RIGHT);
      press(FIRE);
      waitFor("the strings", () -> "Idioma".equals(menuEntry()));
      waitFor("the dots", () -> !(Boolean) field("idiomaOpen"));
      select(10);
      press(FIRE);
      assertTrue((Boolean) field("exitPending"));
      waitForExit();
      assertEquals(0, stored("aggto5"));
      assertEquals(0, stored("aggto6"));
      assertEquals(speed, stored("aggto7"));
      assertEquals(2, stored("aggto8"));

      // The static array outlives the restart, so other values are put in first; otherwise the
      // checks below could pass on values left from before the exit.
      GameCanvas.settings[4] = GameCanvas.settings[5] = GameCanvas.settings[7] = 1;
      GameCanvas.settings[6] = 45;
      running();
      assertEquals(0, GameCanvas.settings[4]);
      assertEquals(0, GameCanvas.settings[5]);
      assertEquals(speed, GameCanvas.settings[6]);
      assertEquals(2, GameCanvas.settings[7]);
      assertEquals("Continuar partida", string(0));
      // A first run opens on Language, so opening on the new game entry shows the stores were
      // read.
      assertEquals("not a first run", "Juego nuevo", menuEntry());
   }

   @Test
   public void destroyAppFromTheHostStopsTheGameLoop() throws Exception {
      running();
      // Taken before destroyApp, which the test expects to have set loopThread to null and ended
      // the thread by the time it returns.
      Thread loop = game.loopThread;
      MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
      assertFalse(loop.isAlive());
      assertNull(game.loopThread);
   }
}
