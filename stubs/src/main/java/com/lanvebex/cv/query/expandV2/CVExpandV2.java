/* Stand-in for the PLM platform: index server expand (v2). */
package com.lanvebex.cv.query.expandV2;

import java.io.InputStream;

import matrix.db.Context;

public class CVExpandV2 {

	private final Context context;

	public CVExpandV2(Context context) {
		this.context = context;
	}

	public String runString(InputStream query) {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}
}
