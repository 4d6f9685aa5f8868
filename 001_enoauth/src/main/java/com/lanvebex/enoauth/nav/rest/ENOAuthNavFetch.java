/*
 * Serves a POST /fetch/v1 request that returns stored attributes, file data and, on request,
 * graphical properties for a set of objects named by physical ids. fetch first parses the JSON
 * body into instance fields through parseInputJson. It then opens an authenticated context, turns
 * the ids into object id paths, lets the attributes manager sort the requested predicates, and
 * asks ENOAuthNavServices for the properties. The services object and the context are closed in
 * the finally block whatever the outcome, and each caught failure becomes a 400 response with a
 * JSON error body.
 */
package com.lanvebex.enoauth.nav.rest;

import com.lanvebex.enoauth.nav.services.ENOAuthNavAttributesManager;
import com.lanvebex.enoauth.nav.services.ENOAuthNavResponseWrapper;
import com.lanvebex.enoauth.nav.services.ENOAuthNavServices;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavDeclaration;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavExceptions;
import com.lanvebex.enovia.bps.widget.UIWidgetUtil;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

@Path("/fetch")
public class ENOAuthNavFetch extends RestService {

	private static final XLogger						mLogger						= XLoggerFactory.getXLogger(ENOAuthNavFetch.class);
	/**
	 * Authenticated database context, opened in fetch after the input is parsed and closed in its
	 * finally block.
	 */
	private matrix.db.Context							mContext					= null;
	/**
	 * The request fields below are filled by parseInputJson and read by fetch; the optional ones
	 * are not assigned when their key is absent from the body.
	 */
	private List<String>								mInputAttributesList;
	private Set<String>									mInputPhysicalIdsSet;
	private List<String>								mInputStreamsList;
	private Set<String>									mInputTypesSet;
	private Set<String>									mInputExtensionsSet;
	private Set<String>									mInputGraphicalPropertiesSet;
	private List<List<IENOXObjectId>>					iIENOXObjectIds				= new ArrayList<>();
	/**
	 * Stays empty unless select_file has at least one entry, and is passed to getProperties as it
	 * stands.
	 */
	private String										mRealServerPath				= "";
	/**
	 * Holds fcs_url_mode from the body, or stays empty when that key is missing.
	 */
	private String										mFcsUrlMode					= "";

