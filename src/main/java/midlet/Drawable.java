package midlet;

import javax.microedition.lcdui.Graphics;

/**
 * Element rysowany na ekranie, np. pasek klawiszy (SoftKeyLabel).
 */
public interface Drawable {
	void paint(Graphics g);

	int getSize();
}
