/*
 * Runs the story map, where a character stands on one of seven stage points. It also plays an
 * animation that opens the next stage after a clear, and a paged chat. The constructor picks the
 * starting mode and cursor from GameState, and loadAssets loads the map sprite that render and
 * every draw helper use. update moves mode and phase through their sequence and leaves by
 * returning 4, 2 or 12. step rises every other update and times most waits, while frame rises
 * every update and drives the fades and clouds.
 */
package menu;

import app.media.GameUtil;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;
import app.media.SpriteData;
import core.AppHolder;
import core.BaseScreen;
import core.GameState;

/**
 * Story map screen.
 * mode 0 = stage select on the map, 1 = stage-clear animation, 2 = chat dialog
 */
public final class StoryScreen extends BaseScreen {
    private int mode;
    /**
     * An options menu laid over the map; while it is set, it takes all input and is painted last.
     */
    private MenuBase dialog;
    /**
     * The cursor's stage point in modes 0 and 1; in mode 2 it counts the pages turned within the
     * current chat line.
     */
    private int stagePos;
    private int frame;
    private int step;
    private SpriteData mapSprite;

    // Map stage positions (x,y) on story_map.pzx background
    private int[][] stagePoints = {{231, 97}, {178, 74}, {143, 103}, {95, 86}, {72, 116}, {93, 153}, {118, 138}};
    // End points of the per-stage animation drawn by drawStep
    private int[][] branchPoints = {{204, 76}, {157, 79}, {116, 97}, {77, 92}, {78, 131}, {104, 139}};
    /**
     * Pages per chat line: stage 0 reads entries 0 to 3 by chatIndex, and other stages read
     * entries 5 to 11 as chatIndex + 5.
     */
    private int[] stepCounts = {1, 1, 2, 1, 4, 1, 4, 3, 2, 1, 4, 2};

    private int phase;
    private int currentStage;
    private int[][] cloudPositions = new int[3][2];
    private SpriteData chatSprite;
    private int chatIndex;
    private int originX;
    private int originY;

    public StoryScreen(int startMode) {
        mode = startMode;
        // In mode 0, the cursor starts on the selected stage if it is already unlocked. Otherwise
        // it starts on the stage after the highest unlocked one, which is written back to
        // GameState.stage. Example: unlockedStage 2 with stage 4 gives stagePos 3 and stage 3.
        if (mode == 0) {
            currentStage = GameState.unlockedStage;
            if (currentStage >= GameState.stage) {
                stagePos = GameState.stage;
            } else {
                stagePos = GameState.stage = currentStage + 1;
            }

            // A negative stage puts the cursor on point 0 without changing GameState.stage.
            if (GameState.stage < 0) {
                stagePos = 0;
            }
        } else if (mode == 1) {
            currentStage = GameState.unlockedStage;
            stagePos = GameState.stage;
        }

        // Clamps 6 to 5, so mode 1 plays its stand and branch animation at point 5, the last index
        // branchPoints has.
        if (currentStage == 6) {
            currentStage = 5;
        }

        initClouds();
        // Centres a 240-pixel-wide map and shifts it 28 pixels left: a 240-pixel screen gives -28
        // and a 320-pixel screen gives 12.
        originX = -28 + (AppHolder.screenWidth - 240) / 2;
        originY = 4;
    }

    protected final void release() {
        if (dialog != null) {
            dialog = null;
        }

        if (mapSprite != null) {
            mapSprite = null;
        }

        if (chatSprite != null) {
            chatSprite = null;
        }

        stagePoints = null;
        branchPoints = null;
        SoundPlayer.stopAll();
    }

