package quararix.config;

/**
 * Stand-in for the BI server's system config service.
 */
public interface ISystemConfigService {
    ISystemConfig getSystemConfig(String key);
}
