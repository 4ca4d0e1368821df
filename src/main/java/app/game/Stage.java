/*
 * Drives the play field's shared objects each frame: one Player, six Enemy slots and fifteen
 * Bullet slots, all held in static arrays. Input arrives through setKey into four key flags;
 * update turns them into movement, lean pose and ramping counters, clamps screen.health to 0 to 3,
 * then updates every active object. render draws objects by shifting each from world to screen
 * coordinates and back. Enemy and bullet slots are handed out by cursors that only take the slot
 * they point at; the last three bullet slots are kept for spawnWave.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Stage
{
	private static GameScreen screen;
	public static Player player;
	public static Enemy[] enemies;
	private static Bullet[] bullets;
	/**
	 * Lean step from -3 to 3, set by update as swingSpeed crosses thresholds, and 0 when no
	 * direction key is held.
	 */
	protected int pose;
	/**
	 * Slot spawnEnemy will try next; update steps it past an active slot once per frame and wraps
	 * it to 0 after the end.
	 */
	private int enemyIndex;
	/**
	 * Flags set by setKey: index 0 moves with direction 1, index 1 with direction 2, index 2
	 * drives fireTimer, index 3 drives crouchTimer.
	 */
	protected boolean[] keys = {
		false,
		false,
		false,
		false
	};

	/**
	 * Signed hold counter: falls to -20 while key 0 is held and rises to 20 while key 1 is held.
	 */
	protected int swingSpeed;
	/**
	 * Each of these timers counts frames up to 10 while its condition holds and drops to 0 when it
	 * stops.
	 */
	protected int fireTimer;
	protected int leftTimer;
	protected int comboTimer;
	protected int crouchTimer;
	/**
	 * Sixteen offsets stepping from -3 to 3, two frames per value except 0, which has four.
	 */
	protected byte[] bobOffsets = {
		-3,
		-3,
		-2,
		-2,
		-1,
		-1,
		0,
		0,
		0,
		0,
		1,
		1,
		2,
		2,
		3,
		3
	};

	/**
	 * Bullet slot spawnBullet will try next; bounded by bullets.length - 3, so it only covers
	 * slots 0 to 11.
	 */
	private int bulletIndex;
	protected byte[] jumpOffsets = {
		-4,
		-4,
		-3,
		-3,
		-2,
		-2,
		-2,
		0,
		0,
		0,
		0,
		2,
		2,
		2,
		3,
		3,
		4,
		4
	};

	/**
	 * All slots are created before reset so reset can clear them and place the initial enemy and
	 * bullet; because the arrays are static, a new Stage replaces those of any earlier one.
	 */
	public Stage(GameScreen gameScreen)
	{
		player = new Player(gameScreen, this);
		enemies = new Enemy[6];

		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Enemy(gameScreen, this);
		}
		bullets = new Bullet[15];

		for (int i = 0; i < bullets.length; i++) {
			bullets[i] = new Bullet(gameScreen, this);
		}
		screen = gameScreen;
		reset();
	}

	public final void update()
	{
		// The cursor moves at most one slot per frame and only past an active enemy; once past the
		// end it returns to 0 on the next frame.
		if (this.enemyIndex < enemies.length)
		{
			if (enemies[this.enemyIndex].isActive()) {
				this.enemyIndex += 1;
			}
		}
		else {
			this.enemyIndex = 0;
   		}
		if ((this.keys[0] == true) || (this.keys[1] == true)) {

			player.standing = false;
		} else {
			player.standing = true;
		}
		// Key 0 is checked first, so it wins when both direction keys are held.
		if (this.keys[0] == true)
		{
			player.moving = true;
			player.direction = 1;
			// Reversing from the other direction restarts the count at 0 so the pose rebuilds from
			// the first step.
			if (this.swingSpeed > 0) {
				this.swingSpeed = 0;
			}
			if (this.swingSpeed > -20) {
				this.swingSpeed -= 1;
			}
			// pose changes only on the exact frames swingSpeed hits -1, -5 or -9: holding key 0
			// gives -1 after 1 frame, -2 after 5, -3 after 9, and stays -3 down to -20.
			switch (this.swingSpeed)
			{
			case -9:
				this.pose = -3;
				break;
			case -5:
				this.pose = -2;
				break;
			case -1:
				this.pose = -1;
			}
		}
		else if (this.keys[1] == true)
		{
			player.moving = true;
			player.direction = 2;
			if (this.swingSpeed < 0) {
				this.swingSpeed = 0;
			}
			if (this.swingSpeed < 20) {
				this.swingSpeed += 1;
			}
			switch (this.swingSpeed)
			{
			case 1:
				this.pose = 1;
				break;
			case 5:
				this.pose = 2;
				break;
			case 9:
				this.pose = 3;
			}
		}
		else
		{
			player.moving = false;
			this.pose = 0;
			this.swingSpeed = 0;
		}
		if (this.keys[2] == true)
		{
			if (this.fireTimer < 10) {
				this.fireTimer += 1;
			}
		}
		else {
			this.fireTimer = 0;
		}if (this.keys[3] == true)
		{
			if (this.crouchTimer < 10) {
				this.crouchTimer += 1;
			}
		}
		else {
			this.crouchTimer = 0;
		}if ((player.moving == true) && (screen.level == 2) && (player.direction == 1))
		{
			if (this.leftTimer < 10) {
				this.leftTimer += 1;
			}
		}
		else {
			this.leftTimer = 0;
		}if ((player.moving == true) && (screen.level == 2) && (player.direction == 2))
		{
			if (this.comboTimer < 10) {
				this.comboTimer += 1;
			}
		}
		else {
			this.comboTimer = 0;
		}
		// Health is clamped to 0 to 3; reaching 0 marks the player dead and ends invulnerability.
		if (screen.health <= 0)
		{
			screen.health = 0;
			player.invulnerable = false;
			player.dead = true;
		}
		if (screen.health > 3) {
			screen.health = 3;
		}
		if (player.isActive()) {
			player.update();
		}
		// Runs after player.update so enemy 0 follows the player's new position and frame this
		// same frame.
		positionFirstEnemy();

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].isActive()) {
				enemies[i].update();
			}
		}
		// Wraps at 12 rather than 15 so the cursor never reaches the three slots spawnWave uses.
		if (this.bulletIndex < bullets.length - 3)
		{
			if (bullets[this.bulletIndex].isActive()) {
				this.bulletIndex += 1;
			}
		}
		else {
			this.bulletIndex = 0;
		}

		for (int i = 0; i < bullets.length; i++) {
			if (bullets[i].isActive()) {
				bullets[i].update();
			}
		}
	}

	public static void render(Graphics g)
	{
		// Each object is moved from world to screen coordinates for drawing, then moved back.
		for (int i = 0; i < bullets.length; i++)
		{
			if ((bullets[i].isAlive()) && (bullets[i].visible))
			{
				bullets[i].x -= screen.scrollX;bullets[i].y -= screen.scrollY;

				bullets[i].x += screen.cameraX;bullets[i].y += screen.cameraY;

				// A bullet with a nonzero value is shown as that number through drawText instead
				// of its sprite.
				if (bullets[i].value == 0) {
					bullets[i].render(g);
				} else {
					screen.drawText(g, String.valueOf(bullets[i].value), bullets[i].x, bullets[i].y, String.valueOf(bullets[i].value).length(), 1);

				}
				bullets[i].x -= screen.cameraX;bullets[i].y -= screen.cameraY;

				bullets[i].x += screen.scrollX;bullets[i].y += screen.scrollY;
			}
		}

		if (player.isVisible())
		{
			player.x -= screen.scrollX;player.y -= screen.scrollY;

			player.x += screen.cameraX;player.y += screen.cameraY;

			// While invulnerable the player is drawn only on frames where blink is 1, which makes
			// it flash.
			if ((player.invulnerable == false) || ((player.invulnerable == true) && (player.blink == 1))) {
				player.render(g);
			}
			player.x -= screen.cameraX;player.y -= screen.cameraY;

			player.x += screen.scrollX;player.y += screen.scrollY;

		}

		for (int i = 0; i < enemies.length; i++)
		{
			if (enemies[i].isAlive())
			{
				enemies[i].x -= screen.scrollX;enemies[i].y -= screen.scrollY;

				enemies[i].x += screen.cameraX;enemies[i].y += screen.cameraY;

				// An enemy in state 1 is drawn only on levels 1, 3 and 5, or on level 6 while
				// attackFrame exceeds 10, and only when the player is neither dead nor
				// invulnerable, or is invulnerable on a blink frame.
				if (enemies[i].state == 1)
				{
					if (((!player.dead) && (!player.invulnerable)) || ((player.invulnerable == true) && (player.blink == 1))) {
						if ((screen.level == 1) || (screen.level == 3) || (screen.level == 5) || ((screen.level == 6) && (player.attackFrame > 10))) {
							enemies[i].render(g);
						}
					}
				}
				else {
					enemies[i].render(g);
				}
				enemies[i].x -= screen.cameraX;enemies[i].y -= screen.cameraY;

				enemies[i].x += screen.scrollX;enemies[i].y += screen.scrollY;

			}
		}
	}

	/**
	 * Cursors are zeroed before the spawns below, so enemy type 1 at (-25, -25) and bullet type 8
	 * at (146, 203) both target slot 0 and are dropped if that slot is still active.
	 */
	public final void reset()
	{
		this.pose = 0;
		this.enemyIndex = 0;
		this.swingSpeed = 0;
		this.fireTimer = 0;
		this.leftTimer = 0;
		this.comboTimer = 0;
		this.crouchTimer = 0;

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].isActive()) {
				enemies[i].reset();
			}
		}
		spawnEnemy(1, -25, -25);

		this.bulletIndex = 0;

		for (int i = 0; i < bullets.length; i++) {
			if (bullets[i].isActive()) {
				bullets[i].reset();
			}
		}
		spawnBullet(8, 146, 203, 0, 0, 0);
	}

	/**
	 * Uses only the slot under the cursor: if that slot is active or the cursor is past the end,
	 * the spawn is dropped instead of searching for a free slot.
	 */
	public final void spawnEnemy(int type, int x, int y)
	{
		if ((this.enemyIndex >= enemies.length) || 
				(enemies[this.enemyIndex].isActive())) {
			return;
		}

		enemies[this.enemyIndex].spawn(type, x, y);
		this.enemyIndex += 1;
	}

	/**
	 * While enemy 0 is in state 1, attaches it to the player: each level picks a frame, hitbox and
	 * offset, choosing one of two placements by player.frame group (0, 21, 42, 63 versus 84, 105,
	 * 126, 147). Example on level 3: frame 84 puts it at player.x - 1, player.y - 9. Any other
	 * frame leaves the position set by an earlier call.
	 */
	public static void positionFirstEnemy()
	{
		if (enemies[0].state == 1)
		{
			if (screen.level == 1)
			{
				enemies[0].setHitbox(18, 11);

				if ((player.frame == 0) || (player.frame == 21) || (player.frame == 42) || (player.frame == 63))
				{
					enemies[0].setFrame(171, 41, 0, 0);

					enemies[0].x = (player.x + 3);
				}
				if ((player.frame == 84) || (player.frame == 105) || (player.frame == 126) || (player.frame == 147))
				{
					enemies[0].setFrame(153, 41, 0, 0);

					enemies[0].x = player.x;
				}

				switch (player.frame)
				{
				case 21:
				case 63:
				case 105:
				case 147:
					enemies[0].y = (player.y - 7);

					break;
				case 0:
				case 84:
					enemies[0].y = (player.y - 6);

					break;
				case 126:
				case 42:
					enemies[0].y = (player.y - 5);
				}
			}
			else if (screen.level == 3)
			{
				enemies[0].setFrame(192, 18, 0, 0);
				enemies[0].setHitbox(19, 19);

				if ((player.frame == 0) || (player.frame == 21) || (player.frame == 42) || (player.frame == 63))
				{
					enemies[0].setPosition(player.x + 3, player.y - 9);
				}
				if ((player.frame == 84) || (player.frame == 105) || (player.frame == 126) || (player.frame == 147))
				{
					enemies[0].setPosition(player.x - 1, player.y - 9);
				}

			}
			else if (screen.level == 5)
			{
				enemies[0].setFrame(179, 18, 0, 0);
				enemies[0].setHitbox(13, 23);

				if ((player.frame == 0) || (player.frame == 21) || (player.frame == 42) || (player.frame == 63)) {
					enemies[0].setPosition(player.x + 7, player.y - 16);
				}
				if ((player.frame == 84) || (player.frame == 105) || (player.frame == 126) || (player.frame == 147)) {
					enemies[0].setPosition(player.x - 1, player.y - 16);
				}
			}
			else if (screen.level == 6) {
				// On level 6 the enemy is placed and the attack flag is set only while attackFrame
				// exceeds 10.
				if (player.attackFrame > 10)
				{
					player.attacking = true;

					enemies[0].setPosition(player.x - 1, player.y - 11);

					enemies[0].setFrame(189, 0, 0, 0);
					enemies[0].setHitbox(23, 18);
				}
				else {
					player.attacking = false;
				}
			}
			// On every level but 6 the attack state is cleared each frame while enemy 0 is in
			// state 1.
			if (screen.level != 6) {
				player.attacking = false;
				player.attackFrame = 0;
			}
		}
	}

	/**
	 * key must be 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public final void setKey(int key, boolean value)
	{
		this.keys[key] = value;
	}

	public final void spawnBullet(int type, int x, int y, int speedX, int speedY, int value)
	{
		// Like spawnEnemy, it only tries the cursor slot, and stops at slot 11 so the last three
		// slots stay free for spawnWave.
		if ((this.bulletIndex >= bullets.length - 3) || 
				(bullets[this.bulletIndex].isActive())) {
			return;
		}
		bullets[this.bulletIndex].spawn(type, x, y, speedX, speedY, value);
		this.bulletIndex += 1;
	}

	public static void spawnWave(int x, int y)
	{
		// The last three slots are reserved for this wave.
		for (int i = bullets.length - 3; i < bullets.length; i++)
		{
			// The roll's range narrows as health falls (0 to 50, then 25, then 10), and only a
			// roll of 0 can pick type 5.
			int min = 0;
			int max = 0;

			if (screen.health == 3) {
				min = 0;
				max = 50;
			}
			else if (screen.health == 2) {
				min = 0;
				max = 25;
			}
			else {
				min = 0;
				max = 10;
			}
			int chance = GameScreen.randomInt(min, max);

			if (!bullets[i].isActive())
			{
				// A zero roll gives type 5 only below full health; every other case spawns type 6,
				// and occupied slots are skipped.
				if (chance == 0)
				{
					if (screen.health < 3) {
						bullets[i].spawn(5, x - 6, y, 0, 0, 0);
					}
					else
						bullets[i].spawn(6, x - 6, y, 0, 0, 0);
				}
				else
				{
					bullets[i].spawn(6, x - 6, y, 0, 0, 0);
				}
				// The three slots fan out vertically with speedY -2, 0 and 2 for slots 12, 13 and
				// 14.
				if (i == bullets.length - 3) {
					bullets[i].speedY = -2;
				}
				else if (i == bullets.length - 2) {
					bullets[i].speedY = 0;
				}
				else
					bullets[i].speedY = 2;
			}
		}
	}
}
