/*
 * Plays a timed credits sequence over layered background art: pages of two text blocks, a title
 * card, a scrolling closing text, then a fade-out after which update saves the game state and
 * returns 2. loadAssets must run first, because it loads the sprite and derives all layout from
 * the sprite's first image; render draws nothing while the sprite is null. render recomputes the
 * page counts and endPhase on each call, and update reads endPhase to know when to stop. phase,
 * tickCount and frameIndex act as the clock both methods share.
 */
package menu;

import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;
import app.media.SpriteData;
import core.AppHolder;
import core.BaseScreen;
import core.GameState;

/**
 * Credits screen - background art (/opening_ending.pzx) with paged text sections.
 */
public final class CreditsScreen extends BaseScreen {
    public SpriteData sprite;

    private int tickCount;
    private int frameIndex;
    private int phase;
    private int endPhase;

    private int textX;
    private int textY;
    private int textWidth;
    private int linesPerPage;
    private int logoX;
    private int logoY;
    private int introEnd;
    private int titleEnd;

    protected final void release() {
        GfxUtil.setGraphics(AppHolder.screenGraphics);
        if (sprite != null) {
            sprite = null;
        }
        SoundPlayer.stopAll();
    }

    public final void render() {
        if (sprite == null) {
            return;
        }

        GfxUtil.fillRect(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 0);
        drawBackground(logoX, logoY);
        // Example: with string 35 on 3 pages and string 36 on 2, introEnd is 2, titleEnd is 2 and
        // endPhase is 8. Phases 0 to 2 show the first block, 3 and 4 the second, 5 and 6 the title
        // card, 7 the closing scroll and 8 the fade-out.
        introEnd = GfxUtil.countPages(AppHolder.strings.getString(35), textWidth, linesPerPage) - 1;
        titleEnd = GfxUtil.countPages(AppHolder.strings.getString(36), textWidth, linesPerPage);
        endPhase = introEnd + titleEnd + 4;

        if (phase <= introEnd) {
            // First text block, one page per phase
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(35), textX, textY, textWidth, linesPerPage, phase, 4, 4);
        } else if (phase > introEnd && phase <= introEnd + titleEnd) {
            // Second text block, one page per phase
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(36), textX, textY, textWidth, linesPerPage, phase - introEnd - 1, 4, 4);
        } else if (phase > introEnd + titleEnd && phase <= introEnd + titleEnd + 2) {
            // Title card (app name + version)
            GfxUtil.setClip(textX, textY, AppHolder.screenWidth, 100);
            GfxUtil.drawString("SUPER BOOM BOOM", AppHolder.centerX, textY, 1);
            GfxUtil.drawString("VERSION " + AppHolder.version, AppHolder.centerX, textY + 15, 1);
            GfxUtil.drawString(AppHolder.strings.getString(0), AppHolder.centerX, textY + 30, 1);
            GfxUtil.drawWrapped(AppHolder.strings.getString(2), AppHolder.centerX, textY + 45, textWidth, 1);
            GfxUtil.setClip(0, 0, AppHolder.screenWidth, AppHolder.screenHeight);
        } else if (phase == introEnd + titleEnd + 3) {
            // Closing text scrolling up
            GfxUtil.setClip(textX, textY, textWidth, 100);
            // tickCount restarts with each phase, so the text starts 50 pixels below textY and
            // rises one pixel per update inside a 100-pixel-high clip.
            GfxUtil.drawWrapped(AppHolder.strings.getString(3), AppHolder.centerX, textY - tickCount + 50, textWidth, 1);
            GfxUtil.setClip(0, 0, AppHolder.screenWidth, AppHolder.screenHeight);
            BaseScreen.transitionIn(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, tickCount);
        }

        if (phase == 0) {
            BaseScreen.transitionIn(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, tickCount);
        } else if (phase == endPhase) {
            BaseScreen.transitionOut(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, tickCount);
        }
    }

    public final int update(int key) {
        tickCounter();
        SoundPlayer.playIfIdle(18);
        // After a reset, frameIndex reaches n on update 3(n - 1) + 1. So a target of 20 holds a
        // page for 58 updates, the closing phase's 90 holds it for 268, and the fade-out's 5 for
        // 13.
        if (phase == endPhase && advanceCounter(5, frameIndex)) {
            GameState.save();
            SoundPlayer.stop();
            return 2;
        } else if (phase == endPhase - 1) {
            advanceCounter(90, frameIndex);
        } else {
            advanceCounter(20, frameIndex);
        }

        return 0;
    }

    private void drawBackground(int x, int y) {
        GfxUtil.setClip(x, y, textWidth - 1, 100);
        if (phase <= introEnd + titleEnd + 2) {
            PngSpriteLoader.drawPartAlpha(sprite, x, y, 19, 20);
        } else {
            PngSpriteLoader.drawPartAlpha(sprite, x, y, 20, 20);
            PngSpriteLoader.drawPartAlpha(sprite, x + 105, y + 7, 25, 20);
            // Example: with tickCount 400, 400 % 600 / 4 is 100, so this part sits 100 pixels left
            // of x + textWidth. It drifts left one pixel per four updates and wraps every 600.
            PngSpriteLoader.drawPartAlpha(sprite, x + textWidth - tickCount % 600 / 4, y + 5, 22, 20);
            PngSpriteLoader.drawPartAlpha(sprite, x + textWidth - (tickCount + 150) % 370 / 2, y + 10, 23, 20);
            PngSpriteLoader.drawPartAlpha(sprite, x + textWidth - tickCount % 350 / 2, y + 13, 23, 20);
            PngSpriteLoader.drawPartAlpha(sprite, x + textWidth - (tickCount + 50) % 220, y + 12, 24, 20);
            PngSpriteLoader.drawFrame(sprite, x, y, 32 + frameIndex % 4);
        }

        GfxUtil.setClip(0, 0, AppHolder.screenWidth, AppHolder.screenHeight);
    }

    public final void loadAssets() {
        GfxUtil.setGraphics(AppHolder.screenGraphics);
        sprite = PngSpriteLoader.load("/opening_ending.pzx");

        // The sprite's first image is centred on centerX, 20 pixels down. Text starts 3 pixels
        // right of its left edge and 3 below its bottom, wrapped to its width.
        int baseWidth = sprite.images[0].getWidth();
        int baseHeight = sprite.images[0].getHeight();
        logoX = AppHolder.centerX - baseWidth / 2;
        logoY = 20;
        linesPerPage = 6;
        textX = logoX + 3;
        textY = logoY + baseHeight + 3;
        textWidth = baseWidth;
    }

    private boolean advanceCounter(int target, int counter) {
        if (target - 1 < counter) {
            resetCounters();
            ++phase;
            return true;
        } else {
            return false;
        }
    }

    private void resetCounters() {
        tickCount = 0;
        frameIndex = 0;
    }

    private void tickCounter() {
        // The old value is tested, so frameIndex rises on the first update and then on every third
        // one.
        if (tickCount++ % 3 == 0) {
            ++frameIndex;
        }
    }
}
