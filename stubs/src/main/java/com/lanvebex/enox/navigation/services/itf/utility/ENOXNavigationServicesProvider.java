/* Stand-in for the PLM platform: factory of the navigation services. */
package com.lanvebex.enox.navigation.services.itf.utility;

import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;

import standin.NavigationServices;

public class ENOXNavigationServicesProvider {

	public static IENOXXCADNavigationServices getENOXXCADNavigationServices(String version, String modelName) {
		return new NavigationServices();
	}

	public static IENOXNavigationServices getENOXNavigationServices(String version, String modelName) {
		return new NavigationServices();
	}
}
