package quararix.state;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the BI server's state module: session attributes are those of the HttpSession of the request bound
 * to the current thread by doStartRequest; outside a request, of one process-wide session.
 */
public class StateModule implements IStateModule {

    private static final StateModule INSTANCE = new StateModule();

    private final ThreadLocal<HttpServletRequest> requests = new ThreadLocal<HttpServletRequest>();
    private final ThreadLocal<Map<String, Object>> requestAttributes = new ThreadLocal<Map<String, Object>>();
    private final Map<String, Object> processSession = new ConcurrentHashMap<String, Object>();

    public static StateModule getInstance() {
        return INSTANCE;
    }

    public void doStartRequest(HttpServletRequest request) {
        requests.set(request);
    }

    public void doEndRequest(HttpServletRequest request) {
        requests.remove();
        requestAttributes.remove();
    }

    public HttpServletRequest getRequest() {
        return requests.get();
    }

    public HttpSession getSession() {
        HttpServletRequest request = requests.get();
        return request == null ? null : request.getSession();
    }

    public Object getSessionAttribute(String key) {
        HttpSession session = getSession();
        return session != null ? session.getAttribute(key) : processSession.get(key);
    }

    public void setSessionAttribute(String key, Object value) {
        HttpSession session = getSession();
        if (session != null) {
            session.setAttribute(key, value);
        } else {
            processSession.put(key, value);
        }
    }

    public void removeSessionAttribute(String key) {
        HttpSession session = getSession();
        if (session != null) {
            session.removeAttribute(key);
        } else {
            processSession.remove(key);
        }
    }

    public Object getRequestAttribute(String key) {
        HttpServletRequest request = requests.get();
        if (request != null) {
            return request.getAttribute(key);
        }
        Map<String, Object> attrs = requestAttributes.get();
        return attrs == null ? null : attrs.get(key);
    }

    public void setRequestAttribute(String key, Object value) {
        HttpServletRequest request = requests.get();
        if (request != null) {
            request.setAttribute(key, value);
            return;
        }
        if (requestAttributes.get() == null) {
            requestAttributes.set(new HashMap<String, Object>());
        }
        requestAttributes.get().put(key, value);
    }
}
