package quararix.framework;

/**
 * Stand-in for the BI server's framework: it hands out the framework configuration.
 */
public class Framework implements IFramework {

    private final FrameworkConfiguration configuration = new FrameworkConfiguration();

    public FrameworkConfiguration getFrameworkConfiguraion() {
        return configuration;
    }
}
