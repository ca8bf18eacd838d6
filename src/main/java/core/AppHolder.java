package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.media.GfxUtil;
import app.media.SpriteData;
import app.media.StringTable;

/**
 * 앱 전역에서 공유하는 정적 보관소.
 * 실행 중인 MIDlet, 화면 크기와 기준 좌표, 문자열 테이블, 공용 UI 스프라이트를 담는다.
 */
public final class AppHolder {

    public static MIDlet midlet;                // 실행 중인 MIDlet
    public static String version;               // MIDlet 버전

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Worked out once when the class loads (240 / 2 = 120, 320 / 2 = 160), so a later change to
     * screenWidth or screenHeight does not move these.
     */
    public static int centerX = screenWidth / 2;
    public static int centerY = screenHeight / 2;
    /** 결과, 게임 오버, 지도 화면의 배치 기준 y */
    public static int bottomY = centerY + 40;
    /** 카운트다운과 시간 초과 배너의 중심 */
    public static int hudX = centerX;
    public static int hudY = centerY;

    public static StringTable strings;          // 문자열 테이블
    public static SpriteData uiSprite;          // 공용 UI 스프라이트 (소프트키, 목숨, 커서)
    public static Graphics screenGraphics;      // 모든 화면이 그리는 Graphics
    /** 보스가 머무르는 x (플레이 필드 픽셀) */
    public static int progress;
    public static boolean debugMode;            // 치트 키 허용 (Debug 속성)

    /** 왼쪽 소프트키 자리에 라벨을 그린다. */
    public static void setSoftKey(String label) {
        // Drawn at x 2 and 10 pixels above the bottom edge, which is y 310 at the default 320
        // height.
        GfxUtil.drawString(label, 2, screenHeight - 10, 20);
    }
}
