/*
 * Runs the per-tick behaviour of several kinds of sprite chosen by an integer type: a patrolling
 * walker, a horizontal projectile, a falling drop, hopping pickups, a score popup and a bobbing
 * marker. configure resets every field and picks frames for the type. advance is then called each
 * tick and steps a phase and timer state machine before handing over to Sprite.advance. Most kinds
 * end in the same 17x15 explosion frames. The canvas and stage are held statically, and collisions
 * go through Stage.player and Stage.shooters, whose Shooter.checkHit and onHit let shots damage
 * the walker.
 */
package game;

public final class Enemy extends Sprite {

    /**
     * Shared by all enemies. Every constructor call replaces world and stage for every
     * instance, not only the new one.
     */
    private static GameCanvas world;

    /**
     * advance reads only bobPattern through this reference; the player and the shooter array are
     * reached as static members of Stage instead.
     */
    private static Stage stage;

    /**
     * Gates all of advance, including Sprite.advance. configure sets it true, and advance clears
     * it only for types other than 2, 4, 5 and 6 once they leave the margin around the view, so
     * those four keep running anywhere on the map.
     */
    private boolean onScreen;

    /**
     * Starts false in configure; advance refreshes it only on ticks where the sprite is both on
     * screen and animating, so at other times it keeps its last value.
     */
    protected boolean inView;

    /**
     * Selects the branch in configure and advance; a value with no branch keeps the default frame
     * delay, gets no frame layout and only takes the view checks and Sprite.advance.
     */
    private int type;

    /**
     * Direction taken from configure's dir: 1 moves types 1 and 2 left, and any other value moves
     * them right. Type 2 tests the wall ahead only for 1 or 2, and type 1 flips it between 1 and 2
     * at its limits.
     */
    private int state;

    /**
     * Patrol limits for type 1. Types 2 and 4 overwrite them with the spawn x and y, and advance
     * later passes them to setPosition to respawn.
     */
    private int minX, maxX;

    /**
     * Lifecycle stage, read per type. For type 1, above 6 is active, 2 to 4 are stunned, and 0, 1,
     * 5 and 6 are explosion steps. Types 2 and 4 move while above 0, types 5 and 6 use -1 once
     * collected, and type 8 counts its pause resets up to 5.
     */
    private int phase;

    /**
     * Tick counter used by every branch. In the explosion sequences 0 means set up the frames, 1
     * means they are playing, and 2 or more counts ticks after the last frame.
     */
    private int timer;

    /**
     * Position in stage.bobPattern during the hop of types 5 and 6; setting it to the pattern
     * length ends the hop early.
     */
    private int frameIndex;

    /**
     * Holds a different number per type: type 1's random action roll, type 4's frame delay, type
     * 6's look and later its reward, and type 7's reward taken from dir.
     */
    private int value;

    /**
     * Zero until the score popup starts, then the amount added to world.coins; once it is
     * non-zero, types 5 and 6 stop drawing a new amount.
     */
    protected int reward;


    public Enemy(

            GameCanvas world,

            Stage stage) {

        super(world.spriteSheet);

        Enemy.world = world;

        Enemy.stage = stage;

        // Leaves the sprite stopped; configure calls start once a type has been set up.
        stop();
    }


