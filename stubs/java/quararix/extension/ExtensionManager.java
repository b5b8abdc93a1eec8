package quararix.extension;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import net.sf.json.JSONObject;
import quararix.debug.Tools;

/**
 * Stand-in for the BI server's extension manager: the configuration of the installed extensions is read from
 * extension-config.json on the classpath (stubs/resources).
 */
public class ExtensionManager {

    private static final ExtensionManager INSTANCE = new ExtensionManager();

    public static ExtensionManager getInstance() {
        return INSTANCE;
    }

    public JSONObject getConfigurationAsJSONObject() {
        try (InputStream in = Tools.getContextClassLoader().getResourceAsStream("extension-config.json")) {
            return JSONObject.fromString(IOUtils.toString(in, "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("extension-config.json", e);
        }
    }
}
