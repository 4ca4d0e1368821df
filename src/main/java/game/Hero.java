/*
 * Runs one player sprite per game tick. advance reads the pressed and ready flags and the stage's
 * timers, picks a movement state and feeds per-tick vertical speeds from arcVelocities into the
 * velocity; it then resolves tile probes, switch and pickup tiles and camera scrolling before
 * handing off to Sprite.advance. start must run before advance because it resets every per-life
 * field. checkCollision answers overlap tests for other objects, and onMessage lets them start
 * state 1 or deal a hit. Both work through the same state, frame and timer fields that advance
 * uses.
 */
package game;

public final class Hero extends Sprite {
	/**
	 * Static, so every Hero shares world and stage, and each construction replaces both.
	 */
	private static GameCanvas world;
	private static Stage stage;

	/**
	 * Value 1 means leftward drift and frame columns starting at 0; value 2 means rightward drift
	 * and columns starting at 84.
	 */
	protected int facing;
	protected boolean ready;
	protected boolean pressed;
	/**
	 * Set by the edge checks in the supported block; while true, the walk step does not apply
	 * walkSpeed.
	 */
	private boolean slowed;
	
	/**
	 * 0 means no arc, 1 is set by onMessage, 2 or 3 come from the jump trigger depending on
	 * selectedItem, and 4 and 5 are the left and right dashes.
	 */
	private int state;
	/**
	 * Index into the current arc row; a value at or past the row's length means no arc is in
	 * progress.
	 */
	private int frame;
	private int arc;
	/**
	 * Each row holds vertical speeds for one tick each and sums to zero, so a finished arc ends at
	 * its starting height. For example, row 0 has 16 entries: its first six total -14 and its last
	 * six total +14.
	 */
	private byte[][] arcVelocities = {
		{ -4, -3, -2, -2, -2, -1, 0, 0, 0, 0, 1, 2, 2, 2, 3, 4 },
		{ -5, -5, -4, -4, -4, -3, -3, -3, -2, -2, -1, 0, 0, 0, 0, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5 },
		{ -4, -3, -3, -3, -2, -2, -2, -2, -2, -1, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4 },
	};

	private boolean falling;
	/**
	 * Counts ticks of falling; landing after more than 24 of them costs a life unless
	 * parachuteOpen is set.
	 */
	private int fallTicks;
	private boolean supported;
	private boolean headBlocked;
	
	protected boolean hurt;
	protected boolean dead;
	protected int blinkFrame;
	/**
	 * Shared by the 60-tick hurt window and the death countdown; takeHit acts only while it is 0.
	 */
	private int timer;
	/**
	 * Ticks since the last shot; it resets only when a shot fires.
	 */
	private int stepCount;
	protected boolean parachuteOpen;
	protected int parachuteTicks;
	private boolean switching;
	/**
	 * Tile codes written when a switch fires; start sets 13, 24 and 2, and standing on a type 13
	 * tile swaps them to 12, 2 and 24.
	 */
	private int padCode;
	private int gateCode;
	private int counterGateCode;
	
	public Hero(GameCanvas canvas, Stage stage) {
		super(canvas.spriteSheet);
		world = canvas;
		Hero.stage = stage;
	}

	public final void start(int direction, int x, int y) {
		setImage(world.spriteSheet);
		setPosition(x, y);
		setFrameLayout(0, 0, 0, 0);
		// Frames are 21 px wide, so the layout offsets used below are columns: 63 is column 3, and
		// 147 is column 7, four columns (84 px) to its right.
		setFrameSize(21, 17);
		setFrameDelay(5);

		facing = direction;
		ready = true;
		pressed = false;
		slowed = false;

		state = 0;
		// The longest row's length (26) is at or past the end of every row, so no arc counts as in
		// progress whatever arc holds.
		frame = arcVelocities[1].length;
		arc = 0;

		falling = false;
		fallTicks = 0;
		supported = true;
		headBlocked = false;

		hurt = false;
		dead = false;
		blinkFrame = 0;
		timer = 0;
		stepCount = 0;
		parachuteOpen = false;
		parachuteTicks = 0;
		switching = false;
		padCode = 13;
		gateCode = 24;
		counterGateCode = 2;

		start();
	}

