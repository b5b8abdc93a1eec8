/*
 * Removes name-map entries that several t_geomaparea rows share, keeping each name only on the
 * area fewest parent steps from CHINA. After a fixed correction to the YICHUN1 row, it reads the
 * whole table three times with the same select. The first read builds a child-to-parent map, the
 * second decides which name positions each area loses, and the third fetches those areas' name
 * maps. Each losing area's map is then rebuilt and written back with one update, ranked by
 * getAreaDepth.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 
 * <p>Title: UpgradeTask_0_0_33</p>
 * <p>Description: 删除多个区域间重复的名称映射，保留层数较少的区域</p>
 *
 */
public class UpgradeTask_0_0_33 extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_33.class);
	
	@Override
	public boolean doUpgrade(Connection conn,DBType type){
		PreparedStatement prep = null;
		String sql = null;
		ResultSet rs = null;
		try {
			//修正伊春(YICHUN1)的名称映射
			sql = "update t_geomaparea set c_namemap = '伊春;YiChun;伊春;230700' where c_id = 'YICHUN1'";    
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
			// This correction runs before any read, so the ranking below sees the corrected names.
			closeDBObject(null, prep);
			
			//先遍历一遍，获取需要删除的地方准备
			Map<String, List<Integer>> removeMap = new HashMap<String, List<Integer>>();
			// For each name, seqId and seqIdx hold the area currently keeping it and the name's
			// position in that area's list. removeMap collects, per area, the positions to blank
			// out.
			Map<String, String> seqId = new HashMap<String, String>();
			Map<String, Integer> seqIdx = new HashMap<String, Integer>();
			Map<String, String> parentMap = new HashMap<String, String>();
			
			//1.获取id-parent对照地图
			sql = "select c_id, c_namemap, c_parentid from t_geomaparea";    
	        LOG.debug(sql);
	        prep = conn.prepareStatement(sql);
	        rs = prep.executeQuery();
	        while(rs.next()){
	        	String cid = rs.getString("c_id");
	        	String cparentid = rs.getString("c_parentid");
	        	parentMap.put(cid, cparentid);
	        }
	        closeDBObject(rs, prep);
			
			//2.遍历准备哪些名字该删除
	        LOG.debug(sql);
	        // A name seen for the first time is claimed by the current area. A later area with a
	        // strictly smaller depth takes the name, and the previous holder loses its position.
	        // On equal or greater depth the current area loses its own position, so ties keep the
	        // area read first. Example: X at depth 2 holds "A;B;C" and later Y at depth 1 has "B"
	        // at index 0; removeMap gets X -> [1] and B now points to Y.
	        prep = conn.prepareStatement(sql);
	        rs = prep.executeQuery();
			
			while(rs.next()){
				String cid = rs.getString("c_id");
				String cnamemap = rs.getString("c_namemap");
				// split drops trailing empty entries, so recorded positions index the list without
				// them.
				String[] nmap = cnamemap.split(";");
				//计算层数，层数越少优先级越高
				int depth = getAreaDepth(cid, parentMap);
				for(int i = 0; i < nmap.length; i++){
					String n = nmap[i];
					//存在此key
					if(seqId.containsKey(n) && seqIdx.containsKey(n)){
						String preId = seqId.get(n);
						int preIdx = seqIdx.get(n);
						int preDepth = getAreaDepth(preId,parentMap);
						//当前区域层数更少时，删除前一个区域中的此名称
						if(depth < preDepth){
							//记录前面那个id有此名称，下标为preIdx
							List<Integer> removeList;
							if(removeMap.containsKey(preId)){
								removeList = removeMap.get(preId);
							}
							else{
								removeList = new ArrayList<Integer>();
								removeMap.put(preId, removeList);
							}
							removeList.add(preIdx);
							//更改此次名称指向地址
							seqId.put(n, cid);
							seqIdx.put(n,i);
						}
						else{
							//记录此id也有，下标为i
							List<Integer> removeList;
							if(removeMap.containsKey(cid)){
								removeList = removeMap.get(cid);
							}
							else{
								removeList = new ArrayList<Integer>();
								removeMap.put(cid, removeList);
							}
							removeList.add(i);
						}
					}
					else{
						//不存在就更改指向地址至此
						seqId.put(n, cid);
						seqIdx.put(n, i);
					}
				}
			}
			closeDBObject(rs, prep);
			LOG.debug(sql);
	        prep = conn.prepareStatement(sql);
	        rs = prep.executeQuery();
	        Map<String, String> removeNamemap = new HashMap<String, String>();
			while(rs.next()){
				String cid = rs.getString("c_id");
				//需要删除名称的区域
				if(removeMap.containsKey(cid)){
					removeNamemap.put(cid, rs.getString("c_namemap"));
				}
			}
			closeDBObject(rs, prep);
	        //删除过程
	        for(String id : removeMap.keySet()){
	        	if(removeNamemap.containsKey(id)){
		        	String[] nmap = removeNamemap.get(id).split(";");
		        	List<Integer> idx = removeMap.get(id);
		        	for(int i : idx){
		        		// Blanking the recorded positions and then skipping empty entries rebuilds
		        		// the list without them. Continuing the example, X becomes [A, "", C] and
		        		// is written back as "A;C". Entries that were already empty are dropped
		        		// too, and a list with every position removed becomes an empty string.
		        		nmap[i] = "";
		        	}
		        	StringBuilder sb = new StringBuilder();
		        	for(String str : nmap){
		        		if(!"".equals(str)){
		        			sb.append(str).append(';');
		        		}
		        	}
		        	String namemap = "";
		        	if(sb.length() > 0){
		        		namemap = sb.substring(0, sb.length() - 1);
		        	}
		        	sql = "update t_geomaparea set c_namemap = ? where c_id = ?";
		        	LOG.debug(id + ":[" + removeNamemap.get(id) + "]->[" + namemap + "]");
		        	prep = conn.prepareStatement(sql);
		        	prep.setString(1, namemap);
		        	prep.setString(2, id);
		        	prep.executeUpdate();
		        	closeDBObject(null, prep);
	        	}
	        	else{
	        		// Reached when an id collected in the second read is absent from the third
	        		// read's results.
	        		LOG.error("CANNOT FIND ID [" + id + "] IN REMOVENMAP");
	        	}
	        }
			return true;
		}
		catch (SQLException e)
		{
			LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}
	
	@Override
	public String getNewVersion()
	{
		return "0.0.34";
	}
	
	//获取该区域到CHINA的层数，不在CHINA下时返回-1
	private int getAreaDepth(String id, Map<String, String> parentid){
		// Follows parent links from id, counting steps until it reaches CHINA: BAOJI -> SHAANXI ->
		// CHINA gives 2, and CHINA itself gives 0. When the chain ends without reaching CHINA, the
		// result is Integer.MAX_VALUE, which loses every depth comparison.
		int depth = 0;
		if(id.equals("CHINA")){
			return depth;
		}
		while(parentid.containsKey(id)){
			id = parentid.get(id);
			depth++;
			if(id.equals("CHINA")){
				return depth;
			}
		}
		//不属于中国的区域优先级最低
		return Integer.MAX_VALUE;
	}
}
