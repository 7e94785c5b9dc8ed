package midlet;

/**
 * Lets the user set connected or not connected, then returns to the screen that was showing when
 * this form was built.
 */
public final class StatusForm extends MenuList implements ChoiceListener, KeyRefreshable {

    public StatusForm(DisplayCanvas display)
    {
        super(display, "Status", false);
        setBackgroundImage(ImageResources.getBackground());
        setBackgroundColor(0xff);
        setCursorImage(app.imageResources.getMainMenuSelection());
        connectedItem     = new TextLabel2("Połączony", app.imageResources.getStatusConnected());
        disconnectedItem    = new TextLabel2("Niepołączony", app.imageResources.getStatusNotConnected());
        TextLabel2 items[] = {
            connectedItem, disconnectedItem,
        };
        group = new MenuLayout(this, items, null); 
        setPages(new MenuLayout[] {
        		group
        });
        setListener(this);
    }

    /**
     * Connected sends onStatusChange OPEN and not connected sends CLOSED; items are matched by
     * identity.
     */
    public final void onItemSelected(TextLabel2 menuItem)
    {
        if(menuItem == connectedItem)
        {
            app.xmppCallbacks.onStatusChange(XmppSession.OPEN);
            app.display.setScreen(returnTo);
            return;
        }
        if(menuItem == disconnectedItem)
        {
            app.xmppCallbacks.onStatusChange(XmppSession.CLOSED);
            app.display.setScreen(returnTo);
            return;
        }
    }

    /**
     * Any hiding of this form also restores the earlier screen.
     */
    public final void onRightSoftKey()
    {
        app.display.setScreen(returnTo);
    }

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

    /**
     * Field initializers run after super(...) returns, so app and returnTo are set before the
     * constructor body uses them; app must stay declared above returnTo.
     */
    private AppController app = AppController.instance;
    // screen shown before this form, restored when it closes
    private Object returnTo = app.display.getScreen();
    private MenuLayout group;
    private TextLabel2 connectedItem;
    private TextLabel2 disconnectedItem;
}
