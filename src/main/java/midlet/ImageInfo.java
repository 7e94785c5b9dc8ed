package midlet;

import javax.microedition.lcdui.Image;

/**
 * Holder for an image and its x and y offsets. All fields start unset.
 */
final class ImageInfo
{
	Image image;
	int x;
	int y;

	private ImageInfo(final byte marker) {
	}

	ImageInfo() {
		this((byte) 0);
	}
}
