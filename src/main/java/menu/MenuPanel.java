package menu;

import javax.microedition.lcdui.Canvas;

import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;
import core.AppHolder;
import core.GameState;

/**
 * 메뉴 패널.
 * 타이틀 화면 위에 표시되는 모달 다이얼로그(질문, 확인 등)를 그린다.
 */
public final class MenuPanel extends MenuBase {
    /** 표시할 문자열 */
    public String label;
    /** 이 패널의 동작 모드 */
    public int mode;
    /** Yes(true) 또는 No(false) 선택 */
    public boolean selected;

    @Override
    public final void paint() {
        // --- 모드별로 패널 위치/크기/스타일이 다름 ---
        switch (mode) {
            // Only modes 6..10 have their own geometry; 4, 5, 11 and others use the default 140x65
            // box. Each box is centred by offsetting half its size from the screen centre.
            case 6: // 큰 대화상자
                drawBox(AppHolder.centerX - 70, AppHolder.centerY - 70, 140, 140, true, true, 1);
                break;
            case 7: // 세로형 중간 크기
                drawBox(AppHolder.centerX - 70, AppHolder.centerY - 60, 140, 120, true, false, 4);
                break;
            case 8: // 작은 확인 창
                drawBox(AppHolder.centerX - 50, AppHolder.centerY - 45, 100, 50, true, false, 1);
                break;
            case 9: // 작은 확인 창 (약간 큼)
                drawBox(AppHolder.centerX - 50, AppHolder.centerY - 45, 100, 60, true, false, 1);
                break;
            case 10: // 작은 정보 창
                drawBox(AppHolder.centerX - 50, AppHolder.centerY - 25, 100, 45, false, false, 1);
                break;
            default: // 기본 질문창
                drawBox(AppHolder.centerX - 70, AppHolder.centerY - 33, 140, 65, true, false, 1);
                break;
        }
    }

    /**
     * 패널 박스를 그리는 내부 헬퍼.
     * @param x 시작 X
     * @param y 시작 Y
     * @param w 너비
     * @param h 높이
     * @param hasChoice Yes/No 선택 필요 여부
     * @param large 타이틀 프레임 스타일로 그릴지 여부
     * @param align 텍스트 정렬 값 (1이면 가운데 기준 좌표 사용)
     */
    private void drawBox(int x, int y, int w, int h, boolean hasChoice, boolean large, int align) {
        // cx is half the width. With align 1 the text is anchored at the box centre, otherwise at
        // a fixed left indent.
        int cx = w / 2;
        if (large) {
            // 타이틀 프레임 스타일
            TitleScene.drawFrame(x, y, w, h);
            // 상단 장식 스프라이트
            PngSpriteLoader.drawFrame(TitleScene.fontSprites, x + cx, y, 12);
            // 배경 박스
            MenuBase.fillBox(x + 10, y + 25, 120, 40, 0x602020);
            // 텍스트 정렬: 중앙 정렬
            if (align == 1) {
                // In the large style the text starts at y + 70, just below the fill that spans y +
                // 25 to y + 65.
                GfxUtil.drawWrappedLines(label, x + cx, y + 70, w - 30, align, 5);
            } else {
                GfxUtil.drawWrappedLines(label, x + 13, y + 70, w - 30, align, 5);
            }
        } else {
            // 일반 모드: 기본 테두리 박스
            MenuBase.drawBox(x, y, w, h, 0x592436);
            if (align == 1) {
                GfxUtil.drawWrappedLines(label, x + cx, y + 10, w - 16, align, 5);
            } else {
                GfxUtil.drawWrappedLines(label, x + 8, y + 10, w - 16, align, 5);
            }
        }
        // --- Yes/No 선택 버튼 (하단 중앙) ---
        if (hasChoice) {
            // The Yes/No control sits 20 px above the bottom edge and is roughly centred on cx.
            MenuBase.drawYesNo(x + cx - 27, y + h - 20, 60, selected);
        }
    }

    @Override
    public final int handleInput(int key) {
        // Return 0 keeps the panel open. Any other value makes TitleScene release and drop it.
        // TitleScene maps only 10, 11 and 12 to scene changes, so 13, 15 and 99 just close the
        // panel there.
        switch (key) {
            case -5:    // 발사 버튼
            case Canvas.KEY_NUM5:
                if (selected) {
                    // Yes 선택 시 모드별 동작 분기
                    switch (mode) {
                        case 4:
                            return 10;
                        case 5:
                            return 12; 
                        case 7: // 새 게임 확인
                            // Progress is reset and saved before returning 11, which TitleScene
                            // turns into 5.
                            GameState.resetProgress();
                            GameState.save();
                            return 11;
                        case 8:
                        case 9:
                            return 13;
                        case 11:
                            return 15;
                    }
                    return 99;
                } else {
                    // No 선택 시 동작 분기
                    switch (mode) {
                        case 8:
                        case 9:
                            // Both paths return 12; hasContinue only decides whether sound is
                            // released first.
                            if (GameState.hasContinue) {
                                SoundPlayer.release();
                                return 12;
                            }
                            return 12;
                    }
                    return 99;
                }
            case -4:    // 우측 키
            case -3:    // 좌측 키
                // Yes/No 토글
                selected = !selected;
                break;
        }
        return 0;
    }

    /** 리소스 참조 해제 */
    public final void release() {
        if (label != null) {
            label = null;
        }
    }

    /** 모드 설정 + 해당 모드에 대응하는 문자열을 에셋에서 로딩 */
    public final void setMode(int newMode) {
        mode = newMode;
        // The mode doubles as the string table index, so mode n shows string n.
        label = AppHolder.strings.getString(mode);
    }
}
