/*
 * Pop-up options list drawn in the bottom-right corner, 87 pixels wide. When extended is set, a
 * row at index 1 opens a MenuPanel in mode 11 and pushes the sound and vibration rows down one.
 * handleInput moves the highlight, toggles sound and vibration, and opens sub-menus. It returns 99
 * to close the list, passes up sub-menu codes 10, 12 and 15, and otherwise returns 0.
 */
package menu;

import core.AppHolder;
import core.GameState;
import app.media.GfxUtil;
import app.media.SoundPlayer;

public final class OptionsMenu extends MenuBase {
    /**
     * The highlighted row, kept within 0..maxIndex by the wraparound in handleInput; drawOptions
     * puts its highlight band at yPos + 8 + 10 per row.
     */
    public int selectedIndex;
    public boolean extended;
    private int maxIndex;
    /**
     * While set, this receives all keys and is painted over the list.
     */
    private MenuBase subMenu;

    public final void paint() {
        if (this.extended) {
            drawOptions(AppHolder.screenWidth - 87, AppHolder.screenHeight - 75, 87, 75);
        } else {
            drawOptions(AppHolder.screenWidth - 87, AppHolder.screenHeight - 65, 87, 65);
        }

        if (this.subMenu != null) {
            this.subMenu.paint();
        }
    }

    private void drawOptions(int xPos, int yPos, int width, int height) {
        MenuBase.drawPanel(xPos, yPos, width, height);
        // Rows are 10 pixels apart starting 8 below the panel top, which is why the label text
        // starts at yPos + 10.
        MenuBase.fillBox(xPos + 5, yPos + 8 + this.selectedIndex * 10, width - 10, 10, 9457744);
        if (this.extended) {
            GfxUtil.drawWrappedLines(AppHolder.strings.getString(13), xPos + 10, yPos + 10, width - 15, 4, 3);
        } else {
            GfxUtil.drawWrappedLines(AppHolder.strings.getString(12), xPos + 10, yPos + 10, width - 15, 4, 3);
        }
        // The state labels line up with their rows: sound is row 1, or row 2 when extended, so its
        // label goes at yPos + 20 or + 30, inside the band starting at + 18 or + 28. Vibration
        // follows 10 pixels lower.
        final int v = 10;
        int y = 10 + v;
        if (this.extended) {
            y += v;
        }

        if (SoundPlayer.soundEnabled) {
            GfxUtil.drawString("ON", xPos + width - 5, yPos + y, 24);
        } else {
            GfxUtil.drawString("OFF", xPos + width - 5, yPos + y, 24);
        }

        if (SoundPlayer.isVibrationEnabled()) {
            GfxUtil.drawString("ON", xPos + width - 5, yPos + y + v, 24);
        } else {
            GfxUtil.drawString("OFF", xPos + width - 5, yPos + y + v, 24);
        }
    }

