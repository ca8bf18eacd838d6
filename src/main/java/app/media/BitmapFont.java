package app.media;

import javax.microedition.lcdui.Image;

/**
 * PNG 이미지 폰트 렌더러.
 * 알파벳과 숫자가 일렬로 나열된 이미지에서 문자별로 부분 이미지를 잘라 그린다.
 */
public final class BitmapFont {

    private Image image;        // 폰트 이미지 에셋
    private int glyphWidth;     // 글자 하나의 가로 크기
    private int glyphHeight;    // 글자 하나의 세로 크기
    private int spaceWidth;     // 공백 문자의 고정 너비

    /**
     * 폰트 생성 시 팔레트 색상 치환을 겸한다.
     * 이미지 내부 PNG의 팔레트 엔트리(0x29~0x2B)를 지정 색상으로 덮고,
     * CRC32를 다시 계산해 변경 사항을 반영한다.
     */
    public BitmapFont(String resourcePath, int charWidth, int charHeight, int spaceW, int tintColor) {
        // Glyph sizes are stored before loading, so getHeight and getCharWidth still work if the
        // image fails to load.
        glyphWidth = charWidth;
        glyphHeight = charHeight;
        spaceWidth = spaceW;

        try {
            // --- PNG 원본 데이터를 메모리로 읽어들인다 ---
            byte[] rawData = GameUtil.readResource(resourcePath);

            // --- 팔레트 첫 번째 색상을 tintColor 값으로 교체한다 ---
            byte blueChannel = (byte) (tintColor >> 16 & 255);
            // The highest of the three low bytes of tintColor goes to offset 41 and the lowest to
            // 43. For example, 0x112233 writes 0x11, 0x22 and 0x33.
            byte greenChannel = (byte) (tintColor >> 8 & 255);
            byte redChannel = (byte) (tintColor & 255);

            // --- 기존 팔레트가 요청 색상과 다를 때만 치환 수행 ---
            if (rawData[41] != blueChannel || rawData[42] != greenChannel || rawData[43] != redChannel) {
                // 팔레트 엔트리를 덮어쓴다
                rawData[41] = blueChannel;
                rawData[42] = greenChannel;
                rawData[43] = redChannel;

                // 팔레트 청크의 CRC32 값을 재계산하여 데이터 무결성을 유지한다
                long freshCrc = GfxUtil.crc32(rawData, 37, 10);
                // The CRC covers the 10 bytes at offsets 37..46. It is stored high byte first in
                // 47..50, directly after that range, so these offsets must change together.
                rawData[47] = (byte) (freshCrc >> 24 & 255L);
                rawData[48] = (byte) (freshCrc >> 16 & 255L);
                rawData[49] = (byte) (freshCrc >> 8 & 255L);
                rawData[50] = (byte) (freshCrc & 255L);
            }
            // If readResource returned null, the palette check above throws first; the catch below
            // leaves image null.
            image = Image.createImage(rawData, 0, rawData.length);
        } catch (Exception e) {
            // Any failure is only printed. The font object is still built, with a null image.
            System.out.println("font fail : " + resourcePath);
        }
    }

    /** 글자 높이 반환 */
    public final int getHeight() {
        return glyphHeight;
    }