    /**
     * Every instance field is reset here, so a stopped Enemy can be configured again as any type.
     * left and right are patrol limits, and dir is the start direction and, for type 7, the
     * reward.
     */
    public final void configure(

            int type,

            int x,

            int y,

            int left,

            int right,

            int dir) {

        setImage(world.spriteSheet);

        setPosition(x, y);

        setVelocity(0, 0);

        setFrameDelay(5);

        onScreen = true;

        inView = false;

        this.type = type;

        state = dir;

        minX = left;

        maxX = right;

        phase = 1;

        timer = 0;

        frameIndex = 0;

        reward = 0;

        value = 0;



        if (type == 1) {

            // Walking frames, 25x16. advance swaps them for 27x11 running frames and shifts the
            // position so that the bottom edge and the centre stay put.
            setFrameLayout(0, 28, 0, 0);

            setFrameSize(25, 16);

            // Any phase above 6 is the active state. Each hit from the shooters loop lowers it by
            // one, so three hits bring 9 down to 6.
            phase = 9;
        }

        else if (type == 2) {

            setFrameLayout(120, 55, 0, 0);

            setFrameSize(10, 5);

            // this type respawns at its starting point
            minX = x;

            // maxX holds the spawn y here, not a right limit; the phase 0 branch in advance puts
            // the sprite back at (minX, maxX).
            maxX = y;
        }

        else if (type == 4) {

            // The random delay sets how long the drop hangs. advance starts the fall only when the
            // animation reaches the frame at x 142, which is two 11 px frames past 120.
            value = GameCanvas.randomInt(5, 30);

            setFrameLayout(120, 44, 3, 0);

            setFrameSize(11, 11);

            setFrameDelay(value);

            minX = x;

            maxX = y;
        }

        else if (type == 5) {

            setFrameLayout(189, 41, 0, 0);

            setFrameSize(13, 13);
        }

        else if (type == 6) {

            // Draws 0 to 2 share the 214,28 look, 3 and 4 the 202,41 look, and 5 the 213,42 look.
            // The collection code reads these frame offsets back to pick the reward range.
            value = GameCanvas.randomInt(0, 5);


            switch (value) {


                case 0:


                case 1:


                case 2:

                    setFrameLayout(214, 28, 0, 0);

                    setFrameSize(14, 14);

                    break;


                case 3:


                case 4:

                    setFrameLayout(202, 41, 0, 0);

                    setFrameSize(11, 14);

                    break;


                case 5:

                    setFrameLayout(213, 42, 0, 0);

                    setFrameSize(15, 13);

                    break;

            }
        }

        else if (type == 7) {

            // dir is reused as the coin reward for this type.
            value = dir;
        }

        else if (type == 8) {

            setFrameLayout(205, 55, 0, 0);

            setFrameSize(12, 11);
        }



        start();
    }



