/*
 * Tests the title menu, its settings, help, quit and story panels, the pause menu on the map and
 * the .pzx sprite loader, all through a Phone booted on the MIDlet. chunk, image and writeSprite
 * build small sprite files by hand, and together with the standard PNG rules they fix the byte
 * offsets the loader test computes. Tests that check saving stop the phone, restart it and read
 * the values back from GameState or SoundPlayer. The @After hook stops whichever phone is current
 * at the end.
 */
package core;

import static core.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsTheLogoThenTheMenuWhoseCursorWraps() throws Exception {
        phone = Phone.boot();
        assertEquals("TitleScene", phone.screen());
        phone.press(FIRE);
        // The title ignores keys until its press prompt blinks, so Enter this early leaves it in
        // state 0.
        assertEquals("a key before press blinks is ignored", 0, phone.screenField("state"));
        phone.toMenu();
        assertEquals(0, phone.screenField("selectedIndex"));
        // The cursor wraps both ways over seven items: UP from 0 goes to 6, and two DOWNs from 6
        // go to 1.
        phone.press(UP);
        assertEquals(6, phone.screenField("selectedIndex"));
        phone.press(DOWN);
        phone.press(DOWN);
        assertEquals(1, phone.screenField("selectedIndex"));
        assertEquals("the title music is asked for", 23, phone.get("app.media.SoundPlayer", "currentTrack"));
    }

    @Test
    public void settingsChangeSoundVolumeAndVibrationAndStaySetAfterARestart() throws Exception {
        phone = Phone.boot();
        phone.toMenu();
        phone.choose(3);
        assertEquals("SettingsPanel", phone.screenField("subPanel").getClass().getSimpleName());
        // DOWN selects volume, and two LEFTs lower it to 3; three RIGHTs then go 4, 5 and wrap to
        // 1.
        phone.press(DOWN, LEFT, LEFT);
        assertEquals(3, phone.get("app.media.SoundPlayer", "volume"));
        phone.press(RIGHT, RIGHT, RIGHT);
        assertEquals("volume wraps from 5 to 1", 1, phone.get("app.media.SoundPlayer", "volume"));
        // UP and RIGHT toggle sound off, and DOWN, DOWN and the left soft key toggle vibration
        // off; the right soft key closes the panel.
        phone.press(UP, RIGHT);
        assertEquals(false, phone.get("app.media.SoundPlayer", "soundEnabled"));
        phone.press(DOWN, DOWN, LEFT_SOFT);
        assertEquals(false, phone.get("app.media.SoundPlayer", "vibrationEnabled"));
        phone.press(RIGHT_SOFT);
        assertNull(phone.screenField("subPanel"));
        phone.stop();

        // All three settings must survive a restart.
        phone = Phone.restart();
        assertEquals(false, phone.get("app.media.SoundPlayer", "soundEnabled"));
        assertEquals(1, phone.get("app.media.SoundPlayer", "volume"));
        assertEquals(false, phone.get("app.media.SoundPlayer", "vibrationEnabled"));
    }

    /** A PNG chunk: length, type, data, CRC. */
    private static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO-8859-1 maps every byte to one char and back, so the type and the raw data join
        // without loss for the CRC.
        byte[] typed = (type + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typed);
        // The length is written big-endian in four bytes with the top two zero, so data must stay
        // under 65536 bytes.
        out.write(new byte[] {0, 0, (byte) (data.length >> 8), (byte) data.length}, 0, 4);
        out.write(typed, 0, typed.length);
        long value = crc.getValue();
        // The CRC goes out big-endian after the type and data, as PNG requires.
        out.write(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, 0, 4);
        return out.toByteArray();
    }

    /** An image as the sprite files hold it: width, height, the header's CRC, the pixels' chunk (all colour 0). */
    private static byte[] image(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // IHDR declares an 8-bit palette image of size by size.
        byte[] header = chunk("IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 3, 0, 0, 0});
        // Width and height are written as one low byte followed by a zero, so size must stay below
        // 256.
        out.write(new byte[] {(byte) size, 0, (byte) size, 0});
        // Only the last four bytes of the IHDR chunk, its CRC, are kept.
        out.write(header, header.length - 4, 4);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        // Each row is a filter byte plus size palette indices, so an 8 by 8 image deflates 72 zero
        // bytes.
        deflater.write(new byte[size * (size + 1)]);
        deflater.close();
        out.write(chunk("IDAT", pixels.toByteArray()));
        return out.toByteArray();
    }

    /** A .pzx file, where the tests' resources are: one part of the entries given, then the frame data (kind and counts, palette, the rest). */
    private static void writeSprite(String name, byte[] entries, byte[] kind, byte[]... rest) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The fixed header below is 21 bytes (12 + 9), so dataEnd is where the entries stop; with
        // 16 entry bytes it is 37.
        int dataEnd = 12 + 9 + entries.length;
        // The entry count goes in as entries.length / 8, so entries must come in 8-byte groups.
        file.write(new byte[] {'P', 'Z', 'X', 0, (byte) dataEnd, 0, 0, 0, 12, 0, 0, 0, 0, 1, 0, 19, 0, 0, 0, (byte) (entries.length / 8), 0});
        file.write(entries);
        file.write(kind);
        // After the kind bytes and 0x10 come a one-colour PLTE chunk and a one-value tRNS chunk,
        // then the caller's remaining bytes.
        file.write(0x10);
        file.write(chunk("PLTE", new byte[] {(byte) 255, 0, 0}));
        file.write(chunk("tRNS", new byte[] {(byte) 255}));
        for (byte[] bytes : rest) {
            file.write(bytes);
        }
        // The file goes under target/test-classes so the loader finds it as a resource by its
        // name, replacing any earlier copy.
        FileOutputStream out = new FileOutputStream(new File("target/test-classes", name));
        file.writeTo(out);
        out.close();
    }

    @Test
    public void spriteFilesGiveEachImageAndRemapOnlyTheEntriesThatAskForIt() throws Exception {
        // the four-count kind: 2 regions, 2 images (8x8, 6x6) of one palette, then a region of each
        byte[] regions = {0, 1, 0, 2, 0, 3, 0, 4, 0, 1, 1, 0, 2, 0, 3, 0, 4, 0};
        writeSprite("four_count.pzx", new byte[] {0, 0, 0, 0, 0, 0, 0, 0}, new byte[] {4, 2, 0, 2}, new byte[8], image(8), new byte[4], image(6), regions);
        // the one-count kind: 2 images; its part's first entry asks for a remapped image (extra byte 2), the second not (7)
        int dataEnd = 12 + 9 + 16;
        // The first image starts after the entries: 4 bytes of kind and 0x10, 15 of PLTE, 13 of
        // tRNS and 8 of offsets, so 37 + 40 = 77.
        int first = dataEnd + 4 + 15 + 13 + 8;
        // The second offset skips one whole 4 by 4 image past the first.
        byte[] offsets = {(byte) first, 0, 0, 0, (byte) (first + image(4).length), 0, 0, 0};
        writeSprite("one_count.pzx", new byte[] {0, 0, 0, 0, 0, 0, 1, 2, 1, 0, 0, 0, 0, 0, 1, 7}, new byte[] {1, 2, 0}, offsets, image(4), image(4));
        phone = Phone.boot();

        phone.set("app.media.PngSpriteLoader", "compressionFlag", (byte) 0);   // as when it is the first sprite loaded
        Object sprite = phone.midletCall("app.media.PngSpriteLoader", "load", "/four_count.pzx");
        Image[] images = (Image[]) field(sprite, "images");
        assertEquals(2, images.length);
        assertEquals(8, images[0].getWidth());
        assertEquals(6, images[1].getWidth());
        // The region bytes name their image after the two images, and the second region's width
        // reads back as 3.
        assertEquals("the regions follow the last image", 1, ((byte[]) field(sprite, "regionImages"))[1]);
        assertEquals(3, ((short[]) field(sprite, "widths"))[1]);

        sprite = phone.midletCall("app.media.PngSpriteLoader", "load", "/one_count.pzx");
        Object entries = ((Object[]) field(sprite, "parts"))[0];
        // Piece 2 points at a third image, which the loader adds as the remapped copy of image 1.
        assertEquals("the first entry takes the remapped image", 2, ((short[]) field(entries, "pieces"))[0]);
        assertEquals("the second keeps its own", 1, ((short[]) field(entries, "pieces"))[1]);
        assertEquals("one remapped image", 3, ((Image[]) field(sprite, "images")).length);
    }

    @Test
    public void helpAndCreditsPageBothWaysAndWrap() throws Exception {
        phone = Phone.boot();
        phone.toMenu();
        phone.choose(4);
        assertEquals("CreditsPanel", phone.screenField("subPanel").getClass().getSimpleName());
        int last = (Integer) phone.screenField("subPanel.lastIndex");
        assertTrue("help, version and closing pages", last >= 2);
        // LEFT from the first page wraps to the last, and two RIGHTs from there wrap on to page 1.
        phone.press(LEFT);
        assertEquals(last, phone.screenField("subPanel.cursor"));
        phone.press(RIGHT, RIGHT);
        assertEquals(1, phone.screenField("subPanel.cursor"));
        phone.press(RIGHT_SOFT);
        assertNull(phone.screenField("subPanel"));
    }

    @Test
    public void quitAsksFirstThenSavesAndEndsTheMidlet() throws Exception {
        phone = Phone.boot();
        phone.toMenu();
        // CLEAR on the menu opens the quit question, as does the seventh item; Enter alone answers
        // No and closes it.
        phone.press(CLEAR);
        assertEquals(4, phone.screenField("subPanel.mode"));
        phone.press(FIRE);
        assertNull("No closes the question", phone.screenField("subPanel"));
        phone.choose(6);
        assertEquals(4, phone.screenField("subPanel.mode"));
        phone.set("core.GameState", "bestScore", 1234);
        // LEFT then Enter answers Yes, which saves and ends the MIDlet, so the bestScore set just
        // before must be read back after the restart.
        phone.press(LEFT, FIRE);
        phone.await("the end", () -> !phone.running());
        phone = Phone.restart();
        assertEquals("saved on the way out", 1234, phone.get("core.GameState", "bestScore"));
    }

    @Test
    public void continueWithoutASavedStoryTellsSoAndClosesOnAKey() throws Exception {
        phone = Phone.boot();
        phone.toMenu();
        phone.choose(1);
        // Without a saved story, Continue opens a notice that any key closes, and the title screen
        // stays.
        assertEquals(10, phone.screenField("subPanel.mode"));
        phone.press(FIRE);
        assertNull(phone.screenField("subPanel"));
        assertEquals("TitleScene", phone.screen());
    }

    @Test
    public void newStoryPlaysTheOpeningTheMapAndTheFirstChatThenStartsStageOne() throws Exception {
        phone = Phone.boot();
        phone.toMenu();
        phone.choose(0);
        phone.awaitScreen("OpeningScreen");
        phone.await("the first page", () -> (Integer) phone.screenField("stage") == 1);
        // Enter pages the opening forward and the right soft key skips it, which marks the story
        // as started.
        phone.press(FIRE);
        assertTrue("Enter pages on", (Integer) phone.screenField("stage") > 1 || (Integer) phone.screenField("step") > 1);
        phone.press(RIGHT_SOFT);
        phone.awaitScreen("StoryScreen");
        assertEquals(true, phone.get("core.GameState", "introSeen"));
        phone.await("the first chat", () -> (Integer) phone.screenField("mode") == 2);
        // Five presses page through the first chat, after which the map fades into stage 0 and
        // chatShown is set.
        for (int page = 0; page < 5; page++) {
            phone.press(FIRE);
        }
        phone.await("the fade into stage 1", () -> (Integer) phone.screenField("phase") == 6);
        assertEquals(0, phone.get("core.GameState", "stage"));
        assertEquals(true, phone.get("core.GameState", "chatShown"));
    }

    @Test
    public void newStoryOverASavedOneAsksFirstAndResetsIt() throws Exception {
        phone = Phone.boot();
        phone.set("core.GameState", "introSeen", true);
        phone.set("core.GameState", "unlockedStage", 3);
        phone.set("core.GameState", "chatShown", true);
        phone.toMenu();
        phone.choose(0);
        // Over a saved story, New Story asks first; answering Yes resets the unlock and the chat
        // flag and saves that reset.
        assertEquals(7, phone.screenField("subPanel.mode"));
        phone.press(LEFT, FIRE);
        phone.awaitScreen("OpeningScreen");
        assertEquals(-1, phone.get("core.GameState", "unlockedStage"));
        assertEquals(false, phone.get("core.GameState", "chatShown"));
        phone.stop();
        phone = Phone.restart();
        assertEquals("the reset is saved", -1, phone.get("core.GameState", "unlockedStage"));
    }

    @Test
    public void continueOpensTheMapAtTheNextStageWithItsPauseMenu() throws Exception {
        phone = Phone.boot();
        phone.set("core.GameState", "introSeen", true);
        phone.set("core.GameState", "unlockedStage", 2);
        phone.set("core.GameState", "chatShown", true);
        phone.toMenu();
        phone.choose(1);
        phone.awaitScreen("StoryScreen");
        // An unlock of 2 opens the map at position 3.
        assertEquals(3, phone.screenField("stagePos"));
        phone.await("the map", () -> (Integer) phone.screenField("phase") == 4);
        phone.press(RIGHT_SOFT);
        assertEquals("OptionsMenu", phone.screenField("dialog").getClass().getSimpleName());
        // The map's options menu toggles sound and vibration; Enter on the main menu question
        // closes it, and Enter on the quit question closes that too.
        phone.press(DOWN, FIRE);
        assertEquals(false, phone.get("app.media.SoundPlayer", "soundEnabled"));
        phone.press(DOWN, FIRE);
        assertEquals(false, phone.get("app.media.SoundPlayer", "vibrationEnabled"));
        phone.press(DOWN, FIRE);
        assertEquals("main menu asks first", 5, phone.screenField("dialog.subMenu.mode"));
        phone.press(FIRE);
        assertNull(phone.screenField("dialog.subMenu"));
        phone.press(DOWN, FIRE);
        assertEquals("quit asks first", 4, phone.screenField("dialog.subMenu.mode"));
        phone.press(FIRE, UP, FIRE);
        assertEquals(5, phone.screenField("dialog.subMenu.mode"));
        // RIGHT then Enter on the main menu question goes to the title, which should open directly
        // on its menu.
        phone.press(RIGHT, FIRE);
        phone.awaitScreen("TitleScene");
        assertEquals("straight to the menu", 1, phone.screenField("state"));
    }
}
