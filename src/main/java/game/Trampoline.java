/*
 * Bounces a falling player that lands near it up and sideways, in the direction given by
 * facingRight.
 */
package game;

import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

final class Trampoline extends Actor {
    private boolean facingRight; // look and launch direction of the trampoline
    private int cooldown;

    Trampoline(int tileX, int tileY, boolean faceRight){
        super(tileX, tileY);
        facingRight = faceRight;
    }

    final void draw(){
        PngSpriteLoader.drawFrame(tileSheet, x/60, y/60,
                facingRight ? 44 : 45);
    }

    final void collide(){
        // After a bounce, the next 10 collide calls only count down, so the player is not bounced
        // again at once.
        if (cooldown > 0){ cooldown--; return; }
        if (player.velY > 0
        && Math.abs(player.x-x) < 510
        && Math.abs(player.y-y) < 612){
            player.x = x;
            player.y = y-340;
            player.velX = facingRight ? 273 : -273;
            player.velY = -491;
            cooldown = 10;
            SoundPlayer.play(4, false);
        }
    }
}
