package quararix.util;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.icu.text.Transliterator;

/**
 * Stand-in for the BI server's StringUtil. Language texts come from the bundle "language" that ships with the
 * module's main resources.
 */
public class StringUtil {

    private static final Pattern LANGUAGE_KEY = Pattern.compile("\\$\\{([^}]+)\\}");

    private static Transliterator traditional;

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String getLanguageValue(String key) {
        return getLanguageValue(key, null);
    }

    public static String getLanguageValue(String key, Locale locale) {
        return MessageHelper.getMessage("language", key, locale != null ? locale : MessageHelper.getCurrentLocale());
    }

    public static String replaceLanguage(String template, Locale locale) {
        Matcher m = LANGUAGE_KEY.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(getLanguageValue(m.group(1), locale)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String getFromBASE64ByEncoding(String base64, String charset) {
        return new String(Base64.getMimeDecoder().decode(base64), Charset.forName(charset));
    }

    public static synchronized String toTraditionalChinese(String s) {
        if (s == null) {
            return null;
        }
        if (traditional == null) {
            traditional = Transliterator.getInstance("Hans-Hant");
        }
        return traditional.transliterate(s);
    }
}