    public final int handleInput(int key) {
        // Recomputed on every call, so a change to extended takes effect on the next key: 6 rows
        // (0..5) when extended, 5 rows (0..4) otherwise.
        this.maxIndex = this.extended ? 5 : 4;
        if (this.subMenu != null) {
            int result;
            // Any nonzero sub-menu result closes it, but only 10, 12 and 15 are passed up; any
            // other code returns 0 and leaves this list open.
            if ((result = this.subMenu.handleInput(key)) != 0) {
                this.subMenu.release();
                this.subMenu = null;
            }

            switch (result) {
                case 10:
                    return 10;
                case 12:
                    return 12;
                case 15:
                    return 15;
            }
        } else {
            switch (key) {
                // -7 and -8 leave the list from any row and reset GameState first, just as row 0
                // does.
                case -8:
                case -7:
                    GameState.reset();
                    return 99;
                // Select acts on the highlighted row; the indexes below differ by one between
                // layouts because extended inserts the mode-11 row at index 1.
                case -5:
                    if (this.extended) {
                        switch (this.selectedIndex) {
                            case 0:
                                GameState.reset();
                                return 99;
                            case 1:
                                this.subMenu = new MenuPanel();
                                ((MenuPanel) this.subMenu).setMode(11);
                                break;
                            case 2:
                                // Turning sound off sets the music level to 0 before disabling it;
                                // turning it on restores level 3 and then enables it.
                                if (SoundPlayer.soundEnabled) {
                                    SoundPlayer.setMusicLevel(0);
                                    SoundPlayer.setSoundEnabled(false);
                                } else {
                                    SoundPlayer.setMusicLevel(3);
                                    SoundPlayer.setSoundEnabled(true);
                                }
                                break;
                            case 3:
                                SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
                                // The vibrate(100) pulse plays only when vibration has just been
                                // switched on.
                                if (SoundPlayer.isVibrationEnabled()) {
                                    SoundPlayer.vibrate(100);
                                }
                                break;
                            // The last two rows reset GameState and open MenuPanel in mode 5 or
                            // mode 4; those panels' results come back through the subMenu branch
                            // above.
                            case 4:
                                GameState.reset();
                                this.subMenu = new MenuPanel();
                                ((MenuPanel) this.subMenu).setMode(5);
                                break;
                            case 5:
                                GameState.reset();
                                this.subMenu = new MenuPanel();
                                ((MenuPanel) this.subMenu).setMode(4);
                        }
                    } else {
                        switch (this.selectedIndex) {
                            case 0:
                                GameState.reset();
                                return 99;
                            case 1:
                                if (SoundPlayer.soundEnabled) {
                                    SoundPlayer.setMusicLevel(0);
                                    SoundPlayer.setSoundEnabled(false);
                                } else {
                                    SoundPlayer.setMusicLevel(3);
                                    SoundPlayer.setSoundEnabled(true);
                                }
                                break;
                            case 2:
                                SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
                                if (SoundPlayer.isVibrationEnabled()) {
                                    SoundPlayer.vibrate(100);
                                }
                                break;
                            case 3:
                                GameState.reset();
                                this.subMenu = new MenuPanel();
                                ((MenuPanel) this.subMenu).setMode(5);
                                break;
                            case 4:
                                GameState.reset();
                                this.subMenu = new MenuPanel();
                                ((MenuPanel) this.subMenu).setMode(4);
                        }
                    }
                    break;
                // -4 and -3 only toggle: on the sound or vibration row they act like select, and
                // on any other row they do nothing.
                case -4:
                    if (this.extended) {
                        switch (this.selectedIndex) {
                            case 2:
                                if (SoundPlayer.soundEnabled) {
                                    SoundPlayer.setMusicLevel(0);
                                    SoundPlayer.setSoundEnabled(false);
                                } else {
                                    SoundPlayer.setMusicLevel(3);
                                    SoundPlayer.setSoundEnabled(true);
                                }
                                break;
                            case 3:
                                SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
                                if (SoundPlayer.isVibrationEnabled()) {
                                    SoundPlayer.vibrate(100);
                                }
                        }
                    } else {
                        switch (this.selectedIndex) {
                            case 1:
                                if (SoundPlayer.soundEnabled) {
                                    SoundPlayer.setMusicLevel(0);
                                    SoundPlayer.setSoundEnabled(false);
                                } else {
                                    SoundPlayer.setMusicLevel(3);
                                    SoundPlayer.setSoundEnabled(true);
                                }
                                break;
                            case 2:
                                SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
                                if (SoundPlayer.isVibrationEnabled()) {
                                    SoundPlayer.vibrate(100);
                                }
                        }
                    }
                    break;
                case -3:
                    if (this.extended) {
                        switch (this.selectedIndex) {
                            case 2:
                                if (SoundPlayer.soundEnabled) {
                                    SoundPlayer.setMusicLevel(0);
                                    SoundPlayer.setSoundEnabled(false);
                                } else {
                                    SoundPlayer.setMusicLevel(3);
                                    SoundPlayer.setSoundEnabled(true);
                                }
                                break;
                            case 3:
                                SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
                                if (SoundPlayer.isVibrationEnabled()) {
                                    SoundPlayer.vibrate(100);
                                }
                        }
                    } else {
                        switch (this.selectedIndex) {
                            case 1:
                                if (SoundPlayer.soundEnabled) {
                                    SoundPlayer.setMusicLevel(0);
                                    SoundPlayer.setSoundEnabled(false);
                                } else {
                                    SoundPlayer.setMusicLevel(3);
                                    SoundPlayer.setSoundEnabled(true);
                                }
                                break;
                            case 2:
                                SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
                                if (SoundPlayer.isVibrationEnabled()) {
                                    SoundPlayer.vibrate(100);
                                }
                        }
                    }
                    break;
                // Down wraps from maxIndex to 0 and up wraps from 0 to maxIndex; for example, row
                // 5 in the extended list goes to row 0.
                case -2:
                    if (this.selectedIndex < this.maxIndex) {
                        ++this.selectedIndex;
                    } else {
                        this.selectedIndex = 0;
                    }
                    break;
                case -1:
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    } else {
                        this.selectedIndex = this.maxIndex;
                    }
            }
        }

        return 0;
    }

    /**
     * Holds no resources of its own; handleInput already releases subMenu when it closes.
     */
    public final void release() {
    }

    public OptionsMenu() {
    }
}
