// Stand-in for the XAM engine's context (not served by any registry): a row of xam_context and its
// questions; the instance data lives in the table named by mv_name.
package nl.veltetra.xam.base.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class Context {

	private final Map<String, Object> iRow;
	private final List<Question> iQuestions;

	public Context(Map<String, Object> pRow, List<Question> pQuestions) {
		iRow = pRow;
		iQuestions = pQuestions;
	}

	public int getContextId() {
		return (Integer) iRow.get("context_id");
	}

	public int getDataContextId() {
		return (Integer) iRow.get("data_context_id");
	}

	public String getContextCode() {
		return (String) iRow.get("code");
	}

	public String getContextName() {
		return (String) iRow.get("name");
	}

	public String getMvName() {
		return (String) iRow.get("mv_name");
	}

	public List<Question> getQuestions() {
		return iQuestions;
	}

	public Optional<Question> getQuestionByTag(String pTag) {
		return iQuestions.stream().filter(q -> q.getTag().equals(pTag)).findFirst();
	}

	/** @return the definition of the context, its questions as a list of maps under "questions" */
	public Map<String, Object> getMap() {
		Map<String, Object> lRetVal = new LinkedHashMap<String, Object>(iRow);
		lRetVal.put("questions", iQuestions.stream().map(Question::getMap).collect(Collectors.toList()));
		return lRetVal;
	}

	@Override
	public String toString() {
		return "Context " + iRow;
	}
}
