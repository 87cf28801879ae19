package nl.veltetra.XAMEngineRest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class RestUtils {

	private static final DateTimeFormatter cXamDate = DateTimeFormatter.ofPattern("dd-MM-yyyy");

	/**
	 * Converts an ISO date or date-time (1990-02-03, 1990-02-03T10:15:00Z) to the XAM date notation DD-MM-YYYY
	 * @param pIsoDate
	 * @return the date as DD-MM-YYYY
	 */
	public static String convertFromIsoDate(String pIsoDate) {
		return LocalDate.parse(pIsoDate.substring(0, 10)).format(cXamDate);
	}
}
