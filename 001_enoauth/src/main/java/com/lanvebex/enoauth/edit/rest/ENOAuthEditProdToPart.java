/*
 * Handles a POST that turns products into new parts built from a template, then answers those
 * parts' attributes. The body is parsed into the instance fields first, so bad input fails before
 * any context is opened. The authenticated context then feeds two sessions: an edit session that
 * converts, commits and closes, and a navigation session that reads the requested attributes of
 * each created part. Every failure becomes a 400 JSON answer from error, and the finally block
 * closes whatever sessions and context are still open.
 */
package com.lanvebex.enoauth.edit.rest;

import com.lanvebex.enoauth.edit.services.ENOAuthEditServices;
import com.lanvebex.enoauth.nav.services.ENOAuthNavAttributesManager;
import com.lanvebex.enoauth.nav.services.ENOAuthNavResponseWrapper;
import com.lanvebex.enoauth.nav.services.ENOAuthNavServices;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavDeclaration;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavExceptions;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Converts products into parts from a template. "template" is a template name, whose files are
 * read from the template directory, or the physical id of a template component (pid mode), whose
 * files are checked out. The answer holds the created parts' attributes, as fetch/v1 gives them.
 */
@Path("/prodtopart")
public class ENOAuthEditProdToPart extends RestService {

	private static final XLogger	mLogger					= XLoggerFactory.getXLogger(ENOAuthEditProdToPart.class);
	/**
	 * String.matches needs the whole value to fit, so "PartTemplate" is taken as a name (it holds
	 * letters past F), while a 32-digit hex id such as the tests' template component selects pid
	 * mode.
	 */
	private static final String		PHYSICAL_ID_PATTERN		= "[0-9A-Fa-f]{32}";
	private matrix.db.Context		mContext				= null;
	private List<String>			mInputPhysicalIdsList;
	private List<String>			mInputAttributesList;
	private String					mTemplate;
	private String					mTargetAuthoringFormat;
	private String					mCadOrigin;

