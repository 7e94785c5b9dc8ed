package midlet;

/**
 * Lets the user set connected or not connected, then returns to the screen that was showing when
 * this form was built.
 */
public final class StatusForm extends BaseMenu implements ChoiceListener, KeyRefreshable {

    public StatusForm(DisplayCanvas ce)
    {
        super(ce, "Status", false);
        setBackgroundImage(ImageResources.getBackground());
        setBackgroundColor(0xff);
        setCursorImage(app.imageResources.getMainMenuSelection());
        connectedItem     = new MenuItem("Połączony", app.imageResources.getStatusConnected());
        disconnectedItem    = new MenuItem("Niepołączony", app.imageResources.getStatusNotConnected());
        MenuItem items[] = {
            connectedItem, disconnectedItem,
        };
        group = new MenuLayout(this, items, null); 
        setPages(new MenuLayout[] {
        		group
        });
        setListener(this);
    }

    /**
     * Connected sends botActive 0 and not connected sends 1; items are matched by identity.
     */
    public final void onItemSelected(MenuItem menuItem)
    {
        if(menuItem == connectedItem)
        {
            app.notifier.botActive((byte) 0);
            app.ce.setScreen(lock);
            return;
        }
        if(menuItem == disconnectedItem)
        {
            app.notifier.botActive((byte) 1);
            app.ce.setScreen(lock);
            return;
        }
    }

    /**
     * Any hiding of this form also restores the earlier screen.
     */
    public final void hideNotify()
    {
        app.ce.setScreen(lock);
    }

    public final void onUpdate()
    {
        setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
    }

    public final void onStart()
    {
        setOverlay((MenuEntry)null);
    }

    public final void updateSoftKeys()
    {
        setOverlay(app.buildCommandMenu(null, "Wybierz", "Wróć"));
    }

    /**
     * Field initializers run after super(...) returns, so app and lock are set before the
     * constructor body uses them; app must stay declared above lock.
     */
    private AppController app = AppController.instance;
    // screen shown before this form, restored when it closes
    private Object lock = app.ce.getScreen();
    private MenuLayout group;
    private MenuItem connectedItem;
    private MenuItem disconnectedItem;
}