	@Path("v1")
	@POST
	@Produces({ "application/json", "application/ds-json" })
	public Response fetch(@jakarta.ws.rs.core.Context HttpServletRequest request, InputStream inData) {
		mLogger.entry(ENOAuthNavExpand.class);
		ProfilerRegistry profilerRegistry = ProfilerRegistry.getThreadContextInstance();
		Profiler profiler = new Profiler(getClass().getName());
		// Registering with the thread's registry is optional; the profiler still times and logs
		// its steps without one.
		if (profilerRegistry != null) {
			profiler.registerWith(profilerRegistry);
		}
		if (profiler != null) {
			profiler.setLogger(mLogger);
		}
		ENOAuthNavServices navServices = null;
		Response response = null;

		try {

			if (profiler != null) {
				profiler.start("ENOAuthNavWS::PARSE_INPUT_QUERY");
			}
			mLogger.debug("Parsing input query");
			// Input is parsed before authenticating, so a malformed body fails with the invalid
			// input error before any context is opened.
			parseInputJson(request, inData);

			if (profiler != null) {
				profiler.start("ENOAuthNavWS::Authentication");
			}
			mLogger.debug("Authentication: create context");
			mContext = getAuthenticatedContext(request, true);
			navServices = new ENOAuthNavServices(mContext);
			if (profiler != null) {
				profiler.startNested("ENOAuthNavWS::Expand");
			}
			mLogger.debug("createENOXObjectIdPathsFromPhysicalIds");
			// Receives the id set built by parseInputJson, in which repeated ids have already been
			// collapsed.
			List<List<IENOXObjectId>> objectids = navServices.createIENOXObjectIdPathsFromPhysicalIds(mInputPhysicalIdsSet);
			if (profiler != null) {
				profiler.startNested("ENOAuthNavWS::SortAttributes");
			}
			ENOAuthNavAttributesManager attributesManager = ENOAuthNavAttributesManager.getInstance();
			mLogger.debug("sorting attributes list");
			// Sorts the requested predicates, files, types and extensions inside the manager; its
			// core attribute set, customized attribute map and customized extensions set are read
			// only after this call.
			attributesManager.sortAttributes(mContext.getFrameContext(), mInputAttributesList, mInputStreamsList, mInputTypesSet, mInputExtensionsSet);
			// Copied into a new ArrayList, so the list handed to getProperties is a separate list
			// from the manager's set.
			List<String> lRequestedComponentAttributes = new ArrayList<String>(attributesManager.getCoreAttrSet());
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("mInputAttributesList=" + mInputAttributesList.toString());
				mLogger.debug("lRequestedComponentAttributes=" + lRequestedComponentAttributes.toString());
			}
			if (profiler != null) {
				profiler.startNested("ENOAuthNavWS::GetProperties");
			}
			mLogger.debug("calling ENOAuthNavServices getProperties:");
			// Null is passed as the third argument; realServerPath and fcsUrlMode are empty
			// strings unless parseInputJson set them.
			Map properties = navServices.getProperties(objectids, lRequestedComponentAttributes, null,
					attributesManager.getCustoAttrMap(), mInputTypesSet, attributesManager.getCustoExtensionsSet(), mRealServerPath, mFcsUrlMode);

			Map pgpOccurrences = null;
			// Graphical properties are computed only when select_pgp was sent and contains the
			// exact value "Show"; for example ["Show"] triggers it, while ["show"] or a missing
			// key skips it.
			if (mInputGraphicalPropertiesSet != null && mInputGraphicalPropertiesSet.contains("Show")) {
				// A ServerException here is only logged, so the response is still built from the
				// properties without PGP occurrences; other exceptions reach the outer handlers.
				try {
					if (profiler != null) {
						profiler.startNested("ENOAuthNavWS::ComputeGraphicalProperties");
					}
					mLogger.debug("computeGraphicalProperties");
					navServices.computeGraphicalProperties(objectids, properties, mInputGraphicalPropertiesSet, null, null, true);
					pgpOccurrences = navServices.getPgpOccurrences();
				} catch (ENOAuthNavExceptions.ServerException e) {
					mLogger.error("Error during get pgp = " + e.getMessage());
					e.printStackTrace();
				}
			}

			if (profiler != null) {
				profiler.start("ENOAuthNavWS::BUILDRESPONSE");
			}
			// When getProperties returns null, no response is built and the method returns null.
			if (properties != null) {
				ENOAuthNavResponseWrapper responseWrapper = new ENOAuthNavResponseWrapper();
				responseWrapper.setAttributes(properties);
				if (pgpOccurrences != null) {
					responseWrapper.setPGPOccurrences(pgpOccurrences);
				}
				response = Response.ok(responseWrapper.getResults()).build();
			}
		} catch (ENOAuthNavExceptions.InvalidInputException invInpExp) {
			mLogger.error(invInpExp.getMessage(), invInpExp);
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(Json.createObjectBuilder().add("error", invInpExp.toString()).add("error_code", ENOAuthNavDeclaration.INVALID_INPUT_ERROR_CODE).add("error_description", invInpExp.getMessage() + "").build())
					.build();
		} catch (WebApplicationException webAppExp) {
			mLogger.error(webAppExp.getMessage(), webAppExp);
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(Json.createObjectBuilder().add("error", webAppExp.toString()).add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE).add("error_description", webAppExp.getMessage() + "").build())
					.build();
		} catch (ENOAuthNavExceptions.ServerException serExp) {
			mLogger.error(serExp.getMessage(), serExp);
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(Json.createObjectBuilder().add("error", "Exception raised at server side").add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE).add("error_description", serExp.getMessage() + "").build())
					.build();
		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(Json.createObjectBuilder().add("error", "Generic unexcpected exception").add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE).add("error_description", e.getMessage() + "").build())
					.build();
		} finally {
			// Also runs after the early returns in the handlers, so timings are logged and
			// resources released on every path.
			if (profiler != null) {
				profiler.stop().log();
			}
			// The services object is closed before the context it was built from.
			if (navServices != null) {
				navServices.close();
			}
			if (mContext != null) {
				mContext.close();
			}
			mLogger.exit("Exit");
		}
		return response;
	}

	/** Fetch related methods ================= */
	private void parseInputJson(HttpServletRequest request, InputStream inData) throws Exception {
		// Reads the whole body as one JSON object and copies each known array into its matching
		// field.
		mLogger.debug("Parsing fetch input object ");
		JsonObject inputJson = null;
		// Any read failure, such as a body that is not a JSON object, is rethrown as
		// InvalidInputException, so fetch answers with the invalid input code.
		try (JsonReader jsonReader = Json.createReader(inData);) {
			inputJson = jsonReader.readObject();
		} catch (Exception e) {
			throw new ENOAuthNavExceptions.InvalidInputException(e);
		}
		/** Fetch Specific parameters */
		JsonString jsonLabel = inputJson.getJsonString("label");
		// The label is only logged; a missing label is not an error.
		if (jsonLabel != null) {
			mLogger.info("Label : " + jsonLabel.getString());
		} else {
			mLogger.warn("Missing Label in input query");
		}

		JsonArray physicalids = inputJson.getJsonArray("physicalid");
		// physicalid and select_predicate are required, and a missing key stops parsing with
		// InvalidInputException.
		if (physicalids == null) {
			throw new ENOAuthNavExceptions.InvalidInputException("Missing input parameter physicalid");
		} else {
			// A HashSet drops repeats and order, e.g. ["a","b","a"] becomes {a, b}.
			mInputPhysicalIdsSet = new HashSet<>();
			mLogger.debug("pre physicalids: [" + physicalids.toString() + "]");
			for (int i = 0; i < physicalids.size(); i++) {
				mInputPhysicalIdsSet.add(physicalids.getString(i));
			}
			mLogger.debug("post PhysicalIds: [" + mInputPhysicalIdsSet.toString() + "]");
		}

		JsonArray predicates = inputJson.getJsonArray("select_predicate");
		if (predicates == null) {
			throw new ENOAuthNavExceptions.InvalidInputException("Missing input parameter select_predicate");
		} else {
			// Kept as a list, so predicate order and repeats are preserved for sortAttributes.
			mInputAttributesList = new ArrayList<>();
			for (int i = 0; i < predicates.size(); i++) {
				mInputAttributesList.add(predicates.getString(i));
			}
			mLogger.debug("Predicates: [" + mInputAttributesList.toString() + "]");
		}

		JsonArray files = inputJson.getJsonArray("select_file");
		// Optional array: when the key is absent, the field is not assigned here.
		if (files != null) {
			mInputStreamsList = new ArrayList<>();
			for (int i = 0; i < files.size(); i++) {
				mInputStreamsList.add(files.getString(i));
			}
			mLogger.debug("Files: [" + mInputStreamsList.toString() + "]");
		}

		JsonArray types = inputJson.getJsonArray("types");
		if (types != null) {
			mInputTypesSet = new HashSet<>();
			for (int i = 0; i < types.size(); i++) {
				mInputTypesSet.add(types.getString(i));
			}
			mLogger.debug("types: [" + mInputTypesSet.toString() + "]");
		}

		JsonArray ext = inputJson.getJsonArray("extensions");
		if (ext != null) {
			mInputExtensionsSet = new HashSet<>();
			for (int i = 0; i < ext.size(); i++) {
				mInputExtensionsSet.add(ext.getString(i));
			}
			mLogger.debug("extensions: [" + mInputExtensionsSet.toString() + "]");
		}

		JsonArray selectPgp = inputJson.getJsonArray("select_pgp");
		if (selectPgp != null) {
			mInputGraphicalPropertiesSet = new HashSet<>();
			for (int i = 0; i < selectPgp.size(); i++) {
				mInputGraphicalPropertiesSet.add(selectPgp.getString(i));
			}
			mLogger.debug("select_pgp: [" + mInputGraphicalPropertiesSet.toString() + "]");
		}

		// The server path is resolved only when at least one file was requested; an empty
		// select_file array leaves it empty.
		if (mInputStreamsList != null && !mInputStreamsList.isEmpty()) {
			mRealServerPath = UIWidgetUtil.getSeverRealPath(request);
			mLogger.debug("Real Server Path [" + mRealServerPath + "]");
		}
		JsonString jsonFcsUrlMode = inputJson.getJsonString("fcs_url_mode");
		if (jsonFcsUrlMode != null) {
			mFcsUrlMode = jsonFcsUrlMode.getString();
		}
		mLogger.debug("fcs_url_mode : " + mFcsUrlMode);

	}

}
