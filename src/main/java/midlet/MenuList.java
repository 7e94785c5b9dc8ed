package midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
Graficzna lista komend. Pozwala wybrać z listy odpowiedź.
Dostępne opcje:
 - ikona i tekst każdej pozycji (TextLabel2)
 - listener wyboru elementu listy
 - podział na zakładki (opcjonalny)
 - nagłówek (opcjonalny)
 - tło (opcjonalnie)
 - obraz kursora (opcjonalnie)
 - Drawable rysowany na liście, pomniejszający jej wysokość (opcjonalnie)
 * @see TextLabel2
 * @see MenuLayout
 */
public abstract class MenuList extends CanvasScreen {
	/**
	 * Domyślna czcionka nagłówka
	 */
	private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Wysokość obszaru listy w pikselach
	 */
	int listHeight;
	/**
	 * Odległość od lewej krawędzi linii oddzielających pod tytułem i pod ikonami zakładek
	 */
	private int separatorX;
	/**
	 * Szerokość kreski z nagłówka listy elementów
	 */
	private int separatorWidth;
	/**
	 * Górny margines tytułu.
	 */
	private int paddingTop;
	/**
	 * Y linii nagłówka
	 */
	private int titleLineY;
	/**
	 * Y nazwy wyświetlanej na zakładce
	 */
	private int labelY;
	/**
	 * Y linii pod ikonami zakładek.
	 */
	private int iconLineY;
	/**
	 * Połowa szerokości ekranu, wyliczana przy pierwszym malowaniu.
	 */
	private int centerX;
	/**
	 * Y środka ekranu
	 */
	private int centerY;
	/**
	 * numer pierwszego wyświetlanego wiersza
	 */
	private int scrollOffset;
	/**
	 * Y ikon zakładek (pod tytułem).
	 */
	private int contentTop;
	/**
	 * Y listy opcji
	 */
	private int listTop;
	/**
	 * Odstęp pomiędzy wyświetlanymi obok siebie ikonami zakładek.
	 */
	private int iconSpacing;
	/**
	 * Index zaznaczonej pozycji; -1, jeśli zakładka nie ma żadnego elementu.
	 */
	private int selectedIndex;
	/**
	 * Kolor tła
	 */
	private int backgroundColor;
	/**
	 * Obraz tła rysowany na środku ekranu
	 */
	private Image backgroundImage;
	/**
	 * Ikona rysowana na ikonie aktywnej zakładki
	 */
	private Image selectedIcon;
	/**
	 * Dodatkowy element rysowany na liście; jego rozmiar pomniejsza wysokość listy
	 */
	private Drawable overlay;
	/**
	 * Obraz kursora zaznaczonej pozycji.
	 */
	Image cursorImage;
	/**
	 * Nagłówek - napis.
	 */
	private String title;
	/**
	 * Jeśli false, lista nie jest podzielona na zakładki
	 */
	boolean iconsEnabled;
	/**
	 * Czy przeliczono już rozmiary
	 */
	private boolean initialized;
	/**
	 * Indeks aktualnej zakładki.
	 */
	int currentPage;
	/**
	 * Zakładki listy.
	 */
	MenuLayout[] pages;
	/**
	 * Listener wyboru pozycji
	 */
	private ChoiceListener listener;

	/**
	 * Tworzy listę wyboru opcji z nagłówkiem; <code>iconsEnabled</code> włącza podział na zakładki.
	 */
	public MenuList(DisplayCanvas display, String title, boolean iconsEnabled) {
		super(display);
		this.title = title;
		this.iconsEnabled = iconsEnabled;
	}

	/**
	 * Przełącza zakładkę i zaznacza jej pierwszą pozycję.
	 *
	 * @param page int
	 */
	final void setCurrentPage(int page) {
		// Every tab change resets the scroll and the selection.
		currentPage = page;
		resetSelection();
	}

	/**
	 * @return null w przypadku gdy nic nie zaznaczono
	 */
	public final TextLabel2 getSelectedItem() {
		// Returns null when the page is empty or when the index is past the end of its items.
		return (selectedIndex == -1 || selectedIndex > pages[currentPage].items.size() - 1) ? null : (TextLabel2) pages[currentPage].items.elementAt(selectedIndex);
	}

	/**
	 * Zwraca index podświetlonej kontrolki
	 *
	 * @return int
	 */
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Y zaznaczonego wiersza względem góry listy.
	 *
	 * @return int
	 */
	private int selectedRowY() {
		// The value is negative when the selected row is above the first visible row.
		return (selectedIndex - scrollOffset) * pages[currentPage].rowHeight;
	}

