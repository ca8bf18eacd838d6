/*
 * Runs the end-of-game screen as a small state machine that update advances once per frame. State
 * 0 draws the incoming transition and plays a jingle, state 1 moves pending bonus counts into
 * GameState.score, state 2 waits for a confirm key, and state 3 draws the outgoing transition.
 * GameState.hasContinue picks one of two layouts, and loadAssets loads only the images that
 * layout's render branch draws, so the flag must not change between loadAssets and render. Once
 * confirmed, a MenuPanel sub-menu takes over input and painting, and update maps its result code
 * to its own return value.
 */
package menu;

import core.AppHolder;
import core.BaseScreen;
import core.GameState;
import app.media.GameUtil;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;
import app.media.SpriteData;
import javax.microedition.lcdui.Image;

public final class GameOverScreen extends BaseScreen {
    /**
     * When non-null, this receives every key in update and is painted over the screen, and the
     * screen's own state machine is paused meanwhile.
     */
    private MenuBase subMenu;
    private SpriteData gameOverSprite;
    private SpriteData frameSprite;
    private SpriteData jewelSprite;
    private Image gameOverText;
    /**
     * The values are 0 incoming transition, 1 tally, 2 waiting for confirm and 3 outgoing
     * transition; render reads it to choose the transition overlay.
     */
    private int state;
    /**
     * Both counters are advanced only by tick and zeroed only by reset, which update calls when it
     * enters or finishes the tally so that the next phase times from zero.
     */
    private int frameCounter;
    private int secondCounter;
    /**
     * Added to string index 33 in render to pick the caption shown under the game-over image; it
     * is chosen once per loadAssets.
     */
    private int titleVariant;

    /**
     * The null checks let this run when either layout's sprites were never loaded; sound is
     * released and stopped after the references are dropped.
     */
    protected final void release() {
        if (this.subMenu != null) {
            this.subMenu = null;
        }
        if (this.gameOverSprite != null) {
            this.gameOverSprite = null;
        }
        if (this.frameSprite != null) {
            this.frameSprite = null;
        }
        if (this.jewelSprite != null) {
            this.jewelSprite = null;
        }
        SoundPlayer.release();
        SoundPlayer.stopAll();
    }

    protected final void render() {
        if (GameState.hasContinue) {
            // The continue layout is a black background, the game-over image centred at y 50, then
            // the caption wrapped to the image's width 3 pixels beneath it; for example, a
            // 120-pixel image with centerX 120 gives a text box from x 60 to 180.
            GfxUtil.fillRect(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 0);
            GfxUtil.drawImageAnchored(this.gameOverText, AppHolder.centerX, 50, 17);
            GfxUtil.drawWrapped(AppHolder.strings.getString(33 + this.titleVariant), AppHolder.centerX - (this.gameOverText.getWidth() / 2), 50 + (this.gameOverText.getHeight() + 3), this.gameOverText.getWidth(), 4);
            if (this.subMenu == null) {
                PngSpriteLoader.drawPartAlpha(AppHolder.uiSprite, 0, AppHolder.screenHeight, 6, 36);
            }
        } else {
            drawFrame(0, 0);
            // The results block is placed 80 pixels above AppHolder.bottomY, so its last line (the
            // best score at y + 158) lands at bottomY + 78.
            drawButtons(AppHolder.bottomY - 80);
            if (this.subMenu == null) {
                PngSpriteLoader.drawPartAlpha(AppHolder.uiSprite, 0, AppHolder.screenHeight, 6, 36);
            }
        }
        // The sub-menu is painted after the layout so it overlays it, and the transition overlay
        // comes last so it covers the sub-menu too.
        if (this.subMenu != null) {
            this.subMenu.paint();
        }
        if (this.state == 0) {
            BaseScreen.transitionIn(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, this.frameCounter);
        } else if (this.state == 3) {
            BaseScreen.transitionOut(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, this.frameCounter);
        }
    }

