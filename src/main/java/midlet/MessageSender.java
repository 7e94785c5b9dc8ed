package midlet;

/**
 * Sends a chat message and tracks the open conversation for owner.
 */
final class MessageSender extends ChatLog {

	private String text;
	private ChatContact owner;

	MessageSender(ChatContact owner) {
		this.owner = owner;
	}

	protected final void sendText(String text) {
		if(ChatContact.getApp().ui.settings.isStripPolish()) {
			// Polish accents are removed only when the stripPolish setting is on.
			text = AppController.removePolishAccents(text);
		}
		long time = System.currentTimeMillis();
		TextLabel label = owner.appendSent(time, text);
		// The counter is incremented first, so the pending entry and the sent message share the
		// same new id.
		ChatContact.getApp().ui.sequence++;
		ChatContact.getApp().ui.addPendingEntry(ChatContact.getApp().ui.sequence, label);
		this.text = text;
		owner.sendMessage(text, ChatContact.getApp().ui.sequence);
		ChatContact.getApp().archive.addEntry(time, owner.uin, false, text);
	}

	protected final void onShow() {
		// The contact is set while the message is open and cleared on close or error.
		ChatContact.getApp().ui.recentChats.setCurrent(ChatContact.self(owner));
	}

	protected final void onHide() {
		ChatContact.getApp().ui.recentChats.setCurrent(null);
	}

	protected final void onLeftSoftKey() {
		ChatContact.getApp().ui.recentChats.openNewestUnread(null);
	}

	protected final String getText() {
		return text;
	}
}
