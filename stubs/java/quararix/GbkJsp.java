package quararix;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import quararix.debug.Tools;

/**
 * Stand-in for the BI server's GbkJsp: holds the resource locator of the web root. Here the web root is the
 * classpath: the module's resources first, then the stand-in web root in stubs/resources.
 */
public class GbkJsp {

    public static IResourceLocator resourceLocator = new IResourceLocator() {

        public InputStream getResourceAsStream(String path) {
            return Tools.getContextClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
        }

        public InputStream getResourceAsStreamWithoutCache(String path) {
            return getResourceAsStream(path);
        }

        public String getRealPath(String webPath) {
            URL url = Tools.getContextClassLoader().getResource(webPath.startsWith("/") ? webPath.substring(1) : webPath);
            if (url != null && "file".equals(url.getProtocol())) {
                return new File(url.getPath()).getAbsolutePath();
            }
            return webPath;
        }
    };
}
