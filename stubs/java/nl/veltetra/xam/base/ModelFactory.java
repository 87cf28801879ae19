// Stand-in for the XAM engine's model factory (not served by any registry): contexts, named sets and
// instances from the stand-in's tables.
package nl.veltetra.xam.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.veltetra.xam.base.model.Context;
import nl.veltetra.xam.base.model.Instance;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.base.model.NamedSet;
import nl.veltetra.xam.base.model.Question;
import nl.veltetra.xam.engine.sql.JdbcBase;

public class ModelFactory extends JdbcBase {

	private static final Pattern cLastContext = Pattern.compile(".*/C:([^\\[/]+)");

	public Context getContext(int pContextId) throws ModelException {
		Context lContext = getContextByXamPath("/C:" + pContextId);
		if (lContext == null) throw new ModelException("Context " + pContextId + " not found", 404);
		return lContext;
	}

	/** @return the context, by id or code, of the last segment of a xam path, or null when there is none */
	public Context getContextByXamPath(String pXamPath) throws ModelException {
		Matcher lMatcher = cLastContext.matcher(pXamPath);
		if (!lMatcher.lookingAt()) return null;
		List<Map<String, Object>> lRows = select("select * from xam_context where code=:key or context_id::text=:key", Map.of("key", lMatcher.group(1)));
		if (lRows.isEmpty()) return null;
		List<Question> lQuestions = new ArrayList<Question>();
		String lSql = "select q.*, d.base from xam_question q join xam_display_type d using (display_type_id) where q.context_id=:id order by q.question_id";
		for (Map<String, Object> lRow : select(lSql, Map.of("id", lRows.get(0).get("context_id")))) {
			lQuestions.add(new Question(lRow));
		}
		return new Context(lRows.get(0), lQuestions);
	}

	public NamedSet getNamedSet(int pNamedSetId) throws ModelException {
		if (select("select 1 from xam_named_set where named_set_id=:id", Map.of("id", pNamedSetId)).isEmpty()) {
			throw new ModelException("Named set " + pNamedSetId + " not found", 404);
		}
		return new NamedSet(select("select id, text from xam_named_set_value where named_set_id=:id order by id", Map.of("id", pNamedSetId)));
	}

	public Instance getInstance(int pInstanceId) throws ModelException {
		List<Map<String, Object>> lRows = select("select * from xam_instance where instance_id=:id", Map.of("id", pInstanceId));
		if (lRows.isEmpty()) throw new ModelException("Instance " + pInstanceId + " not found", 404);
		return new Instance(pInstanceId, getContext((Integer) lRows.get(0).get("context_id")), (Integer) lRows.get(0).get("parent_id"));
	}

	/** @return a new, unsaved instance of the context under the parent instance */
	public Instance getNewInstance(int pContextId, Integer pParentId) throws ModelException {
		return new Instance(0, getContext(pContextId), pParentId);
	}

	private List<Map<String, Object>> select(String pSql, Map<String, ?> pParams) throws ModelException {
		try {
			return query(pSql, pParams);
		} catch (SQLException e) {
			throw new ModelException(e);
		}
	}
}
