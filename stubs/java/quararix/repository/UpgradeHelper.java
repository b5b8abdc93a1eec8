package quararix.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Stand-in for the BI server's DDL helpers of the upgrade tasks.
 */
public class UpgradeHelper {

    public static String getCreateSQL(DBType db, String table, String[] columns, ValueType[] types, boolean[] nullable,
            String[] primaryKey) {
        StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(columns[i]).append(' ').append(getColumnType(types[i])).append(nullable[i] ? " null, " : " not null, ");
        }
        return sql.append("primary key (").append(String.join(", ", primaryKey)).append("))").toString();
    }

    public static String getAddColumnSQL(DBType db, String table, String column, ValueType type, boolean nullable) {
        return "alter table " + table + " add " + column + " " + getColumnType(type) + (nullable ? " null" : " not null");
    }

    public static String getDropColumnSQL(DBType db, String table, String column) {
        return "alter table " + table + " drop column " + column;
    }

    public static boolean isTableExists(Connection conn, String table) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
            return rs.next();
        }
    }

    public static boolean isFieldExists(Connection conn, String table, String column) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(), column.toUpperCase())) {
            return rs.next();
        }
    }

    private static String getColumnType(ValueType type) {
        switch (type) {
        case ASCII:
            return "clob";
        case DOUBLE:
            return "double";
        case INTEGER:
            return "integer";
        case LONG:
            return "bigint";
        case DATE:
            return "date";
        case DATETIME:
            return "timestamp";
        case TIME:
            return "time";
        default:
            return "varchar(255)";
        }
    }
}
