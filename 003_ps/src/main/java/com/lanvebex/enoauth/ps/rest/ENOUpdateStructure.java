package com.lanvebex.enoauth.ps.rest;

import com.lanvebex.enoauth.ps.services.ENOUpdateStructureServices;
import com.lanvebex.enoauth.ps.services.PSAsyncTaskManager;
import com.lanvebex.enoauth.ps.utils.DataContainer;
import com.lanvebex.enoauth.ps.utils.ENOInstanceWrapper;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyExceptions;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyResourceHandler;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import matrix.util.LicenseUtil;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
  * This class exposes updateStructure endpoint
  * It supports optional asynchronous processing of structure creations or updates.
  * By default (optional asyncronous processing not specified) structure is created or updated synchronously and response is returned upon completion
  * 
  */

@Path("/updatestructure")
public class ENOUpdateStructure extends RestService {
		
	private final static XLogger mLogger = XLoggerFactory.getXLogger(ENOUpdateStructure.class);
	/**
	 * Session attribute key. Every request in the same HTTP session shares the task manager stored
	 * under it.
	 */
	private static final String tasksManagerKey = "PSAsyncTaskManager";
	
	/**
	 * This method handler's update structure web service. It support both synchronous and aSynchronous
	 * following the input dataformat. if caller passes taskid then the status of that task is returned (rather than create task)
	 * If asyncmode is true and taskid is not specified then the structure update runs as an async task
	 * If asyncmode is false or not specified then response is returned only when structure creation or updation is completed
	 * 
	 * @param aReq HttpServletRequest for current requests session.
	 * @param aData Input json stream
	 * @return Returns updated json string as a response
	 */
	@Path("v1")
	@POST
	@Produces({ "application/json", "application/ds-json" })
	public Response updatestructure(@Context HttpServletRequest aReq, InputStream aData) {
		
		mLogger.entry(ENOUpdateStructure.class);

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
		
			// This is fetched before authentication. getSession() creates a session if the request
			// has none.
			PSAsyncTaskManager lTasksManager = getAsyncTasksManager(aReq);
			lContext = getAuthenticatedContext(aReq, true);
			
			// Both options are checked on every request, including task-status polls. Their status
			// map is handed to the input parser.
			List<String> lRequiredOptions = new ArrayList<String>();
			lRequiredOptions.add("AOP_VPMInstance");
			lRequiredOptions.add("AOM_VPMInstance");
			Map<String, Boolean> lOptionsAndStatus = checkLicense(lContext, lRequiredOptions);
			
			//Read input data
			DataContainer lInputInfo;
			try (JsonReader jsonReader = Json.createReader(aData);) {
				JsonObject lParams = jsonReader.readObject();
				lInputInfo = parseInputJson(lParams, lContext, lOptionsAndStatus);
			} catch (ENOPartSupplyExceptions.AuthenticationException lException) {
				throw lException;
			} catch (Exception e) {
				throw new ENOPartSupplyExceptions.InvalidInputException(e);
			}
			
			//If taskid specified, return the status of the corresponding task
			if (null != lInputInfo.taskId) {
				lReponse = getTaskStatus(lTasksManager, 
						lInputInfo.taskId, lInputInfo.waitingTime, false);
			} else {
				if (!lInputInfo.asyncMode) {
					//Synchronous mode: create or update structure and return the results
					lReponse = updateStructure(lContext, lInputInfo.instancesWrappersPerOperation);
				} else {
					// This class always passes false for the job management flag, here and for
					// status queries.
					lReponse = updateStructureAsync(lTasksManager, 
							lContext, lInputInfo.instancesWrappersPerOperation, 
							lInputInfo.waitingTime, false);
				}
			}
	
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
			if (profiler != null) {
				profiler.stop().log();
			}
			mLogger.exit("Exit");
		}

