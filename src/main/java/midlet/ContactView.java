package midlet;

/**
 * A conversation of the chats list: its new-message count, status icon, title and list row;
 * openChat shows it.
 */
public interface ContactView {
    public void setCount(int count);

    public int getCount();

    public void openChat(Object returnTarget);

    public ImageLayers getStatusIcon();

    public String getTitle();

    public void setListener(ChatListItem listener);
}
