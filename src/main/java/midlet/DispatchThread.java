/*
 * Runs a worker thread that drains a session's pending queue in posting order and forwards each
 * item to the session listener according to its runtime type. Anything that is not a RecordEntry,
 * a RecordEntry array or a ResponseHeader is reported as a disconnect. post and shutdown both
 * notify under this thread's monitor to wake the wait in run.
 */
package midlet;

final class DispatchThread extends Thread
{

	final void post(Object element)
	{
		GGSession.getPendingQueue(owner).addElement(element);
		synchronized(this)
		{
			notify();
		}
	}

	final void shutdown()
	{
		running = false;
		synchronized(this)
		{
			notify();
		}
	}

	public final void run()
	{
		// After shutdown, the loop ends only once the current drain finishes.
		while(running)
		{
			synchronized(this)
			{
				try
				{
					// a packet posted before this thread first waits is handled at once
					if(GGSession.getPendingQueue(owner).isEmpty())
						wait();
				}
				catch(InterruptedException interruptedexception) { }
			}
			while(!GGSession.getPendingQueue(owner).isEmpty())
			{
				Object element = GGSession.getPendingQueue(owner).firstElement();
				GGSession.getPendingQueue(owner).removeElementAt(0);
				if(element instanceof RecordEntry)
				{
					GGSession.getListener(owner).onContactStatus((RecordEntry) (element));
				} else
				if(element instanceof ResponseHeader)
				{
					GGSession.getListener(owner).onMessage((ResponseHeader) (element));
				} else
				if(element instanceof RecordEntry[])
				{
					GGSession.getListener(owner).onContactStatuses((RecordEntry[]) (element));
				} else
				{
					GGSession.getListener(owner).onDisconnected();
				}
			}
		}
	}

	private DispatchThread(GGSession session, byte unused)
	{
		owner = session;
		running = true;
	}

	private boolean running;
	private GGSession owner;

	DispatchThread(GGSession session)
	{
		this(session, (byte)0);
	}
}
