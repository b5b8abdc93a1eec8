package quararix.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the BI server's CommonUtil: the user's locale is the request's.
 */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    public Locale getUserLocale(HttpServletRequest request) {
        return request.getLocale();
    }
}
