// Stand-in for the XAM engine's result set mapper (not served by any registry).
package nl.veltetra.xam.base.util;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;

public class ResultSetMapper<T> {

	/** Fills the @Column fields of a new T from each row; null when there is no row */
	public List<T> mapRersultSetToObject(ResultSet pResultSet, Class<T> pClass) throws SQLException {
		List<T> lRetVal = null;
		ResultSetMetaData lMeta = pResultSet.getMetaData();
		Set<String> lColumns = new HashSet<String>();
		for (int i = 1; i <= lMeta.getColumnCount(); i++) lColumns.add(lMeta.getColumnLabel(i));
		try {
			while (pResultSet.next()) {
				T lObject = pClass.getDeclaredConstructor().newInstance();
				for (Field lField : pClass.getDeclaredFields()) {
					Column lColumn = lField.getAnnotation(Column.class);
					if (lColumn == null || !lColumns.contains(lColumn.name())) continue;
					Object lValue = pResultSet.getObject(lColumn.name());
					if (lValue == null) continue;
					lField.setAccessible(true);
					lField.set(lObject, lValue);
				}
				if (lRetVal == null) lRetVal = new ArrayList<T>();
				lRetVal.add(lObject);
			}
		} catch (ReflectiveOperationException e) {
			throw new SQLException("Could not map to " + pClass.getName(), e);
		}
		return lRetVal;
	}
}