    public final void render() {
        GfxUtil.fillRect(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 12134);
        drawPath(originX, originY);
        if (mode == 1) {
            switch (phase) {
                case 0:
                    // Character standing at the current stage
                    drawStageDots(originX, originY, currentStage - 1);
                    drawCharacter(originX + stagePoints[currentStage][0], originY + stagePoints[currentStage][1], step);
                    break;
                case 2:
                    // Stage animation
                    drawStageDots(originX, originY, currentStage - 1);
                    drawCharacter(originX + stagePoints[currentStage][0], originY + stagePoints[currentStage][1], step);
                    // step % 12 maps the 12-step phase onto frames 10 to 21 of drawStep.
                    drawStep(currentStage, step % 12);
                    break;
                case 3:
                    // From phase 3 on, the overlays follow unlockedStage and the character walks
                    // into GameState.stage, which must be at least 1 here.
                    drawStageDots(originX, originY, GameState.unlockedStage);
                    drawStepTo(GameState.stage, step);
                    break;
                case 4:
                    drawCharacter(originX + stagePoints[GameState.stage][0], originY + stagePoints[GameState.stage][1], step);
                    break;
                default:
                    break;
            }
        } else {
            drawStageDots(originX, originY, GameState.unlockedStage);
            if (mode == 0 && phase != 6) {
                drawCharacter(originX + stagePoints[stagePos][0], originY + stagePoints[stagePos][1], step);
            }

            if (phase == 5) {
                drawStageDots(originX, originY, GameState.unlockedStage);
                // Only a bottom band fades out, as tall as part 18 plus 10 pixels, and part 18
                // appears once step passes 3.
                BaseScreen.transitionOut(0, AppHolder.bottomY - 35, AppHolder.screenWidth, mapSprite.images[18].getHeight() + 10, 5, frame);
                if (step > 3) {
                    PngSpriteLoader.drawPartAlpha(mapSprite, AppHolder.centerX, AppHolder.bottomY - 30, 18, 17);
                }
            }

            if (dialog == null) {
                PngSpriteLoader.drawPartAlpha(AppHolder.uiSprite, 0, AppHolder.screenHeight + step % 2, 6, 36);
            }
        }

        // Clouds neither move nor draw during phase 5.
        if (phase != 5) {
            moveClouds();
        }

        if (mode == 2) {
            drawDialogBox(AppHolder.centerX, AppHolder.screenHeight - 40, AppHolder.screenWidth, chatIndex, step);
            PngSpriteLoader.drawPartAlpha(chatSprite, AppHolder.screenWidth, AppHolder.screenHeight, 11, 40);
        } else if (phase == 4 && GameState.chatShown) {
            PngSpriteLoader.drawPartAlpha(AppHolder.uiSprite, AppHolder.screenWidth, AppHolder.screenHeight, 0, 40);
        }

        if (phase == 0) {
            BaseScreen.transitionIn(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, frame);
        } else if (phase == 6) {
            BaseScreen.transitionOut(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, frame);
        }

        if (dialog != null) {
            dialog.paint();
        }
    }

    public final int update(int key) {
        // frame is tested before it rises, so step rises on updates 1, 3, 5 and so on. resetTimer
        // clears step but leaves frame counting.
        if (frame % 2 == 0) {
            ++step;
        }
        ++frame;
        // An open dialog takes the whole update. Any nonzero result closes it, and results 10 and
        // 12 also leave the map with 12 or 2.
        if (dialog != null) {
            int result = dialog.handleInput(key);
            if (result != 0) {
                dialog.release();
                dialog = null;
            }

            switch (result) {
                case 10:
                    return 12;
                case 12:
                    return 2;
                default:
                    break;
            }
        } else if (mode == 1) {
            switch (phase) {
                case 0:
                    // advanceIfReached has raised phase to 1, and it is overwritten with 2 in the
                    // same update, so mode 1 skips phase 1.
                    if (advanceIfReached(4, step)) {
                        resetTimer();
                        phase = 2;
                        SoundPlayer.play(13, false);
                    }
                    break;
                case 2:
                    // frame is not reset in mode 1, so this fires on the 26th update since
                    // construction. Phase 0 ended on update 7, so this lands late in the branch
                    // animation.
                    if (frame == 26) {
                        SoundPlayer.play(11, false);
                        SoundPlayer.vibrate(300);
                    }
                    if (advanceIfReached(12, step)) {
                        phase = 3;
                    }
                    break;
                case 3:
                    // After 8 walking steps, control passes to mode 0 at phase 4 with the cursor
                    // on the new stage. That skips phase 0, where the fade-in and the first chat
                    // are handled.
                    if (advanceIfReached(8, step)) {
                        stagePos = GameState.stage;
                        mode = 0;
                        phase = 4;
                    }
                    break;
            }
        } else if (mode == 0) {
            SoundPlayer.playIfIdle(20);
            switch (phase) {
                case 0:
                    // The first visit opens the chat and sets chatShown; later visits go straight
                    // to phase 4.
                    if (advanceIfReached(8, step)) {
                        if (GameState.chatShown) {
                            phase = 4;
                        } else {
                            GameState.chatShown = true;
                            beginChat();
                        }
                    }
                    break;
                case 5:
                    // advanceIfReached moves phase to 6, which is replaced by 4 as the chat
                    // begins, so no full fade-out runs here.
                    if (advanceIfReached(15, step)) {
                        frame = 0;
                        phase = 4;
                        beginChat();
                    }
                    break;
                case 6:
                    if (advanceIfReached(6, step)) {
                        return 4;
                    }
                    break;
            }

            if (phase != 0 && phase != 6) {
                handleKey(key);
            }
        } else {
            SoundPlayer.playIfIdle(20);
            if (GameState.stage == 0) {
                if (chatIndex == 3) {
                    if (advanceStep(stepCounts[chatIndex], stagePos)) {
                        resetTimer();
                        frame = 0;
                        mode = 0;
                        phase = 6;
                    }
                } else {
                    advanceStep(stepCounts[chatIndex], stagePos);
                }
            } else if (chatIndex == 6) {
                if (advanceStep(stepCounts[chatIndex + 5], stagePos)) {
                    resetTimer();
                    frame = 0;
                    mode = 0;
                    phase = 6;
                }
            } else {
                advanceStep(stepCounts[chatIndex + 5], stagePos);
            }

            if (phase != 0 && phase != 6) {
                handleKey(key);
            }
        }

        return 0;
    }

