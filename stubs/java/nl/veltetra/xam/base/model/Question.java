// Stand-in for the XAM engine's question (not served by any registry): a row of xam_question with the
// base of its display type.
package nl.veltetra.xam.base.model;

import java.util.Map;

public class Question {

	private final Map<String, Object> iRow;

	public Question(Map<String, Object> pRow) {
		iRow = pRow;
	}

	public int getDisplayTypeId() {
		return (Integer) iRow.get("display_type_id");
	}

	public String getTag() {
		return (String) iRow.get("tag");
	}

	public String getBase() {
		return (String) iRow.get("base");
	}

	public Integer getNamedSetId() {
		return (Integer) iRow.get("named_set_id");
	}

	public Integer getSetContextId() {
		return (Integer) iRow.get("set_context_id");
	}

	public String getDefaultValue() {
		return (String) iRow.get("default_value");
	}

	public Map<String, Object> getMap() {
		return iRow;
	}
}
