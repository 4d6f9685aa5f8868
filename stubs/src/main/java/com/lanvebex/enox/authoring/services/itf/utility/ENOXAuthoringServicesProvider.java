/* Stand-in for the PLM platform: factory of the authoring services. */
package com.lanvebex.enox.authoring.services.itf.utility;

import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXXCADAuthoringServices;

import standin.AuthoringServices;

public class ENOXAuthoringServicesProvider {

	public static IENOXXCADAuthoringServices getENOXXCADAuthoringServices(String version, String modelName) {
		return new AuthoringServices();
	}

	public static IENOXAuthoringServices getENOXProductAuthoringServices(String version, String modelName) {
		return new AuthoringServices();
	}
}