    /**
     * 단일 문자를 화면 (px, py) 위치에 그린다.
     * 대소문자 구분 및 특수문자를 이미지 위치에 매핑한다.
     */
    final void drawChar(char ch, int px, int py) {
        // 공백은 그리지 않고 바로 건너뜀
        if (ch == 32) {
            // A space draws nothing; its advance comes from getCharWidth as spaceWidth.
            return;
        }

        // 소문자를 대문자로 변환 (이미지에는 대문자만 존재)
        if (97 <= ch && 122 >= ch) {
            // Case folding turns 'a'(97) into 'A'(65), so lowercase text uses the uppercase cells.
            ch -= 32;
        }

        // --- 숫자 영역: 이미지 오프셋 0 ~ 9 ---
        if (48 <= ch && 57 >= ch) {
            // Digits take columns 0..9; for example '7' is cut from x = 7 * glyphWidth.
            GfxUtil.drawImageRegion(image, px, py, glyphWidth, glyphHeight, (ch - 48) * glyphWidth, 0);
            return;
        }

        // --- 대문자 영역: 이미지 오프셋 10 ~ 35 (예: 'A' → 10) ---
        if (65 <= ch && 90 >= ch) {
            // 특정 글자는 좌Shift이 필요하다 (I, ')
            int cropShiftX = 0;
            // 'I' is drawn 1 px to the left. Columns run from 'A' = 10 to 'Z' = 35.
            switch (ch) {
                case 73:    // I
                    cropShiftX = 1;
                    break;
                case 39:    // '
                    cropShiftX = 2;
                    break;
            }
            // ch - 55 → 'A'(65)가 오프셋 10이 되도록 보정
            GfxUtil.drawImageRegion(image, px - cropShiftX, py, glyphWidth, glyphHeight, (ch - 55) * glyphWidth, 0);
            return;
        }

        // --- 소문자 영역: 위에서 대문자로 바뀌므로 실제로는 도달하지 않는다 ---
        if (97 <= ch && 122 >= ch) {
            GfxUtil.drawImageRegion(image, px, py, glyphWidth, glyphHeight, (ch - 61) * glyphWidth, 0);
            return;
        }

        // --- 특수문자: mapSymbol() 로 오프셋을 구해 잘라 그린다 ---
        GfxUtil.drawImageRegion(image, px - (ch == 39 ? 2 : 0), py, glyphWidth, glyphHeight, (mapSymbol(ch) - 26) * glyphWidth, 0);
    }

    /**
     * ASCII 특수문자를 이미지 내 오프셋 인덱스로 변환한다.
     * translation table을 통해서 char code → grid index로 매핑.
     */
    private static int mapSymbol(int charCode) {
        // drawChar subtracts 26 from the returned value. Results 62..86 therefore map to columns
        // 36..60, right after 'Z'; for example '+' gives 62, which is column 36. Any other
        // character, including non-ASCII, falls back to 80, column 54, the same cell as '@'.
        switch (charCode) {
            case 33: // !
                return 69;
            case 34: // "
                return 78;
            case 35: // #
                return 85;
            case 37: // %
                return 86;
            case 38: // &
                return 79;
            case 39: // '
                return 84;
            case 40: // (
                return 76;
            case 41: // )
                return 77;
            case 42: // *
                return 65;
            case 43: // +
                return 62;
            case 44: // ,
                return 67;
            case 45: // -
                return 63;
            case 46: // .
                return 68;
            case 47: // /
                return 64;
            case 58: // :
                return 72;
            case 59: // ;
                return 73;
            case 60: // <
                return 82;
            case 61: // =
                return 66;
            case 62: // >
                return 83;
            case 63: // ?
                return 70;
            case 64: // @
                return 80;
            case 91: // [
                return 74;
            case 93: // ]
                return 75;
            case 95: // _
                return 71;
            case 126: // ~
                return 81;
            default:
                return 80; // 그 밖의 문자는 '@'와 같은 오프셋을 쓴다
        }
    }

    /** 문자별 표시 너비 반환 (공백은 고정값, 일부 문자는 너비를 줄인다) */
    public final int getCharWidth(char ch) {
        if (ch == 32) {
            return spaceWidth;
        }
        int trimOffset = 0;
        // The switch runs on the raw character, so only uppercase 'I' is narrowed, not 'i'.
        switch (ch) {
            case 39:    // '
                trimOffset = 3;
                break;
            case 73:    // I
                trimOffset = 3;
                break;
            default:
                break;
        }
        // The +1 adds one pixel of spacing. For example, with glyphWidth 7 a normal character
        // advances 8 px and 'I' or an apostrophe advances 5 px.
        return glyphWidth + 1 - trimOffset;
    }

    /** 임의의 문자열이 차지하는 픽셀 너비 계산 */
    public final int getTextWidth(char[] chars, int start, int length) {
        // A length of 0 gives 0. There is no bounds check, so start + length past the array end
        // throws.
        int total = 0;
        int end = start + length;
        for (int i = start; i < end; i++) {
            total += getCharWidth(chars[i]);
        }
        return total;
    }
}
