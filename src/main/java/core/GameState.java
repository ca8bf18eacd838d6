package core;

import app.media.ByteReader;
import app.media.ByteWriter;
import app.media.GameUtil;
import app.media.SoundPlayer;

/**
 * 게임 진행 상태의 정적 보관소.
 * 진행 상황과 설정은 레코드 스토어에 저장되고 시작할 때 다시 읽힌다.
 */
public final class GameState {

    private static final String STORE = "superboomboom";

    public static int stage;                // 스토리 스테이지 (-1 = 엔드리스)
    public static int unlockedStage = -1;   // 마지막으로 클리어한 스테이지
    public static boolean introSeen;        // 저장된 스토리가 있다
    public static boolean hasContinue;      // 스토리 모드
    public static boolean chatShown;
    public static int menuIndex;
    public static int levelTrack = 13;      // 레벨 음악 (14..16 = bgm01..03)

    public static int lives, maxLives, endlessLives;
    public static int goal;
    public static int timeLeft;             // 남은 시간 (ms)

    // 게임 오버 집계: 보석 세 종류와 엔드리스 거리
    public static int pendingFives, pendingTens, pendingTwenty, pendingPoints;
    public static int score, bestScore, totalScore, savedScore;
    public static String playerName = "";

    /** 진행 상황과 설정을 레코드 스토어에 쓴다. */
    public static void save() {
        // Layout read back by load(): byte 0 intro, 1 unlocked stage, 2 chat, 3 music level, 4
        // volume, 5 vibration, then total score at 6, best score at 14 and a 12-byte name at 22.
        ByteWriter out = new ByteWriter();
        out.writeByte((byte) (introSeen ? 1 : 0));
        // The stage number must fit in one byte; the -1 for no cleared stage is read back as -1.
        out.writeByte((byte) unlockedStage);
        out.writeByte((byte) (chatShown ? 1 : 0));
        out.writeByte((byte) SoundPlayer.getMusicLevel());
        out.writeByte((byte) SoundPlayer.volume);
        out.writeByte((byte) (SoundPlayer.isVibrationEnabled() ? 1 : 0));
        // The int scores are stored as longs, and load() narrows them back to int.
        out.writeLong(totalScore);
        out.writeLong(bestScore);
        out.writePaddedString(playerName, 12);
        byte[] data = out.toByteArray();
        GameUtil.saveRecord(STORE, data, data.length);
    }

    /** 시작할 때 저장된 진행 상황과 설정을 읽는다. */
    static void load() {
        // Applies the current volume first, so the default still holds when no record has been
        // saved.
        SoundPlayer.setVolume(SoundPlayer.volume);
        byte[] data = GameUtil.loadRecord(STORE);
        if (data == null) {
            return;
        }
        ByteReader in = new ByteReader(data);
        introSeen = in.byteAt(0) == 1;
        unlockedStage = in.byteAt(1);
        chatShown = in.byteAt(2) == 1;
        SoundPlayer.setVolume(in.byteAt(4));
        SoundPlayer.setMusicLevel(in.byteAt(3));
        SoundPlayer.setVibrationEnabled(in.byteAt(5) == 1);
        // Skips the six single-byte fields to reach the first long.
        in.position = 6;
        // savedScore starts equal to the stored total.
        totalScore = savedScore = (int) in.readLong();
        bestScore = (int) in.readLong();
        playerName = in.readString(22, 12);
    }

    /** 새 스토리: 클리어한 스테이지 없음, 스테이지 0, 대화 미표시, 누적 점수 0. */
    public static void resetProgress() {
        unlockedStage = -1;
        stage = 0;
        chatShown = false;
        totalScore = savedScore = 0;
    }

    /** 메뉴가 닫히거나 확인 창이 열릴 때: 루프가 쥐고 있는 키를 비워 한 번 누름이 한 번만 작동하게 한다. */
    public static void reset() {
        GameMidlet.heldKey = -99;
    }
}
