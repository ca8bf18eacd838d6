package game;

import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

/**
 * Coin collectible with a blinking animation.
 */
public final class Coin extends Actor {
    private boolean collected; // played the second sound already

    public Coin(int tileX, int tileY){
        super(tileX, tileY);
    }

    /**
     * Coins are drawn only through drawScore.
     */
    final void draw(){}

    final void drawScore(int frame){ // Draw the blinking score animation for the coin
        // Frames 0..22 show sprites 117..139, and 23..29 keep 139 under the next frames drawn 50
        // px higher. Later frames draw nothing.
        if (frame > 29){ return; }
        if (frame <= 22){
            if (frame == 11){ SoundPlayer.play(12, false); }
            // If frame 17 is drawn again, collected stops sound 13 from replaying.
            if (frame == 17 && !collected){
                SoundPlayer.play(13, false);
                collected = true;
            }
            PngSpriteLoader.drawFrame(tileSheet, x/60, y/60, 117+frame);
        }else { //Later frames: frame 139 plus the frame drawn 50 pixels higher
            PngSpriteLoader.drawFrame(tileSheet, x/60, y/60, 139);
            PngSpriteLoader.drawFrame(tileSheet, x/60, y/60-50, 117+frame);
        }
    }

    final void launch(){
        player.velX = 0;
        // Launches 500 units per update faster than a plain Diver launch.
        player.velY = -Diver.launchSpeed + 125 - 500;
        player.x = x;
        player.y = y;
        screen.setCurrent(this);
    }
}