    public final void loadAssets() {
        mapSprite = PngSpriteLoader.load("/story_map.pzx");
    }

    private void handleKey(int key) {
        if (mode == 0) {
            switch (key) {
                case -8:
                case -7:
                    // Only phase 4 opens the menu, and music stops while the menu is shown.
                    if (phase == 4) {
                        dialog = new OptionsMenu();
                        ((OptionsMenu) dialog).extended = false;
                        SoundPlayer.stopAll();
                    }
                    break;
                case -6:
                case -5:
                    resetTimer();
                    // Point 6 first plays phase 5, and a second confirm during phase 5 starts the
                    // chat at once. Every other point fades out through phase 6.
                    GameState.stage = stagePos;
                    if (GameState.stage == 6) {
                        if (phase != 5) {
                            frame = 0;
                            chatIndex = 0;
                            phase = 5;
                            return;
                        }

                        frame = 0;
                        phase = 4;
                        beginChat();
                        return;
                    }

                    frame = 0;
                    phase = 6;
                    return;
                case -4:
                    // -3 and -4 step along points 0 to 4, -2 and -1 along points 3 to 5, and
                    // between 5 and 6 the roles of -3 and -4 swap. Moving to a higher point needs
                    // the current point to be at most unlockedStage; moving back does not.
                    // Example: with unlockedStage 2, -3 goes from 2 to 3, but from 3 neither -3
                    // nor -2 moves.
                    if (stagePos <= 4) {
                        if (stagePos > 0) {
                            --stagePos;
                        }
                        break;
                    }

                    if (stagePos == 5 && stagePos <= GameState.unlockedStage) {
                        ++stagePos;
                    }
                    break;
                case -3:
                    if (stagePos <= 3) {
                        if (stagePos <= GameState.unlockedStage) {
                            ++stagePos;
                        }
                        break;
                    }

                    if (stagePos == 6 && stagePos > 0) {
                        --stagePos;
                    }
                    break;
                case -2:
                    if ((stagePos == 3 || stagePos == 4) && stagePos <= GameState.unlockedStage) {
                        ++stagePos;
                    }
                    break;
                case -1:
                    if ((stagePos == 4 || stagePos == 5) && stagePos > 0) {
                        --stagePos;
                    }
            }
        } else if (mode == 2) {
            switch (key) {
                case -8:
                case -7:
                    // Skipping fades out and leaves exactly as finishing the last line does.
                    resetTimer();
                    frame = 0;
                    mode = 0;
                    phase = 6;
                    return;
                case -6:
                case -5:
                case -2:
                    // Each press turns one page; update's advanceStep then moves to the next line.
                    ++stagePos;
            }
        }

    }

    /**
     * Resets both clocks and the page and line counters, reloads chat.pzx and switches to mode 2;
     * phase is left unchanged.
     */
    private void beginChat() {
        frame = 0;
        step = 0;
        chatIndex = 0;
        stagePos = 0;
        loadChat();
        mode = 2;
    }

