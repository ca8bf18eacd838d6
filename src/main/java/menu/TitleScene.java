/*
 * Title screen with two states: state 0 shows the logo images and a blinking press prompt, and
 * state 1 shows a seven-item menu over a sky colour, background image and ten drifting clouds.
 * update advances the tick counters, sends keys to an open subPanel or else runs menu navigation,
 * and returns a nonzero code that the caller uses to switch screens. loadAssets must run before
 * render, because the menu state draws menuSprites, fontSprites and the clouds. The static sprite
 * sets are also used by drawFrame and by the panels; release nulls them and stops sound.
 */
package menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import app.media.GameUtil;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;
import app.media.SpriteData;
import core.AppHolder;
import core.BaseScreen;
import core.GameState;
import game.WindCloud;

/**
 * 타이틀 씬.
 * 로고 화면(배경, 구름, 메뉴)을 보여주며
 * 플레이/이어하기/설정/크레딧/스코어 분기를 제공한다.
 */
public final class TitleScene extends BaseScreen {

    public Image titleBg;       // 타이틀 배경 이미지
    public Image titleExtra;    // 추가 타이틀 요소 (로고 등)
    public Image pressImage;
    public Image copyrightImage;

    /**
     * While this is non-null it receives every key and is painted over both states; it is dropped
     * as soon as its handleInput returns nonzero.
     */
    private MenuBase subPanel;          // 서브 메뉴 패널 (설정, 크레딧 등)
    private WindCloud[] clouds;         // 배경에 떠다니는 구름 10개
    /**
     * Seeded from GameState.menuIndex and written back on selection, so returning to the title
     * highlights the last chosen item.
     */
    private int selectedIndex;          // 현재 메뉴에서 선택된 항목 인덱스 (0~6)
    private int tickCount;              // 전체 틱 카운터
    /**
     * Incremented on every second tick by advanceTick, so its parity flips every two ticks and
     * drives the blinking.
     */
    private int blinkCount;             // 'Press' 이미지 깜빡임용 카운터
    private int state;                  // 0: 로고 화면, 1: 메뉴 선택

    public static SpriteData menuSprites;
    public static SpriteData fontSprites;

    /**
     * 시작 시 표시할 화면을 지정할 수 있다.
     *
     * @param menuStart 0=로고 화면, 1=바로 메뉴 선택 화면
     */
    public TitleScene(int menuStart) {
        // A start state of 1 skips the logo, and loadAssets then also skips the logo images.
        state = menuStart;
        selectedIndex = GameState.menuIndex;
    }

    /**
     * Images are dropped and garbage collected first, then the clouds and sprite sets are dropped
     * and all sound stops.
     */
    protected final void release() {
        subPanel = null;
        clearImages();

        clouds = null;
        titleBg = null;
        WindCloud.sprite = null;

        menuSprites = null;
        clearFont();
        SoundPlayer.stopAll();
    }

    /** 폰트 스프라이트 참조 해제 */
    private static void clearFont() {
        if (fontSprites != null) {
            fontSprites = null;
        }
    }

    private void clearImages() {
        copyrightImage = null;
        pressImage = null;
        titleExtra = null;
        // Runs when leaving the logo state as well as on release, so the three logo images can be
        // reclaimed immediately.
        System.gc();
    }

    protected final void render() {
        // Clears to black each frame so the logo state has a plain background.
        GfxUtil.fillRect(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 0);
        switch (state) {
            case 0:
                drawTitle();
                break;
            case 1:
                // 배경색: 파란색
                GfxUtil.fillRect(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 0x2192D9);
                GfxUtil.drawImageAnchored(titleBg, AppHolder.screenWidth / 2, AppHolder.screenHeight, 33);
                animateClouds();
                // 메뉴 항목 7개
                drawSelector(AppHolder.centerX, AppHolder.centerY - 80, 23);
                if (subPanel == null) {
                    // The hint sprite moves down by 1 px on odd blink counts and is hidden while a
                    // subPanel is open.
                    PngSpriteLoader.drawPart(menuSprites, 1, AppHolder.screenHeight - 22 + blinkCount % 2, 16);
                }
                break;
        }
        // Drawn last, so a panel covers the menu or logo.
        if (subPanel != null) {
            subPanel.paint();
        }
    }

