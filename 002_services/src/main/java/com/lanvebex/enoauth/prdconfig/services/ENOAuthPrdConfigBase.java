/*
 * Holds two public string constants that other classes can reference.
 */
package com.lanvebex.enoauth.prdconfig.services;

public class ENOAuthPrdConfigBase {

	public static final String CONFIG_FILTER = "config_filter";
	public static final String STATIC_MAPPING = "static_mapping";
};
