/*
 * Links passengers into a chain: each one catches a falling player and passes it up to its
 * carrier, which launches the player upward. The catcher's collide puts the carrier in state 2
 * through fall. While the catcher's frame is below 7, the catcher raises the carrier's frame with
 * advance, so the carrier waits for those seven steps. The carrier then lifts the player into
 * place and launches it.
 */
package game;

import app.media.GameUtil;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

/** Passenger that hands the player on to the next passenger in a chain. */
final class Passenger extends Actor {
    /**
     * Under gravity 250, this speed rises about 2040000/500 = 4080 units, four rows of 1020.
     */
    static final int launchSpeed = GameUtil.isqrt(2040000);
    private int state;
    private int frame;
    private boolean done; // set once the final launch happened and the level is finished
    private Passenger carrier; // next passenger up in the chain

    Passenger(int tileX, int tileY, Passenger next){
        super(tileX, tileY);
        carrier = next;
    }

    final void update(){
        if (done){ return; }
        switch (state){
            case 0: //Idle, just animates
                frame++;
                break;
            case 1: //Player caught: lift the player and scroll to the carrier's row
                if (frame < 7){ carrier.advance(); }
                if (frame == 0){ SoundPlayer.play(9, false); }
                frame++;
                // Steps 1 to 5 lower the player by 255 each, 1275 in total.
                if (frame < 6){ player.y += 255;
                }else if (frame == 7){
                    if (screen.level == 6){
                        SoundPlayer.stopAll();
                        SoundPlayer.playIfIdle(17);
                    }
                    screen.setScroll(carrier.row);
                }else if (frame == 12){ state = 0; }
                break;
            case 2: //Carrier: take over the player and launch it
                if (frame < 7){ break; }
                frame++;
                if (frame == 8){
                    player.x = x;
                    player.y = y+765;
                    screen.setCurrent(this);
                }else if (frame < 12){ player.y -= 255;
                }else if (frame == 12){
                    player.velX = 0;
                    player.velY = -launchSpeed + 125;
                    player.x = x;
                    player.y = y;
                    screen.setCurrent(null);
                    state = 0;
                    if (screen.finished){ done = true; }
                }
                break;
        }
    }

    final void draw(){
        if (done){ return; }
        if (screen.getCurrent() == this){
            // While this passenger is current, the player is drawn clipped to a 34 by 34 pixel box
            // that starts 1020 units left of it and 2040 above.
            GfxUtil.clipRect((x-1020)/60,
                    (y-2040)/60,
                    34, 34);
            player.draw();
            GfxUtil.restoreClip();
        }
        int sprite = 0;
        switch (state){
            case 0: //Idle animation (frames 46/47)
                sprite = 46 + frame / 2 % 2;
                break;
            case 1: //Player caught
            case 2: //Carrier launching
                int frame2;
                // frame2 0-3 shows 48-51, then counts back: 4 shows 49, 5 shows 48 and 6 shows 47.
                if ((frame2=frame/2) < 4){ sprite = 48+frame2; }
                else { sprite = 53-frame2; }
        }
        PngSpriteLoader.drawFrame(tileSheet, x/60, y/60, sprite);
    }

    final void collide(){
        // A passenger with no carrier, the top of the chain, never catches.
        if (carrier != null
        && player.velY > 0
        && state == 0
        && Math.abs(player.x-x) < 612
        && Math.abs(player.y-y) < 612){
            state = 1;
            frame = 0;
            player.x = x;
            player.y = y;
            carrier.fall();
            screen.setCurrent(this);
        }
    }

    private void advance(){ frame++; }

    private void fall(){
        state = 2;
        frame = 0;
    }
}