	protected final void paint(Graphics g) {
		// Positions are computed once, on the first paint; onSizeChanged clears the flag so they are
		// computed again next time.
		if (!initialized) {
			// <editor-fold defaultstate="collapsed" desc="// przeliczanie wartości pozycji różnych na ekranie">
			initialized = true;
			centerX = getWidth() / 2;
			centerY = getHeight() / 2;

			separatorX = 15;
			separatorWidth = getWidth() - separatorX * 2;
			paddingTop = 2;
			contentTop = paddingTop;
			if (title != null && title.length() > 0) {
				titleLineY = paddingTop + titleFont.getHeight() + 2;
				contentTop += titleLineY + 4;
			}
			if (iconsEnabled) {
				// Equal gaps fit on both edges and between icons, so every icon is taken to be as
				// wide as the first. For example, width 240, 4 pages and 40 px icons give (240 -
				// 160) / 5 = 16, so icon i starts at x = 16 + i * 56. Needs at least one page.
				iconSpacing = (getWidth() - pages.length * pages[0].icon.getWidth()) / (pages.length + 1);
				labelY = contentTop + pages[0].icon.getHeight() + MenuLayout.boldFont.getHeight() + 2;
				// The font height cancels out, so the line under the icons sits half a bold-font
				// line above labelY, through the middle of the tab label.
				iconLineY = labelY - MenuLayout.boldFont.getHeight() + MenuLayout.boldFont.getHeight() / 2;
				// This works out to labelY + 2, so the list starts just below the tab label.
				listTop = labelY - MenuLayout.boldFont.getHeight() + MenuLayout.boldFont.getHeight() + 2;
			} else {
				listTop = contentTop;
			}
			// The overlay's size is taken out of the list's own height, so rows never run under
			// it.
			if (overlay == null) {
				listHeight = getHeight() - listTop;
			} else {
				listHeight = getHeight() - listTop - overlay.getSize();
			}
			// </editor-fold>
		}

		// tło
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (backgroundImage != null) {
			g.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(0xffffff);
		if (title != null && title.length() > 0) {
			g.setFont(titleFont);
			g.drawString(title, centerX, paddingTop + titleFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
			g.fillRect(separatorX, titleLineY, separatorWidth, 2);
		}
		MenuLayout page = pages[currentPage];
		// zakładki
		if (!page.laidOut) {
			page.layout();
		}

		if (iconsEnabled) {
			// ikony kategorii - obrazki
			for (int i = 0; i < pages.length; i++) {
				Image icon = pages[i].icon;
				g.drawImage(icon, iconSpacing + i * (icon.getWidth() + iconSpacing), contentTop, Graphics.TOP | Graphics.LEFT);
			}
			// ikona aktywnej zakładki
			g.drawImage(selectedIcon, iconSpacing + currentPage * (selectedIcon.getWidth() + iconSpacing), contentTop, Graphics.TOP | Graphics.LEFT);

			if (!page.hasTitle) {
				g.fillRect(separatorX, iconLineY, separatorWidth, 2);
			} else {
				g.fillRect(separatorX, iconLineY, page.leftLineWidth, 2);
				g.setFont(MenuLayout.boldFont);
				g.drawString(page.title, page.titleX, labelY, Graphics.BOTTOM | Graphics.LEFT);
				g.fillRect(page.rightLineX, iconLineY, page.rightLineWidth, 2);
			}
		}
		// kursor i elementy
		g.setClip(0, listTop, getWidth(), listHeight);
		// kursor zaznaczonej pozycji
		if (page.items.size() > 0) {
			if (cursorImage != null) {
				g.drawImage(cursorImage, centerX, listTop + selectedRowY(), Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(0x000000);
				int cursorY = listTop + selectedRowY();
				g.drawRect(0, cursorY, getWidth() - 1, page.itemHeight - 1);
				g.setColor(0xffff00);
				g.fillRect(1, cursorY + 1, getWidth() - 2, page.itemHeight - 2);
			}
		}

		g.setColor(0xffffff);
		g.setFont(TextLabel2.font);
		// The loop stops at whichever comes first, the visible-row count or the end of the items.
		for (int i = 0; i < page.visibleRows && i + scrollOffset < page.items.size(); i++) {
			int labelY;
			TextLabel2 control = (TextLabel2) page.items.elementAt(i + scrollOffset);
			labelY = listTop + i * page.rowHeight + page.halfHeight; // pozycja tekstu

			// ikona po lewej
			ImageLayers icon = control.getIcon();
			if (icon != null) {
				icon.paintLayers(g, 2, listTop + i * page.rowHeight + (page.itemHeight - icon.getHeight()) / 2);
			}
			// tekst kontrolki
			String[] texts = control.getTexts();
			if (texts != null) {
				// kolor zaznaczonego jest inny
				if (i + scrollOffset == selectedIndex) {
					g.setColor(0x000000);
				} else {
					g.setColor(0xffffff);
				}
				// This is the bottom of the last line of a block of lines centred on labelY. For
				// example, with a 12 px font and 2 lines, line 1 ends at labelY + 11 and line 0 at
				// labelY - 1.
				int labelTopY = labelY + (int) ((TextLabel2.font.getHeight() * texts.length) / 2) - 1;
				for (int y = 0; y < texts.length; y++) {
					if (texts[y] != null) {
						g.drawString(texts[y], page.columnWidth, labelTopY - TextLabel2.font.getHeight() * (texts.length - y - 1), Graphics.BOTTOM | Graphics.LEFT);
					}
				}
			}
		}
		// paint overlay
		g.setClip(0, 0, getWidth(), getHeight());
		if (overlay != null) {
			overlay.paint(g);
		}
	}

	/**
	 * Wymusza ponowne przeliczenie rozmiarów przy następnym malowaniu.
	 */
	protected final void onSizeChanged() {
		initialized = false;
	}

	/**
	 * Zwraca numer pierwszego wyświetlanego wiersza.
	 *
	 * @return int
	 */
	public final int getScrollOffset() {
		return scrollOffset;
	}

	/**
	 * Metoda wynajdująca ostatnio wyświetlony element listy.<br>
	 * "Ostatnio wyświetlony element" to numer pierwszego elementu w wyświetlanym widoku + rozmiar
	 * widoku, nie większy niż index ostatniego elementu. Jeśli zatem index pierwszego elementu
	 * wynosi 3, a rozmiar widoku to 10, ostatni element to 13. Jego index zwraca ta metoda.
	 *
	 * @return int
	 */
	public final int getLastVisibleIndex() {
		if (pages[currentPage] == null) {
			return 0;
		}
		int idx = scrollOffset + pages[currentPage].visibleRows;
		int max = pages[currentPage].items.size() - 1;
		return (max < idx) ? max : idx;
	}

	/**
	 * Ustawia obraz tła.
	 *
	 * @param backgroundImage Image
	 */
	public final void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	/**
	 * Ustawia kolor tła.
	 *
	 * @param backgroundColor int
	 */
	public final void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Ustawia listener, który wywołuje się za każdym razem kiedy wybierze się jakąś pozycję
	 * na liście.
	 *
	 * @param listener ChoiceListener
	 */
	public final void setListener(ChoiceListener listener) {
		this.listener = listener;
	}

	/**
	 * Ustawia zakładki listy.
	 *
	 * @param pages MenuLayout[]
	 */
	public final void setPages(MenuLayout[] pages) {
		this.pages = pages;
	}

	/**
	 * Ustawia wiele stron za pomocą kolekcji.
	 *
	 * @param pages Vector
	 */
	public final void setPages(Vector pages) {
		// Throws ClassCastException if any element of the vector is not a MenuLayout.
		MenuLayout[] pageArray = new MenuLayout[pages.size()];
		for (int i = 0; i < pageArray.length; i++) {
			pageArray[i] = (MenuLayout) pages.elementAt(i);
		}
		this.pages = pageArray;
	}

	/**
	 * Zwraca pierwszą zakładkę.
	 *
	 * @param i int
	 * @return MenuLayout
	 */
	public final MenuLayout getPage(int i) {
		return pages[0];
	}

	/**
	 * Kursor nie jest konieczny. Jedyny ważny aspekt to, aby miał tyle samo pikseli wysokości, co jedna
	 * kontrolka.<br>
	 * Jeśli kursor nie istnieje, pod zaznaczoną pozycją narysowany będzie domyślny prostokąt.
	 *
	 * @param cursorImage Image
	 */
	public final void setCursorImage(Image cursorImage) {
		// Once laid out, the cursor may only be swapped for one of the same height; adding,
		// removing or resizing it throws.
		if (initialized && ((cursorImage == null ^ this.cursorImage == null)
				|| this.cursorImage != null && cursorImage != null && this.cursorImage.getHeight() != cursorImage.getHeight())) {
			throw new IllegalStateException("This metod must be executed before displaying MenuList");
		}
		this.cursorImage = cursorImage;
	}

	/**
	 * Ustawia ikonę aktywnej zakładki; ignorowane, gdy lista nie ma zakładek.
	 *
	 * @param selectedIcon Image
	 */
	public final void setSelectedIcon(Image selectedIcon) {
		if (!iconsEnabled) {
			return;
		}
		this.selectedIcon = selectedIcon;

	}

	/**
	 * Ustawia dodatkowy element rysowany na liście i przelicza wysokość listy.
	 *
	 * @param overlay Drawable
	 */
	public final void setOverlay(Drawable overlay) {
		this.overlay = overlay;
		// Before the first paint there is nothing to recompute, because paint derives listHeight
		// itself.
		if (initialized) {
			if (this.overlay == null) {
				listHeight = getHeight() - listTop;
			} else {
				listHeight = getHeight() - listTop - overlay.getSize();
			}
			if (pages != null) {
				for (int i = 0; i < pages.length; i++) {
					pages[i].laidOut = false;
				}
			}
			requestRepaint();
		}
	}

	/**
	 * Obsługa klawiszy: góra/dół zmieniają zaznaczenie, lewo/prawo zakładkę, fire wybiera pozycję.
	 *
	 * @param keyCode int
	 */
	public void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
			// góra
			case Canvas.UP:
				// Empty pages, with selectedIndex -1, ignore up and down.
				if (pages[currentPage].items.size() != 0 && selectedIndex != -1) {
					// przeskoczenie do dołu
					if (selectedIndex == 0) {
						// Going up from the first item wraps to the last one, scrolled so the
						// bottom of the list is filled.
						selectedIndex = pages[currentPage].items.size() - 1;
						if (pages[currentPage].items.size() > pages[currentPage].visibleRows) {
							scrollOffset = pages[currentPage].items.size() - pages[currentPage].visibleRows;
						}
						// The extra row of scroll is needed when the last row would only partly
						// fit in listHeight.
						if (selectedRowY() + pages[currentPage].itemHeight > listHeight) {
							scrollOffset++;
						}
					} else {
						selectedIndex--;
						// When the selection moves above the first visible row, the list scrolls
						// by exactly one row.
						if (selectedRowY() < 0) {
							scrollOffset--;
						}
					}
					requestRepaint();
				}
				break;
			// dół
			case Canvas.DOWN:
				if (pages[currentPage].items.size() != 0 && selectedIndex != -1) {
					// przeskoczenie do góry
					if (selectedIndex == pages[currentPage].items.size() - 1) {
						// Going down from the last item wraps to the top and scrolls back to 0.
						resetSelection();
					} else {
						selectedIndex++;
						// kursor poza dolną krawędzią
						if (selectedRowY() + pages[currentPage].itemHeight > listHeight) {
							scrollOffset++;
						}
					}
					requestRepaint();
				}
				break;
			case Canvas.FIRE:
				// Nothing is reported on an empty page or when the index lies past the end of the
				// items.
				if (listener != null && selectedIndex != -1 && selectedIndex < pages[currentPage].items.size()) {
					listener.onItemSelected((TextLabel2) pages[currentPage].items.elementAt(selectedIndex));
				}
				break;
			// obsługa zakładek
			case Canvas.RIGHT:
				// Tabs only switch when icons are enabled and there is more than one page; both
				// directions wrap around.
				if (!iconsEnabled || pages.length <= 1) {
					break;
				}
				// uznajemy ze poprawnosc currentPage juz sprawdzona
				if (currentPage < pages.length - 1) {
					setCurrentPage(currentPage + 1);
				} else {
					setCurrentPage(0);
				}
				requestRepaint();
				break;
			case Canvas.LEFT:
				if (!iconsEnabled || pages.length <= 1) {
					break;
				}
				if (currentPage > 0) {
					setCurrentPage(currentPage - 1);
				} else {
					setCurrentPage(pages.length - 1);
				}
				requestRepaint();
		}

	}

	/**
	 * Powtórzenie przytrzymanego klawisza obsługiwane jest tak samo jak jego naciśnięcie.
	 *
	 * @param keyCode int
	 */
	public void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Przewija listę na początek i zaznacza pierwszą pozycję, jeśli istnieje.
	 */
	private void resetSelection() {
		scrollOffset = 0;
		if (pages[currentPage].items.size() > 0) {
			selectedIndex = 0;
		} else {
			selectedIndex = -1;
		}
	}
}
