/*
 * Holds the shared string and int constants of the ENOAuthNav API: profiling labels, input and
 * configuration key strings, error messages paired with numeric codes, and the texts for missing
 * or wrong input parameters. Nothing here holds state or runs logic; every member is a public
 * static final literal, so any change to a value changes what callers see.
 */
package com.lanvebex.enoauth.nav.utils;

/******************************************************************************************************************** 
 * 
 * The ENOAuthNavDeclaration contains the constant declarations for the ENOAuthNav API
 * 
 * ******************************************************************************************************************
 */

public class ENOAuthNavDeclaration { 

	public static final String DEFAULT_CADMASTER_VALUE = "3DEXPERIENCE";

	/**
	 * Most key strings below are lower snake_case, but configCompiledForm is camelCase, so a
	 * reader of these keys cannot assume one naming style.
	 */
	public static final String INPUT_FCS_URL_MODE = "fcs_url_mode";

	public static final String CONFIG_FILTER = "config_filter";
	public static final String CONFIG_COMPILED_FORM = "configCompiledForm";
	public static final String STATIC_MAPPING = "static_mapping";

	public static final String ENTITY_RELATION_OCCURRENCE = "entity_relation_occurrence";
	public static final String FORMAT = "format";

	//PROFILING CONSTANTS
	public static final String PROFILING_ENOAuthNavWS_EXPAND = "ENOAuthNavWS::Expand";
	/**
	 * Profiling labels take the form "Class::Operation", and most of them share the ENOAuthNavWS
	 * prefix so their timings group together.
	 */
	public static final String PROFILING_ENOAuthNavWS_EXPAND_MIXTE = "ENOAuthNavWS::ExpandMixte";
	public static final String PROFILING_ENOAuthNavWS_EXPAND_V2_PROGRESSIVE = "ENOAuthNavWS::ExpandV2Progressive";
	public static final String PROFILING_ENOAuthNavWS_FETCH = "ENOAuthNavWS::Fetch";
	public static final String PROFILING_ENOAuthNavWS_GET_PROPERTIES = "ENOAuthNavWS::GetProperties";

	public static final String PROFILING_ENOAuthNavWS_COMPUTE_GRAPHICAL_PROPERTIES = "ENOAuthNavWS::ComputeGraphicalProperties";

	public static final String PROFILING_ENOAuthNavWS_PROD_TO_PART = "ENOAuthNavWS::ProdToPart";

	public static final String PROFILING_ENOAuthNavWS_CV_PROGRESSIVE_EXPAND = "ENOAuthNavWS::CVProgressiveExpand";

	public static final String PROFILING_ENOAuthNavWS_COMPARE_CESTAMP_LOCK = "ENOAuthNavWS::CompareCEStampLock";

	public static final String PROFILING_ENOAuthNavWS_PROCESS_DB_UPDATE = "ENOAuthNavWS::ProcessDBUpdate";

	/** Time statistics **/
	public static final String PROFILING_ENOAuthNavWS_PARSE_INPUT_QUERY = "ENOAuthNavWS::PARSE_INPUT_QUERY";
	/**
	 * These time-statistics labels use upper-case operation parts, except Authentication and
	 * SortAttributes, so a search for them must match the exact case.
	 */
	public static final String PROFILING_ENOAuthNavWS_PARSE_RESULT = "ENOAuthNavWS::PARSE_RESULT";
	public static final String PROFILING_ENOAuthNavWS_BUILDRESPONSE = "ENOAuthNavWS::BUILDRESPONSE";
	public static final String PROFILING_ENOAuthNavWS_AUTHENTICATION = "ENOAuthNavWS::Authentication";
	public static final String PROFILING_ENOAuthNavWS_SELECT_ATTRIBUTES = "ENOAuthNavWS::SortAttributes";
	/**
	 * This is the only label here with the ENOAuthNavPrdConfig prefix.
	 */
	public static final String PROFILING_ENOAuthNavPrdConfig_EXPAND = "ENOAuthNavPrdConfig::lightExpandInContext";


	// Error codes and messages

	public static final String GENERIC_ERROR = "Generic unexcpected exception";
	/**
	 * Each error message is declared just above its int code, and the codes run from 0 to 5 in
	 * steps of one.
	 */
	public static final int GENERIC_ERROR_CODE = 0;

	public static final String INVALID_INPUT_ERROR = "Invalid input json";
	public static final int INVALID_INPUT_ERROR_CODE = 1;

	public static final String SERVER_EXCEPTION_ERROR = "Exception raised at server side";
	public static final int SERVER_EXCEPTION_ERROR_CODE = 2;

	public static final String OBJECT_UNDER_CHANGE_ERROR = "Object is under Change.";
	public static final int OBJECT_UNDER_CHANGE_ERROR_CODE = 3;

	public static final String OBJECT_UNDER_CONF_ERROR = "Object is configured.";
	public static final int OBJECT_UNDER_CONF_ERROR_CODE = 4;

	public static final String FETCH_FAILED_ERROR = "Transform successful but failed to retrieve infos";
	public static final int FETCH_FAILED_ERROR_CODE = 5;

	//Messages of exceptions

	//Fetch Nodes
	public static final String MISSING_PHYSICALID_EXCEPTION = "Missing input parameter physicalid";
	/**
	 * This text is identical to MISSING_SELECT_PREDICATE_PROD_TO_PART_EXCEPTION, so the message
	 * alone does not show which operation raised it.
	 */
	public static final String MISSING_SELECT_PREDICATE_FETCH_EXCEPTION = "Missing input parameter select_predicate";

	//Expand
	public static final String MISSING_EXPAND_ITER_EXPAND_EXCEPTION = "Missing input parameter expand_iter";

	//Prod to part
	public static final String MISSING_TEMPLATE_PROD_TO_PART_EXCEPTION = "Missing input parameter template";
	/**
	 * Unlike the "Missing" texts, this one is for a template value that was given but not
	 * accepted.
	 */
	public static final String WRONG_TEMPLATE_PROD_TO_PART_EXCEPTION = "Wrong input parameter template";
	public static final String MISSING_SELECT_PREDICATE_PROD_TO_PART_EXCEPTION = "Missing input parameter select_predicate";


}
