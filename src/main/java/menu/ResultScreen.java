/*
 * Tallies a stage-clear bonus: a fade-in with a sound, a per-update transfer of the stage bonus
 * and remaining time into bonus, a static tally, then a fade-out that returns 6 or 7. update
 * drives the states, and render only reads the counters, so the panel shows the numbers draining
 * live. loadAssets must run before render, which dereferences both sprites. Ending the tally,
 * either by draining or by a key, turns bonus into points, adds them to the score and may unlock
 * the next stage.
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
 * Result screen - shows stage clear bonus tally.
 * State machine: 0=fade-in, 1=bonus accumulation, 2=tally display, 3=fade-out
 */
public final class ResultScreen extends core.BaseScreen {
    private SpriteData clearSprite;
    private SpriteData frameSprite;
    private int tick;
    private int timer;
    private int state;
    /**
     * Read once, at construction, from the current stage: stage 0 gives 20 and stage 2 gives 60.
     */
    private int bonusLeft = (GameState.stage + 1) * 20;
    private int points;
    private int bonus;

    protected final void release() {
        if (frameSprite != null) {
            frameSprite = null;
        }

        if (clearSprite != null) {
            clearSprite = null;
        }

    }

    protected final void render() {
        drawFrame(0, 0);
        drawPanel(AppHolder.bottomY - 100);
        PngSpriteLoader.drawPartAlpha(AppHolder.uiSprite, 0, AppHolder.screenHeight, 6, 36);
        if (state == 0) {
            BaseScreen.transitionIn(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, tick);
        } else if (state == 3) {
            BaseScreen.transitionOut(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, tick);
        }

    }

    public final int update(int key) {
        tickTimer();
        switch (state) {
            case 0:
                // tick counts from construction here, so sound 22 starts on the eighth update.
                // State 1 follows once timer passes 5 (from the eleventh update on) and the sound
                // has ended.
                if (tick == 8) {
                    SoundPlayer.play(22, false);
                } else if (timer > 5 && !SoundPlayer.isPlaying()) {
                    resetTimer();
                    state = 1;
                }
                break;
            case 1:
                if (!SoundPlayer.isPlaying()) {
                    SoundPlayer.playIfIdle(21);
                }

                // Each update takes one step, in order: bonusLeft 5 at a time, then timeLeft 5000
                // at a time for 5 bonus, then 1000 at a time for 1 bonus. Example: bonusLeft 20
                // and timeLeft 12000 take four updates to reach bonus 20 and two to reach 30,
                // leaving timeLeft at 2000. Two more updates reach 32, and the next one finishes
                // with points 32 / 20 = 1.
                if (bonusLeft > 0) {
                    bonus += 5;
                    bonusLeft -= 5;
                } else if (GameState.timeLeft >= 5000) {
                    bonus += 5;
                    GameState.timeLeft -= 5000;
                } else if (GameState.timeLeft > 0 && GameState.timeLeft < 5000) {
                    ++bonus;
                    GameState.timeLeft -= 1000;
                } else {
                    state = 2;
                    points = bonus / 20;
                    GameState.totalScore += points;
                    GameState.savedScore = GameState.totalScore;
                    if (GameState.unlockedStage < GameState.stage) {
                        GameState.unlockedStage = GameState.stage;
                        ++GameState.stage;
                    }

                    SoundPlayer.stopAll();
                }
                break;
            case 3:
                if (advanceIfReached(8, timer)) {
                    // After a fresh unlock, unlockedStage is stage - 1, so 7 is returned; a stage
                    // that was already unlocked returns 6. Example: stage 2 with unlockedStage 1
                    // becomes unlockedStage 2 and stage 3, giving 7.
                    if (GameState.unlockedStage >= GameState.stage) {
                        return 6;
                    }

                    return 7;
                }
        }

        switch (key) {
            case -6:
            case -5:
                if (state == 1) {
                    state = 2;
                    // Skipping adds in one go the rest of bonusLeft plus the whole thousands of
                    // timeLeft. Unlike the drain, a remainder under 1000 adds nothing here.
                    bonus += bonusLeft;
                    bonus += GameState.timeLeft / 1000;
                    points = bonus / 20;
                    GameState.totalScore += points;
                    GameState.savedScore = GameState.totalScore;
                    GameState.timeLeft = 0;
                    bonusLeft = 0;
                    if (GameState.unlockedStage < GameState.stage) {
                        GameState.unlockedStage = GameState.stage;
                        ++GameState.stage;
                    }

                    SoundPlayer.stopAll();
                } else if (state == 2) {
                    GameState.save();
                    resetTimer();
                    state = 3;
                }
        }

        return 0;
    }

