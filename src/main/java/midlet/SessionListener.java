package midlet;

/**
 * What GGSession reports: connecting, login, statuses, messages and their acks, the user list and
 * public directory replies.
 */
public interface SessionListener {
	void onMessage(final ResponseHeader message);

	NumberedName getAccount();

	int[] onLoggedIn();

	void onLoginFailed();

	void onDisconnected();

	void onConnectFailed();

	void onConnecting();

	void onContactStatuses(final RecordEntry[] entries);

	void onContactStatus(final RecordEntry entry);

	void onUserList(final ContactRecord[] records);

	void onMessageAck(final int status, final int sequence);

	void onProfile(final ProfileData profile);
}
