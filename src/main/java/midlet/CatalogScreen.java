/*
 * Shows a read-only card for one profile. The constructor fills a MessageLog with a small label
 * line followed by a wrapped value line. It does this for fmNumber, for each of first name,
 * nickname and city that is non-empty, and for a birth year in range, then hands the log to
 * ChatPanel for drawing and scrolling. The screen that was current at construction is remembered,
 * and the right soft key restores it. onShow and updateSoftKeys rebuild the bottom command menu
 * and shrink the text area by its size, and paint draws that menu over the text.
 */
package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CatalogScreen extends ChatPanel implements KeyRefreshable {
   private static final Font smallFont;
   private static final Font textFont;
   private MessageLog content;
   private Drawable commandMenu;
   private MainController navigator;
   private Object returnScreen;

   public CatalogScreen(DisplayCanvas display, ProfileData profile) {
      super(display);
      this.navigator = MainController.instance;
      this.content = new MessageLog();
      this.content.label = "Katalog Publiczny";
      this.setText(this.content);
      this.setBackgroundColor(255);
      this.setBackground(ImageResources.getBackground());
      this.returnScreen = display.getScreen();
      this.content.addText("Numer Gadu-Gadu:", smallFont, 0, 10);
      // Values are wrapped to the screen width minus 40 pixels and drawn in 16777215 (0xFFFFFF,
      // white); labels use colour 0 and the small font.
      this.content.addText(ImageResources.wrapLines(String.valueOf(profile.fmNumber), textFont, this.getWidth() - 40), textFont, 16777215, 20);
      if(profile.firstName != null && profile.firstName.length() != 0) {
         this.content.addText("Imię:", smallFont, 0, 10);
         this.content.addText(ImageResources.wrapLines(profile.firstName, textFont, this.getWidth() - 40), textFont, 16777215, 20);
      }

      if(profile.nickname != null && profile.nickname.length() != 0) {
         this.content.addText("Pseudonim:", smallFont, 0, 10);
         this.content.addText(ImageResources.wrapLines(profile.nickname, textFont, this.getWidth() - 40), textFont, 16777215, 20);
      }

      if(profile.city != null && profile.city.length() != 0) {
         this.content.addText("Miasto:", smallFont, 0, 10);
         this.content.addText(ImageResources.wrapLines(profile.city, textFont, this.getWidth() - 40), textFont, 16777215, 20);
      }

      // Only years strictly between 1800 and 2008 are shown, so a value of 0 or 1800 skips both
      // the label and the value.
      if(profile.birthYear > 1800 && profile.birthYear < 2008) {
         this.content.addText("Rok urodzenia:", smallFont, 0, 10);
         this.content.addText(ImageResources.wrapLines(String.valueOf(profile.birthYear), textFont, this.getWidth() - 40), textFont, 16777215, 20);
      }

   }

   public final void onRightSoftKey() {
      this.navigator.ui.display.setScreen(this.returnScreen);
   }

   public final void onShow() {
      this.commandMenu = this.navigator.ui.buildCommandMenu(null, null, "Wróć");
      // Starts from getHeight, which setHeight does not change because it only stores ChatPanel's
      // areaHeight, so repeated calls subtract the menu once instead of accumulating.
      int height = this.getHeight();
      if(this.commandMenu != null) {
         height -= this.commandMenu.getSize();
      }

      this.setHeight(height);
   }

   public final void onHide() {
      // With the menu dropped, paint skips it until onShow or updateSoftKeys builds a new one.
      this.commandMenu = null;
   }

   public final void updateSoftKeys() {
      this.commandMenu = this.navigator.ui.buildCommandMenu(null, null, "Wróć");
      int height = this.getHeight();
      if(this.commandMenu != null) {
         height -= this.commandMenu.getSize();
      }

      this.setHeight(height);
      this.requestRepaint();
   }

   public final void paint(Graphics g) {
      super.paint(g);
      if(this.commandMenu != null) {
         this.commandMenu.paint(g);
      }

   }

   static {
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   }
}
