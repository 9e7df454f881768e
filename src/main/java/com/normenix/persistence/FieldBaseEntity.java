/*
 * Reads and writes a project's per-field definitions (label, type, default, max length, mandatory
 * flag, denied and read-only groups, and one extra text column) between the database and a
 * FieldBase. load fills a FieldBase row by row from a query bound to the project ID. save first
 * loads the stored state into a second FieldBase, then inserts new fields, updates changed ones,
 * commits, and finally removes stored fields that are no longer present through deleteFields on a
 * separate connection. Every SQL string and message key passes through xorWithKey before use.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldBase;
import com.normenix.bean.FieldID;
import com.normenix.bean.Project;
import com.normenix.util.BooleanUtil;
import com.normenix.util.CollectionUtil;
import com.normenix.util.Field;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Field基本テーブルに接続するクラス
 * <p>
 * @see com.normenix.bean.FieldBase
 */
public class FieldBaseEntity extends DatabaseEntity {

    /**
     * Separator for group lists, and the character that must precede the trailing '1' flag in the
     * ninth column.
     */
    private static final char SEP = ';';

    /**
     * デフォルトコンストラクタ
     */
    public FieldBaseEntity() {
    }

    /**
     * テーブルから読み込む
     * <p>
     * @param fieldBase ロードした結果が格納されるオブジェクト
     */
    public static void load(FieldBase fieldBase) throws DBException {
        // With no project there is no key to query by, so the FieldBase is left untouched.
        Project project = fieldBase.getProject();
        if (project == null) return;
        String projectId = project.getId(); // プロジェクトID
        Connection con = null;
        Statement stmt = null;
        String query = null; // クエリストリング
        try {
            // DBコネクションを取得
            con = DatabaseEntity.checkout();
            stmt = con.createStatement();
            // SQLセットアップ
            SQLProc sq = SQLFileParser.make(xorWithKey(""));
            sq.setString(1, projectId);
            query = sq.getSqlString();
            // SQL実行
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                int fieldId = rs.getInt(1);
                String label = rs.getString(2);
                int type = rs.getInt(3);
                String defaultValue = rs.getString(4);
                int maxLength = rs.getInt(5);
                String mandatory = rs.getString(6);
                String deniedGroups = rs.getString(7);
                String readOnlyGroups = rs.getString(8);
                String objectId = rs.getString(9);
                // The numeric column ID is turned into the field name that every FieldBase setter
                // is keyed by.
                String name = FieldID.getName(fieldId);
                fieldBase.setLabel(name, label);
                fieldBase.setMaxLength(name, maxLength);
                fieldBase.setType(name, type);
                fieldBase.setDefault(name, defaultValue);
                fieldBase.setMandatory(name, mandatory);
                // Blank or null group columns leave the field's group sets unset rather than
                // storing an empty set.
                if (deniedGroups != null && deniedGroups.trim().length() > 0) {
                    fieldBase.setDeniedGroups(name, StringUtil.makeSet(deniedGroups, SEP));
                }
                if (readOnlyGroups != null && readOnlyGroups.trim().length() > 0) {
                    fieldBase.setReadOnlyGroups(name, StringUtil.makeSet(readOnlyGroups, SEP));
                }
                Field field = fieldBase.getField(name);
                // For built-in fields other than the one name matched by the constant, the ninth
                // column is either a marker enabling change confirmation or a plain object ID, and
                // the parameter parsing below is skipped.
                if (!field.isUserField() && !xorWithKey("").equals(name)) {
                    if (xorWithKey("").equals(objectId)) {
                        field.setEnableChangeConfirmation(true);
                    } else {
                        field.setObjectId(objectId);
                    }
                    continue;
                }
                // パラメータの末尾にフラグが付いていれば取り外す
                boolean enable = false;
                // The column holds parameters optionally followed by ";1" for the
                // no-email-to-responsible flag. For example, "12;1" gives flag true and params
                // "12", a lone "1" or ";1" gives flag true and no params, "21" stays as is with
                // flag false, and "" becomes null.
                if (objectId != null) {
                    int len = objectId.length();
                    if (len == 1 && objectId.charAt(0) == '1') {
                        enable = true;
                        objectId = null;
                    } else if (len >= 2 && objectId.charAt(len - 1) == '1' && objectId.charAt(len - 2) == SEP) {
                        enable = true;
                        objectId = len > 2 ? objectId.substring(0, len - 2) : null;
                    } else if (len == 0) {
                        objectId = null;
                    }
                }
                field.setParams(StringUtil.makeArray(objectId));
                field.setEnableNoEmailToResponsible(enable);
            }
            rs.close();
            // Only reads happen here, so commitQuery is used in place of commit.
            DatabaseEntity.commitQuery(con);
            // デバッグログ出力
            Log.debug(query);
        } catch (SQLException se) {
            DatabaseEntity.checkDB(con, se);
            // The error message is built from a message code with one token replaced.
            DatabaseEntity.error(se, query, StringUtil.replace(MessageCode.get(xorWithKey("")), xorWithKey("")));
        } finally {
            // The statement is closed and the connection checked back in on every path, including
            // after an error.
            DatabaseEntity.close(stmt);
            DatabaseEntity.checkin(con);
        }
    }

    /**
     * テーブルに保存
     * <p>
     * @param fieldBase フィールド定義ベース
     */
    public static void save(FieldBase fieldBase) throws DBException {
        Project project = fieldBase.getProject();
        if (project == null) return;
        String projectId = project.getId(); // プロジェクトID
        // Stored state is loaded into a separate FieldBase so each field can be compared and only
        // inserts, updates and deletes that are needed are issued.
        FieldBase diff = new FieldBase(project);
        // DBからロード
        load(diff);
        Connection con = null;
        Statement stmt = null;
        String query = null; // クエリストリング
        try {
            // DBコネクションを取得
            con = DatabaseEntity.checkout();
            stmt = con.createStatement();
            // Both plain and controlled field names count as present; this set also decides which
            // stored fields survive.
            Set newAttrs = new HashSet();
            newAttrs.addAll(fieldBase.getNames());
            newAttrs.addAll(fieldBase.getControlledFieldNames());
            for (Iterator it = newAttrs.iterator(); it.hasNext();) {
                String name = (String)it.next();
                Field field = fieldBase.getField(name);
                Set deniedGroups = fieldBase.getDeniedGroups(name);
                Set readOnlyGroups = fieldBase.getReadOnlyGroups(name);
                SQLProc sq;
                // Fields with no stored row get the insert SQL, the rest the update SQL; both bind
                // the same ten parameters.
                if (!diff.contains(name)) {
                    // DBに未登録のフィールド
                    sq = SQLFileParser.make(xorWithKey(""));
                } else {
                    Field diffField = diff.getField(name);
                    Set diffDeniedGroups = diff.getDeniedGroups(name);
                    Set diffReadOnlyGroups = diff.getReadOnlyGroups(name);
                    // A null field with equal group sets counts as unchanged, so nothing is
                    // written for it.
                    if ((field == null || field.sameBase(diffField)) &&
                        CollectionUtil.equals(deniedGroups, diffDeniedGroups) &&
                        CollectionUtil.equals(readOnlyGroups, diffReadOnlyGroups)) {
                        // 変更なし
                        continue;
                    }
                    sq = SQLFileParser.make(xorWithKey(""));
                }
                // ラベル、タイプ、デフォルト、最大制限、必須、
                // アクセス制限
                if (field == null) {
                    // A field known only by name is written with the defaults of a fresh Field.
                    field = new Field(name);
                }
                sq.setString(1, field.getLabel());
                sq.setInt(2, field.getType());
                sq.setString(3, field.getRawDefault());
                sq.setInt(4, field.getMaxLength());
                // A non-mandatory field writes NULL instead of a false flag.
                sq.setString(5, field.isMandatory() ? BooleanUtil.getFlagAsString(true) : null);
                sq.setString(6, StringUtil.makeString(deniedGroups, SEP));
                sq.setString(7, StringUtil.makeString(readOnlyGroups, SEP));
                // Mirrors load: user fields and the one special name store parameters plus an
                // optional flag suffix, while the other fields store the confirmation marker or
                // their object ID.
                if (field.isUserField() || xorWithKey("").equals(name)) {
                    // connect先、その後フラグ
                    String objectId = StringUtil.makeString(field.getParams());
                    if (field.getEnableNoEmailToResponsible()) {
                        // With no parameters the column is written as an empty string; otherwise
                        // the flag suffix is appended.
                        objectId = objectId == null ? "" : objectId + xorWithKey("");
                    }
                    sq.setString(8, objectId);
                } else if (field.getEnableChangeConfirmation()) {
                    sq.setString(8, xorWithKey(""));
                } else {
                    sq.setString(8, field.getObjectId());
                }
                // フィールドID
                sq.setInt(9, FieldID.getId(name));
                // プロジェクト
                sq.setString(10, projectId);
                query = sq.getSqlString();
                // SQL実行
                stmt.executeUpdate(query);
                // デバッグログ出力
                Log.debug(query);
            }
            // Inserts and updates are committed before deletion starts, because deleteFields uses
            // its own connection and transaction.
            DatabaseEntity.commit(con);
            Set deleteAttrs = new HashSet();
            deleteAttrs.addAll(diff.getNames());
            deleteAttrs.addAll(diff.getControlledFieldNames());
            // What remains are fields stored in the database but absent from the new FieldBase.
            deleteAttrs.removeAll(newAttrs);
            if (!deleteAttrs.isEmpty()) {
                // The ID array is sized to the set, so deleteFields is only reached with at least
                // one ID.
                int ids[] = new int[deleteAttrs.size()];
                // 削除
                int i = 0;
                for (Iterator it = deleteAttrs.iterator(); it.hasNext(); i++) {
                    String name = (String)it.next();
                    ids[i] = FieldID.getId(name);
                }
                deleteFields(projectId, ids);
            }
        } catch (SQLException se) {
            DatabaseEntity.checkDB(con, se);
            // On failure the update transaction is rolled back; updates already committed above
            // are not undone.
            DatabaseEntity.rollback(se, con, query, StringUtil.replace(MessageCode.get(xorWithKey("")), xorWithKey("")));
        } finally {
            DatabaseEntity.close(stmt);
            DatabaseEntity.checkin(con);
        }
    }

    /**
     * テーブルのデータを削除
     * <p>
     * @param projectId プロジェクトID
     * @param ids フィールドIDリスト
     */
    private static void deleteFields(String projectId, int[] ids) throws DBException {
        if (projectId == null) return;
        Connection con = null;
        Statement stmt = null;
        String query = null;
        try {
            // DBコネクションを取得
            con = DatabaseEntity.checkout();
            stmt = con.createStatement();
            // データベース削除プロシージャ
            SQLProc sqlParser = null;
            // Builds the delete statement text followed by one '?' per ID, for example three IDs
            // give "?,?,?)". It needs a non-empty ids array, since an empty one still produces one
            // placeholder.
            StringBuffer deleteBuf =
                new StringBuffer(xorWithKey("")).append(xorWithKey(""))
                        .append(xorWithKey(""));
            for (int i = 0; i < ids.length - 1; i++) {
                deleteBuf.append('?').append(',');
            }
            deleteBuf.append('?').append(')');
            sqlParser = SQLStringParser.make(deleteBuf.toString());
            int pos = 0;
            // Placeholder 1 is the project ID; the field IDs fill placeholders 2 through
            // ids.length+1 in array order.
            sqlParser.setString(++pos, projectId);
            for (int i = 0; i < ids.length; i++) {
                sqlParser.setInt(++pos, ids[i]);
            }
            query = sqlParser.getSqlString();
            // SQL実行
            stmt.executeUpdate(query);
            DatabaseEntity.commit(con);
            // デバッグログ出力
            Log.debug(query);
        } catch (SQLException se) {
            DatabaseEntity.checkDB(con, se);
            DatabaseEntity.rollback(se, con, query, StringUtil.replace(MessageCode.get(xorWithKey("")), xorWithKey("")));
        } finally {
            DatabaseEntity.close(stmt);
            DatabaseEntity.checkin(con);
        }
    }

    /**
     * プロジェクトのデータを削除
     * <p>
     * @param con コネクション
     * @param projectId プロジェクトID
     */
    protected static void deleteProject(Connection con, String projectId) throws DBException, SQLException {
        // Project removal is delegated to CommonEntity with this class's constant string and the
        // caller's connection, so committing is left to the caller.
        CommonEntity.deleteProject(con, xorWithKey(""), projectId);
    }

    /**
     * 文字列を復号する
     */
    private static String xorWithKey(String str) {
        // Each character is XORed with a key that repeats every five positions (124, 115, 89, 7,
        // 8), so position 7 uses 89. Applying it twice gives back the input.
        char[] cc = str.toCharArray();
        int len = cc.length;
        int j = 0;
        do {
            int key;
            switch (j % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 8;
                    break;
            }
            cc[j] = (char)(cc[j] ^ key);
            j++;
        } while (j < len);
        return new String(cc);
    }
}
