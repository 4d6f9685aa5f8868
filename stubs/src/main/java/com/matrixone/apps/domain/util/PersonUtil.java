/* Stand-in for the PLM platform: facts about the signed-in person. */
package com.matrixone.apps.domain.util;

import java.util.Vector;

import matrix.db.Context;
import standin.Store;

public class PersonUtil {

	/** The signed-in user's security contexts ("Role.Organization.CollabSpace"), from the store. */
	public static Vector<String> getSecurityContextAssignments(Context context) {
		return new Vector<>(Store.get().securityContexts);
	}
}
