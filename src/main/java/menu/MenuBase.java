/*
 * Base type for pop-up menus: owners call paint each frame and pass keys to handleInput, which
 * returns 0 to stay open or a nonzero code, after which the shown owners call release and drop the
 * menu. The static helpers draw the shared bordered boxes, the yes/no selector and the page
 * counter.
 */
package menu;

import app.media.GfxUtil;
import app.media.PngSpriteLoader;

public abstract class MenuBase {
    public abstract void paint();

    public abstract int handleInput(int key);

    public abstract void release();

    /**
     * Draws an outer box in a fixed border colour, then an inner box inset 2 pixels on each side
     * in the given colour, giving a 2-pixel border.
     */
    public static void drawBox(int x, int y, int width, int height, int color) {
        GfxUtil.drawRoundedBox(x, y, width, height, 2, 14265452);
        GfxUtil.drawRoundedBox(x + 2, y + 2, width - 4, height - 4, 2, color);
    }

    public static void drawPanel(int x, int y, int width, int height) {
        drawBox(x, y, width, height, 5841974);
    }

    public static void fillBox(int x, int y, int width, int height, int color) {
        GfxUtil.drawRoundedBox(x, y, width, height, 1, color);
    }

    /**
     * The 27 by 13 highlight sits under "Yes" at x + 1, or under "No" starting one pixel left of
     * the midpoint.
     */
    public static void drawYesNo(int x, int y, int width, boolean yesSelected) {
        if (yesSelected) {
            fillBox(x + 1, y, 27, 13, 16362604);
        } else {
            fillBox(x + width / 2 - 1, y, 27, 13, 16362604);
        }

        GfxUtil.drawString("Yes", x + 3, y + 4, 20);
        GfxUtil.drawString("No", x + width / 2 + 5, y + 4, 20);
    }

    /**
     * Indices are zero-based but shown one-based, so current 0 and total 2 read "1/3"; the arrow
     * sprites appear only once TitleScene.menuSprites is loaded.
     */
    public static void drawCounter(int x, int y, int current, int total) {
        if (TitleScene.menuSprites != null) {
            PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, x - 20, y + 3, 5, 20);
            PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, x + 20, y + 3, 6, 20);
        }

        GfxUtil.drawString(String.valueOf(current + 1), x + 1, y + 5, 24);
        GfxUtil.drawString("/", x + 1, y + 5, 20);
        GfxUtil.drawString(String.valueOf(total + 1), x + 9, y + 5, 20);
    }

    public MenuBase() {
    }
}
