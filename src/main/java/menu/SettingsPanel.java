/*
 * Settings dialog with three rows (sound, volume rating, vibration) that reads and changes
 * SoundPlayer state directly. paint recomputes the panel size on every frame and calls
 * drawContent, which picks one of two looks: the title-frame style with sprite icons when a scene
 * was given, or a plain text panel otherwise. drawRows highlights selectedRow, which handleInput
 * also uses to decide which setting a left or right key changes. handleInput returns 0 to keep the
 * panel open and 99 only after the cancel key has saved GameState.
 */
package menu;

import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;
import core.AppHolder;
import core.BaseScreen;
import core.GameState;

/**
 * 설정 패널.
 * 사운드/레이팅/진동 세 가지 항목을 선택/토글한다.
 * 장면이 주어지면 타이틀 스타일로, 없으면 기본 패널로 그린다.
 */
public final class SettingsPanel extends MenuBase {
    private int panelWidth;
    private int panelHeight;
    /**
     * Row index shared by the highlight in drawRows and the branches in handleInput: 0 is sound, 1
     * is the volume rating, 2 is vibration.
     */
    private int selectedRow;    // 현재 선택된 항목 (0~2)
    /**
     * Set to 2 at the start of every handleInput call, so it is 0 until the first key arrives, but
     * nothing reads it before then.
     */
    private int maxRow;         // 최대 선택 가능 행
    /**
     * Only tested for null to choose the drawing style; none of its methods are called here.
     */
    BaseScreen scene;

    /**
     * Leaves scene null, so the panel draws in the plain text style.
     */
    public SettingsPanel() {
    }

    public SettingsPanel(BaseScreen s) {
        scene = s;
    }

    @Override
    public final void paint() {
        // The width follows the screen on each paint, so a 240 px wide screen gives a 200 px panel
        // whose left edge is centerX - 100; the box is also pushed 3 px below centre.
        panelWidth = AppHolder.screenWidth - 40;
        panelHeight = 150;
        drawContent(AppHolder.centerX - panelWidth / 2, AppHolder.centerY - panelHeight / 2 + 3, panelWidth, panelHeight);
    }

