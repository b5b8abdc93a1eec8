package quararix.repository;

/**
 * Stand-in for the BI server's operation log.
 */
public interface IOperationLogModule {
    void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId);
}
