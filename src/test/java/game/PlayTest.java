/*
 * Tests play on the level loaded at start: walking, the objects, pickups, tiles, items, switch
 * pads, hazards and codes. Each test starts with newGame, and place sets the hero's position
 * directly with its top 17 pixels above the given feet y. Keys and item picks then drive the hero,
 * and reflection reads Stage's static enemies array and private fields. Hero, stage and settings
 * are static and shared through the class.
 */
package game;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** P1 to P10 on the shipped level: each test starts a new game and places the hero near its job. */
public class PlayTest extends GameTestBase {

   /**
    * JUnit runs the superclass's boot first, so this speed applies from the first test and
    * shortens every ticks() wait.
    */
   @BeforeClass
   public static void fast() {
      GameCanvas.settings[6] = 30;
   }

   static Hero hero() {
      return Stage.player;
   }

   /** Objects by their record: 0 the key's marker, 1 the walker, 2 the shot, 3 the drop. */
   static Enemy object(int i) {
      return ((Enemy[]) field(Stage.class, null, "enemies"))[i];
   }

   static int objectField(int i, String name) {
      return (Integer) field(Enemy.class, object(i), name);
   }

   static Stage stage() {
      return (Stage) field(GameCanvas.class, null, "stage");
   }

   /** Spawns an object through the stage at the hero's feet, returning its slot. */
   static int spawn(int type) throws InterruptedException {
      // The cursor read before spawning is the slot the spawn fills, and getAnimating confirms it
      // was taken.
      int slot = (Integer) field(Stage.class, stage(), "enemyCursor");
      stage().spawnEnemy(type, hero().posX + 4, hero().posY + 3, 0, 0, 0);
      assertTrue(object(slot).getAnimating());
      return slot;
   }

   /** Picks an item with the item picker. */
   static void pick(int item) throws InterruptedException {
      // DOWN opens the picker; at most 7 RIGHTs reach any of the 7 items from any start, and the
      // second DOWN closes it.
      press(DOWN);
      for (int i = 0; i < 7 && game.selectedItem != item; i++) {
         press(RIGHT);
      }
      press(DOWN);
      assertEquals(item, game.selectedItem);
   }

   static void waitForLives(int lives) throws InterruptedException {
      waitFor(lives + " lives", () -> game.lives == lives);
   }

   @Test
   public void walkWithMomentumJumpWallsGroundCameraAndHud() throws Exception {
      newGame();
      place(128, 304, 2);
      int camera = game.camX;
      game.keyPressed(RIGHT);
      ticks(4);
      // Distance over 4 ticks right after the start is compared with 4 ticks after 12 more ticks
      // held, so a rising speed shows as a larger second distance.
      int start = hero().posX;
      ticks(4);
      int slow = hero().posX - start;
      ticks(8);
      start = hero().posX;
      ticks(4);
      game.keyReleased(RIGHT);
      assertTrue("momentum", hero().posX - start > slow);
      assertEquals(0, game.hudDelay);
      assertTrue("the camera follows", game.camX > camera);
      hold(LEFT, 60);
      // posX + 2 >= 128 allows posX 126 to 131, right of the wall block.
      assertTrue("the wall block at x 112 to 127 stops the hero", hero().posX + 2 >= 128 && hero().posX < 132);

      int ground = hero().posY;
      press(UP);
      ticks(5);
      // Five ticks after UP the hero is more than 15 pixels up; 30 ticks later it is back on the
      // same y.
      assertTrue("jumps", hero().posY < ground - 15);
      ticks(30);
      assertEquals("lands on the ground", ground, hero().posY);
      // After about 130 still ticks hudDelay reaches 120, while it stays at 0 as long as the hero
      // walks.
      ticks(130);
      assertEquals("the HUD shows once the hero stands still", 120, game.hudDelay);
   }

   @Test
   public void walkerHurtsOnTouchSprayStunsStompBeatsItAndItReturns() throws Exception {
      newGame();
      place(object(1).posX, 304, 2);
      waitForLives(2);
      assertTrue("the hero blinks", hero().hurt);

      newGame();
      Enemy walker = object(1);
      place(183, 304, 2);
      // Each FIRE sprays and then waits 4 ticks; up to 40 tries are allowed for the phase to fall
      // to 6.
      for (int shots = 0; shots < 40 && objectField(1, "phase") > 6; shots++) {
         press(FIRE);
         ticks(4);
      }
      assertEquals("three spray hits", 6, objectField(1, "phase"));
      waitFor("the stun", () -> objectField(1, "phase") == 4);
      // Feet at walker.posY + 2 put the hero's top at walker.posY - 15, just above the stunned
      // walker.
      place(walker.posX, walker.posY + 2, 2);
      waitFor("the burst", () -> objectField(1, "phase") == 1 && !walker.getVisible());
      waitFor("the pickups it bursts into", () -> {
         boolean pickups = false;
         // Slots 12 to 14 are searched for pickups; types 5 and 6 are the life and coin pickups
         // used in the pickup test.
         for (int i = 12; i < 15; i++) {
            pickups |= object(i).getAnimating() && objectField(i, "type") >= 5;
         }
         return pickups;
      });
      ticks(150);
      // A key press after 150 ticks is sent before waiting for the walker to show again.
      press(LEFT);
      waitFor("the walker back", () -> objectField(1, "phase") == 9 && walker.getVisible());
   }

