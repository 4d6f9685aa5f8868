/* Stand-in for the PLM platform: web widget helpers. */
package com.lanvebex.enovia.bps.widget;

import jakarta.servlet.http.HttpServletRequest;

public class UIWidgetUtil {

	public static String getSeverRealPath(HttpServletRequest request) {
		String path = request.getServletContext() == null ? null : request.getServletContext().getRealPath("/");
		return path == null ? "" : path;
	}
}
