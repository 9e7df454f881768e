/*
 * Loads, runs, saves and deletes stored issue queries by building SQL from static fragments and
 * named statement templates. loadFilter reads a stored query's settings and filter entries into a
 * Query, and saveStoredQuery writes them back in one transaction. doQuery(Query) runs
 * queryIssuesForProject once per shown project. That method first narrows the shared Filter
 * through linked-object criteria (applyObjectFilters, queryEntryIds, CrosslinkEntity), then
 * assembles and runs the main SELECT and reads each row into an Issue with one Trail. It can then
 * fill text, crosslink and timestamp values with follow-up queries on the same connection.
 * doQuery(Reminder) builds its where clause from a reminder's criteria instead.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.Crosslink;
import com.normenix.bean.FieldID;
import com.normenix.bean.Filter;
import com.normenix.bean.Holiday;
import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryUtil;
import com.normenix.bean.Reminder;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.BooleanUtil;
import com.normenix.util.DateParser;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All methods are static and work on a pooled connection; the only mutable class state is
 * cachedClass.
 */
public class QueryEntity extends DatabaseEntity implements Schema {

  /**
   * Computed once at class load from the pool's database name; when set, queryIssuesForProject
   * wraps the statement in joinClause and closes it with a final parenthesis.
   */
  private static final boolean ALT_SQL = getPool().getDatabaseName().equals(
      decodeString(""));
  /**
   * Also fixed at class load; chooses selectPrefixAlt over selectPrefix and the simple or nested
   * from templates instead of fromTemplate.
   */
  private static final boolean SUBQUERY_SQL = getPool()
      .getDatabaseName().equals(decodeString(""));
  /**
   * Combined with SUBQUERY_SQL: only when SUBQUERY_SQL is set and this is not, the HAVING part may
   * be nested instead of prefixed with filterTemplate.
   */
  private static final boolean SUB_QUERY = DatabaseMap.getMap()
      .isSubQueryEnabled();
  /**
   * Zero leaves the driver's fetch size unchanged; any other value is applied to the main query
   * and the entry-id query.
   */
  private static final int FETCH_SIZE = DatabaseMap.getMap().fetchSize();

  private static final String EMPTY = "";
  /**
   * Used by truncateText: text longer than 1024 characters is cut to its first 1024 characters and
   * a fixed marker is appended.
   */
  private static final int MAXLEN = 1024;

  // maximum length of a stored filter key or value
  private static final int MAXVAL = 4000; 

  /**
   * Separator read from a system property and appended after SQL fragments when statements are
   * assembled.
   */
  private static final String CR = System.getProperty(decodeString(""));

  /**
   * Placed right after the select prefix in queryIssuesForProject, before the list of enabled
   * standard field columns.
   */
  private static String fieldSelectPrefix = new StringBuffer()
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(CR).toString();

  /**
   * Placed between the enabled standard field columns and the enabled custom field columns.
   */
  private static String fieldSelectMiddle = new StringBuffer()
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(CR).toString();

  /**
   * Appended to the column list only when the trail text column is among the shown columns.
   */
  private static final String trailTextSelect = new StringBuffer()
      .append(decodeString(""))
      .append(decodeString(""))
      .append(CR).toString();

  private static final String selectPrefix = new StringBuffer()
      .append(decodeString(""))
      .append(CR).toString();

  private static final String selectPrefixAlt = new StringBuffer()
      .append(decodeString(""))
      .append(CR).toString();

  /**
   * Only used when ALT_SQL is set; the parenthesis it leaves open is closed at the end of
   * queryIssuesForProject through the joined flag.
   */
  private static final String joinClause = new StringBuffer()
      .append(decodeString("")).append(CR)
      .append(decodeString("")).append(CR)
      .append(decodeString("")).append(CR)
      .toString();

  /**
   * Its project placeholder is replaced with the project id before use, so one template serves
   * every project.
   */
  private static final String fromTemplate = new StringBuffer()
      .append(decodeString("")).append(CR)
      .append(decodeString("")).append(CR)
      .append(decodeString("")).append(CR)
      .append(decodeString("")).append(CR)
      .append(decodeString("")).append(CR)
      .toString();

  private static final String BLANK = "";

  /**
   * Shared tail of fromTemplateSimple and fromTemplateNested.
   */
  private static final String fromSuffix = new StringBuffer()
      .append(decodeString("")).append(CR)
      .append(decodeString("")).append(CR)
      .append(decodeString("")).append(CR)
      .toString();

  private static final String fromTemplateSimple = new StringBuffer()
      .append(decodeString(""))
      .append(CR)
      .append(fromSuffix)
      .toString();

  private static final String fromTemplateNested = new StringBuffer()
      .append(decodeString(""))
      .append(CR)
      .append(fromSuffix)
      .toString();

  /**
   * Prepended, with the project id filled in, to the HAVING part on the non-nested path; four
   * spaces, ')' and CR are then appended after it.
   */
  private static final String filterTemplate = new StringBuffer()
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .toString();

  /**
   * Inserted before the HAVING part when the nested path is taken; nestedFilterSuffix is appended
   * near the end of the statement to finish it.
   */
  private static final String nestedFilterPrefix = new StringBuffer()
      .append(decodeString(""))
      .append(CR)
      .append(decodeString(""))
      .toString();

  private static final String nestedFilterSuffix = new StringBuffer()
      .append(decodeString(""))
      .append(CR).toString();

  /**
   * Resolved on the first save of a new query through classForName and reused for every later
   * Sequence.getLast call.
   */
  static Class cachedClass;

