/*
 * doUpgrade succeeds without using the connection or database type, and getNewVersion reports
 * 0.0.28 as the version reached.
 */
package quararix.chart.upgrade;

import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 此升级类不作任何操作。
 */
public class UpgradeTask_0_0_28_62_1 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_28_62_1.class);

	public boolean doUpgrade(Connection conn, DBType type){
		return true;
	}
	
	public String getNewVersion(){
		return "0.0.28";
	}
}
