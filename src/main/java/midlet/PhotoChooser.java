/*
 * A file browser for picking a photo through the FileConnection API. The root list holds folder
 * entries for the device photo folder and the memory card, taken from system properties. openDir
 * lists a folder into the single MenuLayout page. Each visit pushes the previous path onto
 * history, and a ".." entry pops it back. Selecting an entry starts a RequestThread: mode 0 with a
 * folder URL, mode 0 with null for "..", or mode 1 with a file URL. loadPhoto reads a JPG, GIF or
 * PNG file of at most 50 KB, checks that it decodes, and opens ImagePreviewForm with the bytes.
 * Every failure is reported through an error AlertDialog queued on app.alertManager.
 */
package midlet;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class PhotoChooser extends MenuList implements CommandListener, ChoiceListener, KeyRefreshable {
    AppController app;
    /**
     * The screen shown again when the right soft key or the back command is used.
     */
    Displayable returnScreen;

    /**
     * Holds the paths left by forward moves in openDir; openDir(null) pops one to go back up.
     */
    private Stack history;
    /**
     * The only page of the list; each directory change replaces its item array instead of building
     * a new page.
     */
    private MenuLayout fileList;
    /**
     * "/" is not a file URL; it stands for the root list built by rootEntries.
     */
    private String currentPath = "/";

    public PhotoChooser(AppController app, Displayable returnScreen) {
        super(app.display, "Wybierz zdjęcie", false);
        
        this.app = app;
        this.returnScreen = returnScreen;
        
        history = new Stack();
        
        setBackgroundImage(ImageResources.getBackground());
        setBackgroundColor(0x0000FF);
        setCursorImage(app.imageResources.getMainMenuSelection());
        
        // Called during construction, so the constructor fails when neither the photo folder nor
        // the memory card property gives a URL.
        MenuItem [] menuItems = rootEntries();
        fileList = new MenuLayout(this, menuItems, null);
        
        this.setPages(new MenuLayout[] {
           fileList 
        });
        
        // Item picks in the list are delivered to onItemSelected on this object.
        setListener(this);
    }
    
    /**
     * Adds one folder entry (kind 2) for each property whose URL is non-null and non-empty. With
     * neither present it throws, and rethrow passes the exception on unchecked.
     */
    private MenuItem[] rootEntries() {
        try {
            String photosName = System.getProperty("fileconn.dir.photos.name");
            String photosUrl = System.getProperty("fileconn.dir.photos");
            String memoryCardName = System.getProperty("fileconn.dir.memorycard.name");
            String memoryCardUrl = System.getProperty("fileconn.dir.memorycard");
            // The same folder icon is used for both root entries; entries in a listed directory
            // get none.
            Image folderIcon = app.imageResources.getUnusedIcon();
            
            Vector menuVector = new Vector();
            if (photosUrl != null && photosUrl.length()>0)
                menuVector.addElement(new MenuItem(this, photosName, folderIcon, 2, photosUrl));
            if (memoryCardUrl != null && memoryCardUrl.length()>0)
                menuVector.addElement(new MenuItem(this, memoryCardName, folderIcon, 2, memoryCardUrl));
            
            if (menuVector.size() == 0) {
                throw new Exception();
            }
            
            MenuItem [] menuItems = new MenuItem[menuVector.size()];
            for (int idx = 0; idx < menuItems.length; idx++) {
                menuItems[idx] = (MenuItem) menuVector.elementAt(idx);
            }
            
            return menuItems;
        } catch (Throwable t) {
            // rethrow ends with a throw, so this statement leaves the method without a return and
            // carries the checked Exception out unchanged.
            throw rethrow(t);
        }
    }
    
    final void openDir(String url) {
        if (url == null) {
            // Going back: the path to show comes off history, and nothing is pushed.
            url = (String) history.pop(); 
        } else {
            // Going forward: the folder being left is remembered, so a later ".." returns to it.
            // For example, opening the photo folder from the root pushes "/", and ".." then pops
            // "/" and rebuilds the root list.
            history.push(currentPath);
        }
        // The root is not a real URL, so it is rebuilt from the properties instead of being
        // opened.
        if (url.equals("/")) {
            MenuItem [] menuItems = rootEntries();
            fileList.setItemArray(menuItems);
            currentPath = "/";
            requestRepaint();
            return;
        }
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            Enumeration names = fc.list();
            Vector menuVector = new Vector();
            
            // Kind 0 with a null url makes onItemSelected request the parent folder.
            menuVector.addElement(new MenuItem(this, "..", null, 0, null));
            // Child URLs are formed by appending a listed name to this path, as in currentPath +
            // "cat.jpg", so folder URLs must end with '/'; the names of listed directories do.
            currentPath = url;
            while (names.hasMoreElements()) {
                String next = (String) names.nextElement();
                int kind = 1;
                // A trailing '/' marks a directory (kind 2); anything else is a file (kind 1).
                // These kinds select the branch in onItemSelected.
                if (next.charAt(next.length() - 1) == '/') {
                    kind = 2;
                }
                menuVector.addElement(new MenuItem(this, next, null, kind, currentPath.concat(next)));
            }
            
            MenuItem [] menuItems = new MenuItem[menuVector.size()];
            for (int idx = 0; idx < menuItems.length; idx++) {
                menuItems[idx] = (MenuItem) menuVector.elementAt(idx);
            }
            
            // Only reached when the whole listing succeeded; on failure the previous items stay on
            // screen and an error dialog is queued.
            this.fileList.setItemArray(menuItems);
            requestRepaint();
        } catch (Exception e) {
            AlertDialog alert = new AlertDialog("Nie można odczytać danych!");
            alert.setType(AlertType.ERROR);
            app.alertManager.enqueue(alert);
        } finally {
            try {
                fc.close();
            } catch (Exception e) {
            }
        }
    }

    final void loadPhoto(String name) {
        FileConnection fc = null;
        InputStream is = null;
        try {
            // The extension is taken after the last dot and compared in lower case: "IMG.JPG"
            // becomes "jpg" and is accepted, while a name without a dot yields "" and is rejected.
            // The rejection message is shown by the generic Exception catch through getMessage.
            int pos = name.lastIndexOf('.');
            String format = "";
            if (pos != -1)
                format = name.substring(pos+1);
            format = format.toLowerCase();
            if (!format.equals("jpg") && !format.equals("gif") && !format.equals("png"))
                throw new Exception("Zdjęcia mogą być jedynie w formatach JPG, GIF lub PNG!");
            // A fixed buffer of 50*1024 = 51200 bytes; the byte after that makes buffer[i++] go
            // out of bounds, and the catch below turns that into the size message.
            byte [] buffer = new byte[50*1024];
            fc = (FileConnection) Connector.open(name, Connector.READ);
            is = fc.openInputStream();
            int c;
            int i = 0;
            while ((c = is.read()) >= 0) {
                buffer[i++] = (byte) c;
            }
            // Copies exactly the i bytes that were read, so the preview form gets an array of the
            // file's length.
            byte[] data = new byte[i];
            for (int idx = 0; idx < data.length; idx++) {
                data[idx] = buffer[idx];
            }
            // decoding fails early if the data is not a valid image
            Image.createImage(data, 0, data.length);
            // The lower-cased extension goes along with the bytes as the format.
            ImagePreviewForm previewForm = new ImagePreviewForm(this, data, format);
            app.display.setScreen(previewForm);
        } catch (ArrayIndexOutOfBoundsException idx) {
            AlertDialog alert = new AlertDialog("Zdjęcie za duże! Maksymalny rozmiar to 50 kB.");
            alert.setType(AlertType.ERROR);
            app.alertManager.enqueue(alert);
        } catch (Exception e) {
            AlertDialog alert = new AlertDialog(e.getMessage());
            alert.setType(AlertType.ERROR);
            app.alertManager.enqueue(alert);
        } catch (OutOfMemoryError er) {
            // Collects garbage and waits briefly before creating the dialog, which itself needs
            // memory.
            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            AlertDialog alert = new AlertDialog("Za mało pamięci, by dokończyć operację. Prawdopodobnie zdjęcie jest w za dużej rozdzielczości.");
            alert.setType(AlertType.ERROR);
            app.alertManager.enqueue(alert);
        } finally {
            try {
                // Each close has its own try, so an exception while closing the stream, including
                // one raised when it was never opened, does not stop the connection from being
                // closed.
                is.close();
            } catch (Exception e) {
            }
            try {
                fc.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * ".." (0) and folders (2) both use request mode 0, ".." with a null url meaning back. Files
     * (1) use mode 1 with the file URL.
     */
    public final void onItemSelected(TextLabel2 sender) {
        // Each branch starts a fresh RequestThread and returns at once, so the listing or file
        // read runs on that thread rather than the caller's.
        MenuItem sel = (MenuItem) sender;
        switch (sel.kind) {
            case 0:
                RequestThread goToPathThread = new RequestThread(this, this, 0, null);
                goToPathThread.start();
                return;

            case 1:
                RequestThread loadImageThread = new RequestThread(this, this, 1, sel.url);
                loadImageThread.start();
                return;

            case 2:
                RequestThread goToPhotosThread = new RequestThread(this, this, 0, sel.url);
                goToPhotosThread.start();
                return;
        }
    }
    
    
    public final void commandAction(Command c, Displayable d) {
        // openCommand and backCommand are static fields of ResultListScreen; open handles the
        // highlighted item exactly as a direct pick.
        if (c.equals(ResultListScreen.openCommand)) {
            TextLabel2 sel = getSelectedItem();
            if (sel != null) {
                onItemSelected(sel);
            }
        } else if (c.equals(ResultListScreen.backCommand)) {
            onRightSoftKey();
        }
        
    }

    public final void onShow() {
        // The soft key bar is an overlay that exists only while the list is shown; onHide removes
        // it.
        Drawable softKeys = app.buildMenu(null, "Wróć");
        setOverlay(softKeys);
    }

    public final void onHide() {
        setOverlay(null);
    }
    
    public final void updateSoftKeys() {
        Drawable softKeys = app.buildMenu(null, "Wróć");
        setOverlay(softKeys);
    }

    public final void onLeftSoftKey() {
        app.recentChats.openNewestUnread(this);
    }

    public final void onRightSoftKey() {
        app.display.setScreen(returnScreen);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T has no effect at run time, so the original throwable is thrown
        // unchanged. The declared RuntimeException return type lets callers write "throw
        // rethrow(t)".
        throw (T) thrown;
    }
}
