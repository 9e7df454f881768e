package com.normenix.bean;

import java.util.TimerTask;

/**
 * Polls a mailbox at the daemon's regular interval.
 */
class MailBoxPollTask extends TimerTask
{
	private final MailBoxDaemon daemon;

	MailBoxPollTask(MailBoxDaemon daemon)
	{
		this.daemon = daemon;
	}

	public void run()
	{
		// The same poll as the one-off check; only the scheduling differs.
		MailBoxDaemon.pollDaemon(daemon);
	}
}
