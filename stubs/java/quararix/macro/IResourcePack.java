package quararix.macro;

import java.util.Map;

/**
 * Stand-in for the BI server's macro resource pack.
 */
public interface IResourcePack {
    String getId();

    boolean matches(Map<String, String> keys);
}
