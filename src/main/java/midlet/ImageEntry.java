package midlet;

import javax.microedition.lcdui.Image;

final class ImageEntry {
	public Image image;
	public int delay;

	/**
	 * The decoder argument is not stored; only the image and frame delay are kept.
	 */
	public ImageEntry(GifDecoder decoder, Image image, int delay) {
		this.image = image;
		this.delay = delay;
	}
}
