/*
 * Runs the CVExpandV2 query over a JSON selection input and turns its JSON answer into lookup
 * tables keyed by resource id. performExpand runs the query on the calling thread and feeds a
 * non-null answer to processResponse, while getData starts the same query on another thread and
 * leaves parsing to the caller. processResponse fills the per-id properties, stamps, and
 * stamp-plus-lock maps and keeps the PGP output. The getters return those fields as stored, which
 * are null until processResponse has run.
 */
package com.lanvebex.enoauth.nav.services;

import com.lanvebex.cv.query.expandV2.CVExpandV2;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

public class CVProgressiveExpand {

	private static final XLogger		mLogger										= XLoggerFactory.getXLogger(CVProgressiveExpand.class);

	/**
	 * Maps a resource id to its cestamp, only for results whose cestamp is a non-empty string.
	 */
	private Map<String, String>			mDbIdWithCEStampFromCV;
	/**
	 * Maps a resource id to whichever individual stamp, locker and locked values are present,
	 * holding only ids that have at least one of them.
	 */
	private Map<String, Map<String, String>>	mDbIdWithCEStampAndLocksFromCV;
	/**
	 * Maps a resource id to the whole result object it came from.
	 */
	private Map<String, JsonObject>         mDbIdWithJsonAttributesAndBoundingBoxCV;
	/**
	 * Last object-typed pgp_output seen; processResponse does not clear it before reading a new
	 * response.
	 */
	private JsonObject						pgpOutputFromCV;
	
	
	public CompletableFuture<String> getData(matrix.db.Context context,InputStream selectAttrInput) throws Exception {
		mLogger.entry(CVProgressiveExpand.class);
		try {
			// supplyAsync with no executor runs on the common fork-join pool; a query failure is
			// rethrown as IllegalStateException and reaches the caller through the future, as a
			// CompletionException on join.
			return CompletableFuture.supplyAsync(() -> {
				String response = null;
				try {
					CVExpandV2	expandV2				= new CVExpandV2(context);
					response 	= expandV2.runString(selectAttrInput);
					mLogger.debug("getData CVExpandV2 response:"+response);
				} catch (Exception e) {
					throw new IllegalStateException("CVExpandV2 Progressive Expand Call: " + e.getMessage());
				}
				return response;
			});
		} catch (Exception e) {
			throw new Exception("CVExpandV2 call failed:"+e.getMessage());
		}
	}
	
