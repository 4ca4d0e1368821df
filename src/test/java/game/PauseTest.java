/*
 * Checks each way from play back into the menu, which must open paused on Resume at index 0, and
 * that FIRE then resumes the same round. resume compares the hero's x before and after, so a
 * restart, which puts the hero back at x 64, would fail.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** M4 Continue and M12 pause: every way into the menu from play, and Resume back. */
public class PauseTest extends GameTestBase {

   static void assertPausedOnResume() throws InterruptedException {
      waitFor("the menu", () -> loadStep() == 2 && phase() == 5);
      assertEquals(0, field("menuSel"));
      assertEquals("Resume", menuEntry());
   }

   static void resume() throws InterruptedException {
      int x = Stage.player.posX;
      press(FIRE);
      waitFor("play", () -> loadStep() == 4);
      ticks(3);
      assertEquals(2, game.gameState);
      // No key is held across the pause, so any change in x would come from a restart or a
      // movement that was not stopped.
      assertEquals("play goes on where it was", x, Stage.player.posX);
   }

   @Test
   public void continueStartsPlayThroughItsOwnEntry() throws Exception {
      select(2);
      press(FIRE);
      assertTrue((Boolean) field("continueOpen"));
      waitFor("the banner", () -> loadStep() == 4 && game.gameState == 1);
      waitFor("play", () -> game.gameState == 2);
      // x 64 and 3 lives are the same start values a new game gives.
      assertEquals(64, Stage.player.posX);
      assertEquals(3, game.lives);
   }

   @Test
   public void anUnlistedKeyIdleTimeOrTheHostHidingTheCanvasPausesUntilResume() throws Exception {
      // At 30 ms a tick, the 350 idle ticks take about 10.5 s, inside waitFor's 30 s limit;
      // ticks() also scales to this speed.
      GameCanvas.settings[6] = 30;
      newGame();
      hold(RIGHT, 10);
      ticks(10);
      // STAR is not a play key, and pressing it is one of the ways into the menu.
      press(STAR);
      assertPausedOnResume();
      resume();

      // standing still: the idle counter runs to 350 ticks
      waitFor("the idle pause", () -> loadStep() != 4);
      assertPausedOnResume();
      resume();

      game.hideNotify();
      assertPausedOnResume();
      // The host hiding the canvas also sets suspended, and showNotify has to run before Resume
      // can be used.
      assertTrue((Boolean) field("suspended"));
      game.showNotify();
      resume();
   }
}
