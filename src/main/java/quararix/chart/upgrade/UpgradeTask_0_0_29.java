/*
 * Reorganises the map interval color resources in three ordered SQL steps on the caller's
 * connection. Existing children of MAP_INTERVALCOLORS in t_restree are moved under
 * CUSTOM_MAP_INTERVALCOLORS. Two folders and four scheme nodes are then inserted into t_restree.
 * Finally the four matching scheme configurations are inserted into t_map_intervalcolors.
 * getTreeResources and getIntervalColors build the rows as Object arrays, and
 * insertMapIntervalColors and insertIntervalColors bind them into batched statements.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * <p>Title: UpgradeTask_0_0_29</p>
 * <p>Description: 向t_map_intervalcolors添加内置地图配色</p>
 */
public class UpgradeTask_0_0_29 extends UpgradeTask {
	
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_29.class);
	
	
	/**
	 * Uses one PreparedStatement variable that is closed and set to null after each step, so the
	 * finally block only closes the statement open when an SQLException interrupted the sequence.
	 * Returns true once all three steps finish and false after logging an SQLException; nothing
	 * here undoes steps that already ran.
	 */
	public boolean doUpgrade(Connection conn, DBType type) {
		
		PreparedStatement prep = null;
		String sql = null;
		try {
			//将原有配色资源移到自定义配色目录下
			sql = "update t_restree set c_pid =? where c_pid =?";
			// The re-parenting must run before the inserts: the new BUILTIN and CUSTOM folders are
			// themselves children of MAP_INTERVALCOLORS, so running this update afterwards would
			// also move both folders, CUSTOM even under itself.
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, "CUSTOM_MAP_INTERVALCOLORS");
			prep.setString(2, "MAP_INTERVALCOLORS");
			prep.executeUpdate();
			closeDBObject(null, prep);
			// Setting the variable to null keeps the finally block from closing this statement a
			// second time.
			prep = null;
			//向t_restree插入地图配色
			sql = "insert into t_restree(c_resid,c_resname,c_resalias,c_pid,c_restype,c_order,c_perm,c_resdesc,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?,?)";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			insertMapIntervalColors(prep);
			closeDBObject(null, prep);
			prep = null;
			//向t_map_intervalcolors插入地图配色
			sql = "insert into t_map_intervalcolors(c_id,c_name,c_alias,c_desc,c_config) values(?,?,?,?,?)";
			prep = conn.prepareStatement(sql);
			// Each scheme's c_id equals the c_resid of a MAP_INTERVALCOLOR tree node inserted in
			// the previous step, which links that node to its configuration.
			insertIntervalColors(prep);
			closeDBObject(null, prep);
			prep = null;	
			return true;
		} 
		catch (SQLException e)
		{
			LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		finally
		{
		  closeDBObject(null, prep);
		}
	}
	/**
	 * Positions 1 to 10 follow the insert's column list. Index 5 must be an Integer and indexes 8
	 * and 9 must be Timestamps, or the casts throw ClassCastException. Every other entry goes
	 * through toString, so a null there throws NullPointerException. All rows are sent in one
	 * executeBatch call after the loop.
	 */
	private void insertMapIntervalColors(PreparedStatement prep) throws SQLException{
		Object[][] datas = getTreeResources();
		for(int i = 0; i < datas.length; i++){
			Object[] data = datas[i];
			prep.setString(1, data[0].toString());
			prep.setString(2, data[1].toString());
			prep.setString(3, data[2].toString());
			prep.setString(4, data[3].toString());
			prep.setString(5, data[4].toString());
			prep.setInt(6, (Integer) data[5]);
			prep.setString(7, data[6].toString());
			prep.setString(8, data[7].toString());
			prep.setTimestamp(9, (Timestamp)data[8]);
			prep.setTimestamp(10,(Timestamp)data[9]);
			prep.addBatch();		
		}
		prep.executeBatch();
	}
	/**
	 * Binds each element of a row as a string at position j + 1. Each row must therefore list its
	 * five values in the order c_id, c_name, c_alias, c_desc, c_config.
	 */
	private void insertIntervalColors(PreparedStatement prep) throws SQLException {
		Object[][] datas = getIntervalColors();
		for(int i = 0; i < datas.length; i++){
			Object[] data = datas[i];
			for(int j = 0; j < data.length; j++){
				prep.setString(j + 1, data[j].toString());
			}
			prep.addBatch();
		}
		prep.executeBatch(); 
	}

  public String getNewVersion()
  {
    return "0.0.30";
  }
  /**
   * Each row holds the scheme id twice (as id and name), an alias from getProperty, an empty
   * description and a JSON config. In the config, each colors entry has a label from getProperty,
   * empty from, to and transparency fields, and a hex color. Three schemes use the High, mc.Inmid2
   * and Low labels; the colorful scheme uses Excellent, Well, Pass and Bad.
   */
  private Object[][] getIntervalColors(){
	  Object[][] datas = {
			  {
				  "BUILTIN_MAP_INTERVALCOLORS_bluepurple",
				  "BUILTIN_MAP_INTERVALCOLORS_bluepurple",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_bluepurple"),
				  "",
				  "{\"colors\":[{\"name\":\"" + getProperty("High") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#8024e7\"},{\"name\":\"" + getProperty("mc.Inmid2") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#206af2\"},{\"name\":\"" + getProperty("Low") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#00cae6\"}]}"
			  },
			  {
				  "BUILTIN_MAP_INTERVALCOLORS_bright",
				  "BUILTIN_MAP_INTERVALCOLORS_bright",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_bright"),
				  "",
				  "{\"colors\":[{\"name\":\"" + getProperty("High") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#ff4500\"}," +
				  			   "{\"name\":\"" + getProperty("mc.Inmid2") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#fefe00\"}," +
				  			   "{\"name\":\"" + getProperty("Low") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#87cefa\"}]}"
			  },
			  {
				  "BUILTIN_MAP_INTERVALCOLORS_bluegrey",
				  "BUILTIN_MAP_INTERVALCOLORS_bluegrey",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_bluegrey"),
				  "",
				  "{\"colors\":[{\"name\":\"" + getProperty("High") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#4978a2\"}," +
				  			   "{\"name\":\"" + getProperty("mc.Inmid2") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#8aaac7\"}," +
				  			   "{\"name\":\"" + getProperty("Low") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#c4e2fd\"}]}"
			  },
			  {
				  "BUILTIN_MAP_INTERVALCOLORS_colorful",
	  			  "BUILTIN_MAP_INTERVALCOLORS_colorful",
	  			  getProperty("BUILTIN_MAP_INTERVALCOLORS_colorful"),
				  "",
				  "{\"colors\":[{\"name\":\"" + getProperty("Excellent") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#00ff33\"}," +
				  			   "{\"name\":\"" + getProperty("Well") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#00ccff\"}," +
				  			   "{\"name\":\"" + getProperty("Pass") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#ffcc00\"}," +
				  			   "{\"name\":\"" + getProperty("Bad") + "\",\"from\":\"\",\"to\":\"\",\"transparency\":\"\",\"color\":\"#ff6633\"}]}"
			  }
	  };
	  return datas;
  }
  /**
   * The two folders sit under MAP_INTERVALCOLORS with orders 400 (custom) and 401 (built-in). The
   * four schemes sit under BUILTIN_MAP_INTERVALCOLORS with type MAP_INTERVALCOLOR and orders 0 to
   * 3. Every row inherits the ADMINS permission element, and its timestamps come from the clock
   * when the array is built.
   */
  private Object[][] getTreeResources(){
	  Object[][] datas = {
			  {
				  "BUILTIN_MAP_INTERVALCOLORS",
	  			  "BUILTIN_MAP_INTERVALCOLORS",
				  getProperty("BuiltinColors"),
				  "MAP_INTERVALCOLORS",
				  "MAP_INTERVALCOLORS",
				  401,
				  "<Permissions inherited=\"true\" role=\"ADMINS\" />",
				  getProperty("BuiltinColors"),
				  new Timestamp(System.currentTimeMillis()), 
				  new Timestamp(System.currentTimeMillis())
			  },	
			  {
				  "CUSTOM_MAP_INTERVALCOLORS",
				  "CUSTOM_MAP_INTERVALCOLORS",
				  getProperty("CustomColors"),
				  "MAP_INTERVALCOLORS",
				  "MAP_INTERVALCOLORS",
				  400,
				  "<Permissions inherited=\"true\" role=\"ADMINS\" />",
				  getProperty("CustomColors"),
				  new Timestamp(System.currentTimeMillis()), 
				  new Timestamp(System.currentTimeMillis())
			  },
			  {
				  "BUILTIN_MAP_INTERVALCOLORS_bluepurple",
				  "BUILTIN_MAP_INTERVALCOLORS_bluepurple",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_bluepurple"),
				  "BUILTIN_MAP_INTERVALCOLORS",
				  "MAP_INTERVALCOLOR",
				  0,
				  "<Permissions inherited=\"true\" role=\"ADMINS\" />",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_bluepurple"),
				  new Timestamp(System.currentTimeMillis()), 
				  new Timestamp(System.currentTimeMillis())
			  },
			  {
				  "BUILTIN_MAP_INTERVALCOLORS_bright",
				  "BUILTIN_MAP_INTERVALCOLORS_bright",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_bright"),
				  "BUILTIN_MAP_INTERVALCOLORS",
				  "MAP_INTERVALCOLOR",
				  1,
				  "<Permissions inherited=\"true\" role=\"ADMINS\" />",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_bright"),
				  new Timestamp(System.currentTimeMillis()), 
				  new Timestamp(System.currentTimeMillis())
			  },
			  {
				  "BUILTIN_MAP_INTERVALCOLORS_colorful",
				  "BUILTIN_MAP_INTERVALCOLORS_colorful",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_colorful"),
				  "BUILTIN_MAP_INTERVALCOLORS",
				  "MAP_INTERVALCOLOR",
				  2,
				  "<Permissions inherited=\"true\" role=\"ADMINS\" />",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_colorful"),
				  new Timestamp(System.currentTimeMillis()), 
				  new Timestamp(System.currentTimeMillis())
			  },
			  {
				  "BUILTIN_MAP_INTERVALCOLORS_bluegrey",
				  "BUILTIN_MAP_INTERVALCOLORS_bluegrey",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_bluegrey"),
				  "BUILTIN_MAP_INTERVALCOLORS",
				  "MAP_INTERVALCOLOR",
				  3,
				  "<Permissions inherited=\"true\" role=\"ADMINS\" />",
				  getProperty("BUILTIN_MAP_INTERVALCOLORS_bluegrey"),
				  new Timestamp(System.currentTimeMillis()), 
				  new Timestamp(System.currentTimeMillis())	
			  }
	  };
	  return datas;
  }
}
