/*
 * Turns query-form submissions into stored or executed issue queries. It dispatches on an action
 * parameter to load, delete or save a stored query, to write a dependent field's option list, or
 * to build a query from form fields. GET is forwarded to doPost only when the Referer matches. The
 * build path clears the Query's Filter and lets the do*Filter helpers add condition fragments,
 * with bound values taken from request parameters named after each field. It then writes an HTML
 * table, or stores the query per project via SessionUtil and redirects; quick-query text is parsed
 * for issue numbers instead.
 */
package com.normenix.servlet;

import com.normenix.bean.FieldID;
import com.normenix.bean.Filter;
import com.normenix.bean.Group;
import com.normenix.bean.Issue;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryUtil;
import com.normenix.bean.Schema;
import com.normenix.bean.Sorter;
import com.normenix.util.DateFormatException;
import com.normenix.util.DateParser;
import com.normenix.util.DateTime;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.NumberFormater;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Helpers such as getPerson, setProject, isValidRequest, encode, postError and the message and URL
 * builders are not declared here and come from BaseServlet.
 */
public class QueryServlet extends BaseServlet {

    private static final String placeholderTextZ = "";
    private static final String placeholderTextA = "";
    private static final String placeholderTextB = "";

    protected static final String placeholderTextC = "";
    protected static final String placeholderTextD = "";
    protected static final String placeholderTextE = "";
    protected static final String placeholderTextF = "";
    protected static final String placeholderTextG = "";
    protected static final String placeholderTextH = "";
    protected static final String placeholderTextI = "";

