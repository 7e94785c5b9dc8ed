/* Stand-in for MicroEmulator 2.0.4's MMAPI Manager (microemu-midp), adding the phone's camera:
 * createPlayer("capture://video") gives camera.CameraPlayer; every other method is MicroEmulator's. */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import camera.CameraPlayer;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /** The camera locator (with or without parameters) opens the camera; others give null, as in MicroEmulator. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://video")) {
            Player p = new CameraPlayer();
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }

    /** The last note asked for (this machine may have no sound line), for a test's ear. */
    public static int lastNote;

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        lastNote = note;
        pcTone.play(note, duration, volume);
    }
}
