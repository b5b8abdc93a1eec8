package quararix.framework;

/**
 * Stand-in for the BI server's hook called after every module is active.
 */
public interface IPostActivator {
    void postActivate();
}
