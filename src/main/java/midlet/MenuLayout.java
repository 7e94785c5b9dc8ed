/*
 * Computes the geometry of one MenuList page: a centred title with side lines, icon column width,
 * row and item heights, and how many rows fit the list height. setItems recomputes the column
 * width, marks the layout stale and refreshes the owner when this page is current, while layout
 * derives the heights from the items' icons and text lines and the owner's cursor image.
 */
package midlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MenuLayout {
  private MenuList owner;
  Vector items;
  Image icon;
  boolean hasTitle;
  boolean laidOut;
  int leftLineWidth;
  int titleX;
  int rightLineX;
  int rightLineWidth;
  String title;
  int itemHeight;
  int rowHeight;
  int halfHeight;
  int visibleRows;
  int columnWidth;
  static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public MenuLayout(MenuList owner, Vector items, Image icon, String title) {
    this.owner = owner;
    setIcon(icon);
    layoutTitle(title);
    setItems(items);
  }

  /**
   * The title argument is not used here; layoutTitle receives null, so pages built from arrays
   * have no title.
   */
  private MenuLayout(MenuList owner, TextLabel2[] items, Image icon, String title) {
    this.owner = owner;
    setIcon(icon);
    layoutTitle(null);
    setItemArray(items);
  }

  public MenuLayout(MenuList owner, TextLabel2[] items, Image icon) {
    this(owner, items, icon, null);
  }

  public MenuLayout(MenuList owner, Vector items, Image icon) {
    this(owner, items, icon, null);
  }

  private void layoutTitle(String title) {
    // With icons disabled, title and hasTitle keep their previous values.
    if (!owner.iconsEnabled) {
        return;
    }

    this.title = title;

    if ((null == title) || (0 == title.length())) {
      hasTitle = false;
      return;
    }

    hasTitle = true;

    int width = owner.getWidth() - 30;
    int labelWidth = boldFont.stringWidth(title);
    leftLineWidth = width / 2 - labelWidth / 2 - 2;
    rightLineX = leftLineWidth + labelWidth + 19;
    rightLineWidth = width - rightLineX + 15;
    titleX = leftLineWidth + 17;
  }

  public final void setIcon(Image icon) {
    // A null icon keeps the previous one.
    if (null == icon) {
      return;
    }

    this.icon = icon;
  }

  public final void setItemArray(TextLabel2[] items) {
    Vector vector = new Vector(items.length);
    for (int i = 0; i < items.length; i++) {
        vector.addElement(items[i]);
    }

    setItems(vector);
  }

  public final void setItems(Vector items) {
    this.items = items;

    columnWidth = 0;
    laidOut = false;

    ImageLayers image;
    TextLabel2 item;
    for (int i = 0; i < this.items.size(); i++) {
      item = (TextLabel2)(this.items.elementAt(i));
      image = item.getIcon();
      if ((null != image) && (image.getWidth() > columnWidth)) {
          columnWidth = image.getWidth();
      }
    }
    // The widest icon plus 10, e.g. icons 16 and 24 wide give 34; with no icons it is 10.
    columnWidth += 10;

    // Only the page currently shown is refreshed on the owner.
    if ((null != owner.pages) && (owner.pages[owner.currentPage] == this)) { // refresh the current page
      owner.setCurrentPage(owner.currentPage);
    }
  }

  public final void setMinWidth(int width) {
    if (0 == items.size()) {
        // Applies only to an empty page, using the same 10 of padding as setItems.
        columnWidth = width + 10;
    }
  }

  final void layout() {
    laidOut = true;

    int iconItemHeight = 0;
    int textItemHeight = 0;
    for (int i = 0; i < items.size(); i++) {
      TextLabel2 item = (TextLabel2)(items.elementAt(i));

      ImageLayers image = item.getIcon();
      if ((null != image) && (image.getHeight() > iconItemHeight)) {
          iconItemHeight = image.getHeight();
      }

      String[] strArray = item.getTexts();
      if ((null != strArray) && ((TextLabel2.font.getHeight() * strArray.length) > textItemHeight)) {
          textItemHeight = TextLabel2.font.getHeight() * strArray.length;
      }
    }

    rowHeight = textItemHeight;

    if (null != owner.cursorImage) {
        itemHeight = owner.cursorImage.getHeight();
    } else {
        // Without a cursor image the item is the taller of icon and text, plus 2.
        itemHeight = (iconItemHeight > textItemHeight) ? iconItemHeight : textItemHeight;
        itemHeight++;
        itemHeight++;
    }

    halfHeight = itemHeight / 2;

    // Rows are at least 5 taller than the tallest icon, so rowHeight is never 0.
    if (rowHeight < iconItemHeight + 5) {
        rowHeight = iconItemHeight + 5;
    }

    visibleRows = 1;
    // Example: rowHeight 24 and listHeight 100 give 5 rows, since 4 rows cover only 96; at most 50
    // rows are counted.
    while ((visibleRows < 50) && (visibleRows * rowHeight < owner.listHeight)) {
        visibleRows++;
    }

    // This minimum is applied after visibleRows, so the row count uses the height before this
    // raise.
    if (null != owner.cursorImage) {
      if (rowHeight < 5 + 5 + owner.cursorImage.getHeight() / 2) {
        rowHeight = 5 + 5 + owner.cursorImage.getHeight() / 2;
      }
    } else {
      if (rowHeight < 5 + 5 + itemHeight / 2) {
          rowHeight = 5 + 5 + itemHeight / 2;
      }
    }
  }
}
