/*
 * Drives each menu entry by key codes and reads the canvas's private fields by reflection. arrows
 * reads the canvas's arrow flags: the tests treat index 0 as select offered, 1 as decrease
 * offered, and 3 and 4 as up and down. sound reads SoundCanvas's static current player, so a new
 * Player object shows that a sound was started. All tests share one MIDlet and the static settings
 * array, so a setting one test leaves changed, such as the speed, is what the next test starts
 * with.
 */
package game;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** M2 and M5 to M10: the menu's entries, driven by key codes. */
public class MenuTest extends GameTestBase {

   static boolean[] arrows() {
      return (boolean[]) field("arrowFlags");
   }

   static Player sound() {
      return (Player) field(SoundCanvas.class, null, "currentPlayer");
   }

   @Test
   public void upAndDownMoveOverTheEntriesAndStopAtTheEnds() throws Exception {
      select(1);
      // UP on the first entry leaves the selection where it is.
      press(UP);
      assertEquals(string(1), menuEntry());
      assertFalse("no move up is left", arrows()[3]);
      assertTrue(arrows()[4]);
      for (int i = 2; i <= 10; i++) {
         press(DOWN);
         assertEquals(string(i), menuEntry());
      }
      // Entry 10 is the last one, so DOWN there changes nothing.
      press(DOWN);
      assertEquals(string(10), menuEntry());
      assertTrue(arrows()[3]);
      assertFalse("no move down is left", arrows()[4]);
   }

   @Test
   public void screenSizeTogglesTheViewBetween160AndTheCanvas() throws Exception {
      select(3);
      assertEquals(176, game.viewWidth);
      press(FIRE);
      // The first FIRE shrinks the view to a 160 by 160 square and clears settings[4]; the second
      // restores the full 176 by 220 canvas.
      assertEquals(160, game.viewWidth);
      assertEquals(160, game.viewHeight);
      assertEquals(0, GameCanvas.settings[4]);
      press(FIRE);
      assertEquals(176, game.viewWidth);
      assertEquals(220, game.viewHeight);
   }

   @Test
   public void soundTogglesAndOnlyWhenOnDoesPlayMakeSounds() throws Exception {
      select(4);
      assertEquals(1, GameCanvas.settings[5]);
      press(FIRE);
      assertEquals(0, GameCanvas.settings[5]);
      newGame();
      // With sound off, the current player must stay this same object through the hurt and the
      // switch below.
      Player before = sound();
      // the hazard floor hurts; a switch on pad B: neither plays while sound is off
      place(290, 304, 2);
      waitFor("the hurt", () -> game.lives == 2);
      // Item 7 is set directly, skipping the picker, so FIRE on pad B uses it at once.
      game.selectedItem = 7;
      place(268, 48, 2);
      press(FIRE);
      assertEquals(13, game.tileTypeAt(17 * 16, 2 * 16));
      assertSame(before, sound());

      select(4);
      press(FIRE);
      assertEquals(1, GameCanvas.settings[5]);
      // Sound back on; a new game gives back the lost life, so waiting for 2 lives again sees a
      // fresh hurt.
      newGame();
      place(290, 304, 2);
      waitFor("the hurt", () -> game.lives == 2);
      Player hurt = sound();
      assertNotSame("sound 0, hurt", before, hurt);
      assertTrue(hurt.getContentType().contains("midi"));
      game.selectedItem = 7;
      place(268, 48, 2);
      press(FIRE);
      assertNotSame("sound 2, switch", hurt, sound());
   }

   @Test
   public void speedStepsBy5Within30To90() throws Exception {
      select(5);
      int speed = GameCanvas.settings[6];
      press(RIGHT);
      // Each RIGHT adds 5. After 14 more presses the value is clamped at 90; 14 LEFTs from 90
      // would reach 20 but stop at 30, and arrows()[1] then shows no further decrease is offered.
      assertEquals(speed + 5, GameCanvas.settings[6]);
      for (int i = 0; i < 14; i++) {
         press(RIGHT);
      }
      assertEquals(90, GameCanvas.settings[6]);
      for (int i = 0; i < 14; i++) {
         press(LEFT);
      }
      assertEquals(30, GameCanvas.settings[6]);
      assertFalse(arrows()[1]);
      press(RIGHT);
      assertEquals(35, GameCanvas.settings[6]);
   }

   @Test
   public void languagePicksTheOtherFlagAndLoadsItsStrings() throws Exception {
      select(6);
      // The current language's flag is highlighted first, so FIRE here does nothing and idiomaOpen
      // stays false.
      assertFalse("select is not offered on the language in use", arrows()[0]);
      press(FIRE);
      assertFalse((Boolean) field("idiomaOpen"));
      press(RIGHT);
      assertEquals(2, field("idiomaIndex"));
      assertTrue(arrows()[0]);
      press(FIRE);
      // The strings are swapped in place, so the entry under the same index now reads in Spanish.
      waitFor("the strings", () -> GameCanvas.settings[7] == 2);
      assertEquals("Idioma", menuEntry());
      assertEquals("Juego nuevo", string(1));
      waitFor("the dots", () -> !(Boolean) field("idiomaOpen"));
      ticks(2);
      press(LEFT);
      press(FIRE);
      // LEFT goes back to the first flag, and its strings restore the English entry name.
      waitFor("the strings", () -> "Language".equals(menuEntry()));
   }

   @Test
   public void bestScoreShowsTheHighestFinishedTotal() throws Exception {
      newGame();
      place(140, 224, 2);
      waitFor("the key's coins", () -> game.coins == 1000);
      // Typed while playing, this code ends the round with the key's 1000 coins; the second round
      // ends the same way without them. The best score must then stay 1000, not drop to the last
      // round's lower total.
      keys("3773");
      waitFor("the menu", () -> loadStep() == 2);
      newGame();
      keys("3773");
      waitFor("the menu", () -> loadStep() == 2);
      select(7);
      // settings[3] is where the test expects the best score to be kept.
      assertEquals(1000, GameCanvas.settings[3]);
   }

   @Test
   public void helpAndAboutScrollWithinTheirPagesAndSelectReturns() throws Exception {
      select(8);
      press(FIRE);
      // Help runs as phase 6; its page is larger than the view on both axes, so both scroll limits
      // are positive.
      assertEquals(6, phase());
      int maxX = (Integer) field("maxScrollX");
      int maxY = (Integer) field("maxScrollY");
      assertTrue(maxX > 0 && maxY > 0);
      // maxX / 5 + 10 ticks is held so the scroll passes its limit; the offset is negative and
      // must stop at exactly -maxX.
      hold(RIGHT, maxX / 5 + 10);
      assertEquals(-maxX, field("scrollX"));
      hold(DOWN, maxY / 5 + 10);
      assertEquals(-maxY, field("scrollY"));
      hold(LEFT, 3);
      assertTrue((Integer) field("scrollX") > -maxX);
      hold(UP, maxY / 5 + 10);
      assertEquals(0, field("scrollY"));
      press(FIRE);
      assertEquals(5, phase());

      select(9);
      press(FIRE);
      // The about page runs as phase 7 and is expected to fit the view, so arrows leave both
      // offsets at 0.
      assertEquals(7, phase());
      hold(RIGHT, 5);
      hold(DOWN, 5);
      assertArrayEquals(new int[]{0, 0}, new int[]{(Integer) field("scrollX"), (Integer) field("scrollY")});
      press(FIRE);
      assertEquals(5, phase());
   }
}
