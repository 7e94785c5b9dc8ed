package midlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Formatka pokazująca podgląd wybranego zdjęcia. */
public final class ImagePreviewForm extends CanvasScreen implements AlertListener {
	/** Surowy wybrany obraz. */
	private byte[] imageData;
	/** Zdekodowany obraz (z {@link #imageData}). */
	private Image image;
	/** Obiekt otwierający formatkę, do niej powracający. */
	private PhotoChooser chooser;
	/** Nazwa obrazu zapisywana razem ze zdjęciem. */
	private String imageName;
	/** Tworzy podgląd zdjęcia. */
	ImagePreviewForm(PhotoChooser chooser, byte[] data, String name) {
		super(AppController.instance.display);
		this.chooser = chooser;
		imageData = data;
		imageName = name;
		// The image is decoded once here. Data that cannot be decoded makes the constructor throw.
		image = Image.createImage(imageData, 0, imageData.length);
	}
	
	/** Wyświetla podgląd zdjęcia. */
	public void paint(Graphics g) {
		g.setColor(0x0000ff);
		g.fillRect(0, 0, getWidth(), getHeight());
		Image background = ImageResources.getBackground();
		if (background != null) {
			g.drawImage(background, getWidth() / 2, getHeight() / 2,
				Graphics.VCENTER | Graphics.HCENTER);
		}
		// Scaling runs on every repaint, so the preview always matches the current screen size.
		g.drawImage(ImageResources.scaleToFit(this.image, getWidth(), getHeight()),
				getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		/* Rysuje podpisy klawiszy programowych. */
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// These labels are only drawn. Key handling lives outside this class.
		g.drawString("Anuluj", getWidth() - 1, getHeight() - 1,
				Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString("Ustaw", 1, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
	}
	/** Odświeża ekran powrotu (jeśli to profil) i wraca do niego. */
	public void handleCommand(String label, Command command) {
		// The return screen may be something other than a profile form. Then only the refresh is
		// skipped.
		try {
			((ProfileForm) chooser.returnScreen).refresh();
		} catch (ClassCastException e) {
		}
		chooser.app.display.setScreen(chooser.returnScreen);
	}
	/** Zapisuje zdjęcie i pokazuje potwierdzenie. */
	public void onLeftSoftKey() {
		// The photo is saved every time the screen is shown, before the protocol client refreshes,
		// so the refresh sees the new data.
		chooser.app.settings.setImageData(imageData, imageName);
		if (chooser.app.protocolClient != null) {
			chooser.app.protocolClient.refreshRecords();
		}
		AlertDialog alert = new AlertDialog("Zdjęcie zostało ustawione!");
		alert.setType(AlertType.CONFIRMATION);
		alert.setListener(this);
		chooser.app.alertManager.enqueue(alert);
	}
	/** Powraca do formatki wybierania obrazka. */
	public void onRightSoftKey() {
		// Leaving this screen goes back to the chooser, not to the screen that opened the chooser.
		chooser.app.display.setScreen(chooser);
	}
}
