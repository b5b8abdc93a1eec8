/*
 * No-op step: doUpgrade changes nothing and returns true, and getNewVersion returns 0.0.21.
 */
package quararix.chart.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_20 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.21";
	}

}