	public final void advance() {
		if (!dead) {
			// The idle counters rise by one per still tick, capped at 120 and 350; any motion or
			// active stage timer zeroes both.
			if (velocityX == 0 && velocityY == 0 && stage.momentum == 0 && stage.jumpTimer == 0 && stage.dashLeft == 0 && stage.dashRight == 0 && stage.fireTimer == 0) {
				if (world.hudDelay < 120) {
					world.hudDelay++;
				}
				if (world.idleTicks < 350) {
					world.idleTicks++;
				}
			} else {
				world.hudDelay = 0;
				world.idleTicks = 0;
			}
			
			//stance
			if (ready && supported) {
				if (velocityX != 0 || velocityY != 0) {
					world.moveCamera(1, 0, false);
				}
				// Velocity is zeroed at the start of each grounded tick, and the later steps
				// rebuild it.
				setVelocity(0, 0);
				setFrameLayout(facing == 1 ? 0 : 84, 0, 0, 0);
			}
			
			//walk
			if (pressed && !falling && supported && state == 0) {
				if (!slowed) {
					setVelocity(stage.walkSpeed, velocityY);
				}
				if (facing == 1) {
					if (stage.momentum == -1) {
						setFrameLayout(0, 0, 3, 0);
					}
				} else {
					if (stage.momentum == 1) {
						setFrameLayout(84, 0, 3, 0);
					}
				}
			} else {
				// Any tick that does not meet the walk conditions clears the stage's momentum.
				stage.momentum = 0;
			}
			
			//jump/dash
			if (supported && !headBlocked && state == 0) {
				// Only the tick on which jumpTimer equals 1 starts a jump, so holding the timer
				// past 1 does not restart the arc.
				if (stage.jumpTimer == 1) {
					state = world.selectedItem == 2 ? 2 : 3;
					frame = 0;
				}
				// Checked after the jump trigger, so a dash overrides a jump on the same
				// tick.
				if (stage.dashLeft == 1) {
					state = 4;
					frame = 0;
					facing = 1;
				} else if (stage.dashRight == 1) {
					state = 5;
					frame = 0;
					facing = 2;
				}
			}
			
			//animation
			if (state != 0) {
				if ((state == 1 && frame == 1)) {
					// frame is already 1 on the second tick of the state, so each spawn here
					// happens once per arc.
					stage.spawnShooter(2, posX, posY + (frameHeight - 8));
				}
				if ((state == 2 && frame == 1) || (state == 4 && frame == 1) || (state == 5 && frame == 1)) {
					stage.spawnShooter(2, posX, posY + (frameHeight - 5));
				}
				setFrameLayout(facing == 1 ? 63 : 147, 0, 0, 0);
				// arc is synced only after this block, so the first tick of a new state reads
				// frame 0 from the previous row, which is row 2 when coming from state 0.
				if (frame < arcVelocities[arc].length) {
					setVelocity(0, arcVelocities[arc][frame]);
					frame++;
				} else {
					if (state == 4 && world.selectedItem == 2 || state == 5 && world.selectedItem == 2) {
						world.selectedItem = 1;
					}
					// frame is left at the row's end, which keeps the arc counted as finished.
					state = 0;
				}
				// Dashes always drift 2 px per tick for the first 20 frames; states 1 and 3 drift
				// only while pressed, and state 2 never.
				setVelocity(pressed && state == 1 && frame <= 20 || pressed && state == 3 && frame <= 20 || state == 4 && frame <= 20 || state == 5 && frame <= 20 ? (facing == 1 ? -2 : 2) : 0, velocityY);
			}
			
			//sync arcs
			arc = state >= 1 && state <= 3 ? state - 1 : 2;
			
			//falling
			if (falling && state == 0) {
				// With item 6, once parachuteTicks passes 10 the fall counter is cleared every
				// tick, so the fall cannot reach the damage threshold; item 5 clears it every
				// tick.
				if (world.selectedItem == 6) {
					parachuteTicks += 1;
					if (parachuteTicks > 10) {
						fallTicks = 0;
					}
				} else {
					fallTicks = world.selectedItem == 5 ? 0 : fallTicks + 1;
				}
				// When parachuteOpen is false, the descent is a straight 3 px per tick; when it is
				// true, the descent is 1 px per tick, with a 2 px drift while pressed.
				setVelocity(!parachuteOpen ? 0 : pressed ? (facing == 1 ? -2 : 2) : 0, !parachuteOpen ? 3 : 1);
				setFrameLayout(facing == 1 ? 63 : 147, 0, 0, 0);
			}
			
			//jump/flutter
			if (frame > (arcVelocities[arc].length / 2) + 2 && frame < arcVelocities[arc].length) {
				fallTicks += 1;
				falling = true;
			} else if (!falling) {
				// A fall longer than 24 ticks that ends while parachuteOpen is false costs a life
				// through takeHit.
				if (fallTicks > 24 && !parachuteOpen) {
					takeHit();
				}
				// Landing with the parachute open resets the selected item to 1.
				if (world.selectedItem == 6 && parachuteOpen) {
					world.selectedItem = 1;
				}
				parachuteOpen = false;
				fallTicks = 0;
				parachuteTicks = 0;
			}
			
			//glide
			if (world.selectedItem == 5) {
				state = 0;
				// Forcing frame to the row's end cancels any arc every tick while item 5 is held,
				// and the velocity is set to -1 on y.
				frame = arcVelocities[arc].length;
				setFrameLayout(facing == 1 ? 63 : 147, 0, 0, 0);
				setVelocity(pressed ? (facing == 1 ? -2 : 2) : 0, -1);
			}
			
			//spray
			if (world.selectedItem == 1) {
				stepCount += 1;
				// Because stepCount restarts at 0 on each shot, it must climb back to 6 before the
				// next one, so shots come at least 6 ticks apart.
				if (stage.fireTimer == 1 && stepCount > 5) {
					stepCount = 0;
					// Columns 0 to 3 are the left-facing frames and shoot from the left side;
					// columns 4 to 7 shoot from the right edge. The dead frame at 168 matches
					// neither group.
					if (frameOffsetX == 0 || frameOffsetX == 21 || frameOffsetX == 42 || frameOffsetX == 63) {
						stage.spawnShooter(3, posX - 7, posY + 8);
					}
					if (frameOffsetX == 84 || frameOffsetX == 105 || frameOffsetX == 126 || frameOffsetX == 147) {
						stage.spawnShooter(4, posX + frameWidth - 7, posY + 8);
					}
				}
			}
			
			//blink while hurt
			if (hurt) {
				blinkFrame += 1;
				timer += 1;
				if (blinkFrame > 2) {
					blinkFrame = 0;
				}
				// timer reaches 61 before clearing, so the hurt window lasts 61 ticks.
				if (timer > 60) {
					hurt = false;
					blinkFrame = 0;
					timer = 0;
				}
			} else {
				blinkFrame = 0;
			}
			
			//collisions
			if ((facing == 1 && posX + velocityX + 2 < 0) || (facing == 2 && posX + (frameWidth - 2) + velocityX > (world.mapCols * world.tileWidth))) {
				setVelocity(0, velocityY);
			}
			if (supported && stage.fireTimer == 1 && world.selectedItem == 7) {
				// The item is reset to 1 whenever fire is pressed with item 7 while supported,
				// even when no pad is underfoot.
				world.selectedItem = 1;
				// Three foot-height probes are used: the centre and both edges of the frame.
				if (!switching && world.tileTypeAt(posX + (frameWidth / 2), posY + (frameHeight - 4)) == 12 || !switching && world.tileTypeAt(posX, posY + (frameHeight - 4)) == 12 || !switching && world.tileTypeAt(posX + frameWidth, posY + (frameHeight - 4)) == 12) {
					switching = true;
					padCode = 13;
					gateCode = 24;
					counterGateCode = 2;
				} else if (!switching && world.tileTypeAt(posX + (frameWidth / 2), posY + (frameHeight - 4)) == 13 || !switching && world.tileTypeAt(posX, posY + (frameHeight - 4)) == 13 || !switching && world.tileTypeAt(posX + frameWidth, posY + (frameHeight - 4)) == 13) {
					switching = true;
					padCode = 12;
					gateCode = 2;
					counterGateCode = 24;
				}
				if (switching) {
					// The foot centre's position picks which group of tiles to rewrite, and the
					// tile arguments are (type, column, row). Switching is cleared in the same
					// tick, so each press rewrites the tiles once.
					if (posX + (frameWidth / 2) >= 136 && posX + (frameWidth / 2) <= 168 && posY + (frameHeight - 4) >= 280 && posY + (frameHeight - 4) <= 312) {
						world.setTile(padCode, 9, 18);
						world.setTile(gateCode, 0, 14);
						world.setTile(gateCode, 1, 14);
						world.setTile(gateCode, 5, 10);
						world.setTile(gateCode, 9, 3);
						world.setTile(gateCode, 10, 3);
						world.setTile(counterGateCode, 18, 14);
						world.setTile(counterGateCode, 19, 14);
					} else {
						world.setTile(padCode, 17, 2);
						world.setTile(gateCode, 7, 0);
						world.setTile(gateCode, 7, 1);
						world.setTile(gateCode, 7, 2);
					}
					if (GameCanvas.settings[5] != 0) {
						GameCanvas.playSound(2, 1);
					}
					switching = false;
				}
			}
			if (world.tileTypeAt(posX + (frameWidth / 2), posY + (frameHeight / 2)) == 23) {
				world.paused = true;
				// Integer division snaps the body centre to its tile. For example, with a tile
				// width of 16, a centre x of 37 gives column 2, and the enemy is placed at x 32.
				world.setTile(24, (posX + (frameWidth / 2)) / world.tileWidth, (posY + (frameHeight / 2)) / world.tileHeight);
				stage.spawnEnemy(7, (((posX + (frameWidth / 2)) / world.tileWidth) * world.tileWidth), (((posY + (frameHeight / 2)) / world.tileHeight) * world.tileHeight), 0, 0, 1000);
				if (GameCanvas.settings[5] != 0) {
					GameCanvas.playSound(1, 1);
				}
			}
			if (supported && world.paused && world.selectedItem == 4 && world.tileTypeAt(posX + (frameWidth / 2), posY + (frameHeight / 2)) == 14) {
				world.autoPlay = true;
				world.paused = false;
				// The tile one row above the body centre's tile is rewritten, and the sparks
				// appear at that tile's top centre.
				world.setTile(16, ((posX + (frameWidth / 2)) / world.tileWidth), ((posY + (frameHeight / 2)) / world.tileHeight) - 1);
				Stage.spawnSparks((((((posX + (frameWidth / 2)) / world.tileWidth) * world.tileWidth) + world.tileWidth / 2)), ((((posY + (frameHeight / 2)) / world.tileHeight) - 1) * world.tileHeight));
			}
			if ((facing == 1 && world.tileTypeAt(posX + velocityX + 2, posY + (frameHeight - 4)) == 4) || (facing == 2 && world.tileTypeAt(posX + (frameWidth - 2) + velocityX, posY + (frameHeight - 4)) == 4)) {
				setVelocity(0, velocityY);
			}
			// Either 6 px-inset foot probe counts as a landing when it finds a type of 9 or below
			// at the bottom edge and 10 or above 5 px higher, but only in the descending part of
			// an arc and never while item 5 is held.
			if (world.tileTypeAt(posX + 6, posY + frameHeight) <= 9 && world.tileTypeAt(posX + 6, posY + (frameHeight - 5)) >= 10 && frame >= (arcVelocities[arc].length / 2) + 2 && world.selectedItem != 5 || world.tileTypeAt(posX + (frameWidth - 6), posY + frameHeight) <= 9 && world.tileTypeAt(posX + (frameWidth - 6), posY + (frameHeight - 5)) >= 10 && frame >= (arcVelocities[arc].length / 2) + 2 && world.selectedItem != 5) {
				setVelocity(velocityX, 0);
				supported = true;
				state = 0;
				frame = arcVelocities[arc].length;
				falling = false;
			}
			// The hero loses support when both probes are open or an arc is still rising, but only
			// state 0 turns that into falling.
			if ((world.tileTypeAt(posX + 6, posY + frameHeight) > 9 || frame < (arcVelocities[arc].length / 2) + 2) && (world.tileTypeAt(posX + (frameWidth - 6), posY + frameHeight) > 9 || frame < (arcVelocities[arc].length / 2) + 2)) {
				supported = false;
				if (state == 0 && world.selectedItem != 5) {
					falling = true;
				}
			}
			if (supported) {
				if (world.tileTypeAt(posX + 6, posY + (frameHeight - 1)) <= 9 && world.tileTypeAt(posX + 6, posY + (frameHeight - 5)) >= 10 || world.tileTypeAt(posX + (frameWidth - 6), posY + (frameHeight - 1)) <= 9 && world.tileTypeAt(posX + (frameWidth - 6), posY + (frameHeight - 5)) >= 10) {
					// Ground one pixel above the feet with open space at 5 px lifts the hero by 1
					// px per tick, which lets it climb small steps.
					posY -= 1;
				} else if ((world.tileTypeAt(posX + 6, posY + (frameHeight - 1)) <= 9 || world.tileTypeAt(posX + (frameWidth - 6), posY + (frameHeight - 1)) <= 9) && state == 0 && world.selectedItem != 5) {
					falling = true;
				}
				// Both probes ahead must hit the hazard type for a hit. Repeats during the hurt
				// window are ignored because takeHit checks timer.
				if ((facing == 1 && world.tileTypeAt(posX + velocityX + 14, posY + frameHeight + 4) == 5 && world.tileTypeAt(posX + velocityX - 2, posY + frameHeight + 4) == 5) || (facing == 1 && world.tileTypeAt(posX + velocityX + 14, posY + frameHeight - 12) == 20 && world.tileTypeAt(posX + velocityX - 2, posY + frameHeight - 12) == 20) || (facing == 2 && world.tileTypeAt(posX + (frameWidth - 14) + velocityX, posY + frameHeight + 4) == 5 && world.tileTypeAt(posX + velocityX + frameWidth + 2, posY + frameHeight + 4) == 5) || (facing == 2 && world.tileTypeAt(posX + (frameWidth - 14) + velocityX, posY + frameHeight - 12) == 20 && world.tileTypeAt(posX + velocityX + frameWidth + 2, posY + frameHeight - 12) == 20)) {
					takeHit();
				}
				// Near an edge or a type 5 or 20 tile ahead, speed drops to 1 px per tick, and
				// slowed makes the walk step skip the walkSpeed velocity.
				if (pressed && state == 0 && facing == 1 && world.tileTypeAt(posX - 2, posY + frameHeight + 4) == 5 && world.tileTypeAt(posX + frameWidth + 2, posY + frameHeight + 4) != 5 || pressed && state == 0 && facing == 1 && world.tileTypeAt(posX - 2, posY + frameHeight - 12) == 20 && world.tileTypeAt(posX + frameWidth + 2, posY + frameHeight - 12) != 20 || pressed && state == 0 && facing == 1 && world.tileTypeAt(posX - 2, posY + frameHeight + 4) >= 10 && world.tileTypeAt(posX + frameWidth + 2, posY + frameHeight + 4) <= 9) {
					slowed = true;
					setVelocity(-1, velocityY);
				} else if (pressed && state == 0 && facing == 2 && world.tileTypeAt(posX + frameWidth + 2, posY + frameHeight + 4) == 5 && world.tileTypeAt(posX - 2, posY + frameHeight + 4) != 5 || pressed && state == 0 && facing == 2 && world.tileTypeAt(posX + frameWidth + 2, posY + frameHeight - 12) == 20 && world.tileTypeAt(posX - 2, posY + frameHeight - 12) != 20 || pressed && state == 0 && facing == 2 && world.tileTypeAt(posX + frameWidth + 2, posY + frameHeight + 4) >= 10 && world.tileTypeAt(posX - 2, posY + frameHeight + 4) <= 9) {
					slowed = true;
					setVelocity(1, velocityY);
				} else {
					slowed = false;
				}
			} else {
				slowed = false;
			}
			// A type 4 tile at head height sets headBlocked, which blocks jumps and dashes until it
			// clears.
			if (world.tileTypeAt(posX + 6, posY) == 4 || world.tileTypeAt(posX + (frameWidth - 6), posY) == 4) {
				headBlocked = true;
			} else {
				headBlocked = false;
			}
			// A type 4 tile at foot height pushes the hero down 2 px per tick.
			if (world.tileTypeAt(posX + 6, posY + (frameHeight - 4)) == 4 || world.tileTypeAt(posX + (frameWidth - 6), posY + (frameHeight - 4)) == 4) {
				posY += 2;
			}
			
			//camera
			if (facing == 1 && posX + (frameWidth / 2) < (world.camX + world.viewWidth) - (world.viewWidth / 4)) {
				if (ready && supported) {
					world.moveCamera(2, -4, false);
				}
				if (velocityY < 0 && world.selectedItem == 5 || velocityY > 0 && world.selectedItem == 6) {
					world.moveCamera(2, velocityX - 1, false);
				}
			}
			if (facing == 2 && posX + (frameWidth / 2) > world.camX + (world.viewWidth / 4)) {
				if (ready && supported) {
					world.moveCamera(3, 4, false);
				}
				if (velocityY < 0 && world.selectedItem == 5 || velocityY > 0 && world.selectedItem == 6) {
					world.moveCamera(3, velocityX + 1, false);
				}
			}
			if (velocityX < 0 && posX + (frameWidth / 2) + velocityX <= (world.camX + world.viewWidth) - (world.viewWidth / 4)) {
				world.moveCamera(2, velocityX, false);
			}
			if (velocityX > 0 && posX + (frameWidth / 2) + velocityX >= world.camX + (world.viewWidth / 4)) {
				world.moveCamera(3, velocityX, false);
			}
			// Vertical scrolling follows only when the body centre leaves a 20 px band around the
			// middle of the view.
			if (velocityY < 0 && posY + (frameHeight / 2) < ((world.camY + (world.viewHeight / 2)) - 10)) {
				world.moveCamera(4, velocityY, false);
			}
			if (velocityY > 0 && posY + (frameHeight / 2) > (world.camY + (world.viewHeight / 2)) + 10) {
				world.moveCamera(5, velocityY, false);
			}
		} else {
			setFrameLayout(168, 0, 0, 0);
			setVelocity(0, 0);
			timer += 1;
			// timer runs to 41 before gameState becomes 6 and the counter is cleared for reuse.
			if (timer > 40) {
				world.gameState = 6;
				timer = 0;
			}
		}
		if (animating) {
			// The hero is visible only while its frame overlaps the view shrunk by 2 px on each
			// side.
			setVisible(posX + frameWidth > world.camX + 2 && posX < world.camX + world.viewWidth - 2 && posY + frameHeight > world.camY + 2 && posY < world.camY + world.viewHeight - 2);
		}
		// This runs after all of this tick's velocity and frame changes, so the base class
		// receives their final values.
		super.advance();
	}
	
