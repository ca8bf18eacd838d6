/*
 * A patrolling enemy moves within the bounds set up by MovingSprite until the player comes close,
 * then plays a strike animation and takes a life. State 0 patrols, 1 runs the strike timed by
 * frame, and 2 ends all updating and drawing.
 */
package game;

import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

/** Flying enemy that kills the player when the player enters its trigger range. */
final class Bird extends MovingSprite {
    private int state;
    private int frame;

    Bird(int tileX, int tileY, long flags){
        super(tileX, tileY, flags);
    }

    /**
     * Moves minY and maxY by r rows of 1020 units, so the vertical patrol range shifts by the same
     * amount.
     */
    final void advance(int r){
        super.advance(r);
        minY += 1020*r;
        maxY += 1020*r;
    }

    final void update(){
        if (state == 2){ return; }
        frame++;
        if (state == 1){
            if (frame == 14){
                SoundPlayer.play(11, false);
                SoundPlayer.vibrate(300);
            }else if (frame/2 == 13){
                screen.consumeLife();
                state = 2;
            }
        }else {
            x += velX;
            y += velY;
            if (x <= minX || x >= maxX){
                velX = -velX;
                // With bounces set, hitting a side flips both axes and skips the vertical check
                // for this step.
                if (bounces){ velY = -velY; return; }
            }
            if (y <= minY || y >= maxY){ velY = -velY; }
        }
    }

    final void draw(){
        int sprite = 0;
        int offset = 0;
        switch (state){
            case 0: //Flying (frames 65..72)
                sprite = ((velX > 0) ? 65 : 69)+(frame%4);
            break;
            case 1: { //Enemy activated (frames 73..78)
                int frame2;
                // frame2 0-1, 3-4 and 6 show 73, 2 and 5 show 74, 7-10 show 75-78, and from 11 on
                // 78 is held, drawn 8 and then 25 pixels lower.
                if ((frame2 = (frame / 2)) < 2) { sprite = 73; } else if (frame2 < 3) { sprite = 74; }
                else if (frame2 < 5) { sprite = 73; } else if (frame2 < 6) { sprite = 74; } else if (frame2 < 7) { sprite = 73; } else if (frame2 < 11) { sprite = 73 + frame2 - 5; } else {
                    sprite = 78;
                    if (frame2 == 11) { offset = 8; } else { offset = 25; }
                }
            }
            break;
            case 2: //Gone
                return;
        }
        PngSpriteLoader.drawFrame(tileSheet, x/60,
                y/60+offset, sprite);
    }

    final void collide(){
        // No falling check: any player within 612 units on both axes starts the strike.
        if (state == 0
        && Math.abs(player.x-x) < 612
        && Math.abs(player.y-y) < 612){
            state = 1;
            frame = 0;
            screen.setCurrent(this);
        }
    }
}
