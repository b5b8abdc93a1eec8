/*
 * Singleton DAO for Chart entities keyed by String ids, with lookups by resource id and a bulk
 * delete by resource id.
 */
package quararix.chart.repository;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

import quararix.chart.ChartModule;
import quararix.repository.AbstractDAO;

public class ChartDAO extends AbstractDAO<Chart, String>
{
	protected ChartDAO()
	{
		super(ChartModule.getInstance().getDaoModule());
	}
	
	/**
	 * Built eagerly when the class loads, so ChartModule must already supply its DAO module the
	 * first time ChartDAO is touched.
	 */
	private static ChartDAO instance = new ChartDAO();
	
	public static ChartDAO getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns null rather than an empty list when no chart matches, so callers must check for
	 * null.
	 */
	public List<String> getChartIdsByResId(String resId)
	{
		List<Chart> charts=findByNamedQuery("Chart.getChartIdsByResId", resId);
		if(charts!=null&&charts.size()>0)
		{
			List<String> ids=new ArrayList<String>();
			for(Chart c:charts)
			{
				ids.add(c.getId());
			}
			return ids;
		}
		return null;
	}
	/**
	 * Runs the same named query as getChartIdsByResId but returns whole entities, possibly an
	 * empty list.
	 */
	public List<Chart> getChartsByResId(String resId)
	{
		return findByNamedQuery("Chart.getChartIdsByResId", resId);
	}
	public void deleteByResourceId(Object resourceId)
	{
		// A bulk HQL delete does not load the entities first; String.valueOf turns a null
		// resourceId into "null".
		String hql = "delete from Chart chart where resId = :resId";

		Query query = (Query) daoModule.createQuery(hql);
		query.setParameter("resId", String.valueOf(resourceId));
		query.executeUpdate();
	}
}
