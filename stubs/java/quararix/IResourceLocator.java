package quararix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the BI server's resource locator of its web root ("/vision/...").
 */
public interface IResourceLocator {

    InputStream getResourceAsStream(String path) throws IOException;

    InputStream getResourceAsStreamWithoutCache(String path) throws IOException;

    String getRealPath(String webPath);
}
