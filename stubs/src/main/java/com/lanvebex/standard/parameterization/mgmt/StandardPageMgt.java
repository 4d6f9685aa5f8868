/* Stand-in for the PLM platform: import targets per source, read from a settings page. */
package com.lanvebex.standard.parameterization.mgmt;

import java.util.Map;

import matrix.db.Context;

public class StandardPageMgt {

	public static String state = "state";
	public static String collabSpace = "collabSpace";

	public static Map<String, Map<String, String>> getPageInfoContent(Context context) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}
}
