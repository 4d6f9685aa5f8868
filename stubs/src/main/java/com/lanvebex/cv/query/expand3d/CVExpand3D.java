/* Stand-in for the PLM platform: index server expand (v1). */
package com.lanvebex.cv.query.expand3d;

import java.io.InputStream;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import matrix.db.Context;

public class CVExpand3D {

	private final Context context;

	public CVExpand3D(Context context) {
		this.context = context;
	}

	public String runString(InputStream query) throws PartialAnswerException, FederatedSearchException {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}
}