    private void drawSelector(int baseX, int baseY, int itemHeight) {
        for (int i = 0; i < 7; i++) {
            if (i == selectedIndex) {
                // The selected item animates through four frames, so item 2 cycles through frames
                // 8..11; unselected items use still frames 28 + i, which are 28..34 for the seven
                // items.
                PngSpriteLoader.drawFrame(fontSprites, baseX, baseY + i * itemHeight + 6, i * 4 + tickCount % 4);
            } else {
                PngSpriteLoader.drawFrame(fontSprites, baseX, baseY + i * itemHeight + 6, 28 + i);
            }
        }
        // The cursor's x uses the first x offset of the selected item's still frame, so it follows
        // each label's width, and it alternates between uiSprite frames 16 and 17.
        PngSpriteLoader.drawFrame(AppHolder.uiSprite, baseX - 6 + fontSprites.parts[28 + selectedIndex].xOffsets[0] - 10, baseY + selectedIndex * itemHeight + 14, 16 + blinkCount % 2);
    }

    private void drawTitle() {
        GfxUtil.drawImageAnchored(titleExtra, AppHolder.centerX, 0, 17);
        GfxUtil.drawImageAnchored(copyrightImage, AppHolder.centerX, AppHolder.screenHeight - 2, 33);
        // blinkCount가 짝수일 때만 표시해 깜빡이게 한다
        if (blinkCount > 5 && blinkCount % 2 == 0) {
            GfxUtil.drawImageAnchored(pressImage, AppHolder.centerX, AppHolder.centerY + 90, 33);
        }
    }

    private void animateClouds() {
        for (int i = 0; i < 10; i++) {
            clouds[i].draw();
        }
    }

    private void stepClouds() {
        for (int i = 0; i < 10; i++) {
            clouds[i].update();
        }
    }

    /**
     * Panel results are mapped to screen codes (10→12, 11→5, 12→2); any other nonzero result, such
     * as 99, only closes the panel and returns 0.
     */
    public final int update(int key) {
        if (subPanel != null) {
            int result;
            // The panel is released before its result is mapped, so it closes for every nonzero
            // result, including unmapped ones.
            if ((result = subPanel.handleInput(key)) != 0) {
                subPanel.release();
                subPanel = null;
            }
            switch (result) {
                case 10:
                    return 12;
                case 11:
                    return 5;
                case 12:
                    return 2;
            }
        } else {
            // Ticks advance only while no panel is open, so blinking and cloud movement pause
            // under a panel.
            advanceTick();
            if (tickCount > 2) {
                SoundPlayer.playIfIdle(23);
            }
            if (state == 0) {
                // A key value of -99 is not treated as a press; any other key after blinkCount
                // passes 5 frees the logo images and opens the menu.
                if (blinkCount > 5 && key != -99) {
                    clearImages();
                    state = 1;
                }
            } else {
                stepClouds();
                switch (key) {
                    case -2: // 아래

                        if (this.selectedIndex < 6) {
                            this.selectedIndex++;
                            break;
                        }
                        this.selectedIndex = 0;
                        break;
                    case -1: // 위

                        if (selectedIndex > 0) {
                            selectedIndex--;
                            break;
                        }
                        selectedIndex = 6;
                        break;

                    // Opens the same mode 4 panel as menu item 6.
                    case -8:    // 모드 4 안내 패널 열기
                        subPanel = new MenuPanel();
                        ((MenuPanel) subPanel).setMode(4);
                        SoundPlayer.stopAll();
                        break;
                    case -6:    // 왼쪽 소프트키
                    case -5:    // 선택 키
                        GameState.menuIndex = selectedIndex;
                        switch (selectedIndex) {
                            // New game sets stage to unlockedStage + 1. If introSeen is true it
                            // asks for confirmation with mode 7, whose Yes resets progress and
                            // returns 11, which update maps to 5; otherwise it returns 5 directly.
                            case 0: // 뉴 게임
                                SoundPlayer.stopAll();
                                GameState.hasContinue = true;
                                GameState.stage = GameState.unlockedStage + 1;
                                if (GameState.introSeen) {
                                    subPanel = new MenuPanel();
                                    ((MenuPanel) subPanel).setMode(7);
                                } else {
                                    return 5;
                                }

                                break;
                            // With introSeen set, it continues at unlockedStage + 1 and returns 6;
                            // otherwise it shows the mode 10 panel, which MenuPanel draws without
                            // a Yes/No choice.
                            case 1: // 이어하기
                                SoundPlayer.stopAll();
                                GameState.hasContinue = true;
                                if (GameState.introSeen) {
                                    GameState.stage = GameState.unlockedStage + 1;
                                    return 6;
                                }
                                subPanel = new MenuPanel();
                                ((MenuPanel) subPanel).setMode(10);
                                break;
                            // Stage -1 together with hasContinue false selects endless play and
                            // returns 4.
                            case 2: // 엔드리스
                                GameState.stage = -1;
                                GameState.hasContinue = false;
                                return 4;
                            case 3: // 설정
                                subPanel = new SettingsPanel(this);
                                SoundPlayer.stopAll();
                                break;
                            case 4: // 크레딧
                                subPanel = new CreditsPanel(this);
                                SoundPlayer.stopAll();
                                break;
                            case 5: // 랭킹
                                subPanel = new ScoreSubmitMenu();
                                SoundPlayer.stopAll();
                                break;
                            case 6: // 모드 4 안내 패널
                                subPanel = new MenuPanel();
                                ((MenuPanel) subPanel).setMode(4);
                                SoundPlayer.stopAll();
                                break;
                        }
                        break;
                    case Canvas.KEY_STAR:
                        if (AppHolder.debugMode) {
                            GameState.unlockedStage = 5;
                            GameState.introSeen = true;
                        }
                        break;
                }
            }
        }
        return 0;
    }

