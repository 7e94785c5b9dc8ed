package midlet;

import java.util.Random;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Pobieranie i wyświetlanie reklam. */
public final class AdManager extends TimerTask implements UiCallback {
	/** Instancja głównej klasy aplikacji. */
	private AppController context = AppController.instance;
	/** Magazyn reklam. */
	private AdStore adStore;
	/** Indeks reklamy wyświetlanej w pasku (-1 gdy brak). */
	private int barIndex = -1;
	/** Indeks reklamy wyświetlanej w formatce (-1 gdy brak). */
	private int popupIndex = -1;
	/** Licznik taktów od ostatniej zmiany reklamy w pasku. */
	private int refreshTicks;
	/** Licznik taktów od ostatniego wyświetlenia reklamy w formatce. */
	private int intervalTicks;
	/** Czy wybieranie kolejnych reklam w pasku jest wstrzymane. */
	private boolean paused;
	/**
	 * Czy obowiązuje pierwszy okres oczekiwania reklamy (context.settings.getPopupFirstShowTime()).
	 */
	private boolean useFirstInterval = true;
	/** Czy wystąpił błąd pobierania reklamy. */
	private boolean errored;
	/** Reklama wyświetlana w pasku. */
	private Image banner;
	/** Wyświetlana reklama animowana. */
	Ad current;
	/** Obiekt pobierający reklamę do formatki animowanej reklamy. */
	private AdLoader loader;

	/** Wczytuje reklamy z magazynu i losuje reklamy początkowe. */
	public AdManager() {
		// The random start positions are drawn only when the store has ads. Otherwise both indices
		// stay -1, so every scan starts at index 0.
		adStore = new AdStore();
		if (adStore.getCount() > 0) {
			Random r = new Random(System.currentTimeMillis());
			// Both indices are drawn independently from 0 to count-1, so the bar and the form may
			// start on different ads.
			barIndex = r.nextInt(adStore.getCount());
			popupIndex = r.nextInt(adStore.getCount());
		}
	}

