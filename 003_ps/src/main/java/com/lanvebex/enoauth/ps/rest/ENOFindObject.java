/*
 * Serves GET /findobject/v1. It takes importid and importsource from the query parameters and asks
 * ENOFindObjectServices for the matching object using a one-element id list. It returns the first
 * matching id as the raw response body, not wrapped in JSON. When nothing is found the request
 * fails with status 400 and a JSON error body, the same as for any other failure.
 */
package com.lanvebex.enoauth.ps.rest;

import com.lanvebex.enoauth.ps.services.ENOFindObjectServices;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyDeclaration;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 *
 *         Web Service used to find an imported object from its import id and
 *         import source, given as the "importid" and "importsource" request
 *         parameters.
 *
 */
@Path("/findobject")
public class ENOFindObject extends RestService {

	private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOFindObject.class);
	private Context mContext = null;

	@Path("v1")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response findobject(@jakarta.ws.rs.core.Context HttpServletRequest request, InputStream schemaDescriptionStream) {

		mLogger.entry(ENOImportObject.class);
		// The parameters are read before authentication, and a missing one arrives as null.
		String mAuthoringImportId = request.getParameter("importid");
		String mImportSourceId = request.getParameter("importsource");

		ProfilerRegistry reg = ProfilerRegistry.getThreadContextInstance();

		Profiler profiler = new Profiler(this.getClass().getName());
		if (reg != null) {
			profiler.registerWith(reg);
		}
		if (profiler != null) {
			profiler.setLogger(mLogger);
		}

		try {

			this.mContext = this.getAuthenticatedContext(request, true);
			ENOFindObjectServices mENOFindObjectServices = new ENOFindObjectServices(mContext);
			List<String> mAuthoringImportIds = new ArrayList<String>();
			mAuthoringImportIds.add(mAuthoringImportId);
			// The service takes a list, so the single id is wrapped in one.
			Map<String, String> mResult = mENOFindObjectServices.findObject(mAuthoringImportIds, mImportSourceId);
			String mMatchingObjectId ="";
			if (null != mResult && !mResult.isEmpty()) {
				// Only the first value the result map's iterator yields is used.
				mMatchingObjectId = mResult.values().iterator().next();
			}
			// A null map, an empty map or an empty id all raise the "Object not found" exception
			// and so produce a 400 response.
			if (null != mMatchingObjectId && !mMatchingObjectId.isEmpty())
				return Response.ok(mMatchingObjectId).build();
			else
				throw new Exception("Object not found");

		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);

			return Response.status(Response.Status.BAD_REQUEST)
					.entity(Json.createObjectBuilder().add("error", "Exception raised at server side")
							.add("error_code", ENOPartSupplyDeclaration.SERVER_EXCEPTION_ERROR_CODE).add("error_description", "" + e.getMessage()).build().toString())
					.build();
		} finally {
			if (profiler != null) {
				profiler.stop().log();
			}

			mLogger.exit("Exit");
		}
	}

}
