package quararix.framework;

/**
 * Stand-in for the BI server's hook that hands a module the framework.
 */
public interface IFrameworkAware {
    void setFramework(IFramework framework);
}
