package quararix.catalogtree;

/**
 * Stand-in for the BI server's base of resource duplicators.
 */
public abstract class Duplicator {

    protected ICatalogTreeModule catalogTreeModule;

    public Duplicator(ICatalogTreeModule catalogTreeModule) {
        this.catalogTreeModule = catalogTreeModule;
    }

    public abstract boolean accept(ICatalogElement srcElement);

    public abstract String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias,
            String desc);

    protected String duplicateSimpleResource(ICatalogElement toElement, ICatalogElement srcElement, String newId,
            String name, String alias, String desc) {
        throw new UnsupportedOperationException("duplicate " + srcElement.getType());
    }
}
