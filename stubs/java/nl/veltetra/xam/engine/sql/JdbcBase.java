// Stand-in for the XAM engine's JDBC base class (not served by any registry): connections from the pool
// named by xam.jdbcPoolName, and the queries of the other stand-ins.
package nl.veltetra.xam.engine.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

public class JdbcBase {

	protected String iJdbcPool = null;
	protected DataSource iJdbcConnectionPool = null;

	public Connection getConnection() throws SQLException {
		if (iJdbcConnectionPool == null) {
			iJdbcPool = ConfigurationProperties.get().get("xam.jdbcPoolName");
			iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);
		}
		return iJdbcConnectionPool.getConnection();
	}

	public void returnConnection(Connection pConnection) throws SQLException {
		pConnection.close();
	}

	/** Runs a statement with :name parameters; returns its rows as maps, arrays as lists */
	protected List<Map<String, Object>> query(String pSql, Map<String, ?> pParams) throws SQLException {
		Connection lConnection = getConnection();
		try {
			NamedParameterStatement lStmt = new NamedParameterStatement(lConnection, pSql);
			for (Map.Entry<String, ?> lParam : pParams.entrySet()) {
				lStmt.setObject(lParam.getKey(), lParam.getValue());
			}
			ResultSet lResultSet = lStmt.executeQuery();
			ResultSetMetaData lMeta = lResultSet.getMetaData();
			List<Map<String, Object>> lRows = new ArrayList<Map<String, Object>>();
			while (lResultSet.next()) {
				Map<String, Object> lRow = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= lMeta.getColumnCount(); i++) {
					Object lValue = lResultSet.getObject(i);
					if (lValue instanceof Array) lValue = Arrays.asList((Object[]) ((Array) lValue).getArray());
					lRow.put(lMeta.getColumnLabel(i), lValue);
				}
				lRows.add(lRow);
			}
			return lRows;
		} finally {
			returnConnection(lConnection);
		}
	}
}
