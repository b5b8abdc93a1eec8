package quararix.catalogtree;

/**
 * Stand-in for the BI server's base of resource importers.
 */
public abstract class Importer {

    protected ICatalogTreeModule catalogTreeModule;

    public Importer(ICatalogTreeModule catalogTreeModule) {
        this.catalogTreeModule = catalogTreeModule;
    }

    public abstract void importByType(String type, Object[] params);

    public abstract boolean accept(ImportResourceItem item);

    public abstract void importResource(ImportResourceItem item, ICatalogElement parent);
}
