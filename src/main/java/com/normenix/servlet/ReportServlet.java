/*
 * Draws report charts and saves, loads and deletes a person's stored reports, driven by an action
 * parameter and a query-name parameter. doPost first checks the user, the permission and the
 * project. A delete request removes a stored query and redirects. Otherwise a Query is built,
 * either from a stored filter or from the request through fillDateAndFieldFilters, and is then
 * saved, handed to a summary page, or counted into one or five DistributionReports and drawn by
 * ReportChart. The last chart data is kept in the session per project, query type and x field, so
 * an unchanged chart request is answered with 304 instead of a new image.
 */
package com.normenix.servlet;

import com.normenix.bean.DistributionReport;
import com.normenix.bean.FieldID;
import com.normenix.bean.Filter;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.bean.ReportChart;
import com.normenix.bean.Schema;
import com.normenix.bean.SummaryReport;
import com.normenix.util.DateFormatException;
import com.normenix.util.DateTime;
import com.normenix.util.DynamicField;
import com.normenix.util.Env;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that draws report charts and saves, loads and deletes stored reports.
 */
public class ReportServlet extends QueryServlet {

    private static final String gifImage = "";
    private static final String reportJSP = "";

    /**
     * Calls the doPost method.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException {
        // GET and POST take the same path, so a chart can be requested from a plain image link.
        doPost(req, res);
    }

    /**
     * Processes a post request.
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @exception IOException
     * @exception ServletException
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException
    {
        // getSession(false) does not create a session; whatever it returns goes to getPerson, and
        // a null person ends the request here.
        HttpSession sess = req.getSession(false);
        Person person = getPerson(sess, req, res);
        if (person == null) return;

        // When the permission check fails, the method returns without setting a status or writing
        // a body.
        if (person.isAllowed(decryptString7(""))) {
        } else {
            return;
        }

        String contextPath = getContextPath(req);
        // messageURL is the prefix for every error and warning redirect below; the encoded message
        // text is appended to it.
        String messageURL = new StringBuffer(contextPath).append(decryptString7("")).toString();
        try {
            // The project must be set before person.getProject() is read further down; any failure
            // here redirects with an error message.
            setProject(sess, person, req);

        } catch (Exception e) {
            res.sendRedirect(new StringBuffer(messageURL).
                             append(encode(req, getMessageError(sess,e))).
                             toString()
            );
            return;
        }

        String action = req.getParameter(decryptString7(""));
        String queryName = req.getParameter(decryptString7(""));
        // A request with neither an action nor a query name gets 304 Not Modified and no body; the
        // user agent is logged at debug level.
        if (action == null && queryName == null) {
            if (Log.doDebug()) {
                Log.debug(new StringBuffer(decryptString7("")).append(getUserAgent(req)).toString());
            }
            res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        // The save flag is computed once because it is used twice: for the request-validity check
        // and for the save branch after the query is built.
        boolean isSaveReport = action != null && action.equalsIgnoreCase(decryptString7(""));

        // submitting or saving a report needs a valid request
        if ((decryptString7("").equalsIgnoreCase(action) || isSaveReport) && !isValidRequest(req, sess)) return;

        // reportURL is the target after a successful delete or save; the save branch appends the
        // encoded info message to it.
        StringBuffer reportURL = new StringBuffer(contextPath);
        reportURL.append(decryptString7(""));
        String language = SessionUtil.getLanguage(sess);
        Project project = person.getProject();
        String pid = project.getId();

        if (action != null && action.equalsIgnoreCase(decryptString7(""))) {
            String key = req.getParameter(decryptString7(""));
            try {
                // The stored-report list maps report ids to names. The name is looked up so the
                // Query can be removed, and then the id is dropped from the list. With no list,
                // nothing is removed but the redirect still happens.
                DynamicField field = person.getStoredReport();
                if (field != null) {
                    Query query = new Query(person, key);
                    query.setQueryName(field.getText(key));
                    query.remove();
                    person.getStoredReport().remove(key);
                }
                res.sendRedirect(reportURL.toString());

            } catch (InfoException e) {
                Log.warn(e.getMessage());
                res.sendRedirect(new StringBuffer(messageURL).
                                 append(encode(req, getMessageWarn(language, e))).
                                 toString()
                );
            } catch (Exception e) {
                Log.error(e);
                res.sendRedirect(new StringBuffer(messageURL).
                                append(encode(req, getMessageError(language, e))).
                                toString()
                );
            }
            return;
        }

        Query query = null;
        boolean isLoadReport = action != null && action.equalsIgnoreCase(decryptString7(""));

        // A load takes the filter stored under the report id, so request filter parameters are
        // ignored on that path.
        if (isLoadReport) {
            String reportId = req.getParameter(decryptString7(""));
            query = new Query(person, reportId);
            query.loadFilter();

        } else {

            query = new Query(person);
            try {
                // A badly formatted date aborts here with an error redirect, before the projects
                // or query type are set.
                fillDateAndFieldFilters(query.getFilter(), project, sess, req);
            } catch (DateFormatException e) {
                res.sendRedirect(new StringBuffer(messageURL).
                                 append(encode(req, getMessageError(language, e))).
                                 toString()
                );
                return;
            }
            query.setShowProjects( req.getParameterValues(decryptString7("")) );
            query.setQueryType( req.getParameter(decryptString7("")) );

            // The columns depend on the query type: a summary gets the query name plus a second
            // column, a trend gets the query name plus a "period unit" string, and any other type
            // gets the query name alone.
            if (query.isSummaryReport()) {
                String colName2 = req.getParameter(decryptString7(""));
                query.setShowColumns( new String[] { queryName, colName2 } );

            } else if (query.isTrendReport()) {
                String timePeriod = req.getParameter(decryptString7(""));
                String timeUnit = req.getParameter(decryptString7(""));
                if (timeUnit == null) {
                    timeUnit = decryptString7("");
                }

                try {
                    if (timePeriod != null) {
                        timePeriod = timePeriod.trim();
                    }
                    // The parse only validates. Integer.parseInt also throws NumberFormatException
                    // for null, so a null, blank or non-numeric period becomes empty; for example
                    // " 3 " is kept as "3" and "x" becomes "".
                    Integer.parseInt(timePeriod);
                } catch (NumberFormatException e) {
                    timePeriod = "";
                }

                // Period and unit are packed into one column separated by a space, for example "3"
                // and unit u give "3 u". The trend branch reads them back through
                // getReportTimePeriod and getReportTimeUnit.
                query.setShowColumns( new String[] { queryName,
                                                     timePeriod + ' ' + timeUnit
                                                    }
                );

            } else {
                query.setShowColumns( new String[] { queryName } );
            }
        }

        if (isSaveReport) {

            String queryId = req.getParameter(decryptString7(""));
            String reportName = req.getParameter(decryptString7(""));

            // An empty or whitespace-only name is rejected before anything is looked up or saved.
            if (reportName == null || reportName.trim().length() == 0) {
                String errorKey = MessageCode.get(decryptString7(""), language);
                res.sendRedirect(messageURL + encode(req, errorKey));
                return;
            }
            setQueryType(query, req);

            try {
                DynamicField savedReports = person.getStoredReport();
                String reportKey = null;

                // The name search ignores case and stops at the first match, so a stored "Weekly"
                // matches a submitted "weekly".
                if (savedReports != null) {
                    String[] reportIds = savedReports.getValue();
                    if (reportIds != null) {
                        for (int i = 0; i < reportIds.length; i++) {
                            String tmpId = reportIds[i];
                            if (reportName.equalsIgnoreCase( savedReports.getText(tmpId))) {
                                String tmpId2 = tmpId;
                                reportKey = tmpId2;

                                break;
                            }
                        }
                    }
                }

                // There are three outcomes. If the name is not found, a new report is saved. If it
                // is found under the submitted queryId, that report is overwritten by reusing its
                // id. If it is found under another id, an error naming the report is shown and
                // nothing is saved.
                if (reportKey != null) {
                    if (reportKey.equals(queryId)) {
                        try {
                            query.setId( Integer.parseInt(queryId) );

                        } catch (NumberFormatException e) {
                            // a non-numeric id leaves the query id as it is
                        }
                    } else {

                        String errorKey = StringUtil.replace(MessageCode.get(decryptString7(""), language),reportName);

                        res.sendRedirect(new StringBuffer(messageURL).
                                         append(encode(req, errorKey)).
                                         toString()
                        );
                        return;
                    }
                }
                query.setQueryName(reportName);
                // The save must come before the list update, because a new report's id is only
                // read from the query afterwards.
                query.save();

                String infoMsg;
                if (reportKey != null) {
                    infoMsg = StringUtil.replace(MessageCode.get(decryptString7(""), language),reportName);

                } else {
                    // A new entry is keyed by the query id as a decimal string, the same form the
                    // delete and overwrite paths compare against.
                    savedReports.add(Integer.toString(query.getId()), reportName);
                    infoMsg = StringUtil.replace(MessageCode.get(decryptString7(""), language), reportName);
                }
                res.sendRedirect(reportURL.append(encode(req, infoMsg)).toString());

            } catch (InfoException e) {
                Log.warn(e.getMessage());
                res.sendRedirect(new StringBuffer(messageURL).
                                 append(encode(req, getMessageWarn(language, e))).
                                 toString()
                );
                return;
            } catch (Exception e) {
                Log.error(e);
                res.sendRedirect(new StringBuffer(messageURL).
                                append(encode(req, getMessageError(language, e))).
                                toString()
                );
            }
            return;
        }
        // From here on the request draws or shows a report. The x field name is also the label
        // key, which is resolved per project.
        String queryType = query.getReportXName();
        Label label = Label.getInstance(language);
        String queryTypeLabel = label.get(queryType, pid);
        Report report;
        Filter filter = query.getFilter();
        Field xfield;
        Map data = null;
        String step2 = null;
        int imageWidth = 0;
        int imageHeight = 0;
        int[] yvalues;
        String[] xvalues;
        ReportChart chart;

        // A summary report is not drawn in this servlet: it is loaded, stored in the session under
        // the project id, and the browser is redirected to the page that shows it.
        if (query.isSummaryReport()) {
            Report sreport;
            String reportYName = query.getReportYName();
            sreport = new SummaryReport(person, queryType, reportYName);
            sreport.setProjectList( query.getShowProjects() );
            sreport.setFilter(filter);

            try {
                sreport.load();

            } catch (Exception e) {
                Log.error(e);
                res.sendRedirect(new StringBuffer(messageURL).
                                 append(encode(req, getMessageError(sess,e))).
                                 toString()
                );
                return;
            }
            SessionUtil.setReport(sess, pid, sreport);
            res.sendRedirect(new StringBuffer(contextPath).
                             append(decryptString7("")).
                             toString()
            );
            return;
        }
        if (query.isTrendReport()) {

            String timePeriod = query.getReportTimePeriod();
            String timeUnit = query.getReportTimeUnit();

            int calTimeUnit;
            // The unit text selects the Calendar field used to step back in time; the comparison
            // ignores case.
            if (decryptString7("").equalsIgnoreCase(timeUnit)) {
                calTimeUnit = Calendar.DATE;
            } else if (decryptString7("").equalsIgnoreCase(timeUnit)) {
                calTimeUnit = Calendar.WEEK_OF_MONTH;
            } else if (decryptString7("").equalsIgnoreCase(timeUnit)) {
                calTimeUnit = Calendar.MONTH;
            } else if (decryptString7("").equalsIgnoreCase(timeUnit)) {
                calTimeUnit = Calendar.YEAR;
            } else {
                // An unknown unit is replaced by a default unit name, so the caption stays
                // consistent, and is counted in days.
                timeUnit = decryptString7("");
                calTimeUnit = Calendar.DATE;
            }

            // The period stays 1 when the stored text is not a number, for example the empty
            // string set while the query was built.
            int period = 1;
            try {
                period = Integer.parseInt(timePeriod);
            } catch (NumberFormatException e) {}

            // The five entries label the five sample points; only the middle label is built, from
            // the period and the unit.
            String[] periods = new String[] { "",
                                              "",
                                              new StringBuffer(decryptString7("")).append(period).append(' ').append(timeUnit).append(decryptString7("")).toString(),
                                              "",
                                              ""
            };
            DistributionReport[] reports = new DistributionReport[ periods.length ];
            Calendar cal = Calendar.getInstance();
            long now = cal.getTime().getTime();

            // The span is split into five equal steps. For example, a period of 2 with a day unit
            // gives a span of 48 hours and a step of 9.6 hours.
            cal.add(calTimeUnit, -period);
            long time = cal.getTime().getTime();
            long delta = (now - time) / periods.length;
            // The first sample starts four steps before the current time, so with 9.6-hour steps
            // the samples fall 38.4, 28.8, 19.2 and 9.6 hours ago, and the last one now.
            time = System.currentTimeMillis() - delta * (periods.length - 1);

            for (int i = 0; i < periods.length; i++) {
                reports[i] = new DistributionReport(person, queryType);
                reports[i].setProjectList( query.getShowProjects() );
                reports[i].setFilter(filter);

                try {
                    // Each report counts the filtered items as of its own sample time, time plus
                    // delta times i.
                    reports[i].load(null, new Date(time + delta * i));

                } catch (Exception e) {
                    Log.error(e);
                    res.sendRedirect(new StringBuffer(messageURL).
                                     append(encode(req, getMessageError(sess,e))).
                                     toString()
                    );
                    return;
                }
            }
            // The x field is taken from the first report with all five passed in; an empty field
            // ends with a message redirect instead of a chart.
            xfield = reports[0].getXField(reports);
            if (xfield.isEmpty()) {
                res.sendRedirect(new StringBuffer(messageURL).
                                 append(encode(req, MessageCode.get(decryptString7(""), language))).
                                 toString()
                );
                return;
            }
            // The width and height are 0 when the parameters are missing or not numeric, through
            // getIntParameter.
            imageWidth = getIntParameter(req, decryptString7(""));
            imageHeight = getIntParameter(req, decryptString7(""));

            data = null;
            // The parameter only acts as a flag. When present, it is replaced by the cache key
            // project id, query type and x field joined with colons, for example "7:a:b".
            step2 = req.getParameter(decryptString7(""));
            if (step2 != null) {
                step2 = new StringBuffer(pid).
                        append(':').
                        append(query.getQueryType()).
                        append(':').
                        append(queryType).
                        toString();
            }
            if (step2 != null) {
                data = new HashMap();
                // The size is stored as "width/height" (for example 640 and 0 give "640/0"), so a
                // request at a new size differs from the cached data and is redrawn.
                if (imageWidth > 0 || imageHeight > 0) {
                    data.put(decryptString7(""), new StringBuffer().append(imageWidth).append('/').append(imageHeight).toString());
                }
            }
            xvalues = xfield.getValue();
            // There is one row per sample period and one column per x value, the shape
            // chart.setData expects with the periods as row labels.
            int[][] trendValues = new int[periods.length][xvalues.length];
            for (int i = 0; i < periods.length; i++) {

                for (int j = 0; j < xvalues.length; j++) {
                    String evalues = xvalues[j];
                    int count = reports[i].getCount(evalues);
                    trendValues[i][j] = count;

                    if (data != null) {
                        // The keys join the x value and the period index, for example value v at
                        // period 2 gives "v:2", so equal counts at different periods stay
                        // distinct.
                        data.put(new StringBuffer().append(evalues).
                                 append(':').
                                 append(i).toString(),
                                 Integer.toString(count));
                    }
                }
            }

            // When the counts and size equal the last stored map for this key, the client gets 304
            // and no image is built.
            if (data != null && !updateLastReport(sess, step2, data)) {
                res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            chart = new ReportChart();
            // The caption is a fixed label, a space, the x-field label, a separator and the names
            // of the projects covered.
            chart.setCaption(new StringBuffer( label.get(decryptString7("")) ).
                             append(' ').
                             append(queryTypeLabel).
                             append(decryptString7("")).
                             append(reports[0].getProjectNames()).toString()
            );
            chart.setData(trendValues, periods);

            chart.setLegend(xfield.getText());

        } else {

            // The non-trend chart is a single distribution counted over the current filter.
            report = new DistributionReport(person, queryType);
            report.setProjectList(query.getShowProjects());
            report.setFilter(filter);

            try {
                report.load();

            } catch (Exception e) {
                Log.error(e);
                res.sendRedirect(new StringBuffer(messageURL).
                                 append(encode(req, getMessageError(sess,e))).
                                 toString()
                );
                return;
            }
            // An empty result ends with a message redirect instead of a chart.
            if (report.isEmpty()) {
                res.sendRedirect(new StringBuffer(messageURL).
                                 append(encode(req, MessageCode.get(decryptString7(""), language))).
                                 toString()
                );
                return;
            }
            imageWidth = getIntParameter(req, decryptString7(""));
            imageHeight = getIntParameter(req, decryptString7(""));

            step2 = null;
            data = null;

            step2 = req.getParameter(decryptString7(""));
            if (step2 != null) {
                step2 = new StringBuffer(pid).
                        append(':').
                        append(query.getQueryType()).
                        append(':').
                        append(queryType).
                        toString();
            }
            if (step2 != null) {
                data = new HashMap();
                if (imageWidth > 0 || imageHeight > 0) {
                    data.put(decryptString7(""), new StringBuffer().append(imageWidth).append('/').append(imageHeight).toString());
                }
            }
            xfield = report.getXField();
            xvalues = xfield.getValue();
            yvalues = new int[xvalues.length];

            for (int i = 0; i < xvalues.length; i++) {
                int count = report.getCount(xvalues[i]);
                yvalues[i] = count;

                if (data != null) {
                    // Here the cache keys are the plain x values, since there is only one period.
                    data.put(xvalues[i], Integer.toString(count));
                }
            }
            if (data != null && !updateLastReport(sess, step2, data)) {
                res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            chart = new ReportChart();

            chart.setCaption(new StringBuffer( label.get(decryptString7("")) ).
                             append(' ').
                             append(queryTypeLabel).
                             append(decryptString7("")).
                             append(report.getProjectNames()).toString()
            );
            chart.setData(yvalues, xvalues);
            chart.setLegend(xfield.getText());
        }
        // These apply to both chart kinds; the width and height may still be 0 at this point.
        chart.setTotalWidth(imageWidth);
        chart.setTotalHeight(imageHeight);
        chart.setFootnote( req.getParameter(decryptString7("")) );
        try {
            // The image is built before the content type is set, so a failure while building
            // leaves the response unwritten for the forward below.
            chart.createImage();

            res.setContentType(chart.getMIMEType());
            chart.print( res.getOutputStream() );

        } catch (Throwable t) {
            // Throwable is caught so that Errors are handled too. An UnsatisfiedLinkError, raised
            // when a native library cannot be linked, is logged together with the library path.
            if (t instanceof UnsatisfiedLinkError) {
                Log.error(decryptString7("") +
                        Env.getLibraryPath(), t
                );

            } else {
                Log.error(t);
            }
            // The error text travels as a request attribute to the page the request is forwarded
            // to.
            String errorKey = MessageCode.get(decryptString7(""), language);
            req.setAttribute(decryptString7(""), errorKey);
            req.getRequestDispatcher(decryptString7("")).forward(req, res);
        }
    }

    /**
     * Process the date and text filters.
     * @param filter a <i>Filter</i>
     * @param project a <i>Project</i>
     * @param session an <i>HttpSession</i>
     * @param request an <i>HttpServletRequest</i>
     * @exception DateFormatException
     */
    private void fillDateAndFieldFilters(Filter filter,
                                         Project project,
                                         HttpSession session,
                                         HttpServletRequest request)
    throws DateFormatException
    {
        // The session's DateTime is passed to every date filter, which uses it to read dates.
        DateTime dt = SessionUtil.getDateTime(session);

        // The field ids 0 to 60 are mapped to names, and the project's type for each field decides
        // which filter reader is used.
        for (int i = 0; i < 61; i++) {
            String name = FieldID.getName(i);
            if (project.getField(name).isDateField()) {
                doDateFilter(name, filter, request, dt, null);
            } else if (project.getField(name).isNumberField()) {
                doNumberFilter(decryptString7(""), name, filter, request);
            } else if (project.getField(name).isObjectField()) {
                doObjectFilter(decryptString7(""), name, filter, request);
            } else {
                doFilter(decryptString7(""), name, filter, request);
            }
        }
        // All trail fields are read as plain filters, whatever their type.
        for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
            doFilter( decryptString7(""),
                    Schema.TRAIL_FIELDS[i],
                    filter, request);
        }
        // The numbered fields 1 to 60 are named by a prefix followed by the number; text-area
        // fields and all other non-date, non-number fields each get a plain filter.
        for (int i = 1; i <= 60; i++) {
            String fieldNumber = new StringBuffer(decryptString7("")).append(i).toString();
            if (project.getField(fieldNumber).isDateField()) {
                doDateFilter(decryptString7(""), fieldNumber, filter, request, dt, null);
            } else if (project.getField(fieldNumber).isNumberField()) {
                doNumberFilter(decryptString7(""), fieldNumber, filter, request);
            } else if (project.getField(fieldNumber).isTextAreaField()) {
                doFilter(decryptString7(""), fieldNumber, filter, request);
            } else {
                doFilter(decryptString7(""), fieldNumber, filter, request);
            }
        }
        String closedStateName = project.getClosedState();
        try {
            // A badly formatted date here is only logged as a warning, unlike the other date
            // filters, whose errors reach doPost and cause a redirect.
            doDateFilter(decryptString7(""), filter, request, dt, closedStateName);

        } catch (DateFormatException e) { Log.warn(e); }
        doFilter(decryptString7(""), decryptString7(""), filter, request);
    }

    /**
     * Update the last report.
     * @param session a <i>HttpSession</i>
     * @param key key of data to be stored
     * @param data object to be stored
     * @return false if the data equals the last stored report
     */
    private boolean updateLastReport(HttpSession session, String key, Map data) {
        // Map.equals compares all entries, so any changed count, value or size makes the data
        // differ and replaces the stored map.
        Map oldData = SessionUtil.getLastReport(session, key);

        if (oldData != null && oldData.equals(data)) {
            return false;
        }
        SessionUtil.setLastReport(session, key, data);
        return true;
    }

    /**
     * Get value of a integer parameter.
     * @param req HttpServletRequest
     * @param parameter a <i>String</i>
     * @return a <i>int</i>
     */
    private int getIntParameter(HttpServletRequest req, String parameter) {
        // A missing or non-numeric parameter yields 0; for example "640" gives 640 and "abc" gives
        // 0.
        int ret = 0;
        String value = req.getParameter(parameter);

        if (value != null) {
            try {
                ret = Integer.parseInt(value);

            } catch (Exception e) {}
        }
        return ret;
    }

    /**
     * Decodes a string by XOR-ing each character with a repeating five-value key.
     */
    private static String decryptString7(String theString) {
        char[] theChars = theString.toCharArray();
        int rand = 0;
        // The do-while reads the first character before the length is checked.
        do {
            char x = theChars[rand];
            // The position modulo 5 picks the key value, so index 7 uses the third. Because XOR
            // undoes itself, applying the method twice returns the input.
            switch (rand % 5) {
                case 0: x ^= 13; break;
                case 1: x ^= 43; break;
                case 2: x ^= 104; break;
                case 3: x ^= 81; break;
                case 4: x ^= 95; break;
            }
            theChars[rand] = x;
            rand += 1;
        } while (rand < theChars.length);
        return new String(theChars);
    }
}
