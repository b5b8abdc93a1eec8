package quararix.catalogtree;

/**
 * Stand-in for the BI server's catalog tree node: a row of t_restree.
 */
public class CatalogElement implements ICatalogElement {

    private final String id;
    private final String type;
    private final String name;
    private final String alias;
    private final String desc;
    private final String parentId;
    private final int order;

    public CatalogElement(String id, String type, String name, String alias, String desc, String parentId, int order) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.alias = alias;
        this.desc = desc;
        this.parentId = parentId;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getDesc() {
        return desc;
    }

    public String getParentId() {
        return parentId;
    }

    public int getOrder() {
        return order;
    }
}
