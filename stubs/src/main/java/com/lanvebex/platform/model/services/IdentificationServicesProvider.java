/* Stand-in for the PLM platform: factory of the identity lookup service. */
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IOxidService;

import standin.ProductNavigation;

public class IdentificationServicesProvider {

	public static IOxidService getOxidService() {
		return ProductNavigation.OXID_SERVICE;
	}
}
