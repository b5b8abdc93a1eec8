package quararix.macro;

/**
 * Stand-in for the BI server's macro module kinds.
 */
public enum ModuleType {
    ClientSide, ServerSide
}
