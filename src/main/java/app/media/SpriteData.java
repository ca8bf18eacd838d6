package app.media;

import javax.microedition.lcdui.Image;

/**
 * 스프라이트 에셋의 메모리 내 표현.
 * 이미지 배열, 프레임 좌표, 파츠 정의 등 파싱된 .pzx 데이터를 보관한다.
 */
public final class SpriteData {

    public short imageCount;        // 이미지 수
    /**
     * The kind code decides which arrays are filled: images for 1, the region arrays for 4.
     */
    public int kind = 0;            // 스프라이트 종류 (1 = 이미지별 PNG, 4 = 이미지 시트와 영역 표)
    public Image[] images;          // 프레임별 개별 이미지 배열
    public byte[] regionImages;     // 영역별 이미지 번호
    public short[] xs;              // 시트상 프레임 X 좌표
    public short[] ys;              // 시트상 프레임 Y 좌표
    public short[] widths;          // 프레임 가로 크기
    public short[] heights;         // 프레임 세로 크기
    public short frameTotal;        // 총 프레임 수
    public ShortTable[] parts;      // 파츠 정보

    /**
     * These are five parallel arrays indexed by region. Calling again replaces all of them with
     * zeroed arrays. A byte image number limits region images to indices 0..127.
     */
    public final void allocate(int size) {
        regionImages = new byte[size];
        xs = new short[size];
        ys = new short[size];
        widths = new short[size];
        heights = new short[size];
    }
}
