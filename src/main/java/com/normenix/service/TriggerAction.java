/*
 * Contract for an action that takes a reminder and issues, and returns issues.
 */
package com.normenix.service;

import com.normenix.bean.Issue;
import com.normenix.bean.Reminder;

public interface TriggerAction {

  Issue[] doWork(Reminder reminder, Issue[] issues) throws Exception;
}