   @Test
   public void shotAndDropHurtUnlessTheShieldBurstsThemFirst() throws Exception {
      newGame();
      // Item 3 is the shield: the shot bursts while still left of the hero and the drop while
      // still above it, so no life is lost.
      pick(3);
      place(200, 48, 2);
      waitFor("the shot's burst", () -> objectField(2, "phase") == 0);
      assertTrue(object(2).posX < hero().posX);
      place(165, 304, 2);
      waitFor("the drop's burst", () -> objectField(3, "phase") == 0);
      assertTrue(object(3).posY < hero().posY);
      assertEquals(3, game.lives);

      // Item 1 has no shield, so each of the same two places costs a life.
      pick(1);
      place(200, 48, 2);
      waitForLives(2);
      place(165, 304, 2);
      waitForLives(1);
   }

   @Test
   public void lifePickupAddsALifeUpToThreeAndCoinPickupAddsItsValue() throws Exception {
      newGame();
      // The hazard floor takes a life first, so the first life pickup has one to give back.
      place(290, 304, 2);
      waitForLives(2);
      place(60, 304, 2);
      spawn(5);
      waitForLives(3);
      int life = spawn(5);
      // A nonzero reward marks the pickup as taken, even though the lives stay at 3.
      waitFor("the pickup taken", () -> objectField(life, "reward") != 0);
      assertEquals("never past 3", 3, game.lives);
      int coins = game.coins;
      int coin = spawn(6);
      waitFor("the coins", () -> objectField(coin, "reward") != 0);
      int reward = objectField(coin, "reward");
      // The coin's value lies in 100 to 1500 and is added to coins exactly once.
      assertTrue(reward >= 100 && reward <= 1500);
      assertEquals(coins + reward, game.coins);
   }

   @Test
   public void tilesReadAsTheirKindsAndPastTheRightOrBottomEdgeAsGround() throws Exception {
      newGame();
      int[][] cellAndKind = {{0, 3, 4}, {0, 19, 1}, {5, 4, 10}, {12, 1, 21}, {15, 5, 15}, {17, 19, 5},
            {0, 18, 20}, {9, 18, 12}, {2, 1, 14}, {9, 13, 23}, {3, 12, 24}};
      for (int[] c : cellAndKind) {
         // Cell c maps to pixel c * 16 + 8, its centre; for example cell (5, 4) is read at (88,
         // 72) and must be kind 10.
         assertEquals(c[2], game.tileTypeAt(c[0] * 16 + 8, c[1] * 16 + 8));
      }
      // 320 is 20 * 16, one cell past the last column or row in the table, and reads as 0.
      assertEquals(0, game.tileTypeAt(320, 100));
      assertEquals(0, game.tileTypeAt(100, 320));
   }

   @Test
   public void itemPickerOpensCyclesAndWrapsAndCloses() throws Exception {
      newGame();
      press(DOWN);
      // Game state 3 is the open picker and 2 is plain play; RIGHT from 7 wraps to 1 and LEFT from
      // 1 back to 7.
      assertEquals(3, game.gameState);
      for (int item = 2; item <= 7; item++) {
         press(RIGHT);
         assertEquals(item, game.selectedItem);
      }
      press(RIGHT);
      assertEquals(1, game.selectedItem);
      press(LEFT);
      assertEquals(7, game.selectedItem);
      press(DOWN);
      assertEquals(2, game.gameState);
   }

   @Test
   public void dashGlideParachuteAndTheLongFall() throws Exception {
      newGame();
      place(128, 304, 2);
      pick(2);
      int x = hero().posX;
      hold(RIGHT, 3);
      // The dash hands the selection back to item 1 when it ends, after moving more than 30
      // pixels.
      waitFor("the dash", () -> game.selectedItem == 1);
      assertTrue(hero().posX > x + 30);

      place(40, 304, 2);
      pick(5);
      ticks(30);
      assertTrue("glides up", hero().posY < 260);
      // The glide ends when ground is overhead, by then above y 80, and the fall that follows
      // costs a life.
      waitFor("ground overhead ends the glide", () -> game.selectedItem == 1);
      assertTrue(hero().posY < 80);
      waitForLives(2);

      pick(6);
      place(60, 200, 2);
      ticks(120);
      waitFor("the landing", () -> game.selectedItem == 1);
      // Item 6 lands from feet y 200 with no life lost; the same drop without it costs one.
      assertEquals("the parachute lands softly", 2, game.lives);
      place(60, 200, 2);
      waitForLives(1);
   }

