/*
 * Offers a one-page console menu of diagnostic actions and acts on the item chosen. The
 * constructor builds nine TextLabel2 items into a single MenuLayout and registers itself as the
 * choice listener. onItemSelected matches the chosen item by reference and then does one of these:
 * logs through AppController, drives the ad manager, deletes stored contact lists, sets a device
 * address or opens the account menu. Most actions end by returning to the console screen, but
 * switching the banner, showing a popup and opening the account menu return early.
 */
package midlet;

import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.rms.RecordStore;

public final class DebugMenu extends MenuList implements ChoiceListener, KeyRefreshable {
   private AppController app;
   private TextLabel2 memoryItem;
   private TextLabel2 gcItem;
   private TextLabel2 adInfoItem;
   private TextLabel2 switchBannerItem;
   private TextLabel2 popupItem;
   private TextLabel2 delUsersItem;
   private TextLabel2 recvAdsItem;
   private TextLabel2 loginRegItem;
   private TextLabel2 tempUidItem;

   public DebugMenu(DisplayCanvas display) {
      super(display, "Menu konsoli", false);
      this.app = AppController.instance;
      this.memoryItem = new TextLabel2("Memory status", null);
      this.gcItem = new TextLabel2("Run GC", null);
      this.adInfoItem = new TextLabel2("AdInfo", null);
      this.switchBannerItem = new TextLabel2("Switch Banner", null);
      this.popupItem = new TextLabel2("Show Popup", null);
      this.delUsersItem = new TextLabel2("DelUsers", null);
      this.recvAdsItem = new TextLabel2("RecvAds", null);
      this.loginRegItem = new TextLabel2("LoginReg", null);
      this.tempUidItem = new TextLabel2("Set temp UID", null);
      this.setBackgroundImage(ImageResources.getBackground());
      this.setBackgroundColor(255);
      this.setCursorImage(this.app.imageResources.getMainMenuSelection());
      // The display order puts RecvAds before DelUsers, unlike the field order above.
      Vector items = new Vector(9);
      items.addElement(this.memoryItem);
      items.addElement(this.gcItem);
      items.addElement(this.adInfoItem);
      items.addElement(this.switchBannerItem);
      items.addElement(this.popupItem);
      items.addElement(this.recvAdsItem);
      items.addElement(this.delUsersItem);
      items.addElement(this.loginRegItem);
      items.addElement(this.tempUidItem);
      MenuLayout layout = new MenuLayout(this, items, null);
      this.setPages(new MenuLayout[]{layout});
      this.setListener(this);
   }

   public final void onShow() {
      // The overlay with the select and back labels exists only while the menu is shown; onHide
      // removes it.
      this.setOverlay(this.app.buildCommandMenu(null, "Wybierz", "Wróć"));
   }

   public final void onHide() {
      this.setOverlay(null);
   }

   public final void updateSoftKeys() {
      this.setOverlay(this.app.buildCommandMenu(null, "Wybierz", "Wróć"));
   }

   public final void onRightSoftKey() {
      this.app.display.setScreen(this.app.console);
   }

   public final void onItemSelected(TextLabel2 item) {
      if(item == this.memoryItem) {
         Runtime runtime = Runtime.getRuntime();
         long totalMemory = runtime.totalMemory();
         long freeMemory = runtime.freeMemory();
         this.app.log("Memory status (in bytes): Total: " + totalMemory + ". Free: " + freeMemory + ".");
      } else if(item == this.gcItem) {
         this.app.log("Running Garbage Colletor...");
         // System.gc only asks the VM to collect; the memory item can be chosen afterwards to see
         // the effect.
         System.gc();
      } else if(item == this.adInfoItem) {
         Ad[] ads = this.app.adManager.getAds();

         for(int i = 0; i < ads.length; ++i) {
            this.app.log("id:" + ads[i].name + " dispTime:" + ads[i].shownCount + " dispCount:" + ads[i].clickCount);
         }
      } else if(item == this.switchBannerItem) {
         this.app.adManager.selectNext();
         return;
      } else if(item == this.popupItem) {
         this.app.adManager.requestAd(true);
         return;
      } else if(item == this.delUsersItem) {
         // Each delete has its own try, so a failure on the first store, for instance when it does
         // not exist, still lets the second be deleted.
         try {
            RecordStore.deleteRecordStore("InspiroUsers");
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("GGUsers");
         } catch (Exception e) {
         }

         this.app.log("Listy kontaktów usunięte");
      } else {
         if(item == this.recvAdsItem) {
            new ServerTask(false);
         } else if(item == this.loginRegItem) {
            this.app.display.setScreen(new AccountMenu(this.app));
            return;
         } else if(item == this.tempUidItem) {
            try {
               // The char ':' concatenated with the address string gives a colon-prefixed address.
               // Exceptions are logged, and any Error, such as one raised when the Bluetooth
               // classes cannot be loaded, is swallowed so the menu still returns to the console.
               this.app.settings.setDeviceAddress(':' + LocalDevice.getLocalDevice().getBluetoothAddress());
            } catch (Exception e) {
               this.app.log(e.toString());
               e.printStackTrace();
            } catch (Error e) {
            }
         }
      }

      this.app.display.setScreen(this.app.console);
   }
}
