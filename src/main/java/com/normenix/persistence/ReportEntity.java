package com.normenix.persistence;

import com.normenix.bean.Filter;
import com.normenix.bean.Project;
import com.normenix.bean.Report;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Report query interactions with the DBMS
 */
public class ReportEntity extends DatabaseEntity
{
    /**
     * System property appended after each SQL fragment.
     */
    private static final String systemProperty = System.getProperty(decodeString(""));

    /**
     * SQL templates used to build the report count query.
     */
    private static final String projectTemplate = new StringBuffer()
    .append(decodeString(""))
    .append(systemProperty).toString();

    private static final String databaseTemplate = new StringBuffer()
    .append(decodeString(""))
    .append(systemProperty)
    .append(decodeString(""))
    .append(systemProperty).append(decodeString(""))
    .append(systemProperty)
    .append(decodeString(""))
    .append(systemProperty)
    .toString();

    private static final String defaultTemplate = new StringBuffer()
    .append(decodeString(""))
    .append(systemProperty).append(decodeString(""))
    .append(systemProperty).append(decodeString(""))
    .append(systemProperty)
    .append(decodeString(""))
    .append(systemProperty)
    .toString();

    private static final String emptyText = "";
    private static final String emptyPrefix = "";
    private static final String emptySuffix = "";
    /**
     * Loads the issue counts for the given report without date bounds.
     *
     * @param report  report bean
     *
     * @throws DBException  if db problems occur
     */
    public static void load(Report report) throws DBException
    {
        load(report, null, null);
    }
    /**
     * Loads the issue counts for the given report, for each project of its project list.
     *
     * @param report  report bean
     * @param firstDate  first date (may be <code>null</code>)
     * @param lastDate   last date  (may be <code>null</code>)
     *
     * @throws DBException  if db problems occur
     */
    public static void load(Report report, Date firstDate, Date lastDate) throws DBException
    {
        if (report.getProjectList() != null && !report.getProjectList().isEmpty())
        {
            // get the project field values of interest
            String[] p = report.getProjectList().getValue();
            for (int i = 0; i < p.length; i++)
            {
                queryCounts(report, p[i], firstDate, lastDate);
            }
        }
        else
        {
            queryCounts(report, null, firstDate, lastDate);
        }
    }
    /**
     * Retrieves the count of issues satisfying the report's filter, grouped by the
     * report's X (and optionally Y) field.
     *
     * @param report  report bean
     * @param projectValue (if <code>null</code> it is set from the bean's project id).
     * @param firstDate  first date (may be <code>null</code>)
     * @param lastDate   last date  (may be <code>null</code>)
     *
     * @throws DBException  if database problems occur
     */
    private static void queryCounts(Report report, String projectValue, Date firstDate, Date lastDate) throws DBException
    {
        // matrix of fields
        String xName = report.getXName();
        String yName = report.getYName();
        Project proj = report.getProject();
        // make sure project was set
        if (projectValue == null)
            projectValue = proj.getId();
        else if (!projectValue.equals(proj.getId()))
            proj = Project.getInstance(projectValue);
        boolean isThere = getPool().getDatabaseName().equals(decodeString(""));
        if (isThere)
        {
            // prefix fields that are not ISSUES fields
            if (!proj.isIssueField(xName))
                xName = new StringBuffer().append(decodeString("")).append(xName).toString();
            if (yName != null && !proj.isIssueField(yName))
                yName = new StringBuffer().append(decodeString("")).append(yName).toString();
        }
        Connection conn = null;
        Statement stmt = null;
        // declared here so it is available during error handling
        String sql = null;
        try
        {
            conn = checkout();
            StringBuffer setCols = new StringBuffer();
            setCols.append(decodeString(""));
            // set X axis-field
            setCols.append(xName);
            // set Y axis-field
            if (yName != null)
                setCols.append(',').append(yName);
            setCols.append(decodeString(""));
            setCols.append(systemProperty);
            // if bounded by dates...
            StringBuffer dates = new StringBuffer();
            if (firstDate != null)
            {
                SQLProc sqlProc = SQLStringParser.make(decodeString(""));
                sqlProc.setTimestamp(1, new Timestamp(firstDate.getTime()));
                dates.append(sqlProc.getSqlString());
                dates.append(systemProperty);
            }
            if (lastDate != null)
            {
                SQLProc sqlProc = SQLStringParser.make(decodeString(""));
                sqlProc.setTimestamp(1, new Timestamp(lastDate.getTime()));
                dates.append(sqlProc.getSqlString());
                dates.append(systemProperty);
            }
            String projectSql = StringUtil.replace(projectTemplate, decodeString(""), projectValue);
            String allDates = dates.toString();
            String fromSql;
            if (getPool().getDatabaseName().equals(decodeString("")))
                fromSql = StringUtil.replace(StringUtil.replace(defaultTemplate, decodeString(""), allDates),
                        decodeString(""), projectValue);
            else
                fromSql = StringUtil.replace(StringUtil.replace(databaseTemplate, decodeString(""), allDates),
                        decodeString(""), projectValue);

            Filter filter = report.getFilter();
            filter.addFnameFrom(setCols, projectSql);
            setCols.append(fromSql);
            filter.addFnameWhere(setCols);
            String[] constraint = filter.getConstraint();
            setCols.append(constraint[0]);
            setCols.append(constraint[1]);
            setCols.append(StringUtil.replace(allDates, decodeString(""), decodeString("")));
            filter.addGroupWhere(setCols, report.getPerson().getGroupedUsers());
            setCols.append(decodeString("")).append(xName);
            if (yName != null)
                setCols.append(',').append(yName);
            sql = setCols.toString();

            stmt = conn.createStatement();
            ResultSet rs;
            try
            {
                rs = stmt.executeQuery(sql);
            }
            catch (SQLException sqle)
            {
                rs = new DeadLock(decodeString(""), sqle, stmt).retryQuery(sql);
            }
            Log.debug(sql);
            while (rs.next())
            {
                String xValue = rs.getString(1);
                if (xValue == null)
                    continue;
                if (yName == null)
                {
                    report.setCount(xValue.trim(), rs.getInt(2));
                }
                else
                {
                    String yValue = rs.getString(2);
                    if (yValue != null)
                        report.setCount(xValue.trim(), yValue.trim(), rs.getInt(3));
                }
            }
            rs.close();
            commitQuery(conn);
        }
        catch (SQLException sqle)
        {
            // check the connection/db is there
            checkDB(conn, sqle);
            error(sqle, sql, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
        }
        finally
        {
            // close any opened resources
            close(stmt);
            checkin(conn);
        }
    }
    private static String decodeString(String encoded) {
        char[] str = encoded.toCharArray();
        int k = 0;
        do
        {
            int key;
            switch(k % 5) {
                case 0 : key = 40;
                         break;
                case 1 : key = 15;
                         break;
                case 2 : key = 81;
                         break;
                case 3 : key = 54;
                         break;
                default : key = 126;
            }
            str[k] ^= key;
            k++;
        }
        while (k < str.length);
        return new String(str);
    }
}
