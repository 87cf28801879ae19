// Stand-in for the XAM engine's instance (not served by any registry): a record of a context, kept in
// xam_instance and in a row of the context's mv table.
package nl.veltetra.xam.base.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import nl.veltetra.xam.base.ModelFactory;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.dataset.xam.RestOperation;
import nl.veltetra.xam.engine.sql.JdbcBase;

public class Instance extends JdbcBase {

	private int iInstanceId = 0;
	private Context iContext = null;
	private Integer iParentId = null;
	private String iPrefix = null;
	private List<Answer> iAnswers = null;
	private final Map<String, Object> iNewAnswers = new LinkedHashMap<String, Object>();
	private final List<Instance> iChilds = new ArrayList<Instance>();

	public Instance() {
	}

	public Instance(int pInstanceId, Context pContext, Integer pParentId) {
		iInstanceId = pInstanceId;
		iContext = pContext;
		iParentId = pParentId;
	}

	/** @return the id, 0 until a new instance is saved */
	public int getInstanceId() {
		return iInstanceId;
	}

	public Context getContext() {
		return iContext;
	}

	public int getContextId() {
		return iContext.getContextId();
	}

	public String getPrefix() {
		return iPrefix;
	}

	public void setPrefix(String pPrefix) {
		iPrefix = pPrefix;
	}

	/** @return the child instances that save saves with this one */
	public List<Instance> getChilds() {
		return iChilds;
	}

	public Map<String, Object> getNewAnswers() {
		return iNewAnswers;
	}

	/** Keeps the values, by tag, that save writes */
	public void setNewAnswers(Map<String, Object> pAnswers) {
		iNewAnswers.putAll(pAnswers);
	}

	/** @return the id and the answers by tag of the questions of the context of the xam path */
	public Map<String, Object> getAnswerMap(String pXamPath, Integer pUserId) throws ModelException {
		RestOperation lOp = new RestOperation("read");
		lOp.setParameter("xampath", pXamPath + "[instance_id=" + iInstanceId + "]");
		lOp.setParameter("user_id", pUserId);
		try {
			return lOp.executeAsValueList().get(0);
		} catch (OperationException e) {
			throw new ModelException(e);
		}
	}

	/** @return the answers to the questions of the context, one for each option of a msel */
	public List<Answer> getAnswers(int pContextId, Integer pUserId) throws ModelException {
		if (iAnswers != null) return iAnswers;
		ModelFactory lMF = new ModelFactory();
		Map<String, Object> lValues = iInstanceId == 0 ? Map.of() : getAnswerMap("/C:" + pContextId, pUserId);
		iAnswers = new ArrayList<Answer>();
		for (Question lQuestion : lMF.getContext(pContextId).getQuestions()) {
			Object lValue = lValues.get(lQuestion.getTag());
			if ("msel".equals(lQuestion.getBase())) {
				for (Map<String, Object> lOption : lMF.getNamedSet(lQuestion.getNamedSetId()).getValues()) {
					Integer lId = (Integer) lOption.get("id");
					boolean lSelected = lValue != null && ((List<?>) lValue).contains(lId);
					iAnswers.add(new Answer(lQuestion, lId, lSelected ? lId.toString() : null));
				}
			} else {
				iAnswers.add(new Answer(lQuestion, null, lValue == null || lValue instanceof List ? null : lValue.toString()));
			}
		}
		return iAnswers;
	}

	/**
	 * Writes the new answers and the changed answers to the mv row and xam_instance, inserting them when
	 * the instance is new, then saves the child instances.
	 * @return the id of a new instance, else 0
	 */
	public int save(String pUsername) throws ModelException, OperationException {
		Map<String, Object> lValues = new LinkedHashMap<String, Object>();
		for (Question lQuestion : iContext.getQuestions()) {
			Object lValue = iNewAnswers.get(lQuestion.getTag());
			if ("set".equals(lQuestion.getBase()) || !iNewAnswers.containsKey(lQuestion.getTag())) continue;
			if (lValue instanceof List) lValue = ((List<?>) lValue).stream().map(String::valueOf).collect(Collectors.joining(",", "{", "}"));
			lValues.put(lQuestion.getTag(), lValue);
		}
		Map<String, StringJoiner> lOptions = new HashMap<String, StringJoiner>();
		for (Answer lAnswer : iAnswers == null ? List.<Answer>of() : iAnswers) {
			String lTag = lAnswer.getTag();
			if (lAnswer.getQuestionAnswerId() != null) {
				StringJoiner lSelected = lOptions.computeIfAbsent(lTag, k -> new StringJoiner(",", "{", "}"));
				if (lAnswer.getValue() != null) lSelected.add(lAnswer.getValue());
				if (lAnswer.isChanged()) lValues.put(lTag, lSelected);
			} else if (!"set".equals(lAnswer.getBase())) {
				if (lAnswer.isChanged()) lValues.put(lTag, lAnswer.getValue());
				if (lAnswer.isElseChanged()) lValues.put(lTag + "_txt", lAnswer.getNewValueElse());
			}
		}

		Map<String, Object> lParams = new HashMap<String, Object>();
		StringBuilder lColumns = new StringBuilder();
		StringBuilder lInsertValues = new StringBuilder();
		StringBuilder lUpdates = new StringBuilder("instance_id=:id");
		int i = 0;
		for (Map.Entry<String, Object> lValue : lValues.entrySet()) {
			lParams.put("p" + i, Objects.toString(lValue.getValue(), null));
			lColumns.append(", ").append(lValue.getKey());
			lInsertValues.append(", :p").append(i);
			lUpdates.append(", ").append(lValue.getKey()).append("=:p").append(i++);
		}
		lParams.put("user", pUsername);
		lParams.put("context", iContext.getContextId());
		lParams.put("parent", iParentId);
		lParams.put("id", iInstanceId);
		int lNewId = 0;
		String lMv = iContext.getMvName();
		try {
			if (iInstanceId == 0) {
				String lSql = "insert into xam_instance (context_id, parent_id, modified_by) values (:context, :parent, :user) returning instance_id";
				lNewId = iInstanceId = (Integer) query(lSql, lParams).get(0).get("instance_id");
				lParams.put("id", iInstanceId);
				query("insert into " + lMv + " (instance_id, parent_id" + lColumns + ") values (:id, :parent" + lInsertValues + ") returning instance_id", lParams);
			} else {
				query("update xam_instance set modified_by=:user where instance_id=:id returning instance_id", lParams);
				query("update " + lMv + " set " + lUpdates + " where instance_id=:id returning instance_id", lParams);
			}
		} catch (SQLException e) {
			throw new ModelException(e);
		}
		for (Instance lChild : iChilds) {
			if (lChild.iParentId == null) lChild.iParentId = iInstanceId;
			lChild.save(pUsername);
		}
		return lNewId;
	}
}
