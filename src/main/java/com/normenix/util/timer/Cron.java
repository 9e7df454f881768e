package com.normenix.util.timer;

import com.normenix.bean.ReminderTimerTask;

import java.util.Timer;

/**
 * Starts the timers of the scheduled jobs: the reminders, checked once a minute.
 */
public class Cron
{
	private static final long MINUTE = 60 * 1000L;

	/** Starts the timers and returns them, to be cancelled at shutdown. */
	public Timer[] start()
	{
		Timer reminders = new Timer(true);
		// Fixed-delay schedule: the first run is one minute after start, then each run one minute
		// after the last. The timer is a daemon.
		reminders.schedule(new ReminderTimerTask(), MINUTE, MINUTE);
		return new Timer[] {reminders};
	}
}
