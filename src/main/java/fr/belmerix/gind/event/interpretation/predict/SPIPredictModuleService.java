package fr.belmerix.gind.event.interpretation.predict;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Finds the prediction modules with the ServiceLoader and gives each the context.
 */
public class SPIPredictModuleService {

	private final Map<String, Object> context;

	public SPIPredictModuleService(Map<String, Object> context) {
		this.context = context;
	}

	/** The modules keyed by simple class name. */
	public Map<String, PredictModule> getPredictModules() throws Exception {
		Map<String, PredictModule> modules = new HashMap<>();
		for (PredictModule module : ServiceLoader.load(PredictModule.class)) {
			module.setContext(context);
			modules.put(module.getClass().getSimpleName(), module);
		}
		return modules;
	}
}
