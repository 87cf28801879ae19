// Stand-in for the XAM engine's instance processor (not served by any registry).
package nl.veltetra.xam.base;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.engine.sql.JdbcBase;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class InstanceProcessor extends JdbcBase {

	private static Logger log4j = Log4jUtil.createLogger();

	public InstanceProcessor() throws ModelException {
	}

	/** @return the id in xam_user of the user name, or null when there is none */
	public Integer getUserID(String pUsername) {
		try {
			List<Map<String, Object>> lRows = query("select user_id from xam_user where username=:name", Map.of("name", pUsername));
			return lRows.isEmpty() ? null : (Integer) lRows.get(0).get("user_id");
		} catch (SQLException e) {
			log4j.error("Could not get user " + pUsername, e);
			return null;
		}
	}
}
