// Stand-in for the maker's exception utility (not served by any registry).
package nl.knowledgeplaza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	/** @return the exception with its causes and stack traces */
	public static String describe(Throwable pThrowable) {
		StringWriter lWriter = new StringWriter();
		pThrowable.printStackTrace(new PrintWriter(lWriter));
		return lWriter.toString();
	}
}
