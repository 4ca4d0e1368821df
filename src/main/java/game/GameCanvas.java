/*
 * Runs a MIDP game canvas whose single loop thread walks through splash screens, an options menu
 * and play, ticking the active mode and repainting once per frame. loadStep picks between the
 * intro and menu trio (updateIntro, drawIntro, handleKeyPress) and the play trio (updateGame,
 * drawGame, handlePlayKey), with steps 1 and 3 spending one tick on garbage collection before
 * each. phase and gameState then choose the screen inside each mode. Map, level and .gfc image
 * files under /x/g/ start with an 11-byte signature, and the map is prerendered into an off-screen
 * image, either whole or as a scrolling tile window. Eight integer settings live in the static
 * settings array, each persisted in its own one-record store, and the saved* copies track which of
 * them still need writing.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run ticks the game on its own thread, while key, paint and show/hide callbacks arrive from the
 * platform's event handling, so fields such as loadStep, phase, counter and the key flags are
 * shared between the two; only resumeGame and pauseGame are synchronized.
 */
public final class GameCanvas extends SoundCanvas implements Runnable {
   private static Aggto       midlet;
   protected static SoundCanvas playerListener;
   private static Stage       stage;
   /**
    * Screen within the intro/menu step: 1 and 2 show the two logos, 3 and 4 the intro images (4
    * also loads settings and shows the loading bar), 5 the options menu, and 6 and 7 the two
    * scrollable pages.
    */
   private int                phase = 1;
   /**
    * Reused as a progress counter: in intro phase 4 it sets how many loading-bar blocks show, and
    * in the menu it counts ticks through an open dialog from 0 up to 6, with each dialog acting at
    * particular values.
    */
   private int                menuStep = 0;
   /**
    * Presses since the last release; menu keys act only while it equals 1, so a held or second key
    * does nothing until every key is released.
    */
   private int                keyRepeat = 0;
   private int                animFrame = 0;
   /**
    * Set when the map and Stage must be painted under the menu panel; drawIntro clears it after
    * that one paint, and later menu frames draw only the panel over the existing picture.
    */
   private boolean            needsRedraw = true;
   /**
    * While any of these three dialog flags is set, updateIntro advances menuStep each tick and
    * handleKeyPress blocks menu movement; each flag clears itself when menuStep reaches 6.
    */
   private boolean            newGameOpen = false;
   private boolean            continueOpen = false;
   private boolean            idiomaOpen = false;
   /**
    * Language under the cursor, 1-based and kept between 1 and idiomaMax; it becomes settings[7]
    * only when the language dialog reaches menuStep 3.
    */
   private int                idiomaIndex = 1;
   private int                idiomaMax = 1;
   /**
    * Page offsets are zero or negative: updateIntro keeps scrollX within -maxScrollX..0 and
    * scrollY within -maxScrollY..0, and setScrollLimits computes both maxima.
    */
   private int                scrollX = 0;
   private int                scrollY = 0;
   private int                maxScrollX = 0;
   private int                maxScrollY = 0;
   /**
    * 1 to 4 while the left, right, up or down key is held on a page, 0 otherwise; set on press and
    * cleared on every release.
    */
   private int                scrollDir = 0;
   /**
    * Which key prompts are drawn: index 0 select, 1 left, 2 right, 3 up, 4 down. Each prompt pairs
    * an arrow with the digit glyph of its key (5, 4, 6, 2 and 8, at 51 + 6 * digit in the sprite
    * sheet). updateIntro recomputes them every tick, and handleKeyPress reads indices 0 to 2 to
    * decide whether a key may act.
    */
   private boolean[]          arrowFlags = new boolean[]{false, false, false, false, false};
   private static final Random random = new Random();
   /**
    * Play sub-state read by updateGame and drawGame: 1 a 25-tick start wait, 2 play, 3 item
    * picker, 4 an immediate jump to 7, 5 only a message, and 6 and 7 a message followed after 25
    * ticks by the options menu.
    */
   protected int              gameState = 1;
   /**
    * Redraws randomInt made since the start of the current game tick; updateGame zeroes it, and
    * once past 1000 randomInt settles on its minimum.
    */
   private static int         randomCalls = 0;
   /**
    * Gates the idle timeout and the options menu opened by an unlisted key; cleared whenever
    * either fires so it fires once.
    */
   private boolean            pauseAllowed = false;
   /**
    * Compared with 350 during play to open the options menu; zeroed when play starts from the menu
    * and on every tick of states 1, 3, 4, 6 and 7.
    */
   protected int              idleTicks = 0;
   /**
    * drawHud hides the HUD while this is below 120 unless the item picker is open; loadLevel sets
    * it to 120.
    */
   protected int              hudDelay = 120;
   protected int              lives = 3;
   /**
    * Set by one of the four-key codes; play then ends 80 ticks later by way of state 4.
    */
   protected boolean          autoPlay = false;
   protected boolean          paused = false;
   protected int              coins = 0;
   private boolean            pickerOpen = false;
   /**
    * Item shown in the picker, 1 to 7 once updateGame wraps it; key handling can leave it at 0 or
    * 8 until the next tick.
    */
   protected int              selectedItem = 1;
   protected Thread           loopThread;
   /**
    * volatile because start and exitGame write it from other threads while the loop thread reads
    * it on every pass.
    */
   protected volatile boolean running;
   /**
    * Top-level mode: 1 and 3 are one-tick garbage collection steps leading into 2 (intro and menu)
    * and 4 (play); enterOptions sets 1 and starting play from the menu sets 3.
    */
   private int                loadStep = 1;
   /**
    * Set while the canvas is hidden; the loop keeps repainting but skips updates until showNotify
    * clears it.
    */
   private boolean            suspended = false;
   /**
    * Tick counter shared by the intro phases, the menu hand-off and the game states; every
    * transition that reads it resets it to 0.
    */
   private int                counter = 0;
   /**
    * Rectangle of the canvas that shows the map; setViewport sizes it and drawBorders fills the
    * rest of the canvas.
    */
   protected int              viewWidth;
   protected int              viewHeight;
   protected int              viewX;
   protected int              viewY;
   /**
    * The loop counts frames and copies the count into fps each time more than a second has passed.
    */
   private long               lastFpsTime;
   private int                frameCount;
   private int                fps;
   /**
    * 0 shows nothing; 1, 2 and 3 make paint print fps, doubleBuffered or renderMode in the
    * top-left corner.
    */
   private int                debugMode;
   /**
    * Holds the last presses of the 1, 3, 7 and 9 keys as their key codes; a slot is written only
    * while it is 0, codeIndex stops at 3, and any other listed play key clears the lot.
    */
   private int                codeIndex;
   private byte[]             codeBuffer = new byte[]{0, 0, 0, 0};
   /**
    * Off-screen frame, present only when doubleBuffered is false and the allocation succeeded.
    */
   private Graphics           bufferGraphics;
   private Image              bufferImage;
   /**
    * Prerendered map: the whole map in render mode 1, or a tile window one tile larger than the
    * visible area in mode 2.
    */
   private Graphics           mapGraphics;
   private Image              mapImage;
   private Image              logo1;
   private Image              logo2;
   private Image              intro1;
   private Image              intro2;
   private Image              titleStrip;
   private Image              menuFrame;
   private Image              tileSet;
   protected Image            spriteSheet;
   private Image              languageImage;
   /**
    * Throwaway images used only in loadImages to test whether memory remains for menuFrame.
    */
   private Image              smallProbe;
   private Image              largeProbe;
   private boolean            menuFrameFits;
   /**
    * Seven numbers from logotipo.dat: [0] ticks each intro phase lasts, [1]-[3] and [4]-[6] the
    * RGB fill behind the first and second logo.
    */
   private int[]              stats;
   /**
    * Map size in tiles and tile size in pixels, set by loadMap; every pixel conversion divides by
    * tileWidth or tileHeight.
    */
   protected int              mapCols;
   private int                mapRows;
   protected int              tileWidth;
   protected int              tileHeight;
   /**
    * Size of the mode 2 tile window in pixels, a whole number of tiles; unused in mode 1.
    */
   private int                mapPixelWidth;
   private int                mapPixelHeight;
   /**
    * Map-pixel position of the view's top-left corner; negative when the map is smaller than the
    * view and is centered in it.
    */
   protected int              camX;
   protected int              camY;
   /**
    * Tile index of the camera at the last windowed redraw, so a move redraws a strip only on
    * crossing into a new tile.
    */
   private int                lastTileX;
   private int                lastTileY;
   /**
    * 1 when mapImage holds the whole map, 2 when it holds only a scrolling window; createMapBuffer
    * decides.
    */
   private int                renderMode;
   /**
    * Indexed tiles[row][column], one byte per cell.
    */
   private byte[][]           tiles;
   private Font               font;
   /**
    * Localized texts indexed by number; menu entries are matched by comparing these texts, so
    * loadStrings must run before the menu.
    */
   private static String[]    strings;
   /**
    * The menu cycles menuSel over string indices menuMin..menuMax; menuMin is 0 when the menu
    * opens from play, making entry 0 (back to play) reachable, and 1 otherwise.
    */
   private int                menuMin;
   private int                menuMax;
   private static int         menuSel;
   /**
    * Persistent settings, index N kept in store aggto(N+1): [1] and [2] are restored as lives and
    * coins by continue, [3] is the best coin count, [4] the view size 0 or 1, [5] a 0/1 toggle,
    * [6] the frame period in ms, [7] the 1-based language. [0] is only written together with [1]
    * and [2].
    */
   protected static int[]     settings = new int[]{1, 3, 0, 0, 1, 1, 45, 1};
   /**
    * Values as last loaded or written; the exit entry compares settings with these to decide what
    * to store.
    */
   private int                savedSetting0;
   private int                savedBestScore;
   private int                savedScreenSize;
   private int                savedSound;
   private int                savedSpeed;
   private int                savedLanguage;
   /**
    * Set while the exit dialog writes changed settings before the MIDlet ends.
    */
   private boolean            exitPending;

   /**
    * The saved* copies taken here are refreshed once stored settings load in updateIntro.
    * playerListener and stage are created last.
    */
   public GameCanvas(Aggto midlet) {
      // Seven slots to match the seven '&' fields loadStats reads.
      this.stats = new int[7];
      this.tiles = null;
      this.font = Font.getDefaultFont();
      GameCanvas.midlet = midlet;
      randomCalls = 0;
      // The view starts as the whole canvas; setViewport narrows it when the menu first opens.
      this.viewWidth = canvasWidth;
      this.viewHeight = canvasHeight;
      this.viewX = 0;
      this.viewY = 0;
      this.lastFpsTime = System.currentTimeMillis();
      // Only the first logo loads now; each later intro image loads when the previous phase ends,
      // so only one is held at a time.
      this.loadImages(1);
      this.createBuffer();
      // stats must be set before the first tick, since updateIntro compares counter with stats[0]
      // from the start.
      this.loadStats("logotipo", ".dat");
      this.mapCols = 0;
      this.mapRows = 0;
      this.tileWidth = 0;
      this.tileHeight = 0;
      this.mapPixelWidth = 0;
      this.mapPixelHeight = 0;
      this.camX = 0;
      this.camY = 0;
      this.lastTileX = -1;
      this.lastTileY = -1;
      // Placeholder until loadImages(0) calls createMapBuffer, which sets 1 or 2.
      this.renderMode = 2;
      this.menuMin = 1;
      this.menuMax = 10;
      // loadRecordSetting later moves this to 6 when a store is empty.
      menuSel = this.menuMin;
      this.savedSetting0 = settings[0];
      this.savedBestScore = settings[3];
      this.savedScreenSize = settings[4];
      this.savedSound = settings[5];
      this.savedSpeed = settings[6];
      this.savedLanguage = settings[7];
      this.exitPending = false;
      // Both receive this canvas, so they are created after its fields are set.
      playerListener = new SoundCanvas(midlet, this);
      stage = new Stage(this);
   }

   /**
    * Each pass runs one tick of the current loadStep, repaints and then sleeps so a pass lasts
    * settings[6] milliseconds. Example: settings[6] = 45 and a 12 ms pass sleep 33 ms; a pass over
    * 45 ms starts the next one at once.
    */
   public final void run() {
      try {
         while(this.running) {
            long startedAt = System.currentTimeMillis();
            switch (this.loadStep) {
            case 1:
               // Steps 1 and 3 spend a whole tick on collection between screens, then hand over to
               // the menu or to play.
               System.gc();
               this.loadStep = 2;
               break;
            case 2:
               if (!this.suspended) {
                  this.updateIntro();
               }
               break;
            case 3:
               System.gc();
               this.loadStep = 4;
               break;
            case 4:
               if (!this.suspended) {
                  this.updateGame();
               }
            }

            this.repaint();
            // serviceRepaints blocks until paint has run, so the measured time includes drawing.
            this.serviceRepaints();
            long finishedAt = System.currentTimeMillis();
            int elapsed = (int)(finishedAt - startedAt);
            // Until a second has passed each frame adds to frameCount; then that count becomes
            // fps.
            if (finishedAt - this.lastFpsTime > 1000L) {
               this.lastFpsTime = System.currentTimeMillis();
               this.fps = this.frameCount;
               this.frameCount = 0;
            } else {
               ++this.frameCount;
            }

            // A stored or edited period below 30 ms is raised before it sets the sleep, so a pass
            // never lasts less than 30 ms unless the tick itself overruns.
            if (settings[6] < 30) {
               settings[6] = 30;
            }

            if (elapsed < settings[6]) {
               Thread.sleep(settings[6] - elapsed);
            }
         }
      } catch (Throwable e) {
         // Any throwable from a tick, OutOfMemoryError included, ends the MIDlet.
         this.exitGame();
      }

   }

   /**
    * running is set before the thread exists so its first loop test passes; while loopThread is
    * set, a second call starts no second thread.
    */
   public final void start() {
      this.running = true;
      if (this.loopThread == null) {
         this.loopThread = new Thread(this);
         this.loopThread.start();
      }

   }

   /**
    * Clearing running ends the loop after the current pass; notifyDestroyed tells the platform the
    * MIDlet is finished.
    */
   private void exitGame() {
      this.running = false;
      midlet.notifyDestroyed();
   }

   private void yieldThread() {
      Thread.yield();
   }

   public final void showNotify() {
      this.resumeGame();
   }

   public final void hideNotify() {
      this.pauseGame();
   }

   /**
    * needsRedraw makes the menu repaint the map under its panel after the screen was covered.
    */
   private synchronized void resumeGame() {
      this.needsRedraw = true;
      this.suspended = false;
   }

   /**
    * In the menu it drops held-key state; in play it releases the four Stage keys so none stays
    * held, and opens the options menu with entry 0 available. suspended is set last, after the
    * yield.
    */
   private synchronized void pauseGame() {
      if (this.loadStep == 2) {
         this.keyRepeat = 0;
         this.scrollDir = 0;
      } else if (this.loadStep == 4) {
         stage.setKey(0, false);
         stage.setKey(1, false);
         stage.setKey(2, false);
         stage.setKey(3, false);
         this.enterOptions(1);
      }

      this.yieldThread();
      this.suspended = true;
   }

