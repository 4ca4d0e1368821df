/*
 * Checks what GameTestBase.attach recorded while the MIDlet booted: the intro phases, the loading
 * bar's last step and the first menu entry. It also checks that a new game starts play with the
 * hero standing on the ground.
 */
package game;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** M1 start and M3 new game. */
public class StartTest extends GameTestBase {

   @Test
   public void introShowsLogosAndLoadingBarThenMenuOnLanguage() {
      // attach records a phase only when it changes, so each of phases 1 to 5 appears exactly
      // once.
      assertEquals(Arrays.asList(1, 2, 3, 4, 5), phases);
      assertEquals(5, loadingBar);
      // a first run, with empty record stores, opens the menu on Language
      assertEquals("Language", firstEntry);
      assertEquals("Resume", string(0));
   }

   @Test
   public void newGameFillsTheDotsAndStartsPlayOnTheGround() throws Exception {
      select(1);
      press(FIRE);
      // Either the dots reach step 6 or the menu is left before they do; a quick change of screens
      // still ends the wait.
      waitFor("the dots", () -> (Integer) field("menuStep") == 6 || loadStep() != 2);
      waitFor("the banner", () -> loadStep() == 4 && game.gameState == 1);
      assertEquals("Level", string(11));
      waitFor("play", () -> game.gameState == 2);
      ticks(10);
      assertEquals(64, Stage.player.posX);
      // Top y plus frame height gives the feet at y 304, the same ground line the other tests use
      // with place.
      assertEquals(304, Stage.player.posY + Stage.player.frameHeight);
      assertTrue(Stage.player.getVisible());
   }
}
