/*
 * Serves two POST endpoints that expand a product structure from root paths of physical ids. They
 * merge a database expand with a CV expand and return attributes and graphical property
 * occurrences as JSON. Both endpoints authenticate a Context first, then parse the request JSON
 * into instance fields, which the later steps read instead of receiving values as arguments. The
 * plain expand runs the DB expand, then CVExpand3D, then fetches DB properties for the ids CV
 * reports and optional graphical properties, and passes everything to a response wrapper. The
 * progressive expand splits its input into CV and DB queries, runs the CV ones first, and builds
 * its answer through getUpdatedResponse only when a DB query is present. Caught failures are
 * answered with status 400 and a JSON error, and each endpoint closes the context before
 * returning.
 */
package com.lanvebex.enoauth.nav.rest;

import com.lanvebex.enoauth.nav.services.ENOAuthNavAttributesManager;
import com.lanvebex.enoauth.nav.services.ENOAuthNavResponseWrapperCVExpandV2;
import com.lanvebex.enoauth.nav.services.ENOAuthNavResponseWrapperv2;
import com.lanvebex.enoauth.nav.services.ENOAuthNavServices;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavDeclaration;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavExceptions;
import com.lanvebex.enovia.bps.widget.UIWidgetUtil;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Expand service mixing database expand and CV expand.
 */
@Path("/expand/v2")
public class ENOAuthNavExpandMixte extends RestService {

