package quararix.metadata;

import java.util.ArrayList;
import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.metadata.assist.RefResource;

/**
 * Stand-in for the BI server's metadata module: it keeps the registered references and answers the referenced
 * resource of a catalog element through the first one that accepts its type.
 */
public class MetadataModule implements IMetadataModule {

    private final List<IReference> references = new ArrayList<IReference>();
    private final ICatalogTreeModule catalogTreeModule;

    public MetadataModule(ICatalogTreeModule catalogTreeModule) {
        this.catalogTreeModule = catalogTreeModule;
    }

    public void registerReference(IReference reference) {
        references.add(reference);
    }

    /** The referenced resource of the catalog element with this id. */
    public RefResource getResource(String elementId) {
        return getResource(catalogTreeModule.getCatalogElementById(elementId));
    }

    public RefResource getResource(ICatalogElement element) {
        for (IReference reference : references) {
            if (reference.accept(element.getType())) {
                return reference.getResource(element);
            }
        }
        return null;
    }
}
