package quararix.macro;

import java.util.List;

/**
 * Stand-in for the BI server's macro service.
 */
public interface IMacroService {
    List<? extends IMacroModule> getMacroModulesByResId(String resId);

    List<? extends IMacroModule> getMacroModulesByTargetName(String targetName);

    IMacroModule getMacroModuleById(String id);

    List<? extends IMacroModule> getAllMacroModulesWithInPage(String pageId, String chartId);

    List<? extends IResourcePack> getResourcePacksByType(String reportType);

    IMacroModule createMacroModule(String resId, String name, ModuleType type, String targetName, String eventName,
            String metaInfo, String script, boolean disabled);
}
