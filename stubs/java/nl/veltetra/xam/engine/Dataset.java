// Stand-in for the XAM engine's dataset (not served by any registry): xam holds the REST operations list,
// read and delete; another dataset holds the SQL operations of xam_operation.
package nl.veltetra.xam.engine;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import nl.veltetra.xam.engine.dataset.xam.RestOperation;
import nl.veltetra.xam.engine.sql.JdbcBase;

public class Dataset extends JdbcBase {

	private final String iName;

	public Dataset(String pName) {
		iName = pName;
	}

	public Operation getOperation(String pName) throws OperationException {
		if (iName.equals("xam")) {
			if (!pName.matches("list|read|delete")) throw new OperationException("Operation xam." + pName + " not found");
			return new RestOperation(pName);
		}
		try {
			List<Map<String, Object>> lRows = query("select sql from xam_operation where dataset=:dataset and operation=:name", Map.of("dataset", iName, "name", pName));
			if (lRows.isEmpty()) throw new OperationException("Operation " + iName + "." + pName + " not found");
			return new Operation((String) lRows.get(0).get("sql"));
		} catch (SQLException e) {
			throw new OperationException(e);
		}
	}
}