  /**
   * Loads the stored query (or the person's default one) together with its
   * filter parameters into the given query.
   */
  public static void loadFilter(Query query) throws DBException {

    // The person supplies both the project id used to resolve the statement templates and the
    // account id bound into them.
    Person user = query.getPerson();
    String projectId = user.getProjectId();
    int queryId = query.getId();
    String queryName = null;
    String[] showColumns = null;
    int showNumbers = 0;
    String sortColumn = null;
    String sortColumn2 = null;
    String sortOrder = null;
    String sortOrder2 = null;
    int defaultFlag = 0;
    String queryType = null;
    String showFullText = null;
    String showTimeStates = null;
    String[] showProjects = null;
    String objectQueryFlag = null;

    Filter filter = query.getFilter();
    // Cleared first so entries of a previously loaded query never mix with the ones read below.
    filter.clear();

    Connection conn = null;
    Statement stmt = null;
    String SQL = null;
    try {

      conn = checkout();
      stmt = conn.createStatement();

      SQLProc sqlp = null;

      // A query id of 0 loads by account id only; otherwise the query id is bound first and the
      // account id second.
      if (queryId == 0) {
        sqlp = SQLFileParser.make(decodeString(""));
        sqlp.setInt(1, user.getId());
      } else {
        sqlp = SQLFileParser.make(decodeString(""));
        sqlp.setInt(1, queryId);
        sqlp.setInt(2, user.getId());
      }

      SQL = sqlp.getSqlString(decodeString(""), projectId);
      ResultSet result = stmt.executeQuery(SQL);

      Log.debug(SQL);

      int parent_id = 0;
      int i;
      // Each row overwrites the local settings, so if several rows come back the last one wins; no
      // rows leaves parent_id at 0.
      while (result.next()) {

        i = 1;
        parent_id = result.getInt(i++);
        queryName = result.getString(i++);
        // Columns are stored as field ids and mapped back to names; entries that are not known ids
        // are kept as stored.
        showColumns = toFieldNames(StringUtil.makeArray(result.getString(i++)
            .trim()));
        showNumbers = result.getInt(i++);
        showFullText = result.getString(i++);
        sortColumn = result.getString(i++);
        sortColumn2 = result.getString(i++);
        sortOrder = result.getString(i++);
        sortOrder2 = result.getString(i++);
        // Sort orders are trimmed only when present; a null order stays null.
        if (sortOrder != null)
          sortOrder = sortOrder.trim();
        if (sortOrder2 != null)
          sortOrder2 = sortOrder2.trim();
        defaultFlag = result.getInt(i++);
        queryType = result.getString(i++);
        showTimeStates = result.getString(i++);
        showProjects = StringUtil.makeArray(result.getString(i++),
            decodeString(""));
        objectQueryFlag = result.getString(i++);
      }

      // A nonzero parent_id means a stored query was found; its id replaces the query's id, so a
      // request for id 0 ends up with the default query's real id.
      if (parent_id != 0) {

        query.setId(parent_id);
        query.setQueryName(queryName);

        SQLProc sqlp2 = SQLFileParser.make(decodeString(""));
        sqlp2.setInt(1, parent_id);
        SQL = sqlp2.getSqlString(decodeString(""), projectId);
        result = stmt.executeQuery(SQL);

        Log.debug(SQL);

        while (result.next()) {

          String name = result.getString(1);
          String raw = result.getString(2);

          String[] values = null;

          // For example a raw value of two double quotes gives a one-element array holding null,
          // which differs from the empty array an empty list would give.
          if (raw != null && raw.length() == 2 && raw.charAt(0) == '"'
              && raw.charAt(1) == '"') { // a quoted empty value stands for null
            values = new String[] { null };
          } else {
            values = StringUtil.makeArray(raw);
          }

          // The third column holds the entry's raw expression and is stored next to the parsed
          // values.
          filter.put(name, values, result.getString(3));

        }

      }

      else {

        // With no stored query, two filter entries are set to the person's username, closed issues
        // are ignored and the id is reset to 0.
        filter.put(decodeString(""), new String[] { user.getUsername() });
        filter.put(decodeString(""), new String[] { user.getUsername() });

        query.setIgnoreClosed();
        query.setId(0);
      }

      result.close();
      commitQuery(conn);

      // The settings are applied even when no stored query was found, in which case they keep
      // their null and zero starting values.
      query.setShowColumns(showColumns);
      query.setSortColumn(sortColumn);
      query.setSortColumn2(sortColumn2);
      query.setSortOrder(sortOrder);
      query.setSortOrder2(sortOrder2);
      query.setShowNumbers(showNumbers);
      query.setDefault((defaultFlag > 0));
      query.setPublic(BooleanUtil.getFlagAsBoolean(objectQueryFlag, false));
      query.setQueryType(queryType);
      query.setShowFullText(showFullText);
      query.setShowProjects(showProjects);

      // Stored as two states joined by ';'. For "open;closed" semi is 4, giving "open" and
      // "closed"; a value starting or ending with ';', or without one, leaves both states unset.
      if (showTimeStates != null) {
        int semi = showTimeStates.indexOf(';');
        if (semi > 0 && semi < showTimeStates.length() - 1) {
          query.setShowTimeStateOne(showTimeStates.substring(0, semi));
          semi++;
          query.setShowTimeStateTwo(showTimeStates.substring(semi));
        }
      }

    } catch (SQLException ex) {

      // checkDB looks at the connection first; error then reports the failure with the SQL and a
      // message naming the query.
      checkDB(conn, ex);
      error(ex, SQL, StringUtil.replace(MessageCode
          .get(decodeString("")), queryName));

    } finally {

      // The statement is closed and the connection checked in on every path, including after an
      // error.
      close(stmt);
      checkin(conn);
    }

  } // loadFilter

  /**
   * Returns the issues that match the criteria of the given reminder.
   */
  public static Issue[] doQuery(Reminder rem) throws DBException {

    String projectId = rem.getProject();
    Project proj = Project.getInstance(projectId);
    ArrayList issues = new ArrayList();
    Map fields = new HashMap();

    // Each doFilter call adds to fields a SQL fragment with placeholders as key and the values to
    // bind as its string array.
    QueryUtil.doFilter(decodeString(""), decodeString(""), fields,
        rem.getAuthor());
    QueryUtil.doFilter(decodeString(""), decodeString(""), fields,
        rem.getResponsible());
    QueryUtil.doFilter(decodeString(""), Schema.STATE, fields, rem.getState());
    QueryUtil.doFilter(decodeString(""), TRAIL_FIELDS[0], fields, 
        rem.getCategory());
    QueryUtil.doFilter(decodeString(""), Schema.SEVERITY, fields, 
        rem.getSeverity());
    QueryUtil.doFilter(decodeString(""), Schema.PRIORITY, fields, 
        rem.getPriority());

    String filter = null;

    // A positive repeat interval adds an extra fragment bound to a business date that many
    // milliseconds back and to the reminder's name; zero or less adds nothing.
    long max = rem.getRepeatIntervalMillis();

    if (max > 0) {

      Date date = Holiday.getInstance().getBizDate(-max,
          rem.getRepeatHolidayFlag());
      SQLProc sqlp = SQLStringParser.make(decodeString(""));
      sqlp.setTimestamp(1, new Timestamp(date.getTime()));
      sqlp.setString(2, rem.getName());
      filter = sqlp.getSqlString(decodeString(""), projectId);
    }

    try {

      // The start-date criterion goes under one of two keys depending on whether the reminder's
      // start name equals a fixed name. Any failure is logged and only this criterion is dropped;
      // the query still runs.
      Date date = Holiday.getInstance().getBizDate(-rem.getSdtMillis(),
          rem.getSdtHolidayFlag());
      String name = rem.getSdtName();

      if (decodeString("").equals(name)) {
        fields.put(decodeString(""), new String[] {
            DateParser.toSqlDate(date) });
      } else {
        
        fields.put(decodeString(""), new String[] {
            DateParser.toSqlDate(date) });
      }
    } catch (Exception ex) {
      Log.error(new StringBuffer()
          .append(decodeString(""))
          .append(rem.getSdtName()).toString(), ex);
    }

    // Only added when a name is given and the value is nonzero. The key is a column prefix chosen
    // by isIssueField, then the field name and "<?", so issues whose field is earlier than the
    // computed date match.
    if (rem.getCdtName() != null && rem.getCdtValue() != 0) {

      try {

        Date rid = Holiday.getInstance()
            .getBizDate(rem.getCdtMillis(), rem.getCdtHolidayFlag());
        String key = rem.getCdtName();

        fields.put(new StringBuffer(decodeString(""))
            .append(proj.isIssueField(key) ? decodeString("")
                : decodeString(""))
            .append(key).append('<').append('?').toString(),
            new String[] { DateParser.toSqlDate(rid) });

      } catch (Exception ex) {
        Log.error(new StringBuffer(decodeString(""))
            .append(rem.getCdtName()).toString(), ex);
      }
    }

    // The remaining criterion is an ordinary value filter on the named field, with the column
    // prefix chosen the same way.
    if (rem.getCdmName() != null && rem.getCdmValue() != null) {

      String key = rem.getCdmName();

      QueryUtil.doFilter(proj.isIssueField(key) ? decodeString("")
          : decodeString(""), key, fields, rem.getCdmValue());
    }

    Connection conn = null;
    Statement stmt = null;
    String SQL = null;
    try {

      conn = checkout();
      stmt = conn.createStatement();

      StringBuffer wherc = new StringBuffer();

      // Each key is itself a SQL template; its values are bound to positions 1 to n in array
      // order. Fragment order follows HashMap iteration and is not stable between runs.
      Object[] keys = fields.keySet().toArray();
      for (int i = 0; i < keys.length; i++) {

        String key = (String) keys[i];
        SQLProc sqlp = SQLStringParser.make(key);
        String[] vals = (String[]) fields.get(key);
        for (int j = 0; j < vals.length; j++)
          sqlp.setString(j + 1, vals[j]);
        wherc.append(sqlp.getSqlString());
        wherc.append(CR);
      }

      String selectWhere = wherc.toString();

      String assignedToField = null;
      String authorField = null;

      // The escalation's two fields are preferred as the extra columns to read.
      assignedToField = proj.getEscalation().getFieldName();
      authorField = proj.getEscalation().getField2Name();

      // fall back to the assignment fields when no escalation fields are set
      if (assignedToField == null && authorField == null) {
        assignedToField = proj.getAssignment().getFieldName();
        authorField = proj.getAssignment().getField2Name();
      } else if (authorField == null) {
        authorField = proj.getAssignment().getFieldName();
      }

      // The same field twice would select one column twice, so the second one is dropped.
      if (assignedToField != null && authorField != null
          && assignedToField.equals(authorField))
        authorField = null;

      if (assignedToField != null) {
        if (!proj.isValidField(assignedToField))
          assignedToField = null;
      }

      if (authorField != null) {
        if (!proj.isValidField(authorField))
          authorField = null;
      }

      // STATE is already read as a fixed column below, so it is never selected again as an extra
      // field.
      if (assignedToField != null)
        if (assignedToField.equals(Schema.STATE))
          assignedToField = null;

      if (authorField != null)
        if (authorField.equals(Schema.STATE))
          authorField = null;

      // The select list is the fixed columns first, then the optional assigned and author columns,
      // in the same order the row reader expects.
      StringBuffer sql = new StringBuffer();
      sql.append(selectPrefix);
      sql.append(decodeString(""));

      if (assignedToField != null)
        sql.append(',')
            .append(proj.isIssueField(assignedToField) ? 
                decodeString("") : decodeString("")).append(
                    assignedToField);

      if (authorField != null)
        sql.append(',')
            .append(proj.isIssueField(authorField) ? 
                decodeString("") : decodeString("")).append(authorField);

      sql.append(CR);

      String field = null;

      if (SUBQUERY_SQL)
        field = StringUtil.replace(fromTemplateSimple, decodeString(""),
            projectId);
      else
        field = StringUtil.replace(fromTemplate, decodeString(""),
            projectId);

      sql.append(field);
      sql.append(selectWhere);

      if (filter != null)
        sql.append(filter);

      SQL = sql.toString();
      ResultSet result = stmt.executeQuery(SQL);

      Log.debug(SQL);

      // A join can return several rows for one issue; only the first row of each issue id is kept.
      Set uniqueId = new HashSet(); // issue ids already read

      while (result.next()) {

        int j = 1;
        int replid = result.getInt(j++);

        Integer key = new Integer(replid);
        if (uniqueId.contains(key))
          continue;

        uniqueId.add(key);

        Issue ticket = new Issue(projectId);
        ticket.setId(replid);

        // Column positions must match the select list: id, four fixed columns, then the assigned
        // and author columns, and j only advances for extra columns that were selected.
        ticket.set(decodeString(""), result.getString(j++));
        ticket.set(decodeString(""), result.getString(j++));
        ticket.set(STATE, result.getString(j++));
        ticket.set(decodeString(""), result.getString(j++));

        if (assignedToField != null)
          ticket.set(assignedToField, result.getString(j++));
        if (authorField != null)
          ticket.set(authorField, result.getString(j++));
        issues.add(ticket);
      }

      result.close();
      commitQuery(conn);

    } catch (SQLException ex) {

      checkDB(conn, ex);
      error(ex, SQL, StringUtil.replace(MessageCode.get(decodeString("")),
          decodeString("")));

    } finally {

      close(stmt);
      checkin(conn);
    }

    // An empty array is returned when no row matched.
    return (Issue[]) (issues.toArray(new Issue[0]));
  }

