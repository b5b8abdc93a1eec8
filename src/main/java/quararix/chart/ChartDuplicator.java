/*
 * Copies chart color schemes and map interval color resources within the catalog tree: accept
 * filters source elements by type, and duplicate gives the copy a freshly generated id and hands
 * the rest to the inherited duplicateSimpleResource.
 */
package quararix.chart;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import quararix.QuararixException;
import quararix.catalogtree.Duplicator;
import quararix.catalogtree.ICatalogElement;
import quararix.util.CatalogElementType;
import quararix.util.UUIDGenerator;

public class ChartDuplicator extends Duplicator {

    private Set<String> acceptTypes = new HashSet<String>(Arrays.asList(CatalogElementType.CHART_COLORS.name(),
            CatalogElementType.MAP_INTERVALCOLOR.name()));

    protected ChartDuplicator() {
        super(ChartModule.getInstance().getCatalogTreeModule());
    }

    @Override
    public boolean accept(ICatalogElement srcElement) {
        return acceptTypes.contains(srcElement.getType());
    }

    @Override
    public String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias,
            String desc) {
        // valueOf throws IllegalArgumentException for a stored type string that is not a
        // CatalogElementType constant name.
        CatalogElementType type = CatalogElementType.valueOf(srcElement.getType());

        // These cases must match acceptTypes; an accepted type with no case here would fail with
        // CATALOG_ELEMENT_TYPE_ERROR.
        switch (type) {
        case CHART_COLORS:
        case MAP_INTERVALCOLOR:
            String id = UUIDGenerator.generate();
            return duplicateSimpleResource(toElement, srcElement, id, name, alias, desc);
        default:
            throw new QuararixException(ChartErrorCode.CATALOG_ELEMENT_TYPE_ERROR).setDetail(srcElement.getId());
        }
    }

}
