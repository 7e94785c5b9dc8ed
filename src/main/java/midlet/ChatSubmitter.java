package midlet;

final class ChatSubmitter extends EventSink2 {

    private ChatSubmitter(UserProfile2 profile, byte b0) {
        owner = profile;
    }

    /**
     * When online, accents are stripped from the text before it is shown, sent and logged.
     */
    protected final void onText(String text) {
        if (UserProfile2.app.settings.isOnline()) {
            text = AppController.removePolishAccents(text);
        }
        // One timestamp serves both the header and the session record.
        long timestamp = System.currentTimeMillis();
        String header = UserProfile2.app.settings.getDisplayName()+":  ("
                +AppController.formatTimestamp(timestamp)+")";
        TextLabel entry = owner.addEntry(header, text);
        // The counter is bumped and the entry registered as pending before sending, so both use
        // the same id.
        UserProfile2.app.sequence++;
        UserProfile2.app.addPendingEntry(
                UserProfile2.app.sequence, entry);
        lastText = text;
        owner.sendChatMessage(UserProfile2.getChatModule(owner), text,
                UserProfile2.app.sequence);
        UserProfile2.app.sessionTracker.addEntry(
                timestamp, owner.uid, owner.getTitle(), false,
                UserProfile2.getChatModule(owner), text);
    }

    protected final void onOpen() {
        UserProfile2.app.clientList.setCurrent(owner);
    }

    protected final void onClose() {
        UserProfile2.app.clientList.setCurrent(null);
    }

    protected final void onError() {
        UserProfile2.app.clientList.sendToFront(null);
    }

    protected final String getText() {
        return lastText;
    }

    ChatSubmitter(UserProfile2 profile) {
        this(profile, (byte) 0);
    }
    private String lastText;
    private UserProfile2 owner;
}
