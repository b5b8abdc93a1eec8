package quararix.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.repository.DAOModule;

/**
 * Stand-in for the BI server's system config service over the table t_systemconfig.
 */
public class SystemConfigService implements ISystemConfigService {

    private static final SystemConfigService INSTANCE = new SystemConfigService();

    private DAOModule daoModule;

    public static SystemConfigService getInstance() {
        return INSTANCE;
    }

    public void setDaoModule(DAOModule daoModule) {
        this.daoModule = daoModule;
    }

    public String getValue(String key) {
        try (Connection conn = daoModule.getConnection();
                PreparedStatement prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = ?")) {
            prep.setString(1, key);
            try (ResultSet rs = prep.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("system config " + key, e);
        }
    }

    public ISystemConfig getSystemConfig(String key) {
        final String value = getValue(key);
        if (value == null) {
            return null;
        }
        return new ISystemConfig() {
            public String getValue() {
                return value;
            }
        };
    }
}
