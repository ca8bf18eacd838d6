/*
 * A background cloud drifts left by its own speed on each update and wraps back to rightBound once
 * it passes 1800 units (30 pixels) left of zero.
 */
package game;

import core.AppHolder;
import app.media.GameUtil;
import app.media.PngSpriteLoader;
import app.media.SpriteData;

/** Background cloud drifting leftwards, wrapping to the right. */
public final class WindCloud extends Actor {
    public static SpriteData sprite;
    static final int rightBound = (AppHolder.screenWidth+30)*60;
    private int frame;
    private int speed;

    public WindCloud(int row, int frame){
        this.row = row;
        x = GameUtil.randomInt(rightBound+1800)-1800;
        y = (this.row+1)*1020;
        this.frame = frame;
        // 42 plus a random value bounded by 42, fixed for the cloud's lifetime.
        speed = 42+GameUtil.randomInt(42);
    }

    public final void update(){
        x -= speed;
        if (x < -1800){ x = rightBound; }
    }

    public final void draw(){
        PngSpriteLoader.drawPartAlpha(sprite, x/60, y/60, frame, 3); // 3 alpha
    }
}
