/*
 * Data access for ChartColors rows keyed by String, bound to the chart module's DAO module;
 * getDefaults returns the rows the named query ChartColors.getDefaults matches.
 */
package quararix.chart.repository;

import java.util.List;

import quararix.chart.ChartModule;
import quararix.repository.AbstractDAO;

/**
 * ChartColorsDAO
 */
public class ChartColorsDAO extends AbstractDAO<ChartColors, String> {

    protected ChartColorsDAO() {
        super(ChartModule.getInstance().getDaoModule());
    }

    public List<ChartColors> getDefaults() {
        return findByNamedQuery("ChartColors.getDefaults");
    }
}
