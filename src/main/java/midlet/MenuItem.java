/*
 * Menu entry built on TextLabel2 that also carries an integer kind and a URL string.
 */
package midlet;

import javax.microedition.lcdui.Image;

final class MenuItem extends TextLabel2 {
  int kind;
  String url;

  MenuItem(PhotoChooser parent, String text, Image icon, int kind, String url) {
    super(text, icon);

    this.kind = kind;
    this.url = url;
  }
}
