package core;

import app.media.GfxUtil;

/**
 * 모든 화면의 기반 클래스.
 * update()는 0 또는 다음 화면의 코드를 돌려준다.
 */
public abstract class BaseScreen {

    protected abstract void loadAssets();

    protected abstract int update(int key);

    protected abstract void render();

    protected abstract void release();

    /** steps 틱에 걸쳐 검은 띠가 걷히며 화면이 나타난다. */
    public static void transitionIn(int x, int y, int width, int height, int steps, int tick) {
        // Runs the closing effect backwards: tick 0 gives full bands, and tick == steps gives no
        // bands at all.
        transitionOut(x, y, width, height, steps, steps - tick);
    }

    /** steps 틱에 걸쳐 검은 띠가 두꺼워지며 화면이 가려진다 (MIDP 2.0에는 알파 채우기가 없다). */
    public static void transitionOut(int x, int y, int width, int height, int steps, int tick) {
        if (tick <= 0) {
            return;
        }
        // steps must be above 0. Capping tick at steps keeps the band at 8 pixels or less; with
        // steps 4 and tick 2 it is 8 * 2 / 4 = 4.
        int band = 8 * Math.min(tick, steps) / steps;
        for (int top = y; top < y + height; top += 8) {
            GfxUtil.fillRect(x, top, width, band, 0);
        }
    }
}
