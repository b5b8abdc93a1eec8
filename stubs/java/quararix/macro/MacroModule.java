package quararix.macro;

/**
 * Stand-in for the BI server's macro module: a row of t_macromodule.
 */
public class MacroModule implements IMacroModule {

    private String id;
    private String name;
    private String eventName;
    private String targetName;
    private String resourceId;
    private String script;
    private boolean disabled;
    private ModuleType moduleType;

    public MacroModule(String id, String name, String eventName, String targetName, String resourceId, String script,
            boolean disabled, ModuleType moduleType) {
        this.id = id;
        this.name = name;
        this.eventName = eventName;
        this.targetName = targetName;
        this.resourceId = resourceId;
        this.script = script;
        this.disabled = disabled;
        this.moduleType = moduleType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEventName() {
        return eventName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getMetaInfo() {
        return null;
    }

    public String getScript() {
        return script;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }
}
