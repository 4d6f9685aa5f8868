/*
 * Serves POST /checkinticket/v1. It reads a JSON array of type and file-count pairs and turns each
 * type name into an ENOXType. It then asks ENOFCSTicketServices for check-in tickets covering
 * those counts. The response, built through ENOPartSupplyResponseWrapper, gives each ticket's
 * action URL, ticket value and symbolic type names. The body is parsed and validated before
 * authentication. Every failure is logged and returned as 400 with error, error_code and
 * error_description fields, including bad input, an unsupported type and a service error.
 */
package com.lanvebex.enoauth.ps.rest;

import com.lanvebex.enoauth.ps.services.ENOFCSTicketServices;
import com.lanvebex.enoauth.ps.services.ENOPartSupplyResponseWrapper;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyDeclaration;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyExceptions;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXXCADAuthoringServices;
import com.lanvebex.enox.common.services.itf.utility.ENOXTicketInformation;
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
import java.util.ArrayList;
import java.util.HashMap;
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
 *         Web Service used to get Ticket Path.
 *
 ************************************************
 *
 *         Exemplary payload of the checkin ticket REST webservice
 *
 *         [{ "type" : "Component", "filenumber" : "1" },{ "type" : "Assembly",
 *         "filenumber" : "1" }]
 *
 */
@Path("/checkinticket")
public class ENOFCSTicket extends RestService {

	private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOFCSTicket.class);
	/**
	 * Set from the authenticated request on each call, before the services object is built from
	 * it.
	 */
	private Context mContext = null;
	IENOXXCADAuthoringServices mENOXXCADAuthoringServices = null;

	@Path("v1")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getCheckinTicket(@jakarta.ws.rs.core.Context HttpServletRequest request, InputStream schemaDescriptionStream) {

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

			// Data received from the webservice payload
			JsonArray jsonArray;

			// Parsing of webservice payload
			try (JsonReader jsonReader = Json.createReader(schemaDescriptionStream)) {
				// The body must be a JSON array at the top level. An object fails readArray and
				// becomes an InvalidInputException.
				jsonArray = jsonReader.readArray();

			} catch (Exception e) {
				throw new ENOPartSupplyExceptions.InvalidInputException(e);
			}

			Map<ENOXType, Integer> mapTypeHoldersNum = new HashMap<>();

			for (int i = 0; i < jsonArray.size(); i++) {
				JsonObject jsonObject = jsonArray.getJsonObject(i);

				String objectType = jsonObject.getString("type");
				// filenumber must be a JSON string holding an integer, such as "1". A JSON number
				// fails getString and a non-numeric string fails parseInt, and both end as 400.
				String objectFileNumber = jsonObject.getString("filenumber");

				ENOXType oENOXType = getENOXType(objectType);

				// HashMap.put keeps only the last count when two entries produce equal ENOXType
				// keys.
				mapTypeHoldersNum.put(oENOXType, Integer.parseInt(objectFileNumber));

			}

			this.mContext = this.getAuthenticatedContext(request, true);
			ENOFCSTicketServices mENOFCSTicketServices = new ENOFCSTicketServices(mContext);
			// Each returned ticket is keyed to the list of types it covers.
			Map<ENOXTicketInformation, List<ENOXType>> mTickets = mENOFCSTicketServices.getTickets(mapTypeHoldersNum);

			ENOPartSupplyResponseWrapper oJsonResponse = new ENOPartSupplyResponseWrapper();
			for (ENOXTicketInformation oENOXTicketInformation : mTickets.keySet()) {
				String mActionURL = oENOXTicketInformation.getsActionURL();
				String mTicket = oENOXTicketInformation.getsTicket();
				List<ENOXType> mENOXTypes = mTickets.get(oENOXTicketInformation);
				List<String> mTypes = new ArrayList<String>();
				for (ENOXType oENOXType : mENOXTypes) {
					// Only the symbolic type name of each ENOXType is sent back to the client.
					mTypes.add(oENOXType.getSymbolicType());
				}
				oJsonResponse.addTicketInfo(mActionURL, mTicket, mTypes);
			}

			// Sending the json status through webservice response in case of success
			return Response.ok(oJsonResponse.getResults()).build();

		} catch (Exception e) {
			mLogger.error(e.getMessage(), e);

			// Every failure here uses 400; there is no separate status for server or
			// authentication errors.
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
	 * Maps the client's type name to an ENOXType. Component and Assembly both get VPMReference as
	 * the second argument, and DerivedOutput gets an empty one. Matching is exact and
	 * case-sensitive, and any other name, null or empty input throws InvalidInputException.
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
