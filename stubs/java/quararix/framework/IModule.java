package quararix.framework;

/**
 * Stand-in for the BI server's module interface: the host calls activate() once its modules are wired.
 */
public interface IModule {
    void activate();
}
