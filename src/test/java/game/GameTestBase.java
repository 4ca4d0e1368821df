package game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Boots the real MIDlet in MicroEmulator's headless mode once per test class (each class runs in
 * its own JVM) and drives the live GameCanvas by key codes.
 */
public abstract class GameTestBase {
   static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, STAR = 42;
   static MIDlet midlet;
   static GameCanvas game;
   /** The intro phases in the order they were seen, the loading bar's last step, the menu's entry. */
   static final List<Integer> phases = new ArrayList<>();
   static int loadingBar;
   static String firstEntry;

   @BeforeClass
   public static void boot() throws Exception {
      Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.Aggto"}));
      host.setDaemon(true);
      host.start();
      attach();
   }

   /** Waits for a new GameCanvas to be shown, then follows its intro to the menu. */
   static void attach() throws Exception {
      // The canvas is taken from the MIDlet, since Display.getDisplay before startApp has made the
      // MIDlet's display would make a second one.
      Field canvas = Aggto.class.getDeclaredField("game");
      canvas.setAccessible(true);
      GameCanvas old = game;
      waitFor("the canvas", () -> {
         GameCanvas shown = (GameCanvas) get(canvas, null);
         return shown != null && shown != old && shown.isShown();
      });
      midlet = MIDletBridge.getCurrentMIDlet();
      game = (GameCanvas) get(canvas, null);
      phases.clear();
      waitFor("the menu", () -> {
         if (phases.isEmpty() || phases.get(phases.size() - 1) != phase()) {
            phases.add(phase());
         }
         if (phase() == 4) {
            loadingBar = (Integer) field("menuStep");
         }
         return phase() == 5 && loadStep() == 2;
      });
      firstEntry = menuEntry();
   }

   static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
      long end = System.currentTimeMillis() + 30000;
      while (!done.getAsBoolean()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         Thread.sleep(2);
      }
   }

   /** Waits for the loop to run about n more ticks. */
   static void ticks(int n) throws InterruptedException {
      Thread.sleep((long) n * GameCanvas.settings[6] + 10);
   }

   static void hold(int key, int n) throws InterruptedException {
      game.keyPressed(key);
      ticks(n);
      game.keyReleased(key);
   }

   static void press(int key) throws InterruptedException {
      hold(key, 2);
      ticks(1);
   }

   static void keys(String digits) throws InterruptedException {
      for (char c : digits.toCharArray()) {
         press(c);
      }
   }

   /** Moves the menu to the entry showing string s; from play, * opens the menu first. */
   static void select(int s) throws InterruptedException {
      if (loadStep() == 4 && game.gameState == 2) {
         press(STAR);
      }
      waitFor("the menu", () -> phase() == 5 && loadStep() == 2);
      for (int i = 0; i < 12 && !menuEntry().equals(string(s)); i++) {
         press((Integer) field("menuSel") > s ? UP : DOWN);
      }
   }

   /** A new game from the menu, waiting until play runs; no key stays held from before. */
   static void newGame() throws InterruptedException {
      for (int key : new int[]{UP, LEFT, FIRE, RIGHT}) {
         game.keyReleased(key);
      }
      select(1);
      press(FIRE);
      waitFor("play", () -> loadStep() == 4 && game.gameState == 2);
   }

   /** Puts the hero on the ground with its feet at y. */
   static void place(int x, int feetY, int dir) throws InterruptedException {
      Stage.player.start(dir, x, feetY - 17);
      ticks(3);
   }

   static Object get(Field f, Object o) {
      try {
         return f.get(o);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static Object field(Class<?> c, Object o, String name) {
      try {
         Field f = c.getDeclaredField(name);
         f.setAccessible(true);
         return get(f, o);
      } catch (NoSuchFieldException e) {
         throw new AssertionError(e);
      }
   }

   static Object field(String name) {
      return field(GameCanvas.class, game, name);
   }

   static int phase() {
      return (Integer) field("phase");
   }

   static int loadStep() {
      return (Integer) field("loadStep");
   }

   static String string(int i) {
      return ((String[]) field("strings"))[i];
   }

   static String menuEntry() {
      return string((Integer) field("menuSel"));
   }
}
