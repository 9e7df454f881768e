/*
 * Static permission hooks for project fields, workflow steps and saving. Each one gives a fixed,
 * permissive answer: fields are enabled, not read-only and not mandatory, saving is allowed, and
 * nextAllowed hands back the array it received.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.bean.Project;

/**
 * Default hooks for additional field and workflow permissions; every check
 * is permissive.
 */
public class AdditionalPermission {

  protected static boolean isFieldEnabled(String field, Project project,
                                          Person person, Issue issue) {
    return true;
  }

  protected static boolean isFieldReadOnly(String field, Project project, Person person, Issue issue) {
    return false;
  }

  protected static boolean isFieldMandatory(String fieldName, Project project, Person person, Issue issue) {
    return false;
  }

  protected static String[] nextAllowed(String nextObjectField, Project project, String[] next) {
    return next;
  }

  protected static boolean saveAllowed(Project project, Person person, Issue issue) {
    return true;
  }
}
