/* Stand-in for the PLM platform: path of an expand result, as node local ids. */
package com.lanvebex.enox.common.services.itf.utility;

import com.lanvebex.enox.common.services.itf.def.IENOXPath;

public class ENOXPath implements IENOXPath {

	private final String[] localIdentifiers;

	public ENOXPath(String[] localIdentifiers) {
		this.localIdentifiers = localIdentifiers;
	}

	@Override
	public String[] getPathLocalIdentifiers() {
		return localIdentifiers;
	}
}