  /**
   * Runs the query once for each shown project, or once for the person's own
   * project when no projects are selected.
   */
  public static Issue[][] doQuery(Query query) throws DBException {

    Issue[][] issues = null;

    // Without shown projects there is a single slot for the person's own project; otherwise slot i
    // holds the results for the i-th shown project.
    if (query.getShowProjects() == null) {
      issues = new Issue[1][];
      issues[0] = queryIssuesForProject(query, null);
    } else {
      String[] showProjs = query.getShowProjects().getValue();
      issues = new Issue[showProjs.length][];
      for (int i = 0; i < showProjs.length; i++) {
        issues[i] = queryIssuesForProject(query, showProjs[i]);
      }
    }

    return issues;
  }

  /**
   * Runs the query against the issues of one project, or of the person's own
   * project when none is given.
   */
  private static Issue[] queryIssuesForProject(Query query, String showProj)
      throws DBException {

    Person user = query.getPerson();
    Project proj = user.getProject();

    // A shown project other than the person's own is loaded by id; with none given the own
    // project's id is used for the table names.
    if (showProj != null && !showProj.equals(proj.getId())) {
      proj = Project.getInstance(showProj);
    } else if (showProj == null) {
      showProj = proj.getId();
    }

    Issue[] issues = null;
    Connection conn = null;
    Statement stmt = null;
    String SQL = null;
    try {

      conn = checkout();

      // This may store restricting entry ids in the query's shared filter. When it returns false
      // the main query is skipped, and the finally block still returns the connection.
      boolean hasData = applyObjectFilters(conn, query, proj);

      if (!hasData) // no issue can match the linked-object criteria
        return new Issue[0];

      boolean showText = false;
      boolean showTrailText = false;
      boolean showRoles = false;
      Set domainFields = null;
      Map fieldLinks = null;

      // Each show column is checked in order. The text and trail text columns are flagged only
      // once, text-area fields are collected, the roles column is flagged, and object fields are
      // mapped to their linked object id.
      String[] targetFields = query.getShowColumns();
      for (int i = 0; i < targetFields.length; i++) {

        String field = targetFields[i];
        Field f = proj.getField(field);

        if (!showText && decodeString("").equalsIgnoreCase(field)) {
          showText = true;
        } else if (!showTrailText
            && decodeString("").equalsIgnoreCase(field)) {
          showTrailText = true;
        } else if (f.isTextAreaField()) {
          if (domainFields == null)
            domainFields = new HashSet(3);
          domainFields.add(field);
        } else if (!showRoles && decodeString("").equalsIgnoreCase(field)) {
          showRoles = true;
        } else if (f.isObjectField()) {
          if (fieldLinks == null)
            fieldLinks = new HashMap();
          fieldLinks.put(field, f.getObjectId());
        }

      } // for

      stmt = conn.createStatement();

      Filter filter = query.getFilter();

      Set entryIds = filter.getEntryIds();
      // For example 3001 ids make the set excessive. The filter's ids are then cleared on the
      // shared query filter, and rows are checked against the local set while reading instead.
      boolean excessive = (entryIds == null) 
        ? false : (entryIds.size() > 3000);

      // very large id sets are checked row by row instead of in the SQL

      if (excessive)
        filter.setEntryIds(null);

      // The constraint comes in three parts: the main WHERE part, the group part and an optional
      // HAVING part, which is null when absent.
      String[] whereClauseParts = filter.getConstraint();
      String selectWhere = whereClauseParts[0];
      String groupWhere = whereClauseParts[1];
      StringBuffer havingEtc = ((whereClauseParts[2] != null) ? new StringBuffer(
          whereClauseParts[2])
          : null);

      StringBuffer sql = new StringBuffer();
      if (!SUBQUERY_SQL)
        sql.append(selectPrefix);
      else
        sql.append(selectPrefixAlt);

      // Columns are the fixed prefix, the enabled standard fields, the middle fragment, the
      // enabled custom fields and a closing fragment. enabledFieldsSql and the reader loops below
      // use the same enabled test, which keeps names and columns aligned.
      sql.append(fieldSelectPrefix);
      sql.append(enabledFieldsSql(proj));

      sql.append(fieldSelectMiddle);
      sql.append(enabledCustomFieldsSql(proj));
      sql.append(decodeString("")).append(CR);

      if (showTrailText)
        sql.append(trailTextSelect);

      boolean joined = false;

      // When the WHERE part starts with the special prefix it is rebuilt below: a fixed fragment
      // is written, then the WHERE part without its first three characters.
      boolean anyParameter = hasSpecialPrefix(selectWhere);

      boolean nested = false;

      String field = null;

      // The nested form is only used on a SUBQUERY_SQL database without SUB_QUERY, and only when a
      // HAVING part exists and the WHERE part lacks the prefix. Every other case uses
      // fromTemplate, and filterTemplate in front of any HAVING part.
      if (SUBQUERY_SQL && !SUB_QUERY) {
        if (havingEtc != null && !anyParameter) {
          nested = true;
          havingEtc.insert(0, nestedFilterPrefix).append(' ').append(' ')
              .append(' ').append(' ').append(')').append(CR);
          field = StringUtil.replace(fromTemplateNested, decodeString(""),
              showProj);
        } else {
          field = StringUtil.replace(fromTemplateSimple, decodeString(""),
              showProj);
        }
      } else {
        if (havingEtc != null) {
          havingEtc.insert(0, StringUtil.replace(filterTemplate, decodeString(""),
              showProj)).append(' ').append(' ').append(' ').append(' ')
              .append(')').append(CR);
        }
        if (ALT_SQL) {
          sql.append(StringUtil.replace(joinClause, decodeString(""),
              showProj));
          joined = true;
        }
        field = StringUtil.replace(fromTemplate, decodeString(""),
            showProj);
      }

      // The filter adds its own FROM and WHERE parts around the chosen from clause before the
      // constraint parts are appended.
      filter.addFnameFrom(sql, field);
      filter.addFnameWhere(sql);

      // The group part goes before or after the rebuilt WHERE part depending on which of two fixed
      // prefixes it starts with.
      if (anyParameter) {
        if (groupWhere.startsWith(decodeString("")))
          sql.append(groupWhere);
        sql.append(decodeString("")).append(selectWhere.substring(3));
        if (groupWhere.startsWith(decodeString("")))
          sql.append(groupWhere);
      } else {
        sql.append(selectWhere);
        sql.append(groupWhere);
      }

      if (havingEtc != null) {
        if (!anyParameter) {
          sql.append(havingEtc);
        } else {
          // With the prefix, the first four characters of the HAVING part are removed and the rest
          // is wrapped in parentheses after a fixed fragment.
          if (!SUBQUERY_SQL || SUB_QUERY)
            sql.append(decodeString("")).append(
                havingEtc.delete(0, 4)).append(')');
        }
      }

      // Open parentheses are closed in reverse order of opening: the prefixed WHERE, then after
      // the group users the nested suffix, then the join.
      if (anyParameter)
        sql.append(')').append(CR);
      filter.addGroupWhere(sql, query.getPerson().getGroupedUsers());
      if (nested)
        sql.append(nestedFilterSuffix);
      if (joined)
        sql.append(')').append(CR);
      sql.append(decodeString(""));

      SQL = sql.toString();
      // The username placeholder is replaced only after the whole statement is built, so any
      // fragment, including the filter's own, can use it.
      SQL = StringUtil.replace(SQL, decodeString(""),
          query.getPerson().getUsername());

      ResultSet result = null;

      if (FETCH_SIZE != 0)
        stmt.setFetchSize(FETCH_SIZE);

      // A failed first attempt is handed to DeadLock together with the statement, and the result
      // of its retry is used instead.
      try {
        result = stmt.executeQuery(SQL);
      } catch (SQLException ex) {
        DeadLock retry = new DeadLock(decodeString(""), ex, stmt);
        result = retry.retryQuery(SQL);
      }

      Log.debug(SQL);

      Access acLs = proj.getAccess();

      ArrayList issueLs = new ArrayList();
      Set uniqueId = new HashSet();

      // Rows are read by column name. A row is skipped when its id is outside a large id set or
      // was already read.
      while (result.next()) {

        int replid = result.getInt(decodeString(""));
        Integer newkey = new Integer(replid);

        if (excessive && !entryIds.contains(newkey))
          continue;
        if (uniqueId.contains(newkey))
          continue;

        uniqueId.add(newkey);

        Issue ticket = new Issue(showProj);
        ticket.setId(replid);

        String login = result.getString(decodeString(""));
        // The id is already recorded as seen, so when the role check rejects the first row, later
        // rows of that issue are skipped too.
        if (!matchesRoles(ticket, login, showRoles, acLs,
            filter.getField(decodeString(""))))
          continue;
        ticket.set(decodeString(""), login);
        ticket.set(decodeString(""), acLs.getFullname(login));

        Timestamp derivedIssuedDate = result.getTimestamp(decodeString(""));
        if (derivedIssuedDate != null) {
          ticket.setArrivedDate(derivedIssuedDate.getTime());
        } else {
          // The insert puts the project id at character offset 28 of the message before the issue
          // id is appended; a missing date is only logged.
          Log.warn(new StringBuffer(decodeString("")).insert(
              28, showProj).append(ticket.getId()).toString());
        }

        ticket.set(decodeString(""), result.getString(decodeString("")));

        String fieldName = null;
        String fieldValue = null;

        // Standard field ids 0 to 60 are read under the same enabled test used by
        // enabledFieldsSql. A column that cannot be read is logged at debug level and stored as
        // null.
        for (int i = 0; i < 61; i++) {
          fieldName = FieldID.getName(i);
          if (proj.isFieldEnabled(fieldName)) {

            fieldValue = null;
            try {
              fieldValue = result.getString(fieldName);
            } catch (SQLException ex) {
              if (Log.doDebug())
                Log.debug(new StringBuffer(ex.toString())
                    .append(decodeString("")).append(fieldName)
                    .append(decodeString("")).toString());
            }

            // text area custom fields are only kept when shown, truncated
            if (FieldID.isTextAreaCustomField(i)) {
              // A text-area field that is not among the shown columns is not set on the issue at
              // all.
              if (domainFields != null && domainFields.contains(fieldName)) {
                ticket.set(fieldName, truncateText(fieldValue));
              }
            } else {
              ticket.set(fieldName, fieldValue);
            }

          }
        }

        // Each issue gets exactly one trail, built from the same first row: its id, the trail
        // fields, and two logins turned into full names.
        Trail ctObj = new Trail(ticket);
        ctObj.setId(result.getInt(decodeString("")));
        for (int i = 0; i < TRAIL_FIELDS.length; i++) {
          ctObj.set(TRAIL_FIELDS[i], result.getString(TRAIL_FIELDS[i]));
        }
        ctObj.set(decodeString(""),
            acLs.getFullname(result.getString(decodeString(""))));
        ctObj.set(decodeString(""),
            acLs.getFullname(result.getString(decodeString(""))));
        // Custom fields 1 to 60 are read under the same enabled test used by
        // enabledCustomFieldsSql, and stored on the trail rather than on the issue.
        for (int i = 1; i <= 60; i++) {
          fieldName = new StringBuffer().append(decodeString("")).append(i)
              .toString();
          if (proj.isFieldEnabled(fieldName)) {
            fieldValue = null;
            try {
              fieldValue = result.getString(fieldName);
            } catch (SQLException ex) {
              if (Log.doDebug())
                Log.debug(new StringBuffer(ex.toString())
                    .append(decodeString("")).append(fieldName)
                    .append(decodeString("")).toString());
            }

            ctObj.set(fieldName, fieldValue);
          }
        }

        Timestamp derivedModDate = result.getTimestamp(decodeString(""));
        if (derivedModDate != null) {
          ticket.setLastModified(derivedModDate.getTime());
          // When the trail's state equals the project's closed state, ignoring case, the
          // modification date also becomes the closed date.
          if (ctObj.get(STATE).equalsIgnoreCase(proj.getClosedState())) {
            ticket.setClosedDate(derivedModDate.getTime());
          }
        } else {
          Log.warn(new StringBuffer(decodeString("")).insert(
              28, showProj).append(ctObj.getId()).toString());
        }

        if (showTrailText) {
          String value = result.getString(decodeString(""));
          ctObj.set(decodeString(""), truncateText(value));
        }

        ticket.addTrail(ctObj);
        issueLs.add(ticket);

      } // while replid

      result.close();
      commitQuery(conn);

      issues = (Issue[]) (issueLs.toArray(new Issue[0]));

      // Each follow-up query runs only for a non-empty result. SQL is reset first so an error
      // message does not show the main statement; their SQLExceptions reach the catch below.
      if (issues.length > 0) {
        if (showText) {
          SQL = null;
          loadTextFields(conn, showProj, issues);
        }
      }

      if (issues.length > 0) {
        if (fieldLinks != null) {
          if (!fieldLinks.isEmpty()) {
            SQL = null;
            loadCrosslinkValues(conn, 
                query.getPerson().getRoles(), showProj, fieldLinks, issues);
          }
        }
      }

      if (issues.length > 0) {
        if (query.isShowTimesRequested()) {
          SQL = null;
          loadTimestampFields(conn, query.getShowTimeStateOne(),
              query.getShowTimeStateTwo(), showProj, issues);
        }
      }

    } catch (SQLException ex) {

      checkDB(conn, ex);
      error(ex, SQL, StringUtil.replace(MessageCode.get(decodeString("")),
          decodeString("")));

    } finally {

      close(stmt);
      checkin(conn);
    }

    return issues;
  }

