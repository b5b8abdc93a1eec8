package quararix.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import quararix.state.StateModule;

/**
 * Stand-in for the BI server's MessageHelper: one resource bundle per class (named after the class), read in the
 * current locale, which is the locale of the request being served, else the default locale.
 */
public class MessageHelper {

    private final String bundleName;

    private MessageHelper(String bundleName) {
        this.bundleName = bundleName;
    }

    public static MessageHelper getInstance(Class<?> owner) {
        return new MessageHelper(owner.getName());
    }

    public String getMessage(String key) {
        return getMessage(bundleName, key, getCurrentLocale());
    }

    static String getMessage(String bundleName, String key, Locale locale) {
        try {
            return ResourceBundle.getBundle(bundleName, locale, MessageHelper.class.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static Locale getCurrentLocale() {
        HttpServletRequest request = StateModule.getInstance().getRequest();
        return request != null ? request.getLocale() : Locale.getDefault();
    }
}
