/*
 * Keeps outgoing requests grouped by peer in two parallel vectors, where index i of targets and
 * queues holds a peer and its pending list. Only the first request of the first peer is in flight.
 * send starts it. complete either drops it or counts a failed attempt and moves that peer to the
 * back. After four failures, the peer's remaining requests are handed to the XMPP callbacks or
 * marked with status 0.
 */
package midlet;

import java.util.Timer;
import java.util.Vector;

public class RequestQueue
{

	public RequestQueue(AppController app)
	{
		this.app = app;
		targets = new Vector();
		queues = new Vector();
		(new Timer()).schedule(new TimerCallbackTask(this, this), 30000L, 30000L);
	}

	final synchronized void advance()
	{
		if(paused)
			return;
		if(!busy)
		{
			return;
		} else
		{
			Vector vector = (Vector)queues.elementAt(0);
			PendingRequest req = (PendingRequest)vector.elementAt(0);
			// If the same head request is seen on two consecutive calls, its peer is closed and
			// its entry gets status 0.
			if(lastId != req.entryId)
			{
				lastId = req.entryId;
			} else
			{
				req.peer.close();
				app.updateEntryStatus(req.entryId, 0);
				return;
			}
			return;
		}
	}

	final synchronized void send(boolean force)
	{
		if(busy && !force)
			return;
		if(targets.size() == 0)
			return;
		busy = true;
		ChatPeer peer = (ChatPeer)targets.elementAt(0);
		Vector vector = (Vector)queues.elementAt(0);
		PendingRequest req = (PendingRequest)vector.elementAt(0);
		// A request already tried once is not resent at once: the queue pauses, a 15-second timer
		// task is scheduled, and busy stays set.
		if(req.attempts > 0 && !force)
		{
			paused = true;
			(new Timer()).schedule(new ResetTask(this, this), 15000L);
			return;
		} else
		{
			peer.start(req.payload, req.closeAfterSend, req.entryId);
			return;
		}
	}

	final synchronized void complete(boolean confirmed)
	{
		if(!busy)
		{
			return;
		} else
		{
			busy = false;
			Vector queue = (Vector)queues.elementAt(0);
			if(confirmed)
			{
				queue.removeElementAt(0);
				if(queue.size() == 0)
				{
					targets.removeElementAt(0);
					queues.removeElementAt(0);
				}
			} else
			{
				PendingRequest req = (PendingRequest)queue.elementAt(0);
				req.attempts++;
				// The failed request is still at index 0, so the loop below covers it along with
				// the rest. Status 5 marks a text delivered through the fallback.
				if(req.attempts == 4)
				{
					String username = ((ChatPeer)targets.elementAt(0)).username;
					targets.removeElementAt(0);
					queues.removeElementAt(0);
					for(int i = 0; i < queue.size(); i++)
					{
						req = (PendingRequest)queue.elementAt(i);
						req.payload = null;
						if(req.text != null && app.xmppCallbacks != null && app.xmppCallbacks.sendMessage(username, req.text))
						{
							app.updateEntryStatus(req.entryId, 5);
							continue;
						}
						app.updateEntryStatus(req.entryId, 0);
					}

				} else
				{
					ChatPeer friend = (ChatPeer)targets.elementAt(0);
					targets.removeElementAt(0);
					queues.removeElementAt(0);
					targets.addElement(friend);
					queues.addElement(queue);
				}
			}
			send(false);
			return;
		}
	}

	final synchronized void enqueue(ChatPeer target, byte data[], boolean closeAfterSend, int entryId, String text)
	{
		PendingRequest req = new PendingRequest(target, data, closeAfterSend, entryId, text);
		int i;
		if((i = targets.indexOf(req.peer)) == -1)
		{
			targets.addElement(req.peer);
			queues.addElement(new Vector());
			i = targets.size() - 1;
		}
		((Vector)queues.elementAt(i)).addElement(req);
		send(false);
	}

	public RequestQueue()
	{
	}

	private boolean busy;
	boolean paused;
	private Vector targets;
	private Vector queues;
	private AppController app;
	private int lastId;
}
