/*
 * Chat input for one NearbyUser. Sent text is shown in the conversation, queued as a pending
 * entry, sent through the user's chat module and archived. Showing or hiding the screen marks that
 * conversation as current, or clears it, in recentChats.
 */
package midlet;

final class ChatSubmitter extends ChatLog {

    private ChatSubmitter(NearbyUser profile, byte b0) {
        owner = profile;
    }

    /**
     * With stripPolish on, accents are stripped from the text before it is shown, sent and logged.
     */
    protected final void sendText(String text) {
        if (NearbyUser.app.settings.isStripPolish()) {
            text = AppController.removePolishAccents(text);
        }
        long timestamp = System.currentTimeMillis();
        String header = NearbyUser.app.settings.getDisplayName()+":  ("
                +AppController.formatTimestamp(timestamp)+")";
        TextLabel entry = owner.addEntry(header, text);
        // The counter is bumped first so the pending entry and the sent message share the same new
        // sequence number.
        NearbyUser.app.sequence++;
        NearbyUser.app.addPendingEntry(
                NearbyUser.app.sequence, entry);
        lastText = text;
        owner.sendChatMessage(NearbyUser.getChatModule(owner), text,
                NearbyUser.app.sequence);
        NearbyUser.app.chatArchive.addEntry(
                timestamp, owner.uid, owner.getTitle(), false,
                NearbyUser.getChatModule(owner), text);
    }

    protected final void onShow() {
        NearbyUser.app.recentChats.setCurrent(owner);
    }

    protected final void onHide() {
        NearbyUser.app.recentChats.setCurrent(null);
    }

    /**
     * Passing null makes mainScreen the return screen for the newest unread conversation.
     */
    protected final void onLeftSoftKey() {
        NearbyUser.app.recentChats.openNewestUnread(null);
    }

    protected final String getText() {
        return lastText;
    }

    ChatSubmitter(NearbyUser profile) {
        this(profile, (byte) 0);
    }
    private String lastText;
    private NearbyUser owner;
}
