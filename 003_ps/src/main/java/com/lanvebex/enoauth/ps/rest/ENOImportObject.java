/*
 * Serves POST /import/v1. It reads a UTF-8 JSON description of items and regroups each item's
 * attributes and file streams into the maps ENOImportObjectServices.importObject expects. It then
 * runs the import and returns the imported objects through ENOPartSupplyResponseWrapper.
 * Authentication comes first, then parsing, and the service is created only after every item is
 * read, so one malformed item stops the whole import. Items are grouped by ENOXType, and their
 * attributes are keyed by import id. Their authoring, visualization and derived-output stream
 * details go into two per-receipt maps. Every failure returns 400 with error, error_code and
 * error_description fields.
 */
package com.lanvebex.enoauth.ps.rest;

import com.lanvebex.enoauth.ps.services.ENOImportObjectServices;
import com.lanvebex.enoauth.ps.services.ENOPartSupplyResponseWrapper;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyDeclaration;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyExceptions;
import com.lanvebex.enox.common.services.itf.utility.ENOXType;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 *
 *         Web Service used to import objects from an authoring application.
 *
 */
@Path("/import")
public class ENOImportObject extends RestService {

	private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOImportObject.class);
	/**
	 * Replaced with the caller's authenticated context at the start of each request.
	 */
	private Context mContext = null;

	@Path("v1")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response importObject(@jakarta.ws.rs.core.Context HttpServletRequest request, InputStream schemaDescriptionStream) {

		mLogger.entry(ENOImportObject.class);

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

			JsonObject importJSonObj;

			// The stream is decoded explicitly as UTF-8 before JSON parsing.
			try (JsonReader jsonReader = Json.createReader(new InputStreamReader(schemaDescriptionStream, StandardCharsets.UTF_8))) {
				importJSonObj = jsonReader.readObject();
			} catch (Exception e) {
				throw new ENOPartSupplyExceptions.InvalidInputException(e);
			}

			// All four top-level fields are required. A missing string key throws at once, and a
			// missing items array fails later at items.size(), both ending in a 400.
			String importSource = importJSonObj.getString("importsource");
			String receiptIdMainPartData = importJSonObj.getString("receiptAuth");
			String receiptIdDerivedOutputs = importJSonObj.getString("receiptDO");
			JsonArray items = importJSonObj.getJsonArray("items");

			// Import ids grouped by the type each item declares, passed to the service as its
			// first argument.
			Map<ENOXType, Set<String>> oENOXType_2_MainObjectImportIdsMap = new HashMap<>();
			// Per import id, holds the title, description, importid and importstamp.
			Map<String, Map<String, String>> mAuthoringImportId_2_Authoring_Info_Map = new HashMap<>();
			Map<String, List<Map<String, String>>> oAuthoringMAXXOutput_2_MainObjectImportIdsMap = new HashMap<>();
			Map<String, List<Map<String, String>>> oDerivedOutputsMAXXOutput_2_MainObjectImportIdsMap = new HashMap<>();

			// Keyed by receipt id, with each receipt pointing to its stream map. The two maps are
			// registered here and filled in the loop, which works because the same map objects are
			// shared. If receiptAuth equals receiptDO, the second put replaces the first entry and
			// only the derived-output map is kept.
			Map<String, Map<String, List<Map<String, String>>>> iReceiptAudit = new HashMap<String, Map<String, List<Map<String, String>>>>();
			iReceiptAudit.put(receiptIdMainPartData, oAuthoringMAXXOutput_2_MainObjectImportIdsMap);
			iReceiptAudit.put(receiptIdDerivedOutputs, oDerivedOutputsMAXXOutput_2_MainObjectImportIdsMap);
			for (int i = 0; i < items.size(); i++) {

				JsonObject jsonObject = items.getJsonObject(i);
				JsonObject attributesMap = jsonObject.getJsonObject("attributes");
				Map<String, String> mImportObjectParams = new HashMap<>();

				String title = attributesMap.getString("title");
				String description = attributesMap.getString("description");
				String importId = attributesMap.getString("importid");
				String importStamp = attributesMap.getString("importstamp");
				String type = attributesMap.getString("type");
				
				// AuthoringFile and VisualizationFile are required for each item. Each becomes one
				// stream-detail map with streamKind Authoring or Visu and an empty streamFormat.
				JsonObject mAuthoringFile = attributesMap.getJsonObject("AuthoringFile");
				String mAuthoringFileName = mAuthoringFile.getString("filename");
				String mAuthoringmD5 = mAuthoringFile.getString("MD5");
				String mAuthoringstreamCorelationId = mAuthoringFile.getString("streamCorelationId");
				List<Map<String, String>> oListAuthoringStreamDetails = new ArrayList<Map<String, String>>();
				Map<String, String> oMAXXStreamDetails = new HashMap<String, String>();
				oListAuthoringStreamDetails.add(oMAXXStreamDetails);
				oMAXXStreamDetails.put("filename", mAuthoringFileName);
				oMAXXStreamDetails.put("MD5", mAuthoringmD5);
				oMAXXStreamDetails.put("streamCorelationId", mAuthoringstreamCorelationId);
				oMAXXStreamDetails.put("streamKind", "Authoring");
				oMAXXStreamDetails.put("streamFormat", "");
				oMAXXStreamDetails.put("symbolicType", type);
				// The list is stored now and the visualization entry is appended afterwards, so
				// each import id ends with [Authoring, Visu] in that order. A repeated importid
				// replaces the earlier item's entry here and in the other per-id maps.
				oAuthoringMAXXOutput_2_MainObjectImportIdsMap.put(importId, oListAuthoringStreamDetails);
								
				JsonObject mVisualizationFile = attributesMap.getJsonObject("VisualizationFile");
				String mVisuFileName = mVisualizationFile.getString("filename");
				String mVisumD5 = mVisualizationFile.getString("MD5");
				String mVisustreamCorelationId = mVisualizationFile.getString("streamCorelationId");			
				Map<String, String> oMAXXVisuStreamDetails = new HashMap<String, String>();
				oListAuthoringStreamDetails.add(oMAXXVisuStreamDetails);
				oMAXXVisuStreamDetails.put("filename", mVisuFileName);
				oMAXXVisuStreamDetails.put("MD5", mVisumD5);
				oMAXXVisuStreamDetails.put("streamCorelationId", mVisustreamCorelationId);
				oMAXXVisuStreamDetails.put("streamKind", "Visu");
				oMAXXVisuStreamDetails.put("streamFormat", "");
				oMAXXVisuStreamDetails.put("symbolicType", type);
				
				mImportObjectParams.put("title", title);
				mImportObjectParams.put("description", description);
				mImportObjectParams.put("importid", importId);
				mImportObjectParams.put("importstamp", importStamp);

				// Populating the mAuthoringImportId_2_Authoring_Info_Map map
				mAuthoringImportId_2_Authoring_Info_Map.put(importId, mImportObjectParams);

				Set<String> mAuthoringImportIdsPerType = new HashSet<String>();
				// An unsupported or empty type throws here, after this item's stream and attribute
				// entries were already added; the whole request fails either way.
				ENOXType oENOXType = getENOXType(type);

				// Reuses the set already held for an equal ENOXType key, so ids of the same type
				// collect in one set. The HashSet drops repeated ids.
				if (oENOXType_2_MainObjectImportIdsMap.containsKey(oENOXType))
					mAuthoringImportIdsPerType = oENOXType_2_MainObjectImportIdsMap.get(oENOXType);

				mAuthoringImportIdsPerType.add(importId);
				oENOXType_2_MainObjectImportIdsMap.put(oENOXType, mAuthoringImportIdsPerType);
				List<Map<String, String>> oListDerivedOutputStreamDetails = new ArrayList<Map<String, String>>();
				
				// DerivedOutput must be present but may be empty, which gives an empty list for
				// this import id. Each entry needs filename, MD5, streamCorelationId and format,
				// and format becomes its streamFormat.
				JsonArray mDerivedOutputFile = attributesMap.getJsonArray("DerivedOutput");
				for (int j = 0; j < mDerivedOutputFile.size(); j++) {
					JsonObject derivedOutputObject = mDerivedOutputFile.getJsonObject(j);
					String mDerivedObjectFileName = derivedOutputObject.getString("filename");
					String mDerivedObjectmD5 = derivedOutputObject.getString("MD5");
					String mDerivedObjectstreamCorelationId = derivedOutputObject.getString("streamCorelationId");
					String mDerivedObjectformat = derivedOutputObject.getString("format");
					Map<String, String> oMAXXDerivedOutputStreamDetails = new HashMap<String, String>();
					oListDerivedOutputStreamDetails.add(oMAXXDerivedOutputStreamDetails);
					oMAXXDerivedOutputStreamDetails.put("filename", mDerivedObjectFileName);
					oMAXXDerivedOutputStreamDetails.put("MD5", mDerivedObjectmD5);
					oMAXXDerivedOutputStreamDetails.put("streamCorelationId", mDerivedObjectstreamCorelationId);
					oMAXXDerivedOutputStreamDetails.put("streamKind", "Derived");
					oMAXXDerivedOutputStreamDetails.put("streamFormat", mDerivedObjectformat);
					oMAXXDerivedOutputStreamDetails.put("symbolicType", type);
				}
				oDerivedOutputsMAXXOutput_2_MainObjectImportIdsMap.put(importId, oListDerivedOutputStreamDetails);

			}

			ENOImportObjectServices mENOImportObjectServices = new ENOImportObjectServices(mContext, importSource);
			// The raw Map result is handed unchanged to the response wrapper.
			Map oTotalImportedObjects = mENOImportObjectServices.importObject(oENOXType_2_MainObjectImportIdsMap, mAuthoringImportId_2_Authoring_Info_Map, iReceiptAudit);

			// Final response set to "ok" in case of success
			ENOPartSupplyResponseWrapper oJsonResponse = new ENOPartSupplyResponseWrapper();
			oJsonResponse.addImportedObjects(oTotalImportedObjects);
			return Response.ok(oJsonResponse.getResults()).build();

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

	/**
	 * Component and Assembly map to VPMReference as the second argument, and DerivedOutput maps to
	 * an empty one. Any other name, null or empty input throws InvalidInputException, which the
	 * request turns into a 400.
	 */
	private ENOXType getENOXType(String iObjectType) throws ENOPartSupplyExceptions.InvalidInputException {
		ENOXType oENOXType = null;
		if (iObjectType != null && !iObjectType.isEmpty()) {
			if (iObjectType.equals("Component"))
				oENOXType = new ENOXType("Component", "VPMReference", null, "", null);
			else if (iObjectType.equals("Assembly"))
				oENOXType = new ENOXType("Assembly", "VPMReference", null, "", null);
			else if (iObjectType.equals("DerivedOutput"))
				oENOXType = new ENOXType("DerivedOutput", "", null, "", null);
			else
				throw new ENOPartSupplyExceptions.InvalidInputException("One of the type is not supported");
		} else
			throw new ENOPartSupplyExceptions.InvalidInputException("type is null or empty");
		return oENOXType;
	}

}