		return lReponse;
	}
	
	/**
	 * This method runs the structure update as a new asynchronous task
	 * 
	 * @param aTasksManager
	 * @param aContext
	 * @param aInstancesWrappersPerOperation 
	 * @param aWaitingTime   
	 * @param aUseJobManagementService
	 * @return
	 */
	private Response updateStructureAsync(PSAsyncTaskManager aTasksManager, 
			final matrix.db.Context aContext,
			final Map<String, List<ENOInstanceWrapper>> aInstancesWrappersPerOperation,
			int aWaitingTime,
			boolean aUseJobManagementService) {

		// The request's context and instance map are captured. They are used whenever the task
		// manager invokes call(), not necessarily on this thread.
		return aTasksManager.executeNewTask(new Callable<Response>() {
			@Override
			public Response call() throws Exception {
				return updateStructure(aContext, aInstancesWrappersPerOperation);
			}
		}, aWaitingTime, aUseJobManagementService);
	}
	
	private Response updateStructure(matrix.db.Context aContext, 
			Map<String, List<ENOInstanceWrapper>> aInstancesWrappersPerOperation
			) throws Exception {
	
		ENOUpdateStructureServices lUpdateUtil = new ENOUpdateStructureServices(aContext);
		// The service fills this list, and its order is the order of "results" in the response.
		ArrayList<ENOInstanceWrapper> lResultsArr = new ArrayList<ENOInstanceWrapper>();
		
		lUpdateUtil.updateStructure(aInstancesWrappersPerOperation, lResultsArr);
		
		return Response.ok(buildOutputJson(lResultsArr).toString()).build();
		
	}


	
	/**
	 * This method returns the status of the specified task, taking into account waiting time
	 * 
	 * @param aTasksManager
	 * @param aTaskId
	 * @param aWaitingTime   
	 * @param aUseJobManagementService
	 * @return Returns the task response
	 */
	private Response getTaskStatus(PSAsyncTaskManager aTasksManager, 
			String aTaskId, int aWaitingTime, boolean aUseJobManagementService) {
		
		return aTasksManager.getResponse(aTaskId, aWaitingTime, aUseJobManagementService);
		
	}
	
	/**
	 * This method validates the required license options for the given context.
	 * 
	 * @param aContext matrix.db.Context object for current session.
	 * @param aRequiredOptions Input list of license options to validate
	 * @return Returns map of options with the validation status of every option
	 */
	private Map<String, Boolean> checkLicense(matrix.db.Context aContext, List<String> aRequiredOptions)
			throws Exception {

		// A null or empty option list returns an empty map without calling LicenseUtil.
		Map<String, Boolean> lReturnValue = new HashMap<String, Boolean>();

		if(aRequiredOptions != null && !aRequiredOptions.isEmpty()) {
		
			String[] lOptionsReq = aRequiredOptions.toArray(new String[] {});
			String LOptionsArr[] = LicenseUtil.validateOptions(aContext, lOptionsReq);
		
			// The answer must have exactly one entry per requested option, matched by position.
			// For example, {"AOP_VPMInstance","AOM_VPMInstance"} with {"true","false"} gives
			// AOP_VPMInstance→true and AOM_VPMInstance→false. A null answer or one of another
			// length is reported as an authentication failure (401).
			if(LOptionsArr != null && LOptionsArr.length == aRequiredOptions.size()) {		
				for(int k=0; k<aRequiredOptions.size(); k++) {
					// Only the exact string "true" counts as granted. Values such as "TRUE" or "1"
					// map to false.
					lReturnValue.put(aRequiredOptions.get(k),LOptionsArr[k].equals("true"));
				}
			} else {
				throw new ENOPartSupplyExceptions.AuthenticationException(
						ENOPartSupplyResourceHandler.buildNlsMessage(aContext,
								"ENOPartSupply.ErrorMessage.CheckLicense"));
				
			}
		}
		
		return lReturnValue;
	}

	/**
	 * This method parses input json and create DataContainer object
	 * 
	 * @param aInputJson Input json object
	 * @param aContext matrix.db.Context object for current session.
	 * @param aOptionsAndStatus License options and their status
	 * @return Returns Object of DataContainer
	 */
	private DataContainer parseInputJson(JsonObject aInputJson, matrix.db.Context aContext, Map<String, Boolean> aOptionsAndStatus)
			throws Exception {
		DataContainer lInputInfo = new DataContainer();
		lInputInfo.init(aInputJson, aContext, aOptionsAndStatus);

		return lInputInfo;
	}	

	/**
	 * This method builds response json from ENOInstanceWrappers 
	 * 
	 * @param aInstanceWrappers
	 * @return Returns JsonObject as output 
	 */
	private JsonObject buildOutputJson(List<ENOInstanceWrapper> aInstanceWrappers) {
        JsonBuilderFactory lFactory = Json.createBuilderFactory(null);
        JsonObjectBuilder lResultsObj = lFactory.createObjectBuilder();
        JsonArrayBuilder lResultsArr = lFactory.createArrayBuilder();
        // "correlationid" is always written. "instanceid" is left out when the wrapper has none.
        for (ENOInstanceWrapper lWrapper: aInstanceWrappers) {
        	 String lCorrelationId = lWrapper.getCorrelationId();
        	 String lInstanceId = lWrapper.getInstanceId();
        	 JsonObjectBuilder lResultObj = lFactory.createObjectBuilder();
             lResultObj.add("correlationid", lCorrelationId);
             if(null != lInstanceId)
            	 lResultObj.add("instanceid", lInstanceId);
             
             lResultsArr.add(lResultObj);
        }
        
		lResultsObj.add("results", lResultsArr);
        return lResultsObj.build();	}
		
	
	/**
	 * This method stores PSAsyncTaskManager as session variable
	 * 
	 * @param aReq HttpServletRequest Servlet Request object 
	 * @returns PSAsyncTaskManager object
	 */
	private static synchronized PSAsyncTaskManager getAsyncTasksManager(HttpServletRequest aReq) {
		PSAsyncTaskManager lStoredTasks;
		
		// There is one PSAsyncTaskManager per session, so a taskid can only be looked up from the
		// session that created the task.
		HttpSession lSession = aReq.getSession();
		Object lTaskProperty = lSession.getAttribute(tasksManagerKey);
		
		// instanceof is false for null, so a missing attribute, or one holding another type, is
		// replaced by a new empty manager.
		if (lTaskProperty instanceof PSAsyncTaskManager) {
			lStoredTasks = (PSAsyncTaskManager)lTaskProperty;
			
		} else {
			lStoredTasks = new PSAsyncTaskManager();
			lSession.setAttribute(tasksManagerKey, lStoredTasks);
		}

		return lStoredTasks;
	}
	
}
