/*
 * A TextLabel2 of choices drawn with either one image or image layers, remembering the ContactView
 * it was built for.
 */
package midlet;

import javax.microedition.lcdui.Image;

public final class MenuScreen extends TextLabel2 {

    MenuScreen(Image image, ContactView target, String choices[]) {
        super(choices, image);
        this.target = target;
    }

    MenuScreen(ImageLayers layers, ContactView target, String choices[]) {
        super(choices, layers);
        this.target = target;
    }
    ContactView target;
}
