/*
 * DAO for MapArea that runs the named queries declared on the entity. getHasMapMapAreas also drops
 * areas whose svg is null or empty after loading, which the query alone does not exclude.
 */
package quararix.chart.repository;

import java.util.List;

import quararix.chart.ChartModule;
import quararix.repository.AbstractDAO;

/**
 * MapAreaDAO
 */
public class MapAreaDAO extends AbstractDAO<MapArea, String> {

	MapAreaDAO() {
        super(ChartModule.getInstance().getDaoModule());
    }

    public List<MapArea> getRoots() {
        return findByNamedQuery("MapArea.getRoots");
    }

    public List<MapArea> getHasMapMapAreas(){
        List<MapArea> rtn = findByNamedQuery("MapArea.getHasMapMapAreas");
        // Iterates from the end. remove(Object) drops the first equal element, and since MapArea
        // keeps Object's identity equality, that is always this instance.
        for(int i=rtn.size()-1;i>=0;i--){
        	MapArea temp = rtn.get(i);
        	if(temp.getSvg()==null || temp.getSvg().equals("")){
        		rtn.remove(temp);
        	}
        }
        
        return rtn;
    }

    /**
     * Unlike getHasMapMapAreas, these results are not filtered again in Java for empty svg.
     */
    public List<MapArea> getHasMapChildMapAreas(String parentId){
        return findByNamedQuery("MapArea.getHasMapChildMapAreas", parentId);
    }

    public List<MapArea> getChildMapAreas(String parentId){
        return findByNamedQuery("MapArea.getChildMapAreas", parentId);
    }

}