	private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOAuthNavExpandMixte.class);
	/**
	 * Authenticated context for the current request; parsing can reach it through getCompiledForm,
	 * sortAttributes reads its frame context, and each endpoint closes it before returning.
	 */
	private Context mContext = null;
	/**
	 * Depth of the expand, parsed from the expand_iter string; for example "2" gives 2.
	 */
	private int mInputExpandLevel;
	/**
	 * Filled from select_bo. Parsing appends to this list and never clears it, so it starts empty
	 * only on a new instance.
	 */
	private List<String> mInputComponentAttributesList = new ArrayList<>();
	/**
	 * Filled from select_rel; passed on its own as instance attributes and also merged with the
	 * select_bo list for sorting.
	 */
	private List<String> mInputInstanceAttributesList = new ArrayList<>();
	/**
	 * Filled from compute_select_bo; when it is non-empty the parse also resolves the real server
	 * path.
	 */
	private List<String> mInputStreamsList = new ArrayList<>();
	/**
	 * The query that drives the DB side: the whole request body in expand, or the DB part of the
	 * body in the progressive expand; expand also hands it to CVExpand3D.
	 */
	private JsonObject mJsonQueryParams;
	
	// queries for the progressive expand
	private JsonObject mJsonQueryDB;
	/**
	 * CV query taken as it is from the cv member of a progressive request and sent to cvExpandV2.
	 */
	private JsonObject mJsonQueryCV;
	/**
	 * Extra CV query, built only when the DB query's label contains the test marker; null
	 * otherwise.
	 */
	private JsonObject mJsonQueryCVODT;
	/**
	 * One entry per root path, each a list of physical ids in path order.
	 */
	private List<List<String>> mInputPathsList = new ArrayList<>();
	/**
	 * First physical id of each root path, in the same order as mInputPathsList.
	 */
	private List<String> mRoots = new ArrayList<>();
	/**
	 * Types, extensions and graphical property names stay null when the matching key is absent
	 * from the query.
	 */
	private Set<String> mInputTypesSet;
	private Set<String> mInputExtensionsSet;
	private Set<String> mInputGraphicalPropertiesSet;
	/**
	 * Session paths flattened from the sessions array; null when that key is absent, in which case
	 * graphical property computation receives null sessions.
	 */
	private List<List<String>> mInputSessionsList;
	/**
	 * Stays empty unless compute_select_bo names at least one entry.
	 */
	private String mRealServerPath = "";
	/**
	 * Value of fcs_url_mode, or empty when the key is absent; forwarded unchanged to property
	 * fetching.
	 */
	private String mFcsUrlMode = "";

    /**
     * Configuration filter from config_filter, null when absent. It is replaced by its loaded
     * compiled form when the compiled form mentions PhysicalId, and becomes empty if that load
     * fails.
     */
    private String mConfigFilter;
    
    /**
     * Read only to test whether it contains PhysicalId.
     */
    private String mConfigCompiledForm;

	/**
	 * true: response built with data from CV and DB<br>
	 * false: PGP occurrences from DB only<br>
	 */
	private static boolean PROTO_PGP_MIXTE = true;
	/**
	 * static mapping option
	 */
	private boolean staticMapping = false;
    
    /**
     * set when the input query has a format; occurrence paths are then added to the response
     */
    private boolean entityOCP = false;

	/**
	 * Expand with DB and CV data
	 * 
	 * @param iRequest
	 * @param iInputStream
	 * @return Response
	 */
	@POST
	@Produces({ "application/json", "application/ds-json" })
	public Response expand(@jakarta.ws.rs.core.Context HttpServletRequest iRequest, InputStream iInputStream) {
		mLogger.entry(ENOAuthNavExpandMixte.class);

		// The profiler is registered with the thread's registry under its name, so other code can
		// look it up; getUpdatedResponse relies on this in the progressive expand.
		final ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
		final Profiler lProfiler = new Profiler(this.getClass().getName());
		if (lRegistry != null)
			lProfiler.registerWith(lRegistry);
		if (lProfiler != null)
			lProfiler.setLogger(mLogger);

		ENOAuthNavServices lxCadNavServices = null;
		try {
			if (lProfiler != null)
				lProfiler.start("ENOAuthNavWS::PARSE_INPUT_QUERY");

			if (lProfiler != null)
				lProfiler.start("ENOAuthNavWS::Authentication");

			// Authentication process
			mLogger.debug("Authentication: create context");
			// Authentication comes before parsing because parsing may load the compiled
			// configuration filter, which uses mContext; being inside the try, its failures are
			// answered with status 400.
			mContext = getAuthenticatedContext(iRequest, true);

			// Parse the input json
			mLogger.debug("Parsing input query");
			parseInputJson(iRequest, iInputStream);

			// One services object serves every later step, and the finally block closes it before
			// the context.
			lxCadNavServices = new ENOAuthNavServices(mContext);

			if (lProfiler != null)
				lProfiler.startNested("ENOAuthNavWS::Expand");

			// do query
			if (mConfigFilter != null) {
				lxCadNavServices.setConfigFilter(mConfigFilter);
			}
			lxCadNavServices.setStaticMapping(staticMapping);
			// Turns each list of physical ids into a path of object ids, keeping the list
			// structure.
			List<List<IENOXObjectId>> lInputIENOXObjectIdPaths = lxCadNavServices
					.createIENOXObjectIdPathsFromPhysicalIdsPaths(mInputPathsList);
			// DB expand to mInputExpandLevel levels from each input path. Its paths feed property
			// fetching when the structure is not indexed, as well as graphical properties and the
			// response.
			List<List<IENOXObjectId>> lReturnedIENOXObjectIdPaths = lxCadNavServices.expand(mInputExpandLevel,
					lInputIENOXObjectIdPaths);

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("mInputPathsList=" + mInputPathsList.toString());
				mLogger.debug("mRoot input=" + mRoots.toString());
				mLogger.debug("lInputIENOXObjectIdPaths size=" + lInputIENOXObjectIdPaths.size());
				mLogger.debug("call ENOAuthNavServices expand->xCadNavServices.lightExpandInContext");
				mLogger.debug("1.DB expand_results lightExpandInContext path size=" + lReturnedIENOXObjectIdPaths.size());
				mLogger.debug("2.start call-CVExpand3D.....mJsonQueryParams=" + mJsonQueryParams.toString());
			}
			// CV expand of the full request body. The returned ids are the ones whose properties
			// are fetched from the DB below; with an empty set no DB property call is made and
			// ResultPropertiesMap stays empty.
			Set<IENOXObjectId> IdsToBeUpdated_from_DB = lxCadNavServices.CVExpand3D(this.mContext, mJsonQueryParams);

			// Chooses below between fetching properties by the CV id set and by the DB expand
			// paths.
			boolean hasStructureDataIndexed = lxCadNavServices.isStructureDataIndexed();
			mLogger.debug("2.CVExpand3D_results # IdsToBeUpdated_from_DB=" + IdsToBeUpdated_from_DB.size());
			mLogger.debug("2. hasStructureDataIndexed=" + hasStructureDataIndexed);
			// An empty map rather than null, so the response wrapper always gets a property map;
			// the PGP map stays null unless graphical properties are computed.
			Map ResultPropertiesMap = new HashMap<>();
			Map ResultPGPPropertiesMap = null;
			if (IdsToBeUpdated_from_DB.size() > 0) {
				mLogger.debug("3.start_process_request_DB_prop with IdsToBeUpdated_from_DB");
				ENOAuthNavAttributesManager lEnoAuthNavAttributesManager = ENOAuthNavAttributesManager.getInstance();

				mLogger.debug("3.request_DB_prop sorting attributes list:core/custo/unknown");
				// Component and instance attribute names are sorted together into core and
				// customized groups; the getters below are read after sortAttributes on the same
				// manager instance.
				List<String> allAttributesList = new ArrayList<String>();
				allAttributesList.addAll(mInputComponentAttributesList);
				allAttributesList.addAll(mInputInstanceAttributesList);
				lEnoAuthNavAttributesManager.sortAttributes(mContext.getFrameContext(), allAttributesList,
						mInputStreamsList, mInputTypesSet, mInputExtensionsSet);
				// Only the core attributes are passed as component attributes; customized ones
				// travel through getCustoAttrMap.
				List<String> RequestedComponentAttributes = new ArrayList<>(
						lEnoAuthNavAttributesManager.getCoreAttrSet());

				if (lProfiler != null)
					lProfiler.startNested("ENOAuthNavWS::GetProperties");
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("3.request_DB_prop_in IdsToBeUpdated_from_DB=" + IdsToBeUpdated_from_DB.size());
					mLogger.debug("3.request_DB_prop_in RequestedComponentAttributes="
							+ RequestedComponentAttributes.toString());
					mLogger.debug(
							"3.request_DB_prop_in InputInstanceAttributesList= " + mInputInstanceAttributesList.toString());
				}

				// With indexed structure data the ids from CVExpand3D select the objects;
				// otherwise the DB expand paths do. Both calls take the same attribute, type and
				// URL arguments.
				if (hasStructureDataIndexed) {
					mLogger.debug("use set to get DB properties");
					ResultPropertiesMap = lxCadNavServices.getProperties(IdsToBeUpdated_from_DB,
							RequestedComponentAttributes, mInputInstanceAttributesList,
							lEnoAuthNavAttributesManager.getCustoAttrMap(), mInputTypesSet,
							lEnoAuthNavAttributesManager.getCustoExtensionsSet(), mRealServerPath, mFcsUrlMode);
				} else {
					mLogger.debug("use list to get DB properties");
					ResultPropertiesMap = lxCadNavServices.getProperties(lReturnedIENOXObjectIdPaths, RequestedComponentAttributes,
							mInputInstanceAttributesList, lEnoAuthNavAttributesManager.getCustoAttrMap(), mInputTypesSet,
							lEnoAuthNavAttributesManager.getCustoExtensionsSet(), mRealServerPath, mFcsUrlMode);
				}

				if (mLogger.isDebugEnabled()) {
					mLogger.debug("3.request_DB_prop out ResultPropertiesMap=" + ResultPropertiesMap.size());
				}
			}

			// Graphical properties are computed only when select_pgp was given with at least one
			// name.
			if (mInputGraphicalPropertiesSet != null && !mInputGraphicalPropertiesSet.isEmpty()) {

				try {
					if (lProfiler != null)
						lProfiler.startNested("ENOAuthNavWS::ComputeGraphicalProperties");

					mLogger.debug("5.process_DB_Prop computeGraphicalProperties......");
					List<List<IENOXObjectId>> lInputIENOXObjectIdSessionsPaths = null;
					// Session paths are converted the same way as root paths; without sessions,
					// null is passed on.
					if (mInputSessionsList != null) {
						mLogger.debug("5.process_DB_Prop InputSessionsList:"+ mInputSessionsList.toString());
						lInputIENOXObjectIdSessionsPaths = lxCadNavServices
								.createIENOXObjectIdPathsFromPhysicalIdsPaths(mInputSessionsList);
						mLogger.debug("5.process_DB_Prop createIENOXObjectIdPaths from InputSessionsList");
					}

					// Given the DB expand paths, the property map built above, the requested
					// names, the sessions and the CV id set; the occurrences are read back with
					// getPgpOccurrences afterwards.
					lxCadNavServices.computeGraphicalProperties(lReturnedIENOXObjectIdPaths, ResultPropertiesMap,
							mInputGraphicalPropertiesSet, lInputIENOXObjectIdSessionsPaths, IdsToBeUpdated_from_DB, false);

					ResultPGPPropertiesMap = lxCadNavServices.getPgpOccurrences();
					if (mLogger.isDebugEnabled()) {
						mLogger.debug("5A.request_DBcomputePGP 1-ReturnedIENOXObjectIdPaths="
								+ lReturnedIENOXObjectIdPaths.size());
						mLogger.debug("5A.request_DBcomputePGP 2-ResultPropertiesMap=" + ResultPropertiesMap.size());
						mLogger.debug("5A.request_DBcomputePGP 3-InputGraphicalPropertiesSet="
								+ mInputGraphicalPropertiesSet.toString());
						mLogger.debug("5A.request_DBcomputePGP 4-InputIENOXObjectIdSessionsPaths="
								+ (lInputIENOXObjectIdSessionsPaths != null ? lInputIENOXObjectIdSessionsPaths.size()
										: "0"));
						mLogger.debug("5A.request_DBcomputePGP 5-IdsToBeUpdated_from_DB=iDefinedListOfObjects="
								+ (IdsToBeUpdated_from_DB != null ? IdsToBeUpdated_from_DB.size() : "0"));
						mLogger.debug("5A.DB lResultPGPOccurrencesMap size ="
								+ (ResultPGPPropertiesMap != null ? ResultPGPPropertiesMap.size() : "empty"));
					}
				} catch (ENOAuthNavExceptions.ServerException e) {
					mLogger.error("5A.request_DBcomputePGP with Error:" + e.getMessage());
					e.printStackTrace();
				}
			}

			if (lProfiler != null)
				lProfiler.start("ENOAuthNavWS::BUILDRESPONSE");
			// Both branches set the structure attributes the same way; they differ only in whether
			// CV graphical occurrences are merged in.
			ENOAuthNavResponseWrapperv2 lResponseWrapper = new ENOAuthNavResponseWrapperv2();

			if (PROTO_PGP_MIXTE == true) {
				mLogger.debug("6.setStructureAttributes from CV/DB");
				lResponseWrapper.setStructureAttributes(lReturnedIENOXObjectIdPaths, ResultPropertiesMap,
						lxCadNavServices.getCVProperties(), mRoots);
				// Occurrences are added when either side has some; the wrapper receives both maps,
				// one of which may be null.
				if (ResultPGPPropertiesMap != null || lxCadNavServices.getCVPgpProperties() != null) {
					lResponseWrapper.setPGPOccurrences(ResultPGPPropertiesMap, lxCadNavServices.getCVPgpProperties());
					mLogger.debug("6.setPGPOccurrences from CV/DB");
				}
			}
			else {
				mLogger.debug("6A.setStructureAttributes from DB");
				lResponseWrapper.setStructureAttributes(lReturnedIENOXObjectIdPaths, ResultPropertiesMap,
						lxCadNavServices.getCVProperties(), mRoots);
				// DB-only mode: occurrences are added only when the DB produced a map.
				if (ResultPGPPropertiesMap != null) {
					lResponseWrapper.setPGPOccurrences(ResultPGPPropertiesMap);
					mLogger.debug("6A.setPGPOccurrences from DB");
				}
			}
			return Response.ok(lResponseWrapper.getResults()).build();
		} catch (ENOAuthNavExceptions.InvalidInputException e) {
			// Input errors carry the invalid-input code; every other caught failure below uses the
			// server-exception code, and all of them answer with status 400.
			mLogger.error(e.getMessage(), e);

			// error holds the exception text and error_description its message; concatenating with
			// an empty string turns a null message into the text null, so add never receives null.
			JsonObject lErrorJson = Json.createObjectBuilder().add("error", e.toString()).add("error_code", ENOAuthNavDeclaration.INVALID_INPUT_ERROR_CODE)
					.add("error_description", "" + e.getMessage()).build();

			return Response.status(400).entity(lErrorJson).build();
		} catch (WebApplicationException wae) {
			mLogger.error(wae.getMessage(), wae);

			JsonObject lErrorJson = Json.createObjectBuilder().add("error", wae.toString()).add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE)
					.add("error_description", "" + wae.getMessage()).build();

			return Response.status(400).entity(lErrorJson).build();
		} catch (ENOAuthNavExceptions.ServerException e) {
			mLogger.error(e.getMessage(), e);

			// Server and generic failures report a fixed error text instead of the exception's
			// own.
			JsonObject lErrorJson = Json.createObjectBuilder().add("error", "Exception raised at server side")
					.add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE).add("error_description", "" + e.getMessage()).build();

			return Response.status(400).entity(lErrorJson).build();
		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);

			JsonObject lErrorJson = Json.createObjectBuilder().add("error", "Generic unexcpected exception")
					.add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE).add("error_description", "" + e.getMessage()).build();

			return Response.status(400).entity(lErrorJson).build();
		} finally {
			// Runs on success and on every caught failure: the profile is logged, then the
			// services object is closed before the context it was built on.
			if (lProfiler != null) {
				lProfiler.stop().log();
			}

			if (lxCadNavServices != null) {
				lxCadNavServices.close();
			}

			if (mContext != null)
				mContext.close();

			mLogger.exit("Exit");
		}
	}

	/**
	 * ExpandV2 Progressive
	 * 
	 * @param iRequest
	 * @param iInputStream
	 * @return Response
	 */
	@Path("/progressive")
	@POST
	@Produces({ "application/json", "application/ds-json" })
	public Response progressiveExpandV2(@jakarta.ws.rs.core.Context HttpServletRequest iRequest, InputStream iInputStream) {
		// This stays null when no DB query is present and nothing fails; a null Response from a
		// JAX-RS method is sent as 204 with no body.
		Response lRespuesta 										= 		null;
		// Replaced by the result of processDBUpdate when a DB query is present.
		Set<IENOXObjectId> lObjectIdsToBeUpdated 					= 		new HashSet<>();
		mLogger.entry(ENOAuthNavExpandMixte.class);

			final ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
			// This name is the key getUpdatedResponse uses to find the profiler in the thread
			// registry, so the two strings must stay equal.
			final Profiler lProfiler = new Profiler("ENOAuthNavWS::ExpandV2Progressive");

			if (lRegistry != null) {
				lProfiler.registerWith(lRegistry);
			}
			if (lProfiler != null)
				lProfiler.setLogger(mLogger);
			
			ENOAuthNavServices lxCadNavServices = null;

			// The context is authenticated before parsing, because parsing may load the compiled
			// configuration filter with mContext. It is done outside any try block, so a failure
			// there leaves the method without the JSON error and cleanup below.
			if (lProfiler != null)
				lProfiler.start("ENOAuthNavWS::PARSE_INPUT_QUERY");
			
			// Authentication process
			mContext = getAuthenticatedContext(iRequest, true); 

			// Parse the input json; a parse error is answered as invalid input
			try {
				// parseInputJsonV2 wraps every failure as InvalidInputException.
				parseInputJsonV2(iRequest, iInputStream);
			} catch (Exception e) {
				// A parse failure returns at once, so this branch stops the profiler and closes
				// the context itself; the finally block below is not reached.
				mLogger.error("ParseInputJsonV2 error: " + e.getMessage());
				if (lProfiler != null)
					lProfiler.stop().log();
				if (mContext != null)
					mContext.close();
				// Any parse failure reaches here as InvalidInputException and is answered with the
				// invalid-input code and status 400.
				return Response.status(400).entity(Json.createObjectBuilder().add("error", e.toString()).add("error_code", ENOAuthNavDeclaration.INVALID_INPUT_ERROR_CODE)
						.add("error_description", "" + e.getMessage()).build()).build();
			}
			if (lProfiler != null)
				lProfiler.start("ENOAuthNavWS::Authentication");
			
	     	try {
				// All queries of a request share this services object, in a fixed order: the CV
				// query, the ODT test query, then the DB query.
				lxCadNavServices = new ENOAuthNavServices(mContext); 
				if (lProfiler != null)
					lProfiler.startNested("ENOAuthNavWS::CVProgressiveExpand");

				//Processing CV Query
				if(mJsonQueryCV != null){

					// The CV query is serialized back to JSON text and passed as a stream; the
					// result of this call is not kept.
					String lStrCV = mJsonQueryCV.toString();
					mLogger.debug("  3-28-Progressiveexpand v2 query payload : " + lStrCV);
					
					InputStream lCVquery = new ByteArrayInputStream(lStrCV.getBytes());
					lxCadNavServices.cvExpandV2(mContext, lCVquery);
	
					mLogger.debug("  3-28-Progressive expand response received ");
				}

				if(mJsonQueryCVODT != null){
					String lStrCV2 = mJsonQueryCVODT.toString();
					mLogger.debug("Progressive expand CV2 ODT query payload : " + lStrCV2);
					
					InputStream lCV2query = new ByteArrayInputStream(lStrCV2.getBytes());
					// The ODT test query runs the same way, and its returned text is only logged.
					String lcv2res = lxCadNavServices.cvExpandV2(mContext, lCV2query);
					mLogger.debug("Progressive expandCV ODT response : " + lcv2res);
				}
				// Only a DB query produces a response body; without one lRespuesta stays null.
				if(mJsonQueryDB != null){
					String lStrDB = mJsonQueryDB.toString();
					mLogger.debug("  3-28-DB expand query : " + lStrDB);
					
					mLogger.debug("  3-28-parseInputJsonV2 mInputPathsList=" + mInputPathsList.size());

					//DB Call
					if (lProfiler != null)
						lProfiler.startNested("ENOAuthNavWS::ProcessDBUpdate");
					
					// Filter and static mapping are set before paths are created and
					// processDBUpdate runs, as in expand.
					if (mConfigFilter != null) {
						lxCadNavServices.setConfigFilter(mConfigFilter);
					}
			 		mLogger.debug("  3-28-setStaticMapping: " + staticMapping);
			 		lxCadNavServices.setStaticMapping(staticMapping);
					List<List<IENOXObjectId>> lInputIENOXObjectIdPaths = lxCadNavServices
							.createIENOXObjectIdPathsFromPhysicalIdsPaths(mInputPathsList);
					mLogger.debug("process DB expand input paths size:" + lInputIENOXObjectIdPaths.size());
			        
					// Expands the input paths to mInputExpandLevel and returns the ids whose
					// properties getUpdatedResponse fetches; a null result is only logged.
					lObjectIdsToBeUpdated = lxCadNavServices.processDBUpdate(mInputExpandLevel,lInputIENOXObjectIdPaths);
					
					if(lObjectIdsToBeUpdated != null) {
						mLogger.debug("DB lObjectIdsToBeUpdated size:" + lObjectIdsToBeUpdated.size());
						lRespuesta = getUpdatedResponse(lxCadNavServices, lObjectIdsToBeUpdated);
						mLogger.debug("  3-28-getUpdatedResponse done");
					}else {
						mLogger.error("lObjectIdsToBeUpdated is null" );
					}
				}
	
			} catch (Exception e) {
				// Any failure, including one rethrown by getUpdatedResponse, calls abort on the
				// services before the finally block closes them, and is answered with status 400.
				if (lxCadNavServices != null) {
					lxCadNavServices.abort();
					mLogger.debug("Abort Transcation");
				}
				e.printStackTrace();
				mLogger.catching(e);
				lRespuesta = Response.status(400).entity(Json.createObjectBuilder().add("error", "Generic unexcpected exception")
						.add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE).add("error_description", "" + e.getMessage()).build()).build();
			} finally {
				// Stops the profiler, then closes the services before the context, on both the
				// success and failure paths past parsing.
				if (lProfiler != null)
					lProfiler.stop().log();
				if (lxCadNavServices != null) {
					lxCadNavServices.close();
					mLogger.debug("Closed Context");
				}
				if (mContext != null) {
					mContext.close();
					mLogger.debug("Closed secondary mContext");
				}
				mLogger.exit("Exit");
			}
			// null when no DB query was present or processDBUpdate returned null.
			return lRespuesta;
	}
	
	
	// process DB update
	private Response getUpdatedResponse(ENOAuthNavServices iServices, Set<IENOXObjectId> iUpdateIdsSet) throws Exception {
		
		// A failure in any step below is logged and passed on to the caller.
		Response lRespuesta = null;
		// Builds the progressive response from the ids to update: fetches their DB properties,
		// reads back the expand and result paths, optionally computes graphical properties, then
		// fills the CV expand response wrapper.
		mLogger.entry(ENOAuthNavExpandMixte.class);
		
		// Looks up the caller's profiler by name so the sections started here nest under it; with
		// no registry, profiling is skipped.
		final ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
		Profiler lProfiler = null;

		if (lRegistry != null) { 
			lProfiler =lRegistry.get("ENOAuthNavWS::ExpandV2Progressive");
		}

		try {

			// Same attribute sorting as in expand: names from select_bo and select_rel are sorted
			// together and only the core set is requested as component attributes.
			ENOAuthNavAttributesManager lEnoAuthNavAttributesManager = ENOAuthNavAttributesManager.getInstance();
			mLogger.debug("request_DB_prop sorting attributes list:core/custo/unknown");
			List<String> allAttributesList =new ArrayList<String>();
			allAttributesList.addAll(mInputComponentAttributesList);
			allAttributesList.addAll(mInputInstanceAttributesList);
			lEnoAuthNavAttributesManager.sortAttributes(mContext.getFrameContext(), allAttributesList, mInputStreamsList, mInputTypesSet, mInputExtensionsSet);
			List<String> RequestedComponentAttributes =new ArrayList<String>(lEnoAuthNavAttributesManager.getCoreAttrSet()); 

			mLogger.debug("  3-28-processDBProperty start  ");
			if (lProfiler != null)
				lProfiler.startNested("ENOAuthNavWS::GetProperties");
			
			Map lPropMap = null;
		
			// Fetches DB properties for the ids to update, not for the expand paths.
			lPropMap = iServices.processDBProperty(iUpdateIdsSet, RequestedComponentAttributes,mInputInstanceAttributesList, 
			    	 		 			lEnoAuthNavAttributesManager.getCustoAttrMap(), mInputTypesSet, 
			    	 		 			lEnoAuthNavAttributesManager.getCustoExtensionsSet(),
			    	 		 			mRealServerPath, mFcsUrlMode);
			mLogger.debug("  3-28-processDBProperty resultMap:"+lPropMap.size()); 
			// The expand paths, public id paths and occurrence paths are read from the same
			// services object after processDBProperty; each may be null and is only logged here.
			List<List<IENOXObjectId>> lReturnedIENOXObjectIdPaths = iServices.getIdsPathFromdbExpand();
			
			if(lReturnedIENOXObjectIdPaths != null) {
				mLogger.debug("  3-38-getIdsPathFromdbExpand lReturnedIENOXObjectIdPaths:" +lReturnedIENOXObjectIdPaths.size());
			}
						
			List<List<String>> lResultPaths = iServices.getResultsPubIdPaths();
			if(lResultPaths != null) {
				mLogger.debug("  3-28-getResultsPubIdPaths size = " + lResultPaths.size());
			}
			
			// occurrence paths
			List<List<String>> lResultOCPaths = iServices.getEntRelOCPaths();
			if(lResultOCPaths != null) {
				mLogger.debug("3-28-getEntRelOCPaths R-I-R-I-R Occurence size = " + lResultOCPaths.size());
			}

		
			// Stays null when no graphical properties are requested or their computation fails, so
			// the response then carries only CV occurrences, if any.
			Map lPgpMap = null;
			if (mInputGraphicalPropertiesSet != null && !mInputGraphicalPropertiesSet.isEmpty()) {
				
				try {
					if (lProfiler != null)
						lProfiler.startNested("ENOAuthNavWS::ComputeGraphicalProperties");

					mLogger.debug("3-28-process_DB_Prop computeGraphicalProperties Start  ");
					List<List<IENOXObjectId>> lInputIENOXObjectIdSessionsPaths = null;
					if(mInputSessionsList !=null) {
						mLogger.debug("5.process_DB_Prop InputSessionsList:"+ mInputSessionsList.toString());
						lInputIENOXObjectIdSessionsPaths = iServices.createIENOXObjectIdPathsFromPhysicalIdsPaths(mInputSessionsList);
						mLogger.debug("5.process_DB_Prop createIENOXObjectIdPaths from InputSessionsList");					
					}
					
					// Retrieve the PGP information 
					iServices.processGraphicalProperties(lReturnedIENOXObjectIdPaths,lPropMap, mInputGraphicalPropertiesSet,lInputIENOXObjectIdSessionsPaths,iUpdateIdsSet,false);
					// Occurrences are read back from the services object after
					// processGraphicalProperties.
					lPgpMap = iServices.getPgpOccurrences();
					if(lPgpMap != null) {
						mLogger.debug("3-28-process_DB_Prop computeGraphicalProperties result size:"+ lPgpMap.size());								
					}

				} catch (ENOAuthNavExceptions.ServerException e) {
		    		mLogger.error("  3-28-processGraphicalProperties with Error:"+e.getMessage());
					mLogger.catching(e);
				}
				
			}

			// Structure attributes are set first in both modes; occurrence paths and CV
			// occurrences are added only in the mixed mode.
			ENOAuthNavResponseWrapperCVExpandV2 lResponseWrapper = new ENOAuthNavResponseWrapperCVExpandV2();
			if (PROTO_PGP_MIXTE == true) {
				mLogger.debug("  3-28-setStructureAttributes with data from  CV and DB");
				lResponseWrapper.setStructureAttributes(lReturnedIENOXObjectIdPaths,lPropMap, iServices.getCVProperties(), mRoots);
		        
			    // Paths are added only when the DB query had a format key. Occurrence paths are
			    // preferred; when there are none, the public id result paths are used instead.
			    if(entityOCP) {
				    long startUpT = System.nanoTime();
		        
			        if(lResultOCPaths !=null && lResultOCPaths.size()>0){
			    	    mLogger.debug("3-24-set-occurence-path OCP size: " + lResultOCPaths.size());
					  	lResponseWrapper.setPaths(lResultOCPaths);
					  	long timeElapsedUp = System.nanoTime() - startUpT;
					  	// Nanoseconds to whole milliseconds by integer division; for example
					  	// 2,700,000 ns gives 2 ms.
					  	long millisUp = timeElapsedUp/(1000*1000);
					  	mLogger.debug("3-24-set-occurence-path takes " + millisUp + "ms");	        	
			        }else {
		        	    mLogger.debug("3-24-set-occurence-path resultPath size: " + lResultPaths.size());
					  	lResponseWrapper.setPaths(lResultPaths);
					  	long timeElapsedUp = System.nanoTime() - startUpT;
					  	long millisUp = timeElapsedUp/(1000*1000);
					  	mLogger.debug("3-24-set-occurence-path takes " + millisUp + "ms");	        	
			        }
			    }
		        
				// Added when either DB or CV occurrences exist; the CV output is passed even when
				// the DB map is null.
				if(lPgpMap != null || iServices.getCVPgpOutput()!=null ) {
					lResponseWrapper.setPGPOccurrences(lPgpMap, iServices.getCVPgpOutput());
					mLogger.debug("3-28-setPGPOccurrences with data from CV && DB");
					
				}
			} else {// mode = DB
				mLogger.debug("3-28-setStructureAttributes with datafrom DB  ");
				// DB-only mode never adds paths and uses only DB occurrences.
				lResponseWrapper.setStructureAttributes(lReturnedIENOXObjectIdPaths,lPropMap, iServices.getCVProperties(), mRoots);

				if(lPgpMap != null) {
					lResponseWrapper.setPGPOccurrences(lPgpMap);
					mLogger.debug("3-28-setPGPOccurrences with data from DB");
				}
			}
			
			lRespuesta = Response.ok(lResponseWrapper.getResults()).build();
		} catch (Exception e) {
	   		// Failures are logged and rethrown, so progressiveExpandV2 aborts the services and
	   		// answers with status 400.
	   		mLogger.debug("3-28-getUpdatedResponse error:" +e.getMessage());
			mLogger.catching(e);
			throw e;
		}
		return lRespuesta;  
	}
	
	// Splits the input into the DB, CV and test CV queries of the progressive expand
	private void parseInputJsonV2(HttpServletRequest iRequest, InputStream iInputStream) throws Exception {
		// Reads the whole body as one JSON object; any failure, including a body that is not an
		// object, is rethrown as InvalidInputException.
		try (JsonReader jsonReader = Json.createReader(iInputStream)) {
			JsonObject lInputJson = jsonReader.readObject();
			if(lInputJson != null) {
				mLogger.debug("CVExpandV2_input_Json All:" + lInputJson.toString()); 
				
	        	// A db member becomes the DB query. A cv member becomes the CV query; without one,
	        	// the whole body is taken as the DB query, replacing any db member.
	        	if(lInputJson.get("db") != null) {
	        		// A db or cv member that is not a JSON object makes the cast throw, which
	        		// fails the parse.
	        		mJsonQueryDB = (JsonObject) lInputJson.get("db");
	        	}
				if(lInputJson.get("cv") != null) {
		        	mJsonQueryCV = (JsonObject) lInputJson.get("cv");
					if(mJsonQueryCV != null) {
						mLogger.debug("CVExpandV2_input_Json string:" + mJsonQueryCV.toString());
					}
				}else {
		        	mJsonQueryDB = lInputJson;
					// toString of a JsonString keeps its JSON quotes, so they are stripped before
					// the label is compared. A body without a label string makes this call throw
					// and the parse fail.
					String lLabel = mJsonQueryDB.getJsonString("label").toString().replaceAll("\"", "");
					// Test using label and root to check process expand test
					if(!lLabel.isEmpty() && lLabel.contains("odt_mixte_cv2_expand_test") ) {
				       	// For a test label, the first id of the first root path becomes the root
				       	// of a generated CV query.
				       	JsonArray lrootPaths = mJsonQueryDB.getJsonArray("root_path_physicalid");
						String lroot = ""; 
				       	String lstrroot = lrootPaths.toString();
						mLogger.debug("rootPaths value:" + lstrroot);
						if(lrootPaths.getValueType() == JsonValue.ValueType.ARRAY) {
							// Reads the first id of the first root path; an empty
							// root_path_physicalid array makes this throw.
							lroot = lrootPaths.getJsonArray(0).getString(0);
							mLogger.debug("root pid value:" + lroot);
						}
						if(!lroot.isEmpty()) {
				    		long lNowMillis = System.currentTimeMillis();
							// The label gets a suffix from the current time in milliseconds with
							// its first eight digits dropped, then _A; for a 13-digit count, label
							// L becomes L_ followed by the last five digits and _A.
							String lodtTstLabel = lLabel+"_"+Long.toString(lNowMillis).substring(8)+"_A";	
							mLogger.debug("odtLabel=>" + lodtTstLabel);
							
							// Builds one batch expand from that root, with filter all set to 1 and
							// a descending condition on availability, asking for
							// entity_relation_occurrence output with physicalid selected on
							// objects and relations.
							String str_cv = "{" +
						    		"\"batch\": {"+
						    		"\"expands\": [" +
						    		"{" +
						    		  "\"label\": \"" + lodtTstLabel + "\"," +
						    		  "\"root\": {" +
						    		    "\"physical_id\": \"" + lroot + "\"" +
						    		  "}," +
						    		  "\"filter\": {" +
						    		    "\"all\": 1" +
						    		  "}," +
						    		  "\"graph\":{" +
						    		    "\"descending_condition\":{" +
						    		      "\"uql\":\"availability:*\"" +
						    		    "}" +
						    		  "}" +
						    		"}" +
						    		"]" +
						    		"}," +
						    		"\"outputs\": {" +
						    		    "\"format\":\"entity_relation_occurrence\"," +
						    		    "\"select_object\": [" +
						    		      "\"physicalid\"" +
						    		  "]," +
						    		  "\"select_relation\":[" +
						    		      "\"physicalid\"" +
						    		  "]" +
						    		"}" +
						    "}";
							mLogger.debug("ODT str_cv:" + str_cv);
							
							// The generated text is parsed back into a JsonObject, so it runs
							// through cvExpandV2 like the cv member.
							mJsonQueryCVODT = Json.createReader(new ByteArrayInputStream(str_cv.getBytes())).readObject();
						}
					}
				}
				
				// Only the DB query fills the shared fields used by the DB side; a body with only
				// a cv member leaves them at their defaults.
				if(mJsonQueryDB != null) {
		        	parseInputJsonDB(iRequest, mJsonQueryDB);
		        	mLogger.debug("parseInputJsonDB:" + mJsonQueryDB.toString());
				}
			}
		
		} catch (Exception e) {
			mLogger.debug("3-28-parseInputJsonV2 error=>" +e.getMessage());
			mLogger.catching(e);
			// Every failure in parsing, including missing keys reported by parseInputJsonDB, is
			// wrapped as InvalidInputException.
			throw new ENOAuthNavExceptions.InvalidInputException(e);
		}
        
	}
	
	/**
	 * Parse the DB query of the progressive expand
	 * 
	 * @param iRequest
	 * @param iInputJson
	 * @throws Exception
	 */
	private void parseInputJsonDB(HttpServletRequest iRequest, JsonObject iInputJson) throws Exception {
		// Stores the DB query as mJsonQueryParams and reads the same keys as parseInputJson into
		// the shared fields, plus format.
		this.mJsonQueryParams = iInputJson; 
			JsonString lLabel = mJsonQueryParams.getJsonString("label");
			if (lLabel != null) {
				mLogger.info("Label : " + lLabel.getString());
			} else
				mLogger.warn("Missing Label in input query");

			// expand_iter must be a numeric string such as "3"; Integer.parseInt throws on
			// anything else, which fails the parse.
			String lExpandIter = mJsonQueryParams.getString("expand_iter");
			if (lExpandIter == null) {
				throw new ENOAuthNavExceptions.InvalidInputException("Missing input parameter expand_iter");
			}

			mLogger.debug("Expand_iter: ==" + lExpandIter.toString() + "==");

			mInputExpandLevel = Integer.parseInt(lExpandIter);

			// Each select array appends its strings to the matching list; a non-string element
			// makes getString throw.
			JsonArray lSelectBO = mJsonQueryParams.getJsonArray("select_bo");
			if (lSelectBO != null) {
				for (int i = 0; i < lSelectBO.size(); i++)
					mInputComponentAttributesList.add(lSelectBO.getString(i));
				mLogger.debug("select_bo: [" + mInputComponentAttributesList.toString() + "]");
			}

			JsonArray lSelectREL = mJsonQueryParams.getJsonArray("select_rel");
			if (lSelectREL != null) {
				for (int i = 0; i < lSelectREL.size(); i++)
					mInputInstanceAttributesList.add(lSelectREL.getString(i));
				mLogger.debug("select_rel: [" + mInputInstanceAttributesList.toString() + "]");
			}

			JsonArray lComputeSelectBO = mJsonQueryParams.getJsonArray("compute_select_bo");
			if (lComputeSelectBO != null) {
				for (int i = 0; i < lComputeSelectBO.size(); i++)
					mInputStreamsList.add(lComputeSelectBO.getString(i));
				mLogger.debug("compute_select_bo: [" + mInputStreamsList.toString() + "]");
			}

			// types, extensions and select_pgp create their sets only when present; duplicate
			// names collapse into one entry.
			JsonArray lTypes = mJsonQueryParams.getJsonArray("types");
			if (lTypes != null) {
				mInputTypesSet = new HashSet<String>();
				for (int i = 0; i < lTypes.size(); i++)
					mInputTypesSet.add(lTypes.getString(i));
				mLogger.debug("types: [" + mInputTypesSet.toString() + "]");
			}

			JsonArray lExtensions = mJsonQueryParams.getJsonArray("extensions");
			if (lExtensions != null) {
				mInputExtensionsSet = new HashSet<String>();
				for (int i = 0; i < lExtensions.size(); i++)
					mInputExtensionsSet.add(lExtensions.getString(i));
				mLogger.debug("extensions: [" + mInputExtensionsSet.toString() + "]");
			}

			JsonArray lSelectPGP = mJsonQueryParams.getJsonArray("select_pgp");
			if (lSelectPGP != null) {
				mInputGraphicalPropertiesSet = new HashSet<String>();
				for (int i = 0; i < lSelectPGP.size(); i++)
					mInputGraphicalPropertiesSet.add(lSelectPGP.getString(i));
				mLogger.debug("select_pgp: [" + mInputGraphicalPropertiesSet.toString() + "]");
			}

			// Root paths are required, and each element must itself be an array of ids; for
			// [["A","B"],["C"]] the paths become [A,B] and [C] and the roots A and C.
			JsonArray lRootPath = mJsonQueryParams.getJsonArray("root_path_physicalid");
			if (lRootPath == null) { // Root Paths are mandatory
				throw new ENOAuthNavExceptions.InvalidInputException("Missing input parameter physicalid");
			}

			// Get RootPathArray, string array of physical IDs,
			// Returns a list in which each elements is a path, which represents itself a
			// list
			for (Iterator<JsonValue> lzRootsItPaths = lRootPath.iterator(); lzRootsItPaths.hasNext();) {
				JsonValue lRootPathValue = lzRootsItPaths.next();

				List<String> lPathIds = new LinkedList<String>();
				JsonArray lRoot = (JsonArray) lRootPathValue;
				// The first id is read unconditionally, so an empty inner array makes getString(0)
				// throw.
				mRoots.add(lRoot.getString(0));

				for (int i = 0; i < lRoot.size(); i++) {
					lPathIds.add(lRoot.getString(i));
				}

				mInputPathsList.add(lPathIds);
			}

			// sessions is one level deeper than root paths: an array of groups, each a list of
			// paths. Groups are flattened, so [[["A","B"],["C"]],[["D"]]] yields the paths [A,B],
			// [C] and [D].
			JsonArray lSessionsPath = mJsonQueryParams.getJsonArray("sessions");
			if (lSessionsPath != null) {
				mInputSessionsList = new ArrayList<List<String>>();
				// Get Sessions Path Array, string array of physical IDs,
				// Returns a list in which each elements is a path, which represents itself a
				// list
				// scope 1
				for (Iterator<JsonValue> lzSessionsItPath = lSessionsPath.iterator(); lzSessionsItPath.hasNext();) {
					JsonValue lSessionsPathValue = lzSessionsItPath.next();

					// scope 2
					for (Iterator<JsonValue> lzSessionsItPaths = ((JsonArray) lSessionsPathValue).iterator(); lzSessionsItPaths
							.hasNext();) {
						JsonValue lSessionPathValue = lzSessionsItPaths.next();

						List<String> lPathIds = new LinkedList<String>();
						JsonArray lSessionPath = (JsonArray) lSessionPathValue;
						for (int i = 0; i < lSessionPath.size(); i++) {
							lPathIds.add(lSessionPath.getString(i));
						}

						mInputSessionsList.add(lPathIds);
					}
				}
				// mInputSessionsList : List<List<String>> sessions list
			}

			// The real server path is resolved from the request only when computed selects were
			// requested.
			if (!mInputStreamsList.isEmpty()) {
				mRealServerPath = UIWidgetUtil.getSeverRealPath(iRequest);
				mLogger.debug("Real Server Path [" + mRealServerPath + "]");
			}

			// Get FcsUrlMode directly from request input json
			JsonString lJsFcsUrlMode = mJsonQueryParams.getJsonString("fcs_url_mode");
			if (lJsFcsUrlMode != null) {
				mFcsUrlMode = lJsFcsUrlMode.getString();
			}
			mLogger.debug("fcs_url_mode : " + mFcsUrlMode);

			JsonString lJsConfigFilter = mJsonQueryParams.getJsonString("config_filter");
			if (lJsConfigFilter != null) {
				mConfigFilter = lJsConfigFilter.getString();
			}
			mLogger.debug("parseInputJsonDB mConfigFilter : " + mConfigFilter);

			JsonString lJsConfigFilterForm = mJsonQueryParams.getJsonString("configCompiledForm");
			if (lJsConfigFilterForm != null) {
				mConfigCompiledForm = lJsConfigFilterForm.getString();
			}
			mLogger.debug("3-28-parseInputJsonDB mConfigCompiledForm: " + mConfigCompiledForm);

			// static_mapping keeps its default false when absent; a present value must be a JSON
			// boolean for getBoolean.
			if (mJsonQueryParams.containsKey("static_mapping"))
				staticMapping = mJsonQueryParams.getBoolean("static_mapping");
			mLogger.debug("3-28-parseInputJsonDB staticMapping : " + staticMapping);
	        
			// a compiled form based on physical ids is reloaded from the configuration filter
			if (mConfigFilter != null && mConfigCompiledForm != null) {
				// Only a compiled form containing PhysicalId triggers a reload from the filter;
				// otherwise the given filter is kept. The reload uses mContext, which is why
				// authentication precedes parsing.
				if (mConfigCompiledForm.contains("PhysicalId")) {
					mConfigFilter = getCompiledForm(staticMapping);
					mLogger.debug("parseInputJsonDB  retrieved CompiledForm:"+ mConfigFilter);
				} else
					mLogger.debug("parseInputJsonDB  original CompiledForm: "+ mConfigFilter);
			}

			// a format in the query turns on the occurrence paths output
			if (mJsonQueryParams.containsKey("format")) {
				// The format value only switches on occurrence paths in getUpdatedResponse; its
				// text is logged and not otherwise used.
				JsonString lJsformat = mJsonQueryParams.getJsonString("format");
		        mLogger.debug("3-28-parseInputJsonDB format : " + lJsformat.getString());
		        if(lJsformat != null) {
		        	entityOCP = true;
		        }
			}

	}
	

	/**
	 * Parse the input json contents
	 * 
	 * @param iRequest
	 * @param iInputStream
	 * @throws Exception
	 */
	private void parseInputJson(HttpServletRequest iRequest, InputStream iInputStream) throws Exception {
		// Parsing the input json
		try (JsonReader jsonReader = Json.createReader(iInputStream)) {
			// Only a read failure is mapped to InvalidInputException here; later failures, such as
			// a missing or non-numeric expand_iter, propagate unchanged and reach the generic
			// handler in expand.
			mJsonQueryParams = jsonReader.readObject();
		} catch (Exception e) { // any exception in reading the content is considered as an input error
			throw new ENOAuthNavExceptions.InvalidInputException(e);
		}

		JsonString lLabel = mJsonQueryParams.getJsonString("label");
		if (lLabel != null) {
			mLogger.info("Label : " + lLabel.getString());
		} else
			mLogger.warn("Missing Label in input query");

		String lExpandIter = mJsonQueryParams.getString("expand_iter");
		if (lExpandIter == null) {
			throw new ENOAuthNavExceptions.InvalidInputException("Missing input parameter expand_iter");
		}

		mLogger.debug("Expand_iter: ==" + lExpandIter.toString() + "==");

		mInputExpandLevel = Integer.parseInt(lExpandIter);

		JsonArray lSelectBO = mJsonQueryParams.getJsonArray("select_bo");
		if (lSelectBO != null) {
			for (int i = 0; i < lSelectBO.size(); i++)
				mInputComponentAttributesList.add(lSelectBO.getString(i));
			mLogger.debug("select_bo: [" + mInputComponentAttributesList.toString() + "]");
		}

		JsonArray lSelectREL = mJsonQueryParams.getJsonArray("select_rel");
		if (lSelectREL != null) {
			for (int i = 0; i < lSelectREL.size(); i++)
				mInputInstanceAttributesList.add(lSelectREL.getString(i));
			mLogger.debug("select_rel: [" + mInputInstanceAttributesList.toString() + "]");
		}

		JsonArray lComputeSelectBO = mJsonQueryParams.getJsonArray("compute_select_bo");
		if (lComputeSelectBO != null) {
			for (int i = 0; i < lComputeSelectBO.size(); i++)
				mInputStreamsList.add(lComputeSelectBO.getString(i));
			mLogger.debug("compute_select_bo: [" + mInputStreamsList.toString() + "]");
		}

		JsonArray lTypes = mJsonQueryParams.getJsonArray("types");
		if (lTypes != null) {
			mInputTypesSet = new HashSet<String>();
			for (int i = 0; i < lTypes.size(); i++)
				mInputTypesSet.add(lTypes.getString(i));
			mLogger.debug("types: [" + mInputTypesSet.toString() + "]");
		}

		JsonArray lExtensions = mJsonQueryParams.getJsonArray("extensions");
		if (lExtensions != null) {
			mInputExtensionsSet = new HashSet<String>();
			for (int i = 0; i < lExtensions.size(); i++)
				mInputExtensionsSet.add(lExtensions.getString(i));
			mLogger.debug("extensions: [" + mInputExtensionsSet.toString() + "]");
		}

		JsonArray lSelectPGP = mJsonQueryParams.getJsonArray("select_pgp");
		if (lSelectPGP != null) {
			mInputGraphicalPropertiesSet = new HashSet<String>();
			for (int i = 0; i < lSelectPGP.size(); i++)
				mInputGraphicalPropertiesSet.add(lSelectPGP.getString(i));
			mLogger.debug("select_pgp: [" + mInputGraphicalPropertiesSet.toString() + "]");
		}

		// Same root path rules as the progressive parse: each inner array is one path and its
		// first id is a root.
		JsonArray lRootPath = mJsonQueryParams.getJsonArray("root_path_physicalid");
		if (lRootPath == null) { // Root Paths are mandatory
			throw new ENOAuthNavExceptions.InvalidInputException("Missing input parameter physicalid");
		}

		// Get RootPathArray, string array of physical IDs,
		// Returns a list in which each elements is a path, which represents itself a
		// list
		// scope 1
		for (Iterator<JsonValue> lzIt = lRootPath.iterator(); lzIt.hasNext();) {
			JsonValue lRootPathValue = lzIt.next();

			// scope 2
			// A PathRootArray showed like this:
			// "root_path_physicalid": [["206093"], ["206094"]],

			// A PathRootArray showed like this:
			// "root_path_physicalid": [["206093", "206092"]],

			List<String> lPathIds = new LinkedList<String>();
			JsonArray lRoot = (JsonArray) lRootPathValue;
			mRoots.add(lRoot.getString(0));

			for (int i = 0; i < lRoot.size(); i++) {
				lPathIds.add(lRoot.getString(i));
			}

			mInputPathsList.add(lPathIds);
		}

		// Same flattening as the progressive parse: each group's paths are appended one by one.
		JsonArray lSessionsPath = mJsonQueryParams.getJsonArray("sessions");
		if (lSessionsPath != null) {
			mInputSessionsList = new ArrayList<List<String>>();
			// Get Sessions Path Array, string array of physical IDs,
			// Returns a list in which each elements is a path, which represents itself a
			// list
			// scope 1
			for (Iterator<JsonValue> lzSessionsIt = lSessionsPath.iterator(); lzSessionsIt.hasNext();) {
				JsonValue lSessionsPathValue = lzSessionsIt.next();

				// scope 2
				for (Iterator<JsonValue> lzSessionsIts = ((JsonArray) lSessionsPathValue).iterator(); lzSessionsIts
						.hasNext();) {
					JsonValue lSessionPathValue = lzSessionsIts.next();

					List<String> lPathIds = new LinkedList<String>();
					JsonArray lSessionPath = (JsonArray) lSessionPathValue;
					for (int i = 0; i < lSessionPath.size(); i++) {
						lPathIds.add(lSessionPath.getString(i));
					}

					mInputSessionsList.add(lPathIds);
				}
			}

			// mInputSessionsList : List<List<String>> sessions list
		}

		// As in the progressive parse, the real server path is resolved only for computed selects.
		if (!mInputStreamsList.isEmpty()) {
			mRealServerPath = UIWidgetUtil.getSeverRealPath(iRequest);
			mLogger.debug("Real Server Path [" + mRealServerPath + "]");
		}

		// Get FcsUrlMode directly from request input json
		JsonString lJsFcsUrlMode = mJsonQueryParams.getJsonString("fcs_url_mode");
		if (lJsFcsUrlMode != null) {
			mFcsUrlMode = lJsFcsUrlMode.getString();
		}
		mLogger.debug("fcs_url_mode : " + mFcsUrlMode);


        JsonString lJsConfigFilter =  mJsonQueryParams.getJsonString("config_filter");
        if (lJsConfigFilter != null) {
        	mConfigFilter = lJsConfigFilter.getString();
        }
		mLogger.debug("parseInputJson mConfigFilter : " + mConfigFilter);
        JsonString lJsConfigFilterForm =  mJsonQueryParams.getJsonString("configCompiledForm");
        if (lJsConfigFilterForm != null) {
        	mConfigCompiledForm = lJsConfigFilterForm.getString();
        	mLogger.debug("parseInputJson mConfigFilter compiled: " + mConfigCompiledForm);
        }
        
 		// static_mapping is read only when present and must then be a JSON boolean.
 		if(mJsonQueryParams.containsKey("static_mapping")) {
 			staticMapping = mJsonQueryParams.getBoolean("static_mapping");
 			mLogger.debug("parseInputJson staticMapping : " + staticMapping);
 		}
        
        // a compiled form based on physical ids is reloaded from the configuration filter
        if(mConfigFilter != null && mConfigCompiledForm != null && mConfigCompiledForm.contains("PhysicalId") ) {
    		// The reload happens only when a filter is given and its compiled form mentions
    		// PhysicalId; the result replaces mConfigFilter.
    		mConfigFilter = getCompiledForm(staticMapping);
    		mLogger.debug("parseInputJson get compiledForm: " + mConfigCompiledForm);	
        }
        
	}

	/**
	 * Loads the compiled form of the configuration filter; empty on error
	 * 
	 * @param staticMapping
	 * @return the compiled form
	 * @throws Exception
	 */
	private String getCompiledForm(boolean staticMapping) throws Exception{
		// Reads mConfigFilter and mContext set earlier; the staticMapping argument shadows the
		// field and is passed to loadConfigurationFilter.
		mLogger.debug("in getCompiledForm Id: " + mConfigFilter);
        mLogger.debug("in getCompiledForm form:" + mConfigCompiledForm);

		try {
			// Loads the configuration filter named by mConfigFilter and takes its compiled form,
			// writing it to the field as well as returning it.
			mConfigFilter = StaticMappingServicesFactory.getConfigurationFilterServices().loadConfigurationFilter(mContext, mConfigFilter, staticMapping)
				.getCompiledForm();			 		
			mLogger.debug("out getCompiledForm : "+ mConfigFilter);
		}catch(Exception e) {
			mLogger.error(" getCompiledForm error: "+ e.getMessage());
			mLogger.catching(e);
			// Any failure leaves the filter as an empty string rather than null, so the endpoints
			// still pass it to setConfigFilter.
			mConfigFilter = "";
		}
     	return mConfigFilter;
}
	
	
}