    private void drawPath(int x, int y) {
        PngSpriteLoader.drawFrame(mapSprite, x, y, 0);
        // A 1-in-10 chance on each render draws the marker frames, so they flicker at random.
        if (GameUtil.randomInt(10) == 0) {
            drawMarker(x, y);
        }

        for (int i = 0; i <= GameState.unlockedStage; ++i) {
            GfxUtil.fillArc(x + stagePoints[i][0] - 3, y + stagePoints[i][1] - 3, 6, 6, 0, 360, 16777215);
        }
    }

    private void moveClouds() {
        int cloudFrame = frame / 3;

        for (int i = 0; i < 3; ++i) {
            // Every third frame, each cloud moves 2 right and 1 down. Once past the right or
            // bottom edge it respawns left of the screen, lower than mid-height by a random
            // multiple of 10. Its frame cycles through 22 to 24.
            if (frame % 3 == 0) {
                cloudPositions[i][0] += 2;
                cloudPositions[i][1]++;
            }

            if (cloudPositions[i][0] > AppHolder.screenWidth || cloudPositions[i][1] > AppHolder.screenHeight) {
                cloudPositions[i][0] = -GameUtil.randomInt(5) * 10;
                cloudPositions[i][1] = AppHolder.screenHeight / 2 + GameUtil.randomInt(5) * 10;
            }

            PngSpriteLoader.drawFrame(mapSprite, cloudPositions[i][0], cloudPositions[i][1], cloudFrame % 3 + 22);
        }

    }

    private void initClouds() {
        for (int i = 0; i < 3; ++i) {
            cloudPositions[i][0] = -5 - GameUtil.randomInt(5) * 10;
            cloudPositions[i][1] = AppHolder.screenHeight / 2 + GameUtil.randomInt(5) * 10;
        }
    }

    private void drawCharacter(int x, int y, int animStep) {
        // Parts 6 and 5 bob in opposite directions, and the frame alternates between 25 and 26 as
        // animStep changes parity.
        PngSpriteLoader.drawPartAlpha(mapSprite, x + 10 + 9, y + 18 - animStep % 2, 6, 36);
        PngSpriteLoader.drawPartAlpha(mapSprite, x + 13 + 9, y + 17 + animStep % 2, 5, 40);
        PngSpriteLoader.drawFrame(mapSprite, x - 1, y - 8, animStep % 2 + 25);
    }

    private void drawMarker(int x, int y) {
        PngSpriteLoader.drawFrame(mapSprite, x, y, 1);
        PngSpriteLoader.drawFrame(mapSprite, x, y, 2);
    }

    private void drawStageDots(int x, int y, int lastStage) {
        // Draws frames 4 + i for i from lastStage + 1 to 5: lastStage 2 gives frames 7, 8 and 9,
        // and 5 or more draws none.
        for (int i = lastStage + 1; i < 6; ++i) {
            PngSpriteLoader.drawFrame(mapSprite, x, y, 4 + i);
        }

    }

    private void drawStep(int stage, int frameNo) {
        if (stage > 5) {
            return;
        }

        // frameNo 0 and 1 sit at the stage point, 2 to 9 slide toward the branch point in eighths,
        // and 10 and up sit at the branch point, each drawn with frame 10 + frameNo. Example:
        // stage 0 with frameNo 6 gives progress 4, dx -27 and dy -21. So px = 231 + (-108 / 8) =
        // 218 and py = 97 + (-84 / 8) = 87, because Java division truncates toward zero.
        if (frameNo < 2) {
            PngSpriteLoader.drawFrame(mapSprite, originX + stagePoints[stage][0], originY + stagePoints[stage][1], 10 + frameNo);
        } else if (frameNo >= 2 && frameNo < 10) {
            int progress = frameNo - 2;
            int dx = branchPoints[stage][0] - stagePoints[stage][0];
            int dy = branchPoints[stage][1] - stagePoints[stage][1];
            int px = stagePoints[stage][0] + dx * progress / 8;
            int py = stagePoints[stage][1] + dy * progress / 8;
            PngSpriteLoader.drawFrame(mapSprite, originX + px, originY + py, 10 + frameNo);
        } else {
            PngSpriteLoader.drawFrame(mapSprite, originX + branchPoints[stage][0], originY + branchPoints[stage][1], 10 + frameNo);
        }

    }

