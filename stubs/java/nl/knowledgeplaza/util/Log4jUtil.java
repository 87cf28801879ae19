// Stand-in for the maker's logging utility (not served by any registry).
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil {

	/** @return the logger of the class that calls this method */
	public static Logger createLogger() {
		return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
