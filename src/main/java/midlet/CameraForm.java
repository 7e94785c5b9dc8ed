/*
 * Shows a live camera viewfinder and lets the user take a snapshot, preview it or retake it; on OK
 * it hands the JPEG bytes to a DataListener. The form holds one item at a time at index 0,
 * switching between the viewfinder and the captured image. The command pair switches with it:
 * photo and cancel during live view, OK and new after a shot. The constructor shows the form
 * itself and reports setup failures through onFailed.
 */
package midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraForm extends Form implements CommandListener {

	private final Command
			cancelCommand = new Command("Anuluj", Command.CANCEL, 1),
			photoCommand = new Command("Zdjęcie", Command.OK, 1),
			okCommand = new Command("OK", Command.OK, 1),
			newCommand = new Command("Nowe", Command.CANCEL, 1);
	private AppController app;
	private Object returnTo;
	private Player player;
	private VideoControl videoControl;
	private byte[] jpegBytes;
	private Item viewItem;
	private DataListener listener;


	public CameraForm(DataListener listener) {
		super("Zdjęcie");
		this.app = AppController.instance;
		this.listener = listener;

		// The player must be realized before getControl can return a VideoControl.
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();

			videoControl = (VideoControl) this.player.getControl("VideoControl");
			viewItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
			viewItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
			append(viewItem);
			new ImageItem(null, null, Item.LAYOUT_CENTER, null);

			// Captured before setScreen(this), so it is the screen the camera was opened from.
			returnTo = app.display.getScreen();
			addCommand(photoCommand);
			addCommand(cancelCommand);
			setCommandListener(this);
			player.start();
			app.display.setScreen(this);
		} catch (Exception e) {
			// The player may still be null if createPlayer threw; the nested catch absorbs that.
			try {
				player.close();
			} catch (Exception ee) {}
			listener.onFailed();

			app.log(e.toString());
            e.printStackTrace();
        }
	}

	public void commandAction(Command command, Displayable form) {
		if (command == photoCommand) {
			try {
				try {
					// Asks for a 320x240 JPEG; a device that rejects those parameters gets a
					// default-format snapshot instead.
					jpegBytes = videoControl.getSnapshot("encoding=jpeg&width=320&height=240");
				} catch (MediaException e) {
					jpegBytes = videoControl.getSnapshot(null);
				}

				// If both snapshot calls fail, control jumps past here and the live view and its
				// commands stay as they were.
				removeCommand(photoCommand);
				removeCommand(cancelCommand);
				addCommand(okCommand);
				addCommand(newCommand);
				player.stop();
				// Removes the viewfinder item so the scaled image becomes the only item, at index
				// 0.
				delete(0);
				Image image = ImageResources.scaleToFit(Image.createImage(jpegBytes, 0, jpegBytes.length),
                        app.display.getWidth(), app.display.getHeight());
                append(image);
			} catch (MediaException e) {
			}
		} else if (command == cancelCommand) {
			player.close();
			app.display.setScreen(returnTo);
		} else if (command == okCommand) {
			player.close();
			app.display.setScreen(returnTo);
			// The listener is told only after the form has switched back.
			listener.onData(jpegBytes);
		} else if (command == newCommand) {
			jpegBytes = null;

			removeCommand(okCommand);
			removeCommand(newCommand);
			addCommand(photoCommand);
			addCommand(cancelCommand);

			// Removes the captured image and restarts the player before the viewfinder item is
			// added back.
			delete(0);
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
			append(viewItem);
		}
	}
}
