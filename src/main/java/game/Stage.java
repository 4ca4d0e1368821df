package game;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the player, a pool of 6 enemies and a pool of 15 effects. A sprite that is not animating
 * counts as a free slot, and spawnEffect never fills the last 3 effect slots, which are left for
 * spawnSparks.
 */
public final class Stage {

	private static GameCanvas engine;                   // This stores the main game canvas,
	public static Hero player;                          // the player character,
	public static Shooter[] enemies;                    // enemies,
	private static Enemy[] effects;                 // and effect sprites.

	// Input and movement state:
	protected int tilt;                     // Tilt step set from momentum
	private int spawnCursor;                // The next free enemy
	protected boolean[] keys = {false, false, false, false};   // Which keys are currently held
	protected int momentum;                 // Signed ticks of movement, capped at 20 either way
	protected int attackTimer;              // Ticks key 2 has been held, up to 10
	protected int strikeLeft;               // Ticks moving with facing 1 and item 2 selected, up to 10
	protected int strikeRight;              // same, but for facing 2
	protected int guardTimer;               // Ticks key 3 has been held, up to 10

// Sway offsets, 16 steps:
	protected byte[] swayPattern = {
			-3, -3, -2, -2, -1, -1, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3
	};

	private int effectCursor;               // The next free effect

// Bob offsets, 18 steps:
	protected byte[] bobPattern = {
			-4, -4, -3, -3, -2, -2, -2, 0, 0, 0, 0, 2, 2, 2, 3, 3, 4, 4
	};

	public Stage(GameCanvas engine) {
		
// Creates the player and enemies, and prepares for effects:
		player = new Hero(engine, this);
		enemies = new Shooter[6];

		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Shooter(engine, this);
		}

