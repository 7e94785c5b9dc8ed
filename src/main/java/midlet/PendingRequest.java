/*
 * Bundles a payload queued for a peer with its entry id, text and close-after-send flag; attempts
 * starts at zero.
 */
package midlet;

final class PendingRequest
{
	ChatPeer peer;
	byte[] payload;
	boolean closeAfterSend;
	int entryId;
	String text;
	int attempts;

	PendingRequest(ChatPeer peer, byte[] payload, boolean closeAfterSend, int entryId, String text)
	{
		this.peer = peer;
		this.payload = payload;
		this.closeAfterSend = closeAfterSend;
		this.entryId = entryId;
		this.text = text;
	}
}
