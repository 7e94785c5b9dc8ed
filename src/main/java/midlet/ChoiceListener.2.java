package midlet;

/**
 * Called with the TextLabel2 the user picked in a menu.
 */
public interface ChoiceListener {
	void onItemSelected(TextLabel2 menuItem);
}
