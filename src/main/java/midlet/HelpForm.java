/*
 * Builds a fixed help screen on a chat-style panel: three bold underlined black headings, each
 * followed by wrapped white body text. The constructor fills a MessageLog and records whichever
 * screen is current at that moment. onShow and updateSoftKeys build a one-label soft-key overlay
 * and shrink the panel height by its size. paint draws the panel and then the overlay, and onHide
 * drops the overlay. The right soft key returns to the recorded screen, and the left opens the
 * newest unread chat.
 */
package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpForm extends ChatPanel implements KeyRefreshable {
	/** Instancja głównej klasy aplikacji. */
	private AppController context = AppController.instance;
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	private Drawable softKeys;
	private Object savedScreen;

	public HelpForm(DisplayCanvas display) {
		super(display);
		MessageLog log = new MessageLog();
		log.label = "Pomoc";
		setText(log);
		setBackgroundColor(255);
		setBackground(ImageResources.getBackground());
		// Headings wrap at 10 less than the panel width and bodies at 20 less, so body lines are
		// narrower than headings.
		log.addText(ImageResources.wrapLines("Pobierz z mobiq.example:", titleFont,
				getWidth() - 10), titleFont, 0x000000, 5);
		log.addText(ImageResources
				.wrapLines(
						" \nPobierz Mój Profil i/lub listę kontaktów z serwisu mobiq.example.\n ",
						textFont, getWidth() - 20), textFont, 0xffffff, 10);
		log.addText(ImageResources.wrapLines("Wyślij na mobiq.example:", titleFont,
				getWidth() - 10), titleFont, 0x000000, 5);
		log.addText(ImageResources
				.wrapLines(
						" \nWyślij Mój Profil i/lub listę kontaktów na serwis mobiq.example.\n ",
						textFont, getWidth() - 20), textFont, 0xffffff, 10);
		log.addText(ImageResources.wrapLines("Ustaw hasło:", titleFont,
				getWidth() - 10), titleFont, 0x000000, 5);
		log.addText(ImageResources.wrapLines(
				" \nUstaw użytkownika oraz hasło do serwisu mobiq.example.", textFont,
				getWidth() - 20), textFont, 0xffffff, 10);
		// The return screen is captured at construction, before this screen is shown. onRightSoftKey
		// restores it.
		savedScreen = context.display.getScreen();
	}

	public void onLeftSoftKey() {
		context.recentChats.openNewestUnread(this);
	}

	public void onRightSoftKey() {
		context.display.setScreen(savedScreen);
	}

	public void onShow() {
		softKeys = context.buildMenu(null, "Wróć");
		// The height is read back from the panel itself and reduced by the overlay size, so the
		// menu row is not covered by text.
		int height = getHeight();
		if (softKeys != null) {
			height -= softKeys.getSize();
		}
		setHeight(height);
	}

	public void onHide() {
		// Hiding clears the overlay. onShow or updateSoftKeys rebuilds it.
		softKeys = null;
	}

	public void updateSoftKeys() {
		softKeys = context.buildMenu(null, "Wróć");
		int height = getHeight();
		if (softKeys != null) {
			height -= softKeys.getSize();
		}
		setHeight(height);
		requestRepaint();
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (softKeys != null) {
			softKeys.paint(g);
		}
	}
}
