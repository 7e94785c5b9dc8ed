/*
 * Shows a scrollable list of contacts or conversations, building one menu entry per item, with
 * text lines and an image chosen by mode. The constructor builds a single page once from the items
 * through buildItems, which also picks the focus index that keyPressed uses to switch between the
 * normal and the grey selection cursor. Selecting an entry opens a chat in mode 24 or an action
 * menu for the chosen user otherwise. The soft keys open the newest unread chat or return to the
 * main screen.
 */
package midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Lists entries whose line layout and image depend on mode. Every mode except 24 requires
 * NearbyUser items.
 */
public abstract class ResultListScreen extends MenuList implements ChoiceListener, KeyRefreshable {
    private AppController context;
    /**
     * Static, so every instance exposes the same two command objects.
     */
    public static final Command backCommand = new Command("Wróć", Command.BACK, 1);
    public static final Command openCommand = new Command("Otwórz", Command.SCREEN, 1);
    private byte mode;
    /**
     * -1 means no boundary entry was found, and -2 means the grey cursor was set for entry 0. An
     * index of 0 or more marks the entry where keyPressed switches the cursor.
     */
    private int focusIndex = -1;
    private int itemCount;
    private Image defaultImage;

    ResultListScreen(AppController controller, ContactView[] items, byte mode, String title) {
        super(controller.display, title, false);
        this.context = controller;
        this.mode = mode;
        this.setBackgroundImage(ImageResources.getBackground());
        this.setBackgroundColor(255);
        // The normal cursor is set before buildItems runs, and mode 36 may replace it with the
        // grey one.
        this.setCursorImage(controller.imageResources.getUserListSelection());
        this.defaultImage = controller.imageResources.getUserIcon();
        MenuLayout layout = new MenuLayout(this, this.buildItems(items), null);
        this.setPages(new MenuLayout[]{layout});
        this.setListener(this);
    }