    private void drawFrame(int x, int y) {
        GfxUtil.fillRect(x, y, AppHolder.screenWidth, AppHolder.screenHeight, 8405056);
        PngSpriteLoader.drawPartAlpha(frameSprite, x, y, 0, 20);
        PngSpriteLoader.drawPartAlpha(frameSprite, x, y + AppHolder.screenHeight, 1, 36);
        PngSpriteLoader.drawPartAlpha(frameSprite, x, y + frameSprite.images[0].getHeight() - 1, 2, 20);
        PngSpriteLoader.drawPartAlpha(frameSprite, x + AppHolder.screenWidth, y + frameSprite.images[0].getHeight() - 1, 3, 24);
        PngSpriteLoader.drawPartAlpha(frameSprite, x + 25, y + 43, 4, 3);
        PngSpriteLoader.drawPartAlpha(frameSprite, x + AppHolder.screenWidth - 25, y + 43, 4, 3);
        PngSpriteLoader.drawPartAlpha(frameSprite, x + 25, y + AppHolder.screenHeight - 25, 4, 3);
        PngSpriteLoader.drawPartAlpha(frameSprite, x + AppHolder.screenWidth - 25, y + AppHolder.screenHeight - 25, 4, 3);
    }

    private static void drawBar(int x, int y, int width) {
        // Blocks are 7 by 3 pixels, set every 10 pixels inside a 4-pixel-high clip; a width of 160
        // gives 16 blocks.
        int segments = width / 10;
        GfxUtil.setClip(x, y, width, 4);

        for (int i = 0; i < segments; ++i) {
            GfxUtil.drawRoundedBox(x + i * 10, y, 7, 3, 1, 6299680);
        }

        GfxUtil.setClip(0, 0, AppHolder.screenWidth, AppHolder.screenHeight);
    }

    public final void loadAssets() {
        clearSprite = PngSpriteLoader.load("/clear.pzx");
        frameSprite = PngSpriteLoader.load("/menu_frame.pzx");
    }

    /**
     * Every row is an offset from y, which render sets to 100 above bottomY. The four numbers are
     * bonusLeft, whole seconds of timeLeft, bonus and points.
     */
    private void drawPanel(int y) {
        PngSpriteLoader.drawPartAlpha(clearSprite, AppHolder.centerX, y - 15, 0, 17);
        drawBar(AppHolder.centerX - 80, y + 71, 160);
        PngSpriteLoader.drawPartAlpha(clearSprite, AppHolder.centerX - 80, y + 39, 4, 20);
        drawBar(AppHolder.centerX - 80, y + 101, 160);
        PngSpriteLoader.drawPartAlpha(clearSprite, AppHolder.centerX - 80, y + 80, 1, 20);
        GfxUtil.drawRoundedBox(AppHolder.centerX - 80, y + 118, 160, 15, 1, 6299680);
        PngSpriteLoader.drawPartAlpha(clearSprite, AppHolder.centerX - 75, y + 106, 2, 20);
        PngSpriteLoader.drawPartAlpha(clearSprite, AppHolder.centerX - 60, y + 151, 3, 20);
        PngSpriteLoader.drawPartAlpha(clearSprite, AppHolder.centerX, y + 139, 5, 20);
        PngSpriteLoader.drawPartAlpha(AppHolder.uiSprite, AppHolder.centerX + 5, y + 148, 5, 20);
        GfxUtil.drawNumber(AppHolder.centerX + 75, y + 55, bonusLeft, 8, 1);
        GfxUtil.drawNumber(AppHolder.centerX + 75, y + 85, GameState.timeLeft / 1000, 8, 1);
        GfxUtil.drawNumber(AppHolder.centerX + 75, y + 118, bonus, 8, 1);
        GfxUtil.drawString("x", AppHolder.centerX + 22, y + 157, 20);
        GfxUtil.drawNumber(AppHolder.centerX + 30, y + 152, points, 4, 1);
    }

    private boolean advanceIfReached(int target, int counter) {
        // Returns true once counter reaches target and clears tick and timer, but leaves the state
        // change to the caller.
        if (target - 1 < counter) {
            resetTimer();
            return true;
        } else {
            return false;
        }
    }

    private void tickTimer() {
        // timer rises on even ticks, before tick is incremented, so k updates after a reset timer
        // is k / 2 rounded up; in state 3 it reaches 8 on the fifteenth update.
        if (tick % 2 == 0) {
            ++timer;
        }

        ++tick;
    }

    private void resetTimer() {
        tick = 0;
        timer = 0;
    }
}
