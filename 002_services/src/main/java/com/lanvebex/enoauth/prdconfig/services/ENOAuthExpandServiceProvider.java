/*
 * Returns a new services instance on each call, loaded by reflection from a fixed class name.
 */
package com.lanvebex.enoauth.prdconfig.services;

public class ENOAuthExpandServiceProvider {
	
	private static final String sENOauthPrdConfigImpl = "com.lanvebex.enoauth.prdconfig.services.ENOAuthPrdConfigExpandServices";

	public static ENOAuthPrdConfigExpandServices getPrdConfigENOXNavigationServices() throws Exception {
		// Any failure to load or construct the class passes up to the caller.
		return (ENOAuthPrdConfigExpandServices) Class.forName(sENOauthPrdConfigImpl).newInstance();
	}
}
