package com.normenix.bean;

/**
 * Sends the emails of a notification on a thread of its own: those of an issue's change to
 * the triggered addresses, the linked projects' addresses and the additional responsibles,
 * or a plain notification to its recipients.
 */
class NotificationTask implements Runnable
{
	private final EmailNotification notification;

	NotificationTask(EmailNotification notification)
	{
		this.notification = notification;
	}

	public void run()
	{
		Issue issue = EmailNotification.getIssue(notification);
		// An issue marks a change notification; without one, the plain recipients and senders are
		// used.
		if (issue != null)
		{
			// The project is taken from the issue, so the linked and additional addresses belong
			// to that project.
			EmailNotification.sendIssueEmailsFor(notification, issue, issue.getProject(),
				EmailNotification.getEmails(notification),
				EmailNotification.getLinkedEmails(notification),
				EmailNotification.getAdditionalEmails(notification));
		}
		else
		{
			EmailNotification.sendNotificationFor(notification,
				EmailNotification.getRecipients(notification),
				EmailNotification.getSender(notification),
				EmailNotification.getExtraRecipients(notification),
				EmailNotification.getExtraSender(notification));
		}
	}
}
