package quararix.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.repository.IDAOModule;
import quararix.state.StateModule;

/**
 * Stand-in for the BI server's request filter: binds each request to the state module and commits the DAO
 * module's work at its end (rolls it back when the request fails or answers an error).
 */
public class RequestFilter implements Filter {

    private final IDAOModule daoModule;

    public RequestFilter(IDAOModule daoModule) {
        this.daoModule = daoModule;
    }

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        StateModule.getInstance().doStartRequest(req);
        boolean ok = false;
        try {
            chain.doFilter(request, response);
            ok = ((HttpServletResponse) response).getStatus() < HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        } finally {
            if (ok) {
                daoModule.doCommit();
            } else {
                daoModule.doRollback();
            }
            StateModule.getInstance().doEndRequest(req);
        }
    }

    public void destroy() {
    }
}