  /**
   * Tells whether the user's base roles contain one of the given roles; when
   * requested, also stores the user's roles in the issue.
   */
  private static boolean matchesRoles(Issue issue, String login,
      boolean showRoles, Access access, String[] roles) {

    // With no role list to check and no roles to show, the user's roles are never looked up.
    if (roles == null && !showRoles)
      return true;

    Set baseRole = access.getBaseRole(login);
    boolean matches = false;
    // Any overlap is enough: roles {A,B} against base roles {B,C} match on B. A null or empty role
    // list always matches.
    if (roles != null && roles.length > 0) {
      for (int i = 0; i < roles.length; i++) {
        if (baseRole.contains(roles[i])) {
          matches = true;
          break;
        }
      }
    } else {
      matches = true;
    }

    // The user's base roles are stored joined by ',' only for a matching row when the roles column
    // is shown.
    if (matches && showRoles)
      issue.set(decodeString(""), StringUtil.makeString(baseRole, ','));

    return matches;
  }

  /**
   * Restricts the filter to the issues linked through its object-field
   * criteria. Returns false when no issue can match.
   */
  private static boolean applyObjectFilters(Connection conn, 
        Query query, Project proj) throws DBException {

    Filter filter = query.getFilter();

    Iterator cursor = null;
    Set rids = null;

    cursor = filter.keySet().iterator();
    while (cursor.hasNext()) {

      // Filter keys are mapped to field names first; only entries on object fields restrict the
      // result.
      String name = (String) cursor.next();
      String methodname = filter.getFieldName(name);
      Field f = proj.getField(methodname);

      if (!f.isObjectField())
        continue;

      // The raw expression is either a list of ids in the linked project or text for a quick
      // filter on that project.
      String dbexpr = filter.getFieldRaw(methodname);
      String projectId = f.getObjectId();
      Project project = Project.getInstance(projectId);

      Query subQ = new Query(query.getPerson());
      Filter subF = subQ.getFilter();
      subF.setProject(project);

      Set keys = QueryUtil.parseNumbers(dbexpr);
      // Without ids the text becomes a quick filter on a sub-query. If its WHERE part lacks the
      // special prefix the entry is ignored; otherwise its ids are queried, and no ids means
      // nothing can match.
      if (keys == null || keys.isEmpty()) {

        QueryUtil.doQuickFilter(project, 
            query.getPerson().getRoles(), subF, dbexpr);

        if (!hasSpecialPrefix(subF.getConstraint()[0]))
          continue;

        keys = queryEntryIds(conn, subQ, projectId);
        if (keys == null)
          return false;
        if (keys.isEmpty())
          return false;
      }

      // Ids in the linked project are turned into ids in this project through crosslinks; no links
      // means nothing can match.
      Set targetKeys = CrosslinkEntity.getLinks(conn,
          proj.getId(), projectId, keys);
      if (targetKeys == null)
        return false;
      if (targetKeys.isEmpty())
        return false;

      // Several object criteria intersect: {1,2,3} from one field and {2,5} from another leave
      // {2}. retainAll changes the first set returned by getLinks.
      if (rids == null) {
        rids = targetKeys;
      } else {
        rids.retainAll(targetKeys);
      }
      if (rids == null || rids.isEmpty())
        return false;

    } // each filter Entry

    // Entry ids are only set when some object criterion restricted the result; otherwise the
    // filter's existing ids stay.
    if (rids != null) {
      filter.setEntryIds(rids);
    }

    return true;
  }