    private MenuScreen[] buildItems(ContactView[] items) {
        this.focusIndex = -1;
        MenuScreen[] result = new MenuScreen[items.length];
        this.itemCount = items.length;
        int index;
        Image image;
        // Mode 24 entries show the title, plus a line with the number of new messages when the
        // count is nonzero, and each uses the default icon. Example: a count of 3 gives the lines
        // title and "Nowe wiad.: 3".
        if (this.mode == 24) {
            for (index = 0; index < result.length; ++index) {
                String[] lines;
                if (items[index].getCount() == 0) {
                    lines = new String[]{items[index].getTitle()};
                } else {
                    lines = new String[]{items[index].getTitle(), "Nowe wiad.: " + items[index].getCount()};
                }

                image = null;

                try {
                    image = this.defaultImage;
                } catch (OutOfMemoryError e) {
                    System.gc();

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                }

                result[index] = new MenuScreen(image, items[index], lines);
            }

            return result;
        } else if (this.mode == 36) {
            // When the first user is selected but not connected and has neither app nor web
            // availability, the grey cursor starts on entry 0. focusIndex becomes -2, which stops
            // the loop below from setting it.
            if (items.length != 0 && ((NearbyUser) items[0]).isSelected() && !((NearbyUser) items[0]).isConnected() && !((NearbyUser) items[0]).isAppAvailable() && !((NearbyUser) items[0]).isWebAvailable()) {
                this.focusIndex = -2;
                this.setCursorImage(this.context.imageResources.getUserListSelectionGrey());
            } else {
                this.setCursorImage(this.context.imageResources.getUserListSelection());
            }

            for (index = 0; index < result.length; ++index) {
                NearbyUser profile = (NearbyUser) items[index];
                String[] lines;
                // An age of 0 drops the age line.
                if (profile.getAge() == 0) {
                    lines = new String[]{profile.getTitle()};
                } else {
                    lines = new String[]{profile.getTitle(), "Wiek: " + profile.getAge()};
                }

                // The first entry that is neither selected and connected nor accessible, connected
                // and unselected, and has no app or web availability, becomes focusIndex. Example:
                // an unselected, disconnected user with no availability qualifies.
                if ((!profile.isSelected() || !profile.isConnected()) && (!profile.canAccess((byte) 1) || !profile.isConnected() || profile.isSelected()) && this.focusIndex == -1 && !profile.isAppAvailable() && !profile.isWebAvailable()) {
                    this.focusIndex = index;
                }

                ImageLayers layered = null;

                try {
                    image = ((NearbyUser) items[index]).getSquareImage();
                    if (image == null) {
                        image = this.defaultImage;
                    }

                    Image statusIcon = profile.getStatusImage();
                    // The composite is wide enough for the picture, a 2-pixel gap and the status
                    // icon, with the icon aligned to the picture's bottom edge. Example: a 40x40
                    // picture and a 10x10 icon give 52x40, with the icon at (42, 30).
                    ImageLayers imageLayers = new ImageLayers(image.getWidth() + statusIcon.getWidth() + 2, image.getHeight());
                    imageLayers.addLayer(image, 0, 0);
                    imageLayers.addLayer(statusIcon, image.getWidth() + 2, image.getHeight() - statusIcon.getHeight());
                    layered = imageLayers;
                } catch (OutOfMemoryError e) {
                    System.gc();

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                }

                result[index] = new MenuScreen(layered, items[index], lines);
            }

            return result;
        } else if (this.mode != 8 && this.mode != 16) {
            // Mode 2 shows the user's name, plus an availability line when the user is connected.
            if (this.mode == 2) {
                for (index = 0; index < result.length; ++index) {
                    String[] lines;
                    if (((NearbyUser) items[index]).isConnected()) {
                        lines = new String[]{((NearbyUser) items[index]).getName(), "(Dostępny)"};
                    } else {
                        lines = new String[]{((NearbyUser) items[index]).getName()};
                    }

                    image = null;

                    try {
                        image = ((NearbyUser) items[index]).getSquareImage();
                        if (image == null) {
                            image = this.defaultImage;
                        }
                    } catch (OutOfMemoryError e) {
                        System.gc();

                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    result[index] = new MenuScreen(image, items[index], lines);
                }

                return result;
            } else {
                // Every mode other than 2, 8, 16, 24 and 36 shows the title and age, with no check
                // for a zero age.
                for (index = 0; index < result.length; ++index) {
                    String[] lines = new String[]{items[index].getTitle(), "Wiek: " + ((NearbyUser) items[index]).getAge()};
                    image = null;

                    try {
                        image = ((NearbyUser) items[index]).getSquareImage();
                        if (image == null) {
                            image = this.defaultImage;
                        }
                    } catch (OutOfMemoryError e) {
                        System.gc();

                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    result[index] = new MenuScreen(image, items[index], lines);
                }

                return result;
            }
        } else {
            // Modes 8 and 16 show the title, plus an availability line when the user is connected.
            for (index = 0; index < result.length; ++index) {
                String[] lines;
                if (((NearbyUser) items[index]).isConnected()) {
                    lines = new String[]{items[index].getTitle(), "(Dostępny)"};
                } else {
                    lines = new String[]{items[index].getTitle()};
                }

                image = null;

                try {
                    image = ((NearbyUser) items[index]).getSquareImage();
                    if (image == null) {
                        image = this.defaultImage;
                    }
                } catch (OutOfMemoryError e) {
                    System.gc();

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                }

                result[index] = new MenuScreen(image, items[index], lines);
            }

            return result;
        }
    }

    /**
     * Builds a new command overlay each time the screen is shown; onHide removes it and
     * updateSoftKeys builds the same one again.
     */
    public void onShow() {
        this.setOverlay(this.context.buildCommandMenu(null, "Wybierz", "Wróć"));
    }

    public final void onHide() {
        this.setOverlay(null);
    }

    public final void updateSoftKeys() {
        this.setOverlay(this.context.buildCommandMenu(null, "Wybierz", "Wróć"));
    }

    /**
     * Items are the MenuScreen entries built by buildItems, and target is the source item. In mode
     * 24 it opens its own chat and is passed this screen; otherwise the mode is passed on to the
     * action menu.
     */
    public final void onItemSelected(TextLabel2 item) {
        MenuScreen screen = (MenuScreen) item;
        if (this.mode == 24) {
            screen.target.openChat(this);
        } else {
            this.context.display.setScreen(new ContactActionMenu(this.context, (NearbyUser) screen.target, this.mode));
        }
    }

    /**
     * Opens the newest unread chat from recent chats, whichever entry is selected.
     */
    public final void onLeftSoftKey() {
        this.context.recentChats.openNewestUnread(this);
    }

    public final void onRightSoftKey() {
        this.context.display.setScreen(this.context.mainScreen);
    }

    public final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        // The selected index is read before super.keyPressed moves the cursor, so each check looks
        // at the entry being left. Leaving entry 0 on UP, or reaching focusIndex on DOWN, switches
        // to grey. The opposite moves restore the normal cursor.
        if (this.focusIndex >= 0) {
            switch (action) {
                case Canvas.UP:
                    if (this.getSelectedIndex() == 0) {
                        this.setCursorImage(this.context.imageResources.getUserListSelectionGrey());
                    } else if (this.getSelectedIndex() == this.focusIndex) {
                        this.setCursorImage(this.context.imageResources.getUserListSelection());
                    }
                    break;
                case Canvas.DOWN:
                    if (this.getSelectedIndex() == this.itemCount - 1) {
                        this.setCursorImage(this.context.imageResources.getUserListSelection());
                    } else if (this.getSelectedIndex() == this.focusIndex - 1) {
                        this.setCursorImage(this.context.imageResources.getUserListSelectionGrey());
                    }
                    break;
                default:
                    break;
            }
        }

        super.keyPressed(keyCode);
    }

    /**
     * Repeats are handled as presses, so holding a key scrolls with the same cursor switching.
     */
    public final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }
}
