package quararix.util;

/**
 * Stand-in for the BI server's field value types.
 */
public enum ValueType {
    STRING, ASCII, DOUBLE, INTEGER, LONG, DATE, DATETIME, TIME, UNKNOWN
}
