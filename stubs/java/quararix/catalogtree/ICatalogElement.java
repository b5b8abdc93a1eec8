package quararix.catalogtree;

/**
 * Stand-in for the BI server's catalog tree node.
 */
public interface ICatalogElement {
    String getId();

    String getType();

    String getName();

    String getAlias();

    String getDesc();
}
