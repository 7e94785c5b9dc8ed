package midlet;

public interface ChoiceListener
{

    /**
     * Called with the item the user picked, the same instance that was added.
     */
    public abstract void onItemSelected(MenuItem menuitem);
}
