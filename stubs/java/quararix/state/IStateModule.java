package quararix.state;

import javax.servlet.http.HttpSession;

/**
 * Stand-in for the BI server's session and request state.
 */
public interface IStateModule {
    Object getSessionAttribute(String key);

    void setSessionAttribute(String key, Object value);

    void removeSessionAttribute(String key);

    Object getRequestAttribute(String key);

    void setRequestAttribute(String key, Object value);

    HttpSession getSession();
}
