package quararix.metadata;

/**
 * Stand-in for the BI server's metadata module.
 */
public interface IMetadataModule {
    void registerReference(IReference reference);
}
