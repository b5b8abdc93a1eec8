package quararix.catalogtree;

/**
 * Stand-in for the BI server's permission kinds.
 */
public enum PurviewType {
    READ, WRITE;

    public String getName() {
        return name();
    }
}
