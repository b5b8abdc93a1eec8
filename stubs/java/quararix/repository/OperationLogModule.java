package quararix.repository;

import org.apache.log4j.Logger;

/**
 * Stand-in for the BI server's operation log: the operations go to the log.
 */
public class OperationLogModule implements IOperationLogModule {

    private static final Logger LOG = Logger.getLogger(OperationLogModule.class);

    private static final OperationLogModule INSTANCE = new OperationLogModule();

    public static IOperationLogModule getInstance() {
        return INSTANCE;
    }

    public void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId) {
        LOG.info(userName + "(" + userAlias + ") " + operation + ": " + detail + " [" + sessionId + "]");
    }
}
