package midlet;

final class ChatSubmitter extends ChatLog {

    private ChatSubmitter(UserProfile2 m, byte b0) {
        owner = m;
    }

    /**
     * With stripPolish on, accents are stripped from the text before it is shown, sent and logged.
     */
    protected final void sendText(String text) {
        if (UserProfile2.app.settings.isStripPolish()) {
            text = AppController.removePolishAccents(text);
        }
        // One timestamp serves both the header and the session record.
        long timestamp = System.currentTimeMillis();
        String header = UserProfile2.app.settings.getDisplayName()+":  ("
                +AppController.formatTimestamp(timestamp)+")";
        TextLabel t = owner.addEntry(header, text);
        // The counter is bumped and the entry registered as pending before sending, so both use
        // the same id.
        UserProfile2.app.sequence++;
        UserProfile2.app.addPendingEntry(
                UserProfile2.app.sequence, t);
        lastText = text;
        owner.sendChatMessage(UserProfile2.getChatModule(owner), text,
                UserProfile2.app.sequence);
        UserProfile2.app.chatArchive.addEntry(
                timestamp, owner.uid, owner.getTitle(), false,
                UserProfile2.getChatModule(owner), text);
    }

    protected final void onShow() {
        UserProfile2.app.recentChats.setCurrent(owner);
    }

    protected final void onHide() {
        UserProfile2.app.recentChats.setCurrent(null);
    }

    protected final void onLeftSoftKey() {
        UserProfile2.app.recentChats.openNewestUnread(null);
    }

    protected final String getText() {
        return lastText;
    }

    ChatSubmitter(UserProfile2 m) {
        this(m, (byte) 0);
    }
    private String lastText;
    private UserProfile2 owner;
}
