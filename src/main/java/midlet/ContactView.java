package midlet;

/**
 * A view that holds a count, data, a title and a listener.
 */
public interface ContactView {
    public void setCount(int count);

    public int getCount();

    public void setData(Object data);

    public ImageLayers getContact();

    public String getTitle();

    public void setListener(ChatListItem listener);
}
