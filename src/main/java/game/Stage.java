package game;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the player, a pool of 6 shooters and a pool of 15 enemies. A sprite that is not
 * animating counts as a free slot, and spawnEnemy never fills the last 3 enemy slots, which are
 * left for spawnSparks.
 */
public final class Stage {

	private static GameCanvas engine;                   // This stores the main game canvas,
	public static Hero player;                          // the player character,
	public static Shooter[] shooters;                   // the player's item and shots,
	private static Enemy[] enemies;                     // and enemies and pickups.

	// Input and movement state:
	protected int walkSpeed;                // Speed step set from momentum
	private int shooterCursor;              // The next free shooter
	protected boolean[] keys = {false, false, false, false};   // Which keys are currently held
	protected int momentum;                 // Signed ticks of movement, capped at 20 either way
	protected int jumpTimer;                // Ticks key 2 has been held, up to 10
	protected int dashLeft;                 // Ticks moving with facing 1 and item 2 selected, up to 10
	protected int dashRight;                // same, but for facing 2
	protected int fireTimer;                // Ticks key 3 has been held, up to 10

// Sway offsets, 16 steps:
	protected byte[] swayPattern = {
			-3, -3, -2, -2, -1, -1, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3
	};

	private int enemyCursor;                // The next free enemy

// Bob offsets, 18 steps:
	protected byte[] bobPattern = {
			-4, -4, -3, -3, -2, -2, -2, 0, 0, 0, 0, 2, 2, 2, 3, 3, 4, 4
	};

	public Stage(GameCanvas engine) {
		
// Creates the player and shooters, and prepares for enemies:
		player = new Hero(engine, this);
		shooters = new Shooter[6];

		for (int i = 0; i < shooters.length; i++) {
			shooters[i] = new Shooter(engine, this);
		}

		enemies = new Enemy[15];

		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Enemy(engine, this);
		}

