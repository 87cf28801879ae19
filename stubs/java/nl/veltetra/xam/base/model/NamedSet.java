// Stand-in for the XAM engine's named set (not served by any registry): a value list.
package nl.veltetra.xam.base.model;

import java.util.List;
import java.util.Map;

public class NamedSet {

	private final List<Map<String, Object>> iValues;

	public NamedSet(List<Map<String, Object>> pValues) {
		iValues = pValues;
	}

	/** @return the values, each a map of id and text */
	public List<Map<String, Object>> getValues() {
		return iValues;
	}
}
