/*
 * Moves the player under a gravity of 250 per step, or plays a four-step jump animation that
 * pauses movement.
 */
package game;

import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

final class Player {
    int x;
    int y;
    int velX;
    int velY;
    private boolean jumping;
    private int frame;

    /**
     * Returns false only on the step that ends a jump, when frame passes 3; movement resumes on
     * the next call.
     */
    final boolean update(){
        if (jumping){
            if (frame == 0){
                SoundPlayer.play(11, false);
                SoundPlayer.vibrate(300);
            }
            if (++frame > 3){
                jumping = false;
                return false;
            }
        }else{
            x += velX;
            y += velY;
            velY += 250;
        }
        return true;
    }

    final void startJump(){
        frame = 0;
        jumping = true;
    }

    public final boolean isJumping(){ return jumping; }

    final void draw(){
        PngSpriteLoader.drawFrame(Actor.tileSheet,x/60,y/60,
                jumping ? 61+frame : 0);
    }
}
