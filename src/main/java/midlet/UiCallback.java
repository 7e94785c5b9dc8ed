/*
 * Callback for showing a text message or an image.
 */
package midlet;

import javax.microedition.lcdui.Image;

public interface UiCallback
{
    public abstract void showMessage(String message);
    public abstract void showImage(Image img);
}
