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
        if (phone != null) {
            phone.stop();
        }
    }

    /** From the title's Continue to the map at a stage, and Enter there starts it. */
    private void startStage(int stage) throws Exception {
        phone.set("core.GameState", "introSeen", true);
        phone.set("core.GameState", "chatShown", true);
        phone.set("core.GameState", "unlockedStage", stage - 1);
        phone.toMenu();
        phone.choose(1);
        phone.awaitScreen("StoryScreen");
        phone.await("the map", () -> (Integer) phone.screenField("phase") == 4);
        phone.press(FIRE);
        phone.awaitScreen("GameScreen");
        phone.await("the start launch", () -> (Integer) phone.screenField("phase") == 1);
    }

    private int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) field(field(phone, "midlet"), "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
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
        int marker = 73 + 50 * (Integer) phone.get("core.GameState", "pendingPoints") / (Integer) phone.get("core.GameState", "goal");
        assertEquals("progress on the HUD", 0x6030A0, pixel(marker, 7));

        phone.await("the countdown", () -> phone.screenField("activeObject") == null, 15000);
        phone.await("caught again", () -> phone.screenField("activeObject") == first);
        assertEquals("held too long costs a life", 4, phone.get("core.GameState", "lives"));

        Set<String> kinds = new HashSet<String>();
        phone.climb(() -> {
            Object actor = phone.screenField("activeObject");
            if (actor != null) {
                kinds.add(actor.getClass().getSimpleName());
            }
            return actor != null && actor.getClass().getSimpleName().equals("Diver")
                    && (Integer) field(actor, "velX") != 0 && (Integer) field(actor, "state") == 2;
        });
        Object sliding = phone.screenField("activeObject");
        phone.await("the slide away", () -> !aimed(sliding, 4 * 1020 + 510) && Math.abs((Integer) field(sliding, "x") - 4 * 1020 - 510) > 1500);
        phone.press(FIRE);
        phone.await("the fall", () -> phone.screenField("activeObject") == null);
        phone.await("the last diver catches", () -> phone.screenField("activeObject") == sliding);
        assertEquals("falling off costs a life", 3, phone.get("core.GameState", "lives"));

        phone.climb(() -> (Integer) phone.screenField("phase") == 2);
        assertTrue(kinds.toString(), kinds.containsAll(java.util.Arrays.asList("Diver", "Balloon", "Launcher")));
        phone.awaitScreen("ResultScreen");
    }
}
