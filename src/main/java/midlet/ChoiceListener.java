package midlet;

public interface ChoiceListener
{

    /**
     * Called with the TextLabel2 the user picked in a menu, the same instance that was added.
     */
    public abstract void onItemSelected(TextLabel2 menuItem);
}
