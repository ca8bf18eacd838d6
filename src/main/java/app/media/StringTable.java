package app.media;

/**
 * 바이너리 문자열 테이블 리더.
 * 리소스 파일에서 문자열 시작 오프셋과 데이터를 읽어 인덱스로 문자열을 반환한다.
 */
public final class StringTable {

    private byte[] data;    // 바이너리 문자열 테이블 전체 데이터

    /**
     * If the resource cannot be read, data stays null and every getString call throws.
     */
    public StringTable(String resourcePath) {
        // GameUtil을 통해 리소스 전체를 메모리로 읽어들인다
        data = GameUtil.readResource(resourcePath);
    }

    /**
     * 지정한 인덱스의 문자열을 반환한다.
     * 테이블 구조: [2바이트 헤더] [2바이트 시작 오프셋 목록] [문자열 데이터...]
     * 각 오프셋은 리틀 엔디안 2바이트로 저장됨.
     */
    public final String getString(int index) {
        // 엔트리 위치 계산 (2바이트 헤더 + index * 2바이트)
        int entryPos = 2 + index * 2;
        // 시작 오프셋: 리틀 엔디안 → (low | high << 8)
        int startIdx = (data[entryPos] & 255) | ((data[entryPos + 1] & 255) << 8);
        // 다음 엔트리의 시작 오프셋 = 현재 문자열의 끝
        int endIdx = (data[entryPos + 2] & 255) | ((data[entryPos + 3] & 255) << 8);
        // Offsets are absolute positions in the file and are at most 65535. Entry index + 1 must
        // also exist, so the last entry only marks the end. For example, index 0 spans the offsets
        // stored at bytes 2..3 and 4..5.
        return new String(data, startIdx, endIdx - startIdx);
    }
}
