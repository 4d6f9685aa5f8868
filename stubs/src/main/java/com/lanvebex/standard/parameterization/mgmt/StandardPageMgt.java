/* Stand-in for the PLM platform: import targets per source, read from a settings page. */
package com.lanvebex.standard.parameterization.mgmt;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.Context;
import standin.Store;

public class StandardPageMgt {

	public static String state = "state";
	public static String collabSpace = "collabSpace";

	/** The store's import targets: upper-case source to its target state and collab space. */
	public static Map<String, Map<String, String>> getPageInfoContent(Context context) {
		Map<String, Map<String, String>> content = new LinkedHashMap<>();
		Store.get().importTargets.forEach((source, target) -> content.put(source, new LinkedHashMap<>(target)));
		return content;
	}
}
