/*
 * Plays the game end to end through a Phone: each test boots the MIDlet, sometimes with the Debug
 * property, presses keys and waits on fields of the current screen and of GameState read by
 * reflection. startStage seeds a saved story, continues from the title to the map and enters a
 * stage, and pixel samples the off-screen buffer to check the HUD. The tests cover a story stage,
 * a first and a repeated clear, game over and retry, the pause menu, level music, debug cheat
 * keys, endless mode and the boss ending. The @After hook stops whichever phone the test holds
 * last, since several tests replace it with a restarted one.
 */
package core;

import static core.Phone.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class GameplayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // phone stays null if booting failed before the test assigned it.
        if (phone != null) {
            phone.stop();
        }
    }

    /** From the title's Continue to the map at a stage, and Enter there starts it. */
    private void startStage(int stage) throws Exception {
        phone.set("core.GameState", "introSeen", true);
        phone.set("core.GameState", "chatShown", true);
        // Marks the previous stage as cleared so Continue opens the map on the given stage; for
        // stage 0 this is -1, the same value as no clear at all.
        phone.set("core.GameState", "unlockedStage", stage - 1);
        phone.toMenu();
        phone.choose(1);
        phone.awaitScreen("StoryScreen");
        // Waits until the map reaches the phase that accepts Enter, then waits again for the
        // stage's start launch before the caller presses anything.
        phone.await("the map", () -> (Integer) phone.screenField("phase") == 4);
        phone.press(FIRE);
        phone.awaitScreen("GameScreen");
        phone.await("the start launch", () -> (Integer) phone.screenField("phase") == 1);
    }

    private int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) field(field(phone, "midlet"), "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the HUD colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aStoryStagePlaysFromTheMapToItsGoal() throws Exception {
        phone = Phone.boot();
        startStage(0);
        assertEquals(0, phone.screenField("level"));
        phone.await("the first diver", () -> phone.screenField("activeObject") != null);
        Object first = phone.screenField("activeObject");
        assertEquals("Diver", first.getClass().getSimpleName());
        assertEquals("lives on the HUD", 0xF0F0F0, pixel(208, 33));
        assertEquals("time on the HUD", 0xF0D040, pixel(205, 7));
        // The progress marker's expected x runs from 73 with no points to 123 at the goal;
        // multiplying before dividing keeps the integer result from collapsing to 73 too early.
        int marker = 73 + 50 * (Integer) phone.get("core.GameState", "pendingPoints") / (Integer) phone.get("core.GameState", "goal");
        assertEquals("progress on the HUD", 0x6030A0, pixel(marker, 7));

        // The first diver is left holding until its countdown drops it, which the test allows up
        // to 15 seconds for, and the stage then catches the same diver again.
        phone.await("the countdown", () -> phone.screenField("activeObject") == null, 15000);
        phone.await("caught again", () -> phone.screenField("activeObject") == first);
        // Holding too long takes one of the five lives the stage starts with, as the cheat test
        // also shows.
        assertEquals("held too long costs a life", 4, phone.get("core.GameState", "lives"));

        Set<String> kinds = new HashSet<String>();
        // While climbing, records the class of every actor that holds the player and stops at a
        // diver that is moving sideways in state 2.
        phone.climb(() -> {
            Object actor = phone.screenField("activeObject");
            if (actor != null) {
                kinds.add(actor.getClass().getSimpleName());
            }
            return actor != null && actor.getClass().getSimpleName().equals("Diver")
                    && (Integer) field(actor, "velX") != 0 && (Integer) field(actor, "state") == 2;
        });
        Object sliding = phone.screenField("activeObject");
        // Waits until the sliding diver is neither aimed at column 4's centre (4 * 1020 + 510 =
        // 4590) nor within 1500 of it, so the jump is sure to miss.
        phone.await("the slide away", () -> !aimed(sliding, 4 * 1020 + 510) && Math.abs((Integer) field(sliding, "x") - 4 * 1020 - 510) > 1500);
        phone.press(FIRE);
        phone.await("the fall", () -> phone.screenField("activeObject") == null);
        phone.await("the last diver catches", () -> phone.screenField("activeObject") == sliding);
        assertEquals("falling off costs a life", 3, phone.get("core.GameState", "lives"));

        // Climbs to the goal, then checks that the stage offered all three kinds of holder on the
        // way.
        phone.climb(() -> (Integer) phone.screenField("phase") == 2);
        assertTrue(kinds.toString(), kinds.containsAll(java.util.Arrays.asList("Diver", "Balloon", "Launcher")));
        phone.awaitScreen("ResultScreen");
    }

    @Test
    public void aClearTalliesUnlocksSavesAndWalksTheMapOnlyTheFirstTime() throws Exception {
        // The Debug property lets key 3 end the stage with a clear.
        phone = Phone.boot("Debug: true");
        startStage(0);
        phone.press('3');
        phone.awaitScreen("ResultScreen");
        phone.await("the tally", () -> (Integer) phone.screenField("state") == 1);
        // Enter during the tally skips it to the final state, where the stage and time bonus is
        // already counted and the next stage is unlocked.
        phone.press(FIRE);
        assertEquals(2, phone.screenField("state"));
        assertTrue("stage and time bonus", (Integer) phone.screenField("bonus") > 20);
        assertEquals(0, phone.get("core.GameState", "unlockedStage"));
        assertEquals(1, phone.get("core.GameState", "stage"));
        phone.press(FIRE);
        phone.awaitScreen("StoryScreen");
        assertEquals("the walk to the next stage", 1, phone.screenField("mode"));
        phone.await("the next stage", () -> (Integer) phone.screenField("phase") == 4);
        assertEquals(1, phone.screenField("stagePos"));

        // From position 1 on the map, RIGHT picks the cleared stage 0, which must stay playable.
        phone.press(RIGHT, FIRE);
        phone.awaitScreen("GameScreen");
        assertEquals("a cleared stage can be played again", 0, phone.screenField("level"));
        phone.await("the start launch", () -> (Integer) phone.screenField("phase") == 1);
        phone.press('3');
        phone.awaitScreen("ResultScreen");
        phone.await("the tally", () -> (Integer) phone.screenField("state") == 1);
        phone.press(FIRE, FIRE);
        phone.awaitScreen("StoryScreen");
        // A repeat clear returns to the map in mode 0, without the walk that follows a first
        // clear.
        assertEquals("back to the map without a walk", 0, phone.screenField("mode"));
        phone.stop();
        // Restarting reads the record store again, so this checks that the unlock was written by
        // save.
        phone = Phone.restart();
        assertEquals("the unlock is saved", 0, phone.get("core.GameState", "unlockedStage"));
    }

    @Test
    public void timeUpOrLivesGoneEndInTheStorysGameOverThenTryAgainOrTheTitle() throws Exception {
        phone = Phone.boot("Debug: true");
        startStage(2);
        // Key 4, allowed by Debug, loses the story stage straight away.
        phone.press('4');
        phone.awaitScreen("GameOverScreen");
        assertEquals(true, phone.get("core.GameState", "hasContinue"));
        phone.await("the tip", () -> (Integer) phone.screenField("state") == 2);
        phone.press(FIRE);
        assertEquals("try again?", 8, phone.screenField("subMenu.mode"));
        // LEFT then Enter takes the retry offer and replays the same stage.
        phone.press(LEFT, FIRE);
        phone.awaitScreen("GameScreen");
        assertEquals("the same stage again", 2, phone.screenField("level"));
        phone.await("the start launch", () -> (Integer) phone.screenField("phase") == 1);
        // Key 6 leaves no spare life, so the next lost life, here from the countdown, ends the
        // game within 30 seconds and with time still on the clock.
        phone.press('6');
        assertEquals("no spare life", 0, phone.get("core.GameState", "lives"));
        phone.await("the countdown takes the last life", () -> phone.screen().equals("GameOverScreen"), 30000);
        assertTrue("time was left", (Integer) phone.get("core.GameState", "timeLeft") > 0);
        phone.await("the tip", () -> (Integer) phone.screenField("state") == 2);
        // Declining the retry returns to the title.
        phone.press(FIRE, FIRE);
        phone.awaitScreen("TitleScene");
    }

    @Test
    public void thePauseMenuInALevelResumesRestartsAndAsksBeforeLeaving() throws Exception {
        phone = Phone.boot();
        startStage(0);
        // The right soft key opens the pause menu in its extended in-level form, and Enter on its
        // first item closes it.
        phone.press(RIGHT_SOFT);
        assertEquals(true, phone.screenField("menu.extended"));
        phone.press(FIRE);
        assertNull("resume", phone.screenField("menu"));
        // The second item restarts, after a question; a new screen object proves the stage was
        // rebuilt.
        phone.press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals("restart asks first", 11, phone.screenField("menu.subMenu.mode"));
        Object before = phone.currentScreen();
        phone.press(LEFT, FIRE);
        phone.await("a new start", () -> phone.currentScreen() != before);
        // The third and fourth items toggle sound and vibration; the sixth asks before quitting
        // and the fifth before going to the main menu.
        phone.press(RIGHT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(false, phone.get("app.media.SoundPlayer", "soundEnabled"));
        phone.press(DOWN, FIRE);
        assertEquals(false, phone.get("app.media.SoundPlayer", "vibrationEnabled"));
        phone.press(DOWN, DOWN, FIRE);
        assertEquals("quit asks first", 4, phone.screenField("menu.subMenu.mode"));
        // Enter on the quit question closes it without quitting, leaving the cursor there for UP
        // to reach the main menu item.
        phone.press(FIRE, UP, FIRE);
        assertEquals("main menu asks first", 5, phone.screenField("menu.subMenu.mode"));
        phone.press(LEFT, FIRE);
        phone.awaitScreen("TitleScene");
    }

    @Test
    public void theLevelMusicRotatesAndLeavesTheStoryStageAlone() throws Exception {
        phone = Phone.boot();
        startStage(3);
        assertEquals(14, phone.get("app.media.SoundPlayer", "loopTrack"));
        // Each restart through the pause menu moves the level music one track on, from 14 to 16
        // and back to 14, while the story stage and level stay at 3.
        for (int track : new int[] {15, 16, 14}) {
            Object before = phone.currentScreen();
            phone.press(RIGHT_SOFT, DOWN, FIRE, LEFT, FIRE);
            phone.await("a new start", () -> phone.currentScreen() != before);
            phone.await("the start launch", () -> (Integer) phone.screenField("phase") == 1);
            assertEquals(track, phone.get("app.media.SoundPlayer", "loopTrack"));
        }
        assertEquals(3, phone.get("core.GameState", "stage"));
        assertEquals(3, phone.screenField("level"));
    }

    @Test
    public void cheatKeysWorkOnlyWithTheDebugProperty() throws Exception {
        phone = Phone.boot();
        startStage(0);
        // Without the Debug property, keys 1 and 6 leave the five starting lives alone.
        phone.press('1', '6');
        assertEquals(5, phone.get("core.GameState", "lives"));
        phone.stop();
        phone = Phone.boot("Debug: true");
        phone.set("core.GameState", "chatShown", true);
        phone.toMenu();
        // With Debug, * on the title menu unlocks every stage up to the boss and marks the story
        // as started, so Continue opens the map at position 6.
        phone.press('*');
        assertEquals("unlocked up to the boss", 5, phone.get("core.GameState", "unlockedStage"));
        assertEquals(true, phone.get("core.GameState", "introSeen"));
        phone.choose(1);
        phone.awaitScreen("StoryScreen");
        assertEquals(6, phone.screenField("stagePos"));
        phone.stop();
        phone = Phone.boot("Debug: true");
        startStage(0);
        // In a debug stage, key 1 sets lives to 10 and key 6 sets them to 0.
        phone.press('1');
        assertEquals(10, phone.get("core.GameState", "lives"));
        phone.press('6');
        assertEquals(0, phone.get("core.GameState", "lives"));
    }

    @Test
    public void endlessAppendsSectionsRewardsEachHundredAndTalliesTheGameOver() throws Exception {
        phone = Phone.boot();
        phone.toMenu();
        // The third menu item starts endless mode, which uses level -1.
        phone.choose(2);
        phone.awaitScreen("GameScreen");
        assertEquals(-1, phone.screenField("level"));
        int firstBase = (Integer) phone.screenField("baseY");
        // Climbing to 100 distance points should add an endless life, speed the diver clock up to
        // 8000 and append a section above the first one.
        phone.climb(() -> (Integer) phone.get("core.GameState", "pendingPoints") >= 100);
        assertEquals("a life each 100", 4, phone.get("core.GameState", "endlessLives"));
        assertEquals("and a faster clock", 8000, phone.get("game.Diver", "clock"));
        assertTrue("a section appended", (Integer) phone.screenField("baseY") > firstBase);
        // Jewels are worth 5, 10 and 20 points each; their sum plus the distance should become the
        // game-over score.
        int jewels = (Integer) phone.get("core.GameState", "pendingFives") * 5 + (Integer) phone.get("core.GameState", "pendingTens") * 10
                + (Integer) phone.get("core.GameState", "pendingTwenty") * 20;
        assertTrue("jewels picked up", jewels > 0);

        phone.await("a diver holds", () -> phone.screenField("activeObject") != null);
        // Zeroing endless lives while a diver holds makes the next lost life end the run.
        phone.set("core.GameState", "endlessLives", 0);
        phone.await("the last life lost", () -> phone.screen().equals("GameOverScreen"), 20000);
        int points = (Integer) phone.get("core.GameState", "pendingPoints");
        assertEquals(false, phone.get("core.GameState", "hasContinue"));
        // The tally can take up to 30 seconds; once it finishes, the score and the new best score
        // both equal distance plus jewels.
        phone.await("the tally", () -> (Integer) phone.screenField("state") == 2, 30000);
        assertEquals(points + jewels, phone.get("core.GameState", "score"));
        assertEquals(points + jewels, phone.get("core.GameState", "bestScore"));
        phone.press(FIRE);
        assertEquals("try again?", 9, phone.screenField("subMenu.mode"));
        phone.press(LEFT, FIRE);
        phone.awaitScreen("GameScreen");
        assertEquals(-1, phone.screenField("level"));
        // From the retry, CLEAR then UP, Enter, LEFT, Enter reaches the quit question and confirms
        // it; the MIDlet stops, and the restart shows the best score was saved on the way out.
        phone.press(CLEAR, UP, FIRE, LEFT, FIRE);
        phone.await("the end", () -> !phone.running());
        phone = Phone.restart();
        assertEquals("the best score is saved with the progress", points + jewels, phone.get("core.GameState", "bestScore"));
    }

    @Test
    public void theBossStageEndsInTheEndingThenTheTitle() throws Exception {
        phone = Phone.boot("Debug: true");
        phone.set("core.GameState", "chatShown", true);
        phone.toMenu();
        // The debug unlock puts the map at the boss stage, whose chat is paged through with Enter
        // until the game screen takes over.
        phone.press('*');
        phone.choose(1);
        phone.awaitScreen("StoryScreen");
        phone.await("the map", () -> (Integer) phone.screenField("phase") == 4);
        phone.press(FIRE);
        phone.await("the chat before the boss", () -> (Integer) phone.screenField("mode") == 2);
        while (phone.screen().equals("StoryScreen")) {
            phone.press(FIRE);
        }
        phone.awaitScreen("GameScreen");
        assertEquals(6, phone.screenField("level"));
        phone.climb(() -> (Boolean) phone.screenField("finished"));
        // The camera should stop at 178 points, where the boss arena begins.
        assertEquals("the camera stops at the arena", 178, phone.get("core.GameState", "pendingPoints"));
        // Row 122 of the grid holds the arena's levers, one per 1020-wide column; the loop only
        // inspects columns 0 to 8.
        Object[] levers = ((Object[][]) phone.screenField("grid"))[122];
        phone.await("the boss falls", () -> {
            if ((Integer) phone.screenField("phase") == 2) {
                return true;
            }
            Object diver = phone.screenField("activeObject");
            // Each time a diver in state 2 is aimed at a lever that is still at phase 0 and in the
            // boss's column or next to it, the loop jumps, first topping lives up with key 1 if
            // fewer than two remain.
            if (diver != null && diver.getClass().getSimpleName().equals("Diver") && (Integer) field(diver, "state") == 2) {
                int bossColumn = (Integer) phone.screenField("boss.x") / 1020;
                for (int column = Math.max(0, bossColumn - 1); column <= Math.min(8, bossColumn + 1); column++) {
                    if ((Integer) field(levers[column], "phase") == 0 && aimed(diver, column * 1020 + 510)) {
                        if ((Integer) phone.get("core.GameState", "lives") < 2) {
                            phone.press('1');
                        }
                        phone.press(FIRE);
                        break;
                    }
                }
            }
            return false;
        }, 90000);
        // Beating the boss leads to the credits, and the credits to the title within two minutes.
        phone.awaitScreen("CreditsScreen");
        phone.await("the title", () -> phone.screen().equals("TitleScene"), 120000);
    }
}
