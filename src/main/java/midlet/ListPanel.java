package midlet;

public class ListPanel extends ResultListScreen
{
    /**
     * The byte argument only selects this constructor; it lists the blocked users.
     */
    public ListPanel(AppController appController, byte dummy)
    {
        super(appController, appController.userList.getBlocked(), (byte)16, "Blokowani");
    }

    /**
     * Starts with an empty list.
     */
    public ListPanel(AppController appController)
    {
        super(appController, new NearbyUser[0], (byte)64, "Wyniki");
    }
}
