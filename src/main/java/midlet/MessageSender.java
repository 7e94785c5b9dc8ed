package midlet;

/**
 * Sends a chat message and tracks the open conversation for owner.
 */
final class MessageSender extends EventSink2 {

	private String text;
	private ChatContact owner;

	MessageSender(ChatContact owner) {
		this.owner = owner;
	}

	@Override
	protected final void onText(String text) {
		if(ChatContact.getApp().mainScreen.settings.isOnline()) {
			// Polish accents are removed only when the online setting is on.
			text = AppController.removePolishAccents(text);
		}
		long time = System.currentTimeMillis();
		TextLabel label = owner.appendIncoming(time, text);
		// The counter is incremented first, so the pending entry and the system message share the
		// same new id.
		ChatContact.getApp().mainScreen.messageCounter++;
		ChatContact.getApp().mainScreen.addPendingEntry(ChatContact.getApp().mainScreen.messageCounter, label);
		this.text = text;
		owner.receiveSystemMessage(text, ChatContact.getApp().mainScreen.messageCounter);
		ChatContact.getApp().userList.addEntry(time, owner.uin, false, text);
	}

	@Override
	protected final void onOpen() {
		// The contact is set while the message is open and cleared on close or error.
		ChatContact.getApp().mainScreen.chatContact.setData(ChatContact.self(owner));
	}

	@Override
	protected final void onClose() {
		ChatContact.getApp().mainScreen.chatContact.setData(null);
	}

	@Override
	protected final void onError() {
		ChatContact.getApp().mainScreen.chatContact.setData((Object) null);
	}

	protected final String getText() {
		return text;
	}
}
