// Stand-in for the maker's connection pool factory (not served by any registry): one HikariCP pool
// per name, set up from the configuration keys <name>.url, <name>.user and <name>.password.
package nl.knowledgeplaza.util.pool;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class JdbcConnectionPoolFactory {

	private static final Map<String, DataSource> cPools = new HashMap<String, DataSource>();

	public static synchronized DataSource getConnectionPool(String pName) {
		return cPools.computeIfAbsent(pName, name -> {
			ConfigurationProperties lConfig = ConfigurationProperties.get();
			HikariDataSource lPool = new HikariDataSource();
			lPool.setPoolName(name);
			lPool.setJdbcUrl(lConfig.get(name + ".url"));
			lPool.setUsername(lConfig.get(name + ".user"));
			lPool.setPassword(lConfig.get(name + ".password"));
			return lPool;
		});
	}
}
