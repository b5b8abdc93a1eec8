/*
 * Seeds three default chart color palettes. For each entry of COLORS, it converts the hex colors
 * through ColorTool, stores them as a JSON array under "colors" in t_chart_colors, and adds a
 * matching node under CHART_COLORS_SETTING in t_restree. It then records the first palette's id as
 * DEFAULT_CHART_COLORS in t_systemconfig. getNewVersion returns 0.0.20.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.chart.util.ColorTool;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_19  extends UpgradeTask {
	
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_19.class);
	
	/**
	 * COLORS and IDS are parallel: palette i is stored under IDS[i], so both arrays must keep the
	 * same length and order.
	 */
	private static final String[][] COLORS = new String[][]{
		new String[]{"#AFD8F8","#F6BD0F","#8BBA00","#FF8E46","#008E8E","#D64646","#8E468E","#588526","#B3AA00","#008ED6","#9D080D","#A186BE","#CC6600","#FDC689","#ABA000","#F26D7D","#FFF200","#0054A6","#F7941C","#CC3300"},
		new String[]{"#2E7DAF","#C55734","#35AB35","#AFB033","#6C9469","#A58761","#B38E6B","#319893","#6B84A6","#A963A9","#4846CF","#8A3D61","#C8C852","#52C8C8","#6A1B6A","#D13F41","#1B62AE","#5658CA","#1B1B81","#C71AC7"},
		new String[]{"#4572A7","#AA4643","#89A54E","#80699B","#3D96AE","#DB843D","#92A8CD","#A47D7C","#B5CA92","#4F81BD","#C0504D","#9BBB59","#8064A2","#4BACC6","#F79646","#7FD13B","#EA157A","#FEB80A","#00ADDC","#738AC8"}
	};
	
	private static final String[] IDS = new String[]{"DEFAULT_CHART_COLORS_FC","DEFAULT_CHART_COLORS_AC","DEFAULT_CHART_COLORS_HCEX"};

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		boolean result = true;
		PreparedStatement prep = null;
		PreparedStatement prep2 = null;
		try{
			String sql = "insert into t_chart_colors(c_id,c_name,c_alias,c_config) values(?,?,?,?)";
			String sql2 = "insert into t_restree(c_resid,c_resname,c_resalias,c_pid,c_restype,c_order,c_perm,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?)";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			LOG.debug(sql2);
			prep2 = conn.prepareStatement(sql2);
			int len = COLORS.length;
			for(int i = 0; i < len; ++i){
				String[] clrs = COLORS[i];
				JSONObject config = new JSONObject();
				JSONArray rgbas = new JSONArray();
				for(String clr : clrs){
					// Each array element is whatever ColorTool.hex2RGB returns for one hex string
					// with an empty second argument.
					rgbas.put(ColorTool.hex2RGB(clr, ""));
				}
				config.put("colors", rgbas);
				String confStr = config.toString();
				
				String id = IDS[i];
				// The alias is the localized text looked up by the lower-cased id, for example
				// default_chart_colors_fc.
				String alias = getProperty(id.toLowerCase());
				
				prep.setString(1, id);
				prep.setString(2, id);
				prep.setString(3, alias);
				prep.setString(4, confStr);
				prep.executeUpdate();
				
				prep2.setString(1, id);
				prep2.setString(2, id);
				prep2.setString(3, alias);
				prep2.setString(4, "CHART_COLORS_SETTING");
				prep2.setString(5, "CHART_COLORS");
				// c_order is len - i, so with three palettes the FC, AC and HCEX nodes get orders
				// 3, 2 and 1.
				prep2.setInt(6, (len - i));
				prep2.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
				// Created and last-modified take separate clock readings, so they can differ
				// slightly.
				prep2.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
				prep2.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				prep2.executeUpdate();
			}
			// The palette statement is closed before prep is reused for the system-config insert;
			// the finally block then closes the statement prep holds last.
			prep.close();
			sql = "insert into t_systemconfig(c_key,c_value) values(?,?)";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, "DEFAULT_CHART_COLORS");
			// The first entry of IDS becomes the default palette.
			prep.setString(2, IDS[0]);
			prep.executeUpdate();
		}catch(SQLException e){
			// Any SQLException at any step yields false; rows inserted before it are not removed
			// by this method.
			result = false;
			LOG.error("upgrade failed", e);
		}finally{
			if(prep != null){
				try{
					prep.close();
					prep = null;
				}catch(SQLException e){}
			}
			if(prep2 != null){
				try{
					prep2.close();
					prep2 = null;
				}catch(SQLException e){}
			}
		}
		return result;
	}

	@Override
	public String getNewVersion() {
		return "0.0.20";
	}

}
