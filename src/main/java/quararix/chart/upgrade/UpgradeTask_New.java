/*
 * A no-op upgrade task for version 0.0.1: doUpgrade touches nothing and always reports success.
 */
package quararix.chart.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_New extends UpgradeTask {
    @Override
    public String getNewVersion() {
        return "0.0.1";
    }

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        return true;
    }
}
