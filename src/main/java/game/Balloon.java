/*
 * Turns a launch strength stored in the level flags into a launch speed. It waits for a falling
 * player to come near, plays a short pop animation and throws the player straight up. collide
 * starts the sequence and registers the balloon with screen.setCurrent. update counts frames and
 * launches on frame 15, and draw picks the sprite from the same counter.
 */
package game;

import app.media.GameUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

/** Balloon that launches the player upward when popped. */
final class Balloon extends Actor {
    private boolean active; // has the player entered the trigger range
    private int counter;
    private int power; // launch power derived from sprite flags

    Balloon(int tileX, int tileY, long flags){
        super(tileX, tileY);
        //Power (bits 37..47); default 1
        int power;
        // Bits are tested from 37 upward and the first set one wins, so bit 37 gives 12 and bit 47
        // gives 2.
        if ((flags & 0x2000000000L) != 0L){ power = 12; }
        else if ((flags & 0x4000000000L) != 0L){ power = 11; }
        else if ((flags & 0x8000000000L) != 0L){ power = 10; }
        else if ((flags & 0x10000000000L) != 0L){ power = 9; }
        else if ((flags & 0x20000000000L) != 0L){ power = 8; }
        else if ((flags & 0x40000000000L) != 0L){ power = 7; }
        else if ((flags & 0x80000000000L) != 0L){ power = 6; }
        else if ((flags & 0x100000000000L) != 0L){ power = 5; }
        else if ((flags & 0x200000000000L) != 0L){ power = 4; }
        else if ((flags & 0x400000000000L) != 0L){ power = 3; }
        else if ((flags & 0x800000000000L) != 0L){ power = 2; }
        else { power = 1; }
        // With the player's gravity of 250 per step, a speed v rises about v*v/500, so a flag
        // value n lifts the player roughly n*1020 units; n = 4 gives the square root of 2040000,
        // about 1428.
        this.power = GameUtil.isqrt(510000*power); // Square root for power
    }

    final void update(){
        if (active){
            counter++;
            if (counter == 15){
                player.velX = 0;
                player.velY = -power + 125;
                player.x = x;
                player.y = y;
                screen.setCurrent(null);
                SoundPlayer.play(7, false);
            }else if (counter > 16){ active = false; }
        }
    }

    final void draw(){
        final int sprite;
        if (active){
            // Counter 0-1 shows 100, 2-5 shows 101, 6-8 shows 102-104, 9-10 shows 105, 11-13 shows
            // 106 and 14-16 shows 107-109; an idle balloon shows 99.
            if (counter < 2){ sprite = 100; }
            else if (counter < 6){ sprite = 101; }
            else if (counter < 9){ sprite = 99+counter-3; }
            else if (counter < 11){ sprite = 105; }
            else if (counter < 14){ sprite = 106; }
            else { sprite = 99+counter-6; }
        }else { sprite = 99; }
        PngSpriteLoader.drawFrame(tileSheet, x/60, y/60, sprite);
    }

    final void collide(){
        // Fires only for an idle balloon and a falling player within 510 units horizontally and
        // 612 vertically, so the animation is not restarted midway.
        if (!active && player.velY > 0
        && Math.abs(player.x-x) < 510
        && Math.abs(player.y-y) < 612){
            active = true;
            counter = 0;
            screen.setCurrent(this);
        }
    }
}
