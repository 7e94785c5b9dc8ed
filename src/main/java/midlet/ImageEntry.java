package midlet;

import javax.microedition.lcdui.Image;

final class ImageEntry {
	public Image image;
	public int frameIndex;

	/**
	 * The decoder argument is not stored; only the image and frame index are kept.
	 */
	public ImageEntry(GifDecoder decoder, Image image, int frameIndex) {
		this.image = image;
		this.frameIndex = frameIndex;
	}
}
