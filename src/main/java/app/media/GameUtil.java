package app.media;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * 게임 전반에서 사용하는 공용 유틸리티 모음.
 * 리소스 파일 로드, 난수 생성, 레코드 스토어 접근 등을 담당한다.
 */
public final class GameUtil {

    /** 재사용 가능한 StringBuffer (GC 부담 감소) */
    private static StringBuffer buffer;

    /** 공용 난수 생성기 */
    private static Random random;

    /**
     * 리소스 파일(PNG, 텍스트 등)을 통째로 읽어서 바이트 배열로 반환한다.
     */
    public static byte[] readResource(String filePath) {
        try {
            // The lookup goes through String.class, so a path without a leading "/" resolves
            // relative to the java/lang package.
            InputStream in = filePath.getClass().getResourceAsStream(filePath);
            byte[] chunk = new byte[1024];
            int bytesRead;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // 1KB 단위로 읽어서 메모리에 쌓아둔다
            while ((bytesRead = in.read(chunk)) != -1) {
                bos.write(chunk, 0, bytesRead);
            }
            in.close();
            byte[] result = bos.toByteArray();
            bos.close();
            return result;
        } catch (Exception e) {
            System.out.println("fail to read " + filePath + " e:" + e);
            return null;
        }
    }

    /** 재사용 가능한 StringBuffer를 반환 (초기화 후 리셋) */
    public static StringBuffer obtainBuffer() {
        // There is one shared buffer, and every call clears it. A caller still holding the
        // previous buffer loses its contents, so two users cannot hold it at once.
        if (buffer == null) {
            buffer = new StringBuffer(200);
        } else {
            buffer.delete(0, buffer.length());
        }
        return buffer;
    }

    /** 정수형 난수를 반환한다. */
    public static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt();
    }

    /** 0 이상 maxValue 미만의 난수를 반환한다. */
    public static int randomInt(int maxValue) {
        if (random == null) {
            random = new Random();
        }
        // maxValue must be positive; Random.nextInt(int) throws otherwise.
        return random.nextInt(maxValue);
    }

    /**
     * 바이트 배열을 레코드 스토어에 저장한다.
     * 기존 데이터가 있으면 덮어쓴다.
     */
    public static void saveRecord(String storeName, byte[] data, int count) {
        RecordStore store = null;
        try {
            // Only record ID 1 is used. In a new store the first addRecord returns ID 1, and later
            // saves overwrite that record.
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, count);
            } else {
                store.setRecord(1, data, 0, count);
            }
        } catch (Exception e) {
        } finally {
            try {
                // If opening failed, store is null. The resulting exception here is swallowed, so
                // a failed save is silent.
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 레코드 스토어에서 저장된 바이트 배열을 읽어온다.
     */
    public static byte[] loadRecord(String storeName) {
        byte[] result = null;
        RecordStore store = null;
        try {
            // Passing true creates an empty store on first run. getRecord(1) then throws and the
            // method returns null.
            store = RecordStore.openRecordStore(storeName, true);
            result = store.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * 정수의 제곱근을 반복 보정법으로 근사 계산한다.
     */
    public static int isqrt(int value) {
        // Successive guesses are refined until two differ by less than 2, so the result can be off
        // by one. For example, 100 goes 500, 250, 125, 62, 31, 17, 11, 10 and returns 10.
        int guess = 500;
        while (true) {
            // 뉴턴법의 한 스텝 (평균값 + 역수 근사)
            int refined = (value / guess + guess) / 2;
            // 두 추정값의 차이가 미미하면 종료
            if (Math.abs(guess - refined) < 2) {
                return refined;
            }
            guess = refined;
        }
    }
}
