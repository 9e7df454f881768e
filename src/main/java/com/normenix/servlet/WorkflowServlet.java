package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.Schema;
import com.normenix.bean.Workflow;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WorkflowServlet extends AdminServlet {

    private static final String EMPTY = "";

    /** Decodes an obfuscated string literal. */
    private static String decode(String encoded) {
        char[] data = encoded.toCharArray();
        int length = data.length;
        int i = 0;
        boolean shouldDecrypt = length > 1;
        while (true) {
            if (!shouldDecrypt) {
                data[i] = (char) (data[i] ^ ((i % 5) == 1 ? 32 : (i % 5) == 3 ? 'n'
                        : (i % 5) == 0 ? '"' : (i % 5) == 2 ? 'c' : '3'));
                i++;
                shouldDecrypt = length != 0;
                continue;
            }
            if (i < length) {
                shouldDecrypt = false;
                continue;
            }
            return new String(data);
        }
    }

    /**
    The doPost() is invoked when the workflow of a project is submitted.
    It updates the project's state transitions and group rights.
    @param request the HttpServletRequest object
    @param response the HttpServletResponse object
    @exception IOException
    @exception ServletException
    */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        HttpSession session = request.getSession(false);
        Person person = getPerson(session, request, response);

        if (person == null || !isValidRequest(request, session)) {
            return;
        }
        Admin admin = person.getAdmin();
        if (admin == null) {
            doDenied(session, request, response, decode(""));
            return;
        }
        String language = SessionUtil.getLanguage(session);

        String code = request.getParameter(decode("")); //NOI18N
        if (code == null || code.trim().length() == ((int) '\u0000')) {
            String template = MessageCode.get(decode(""), language);
            code = StringUtil.replace(template, decode(""));
            response.sendRedirect(getPageUri(request, decode("")).append(encode(request, getMessageError(language, code))).toString()); //NOI18N
            return;
        }
        code = code.trim();

        Project project = Project.getInstance(code);

        if (this.isPermitted(person, project)) {

            Workflow workflow = new Workflow(project);

            String[] keys = (project.getField(Schema.STATE)).getValue();
            if (keys == null || keys.length == ((int) '\u0000')) {
                String template = MessageCode.get(decode(""), language);
                String message = StringUtil.replace(template, code);
                response.sendRedirect(getPageUri(request, decode("")).append(encode(request, message)).toString());
                return;
            }
            String[] states = keys;
            for (int i = ((int) '\u0000'); i < states.length; i++) {
                String key = states[i];

                String variable = HtmlParser.jsName(key);

                workflow.put(key, 1, request.getParameterValues(new StringBuffer()
                    .append(decode("")).append(variable).toString())); //NOI18N

                String transition = request.getParameter(new StringBuffer()
                        .append(decode("")).append(variable).toString());
                if (transition != null && !transition.startsWith(decode(""))) //NOI18N
                {
                    workflow.put(key, 2, transition);
                }

                workflow.put(key, 4, request.getParameterValues(new StringBuffer()
                    .append(decode("")).append(variable).toString())); //NOI18N
            }

            String[] groups = Group.getInstance().codes();

            for (int i = ((int) '\u0000'); i < groups.length; i++) {
                String group = groups[i];

                String resource = HtmlParser.jsName(group);
                String[] rights = request.getParameterValues(new StringBuffer().append(decode("")).append(resource).toString()); //NOI18N
                if (rights != null) {
                    workflow.put(group, 3, rights);
                }
            }

            workflow.setCloseAllowedOnlyByResponsible(request.getParameter(decode("")) != null); //NOI18N
            workflow.setCloseAllowedOnlyByOriginalAuthor(request.getParameter(decode("")) != null); //NOI18N

            try {

                if (project.getWorkflow().update(workflow)) {
                    ReloadableManager.invalidate(decode(""), code); //NOI18N
                }
                String template = MessageCode.get(decode(""), language);
                String message = StringUtil.replace(template, code);
                response.sendRedirect(getPageUri(request, decode("")).append(encode(request, message))
                        .append(decode("")).append(code).toString()); //NOI18N

            } catch (Exception ex) {
                String template = MessageCode.get(decode(""), language);
                String message = StringUtil.replace(template, code);

                response.sendRedirect(getPageUri(request, decode("")).append(encode(request, getMessageError(language, message))).toString()); //NOI18N

                Log.error(message, ex);
            }
            return;
        }
        doDenied(session, request, response, decode(""));
    }
}
