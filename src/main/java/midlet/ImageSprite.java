/*
 * Builds a game sprite from a single image.
 */
package midlet;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class ImageSprite extends Sprite {
    public ImageSprite(final CanvasScreen screen, final Image image) {
        super(image);
    }
}
