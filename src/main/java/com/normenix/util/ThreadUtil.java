package com.normenix.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Starts the application's own threads and cleans them, and thread locals, up again.
 */
public class ThreadUtil
{
	private static final List childThreads = new ArrayList();

	/** Starts the task on a new daemon thread, kept until cleanupChildThreads(). */
	public static Thread startNewThread(Runnable task)
	{
		Thread thread = new Thread(task);
		// Daemon, so the thread does not keep the JVM alive.
		thread.setDaemon(true);
		synchronized (childThreads)
		{
			// The list is guarded by its own lock, since threads may be started and cleaned up
			// concurrently.
			childThreads.add(thread);
		}
		thread.start();
		return thread;
	}

	/** Interrupts the threads started by startNewThread that still run. */
	public static void cleanupChildThreads()
	{
		synchronized (childThreads)
		{
			for (Iterator i = childThreads.iterator(); i.hasNext();)
			{
				Thread thread = (Thread) i.next();
				// Interrupting only asks the thread to stop. One that ignores it keeps running,
				// untracked once the list is cleared.
				if (thread.isAlive())
					thread.interrupt();
			}
			childThreads.clear();
		}
	}

	/** Removes the current thread's values of the thread locals. */
	public static void cleanupThreadLocals(ThreadLocal[] locals)
	{
		// Only the calling thread's values are removed. Null entries are skipped, and a null array
		// throws.
		for (int i = 0; i < locals.length; i++)
		{
			if (locals[i] != null)
				locals[i].remove();
		}
	}
}