    private void drawStepTo(int stage, int progress) {
        // Uses drawStep's timing but moves the character from point stage - 1 to point stage. Mode
        // 1 phase 3 ends at step 8, so progress runs 0 to 7 there.
        if (progress < 2) {
            drawCharacter(originX + stagePoints[stage - 1][0], originY + stagePoints[stage - 1][1], step);
        } else if (progress >= 2 && progress < 10) {
            int dx = stagePoints[stage][0] - stagePoints[stage - 1][0];
            int dy = stagePoints[stage][1] - stagePoints[stage - 1][1];
            int px = stagePoints[stage - 1][0] + dx * (progress - 2) / 8;
            int py = stagePoints[stage - 1][1] + dy * (progress - 2) / 8;
            drawCharacter(originX + px, originY + py, step);
        } else {
            drawCharacter(originX + stagePoints[stage][0], originY + stagePoints[stage][1], step);
        }

    }

    private void drawDialogBox(int x, int y, int width, int line, int animStep) {
        int halfWidth = width / 2;
        if (GameState.stage == 0) {
            if (line != 0 && line != 2) {
                drawDecorA(x - halfWidth, y, animStep);
            } else {
                drawDecorB(x + halfWidth, y + 3, animStep);
            }
        } else if (line != 0 && line != 2 && line != 4 && line != 6) {
            drawDecorA(x - halfWidth, y, animStep);
        } else {
            drawDecorB(x + halfWidth, y + 3, animStep);
        }

        MenuBase.drawBox(x - halfWidth, y, width, 40, 5841974);
        PngSpriteLoader.drawPartAlpha(chatSprite, x - halfWidth + 4, y + 35 + step % 3, 7, 36);
        if (GameState.stage == 0) {
            // Stage 0 reads strings 22 to 25 and other stages 26 to 32. stagePos picks the
            // two-line page, and the width leaves 5 pixels on the left and 33 on the right.
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(22 + line), x - halfWidth + 5, y + 5, width - 10 - 28, 2, stagePos, 2, 4);
        } else {
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(26 + line), x - halfWidth + 5, y + 5, width - 10 - 28, 2, stagePos, 2, 4);
        }

    }

    private void drawDecorA(int x, int y, int animStep) {
        PngSpriteLoader.drawPartAlpha(chatSprite, x, y, 3, 36);
        // Part 4 shows once every 10 steps, and parts 5 and 6 alternate on each step.
        if (animStep % 10 == 3) {
            PngSpriteLoader.drawPartAlpha(chatSprite, x + 24, y - 52, 4, 20);
        }

        if (animStep % 2 == 0) {
            PngSpriteLoader.drawPartAlpha(chatSprite, x + 26, y - 37, 5, 20);
        }

        if (animStep % 2 == 1) {
            PngSpriteLoader.drawPartAlpha(chatSprite, x + 26, y - 37, 6, 20);
        }

    }

    private void drawDecorB(int x, int y, int animStep) {
        PngSpriteLoader.drawPartAlpha(chatSprite, x, y, 0, 40);
        // Part 2 shows once every 15 steps, and part 1 only on even steps.
        if (animStep % 15 == 5) {
            PngSpriteLoader.drawPartAlpha(chatSprite, x - 46, y - 46, 2, 20);
        }

        if (animStep % 2 == 0) {
            PngSpriteLoader.drawPartAlpha(chatSprite, x - 45, y - 37, 1, 20);
        }

    }

    private boolean advanceIfReached(int target, int counter) {
        // Returns true once counter reaches target, clearing step and raising phase; callers often
        // overwrite the new phase.
        if (target - 1 < counter) {
            resetTimer();
            ++this.phase;
            return true;
        } else {
            return false;
        }
    }

    private boolean advanceStep(int target, int counter) {
        // Does not stop at the last line, so update tests chatIndex before calling it to end the
        // chat.
        if (target - 1 < counter) {
            stagePos = 0;
            ++chatIndex;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only step is cleared; callers that need frame at zero reset it themselves.
     */
    private void resetTimer() {
        step = 0;
    }

    private void loadChat() {
        chatSprite = PngSpriteLoader.load("/chat.pzx");
    }
}
