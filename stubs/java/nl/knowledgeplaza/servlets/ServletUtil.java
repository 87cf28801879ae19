// Stand-in for the maker's servlet utility (not served by any registry).
package nl.knowledgeplaza.servlets;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {

	/** @return the method, URL, user and parameters of the request, for the log */
	public static String describeFull(HttpServletRequest pReq) {
		StringBuilder lRetVal = new StringBuilder();
		lRetVal.append(pReq.getMethod()).append(" ").append(pReq.getRequestURL());
		if (pReq.getQueryString() != null) lRetVal.append("?").append(pReq.getQueryString());
		lRetVal.append("\nuser: ").append(pReq.getRemoteUser());
		for (Map.Entry<String, String[]> lParam : pReq.getParameterMap().entrySet()) {
			lRetVal.append("\n").append(lParam.getKey()).append(" = ").append(Arrays.toString(lParam.getValue()));
		}
		return lRetVal.toString();
	}
}
