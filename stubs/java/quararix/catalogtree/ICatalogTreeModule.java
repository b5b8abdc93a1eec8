package quararix.catalogtree;

import java.util.List;

import quararix.repository.AbstractDAO;

/**
 * Stand-in for the BI server's catalog tree module: the members the chart module calls.
 */
public interface ICatalogTreeModule {
    void registerCascadeDeleteDAO(String resType, AbstractDAO<?, ?> dao);

    void registerDAO(String type, AbstractDAO<?, ?> dao);

    void registerNonChildElementType(String type);

    void registerFolderType(String type);

    void registerExporter(Importer importer, Exporter exporter);

    void registerDuplicator(Duplicator duplicator);

    ICatalogElement getCatalogElementById(String id);

    List<? extends ICatalogElement> getChildElements(String parentId);

    List<? extends ICatalogElement> getChildElementsWithPurviewType(String parentId, String purviewName);

    void assertAccessible(String id, PurviewType type);

    ICatalogElement createResourceNode(String parentId, Object resource, String type);

    ICatalogElement createResourceNode(String parentId, Object resource, String type, int order);

    void updateCatalogElement(String id, String alias, String desc);

    String getCatalogElementFullPath(String id);
}
