/*
 * Boots the game and runs its frame loop. startApp loads the shared strings, font, digits, UI
 * sprite and saved progress, then builds an off-screen image that every screen draws into and a
 * full-screen canvas that copies that image and records key presses. A thread then runs one frame
 * about every 80 ms: it takes the latest key, lets the current screen update, swaps screens when
 * update returns a nonzero code, renders and repaints. The pending key is the only state shared
 * between the event thread and the loop, and both sides lock on the class to touch it.
 */
package core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.media.BitmapFont;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.StringTable;
import game.GameScreen;
import menu.CreditsScreen;
import menu.GameOverScreen;
import menu.OpeningScreen;
import menu.ResultScreen;
import menu.StoryScreen;
import menu.TitleScene;

/**
 * 게임을 시작하는 MIDlet.
 * 리소스를 읽은 뒤 80ms마다 한 프레임씩 화면을 갱신하고 그린다.
 */
public final class GameMidlet extends MIDlet implements Runnable {

    /** 지난 프레임 이후에 눌린 키 (-99 = 없음) */
    static int heldKey = -99;

    private Canvas canvas;
    private Image buffer;
    private BaseScreen screen;
    private boolean running;

    protected final void startApp() {
        // The canvas doubles as a started flag, so a second startApp call (for example after a
        // pause) returns here without reloading resources or starting another loop thread.
        if (canvas != null) {
            return;
        }
        AppHolder.midlet = this;
        AppHolder.version = getAppProperty("MIDlet-Version");
        AppHolder.debugMode = "true".equals(getAppProperty("Debug"));
        AppHolder.strings = new StringTable("/text.dat");
        GfxUtil.setFont(new BitmapFont("/font.png", 5, 7, 4, 0xFFFFFF));
        GfxUtil.loadDigits();
        AppHolder.uiSprite = PngSpriteLoader.load("/ui.pzx");
        GameState.load();

        // The buffer and its Graphics must exist before the first screen loads or renders, because
        // screens draw through AppHolder.screenGraphics and GfxUtil.
        buffer = Image.createImage(AppHolder.screenWidth, AppHolder.screenHeight);
        AppHolder.screenGraphics = buffer.getGraphics();
        GfxUtil.setGraphics(AppHolder.screenGraphics);
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            protected void keyPressed(int key) {
                synchronized (GameMidlet.class) {
                    // Only the latest press is kept, so two presses within one 80 ms frame leave
                    // just the second for the loop.
                    heldKey = key;
                }
            }
        };
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);

        screen = new TitleScene(0);
        screen.loadAssets();
        running = true;
        new Thread(this).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // Clearing running lets the loop finish its current frame and then stop.
        running = false;
    }

    public final void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            int key;
            // Reading and clearing the key under the same lock makes each press reach exactly one
            // update call.
            synchronized (GameMidlet.class) {
                key = heldKey;
                heldKey = -99;
            }
            int code = screen.update(key);
            // Code 12 saves progress and ends the MIDlet instead of switching screens.
            if (code == 12) {
                GameState.save();
                running = false;
                notifyDestroyed();
                return;
            }
            if (code != 0) {
                // The old screen is released before the new one loads its assets.
                screen.release();
                screen = createScreen(code);
                screen.loadAssets();
            }
            screen.render();
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                // Sleeps out the rest of the 80 ms frame but at least 1 ms: a 30 ms frame sleeps
                // 50 ms, and a 100 ms frame sleeps 1 ms.
                Thread.sleep(Math.max(1, 80 - (System.currentTimeMillis() - frameStart)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Maps a nonzero update code to a new screen; any code not listed here, besides 12 which run
     * handles itself, falls through to a ResultScreen.
     */
    private static BaseScreen createScreen(int code) {
        switch (code) {
            case 2:
                return new TitleScene(1);
            case 4:
                return new GameScreen();
            case 5:
                return new OpeningScreen();
            case 6:
                return new StoryScreen(0);
            case 7:
                return new StoryScreen(1);
            case 8:
                return new CreditsScreen();
            case 10:
                return new GameOverScreen();
            default:
                return new ResultScreen();
        }
    }
}
