package quararix.util;

import java.util.UUID;

/**
 * Stand-in for the BI server's id generator.
 */
public class UUIDGenerator {

    public static String generate() {
        return "I" + UUID.randomUUID().toString().replace("-", "");
    }
}
