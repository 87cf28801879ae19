// Stand-in for the XAM engine's model definition factory (not served by any registry).
package nl.veltetra.xam.base;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import nl.veltetra.xam.base.model.DisplayType;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.base.model.QuestionType;
import nl.veltetra.xam.engine.sql.JdbcBase;

public class ModelDefFactory extends JdbcBase {

	public DisplayType getDisplayType(int pDisplayTypeId) throws ModelException {
		try {
			List<Map<String, Object>> lRows = query("select base from xam_display_type where display_type_id=:id", Map.of("id", pDisplayTypeId));
			if (lRows.isEmpty()) throw new ModelException("Display type " + pDisplayTypeId + " not found", 404);
			return new DisplayType(new QuestionType((String) lRows.get(0).get("base")));
		} catch (SQLException e) {
			throw new ModelException(e);
		}
	}
}
