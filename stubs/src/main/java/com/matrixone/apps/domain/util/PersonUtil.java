/* Stand-in for the PLM platform: facts about the signed-in person. */
package com.matrixone.apps.domain.util;

import java.util.Vector;

import matrix.db.Context;

public class PersonUtil {

	public static Vector<String> getSecurityContextAssignments(Context context) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}
}
