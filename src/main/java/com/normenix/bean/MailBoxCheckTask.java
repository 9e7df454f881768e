package com.normenix.bean;

import java.util.TimerTask;

/**
 * Polls a mailbox once, at once, outside its regular interval.
 */
class MailBoxCheckTask extends TimerTask
{
	private final MailBoxDaemon daemon;

	MailBoxCheckTask(MailBoxDaemon daemon)
	{
		this.daemon = daemon;
	}

	public void run()
	{
		// The same poll as the regular task; only the scheduling differs.
		MailBoxDaemon.pollDaemon(daemon);
	}
}
