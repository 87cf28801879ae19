// Stand-in for the XAM engine's REST operations (not served by any registry): list, read and delete on
// the mv tables of the contexts that a xam path names. A path is /C:<context id or code>[condition]...,
// a condition is SQL on the segment's mv in which @tag names a column, and the rows of a later segment
// are children of the rows of the one before.
package nl.veltetra.xam.engine.dataset.xam;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.veltetra.xam.base.ModelFactory;
import nl.veltetra.xam.base.model.Context;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.base.model.Question;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;

public class RestOperation extends Operation {

	private static final Pattern cSegment = Pattern.compile("/C:([^\\[/]+)((?:\\[[^\\]]*\\])*)");
	private static final Pattern cCondition = Pattern.compile("\\[([^\\]]*)\\]");

	private final String iName;

	public RestOperation(String pName) {
		super(null);
		iName = pName;
	}

	/** @return false for read, which answers one instance */
	public boolean isReturnsSet() {
		return !iName.equals("read");
	}

	/**
	 * @return the id and the answers by tag of the instances on the path (a set question holds its child
	 *         instances); list sets TotalCount to the count of all of them and takes order, page and pageSize
	 */
	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		ModelFactory lMF = new ModelFactory();
		Context lContext = null;
		String lFrom = null;
		try {
			Matcher lSegment = cSegment.matcher((String) getParameter("xampath"));
			while (lSegment.find()) {
				lContext = lMF.getContextByXamPath(lSegment.group());
				if (lContext == null) throw new OperationException("Context of " + lSegment.group() + " not found");
				String lMv = lContext.getMvName();
				StringBuilder lNext = new StringBuilder(lMv).append(" where ");
				lNext.append(lFrom == null ? "true" : "parent_id in (select instance_id from " + lFrom + ")");
				Matcher lCondition = cCondition.matcher(lSegment.group(2));
				while (lCondition.find()) {
					lNext.append(" and (").append(lCondition.group(1).replaceAll("@(\\w+)", lMv + ".$1")).append(")");
				}
				lFrom = lNext.toString();
			}
			if (lContext == null) throw new OperationException("No context in " + getParameter("xampath"));
			if (iName.equals("delete")) {
				return query("with d as (delete from " + lFrom + " returning instance_id) delete from xam_instance where instance_id in (select instance_id from d) returning instance_id", Map.of());
			}

			StringBuilder lSql = new StringBuilder("select instance_id as id");
			for (Question lQuestion : lContext.getQuestions()) {
				if (!"set".equals(lQuestion.getBase())) lSql.append(", ").append(lQuestion.getTag());
			}
			Object lOrder = getParameter("order");
			lSql.append(" from ").append(lFrom).append(" order by ").append(lOrder == null ? "instance_id" : lOrder);
			Map<String, Object> lParams = new HashMap<String, Object>();
			if (iName.equals("list")) {
				setParameter("TotalCount", BigInteger.valueOf((Long) query("select count(*) as n from " + lFrom, lParams).get(0).get("n")));
				if (getParameter("pageSize") != null) {
					int lSize = (Integer) getParameter("pageSize");
					int lPage = getParameter("page") == null ? 1 : (Integer) getParameter("page");
					lSql.append(" limit :size offset :offset");
					lParams.put("size", lSize);
					lParams.put("offset", (lPage - 1) * lSize);
				}
			}
			List<Map<String, Object>> lRows = query(lSql.toString(), lParams);
			if (iName.equals("read") && lRows.isEmpty()) throw new OperationException("Instance on " + getParameter("xampath") + " not found");
			for (Question lQuestion : lContext.getQuestions()) {
				if (!"set".equals(lQuestion.getBase())) continue;
				for (Map<String, Object> lRow : lRows) {
					RestOperation lChildren = new RestOperation("list");
					lChildren.setParameter("xampath", "/C:" + lQuestion.getSetContextId() + "[parent_id=" + lRow.get("id") + "]");
					lRow.put(lQuestion.getTag(), lChildren.executeAsValueList());
				}
			}
			return lRows;
		} catch (ModelException | SQLException e) {
			throw new OperationException(e);
		}
	}
}
