package quararix.config;

/**
 * Stand-in for the BI server's system config item.
 */
public interface ISystemConfig {
    String getValue();
}
