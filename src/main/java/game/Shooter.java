/*
 * Runs short-lived shots and effects. Type 1 switches world.selectedItem from 5 back to 1 when the
 * point 18 px below it leaves the map top or meets tile type 21 or a type of 9 or less. Type 2 is
 * a one-shot splash. Types 3 and 4 are left and right shots that sway along stage.swayPattern,
 * explode on ground or on a hit, and then stop. spawn sets the type and frames, and advance runs
 * each tick, ending with a view-based visibility check and Sprite.advance. Enemy calls checkHit
 * and onHit.
 */
package game;

public final class Shooter extends Sprite {

    private static GameCanvas world;

    private static Stage stage;

    protected int type;

    /**
     * For types 3 and 4, 0 means in flight, 1 impact and 2 exploding until the last frame.
     */
    private int phase;

    /**
     * Index of the next stage.swayPattern entry, used as vertical speed.
     */
    private int index;

    /**
     * True from spawn until a tick where the shot already has horizontal speed and
     * Stage.player.ready is set; only spawn turns it back on.
     */
    private boolean moving;


    public Shooter(

            GameCanvas world,

            Stage stage) {

        super(world.spriteSheet);

        Shooter.world = world;

        Shooter.stage = stage;

        // The shot stays stopped until spawn starts it.
        stop();
    }




    /**
     * Types other than 2, 3 and 4 start with no frame layout of their own.
     */
    public final void spawn(int type, int x, int y) {

        setImage(world.spriteSheet);

        setPosition(x, y);

        setFrameDelay(5);

        this.type = type;

        phase = 0;

        index = 0;

        moving = true;



        if (type == 2) {

            setFrameLayout(51, 44, 3, 0);

            setFrameSize(23, 9);
        }
        else if (type == 3) {

            setFrameLayout(151, 32, 0, 0);

            setFrameSize(14, 8);
        }
        else if (type == 4) {

            setFrameLayout(165, 32, 0, 0);

            setFrameSize(14, 8);
        }
        else {

            start();

            return;
        }

        start();
    }



    public final void advance() {

        if (type == 1) {



            if (world.selectedItem == 5) {

                if (posY + 18 < 0

                        || world.tileTypeAt(

                                posX + frameWidth / 2,

                                posY + 18) <= 9

                        || world.tileTypeAt(

                                posX + frameWidth / 2,

                                posY + 18)

                                == 21) {

                    world.selectedItem = 1;
                }
            }
        }



        else if (type == 2) {

            // Plays its animation once and stops on the last frame.
            if (frameOffsetX

                    >= baseOffsetX + frameWidth * (frameCount - 1)

                    && frameTimer >= frameDelay) {

                stop();
            }
        }



        else if (type == 3

                || type == 4) {



            if (phase == 0) {



                // velocityX still holds last tick's value here, since it is set below.
                if (velocityX != 0

                        && Stage.player.ready) {

                    moving = false;
                }



                // add the player's speed while it keeps moving with the shot
                if (type == 3) {

                    if (moving

                            && Stage.player.pressed) {

                        // A player velocityX of -2 gives -(3 - -2) = -5, while +2 gives -1.
                        setVelocity(

                                -(3 - Stage.player.velocityX),

                                stage.swayPattern[index]);
                    }
                    else {

                        setVelocity(

                                -3,

                                stage.swayPattern[index]);
                    }



                    // The array is read before this bound check, so swayPattern needs at least one
                    // entry. The index reaches the length on the read of the last entry, and phase
                    // 1 then stops further reads.
                    if (index < stage.swayPattern.length) {

                        index++;
                    }
                }
                else if (type == 4) {

                    if (moving

                            && Stage.player.pressed) {

                        setVelocity(

                                3 + Stage.player.velocityX,

                                stage.swayPattern[index]);
                    }
                    else {

                        setVelocity(

                                3,

                                stage.swayPattern[index]);
                    }



                    if (index < stage.swayPattern.length) {

                        index++;
                    }
                }



                if (index

                        >= stage.swayPattern.length) {

                    phase = 1;
                }



                // Each shot checks the bottom corner on its leading side: left for type 3, right
                // for type 4.
                if (type == 3

                        && world.tileTypeAt(

                                posX,

                                posY + frameHeight)

                                <= 9

                        || type == 4

                        && world.tileTypeAt(

                                posX + frameWidth,

                                posY + frameHeight)

                                <= 9) {

                    phase = 1;
                }
            }



            else if (phase == 1) {

                // Centres the 17x15 explosion on the shot: a 14x8 shot moves 8 - 7 = 1 px left and
                // 7 - 4 = 3 px up.
                setPosition(

                        posX - (8 - frameWidth / 2),

                        posY - (7 - frameHeight / 2));



                setFrameLayout(0, 44, 3, 0);

                setVelocity(0, 0);

                setFrameSize(17, 15);

                phase = 2;
            }



            // the last frame of the explosion has been shown
            else if (frameOffsetX

                    >= baseOffsetX + frameWidth * (frameCount - 1)

                    && frameTimer >= frameDelay) {

                stop();
            }
        }



        if (animating) {

            // Visibility is recomputed each tick while animating, using the view inset by 2 px on
            // each side.
            if (posX + frameWidth > world.camX + 2

                    && posX < world.camX + world.viewWidth - 2

                    && posY + frameHeight > world.camY + 2

                    && posY < world.camY + world.viewHeight - 2) {

                setVisible(true);
            }
            else {

                setVisible(false);
            }
        }



        super.advance();
    }




    /**
     * Only enemy type 1 is tested, and only 3 and 4 shots in flight can hit. The enemy's centre x
     * must lie within the shot's span widened by half the enemy width: a shot at 100, 14 wide, and
     * an enemy at 90, 25 wide, give 88 <= 102 <= 126. The shot's bottom edge must also lie within
     * the enemy's height.
     */
    public final int checkHit(

            int type,

            int x,

            int y,

            int width,

            int height) {

        if (type == 1) {



            if (this.type == 3

                    || this.type == 4) {



                if (phase == 0) {



                    if (posX - width / 2

                            <= x + width / 2

                            && posX + frameWidth + width / 2

                                    >= x + width / 2

                            && posY + frameHeight <= y + height

                            && posY + frameHeight >= y) {

                        return 1;
                    }
                }
            }
        }

        return 0;
    }


    /**
     * Only message 100 affects the 3 and 4 types. The first hit starts the explosion, and a hit on
     * its last frame stops the shot.
     */
    public final void onHit(int message) {

        if (message == 100

                && (type == 3

                        || type == 4)) {



            // After this, advance's phase 1 step sees a 17x15 frame and shifts by 8 - 8 and 7 - 7,
            // so it only moves the shot on to phase 2.
            if (phase == 0) {

                setPosition(

                        posX - (8 - frameWidth / 2),

                        posY - (7 - frameHeight / 2));



                setFrameLayout(0, 44, 3, 0);

                setVelocity(0, 0);

                setFrameSize(17, 15);

                phase = 1;
            }



            else if (frameOffsetX

                    >= baseOffsetX + frameWidth * (frameCount - 1)

                    && frameTimer >= frameDelay) {

                stop();
            }
        }

    }

}