    /**
     * Three jewel rows 25 pixels apart, each with its count at centerX + 70 and a 150-pixel bar 16
     * pixels lower, then the pending-points row, the boxed current score at y + 124 and the best
     * score at y + 158. The numbers read GameState directly, so they change every frame while
     * update moves points into the score.
     */
    private void drawButtons(int y) {
        PngSpriteLoader.drawPartAlpha(this.gameOverSprite, AppHolder.centerX, y - 20, 0, 17);
        PngSpriteLoader.drawPartAlpha(this.jewelSprite, AppHolder.centerX - 60, y + 20, 0, 20);
        PngSpriteLoader.drawPartAlpha(this.jewelSprite, AppHolder.centerX - 60, y + 45, 1, 20);
        PngSpriteLoader.drawPartAlpha(this.jewelSprite, AppHolder.centerX - 60, y + 70, 2, 20);
        drawProgressBar(AppHolder.centerX - 75, y + 36, 150);
        drawProgressBar(AppHolder.centerX - 75, y + 61, 150);
        drawProgressBar(AppHolder.centerX - 75, y + 86, 150);
        PngSpriteLoader.drawPartAlpha(this.gameOverSprite, AppHolder.centerX - 60, y + 95, 3, 20);
        GfxUtil.drawRoundedBox(AppHolder.centerX - 75, y + 124, 150, 15, 1, 6299680);
        PngSpriteLoader.drawPartAlpha(this.gameOverSprite, AppHolder.centerX - 55, y + 113, 2, 20);
        PngSpriteLoader.drawPartAlpha(this.gameOverSprite, AppHolder.centerX - 60, y + 140, 1, 20);
        GfxUtil.drawNumber(AppHolder.centerX + 70, y + 20, GameState.pendingFives, 8, 1);
        GfxUtil.drawNumber(AppHolder.centerX + 70, y + 45, GameState.pendingTens, 8, 1);
        GfxUtil.drawNumber(AppHolder.centerX + 70, y + 70, GameState.pendingTwenty, 8, 1);
        GfxUtil.drawNumber(AppHolder.centerX + 70, y + 96, GameState.pendingPoints, 8, 1);
        GfxUtil.drawNumber(AppHolder.centerX + 70, y + 124, GameState.score, 8, 0);
        GfxUtil.drawNumber(AppHolder.centerX + 70, y + 158, GameState.bestScore, 8, 1);
    }

