package midlet;

import javax.microedition.lcdui.Image;

/**
 * Holder for an image and its width and height. All fields start unset.
 */
final class ImageInfo
{
	Image image;
	int width;
	int height;

	private ImageInfo(final byte marker) {
	}

	ImageInfo() {
		this((byte) 0);
	}
}