		// Connect to the main game and start the stage
		Stage.engine = engine;
		reset();
	}

	public final void update() {
		// Advance shooter spawn cursor
		if (shooterCursor < shooters.length) {
			// The cursor moves past at most one busy slot per tick, and a free slot holds it until
			// spawnShooter fills it. Past the end it wraps to 0 on the next tick.
			if (shooters[shooterCursor].getAnimating()) {
				shooterCursor++;
			}
		} else {
			shooterCursor = 0;
		}
// Ready only while no direction key is held:
		player.ready = !keys[0] && !keys[1];

// now the Player movement based on input
		if (keys[0]) {
			player.pressed = true;
			player.facing = 1;

			// Pressing this way while moving the other way restarts momentum from zero, so every
			// turn passes through walkSpeed -1.
			if (momentum > 0) {
				momentum = 0;
			}

			if (momentum > -20) {
				momentum--;
			}

			// Speed steps with momentum
			switch (momentum) {
				case -9:
					walkSpeed = -3;
					break;
				case -5:
					walkSpeed = -2;
					break;
				case -1:
					walkSpeed = -1;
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

			// Speed steps with momentum
			switch (momentum) {
				case 1:
					walkSpeed = 1;
					break;
				case 5:
					walkSpeed = 2;
					break;
				case 9:
					walkSpeed = 3;
					break;
			}
		} else {
			// Player is standing still
			player.pressed = false;
			walkSpeed = 0;
			momentum = 0;
		}

// Keeps the action tied to the input
		if (keys[2]) {
			// Held counters stop at 10 and drop to 0 on release, so 10 means held for ten ticks or
			// more.
			if (jumpTimer < 10) {
				jumpTimer++;
			}
		} else {
			jumpTimer = 0;
		}

		if (keys[3]) {
			if (fireTimer < 10) {
				fireTimer++;
			}
		} else {
			fireTimer = 0;
		}
// handles the special item actions
		if (player.pressed && engine.selectedItem == 2 && player.facing == 1) {
			if (dashLeft < 10) {
				dashLeft++;
			}
		} else {
			dashLeft = 0;
		}

		if (player.pressed && engine.selectedItem == 2 && player.facing == 2) {
			if (dashRight < 10) {
				dashRight++;
			}
		} else {
			dashRight = 0;
		}
// This defines when the player dies:
		if (engine.lives <= 0) {
			engine.lives = 0;
			player.hurt = false;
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
		updateItemSprite();

		for (int i = 0; i < shooters.length; i++) {
			if (shooters[i].getAnimating()) {
				shooters[i].advance();
			}
		}

		// Stops 3 short of the end so the reserved spark slots are never handed out here.
		if (enemyCursor < enemies.length - 3) {
			if (enemies[enemyCursor].getAnimating()) {
				enemyCursor++;
			}
		} else {
			enemyCursor = 0;
		}

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].getAnimating()) {
				enemies[i].advance();
			}
		}
	}

	/**
	 * Positions are kept in world space. Each sprite is shifted by -cam +view, drawn, then shifted
	 * back. Example: posX 100, camX 40, viewX 8 draws at 68 and restores 100.
	 */
	public static void paint(Graphics g) {
		// Enemies
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].getVisible() && enemies[i].inView) {
				enemies[i].posX -= engine.camX;
				enemies[i].posY -= engine.camY;
				enemies[i].posX = engine.viewX + enemies[i].posX;
				enemies[i].posY = engine.viewY + enemies[i].posY;

				if (enemies[i].reward == 0) {
					enemies[i].draw(g);
				} else {
					// A nonzero reward is drawn as its digits in place of the sprite.
					engine.drawNumber(g, String.valueOf(enemies[i].reward), enemies[i].posX, enemies[i].posY , String.valueOf(enemies[i].reward).length(), 1);
				}

				enemies[i].posX -= engine.viewX;
				enemies[i].posY -= engine.viewY;

				enemies[i].posX += engine.camX;
				enemies[i].posY += engine.camY;
			}
		}

		// Player draw
		if (player.getVisible()) {
			player.posX -= engine.camX;
			player.posY -= engine.camY;

			player.posX = engine.viewX + player.posX;
			player.posY = engine.viewY + player.posY;

			// While hurt, the player is drawn only on blinkFrame 1.
			if (!player.hurt || (player.hurt && player.blinkFrame == 1)) {
				player.draw(g);
			}

			player.posX -= engine.viewX;
			player.posY -= engine.viewY;

			player.posX += engine.camX;
			player.posY += engine.camY;
		}

		// Shooters
		for (int i = 0; i < shooters.length; i++) {
			if (shooters[i].getVisible()) {
				shooters[i].posX -= engine.camX;
				shooters[i].posY -= engine.camY;

				shooters[i].posX = engine.viewX + shooters[i].posX;
				shooters[i].posY = engine.viewY + shooters[i].posY;

				// Type 1 is the sprite updateItemSprite pins to the player. It is drawn only for
				// items 1, 3 and 5, or for item 6 after more than 10 idle ticks. It is also shown
				// only while the player is alive and not hurt, or on hurt blink frame 1.
				if (shooters[i].type != 1) {
					shooters[i].draw(g);
				} else {
					if (!player.dead && !player.hurt || (player.hurt && player.blinkFrame == 1)) {
						if (engine.selectedItem == 1 || engine.selectedItem == 3 || engine.selectedItem == 5) {
							shooters[i].draw(g);
						} else if (engine.selectedItem == 6 && player.parachuteTicks > 10) {
							shooters[i].draw(g);
						}
					}
				}

				shooters[i].posX -= engine.viewX;
				shooters[i].posY -= engine.viewY;

				shooters[i].posX += engine.camX;
				shooters[i].posY += engine.camY;
			}
		}
	}

	public final void reset() {
		walkSpeed = 0;
		shooterCursor = 0;
		momentum = 0;
		jumpTimer = 0;
		dashLeft = 0;
		dashRight = 0;
		fireTimer = 0;

		for (int i = 0; i < shooters.length; i++) {
			if (shooters[i].getAnimating()) {
				shooters[i].stop();
			}
		}

		// Every shooter has just been stopped and the cursor zeroed, so this type 1 shooter
		// always lands in slot 0, the slot updateItemSprite reads.
		spawnShooter(1, -25, -25);
		enemyCursor = 0;

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].getAnimating()) {
				enemies[i].stop();
			}
		}

		// For the same reason, this type 8 enemy fills enemy slot 0.
		spawnEnemy(8, 146, 203, 0, 0, 0);
	}

	public final void spawnShooter(int type, int x, int y) {
		// When the cursor is past the end or its slot is busy, the request is dropped, not queued.
		if (shooterCursor < shooters.length) {
			if (!shooters[shooterCursor].getAnimating()) {
				shooters[shooterCursor].spawn(type, x, y);
				shooterCursor++;
			}
		}
	}

	public static void updateItemSprite() {
		// Item 1
		if (shooters[0].type == 1) {
			if (engine.selectedItem == 1) {
				shooters[0].setFrameSize(18, 11);

// Walk
				if (player.frameOffsetX == 0 || player.frameOffsetX == 21 || player.frameOffsetX == 42 || player.frameOffsetX == 63) {
					shooters[0].setFrameLayout(171, 41, 0, 0);
					shooters[0].posX = player.posX + 3;
				}

// Walk flipped
				if (player.frameOffsetX == 84 || player.frameOffsetX == 105 || player.frameOffsetX == 126 || player.frameOffsetX == 147) {
					shooters[0].setFrameLayout(153, 41, 0, 0);
					shooters[0].posX = player.posX + 0;
				}

// Vertical offset per walk frame
				switch (player.frameOffsetX) {
					case 0:
					case 84:
						shooters[0].posY = player.posY - 6;
						break;
					case 21:
					case 63:
					case 105:
					case 147:
						shooters[0].posY = player.posY - 7;
						break;
					case 42:
					case 126:
						shooters[0].posY = player.posY - 5;
						break;
				}

// Item 3
			} else if (engine.selectedItem == 3) {
				shooters[0].setFrameLayout(192, 18, 0, 0);
				shooters[0].setFrameSize(19, 19);

// Walk
				if (player.frameOffsetX == 0 || player.frameOffsetX == 21 || player.frameOffsetX == 42 || player.frameOffsetX == 63) {
					shooters[0].setPosition(player.posX + 3, player.posY - 9);
				}

// Walk flipped
				if (player.frameOffsetX == 84 || player.frameOffsetX == 105 || player.frameOffsetX == 126 || player.frameOffsetX == 147) {
					shooters[0].setPosition(player.posX - 1, player.posY - 9);
				}

// Item 5
			} else if (engine.selectedItem == 5) {
				shooters[0].setFrameLayout(179, 18, 0, 0);
				shooters[0].setFrameSize(13, 23);

// Walk
				if (player.frameOffsetX == 0 || player.frameOffsetX == 21 || player.frameOffsetX == 42 || player.frameOffsetX == 63) {
					shooters[0].setPosition(player.posX + 7, player.posY - 16);
				}

// Walk flipped
				if (player.frameOffsetX == 84 || player.frameOffsetX == 105 || player.frameOffsetX == 126 || player.frameOffsetX == 147) {
					shooters[0].setPosition(player.posX - 1, player.posY - 16);
				}

// Item 6
			} else if (engine.selectedItem == 6) {
				if (player.parachuteTicks > 10) {
					player.parachuteOpen = true;
					shooters[0].setPosition(player.posX - 1, player.posY - 11);
					shooters[0].setFrameLayout(189, 0, 0, 0);
					shooters[0].setFrameSize(23, 18);
				} else {
					player.parachuteOpen = false;
				}
			}

			// Leaving item 6 clears parachuteOpen and parachuteTicks, so item 6 always starts
			// counting from zero.
			if (engine.selectedItem != 6) {
				player.parachuteOpen = false;
				player.parachuteTicks = 0;
			}
		}
	}

	public final void setKey(int key, boolean value) {
		// key must be 0 to 3, or the array index throws.
		keys[key] = value;
	}

	public final void spawnEnemy(int type, int x, int y, int velocityX, int velocityY, int reward) {
		if (enemyCursor < enemies.length - 3) {
			if (!enemies[enemyCursor].getAnimating()) {
				enemies[enemyCursor].configure(type, x, y, velocityX, velocityY, reward);
				enemyCursor++;
			}
		}
	}

	public static void spawnSparks(int x, int y) {
		// Fills only the 3 reserved slots, giving them velocityX -2, 0 and 2 in order.
		for (int i = enemies.length - 3; i < enemies.length; i++) {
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
			if (!enemies[i].getAnimating()) {
				if (chance == 0) {
					if (engine.lives < 3) {
						enemies[i].configure(5, x - 6, y, 0, 0, 0);
					} else {
						enemies[i].configure(6, x - 6, y, 0, 0, 0);
					}
				} else {
					enemies[i].configure(6, x - 6, y, 0, 0, 0);
				}

				if (i == enemies.length - 3) {
					enemies[i].velocityX = -2;
				} else if (i == enemies.length - 2) {
					enemies[i].velocityX = 0;
				} else {
					enemies[i].velocityX = 2;
				}
			}
		}
	}
}