   @Test
   public void switchPadsRewriteTheNamedCells() throws Exception {
      newGame();
      place(140, 304, 2);
      pick(7);
      // Using item 7 on pad A sets the selection back to 1 and rewrites the listed cells; a second
      // use sets them back.
      press(FIRE);
      assertEquals(1, game.selectedItem);
      assertEquals(13, game.tileTypeAt(150, 290));
      for (int[] cell : new int[][]{{0, 14}, {1, 14}, {5, 10}, {9, 3}, {10, 3}}) {
         assertEquals(24, game.tileTypeAt(cell[0] * 16, cell[1] * 16));
      }
      assertEquals(4, game.tileTypeAt(18 * 16, 14 * 16));
      pick(7);
      press(FIRE);
      assertEquals("the other way back", 12, game.tileTypeAt(150, 290));
      assertEquals(4, game.tileTypeAt(9 * 16, 3 * 16));

      // Pad B opens the passage at column 7, so walking left from x 150 gets past x 120.
      place(268, 48, 2);
      pick(7);
      press(FIRE);
      assertEquals(13, game.tileTypeAt(17 * 16, 2 * 16));
      place(150, 48, 1);
      hold(LEFT, 30);
      assertTrue("the passage at column 7 is open", hero().posX < 120);
   }

   @Test
   public void hazardFloorAndHeadHazardCostLivesUntilTheHeroDies() throws Exception {
      newGame();
      place(290, 304, 2);
      waitForLives(2);
      place(0, 304, 1);
      waitForLives(1);
      place(290, 304, 2);
      waitForLives(0);
      assertTrue(hero().dead);
      // Game state 6 follows the hero's death, before the menu returns.
      waitFor("string 13", () -> game.gameState == 6);
      waitFor("the menu", () -> loadStep() == 2);
   }

   @Test
   public void codesRestoreLivesShowOverlaysAndFinishTheLevel() throws Exception {
      newGame();
      place(290, 304, 2);
      waitForLives(2);
      place(60, 304, 2);
      // keys sends each digit's char code, which matches the key constants: '2' is 50 (UP) and '5'
      // is 53 (FIRE).
      keys("7337");
      assertEquals(3, game.lives);
      keys("01991");
      assertEquals(1, field("debugMode"));
      keys("09119");
      assertEquals(2, field("debugMode"));
      keys("07931");
      assertEquals(3, field("debugMode"));
      keys("03773");
      // This code sets autoPlay, and the level then finishes with game state 7.
      assertTrue(game.autoPlay);
      waitFor("string 14", () -> game.gameState == 7);
      waitFor("the menu", () -> loadStep() == 2);
   }

   /** Holds a direction until the hero passes x, then lets go. */
   static void walkTo(int key, int x) throws InterruptedException {
      game.keyPressed(key);
      // Held until the hero reaches x, so walks of any length end at the same point whatever the
      // speed.
      waitFor("x " + x, () -> key == RIGHT ? hero().posX >= x : hero().posX <= x);
      game.keyReleased(key);
      ticks(3);
   }

   static void jump(int key) throws InterruptedException {
      // The direction is held through the jump, so the jump carries the hero sideways onto the
      // next floor.
      game.keyPressed(key);
      press(UP);
      ticks(30);
      game.keyReleased(key);
      ticks(3);
   }

   /** P8 on the level as a player meets it: pad A, a glide past the key, pad B, then the door. */
   @Test
   public void keyThenDoorWithItem4EndsTheLevelReachedWithKeysAlone() throws Exception {
      newGame();
      pick(4);
      // Item 4 at the door without the key must not start the level's end.
      place(30, 32, 1);
      ticks(5);
      assertFalse("no key, no exit", game.autoPlay);

      newGame();
      jump(RIGHT);
      walkTo(RIGHT, 140);
      pick(7);
      press(FIRE);
      pick(5);
      // Taking the key pauses play while its coins are added and the marker moves to x 34 by the
      // door.
      waitFor("the key on the way up", () -> game.paused);
      waitFor("the key's coins", () -> game.coins == 1000);
      waitFor("the marker moves to the door", () -> object(0).posX == 34);
      waitFor("the top floor", () -> hero().posY < 28);
      walkTo(RIGHT, 190);
      // The glide ends with the item back to 1 and the hero standing at y 31 on the top floor.
      waitFor("the glide's end", () -> game.selectedItem == 1 && hero().posY == 31);
      walkTo(RIGHT, 256);
      pick(7);
      press(FIRE);
      walkTo(LEFT, 174);
      jump(LEFT);
      walkTo(LEFT, 112);
      jump(LEFT);
      walkTo(LEFT, 36);
      pick(4);
      waitFor("the level's end", () -> game.gameState == 7);
      waitFor("the menu", () -> loadStep() == 2);
      assertTrue(GameCanvas.settings[3] >= 1000);
   }
}
