/*
 * Serves two POST endpoints under /detectunsync. Each reads a JSON body of parent, instance and
 * child id groups, passes the groups to ENODetectUnsyncServices and returns the ids that service
 * yields as a JSON object. Both versions authenticate first, then parse, then call the service and
 * serialise its answer. Failures become an HTTP status with an error_message body: 400 for bad
 * input, 401 for an authentication exception and 500 otherwise. Version 1 reads only instance
 * triples. Version 2 also reads a reference list and a cadformat value, and each part of its
 * output appears only when the matching input array was sent.
 */
package com.lanvebex.enoauth.ps.rest;

import com.lanvebex.enoauth.ps.services.ENODetectUnsyncServices;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyExceptions;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyResourceHandler;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

@Path("/detectunsync")
public class ENODetectUnsync extends RestService {

	/**
	 * Shared by every request. It logs entry, exit, errors and the profiler timings.
	 */
	private static final XLogger mLogger = XLoggerFactory.getXLogger(ENODetectUnsync.class);

	/**
	 * Expects {"instances":[{"parentid":..,"instanceids":[..],"childids":[..]}]} and answers
	 * {"instances":[..]} holding the strings returned by getSynchronizedInstances.
	 */
	@Path("v1")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response detectunsync(@Context HttpServletRequest request, InputStream schemaDescriptionStream) {

		
		mLogger.entry(ENODetectUnsync.class);

		ProfilerRegistry reg = ProfilerRegistry.getThreadContextInstance();

		// The profiler joins the thread's registry when one exists, so its timings nest under any
		// enclosing profiler. It is stopped and logged in the finally block whatever the outcome.
		Profiler profiler = new Profiler(this.getClass().getName());
		if (reg != null) {
			profiler.registerWith(reg);
		}
		if (profiler != null) {
			profiler.setLogger(mLogger);
		}
		String formatNameForLog = null;

		try {
			// Authentication runs before the body is read, so a request that fails it never has
			// its payload parsed.
			matrix.db.Context authenticatedContext = this.getAuthenticatedContext(request, true);
			List<List<String>> checkinImportedObjects = null;
			// Any failure while reading or flattening the body is rethrown as
			// InvalidInputException so that it maps to 400 below. This covers a missing key, a
			// value of the wrong JSON type and mismatched array lengths.
			try (JsonReader jsonReader = Json.createReader(schemaDescriptionStream)) {

				checkinImportedObjects = parseInputJson(authenticatedContext, jsonReader.readObject());
			} catch (Exception e) {
				throw new ENOPartSupplyExceptions.InvalidInputException(e);
			}

			ENODetectUnsyncServices enoDetectUnsyncServices = new ENODetectUnsyncServices(authenticatedContext);
			List<String> unSyncObjects = enoDetectUnsyncServices.getSynchronizedInstances(checkinImportedObjects);
			return Response.ok(buildOutputJson(unSyncObjects).toString()).build();

		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);

			// The status defaults to 500, and only the two known exception kinds are narrowed to
			// 400 or 401.
			Response.Status responseStatus = Response.Status.INTERNAL_SERVER_ERROR;

			if (e instanceof ENOPartSupplyExceptions.InvalidInputException)
				responseStatus = Response.Status.BAD_REQUEST;
			else if (e instanceof ENOPartSupplyExceptions.AuthenticationException)
				responseStatus = Response.Status.UNAUTHORIZED;

			// Concatenating with "" turns a null message into the text "null" instead of passing
			// null to the JSON builder, which would throw.
			return Response.status(responseStatus)
					.entity(Json.createObjectBuilder().add("error_message", "" + e.getMessage()).build().toString())
					.build();
		} finally {
			if (profiler != null) {
				profiler.stop().log();
			}

			mLogger.exit("Exit");
		}
	}
	
	/**
	 * Accepts {"cadformat":..,"instances":[..],"references":[..]}. The cadformat value is
	 * required, while instances and references are each optional. The response carries an
	 * "instances" or "references" array only when that array was sent.
	 */
	@Path("v2")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response detectunsyncV2(@Context HttpServletRequest request, InputStream schemaDescriptionStream) {

		
		mLogger.entry(ENODetectUnsync.class);

		ProfilerRegistry reg = ProfilerRegistry.getThreadContextInstance();

		Profiler profiler = new Profiler(this.getClass().getName());
		if (reg != null) {
			profiler.registerWith(reg);
		}
		if (profiler != null) {
			profiler.setLogger(mLogger);
		}
		String formatNameForLog = null;

		try {
			matrix.db.Context authenticatedContext = this.getAuthenticatedContext(request, true);
			List<List<String>> checkinImportedObjects = null;
			List<String> checkinImportReferences = null;
			String CADORIGIN = null;
			try (JsonReader jsonReader = Json.createReader(schemaDescriptionStream)) {

				// The map values come back as Object and are cast to the types parseInputJsonV2
				// stored. A key that is absent from the map yields null.
				Map<String, Object> parsedObjectMap = parseInputJsonV2(authenticatedContext, jsonReader.readObject());
				checkinImportedObjects = (List<List<String>>) parsedObjectMap.get("instances");
				checkinImportReferences = (List<String>) parsedObjectMap.get("references");
				CADORIGIN = (String) parsedObjectMap.get("CADORIGIN");
			} catch (Exception e) {
				throw new ENOPartSupplyExceptions.InvalidInputException(e);
			}

			ENODetectUnsyncServices enoDetectUnsyncServices = new ENODetectUnsyncServices(authenticatedContext);
			List<String> unSyncObjects = null, unSyncReferences = null;
			
			// A null list means the array was absent from the request, so that service call is
			// skipped. An empty array still reaches the service.
			if(checkinImportedObjects!=null)
				unSyncObjects = enoDetectUnsyncServices.getSynchronizedInstances(checkinImportedObjects);
			
			if(checkinImportReferences!=null)
				unSyncReferences = enoDetectUnsyncServices.getSynchronizedReferences(checkinImportReferences,CADORIGIN);
			
			return Response.ok(buildOutputJsonV2(unSyncObjects,unSyncReferences).toString()).build();

		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);

			Response.Status responseStatus = Response.Status.INTERNAL_SERVER_ERROR;

			if (e instanceof ENOPartSupplyExceptions.InvalidInputException)
				responseStatus = Response.Status.BAD_REQUEST;
			else if (e instanceof ENOPartSupplyExceptions.AuthenticationException)
				responseStatus = Response.Status.UNAUTHORIZED;

			return Response.status(responseStatus)
					.entity(Json.createObjectBuilder().add("error_message", "" + e.getMessage()).build().toString())
					.build();
		} finally {
			if (profiler != null) {
				profiler.stop().log();
			}

			mLogger.exit("Exit");
		}
	}

	/**
	 * Flattens each group into one [parentid, instanceid, childid] list per position, pairing
	 * instanceids and childids by index. For example, {parentid:P, instanceids:[I1,I2],
	 * childids:[C1,C2]} gives [P,I1,C1] and [P,I2,C2]. If the instances key is missing,
	 * getJsonArray returns null and the size() call fails.
	 */
	private List<List<String>> parseInputJson(matrix.db.Context iContext, JsonObject iJsonObject) throws Exception {
		List<List<String>> results = new ArrayList<>();

		JsonArray itemsJsonArray = iJsonObject.getJsonArray("instances");
		for (int i = 0; i < itemsJsonArray.size(); i++) {
			JsonObject itemInstances = itemsJsonArray.getJsonObject(i);

			String parentid = itemInstances.getString("parentid");
			JsonArray instanceidsJsonArray = itemInstances.getJsonArray("instanceids");
			JsonArray childidsJsonArray = itemInstances.getJsonArray("childids");

			// Unequal lengths are rejected because the index pairing below reads both arrays up to
			// the size of instanceids.
			if (instanceidsJsonArray.size() != childidsJsonArray.size()) {
				throw new ENOPartSupplyExceptions.InvalidInputException(ENOPartSupplyResourceHandler.buildNlsMessage(iContext,
						"ENOPartSupply.ErrorMessage.InvalidInput.DetectUnsync"));
			}
			for (int j = 0; j < instanceidsJsonArray.size(); j++) {
				String instanceid = instanceidsJsonArray.getString(j);
				String childid = childidsJsonArray.getString(j);

				List<String> data = new ArrayList<>();
				data.add(parentid);
				data.add(instanceid);
				data.add(childid);
				results.add(data);
			}
		}
		return results;
	}
	
	/**
	 * Uses the same flattening as parseInputJson but returns the parts in a map. The "instances"
	 * and "references" keys are put only when those arrays exist, which is how the caller tells an
	 * absent array from an empty one.
	 */
	private Map<String,Object> parseInputJsonV2(matrix.db.Context iContext, JsonObject iJsonObject) throws Exception {
		Map<String,Object> returnMap = new HashMap<String,Object>();
		List<List<String>> results = new ArrayList<>();
		
		// getString throws when cadformat is missing or is not a string, so version 2 always needs
		// it.
		returnMap.put("CADORIGIN", iJsonObject.getString("cadformat"));
		
		JsonArray itemsJsonArray = iJsonObject.getJsonArray("instances");
		if(itemsJsonArray !=null) {
			for (int i = 0; i < itemsJsonArray.size(); i++) {
				JsonObject itemInstances = itemsJsonArray.getJsonObject(i);
	
				String parentid = itemInstances.getString("parentid");
				JsonArray instanceidsJsonArray = itemInstances.getJsonArray("instanceids");
				JsonArray childidsJsonArray = itemInstances.getJsonArray("childids");
	
				if (instanceidsJsonArray.size() != childidsJsonArray.size()) {
					throw new ENOPartSupplyExceptions.InvalidInputException(ENOPartSupplyResourceHandler.buildNlsMessage(iContext,
							"ENOPartSupply.ErrorMessage.InvalidInput.DetectUnsync"));
				}
				for (int j = 0; j < instanceidsJsonArray.size(); j++) {
					String instanceid = instanceidsJsonArray.getString(j);
					String childid = childidsJsonArray.getString(j);
	
					List<String> data = new ArrayList<>();
					data.add(parentid);
					data.add(instanceid);
					data.add(childid);
					results.add(data);
				}				
			}
			returnMap.put("instances", results);
		}
		
		JsonArray referencesJsonArray = iJsonObject.getJsonArray("references");
		List<String> referenceResults = new ArrayList<String>();
		if(referencesJsonArray!=null) {
			for (int i = 0; i < referencesJsonArray.size(); i++) {
				// Each reference entry must be a JSON string, or getString throws.
				referenceResults.add(referencesJsonArray.getString(i));
			}
			returnMap.put("references", referenceResults);
		}
		
		return returnMap;
	}
	
	/**
	 * Wraps the ids in list order as {"instances":[...]}. Passing null to createBuilderFactory
	 * gives a factory with default settings.
	 */
	private JsonObject buildOutputJson(List<String> iUnsyncObjects) {
		JsonBuilderFactory factory = Json.createBuilderFactory(null);
		JsonObjectBuilder objectBuilder = factory.createObjectBuilder();
		JsonArrayBuilder unsyncObjectssBuilder = factory.createArrayBuilder();
		for (String str : iUnsyncObjects)
			unsyncObjectssBuilder.add(str);
		objectBuilder.add("instances", unsyncObjectssBuilder);
		return objectBuilder.build();
	}
	
	/**
	 * Each key is written only for a non-null list, so an absent input array leads to an absent
	 * output key rather than an empty array.
	 */
	private JsonObject buildOutputJsonV2(List<String> iUnsyncObjects, List<String> iUnsyncReferences) {
		JsonBuilderFactory factory = Json.createBuilderFactory(null);
		JsonObjectBuilder objectBuilder = factory.createObjectBuilder();
		JsonArrayBuilder unsyncObjectssBuilder = factory.createArrayBuilder();
		if(iUnsyncObjects!=null) {
			for (String str : iUnsyncObjects)
				unsyncObjectssBuilder.add(str);
			objectBuilder.add("instances", unsyncObjectssBuilder);
		}
		
		if(iUnsyncReferences!=null) {
			JsonArrayBuilder unsyncReferencesBuilder = factory.createArrayBuilder();
			for (String str : iUnsyncReferences)
				unsyncReferencesBuilder.add(str);
			objectBuilder.add("references", unsyncReferencesBuilder);
		}
		return objectBuilder.build();
	}

}
