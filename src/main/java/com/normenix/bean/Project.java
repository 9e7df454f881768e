/*
 * Keeps one cached configuration object per project id, loaded and stored through ProjectEntity,
 * and derives from it the field lists, labels and per-group access data that callers read. Helper
 * objects for fields, ordering, access, workflow, assignment and escalation are created on first
 * request, reset after save, and copied by clone. setup rebuilds the derived lists and has to run
 * before setupDeniedFields, which reads controlledFields. Field lookups merge a field's own
 * options with the options keyed by one or two parent field values. Static switches come from
 * system properties at class load, and the nested Edition class reads license features once.
 */
package com.normenix.bean;

import com.normenix.VersionUID;
import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectEntity;
import com.normenix.persistence.Sequence;
import com.normenix.security.internal.LicenseManager;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.Reloadable;
import com.normenix.util.SortedField;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Project extends Reloadable implements Schema {

    public static int controlMode = 0;

    /**
     * Each switch below is read once, when the class loads, from a system property whose name is
     * built by decrypt, with false passed as the default; the getters near the end of the class
     * give every instance the same values.
     */
    private static boolean notifyOriginalAuthor = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean enableDescEditButton = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean alwaysShowOriginalAuthor = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean enableEmailGroupRestriction = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean enableOriginalAuthorGroup =
      SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean showLastTrailValue = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean enableTopSubmitButton = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean enableMoveButton = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean noAuthorField = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean noDeleteButton = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean enableLockToEdit = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean enableCursorFocus = SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    private static boolean enableSelectProjectsForReport =
        SystemProperties.getPropertyAsBoolean(decrypt(""), false);

    /**
     * Kept as a Boolean so callers can tell an unset property (null) apart from an explicit true
     * or false.
     */
    private static Boolean enableDefaultNotSendCCMail =
        SystemProperties.getPropertyAsBooleanOrNull(decrypt(""));

    private static final String emptyValue = "";

    private static final String emptyValueAlt = "";

    //
    // Properties
    //

    private static HashMap cache = new HashMap();

    /**
     * Cache key; getName falls back to it when name is blank.
     */
    private String projectId;

    private String name;

    private String group;

    private String type;

    private String desc;

    private String url;

    private String emailAddress;

    /**
     * Starting number for the project's sequence; save resets the sequence to it only when it is
     * greater than zero.
     */
    private int ssn;

    /**
     * Stored as null instead of a blank string; see setAnnouncement.
     */
    private String announcement;

    private boolean noEmailByDefault;

    /**
     * Set by delete; it makes isLoaded false for any reference that is still held.
     */
    private boolean deleted = false;

    /**
     * Becomes true only after init both loads and builds denied fields without error, or after a
     * successful save; removeFromMemory, getInstance and invalidate use it to decide whether an
     * entry stays cached.
     */
    private boolean persisted = false;

    private boolean active = true;

    private boolean publicFlag = false;

    /**
     * Given a default on first read in getClosedState; setup replaces it with the matching
     * spelling from the state list.
     */
    private String closedState;

    /**
     * Derived by setup from the first entry of the state list.
     */
    private String newState;

    private String priorityField;

    private String priorityUrgent;

    /**
     * These helper objects start null and are created on first use by their getters; the lookups
     * that do not create them return null until then.
     */
    private FieldBase fieldBase;

    private FieldSet fieldSet;

    private FieldOrder fieldOrder;

    private FieldEdit fieldEdit;

    private Access access;

    private Assignment assignment;

    private Escalation escalation;

    private Workflow workflow;

    private ProjectTheme theme;

    /**
     * Project template with usage 0, while ackTemplate holds the one with usage 1; a null field
     * means the fallback chain in getEmailTemplate and getAckTemplate applies.
     */
    private ProjectEmailTemplate emailTemplate;

    private ProjectEmailTemplate ackTemplate;

    /**
     * Filled by setup with two fixed names plus every enabled numbered field.
     */
    private Set issueFields;

    /**
     * Access-controlled field list built by setup (buildFieldList level 3); setupDeniedFields
     * walks it once per group.
     */
    private String[] controlledFields;

    /**
     * Maps a group code to the fields that group may not use; groups with nothing denied have no
     * entry, which deniedFields reads as nothing denied.
     */
    private Map deniedFieldsMap;

    /**
     * Built by setup from buildFieldList level 0 and filtered per request by columnFields.
     */
    private String[] columnFieldsCache;

    /**
     * allReportFields minus hiddenReportFields; null until setup or setHiddenReportFields computes
     * it.
     */
    private String[] reportFields;

    private String[] hiddenReportFields;

    private String[] allReportFields;

    private String[] sortFields;

    /**
     * Group codes from Group.codes(this), set at the end of setup.
     */
    private String[] groups;

    /**
     * Responsible fields found by setup, or null when there are none.
     */
    private String[] additionalResponsibleFields;

    private boolean showOnlyAliasResponsibles;

    /**
     * Set by clone; it lets save write the copied templates and lets getAvailableFieldParents work
     * before the project is persisted.
     */
    private boolean cloned = false;

    /**
     * DBException caught in init; while set, save does nothing and isLoaded is false.
     */
    private Exception initError = null;

    //
    // Static Interface
    //

    public static final synchronized Project getInstance(String projectId)
    {
        // Same as the two-argument form with keep true, so a project that fails to load is still
        // cached.
        return getInstance(projectId,true);
    }

    /**
     * Returns the cached project and creates and loads one on a miss. With keep false, a project
     * that did not load (persisted false) is returned but not cached, so the next call tries to
     * load it again. A cached but expired entry is reloaded in place, so callers holding the old
     * reference see the new state.
     */
    public static final synchronized Project getInstance(String projectId, boolean keep)
    {
        Project p = (Project)cache.get(projectId);
        if (p == null)
        {
            p = new Project(projectId);
            if (keep || p.isPersisted())
            {
                cache.put(projectId,p);
            }
        }
        else if (p.isExpired())
        {
            p.reload();
        }
        return p;
    }

    /**
     * Looks only in the cache and never creates a project; null means the id is not cached.
     * Expired entries are reloaded as in getInstance.
     */
    public static final synchronized Project getFromMemory(String projectId)
    {
        Project p = (Project)cache.get(projectId);
        if (p != null && p.isExpired())
        {
            p.reload();
        }
        return p;
    }

    /**
     * Drops a cached project only if it never persisted; persisted entries stay cached.
     */
    public static final synchronized void removeFromMemory(String projectId)
    {
        Project p = (Project)cache.get(projectId);
        if (p != null && !p.isPersisted())
        {
            cache.remove(projectId);
        }
    }

    /**
     * A cached persisted project goes through delete, which also clears its labels, and a cached
     * unpersisted one is only dropped from the cache. When the id is not cached, the row is
     * deleted by id through ProjectEntity and labels are not touched.
     */
    public static final synchronized void removeProject(String projectId)
        throws DBException
    {
        Project p = (Project)cache.get(projectId);
        if (p != null)
        {
            if (p.isPersisted())
            {
                p.delete();
            }
            cache.remove(projectId);
        }
        else
        {
            ProjectEntity.delete(projectId);
        }
    }

    /**
     * On a miss the project is loaded now and cached only if it persisted; a cached one is only
     * marked expired, so the next getInstance or getFromMemory reloads it.
     */
    public static synchronized void invalidate(String projectId)
    {
        Project p = (Project)cache.get(projectId);
        if (p == null)
        {
            p = new Project(projectId);
            if (p.isPersisted())
            {
                cache.put(projectId,p);
            }
        }
        else
        {
            p.setExpired();
        }
    }

    /**
     * Private, so instances come from getInstance or invalidate and each id maps to one cached
     * object.
     */
    private Project(String projectId)
    {
        this.projectId = projectId;
        init();
    }

    /**
     * Loads the project's stored state into this object; the constructor calls it.
     */
    protected void init()
    {
        // A reused map is cleared so a second init does not keep denied fields from the previous
        // load.
        if (deniedFieldsMap == null)
        {
            deniedFieldsMap = new HashMap();
        }
        else
        {
            deniedFieldsMap.clear();
        }
        try
        {
            // Reset first so that a failed load leaves the project marked as unpersisted.
            persisted = false;
            ProjectEntity.load(this);
            // Denied fields depend on the loaded configuration, so this runs after load, and
            // persisted is set only once both succeed.
            setupDeniedFields();
            persisted = true;
        }
        catch(InfoException ex)
        {
            // An expired project that now fails to load is taken out of the cache and its labels
            // are removed; on a first load the message is only logged.
            if (isExpired())
            {
                cache.remove(projectId);
                clearLabels(projectId);
            }
            else
            {
                Log.info(decrypt("")+ex.getMessage());
            }
        }
        catch(DBException dbe)
        {
            // Kept so that save becomes a no-op and isLoaded reports false; callers can read it
            // through getInitError.
            initError = dbe;
            Log.error(dbe);
        }
    }

    public void save()
        throws DBException, InfoException
    {
        // Nothing is written for a project whose load hit a database error.
        if (initError != null)
        {
            return;
        }
        ProjectEntity.save(this);
        persisted = true;
        // Each helper that exists is reset after the write so it picks up the saved state on next
        // use; helpers never created are skipped.
        if (fieldOrder != null)
        {
            fieldOrder.reset();
        }
        if (workflow != null)
        {
            workflow.reset();
        }
        if (fieldBase != null)
        {
            fieldBase.reset();
        }
        if (fieldEdit != null)
        {
            fieldEdit.reset();
        }
        if (assignment != null)
        {
            assignment.reset();
        }
        if (escalation != null)
        {
            escalation.reset();
        }
        // Templates are saved here only for a cloned project; other projects store templates
        // through updateEmailTemplate and updateAckTemplate.
        if (cloned)
        {
            if (emailTemplate != null)
            {
                emailTemplate.save();
            }
            if (ackTemplate != null)
            {
                ackTemplate.save();
            }
        }
        // Denied fields are rebuilt only once setup has built controlledFields, because
        // setupDeniedFields walks that array.
        if (controlledFields != null)
        {
            setupDeniedFields();
        }
        // persisted is always true at this point, so the sequence resets whenever ssn is positive;
        // zero or a negative value leaves it untouched.
        if (persisted && ssn > 0)
        {
            resetSequence();
        }
    }

    /**
     * Unlike save, this and the three methods after it write one part of the stored project and
     * reset no helper.
     */
    public void saveStatus()
        throws DBException
    {
        ProjectEntity.updateStatus(this);
    }

    public void saveEmailAddress()
        throws DBException
    {
        ProjectEntity.updateEmailAddress(this);
    }

    public void saveAnnouncement()
        throws DBException
    {
        ProjectEntity.updateAnnouncement(this);
    }

    public void saveHiddenReportFields()
        throws DBException
    {
        ProjectEntity.updateReportFields(this);
    }

    public boolean isNoEmailByDefault()
    {
        return noEmailByDefault;
    }

    public void setNoEmailByDefault(boolean noEmail){
        noEmailByDefault = noEmail;
    }

    /**
     * Flags the object as deleted before the row is removed, then removes this project's label
     * overrides in every label set. The object stays in the cache; removeProject handles cache
     * removal.
     */
    public void delete()
        throws DBException
    {
        deleted = true;
        ProjectEntity.delete(this);
        clearLabels(projectId);
    }

    /**
     * Deletes by id only; cached objects and labels are left as they are.
     */
    public static void delete(String projectId)
        throws DBException
    {
        ProjectEntity.delete(projectId);
    }

    private void clearLabels(String projectId)
    {
        // For every label set, removes this project's override of each field whose id, from -90
        // through 61, has a name in FieldID.
        for (Iterator i = Label.iterator(); i.hasNext(); )
        {
            Label l = Label.getInstance((String)i.next());
            for (int k = -90; k <= 61; k++)
            {
                String fieldName = FieldID.getName(k);
                if (fieldName != null)
                {
                    l.remove(fieldName,projectId);
                }
            }
        }
    }

    private void applyLabels(String projectId)
    {
        // Walks the same id range as clearLabels: a field-base label that differs from the field
        // name is stored as this project's override, while a missing label or one equal to the
        // name removes any override.
        for (Iterator i = Label.iterator(); i.hasNext(); )
        {
            Label l = Label.getInstance((String)i.next());
            for (int k = -90; k <= 61; k++)
            {
                String fieldName = FieldID.getName(k);
                if (fieldName != null)
                {
                    String label = getFieldBase().getLabel(fieldName);
                    if (label != null && !label.equals(fieldName))
                    {
                        l.set(fieldName,label,projectId);
                    }
                    else
                    {
                        l.remove(fieldName,projectId);
                    }
                }
            }
        }
    }

    //
    // Get Methods
    //

    public String getId()
    {
        return projectId;
    }

    public String getName()
    {
        // A null or whitespace-only name falls back to the id; for example, a name of two spaces
        // yields the project id.
        return (name != null && name.trim().length() != 0)? name : projectId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public int getSSN()
    {
        return ssn;
    }

    public void setSSN(int ssn)
    {
        this.ssn = ssn;
    }

    public String getAnnouncement()
    {
        return announcement;
    }

    public void setAnnouncement(String announcement)
    {
        // Whitespace-only text is stored as null, so callers test a single empty case.
        this.announcement = (announcement != null &&
                             announcement.trim().length() == 0)?
                             null : announcement;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public EmailTemplate getEmailTemplate()
    {
        // Falls back to the shared EmailTemplate instance when the project has no template of its
        // own.
        return (emailTemplate == null)? EmailTemplate.getInstance() : emailTemplate;
    }

    public EmailTemplate getAckTemplate()
    {
        // Falls back first to the project's email template and then to the shared one.
        return (ackTemplate == null)? getEmailTemplate() : ackTemplate;
    }

    public void setEmailTemplate(ProjectEmailTemplate emailTemplate)
    {
        // Routes by usage: 0 fills emailTemplate and 1 fills ackTemplate; a null template or any
        // other usage is ignored.
        if (emailTemplate != null && emailTemplate.getUsage() == 0)
        {
           this.emailTemplate = emailTemplate;
        }
        else if (emailTemplate != null && emailTemplate.getUsage() == 1)
        {
           this.ackTemplate = emailTemplate;
        }
    }

    public boolean updateEmailTemplate(ProjectEmailTemplate emailTemplate)
        throws DBException
    {
        // Returns true when a stored template was deleted or a new one saved. Null removes the
        // project template and deletes it from the database if it was stored. A non-null template
        // is saved only when it differs from the effective one, shared fallback included, and
        // before save it takes over whether the current template came from the database. Example:
        // passing a template equal to the shared default with none stored returns false and writes
        // nothing.
        boolean status = false;
        if (emailTemplate == null)
        {
            if (isStoredTemplate(this.emailTemplate))
            {
                this.emailTemplate.delete();
                status = true;
            }
            this.emailTemplate = null;
        }
        else
        {
            if (!emailTemplate.equals(getEmailTemplate()))
            {
                emailTemplate.setFromDb(isStoredTemplate(this.emailTemplate));
                emailTemplate.save();
                this.emailTemplate = emailTemplate;
                status = true;
            }
        }
        return status;
    }

    public boolean updateAckTemplate(ProjectEmailTemplate ackTemplate)
        throws DBException
    {
        // Same flow as updateEmailTemplate, but the comparison uses getAckTemplate, so a template
        // equal to the project email template it falls back to is not saved.
        boolean status = false;
        if (ackTemplate == null)
        {
            if (isStoredTemplate(this.ackTemplate))
            {
                this.ackTemplate.delete();
                status = true;
            }
            this.ackTemplate = null;
        }
        else
        {
            if (!ackTemplate.equals(getAckTemplate()))
            {
                ackTemplate.setFromDb(isStoredTemplate(this.ackTemplate));
                ackTemplate.save();
                this.ackTemplate = ackTemplate;
                status = true;
            }
        }
        return status;
    }

    private boolean isStoredTemplate(EmailTemplate et)
    {
        // True only for a project template read from the database; null and the shared
        // EmailTemplate give false.
        return (et != null && et instanceof ProjectEmailTemplate &&
            ((ProjectEmailTemplate)et).isFromDb());
    }

    public ProjectTheme getTheme()
    {
        // Created on first request with the project id; setTheme can replace it.
        if (theme == null)
        {
            theme = new ProjectTheme(projectId);
        }
        return theme;
    }

    public void setTheme(ProjectTheme theme)
    {
        this.theme = theme;
    }

    public boolean isLoaded()
    {
        // All four conditions must hold: not deleted, loaded or saved, no database error, and
        // active.
        return !deleted && persisted && initError == null && active;
    }

    public Exception getInitError()
    {
        return initError;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isPublic()
    {
        return publicFlag;
    }

    public String getNewState()
    {
        return newState;
    }

    public String getClosedState()
    {
        // An unset closed state gets a fixed default on first read; setup relies on this call
        // before it matches the value against the state list.
        if (closedState == null)
        {
            closedState = decrypt("");
        }
        return closedState;
    }

    public void setClosedState(String state)
    {
        // Null or empty input keeps the current value.
        if (state != null && state.length() > 0)
        {
            closedState = state;
        }
    }

    public String getPriorityField()
    {
        return priorityField;
    }

    public void setPriorityField(String frequency)
    {
        // Names that FieldID.getId rejects are ignored, so the previous priority field is kept.
        if (frequency != null && isValidField(frequency))
        {
            priorityField = frequency;
        }
    }

    public String getPriorityUrgent()
    {
        return priorityUrgent;
    }

    public void setPriorityUrgent(String frequency)
    {
        priorityUrgent = frequency;
    }

    public boolean isReferenceType()
    {
        // A project counts as reference type when its type is non-empty; isFieldEnabled and
        // isFieldMandatory choose different field sets on this basis.
        return getType() != null && getType().length() > 0;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setPublic(boolean publicFlag)
    {
        this.publicFlag = publicFlag;
    }

    public boolean isPersisted()
    {
        return persisted;
    }


    public FieldSet getFieldSet()
    {
        if (fieldSet == null)
        {
            // Created with this project on first use; getFieldParent and the related lookups read
            // the field directly and return null until this has run.
            fieldSet = new FieldSet(this);
        }
        return fieldSet;
    }

    public FieldBase getFieldBase()
    {
        if (fieldBase == null)
        {
            // Created on first use; getFieldNoCreate, isFieldEnabled and getFieldMaxLength read
            // the field directly and treat null as no fields.
            fieldBase = new FieldBase(this);
        }
        return fieldBase;
    }

    public FieldOrder getFieldOrder()
    {
        if (fieldOrder == null)
        {
            // save and setupFieldsAndOrder reset it so that the order is recomputed.
            fieldOrder = new FieldOrder(this);
        }
        return fieldOrder;
    }

    public String[] getFields()
    {
        return getFieldOrder().getFields();
    }

    public Field[] getUserFields()
    {
        // getField never returns null, because it builds a default for unknown names, so every
        // listed name yields a Field to test.
        String[] fields = getFields();
        ArrayList ufList = new ArrayList(fields.length);
        for (int i = 0; i < fields.length; i++)
        {
            Field f = getField(fields[i]);
            if (f.isUserField())
            {
                ufList.add(f);
            }
        }
        return (Field[])ufList.toArray(new Field[0]);
    }

    public boolean isUserField(String fieldName)
    {
        // Uses the lookup that does not create fields, so an unknown name gives false.
        Field f = getFieldNoCreate(fieldName);
        return f != null && f.isUserField();
    }

    public Access getAccess()
    {
        if (access == null)
        {
            access = new Access(this);
        }
        return access;
    }

    public Workflow getWorkflow()
    {
        if (workflow == null)
        {
            workflow = new Workflow(this);
        }
        return workflow;
    }

    public boolean isValidField(String fieldName)
    {
        if (fieldName == null || fieldName.trim().length() == 0)
        {
            return false;
        }
        // FieldID.getId throws for unknown names, and any exception counts as invalid; null or
        // blank names are rejected before that.
        try
        {
            FieldID.getId(fieldName);
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    public Assignment getAssignment()
    {
        if (assignment == null)
        {
            assignment = new Assignment(this);
        }
        return assignment;
    }

    public Escalation getEscalation()
    {
        if (escalation == null)
        {
            escalation = new Escalation(this);
        }
        return escalation;
    }

    public Field getAssignableField()
    {
        // Goes through getMenuField, so a configured field that is not a menu, multi-select or
        // combo field, or that has no options, yields null.
        String fieldName = getAssignment().getFieldName();
        return fieldName != null? getMenuField(fieldName) : null;
    }

    public Field getAssignableField2()
    {
        String field2Name = getAssignment().getField2Name();
        return field2Name != null? getMenuField(field2Name) : null;
    }

    public Field getEscalationField()
    {
        String fieldName = getEscalation().getFieldName();
        return fieldName != null? getMenuField(fieldName) : null;
    }

    public Field getEscalationField2()
    {
        String field2Name = getEscalation().getField2Name();
        return field2Name != null? getMenuField(field2Name) : null;
    }

    public String[] getStates()
    {
        // getField supplies a two-value default when no STATE field is configured, so the list
        // exists even then.
        return getField(STATE).getValue();
    }

    //
    // Field level helper
    //

    public Field getField(String fieldName)
    {
        // A name missing from the field base gets a new Field that is returned but not added to
        // the field base. STATE gets two default values and is mandatory; one other fixed name and
        // any name that FieldBase.defaultMandatory accepts are mandatory; one fixed name gets type
        // 1.
        Field field = getFieldNoCreate(fieldName);
        if (field == null)
        {
            field = new Field(fieldName);
            if (STATE.equalsIgnoreCase(fieldName))
            {
                field.set(new String[]{decrypt(""),decrypt("")});
                field.setMandatory(true);
            }
            else if (decrypt("").equalsIgnoreCase(fieldName) ||
                     FieldBase.defaultMandatory(fieldName))
            {
                field.setMandatory(true);
            }
            if (decrypt("").equalsIgnoreCase(fieldName))
            {
                field.setType(1);
            }
        }
        return field;
    }

    public Field getFieldNoCreate(String fieldName)
    {
        // Null when the field base was never created or does not hold the name.
        return (fieldBase != null)? fieldBase.getField(fieldName) : null;
    }

    public Field getMenuField(String menuFieldName)
    {
        // Returns null for a null or empty name, an unknown name, a field that is not a menu,
        // multi-select or combo field, or one whose options resolve to nothing.
        Field field = null;
        if (menuFieldName != null && menuFieldName.length() != 0)
        {
            field = getFieldNoCreate(menuFieldName);
            if (field != null &&
              ! (field.isMenuField() || field.isMultiSelectField() || field.isComboField()))
            {
                field = null;
            }
            else if (field != null)
            {
                // With parents configured, options come from the union over all of each parent's
                // own options, not from any single selected parent value.
                String parentName = getFieldParent(menuFieldName);
                String parent2Name = getFieldParent2(menuFieldName);
                if (parentName != null && parent2Name != null)
                {
                    Field parent = getFieldNoCreate(parentName);
                    Field parent2 = getFieldNoCreate(parent2Name);
                    String[] parentValue = (parent != null)? parent.getValue() : null;
                    String[] parent2Value = (parent2 != null)? parent2.getValue() : null;
                    field = getField(menuFieldName,parentName,parentValue,
                                     parent2Name,parent2Value);
                }
                else if (parentName != null)
                {
                    Field parent = getFieldNoCreate(parentName);
                    String[] parentValue = (parent != null)? parent.getValue() : null;
                    field = getField(menuFieldName,parentName,parentValue);
                }
                else if (parent2Name != null)
                {
                    Field parent2 = getFieldNoCreate(parent2Name);
                    String[] parent2Value = (parent2 != null)? parent2.getValue() : null;
                    field = getField(menuFieldName,parent2Name,parent2Value);
                }
                // The merged lookup can return a field stored under a combined key or a new Field,
                // so the requested name is set on it before it is returned.
                if (field.getValue() == null || field.getValue().length == 0)
                {
                    field = null;
                }
                else
                {
                    field.setName(menuFieldName);
                }
            }
        }
        return field;
    }

    public Field getField(String fieldName, String parentFieldName, String parentValue)
    {
        return getField(fieldName,parentFieldName,parentValue,null,null,false);
    }

    public Field getField(String fieldName, String parentFieldName, String parentValue,
                          String parent2FieldName, String parent2Value)
    {
        return getField(fieldName,parentFieldName,parentValue,parent2FieldName,parent2Value,false);
    }

    public Field getField(String fieldName, String parentFieldName,
      String parentValue, String parent2FieldName, String parent2Value, boolean valuesOnly)
    {
        // A blank parent name discards its value, so a value given without a parent name is
        // ignored.
        if (parentFieldName == null || parentFieldName.length() == 0)
        {
            parentValue = null;
        }
        if (parent2FieldName == null || parent2FieldName.length() == 0)
        {
            parent2Value = null;
        }
        Field[] fields = new Field[2];
        // Index 0 holds the field's own options and index 1 the options keyed by the parent value
        // or values through FieldSet.mergeKey.
        fields[0] = getField(fieldName);
        // With no parent value left, the field's own options are the answer.
        if (parentValue == null && parent2Value == null)
        {
            return fields[0];
        }
        fields[1] = getField(FieldSet.mergeKey(fieldName,parentFieldName,parentValue,
                                               parent2FieldName,parent2Value));
        // The keyed field takes the base field's type, so merged results display the same way.
        fields[1].setType(fields[0].getType());
        // valuesOnly returns only the keyed options, possibly empty; the overloads taking several
        // values use it to union keyed options before they add the base ones once.
        if (valuesOnly)
        {
            return fields[1];
        }
        else if (fields[0].getValue() == null ||
                 fields[0].getValue().length == 0)
        {
            return fields[1];
        }
        else if (fields[1].getValue() == null ||
                 fields[1].getValue().length == 0)
        {
            return fields[0];
        }
        else
        {
            // Both have options: keyed values come first, then base values, with duplicates
            // dropped. Example: keyed [A, B] and base [B, C] give [A, B, C].
            ArrayList values = new ArrayList();
            for (int k = 1; k >= 0; k--)
            {
                String[] v = fields[k].getValue();
                for (int i = 0; i < v.length; i++)
                {
                    if (!values.contains(v[i]))
                    {
                        values.add(v[i]);
                    }
                }
            }
            Field f = new Field(fieldName,(String[])values.toArray(new String[0]));
            f.setType(fields[0].getType());
            return f;
        }
    }

    public Field getField(String fieldName, String parentFieldName,
                          String[] parentValue)
    {
        // A blank parent name means no parent; a parent given without values uses all of that
        // parent's options.
        String[] parentValues = parentValue;
        if (parentFieldName == null || parentFieldName.length() == 0)
        {
            parentValues = null;
        }
        else if (parentFieldName != null &&
                 (parentValues == null || parentValues.length == 0))
        {
            parentValues = getField(parentFieldName).getValue();
        }
        // No parent values gives the field's own options, and exactly one value uses the
        // single-value merge.
        if (parentValues == null)
        {
            return getField(fieldName);
        }
        else if (parentValues.length == 1)
        {
            return getField(fieldName,parentFieldName,parentValues[0]);
        }
        else
        {
            // Unions the keyed options for every parent value, in order and without duplicates,
            // then appends the base options. Example: parent values [X, Y], with X keyed to [A], Y
            // to [A, B] and base [C], give [A, B, C]. The result is a new Field with the base
            // field's type.
            ArrayList values = new ArrayList();
            for (int i = 0; i < parentValues.length; i++)
            {
                Field f = getField(fieldName,parentFieldName,parentValues[i],null,null,true);
                String[] v = f.getValue();
                if (v != null)
                {
                    for (int k = 0; k < v.length; k++)
                    {
                        if (!values.contains(v[k]))
                        {
                            values.add(v[k]);
                        }
                    }
                }
            }
            String[] v = getField(fieldName).getValue();
            if (v != null)
            {
                for (int k = 0; k < v.length; k++)
                {
                    if (!values.contains(v[k]))
                    {
                        values.add(v[k]);
                    }
                }
            }
            Field f = new Field(fieldName,(String[])values.toArray(new String[0]));
            f.setType(getField(fieldName).getType());
            return f;
        }
    }

    public Field getField(String fieldName, String parentFieldName,
                          String[] parentValue, String parent2FieldName,
                          String[] parent2Value)
    {
        // Each parent is resolved as in the one-parent overload; when only one of the two ends up
        // with values, the call falls back to that one-parent form.
        String[] parentValues = parentValue;
        if (parentFieldName == null || parentFieldName.length() == 0)
        {
            parentValues = null;
        }
        else if (parentFieldName != null &&
                 (parentValues == null || parentValues.length == 0))
        {
            parentValues = getField(parentFieldName).getValue();
        }
        String[] parent2Values = parent2Value;
        if (parent2FieldName == null || parent2FieldName.length() == 0)
        {
            parent2Values = null;
        }
        else if (parent2FieldName != null &&
                 (parent2Values == null || parent2Values.length == 0))
        {
            parent2Values = getField(parent2FieldName).getValue();
        }
        if (parentValues == null && parent2Values == null)
        {
            return getField(fieldName);
        }
        else if (parentValues != null && parent2Values == null)
        {
            return getField(fieldName,parentFieldName,parentValues);
        }
        else if (parentValues == null && parent2Values != null)
        {
            return getField(fieldName,parent2FieldName,parent2Values);
        }
        // With values for both parents, every pair is looked up with valuesOnly, so 2 values
        // against 3 values means 6 keyed lookups; their options are unioned in order before the
        // base options are added.
        ArrayList values = new ArrayList();
        for (int i = 0; i < parentValues.length; i++)
        {
            for (int k = 0; k < parent2Values.length; k++)
            {
                Field f = getField(fieldName,parentFieldName,parentValues[i],
                                   parent2FieldName,parent2Values[k],true);
                String[] v = f.getValue();
                if (v != null)
                {
                    for (int m = 0; m < v.length; m++)
                    {
                        if (!values.contains(v[m]))
                        {
                            values.add(v[m]);
                        }
                    }
                }
            }
        }
        String[] v = getField(fieldName).getValue();
        if (v != null)
        {
            for (int i = 0; i < v.length; i++)
            {
                if (!values.contains(v[i]))
                {
                    values.add(v[i]);
                }
            }
        }

        Field f = new Field(fieldName,(String[])values.toArray(new String[0]));
        f.setType(getField(fieldName).getType());
        return f;
    }

    public Field getAvailableFieldParents(String excluding)
    {
        // Returns null before the project is persisted unless it was cloned, and also null when
        // there is no candidate.
        if (!isPersisted() && !cloned)
        {
            return null;
        }
        Map menuFields = null;
        String[] fieldNames = getFields();
        for (int i = 0; i < fieldNames.length; i++)
        {
            String fieldName = fieldNames[i];
            Field field = getField(fieldName);
            // Candidates are menu, multi-select and combo fields other than excluding that have
            // options, each mapped to its label; excluding must not be null.
            if (!excluding.equals(fieldName) &&
                 (field.isMenuField() || field.isMultiSelectField() || field.isComboField()) &&
                field.getValue() != null && field.getValue() != null)
            {
                if (menuFields == null)
                {
                    menuFields = new HashMap();
                }
                menuFields.put(fieldName,getFieldBase().getLabel(fieldName));
            }
        }
        if (menuFields == null)
        {
            return null;
        }
        // The name-to-label map is wrapped in a SortedField so it can be shown as a choice list.
        DynamicField parentField = new DynamicField();
        parentField.set(menuFields);
        return new SortedField(parentField);
    }

    public String getFieldParent(String fieldName)
    {
        // Null until getFieldSet has created the field set; the two lookups below behave the same
        // way.
        return (fieldSet == null)? null : fieldSet.getParent(fieldName);
    }

    public String getFieldParent2(String fieldName)
    {
        return (fieldSet == null)? null : fieldSet.getParent2(fieldName);
    }

    public Set getFieldChildren(String parentFieldName)
    {
        return (fieldSet == null)? null : fieldSet.getChildren(parentFieldName);
    }

    public boolean isIssueField(String fieldName)
    {
        // issueFields is filled by setup, which must have run before this is called.
        return issueFields.contains(fieldName);
    }

    public boolean isCarryOverAuditField(String fieldName)
    {
        return Trail.isFieldCarryOver(fieldName);
    }

    public String[] columnFields(Set groups)
    {
        // Removes only the fields denied to every group in the set (see deniedFields). With no
        // common denial the cached array itself is returned, so callers must not modify it.
        String[] denied = deniedFields(groups);
        return (denied == null)? columnFieldsCache :
                                 ArrayUtil.remove(columnFieldsCache,denied);
    }

    public String[] reportFields(Set groups)
    {
        // Uses reportFields when it has been built and the full allReportFields otherwise, then
        // strips the fields denied to every group.
        String[] denied = deniedFields(groups);
        return (denied == null)? (reportFields != null)? reportFields : allReportFields :
                                 ArrayUtil.remove((reportFields != null)? reportFields :
                                         allReportFields,denied);
    }

    // Hidden report fields support
    public String[] getReportFields()
    {
        return reportFields;
    }

    public void setHiddenReportFields(String[] fieldList)
    {
        // reportFields is recomputed only when setup has already built allReportFields; otherwise
        // setup applies the hidden list when it runs.
        hiddenReportFields = fieldList;
        if (allReportFields != null)
        {
            reportFields = ArrayUtil.remove(allReportFields, hiddenReportFields);
        }
    }

    public String[] getHiddenReportFields()
    {
        return hiddenReportFields;
    }

    public String[] getAvailableReportFields()
    {
        // Returns reportFields plus whichever of the two sub fields is not hidden. With no hidden
        // list both are appended, with both hidden reportFields is returned as it is, and with one
        // hidden only the other is appended.
        if (hiddenReportFields != null && hiddenReportFields.length > 0)
        {
            boolean isSubStateHidden =
                isFieldHiddenForReport(decrypt(""));
            boolean isSubStatusHidden =
                isFieldHiddenForReport(decrypt(""));
            if (isSubStateHidden && isSubStatusHidden)
            {
                return reportFields;
            }
            else
            {
                String availableSubField;
                if (isSubStateHidden && !isSubStatusHidden)
                {
                    availableSubField = decrypt("");
                }
                else if (!isSubStateHidden && isSubStatusHidden)
                {
                    availableSubField = decrypt("");
                }
                else   // neither are hidden
                {
                    return ArrayUtil.add(reportFields,
                       new String[] {decrypt(""), decrypt("")});
                }
                return ArrayUtil.add(reportFields,new String[] {availableSubField});
            }
        }
        else
        {
            return ArrayUtil.add(reportFields,
               new String[] {decrypt(""), decrypt("")});
        }
    }

    public boolean isFieldHiddenForReport(String name)
    {
        // Checks the name against the list set by setHiddenReportFields.
        return ArrayUtil.contains(hiddenReportFields, name);
    }

    public String[] sortFields(Set groups)
    {
        String[] denied = deniedFields(groups);
        // Same filtering as columnFields, applied to the sort list from setup.
        return (denied == null)? sortFields : ArrayUtil.remove(sortFields,denied);
    }

    public String[] deniedFields(Set groups)
    {
        // Returns the fields denied to every group in the set, or null when there are none; null
        // or empty groups give null.
        String[] common = null;
        if (groups != null && !groups.isEmpty())
        {
            Iterator i = groups.iterator();
            String[] v = null;
            // First pass: any group without denied fields means no field is denied to all, so the
            // result is null; a single group returns its own array directly.
            while (i.hasNext())
            {
                v = (String[])deniedFieldsMap.get((String)i.next());
                if (v == null || v.length == 0)
                {
                    return null;
                }
                else if (groups.size() == 1)
                {
                    return v;
                }
            }

            // Second pass intersects the groups' arrays and stops with null once nothing is
            // common. Example: g1 denies [a, b, c] and g2 denies [b, c, d], giving [b, c].
            i = groups.iterator();

            v = (String[])deniedFieldsMap.get((String)i.next());

            common = v;
            while (i.hasNext())
            {
                v = (String[])deniedFieldsMap.get((String)i.next());

                common = ArrayUtil.common(common,v);
                if (common == null || common.length == 0)
                {
                    return null;
                }
            }
        }
        return common;
    }

    //
    // Read-only helpers
    //

    public String[] controlledFields()
    {
        return controlledFields;
    }

    /**
     * Delegates to the field base and creates it if needed; the read-only lookup below does the
     * same.
     */
    public Set getDeniedGroupsByField(String fieldName)
    {
        return getFieldBase().getDeniedGroups(fieldName);
    }

    public Set getReadOnlyGroupsByField(String fieldName)
    {
        return getFieldBase().getReadOnlyGroups(fieldName);
    }

    public String[] getAdditionalResponsibleFields()
    {
        return additionalResponsibleFields;
    }

    //
    // Helpers
    //

    public boolean isFieldEnabled(String fieldName)
    {
        // Reference-type projects enable every default field but one, plus a fixed list of eight
        // names; other projects enable all default fields plus a fixed list of thirteen.
        if (isReferenceType())
        {
            if (!decrypt("").equals(fieldName) && FieldBase.isDefaultField(fieldName))
            {
                return true;
            }
            else if (decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName))
            {
                return true;
            }
        }
        else
        {
            if (FieldBase.isDefaultField(fieldName))
            {
                return true;
            }
            else if (decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName) ||
                     decrypt("").equals(fieldName))
            {
                return true;
            }
        }
        // Any other name is enabled only when the field base holds it and it is not a label field.
        return fieldBase != null && fieldBase.contains(fieldName) &&
          !FieldBase.isLabelField(fieldName);
    }

    public boolean isFieldEnabled(String fieldName, Set groups)
    {
        // Without groups the check ignores access rules altogether.
        if (groups == null)
        {
            return isFieldEnabled(fieldName);
        }
        else
        {
            Group g = Group.getInstance();
            // Two fixed fields are refused at once, one for guest groups and the other when the
            // workflow does not let these groups close.
            if ((decrypt("").equals(fieldName) &&
                 g.isGuest(groups)) ||
                (decrypt("").equals(fieldName) &&
                 !getWorkflow().closeAllowed(groups)))
            {
                return false;
            }
            Set denied = getFieldBase().getDeniedGroups(fieldName);
            // Refused when none of the groups is known to Group, or when every group is in the
            // field's denied set; a field denied to only some of the groups stays enabled.
            boolean found = g.containsOne(groups);
            if (!found || (denied != null && denied.containsAll(groups)))
            {
                return false;
            }
            else if (!isReferenceType() && fieldName.equals(decrypt("")))
            {
                // In non-reference projects one field follows another field's enablement for the
                // same groups.
                return isFieldEnabled(decrypt(""),groups);
            }
            return isFieldEnabled(fieldName);
        }
    }

    public boolean isFieldReadOnly(String fieldName, Set groups)
    {
        return getFieldBase().isFieldReadOnly(fieldName,groups);
    }

    public boolean isFieldMandatory(String fieldName)
    {
        // Before the project is persisted, or without a field base, mandatory comes from defaults;
        // one fixed field is mandatory exactly when the project is not reference type.
        if (isPersisted() && fieldBase != null)
        {
            return fieldBase.isMandatory(fieldName);
        }
        else
        {
            return (fieldName.equals(decrypt("")))?
                      !isReferenceType() : FieldBase.defaultMandatory(fieldName);
        }
    }

    public FieldEdit getFieldEdit()
    {
        if (fieldEdit == null)
        {
            fieldEdit = new FieldEdit(this);
        }
        return fieldEdit;
    }

    public FieldEdit getFieldEditNoCreate()
    {
        // Returns null when no FieldEdit exists, unlike getFieldEdit.
        return fieldEdit;
    }

    public int getFieldMaxLength(String fieldName)
    {
        // 0 when no field base exists.
        return (fieldBase != null)? fieldBase.getMaxLength(fieldName) : 0;
    }

    public String[] getGroups()
    {
        return groups;
    }

    /**
     * This getter and the ones after it return the class-wide switches read at load time, so they
     * are the same for every project.
     */
    public boolean getEnableDescEditButton()
    {
        return enableDescEditButton;
    }

    public boolean getEnableMoveButton()
    {
        return enableMoveButton;
    }

    public boolean getNoAuthorField()
    {
        return noAuthorField;
    }

    public boolean getNoDeleteButton()
    {
        return noDeleteButton;
    }

    public boolean getNotifyOriginalAuthor()
    {
        return notifyOriginalAuthor;
    }

    public boolean getAlwaysShowOrginalAuthor()
    {
        return alwaysShowOriginalAuthor;
    }

    public boolean getEnableOriginalAuthorGroup()
    {
        return enableOriginalAuthorGroup;
    }

    public boolean getEnableEmailGroupRestriction()
    {
        return enableEmailGroupRestriction;
    }

    public Boolean getEnableDefaultNotSendCCMail()
    {
        return enableDefaultNotSendCCMail;
    }

    public boolean getShowLastTrailValue()
    {
        return showLastTrailValue;
    }

    public boolean getEnableTopSubmitButton()
    {
        return enableTopSubmitButton;
    }

    public boolean getEnableLockToEdit()
    {
        return enableLockToEdit;
    }

    public boolean getEnableCursorFocus()
    {
        return enableCursorFocus;
    }

    public boolean getEnableSelectProjectsForReport()
    {
        return enableSelectProjectsForReport;
    }

    public boolean getShowOnlyAliasResponsibles()
    {
        return showOnlyAliasResponsibles;
    }

    public void setShowOnlyAliasResponsibles(boolean showOnlyAliasResponsibles)
    {
        this.showOnlyAliasResponsibles = showOnlyAliasResponsibles;
    }

    public void setAndSaveShowOnlyAliasResponsibles(boolean showOnlyAliasResponsibles)
        throws DBException
    {
        // Writes to the database only when the value changes.
        if (this.showOnlyAliasResponsibles != showOnlyAliasResponsibles)
        {
            this.showOnlyAliasResponsibles = showOnlyAliasResponsibles;
            ProjectEntity.updateShowOnlyAliasResponsibles(this);
        }
    }

    /**
     * Copies configuration from srcProject and marks this project cloned, so save stores the
     * copied templates. Only non-default templates are copied, as new ProjectEmailTemplate objects
     * owned by this project. Name, type, url, email address, announcement, the active and public
     * flags, and hidden report fields are not copied.
     */
    public void clone(Project srcProject)
    {
        cloned = true;
        if (srcProject.emailTemplate != null && !srcProject.emailTemplate.isDefault())
        {
            emailTemplate =  new ProjectEmailTemplate(this,
                                                      srcProject.emailTemplate.getSubject(),
                                                      srcProject.emailTemplate.getBody());
            emailTemplate.setAttachmentFlag(srcProject.emailTemplate.getAttachmentFlag());
            emailTemplate.setUsage(srcProject.emailTemplate.getUsage());
        }
        if (srcProject.ackTemplate != null && !srcProject.ackTemplate.isDefault())
        {
            ackTemplate =  new ProjectEmailTemplate(this,
                                                    srcProject.ackTemplate.getSubject(),
                                                    srcProject.ackTemplate.getBody());
            ackTemplate.setAttachmentFlag(srcProject.ackTemplate.getAttachmentFlag());
            ackTemplate.setUsage(srcProject.ackTemplate.getUsage());
        }
        setGroup(srcProject.getGroup());
        setDesc(srcProject.getDesc());
        setSSN(srcProject.getSSN());
        setClosedState(srcProject.getClosedState());
        showOnlyAliasResponsibles = srcProject.showOnlyAliasResponsibles;
        // Helpers are created here if missing and filled from the source's helpers, which are
        // created if the source lacked them; setup must follow because it reads the copied field
        // base and field set.
        getFieldBase().clone(srcProject.getFieldBase());
        getFieldSet().clone(srcProject.getFieldSet());
        getFieldOrder().clone(srcProject.getFieldOrder());
        getAccess().clone(srcProject.getAccess());
        getAssignment().clone(srcProject.getAssignment());
        getEscalation().clone(srcProject.getEscalation());
        getWorkflow().clone(srcProject.getWorkflow());
        setup();
    }

    public void setup()
    {
        // Rebuilds all derived state. The order matters: field-set options are copied into the
        // field base first, ever-mandatory flags next, and the state list is fixed before labels
        // and field lists are computed through isFieldEnabled.
        syncFieldsFromFieldSet();
        setupEverMandatoryFields();
        Field field = getField(STATE);
        String[] value = field.getValue();
        // With two or more states the first one is the new state; otherwise a fixed default is
        // used.
        if (value.length > 1)
        {
            newState = value[0];
        }
        else
        {
            newState = decrypt("");
        }
        // Called only for its side effect of giving closedState a default.
        getClosedState();
        boolean found = false;
        // Matches closedState without regard to case from index 1 onward and adopts the list's
        // spelling. Example: states [Open, Closed] and a closedState of closed give Closed.
        for (int i = 1; i < value.length; i++)
        {
            if (closedState.equalsIgnoreCase(value[i]))
            {
                closedState = value[i];
                found = true;
                break;
            }
        }
        // A closed state that is not in the list is appended to the STATE field's options; for
        // example [Open] becomes [Open, closedState]. A closed state equal only to the first entry
        // is appended too, because index 0 is skipped.
        if (!found)
        {
            String[] newValue = new String[value.length + 1];
            System.arraycopy(value,0,newValue,0,value.length);
            newValue[value.length] = closedState;
            field.set(newValue);
        }
        applyLabels(projectId);
        // A reused set is cleared so that fields disabled since the last setup drop out.
        if (issueFields == null)
        {
            issueFields = new HashSet();
        }
        else
        {
            issueFields.clear();
        }
        issueFields.add(decrypt(""));
        issueFields.add(decrypt(""));
        String fieldName;
        ArrayList responsibleFields = new ArrayList(3);
        // Enabled numbered fields 0 through 60 count as issue fields, and those marked responsible
        // also join the responsible list.
        for (int i = 0; i < 61; i++)
        {
            fieldName = FieldID.getName(i);
            if (isFieldEnabled(fieldName))
            {
                issueFields.add(fieldName);
                if (getField(fieldName).isResponsibleField())
                {
                    responsibleFields.add(fieldName);
                }
            }
        }
        // Fields named by a fixed prefix followed by 1 through 60 add to the responsible list
        // only, not to issueFields.
        for (int i = 1; i <= 60; i++)
        {
            fieldName = decrypt("")+i;
            if (isFieldEnabled(fieldName) && getField(fieldName).isResponsibleField())
            {
                responsibleFields.add(fieldName);
            }
        }
        if (responsibleFields.isEmpty())
        {
            additionalResponsibleFields = null;
        }
        else
        {
            additionalResponsibleFields =
              (String[])responsibleFields.toArray(new String[0]);
        }
        // The level meanings are listed above buildFieldList; reportFields then drops the hidden
        // names.
        columnFieldsCache        = buildFieldList(0);
        allReportFields          = buildFieldList(1);
        sortFields               = buildFieldList(2);
        controlledFields         = buildFieldList(3);
        reportFields =
            ArrayUtil.remove(allReportFields, hiddenReportFields);
        // Group codes are computed last, after the field lists.
        groups                   = Group.getInstance().codes(this);
    }

    private void resetSequence()
    {
        // Resets this project's named sequence to ssn; save calls it only for a positive ssn.
        Sequence.reset(projectId,decrypt(""),ssn);
    }

    public void setupFieldsAndOrder()
        throws DBException
    {
        // Refreshes field options and ordering without rebuilding the lists that setup derives.
        syncFieldsFromFieldSet();
        if (fieldOrder != null)
        {
            fieldOrder.reset();
        }
    }

    private void syncFieldsFromFieldSet()
    {
        // Does nothing without a field set. Dependent fields in the field base that are no longer
        // key fields in the field set are removed together with their combined key field; each key
        // field with options then gets those options, and is added if absent, and its combined key
        // field is added empty if missing.
        if (fieldSet != null)
        {
            if (fieldBase == null)
            {
                fieldBase = new FieldBase(this);
            }
            Set keyFieldNames = fieldSet.getNames();
            for (Iterator i = fieldBase.getDependentNames().iterator(); i.hasNext(); )
            {
                String fieldName = (String)i.next();
                if (!keyFieldNames.contains(fieldName))
                {
                    fieldBase.removeField(fieldName);
                    fieldBase.removeField(FieldSet.getCombinedKeyFieldName(fieldName));
                }
            }
            for (Iterator i = keyFieldNames.iterator(); i.hasNext(); )
            {
                String fieldName = (String)i.next();
                String[] values = fieldSet.getOptions(fieldName);
                // Key fields without options are left untouched.
                if (values != null && values.length != 0)
                {
                    Field f = fieldBase.getField(fieldName);
                    if (f != null)
                    {
                        f.set(values);
                    }
                    else
                    {
                        fieldBase.addField(new Field(fieldName,values));
                    }
                    String combinedKeyFieldName =
                        FieldSet.getCombinedKeyFieldName(fieldName);
                    if (combinedKeyFieldName != null && !fieldBase.contains(combinedKeyFieldName))
                    {
                        fieldBase.addField(new Field(combinedKeyFieldName,null));
                    }
                }
            }
        }
    }

    public void setupEverMandatoryFields()
    {
        // Only menu fields change: ever-mandatory is true just when a FieldEdit exists and reports
        // the field as ever mandatory, and every other menu field is set to false.
        if (fieldBase == null || fieldBase.getNames() == null)
        {
            return;
        }
        for (Iterator i = fieldBase.getNames().iterator(); i.hasNext(); )
        {
            String fieldName = (String)i.next();
            Field field = fieldBase.getField(fieldName);
            if (field != null && field.isMenuField())
            {
                if (fieldEdit == null || !fieldEdit.isFieldEverMandatory(fieldName))
                {
                    field.setEverMandatory(false);
                }
                else
                {
                    field.setEverMandatory(true);
                }
            }
        }
    }

    public void setupDeniedFields()
    {
        // Uses all group codes, not only this project's groups, and keeps entries only for groups
        // with at least one denied field. It needs controlledFields from setup and the map created
        // in init.
        String[] groups = Group.getInstance().codes();
        deniedFieldsMap.clear();
        for (int i = 0; i < groups.length; i++)
        {
            String[] denied =  disabledFieldsForGroup(groups[i]);
            if (denied != null)
            {
                deniedFieldsMap.put(groups[i],denied);
            }
        }
    }

    private String[] disabledFieldsForGroup(String g)
    {
        // Tests each controlled field with a one-group set, so the result follows isFieldEnabled's
        // group rules for that group alone; returns null rather than an empty array.
        ArrayList denied = new ArrayList();
        for (int i = 0; i < controlledFields.length; i++)
        {
            String fieldName = controlledFields[i];
            Set groups = new HashSet();
            groups.add(g);
            if (!isFieldEnabled(fieldName, groups))
            {
                denied.add(fieldName);
            }
        }
        if (denied.isEmpty())
        {
            return null;
        }
        else
        {
            return (String[])denied.toArray(new String[0]);
        }
    }

    //
    // Helpers
    //

    public static int getTotalCustomFields()
    {
        // Matches the bound of the numbered-field loops in setup and buildFieldList, which run
        // from 0 below 61.
        return 61;
    }

    public static int getTotalCustomAuditFields()
    {
        // Matches the numbered suffixes 1 through 60 used in setup and buildFieldList.
        return 60;
    }

    // level: 0 column fields, 1 report fields, 2 sort fields, 3 access-controlled fields
    private String[] buildFieldList(int level)
    {
        // Builds one level's list from enabled fields only: fixed leading names by level, numbered
        // fields 0 through 60, TRAIL_FIELDS, prefixed fields 1 through 60, then fixed trailing
        // names by level. Level 3 gets the most trailing names, some of them only when the
        // email-group-restriction or original-author-group switch is on.
        ArrayList fields = new ArrayList();
        if (level == 2)
        {
            fields.add(decrypt(""));
            fields.add(decrypt(""));
        }

        if (level == 0)
        {
            fields.add(decrypt(""));
        }
        else if (level == 2)
        {
            fields.add(decrypt(""));
        }
        for (int i = 0; i < 61; i++)
        {
            String fieldName = FieldID.getName(i);
            if (isFieldEnabled(fieldName))
            {
                // report fields leave out text fields
                if (!(level == 1 && getFieldBase().getField(fieldName).isTextField()))
                {
                    fields.add(fieldName);
                }
            }
        }
        for (int i = 0; i < TRAIL_FIELDS.length; i++)
        {
            if (isFieldEnabled(TRAIL_FIELDS[i]))
            {
                fields.add(TRAIL_FIELDS[i]);
            }
        }
        for (int i = 1; i <= getTotalCustomAuditFields(); i++)
        {
            String fieldName = decrypt("")+i;
            if (isFieldEnabled(fieldName))
            {
                if (!(level == 1 &&
                        fieldBase.getField(fieldName).isTextField()))
                {
                    fields.add(fieldName);
                }
            }
        }

        // Levels 0, 2 and 3 get a fixed name here and another after the next block; level 1 gets
        // neither.
        if(level != 1)
        {
            fields.add(decrypt(""));
        }
        // Levels 1 and 3 get one fixed name; levels 0 and 2 get another, preceded by a further one
        // when the original-author-group switch is on.
        if (level == 1 || level == 3)
        {
            fields.add(decrypt(""));
        }
        else
        {
            if (getEnableOriginalAuthorGroup())
            {
                fields.add(decrypt(""));
            }
            fields.add(decrypt(""));
        }
        if(level != 1)
        {
            fields.add(decrypt(""));
        }

        if (level == 0)
        {
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            fields.add(decrypt(""));
        }
        else if (level == 2)
        {
            fields.add(decrypt(""));
            fields.add(decrypt(""));
        }
        else if (level == 3)
        {
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            if(isFieldEnabled(decrypt("")))
            {
                fields.add(decrypt(""));
            }
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            if (getEnableEmailGroupRestriction())
            {
                fields.add(decrypt(""));
            }
            if (getEnableOriginalAuthorGroup())
            {
                fields.add(decrypt(""));
            }
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            fields.add(decrypt(""));
            fields.add(decrypt(""));
        }

        return (String[])fields.toArray(new String[0]);
    }

    /**
     * Turns a stored key into text by XOR-ing each character with one of five values chosen by its
     * position modulo 5. XOR is its own inverse, so the same routine also encodes, and each call
     * builds a new string.
     */
    private static String decrypt(String key)
    {
        char[] encStr = key.toCharArray();
        for(int i=0;i<encStr.length;i++)
        {
            int locck = encStr[i];
            switch(i%5)
            {
                case 0:locck ^= 125; break;
                case 1:locck ^= 16; break;
                case 2:locck ^= 59; break;
                case 3:locck ^= 105; break;
                default:locck ^= 24; break;
            }
            encStr[i] = (char) locck;
        }

        String decrypted = new String(encStr);
        return decrypted;
    }

    /**
     * Reads license features once, when the class is first used, and exposes them through static
     * getters. When a check fails, the defaults hold: num5 is 5, num99 is 99, and every flag is
     * false.
     */
    public static final class Edition
    {
        private static int num5Value = 5;
        private static int num99Value = 99;
        private static boolean ldap = false;
        private static boolean screenshot = false;
        private static boolean reminder = false;
        private static boolean typable = false;
        private static boolean userstatus = false;

        static
        {
            // Each failed check logs and breaks out of the labeled block, so later checks and
            // feature reads are skipped and the values set so far stay; any Throwable ends the
            // block the same way.
            check:
            {
                try
                {
                    LicenseManager lm = LicenseManager.getInstance();
                    if (lm.isMissing())
                    {
                        Log.error(decrypt(""));
                        break check;
                    }
                    // Fails unless the license's hash for a fixed key equals an expected value.
                    if (!lm.hash(decrypt("")).equals(decrypt("")))
                    {
                        Log.error(decrypt(""));
                        break check;
                    }
                    if (!lm.isValid())
                    {
                        Log.error(decrypt(""));
                        break check;
                    }
                    // A license feature must appear in VersionUID.version starting exactly at
                    // index 8; any other position, including -1 when it is absent, fails.
                    int pos = VersionUID.version.indexOf(lm.getFeature(decrypt("")));
                    if (pos != 8)
                    {
                        Log.error(decrypt("")+VersionUID.version+"");
                        break check;
                    }
                    // A license feature listing hosts must include this machine; see isLocalHost.
                    if (!isLocalHost(lm.getFeature(decrypt(""))))
                    {
                        Log.error(decrypt(""));
                        break check;
                    }
                    // Unparsable or missing values keep the defaults of 5 and 99.
                    try
                    {
                        num5Value = Integer.parseInt(
                                        lm.getFeature(decrypt("")));
                    }
                    catch(Exception ignore) {}
                    try
                    {
                        num99Value = Integer.parseInt(
                                        lm.getFeature(decrypt("")));
                    }
                    catch(Exception ignore) {}

                    // without this feature (or with a blank one) the optional features stay enabled
                    String baseFeature = lm.getFeature(decrypt(""));
                    // When baseFeature is present and not blank, each of the next four flags needs
                    // its own feature value to equal an expected value, and a null value fails.
                    String value;
                    if (baseFeature == null)
                    {
                        value = lm.getFeature(decrypt(""));
                    }
                    else
                    {
                        if (baseFeature.trim().length() == 0)
                        {
                            baseFeature = null;
                        }
                        value = lm.getFeature(decrypt(""));
                    }
                    boolean verify;
                    if (baseFeature == null)
                    {
                        verify = true;
                    }
                    else
                    {
                        verify = value != null && value.equals(decrypt(""));
                    }
                    ldap = verify;

                    value = lm.getFeature(decrypt(""));
                    if (baseFeature == null)
                    {
                        verify = true;
                    }
                    else
                    {
                        verify = value != null && value.equals(decrypt(""));
                    }
                    screenshot = verify;

                    value = lm.getFeature(decrypt(""));
                    if (baseFeature == null)
                    {
                        verify = true;
                    }
                    else
                    {
                        verify = value != null && value.equals(decrypt(""));
                    }
                    reminder = verify;

                    value = lm.getFeature(decrypt(""));
                    if (baseFeature == null)
                    {
                        verify = true;
                    }
                    else
                    {
                        verify = value != null && value.equals(decrypt(""));
                    }
                    typable = verify;

                    // userstatus ignores baseFeature: it is true only when its feature exists and
                    // equals the expected value.
                    value = lm.getFeature(decrypt(""));
                    if (value == null)
                    {
                        verify = false;
                    }
                    else
                    {
                        verify = value.equals(decrypt(""));
                    }
                    userstatus = verify;
                }
                catch(Throwable ignore) {}
            }
        }

        private static boolean isLocalHost(String hosts)
        {
            // A missing or blank host list accepts any host.
            if (hosts == null || hosts.trim().length() == 0)
            {
                return true;
            }

            // Entries are split by a separator and each is resolved; an entry whose address equals
            // the local host's passes when its name equals the local host name, either whole or by
            // the part before the first dot. Example: local name alpha.beta and entry alpha match
            // after truncation. An exception on any entry ends the loop, and the result is false.
            try
            {
                InetAddress local = InetAddress.getLocalHost();
                Set names = StringUtil.makeSet(hosts,decrypt(""));
                for (Iterator i = names.iterator(); i.hasNext(); )
                {
                    String h = ((String)i.next()).trim();

                    if (local.equals(InetAddress.getByName(h)))
                    {
                        String name = local.getHostName();
                        if (name.equals(h))
                        {
                            return true;
                        }
                        int pos = name.indexOf('.');
                        if (pos != -1)
                        {
                            name = name.substring(0,pos);
                        }
                        pos = h.indexOf('.');
                        if (pos != -1)
                        {
                            h = h.substring(0,pos);
                        }
                        if (name.equals(h))
                        {
                            return true;
                        }
                    }
                }
            }
            catch(Exception ignore)
            {
            }
            return false;
        }

        public static int num5()
        {
            // 5 unless the license supplied a number; num99 works the same way with 99.
            return num5Value;
        }

        public static int num99()
        {
            return num99Value;
        }

        public static boolean ldap()
        {
            return ldap;
        }

        public static boolean screenshot()
        {
            return screenshot;
        }

        public static boolean reminder()
        {
            return reminder;
        }

        public static boolean typable()
        {
            return typable;
        }

        public static boolean userstatus()
        {
            return userstatus;
        }

        /**
         * Same XOR scheme as the outer decrypt but with its own five values, so keys meant for one
         * routine do not decode with the other.
         */
        private static String decrypt(String key)
        {
            char[] encStr = key.toCharArray();
            for(int i=0;i<encStr.length;i++)
            {
                int locck = encStr[i];
                switch(i%5)
                {
                    case 0:locck ^= 123; break;
                    case 1:locck ^= 30; break;
                    case 2:locck ^= 80; break;
                    case 3:locck ^= 121; break;
                    default:locck ^= 101; break;
                }
                encStr[i] = (char) locck;
            }

            String decrypted = new String(encStr);
            return decrypted;
        }
    }
}
