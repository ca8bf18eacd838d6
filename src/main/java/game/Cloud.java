/*
 * A still background cloud sits one row below its row number, at 1800 units (30 pixels) plus a
 * random value bounded by leftBound-1800.
 */
package game;

import core.AppHolder;
import app.media.GameUtil;
import app.media.PngSpriteLoader;
import app.media.SpriteData;

/** Background cloud placed at a random position on its row. */
final class Cloud extends Actor {
    static SpriteData sprite;
    static final int leftBound = (AppHolder.screenWidth-30)*60;
    private int frame;

    Cloud(int row, int frame){
        this.row = row;
        x = GameUtil.randomInt(leftBound-1800)+1800;
        y = (this.row+1)*1020;
        this.frame = frame;
    }

    final void draw(){
        PngSpriteLoader.drawPartAlpha(sprite, x/60, y/60, frame+3, 3); // 3 alpha
    }
}
