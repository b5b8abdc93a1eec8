/*
 * DAO for GeoMapArea entities. It finds root areas, one area's details, a parent's child areas and
 * areas that have map data. doCommit and doRollBack pass straight through to the DAO module from
 * ChartModule.
 */
package quararix.chart.repository;

import java.util.List;

import quararix.chart.ChartModule;
import quararix.repository.AbstractDAO;

/**
 * GeoMapAreaDAO
 */
public class GeoMapAreaDAO extends AbstractDAO<GeoMapArea, String> {

	GeoMapAreaDAO() {
        super(ChartModule.getInstance().getDaoModule());
    }

    public List<GeoMapArea> getRoots() {
        return findByNamedQuery("GeoMapArea.getRoots");
    }
    
    public GeoMapArea getDetails(String id){
    	return findByNamedQueryUnique("GeoMapArea.getDetails", id);
    }

    public List<GeoMapArea> getHasMapMapAreas(){
        List<GeoMapArea> rtn = findByNamedQuery("GeoMapArea.getHasMapGeoMap");
        // Walks backward so removing by index does not shift entries not yet visited. An area
        // stays only if filePath or fileContent is non-null and non-empty; for example, filePath
        // "" with fileContent null is removed.
        for (int i = rtn.size() - 1; i >= 0; i--) {
            GeoMapArea temp = rtn.get(i);
            if(!((temp.getFilePath() != null && !temp.getFilePath().equals("")) ||
                    (temp.getFileContent() != null && !temp.getFileContent().equals("")))){
                rtn.remove(i);
            }
        }

        return rtn;
    }

    public List<GeoMapArea> getChildMapAreas(String parentId){
        return findByNamedQuery("GeoMapArea.getChildMapAreas", parentId);
    }

    /**
     * Acts on the DAO module from ChartModule, so it covers whatever that module has pending.
     */
    public void doCommit(){
        daoModule.doCommit();
    }

    public void doRollBack(){
        daoModule.doRollback();
    }
}
