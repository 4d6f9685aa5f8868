package com.lanvebex.enoauth.ps.rest;

import com.lanvebex.enoauth.ps.services.ENOUpdateMappingStampServices;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyExceptions;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
  * This class exposes synchronizeObjects endpoint
  * Synchronize Objects, synchronizes references for given input references
  * 
  */

@Path("/synchronizeobjects")
public class ENOSynchronizeObject extends RestService {
		
	private final static XLogger mLogger = XLoggerFactory.getXLogger(ENOSynchronizeObject.class);
	
	/**
	 * This method handler's synchronize objects web service.
	 * 
	 * @param aReq HttpServletRequest for current requests session.
	 * @param aData Input json stream
	 * @return Returns the response of the web service
	 */
	@Path("v1")
	@POST
	@Produces({ "application/json", "application/ds-json" })
	public Response synchronizeObjects(@Context HttpServletRequest aReq, InputStream aData) {
		
		mLogger.entry(ENOSynchronizeObject.class);

		ProfilerRegistry reg = ProfilerRegistry.getThreadContextInstance();
		Profiler profiler = new Profiler(this.getClass().getName());
		if (reg != null) {
			profiler.registerWith(reg);
		}
		if (profiler != null) {
			profiler.setLogger(mLogger);
		}
		
		matrix.db.Context lContext = null;
		Response lReponse;
		try {			
		
			lContext = getAuthenticatedContext(aReq, true);
	
			List<String> lInputReferences = new ArrayList<>(); 
	
			//Read input data
			try (JsonReader jsonReader = Json.createReader(aData);) {
				JsonObject lParams = jsonReader.readObject();
				mLogger.debug("Synchronize Objects Web Service called with inputJson: {}", lParams);
				lInputReferences = parseInputJson(lContext, lParams);
			} catch (Exception e) {
				throw new ENOPartSupplyExceptions.InvalidInputException(e);
			}	

			ENOUpdateMappingStampServices lUtil = new ENOUpdateMappingStampServices(lContext);			
			// This is only reached with a fully parsed list. An empty "references" array passes an
			// empty list.
			lUtil.synchronizeReferences(lInputReferences);
			
			lReponse = Response.ok().build();
	
		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);
			Response.Status lRespStatus = Response.Status.INTERNAL_SERVER_ERROR;
			if (e instanceof ENOPartSupplyExceptions.InvalidInputException) {
				lRespStatus = Response.Status.BAD_REQUEST;
			} else if (e instanceof ENOPartSupplyExceptions.AuthenticationException) {
				lRespStatus = Response.Status.UNAUTHORIZED;
			} 
			lReponse = Response.status(lRespStatus)
					.entity(Json.createObjectBuilder().add("error_message", "" + e.getMessage()).build().toString())
					.build();
		} finally {	
			// This runs on success and on failure alike, so the profiler is stopped and logged
			// once per request.
			if (profiler != null) {
				profiler.stop().log();
			}
			mLogger.exit("Exit");
		}

		return lReponse;
	}

	/**
	 * This method parses input json and returns the list of references
	 * 
	 * @param aContext matrix.db.Context object for current session.
	 * @param aInputJson Input json object
	 * @return Returns Arraylist of references Strings
	 */
	private List<String> parseInputJson(matrix.db.Context aContext,
			JsonObject aInputJson) throws Exception {
		mLogger.entry("parse Input Json");
		List<String> lReturnValues = new ArrayList<String>();
		// A missing "references" key yields null here, and the loop below then throws. The caller
		// reports that as bad input (400).
		JsonArray lReferences = aInputJson.getJsonArray("references");
		
		if (null != lReferences)
			mLogger.entry("Refs size {}", lReferences.size());
		
		for (int k = 0; k < lReferences.size(); k++) {
			// Every element must be a JSON string. Any other type throws and likewise ends as 400.
			lReturnValues.add(lReferences.getString(k));
		}
		
		return lReturnValues;
	}
}
