/*
 * Plays background music through the MIDP media API, keeping one static Player at a time. play
 * maps a track id to a bundled MIDI resource and releases any current player. It then creates,
 * realizes, prefetches, sets the volume on and starts the new one, printing any failure. Volume
 * and music level decide soundEnabled, which gates play, and vibration goes through the midlet's
 * Display.
 */
package app.media;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    /**
     * Scaled by 20 into the VolumeControl level, so 5 gives 100.
     */
    public static int volume = 5;
    public static boolean soundEnabled = true;
    public static int loopTrack;
    public static int currentTrack;
    private static int musicLevel;
    private static boolean vibrationEnabled = true, looping;
    public static Player player;
    private static String currentFile;

    public SoundPlayer() {
    }

    /**
     * Sets a music level of volume / 2 + 1, so even a volume of 0 yields 1 and leaves sound
     * enabled; for example, a volume of 5 gives 3.
     */
    public static void setVolume(int level) {
        volume = level;
        setMusicLevel(volume / 2 + 1);
    }

    public static void play(int id, boolean loop) {
        if (soundEnabled) {
            try {
                // Ids outside 14–23 return before the current player is touched.
                switch (id) {
                    case 14:
                        currentFile = "bgm01.mid";
                        break;
                    case 15:
                        currentFile = "bgm02.mid";
                        break;
                    case 16:
                        currentFile = "bgm03.mid";
                        break;
                    case 17:
                        currentFile = "boss.mid";
                        break;
                    case 18:
                        currentFile = "ending.mid";
                        break;
                    case 19:
                        currentFile = "gameover.mid";
                        break;
                    case 20:
                        currentFile = "opening.mid";
                        break;
                    case 21:
                        currentFile = "score.mid";
                        break;
                    case 22:
                        currentFile = "result.mid";
                        break;
                    case 23:
                        currentFile = "title.mid";
                        break;
                    default:
                        return;
                }

                // The old player is released first, so that only one exists at a time.
                stop();
                currentTrack = id;
                byte[] data = GameUtil.readResource("/" + currentFile);
                
                player = Manager.createPlayer(new ByteArrayInputStream(data), contentType(currentFile));
                player.realize();
                player.prefetch();

                looping = loop;

                if (looping) {
                    // A loop count of -1 repeats until stopped; loopTrack records the most recent
                    // looping track.
                    player.setLoopCount(-1);
                    loopTrack = currentTrack;
                }

                ((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(volume * 100 / 5);
                // Starts only after the volume level above has been applied; for example, a volume
                // of 3 sets level 60.
                player.start();
            } catch (Exception e) {
                // Any failure ends here, including an unknown content type; a player created
                // before the failure stays assigned.
                System.out.println(" Exception: playSound " + currentFile + ":" + e);
            }
        }
    }
    
    public static void playIfIdle(int id) {
        // Starts a looping track only when no player is in the STARTED state.
        if(player == null || player.getState() != Player.STARTED) play(id, true);
    }

    public static void stop() {
        release();
    }

    /**
     * player is set to null only after both stop and close succeed; exceptions are ignored.
     */
    public static void release() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception e) {
            }
        }
    }

    public static void stopAll() {
        release();
    }

    /**
     * Creates the title player without realizing or starting it, and does so regardless of
     * soundEnabled.
     */
    public static void playTitle() {
        try {
            stop();
            currentTrack = 23;
            byte[] audioData = GameUtil.readResource("/title.mid");
            player = Manager.createPlayer(new ByteArrayInputStream(audioData), contentType("title.mid"));
        } catch (Exception exception) {
        }
    }

    /**
     * Picks the MIME type from the file suffix; an unknown suffix throws, and play catches that
     * exception.
     */
    private static String contentType(String url) throws Exception {
        String type = null;
        if (url.endsWith("wav")) {
            type = "audio/x-wav";
        } else if (url.endsWith("jts")) {
            type = "audio/x-tone-seq";
        } else if (url.endsWith("mid")) {
            type = "audio/midi";
        } else {
            if (!url.endsWith("mp3")) {
                throw new Exception("Cannot guess content type from URL: " + url);
            }
            type = "audio/mpeg";
        }
        return type;
    }

    /**
     * A level of zero or less disables sound and releases the player; any positive level enables
     * it again.
     */
    public static void setMusicLevel(int level) {
        musicLevel = level;
        if (musicLevel <= 0) {
            soundEnabled = false;
            stopAll();
        } else {
            soundEnabled = true;
        }
    }

    public static int getMusicLevel() {
        return musicLevel;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void vibrate(int duration) {
        try {
            if (vibrationEnabled) {
                // Does nothing while vibration is disabled; exceptions from the display are
                // printed.
                Display.getDisplay(core.AppHolder.midlet).vibrate(duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only while a player exists and is in the STARTED state.
     */
    public static boolean isPlaying() {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                return true;
            }
            return false;
        }
        return false;
    }
}
