/*
 * Menu for choosing one of four statuses or editing the description. Choosing a status sends it to
 * gg along with the saved description, then switches back to returnScreen, the screen that was
 * shown when this menu was built. Choosing the description item opens DescriptionBox instead and
 * leaves the status unchanged. The description item's label mirrors the saved description through
 * updateDescriptionItem.
 */
package midlet;

/**
 * Wybór statusu Gadu-Gadu oraz opisu. Po wyborze statusu wraca do ekranu, który był widoczny przy
 * tworzeniu menu.
 */
public final class StatusMenu extends MenuList implements ChoiceListener, KeyRefreshable {

    /**
     * Field initializers run after the super call and before this body, so app, gg and
     * returnScreen are already set when the icons and settings are read here.
     */
    public StatusMenu(DisplayCanvas display)
    {
        super(display, "Status", false);
        setBackgroundImage(ImageResources.getBackground());
        setBackgroundColor(0xff);
        setCursorImage(app.imageResources.getMainMenuSelection());
        availItem = new TextLabel2("Dostępny", gg.statusIcons.getAvailIcon());
        busyItem = new TextLabel2("Zaraz wracam", gg.statusIcons.getBusyIcon());
        invisibleItem = new TextLabel2("Niewidoczny", gg.statusIcons.getInvisibleIcon());
        notAvailItem = new TextLabel2("Niedostępny", gg.statusIcons.getNotAvailIcon());
        descriptionItem = new TextLabel2("Opis", null);
        TextLabel2 items[] = {
            availItem, busyItem, invisibleItem, notAvailItem, descriptionItem
        };
        setPages(new MenuLayout[] {
                new MenuLayout(this, items, null)
        });
        setListener(this);
        // This reads descriptionItem, so it must stay after that item is created.
        updateDescriptionItem();
    }

    /**
     * Statusy zapisują zapamiętany opis; "Opis" otwiera edytor opisu, który wraca do tego menu.
     */
    public final void onItemSelected(TextLabel2 menuItem)
    {
        if(menuItem == descriptionItem)
        {
            app.display.setScreen(new DescriptionBox(this));
            return;
        }
        // The default 1 covers notAvailItem and any item not matched below. For example, choosing
        // "Zaraz wracam" sets 3 and "Niewidoczny" sets 20.
        byte status = 1;
        if(menuItem == availItem)
        {
            status = 2;
        } else if(menuItem == busyItem)
        {
            status = 3;
        } else if(menuItem == invisibleItem)
        {
            status = 20;
        }
        // The saved description is sent again with every status change.
        gg.onStatusChanged(status, gg.settings.getDescription());
        app.display.setScreen(returnScreen);
    }

    /**
     * Pokazuje zapisany opis w pozycji "Opis".
     */
    public final void updateDescriptionItem()
    {
        String description = gg.settings.getDescription();
        if(description == null || description.length() == 0)
        {
            descriptionItem.setText("Opis");
        } else
        {
            descriptionItem.setText("Opis: " + description);
        }
        requestRepaint();
    }

    public final void onLeftSoftKey()
    {
        app.recentChats.openNewestUnread(this);
    }

    public final void onRightSoftKey()
    {
        app.display.setScreen(returnScreen);
    }

    /**
     * onShow sets the overlay, onHide clears it, and updateSoftKeys builds the same overlay again.
     */
    public final void onShow()
    {
        setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
    }

    public final void onHide()
    {
        setOverlay(null);
    }

    public final void updateSoftKeys()
    {
        setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
    }

    private AppController app = AppController.instance;
    private MainController gg = app.ggModule;
    // screen shown before this menu, restored when it closes
    private Object returnScreen = app.display.getScreen();
    private TextLabel2 availItem;
    private TextLabel2 busyItem;
    private TextLabel2 invisibleItem;
    private TextLabel2 notAvailItem;
    private TextLabel2 descriptionItem;
}