   public final void paint(Graphics g) {
      this.captureClip(g);
      // Only steps 2 and 4 draw a frame; during the one-tick steps 1 and 3 only the debug text
      // below is drawn.
      if (this.loadStep == 2) {
         // With bufferImage present, the frame is composed off screen and copied in one drawImage.
         if (this.bufferImage != null && !doubleBuffered) {
            this.drawIntro(this.bufferGraphics);
            this.drawBorders(this.bufferGraphics, this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            g.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            this.drawIntro(g);
            this.drawBorders(g, this.viewX, this.viewY, this.viewWidth, this.viewHeight);
         }
      } else if (this.loadStep == 4) {
         if (this.bufferImage != null && !doubleBuffered) {
            this.drawGame(this.bufferGraphics);
            this.drawBorders(this.bufferGraphics, this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            g.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            this.drawGame(g);
            this.drawBorders(g, this.viewX, this.viewY, this.viewWidth, this.viewHeight);
         }
      }

      // Debug text goes straight to g after the copy, so it sits on top in both paths.
      switch (debugMode) {
      case 1:
         this.drawShadowText(g, "FPS = " + this.fps, 1, 1, 0);
         break;
      case 2:
         this.drawShadowText(g, "DBP = " + doubleBuffered, 1, 1, 0);
         break;
      case 3:
         this.drawShadowText(g, "TM = " + this.renderMode, 1, 1, 0);
      }

   }

   public final void keyPressed(int k) {
      if (this.loadStep == 2) {
         this.handleKeyPress(k);
      } else if (this.loadStep == 4 && !Stage.player.dead) {
         this.handlePlayKey(k);
      }

   }

   public final void keyReleased(int k) {
      // Runs in every step, so a release during the menu still clears the Stage key state and the
      // menu repeat count.
      this.resetKeyRepeat();
      this.releaseKey(k);
   }

   /**
    * One tick of the intro and menu. Phases 1 to 3 each wait stats[0] ticks and swap images; phase
    * 4 waits stats[0] ticks and then spends one tick per step loading settings, strings and menu
    * images before phase 5. Example: with stats[0] = 40, settings load on tick 40, strings on tick
    * 42, the menu images on tick 45 and the menu opens on tick 46.
    */
   private void updateIntro() {
      switch (this.phase) {
      case 1:
         if (this.logo1 != null) {
            // A logo no larger than 12 px in both sides counts as absent: the wait is skipped here
            // and drawIntro does not draw it.
            if (this.logo1.getWidth() <= 12 && this.logo1.getHeight() <= 12) {
               this.counter = this.stats[0];
            }
         }

         if (this.counter < this.stats[0]) {
            ++this.counter;
         } else {
            // The finished image is dropped before the next loads, keeping only one intro image in
            // memory.
            this.unloadIntroImages(1);
            this.loadImages(2);
            this.phase = 2;
            this.counter = 0;
         }
         break;
      case 2:
         if (this.logo2 != null) {
            if (this.logo2.getWidth() <= 12 && this.logo2.getHeight() <= 12) {
               this.counter = this.stats[0];
            }
         }

         if (this.counter < this.stats[0]) {
            ++this.counter;
         } else {
            this.unloadIntroImages(2);
            this.loadImages(3);
            this.phase = 3;
            this.counter = 0;
         }
         break;
      case 3:
         if (this.counter < this.stats[0]) {
            ++this.counter;
         } else {
            this.unloadIntroImages(3);
            this.loadImages(4);
            this.phase = 4;
            this.counter = 0;
         }
         break;
      case 4:
         ++this.counter;
         if (this.counter < this.stats[0]) {
            return;
         }

         // menuStep 1 to 5 set over these ticks fill the loading bar drawn by drawBackdrop style
         // 5.
         if (this.counter == this.stats[0]) {
            this.menuStep = 1;
            // Each setting has its own store; an empty one receives its default, which also sets
            // menuSel to 6.
            loadRecordSetting("aggto1", 0);
            loadRecordSetting("aggto2", 1);
            loadRecordSetting("aggto3", 2);
            loadRecordSetting("aggto4", 3);
            loadRecordSetting("aggto5", 4);
            loadRecordSetting("aggto6", 5);
            loadRecordSetting("aggto7", 6);
            loadRecordSetting("aggto8", 7);
            // Stored values of 0 or less are replaced; for indices 2 to 5 that only turns a
            // negative value into 0.
            if (settings[0] <= 0) {
               settings[0] = 1;
            }

            if (settings[1] <= 0) {
               settings[1] = 1;
            }

            if (settings[2] <= 0) {
               settings[2] = 0;
            }

            if (settings[3] <= 0) {
               settings[3] = 0;
            }

            if (settings[4] <= 0) {
               settings[4] = 0;
            }

            if (settings[5] <= 0) {
               settings[5] = 0;
            }

            if (settings[6] <= 0) {
               settings[6] = 30;
            }

            if (settings[7] <= 0) {
               settings[7] = 1;
            }

            // The saved copies now match the stores, so exiting writes only what changes after
            // this.
            this.savedSetting0 = settings[0];
            this.savedBestScore = settings[3];
            this.savedScreenSize = settings[4];
            this.savedSound = settings[5];
            this.savedSpeed = settings[6];
            this.savedLanguage = settings[7];
            this.idiomaIndex = settings[7];
         } else if (this.counter == this.stats[0] + 1) {
            this.menuStep = 2;
         } else if (this.counter == this.stats[0] + 2) {
            this.menuStep = 3;
            // Text for the stored language loads from idioma<N>.utf before any menu text is drawn.
            this.loadStrings("idioma" + settings[7], ".utf");
         } else if (this.counter == this.stats[0] + 3) {
            this.menuStep = 4;
         } else if (this.counter == this.stats[0] + 4) {
            this.menuStep = 5;
         } else if (this.counter == this.stats[0] + 5) {
            this.unloadIntroImages(4);
            // loadImages(0) loads tiles, sprites, the language strip and the map buffer; idiomaMax
            // is counted afterwards because it needs the strip.
            this.loadImages(0);
            this.updateIdiomaMax();
         } else if (this.counter >= this.stats[0] + 6) {
            this.counter = this.stats[0] + 6;
            // A level is loaded behind the menu so the map and Stage have something to show under
            // the panel.
            this.setViewport(1);
            this.startNewGame();
            this.phase = 5;
         }
         break;
      case 5:
         // Every prompt is recomputed each tick from the current entry and dialog state.
         this.arrowFlags[0] = false;
         this.arrowFlags[1] = false;
         this.arrowFlags[2] = false;
         this.arrowFlags[3] = false;
         this.arrowFlags[4] = false;
         if (menuSel <= this.menuMin) {
            menuSel = this.menuMin;
         } else {
            this.arrowFlags[3] = true;
         }

         if (menuSel >= this.menuMax) {
            menuSel = this.menuMax;
         } else {
            this.arrowFlags[4] = true;
         }

         // Entries are matched by text, not index; entries 0, 4, 8 and 9 only offer select, while
         // 1, 2, 3, 5, 6 and 10 have their own branches below.
         if (!getString(menuSel).equals(getString(0)) && !getString(menuSel).equals(getString(4)) && !getString(menuSel).equals(getString(8)) && !getString(menuSel).equals(getString(9))) {
            if (getString(menuSel).equals(getString(1))) {
               if (!this.newGameOpen) {
                  this.arrowFlags[0] = true;
               } else {
                  this.arrowFlags[0] = false;
                  this.arrowFlags[1] = false;
                  this.arrowFlags[2] = false;
                  this.arrowFlags[3] = false;
                  this.arrowFlags[4] = false;
                  // Once the dialog is open menuStep climbs one per tick: the new level loads at
                  // step 3 and play begins at step 6 through loadStep 3, so the progress dots fill
                  // in between.
                  ++this.menuStep;
                  if (this.menuStep == 3) {
                     this.startNewGame();
                  } else if (this.menuStep >= 6) {
                     this.menuStep = 6;
                     this.newGameOpen = false;
                     this.loadStep = 3;
                  }
               }
            } else if (getString(menuSel).equals(getString(2))) {
               if (!this.continueOpen) {
                  this.arrowFlags[0] = true;
               } else {
                  this.arrowFlags[0] = false;
                  this.arrowFlags[1] = false;
                  this.arrowFlags[2] = false;
                  this.arrowFlags[3] = false;
                  this.arrowFlags[4] = false;
                  ++this.menuStep;
                  if (this.menuStep == 3) {
                     // Continue loads the level fresh and then restores lives and coins from
                     // settings[1] and settings[2], which loadLevel had reset.
                     this.loadLevel();
                     this.lives = settings[1];
                     this.coins = settings[2];
                  } else if (this.menuStep >= 6) {
                     this.menuStep = 6;
                     this.continueOpen = false;
                     this.loadStep = 3;
                  }
               }
            } else if (getString(menuSel).equals(getString(3))) {
               // With both canvas sides at 160 px or less, the 160 and 224 caps give the same
               // full-canvas view, so the toggle is not offered.
               if (canvasWidth > 160 || canvasHeight > 160) {
                  this.arrowFlags[0] = true;
               }
            } else if (getString(menuSel).equals(getString(5))) {
               // The period stays within 30..90 ms; each arrow shows only while a 5 ms step is
               // still possible in its direction.
               if (settings[6] <= 30) {
                  settings[6] = 30;
               } else {
                  this.arrowFlags[1] = true;
               }

               if (settings[6] >= 90) {
                  settings[6] = 90;
               } else {
                  this.arrowFlags[2] = true;
               }
            } else if (getString(menuSel).equals(getString(6))) {
               if (!this.idiomaOpen) {
                  // Select is offered only when a language other than the current one is under the
                  // cursor.
                  if (this.idiomaIndex != settings[7]) {
                     this.arrowFlags[0] = true;
                  }

                  if (this.idiomaIndex <= 1) {
                     this.idiomaIndex = 1;
                  } else {
                     this.arrowFlags[1] = true;
                  }

                  if (this.idiomaIndex >= this.idiomaMax) {
                     this.idiomaIndex = this.idiomaMax;
                  } else {
                     this.arrowFlags[2] = true;
                  }
               } else {
                  this.arrowFlags[0] = false;
                  this.arrowFlags[1] = false;
                  this.arrowFlags[2] = false;
                  this.arrowFlags[3] = false;
                  this.arrowFlags[4] = false;
                  ++this.menuStep;
                  if (this.menuStep == 3) {
                     // The chosen language takes effect at step 3 and the dialog closes at step 6.
                     settings[7] = this.idiomaIndex;
                     this.loadStrings("idioma" + settings[7], ".utf");
                  } else if (this.menuStep >= 6) {
                     this.menuStep = 6;
                     this.idiomaOpen = false;
                  }
               }
            } else if (getString(menuSel).equals(getString(10))) {
               this.arrowFlags[0] = true;
               // Exit writes each changed setting on its own tick, settings 4 to 7 at steps 2 to
               // 5, then ends the MIDlet at step 6; at step 1 settings 0 and 3 only refresh their
               // saved copies.
               if (this.exitPending) {
                  this.arrowFlags[0] = false;
                  this.arrowFlags[1] = false;
                  this.arrowFlags[2] = false;
                  this.arrowFlags[3] = false;
                  this.arrowFlags[4] = false;
                  ++this.menuStep;
                  if (this.menuStep == 1) {
                     if (this.savedSetting0 != settings[0]) {
                        this.savedSetting0 = settings[0];
                     }

                     if (this.savedBestScore != settings[3]) {
                        this.savedBestScore = settings[3];
                     }
                  } else if (this.menuStep == 2) {
                     if (this.savedScreenSize != settings[4]) {
                        saveRecordSetting("aggto5", 4);
                        this.savedScreenSize = settings[4];
                     }
                  } else if (this.menuStep == 3) {
                     if (this.savedSound != settings[5]) {
                        saveRecordSetting("aggto6", 5);
                        this.savedSound = settings[5];
                     }
                  } else if (this.menuStep == 4) {
                     if (this.savedSpeed != settings[6]) {
                        saveRecordSetting("aggto7", 6);
                        this.savedSpeed = settings[6];
                     }
                  } else if (this.menuStep == 5) {
                     if (this.savedLanguage != settings[7]) {
                        saveRecordSetting("aggto8", 7);
                        this.savedLanguage = settings[7];
                     }
                  } else if (this.menuStep >= 6) {
                     this.menuStep = 6;
                     this.exitGame();
                  }
               }
            }
         } else {
            this.arrowFlags[0] = true;
         }

         // Leaving the language entry discards a choice that was not confirmed.
         if (!getString(menuSel).equals(getString(6))) {
            this.idiomaIndex = settings[7];
         }
         break;
      case 6:
      case 7:
         // A held direction moves the page 5 px per tick; the checks after it clamp the offset and
         // light each arrow that still has room. Example: with maxScrollY 137 and down held,
         // scrollY steps 0, -5, ... -135, then -140 is clamped back to -137 and the down arrow
         // goes off.
         switch (this.scrollDir) {
         case 1:
            if (this.scrollX < 0) {
               this.scrollX += 5;
            }
            break;
         case 2:
            if (this.scrollX > -this.maxScrollX) {
               this.scrollX -= 5;
            }
            break;
         case 3:
            if (this.scrollY < 0) {
               this.scrollY += 5;
            }
            break;
         case 4:
            if (this.scrollY > -this.maxScrollY) {
               this.scrollY -= 5;
            }
         }

         if (this.scrollX >= 0) {
            this.scrollX = 0;
            this.arrowFlags[1] = false;
         } else {
            this.arrowFlags[1] = true;
         }

         if (this.scrollX <= -this.maxScrollX) {
            this.scrollX = -this.maxScrollX;
            this.arrowFlags[2] = false;
         } else {
            this.arrowFlags[2] = true;
         }

         if (this.scrollY >= 0) {
            this.scrollY = 0;
            this.arrowFlags[3] = false;
         } else {
            this.arrowFlags[3] = true;
         }

         if (this.scrollY <= -this.maxScrollY) {
            this.scrollY = -this.maxScrollY;
            this.arrowFlags[4] = false;
         } else {
            this.arrowFlags[4] = true;
         }
      }
   }

   /**
    * Draws the current phase: phases 1 to 4 center their image on the whole canvas, phase 5 draws
    * the menu panel, and phases 6 and 7 draw the scrolled pages.
    */
   private void drawIntro(Graphics g) {
      switch (this.phase) {
      case 1:
         if (this.logo1 != null) {
            int x = this.logo1.getWidth();
            int y = this.logo1.getHeight();
            int xCenter = canvasWidth / 2 - x / 2;
            int yCenter = canvasHeight / 2 - y / 2;
            // Logos of 12 px or less are not drawn; updateIntro skips their wait.
            if (x > 12 && y > 12) {
               this.drawBackdrop(g, 1, 0, true);
               this.drawImageOffset(g, this.logo1, 0, 0, x, y, xCenter, yCenter);
            }
         }
         break;
      case 2:
         if (this.logo2 != null) {
            int x = this.logo2.getWidth();
            int y = this.logo2.getHeight();
            int xCenter = canvasWidth / 2 - x / 2;
            int yCenter = canvasHeight / 2 - y / 2;
            if (x > 12 && y > 12) {
               this.drawBackdrop(g, 2, 0, true);
               this.drawImageOffset(g, this.logo2, 0, 0, x, y, xCenter, yCenter);
            }
         }
         break;
      case 3:
         if (this.intro1 != null) {
            int x = this.intro1.getWidth();
            int y = this.intro1.getHeight();
            int xCenter = canvasWidth / 2 - x / 2;
            int yCenter = canvasHeight / 2 - y / 2;
            this.drawBackdrop(g, 3, 0, true);
            this.drawImageOffset(g, this.intro1, 0, 0, x, y, xCenter, yCenter);
         }
         break;
      case 4:
         if (this.intro2 != null) {
            int x = this.intro2.getWidth();
            int y = this.intro2.getHeight();
            int xCenter = canvasWidth / 2 - x / 2;
            int yCenter = canvasHeight / 2 - y / 2;
            this.drawBackdrop(g, 4, 0, true);
            this.drawImageOffset(g, this.intro2, 0, 0, x, y, xCenter, yCenter);
            // Title strip pieces placed from the canvas bottom edge.
            this.drawImageOffset(g, this.titleStrip, 0, 0, 9, 9, 4, canvasHeight - 13);
            this.drawImageOffset(g, this.titleStrip, 109, 1, 64, 8, 15, canvasHeight - 12);
            // The loading bar appears once the phase wait ends and fills as menuStep rises.
            if (this.counter >= this.stats[0]) {
               this.drawBackdrop(g, 5, 0, true);
            }
         }
         break;
      case 5: {
         int xViewport = this.viewX;
         int yViewport = this.viewY;
         int wViewport = this.viewWidth;
         int hViewport = this.viewHeight;
         int fontHeight = this.font.getHeight();
         int bordersY;
         // On canvases of at least 100 px each way the panel is capped at a centered 160 px
         // square; smaller canvases use plain backdrops with a 15 px header, and bordersY moves
         // the lower widgets up by those 15 px.
         if (canvasWidth >= 100 && canvasHeight >= 100) {
            bordersY = 0;
            if (canvasWidth > 160) {
               xViewport = canvasWidth / 2 - 80;
               wViewport = 160;
            }

            if (canvasHeight > 160) {
               yViewport = canvasHeight / 2 - 80;
               hViewport = 160;
            }

            // The map and Stage are drawn only on the frame after needsRedraw is set; the panel
            // pieces are then drawn over that picture each frame.
            if (this.needsRedraw) {
               this.drawMapBackground(g);
               Stage.paint(g);
               this.needsRedraw = false;
            }

            // menuFrame is null when the memory probe in loadImages failed, and plain
            // backdrops stand in for the frame.
            if (this.menuFrame == null) {
               this.drawBackdrop(g, 6, 0, false);
               this.drawBackdrop(g, 7, 20, false);
               this.drawBackdrop(g, 8, 20, false);
            }

            int iX;
            // Top bar: an 8 px piece repeated between two 13 px end caps.
            for(iX = xViewport + 13; iX < xViewport + (wViewport - 13); iX += 8) {
               this.drawImageOffset(g, this.menuFrame, 27, 49, 8, 25, iX, yViewport);
            }

            this.drawImageOffset(g, this.menuFrame, 27, 0, 13, 25, xViewport, yViewport);
            this.drawImageOffset(g, this.menuFrame, 40, 0, 13, 25, xViewport + (wViewport - 13), yViewport);
            // animFrame runs 1 to 50; on panels narrower than 111 px the title shows its first
            // half for frames up to 25 and the second half after.
            ++this.animFrame;
            if (this.animFrame > 50) {
               this.animFrame = 1;
            }

            if (this.menuFrame == null) {
               if (wViewport >= 111) {
                  // Without the frame image the title sits 3 px higher than with it.
                  this.drawImageOffset(g, this.titleStrip, 0, 9, 95, 7, xViewport + (wViewport / 2 - 47), yViewport + 6);
               } else if (this.animFrame <= 25) {
                  this.drawImageOffset(g, this.titleStrip, 0, 9, 53, 7, xViewport + (wViewport / 2 - 26), yViewport + 6);
               } else {
                  this.drawImageOffset(g, this.titleStrip, 56, 9, 39, 7, xViewport + (wViewport / 2 - 19), yViewport + 6);
               }
            } else if (wViewport >= 111) {
               this.drawImageOffset(g, this.titleStrip, 0, 9, 95, 7, xViewport + (wViewport / 2 - 47), yViewport + 9);
            } else if (this.animFrame <= 25) {
               this.drawImageOffset(g, this.titleStrip, 0, 9, 53, 7, xViewport + (wViewport / 2 - 26), yViewport + 9);
            } else {
               this.drawImageOffset(g, this.titleStrip, 56, 9, 39, 7, xViewport + (wViewport / 2 - 19), yViewport + 9);
            }

            int jX;
            // Middle band: 18 px pieces repeated between two 27 px sides, then an 80 x 33 piece
            // below the text.
            for(jX = xViewport + 27; jX < xViewport + (wViewport - 27); jX += 18) {
               this.drawImageOffset(g, this.menuFrame, 35, 32, 18, 42, jX, yViewport + (hViewport / 2 - 21));
            }

            this.drawImageOffset(g, this.menuFrame, 0, 0, 27, 74, xViewport, yViewport + (hViewport / 2 - 37));
            this.drawImageOffset(g, this.menuFrame, 53, 0, 27, 74, xViewport + (wViewport - 27), yViewport + (hViewport / 2 - 37));
            this.drawImageOffset(g, this.menuFrame, 0, 74, 80, 33, xViewport + (wViewport / 2 - 40), yViewport + (hViewport / 2 + 20));
         } else {
            bordersY = 15;
            this.drawBackdrop(g, 6, 0, false);
            this.drawBackdrop(g, 8, 1, false);
         }

         // The text is centered on x.
         this.drawShadowText(g, getString(menuSel), xViewport + wViewport / 2, yViewport + (hViewport / 2 - fontHeight / 2), Graphics.TOP | Graphics.HCENTER);
         // Each entry adds its own widget under its name: dialog dots, the view size, a two-state
         // icon, the period, the language flag or the best score.
         if (getString(menuSel).equals(getString(1))) {
            if (this.newGameOpen) {
               this.drawBackdrop(g, 9, bordersY, false);
            }
         } else if (getString(menuSel).equals(getString(2))) {
            if (this.continueOpen) {
               this.drawBackdrop(g, 9, bordersY, false);
            }
         } else if (getString(menuSel).equals(getString(3))) {
            this.drawImageOffset(g, this.spriteSheet, 7, 59, 8, 7, xViewport + (wViewport / 2 - 4), yViewport + (hViewport / 2 + (33 - bordersY)));
            // viewWidth and viewHeight as three digits each with -1 spacing, one on each side of a
            // separator icon.
            this.drawNumber(g, String.valueOf(this.viewWidth), xViewport + (wViewport / 2 - 20), yViewport + (hViewport / 2 + (33 - bordersY)), 3, -1);
            this.drawNumber(g, String.valueOf(this.viewHeight), xViewport + (wViewport / 2 + 4), yViewport + (hViewport / 2 + (33 - bordersY)), 3, -1);
         } else if (getString(menuSel).equals(getString(4))) {
            this.drawImageOffset(g, this.spriteSheet, 130, 55, 23, 11, xViewport + (wViewport / 2 - 11), yViewport + (hViewport / 2 + (31 - bordersY)));
            if (settings[5] != 0) {
               this.drawImageOffset(g, this.spriteSheet, 228, 33, 13, 11, xViewport + (wViewport / 2 - 6), yViewport + (hViewport / 2 + (31 - bordersY)));
            } else {
               this.drawImageOffset(g, this.spriteSheet, 241, 33, 13, 11, xViewport + (wViewport / 2 - 6), yViewport + (hViewport / 2 + (31 - bordersY)));
            }
         } else if (getString(menuSel).equals(getString(5))) {
            this.drawNumber(g, String.valueOf(settings[6]), xViewport + (wViewport / 2 - 6), yViewport + (hViewport / 2 + (33 - bordersY)), 2, 0);
         } else if (getString(menuSel).equals(getString(6))) {
            if (!this.idiomaOpen) {
               // Flags are 21 px wide in languageImage, so language N starts at x = (N - 1) * 21;
               // language 3 starts at 42.
               this.drawImageOffset(g, this.languageImage, (this.idiomaIndex - 1) * 21, 0, 21, 13, xViewport + (wViewport / 2 - 10), yViewport + (hViewport / 2 + (30 - bordersY)));
            } else {
               this.drawBackdrop(g, 9, bordersY, false);
            }
         } else if (getString(menuSel).equals(getString(7))) {
            this.drawNumber(g, String.valueOf(settings[3]), xViewport + (wViewport / 2 - 18), yViewport + (hViewport / 2 + (33 - bordersY)), 6, 0);
         } else if (getString(menuSel).equals(getString(10)) && this.exitPending) {
            this.drawBackdrop(g, 9, bordersY, false);
         }

         // Arrow positions depend on canvas size: beside the panel here, near the corners for
         // small canvases below.
         if (canvasWidth >= 100 && canvasHeight >= 100) {
            if (this.arrowFlags[0]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 22, 12, 11, xViewport + (wViewport - 21), yViewport + (hViewport / 2 + 26));
               this.drawImageOffset(g, this.spriteSheet, 81, 53, 6, 7, xViewport + (wViewport - 18), yViewport + (hViewport / 2 + 20));
            }

            if (this.arrowFlags[1]) {
               this.drawImageOffset(g, this.spriteSheet, 244, 0, 11, 15, xViewport + (wViewport / 2 - 40), yViewport + (hViewport / 2 + 29));
               this.drawImageOffset(g, this.spriteSheet, 75, 53, 6, 7, xViewport + (wViewport / 2 - 30), yViewport + (hViewport / 2 + 33));
            }

            if (this.arrowFlags[2]) {
               this.drawImageOffset(g, this.spriteSheet, 244, 15, 11, 15, xViewport + (wViewport / 2 + 29), yViewport + (hViewport / 2 + 29));
               this.drawImageOffset(g, this.spriteSheet, 87, 53, 6, 7, xViewport + (wViewport / 2 + 24), yViewport + (hViewport / 2 + 33));
            }

            if (this.arrowFlags[3]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 0, 16, 11, xViewport + 7, yViewport + (hViewport / 2 - 37));
               this.drawImageOffset(g, this.spriteSheet, 63, 53, 6, 7, xViewport + 12, yViewport + (hViewport / 2 - 27));
            }

            if (this.arrowFlags[4]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 11, 16, 11, xViewport + 7, yViewport + (hViewport / 2 + 26));
               this.drawImageOffset(g, this.spriteSheet, 99, 53, 6, 7, xViewport + 12, yViewport + (hViewport / 2 + 20));
            }
         } else {
            if (this.arrowFlags[0]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 22, 12, 11, xViewport + (wViewport - 16), yViewport + 4);
               this.drawImageOffset(g, this.spriteSheet, 81, 53, 6, 7, xViewport + (wViewport - 13), yViewport + 14);
            }

            if (this.arrowFlags[1]) {
               this.drawImageOffset(g, this.spriteSheet, 244, 0, 11, 15, xViewport + (wViewport / 2 - 40), yViewport + (hViewport / 2 + (29 - bordersY)));
               this.drawImageOffset(g, this.spriteSheet, 75, 53, 6, 7, xViewport + (wViewport / 2 - 30), yViewport + (hViewport / 2 + (33 - bordersY)));
            }

            if (this.arrowFlags[2]) {
               this.drawImageOffset(g, this.spriteSheet, 244, 15, 11, 15, xViewport + (wViewport / 2 + 29), yViewport + (hViewport / 2 + (29 - bordersY)));
               this.drawImageOffset(g, this.spriteSheet, 87, 53, 6, 7, xViewport + (wViewport / 2 + 24), yViewport + (hViewport / 2 + (33 - bordersY)));
            }

            if (this.arrowFlags[3]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 0, 16, 11, xViewport + 4, yViewport + 4);
               this.drawImageOffset(g, this.spriteSheet, 63, 53, 6, 7, xViewport + 9, yViewport + 14);
            }

            if (this.arrowFlags[4]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 11, 16, 11, xViewport + 24, yViewport + 10);
               this.drawImageOffset(g, this.spriteSheet, 99, 53, 6, 7, xViewport + 29, yViewport + 4);
            }
         }
         break;
      }
      case 6: {
         int fontHeight = this.font.getHeight();
         int x = this.scrollX + 4;
         int y = this.scrollY;
         // Content starts below the 29 px header on larger canvases and 1 px down on small ones.
         if (canvasWidth >= 100 && canvasHeight >= 100) {
            y += 29;
         } else {
            y += 1;
         }

         y += 3;
         int faceY = 0;
         int lineH = fontHeight + 5;
         this.drawBackdrop(g, 6, 0, true);
         this.drawShadowText(g, getString(15), x, y + faceY, 0);
         this.drawImageOffset(g, this.spriteSheet, 75, 53, 6, 7, x, y + lineH + 50);
         this.drawImageOffset(g, this.spriteSheet, 244, 0, 11, 15, x + 7, y + lineH + 46);
         this.drawImageOffset(g, this.spriteSheet, 22, 0, 19, 17, x + 19, y + lineH + 45);
         this.drawImageOffset(g, this.spriteSheet, 63, 53, 6, 7, x + 50, y + lineH + 16);
         this.drawImageOffset(g, this.spriteSheet, 228, 0, 16, 11, x + 45, y + lineH + 24);
         this.drawImageOffset(g, this.spriteSheet, 63, 0, 21, 16, x + 43, y + lineH + 36);
         this.drawImageOffset(g, this.spriteSheet, 106, 0, 19, 17, x + 69, y + lineH + 45);
         this.drawImageOffset(g, this.spriteSheet, 244, 15, 11, 15, x + 89, y + lineH + 46);
         this.drawImageOffset(g, this.spriteSheet, 87, 53, 6, 7, x + 101, y + lineH + 50);
         this.drawImageOffset(g, this.spriteSheet, 63, 0, 21, 16, x + 112, y + lineH + 36);
         this.drawImageOffset(g, this.spriteSheet, 75, 53, 6, 7, x + 134, y + lineH + 50);
         this.drawImageOffset(g, this.spriteSheet, 244, 0, 11, 15, x + 141, y + lineH + 46);
         this.drawImageOffset(g, this.spriteSheet, 0, 59, 7, 7, x + 153, y + lineH + 50);
         this.drawImageOffset(g, this.spriteSheet, 63, 0, 21, 16, x + 160, y + lineH);
         this.drawImageOffset(g, this.spriteSheet, 63, 53, 6, 7, x + 167, y + lineH + 17);
         this.drawImageOffset(g, this.spriteSheet, 228, 0, 16, 11, x + 162, y + lineH + 25);
         this.drawImageOffset(g, this.spriteSheet, 0, 59, 7, 7, x + 167, y + lineH + 37);
         this.drawImageOffset(g, this.spriteSheet, 22, 0, 19, 17, x + 161, y + lineH + 45);
         this.drawImageOffset(g, this.spriteSheet, 162, 17, 17, 15, x + 162, y + lineH + 63);
         this.drawImageOffset(g, this.spriteSheet, 0, 59, 7, 7, x + 181, y + lineH + 50);
         this.drawImageOffset(g, this.spriteSheet, 244, 15, 11, 15, x + 189, y + lineH + 46);
         this.drawImageOffset(g, this.spriteSheet, 87, 53, 6, 7, x + 201, y + lineH + 50);
         this.drawImageOffset(g, this.spriteSheet, 147, 0, 21, 16, x + 208, y + lineH + 36);
         this.drawImageOffset(g, this.spriteSheet, 75, 53, 6, 7, x + 234, y + lineH + 10);
         this.drawImageOffset(g, this.spriteSheet, 244, 0, 11, 15, x + 241, y + lineH + 6);
         // An outlined 28 px square around the icon that follows.
         g.setClip(x + 253, y + lineH, 28, 28);
         g.setColor(220, 240, 220);
         g.drawRect(x + 253, y + lineH, 27, 27);
         this.drawImageOffset(g, this.spriteSheet, 153, 41, 18, 11, x + 258, y + lineH + 8);
         this.drawImageOffset(g, this.spriteSheet, 244, 15, 11, 15, x + 282, y + lineH + 6);
         this.drawImageOffset(g, this.spriteSheet, 87, 53, 6, 7, x + 294, y + lineH + 10);
         this.drawImageOffset(g, this.spriteSheet, 228, 11, 16, 11, x + 259, y + lineH + 29);
         this.drawImageOffset(g, this.spriteSheet, 99, 53, 6, 7, x + 264, y + lineH + 41);
         // faceY and lineH each grow by one text line (font height plus 5) per section, so
         // sections sit lower as the font grows; setScrollLimits counts the same three lines.
         faceY = 0 + (fontHeight + 5);
         this.drawShadowText(g, getString(16), x, y + faceY + 83, 0);
         lineH += fontHeight + 5;
         this.drawImageOffset(g, this.tileSet, 0, 32, 16, 16, x, y + lineH + 105);
         this.drawImageOffset(g, this.spriteSheet, 228, 44, 13, 13, x + 20, y + lineH + 90);
         this.drawImageOffset(g, this.spriteSheet, 22, 0, 19, 17, x + 17, y + lineH + 104);
         this.drawImageOffset(g, this.spriteSheet, 228, 22, 12, 11, x + 20, y + lineH + 122);
         this.drawImageOffset(g, this.spriteSheet, 81, 53, 6, 7, x + 23, y + lineH + 134);
         this.drawImageOffset(g, this.spriteSheet, 106, 0, 19, 17, x + 47, y + lineH + 104);
         this.drawImageOffset(g, this.spriteSheet, 153, 41, 18, 11, x + 46, y + lineH + 97);
         this.drawImageOffset(g, this.spriteSheet, 228, 22, 12, 11, x + 50, y + lineH + 122);
         this.drawImageOffset(g, this.spriteSheet, 81, 53, 6, 7, x + 53, y + lineH + 134);
         this.drawImageOffset(g, this.spriteSheet, 165, 32, 14, 8, x + 67, y + lineH + 108);
         this.drawImageOffset(g, this.spriteSheet, 0, 28, 25, 16, x + 82, y + lineH + 105);
         this.drawImageOffset(g, this.spriteSheet, 147, 0, 21, 16, x + 112, y + lineH + 91);
         this.drawImageOffset(g, this.spriteSheet, 153, 54, 16, 12, x + 114, y + lineH + 109);
         this.drawImageOffset(g, this.spriteSheet, 57, 47, 11, 6, x + 116, y + lineH + 104);
         this.drawImageOffset(g, this.spriteSheet, 106, 0, 19, 17, x + 144, y + lineH + 104);
         this.drawImageOffset(g, this.spriteSheet, 192, 18, 19, 19, x + 143, y + lineH + 95);
         this.drawImageOffset(g, this.spriteSheet, 142, 44, 11, 11, x + 147, y + lineH + 83);
         this.drawImageOffset(g, this.spriteSheet, 147, 0, 21, 16, x + 174, y + lineH + 99);
         this.drawImageOffset(g, this.spriteSheet, 179, 18, 13, 23, x + 173, y + lineH + 83);
         this.drawImageOffset(g, this.spriteSheet, 147, 0, 21, 16, x + 206, y + lineH + 94);
         this.drawImageOffset(g, this.spriteSheet, 189, 0, 23, 18, x + 205, y + lineH + 83);
         this.drawShadowText(g, getString(17), x, y + (faceY + (fontHeight + 5)) + 146, 0);
         this.drawShadowText(g, getString(18), x + 21, y + (lineH + (fontHeight + 5)) + 146 + (16 - fontHeight / 2), 0);
         lineH += fontHeight + 5;
         this.drawImageOffset(g, this.tileSet, 48, 32, 16, 16, x, y + lineH + 146);
         this.drawImageOffset(g, this.tileSet, 32, 32, 16, 16, x, y + lineH + 162);
         this.drawShadowText(g, getString(19), x + 21, y + lineH + 183 + (10 - fontHeight / 2), 0);
         this.drawImageOffset(g, this.spriteSheet, 212, 14, 16, 14, x, y + lineH + 186);
         // The header bar is drawn after the content, so scrolled content passes under it; the
         // return skips the small-canvas frame.
         if (canvasWidth >= 100 && canvasHeight >= 100) {
            this.drawBackdrop(g, 7, 29, true);
            this.drawShadowText(g, getString(8), 4, 14 - fontHeight / 2, 0);
            this.drawBackdrop(g, 8, 29, true);
            if (this.arrowFlags[1]) {
               this.drawImageOffset(g, this.spriteSheet, 244, 0, 11, 15, canvasWidth - 40, 7);
            }

            if (this.arrowFlags[2]) {
               this.drawImageOffset(g, this.spriteSheet, 244, 15, 11, 15, canvasWidth - 15, 7);
            }

            if (this.arrowFlags[3]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 0, 16, 11, canvasWidth - 30, 4);
            }

            if (this.arrowFlags[4]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 11, 16, 11, canvasWidth - 30, 14);
            }

            return;
         }

         // Small canvases get a frame with a 1 px header instead of the header bar.
         this.drawBackdrop(g, 8, 1, true);
         break;
      }
      case 7: {
         int fontHeight = this.font.getHeight();
         int x = this.scrollX + 6;
         int y = this.scrollY;
         if (canvasWidth >= 100 && canvasHeight >= 100) {
            y += 29;
         } else {
            y += 1;
         }

         y += 5;
         this.drawBackdrop(g, 6, 0, true);
         // These pieces fill the 148 x 51 area setScrollLimits(7) allows for.
         this.drawImageOffset(g, this.titleStrip, 30, 1, 59, 8, x, y);
         this.drawImageOffset(g, this.titleStrip, 109, 1, 64, 8, x + 61, y);
         this.drawImageOffset(g, this.titleStrip, 0, 0, 30, 9, x, y + 11);
         this.drawImageOffset(g, this.titleStrip, 0, 9, 95, 7, x + 32, y + 12);
         this.drawImageOffset(g, this.titleStrip, 104, 10, 90, 6, x, y + 23);
         this.drawImageOffset(g, this.titleStrip, 89, 1, 102, 8, x, y + 32);
         if (canvasWidth >= 100 && canvasHeight >= 100) {
            this.drawBackdrop(g, 7, 29, true);
            this.drawShadowText(g, getString(9), 4, 14 - fontHeight / 2, 0);
            this.drawBackdrop(g, 8, 29, true);
            if (this.arrowFlags[1]) {
               this.drawImageOffset(g, this.spriteSheet, 244, 0, 11, 15, canvasWidth - 40, 7);
            }

            if (this.arrowFlags[2]) {
               this.drawImageOffset(g, this.spriteSheet, 244, 15, 11, 15, canvasWidth - 15, 7);
            }

            if (this.arrowFlags[3]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 0, 16, 11, canvasWidth - 30, 4);
            }

            if (this.arrowFlags[4]) {
               this.drawImageOffset(g, this.spriteSheet, 228, 11, 16, 11, canvasWidth - 30, 14);
            }

            return;
         }

         this.drawBackdrop(g, 8, 1, true);
         break;
      }
      }

   }

   /**
    * keyRepeat counts presses since the last release and only the first acts, so repeats and a
    * second key pressed while one is held do nothing. 5 or FIRE/GAME_A/GAME_B selects, and
    * 4/LEFT, 6/RIGHT, 2/UP and 8/DOWN move.
    */
   private void handleKeyPress(int keyCode) {
      int action = getGameAction(keyCode);
      // Counts every press; releases reset it, so only the first press after a release satisfies
      // the == 1 tests.
      ++this.keyRepeat;
      if (keyCode == KEY_NUM5 && this.keyRepeat == 1 || action == FIRE && this.keyRepeat == 1 || action == GAME_A && this.keyRepeat == 1 || action == GAME_B && this.keyRepeat == 1) {
         switch (this.phase) {
         case 5:
            // Entry 0 goes back to play through loadStep 3 without reloading the level.
            if (getString(menuSel).equals(getString(0))) {
               // Each way into play sets pauseAllowed and zeroes idleTicks and counter, so
               // updateGame's start wait begins at 0.
               this.pauseAllowed = true;
               this.idleTicks = 0;
               this.counter = 0;
               this.loadStep = 3;
            } else if (getString(menuSel).equals(getString(1))) {
               this.pauseAllowed = true;
               this.idleTicks = 0;
               this.counter = 0;
               // A second select while the dialog runs does nothing.
               if (!this.newGameOpen) {
                  this.menuStep = 0;
                  this.newGameOpen = true;
               }
            } else if (getString(menuSel).equals(getString(2))) {
               this.pauseAllowed = true;
               this.idleTicks = 0;
               this.counter = 0;
               if (!this.continueOpen) {
                  this.menuStep = 0;
                  this.continueOpen = true;
               }
            } else if (getString(menuSel).equals(getString(3))) {
               // arrowFlags[0] is set only when the canvas exceeds 160 px somewhere, so smaller
               // canvases ignore select here.
               if (this.arrowFlags[0]) {
                  this.needsRedraw = true;
                  this.setViewport(2);
               }
            } else if (getString(menuSel).equals(getString(4))) {
               // Any nonzero value becomes 0 and 0 becomes 1.
               if (settings[5] != 0) {
                  settings[5] = 0;
               } else {
                  settings[5] = 1;
               }
            } else if (getString(menuSel).equals(getString(6))) {
               if (!this.idiomaOpen && this.idiomaIndex != settings[7]) {
                  this.menuStep = 0;
                  this.idiomaOpen = true;
               }
            } else if (getString(menuSel).equals(getString(8))) {
               // Pages use the whole canvas, and their scroll limits are computed for that size.
               this.setViewport(3);
               this.setScrollLimits(6);
               this.phase = 6;
            } else if (getString(menuSel).equals(getString(9))) {
               this.setViewport(3);
               this.setScrollLimits(7);
               this.phase = 7;
            } else if (getString(menuSel).equals(getString(10))) {
               if (!this.exitPending) {
                  // Ends at once when every setting matches its saved copy; otherwise the exit
                  // dialog writes the changes first.
                  if (this.savedSetting0 == settings[0] && this.savedBestScore == settings[3] && this.savedScreenSize == settings[4] && this.savedSound == settings[5] && this.savedSpeed == settings[6] && this.savedLanguage == settings[7]) {
                     this.exitGame();
                  } else {
                     this.menuStep = 0;
                     this.exitPending = true;
                  }
               }
            }
            break;
         case 6:
         case 7:
            // Back to the menu at the chosen view size; needsRedraw repaints the map the page
            // covered.
            this.needsRedraw = true;
            this.setViewport(1);
            this.phase = 5;
            break;
         default:
            return;
         }
      } else if (keyCode == KEY_NUM4 && this.keyRepeat == 1 || action == LEFT && this.keyRepeat == 1) {
         switch (this.phase) {
         case 5:
            if (getString(menuSel).equals(getString(5))) {
               if (this.arrowFlags[1]) {
                  // Only while the left prompt shows, which updateIntro sets while the period is
                  // above 30.
                  settings[6] -= 5;
               }
            } else if (getString(menuSel).equals(getString(6)) && !this.idiomaOpen && this.arrowFlags[1]) {
               --this.idiomaIndex;
            }
            break;
         case 6:
         case 7:
            this.scrollDir = 1;
         }
      } else if (keyCode == KEY_NUM6 && this.keyRepeat == 1 || action == RIGHT && this.keyRepeat == 1) {
         switch (this.phase) {
         case 5:
            if (getString(menuSel).equals(getString(5))) {
               if (this.arrowFlags[2]) {
                  settings[6] += 5;
               }
            } else if (getString(menuSel).equals(getString(6)) && !this.idiomaOpen && this.arrowFlags[2]) {
               ++this.idiomaIndex;
            }
            break;
         case 6:
         case 7:
            this.scrollDir = 2;
         }
      } else if (keyCode == KEY_NUM2 && this.keyRepeat == 1 || action == UP && this.keyRepeat == 1) {
         switch (this.phase) {
         case 5:
            // Menu movement is blocked while any dialog runs, so the dialog keeps acting on its
            // own entry.
            if (!this.newGameOpen && !this.continueOpen && !this.idiomaOpen && !this.exitPending && menuSel > this.menuMin) {
               --menuSel;
            }
            break;
         case 6:
         case 7:
            this.scrollDir = 3;
         }
      } else if (keyCode == KEY_NUM8 && this.keyRepeat == 1 || action == DOWN && this.keyRepeat == 1) {
         switch (this.phase) {
         case 5:
            if (!this.newGameOpen && !this.continueOpen && !this.idiomaOpen && !this.exitPending && menuSel < this.menuMax) {
               ++menuSel;
            }
            break;
         case 6:
         case 7:
            this.scrollDir = 4;
         }
      }

   }

   /**
    * Runs on every release, so a held scroll stops and the next press counts as a first press.
    */
   private void resetKeyRepeat() {
      this.keyRepeat = 0;
      this.scrollDir = 0;
   }

   /**
    * Paints one of nine fills, frames or progress marks, clipped to the whole canvas or to the
    * panel area. The panel area follows the view but is capped at a centered 160 px square,
    * matching the panel in drawIntro; bottomY holds a height, not an edge. offset is the header
    * height for styles 7 and 8 and the upward shift of the dots for style 9.
    */
   private void drawBackdrop(Graphics g, int styleId, int offset, boolean fullScreen) {
      int xViewport;
      int yViewport;
      int wViewport;
      int bottomY;
      if (fullScreen) {
         xViewport = 0;
         yViewport = 0;
         wViewport = canvasWidth;
         bottomY = canvasHeight;
      } else {
         xViewport = this.viewX;
         yViewport = this.viewY;
         wViewport = this.viewWidth;
         bottomY = this.viewHeight;
         if (canvasWidth > 160) {
            xViewport = canvasWidth / 2 - 80;
            wViewport = 160;
         }

         if (canvasHeight > 160) {
            yViewport = canvasHeight / 2 - 80;
            bottomY = 160;
         }
      }

      g.setClip(xViewport, yViewport, wViewport, bottomY);
      int xCenter;
      int yCenter;
      switch (styleId) {
      case 1:
         // Styles 1 and 2 take their colors from logotipo.dat through stats.
         g.setColor(this.stats[1], this.stats[2], this.stats[3]);
         g.fillRect(xViewport, yViewport, wViewport, bottomY);
         break;
      case 2:
         g.setColor(this.stats[4], this.stats[5], this.stats[6]);
         g.fillRect(xViewport, yViewport, wViewport, bottomY);
         break;
      case 3:
         g.setColor(255, 255, 255);
         g.fillRect(xViewport, yViewport, wViewport, bottomY);
         break;
      // Three nested 1 px frames.
      case 4:
         g.setColor(81, 203, 255);
         g.fillRect(xViewport, yViewport, wViewport, bottomY);
         g.setColor(33, 0, 5);
         g.drawRect(xViewport, yViewport, wViewport - 1, bottomY - 1);
         g.setColor(255, 211, 0);
         g.drawRect(xViewport + 1, yViewport + 1, wViewport - 3, bottomY - 3);
         g.setColor(33, 0, 5);
         g.drawRect(xViewport + 2, yViewport + 2, wViewport - 5, bottomY - 5);
         break;
      case 5:
         // loading bar, one block per loading step
         xCenter = wViewport / 2 - 19;
         yCenter = bottomY / 2 - 3;
         g.setColor(33, 0, 5);
         g.drawRect(xCenter - 3, yCenter - 3, 44, 12);
         g.setColor(255, 221, 0);
         g.drawRect(xCenter - 2, yCenter - 2, 42, 10);
         g.setColor(33, 0, 5);
         g.fillRect(xCenter - 1, yCenter - 1, 41, 9);
         g.setColor(240, 240, 240);
         // Cases fall through, so menuStep 0 or 1 fills the first of five 7 px blocks, each higher
         // step adds one, and 5 or 6 fill all; other values leave the bar empty. Example: menuStep
         // 3 fills blocks at xCenter, +8 and +16.
         switch (this.menuStep) {
         case 5:
         case 6:
            g.fillRect(xCenter + 32, yCenter, 7, 7);
         case 4:
            g.fillRect(xCenter + 24, yCenter, 7, 7);
         case 3:
            g.fillRect(xCenter + 16, yCenter, 7, 7);
         case 2:
            g.fillRect(xCenter + 8, yCenter, 7, 7);
         case 0:
         case 1:
            g.fillRect(xCenter, yCenter, 7, 7);
         default:
            return;
         }
      // Every path in case 5 ends with return, so it never runs into case 6.
      case 6:
         g.setColor(98, 130, 151);
         g.fillRect(xViewport, yViewport, wViewport, bottomY);
         break;
      case 7:
         g.setColor(64, 99, 122);
         // A header bar offset px tall across the top of the area.
         g.fillRect(xViewport, yViewport, wViewport, offset);
         break;
      case 8:
         g.setColor(33, 0, 5);
         // Two nested frames: three lines around the body below the header, then three around the
         // header itself.
         g.drawRect(xViewport, yViewport + (offset - 1), wViewport - 1, bottomY - offset);
         g.setColor(240, 240, 240);
         g.drawRect(xViewport + 1, yViewport + offset, wViewport - 3, bottomY - offset - 2);
         g.setColor(33, 0, 5);
         g.drawRect(xViewport + 2, yViewport + (offset + 1), wViewport - 5, bottomY - offset - 4);
         g.setColor(33, 0, 5);
         g.drawRect(xViewport, yViewport, wViewport - 1, offset - 1);
         g.setColor(255, 221, 0);
         g.drawRect(xViewport + 1, yViewport + 1, wViewport - 3, offset - 3);
         g.setColor(33, 0, 5);
         g.drawRect(xViewport + 2, yViewport + 2, wViewport - 5, offset - 5);
         break;
      case 9:
         // progress dots under the selected menu entry
         g.setColor(240, 240, 240);
         // The same fall-through with 6 x 9 dots: 0 or 1 break to the single dot drawn after the
         // switch, 2 draws two, and 5 or 6 draw five; other values return with none.
         switch (this.menuStep) {
         case 0:
         case 1:
            break;
         case 5:
         case 6:
            g.fillRect(xViewport + (wViewport / 2 + 11), yViewport + (bottomY / 2 + (32 - offset)), 6, 9);
         case 4:
            g.fillRect(xViewport + (wViewport / 2 + 4), yViewport + (bottomY / 2 + (32 - offset)), 6, 9);
         case 3:
            g.fillRect(xViewport + (wViewport / 2 - 3), yViewport + (bottomY / 2 + (32 - offset)), 6, 9);
         case 2:
            g.fillRect(xViewport + (wViewport / 2 - 10), yViewport + (bottomY / 2 + (32 - offset)), 6, 9);
            break;
         default:
            return;
         }

         g.fillRect(xViewport + (wViewport / 2 - 17), yViewport + (bottomY / 2 + (32 - offset)), 6, 9);
      }

   }

   /**
    * Flags are 21 px wide, so a 63 px strip gives 3 languages; a strip narrower than one flag
    * still counts as 1.
    */
   private void updateIdiomaMax() {
      this.idiomaMax = this.languageImage.getWidth() / 21;
      if (this.idiomaMax <= 0) {
         this.idiomaMax = 1;
      }

   }

   /**
    * Resets the page to its top-left and computes how far it can scroll. Page 6 is at least 312 px
    * wide and widens to the longest of strings 15 to 19 measured from its indent (12 px, or 30 for
    * 18 and 19); page 7 is a fixed 148 x 51. Example: a 128 x 160 canvas with a 13 px font gives
    * maxScrollX 184 and maxScrollY 268 - 131 = 137.
    */
   private void setScrollLimits(int styleId) {
      int contentWidth = 0;
      int contentHeight = 0;
      this.scrollX = 0;
      this.scrollY = 0;
      this.maxScrollX = 0;
      this.maxScrollY = 0;
      switch (styleId) {
      case 6:
         int widest = 0;
         contentWidth = 312;
         contentHeight = (this.font.getHeight() + 5) * 3 + 214;

         int i;
         for(i = 15; i <= 19; ++i) {
            int xTemp;
            if (i <= 17) {
               xTemp = 12;
            } else {
               xTemp = 30;
            }

            for(int l = 0; l < strings[i].length(); ++l) {
               xTemp += this.font.charWidth(strings[i].charAt(l));
               if (widest < xTemp) {
                  widest = xTemp;
               }

               if (widest > contentWidth) {
                  contentWidth = widest;
               }
            }
         }
         break;
      case 7:
         contentWidth = 148;
         contentHeight = 51;
      }

      if (contentWidth > canvasWidth) {
         this.maxScrollX = contentWidth - canvasWidth;
      }

      // Vertical room excludes the 29 px header on larger canvases and 1 px on small ones,
      // matching the page offsets in drawIntro.
      if (canvasWidth >= 100 && canvasHeight >= 100) {
         if (contentHeight > canvasHeight - 29) {
            this.maxScrollY = contentHeight - (canvasHeight - 29);
         }
      } else if (contentHeight > canvasHeight - 1) {
         this.maxScrollY = contentHeight - (canvasHeight - 1);
      }

   }

   /**
    * One play tick; randomCalls is zeroed first so randomInt's cap counts per tick.
    */
   private void updateGame() {
      randomCalls = 0;
      switch (this.gameState) {
      case 1:
         this.idleTicks = 0;
         // Stage updates on the first tick of the wait and then not again until the wait ends
         // after 25 ticks.
         if (this.counter < 25) {
            ++this.counter;
            this.pauseAllowed = false;
            if (this.counter == 1) {
               stage.update();
            }
         } else {
            // pauseAllowed becomes true once play starts, and it gates the idle timeout and the
            // unlisted-key menu in handlePlayKey.
            this.pauseAllowed = true;
            this.gameState = 2;
            this.counter = 0;
         }
         break;
      case 2:
         // In autoPlay the idle timeout is blocked and play ends after 80 ticks.
         if (this.autoPlay) {
            this.pauseAllowed = false;
            if (this.counter < 80) {
               ++this.counter;
            } else {
               this.gameState = 4;
               this.counter = 0;
            }
         }

         stage.update();
         // The idle timeout fires once, since pauseAllowed is cleared before the menu opens.
         if (this.idleTicks >= 350 && this.pauseAllowed) {
            this.pauseAllowed = false;
            this.enterOptions(1);
         }

         // four-key cheat codes
         if (this.codeBuffer[0] == 55 && this.codeBuffer[1] == 51 && this.codeBuffer[2] == 51 && this.codeBuffer[3] == 55) {
            // A match clears the buffer so it acts only once; codeIndex stays where it was, so
            // later code presses fill slot 3 until another listed key resets it.
            debugMode = 0;
            this.lives = 3;
            this.codeBuffer[0] = 0;
            this.codeBuffer[1] = 0;
            this.codeBuffer[2] = 0;
            this.codeBuffer[3] = 0;
         }

         if (this.codeBuffer[0] == 51 && this.codeBuffer[1] == 55 && this.codeBuffer[2] == 55 && this.codeBuffer[3] == 51) {
            debugMode = 0;
            this.autoPlay = true;
            this.codeBuffer[0] = 0;
            this.codeBuffer[1] = 0;
            this.codeBuffer[2] = 0;
            this.codeBuffer[3] = 0;
         }

         if (this.codeBuffer[0] == 49 && this.codeBuffer[1] == 57 && this.codeBuffer[2] == 57 && this.codeBuffer[3] == 49) {
            debugMode = 1;
            this.codeBuffer[0] = 0;
            this.codeBuffer[1] = 0;
            this.codeBuffer[2] = 0;
            this.codeBuffer[3] = 0;
         }

         if (this.codeBuffer[0] == 57 && this.codeBuffer[1] == 49 && this.codeBuffer[2] == 49 && this.codeBuffer[3] == 57) {
            debugMode = 2;
            this.codeBuffer[0] = 0;
            this.codeBuffer[1] = 0;
            this.codeBuffer[2] = 0;
            this.codeBuffer[3] = 0;
         }

         if (this.codeBuffer[0] == 55 && this.codeBuffer[1] == 57 && this.codeBuffer[2] == 51 && this.codeBuffer[3] == 49) {
            debugMode = 3;
            this.codeBuffer[0] = 0;
            this.codeBuffer[1] = 0;
            this.codeBuffer[2] = 0;
            this.codeBuffer[3] = 0;
         }
         break;
      case 3:
         this.idleTicks = 0;
         // Wraps the picker choice so 0 becomes 7 and 8 becomes 1.
         if (this.selectedItem < 1) {
            this.selectedItem = 7;
         }

         if (this.selectedItem > 7) {
            this.selectedItem = 1;
         }

         Stage.updateItemSprite();
         break;
      case 4:
         this.pauseAllowed = false;
         this.idleTicks = 0;
         // State 4 goes straight to 7 without its own wait or message.
         this.gameState = 7;
         break;
      case 6:
      case 7:
         this.pauseAllowed = false;
         this.idleTicks = 0;
         if (this.counter < 25) {
            ++this.counter;
            if (this.counter == 1) {
               // With 0 for the first two values the settings 0 to 2 write is skipped, and coins
               // are stored only if they beat settings[3].
               this.applySettings(0, 0, this.coins);
            }
         } else {
            // After 25 ticks the menu opens with menuMin 1, so entry 0 cannot return to the ended
            // game.
            this.enterOptions(2);
            this.counter = 0;
         }
      }

   }

   /**
    * Map, Stage and HUD every frame, then a centered message for states 1, 5, 6 and 7. The center
    * is the view's size halved, replaced by the canvas center on any side over 160 px; on smaller
    * sides viewX and viewY are 0, so both agree.
    */
   private void drawGame(Graphics g) {
      int xCenter = this.viewWidth / 2;
      int yCenter = this.viewHeight / 2;
      this.drawMapBackground(g);
      Stage.paint(g);
      this.drawHud(g);
      if (canvasWidth > 160) {
         xCenter = canvasWidth / 2;
      }

      if (canvasHeight > 160) {
         yCenter = canvasHeight / 2;
      }

      switch (this.gameState) {
      case 1:
         // State 1 appends " 10" to string 11.
         this.drawShadowText(g, getString(11) + " 10", xCenter, yCenter - this.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 5:
         this.drawShadowText(g, getString(12), xCenter, yCenter - this.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 6:
         this.drawShadowText(g, getString(13), xCenter, yCenter - this.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 7:
         this.drawShadowText(g, getString(14), xCenter, yCenter - this.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * In play, 4/LEFT, 6/RIGHT, 2/UP and 5/FIRE set keys 0 to 3, and 8/DOWN opens the item picker
    * only while none of them is held. Presses of 1, 3, 7 and 9 fill codeBuffer, and any other
    * listed key clears it. A key outside the list opens the options menu once pauseAllowed is set.
    */
   private void handlePlayKey(int keyCode) {
      int action = getGameAction(keyCode);
      if (keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || action == UP || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || action == LEFT || keyCode == KEY_NUM5 || action == FIRE || action == GAME_A || action == GAME_B || keyCode == KEY_NUM6 || action == RIGHT || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || action == DOWN || keyCode == KEY_NUM9) {
         // Listed keys act only in play and in the open picker; in other states they are dropped.
         if (this.gameState == 2) {
            if (keyCode == KEY_NUM4 || action == LEFT) {
               stage.setKey(0, true);
            }

            if (keyCode == KEY_NUM6 || action == RIGHT) {
               stage.setKey(1, true);
            }

            if (keyCode == KEY_NUM2 || action == UP) {
               stage.setKey(2, true);
            }

            if (keyCode == KEY_NUM5 || action == FIRE || action == GAME_A || action == GAME_B) {
               stage.setKey(3, true);
            }

            // Down opens the picker only with no Stage key held; gameState 3 stops Stage updates
            // until it closes.
            if (!stage.keys[0] && !stage.keys[1] && !stage.keys[2] && !stage.keys[3] && (keyCode == KEY_NUM8 || action == DOWN)) {
               this.pickerOpen = true;
               this.gameState = 3;
            }

            if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
               // Each slot is written once; with codeIndex stuck at 3, only a cleared slot 3 takes
               // a new code.
               if (this.codeBuffer[this.codeIndex] == 0) {
                  this.codeBuffer[this.codeIndex] = (byte)keyCode;
               }

               if (this.codeIndex < 3) {
                  ++this.codeIndex;
               }
            } else {
               this.codeIndex = 0;
               this.codeBuffer[0] = 0;
               this.codeBuffer[1] = 0;
               this.codeBuffer[2] = 0;
               this.codeBuffer[3] = 0;
            }
         } else if (this.gameState == 3 && this.pickerOpen) {
            if (keyCode == KEY_NUM4 || action == LEFT) {
               --this.selectedItem;
            }

            if (keyCode == KEY_NUM6 || action == RIGHT) {
               ++this.selectedItem;
            }

            // Down again closes the picker and resumes play.
            if (keyCode == KEY_NUM8 || action == DOWN) {
               this.pickerOpen = false;
               this.gameState = 2;
            }
         }
      } else if (this.gameState == 2 && this.pauseAllowed) {
         // The menu opens with entry 0 so play can resume.
         this.pauseAllowed = false;
         this.enterOptions(1);
      }

   }

   /**
    * Mirrors the press mapping for the four Stage keys; picker and code keys need no release.
    */
   private void releaseKey(int keyCode) {
      int action = getGameAction(keyCode);
      if (keyCode == KEY_NUM4 || action == LEFT) {
         stage.setKey(0, false);
      }

      if (keyCode == KEY_NUM6 || action == RIGHT) {
         stage.setKey(1, false);
      }

      if (keyCode == KEY_NUM2 || action == UP) {
         stage.setKey(2, false);
      }

      if (keyCode == KEY_NUM5 || action == FIRE || action == GAME_A || action == GAME_B) {
         stage.setKey(3, false);
      }

   }

   private void startNewGame() {
      this.loadLevel();
   }

   /**
    * Resets play state and Stage, reads the level's sprites, centers the camera, then loads the
    * map and redraws the buffer. The order matters: loadConfig places the player, the camera needs
    * that position, and moveCamera needs the map size to clamp.
    */
   private void loadLevel() {
      this.gameState = 1;
      this.hudDelay = 120;
      this.autoPlay = false;
      this.paused = false;
      this.selectedItem = 1;
      this.lives = 3;
      this.coins = 0;
      stage.reset();
      this.loadConfig("n10", ".spr");
      // Centers the view on the player's frame. Example: posX 300, frameWidth 16 and viewWidth 160
      // give camX 228, which moveCamera then clamps to the map.
      this.camX = Stage.player.posX + Stage.player.frameWidth / 2 - this.viewWidth / 2;
      this.camY = Stage.player.posY + Stage.player.frameHeight / 2 - this.viewHeight / 2;
      Stage.updateItemSprite();
      this.loadMap("n10", ".map");
      this.moveCamera(1, 0, true);
   }

   private void drawHud(Graphics g) {
      if (this.hudDelay < 120) {
         if (!this.pickerOpen) {
            return;
         }
      }

      int xViewport = this.viewX;
      int yViewport = this.viewY;
      int wViewport = this.viewWidth;
      int hViewport = this.viewHeight;
      // Falls through, so 3 lives draw hearts at +26, +14 and +2; 0 or more than 3 draw none.
      switch (this.lives) {
      case 3:
         this.drawImageOffset(g, this.spriteSheet, 217, 55, 11, 11, xViewport + 26, yViewport + 2);
      case 2:
         this.drawImageOffset(g, this.spriteSheet, 217, 55, 11, 11, xViewport + 14, yViewport + 2);
      case 1:
         this.drawImageOffset(g, this.spriteSheet, 217, 55, 11, 11, xViewport + 2, yViewport + 2);
      default:
         // Coins as six digits with 1 px spacing, 43 px in from the right edge.
         this.drawNumber(g, String.valueOf(this.coins), xViewport + (wViewport - 43), yViewport + 2, 6, 1);
         if (this.pickerOpen) {
            // A 27 px item box centered in the view, with left, right and down prompts around it.
            int faceX = xViewport + (wViewport / 2 - 13);
            int faceY = yViewport + (hViewport / 2 - 23);
            g.setClip(xViewport, yViewport, wViewport, hViewport);
            g.setColor(0, 0, 0);
            g.drawRect(faceX - 3, faceY - 3, 32, 32);
            g.setColor(220, 240, 220);
            g.drawRect(faceX - 2, faceY - 2, 30, 30);
            g.setColor(0, 0, 0);
            g.fillRect(faceX - 1, faceY - 1, 29, 29);
            g.setColor(220, 240, 220);
            g.fillRect(faceX, faceY, 27, 27);
            this.drawImageOffset(g, this.spriteSheet, 244, 0, 11, 15, faceX - 15, faceY + 13 - 7);
            this.drawImageOffset(g, this.spriteSheet, 75, 53, 6, 7, faceX - 22, faceY + 13 - 3);
            this.drawImageOffset(g, this.spriteSheet, 244, 15, 11, 15, faceX + 27 + 4, faceY + 13 - 7);
            this.drawImageOffset(g, this.spriteSheet, 87, 53, 6, 7, faceX + 27 + 16, faceY + 13 - 3);
            this.drawImageOffset(g, this.spriteSheet, 228, 11, 16, 11, faceX + 13 - 8, faceY + 27 + 4);
            this.drawImageOffset(g, this.spriteSheet, 99, 53, 6, 7, faceX + 13 - 3, faceY + 27 + 16);
            // 0 and 8 show the icons of 7 and 1 because key handling can push selectedItem one
            // past either end, and a paint may run before updateGame wraps it.
            switch (this.selectedItem) {
            case 0:
            case 7:
               this.drawImageOffset(g, this.spriteSheet, 228, 44, 13, 13, faceX + 13 - 6, faceY + 13 - 6);
               break;
            case 1:
            case 8:
               this.drawImageOffset(g, this.spriteSheet, 171, 41, 18, 11, faceX + 13 - 9, faceY + 13 - 5);
               break;
            case 2:
               this.drawImageOffset(g, this.spriteSheet, 162, 17, 17, 15, faceX + 13 - 8, faceY + 13 - 7);
               break;
            case 3:
               this.drawImageOffset(g, this.spriteSheet, 192, 18, 19, 19, faceX + 13 - 9, faceY + 13 - 9);
               break;
            case 4:
               if (!this.paused) {
                  this.drawImageOffset(g, this.spriteSheet, 212, 0, 16, 14, faceX + 13 - 8, faceY + 13 - 7);
               } else {
                  this.drawImageOffset(g, this.spriteSheet, 212, 14, 16, 14, faceX + 13 - 8, faceY + 13 - 7);
               }
               break;
            case 5:
               this.drawImageOffset(g, this.spriteSheet, 179, 18, 13, 23, faceX + 13 - 6, faceY + 13 - 11);
               break;
            case 6:
               this.drawImageOffset(g, this.spriteSheet, 189, 0, 23, 18, faceX + 13 - 11, faceY + 13 - 9);
            }
         }

      }
   }

   /**
    * Returns a value in min..max, negated with even odds when min is negative. Clearing the sign
    * bit with << 1 >>> 1 keeps each draw non-negative, so candidates fall in 0..max and are
    * redrawn while below min. Example: randomInt(2, 5) redraws until 2..5; randomInt(-3, 3) never
    * redraws and returns -3..3, with 0 reached by both signs.
    */
   public static int randomInt(int min, int max) {
      // Parity of a fresh non-negative draw, 0 or 1, decides the sign.
      int sign = (random.nextInt() << 1 >>> 1) % 2;
      int candidate = (random.nextInt() << 1 >>> 1) % (max + 1);

      // after too many draws in one frame, settle for the minimum
      while (candidate < min) {
         candidate = (random.nextInt() << 1 >>> 1) % (max + 1);
         ++randomCalls;
         // Once randomCalls passes 1000 in this tick, candidate becomes min and the loop ends.
         if (randomCalls > 1000) {
            candidate = min;
         }
      }

      if (sign == 1 && min < 0) {
         return -candidate;
      }

      return candidate;
   }

   /**
    * Switches to the menu through loadStep 1; 1 (from play) makes entry 0 reachable, any other
    * value starts at entry 1.
    */
   private void enterOptions(int parentOption) {
      if (parentOption == 1) {
         this.menuMin = 0;
      } else {
         this.menuMin = 1;
      }

      this.phase = 5;
      menuSel = this.menuMin;
      this.loadStep = 1;
   }

   /**
    * Writes settings 0 to 2 when the first two values are both nonzero, and settings[3] when
    * value3 beats it. Called from updateGame on the loop thread, so the loop's own while test is
    * not evaluated while running is false.
    */
   private void applySettings(int value1, int value2, int value3) {
      this.running = false;
      if (value1 != 0 && value2 != 0) {
         settings[0] = value1;
         settings[1] = value2;
         settings[2] = value3;
         saveRecordSetting("aggto1", 0);
         saveRecordSetting("aggto2", 1);
         saveRecordSetting("aggto3", 2);
      }

      if (value3 > settings[3]) {
         settings[3] = value3;
         saveRecordSetting("aggto4", 3);
      }

      this.running = true;
   }

   /**
    * Resets the clip to the whole canvas first, since other drawing leaves narrower clips; the
    * black copy 1 px down-right forms the shadow.
    */
   private void drawShadowText(Graphics g, String text, int xPosition, int yPosition, int anchorPoint) {
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.setFont(this.font);
      g.setColor(0, 0, 0);
      g.drawString(text, xPosition + 1, yPosition + 1, anchorPoint);
      g.setColor(255, 255, 255);
      g.drawString(text, xPosition, yPosition, anchorPoint);
   }

   /**
    * Left-pads text with zeros to digits characters and draws that many 6 px glyphs from the
    * sprite sheet, advancing 6 + spacing each. Example: "45" with digits 3 and spacing -1 becomes
    * "045" at offsets 0, 5 and 10. Longer text is cut to its first digits characters, and a
    * non-digit character makes parseInt throw.
    */
   public final void drawNumber(Graphics g, String text, int xPosition, int yPosition, int digits, int spacing) {
      String digitString = "";
      String numberText;
      if (text.length() < digits) {
         for(int iX = text.length(); iX < digits; ++iX) {
            if (iX == text.length()) {
               digitString = "0";
            } else {
               digitString = digitString.concat("0");
            }
         }

         numberText = digitString.concat(text);
      } else {
         numberText = text;
      }

      int jX = 0;
      int offset = 0;

      int digitWidth;
      for(digitWidth = 6; jX < digits; ++jX) {
         // Glyph for digit d starts at 51 + 6 * d in the sprite sheet.
         int glyphX = digitWidth * Integer.parseInt(String.valueOf(numberText.charAt(jX)));
         // Since both sides add xPosition and yPosition, the test reduces to offset > -4, offset <
         // viewWidth - 2 and viewHeight > 2.
         if (xPosition + offset + digitWidth > xPosition + 2 && xPosition + offset < xPosition + this.viewWidth - 2 && yPosition + 7 > yPosition + 2 && yPosition < yPosition + this.viewHeight - 2) {
            this.drawImageOffset(g, this.spriteSheet, 51 + glyphX, 53, 6, 7, xPosition + offset, yPosition);
         }

         offset += digitWidth + spacing;
      }

   }

   /**
    * Mode 1 applies settings[4] (0 caps the view at 160 px, 1 at 224), mode 2 switches to the
    * other size and flips settings[4], and any other mode uses the whole canvas. Each side is
    * centered separately; in the 160 case a side of 160 px or less keeps its current value.
    * Example: a 240 x 320 canvas with settings[4] 0 gets a 160 x 160 view at (40, 80).
    */
   private void setViewport(int mode) {
      if (mode == 1) {
         if (settings[4] == 0) {
            if (canvasWidth > 160) {
               this.viewWidth = 160;
               this.viewX = canvasWidth / 2 - 80;
            }

            if (canvasHeight > 160) {
               this.viewHeight = 160;
               this.viewY = canvasHeight / 2 - 80;
            }
         } else if (settings[4] == 1) {
            if (canvasWidth > 224) {
               this.viewWidth = 224;
               this.viewX = canvasWidth / 2 - 112;
            } else {
               this.viewWidth = canvasWidth;
               this.viewX = 0;
            }

            if (canvasHeight > 224) {
               this.viewHeight = 224;
               this.viewY = canvasHeight / 2 - 112;
            } else {
               this.viewHeight = canvasHeight;
               this.viewY = 0;
            }
         }
      } else if (mode == 2) {
         if (settings[4] == 0) {
            if (canvasWidth > 224) {
               this.viewWidth = 224;
               this.viewX = canvasWidth / 2 - 112;
            } else {
               this.viewWidth = canvasWidth;
               this.viewX = 0;
            }

            if (canvasHeight > 224) {
               this.viewHeight = 224;
               this.viewY = canvasHeight / 2 - 112;
            } else {
               this.viewHeight = canvasHeight;
               this.viewY = 0;
            }

            settings[4] = 1;
         } else if (settings[4] == 1) {
            if (canvasWidth > 160) {
               this.viewWidth = 160;
               this.viewX = canvasWidth / 2 - 80;
            }

            if (canvasHeight > 160) {
               this.viewHeight = 160;
               this.viewY = canvasHeight / 2 - 80;
            }

            settings[4] = 0;
         }
      } else {
         this.viewWidth = canvasWidth;
         this.viewX = 0;
         this.viewHeight = canvasHeight;
         this.viewY = 0;
      }

      // The view size changed, so the camera is recentered on the player and the map buffer
      // redrawn.
      this.camX = Stage.player.posX + Stage.player.frameWidth / 2 - this.viewWidth / 2;
      this.camY = Stage.player.posY + Stage.player.frameHeight / 2 - this.viewHeight / 2;
      this.moveCamera(1, 0, false);
   }

   /**
    * Loads what a phase needs, skipping anything already loaded; 0 and any value above 4 take the
    * default branch.
    */
   private void loadImages(int phase) {
      // Collects first so memory freed by unloadIntroImages is available for the new image.
      System.gc();
      switch (phase) {
      case 1:
         try {
            if (this.logo1 == null) {
               // A failed load leaves the logo null; updateIntro then waits the full stats[0]
               // ticks with nothing drawn.
               this.logo1 = Image.createImage("/x/g/logotipo1.png");
            }
         } catch (Exception e) {
            System.out.println(e);
         }
         break;
      case 2:
         try {
            if (this.logo2 == null) {
               this.logo2 = Image.createImage("/x/g/logotipo2.png");
            }
         } catch (Exception e) {
            System.out.println(e);
         }
         break;
      case 3:
         if (this.intro1 == null) {
            this.intro1 = this.loadImage("xgamex1", ".gfc");
         }
         break;
      case 4:
         if (this.intro2 == null) {
            this.intro2 = this.loadImage("xgamex2", ".gfc");
         }

         if (this.titleStrip == null) {
            this.titleStrip = this.loadImage("xgamex3", ".gfc");
         }
         break;
      default:
         if (this.tileSet == null) {
            this.tileSet = this.loadImage("xgamex5", ".gfc");
         }

         if (this.spriteSheet == null) {
            this.spriteSheet = this.loadImage("xgamex6", ".gfc");
         }

         try {
            if (this.languageImage == null) {
               this.languageImage = Image.createImage("/x/g/idiomas.png");
            }
         } catch (Exception e) {
            System.out.println(e);
         }

         // Needs the map's size, which createMapBuffer reads itself.
         this.createMapBuffer();
         // Screens under 100 px never load menuFrame.
         if (canvasWidth < 100 || canvasHeight < 100) {
            break;
         }

         // probe free memory before loading the large menu artwork
         try {
            if (this.smallProbe == null) {
               // Allocating throwaway images tests for free memory; an OutOfMemoryError leaves the
               // probe null.
               this.smallProbe = Image.createImage(70, 70);
            }
         } catch (OutOfMemoryError e) {
            this.smallProbe = null;
         }

         try {
            if (this.largeProbe == null) {
               this.largeProbe = Image.createImage(82, 109);
               this.menuFrameFits = true;
            }
         } catch (OutOfMemoryError e) {
            this.largeProbe = null;
            this.menuFrameFits = false;
         }

         // Both probe images are dropped at once. Only menuFrameFits, the outcome of the larger
         // one, decides whether menuFrame loads.
         if (this.smallProbe != null) {
            // Both references are cleared whatever the outcome, so the probes free their memory
            // before menuFrame is loaded.
            this.smallProbe = null;
         }

         if (this.largeProbe != null) {
            this.largeProbe = null;
         }

         if (!this.menuFrameFits) {
            break;
         }

         if (this.menuFrame == null) {
            this.menuFrame = this.loadImage("xgamex4", ".gfc");
         }
      }

   }

   /**
    * Drops a finished phase's image before the next loads. titleStrip is kept for the menu.
    */
   private void unloadIntroImages(int phase) {
      switch (phase) {
      case 1:
         this.logo1 = null;
         break;
      case 2:
         this.logo2 = null;
         break;
      case 3:
         this.intro1 = null;
         break;
      case 4:
         this.intro2 = null;
      }

   }

   /**
    * An off-screen image is made only when doubleBuffered is false. paint then draws into it and
    * copies it with anchor TOP | LEFT.
    */
   private void createBuffer() {
      // Collects first so the canvas-sized allocation has the most room.
      System.gc();

      try {
         if (this.bufferImage == null && !doubleBuffered) {
            this.bufferImage = Image.createImage(canvasWidth, canvasHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
         }
      } catch (Exception e) {
         // On failure bufferImage stays null and paint draws straight to the screen.
         System.out.println(e);
      }

   }

   /**
    * Covers one map-buffer cell with a solid color before drawTile runs, so code 24 cells show
    * just this fill and old content never shows through.
    */
   private void fillTile(int xPosition, int yPosition) {
      this.mapGraphics.setClip(xPosition, yPosition, this.tileWidth, this.tileHeight);
      this.mapGraphics.setColor(255, 194, 0);
      this.mapGraphics.fillRect(xPosition, yPosition, this.tileWidth, this.tileHeight);
   }

   /**
    * Fills the canvas outside the view with the style 6 backdrop color and draws a 1 px light line
    * along each view edge. Left and right run only when x > 0, top and bottom only when y > 0, so
    * a full-canvas view draws nothing.
    */
   private void drawBorders(Graphics g, int x, int y, int width, int height) {
      if (x > 0) {
         g.setClip(0, y, x, height);
         g.setColor(98, 130, 151);
         g.fillRect(0, y, x, height);
         g.setColor(240, 240, 240);
         g.drawLine(x - 1, y, x - 1, y + height);
         g.setClip(x + width, y, canvasWidth - (x + width), height);
         g.setColor(98, 130, 151);
         g.fillRect(x + width, y, canvasWidth - (x + width), height);
         g.setColor(240, 240, 240);
         g.drawLine(x + width, y, x + width, y + height);
      }

      if (y > 0) {
         g.setClip(0, 0, canvasWidth, y);
         g.setColor(98, 130, 151);
         g.fillRect(0, 0, canvasWidth, y);
         g.setColor(240, 240, 240);
         g.drawLine(x - 1, y - 1, x + width, y - 1);
         g.setClip(0, y + height, canvasWidth, canvasHeight - (y + height));
         g.setColor(98, 130, 151);
         g.fillRect(0, y + height, canvasWidth, canvasHeight - (y + height));
         g.setColor(240, 240, 240);
         g.drawLine(x - 1, y + height, x + width, y + height);
      }

   }

   /**
    * Reads the file twice, once to count its bytes and once to rebuild the image in a buffer of
    * the counted size, then decodes it with Image.createImage; any failure is printed and null is
    * returned.
    */
   private Image loadImage(String fileName, String fileExtension) {
      // 13 plus the file length: with the 11-byte signature dropped, that leaves room for the 16
      // header and 8 trailer bytes. Example: a 1000-byte file gives a 1013-byte buffer with the
      // 989 body bytes at indices 16 to 1004.
      int imageSize = 13;
      byte[] imageData = (byte[])null;
      byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
      byte[] pngFooter = new byte[]{73, 69, 78, 68, -82, 66, 96, -126};
      String gameId = "";
      Image loadedImage = null;

      try {
         InputStream data = this.getClass().getResourceAsStream("/x/g/" + fileName + fileExtension);

         while(data.read() != -1) {
            ++imageSize;
         }

         imageData = new byte[imageSize];
         data.close();
      } catch (Exception e) {
         System.out.println(e + " " + fileName + fileExtension);
      }

      // .gfc files are PNGs whose header is replaced by an 11-byte signature and whose trailer is cut off
      try {
         InputStream data = this.getClass().getResourceAsStream("/x/g/" + fileName + fileExtension);
         if (fileExtension.equals(".gfc")) {
            int iX;
            for(iX = 0; iX <= 15; ++iX) {
               imageData[iX] = pngHeader[iX];
            }

            // The signature is read into gameId and not copied; body bytes follow straight after
            // the header.
            for(iX = 1; iX <= 11; ++iX) {
               gameId = gameId.concat(String.valueOf((char)data.read()));
            }

            for(iX = 16; iX < imageSize - 8; ++iX) {
               imageData[iX] = (byte)data.read();
            }

            for(iX = imageSize - 8; iX < imageSize; ++iX) {
               imageData[iX] = pngFooter[iX - (imageSize - 8)];
            }

            // A wrong signature drops the data, so createImage fails below and null is returned.
            if (!gameId.equals("XtremeGameX")) {
               imageData = (byte[])null;
               System.out.println("CORRUPTO " + fileName + fileExtension);
            }
         }

         data.close();
      } catch (Exception e) {
         System.out.println(e + " " + fileName + fileExtension);
      }

      try {
         loadedImage = Image.createImage(imageData, 0, imageData.length);
      } catch (Exception e) {
         System.out.println(e);
      }

      return loadedImage;
   }

   /**
    * Reads the level's sprite records after the 11-byte signature. Only '&', '|' and digits
    * survive decoding, '&' opens the next of up to six numeric fields and '|' closes a record. The
    * first record starts Stage.player with three fields, and every later one goes to
    * stage.spawnEnemy with all six. Fields left unwritten count as 0.
    */
   private void loadConfig(String fileName, String fileExtension) {
      int separatorCount = 0;
      int keyShift = 0;
      String gameId = "";
      int token = 1;
      int valueIndex = -1;
      String[] tokenValues = new String[]{"0", "0", "0", "0", "0", "0"};

      try {
         InputStream data;
         if ((data = this.getClass().getResourceAsStream("/x/g/" + fileName + fileExtension)) != null) {
            for(int iY = 1; iY <= 11; ++iY) {
               gameId = gameId.concat(String.valueOf((char)data.read()));
            }

            if (gameId.equals("XtremeGameX")) {
               int readByte;
               while((readByte = data.read()) != -1) {
                  // bytes are shifted by 128 plus a key that changes after every record
                  char ch = (char)(readByte - (128 + keyShift));
                  if (ch != '&' && ch != '|' && (ch < '0' || ch > '9')) {
                     continue;
                  }

                  if (ch == '|') {
                     // The key changes after each '|': the first record is read with shift 0, then
                     // -1, -2, -3, -4 and back to -1, so bytes are reduced by 128, then 127, 126,
                     // 125, 124, then 127 again. A closing '|' is decoded with its own record's
                     // key.
                     ++separatorCount;
                     keyShift = -separatorCount;
                     if (separatorCount > 3) {
                        separatorCount = 0;
                     }
                  }

                  if (ch == '&') {
                     // A digit before the first '&', or a seventh '&', indexes outside
                     // tokenValues; the exception ends the read and keeps the records already
                     // applied.
                     ++valueIndex;
                  }

                  if (ch != '&' && ch != '|') {
                     String tokenBuffer = String.valueOf(ch);
                     if (tokenValues[valueIndex] == "0") {
                        tokenValues[valueIndex] = String.valueOf(tokenBuffer);
                     } else {
                        tokenValues[valueIndex] = tokenValues[valueIndex].concat(tokenBuffer);
                     }
                  }

                  if (ch == '|') {
                     // The first record places the player; every later one spawns an enemy.
                     if (token == 1) {
                        Stage.player.start(Integer.parseInt(tokenValues[0]), Integer.parseInt(tokenValues[1]), Integer.parseInt(tokenValues[2]));
                     } else {
                        stage.spawnEnemy(Integer.parseInt(tokenValues[0]), Integer.parseInt(tokenValues[1]), Integer.parseInt(tokenValues[2]), Integer.parseInt(tokenValues[3]), Integer.parseInt(tokenValues[4]), Integer.parseInt(tokenValues[5]));
                     }

                     ++token;
                     valueIndex = -1;
                     tokenValues[0] = "0";
                     tokenValues[1] = "0";
                     tokenValues[2] = "0";
                     tokenValues[3] = "0";
                     tokenValues[4] = "0";
                     tokenValues[5] = "0";
                  }
               }
            } else {
               System.out.println("CORRUPTO " + fileName + fileExtension);
            }

            data.close();
         } else {
            System.out.println("ERROR " + fileName + fileExtension);
            return;
         }
      } catch (Exception e) {
         System.out.println(e + " " + fileName + fileExtension);
      }
   }

   /**
    * Reads logotipo.dat as '&'-led fields: bytes before the first '&' and beyond the seventh field
    * are ignored, and every other byte is appended as a character. All seven are parsed at the
    * end; a missing or non-numeric field throws, leaving it and later stats unchanged. Example:
    * "&40&0&0&0&255&255&255" gives 40-tick phases, black behind the first logo and white behind
    * the second.
    */
   private void loadStats(String fileName, String fileExtension) {
      int readByte;
      String digitText;
      int valueIndex = -1;
      String[] partialValues = new String[7];

      try {
         InputStream data;
         if ((data = this.getClass().getResourceAsStream("/x/g/" + fileName + fileExtension)) != null) {
            while((readByte = data.read()) != -1) {
               if (readByte == 38) {
                  ++valueIndex;
               } else {
                  digitText = String.valueOf((char)readByte);
                  if (valueIndex >= 0 && valueIndex <= 6) {
                     if (partialValues[valueIndex] == null) {
                        partialValues[valueIndex] = String.valueOf(digitText);
                     } else {
                        partialValues[valueIndex] = partialValues[valueIndex].concat(digitText);
                     }
                  }
               }
            }

            this.stats[0] = Integer.parseInt(partialValues[0]);
            this.stats[1] = Integer.parseInt(partialValues[1]);
            this.stats[2] = Integer.parseInt(partialValues[2]);
            this.stats[3] = Integer.parseInt(partialValues[3]);
            this.stats[4] = Integer.parseInt(partialValues[4]);
            this.stats[5] = Integer.parseInt(partialValues[5]);
            this.stats[6] = Integer.parseInt(partialValues[6]);
            data.close();
         } else {
            System.out.println("ERROR " + fileName + fileExtension);
            return;
         }
      } catch (Exception e) {
         System.out.println(e + " " + fileName + fileExtension);
      }
   }

   /**
    * Reads a map: the signature, a header whose bytes less 128 give '&'-led columns, rows, tile
    * width and tile height up to '|', then one byte per tile row by row.
    */
   private void loadMap(String fileName, String fileExtension) {
      String gameId = "";
      int readCharacter;
      String tokenBuffer;
      int valueIndex = -1;
      String[] tokenValues = new String[4];

      try {
         InputStream data;
         if ((data = this.getClass().getResourceAsStream("/x/g/" + fileName + fileExtension)) != null) {
            int iY;
            for(iY = 1; iY <= 11; ++iY) {
               readCharacter = data.read();
               gameId = gameId.concat(String.valueOf((char)readCharacter));
            }

            if (gameId.equals("XtremeGameX")) {
               // header: columns, rows, tile width, tile height, terminated by '|'
               while((readCharacter = data.read() - 128) != 124) {
                  char ch = (char)readCharacter;
                  if (ch == '&' || ch == '|' || ch >= '0' && ch <= '9') {
                     if (ch == '&') {
                        ++valueIndex;
                     }

                     if (ch != '&' && ch != '|') {
                        tokenBuffer = String.valueOf(ch);
                        if (valueIndex >= 0 && valueIndex <= 3) {
                           if (tokenValues[valueIndex] == null) {
                              tokenValues[valueIndex] = String.valueOf(tokenBuffer);
                           } else {
                              tokenValues[valueIndex] = tokenValues[valueIndex].concat(tokenBuffer);
                           }
                        }
                     }
                  }
               }

               // A missing header field makes parseInt throw; the catch then skips the tile read
               // and keeps the previous tiles array.
               this.mapCols = Integer.parseInt(tokenValues[0]);
               this.mapRows = Integer.parseInt(tokenValues[1]);
               this.tileWidth = Integer.parseInt(tokenValues[2]);
               this.tileHeight = Integer.parseInt(tokenValues[3]);
               // The old array is released before the new allocation, so it can be collected if
               // memory is needed.
               this.tiles = (byte[][])null;
               this.tiles = new byte[this.mapRows][this.mapCols];

               for(iY = 0; iY < this.mapRows; ++iY) {
                  int iX = 0;

                  while(iX < this.mapCols) {
                     readCharacter = data.read();
                     // Bytes below 33 are skipped; others are stored as value - 161 in a byte, so
                     // 161 gives tile 0 and 185 tile 24.
                     if (readCharacter >= 33) {
                        this.tiles[iY][iX] = (byte)(readCharacter - 33 - 128);
                        ++iX;
                     }
                  }
               }
            } else {
               System.out.println("CORRUPTO " + fileName + fileExtension);
            }

            data.close();
         } else {
            System.out.println("ERROR " + fileName + fileExtension);
            return;
         }
      } catch (Exception e) {
         System.out.println(e + " " + fileName + fileExtension);
      }
   }

   /**
    * Loads the map only to learn its size, then tries one image holding the whole map (render mode
    * 1), falling back to a tile window (mode 2) when it runs out of memory. Example: 100 x 20
    * tiles of 16 px need a 1600 x 320 image.
    */
   private void createMapBuffer() {
      System.gc();
      this.loadMap("n10", ".map");

      try {
         this.renderMode = 1;
         if (this.mapImage == null) {
            this.mapImage = Image.createImage(this.mapCols * this.tileWidth, this.mapRows * this.tileHeight);
            this.mapGraphics = this.mapImage.getGraphics();
         }
      } catch (OutOfMemoryError e) {
         this.mapGraphics = null;
         this.mapImage = null;
         this.createFallbackBuffer();
      }

   }

   /**
    * Sizes the window to the view cap, at most 224 px, rounded up to whole tiles, then adds one
    * spare tile each way because renderRegion's loops reach column mapPixelWidth / tileWidth
    * inclusive. Example: a 130 px wide canvas with 16 px tiles gives 128, raised to 144, and a 160
    * px wide image.
    */
   private void createFallbackBuffer() {
      System.gc();
      int maxWidth = canvasWidth;
      int maxHeight = canvasHeight;
      if (canvasWidth > 224) {
         maxWidth = 224;
      }

      if (canvasHeight > 224) {
         maxHeight = 224;
      }

      try {
         this.renderMode = 2;
         this.mapPixelWidth = maxWidth / this.tileWidth * this.tileWidth;
         this.mapPixelHeight = maxHeight / this.tileHeight * this.tileHeight;
         if (this.mapPixelWidth < maxWidth) {
            this.mapPixelWidth += this.tileWidth;
         }

         if (this.mapPixelHeight < maxHeight) {
            this.mapPixelHeight += this.tileHeight;
         }

         if (this.mapImage == null) {
            this.mapImage = Image.createImage(this.mapPixelWidth + this.tileWidth, this.mapPixelHeight + this.tileHeight);
            this.mapGraphics = this.mapImage.getGraphics();
         }
      } catch (Exception e) {
         System.out.println(e);
      }

   }

   /**
    * In mode 1 the offset is the view origin minus the camera in whole-map pixels; in mode 2 the
    * window starts at the camera's tile, so only the remainder within a tile is subtracted.
    * Example: camX 37 with 16 px tiles shifts the window 5 px left of viewX.
    */
   private void drawMapBackground(Graphics g) {
      if (this.renderMode == 1) {
         this.drawImageClipped(g, this.mapImage, this.viewX, this.viewY, this.viewWidth, this.viewHeight, -(this.camX - this.viewX), -(this.camY - this.viewY));
      } else if (this.renderMode == 2) {
         this.drawImageClipped(g, this.mapImage, this.viewX, this.viewY, this.viewWidth, this.viewHeight, -(this.camX % this.tileWidth - this.viewX), -(this.camY % this.tileHeight - this.viewY));
      }

   }

   /**
    * Redraws every cell of the whole-map buffer; the loop bounds keep each cell in range.
    */
   private void renderFullMap() {
      for(int iY = 0; iY < this.mapRows; ++iY) {
         for(int iX = 0; iX < this.mapCols; ++iX) {
            byte tileType = 24;
            if (iX >= 0 && iX < this.mapCols && iY >= 0 && iY < this.mapRows) {
               tileType = this.tiles[iY][iX];
            }

            this.fillTile(iX * this.tileWidth, iY * this.tileHeight);
            this.drawTile(tileType, iX * this.tileWidth, iY * this.tileHeight);
         }
      }

   }

   /**
    * Directions 2 to 5 are moveCamera's axes (left, right, up, down), and 1 redraws without
    * shifting. Columns and rows count window cells; each maps to map cell (column + camX /
    * tileWidth, row + camY / tileHeight). Example: camX 40 with 16 px tiles makes window column 0
    * map column 2. Cells off the map get code 24, which drawTile leaves as plain fill.
    */
   private void renderRegion(int direction, int startColumn, int startRow, int endColumn, int endRow) {
      // shift the buffered tiles by one tile, then redraw the uncovered row or column
      if (direction == 2) {
         // Shifts walk against their direction so each strip is copied before it is overwritten.
         for(int columnX = this.mapPixelWidth; columnX > 0; columnX -= this.tileWidth) {
            this.drawImageClipped(this.mapGraphics, this.mapImage, columnX, 0, this.tileWidth, this.mapPixelHeight + this.tileHeight, this.tileWidth, 0);
         }
      }

      if (direction == 3) {
         for(int columnX = 0; columnX < this.mapPixelWidth; columnX += this.tileWidth) {
            this.drawImageClipped(this.mapGraphics, this.mapImage, columnX, 0, this.tileWidth, this.mapPixelHeight + this.tileHeight, -this.tileWidth, 0);
         }
      }

      if (direction == 4) {
         for(int rowY = this.mapPixelHeight; rowY > 0; rowY -= this.tileHeight) {
            this.drawImageClipped(this.mapGraphics, this.mapImage, 0, rowY, this.mapPixelWidth + this.tileWidth, this.tileHeight, 0, this.tileHeight);
         }
      }

      if (direction == 5) {
         for(int rowY = 0; rowY < this.mapPixelHeight; rowY += this.tileHeight) {
            this.drawImageClipped(this.mapGraphics, this.mapImage, 0, rowY, this.mapPixelWidth + this.tileWidth, this.tileHeight, 0, -this.tileHeight);
         }
      }

      for(int row = startRow; row <= endRow; ++row) {
         for(int column = startColumn; column <= endColumn; ++column) {
            byte tileType = 24;
            if (column + this.camX / this.tileWidth >= 0 && column + this.camX / this.tileWidth < this.mapCols && row + this.camY / this.tileHeight >= 0 && row + this.camY / this.tileHeight < this.mapRows) {
               tileType = this.tiles[row + this.camY / this.tileHeight][column + this.camX / this.tileWidth];
            }

            this.fillTile(column * this.tileWidth, row * this.tileHeight);
            this.drawTile(tileType, column * this.tileWidth, row * this.tileHeight);
         }
      }

   }

   /**
    * Moves the camera by step on an axis (2 left, 3 right, 4 up, 5 down; 1 moves nothing), clamps
    * it to the map and refreshes the buffer. Mode 1 redraws only when redrawAll is set; in mode 2,
    * axis 1 redraws the window and other axes redraw one strip, only when the camera enters a new
    * tile.
    */
   public final void moveCamera(int axis, int step, boolean redrawAll) {
      // Within 5 px of a map edge the step becomes one pixel toward that edge.
      if (axis == 3 && this.camX + this.viewWidth >= this.mapCols * this.tileWidth - 5) {
         step = 1;
      }

      if (axis == 2 && this.camX <= 5) {
         step = -1;
      }

      if (axis == 5 && this.camY + this.viewHeight >= this.mapRows * this.tileHeight - 5) {
         step = 1;
      }

      if (axis == 4 && this.camY <= 5) {
         step = -1;
      }

      if (axis == 2 || axis == 3) {
         this.camX += step;
      }

      if (axis == 4 || axis == 5) {
         this.camY += step;
      }

      if (this.camX + this.viewWidth >= this.mapCols * this.tileWidth) {
         this.camX = this.mapCols * this.tileWidth - this.viewWidth;
      }

      if (this.camX <= 0) {
         this.camX = 0;
      }

      if (this.camY + this.viewHeight >= this.mapRows * this.tileHeight) {
         this.camY = this.mapRows * this.tileHeight - this.viewHeight;
      }

      if (this.camY <= 0) {
         this.camY = 0;
      }

      // A map narrower than the view is centered with a negative camera. Example: 10 tiles of 16
      // px in a 224 px view give camX -(112 - 80) = -32.
      if (this.mapCols * this.tileWidth <= this.viewWidth) {
         this.camX = -(this.viewWidth / 2 - this.mapCols * this.tileWidth / 2);
      }

      if (this.mapRows * this.tileHeight <= this.viewHeight) {
         this.camY = -(this.viewHeight / 2 - this.mapRows * this.tileHeight / 2);
      }

      if (this.renderMode == 1) {
         if (redrawAll) {
            this.renderFullMap();
         }
      } else if (this.renderMode == 2) {
         if (axis == 1) {
            this.renderRegion(axis, 0, 0, this.mapPixelWidth / this.tileWidth, this.mapPixelHeight / this.tileHeight);
         }

         if (axis == 2 && this.camX / this.tileWidth != this.lastTileX) {
            this.renderRegion(axis, 0, 0, 0, this.mapPixelHeight / this.tileHeight);
         }

         if (axis == 3 && this.camX / this.tileWidth != this.lastTileX) {
            this.renderRegion(axis, this.mapPixelWidth / this.tileWidth, 0, this.mapPixelWidth / this.tileWidth, this.mapPixelHeight / this.tileHeight);
         }

         if (axis == 4 && this.camY / this.tileHeight != this.lastTileY) {
            this.renderRegion(axis, 0, 0, this.mapPixelWidth / this.tileWidth, 0);
         }

         if (axis == 5 && this.camY / this.tileHeight != this.lastTileY) {
            this.renderRegion(axis, 0, this.mapPixelHeight / this.tileHeight, this.mapPixelWidth / this.tileWidth, this.mapPixelHeight / this.tileHeight);
         }

         // Stored after every mode 2 call, so the next move compares against this position.
         this.lastTileX = this.camX / this.tileWidth;
         this.lastTileY = this.camY / this.tileHeight;
      }

   }

   /**
    * Maps the tile under a pixel to a category: codes 2 and below give 4, 3-7 give 1, 8-11 give
    * 10, 15-16 give 15, 17-19 give 5, 21-22 give 21, and 12, 13, 14, 20, 23 and 24 give
    * themselves; any other code, and pixels past the right or bottom edge, give 0. Example: pixel
    * (40, 20) with 16 px tiles reads tiles[1][2].
    */
   public final int tileTypeAt(int xPosition, int yPosition) {
      if (xPosition < this.mapCols * this.tileWidth && yPosition < this.mapRows * this.tileHeight) {
         if (xPosition / this.tileWidth >= 0 && xPosition / this.tileWidth <= this.mapCols && yPosition / this.tileHeight >= 0 && yPosition / this.tileHeight <= this.mapRows) {
            if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] <= 2) {
               return 4;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] >= 3 && this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] <= 7) {
               return 1;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] >= 8 && this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] <= 11) {
               return 10;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] == 12) {
               return 12;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] == 13) {
               return 13;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] == 14) {
               return 14;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] >= 15 && this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] <= 16) {
               return 15;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] >= 17 && this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] <= 19) {
               return 5;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] == 20) {
               return 20;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] >= 21 && this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] <= 22) {
               return 21;
            } else if (this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] == 23) {
               return 23;
            } else {
               return this.tiles[yPosition / this.tileHeight][xPosition / this.tileWidth] == 24 ? 24 : 0;
            }
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Takes column and row indices, not pixels, and redraws the buffer so the change shows.
    */
   public final void setTile(int tileType, int xPosition, int yPosition) {
      this.tiles[yPosition][xPosition] = (byte)tileType;
      this.moveCamera(1, 0, true);
   }

   /**
    * Picks the source cell in tileSet by code: 0-5 on the first row, 6-11 the second, 12-17 the
    * third and 18 up the fourth, with x = code * tileWidth less one tileSet width per row. That
    * lands on the right column when tileSet is six tiles wide; with 16 px tiles and a 96 px set,
    * code 8 reads (32, 16). Code 24 draws nothing.
    */
   private void drawTile(int tileCode, int xPosition, int yPosition) {
      int iX;
      int jX;
      if (tileCode != 24) {
         iX = 0;
         jX = 0;
         if (tileCode <= 5) {
            iX = tileCode * this.tileWidth;
            jX = 0;
         } else if (tileCode >= 6 && tileCode <= 11) {
            iX = tileCode * this.tileWidth - this.tileSet.getWidth();
            jX = this.tileHeight;
         } else if (tileCode >= 12 && tileCode <= 17) {
            iX = tileCode * this.tileWidth - this.tileSet.getWidth() * 2;
            jX = this.tileHeight * 2;
         } else {
            iX = tileCode * this.tileWidth - this.tileSet.getWidth() * 3;
            jX = this.tileHeight * 3;
         }

         this.drawImageOffset(this.mapGraphics, this.tileSet, iX, jX, this.tileWidth, this.tileHeight, xPosition, yPosition);
      }

   }

   /**
    * Expects a 2-byte count followed by that many strings in DataOutputStream.writeUTF form.
    * strings is replaced before reading, so a failure part way leaves the remaining entries null.
    */
   private void loadStrings(String fileName, String fileExtension) {
      InputStream data = null;
      DataInputStream dataStream = null;

      try {
         data = this.getClass().getResourceAsStream("/x/g/" + fileName + fileExtension);
         dataStream = new DataInputStream(data);
         if (data != null) {
            strings = new String[dataStream.readShort()];

            for(int iX = 0; iX < strings.length; ++iX) {
               strings[iX] = dataStream.readUTF();
            }

            data.close();
         } else {
            System.out.println("ERROR " + fileName + fileExtension);
         }
      } catch (Exception e) {
         System.out.println(e + " " + fileName + fileExtension);
      }

   }

   private static String getString(int idx) {
      return strings[idx];
   }

   /**
    * Each setting lives in its own store as one int in record 1. An empty store receives the
    * default for that index, the same as settings' initial value, and menuSel is set to 6, so a
    * first run opens the menu on entry 6. Failures are printed and leave the setting unchanged.
    */
   private static void loadRecordSetting(String recordStoreName, int settingIndex) {
      try {
         RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
         if (recordStore.getNumRecords() == 0) {
            menuSel = 6;
            if (settingIndex == 0) {
               settings[0] = 1;
            } else if (settingIndex == 1) {
               settings[1] = 3;
            } else if (settingIndex == 2) {
               settings[2] = 0;
            } else if (settingIndex == 3) {
               settings[3] = 0;
            } else if (settingIndex == 4) {
               settings[4] = 1;
            } else if (settingIndex == 5) {
               settings[5] = 1;
            } else if (settingIndex == 6) {
               settings[6] = 45;
            } else if (settingIndex == 7) {
               settings[7] = 1;
            }

            try {
               ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
               DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
               dataOutputStream.writeInt(settings[settingIndex]);
               dataOutputStream.flush();
               byte[] recordData = byteArrayOutputStream.toByteArray();
               recordStore.addRecord(recordData, 0, recordData.length);
               byteArrayOutputStream.close();
               dataOutputStream.close();
            } catch (Exception e) {
               System.out.println(e);
            }
         } else {
            byte[] recordData;
            if ((recordData = recordStore.getRecord(1)) != null) {
               try {
                  ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
                  DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                  settings[settingIndex] = dataInputStream.readInt();
                  byteArrayInputStream.reset();
                  byteArrayInputStream.close();
                  dataInputStream.close();
               } catch (Exception e) {
                  System.out.println(e);
               }
            }
         }

         recordStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
      }

   }

   /**
    * Writes settings[settingIndex] as a 4-byte int, added as the first record of an empty store or
    * written over record 1.
    */
   private static void saveRecordSetting(String recordStoreName, int settingIndex) {
      try {
         RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
         if (recordStore.getNumRecords() == 0) {
            try {
               ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
               DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
               dataOutputStream.writeInt(settings[settingIndex]);
               dataOutputStream.flush();
               byte[] recordData = byteArrayOutputStream.toByteArray();
               recordStore.addRecord(recordData, 0, recordData.length);
               byteArrayOutputStream.close();
               dataOutputStream.close();
            } catch (Exception e) {
               System.out.println(e);
            }
         } else {
            try {
               ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
               DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
               dataOutputStream.writeInt(settings[settingIndex]);
               dataOutputStream.flush();
               byte[] recordData = byteArrayOutputStream.toByteArray();
               recordStore.setRecord(1, recordData, 0, recordData.length);
               byteArrayOutputStream.close();
               dataOutputStream.close();
            } catch (Exception e) {
               System.out.println(e);
            }
         }

         recordStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
      }

   }
}
