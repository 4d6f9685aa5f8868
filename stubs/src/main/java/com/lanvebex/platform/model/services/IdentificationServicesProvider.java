/* Stand-in for the PLM platform: factory of the identity lookup service. */
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IOxidService;

public class IdentificationServicesProvider {

	public static IOxidService getOxidService() {
		throw new UnsupportedOperationException("stand-in: not yet implemented");
	}
}
