/*
 * Binds a Trigger's criteria to one person and project, and adds an assignable criterion that can
 * be set as an array or as a pipe-separated string. The instance methods load, save and delete
 * pass the whole trigger to EmailTriggerEntity. The static methods return the entity's list for a
 * person and project as a String array, delete a trigger by name, or collect the emails that match
 * given issue attributes. getEmails logs any failure and then returns null, and isNull tells
 * whether no criterion is set.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.EmailTriggerEntity;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.util.Set;

/**
 * Trigger class represents project and issue criteria that identifies person
 * emails
 * to whom event notification is to be sent.
 */
public class EmailTrigger extends Trigger {

    private Person person;
    /**
     * An extra criterion beyond those of Trigger, checked by isNull along with them.
     */
    private String[] assignable;

    public EmailTrigger(Person person, String projectId, String name) {
        super(projectId, name);
        this.person = person;
    }

    public Person getPerson() {
        return person;
    }

    public String[] getAssignable() {
        return assignable;
    }

    public String getAssignableAsString() {
        return toString(assignable);
    }

    public void setAssignable(String[] assignable) {
        this.assignable = assignable;
    }

    public void setAssignable(String assignable) {
        // The single-string form is split on '|' by StringUtil.makeArray.
        this.assignable = StringUtil.makeArray(assignable, '|');
    }

    public void load() throws DBException, InfoException {
        EmailTriggerEntity.load(this);
    }

    public void save() throws DBException, InfoException {
        EmailTriggerEntity.save(this);
    }

    public void delete() throws DBException, InfoException {
        // Only a trigger marked as persisted is deleted, keyed by person, project and name; for an
        // unsaved trigger this does nothing.
        if (isPersisted()) {
            EmailTriggerEntity.delete(person, this.getProject(), this.getName());
        }
    }

    public static String[] load(Person person, String projectId) throws DBException, InfoException {
        // Converts the entity's collection to String[]; DefaultEmailTrigger treats an empty result
        // as meaning no trigger exists.
        return (String[]) EmailTriggerEntity.load(person, projectId).toArray(new String[0]);
    }

    public static void delete(Person person, String projectId, String name) throws DBException, InfoException {
        EmailTriggerEntity.delete(person, projectId, name);
    }

    public static Set getEmails(String projectId, Set ids, String author,
            String responsible, String assignable, String state,
            String category, String severity, String priority) {
        Set emails = null;
        try {
            // The criteria are passed by position: author comes first and priority last, so this
            // order must match what EmailTriggerEntity.getEmails expects.
            String[] criteria = new String[] { author, responsible, assignable, state, category, severity, priority };
            emails = EmailTriggerEntity.getEmails(projectId, ids, criteria);
        } catch (InfoException t) {
            Log.info(decodeString("") + t.getMessage());
        } catch (Exception t) {
            Log.error(t);
        }
        return emails;
    }

    /**
     * Returns <code>true</code> if every criteria of this trigger is null or
     * empty.
     */
    public boolean isNull() {
        // Each check treats null and zero-length arrays alike, and the first non-empty criterion
        // ends the scan with false.
        if (getAuthor() != null && getAuthor().length > 0)
            return false;

        if (getResponsible() != null && getResponsible().length > 0)
            return false;

        if (getState() != null && getState().length > 0)
            return false;

        if (getCategory() != null && getCategory().length > 0)
            return false;

        if (getSeverity() != null && getSeverity().length > 0)
            return false;

        if (getPriority() != null && getPriority().length > 0)
            return false;

        if (getAssignable() != null && getAssignable().length > 0)
            return false;
        
        return true;
    }

    // each character is xor-ed with a five value key
    private static String decodeString(String str) {
        // Because XOR is its own inverse, applying this twice returns the original text; the key
        // position restarts every five characters.
        char[] chars = str.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
