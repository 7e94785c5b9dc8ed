package midlet;

import javax.microedition.lcdui.Image;

/**
 * Choice list drawn with an image or layers, keeping the ContactView passed in.
 */
public final class MenuScreen extends TextLabel2 {

    MenuScreen(Image image, ContactView browser, String choices[]) {
        super(choices, image);
        target = browser;
    }

    MenuScreen(ImageLayers drawable, ContactView browser, String choices[]) {
        super(choices, drawable);
        target = browser;
    }
    ContactView target;
}