	@Path("v1")
	@POST
	@Produces({ "application/json", "application/ds-json" })
	public Response prodToPart(@jakarta.ws.rs.core.Context HttpServletRequest request, InputStream inData) {
		mLogger.entry(ENOAuthEditProdToPart.class);
		ENOAuthEditServices editServices = null;
		ENOAuthNavServices navServices = null;
		try {
			// Parsing comes before authentication, so a malformed body is refused with the
			// invalid-input code without opening a context.
			parseInputJson(inData);
			mContext = getAuthenticatedContext(request, true);
			editServices = new ENOAuthEditServices(mContext, request.getSession(), mCadOrigin);
			List<IENOXComponentId> productsIds = new ArrayList<>();
			for (String physicalId : mInputPhysicalIdsList) {
				productsIds.add(ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, physicalId));
			}
			boolean isPidMode = mTemplate.matches(PHYSICAL_ID_PATTERN);
			// The transaction is ended only after a successful conversion; if prodToPart throws,
			// control goes to the catch blocks and the finally block just closes the session.
			List<IENOXComponentId> created = editServices.prodToPart(isPidMode, mTemplate, mTargetAuthoringFormat, productsIds);
			editServices.endTransaction();
			editServices.close();
			// Clearing the reference keeps the finally block from closing the session a second
			// time.
			editServices = null;

			Map properties = null;
			try {
				navServices = new ENOAuthNavServices(mContext);
				List<List<IENOXObjectId>> objectids = new ArrayList<>();
				for (IENOXComponentId createdId : created) {
					// Each created part becomes a one-element path, the form getProperties takes
					// for top-level objects.
					List<IENOXObjectId> path = new ArrayList<>();
					path.add(createdId);
					objectids.add(path);
				}
				ENOAuthNavAttributesManager attributesManager = ENOAuthNavAttributesManager.getInstance();
				// sortAttributes splits the requested predicates into the core set, custom map and
				// extension set read on the next line, so it must run first; the fetch test shows
				// these results stay separate per thread.
				attributesManager.sortAttributes(mContext.getFrameContext(), mInputAttributesList, null, null, null);
				properties = navServices.getProperties(objectids, new ArrayList<String>(attributesManager.getCoreAttrSet()), null,
						attributesManager.getCustoAttrMap(), null, attributesManager.getCustoExtensionsSet(), "", "");
			} catch (Exception e) {
				mLogger.error(e.getMessage(), e);
				// The conversion is already committed here, so this answer reports a failed read
				// of parts that do exist.
				return error(ENOAuthNavDeclaration.FETCH_FAILED_ERROR, ENOAuthNavDeclaration.FETCH_FAILED_ERROR_CODE, e.getMessage() + "");
			}
			ENOAuthNavResponseWrapper responseWrapper = new ENOAuthNavResponseWrapper();
			responseWrapper.setAttributes(properties);
			return Response.ok(responseWrapper.getResults()).build();
		} catch (ENOAuthNavExceptions.InvalidInputException invInpExp) {
			mLogger.error(invInpExp.getMessage(), invInpExp);
			// Input errors answer with the exception's text as error and the invalid-input code,
			// which the tests expect to be 1.
			return error(invInpExp.toString(), ENOAuthNavDeclaration.INVALID_INPUT_ERROR_CODE, invInpExp.getMessage() + "");
		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);
			// Appending "" turns a null message into the text "null", so the contains checks below
			// never meet null.
			String message = e.getMessage() + "";
			int errorCode = ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE;
			// The code is chosen by substring, in order: under-change first, then
			// under-configuration, else the generic server code, so a message holding both texts
			// gets the under-change code.
			if (message.contains(ENOAuthNavDeclaration.OBJECT_UNDER_CHANGE_ERROR)) {
				errorCode = ENOAuthNavDeclaration.OBJECT_UNDER_CHANGE_ERROR_CODE;
			} else if (message.contains(ENOAuthNavDeclaration.OBJECT_UNDER_CONF_ERROR)) {
				errorCode = ENOAuthNavDeclaration.OBJECT_UNDER_CONF_ERROR_CODE;
			}
			return error(ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR, errorCode, message);
		} finally {
			// The edit session's close is guarded on its own, so its failure is logged and the
			// navigation session and context are still closed.
			try {
				if (editServices != null) {
					editServices.close();
				}
			} catch (Exception e) {
				mLogger.error(e.getMessage(), e);
			}
			if (navServices != null) {
				navServices.close();
			}
			if (mContext != null) {
				mContext.close();
			}
			mLogger.exit("Exit");
		}
	}

	private static Response error(String error, int errorCode, String description) {
		// Every error, whether input or server, answers status 400 with error, error_code and
		// error_description.
		return Response.status(Response.Status.BAD_REQUEST)
				.entity(Json.createObjectBuilder().add("error", error).add("error_code", errorCode).add("error_description", description).build())
				.build();
	}

	private void parseInputJson(InputStream inData) throws ENOAuthNavExceptions.InvalidInputException {
		JsonObject inputJson = null;
		// Any read failure, including an empty body or JSON that is not an object, becomes an
		// invalid-input error.
		try (JsonReader jsonReader = Json.createReader(inData);) {
			inputJson = jsonReader.readObject();
		} catch (Exception e) {
			throw new ENOAuthNavExceptions.InvalidInputException(e);
		}
		mInputPhysicalIdsList = readStrings(inputJson, "physicalid", ENOAuthNavDeclaration.MISSING_PHYSICALID_EXCEPTION);
		// Keys are checked in the order physicalid, template, authoring_format, select_predicate,
		// so the first one missing decides the message.
		if (!inputJson.containsKey("template")) {
			throw new ENOAuthNavExceptions.InvalidInputException(ENOAuthNavDeclaration.MISSING_TEMPLATE_PROD_TO_PART_EXCEPTION);
		}
		try {
			mTemplate = inputJson.getString("template");
		} catch (ClassCastException e) {
			throw new ENOAuthNavExceptions.InvalidInputException(ENOAuthNavDeclaration.WRONG_TEMPLATE_PROD_TO_PART_EXCEPTION);
		}
		if (mTemplate.isEmpty()) {
			throw new ENOAuthNavExceptions.InvalidInputException(ENOAuthNavDeclaration.WRONG_TEMPLATE_PROD_TO_PART_EXCEPTION);
		}
		// The two-argument getString gives null both when the key is absent and when it is not a
		// string, so both cases report a missing authoring_format.
		mTargetAuthoringFormat = inputJson.getString("authoring_format", null);
		if (mTargetAuthoringFormat == null) {
			throw new ENOAuthNavExceptions.InvalidInputException("Missing input parameter authoring_format");
		}
		// cad_origin is optional and falls back to the default CAD master value that is handed to
		// the edit services.
		mCadOrigin = inputJson.getString("cad_origin", ENOAuthNavDeclaration.DEFAULT_CADMASTER_VALUE);
		mInputAttributesList = readStrings(inputJson, "select_predicate", ENOAuthNavDeclaration.MISSING_SELECT_PREDICATE_PROD_TO_PART_EXCEPTION);
	}

	private static List<String> readStrings(JsonObject inputJson, String key, String missingMessage) throws ENOAuthNavExceptions.InvalidInputException {
		// A missing key yields null and the given message; an empty array passes and gives an
		// empty list.
		JsonArray array = inputJson.getJsonArray(key);
		if (array == null) {
			throw new ENOAuthNavExceptions.InvalidInputException(missingMessage);
		}
		List<String> values = new ArrayList<>();
		for (int i = 0; i < array.size(); i++) {
			values.add(array.getString(i));
		}
		return values;
	}
}
