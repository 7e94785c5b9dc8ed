/* Stand-in: the MMAPI VideoControl interface, which no served MicroEmulator jar carries. */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    byte[] getSnapshot(String imageType) throws MediaException;
}