    /**
     * Returns 0 while the screen stays up, otherwise a code mapped from the sub-menu result (10 to
     * 12, 12 to 2, 13 to 4, 14 to 6). Without a sub-menu, each call advances the timers, runs the
     * current state's step and then handles the key, so a key in the same call sees any state
     * change that step made.
     */
    public final int update(int key) {
        if (this.subMenu != null) {
            int result;
            // Any nonzero sub-menu result closes it and zeroes the score; codes outside the switch
            // return 0, and later calls resume this screen in state 2.
            if ((result = this.subMenu.handleInput(key)) != 0) {
                GameState.score = 0;
                this.subMenu.release();
                this.subMenu = null;
            }
            switch (result) {
                case 10:
                    return 12;
                case 12:
                    return 2;
                case 13:
                    return 4;
                case 14:
                    return 6;
            }
        } else {
            tick();
            switch (this.state) {
                case 0:
                    // The tick runs first, so frameCounter equals 8 on the eighth call. With
                    // continue, jingle 19 starts and the tally is skipped entirely; otherwise
                    // sound 22 starts and the state stays 0.
                    if (this.frameCounter == 8) {
                        if (GameState.hasContinue) {
                            SoundPlayer.play(19, false);
                            this.state = 2;
                            break;
                        }
                        SoundPlayer.play(22, false);
                        break;
                    } else {
                        // secondCounter first exceeds 5 when frameCounter reaches 16 (it is bumped
                        // at 0, 3, …, 15), so the tally starts no earlier than the sixteenth call
                        // and only after the frame-8 sound has stopped.
                        if (this.secondCounter > 5 && !SoundPlayer.isPlaying()) {
                            reset();
                            this.state = 1;
                        }
                    }
                    break;
                case 1:
                    // Move pending points into the score one step per frame
                    if (!SoundPlayer.isPlaying()) {
                        SoundPlayer.playIfIdle(21);
                    }
                    // pendingPoints drains in steps of 100, then 10, then 1; for example, 235 goes
                    // 135, 35, 25, 15, 5 and then five single steps, which is 10 frames. After
                    // that, fives, tens and twenties are paid one item per frame at 5, 10 and 20
                    // points.
                    if (GameState.pendingPoints > 0) {
                        if (GameState.pendingPoints > 100) {
                            GameState.pendingPoints -= 100;
                            GameState.score += 100;
                        } else if (GameState.pendingPoints > 10) {
                            GameState.pendingPoints -= 10;
                            GameState.score += 10;
                        } else {
                            GameState.pendingPoints--;
                            GameState.score++;
                        }
                    } else if (GameState.pendingFives > 0) {
                        GameState.pendingFives--;
                        GameState.score += 5;
                    } else if (GameState.pendingFives == 0 && GameState.pendingTens > 0) {
                        GameState.pendingTens--;
                        GameState.score += 10;
                    } else if (GameState.pendingFives == 0 && GameState.pendingTens == 0 && GameState.pendingTwenty > 0) {
                        GameState.pendingTwenty--;
                        GameState.score += 20;
                    } else if (GameState.pendingFives == 0 && GameState.pendingTens == 0 && GameState.pendingTwenty == 0) {
                        reset();
                        this.state = 2;
                        SoundPlayer.stopAll();
                    }
                    // The best score is raised during the tally itself, so it is already current
                    // if the player skips ahead.
                    if (GameState.bestScore < GameState.score) {
                        GameState.bestScore = GameState.score;
                        break;
                    }
                    break;
                case 3:
                    // Zeroes both timers once secondCounter reaches 5; the state itself stays 3
                    // here.
                    checkTimeout(5, this.secondCounter);
                    break;
                default:
                    break;
            }
            switch (key) {
                // Keys -6 and -5 both act as confirm, and in states 0 and 3 they are ignored.
                case -6:
                case -5:
                    if (this.state == 2) {
                        GameState.reset();
                        reset();
                        this.subMenu = new MenuPanel();
                        if (GameState.hasContinue) {
                            ((MenuPanel) this.subMenu).setMode(8);
                        } else {
                            ((MenuPanel) this.subMenu).setMode(9);
                        }
                        SoundPlayer.stopAll();
                        SoundPlayer.release();
                        break;
                    } else if (this.state == 1) {
                        reset();
                        GameState.score += GameState.pendingPoints;
                        GameState.score += GameState.pendingFives * 5;
                        GameState.score += GameState.pendingTens * 10;
                        GameState.score += GameState.pendingTwenty * 20;
                        GameState.pendingPoints = 0;
                        GameState.pendingFives = 0;
                        GameState.pendingTens = 0;
                        GameState.pendingTwenty = 0;
                        if (GameState.bestScore < GameState.score) {
                            GameState.bestScore = GameState.score;
                        }
                        this.state = 2;
                        SoundPlayer.stopAll();
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Fills the background, puts frame part 0 at the top and part 1 at the bottom edge, and places
     * parts 2 and 3 at the left and right edges one pixel above part 0's bottom so they overlap
     * it. Part 4 is drawn at four points inset 25 pixels from the sides, with the top pair at y
     * 43. It reads frameSprite.images[0], which loadAssets loads only when hasContinue is false.
     */
    private void drawFrame(int x, int y) {
        GfxUtil.fillRect(x, y, AppHolder.screenWidth, AppHolder.screenHeight, 8405056);
        PngSpriteLoader.drawPartAlpha(this.frameSprite, x, y, 0, 20);
        PngSpriteLoader.drawPartAlpha(this.frameSprite, x, y + AppHolder.screenHeight, 1, 36);
        PngSpriteLoader.drawPartAlpha(this.frameSprite, x, y + (this.frameSprite.images[0].getHeight() - 1), 2, 20);
        PngSpriteLoader.drawPartAlpha(this.frameSprite, x + AppHolder.screenWidth, y + (this.frameSprite.images[0].getHeight() - 1), 3, 24);
        PngSpriteLoader.drawPartAlpha(this.frameSprite, x + 25, y + 43, 4, 3);
        PngSpriteLoader.drawPartAlpha(this.frameSprite, x + (AppHolder.screenWidth - 25), y + 43, 4, 3);
        PngSpriteLoader.drawPartAlpha(this.frameSprite, x + 25, y + (AppHolder.screenHeight - 25), 4, 3);
        PngSpriteLoader.drawPartAlpha(this.frameSprite, x + (AppHolder.screenWidth - 25), y + (AppHolder.screenHeight - 25), 4, 3);
    }

    /**
     * Draws width / 10 segments, each 7 pixels wide on a 10-pixel pitch, clipped to a 4-pixel
     * strip; width 150 gives 15 segments ending at x + 147, and a remainder under 10 stays empty.
     * The clip is reset to the full screen afterwards, which later drawing relies on.
     */
    private static void drawProgressBar(int x, int y, int width) {
        int segmentCount = width / 10;
        GfxUtil.setClip(x, y, width, 4);
        for (int i = 0; i < segmentCount; i++) {
            GfxUtil.drawRoundedBox(x + (i * 10), y, 7, 3, 1, 6299680);
        }
        GfxUtil.setClip(0, 0, AppHolder.screenWidth, AppHolder.screenHeight);
    }

    /**
     * Must run before render, and the choice of images follows hasContinue exactly as render's
     * branch does.
     */
    public final void loadAssets() {
        if (GameState.hasContinue) {
            this.gameOverText = GfxUtil.loadImage("gameover_s");
        } else {
            this.gameOverSprite = PngSpriteLoader.load("/gameover.pzx");
            this.frameSprite = PngSpriteLoader.load("/menu_frame.pzx");
            this.jewelSprite = PngSpriteLoader.load("/jewel.pzx");
        }
        this.titleVariant = GameUtil.randomInt(2);
    }

    // secondCounter advances once every third frame
    private void tick() {
        // The modulo is taken before the increment, so the very first call (frameCounter 0)
        // already bumps secondCounter.
        if (this.frameCounter % 3 == 0) {
            this.secondCounter++;
        }
        this.frameCounter++;
    }

    /**
     * Returns true and zeroes both timers once limit is at least count; with count 5, that happens
     * when limit reaches 5.
     */
    private boolean checkTimeout(int count, int limit) {
        if (count - 1 < limit) {
            reset();
            return true;
        }
        return false;
    }

    private void reset() {
        this.frameCounter = 0;
        this.secondCounter = 0;
    }

    public GameOverScreen() {
    }
}