    /**
     * Only enemies flagged onScreen get any update, including Sprite.advance at the end. Each type
     * branch runs its own state machine before the common view check.
     */
    public final void advance() {

        // The margin is 32 px left and right and 16 px above and below the view; with camX 100 and
        // viewWidth 160, the sprite counts when its right edge passes 68 and its left edge is
        // under 292.
        if (posX + frameWidth > world.camX - 32

                && posX < world.camX + world.viewWidth + 32

                && posY + frameHeight > world.camY - 16

                && posY < world.camY + world.viewHeight + 16) {

            onScreen = true;
        }
        else if (type != 2

                && type != 4

                && type != 5

                && type != 6) {

            onScreen = false;
        }



        if (onScreen) {



            if (type == 1) {



                // Active: when the timer passes 30, value is rerolled. A roll of 1 selects the
                // 27x11 run at 3 px a tick, and any other roll selects the 25x16 walk at 2 px.
                if (phase > 6) {

                    timer++;

                    if (timer > 30) {

                        value = GameCanvas.randomInt(0, 4);

                        timer = 0;
                    }



                    if (value == 1) {



                        // Frames are swapped only while the animation is on its first frame. The
                        // size checks make the shift happen once per change: from 25x16 the run
                        // frames move 1 px left and 5 px down, and from the 17x15 explosion they
                        // move 5 left and 4 down, keeping the bottom edge and the centre.
                        if (frameOffsetX == baseOffsetX

                                && frameOffsetY == baseOffsetY) {

                            if (state == 1) {

                                setFrameLayout(0, 17, 3, 0);

                                setVelocity(-3, 0);
                            }
                            else {

                                setFrameLayout(81, 17, 3, 0);

                                setVelocity(3, 0);
                            }



                            if (frameWidth == 25

                                    && frameHeight == 16) {

                                setPosition(

                                        posX - 1,

                                        posY + 5);
                            }
                            else if (frameWidth == 17

                                    && frameHeight == 15) {

                                setPosition(

                                        posX - 5,

                                        posY + 4);
                            }



                            setFrameSize(27, 11);
                        }
                    }
                    else {



                        // Reverse of the run switch: from 27x11 the walk frames move 1 right and 5
                        // up, and from 17x15 they move 4 left and 1 up, so 25x16 keeps the same
                        // bottom edge and centre.
                        if (frameOffsetX == baseOffsetX

                                && frameOffsetY == baseOffsetY) {

                            if (state == 1) {

                                setFrameLayout(0, 28, 3, 0);

                                setVelocity(-2, 0);
                            }
                            else {

                                setFrameLayout(75, 28, 3, 0);

                                setVelocity(2, 0);
                            }



                            if (frameWidth == 27

                                    && frameHeight == 11) {

                                setPosition(

                                        posX + 1,

                                        posY - 5);
                            }
                            else if (frameWidth == 17

                                    && frameHeight == 15) {

                                setPosition(

                                        posX - 4,

                                        posY - 1);
                            }



                            setFrameSize(25, 16);
                        }
                    }



                    // turn around at the patrol limits or the map edges
                    if (posX + velocityX <= minX

                            || posX + velocityX < 0) {

                        // Only the velocity is zeroed and the new state stored; movement resumes
                        // the other way on a later tick where the frame switch above runs again.
                        setVelocity(0, 0);

                        state = 2;
                    }

                    // The right map edge in pixels is mapCols * tileWidth; reaching it or maxX
                    // sets state 1, which moves left.
                    if (posX + frameWidth + velocityX >= maxX

                            || posX + frameWidth + velocityX

                                    > world.mapCols * world.tileWidth) {

                        setVelocity(0, 0);

                        state = 1;
                    }



                    // A result of 1 from the player's check sends message 100 and jumps to phase
                    // 6, whose explosion ends in the stunned phase 4.
                    if (Stage.player.checkCollision(

                            type,

                            posX,

                            posY,

                            frameWidth,

                            frameHeight)

                            == 1) {

                        Stage.player.onMessage(100);

                        phase = 6;

                        timer = 0;
                    }


                    // Stage.shooters is scanned from index 1. Each hit lowers phase by one, so a
                    // tick with several hits, or a hit together with the player contact above, can
                    // lower it by more than one.
                    for (int e = 1; e < Stage.shooters.length; e++) {

                        if (Stage.shooters[e].checkHit(

                                type,

                                posX,

                                posY,

                                frameWidth,

                                frameHeight)

                                == 1) {

                            Stage.shooters[e].onHit(100);

                            phase--;

                            timer = 0;
                        }
                    }
                }


                else if (phase >= 2 && phase <= 4) {

                    // Stunned: after 200 ticks the walker goes to phase 5, which explodes and
                    // hides it until the 300-tick respawn.
                    timer++;

                    if (timer >= 200) {

                        phase = 5;

                        timer = 0;
                    }



                    // Coming from the 17x15 explosion, moving 3 px down keeps the bottom edge for
                    // the 16x12 frames; the width changes by only 1 px and gets no shift.
                    if (frameWidth == 17

                            && frameHeight == 15) {

                        setPosition(posX, posY + 3);
                    }

                    setVelocity(0, 0);

                    setFrameSize(16, 12);



                    // Each lower phase shows the frame 16 px further right, from 153 at phase 4 to
                    // 185 at phase 2.
                    switch (phase) {


                        case 2:

                            setFrameLayout(185, 54, 0, 0);

                            break;


                        case 3:

                            setFrameLayout(169, 54, 0, 0);

                            break;


                        case 4:

                            setFrameLayout(153, 54, 0, 0);

                            break;

                    }



                    // A result of 2 from the player lowers the stun by one and passes the type to
                    // the player; from phase 2 this reaches 1.
                    if (Stage.player.checkCollision(

                            type,

                            posX,

                            posY,

                            frameWidth,

                            frameHeight)

                            == 2) {

                        Stage.player.onMessage(type);

                        phase--;
                    }



                    // Resetting the timer lets the phase 1 explosion below do its frame setup on
                    // the next tick. The sound plays only when settings[5] is non-zero.
                    if (phase == 1) {

                        timer = 0;

                        if (GameCanvas.settings[5] != 0) {

                            GameCanvas.playSound(1, 1);
                        }
                    }
                }


                else if (phase == 0

                        || phase == 1

                        || phase == 5

                        || phase == 6) {



                    // Frame setup for the explosion. Each shift centres the 17x15 frame and keeps
                    // the bottom edge: from 25x16 it moves 25/2 - 8 = 4 px right and 1 down. A
                    // sprite that is already 17x15, as on the respawn from phase 0, matches none
                    // of the sizes and stays put.
                    if (timer == 0) {



                        if (frameWidth == 25

                                && frameHeight == 16) {

                            setPosition(

                                    posX + (frameWidth / 2 - 8),

                                    posY + 1);
                        }
                        else if (frameWidth == 27

                                && frameHeight == 11) {

                            setPosition(

                                    posX + (frameWidth / 2 - 8),

                                    posY - 4);
                        }
                        else if (frameWidth == 16

                                && frameHeight == 12) {

                            setPosition(

                                    posX - (8 - frameWidth / 2),

                                    posY - 3);
                        }



                        setFrameLayout(0, 44, 3, 0);

                        setVelocity(0, 0);

                        setFrameSize(17, 15);

                        timer = 1;
                    }



                    // the last frame of the explosion has been shown
                    if (timer == 1

                            && frameOffsetX

                                    >= baseOffsetX + frameWidth * (frameCount - 1)

                            && frameTimer >= frameDelay) {

                        // Phase 0 is the respawn effect and returns to the active phase 9. Phase 1
                        // is the kill and spawns sparks at the top centre. Phase 5 just hides, and
                        // phase 6 comes back visible as the stunned phase 4.
                        if (phase == 0) {

                            phase = 9;

                            timer = 0;

                            setVisible(true);
                        }
                        else if (phase == 1) {

                            setVisible(false);



                            Stage.spawnSparks(

                                    posX + frameWidth / 2,

                                    posY);
                        }
                        else if (phase == 5) {

                            setVisible(false);
                        }
                        else if (phase == 6) {

                            phase = 4;

                            timer = 0;

                            setVisible(true);
                        }

                        // This runs for every phase, including those just reset above, so phases 0
                        // and 6 leave this tick with timer 3 after the increment below, and their
                        // next state counts on from there.
                        timer = 2;
                    }



                    if (timer >= 2) {

                        timer++;
                    }

                    // Phases 1 and 5 stay hidden from tick 22 to tick 300, then phase 0 replays
                    // the explosion as the respawn.
                    if (timer >= 22

                            && timer < 300) {

                        setVisible(false);
                    }
                    else if (timer >= 300) {

                        phase = 0;

                        timer = 0;

                        setVisible(true);
                    }
                }
            }



            else if (type == 2) {



                // The projectile moves 2 px a tick. A tile type of 9 or less at mid height on the
                // leading edge, or the map edge, ends it in phase 0.
                if (phase > 0) {



                    if (state == 1) {

                        setVelocity(-2, 0);
                    }
                    else {

                        setVelocity(2, 0);
                    }



                    // && binds tighter than ||, so each state is paired with its own edge test.
                    if (state == 1

                            && world.tileTypeAt(

                                    posX + velocityX,

                                    posY + frameHeight / 2)

                                    <= 9

                            || state == 2

                            && world.tileTypeAt(

                                    posX + frameWidth + velocityX,

                                    posY + frameHeight / 2)

                                    <= 9

                            || posX + velocityX < 0

                            || posX + frameWidth + velocityX

                            > world.mapCols * world.tileWidth) {

                        phase = 0;
                    }



                    // With selectedItem 3, a box 4 px wider and 15 px taller is tested first. Both
                    // checks run on the same tick because phase is not read again, so the larger
                    // box only avoids message 100 when it matches on an earlier tick than the
                    // normal box.
                    if (world.selectedItem == 3

                            && Stage.player.checkCollision(

                                    type,

                                    posX,

                                    posY,

                                    frameWidth + 4,

                                    frameHeight + 15)

                            == 1) {

                        phase = 0;
                    }



                    if (Stage.player.checkCollision(

                            type,

                            posX,

                            posY,

                            frameWidth,

                            frameHeight)

                            == 1) {

                        Stage.player.onMessage(100);

                        phase = 0;
                    }
                }
                else {



                    // The explosion is centred on the 10x5 shot: it moves 8 - 5 = 3 px left and 7
                    // - 2 = 5 px up.
                    if (timer == 0) {

                        setPosition(

                                posX - (8 - frameWidth / 2),

                                posY - (7 - frameHeight / 2));



                        setFrameLayout(0, 44, 3, 0);

                        setVelocity(0, 0);

                        setFrameSize(17, 15);

                        timer = 1;
                    }



                    if (timer == 1

                            && frameOffsetX

                                    >= baseOffsetX + frameWidth * (frameCount - 1)

                            && frameTimer >= frameDelay) {

                        // Hidden at its spawn point, the shot waits until the timer passes 80,
                        // then restores its frames and fires again; nothing in this branch stops
                        // it.
                        setVisible(false);

                        setPosition(minX, maxX);

                        timer = 2;
                    }



                    if (timer >= 2) {

                        timer++;
                    }

                    if (timer > 80) {

                        setFrameLayout(120, 55, 0, 0);

                        setFrameSize(10, 5);

                        setVisible(true);

                        phase = 1;

                        timer = 0;
                    }
                }
            }



            else if (type == 4) {



                // Hanging, then falling at 3 px a tick. Once it is falling, the layout is pinned
                // to the frame at 142.
                if (phase > 0) {



                    if (frameOffsetX == 142

                            && frameOffsetY == 44) {

                        setVelocity(0, 3);
                    }

                    if (velocityY > 0) {

                        setFrameLayout(142, 44, 0, 0);
                    }



                    // Landing is tested at the bottom centre one step ahead; a tile type of 9 or
                    // less ends the fall.
                    if (world.tileTypeAt(

                            posX + frameWidth / 2,

                            posY + frameHeight + velocityY)

                            <= 9) {

                        phase = 0;
                    }



                    // This is the same enlarged test as type 2, without the extra width.
                    if (world.selectedItem == 3

                            && Stage.player.checkCollision(

                                    type,

                                    posX,

                                    posY,

                                    frameWidth,

                                    frameHeight + 15)

                            == 1) {

                        phase = 0;
                    }



                    if (Stage.player.checkCollision(

                            type,

                            posX,

                            posY,

                            frameWidth,

                            frameHeight)

                            == 1) {

                        Stage.player.onMessage(100);

                        phase = 0;
                    }
                }
                else {



                    // Splash frames, 23x9, centred and bottom-aligned: an 11x11 drop moves 11 - 5
                    // = 6 px left and 11 - 9 = 2 px down.
                    if (timer == 0) {

                        setPosition(

                                posX - (11 - frameWidth / 2),

                                posY + (frameHeight - 9));



                        setFrameLayout(51, 44, 3, 0);

                        setVelocity(0, 0);

                        setFrameSize(23, 9);

                        setFrameDelay(5);

                        timer = 1;
                    }



                    if (timer == 1

                            && frameOffsetX

                                    >= baseOffsetX + frameWidth * (frameCount - 1)

                            && frameTimer >= frameDelay) {

                        // Back at the spawn point, the drop gets a new delay drawn from 10 to 40,
                        // so later drops hang for a different time than the first, which used 5 to
                        // 30.
                        setVisible(false);

                        setPosition(minX, maxX);



                        value = GameCanvas.randomInt(10, 40);

                        setFrameLayout(120, 44, 3, 0);

                        setFrameSize(11, 11);

                        setFrameDelay(value);

                        setVisible(true);

                        phase = 1;

                        timer = 0;
                    }
                }
            }



            else if (type >= 5 && type <= 6) {



                if (phase > 0) {



                    // hop along the bob pattern, then wait to be collected
                    if (frameIndex

                            < stage.bobPattern.length) {

                        setVelocity(

                                velocityX,

                                stage.bobPattern[frameIndex]);

                        frameIndex++;
                    }
                    else if (Stage.player.checkCollision(

                            type,

                            posX,

                            posY,

                            frameWidth,

                            frameHeight)

                            == 1) {



                        // Collection is possible only once the hop is over, since this is the else
                        // of the pattern test. Type 5 also adds a life, and phase -1 marks the
                        // collection for the reward code.
                        if (type == 5) {

                            world.lives++;
                        }

                        phase = -1;

                        timer = 0;
                    }



                    // Horizontal speed is reversed at tile type 4 on either side or at the map
                    // edges.
                    if (world.tileTypeAt(

                            posX + velocityX,

                            posY + frameHeight / 2)

                            == 4

                            || world.tileTypeAt(

                                    posX + frameWidth + velocityX,

                                    posY + frameHeight / 2)

                                    == 4

                            || posX + velocityX < 0

                            || posX + frameWidth + velocityX

                            > world.mapCols * world.tileWidth) {

                        velocityX = -velocityX;
                    }



                    // Landing is allowed from the middle of the pattern plus two steps, e.g. from
                    // index 12 of a 20-entry pattern. It needs a tile of type 9 or less at the
                    // bottom centre and one of 10 or more 4 px higher; the hop then ends with the
                    // sprite lifted 1 px.
                    if (frameIndex

                            >= stage.bobPattern.length / 2 + 2

                            && world.tileTypeAt(

                                    posX + frameWidth / 2,

                                    posY + frameHeight)

                                    <= 9

                            && world.tileTypeAt(

                                    posX + frameWidth / 2,

                                    posY + (frameHeight - 4))

                                    >= 10) {

                        setVelocity(0, 0);

                        posY--;

                        frameIndex = stage.bobPattern.length;
                    }



                    // phase is read again because the collection above may have set -1; without
                    // this, the timer would reach 1 on that tick and skip the explosion setup at
                    // timer 0. Uncollected pickups time out after 150 ticks.
                    if (phase > 0) {

                        if (timer < 150) {

                            timer++;
                        }
                        else {

                            phase = 0;

                            timer = 0;
                        }
                    }
                }
                else {



                    // The amount is drawn while reward is still 0, which includes the first tick
                    // after collection. Draws under the floor are raised to it, e.g. 37 becomes
                    // 100 for the first type 6 look.
                    if (phase < 0

                            && reward == 0) {

                        if (type == 5) {

                            value = 500;
                        }
                        else if (frameOffsetX == 214 && frameOffsetY == 28) {

                            value = GameCanvas.randomInt(0, 499);

                            if (value < 100) {

                                value = 100;
                            }
                        }
                        else if (frameOffsetX == 202 && frameOffsetY == 41) {

                            value = GameCanvas.randomInt(0, 999);

                            if (value < 500) {

                                value = 500;
                            }
                        }
                        else if (frameOffsetX == 213 && frameOffsetY == 42) {

                            value = GameCanvas.randomInt(0, 1500);

                            if (value < 1000) {

                                value = 1000;
                            }
                        }
                    }



                    if (timer == 0) {

                        setPosition(

                                posX - (8 - frameWidth / 2),

                                posY - (7 - frameHeight / 2));



                        setFrameLayout(0, 44, 3, 0);

                        setVelocity(0, 0);

                        setFrameSize(17, 15);

                        timer = 1;
                    }



                    if (timer == 1

                            && frameOffsetX

                                    >= baseOffsetX + frameWidth * (frameCount - 1)

                            && frameTimer >= frameDelay) {

                        timer = 2;
                    }



                    if (timer >= 2) {

                        timer++;



                        // Only collected pickups, in phase -1, show a score; a timed-out pickup
                        // stops right after its explosion.
                        if (phase < 0) {



                            if (timer == 3) {

                                // Runs once, at timer 3. Type 5 adds 500 coins as well as its
                                // life. The popup rises 1 px a tick and is 6 px wide per digit,
                                // e.g. 18 px for 500.
                                reward = value;

                                world.coins += reward;



                                // center the score text by its digit count
                                if (reward <= 9) {

                                    setPosition(posX + 5, posY);
                                }
                                else if (reward >= 10

                                        && reward <= 99) {

                                    setPosition(posX + 2, posY);
                                }
                                else if (reward >= 100

                                        && reward <= 999) {

                                    setPosition(posX - 2, posY);
                                }
                                else {

                                    setPosition(posX - 5, posY);
                                }



                                setFrameLayout(51, 53, 0, 0);

                                setVelocity(0, -1);

                                setFrameSize(

                                        6 * String.valueOf(reward).length(),

                                        7);
                            }
                        }
                        else {

                            stop();
                        }
                    }

                    // The popup lasts until tick 40, about 37 ticks after it appears.
                    if (timer > 40) {

                        stop();
                    }
                }
            }



            else if (type == 7) {



                // The explosion is centred on a tile at the position: with 16x16 tiles that is 8 -
                // 8 = 0 px across and 8 - 7 = 1 px up.
                if (timer == 0) {

                    setPosition(

                            posX - (8 - world.tileWidth / 2),

                            posY - (world.tileHeight / 2 - 7));



                    setFrameLayout(0, 44, 3, 0);

                    setVelocity(0, 0);

                    setFrameSize(17, 15);

                    timer = 1;
                }



                if (timer == 1

                        && frameOffsetX

                                >= baseOffsetX + frameWidth * (frameCount - 1)

                        && frameTimer >= frameDelay) {

                    timer = 2;
                }



                if (timer >= 2) {

                    timer++;



                    // This is the same popup as a collected pickup, paying the dir value given to
                    // configure; type 7 ignores phase and plays this sequence straight away.
                    if (timer == 3) {

                        reward = value;

                        world.coins += reward;



                        if (reward <= 9) {

                            setPosition(posX + 5, posY);
                        }
                        else if (reward >= 10

                                && reward <= 99) {

                            setPosition(posX + 2, posY);
                        }
                        else if (reward >= 100

                                && reward <= 999) {

                            setPosition(posX - 2, posY);
                        }
                        else {

                            setPosition(posX - 5, posY);
                        }



                        setFrameLayout(51, 53, 0, 0);

                        setVelocity(0, -1);

                        setFrameSize(

                                6 * String.valueOf(reward).length(),

                                7);
                    }
                }

                if (timer > 40) {

                    stop();
                }
            }



            else if (type == 8) {



                // While the world is paused, the first ticks pin the sprite to (34, 9) and restart
                // the cycle. phase goes from 1 to 5, so this happens four times per configure.
                if (world.paused

                        && phase < 5) {

                    timer = 0;

                    setPosition(34, 9);

                    phase++;
                }



                timer++;

                if (timer > 6) {

                    timer = 1;
                }



                // bob up and down in a six-tick cycle
                if (timer >= 1

                        && timer <= 3) {

                    // Three ticks up 2 px and three ticks down 2 px bring the offset back to zero
                    // every six ticks.
                    setPosition(posX, posY - 2);
                }
                else if (timer >= 4

                        && timer <= 6) {

                    setPosition(posX, posY + 2);
                }



                if (world.autoPlay) {

                    // autoPlay stops the sprite at once.
                    stop();
                }
            }



            // inView only changes while animating. It uses the view shrunk by 2 px on each side.
            if (animating) {

                if (posX + frameWidth > world.camX + 2

                        && posX < world.camX + world.viewWidth - 2

                        && posY + frameHeight > world.camY + 2

                        && posY < world.camY + world.viewHeight - 2) {

                    inView = true;
                }
                else {

                    inView = false;
                }
            }



            // Sprite's own step runs only here, after the type code has set velocity and frames,
            // so an enemy with onScreen false is not advanced at all.
            super.advance();
        }

    }

}