		effects = new Enemy[15];

		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Enemy(engine, this);
		}

		// Connect to the main game and start the stage
		Stage.engine = engine;
		reset();
	}

	public final void update() {
		// Advance enemy spawn cursor
		if (spawnCursor < enemies.length) {
			// The cursor moves past at most one busy slot per tick, and a free slot holds it until
			// spawnEnemy fills it. Past the end it wraps to 0 on the next tick.
			if (enemies[spawnCursor].getAnimating()) {
				spawnCursor++;
			}
		} else {
			spawnCursor = 0;
		}
// Ready only while no direction key is held:
		player.ready = !keys[0] && !keys[1];

// now the Player movement based on input
		if (keys[0]) {
			player.pressed = true;
			player.facing = 1;

			// Pressing this way while moving the other way restarts momentum from zero, so every
			// turn passes through tilt -1.
			if (momentum > 0) {
				momentum = 0;
			}

			if (momentum > -20) {
				momentum--;
			}

			// Tilt steps with momentum
			switch (momentum) {
				case -9:
					tilt = -3;
					break;
				case -5:
					tilt = -2;
					break;
				case -1:
					tilt = -1;
					break;
			}

		} else if (keys[1]) {
			player.pressed = true;
			player.facing = 2;

			// Reset momentum when changing direction
			if (momentum < 0) {
				momentum = 0;
			}

			// Build up momentum
			if (momentum < 20) {
				momentum++;
			}

			// Tilt steps with momentum
			switch (momentum) {
				case 1:
					tilt = 1;
					break;
				case 5:
					tilt = 2;
					break;
				case 9:
					tilt = 3;
					break;
			}
		} else {
			// Player is standing still
			player.pressed = false;
			tilt = 0;
			momentum = 0;
		}

// Keeps the action tied to the input
		if (keys[2]) {
			// Held counters stop at 10 and drop to 0 on release, so 10 means held for ten ticks or
			// more.
			if (attackTimer < 10) {
				attackTimer++;
			}
		} else {
			attackTimer = 0;
		}

		if (keys[3]) {
			if (guardTimer < 10) {
				guardTimer++;
			}
		} else {
			guardTimer = 0;
		}
// handles the special item actions
		if (player.pressed && engine.selectedItem == 2 && player.facing == 1) {
			if (strikeLeft < 10) {
				strikeLeft++;
			}
		} else {
			strikeLeft = 0;
		}

		if (player.pressed && engine.selectedItem == 2 && player.facing == 2) {
			if (strikeRight < 10) {
				strikeRight++;
			}
		} else {
			strikeRight = 0;
		}
// This defines when the player dies:
		if (engine.lives <= 0) {
			engine.lives = 0;
			player.boosted = false;
			player.dead = true;
		}

		// Cap lives at 3
		if (engine.lives > 3) {
			engine.lives = 3;
		}
// Keeps player and entities moving
		if (player.getAnimating()) {
			player.advance();
		}
// Updates sprites, active objects
		updatePlayerSprite();

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].getAnimating()) {
				enemies[i].advance();
			}
		}

		// Stops 3 short of the end so the reserved spark slots are never handed out here.
		if (effectCursor < effects.length - 3) {
			if (effects[effectCursor].getAnimating()) {
				effectCursor++;
			}
		} else {
			effectCursor = 0;
		}

		for (int i = 0; i < effects.length; i++) {
			if (effects[i].getAnimating()) {
				effects[i].advance();
			}
		}
	}

	/**
	 * Positions are kept in world space. Each sprite is shifted by -cam +view, drawn, then shifted
	 * back. Example: posX 100, camX 40, viewX 8 draws at 68 and restores 100.
	 */
	public static void paint(Graphics g) {
		// Effects
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].getVisible() && effects[i].visible2) {
				effects[i].posX -= engine.camX;
				effects[i].posY -= engine.camY;
				effects[i].posX = engine.viewX + effects[i].posX;
				effects[i].posY = engine.viewY + effects[i].posY;

				if (effects[i].reward == 0) {
					effects[i].draw(g);
				} else {
					// A nonzero reward is drawn as its digits in place of the sprite.
					engine.drawNumber(g, String.valueOf(effects[i].reward), effects[i].posX, effects[i].posY , String.valueOf(effects[i].reward).length(), 1);
				}

				effects[i].posX -= engine.viewX;
				effects[i].posY -= engine.viewY;

				effects[i].posX += engine.camX;
				effects[i].posY += engine.camY;
			}
		}

		// Player draw
		if (player.getVisible()) {
			player.posX -= engine.camX;
			player.posY -= engine.camY;

			player.posX = engine.viewX + player.posX;
			player.posY = engine.viewY + player.posY;

			// While boosted, the player is drawn only on blinkFrame 1.
			if (!player.boosted || (player.boosted && player.blinkFrame == 1)) {
				player.draw(g);
			}

			player.posX -= engine.viewX;
			player.posY -= engine.viewY;

			player.posX += engine.camX;
			player.posY += engine.camY;
		}

		// Enemies
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].getVisible()) {
				enemies[i].posX -= engine.camX;
				enemies[i].posY -= engine.camY;

				enemies[i].posX = engine.viewX + enemies[i].posX;
				enemies[i].posY = engine.viewY + enemies[i].posY;

				// Type 1 is the sprite updatePlayerSprite pins to the player. It is drawn only for
				// items 1, 3 and 5, or for item 6 after more than 10 idle ticks. It is also shown
				// only while the player is alive and not boosted, or on boosted blink frame 1.
				if (enemies[i].type != 1) {
					enemies[i].draw(g);
				} else {
					if (!player.dead && !player.boosted || (player.boosted && player.blinkFrame == 1)) {
						if (engine.selectedItem == 1 || engine.selectedItem == 3 || engine.selectedItem == 5) {
							enemies[i].draw(g);
						} else if (engine.selectedItem == 6 && player.idleTicks > 10) {
							enemies[i].draw(g);
						}
					}
				}

				enemies[i].posX -= engine.viewX;
				enemies[i].posY -= engine.viewY;

				enemies[i].posX += engine.camX;
				enemies[i].posY += engine.camY;
			}
		}
	}

	public final void reset() {
		tilt = 0;
		spawnCursor = 0;
		momentum = 0;
		attackTimer = 0;
		strikeLeft = 0;
		strikeRight = 0;
		guardTimer = 0;

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].getAnimating()) {
				enemies[i].stop();
			}
		}

		// Every enemy has just been stopped and the cursor zeroed, so this type 1 enemy always
		// lands in slot 0, the slot updatePlayerSprite reads.
		spawnEnemy(1, -25, -25);
		effectCursor = 0;

		for (int i = 0; i < effects.length; i++) {
			if (effects[i].getAnimating()) {
				effects[i].stop();
			}
		}

		// For the same reason, this type 8 effect fills effect slot 0.
		spawnEffect(8, 146, 203, 0, 0, 0);
	}

	public final void spawnEnemy(int type, int x, int y) {
		// When the cursor is past the end or its slot is busy, the request is dropped, not queued.
		if (spawnCursor < enemies.length) {
			if (!enemies[spawnCursor].getAnimating()) {
				enemies[spawnCursor].spawn(type, x, y);
				spawnCursor++;
			}
		}
	}

	public static void updatePlayerSprite() {
		// Item 1
		if (enemies[0].type == 1) {
			if (engine.selectedItem == 1) {
				enemies[0].setFrameSize(18, 11);

// Walk
				if (player.frameOffsetX == 0 || player.frameOffsetX == 21 || player.frameOffsetX == 42 || player.frameOffsetX == 63) {
					enemies[0].setFrameLayout(171, 41, 0, 0);
					enemies[0].posX = player.posX + 3;
				}

// Walk flipped
				if (player.frameOffsetX == 84 || player.frameOffsetX == 105 || player.frameOffsetX == 126 || player.frameOffsetX == 147) {
					enemies[0].setFrameLayout(153, 41, 0, 0);
					enemies[0].posX = player.posX + 0;
				}

// Vertical offset per walk frame
				switch (player.frameOffsetX) {
					case 0:
					case 84:
						enemies[0].posY = player.posY - 6;
						break;
					case 21:
					case 63:
					case 105:
					case 147:
						enemies[0].posY = player.posY - 7;
						break;
					case 42:
					case 126:
						enemies[0].posY = player.posY - 5;
						break;
				}

// Item 3
			} else if (engine.selectedItem == 3) {
				enemies[0].setFrameLayout(192, 18, 0, 0);
				enemies[0].setFrameSize(19, 19);

// Walk
				if (player.frameOffsetX == 0 || player.frameOffsetX == 21 || player.frameOffsetX == 42 || player.frameOffsetX == 63) {
					enemies[0].setPosition(player.posX + 3, player.posY - 9);
				}

// Walk flipped
				if (player.frameOffsetX == 84 || player.frameOffsetX == 105 || player.frameOffsetX == 126 || player.frameOffsetX == 147) {
					enemies[0].setPosition(player.posX - 1, player.posY - 9);
				}

// Item 5
			} else if (engine.selectedItem == 5) {
				enemies[0].setFrameLayout(179, 18, 0, 0);
				enemies[0].setFrameSize(13, 23);

// Walk
				if (player.frameOffsetX == 0 || player.frameOffsetX == 21 || player.frameOffsetX == 42 || player.frameOffsetX == 63) {
					enemies[0].setPosition(player.posX + 7, player.posY - 16);
				}

// Walk flipped
				if (player.frameOffsetX == 84 || player.frameOffsetX == 105 || player.frameOffsetX == 126 || player.frameOffsetX == 147) {
					enemies[0].setPosition(player.posX - 1, player.posY - 16);
				}

// Item 6
			} else if (engine.selectedItem == 6) {
				if (player.idleTicks > 10) {
					player.landed = true;
					enemies[0].setPosition(player.posX - 1, player.posY - 11);
					enemies[0].setFrameLayout(189, 0, 0, 0);
					enemies[0].setFrameSize(23, 18);
				} else {
					player.landed = false;
				}
			}

			// Leaving item 6 clears landed and idleTicks, so item 6 always starts counting from
			// zero.
			if (engine.selectedItem != 6) {
				player.landed = false;
				player.idleTicks = 0;
			}
		}
	}

	public final void setKey(int key, boolean value) {
		// key must be 0 to 3, or the array index throws.
		keys[key] = value;
	}

	public final void spawnEffect(int type, int x, int y, int velocityX, int velocityY, int reward) {
		if (effectCursor < effects.length - 3) {
			if (!effects[effectCursor].getAnimating()) {
				effects[effectCursor].configure(type, x, y, velocityX, velocityY, reward);
				effectCursor++;
			}
		}
	}

	public static void spawnSparks(int x, int y) {
		// Fills only the 3 reserved slots, giving them velocityX -2, 0 and 2 in order.
		for (int i = effects.length - 3; i < effects.length; i++) {
			int min;
			int max;

			// Fewer lives narrow the range, so a roll of 0 is likelier. A type 5 spark needs both
			// a 0 roll and fewer than 3 lives.
			if (engine.lives == 3) {
				min = 0;
				max = 50;
			} else if (engine.lives == 2) {
				min = 0;
				max = 25;
			} else {
				min = 0;
				max = 10;
			}

			int chance = GameCanvas.randomInt(min, max);

			// A busy slot is skipped, so a burst can have fewer than 3 sparks.
			if (!effects[i].getAnimating()) {
				if (chance == 0) {
					if (engine.lives < 3) {
						effects[i].configure(5, x - 6, y, 0, 0, 0);
					} else {
						effects[i].configure(6, x - 6, y, 0, 0, 0);
					}
				} else {
					effects[i].configure(6, x - 6, y, 0, 0, 0);
				}

				if (i == effects.length - 3) {
					effects[i].velocityX = -2;
				} else if (i == effects.length - 2) {
					effects[i].velocityX = 0;
				} else {
					effects[i].velocityX = 2;
				}
			}
		}
	}
}
