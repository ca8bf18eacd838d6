package game;

import app.media.GameUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

/** Enemy that catches the player and throws it upward, or lets it die when its countdown runs out. */
final class Diver extends MovingSprite {
    /**
     * isqrt(2040000) is about 1428, so idleFrames = 1428/250*2+3 = 13.
     */
    static final int launchSpeed = GameUtil.isqrt(2040000);
    static final int idleFrames = launchSpeed/250*2+3;
    private int state;
    private int timer;
    private boolean waiting;
    private boolean started; // set once touched; a waiting diver moves from then on
    static int clock;
    private int countdown; // counts down while holding the player; the player dies when it runs out
    private boolean enraged; // launches the player three times as strong
    private boolean raised; // draw 4 pixels lower for one step of the attack

    Diver(int tileX, int tileY, long flags){
        super(tileX, tileY, flags);
        if ((flags & 0x8000L) != 0L){ waiting = true; } // WAIT (bit 15)
        enraged = false;
        // Every countdown restarts from the static clock shared by all divers.
        countdown = clock;
    }

    final void advance(int r){
        super.advance(r);
        minY += 1020*r;
        maxY += 1020*r;
    }

    final void update(){
        timer++;
        // A waiting diver neither moves nor runs its states until touched.
        if (started || !waiting){
            x += velX;
            y += velY;
            switch (state){
                case 1: //Attack
                    // collide sets timer to 2. The pose drops on the first update and the screen
                    // scrolls on the second.
                    if (timer == 3){
                        raised = true;
                    }else if (timer == 4){ //scroll to this row and start the countdown
                        raised = false;
                        screen.setScroll(row);
                        state = 2;
                        countdown = clock;
                    }
                    break;
                case 2: //Holding the player
                    // Each update takes off 80, so a clock of 3000 runs out after 38 updates.
                    countdown -= 80;
                    if (countdown < 0){
                        // On timeout the player is left in place with zero speed and startJump is
                        // called.
                        player.velX = 0;
                        player.velY = 0;
                        player.x = x;
                        player.y = y;
                        screen.setCurrent(null);
                        player.startJump();
                        state = 0;
                    }
                    break;
                case 3: //Launching
                    if (timer == 2){
                        player.velX = 0;
                        if (!enraged){ player.velY = -launchSpeed+125;
                        }else { player.velY = -launchSpeed*3+125; }
                        player.x = x;
                        player.y = y;
                        screen.setCurrent(null);
                    }else if (timer > 2){
                        state = 4;
                        timer = 0;
                    }
                    break;
                case 4: //Resetting
                    // Stays in reset for idleFrames (13) updates before it can catch again.
                    if (timer > idleFrames){ state = 0; }
                    break;
                case 5: //Drowning, then holding again
                    if (timer > 10){
                        state = 2;
                        countdown = clock;
                    }
                    break;
            }
            if (x <= minX || x >= maxX){
                velX = -velX;
                if (bounces){ velY = -velY; return; }
            }
            if (y <= minY || y >= maxY){ velY = -velY; }
        }
    }

    final void draw(){
        int sprite = 0;
        switch (state) {
            case 5: { //Drowning: drawn above, moving down onto the diver over ten steps
                // Starts 3 rows (3060 units) above at timer 0 and reaches the diver at timer 10.
                int y = this.y - ((10-timer)*1020*3/10);
                PngSpriteLoader.drawFrame(tileSheet, x/60, y/60, 0);
                PngSpriteLoader.drawFrame(tileSheet, x/60, y/60, 110);
            }
            // falls through to the idle frame
            case 0:
            case 4: //Idle, resetting
                // timer/2%4 with 3 mapped to 1 cycles 1,2,3,2. The attack poses below use 4,5,6,5.
                if (!enraged){ sprite = timer / 2 % 4; if (sprite == 3){ sprite = 1; } sprite++;
                }else { sprite = 111; }
                break;
            case 1:
            case 2: //Attack, holding
                if (!enraged){ sprite = timer / 2 % 4; if (sprite == 3){ sprite = 1; } sprite += 4;
                }else {
                    sprite = (timer / 2 % 2)+111+1;
                    // An enraged diver switches to launching as soon as it is drawn while holding.
                    if (state == 2){
                        state = 3;
                        timer = -1;
                    }
                }
                break;
            case 3: //Launching
                // Timer runs 0..2 here, giving sprites 7..9, or 114..116 when enraged.
                if (!enraged){ sprite = timer + 7;
                }else { sprite = timer + 111 + 3;
                    if (timer == 2){ SoundPlayer.play(13, false); }
                }
                break;
        }
        int drawY = y;
        if (raised){ drawY += 240; }
        PngSpriteLoader.drawFrame(tileSheet, x/60, drawY/60, sprite);
    }

    final void collide(){
        // Ignores a jumping player, such as one just released by the countdown.
        if (player.velY > 0
        && !player.isJumping()
        && state == 0
        && Math.abs(player.x-x) < 510
        && Math.abs(player.y-y) < 612){
            SoundPlayer.play(0, false);
            state = 1;
            timer = 2;
            screen.setCurrent(this);
            started=true;
        }
    }

    /**
     * Ends holding at once: a diver in state 2 switches to launching.
     */
    final void afterUpdate(){
        if (state == 2){
            state = 3;
            if (!enraged){ SoundPlayer.play(5, false); }
            timer = -1; // next update brings the timer to 0
        }
    }

    final void drown(){
        state = 5;
        timer = 0;
        countdown = clock;
        screen.setCurrent(this);
    }

    /**
     * Rounds up. A countdown of 2500 shows 3, and 0..999 shows 1.
     */
    public final int secondsLeft(){ return (countdown/1000)+1; }

    public final void enrage(){ enraged = true; }
}
