/*
 * Reads a speed multiplier and a height from the level flags. When a falling player lands in
 * range, it briefly animates and throws the player left or right according to facingRight. collide
 * arms it, update plays the sound on the first step and sets the player's velocity on the second,
 * and draw shows the armed frames.
 */
package game;

import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

/**
 * Launcher tile. Throws the player sideways and upward when landed on.
 */
final class Launcher extends Actor {
    private boolean facingRight;
    private boolean active;
    private int jumpSpeed;  // Horizontal launch speed, 126 per multiplier step
    private int jumpHeight;
    private int frame;

    Launcher(int tileX, int tileY, long flags, boolean faceRight){
        super(tileX, tileY);
        facingRight = faceRight;
        int speed; //Speed multiplier (bits 35..29); default 1
        // Bit 29 gives 8 down to bit 35 giving 2; the lowest set bit wins.
        if ((flags & 0x20000000L) != 0L){ speed = 8; }
        else if ((flags & 0x40000000L) != 0L){ speed = 7; }
        else if ((flags & 0x80000000L) != 0L){ speed = 6; }
        else if ((flags & 0x100000000L) != 0L){ speed = 5; }
        else if ((flags & 0x200000000L) != 0L){ speed = 4; }
        else if ((flags & 0x400000000L) != 0L){ speed = 3; }
        else if ((flags & 0x800000000L) != 0L){ speed = 2; }
        else { speed = 1; }
        int height; //Height (bits 37..48); default 0
        // Bit 37 gives 12 down to bit 48 giving 1; with none of these bits set the height is 0.
        if ((flags & 0x2000000000L) != 0L){ height = 12; }
        else if ((flags & 0x4000000000L) != 0L){ height = 11; }
        else if ((flags & 0x8000000000L) != 0L){ height = 10; }
        else if ((flags & 0x10000000000L) != 0L){ height = 9; }
        else if ((flags & 0x20000000000L) != 0L){ height = 8; }
        else if ((flags & 0x40000000000L) != 0L){ height = 7; }
        else if ((flags & 0x80000000000L) != 0L){ height = 6; }
        else if ((flags & 0x100000000000L) != 0L){ height = 5; }
        else if ((flags & 0x200000000000L) != 0L){ height = 4; }
        else if ((flags & 0x400000000000L) != 0L){ height = 3; }
        else if ((flags & 0x800000000000L) != 0L){ height = 2; }
        else if ((flags & 0x1000000000000L) != 0L){ height = 1; }
        else { height = 0; }
        jumpSpeed = 126+126*speed;
        // The second term is half of 250 times the steps needed to cover speed*1020 horizontally
        // at jumpSpeed, the upward speed that brings the player back to its start height after
        // that many steps under gravity 250. Example: speed 1, height 0 gives jumpSpeed 252 and
        // jumpHeight 255000/252/2 = 505.
        jumpHeight = height*jumpSpeed/speed + (250*speed*1020/jumpSpeed/2);
    }

    final void update(){
        if (active){
            if (frame == 0){ SoundPlayer.play(3, false); }
            frame++;
            if (frame == 1){
                player.velX = facingRight ? jumpSpeed : -jumpSpeed;
                player.velY = -jumpHeight + 125;
                player.x = x;
                player.y = y;
                screen.setCurrent(null);
            }else if (frame > 3){ active = false; }
        }
    }

    final void draw(){
        int sprite = facingRight ? 36 : 40;
        if (active){
            // Frame 0 shows base+2 and later frames base+3, so a right-facing launcher shows 38
            // and then 39.
            sprite += (frame == 0) ? 2 : 3;
        }
        PngSpriteLoader.drawFrame(tileSheet, x/60, y/60, sprite);
    }

    final void collide(){
        if (player.velY > 0
        && Math.abs(player.x-x) < 510
        && Math.abs(player.y-y) < 612){
            active = true;
            frame = 0;
            screen.setCurrent(this);
        }
    }
}
