// Stand-in for the XAM engine's statement with :name parameters (not served by any registry).
package nl.veltetra.xam.engine.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamedParameterStatement implements AutoCloseable {

	// a quoted string is skipped, a :name that is no part of a ::cast is a parameter
	private static final Pattern cParameter = Pattern.compile("'[^']*'|(?<!:):(\\w+)");

	private final PreparedStatement iStatement;
	private final Map<String, List<Integer>> iIndexes = new HashMap<String, List<Integer>>();

	public NamedParameterStatement(Connection pConnection, String pSql) throws SQLException {
		Matcher lMatcher = cParameter.matcher(pSql);
		StringBuffer lSql = new StringBuffer();
		int lIndex = 0;
		while (lMatcher.find()) {
			if (lMatcher.group(1) == null) continue;
			iIndexes.computeIfAbsent(lMatcher.group(1), k -> new ArrayList<Integer>()).add(++lIndex);
			lMatcher.appendReplacement(lSql, "?");
		}
		lMatcher.appendTail(lSql);
		iStatement = pConnection.prepareStatement(lSql.toString());
	}

	/** Sets the parameter at each place it is named; a name the statement does not hold is passed by */
	public void setObject(String pName, Object pValue) throws SQLException {
		for (int lIndex : iIndexes.getOrDefault(pName, List.of())) {
			iStatement.setObject(lIndex, pValue);
		}
	}

	public void setString(String pName, String pValue) throws SQLException {
		setObject(pName, pValue);
	}

	public ResultSet executeQuery() throws SQLException {
		return iStatement.executeQuery();
	}

	@Override
	public void close() throws SQLException {
		iStatement.close();
	}
}
