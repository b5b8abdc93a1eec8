/*
 * Upgrade step that rebuilds the map area rows from the built-in MapsSvgInit data while carrying
 * over SVG data from the old rows. It opens a query over the old rows with non-empty c_svg first,
 * then deletes all rows and batch-inserts the root, child and second-level child nodes. It then
 * walks the saved query: an id already present in the new set gets its old svg and refid written
 * back, and an unknown id is reinserted with its old title and parent.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.chart.util.MapsSvgInit;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_11 extends UpgradeTask {

	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_11.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		// 1、获取当前版本的svg信息
		// 2、删除之前的制作的地图
		// 3、生成当前版本的地图信息 -- 根据svg所对应的id进行更新 -- 如果svg所对应id当前版本没有 则转成当前id进行存储
		try {
			PreparedStatement prep = null;
			String sql = "SELECT c_id,c_svg,c_refid,c_title,c_parentid from t_maparea where c_svg != '' ";
			PreparedStatement selectPprep = conn.prepareStatement(sql);
			// rs is not read until after the delete and the inserts below, so the old rows must
			// still come back from this open result set at that point.
			ResultSet rs = selectPprep.executeQuery();
			//删除表结构内容
			prep = conn.prepareStatement("delete from t_maparea");
			prep.executeUpdate();
			prep.close();
			
			//插入地图区域更新内容
			prep = conn.prepareStatement("insert into t_maparea (c_id,c_title,c_parentid,c_svg) values (?,?,?,?)");
			// Each data row is read as id, title, parentId and svg, in that order.
			Object[][] datas = MapsSvgInit.getRootNode();
			for(Object[] data : datas) {
				prep.setString(1,data[0].toString());
				prep.setString(2,data[1].toString());
				prep.setString(3,data[2].toString());
				prep.setString(4,data[3].toString());
				prep.addBatch();
			}
			
			datas = MapsSvgInit.getChildNode();
			for(Object[] data : datas) {
				prep.setString(1,data[0].toString());
				prep.setString(2,data[1].toString());
				prep.setString(3,data[2].toString());
				prep.setString(4,data[3].toString());
				prep.addBatch();
			}
			
			datas = MapsSvgInit.getChildNode2();
			for(Object[] data : datas) {
				prep.setString(1,data[0].toString());
				prep.setString(2,data[1].toString());
				prep.setString(3,data[2].toString());
				prep.setString(4,data[3].toString());
				prep.addBatch();
			}
			// All three node groups are sent in a single batch.
			prep.executeBatch();
			
			prep.close();
			
			PreparedStatement prep2 = conn.prepareStatement("update t_maparea set c_svg = ?,c_refid = ? where  c_id = ?");
			PreparedStatement prep3 = conn.prepareStatement("insert into t_maparea (c_id,c_title,c_parentid,c_svg,c_refid) values (?,?,?,?,?)");
			//是否要执行插入或者更新操作
			boolean prep3Execute = false;
			boolean prep2Execute = false;
			while(rs.next()) {
				// prep2's batch runs whenever any old row was read, while prep3's batch runs only
				// if an insert was queued.
				prep2Execute = true;
				String id 		= rs.getString(1);
				String svg 		= rs.getString(2);
				String refid 	= rs.getString(3);
				String title	= rs.getString(4);
				String parentId = rs.getString(5);
				// Checks whether the old id is among the freshly inserted built-in rows.
				PreparedStatement sp = conn.prepareStatement("SELECT c_id from t_maparea where c_id = ? ");
				sp.setString(1, id);
				ResultSet rs2 = sp.executeQuery();
				// When the id matches, the new row keeps its built-in title and parent but takes
				// the old svg and refid.
				if(rs2.next()) {
					//如果存在相同的id 则执行更新
					prep2.setString(1, svg);
					prep2.setString(2, refid);
					prep2.setString(3, id);
					prep2.addBatch();
				}else{
					//插入相关信息
					prep3Execute = true;
					prep3.setString(1, id);
					prep3.setString(2, title);
					prep3.setString(3, parentId);
					prep3.setString(4, svg);
					prep3.setString(5, refid);
					prep3.addBatch();
				}
				rs2.close();
				sp.close();
			}
			if(prep3Execute) {
				prep3.executeBatch();
			}
			prep3.close();
			if(prep2Execute) {
				prep2.executeBatch();
			}
			prep2.close();
			rs.close();
			selectPprep.close();
			return true;
		} catch (SQLException e) {
			// Any SQL error is logged, and the step reports false.
			LOG.error("Error",e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		// The schema version recorded once this step succeeds.
		return "0.0.12";
	}
}
