/* Stand-in for the PLM platform: the base of REST resources. Sign-in is not rebuilt: every request
 * is the seed's user. */
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;
import matrix.db.Context;
import standin.Store;

public class RestService {

	public Context getAuthenticatedContext(HttpServletRequest request, boolean create) {
		return new Context(Store.get().userName);
	}
}
