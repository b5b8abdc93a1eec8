package quararix.util;

/**
 * Stand-in for the BI server's database types: the DB2 kinds the upgrade tasks test for, and H2, the database the
 * stand-in runs on.
 */
public enum DBType {
    DB2, DB2_V9, DB2_400, H2
}
