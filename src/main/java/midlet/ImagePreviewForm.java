package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Formatka pokazująca podgląd wybranego zdjęcia. */
public final class ImagePreviewForm extends CanvasScreen implements CommandListener2 {
	/** Surowy wybrany obraz. */
	private byte[] imageData;
	/** Zdekodowany obraz (z {@link #imageData}). */
	private Image image;
	/** Obiekt otwierający formatkę, do niej powracający. */
	private PhotoChooser profile;
	/** Nazwa obrazu zapisywana razem ze zdjęciem. */
	private String imageName;
	/** Tworzy podgląd zdjęcia. */
	ImagePreviewForm(PhotoChooser c, byte[] data, String name) {
		super(AppController.instance.display);
		profile = c;
		imageData = data;
		imageName = name;
		// The image is decoded once here. Data that cannot be decoded makes the constructor throw.
		image = Image.createImage(imageData, 0, imageData.length);
	}
	
	/** Wyświetla podgląd zdjęcia. */
	public void paint(Graphics g) {
		g.setColor(0x0000ff);
		g.fillRect(0, 0, getWidth2(), getHeight2());
		Image image = ImageResources.getBackground();
		if (image != null) {
			g.drawImage(image, getWidth2() / 2, getHeight2() / 2,
				Graphics.VCENTER | Graphics.HCENTER);
		}
		// Scaling runs on every repaint, so the preview always matches the current screen size.
		g.drawImage(ImageResources.scaleToFit(this.image, getWidth2(), getHeight2()),
				getWidth2() / 2, getHeight2() / 2, Graphics.VCENTER | Graphics.HCENTER);
		/* Rysuje podpisy klawiszy programowych. */
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// These labels are only drawn. Key handling lives outside this class.
		g.drawString("Anuluj", getWidth2() - 1, getHeight2() - 1,
				Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString("Ustaw", 1, getHeight2() - 1, Graphics.BOTTOM | Graphics.LEFT);
	}
	/** Odświeża ekran powrotu (jeśli to profil) i wraca do niego. */
	public void handleCommand(String label, Command command) {
		// The return screen may be something other than a profile form. Then only the refresh is
		// skipped.
		try {
			((ProfileForm) profile.returnScreen).refresh();
		} catch (ClassCastException e) {
		}
		profile.app.display.setScreen(profile.returnScreen);
	}
	/** Zapisuje zdjęcie i pokazuje potwierdzenie. */
	public void showNotify() {
		// The photo is saved every time the screen is shown, before the protocol client refreshes,
		// so the refresh sees the new data.
		profile.app.settings.setImageData(imageData, imageName);
		if (profile.app.protocolClient != null) {
			profile.app.protocolClient.refreshRecords();
		}
		AlertDialog alert = new AlertDialog("Zdjęcie zostało ustawione!");
		alert.setType(AlertType.CONFIRMATION);
		alert.setListener(this);
		profile.app.alertManager.enqueue(alert);
	}
	/** Powraca do formatki wybierania obrazka. */
	public void hideNotify() {
		// Leaving this screen goes back to the chooser, not to the screen that opened the chooser.
		profile.app.display.setScreen(profile);
	}
}