	public JsonObject getJsonResponse(String payload) throws Exception {
		JsonObject json = null;
		// A null payload gives a null result instead of an error.
		if (null != payload) {
			try (JsonReader jsonReader = Json.createReader(new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8)))) {
				json = jsonReader.readObject();
			} catch (Exception e) {
				throw new Exception("CVExpandV2 parse response failed "+e.getMessage());
			}
		}
		return json;
	}

	public Response getResponse(String payload) throws Exception {
		try {
			return Response.ok(payload).build();
		} catch (Exception e) {
			throw new Exception("CVExpandV2 progressive expand failed result:"+e.getMessage());
		}
	}

	
	/**
	 * Expects an object with a results array and skips items that are not objects; an item is read
	 * as an object entry when it has resourceid, or else as a PGP entry when it has pgp_output.
	 */
	public void processResponse(String response) throws Exception {
		try {
			try(JsonReader inboundJsonObjectReader = Json.createReader(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));) {
				JsonObject cvJsonFromProgExpand = inboundJsonObjectReader.readObject();
				// The three maps are replaced on each call before the results are checked, so a
				// response without results leaves them empty.
				mDbIdWithCEStampFromCV = new HashMap<String, String>();
				mDbIdWithCEStampAndLocksFromCV = new HashMap<String, Map<String, String>>();
				mDbIdWithJsonAttributesAndBoundingBoxCV = new HashMap<>();
				if (cvJsonFromProgExpand != null && cvJsonFromProgExpand.containsKey("results")) {
					JsonArray cvResultArray = cvJsonFromProgExpand.getJsonArray("results");
					if (cvResultArray != null && !cvResultArray.isEmpty()) {
						Iterator<JsonValue> cvResultArrayIter = cvResultArray.iterator();
						while (cvResultArrayIter.hasNext()) {
							JsonValue cvResultArrayItem = cvResultArrayIter.next();
							if (cvResultArrayItem != null && cvResultArrayItem.getValueType().compareTo(JsonValue.ValueType.OBJECT) == 0) {
								JsonObject cvResultArrayItemJsonObject = (JsonObject) cvResultArrayItem;
								Map<String,String> ceStampAndLocks = new HashMap<>();
								// Example: {"resourceid":"r1","cestamp":"s1"} stores the item
								// under r1, maps r1 to "s1", and maps r1 to {sIndividualStamp:
								// "s1"}; with no stamp or lock keys, r1 appears only in the
								// properties map.
								if (cvResultArrayItemJsonObject.containsKey("resourceid") ) {
									String navDbId = cvResultArrayItemJsonObject.getString("resourceid");
									if (navDbId != null) {
										mDbIdWithJsonAttributesAndBoundingBoxCV.put(navDbId, cvResultArrayItemJsonObject);
										//if CVExpandV2 => CESTAMP:
										if (cvResultArrayItemJsonObject.containsKey("cestamp") ) {
											// getString throws ClassCastException when the value
											// is not a JSON string, and that failure ends up in
											// the wrapping exception below.
											String ceStamp = cvResultArrayItemJsonObject.getString("cestamp");
											if (ceStamp != null && !ceStamp.isEmpty()) {
												ceStampAndLocks.put(ENOXDeclarations.sIndividualStamp, ceStamp);
												mDbIdWithCEStampFromCV.put(navDbId, ceStamp);
											}
										}
										//CVExpandV2 => Locker and Locked:
										String locker = null;
										if (cvResultArrayItemJsonObject.containsKey(ENOXDeclarations.sLocker) ) {
											locker = cvResultArrayItemJsonObject.getString(ENOXDeclarations.sLocker);
											if (locker != null && !locker.isEmpty()) {
												ceStampAndLocks.put(ENOXDeclarations.sLocker, locker);
											}
										}
										String locked = null;
										if (cvResultArrayItemJsonObject.containsKey(ENOXDeclarations.sLocked) ) {
											locked = cvResultArrayItemJsonObject.getString(ENOXDeclarations.sLocked);
											if (locked != null && !locked.isEmpty() ) {
												ceStampAndLocks.put(ENOXDeclarations.sLocked, locked);
											}
										}
										// Ids with no stamp, locker or locked value are left out
										// of this map.
										if (!ceStampAndLocks.isEmpty()) {
											mDbIdWithCEStampAndLocksFromCV.put(navDbId, ceStampAndLocks);
										}
									}else if (mLogger.isDebugEnabled()) {
										mLogger.debug(navDbId + "=>CVExpandV2 =>some unusual value");
									}
								}else if (cvResultArrayItemJsonObject.containsKey("pgp_output")) {
									JsonValue pgpOutput = cvResultArrayItemJsonObject.get("pgp_output");
									if (pgpOutput != null) {
										if (mLogger.isDebugEnabled()) {
											mLogger.debug("PGP from CV value:"+pgpOutput.toString());
										}
										// A non-object pgp_output is ignored; when several items
										// carry one, the last object wins.
										if(pgpOutput.getValueType().compareTo(JsonValue.ValueType.OBJECT) == 0) {
											pgpOutputFromCV = (JsonObject) pgpOutput;
										}
									}else {
										if (mLogger.isDebugEnabled()) {
											mLogger.debug("no PGP from CV:");
										}
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception cEx) {
			throw new Exception("3-28-CVProgressiveExpand.processResponse failed: "+cEx.getMessage());
		}
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, JsonObject> getProperties(){
		return mDbIdWithJsonAttributesAndBoundingBoxCV;
	}
	
	public JsonObject getPgpOutput() {
		return pgpOutputFromCV;
	}

	public Map<String, String> getCestamps(){
		return mDbIdWithCEStampFromCV;
	}
	
	public Map<String, Map<String, String>> getCestampsLocks(){
		return mDbIdWithCEStampAndLocksFromCV;
	}
	
	
	/**
	 * Runs the same query as getData but on the calling thread, parsing the result into the fields
	 * before returning the raw text.
	 */
	public String performExpand(matrix.db.Context context,InputStream selectAttrInput) throws Exception {
		mLogger.entry(CVProgressiveExpand.class);
		ProfilerRegistry profilerRegistry = ProfilerRegistry.getThreadContextInstance();
		Profiler profiler = new Profiler(getClass().getName());
		if (profilerRegistry != null) {
			profiler.registerWith(profilerRegistry);
		}
		if (profiler != null) {
			profiler.setLogger(mLogger);
		}
		String response = null;
		try {
			if (profiler != null) {
				profiler.start("ENOAuthNavWS::ExpandV2Progressive");
			}
			if (profiler != null) {
				profiler.startNested("ENOAuthNavWS::CVProgressiveExpand");
			}
			CVExpandV2	expandV2				= new CVExpandV2(context);
			response 	= expandV2.runString(selectAttrInput);
			mLogger.debug("3-28-CVProgressiveExpand.performExpand response:"+response);
			// A null answer skips processResponse and leaves the fields as they were.
			if (response != null) {
				mLogger.debug("   3-28-CVProgressiveExpand.processResponse START");
				processResponse(response);
				mLogger.debug("   3-28-CVProgressiveExpand.processResponse END");
			}
		} catch (Exception e) {
			mLogger.debug("   3-28-CVProgressiveExpand.performExpand Error:"+e.getMessage());
			mLogger.catching(e);
			throw new IllegalStateException("3-28-CVProgressiveExpand.performExpand: " + e.getMessage());
		}finally{
			// Stopping in finally logs the timings even when the expand fails.
			if (profiler != null) {
				profiler.stop().log();
			}
		}
		return response;
	}
}
