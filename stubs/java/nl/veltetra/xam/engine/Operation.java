// Stand-in for the XAM engine's operation (not served by any registry): runs its SQL with the
// parameters that it names.
package nl.veltetra.xam.engine;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.veltetra.xam.engine.sql.JdbcBase;

public class Operation extends JdbcBase {

	private final String iSql;
	private final Map<String, Object> iParameters = new HashMap<String, Object>();

	public Operation(String pSql) {
		iSql = pSql;
	}

	public void setParameter(String pName, Object pValue) {
		iParameters.put(pName, pValue);
	}

	public Object getParameter(String pName) {
		return iParameters.get(pName);
	}

	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		try {
			return query(iSql, iParameters);
		} catch (SQLException e) {
			throw new OperationException(e);
		}
	}
}
