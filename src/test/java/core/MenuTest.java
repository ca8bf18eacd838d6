package core;

import static core.Phone.*;
import static org.junit.Assert.*;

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
        assertEquals("a key before press blinks is ignored", 0, phone.screenField("state"));
        phone.toMenu();
        assertEquals(0, phone.screenField("selectedIndex"));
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
        phone.press(DOWN, LEFT, LEFT);
        assertEquals(3, phone.get("app.media.SoundPlayer", "volume"));
        phone.press(RIGHT, RIGHT, RIGHT);
        assertEquals("volume wraps from 5 to 1", 1, phone.get("app.media.SoundPlayer", "volume"));
        phone.press(UP, RIGHT);
        assertEquals(false, phone.get("app.media.SoundPlayer", "soundEnabled"));
        phone.press(DOWN, DOWN, LEFT_SOFT);
        assertEquals(false, phone.get("app.media.SoundPlayer", "vibrationEnabled"));
        phone.press(RIGHT_SOFT);
        assertNull(phone.screenField("subPanel"));
        phone.stop();

        phone = Phone.restart();
        assertEquals(false, phone.get("app.media.SoundPlayer", "soundEnabled"));
        assertEquals(1, phone.get("app.media.SoundPlayer", "volume"));
        assertEquals(false, phone.get("app.media.SoundPlayer", "vibrationEnabled"));
    }

    @Test
    public void helpAndCreditsPageBothWaysAndWrap() throws Exception {
        phone = Phone.boot();
        phone.toMenu();
        phone.choose(4);
        assertEquals("CreditsPanel", phone.screenField("subPanel").getClass().getSimpleName());
        int last = (Integer) phone.screenField("subPanel.lastIndex");
        assertTrue("help, version and closing pages", last >= 2);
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
        phone.press(CLEAR);
        assertEquals(4, phone.screenField("subPanel.mode"));
        phone.press(FIRE);
        assertNull("No closes the question", phone.screenField("subPanel"));
        phone.choose(6);
        assertEquals(4, phone.screenField("subPanel.mode"));
        phone.set("core.GameState", "bestScore", 1234);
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
        phone.press(FIRE);
        assertTrue("Enter pages on", (Integer) phone.screenField("stage") > 1 || (Integer) phone.screenField("step") > 1);
        phone.press(RIGHT_SOFT);
        phone.awaitScreen("StoryScreen");
        assertEquals(true, phone.get("core.GameState", "introSeen"));
        phone.await("the first chat", () -> (Integer) phone.screenField("mode") == 2);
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
        assertEquals(3, phone.screenField("stagePos"));
        phone.await("the map", () -> (Integer) phone.screenField("phase") == 4);
        phone.press(RIGHT_SOFT);
        assertEquals("OptionsMenu", phone.screenField("dialog").getClass().getSimpleName());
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
        phone.press(RIGHT, FIRE);
        phone.awaitScreen("TitleScene");
        assertEquals("straight to the menu", 1, phone.screenField("state"));
    }
}
