/* Stand-in for the PLM platform: product-configuration type names. */
package com.lanvebex.enopsu.common.services.utility;

public class ENOPSUDeclarations {

	public static final String OOTB_TYPE_FILTER = "ConfigurationFilter";
	public static final String OOTB_TYPE_VPMINSTANCE = "VPMInstance";
	public static final String OOTB_TYPE_VPMREFERENCE = "VPMReference";
	public static final String OOTB_TYPE_VPMREPINSTANCE = "VPMRepInstance";
	public static final String OOTB_TYPE_VPMREPREFERENCE = "VPMRepReference";
}
