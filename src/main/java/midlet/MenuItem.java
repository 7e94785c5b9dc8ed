package midlet;

import javax.microedition.lcdui.Image;

final class MenuItem extends TextLabel2 {
  int index;
  String key;

  MenuItem(PhotoChooser parent, String text, Image icon, int index, String key) {
    super(text, icon);

    this.index = index;
    this.key = key;
  }
}
