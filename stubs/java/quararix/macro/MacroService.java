package quararix.macro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.jdbc.ReturningWork;

import quararix.repository.IDAOModule;
import quararix.util.UUIDGenerator;

/**
 * Stand-in for the BI server's macro service over the table t_macromodule, in the transaction of the DAO module.
 * Resource packs come from the host's registry, which holds none here.
 */
public class MacroService implements IMacroService {

    private static final String SELECT = "select c_id, c_name, c_eventtype, c_targetname, c_resourceid, c_script,"
            + " c_disabled, c_moduletype from t_macromodule where ";

    private final IDAOModule daoModule;

    public MacroService(IDAOModule daoModule) {
        this.daoModule = daoModule;
    }

    public List<? extends IMacroModule> getMacroModulesByResId(String resId) {
        return query(SELECT + "c_resourceid = ?", resId);
    }

    public List<? extends IMacroModule> getMacroModulesByTargetName(String targetName) {
        return query(SELECT + "c_targetname = ?", targetName);
    }

    public IMacroModule getMacroModuleById(String id) {
        List<MacroModule> list = query(SELECT + "c_id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<? extends IMacroModule> getAllMacroModulesWithInPage(String pageId, String chartId) {
        return query(SELECT + "c_resourceid = ? and c_targetname = ?", pageId, chartId);
    }

    public List<? extends IResourcePack> getResourcePacksByType(String reportType) {
        return new ArrayList<IResourcePack>();
    }

    public IMacroModule createMacroModule(final String resId, final String name, final ModuleType type,
            final String targetName, final String eventName, String metaInfo, final String script, final boolean disabled) {
        final String id = UUIDGenerator.generate();
        daoModule.getSession().doReturningWork(new ReturningWork<Integer>() {
            public Integer execute(Connection conn) throws SQLException {
                try (PreparedStatement prep = conn.prepareStatement("insert into t_macromodule (c_id, c_name, c_script,"
                        + " c_moduletype, c_targetname, c_resourceid, c_eventtype, c_disabled) values (?,?,?,?,?,?,?,?)")) {
                    prep.setString(1, id);
                    prep.setString(2, name);
                    prep.setString(3, script);
                    prep.setString(4, type == null ? ModuleType.ClientSide.name() : type.name());
                    prep.setString(5, targetName);
                    prep.setString(6, resId);
                    prep.setString(7, eventName);
                    prep.setString(8, disabled ? "1" : "0");
                    return prep.executeUpdate();
                }
            }
        });
        return getMacroModuleById(id);
    }

    private List<MacroModule> query(final String sql, final String... params) {
        return daoModule.getSession().doReturningWork(new ReturningWork<List<MacroModule>>() {
            public List<MacroModule> execute(Connection conn) throws SQLException {
                List<MacroModule> result = new ArrayList<MacroModule>();
                try (PreparedStatement prep = conn.prepareStatement(sql)) {
                    for (int i = 0; i < params.length; i++) {
                        prep.setString(i + 1, params[i]);
                    }
                    try (ResultSet rs = prep.executeQuery()) {
                        while (rs.next()) {
                            result.add(new MacroModule(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                                    rs.getString(5), rs.getString(6), "1".equals(rs.getString(7)),
                                    ModuleType.valueOf(rs.getString(8))));
                        }
                    }
                }
                return result;
            }
        });
    }
}