	/**
	 * Acts only while timer is 0, so hits during the 60-tick hurt window and the death
	 * countdown are ignored; at one life the hit drops lives to 0 without starting that window.
	 */
	private void takeHit() {
		if (world.lives > 1 && timer == 0) {
			hurt = true;
			if (GameCanvas.settings[5] != 0) {
				GameCanvas.playSound(0, 1);
			}
		}
		if (world.lives > 0 && timer == 0) {
			// Sound plays once per hit. For example, at 3 lives a hit starts the hurt window,
			// plays the sound and leaves 2; at 1 life the sound comes from the later check once
			// lives reach 0.
			world.lives -= 1;
		}
		if (world.lives == 0 && timer == 0 && GameCanvas.settings[5] != 0) {
			GameCanvas.playSound(0, 1);
		}
	}
	
	/**
	 * Returns 0 for no contact, 1 for overlap and 2 for landing on top; a dead hero and any
	 * unlisted type always give 0.
	 */
	public final int checkCollision(int type, int dx, int dy, int dwidth, int dheight) {
		if (type == 2 || type == 4 || type >= 5 && type <= 6) {
			// This is a centre test: the other object's centre (dx + dwidth/2, dy + dheight/2)
			// must lie inside the hero's frame inset by 6 px and grown by half the other object's
			// size.
			if (!dead && posX + 6 - dwidth / 2 <= dx + dwidth / 2 && posX + (frameWidth - 6) + dwidth / 2 >= dx + dwidth / 2 && posY + 6 - dheight / 2 <= dy + dheight / 2 && posY + (frameHeight - 6) + dheight / 2 >= dy + dheight / 2) {
				return 1;
			}
		} else if (type == 1) {
			// The overlap case is tested first, so feet more than 7 px down into the object return
			// 1 rather than 2.
			if (!dead && posX + 6 - dwidth / 2 <= dx + dwidth / 2 && posX + (frameWidth - 6) + dwidth / 2 >= dx + dwidth / 2 && posY + frameHeight <= (dy + dheight) + 1 && posY + frameHeight >= dy + 7) {
				return 1;
			} else if (!dead && frame > (arcVelocities[arc].length / 2) + 3 && world.selectedItem != 5 && posX + 6 > dx && ((posY + frameHeight) > dy) && (posX + 6) < (dx + dwidth) && ((posY + frameHeight) < dy + 6) || !dead && frame > (arcVelocities[arc].length / 2) + 3 && world.selectedItem != 5 && (posX + (frameWidth - 6)) > dx && ((posY + frameHeight) > dy) && (posX + (frameWidth - 6)) < (dx + dwidth) && ((posY + frameHeight) < dy + 6)) {
				return 2;
			}
		}
		return 0;
	}
	
	public final void onMessage(int message) {
		// Message 1 starts state 1 at frame 0 regardless of support or headBlocked, skipping the
		// checks the jump trigger uses. Message 100 deals a hit, and any other value is ignored.
		if (message == 1) {
			state = 1;
			frame = 0;
			falling = false;
			return;
		}
		if (message == 100) {
			takeHit();
		}
	}	
}