    /**
     * Read once when the class is initialised, from a JVM system property; in doDateFilter and
     * applyRelativeDateFilter it is spliced into the condition text for the closed-state date
     * field, right after the quoted closedState.
     */
    private static final String systemSetting = System.getProperty(unscrambleString(""));

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        // A GET is served only when the Referer contains either a fixed fragment or the
        // context-path-based redirect source; a missing Referer or any other one gets
        // methodNotAllowed, and accepted GETs run exactly the same code as POST.
        String referer = getReferer(request);
        String redirectFrom = getContextPath(request) + unscrambleString("");
        if (referer == null || (referer.indexOf(unscrambleString("")) == -1 &&
                                referer.indexOf(redirectFrom) == -1))
            methodNotAllowed(request, response);
        else doPost(request, response);
    }


    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        // getSession(false) never creates a session, so session may be null here; it is handed on
        // to getPerson and SessionUtil unchanged.
        HttpSession session = request.getSession(false);

        // The action comes from a request parameter, not from the URL path. targetForVerification
        // is non-null only for one particular action and is passed to getPerson so that action can
        // be treated differently when the person is resolved.
        String pathInfo = request.getParameter(unscrambleString(""));
        String targetForVerification = pathInfo != null && pathInfo.equalsIgnoreCase(unscrambleString(""))
                                       ? unscrambleString("") : null;
        Person person = getPerson(session, request, response, targetForVerification);
        // When no Person is resolved, nothing more is written here; any response for that case is
        // left to getPerson.
        if (person == null) return;

        // The permission check runs only when hasRequestTarget is true. A person lacking the
        // permission gets an early return with no redirect written by this method.
        boolean validPath = hasRequestTarget(pathInfo, request.getParameter(unscrambleString("")));
        if (validPath && !person.isAllowed(unscrambleString(""))) return;
        // Two specific actions must also pass isValidRequest before anything changes; a failed
        // check simply returns.
        boolean requiresValidation = unscrambleString("").equalsIgnoreCase(pathInfo);
        if (requiresValidation || unscrambleString("").equalsIgnoreCase(pathInfo)) {
            if (!isValidRequest(request, session)) return;
        }
        String contextPath = getContextPath(request);

        // Three independent buffers, so appending a message to one never alters the others;
        // doneURL and errorURL get an encoded message appended at most once per request because
        // every branch returns or ends after its redirect.
        StringBuffer doneURL    = new StringBuffer(contextPath).append(unscrambleString("")),
                     displayURL = new StringBuffer(contextPath).append(unscrambleString("")),
                     errorURL   = new StringBuffer(contextPath).append(unscrambleString(""));

        // When an earlier component put the query text into a request attribute, the project and
        // current report are taken from attributes too. Otherwise they come from parameters, and
        // setProject reads the request itself.
        String  currentReport = request.getParameter(unscrambleString("")),
                query = (String)request.getAttribute(unscrambleString(""));
        try {
            if (query != null) {
                setProject(session, person, (String)request.getAttribute(unscrambleString("")));
                currentReport = (String)request.getAttribute(unscrambleString(""));
            } else {
                query = request.getParameter(unscrambleString(""));
                setProject(session, person, request);
            }
        } catch (Exception e) {
            // Any failure while selecting the project sends the user to the error page with a
            // message built from the exception, before projectId is read.
            response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
            return;
        }

        // Read only after setProject, so it reflects the project just selected by this request.
        String projectId = person.getProjectId();

        // With neither quick-query text nor an action there is nothing to do, so an error message
        // is posted through the done URL.
        if (query == null && pathInfo == null) {
            postError(session , request, response, doneURL, unscrambleString(""));
            return;
        }

        // Appends the current report to the display URL, so the redirects below return the user to
        // the report they came from.
        if (currentReport != null) {
            displayURL.append(unscrambleString("")).append(currentReport);
        }

        String requestId = request.getParameter(unscrambleString(""));

        // Load action: a Query built from the person and the requested id replaces the session
        // query for this project. The else-if chain ends the method, so no return is needed after
        // the redirect.
        if (unscrambleString("").equalsIgnoreCase(pathInfo)) {
            SessionUtil.setQuery(session, projectId, new Query(person, requestId));
            response.sendRedirect(displayURL.toString());
        }

        else if (unscrambleString("").equalsIgnoreCase(pathInfo)) {
            // Delete action. The stored query is only removed when the person has a stored-query
            // list. The query is named from that list before remove(), and is then dropped from
            // the list and from the person's default or session query by removeStoredQuery.
            try {
                DynamicField selectedQueryList = person.getStoredQuery();
                if (selectedQueryList != null) {
                    Query q = new Query(person, requestId);
                    q.setQueryName(selectedQueryList.getText(requestId));
                    q.remove();
                    person.getStoredQuery().remove(requestId);

                    removeStoredQuery(requestId, person, session);
                }

                response.sendRedirect(doneURL.toString());
            } catch (InfoException e) {
                Log.warn(e.getMessage());
                response.sendRedirect(errorURL.append(encode(request, getMessageWarn(session, e))).toString());
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
            }
        }

        else if (unscrambleString("").equalsIgnoreCase(pathInfo)) {

            // Save action: the parameter holds the name to save under. A missing name and a blank
            // name each produce their own error message, sent by the redirect after the if-chain.
            String codeGroup = request.getParameter(unscrambleString(""));
            String message;
            if (codeGroup == null) {
                message = MessageCode.get(unscrambleString(""), SessionUtil.getLanguage(session));
            } else if (codeGroup.trim().length() == 0) {
                message = MessageCode.get(unscrambleString(""), SessionUtil.getLanguage(session));
            } else {
                try {
                    // Only the query currently held in the session for this project can be saved;
                    // without one, the user goes to the error URL with a fixed suffix.
                    Query queryObject = SessionUtil.getQuery(session, projectId);
                    if (queryObject == null) {
                        response.sendRedirect(errorURL.append(unscrambleString("")).toString());
                        return;
                    }

                    // The default and public flags are reset from the submitted form every time,
                    // so an unchecked box clears a flag the query had before.
                    setQueryType(queryObject, request);

                    // Copies the current sort of the session issue list into the query, so the
                    // saved query reopens with the same order. The second sort order stays null
                    // when there is no second sort column.
                    IssueList issueList =  SessionUtil.getIssueList(session, projectId);
                    if (issueList != null) {
                        queryObject.setSortColumn(issueList.getSortColumn());
                        queryObject.setSortColumn2(issueList.getSortColumn2());
                        queryObject.setSortOrder(issueList.isDesc());
                        if (queryObject.getSortColumn2() == null) {
                            queryObject.setSortOrder2(null);
                        } else {
                            queryObject.setSortOrder2(issueList.isDesc2());
                        }
                    }
                    DynamicField qactive = person.getStoredQuery();
                    // Name collision check. If another stored query already has this name and it
                    // is not the session query's own name, saving is refused. For example, with id
                    // 12 stored as "open bugs", saving "Open bugs" from a query named "Mine" is
                    // rejected, but from one named "open bugs" it overwrites. A new name resets
                    // the id to 0, the value forgetQuery treats as no stored query.
                    String id = getExistedQueryId(codeGroup, qactive);
                    if (id != null && !codeGroup.equalsIgnoreCase(queryObject.getQueryName())) {
                        response.sendRedirect(errorURL.append(encode(request, StringUtil.replace(MessageCode.get(unscrambleString(""),
                                       SessionUtil.getLanguage(session)), codeGroup))).toString());
                        return;
                    }
                    if (id == null) queryObject.setId(0);

                    queryObject.setQueryName(codeGroup);
                    queryObject.save();

                    // A default query becomes the person's query. Otherwise forgetQuery clears the
                    // person's default, and the matching session query, if they pointed at this
                    // id.
                    if (queryObject.isDefault()) person.setQuery(queryObject);
                    else forgetQuery(queryObject.getId(), person, session);

                    String doneMessage;
                    // An overwrite only reports success. A new name is also added to the stored
                    // list under the id that save() assigned, so later lookups by
                    // getExistedQueryId find it.
                    if (id != null) {
                        doneMessage = StringUtil.replace(MessageCode.get(unscrambleString(""), SessionUtil.getLanguage(session)), codeGroup);
                    } else {
                        qactive.add(Integer.toString(queryObject.getId()), codeGroup);
                        doneMessage = MessageCode.get(unscrambleString(""), SessionUtil.getLanguage(session));
                        doneMessage = StringUtil.replace(doneMessage, codeGroup);
                    }

                    response.sendRedirect(doneURL.append(encode(request, doneMessage)).toString());
                } catch (InfoException e) {
                  Log.warn(e.getMessage());
                  response.sendRedirect(errorURL.append(encode(request, getMessageWarn(session, e))).toString());
                } catch (Exception e) {
                  Log.error(e);
                  response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
                }
                // The return keeps the error redirect after the if-chain from running once a save
                // has been attempted.
                return;
            }
            response.sendRedirect(errorURL.append(encode(request, message)).toString());
        }

        else if (unscrambleString("").equalsIgnoreCase(pathInfo)) {
            // Field-options action. An empty selection parameter becomes null before splitting, so
            // makeArray gets null rather than an empty string for "nothing selected". Multiple
            // selected values are separated by ';'.
            String fieldChanged = request.getParameter(unscrambleString(""));
            String fieldSelect = request.getParameter(unscrambleString(""));
            if (fieldSelect != null && fieldSelect.length() == 0) fieldSelect = null;

            String valueChanged = request.getParameter(unscrambleString(""));
            String valueSelect = request.getParameter(unscrambleString(""));
            if (valueSelect != null && valueSelect.length() == 0) valueSelect = null;

            String fieldName = request.getParameter(unscrambleString(""));

            Object selectedValue = null;
            Field result = null;
            String XML = unscrambleString("");
            // If the project cannot produce the field, the failure is logged with the project, the
            // changed field and value with their selections, and the requested field name. result
            // stays null and an option list is still written.
            try {
                result = person.getProject().getField(fieldName, fieldChanged, StringUtil.makeArray(fieldSelect, ';'),
                                                      valueChanged, StringUtil.makeArray(valueSelect, ';'));
            } catch (Exception e) {
                StringBuffer msg = new StringBuffer(unscrambleString("")).append(projectId);
                if (fieldChanged != null && fieldChanged.length() != 0) {
                    msg.append(unscrambleString("")).append(fieldChanged).append(':').append(fieldSelect);
                }
                if (valueChanged != null && valueChanged.length() != 0) {
                    msg.append(unscrambleString("")).append(valueChanged).append(':').append(valueSelect);
                }
                msg.append(unscrambleString("")).append(fieldName);

                Log.error(msg.toString(), e);
            }

            // The reply is text, not a redirect. The field name is HTML-escaped before output, and
            // the option list is built from result with a null selected value, so no option is
            // preselected.
            setTextResponseContentType(request, response);
            PrintWriter out = response.getWriter();
            out.print(unscrambleString(""));
            if (XML != null) {
                out.print(XML);
            }
            out.print(unscrambleString(""));
            out.print(HtmlParser.escapeTag(fieldName));
            out.println(unscrambleString(""));
            out.println(ListMaker.makeOptionList(result, selectedValue));
            out.println(unscrambleString(""));
        } else {
            // Default branch: build a query from the form, or run a quick query. A person without
            // an access code cannot run queries and is sent to the error URL.
            String accessCode = person.getAccessCode();
            if (accessCode == null) {
                response.sendRedirect(errorURL.append(encode(request, MessageCode.get(unscrambleString(""), SessionUtil.getLanguage(session)))).toString());
                return;
            }

            // writeResults is set for one particular action, which writes matching issues straight
            // into the response instead of storing the query in the session.
            Query q = new Query(person, requestId);
            boolean writeResults = unscrambleString("").equals(pathInfo);
            // When an id is given, name and flags are set from the form so the built query keeps
            // the identity of a stored one.
            if ( requestId != null ) {
                q.setQueryName(request.getParameter(unscrambleString("")));
                setQueryType(q, request);
            }
            // The filter is cleared first, so only conditions from this submission apply, whatever
            // the Query was loaded with.
            Filter filter = q.getFilter();
            filter.clear();

            Project project    = person.getProject();
            String closedState = project.getClosedState();

            // Visibility limits come first. One access code restricts a field to the person's own
            // username, and guests are restricted on two fields. Other users get a user-chosen
            // field filter, and only on the form path.
            if (accessCode.equals(unscrambleString(""))) {
                filter.put(unscrambleString(""), new String[] { person.getUsername() });
            } else if (Group.getInstance().isGuest(person.getRoles())) {
                filter.put(unscrambleString(""), new String[] { person.getUsername() });
                filter.put(unscrambleString(""), new String[] { person.getUsername() });
            } else if (query == null) {
                doFilter(unscrambleString(""), unscrambleString(""), filter, request);
            }

            // Projects with the original-author group option add a filter from all values of the
            // multi-valued parameter.
            if (project.getEnableOriginalAuthorGroup()) {
                filter.put(unscrambleString(""), request.getParameterValues(unscrambleString("")));
            }
            if (query == null) {
                doFilter(unscrambleString(""), unscrambleString(""), filter, request);
                // The trail filter combines two conditions parsed from one parameter; see
                // applyTrailFilter.
                applyTrailFilter(filter, request);

                int  fId        = 0;
                boolean date;

                // The session's DateTime drives how the DateParser reads user dates, so the same
                // text can map to different SQL dates for different users.
                DateTime dateTime = SessionUtil.getDateTime(session);
                try {
                    // The three fixed date fields get closedState, which selects the special
                    // column expressions and table fragment in doDateFilter. Only the third call's
                    // result is kept in date; it decides whether the ignore-closed option is
                    // applied, and a bad date in any of them aborts with an error redirect.
                    doDateFilter(unscrambleString(""), filter, request, dateTime, closedState);
                    doDateFilter(unscrambleString(""), filter, request,  dateTime, closedState);
                    date = doDateFilter(unscrambleString(""), filter, request,  dateTime, closedState);
                } catch (DateFormatException e) {
                    response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
                    return;
                }

                // Field ids 0 to 60 are mapped to names by FieldID. Each is dispatched by the
                // project's field type: date, number, object, multi-select, or plain values by
                // default. Date fields here pass a null closedState.
                for (int i = 0; i < 61; i++) {
                    String name = FieldID.getName(i);
                    if (project.getField(name).isDateField()) {
                        try {
                            doDateFilter(name, filter, request, dateTime, null);
                        } catch (DateFormatException e) {
                            response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
                            return;
                        }
                    } else if (project.getField(name).isNumberField()) {
                        doNumberFilter(unscrambleString(""), name, filter, request);
                    } else if (project.getField(name).isObjectField()) {
                        doObjectFilter(unscrambleString(""), name, filter, request);
                    } else if (project.getField(name).isMultiSelectField()) {
                        doMultiSelectFilter(unscrambleString(""), name, filter, request);
                    } else {
                        doFilter(unscrambleString(""), name, filter, request);
                    }
                }

                // Trail fields are always treated as plain value filters, whatever their type.
                for (fId = 0; fId < Schema.TRAIL_FIELDS.length; fId++) {
                    doFilter(unscrambleString(""), Schema.TRAIL_FIELDS[fId], filter, request);
                }

                // Custom fields are numbered 1 to 60, and their names are built from a fixed
                // prefix plus the number. Text-area fields use their own prefix in doFilter,
                // separate from the default case.
                for (fId = 1; fId <= 60; fId++) {
                    String name = unscrambleString("") + fId;
                    if (project.getField(name).isDateField()) {
                        try {
                            doDateFilter(unscrambleString(""), name, filter, request, dateTime, null);
                        } catch (DateFormatException e) {
                            response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
                            return;
                        }
                    } else if (project.getField(name).isNumberField()) {
                        doNumberFilter(unscrambleString(""), name, filter, request);
                    } else if (project.getField(name).isTextAreaField()) {
                        doFilter(unscrambleString(""), name, filter, request);
                    } else {
                        doFilter(unscrambleString(""), name, filter, request);
                    }
                }

                // Three extra free-text filters are parsed straight from their parameters, without
                // the operator handling that doFilter offers.
                applyRequestFilter(unscrambleString(""), unscrambleString(""), filter, request);
                applyRequestFilter(unscrambleString(""), unscrambleString(""), filter, request);
                applyRequestFilter(unscrambleString(""), unscrambleString(""), filter, request);

                // The direct-write action sends the shown columns as one ';'-separated parameter,
                // while the form sends them as repeated values.
                if (writeResults)   {
                    String[] columnValues= StringUtil.makeArray(request.getParameter(unscrambleString("")), ';');
                    q.setShowColumns(columnValues);
                }
                else {
                    String[] columnValues = request.getParameterValues(unscrambleString(""));
                    q.setShowColumns(columnValues);
                }

                // The ignore-closed option is skipped when the third fixed date field produced a
                // condition.
                if (!date) applyIgnoreClosed(q, request);
                // The order's first character is compared with Sorter's ascending and descending
                // markers. Any other first character leaves the query's existing order, and an
                // empty or missing order is ignored.
                q.setSortColumn(request.getParameter(unscrambleString("")));
                String orderString = request.getParameter(unscrambleString(""));
                if (orderString != null && orderString.length() != 0) {
                    if (orderString.charAt(0) == Sorter.getDescAsChar(false)) {
                        q.setSortOrder(false);
                    } else if (orderString.charAt(0) == Sorter.getDescAsChar(true)) {
                        q.setSortOrder(true);
                    }
                }
                // A blank second column is stored as null. Its order is set only when both the
                // column and a non-blank order exist, and is otherwise reset to null.
                String sortColumn2 = request.getParameter(unscrambleString(""));
                if (sortColumn2 != null && sortColumn2.trim().length() != 0) {
                    q.setSortColumn2(sortColumn2);
                } else {
                    q.setSortColumn2(null);
                }

                orderString = request.getParameter(unscrambleString(""));
                if (q.getSortColumn2() != null && orderString != null && orderString.trim().length() != 0) {
                    if (orderString.charAt(0) == Sorter.getDescAsChar(false)) {
                        q.setSortOrder2(false);
                    } else if (orderString.charAt(0) == Sorter.getDescAsChar(true)) {
                        q.setSortOrder2(true);
                    }
                } else {
                    q.setSortOrder2(null);
                }

                // A missing or non-numeric count becomes 0, which writeQueryResults turns into 10
                // rows; for example "abc" or an absent parameter both yield 10.
                String showNumbers = request.getParameter(unscrambleString(""));
                int max = 0;
                if (showNumbers != null) {
                    try {
                        max = Integer.parseInt(showNumbers.trim());
                    } catch (NumberFormatException e) {
                        max = 0;
                    }
                }
                q.setShowNumbers(max);
                q.setShowFullText(request.getParameter(unscrambleString("")));
                q.setShowProjects(request.getParameterValues(unscrambleString("")));

                String LIMIT1 = request.getParameter(unscrambleString(""));
                String LIMIT2 = request.getParameter(unscrambleString(""));
                // an empty value or one starting with "--" means no state is selected
                if (LIMIT1 != null) {
                    // A lone "-" is kept, since both of the first two characters must be '-'.
                    if (LIMIT1.length() == 0) LIMIT1 = null;
                    else if (LIMIT1.length() > 1 && LIMIT1.charAt(0) == '-' && LIMIT1.charAt(1) == '-') LIMIT1 = null;
                }
                if (LIMIT2 != null) {
                    if (LIMIT2.length() == 0) LIMIT2 = null;
                    else if (LIMIT2.length() > 1 && LIMIT2.charAt(0) == '-' && LIMIT2.charAt(1) == '-') LIMIT2 = null;
                }

                q.setShowTimeStateOne(LIMIT1);
                q.setShowTimeStateTwo(LIMIT2);

                // The direct-write action never touches the session query; it returns right after
                // writing the table.
                if (writeResults) {
                    writeQueryResults(session, person, q, request, response);
                    return;
                }
                SessionUtil.setQuery(session, projectId, q);
                response.sendRedirect(displayURL.toString());
            } else {
                // Quick query. With exactly one number, ids up to 99999 redirect at once without
                // loading. Larger ids are loaded first; a failed load leaves issue null and falls
                // through to a keyword filter.
                Set numbers = QueryUtil.parseNumbers(query);
                if (numbers != null && numbers.size() == 1) {
                    int idNumber = ((Integer)numbers.iterator().next()).intValue();

                    Issue issue = null;
                    if (idNumber > 99999) {
                        try {
                            // The loaded issue is cached in the session for the project before the
                            // redirect. An InfoException is silently ignored, and only other
                            // exceptions are logged.
                            issue = Issue.load(project, idNumber);

                            SessionUtil.setIssue(session, projectId, issue);
                        } catch (InfoException e) {
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }

                    // Reached for small ids or successfully loaded large ones. For example, "42"
                    // redirects directly, while "123456" redirects only if Issue.load returned it;
                    // otherwise the text is used as a quick filter below.
                    if (issue != null || idNumber <= 99999) {

                    StringBuffer url = new StringBuffer(contextPath);
                    // Without a current report the issue URL gets its own '?' and project
                    // parameter. With one, the fixed prefix is followed directly by the project
                    // id, and the report is appended as a third parameter.
                    if (currentReport == null) {
                        url.append(unscrambleString(""))
                           .append('?')
                           .append(unscrambleString(""))
                           .append('=')
                           .append(projectId)
                           .append('&')
                           .append(unscrambleString(""))
                           .append('=')
                           .append(idNumber);
                    } else {
                        url.append(unscrambleString(""))
                           .append(projectId)
                           .append('&')
                           .append(unscrambleString(""))
                           .append('=')
                           .append(idNumber)
                           .append('&')
                           .append(unscrambleString(""))
                           .append('=')
                           .append(currentReport);
                    }

                    // Appending the current time makes each redirect URL distinct after a fresh
                    // load.
                    if (issue != null) url.append(unscrambleString("")).append(System.currentTimeMillis());

                    response.sendRedirect(url.toString());
                    return;
                    }
                    // Only reached when a single large id could not be loaded; the text is then
                    // matched as keywords.
                    QueryUtil.doQuickFilter(project, person.getRoles(), filter, query);
                } else if (numbers != null && numbers.size() > 1) {
                    // Several numbers restrict the result to exactly those entry ids, with no
                    // keyword matching.
                    filter.setEntryIds(numbers);
                } else {
                    QueryUtil.doQuickFilter(project, person.getRoles(), filter, query);
                }

                // quick query
                q.setQuickQuery(true);
                // Quick queries are flagged and stored in the session like form queries, then
                // shown on the display page.
                SessionUtil.setQuery(session, projectId, q);
                response.sendRedirect(displayURL.toString());
            }
        }
    }

    /**
     * Writes out the result of the query as an HTML table
     *
     * @param session the session
     * @param person the Person object
     * @param query the Query object holding the query issued
     */
    private void writeQueryResults(HttpSession session,
                                   Person person,
                                   Query query,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
        throws ServletException, IOException {

        // Writes the matching issues as table markup, limited to the query's row count, with a
        // footer for the rows left out.
        String language = SessionUtil.getLanguage(session);

        setTextResponseContentType(request, response);
        PrintWriter out = response.getWriter();

        // A failed list() is swallowed, so errors and empty results both print the no-results
        // message.
        Issue[] issues = null;
        try {
            IssueList issueList = query.list();
            issues = issueList.getIssues();
        } catch (Exception e) {
        }

        if (issues == null || issues.length == 0) {
           out.println(unscrambleString(""));
           out.println(MessageCode.get(unscrambleString(""), language));
           out.println(unscrambleString(""));
           return;
        }

        Project project   = person.getProject();
        String projectId  = project.getId();
        Label label       = Label.getInstance(language);
        DateTime dateTime = SessionUtil.getDateTime(session);

        // Worked example: with count 0 and 25 issues, 10 rows print and the footer reports 15
        // more. With count 40 and 25 issues, the limit is cut to 25 and there is no footer.
        int printItems    = query.getShowNumbers();
        if (printItems == 0) printItems = 10;
        if (printItems > issues.length) printItems = issues.length;

        String[] showColumns = query.getShowColumns();

        out.println(unscrambleString(""));
        out.println(unscrambleString(""));

        // The first header cell is the id label, then one labelled cell per shown column, both
        // resolved for this project and language.
        out.println(unscrambleString("") + label.get(unscrambleString(""), projectId) + unscrambleString(""));
        for (int i = 0; i < showColumns.length; i++) {
            out.println(unscrambleString("") + label.get(showColumns[i], projectId) + unscrambleString(""));
        }
        out.println(unscrambleString(""));

        for (int i = 0; i < printItems; i++) {
            int issueId = issues[i].getId();
            // Rows alternate between two styles: (i / 2) * 2 differs from i only for odd i, for
            // example i = 3 gives 2, so odd rows get the first style.
            String style = unscrambleString("") + ((i / 2) * 2 != i
                         ? unscrambleString("") : unscrambleString("")) + "";
            out.println(unscrambleString("") + style + "");
            // The issue id is written twice into the row's first cell markup.
            out.println(unscrambleString("") + issueId + unscrambleString("") + issueId + unscrambleString(""));
            for (int j = 0; j < showColumns.length; j++) {
                out.println(unscrambleString("") + issues[i].getHtml(showColumns[j], dateTime, project, person) + unscrambleString(""));
            }
            out.println(unscrambleString(""));
        }

        // The footer spans all columns plus the id column and states how many issues were not
        // printed.
        if (printItems < issues.length) {
           out.println(unscrambleString("") + (showColumns.length+1) + unscrambleString("") + (issues.length - printItems) + unscrambleString(""));
        }
    }

    // return existed query ID
    protected String getExistedQueryId(String name, DynamicField qactive) {
        // Anything from the first '(' on is cut before comparing, and trailing spaces before it
        // stay. For example "Open (old)" is matched as "Open ". The match is case-insensitive
        // against each stored id's text, the first match wins, and null is returned when the list
        // or its ids are null.
        int from = name.indexOf('(');
        if (from != -1) name = name.substring(0, from);

        if (qactive != null) {
           String[] ids = qactive.getValue();
           if (ids != null) {
              for (int i = 0; i < ids.length; i++) {
                 if (name.equalsIgnoreCase(qactive.getText(ids[i]))) {
                     return ids[i];
                 }
              }
           }
        }
        return null;
    }

    /**
     * Only the presence of each parameter counts, so any value, even an empty one, sets the flag;
     * absence clears it.
     */
    protected void setQueryType(Query query, HttpServletRequest request) {
        if (request.getParameter(unscrambleString("")) != null) {
            query.setDefault(true);
        } else {
            query.setDefault(false);
        }

        if (request.getParameter(unscrambleString("")) != null) {
            query.setPublic(true);
        } else {
            query.setPublic(false);
        }
    }

    /**
     * An id that is not an integer is ignored silently, so deleting still redirects as done.
     */
    private void removeStoredQuery(String id, Person person, HttpSession session) {
        if (id != null) {
            try {
                int queryId = Integer.parseInt(id);
                forgetQuery(queryId, person, session);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts only for a non-zero id equal to the person's default query. For example, after deleting
     * id 7 while the default is 7, the default is cleared, and the session query is removed too if
     * it also has id 7. Id 0, an unsaved query, never matches.
     */
    private void forgetQuery(int queryId, Person person, HttpSession session) {
        if (queryId != 0 && person.getQuery() != null && queryId == person.getQuery().getId()) {
            person.setQuery(null);
            Query q = SessionUtil.getQuery(session, person.getProjectId());
            if (q != null && queryId == q.getId()) {
                SessionUtil.removeQuery(session, person.getProjectId());
            }
        }
    }

    /**
     * Only the parameter's presence matters; there is no way to turn the option off once the query
     * has set it.
     */
    private void applyIgnoreClosed(Query query, HttpServletRequest request) {
        if (request.getParameter(unscrambleString("")) != null) {
            query.setIgnoreClosed();
        }
    }

    /**
     * If the field's companion parameter is present, the field's value is parsed as free text by
     * applyRequestFilter. Otherwise all of the field's values are passed to QueryUtil with the
     * boolean and relation operators taken from two other companion parameters.
     */
    protected void doFilter(String prefix, String field, Filter filter, HttpServletRequest request) {
        if (request.getParameter(field + unscrambleString("")) != null) {
            applyRequestFilter(prefix, field, filter, request);
        } else {
            String[] stringValues= request.getParameterValues(field);
            applyFilterParts(request.getParameter(field+unscrambleString("")),
                             request.getParameter(field+unscrambleString("")),
                             prefix, field, filter, stringValues);
        }
    }

    /**
     * A thin wrapper; the condition building happens in QueryUtil.doFilter.
     */
    private void applyFilterParts(String boolOperator,
                                  String relationOperator,
                                  String prefix, String fieldName,
                                  Filter filter, String[] stringValues) {
        QueryUtil.doFilter(boolOperator, relationOperator, prefix, fieldName, filter, stringValues);
    }

    /**
     * Builds one condition holding four prefixed references to the field for each counted value,
     * joined by a fixed connector and closed with ')' after the last. For two values that gives
     * opening fragment, block, connector, block, ')'. The whole values array is bound, and nothing
     * is added when the count is 0.
     */
    protected void doMultiSelectFilter(String prefix, String field, Filter filter, HttpServletRequest request) {
        String[]  values = request.getParameterValues(field);
        int allValues = countValues(values);
        if (allValues > 0) {
           StringBuffer condition = new  StringBuffer(unscrambleString(""));
           for (int i = 0; i < allValues; i++) {
              condition.append (prefix).append(field).append(unscrambleString("")).
                          append(prefix).append(field).append(unscrambleString("")).
                          append(prefix).append(field).append(unscrambleString("")).
                          append(prefix).append(field).append(unscrambleString(""));
              if (i == allValues -1)  condition.append(')');
              else condition.append(unscrambleString(""));
           }
           filter.put(condition.toString(), values);
        }
    }

    /**
     * The trimmed value is both the bound value and the display text. Missing or blank input adds
     * no condition.
     */
    protected void doObjectFilter(String prefix, String field, Filter filter, HttpServletRequest request) {
        String objectName = request.getParameter(field);
        if (objectName != null) {
            String objectId = objectName.trim();
            if (objectId.length() > 0) {
                filter.put(prefix + field, new String[] {objectId}, objectId);
            }
        }
    }

    /**
     * Every parsed element except the last is converted from UI number format to database format.
     * The last is left untouched, matching applyTrailFilter, where the list's last element is the
     * condition text rather than a value.
     */
    protected void doNumberFilter(String prefix, String field, Filter filter, HttpServletRequest request) {
        String userInput = request.getParameter(field);
        ArrayList userValues = parseValues(false, prefix + field, userInput);
        if (userValues != null) {
            for (int i = 0; i < userValues.size() - 1; i++) {
                String userInputNumber = (String)userValues.get(i);
                userValues.set(i, NumberFormater.ui2db(userInputNumber));
            }
            addFilterFromList(userValues, userInput, filter, unscrambleString(""));
        }
    }

    /**
     * Uses a fixed default prefix for the column name.
     */
    protected boolean doDateFilter(String field, Filter filter, HttpServletRequest request, DateTime dateTime, String closedState)
        throws DateFormatException {

        return doDateFilter(unscrambleString(""), field, filter, request, dateTime, closedState);
    }

    protected boolean doDateFilter(String prefix, String field, Filter filter,
                                   HttpServletRequest request,
                                   DateTime dateTime, String closedState)
        throws DateFormatException {

        // An empty typed date falls back to the relative-date parameters; see
        // applyRelativeDateFilter.
        String userInput = request.getParameter(field);
        if (userInput == null || userInput.trim().length() == 0) {
            return applyRelativeDateFilter(prefix, field, filter, request, closedState);
        }

        String[] sqlDates = null;

        // The table fragment is used only for the fixed date fields, which pass a closedState;
        // numbered and custom fields pass null and get an empty fragment.
        String table = "";
        if (closedState != null) table = unscrambleString("");

        String operator = comparisonOperator(request.getParameter(field+unscrambleString("")));
        StringBuffer conditionPString;
        // A non-empty operator without a comma means one date compared by that operator, and an
        // invalid operator is logged and adds nothing. A comma, or an empty operator, means a
        // from,to range; an empty operator without a comma throws DateFormatException.
        if (!"".equals(operator) && userInput.indexOf(',') == -1) {
            if (operator == null) {
                Log.warn(new StringBuffer(unscrambleString("")).insert(40, field).append(userInput).toString());
                return false;
            }

            sqlDates = new String[] {DateParser.toSqlDate(userInput, dateTime)};

            conditionPString = new StringBuffer(unscrambleString(""));
            // Three specially named fields get fixed column expressions instead of prefix plus
            // field name. The third embeds the closed state in quotes followed by systemSetting.
            if (field.equalsIgnoreCase(unscrambleString(""))) {
                conditionPString.append(unscrambleString(""));
            } else if (field.equalsIgnoreCase(unscrambleString(""))) {
                conditionPString.append(unscrambleString(""));
            } else if (field.equalsIgnoreCase(unscrambleString(""))) {
                conditionPString.append(unscrambleString(""))
                                .append(closedState)
                                .append('\'')
                                .append(systemSetting)
                                .append(unscrambleString(""));
            } else {
                conditionPString.append(prefix).append(field);
            }

            conditionPString.append(operator);
            conditionPString.append(table);
        } else {
            int commaPos = userInput.indexOf(',');
            if (commaPos == -1 || commaPos > userInput.length() + 6) {
                String message = MessageCode.get(unscrambleString(""),
                                    SessionUtil.getLanguage(request.getSession(false)));
                throw new DateFormatException(message);
            }
            // For input "a,b" the range bounds are "a" and "b", each converted by DateParser in
            // the user's DateTime, and bound in that order against the >= and <= halves.
            String userInputFrom = userInput.substring(0, commaPos);
            String userInputTo = userInput.substring(commaPos + 1);

            sqlDates = new String[] {DateParser.toSqlDate(userInputFrom, dateTime),
                                     DateParser.toSqlDate(userInputTo, dateTime)};

            conditionPString = new StringBuffer(unscrambleString(""));
            if (field.equalsIgnoreCase(unscrambleString(""))) {
               conditionPString.append(unscrambleString(""))
                               .append(table)
                               .append(unscrambleString(""))
                               .append(table).append(')');
            } else if (field.equalsIgnoreCase(unscrambleString(""))) {
               conditionPString.append(unscrambleString(""))
                               .append(table)
                               .append(unscrambleString(""))
                               .append(table).append(')');
            } else if (field.equalsIgnoreCase(unscrambleString(""))) {
               conditionPString.append(unscrambleString(""))
                               .append(closedState)
                               .append('\'')
                               .append(systemSetting)
                               .append(unscrambleString(""))
                               .append(table)
                               .append(unscrambleString(""))
                               .append(table).append(')');
            } else {
               conditionPString.append(prefix)
                               .append(field).append('>').append('=').append(table).append(unscrambleString(""))
                               .append(field).append('<').append('=').append(table).append(')');
            }
        }

        // The raw input is stored beside the condition and values. Returning true tells doPost
        // that this field produced a date condition.
        filter.put(conditionPString.toString(), sqlDates, userInput);
        return true;
    }

    /**
     * Relative dates read a count, a unit and a base from companion parameters. A missing,
     * non-integer or zero count adds nothing and returns false.
     */
    private boolean applyRelativeDateFilter(String prefix, String field, Filter filter, HttpServletRequest request, String closedState) {
        long delta = 0;
        String value = request.getParameter(field + unscrambleString(""));
        if (value != null && value.trim().length() != 0) {
            try {
                delta = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }

        if (delta == 0) return false;

        String  table     = "";
        if (closedState != null) table = unscrambleString("");
        String operator   = comparisonOperator(request.getParameter(field+unscrambleString("")));

        // Converts the count to milliseconds: days by 86400000, weeks by 604800000, hours by
        // 3600000, minutes by 60000. For example, 3 weeks gives 1814400000; an unrecognised unit
        // leaves the raw count.
        String units = request.getParameter(field+unscrambleString(""));
        if (units.equals(unscrambleString(""))) {
           delta = delta * 86400000L;
        } else if (units.equals(unscrambleString(""))) {
           delta = delta * 604800000L;
        } else if (units.equals(unscrambleString(""))) {
           delta = delta * 3600000L;
        } else if (units.equals(unscrambleString(""))) {
           delta = delta * 60000L;
        }

        // The base is appended after ':' to each bound value, or an empty string when absent, so 2
        // days with no base gives "172800000:".
        String baseURL = request.getParameter(field + unscrambleString(""));
        if (baseURL == null) baseURL = "";

        StringBuffer conditionPString = new StringBuffer(unscrambleString(""));
        if (field.equalsIgnoreCase(unscrambleString(""))) {
           conditionPString.append(unscrambleString(""));
        } else if (field.equalsIgnoreCase(unscrambleString(""))) {
           conditionPString.append(unscrambleString(""));
        } else if (field.equalsIgnoreCase(unscrambleString(""))) {
           conditionPString.append(unscrambleString(""))
                           .append(closedState)
                           .append('\'')
                           .append(systemSetting)
                           .append(unscrambleString(""));
        } else {
           conditionPString.append(prefix).append(field);
        }
        // With no operator a two-sided condition is built from the column text and systemSetting,
        // bound with the negated delta and an empty second value. With a valid operator a single
        // comparison is bound with the delta; an invalid operator is logged and adds nothing.
        if ("".equals(operator)) {
            String column = conditionPString.toString();
            conditionPString.append('<').append(table)
                            .append(systemSetting)
                            .append(column)
                            .append('>').append(table);
            String lowerValue     = new StringBuffer().append(-delta).append(':').append(baseURL).toString();
            String deltaValue     = new StringBuffer().append(delta).append(':').append(baseURL).toString();
            String[] sqlDuration  = new String[] {lowerValue, ""};
            filter.put(conditionPString.toString(), sqlDuration, deltaValue);
        } else {
            if (operator == null) {
                Log.warn(unscrambleString(""));
                return false;
            }
            conditionPString.append(operator).append(table);
            String deltaValue     = new StringBuffer().append(delta).append(':').append(baseURL).toString();
            String[] sqlDuration  = new String[] {deltaValue};
            filter.put(conditionPString.toString(), sqlDuration, deltaValue);
        }
        return true;
    }

    /**
     * Counts through QueryUtil.size rather than values.length.
     */
    private int countValues(String[] stringArray) {
        return QueryUtil.size(stringArray);
    }

    // returns the operator if it is empty or an SQL comparison operator, otherwise null
    private static String comparisonOperator(String operator) {
        // Null and empty operators come back unchanged, so callers can tell "no operator" ("")
        // apart from an invalid one (null). A null input, though, also comes back as null. Valid
        // operators are matched after trimming but returned untrimmed; for example " >= " passes
        // as is and "LIKE" gives null.
        if (operator == null || operator.length() == 0) return operator;
        String op = operator.trim();
        if (op.equals("=") || op.equals("<") || op.equals(">") || op.equals("<=")
                || op.equals(">=") || op.equals("<>") || op.equals("!=")) {
            return operator;
        }
        return null;
    }

    private void applyRequestFilter(String prefix, String fieldName, Filter filter, HttpServletRequest request) {
        // Parses the field's single parameter as free text and adds the result with a fixed
        // operator.
        String userInput = request.getParameter(fieldName);
        applyFilterByValue(prefix, fieldName, filter, userInput);
    }

    private void applyFilterByValue(String prefix, String fieldName, Filter filter, String userInput) {
        // Combined parsing keys the parsed conditions by prefix plus field name.
        ArrayList userInputList = parseValues(true, prefix+fieldName, userInput);
        addFilterFromList(userInputList, userInput, filter, unscrambleString(""));
    }

    /**
     * Returns QueryUtil's result, which both callers ignore.
     */
    private String addFilterFromList(ArrayList userInputList, String userInput, Filter filter, String operator) {
        return QueryUtil.addFilter(userInputList, userInput, filter, operator);
    }

    private void applyTrailFilter(Filter filter, HttpServletRequest request) {
        // Only values longer than one character are used. The same text is parsed twice under two
        // keywords, and each list's last element is removed and wrapped in a fixed opening and ')'
        // to form a condition, while the remaining elements become its bound values.
        String queryString = request.getParameter(unscrambleString(""));
        if (queryString != null) {
            if (queryString.length() > 1) {
                ArrayList userValuesFrom = parseValues(true, unscrambleString(""), queryString);
                String  keywordFrom = new StringBuffer(unscrambleString("")).append(userValuesFrom.remove(userValuesFrom.size() - 1)).append(')').toString();
                String[] valuesFrom = (String[])userValuesFrom.toArray(new String[0]);

                ArrayList userValuesTo   = parseValues(true, unscrambleString(""), queryString);
                String condTo    = new StringBuffer(unscrambleString("")).append(userValuesTo.remove(userValuesTo.size() - 1)).append(')').toString();
                String[] valuesTo   = (String[])userValuesTo.toArray(new String[0]);

                addCombinedFilter(keywordFrom, valuesFrom, condTo, valuesTo, filter);
            }
        }
    }

    private void addCombinedFilter(String keywordFrom, String[] valuesFrom,
                                   String keywordTo, String[] valuesTo,
                                   Filter filter) {

        // Both value arrays must exist, or no filter is added.
        if (valuesFrom == null || valuesTo == null) return;

        // A fixed fragment is replaced in each condition, and the two are then joined into one
        // key.
        String conditionFrom = StringUtil.replace(keywordFrom, unscrambleString(""), unscrambleString(""));
        keywordFrom  = new StringBuffer().append(conditionFrom)
                                         .append(StringUtil.replace(keywordTo, unscrambleString(""), unscrambleString(""))).toString();
        String keyCondition = new StringBuffer().append(keywordFrom).append("").toString();

        // The from values come first and the to values after them, in the same order as the two
        // conditions in the combined key, so the bound values line up with their placeholders.
        String[] sqlValues = new String[valuesFrom.length+valuesTo.length];
        System.arraycopy(valuesFrom, 0, sqlValues, 0, valuesFrom.length);
        System.arraycopy(valuesTo, 0, sqlValues, valuesFrom.length, valuesTo.length);

        filter.put(keyCondition, sqlValues);
    }

    /**
     * Delegates to QueryUtil.parse; combined selects the parsing mode, and keyword names the
     * column the values belong to.
     */
    private ArrayList parseValues(boolean combined, String keyword, String str) {
        return QueryUtil.parse(combined, keyword, str);
    }

    private boolean hasRequestTarget(String targetForVerification, String queryString) {
        // Returns false for one specific action, and also when no action is given but the second
        // parameter is present. Anything else, including both null, is true, which triggers
        // doPost's permission check.
        if (unscrambleString("").equals(targetForVerification)) return false;

        if (targetForVerification == null && queryString != null) return false;
        return true;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String unscrambleString(String encrypted) {
    // Each character is XORed with one of five keys chosen by its index modulo 5, so the same
    // input always maps to the same output. done starts true for a zero-length array, so the loop
    // never indexes into it and an empty input comes back as an empty string. The index is
    // incremented inside the done test, after each character is processed.
    char[] chars = encrypted.toCharArray();
    boolean done = chars.length == 0;
        for (int i=0; !done; ) {
            switch (i % 5) {
                case 0: chars[i]^= 0x1B; break;
                case 1: chars[i]^= 0x03; break;
                case 2: chars[i]^= 0x7D; break;
                case 3: chars[i]^= 0x4A; break;
                default:chars[i]^= 0x55; break;
            }
            done = (++i >= chars.length);
        }

        return new String(chars);
    }

}
