package midlet;

final class PendingRequest
{
	ChatPeer peer;
	byte[] payload;
	boolean encrypted;
	int uin;
	String tag;
	int attempts;

	PendingRequest(ChatPeer peer, byte[] payload, boolean encrypted, int uin, String tag)
	{
		this.peer = peer;
		this.payload = payload;
		this.encrypted = encrypted;
		this.uin = uin;
		this.tag = tag;
	}
}
