/*
 * Every statement binds the project's sixteen stored columns in the order of COLUMNS, and both
 * save statements end with the project's id, so execute serves update and insert alike. load fills
 * the project from its row, turns the stored field order from numeric field ids into field names,
 * and only after the connection is returned loads the parts through their own entities; setup runs
 * last, once all parts are in. Single-column updates change one column by id without touching the
 * rest.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldID;
import com.normenix.bean.Project;
import com.normenix.util.BooleanUtil;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The <code>ProjectEntity</code> class contains static operations to store and retrieve a
 * project's own data; its fields, options, order, access, workflow and routing are loaded
 * through their entities.
 */
public class ProjectEntity extends DatabaseEntity {

    /**
     * The order here must match the setters in load and the binding in execute; a column added in
     * one place must be added in all three.
     */
    private static final String COLUMNS =
        "name, groupname, type, description, url, email, ssn, announcement, active, public, closed_state,"
        + " priority_field, priority_urgent, hidden_report_fields, show_only_alias, no_email";

    /**
     * Loads the project and its parts.
     *
     * @exception InfoException if there is no such project.
     */
    public static void load(Project project) throws DBException, InfoException {
        Connection con = null;
        PreparedStatement stmt = null;
        // field_order comes after the shared columns, so it is read with j left unincremented as
        // the last column.
        String sql = "SELECT " + COLUMNS + ", field_order FROM project WHERE id = ?";
        try {
            con = checkout();
            stmt = con.prepareStatement(sql);
            stmt.setString(1, project.getId());
            ResultSet rs = stmt.executeQuery();
            // Where no row has the id, the query is still committed and the connection returned by
            // the finally block before the InfoException leaves, and none of the parts are loaded.
            if (!rs.next()) {
                rs.close();
                commitQuery(con);
                throw new InfoException(project.getId());
            }
            int j = 1;
            project.setName(rs.getString(j++));
            project.setGroup(rs.getString(j++));
            project.setType(rs.getString(j++));
            project.setDesc(rs.getString(j++));
            project.setUrl(rs.getString(j++));
            project.setEmailAddress(rs.getString(j++));
            project.setSSN(rs.getInt(j++));
            project.setAnnouncement(rs.getString(j++));
            project.setActive(BooleanUtil.getStatusAsBoolean(rs.getString(j++), true));
            project.setPublic(BooleanUtil.getFlagAsBoolean(rs.getString(j++), false));
            project.setClosedState(rs.getString(j++));
            project.setPriorityField(rs.getString(j++));
            project.setPriorityUrgent(rs.getString(j++));
            project.setHiddenReportFields(StringUtil.makeArray(rs.getString(j++)));
            project.setShowOnlyAliasResponsibles(BooleanUtil.getFlagAsBoolean(rs.getString(j++), false));
            project.setNoEmailByDefault(BooleanUtil.getFlagAsBoolean(rs.getString(j++), false));
            // The order is kept as field ids; each is mapped to its name through FieldID so the
            // project's field order holds names, for example an id string of "3" becomes the name
            // FieldID gives for 3.
            String order = rs.getString(j);
            rs.close();
            commitQuery(con);
            Log.debug(sql);
            if (order != null) {
                String[] ids = StringUtil.makeArray(order);
                String[] names = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    names[i] = FieldID.getName(StringUtil.toInt(ids[i]));
                }
                project.getFieldOrder().setOrder(names);
            }
        } catch (SQLException e) {
            checkDB(con, e);
            error(e, sql, e.getMessage());
        } finally {
            close(stmt);
            checkin(con);
        }
        // These loads run after checkin, each taking its own connection; they are skipped if the
        // row was missing, since the InfoException has left by then.
        FieldBaseEntity.load(project.getFieldBase());
        FieldSetEntity.load(project.getFieldSet());
        AccessEntity.load(project.getAccess());
        WorkflowEntity.load(project.getWorkflow());
        AssignmentEntity.load(project.getAssignment());
        AssignmentEntity.load(project.getEscalation());
        // setup comes last because it may rely on the fields, access and workflow just loaded.
        project.setup();
    }

    /** Stores the project: a new row where there is none, else its row updated. */
    public static void save(Project project) throws DBException {
        // Replacing each comma with " = ?," turns the column list into "name = ?, groupname = ?,
        // ... no_email = ?", so with the id this statement has seventeen placeholders, as the
        // insert has.
        String update = "UPDATE project SET " + COLUMNS.replaceAll(",", " = ?,") + " = ? WHERE id = ?";
        // Only an update that changes no row leads to the insert, so saving an existing project
        // never adds a second row.
        if (execute(update, project) == 0) {
            execute("INSERT INTO project (" + COLUMNS + ", id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                project);
        }
    }

    public static void updateStatus(Project project) throws DBException {
        updateColumn("active", project, BooleanUtil.getStatusAsString(project.isActive()));
    }

    public static void updateEmailAddress(Project project) throws DBException {
        updateColumn("email", project, project.getEmailAddress());
    }

    public static void updateAnnouncement(Project project) throws DBException {
        updateColumn("announcement", project, project.getAnnouncement());
    }

    public static void updateReportFields(Project project) throws DBException {
        updateColumn("hidden_report_fields", project, StringUtil.makeString(project.getHiddenReportFields()));
    }

    public static void updateShowOnlyAliasResponsibles(Project project) throws DBException {
        updateColumn("show_only_alias", project, BooleanUtil.getFlagAsString(project.getShowOnlyAliasResponsibles()));
    }

    public static void delete(Project project) throws DBException {
        delete(project.getId());
    }

    public static void delete(String projectId) throws DBException {
        update("DELETE FROM project WHERE id = ?", new String[] {projectId});
    }

    private static void updateColumn(String column, Project project, String value) throws DBException {
        // The value comes first and the id second, matching the two placeholders.
        update("UPDATE project SET " + column + " = ? WHERE id = ?", new String[] {value, project.getId()});
    }

    /**
     * Runs an update of the project's row with all its columns, the project's id last.
     * Answers the number of rows changed.
     */
    private static int execute(String sql, Project project) throws DBException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = checkout();
            stmt = con.prepareStatement(sql);
            int j = 1;
            stmt.setString(j++, project.getName());
            stmt.setString(j++, project.getGroup());
            stmt.setString(j++, project.getType());
            stmt.setString(j++, project.getDesc());
            stmt.setString(j++, project.getUrl());
            stmt.setString(j++, project.getEmailAddress());
            stmt.setInt(j++, project.getSSN());
            stmt.setString(j++, project.getAnnouncement());
            // Booleans are stored as strings through BooleanUtil, and load reads them back the
            // same way, with active defaulting to true and the flags to false.
            stmt.setString(j++, BooleanUtil.getStatusAsString(project.isActive()));
            stmt.setString(j++, BooleanUtil.getFlagAsString(project.isPublic()));
            stmt.setString(j++, project.getClosedState());
            stmt.setString(j++, project.getPriorityField());
            stmt.setString(j++, project.getPriorityUrgent());
            stmt.setString(j++, StringUtil.makeString(project.getHiddenReportFields()));
            stmt.setString(j++, BooleanUtil.getFlagAsString(project.getShowOnlyAliasResponsibles()));
            stmt.setString(j++, BooleanUtil.getFlagAsString(project.isNoEmailByDefault()));
            // The id goes last because both the update's WHERE clause and the insert's final
            // column take it there.
            stmt.setString(j, project.getId());
            int count = stmt.executeUpdate();
            // The count is read before commit and returned after it, so the caller sees how many
            // rows the statement touched.
            commit(con);
            Log.debug(sql);
            return count;
        } catch (SQLException e) {
            checkDB(con, e);
            rollback(e, con, sql, e.getMessage());
            // After a failed statement the rollback runs, and where it returns, 0 is answered as
            // though no row changed.
            return 0;
        } finally {
            close(stmt);
            checkin(con);
        }
    }
}
