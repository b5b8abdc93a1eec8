/*
 * DAO for ChartThemes keyed by String; getByName returns the single theme that the named query
 * ChartThemes.getByName finds for the given name.
 */
package quararix.chart.repository;

import quararix.chart.ChartModule;
import quararix.repository.AbstractDAO;

public class ChartThemesDAO extends AbstractDAO<ChartThemes, String> {
	public ChartThemesDAO() {
		super(ChartModule.getInstance().getDaoModule());
	}
	
	public ChartThemes getByName(String name)
	{
		return findByNamedQueryUnique("ChartThemes.getByName",name);
	}
}
