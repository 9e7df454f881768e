/*
 * Stores a project's field display order as one string of numeric field IDs joined by ';' and
 * written through a single update bound to the project ID.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldID;
import com.normenix.bean.FieldOrder;
import com.normenix.bean.Project;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * フィールドの並び順に接続するクラス
 * <p>
 * @see com.normenix.bean.FieldOrder
 */
public class FieldOrderEntity extends DatabaseEntity {

    /**
     * テーブルに保存
     * <p>
     * @param fieldOrder フィールド順
     */
    public static void save(FieldOrder fieldOrder) throws DBException {
        Project project = fieldOrder.getProject();
        if (project == null) return;
        String projectId = project.getId(); // プロジェクトID
        // A project or order that is null means nothing is written.
        String order[] = fieldOrder.getOrder();
        if (order == null) return;
        StringBuffer buf = null;
        // Names are mapped to IDs and joined by ';', for example two names with IDs 3 and 7 give
        // "3;7". An empty array leaves buf null, so NULL is stored.
        for (int i = 0; i < order.length; i++) {
            if (buf == null) {
                buf = new StringBuffer();
            } else {
                buf.append(';');
            }
            buf.append(FieldID.getId(order[i]));
        }
        String orderString = null;
        if (buf != null) {
            orderString = buf.toString();
        }
        Connection con = null;
        Statement stmt = null;
        SQLProc sq = null;
        String query = null; // クエリストリング
        try {
            // DBコネクションを取得
            con = DatabaseEntity.checkout();
            stmt = con.createStatement();
            // SQLセットアップ
            sq = SQLFileParser.make(xorWithKey(""));
            sq.setString(1, orderString);
            sq.setString(2, projectId);
            query = sq.getSqlString();
            // SQL実行
            stmt.executeUpdate(query);
            // The order is written as one statement and committed; on SQLException it is rolled
            // back with a message built from a message code.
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
     * 文字列を復号する
     */
    private static String xorWithKey(String str) {
        // Same XOR scheme as in FieldBaseEntity, but with this class's own five repeating keys
        // (108, 9, 125, 27, 125).
        char[] cc = str.toCharArray();
        int len = cc.length;
        int j = 0;
        do {
            int key;
            switch (j % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 125;
                    break;
            }
            cc[j] = (char)(cc[j] ^ key);
            j++;
        } while (j < len);
        return new String(cc);
    }
}
