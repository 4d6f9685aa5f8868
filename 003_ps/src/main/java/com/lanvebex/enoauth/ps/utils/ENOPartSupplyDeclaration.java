/*
 * Holds the string keys, operation names and license names used when reading and writing request
 * and response JSON. The values are compared exactly, so JSON field names must match their case,
 * such as correlationid in lower case.
 */
package com.lanvebex.enoauth.ps.utils;

/**
 * This class provide constants to manage the data flow with the REST API and
 * with the client Application.
 *
 */
public class ENOPartSupplyDeclaration {

	public static final String DEFAULT_CADMASTER_VALUE = "3DEXPERIENCE";
	public static final String COMPONENT = "Component";
	public static final String ASSEMBLY = "Assembly";
	public static final String DERIVED_OUTPUT = "DerivedOutput";
	public static final String VPM_REFERENCE = "VPMReference";
	public static final String FCS_TICKET_PARAM = "__fcs__jobTicket"; 

	// PUBLIC
	public static final String TICKET_URL     			= "ticketurl";
	public static final String JOB_TICKET     			= "jobticket";
	public static final String TICKET         			= "ticket";
	public static final String TYPES          			= "types"; 
	/**
	 * Read by DataContainer as the optional type field of each instance object.
	 */
	public static final String TYPE           			= "type"; 
	public static final String FILE_NUMBER    			= "filenumber";
	public static final String ID             			= "id";
	public static final String IMPORT_ID      			= "importid";
	public static final String IMPORT_SOURCE  			= "importsource";
	public static final String RECEIPT_AUTH   			= "receiptAuth";
	public static final String RECEIPT_DO     			= "receiptDO";
	public static final String ITEMS          			= "items";
	public static final String SERVER_EXCEPTION_ERROR 	= "Exception raised at server side"; 
	public static final int SERVER_EXCEPTION_ERROR_CODE = 2;
	public static final String ATTRIBUTES     			= "attributes";
	/**
	 * TITLE and DESCRIPTION are also optional per-instance fields read by DataContainer.
	 */
	public static final String TITLE      				= "title";
	public static final String DESCRIPTION    			= "description";
	public static final String IMPORT_STAMP   			= "importstamp";
	public static final String AUTHORING_FILE 			= "AuthoringFile";
	public static final String FILE_NAME      			= "filename";
	public static final String MD5            			= "MD5";
	public static final String STREAM_CORELATION_ID     = "streamCorelationId";
	public static final String STREAM_KIND   			= "streamKind";
	public static final String STREAM_FORMAT  			= "streamFormat";
	public static final String SYMBOLIC_TYPE  			= "symbolicType";
	public static final String VISUALIZATION_FILE   	= "VisualizationFile";   
	public static final String FORMAT         			= "format"; 


	// HIDDEN

	public static final String CREATE_OPERATION  = "create";
	/**
	 * Together with create above, these are the top-level request keys under which
	 * DataContainer.init groups instance arrays. Create needs the produce license, update, replace
	 * and delete need the modify license, and existing needs none.
	 */
	public static final String UPDATE_OPERATION  = "update";
	public static final String REPLACE_OPERATION = "replace";
	public static final String DELETE_OPERATION  = "delete";
	public static final String EXISTING          = "existing";

	/**
	 * Keys inside each instance object. correlationid is the one DataContainer requires, and
	 * MappingData reads it too.
	 */
	public static final String CORRELATION_ID     = "correlationid";
	public static final String INSTANCE_ID = "instanceid";
	public static final String PARENT_ID          = "parentid";
	public static final String CHILD_ID    		  = "childid";
	/**
	 * The value under position must be a 16-element array of strings.
	 */
	public static final String POSITION  		  = "position";
	public static final String ORDER    		  = "order";
	/**
	 * Names a JSON object whose string values become the instance's attribute map.
	 */
	public static final String USER_ATTRIBUTES    = "userattributes";
	public static final String OOTB_INSTANCE_TYPE = "VPMInstance"; 
	/**
	 * MappingData reads an instances array whose objects each hold an instanceids array of
	 * strings.
	 */
	public static final String INSTANCES          = "instances";
	public static final String INSTANCE_IDS       = "instanceids";
	public static final String CHILD_IDS     	  = "childids";
	public static final String REFERENCES         = "references";
	public static final String CADORIGIN          = "cadformat";
	public static final String MAPPINGS           = "mappings";
	/**
	 * MappingData reads this key as a single string and writes it back in toJson.
	 */
	public static final String MAPPING_DATA       = "mappingdata";
	public static final String CE_STAMP           = "cestamp";
	
	/**
	 * Keys looked up in the license map passed to DataContainer.init; each must be present when
	 * its operation appears in the request.
	 */
	public static final String LICENSE_PRODUCE_INSTANCE = "AOP_VPMInstance";
	public static final String LICENSE_MODIFY_INSTANCE = "AOM_VPMInstance";


}