    private void advanceTick() {
        // blinkCount increases before ticks 0, 2, 4 and so on, so after six updates tickCount is 6
        // and blinkCount is 3.
        if (tickCount % 2 == 0) {
            blinkCount++;
        }
        tickCount++;
    }

    public final void loadAssets() {
        loadResources();
        if (state == 0) {
            loadCopyrightImages();
        }
    }

    /**
     * 리소스 로드: 메뉴 스프라이트, 폰트, 구름, 배경 이미지.
     * 타이틀 음악 재생 후 리소스를 읽고 구름 10개를 새로 만든다.
     */
    private void loadResources() {
        SoundPlayer.playTitle();
        menuSprites = PngSpriteLoader.load("/menu_ui.pzx");
        // The font sprites are kept if already loaded, while the menu and cloud sprites are
        // reloaded on every call.
        if (fontSprites == null) {
            fontSprites = PngSpriteLoader.load("/menu_font.pzx");
        }
        WindCloud.sprite = PngSpriteLoader.load("/cloud.pzx");
        if (titleBg == null) {
            titleBg = GfxUtil.loadImage("title_bg0");
        }

        // --- 구름 10개 초기화 (각각 무작위 종류) ---
        if (clouds == null) {
            // The array is reused, but all ten clouds are always recreated with a random type from
            // 0 to 3.
            clouds = new WindCloud[10];
        }
        for (int i = 0; i < 10; i++) {
            int type = GameUtil.randomInt(4);
            clouds[i] = new WindCloud(i, type);
        }
    }

    private void loadCopyrightImages() {
        copyrightImage = GfxUtil.loadImage("copyright2007");
        titleExtra = GfxUtil.loadImage("title_ex");
        pressImage = GfxUtil.loadImage("press");
    }

    /**
     * 프레임 패널을 그리는 유틸리티.
     * 채운 박스 + 외곽선 + 모서리와 상단 장식으로 구성된다.
     */
    public static void drawFrame(int x, int y, int w, int h) {
        // 채움 (내부 패널)
        GfxUtil.fillRect(x, y, w, h, 0x804040);
        // A white outline sits 1 px outside the fill and a black one on its edge.
        GfxUtil.drawRect(x - 1, y - 1, w + 2, h + 2, 0xFFFFFF);
        GfxUtil.drawRect(x, y, w, h, 0);
        // Parts 10 to 13 mark the four corners and part 9 is centred 10 px above the top edge;
        // this needs menuSprites to be loaded.
        PngSpriteLoader.drawPartAlpha(menuSprites, x - 4, y - 1, 10, 20);
        PngSpriteLoader.drawPartAlpha(menuSprites, x + w + 5, y - 1, 11, 24);
        PngSpriteLoader.drawPartAlpha(menuSprites, x - 4, y + h + 2, 12, 36);
        PngSpriteLoader.drawPartAlpha(menuSprites, x + w + 5, y + h + 2, 13, 40);
        PngSpriteLoader.drawPartAlpha(menuSprites, x + w / 2, y - 10, 9, 17);
    }
}
