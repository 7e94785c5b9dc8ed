/*
 * Menu label for a conversation that keeps its title, unread count and status icon in step with a
 * ContactView.
 */
package midlet;

import javax.microedition.lcdui.Image;

public final class ChatListItem extends TextLabel2 {

	public ContactView conversation;


	public ChatListItem(ContactView contact) {
		super((String) null, (Image) null);
		this.conversation = contact;
		contact.setListener(this);

		refreshText();
		refreshIcon();
	}

	public void refreshText() {
		String[] toPrint;
		// A zero count gives a single line; otherwise a second line shows the count, e.g. a count
		// of 3 gives the title and then "Nowe wiad.: 3".
		if (conversation.getCount() == 0)
			toPrint = new String[] { conversation.getTitle() };
		else
			toPrint = new String[] { conversation.getTitle(), "Nowe wiad.: " +
					conversation.getCount()  };
		setTexts(toPrint);
	}

	public void refreshIcon() {
		setIcon(conversation.getStatusIcon());
	}
}