	/**
	 * Wybiera pasek z reklamą do wyświetlenia.
	 * 
	 * @param ad
	 *          reklama do sprawdzenia.
	 * @return czy reklama została wybrana.
	 */
	private boolean showIfReady(Ad ad) {
		// Only type 0 (bar) ads are used in the bar. Type 1 ads are left for showNow.
		if (ad.type != 0) {
			return false;
		}
		Image image = ad.getImage();
		if (image != null) {
			setBanner(image);
			// The click counter goes up each time an ad is chosen for the bar, not on a user
			// action.
			ad.incrementClicks();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Skaluje podany obrazek do paska reklamy i ustawia jako wyświetlany.
	 */
	private void setBanner(Image src) {
		// The bar is the full width and one ninth of the height. On a 240x320 screen the box is
		// 240x35, because 320/9 is truncated to 35.
		banner = ImageResources.scaleToFit(src, context.display.getWidth(),
				context.display.getHeight() / 9);
		context.refreshAll();
	}

	/**
	 * Przygotowuje do wyświetlenia kolejną reklamę w pasku (o ile jest
	 * dostępna).
	 */
	public final void selectNext() {
		// paused is only set in showImage and never cleared here. After that the bar keeps the
		// downloaded image.
		if (paused) {
			return;
		}
		/* Reklamy od bieżącej do końca listy */
		for (int i = barIndex + 1; i < adStore.getCount(); i++) {
			if (showIfReady(adStore.getAd(i))) {
				barIndex = i;
				return;
			}
		}
		/* Reklamy od początku listy do bieżącej */
		for (int i = 0; i <= barIndex; i++) {
			if (showIfReady(adStore.getAd(i))) {
				barIndex = i;
				return;
			}
		}
	}

	/** Wyświetla podaną reklamę animowaną, jeśli jest gotowa. */
	private boolean showNow(Ad ad) {
		Image image = ad.getImage();
		// Only type 1 (animated) ads with a ready image are shown on the full screen.
		if ((image != null) && (ad.type == 1)) {
			current = ad;
			context.display.setScreen(new AnimationScreen(context, image));
			ad.incrementClicks();
			return true;
		}
		return false;
	}

	/** Pobiera nową reklamę. */
	public void reload() {
		requestAd(false);
	}

	/** Wyświetla kolejną reklamę animowaną lub pobiera nową. */
	public void requestAd(boolean forceDownload) {
		// No new animation is started while one is already on screen.
		if (context.display.getScreen() instanceof AnimationScreen) {
			return;
		}
		boolean sent = false;
		/* reklamy od bieżącej do końca listy */
		for (int i = popupIndex + 1; i < adStore.getCount(); i++) {
			if (showNow(adStore.getAd(i))) {
				popupIndex = i;
				sent = true;
				break;
			}
		}
		if (sent) {
			return;
		}
		// After a forward scan with no match the position returns to -1, so the next scan starts
		// again from index 0.
		popupIndex = -1;
		// In adActionDisabled or full-screen mode, or after a download error, a new ad is downloaded only
		// when the caller forces it with forceDownload.
		if (context.settings.isAdActionDisabled() || errored
				|| context.settings.isFullScreen()) {
			if (forceDownload) {
				/* Wymuszone pobranie nowej reklamy. */
				if (loader == null) {
					loader = new AdLoader(this);
				}
				loader.load(getWidth(), getHeight());
			} else {
				selectFallback();
			}
		} else {
			if (loader == null) {
				loader = new AdLoader(this);
			}
			loader.load(getWidth(), getHeight());
		}
	}

	/** Wybiera reklamę animowaną z magazynu. */
	private void selectFallback() {
		/* Reklamy od początku listy (bieżąca pozycja jest już wyzerowana). */
		for (int i = 0; i < adStore.getCount(); i++) {
			if (showNow(adStore.getAd(i))) {
				popupIndex = i;
				break;
			}
		}
	}

	/**
	 * Usuwa magazyn reklam i tworzy go od nowa.
	 */
	public void clearStore() {
		try {
			// The exception is ignored so that the in-memory reset and the fresh store still
			// happen when the record store is missing.
			RecordStore.deleteRecordStore("Ads");
		} catch (Exception e) {
		}
		adStore.resetAds();
		adStore = new AdStore();
		// The new store's positions hold other ads (or none), so both scans start again.
		barIndex = -1;
		popupIndex = -1;
	}

	/** Zwiększa liczniki czasu i wyświetleń reklam. */
	public void run() {
		refreshTicks++;
		intervalTicks++;
		if (!paused) {
			// When the counter reaches getBannerTime() the bar moves to the next ad. On every other
			// tick the displayed bar ad gets one more view.
			if (refreshTicks >= context.settings.getBannerTime()) {
				refreshTicks = 0;
				selectNext();
			} else if (barIndex >= 0) {
				adStore.getAd(barIndex).incrementShown();
			}
		}
		if (current != null) {
			/* Zlicza wyświetlenia bieżącej reklamy animowanej */
			current.incrementShown();
		} else {
			// The first wait uses getPopupFirstShowTime(). Every later wait uses getPopupTime().
			if (((useFirstInterval)
					&& (intervalTicks >= context.settings.getPopupFirstShowTime()))
					|| ((!useFirstInterval) && (intervalTicks >= context.settings
							.getPopupTime()))) {
				/* Reklama pojawia się tylko, gdy bieżący ekran jest widoczny */
				if ((context.display.display.getCurrent() != null)
						&& context.display.display.getCurrent().isShown()) {
					// The counter is reset only on a visible tick. A wait that ends while the
					// screen is hidden fires on the first visible tick after it.
					intervalTicks = 0;
					useFirstInterval = false;
					requestAd(false);
				}
			}
		}
	}

	/** Podaje listę wszystkich reklam z magazynu. */
	public Ad[] getAds() {
		return adStore.getAds();
	}

	public int getCount() {
		return adStore.getCount();
	}

	public int getVersion() {
		return 0;
	}

	/**
	 * Serializuje statystyki reklam. Dla każdej reklamy: nazwa zakończona znakiem
	 * końca, liczba wyświetleń i liczba kliknięć (po 4 bajty).
	 */
	public byte[][] serialize() {
		Ad[] lista = adStore.getAds();
		byte[][] data = new byte[lista.length][];
		for (int i = 0; i < lista.length; i++) {
			Ad ad = lista[i];
			// The size is 9 bytes plus one per character of the name. For "abc" that is 12 bytes:
			// name at 0-2, terminator at 3, views at 4-7, clicks at 8-11.
			byte[] buffer = new byte[9 + ad.name.length()];
			StringCodec.writeStringWithCharset(buffer, 0, ad.name, null);
			/* Przesunięcie za nazwę i znak końca */
			int idx = ad.name.length() + 1;
			LittleEndianBytes.writeInt(buffer, idx, ad.shownCount);
			idx += 4;
			LittleEndianBytes.writeInt(buffer, idx, ad.clickCount);
			data[i] = buffer;
		}
		return data;
	}

	/**
	 * Zapisuje reklamę w magazynie.
	 * 
	 * @param type
	 *          typ reklamy (0 pasek, 1 animowana)
	 * @param data
	 *          surowy obraz reklamy
	 * @param start
	 *          początek w buforze
	 * @param length
	 *          długość danych obrazu
	 */
	public void addAd(String name, byte type, byte[] data, int start, int length) {
		adStore.putAd(name, type, data, start, length);
	}

	/** Usuwa rekord z obrazem reklamy. */
	public void removeAd(String imageName) {
		adStore.removeImage(imageName);
	}

	/** Szerokość obszaru reklamy. */
	public final int getWidth() {
		return context.display.getWidth();
	}

	/**
	 * Wysokość obszaru reklamy (bez wiersza z klawiszami programowymi).
	 */
	public final int getHeight() {
		// The height leaves out the soft-key label row, which is one plain-font line plus 2
		// pixels.
		return context.display.getHeight()
			- SoftKeyLabel.plainFont.getHeight() - 2;
	}

	/** Zwraca pasek z reklamą. */
	public Image getBanner() {
		return banner;
	}

	public void showImage(Image image) {
		context.log("adDownloaded");
		// The animation screen is shown with the loader before the image is checked. The loader
		// reference is then dropped so the next request creates a new one.
		context.display.setScreen(new AnimationScreen(context, loader));
		loader = null;
		/* Górna część pobranego obrazu staje się stałym paskiem reklamy */
		if (image != null) {
			if (context.settings.isAdActionBanners()) {
				paused = true;
				barIndex = -1;
				// The bar is the top 15% of the image, so a 200-pixel-high image gives a 30-pixel
				// bar. Anchoring the top at y=0 copies exactly those top rows.
				int height = image.getHeight() * 15 / 100;
				Image img = Image.createImage(image.getWidth(), height);
				img.getGraphics().drawImage(image, 0, 0, Graphics.TOP
					| Graphics.LEFT);
				setBanner(img);
				return;
			}
		}
	}

	/** Obsługuje błąd pobierania reklamy. */
	public void showMessage(String message) {
		context.log("errorOccured:" + message);
		// The error flag is never cleared here. From now on requestAd downloads only when forced
		// and otherwise uses stored ads.
		errored = true;
		loader = null;
		selectFallback();
	}
}
