package fr.belmerix.gind.event.interpretation.predict;

import java.util.Map;

/**
 * A prediction module, found with the ServiceLoader by SPIPredictModuleService.
 */
public interface PredictModule {

	void setContext(Map<String, Object> context) throws Exception;
}
