/*
 * Collects enabled macro modules whose event is beforeRenderer or afterRenderer into a map keyed
 * by module id. Four loaders fill the map from different sources: all macros of a resource, a
 * page's macros filtered to one chart target, a single macro by id, and the macros targeting a
 * chart. Calls accumulate into the same map, and a repeated id overwrites the earlier entry.
 */
package quararix.chart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.util.StringUtil;

/**
 * 图表宏服务
 */
public class MacroHelper {

	private Map<String, IMacroModule> macros = new HashMap<String, IMacroModule>();

	public Map<String, IMacroModule> getMacros() {
		return macros;
	}

	public void loadMacros(String reportId) {
		IMacroService macroService = ChartService.getInstance().getMacroService();
		List<? extends IMacroModule> modules = macroService
				.getMacroModulesByResId(reportId);
		// A null module list leaves the map unchanged, and null or disabled modules are skipped.
		if (modules != null) {
			for (IMacroModule module : modules) {
				if (module == null || module.isDisabled()) {
					continue;
				}

				String eventName = module.getEventName();
				if ("beforeRenderer".equals(eventName)
						|| "afterRenderer".equals(eventName)) {
					macros.put(module.getId(), this.moduleToOptions(module));
				}
			}
		}
	}
	
	public void loadMacros(String chartId, String pageId) {
		IMacroService macroService = ChartService.getInstance().getMacroService();
		List<? extends IMacroModule> modules = macroService
				.getMacroModulesByResId(pageId);
		if (modules != null) {
			for (IMacroModule module : modules) {
				if (module == null || module.isDisabled()) {
					continue;
				}

				String eventName = module.getEventName();
				// chartId must be non-null because equals is called on it; of the page's modules,
				// only those whose target name matches are kept.
				if (chartId.equals(module.getTargetName()) &&
						("beforeRenderer".equals(eventName)
						|| "afterRenderer".equals(eventName))) {
					macros.put(module.getId(), this.moduleToOptions(module));
				}
			}
		}
	}
	
	public void addMacros(String macroId) {
		IMacroService macroService = ChartService.getInstance().getMacroService();
		IMacroModule module = macroService.getMacroModuleById(macroId);
		
		if (module != null && !module.isDisabled()) {
			String eventName = module.getEventName();
			if ("beforeRenderer".equals(eventName)
				|| "afterRenderer".equals(eventName)) {
				macros.put(module.getId(), this.moduleToOptions(module));
			}
		}
	}
	
	public void loadMacrosByChartId(String chartId) {
		IMacroService macroService = ChartService.getInstance().getMacroService();
		List<? extends IMacroModule> modules = macroService
				.getMacroModulesByTargetName(chartId);
		if (modules != null) {
			for (IMacroModule module : modules) {
				if (module == null || module.isDisabled()) {
					continue;
				}

				String eventName = module.getEventName();
				if ("beforeRenderer".equals(eventName)
						|| "afterRenderer".equals(eventName)) {
					macros.put(module.getId(), this.moduleToOptions(module));
				}
			}
		}
	}

	/**
	 * Returns the module itself only when its meta info is null or empty; otherwise it returns
	 * null, and the map then stores null under that module's id.
	 */
	private static IMacroModule moduleToOptions(IMacroModule module) {
		String metaInfo = module.getMetaInfo();
		if (StringUtil.isNullOrEmpty(metaInfo)) {
			return module;
		}

		return null;
	}
}
