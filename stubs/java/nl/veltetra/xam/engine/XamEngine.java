// Stand-in for the XAM engine (not served by any registry): the dataset xam, and the datasets of the SQL
// operations in xam_operation.
package nl.veltetra.xam.engine;

import java.sql.SQLException;
import java.util.Map;

import nl.veltetra.xam.engine.sql.JdbcBase;

public class XamEngine extends JdbcBase {

	public Dataset getDataset(String pName) throws DatasetException {
		try {
			if (pName.equals("xam") || !query("select 1 from xam_operation where dataset=:name", Map.of("name", pName)).isEmpty()) {
				return new Dataset(pName);
			}
		} catch (SQLException e) {
			throw new DatasetException(e);
		}
		throw new DatasetException("Dataset " + pName + " not found");
	}
}
