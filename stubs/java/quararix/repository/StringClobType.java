package quararix.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Stand-in for the BI server's String/CLOB column type, as the upgrade tasks use it.
 */
public class StringClobType {

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        return rs.getString(names[0]);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.CLOB);
        } else {
            st.setString(index, value.toString());
        }
    }
}