    private void drawContent(int x, int y, int w, int h) {
        // The title style draws rows from y itself, while the plain branch starts rows 10 px lower
        // to leave room for the header string.
        if (scene != null) {
            TitleScene.drawFrame(x, y, w, h);
            // 상단 중앙 장식
            PngSpriteLoader.drawFrame(TitleScene.fontSprites, x + w / 2, y + 3, 12);
            // 우측 하단 코너 장식
            PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, x + w, y + h, 14, 40);
            // 아래쪽 항목 목록 (26px 간격으로 배치)
            drawRows(x, y, w, 26);
        } else {
            MenuBase.drawPanel(x, y, w, h);
            GfxUtil.drawString(AppHolder.strings.getString(37), x + w / 2, y + 5, 17);
            GfxUtil.drawString(AppHolder.strings.getString(38), x + w - 3, y + h - 10, 24);
            drawRows(x, y + 10, w, 26);
        }
    }

    private void drawRows(int x, int y, int w, int rowHeight) {

        if (scene != null) {
            // The highlight bar starts 31 px below the panel top plus one row step per row, so
            // with rowHeight 26, row 1 puts the bar at y + 57.
            MenuBase.fillBox(x + 10, y + 31 + selectedRow * rowHeight, w - 20, 15, 0x592436);
            int i = 0;
            while (i < 3) {
                // Label parts 0, 1 and 2 are spaced rowHeight + 2 (28 px) apart, while the value
                // sprites below use rowHeight.
                PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, x + 18, y + 20 + (rowHeight + 2) * i, i, 20);
                i++;
            }
            for (i = 0; i < 3; i++) {
                // Every row gets parts 5 and 6, placed 38 px apart at the horizontal middle, and
                // the row's value is drawn between them.
                PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, (x + (w / 2 + 5)), y + 33 + i * rowHeight, 5, 20);
                PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, (x + (w / 2 + 5)) + 38, y + 33 + i * rowHeight, 6, 20);
            }

            // Part 3 is drawn while the setting is on and part 4 while it is off; the vibration
            // row below uses the same pair.
            if (SoundPlayer.soundEnabled) {
                PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, (x + (w / 2 + 5)) + 22, y + 32, 3, 17);
            } else {
                PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, (x + (w / 2 + 5)) + 22, y + 32, 4, 17);
            }
            drawRating((x + (w / 2 + 5)) + 7, y + 32 + rowHeight, SoundPlayer.volume);
            if (SoundPlayer.isVibrationEnabled()) {
                PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, (x + (w / 2 + 5)) + 22, y + 32 + rowHeight * 2, 3, 17);
            } else {
                PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, (x + (w / 2 + 5)) + 22, y + 32 + rowHeight * 2, 4, 17);
            }
            // Returning here keeps the plain text layout below for the case where scene is null.
            return;
        }

        // --- 선택 중인 항목 하이라이트 ---
        MenuBase.fillBox(x + 10, y + 20 + selectedRow * rowHeight, w - 20, 15, 0x905050);

        // --- 항목 텍스트 ---
        GfxUtil.drawString(AppHolder.strings.getString(39), x + 18, y + 23, 20);
        GfxUtil.drawString(AppHolder.strings.getString(40), x + 18, y + 23 + rowHeight, 20);
        GfxUtil.drawString(AppHolder.strings.getString(41), x + 18, y + 23 + rowHeight * 2, 20);

        // The plain panel shows the music level and the volume as numbers in parentheses instead
        // of icons.
        GfxUtil.drawString("( " + SoundPlayer.getMusicLevel() + " )", (x + (w / 2 + 5)) + 12, y + 23, 20);
        GfxUtil.drawString("( " + SoundPlayer.volume + " )", (x + (w / 2 + 5)) + 12, y + 23 + rowHeight, 20);

        if (SoundPlayer.isVibrationEnabled()) {
            GfxUtil.drawString(AppHolder.strings.getString(42), (x + (w / 2 + 5)) + 20, y + 23 + rowHeight * 2, 20);
        } else {
            GfxUtil.drawString(AppHolder.strings.getString(43), (x + (w / 2 + 5)) + 20, y + 23 + rowHeight * 2, 20);
        }
    }

    /** 레이팅 아이콘 5개 중 rating개수만큼 채워서 표시 */
    private static void drawRating(int sx, int sy, int rating) {
        // Each of the five icons is 6 px right of the previous one; rating 3 draws filled part 7
        // for i = 0..2 and empty part 8 for i = 3 and 4, rating 0 or less draws all empty, and 5
        // or more draws all filled.
        for (int i = 0; i < 5; i++) {
            if (rating > i) {
                PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, sx + i * 6, sy, 7, 20);
            } else {
                PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, sx + i * 6, sy, 8, 20);
            }
        }
    }

    @Override
    public final int handleInput(int key) {
        // 선택 가능한 항목은 3개
        maxRow = 2;
        switch (key) {
            // Moving down from the last row wraps to row 0.
            case -2: // 하단: 다음 항목
                if (selectedRow < maxRow) {
                    selectedRow++;
                    break;
                }
                selectedRow = 0;
                break;
            // Moving up from row 0 wraps to the last row.
            case -1: // 상단: 이전 항목
                if (selectedRow > 0) {
                    selectedRow--;
                    break;
                }
                selectedRow = maxRow;
                break;

            // With no break, the left soft key falls through and acts exactly like the increase
            // key.
            case -6: // 왼쪽 소프트키
            case -4: // 우측: 값 증가

                switch (selectedRow) {
                    case 0: // 사운드 on/off 전환
                        // Switching sound off also sets the music level to 0, and switching it on
                        // restores level 3, so the two values change together.
                        if (SoundPlayer.soundEnabled) {
                            SoundPlayer.setMusicLevel(0);
                            SoundPlayer.setSoundEnabled(false);
                            break;
                        }
                        SoundPlayer.setMusicLevel(3);
                        SoundPlayer.setSoundEnabled(true);
                        break;
                    case 1: // 레이팅 증가 (5 다음은 1)
                        // Cycles 1→2→3→4→5→1; a volume of 0 also becomes 1, since 0 % 5 + 1 = 1.
                        SoundPlayer.setVolume(SoundPlayer.volume % 5 + 1);
                        break;
                    case 2: // 진동 on/off 전환
                        SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
                        // Vibrates for 100 only when the toggle has just turned vibration on, as
                        // feedback.
                        if (SoundPlayer.isVibrationEnabled()) {
                            SoundPlayer.vibrate(100);
                        }
                        break;
                }
                break;
            // This is the only key that saves settings, and it reports 99 so the owner closes the
            // panel.
            case -7: // 취소: 저장 후 닫기
                GameState.save();
                return 99;
            case -3: // 좌측: 값 감소
                switch (selectedRow) {
                    case 0: // 사운드 on/off 전환
                        if (SoundPlayer.soundEnabled) {
                            SoundPlayer.setMusicLevel(0);
                            SoundPlayer.setSoundEnabled(false);
                            break;
                        }
                        SoundPlayer.setMusicLevel(3);
                        SoundPlayer.setSoundEnabled(true);
                        break;
                    case 1: // 레이팅 감소 (1 다음은 5)
                        // Wraps from 1 back to 5; otherwise it decrements, and Math.max keeps any
                        // lower value at 1 (a volume of 0 becomes max(1, -1) = 1).
                        if (SoundPlayer.volume == 1) {
                            SoundPlayer.setVolume(5);
                            break;
                        }
                        SoundPlayer.setVolume(Math.max(1, SoundPlayer.volume - 1));
                        break;
                    case 2: // 진동 on/off 전환
                        SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
                        if (SoundPlayer.isVibrationEnabled()) {
                            SoundPlayer.vibrate(100);
                        }
                        break;
                }
                break;
        }
        // Navigation, value changes and unhandled keys all keep the panel open.
        return 0;
    }

    /**
     * Holds no resources of its own, so there is nothing to free.
     */
    @Override
    public final void release() {
    }
}
