package quararix.metadata;

import quararix.catalogtree.ICatalogElement;
import quararix.metadata.assist.RefResource;

/**
 * Stand-in for the BI server's resource reference handler.
 */
public interface IReference {
    boolean accept(String type);

    RefResource getResource(ICatalogElement catalog);
}
