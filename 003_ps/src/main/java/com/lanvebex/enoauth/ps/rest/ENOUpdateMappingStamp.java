/*
 * Handles POST /updatemappingstamp/v1: it authenticates the caller, reads a JSON body with a
 * "cestamp" string and a "mappings" array, turns each array entry into a MappingData, and passes
 * the list and stamp to ENOUpdateMappingStampServices.updateMappingStamp. It then serializes those
 * same MappingData objects back as {"mappings":[...]}, so any changes the service makes to them
 * appear in the response. Failures become a JSON error_message body with status 400 for invalid
 * input, 401 for authentication errors and 500 otherwise.
 */
package com.lanvebex.enoauth.ps.rest;

import com.lanvebex.enoauth.ps.services.ENOUpdateMappingStampServices;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyExceptions;
import com.lanvebex.enoauth.ps.utils.MappingData;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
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
  * This class exposes Update Mapping Stamp endpoint
  * 
  */

@Path("/updatemappingstamp")
public class ENOUpdateMappingStamp extends RestService {
		
	private final static XLogger mLogger = XLoggerFactory.getXLogger(ENOUpdateMappingStamp.class);
	
	/**
	 * This method handler's update mapping stamp web service.
	 * 
	 * @param aReq HttpServletRequest for current requests session.
	 * @param aData Input json stream
	 * @return Returns updated json string as a response
	 */
	@Path("v1")
	@POST
	@Produces({ "application/json", "application/ds-json" })
	public Response updatemappingstamp(@Context HttpServletRequest aReq, InputStream aData) {
		
		mLogger.entry(ENOUpdateMappingStamp.class);

		// The profiler joins the thread's registry only when one exists; otherwise it still times
		// and logs on its own.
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
		
			// Obtained before the body is read; any exception here reaches the outer catch, where
			// only AuthenticationException maps to 401.
			lContext = getAuthenticatedContext(aReq, true);
	
			// Created here and filled by parseInputJson, so the same instances travel through the
			// service call into the output.
			List<MappingData> lMappings = new ArrayList<>(); 
	
			String lCeStamp;
			
			//Read input data
			try (JsonReader jsonReader = Json.createReader(aData);) {
				JsonObject lParams = jsonReader.readObject();
				mLogger.debug("Update Mapping Web Service called with inputJson: {}", lParams);
				lCeStamp = parseInputJson(lContext, lParams, lMappings);
			} catch (Exception e) {
				// A missing or wrongly typed "cestamp" or "mappings", or malformed JSON, raises
				// inside this block and is rewrapped so the outer catch answers 400.
				throw new ENOPartSupplyExceptions.InvalidInputException(e);
			}	

			ENOUpdateMappingStampServices lUtil = new ENOUpdateMappingStampServices(lContext);			
			// Exceptions from the service are not rewrapped, so they yield 500 unless they are one
			// of the two mapped exception types.
			lUtil.updateMappingStamp(lMappings, lCeStamp);
			
			lReponse = Response.ok(buildOutputJson(lMappings).toString()).build();
	
		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);
			Response.Status lRespStatus = Response.Status.INTERNAL_SERVER_ERROR;
			if (e instanceof ENOPartSupplyExceptions.InvalidInputException) {
				lRespStatus = Response.Status.BAD_REQUEST;
			} else if (e instanceof ENOPartSupplyExceptions.AuthenticationException) {
				lRespStatus = Response.Status.UNAUTHORIZED;
			} 
			// Concatenating with "" turns a null message into the text "null", so add never
			// receives a null string.
			lReponse = Response.status(lRespStatus)
					.entity(Json.createObjectBuilder().add("error_message", "" + e.getMessage()).build().toString())
					.build();
		} finally {	
			if (profiler != null) {
				// Runs in finally so the timing is logged on both success and error paths.
				profiler.stop().log();
			}
			mLogger.exit("Exit");
		}

		return lReponse;
	}

	/**
	 * This method parses input json and fills the list of MappingData
	 * 
	 * @param aContext matrix.db.Context object for current session.
	 * @param aInputJson Input json object
	 * @param aMappings List filled with the parsed MappingData
	 * @return Returns the cestamp value
	 */
	private String parseInputJson(matrix.db.Context aContext,
			JsonObject aInputJson,
			List<MappingData> aMappings) throws Exception {
		mLogger.entry("parse Input Json");
		String lReturnValue = aInputJson.getString("cestamp");
		JsonArray lMappings = aInputJson.getJsonArray("mappings");
		
		if (null != lMappings)
			mLogger.entry("Mappings size {}", lMappings.size());
		
		// Entries are appended in array order, so the k-th input mapping becomes the k-th output
		// mapping.
		for (int k = 0; k < lMappings.size(); k++) {
			JsonObject lMapping = lMappings.getJsonObject(k);
			MappingData lData = new MappingData();
			lData.fromJson(lMapping);
			aMappings.add(lData);
		}
		
		return lReturnValue;
	}
	
	private JsonObject buildOutputJson(List<MappingData> aMappings) {
        JsonBuilderFactory lFactory = Json.createBuilderFactory(null);
        JsonObjectBuilder lResultsObj = lFactory.createObjectBuilder();
        JsonArrayBuilder lResultsArr = lFactory.createArrayBuilder();
        // Each MappingData writes its own fields into a fresh object; an empty input list yields
        // {"mappings":[]}.
        for (MappingData lData: aMappings) {            
        	JsonObjectBuilder lResultObj = lFactory.createObjectBuilder();	
        	lData.toJson(lResultObj);
        	lResultsArr.add(lResultObj);
        }
		lResultsObj.add("mappings", lResultsArr);
        return lResultsObj.build();
	}
}
