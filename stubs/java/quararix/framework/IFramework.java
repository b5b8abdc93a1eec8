package quararix.framework;

/**
 * Stand-in for the BI server's framework (its name for the configuration getter kept as the module calls it).
 */
public interface IFramework {
    FrameworkConfiguration getFrameworkConfiguraion();
}