  private static void loadTextFields(Connection conn, 
        String productId, Issue[] myIssues) throws SQLException,
      DBException {

    if (myIssues.length == 0)
      return;

    String SQL = null;
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      SQLProc sqlp = SQLFileParser.make(decodeString(""));
      SQL = sqlp.getSqlString(decodeString(""), productId);

      // All issue ids go into one IN list built by SQLExpr, so a single statement loads the text
      // of every issue.
      int[] idList = new int[myIssues.length];
      for (int i = 0; i < idList.length; i++)
        idList[i] = myIssues[i].getId();

      SQLExpr se = new SQLExpr(decodeString(""));
      SQL = se.make(SQL, decodeString(""), idList);

      ResultSet result = stmt.executeQuery(SQL);
      Map hash = new HashMap(myIssues.length);

      while (result.next()) {
        int replid = result.getInt(1);
        String data = result.getString(2);
        hash.put(new Integer(replid), truncateText(data));
      }

      // An issue without a text row gets null; stored text is truncated through truncateText.
      for (int i = 0; i < myIssues.length; i++) {
        Issue issue = myIssues[i];
        issue.set(decodeString(""),
            (String) hash.get(new Integer(issue.getId())));
      }

      result.close();
      // The connection stays open; it belongs to the caller, which checks it in.
      commitQuery(conn);
      Log.debug(SQL);

    } catch (SQLException ex) {
      // The SQL is logged before the exception is rethrown to the caller's handler.
      Log.error(SQL);
      throw ex;
    } finally {
      close(stmt);
    }
  }

  private static void loadTimestampFields(Connection conn, 
      String state0, String state1, String productId, Issue[] myIssues)
      throws SQLException, DBException {

    if (myIssues.length == 0)
      return;

    String SQL = null;
    Statement stmt = null;
    try {
      stmt = conn.createStatement();

      SQLProc sqlp = SQLFileParser.make(decodeString(""));
      // The two requested states are bound before the issue ids are put into the IN list.
      sqlp.setString(1, state0);
      sqlp.setString(2, state1);

      SQL = sqlp.getSqlString(decodeString(""), productId);

      Map hash = new HashMap(myIssues.length);
      for (int i = 0; i < myIssues.length; i++) {
        Issue issue = myIssues[i];
        hash.put(new Integer(issue.getId()), issue);
      }

      SQLExpr se = new SQLExpr(decodeString(""));
      SQL = se.make(SQL, decodeString(""), hash.keySet());

      ResultSet result = stmt.executeQuery(SQL);

      Issue newIssue = null;
      Timestamp value;
      String fieldName;
      while (result.next()) {
        Integer replid = new Integer(result.getInt(1));
        fieldName = result.getString(2);
        value = result.getTimestamp(3);
        newIssue = (Issue) hash.get(replid);
        // Each row holds an issue id, a state name and a timestamp, stored in milliseconds under a
        // fixed prefix plus the state name. Only the first value per field is kept, so row order
        // decides which timestamp wins.
        if (newIssue != null && value != null) {
          fieldName = new StringBuffer(decodeString(""))
              .append(fieldName).toString();
          if (newIssue.getBase(fieldName) == null)
            newIssue.set(fieldName, Long.toString(value.getTime()));
        }
      }

      result.close();
      commitQuery(conn);
      Log.debug(SQL);

    } catch (SQLException ex) {
      Log.error(SQL);
      throw ex;
    } finally {
      close(stmt);
    }
  }

  private static void loadCrosslinkValues(Connection conn, 
      Set roleset, String projectId, Map fieldLinks, Issue[] issueList)
    throws SQLException, DBException {

    Set refIds = new HashSet(issueList.length);
    for (int i = 0; i < issueList.length; i++)
      refIds.add(new Integer(issueList[i].getId()));

    // links maps each object id to a map from issue id to the set of linked ids.
    Map links = CrosslinkEntity.getLinks(conn,
        projectId, refIds, fieldLinks.values());
    if (links == null || links.isEmpty())
      return;

    // ids of issues that are the single link of some issue, per object
    Map object2linkIndex = new HashMap();
    Set linkIds;
    Set indexSet;
    // Only single links are collected, since those are shown through the linked issue's fields;
    // several links are shown as an id list without loading anything.
    for (Iterator cur0 = links.keySet().iterator(); cur0.hasNext();) {
      String objectId = (String) cur0.next();
      Map linkIndex = (Map) links.get(objectId);
      for (Iterator cur1 = linkIndex.keySet().iterator(); cur1.hasNext();) {
        Integer id = (Integer) cur1.next();
        linkIds = (Set) linkIndex.get(id);
        if (linkIds != null) {
          if (linkIds.size() == 1) {
            indexSet = (Set) object2linkIndex.get(objectId);
            if (indexSet == null) {
              indexSet = new HashSet();
              object2linkIndex.put(objectId, indexSet);
            }
            indexSet.add(linkIds.iterator().next());
          }
        }
      }
    }

    Map linkIssueIndex = null;
    Map links_b;
    for (Iterator obj = object2linkIndex.keySet().iterator(); 
          obj.hasNext();) {
      String objectId = (String) obj.next();
      // Linked issues are loaded per object; a null or empty result leaves that object out of the
      // index.
      links_b = 
        getIssueFirstFiveFields(conn, objectId, 
            (Set) object2linkIndex.get(objectId));
      if (links_b != null) {
        if (!links_b.isEmpty()) {
          if (linkIssueIndex == null) {
            linkIssueIndex = new HashMap();
          }
          linkIssueIndex.put(objectId, links_b);
        }
      }
    }

    for (int i = 0; i < issueList.length; i++) {

      Issue issue = issueList[i];

      for (Iterator cur = fieldLinks.keySet().iterator(); cur.hasNext();) {

        String fieldName = (String) cur.next();
        String objectId = (String) fieldLinks.get(fieldName);

        Map links_u = (Map) links.get(objectId);
        if (links_u == null || links_u.isEmpty()) {
          continue;
        }

        linkIds = (Set) links_u.get(new Integer(issue.getId()));
        if (linkIds == null || linkIds.isEmpty()) {
          continue;
        }

        // A single link with a loaded target shows the target's display for the person's roles. A
        // single link whose target did not load is left unset. Several links, or no index at all,
        // give the comma-separated ids.
        if (linkIds.size() == 1 && (linkIssueIndex != null)) {
          links_b = (Map) linkIssueIndex.get(objectId);
          if (links_b != null) {
            Issue linkis = (Issue) links_b.
              get((Integer) linkIds.iterator().next());
            if (linkis != null) {

              String display = linkis.getDisplay(roleset,
                  Crosslink.COLS);
              issue.set(fieldName, display);
            }
          }
        } else {
          issue.set(fieldName, Issue.getCommaSeparatedLinks(linkIds));
        }

      } // for each CROSSLINK field

    } // for each issue record
  }

  protected static Map getIssueFirstFiveFields(Connection conn,
      String targetProjectId, Set targetKeys) throws SQLException,
      DBException {

    // Caps how many stored fields of the linked project are selected and shown.
    final int M = Crosslink.COLS;

    Project targetProj = Project.getInstance(targetProjectId);
    // A project that is not persisted has no table to read, so null is returned.
    if (!targetProj.isPersisted())
      return null;

    Map rows = null;

    Statement stmt = null;
    String SQL = null;
    try {
      stmt = conn.createStatement();

      StringBuffer sql = new StringBuffer();
      if (SUBQUERY_SQL)
        sql.append(selectPrefixAlt);
      else
        sql.append(selectPrefix);

      sql.append(decodeString(""));

      // only the first Crosslink.COLS stored fields are selected

      String[] attrs = targetProj.getFields();
      String[] fields = new String[M];
      boolean sqljoin = false;
      int k = 0;

      // One fixed attribute is skipped. Each other field gets a column prefix by isIssueField, and
      // any field outside the issue table makes the join form necessary.
      for (int i = 0; i < attrs.length; i++) {
        String attr = attrs[i];

        if (attr.equals(decodeString("")))
          continue;

        if (targetProj.isIssueField(attr)) {
          sql.append(decodeString(""));
        } else {
          sqljoin = true;
          sql.append(decodeString(""));
        }

        sql.append(attr);
        // fields records names in select order, and k may end below M when the project has fewer
        // fields. Result column i+2 is read because column 1 is the id.
        fields[k++] = attr;
        if (k == fields.length)
          break;
      }

      // The join form is needed when a selected field lies outside the issue table; its SQL
      // differs between SUBQUERY_SQL and other databases.
      if (sqljoin) {
        if (SUBQUERY_SQL) {
          sql.append(CR)
            .append(decodeString(""))
            .append(targetProjectId).append(decodeString(""))
            .append(targetProjectId)
            .append(decodeString("")).append(CR)
            .append(decodeString(""))
            .append(targetProjectId).append(decodeString(""))
            .append(CR)
            .append(decodeString(""));
        } else {
          sql.append(CR) 
            .append(decodeString(""))
            .append(targetProjectId).append(decodeString(""))
            .append(targetProjectId).append(decodeString(""))
            .append(CR)
            .append(decodeString(""))
            .append(decodeString(""))
            .append(targetProjectId)
            .append(decodeString(""));
        }
      } else {
        sql.append(CR) 
          .append(decodeString("")).append(targetProjectId)
          .append(decodeString(""));
        sql.append(CR).append(decodeString(""));
      }

      SQLExpr se = new SQLExpr(decodeString(""));
      sql.append(se.IN(targetKeys));

      SQL = sql.toString();
      ResultSet result = stmt.executeQuery(SQL);

      while (result.next()) {

        // The map is created on the first row only, so null is returned when nothing matched.
        if (rows == null) {
          rows = new HashMap(targetKeys.size());
        }

        int replid = result.getInt(1);

        Issue target_issue = new Issue(targetProjectId);
        target_issue.setId(replid);

        for (int i = 0; i < k; i++) {
          target_issue.set(fields[i], result.getString(i + 2));
        }

        rows.put(new Integer(replid), target_issue);
      }

      result.close();
      commitQuery(conn);
      Log.debug(SQL);


      if (rows == null || rows.isEmpty())
        return rows;

      // 1. Identify the selected fields that link to other objects

      Map objectFields = null;
      String fieldName;
      Field f;
      for (int i = 0; i < k; i++) {
        fieldName = (String) fields[i];
        f = targetProj.getField(fieldName);
        if (f.isObjectField()) {
          if (objectFields == null) {
            objectFields = new HashMap(2);
          }
          objectFields.put(fieldName, f.getObjectId());
        }
      }

      if (objectFields == null)
        return rows;

      Set displayFields = objectFields.keySet();
      String objectId = null;

      // 2. Get the crosslinks of the loaded issues

      Map links = CrosslinkEntity.getLinks(conn,
          targetProjectId, rows.keySet(), objectFields.values());
      if (links == null || links.isEmpty())
        return rows;

      // 3. Assign the linked ids to the loaded issues

      Set roleIds;
      Iterator cursor;
      Integer key;

      cursor = rows.keySet().iterator();
      while (cursor.hasNext()) {
        key = (Integer) cursor.next();

        for (Iterator cur = displayFields.iterator(); cur.hasNext();) {
          fieldName = (String) cur.next();
          objectId = (String) objectFields.get(fieldName);

          Map links_u = (Map) links.get(objectId);
          if (links_u == null)
            continue;

          roleIds = (Set) links_u.get(key);
          if (roleIds == null)
            continue;
          if (roleIds.isEmpty())
            continue;

          Issue issue = (Issue) rows.get(key);
          issue.set(fieldName, Issue.getCommaSeparatedLinks(roleIds));
        }
      }

      return rows;

    } catch (SQLException ex) {

      // The SQL is logged and the exception rethrown; the caller owns the connection.
      Log.error(SQL);
      throw ex;

    } finally {

      close(stmt);
    }
  }

  /**
   * Saves the query and its filter parameters. An existing stored query is
   * replaced; a new one gets the next sequence id.
   */
  public static void saveStoredQuery(Query query) throws InfoException,
      DBException {

    Connection conn = null;
    Statement stmt = null;

    Person user = query.getPerson();
    String projectId = user.getProjectId();
    int accountId = user.getId();
    int defaultFlag = 0;
    String objectQueryFlag = null;

    if (query.isDefault())
      defaultFlag = 1;
    if (query.isPublic())
      objectQueryFlag = BooleanUtil.getFlagAsString(true);

    String queryType = query.getQueryType();
    String queryName = query.getQueryName();
    // Columns are stored as field ids, the inverse of the mapping in loadFilter; names unknown to
    // FieldID are stored as names.
    String showColumns = StringUtil.makeString(
        toFieldIds(query.getShowColumns()));
    int showNumbers = query.getShowNumbers();
    String sortColumn = query.getSortColumn();
    String sortColumn2 = query.getSortColumn2();
    String sortOrder = query.getSortOrder();
    String sortOrder2 = query.getSortOrder2();
    String showFullText = query.showFullText() ? BooleanUtil
        .getFlagAsString(true) : null;
    String showProjects = null;
    if (query.getShowProjects() != null)
      showProjects = StringUtil.makeString(query.getShowProjects().getValue());
    String showTimeStates = null;
    // The two states are joined with ';', the form loadFilter splits again.
    if (query.isShowTimesRequested()) {
      char colon = ';';
      showTimeStates = new StringBuffer().append(query.getShowTimeStateOne())
          .append(colon).append(query.getShowTimeStateTwo()).toString();
    }

    Filter filter = query.getFilter();

    String SQL = null;
    try {

      conn = checkout();
      stmt = conn.createStatement();

      // A default query first runs an extra account-bound update in the same transaction.
      if (defaultFlag == 1) {

        SQLProc sqlp = SQLFileParser.make(decodeString(""));
        sqlp.setInt(1, accountId);

        SQL = sqlp.getSqlString(decodeString(""), projectId);
        stmt.executeUpdate(SQL);

        Log.debug(SQL);
      }

      SQLProc sqlpar2 = null;
      int restrictedId = 0;

      restrictedId = query.getId();
      // An existing id must still be there: deleteQueryRecord throws InfoException otherwise. A
      // new query takes the next id from Sequence, keyed by project id and '_', and the id is set
      // on the query before the write.
      if (restrictedId != 0) {
        deleteQueryRecord(projectId, accountId, restrictedId, 
            queryName, conn, true);
        sqlpar2 = SQLFileParser.make(decodeString(""));
      } else {
        Class intouse = cachedClass == null 
          ? (cachedClass = classForName(decodeString("")))
          : cachedClass;
        restrictedId = Sequence.getLast(new StringBuffer()
             .append(projectId).append('_').toString(), intouse); 

        query.setId(restrictedId);
        sqlpar2 = SQLFileParser.make(decodeString(""));
      }

      // Binding order must match the statement template: settings first, then the query id and the
      // account id last.
      int i = 1;
      sqlpar2.setString(i++, queryName);
      sqlpar2.setString(i++, showColumns); // Show Columns
      sqlpar2.setInt(i++, showNumbers); // Show Numbers
      sqlpar2.setString(i++, showFullText); // Show Full Text
      sqlpar2.setString(i++, sortColumn);
      sqlpar2.setString(i++, sortColumn2);
      sqlpar2.setString(i++, sortOrder);
      sqlpar2.setString(i++, sortOrder2);
      sqlpar2.setInt(i++, defaultFlag); // Default query boolean
      sqlpar2.setString(i++, queryType);
      sqlpar2.setString(i++, showTimeStates);
      sqlpar2.setString(i++, showProjects);
      sqlpar2.setString(i++, objectQueryFlag);
      sqlpar2.setInt(i++, restrictedId);
      sqlpar2.setInt(i++, accountId);

      SQL = sqlpar2.getSqlString(decodeString(""), projectId);
      stmt.executeUpdate(SQL);

      Log.debug(SQL);

      if (restrictedId != 0) {

        SQLProc sqlp = SQLFileParser.make(decodeString(""));

        Object[] keysarray; // search fields

        keysarray = filter.keySet().toArray();

        // One template is reused for every filter entry, and its four parameters are rebound on
        // each pass.
        for (int j = 0; j < keysarray.length; j++) {

          String groupField = null;
          String entrySet = null;
          String keyword = null;

          String key = (String) keysarray[j];
          if (key != null && key.length() > MAXVAL) {
            Log.error(decodeString(""));
            continue;
          }

          groupField = key;

          entrySet = StringUtil.makeString(filter.get(key));
          if (entrySet != null && entrySet.length() > MAXVAL) {
            Log.error(decodeString(""));
            continue;
          }

          keyword = filter.getRaw(key);
          // Null values and expressions are replaced by a fixed string before being bound.
          if (SQLProcImpl.isNull(entrySet))
            entrySet = decodeString("");
          if (SQLProcImpl.isNull(keyword))
            keyword = decodeString("");

          sqlp.setInt(1, restrictedId);
          sqlp.setString(2, groupField);
          sqlp.setString(3, entrySet);
          sqlp.setString(4, keyword);
          SQL = sqlp.getSqlString(decodeString(""), projectId);

          stmt.executeUpdate(SQL);
          Log.debug(SQL);

        }
      }
      // All writes are committed once at the end, so a SQLException rolls them back together; the
      // connection is returned with push.
      commit(conn);

    } catch (SQLException ex) {

      checkDB(conn, ex);
      rollback(ex, conn, SQL, StringUtil.replace(MessageCode
          .get(decodeString("")), queryName));

    } finally {

      close(stmt);
      push(conn);
    }
  }

  /**
   * Removes a stored query of the given account together with its filter
   * parameters.
   */
  public static void removeStoredQuery(String prod, int client, int rid,
      String queryName) throws InfoException, DBException {

    Connection conn = null;
    Statement stmt = null;
    String SQL = null;
    try {

      conn = checkout();

      // deleteQueryRecord throws InfoException when the record is not found; the second statement
      // and the commit then never run.
      deleteQueryRecord(prod, client, rid, queryName, conn, false);
      SQLProc sqlp = SQLFileParser.make(decodeString(""));

      sqlp.setInt(1, rid);
      SQL = sqlp.getSqlString(decodeString(""), prod);

      stmt = conn.createStatement();
      stmt.executeUpdate(SQL);
      commit(conn);

      Log.debug(SQL);

    } catch (SQLException ex) {

      checkDB(conn, ex);
      rollback(ex, conn, SQL, StringUtil
          .replace(MessageCode.get(decodeString("")), queryName));

    } finally {

      close(stmt);
      push(conn);
    }
  }

  private static int deleteQueryRecord(String prod, int client, int rid,
      String queryName, Connection conn, boolean what) throws InfoException,
      DBException, SQLException {

    SQLProc sqlp = SQLFileParser.make(decodeString(""));

    // The account id is bound first and the query id second; the first column of the first row
    // gives the record id, and 0 means no match.
    sqlp.setInt(1, client);
    sqlp.setInt(2, rid);
    String SQL = sqlp.getSqlString(decodeString(""), prod);
    Statement stmt = conn.createStatement();

    int replid = 0;
    try {
      ResultSet result = stmt.executeQuery(SQL);
      Log.debug(SQL);
      if (result.next())
        replid = result.getInt(1);

      result.close();
      if (replid == 0) { // the query is not there (or not the caller's)

        // The message depends on the caller: true from saveStoredQuery, false from
        // removeStoredQuery, each filled with the query name.
        String which = null;
        if (what)
          which = MessageCode.get(decodeString(""));
        else
          which = MessageCode.get(decodeString(""));

        which = StringUtil.replace(which, queryName);
        StringBuffer msg = new StringBuffer(which);
        msg.append(' ').append(MessageCode.get(decodeString("")));
        throw new InfoException(msg.toString());
      }

      // The record is deleted by the id found, which is also returned.
      sqlp = SQLFileParser.make(decodeString(""));
      sqlp.setInt(1, replid);

      SQL = sqlp.getSqlString(decodeString(""), prod);
      stmt.executeUpdate(SQL);
      Log.debug(SQL);

    } finally {
      close(stmt);
    }

    return replid;
  }

  /**
   * Removes the stored queries that belong to the given id.
   */
  protected static void removeStoredQuery(Connection conn, String productId,
      int projectId) throws DBException, SQLException {

    Statement stmt = conn.createStatement();
    try {
      String SQL = null;
      // On SUBQUERY_SQL databases the ids are collected first and put into the second template as
      // a comma list; ids 3 and 7 give "3,7". With no ids the method returns before either delete
      // runs.
      if (SUBQUERY_SQL) {

        SQLProc sqlp = SQLFileParser.make(decodeString(""));
        sqlp.setInt(1, projectId);
        String select = sqlp.getSqlString(decodeString(""), productId);

        ResultSet result = stmt.executeQuery(select);
        Log.debug(select);

        StringBuffer list = null;

        while (result.next()) {
          if (list == null)
            list = new StringBuffer();
          else
            list.append(',');
          list.append(result.getInt(1));
        }

        result.close();
        if (list == null)
          return;

        sqlp = SQLFileParser.make(decodeString(""));
        SQL = sqlp.getSqlString(decodeString(""), productId);
        SQL = StringUtil.replace(SQL, decodeString(""), list.toString());

      } else {

        SQLProc sqlp = SQLFileParser.make(decodeString(""));
        sqlp.setInt(1, projectId);
        SQL = sqlp.getSqlString(decodeString(""), productId);
      }

      // The caller owns the connection and its commit; only the statement is closed here.
      stmt.executeUpdate(SQL);
      Log.debug(SQL);

      SQLProc sqlp = SQLFileParser.make(decodeString(""));
      sqlp.setInt(1, projectId);
      SQL = sqlp.getSqlString(decodeString(""), productId);
      stmt.executeUpdate(SQL);
      Log.debug(SQL);

    } finally {
      close(stmt);
    }
  }

  private static String truncateText(String value) {

    // Null is returned unchanged.
    if (value != null) {
      if (value.length() > MAXLEN) {
        value = new StringBuffer(value.substring(0, MAXLEN)).append(
            decodeString("")).toString();
      }
    }

    return value;
  }

  private static String enabledFieldsSql(Project proj) {

    String name = null;

    StringBuffer sql = new StringBuffer();
    // Each enabled name gets a fixed prefix and a trailing ',' and CR, so the fragment that
    // follows must accept a leading comma-separated list.
    for (int i = 0; i < 61; i++) {
      name = FieldID.getName(i);
      if (proj.isFieldEnabled(name)) {
        sql.append(decodeString("")).append(name).append(',')
            .append(CR);
      }
    }

    return sql.toString();
  }

  private static String enabledCustomFieldsSql(Project proj) {

    String name = null;

    StringBuffer sql = new StringBuffer();
    // Custom field names are a fixed prefix plus 1 to 60, matching the trail reader loop.
    for (int i = 1; i <= 60; i++) {
      name = new StringBuffer().append(decodeString("")).append(i).toString();
      if (proj.isFieldEnabled(name)) {
        sql.append(decodeString("")).append(name).append(',')
            .append(CR);
      }
    }

    return sql.toString();
  }

  private static String[] toFieldIds(String[] fieldNames) {

    String[] fieldIds = new String[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      // A name FieldID cannot map, signaled by a RuntimeException, is stored unchanged.
      try {
        int id = FieldID.getId(fieldNames[i]);
        fieldIds[i] = Integer.toString(id);
      } catch (RuntimeException ex) {
        fieldIds[i] = fieldNames[i];
      }
    }

    return fieldIds;
  }

  private static String[] toFieldNames(String[] fieldIds) {

    String[] fieldNames = new String[fieldIds.length];
    for (int i = 0; i < fieldIds.length; i++) {
      try {
        // A non-numeric entry, or an id FieldID maps to null, is kept as stored: "12" becomes a
        // field name, "abc" stays "abc".
        int id = Integer.parseInt(fieldIds[i]);
        fieldNames[i] = FieldID.getName(id);
      } catch (NumberFormatException ex) {
      }
      if (fieldNames[i] == null)
        fieldNames[i] = fieldIds[i];
    }

    return fieldNames;
  }

  private static Set queryEntryIds(Connection conn, 
      Query query, String projectId) throws DBException {

    Project remote = Project.getInstance(projectId);

    Set entryIds = null;
    Filter filter = query.getFilter();

    Statement stmt = null;
    String SQL = null;
    try {

      stmt = conn.createStatement();

      String[] whereClauseParts = filter.getConstraint();
      String selectWhere = whereClauseParts[0];
      String groupWhere = whereClauseParts[1];
      StringBuffer havingEtc = ((whereClauseParts[2] != null) 
          ? new StringBuffer(whereClauseParts[2])
          : null);

      StringBuffer sql = new StringBuffer();

      if (SUBQUERY_SQL)
        sql.append(selectPrefixAlt);
      else
        sql.append(selectPrefix);

      sql.append(decodeString(""));

      // prefixed is always true, so the nested branch and the plain WHERE and HAVING branches are
      // never taken here.
      boolean prefixed = true;
      boolean nested = false;

      String field = null;

      if (SUBQUERY_SQL && !SUB_QUERY) {
        if (havingEtc != null && !prefixed) {
          nested = true;
          havingEtc.insert(0, nestedFilterPrefix).append(' ').append(' ')
              .append(' ').append(' ').append(')').append(CR);
          field = StringUtil.replace(fromTemplateNested, decodeString(""),
              projectId);
        } else {
          field = StringUtil.replace(fromTemplateSimple, decodeString(""),
              projectId);
        }
      } else {
        if (havingEtc != null) {
          havingEtc.insert(0, StringUtil.replace(filterTemplate, decodeString(""),
              projectId)).append(' ').append(' ').append(' ').append(' ')
              .append(')').append(CR);
        }
        field = StringUtil.replace(fromTemplate, decodeString(""),
            projectId);
      }

      filter.addFnameFrom(sql, field);
      filter.addFnameWhere(sql);

      if (prefixed) {
        if (groupWhere.startsWith(decodeString("")))
          sql.append(groupWhere);
        sql.append(decodeString("")).append(selectWhere.substring(3));
        if (groupWhere.startsWith(decodeString("")))
          sql.append(groupWhere);
      } else {
        sql.append(selectWhere);
        sql.append(groupWhere);
      }

      if (havingEtc != null) {
        if (prefixed) {
          if (!SUBQUERY_SQL || SUB_QUERY)
            sql.append(decodeString("")).append(
                havingEtc.delete(0, 4)).append(')');
        } else {
          sql.append(havingEtc);
        }
      }

      if (prefixed)
        sql.append(')').append(CR);
      filter.addGroupWhere(sql, query.getPerson().getGroupedUsers());
      if (nested)
        sql.append(nestedFilterSuffix);

      SQL = sql.toString();
      SQL = StringUtil.replace(SQL, decodeString(""),
          query.getPerson().getUsername());

      ResultSet result = null;

      if (FETCH_SIZE != 0)
        stmt.setFetchSize(FETCH_SIZE);

      try {
        result = stmt.executeQuery(SQL);
      } catch (SQLException ex) {
        DeadLock retry = new DeadLock(decodeString(""), ex, stmt);
        result = retry.retryQuery(SQL);
      }

      Log.debug(SQL);

      // The set is created on the first row, so null is returned when nothing matched;
      // applyObjectFilters treats null and empty alike.
      while (result.next()) {
        if (entryIds == null)
          entryIds = new HashSet();
        entryIds.add(new Integer(result.getInt(1)));
      }

      result.close();
      commitQuery(conn);

    } catch (SQLException ex) {

      checkDB(conn, ex);
      error(ex, SQL, StringUtil.replace(MessageCode.get(decodeString("")),
          decodeString("")));

    } finally {

      close(stmt);
    }

    return entryIds;
  }

  private static boolean hasSpecialPrefix(String paramstr) {
    // Null and empty strings never have the prefix.
    return paramstr != null && paramstr.length() != 0
        && paramstr.startsWith(decodeString(""));
  }

  static Class classForName(String clazzName) {
        Class clazz = null;
        try {
            // A missing class becomes an unchecked NoClassDefFoundError carrying the original
            // exception as its cause.
            clazz = Class.forName(clazzName);
        } catch (ClassNotFoundException ex) {
            Error error = new NoClassDefFoundError();
            error.initCause(ex);
            throw error;
        }
        return clazz;
    }

  // string constants are masked with a repeating five-value XOR key
  private static String decodeString(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
      case 0:
        key = 40;
        break;
      case 1:
        key = 4;
        break;
      case 2:
        key = 95;
        break;
      case 3:
        key = 1;
        break;
      default:
        key = 29;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars);
  }
  
}
