/* Stand-in for the PLM platform: profiling labels of the navigation services. */
package com.lanvebex.enox.navigation.services.itf.utility;

public class ENOXNavigationDeclarations {

	public static final String PROFILING_IENOXNAVIGATIONSERVICES_GETENOXPROPERTIES_BULK_USERATTRIBUTES = "IENOXNavigationServices::getENOXProperties_bulk_userAttributes";
	public static final String PROFILING_IENOXNAVIGATIONSERVICES_LIGHTEXPANDINCONTEXT_BULK = "IENOXNavigationServices::lightExpandInContext_bulk";
	public static final String PROFILING_IENOXNAVIGATIONSERVICES_LIGHTEXPAND_BULK = "IENOXNavigationServices::lightExpand_bulk";
}
