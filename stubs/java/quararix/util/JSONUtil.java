package quararix.util;

import java.util.Iterator;

import net.sf.json.JSONObject;

/**
 * Stand-in for the BI server's JSONUtil: extend merges like jQuery's $.extend.
 */
public class JSONUtil {

    public static void extend(boolean deep, JSONObject target, JSONObject source) {
        for (Iterator<?> it = source.keys(); it.hasNext();) {
            String key = (String) it.next();
            Object value = source.get(key);
            Object old = target.opt(key);
            if (deep && value instanceof JSONObject && old instanceof JSONObject) {
                extend(true, (JSONObject) old, (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }
}
