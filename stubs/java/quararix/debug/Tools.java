package quararix.debug;

/**
 * Stand-in for the BI server's debug tools: the class loader the module loads scripts and resources with.
 */
public class Tools {

    public static ClassLoader getContextClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Tools.class.getClassLoader();
    }
}
