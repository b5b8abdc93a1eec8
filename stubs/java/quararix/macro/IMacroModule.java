package quararix.macro;

/**
 * Stand-in for the BI server's macro module (a script bound to a resource and an event).
 */
public interface IMacroModule {
    String getId();

    String getName();

    String getEventName();

    String getTargetName();

    String getResourceId();

    String getMetaInfo();

    String getScript();

    boolean isDisabled();

    ModuleType getModuleType();
}
