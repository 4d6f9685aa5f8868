/*
 * Serves POST requests that expand a set of root paths, given as physical-id lists, to a requested
 * depth and return the resulting paths with their attributes and, optionally, graphical
 * properties. The expand method authenticates a context first, then has parseInputJson copy the
 * JSON query into the instance fields, and then reads those fields to drive ENOAuthNavServices
 * through path conversion, expansion, attribute sorting, property retrieval and graphical-property
 * computation. The configuration filter may be replaced by its compiled form during parsing, which
 * needs the authenticated context. Each caught failure becomes a 400 response with a JSON error
 * body, and the finally block releases the services, the context and the profiler on every path.
 */
package com.lanvebex.enoauth.nav.rest;

import com.lanvebex.enoauth.nav.services.ENOAuthNavAttributesManager;
import com.lanvebex.enoauth.nav.services.ENOAuthNavResponseWrapper;
import com.lanvebex.enoauth.nav.services.ENOAuthNavServices;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavDeclaration;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavExceptions;
import com.lanvebex.enovia.bps.widget.UIWidgetUtil;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Resource at /expand/v1 path
 *
 */
@Path("/expand/v1")
public class ENOAuthNavExpand extends RestService{

    private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOAuthNavExpand.class);

    /**
     * Set by expand before parsing and used again by getCompiledForm, so parsing must come after
     * authentication; it is closed in the finally block of expand.
     */
    private Context mContext = null;

    //Input parameters
    private int mInputExpandLevel;
    /**
     * These lists start empty and parseInputJson only appends to them; keys missing from the query
     * leave them empty rather than null.
     */
    private List<String> mInputComponentAttributesList = new ArrayList<String>();
    private List<String> mInputInstanceAttributesList = new ArrayList<String>();
    private List<String> mInputStreamsList = new ArrayList<String>();
    private List<List<String>> mInputPathsList = new ArrayList<List<String>>();
    /**
     * Stays null when the "types" key is absent, which is how expand tells "no type restriction"
     * apart from an empty array.
     */
    private Set<String> mInputTypesSet; //optional input parameter
    private Set<String> mInputExtensionsSet; //optional input parameter
    private Set<String> mInputGraphicalPropertiesSet; //optional input parameter
    /**
     * Holds the paths of every session flattened into one list, so the grouping by session in the
     * input is not kept.
     */
    private List<List<String>> mInputSessionsList; //optional input parameter

    /**
     * Remains empty unless compute_select_bo lists at least one entry, because only then is the
     * server path resolved from the request.
     */
    private String mRealServerPath = "";
    
    private String mFcsUrlMode = "";
    
    /**
     * Null means no filter is passed to the services; when a compiled form containing "PhysicalId"
     * is also supplied, parsing overwrites this with the loaded compiled form.
     */
    private String mConfigFilter;
    private String mConfigCompiledForm;
    
    /**
     * Defaults to false and changes only if the query carries a "static_mapping" key; it affects
     * both filter loading and the services.
     */
    private boolean staticMapping = false;
    
    /**
     * Expands the given root paths and returns their attributes.
     *
     * @param request
     * @param in JSON input query
     * @return response with paths and attributes, or an error description
     */
    @POST
    @Produces({"application/json", "application/ds-json"})
    public Response expand(@jakarta.ws.rs.core.Context HttpServletRequest request, InputStream in)
    {
        mLogger.entry(ENOAuthNavExpand.class);
        
        //***************************Begin profiling ****************************//
        ProfilerRegistry profilerRegistry = ProfilerRegistry.getThreadContextInstance();
        // Registering with the thread's registry lets nested profilers started below report under
        // one tree; stop().log() in finally emits the timings.
        Profiler profiler = new Profiler(this.getClass().getName());
        if (null != profilerRegistry) {
                profiler.registerWith(profilerRegistry);
        }
        if (null != profiler) {
                profiler.setLogger(mLogger);
        }
        
        Response response = null;
        
        ENOAuthNavServices navServices=null;
        
        try {
        	if (null != profiler) {
                profiler.start("ENOAuthNavWS::PARSE_INPUT_QUERY");
            }
        	
            if (null != profiler) {
                // With the slf4j Profiler, start() ends the running stopwatch, so the parse timer
                // opened just above records almost nothing before this one replaces it.
                profiler.start("ENOAuthNavWS::Authentication");
            }
            mLogger.debug("Authentication: create context");
            mContext = getAuthenticatedContext(request,true);
            navServices = new ENOAuthNavServices(mContext);
            
            //***************************Parse input query ****************************//
            mLogger.debug("Parsing input query");

            // Fills the instance fields; any missing mandatory key throws InvalidInputException,
            // which skips all service calls and yields a 400 with the invalid-input code.
            parseInputJson(request, in);

            if (null != profiler) {
                    profiler.startNested("ENOAuthNavWS::Expand");
            }
            //***************************Launch expand ****************************//
            if(mConfigFilter != null) {
            	navServices.setConfigFilter(mConfigFilter);
            }
            // The filter must be set before the path conversion and expand calls below so they run
            // with it.
            navServices.setStaticMapping(staticMapping);
            
            mLogger.debug("createENOXObjectIdPathsFromPhysicalIdsPaths");
            // Turns each physical-id path from the query into the services' own object-id path
            // form that expand takes.
            List lInputPathsIENOXObjectIDList = navServices.createIENOXObjectIdPathsFromPhysicalIdsPaths(mInputPathsList);

            mLogger.debug("call ENOAuthNavServices expand");

            // Returns the object ids reached within the requested depth; the matching paths are
            // fetched separately from the same services instance afterwards, so getResultsPaths
            // must follow expand.
            List loutputIENOXObjectIds = navServices.expand(mInputExpandLevel, lInputPathsIENOXObjectIDList);

            List outputPaths = navServices.getResultsPaths();

            mLogger.debug("Expand result size = " + outputPaths.size());

            //**************************** Sort attributes *****************************************//
            //keep only the input types that are present in the response
            if (null != profiler) {
                    profiler.startNested("ENOAuthNavWS::SortAttributes");
            }
            // Narrows the requested types to those actually present in the result; for example
            // requested {A, B} with real types {B, C} leaves {B}, and requested {A} leaves an
            // empty, not null, set.
            if(mInputTypesSet != null && ! mInputTypesSet.isEmpty()){
                Set<String> returnTypes = navServices.getRealTypes();
                mInputTypesSet.retainAll(returnTypes);
                mLogger.debug("RealTypes = " + mInputTypesSet.toString());
            }
			
            ENOAuthNavAttributesManager attributeManager  = ENOAuthNavAttributesManager.getInstance();
            mLogger.debug("sorting attributes list");
            // Component attributes come first and instance attributes after, and the combined list
            // goes to the manager, which splits it into core and custom attributes.
            List<String> originalAttributesList = new ArrayList<String>();
            originalAttributesList.addAll(mInputComponentAttributesList);
            originalAttributesList.addAll(mInputInstanceAttributesList);
            
            attributeManager.sortAttributes(mContext.getFrameContext(), originalAttributesList, mInputStreamsList, 
                    mInputTypesSet, mInputExtensionsSet);
            
            // Only the core attributes are passed positionally; the custom ones reach
            // getProperties through the manager's map and extension set.
            ArrayList attributesList = new ArrayList(attributeManager.getCoreAttrSet());
            
            //*************************************** Get Properties ****************************//
            if (null != profiler) {
                    profiler.startNested("ENOAuthNavWS::GetProperties");
            }

            mLogger.debug("calling ENOAuthNavServices getProperties:");
            Map properties =  navServices.getProperties(loutputIENOXObjectIds
                    , attributesList
                    , mInputInstanceAttributesList
                    , attributeManager.getCustoAttrMap()
                    , mInputTypesSet
                    , attributeManager.getCustoExtensionsSet()
                    , mRealServerPath
                    , mFcsUrlMode);

            //************************* Compute graphical Properties *************************//
            Map pgps = null;
            
            // Graphical properties are computed only when select_pgp was given with at least one
            // entry; otherwise pgps stays null and is left out of the response.
            if(mInputGraphicalPropertiesSet != null && ! mInputGraphicalPropertiesSet.isEmpty()) {
                try{
                	if (null != profiler) {
                        profiler.startNested("ENOAuthNavWS::ComputeGraphicalProperties");
                	}

                    mLogger.debug("prepare getGraphicalProperties input");
                    List lInputIENOXObjectIdSessionsPaths = null;
                    if(mInputSessionsList != null) {
                        mLogger.debug("convert lInputIENOXObjectIdSessionsPaths");
                        // Sessions use the same conversion as root paths; when none were given,
                        // null is passed to the computation instead.
                        lInputIENOXObjectIdSessionsPaths = navServices.createIENOXObjectIdPathsFromPhysicalIdsPaths(mInputSessionsList);
                    }
                    
                    // select_pgp
                    navServices.computeGraphicalProperties(loutputIENOXObjectIds, properties, mInputGraphicalPropertiesSet,
                    		lInputIENOXObjectIdSessionsPaths, null, true);
                    pgps = navServices.getPgpOccurrences();

                        
                }
                catch (ENOAuthNavExceptions.ServerException e) {
                	// A server error here is logged and swallowed so the response is still built
                	// from paths and attributes, just without graphical properties; other
                	// exception types still reach the outer handlers.
                	mLogger.error("Error during get pgp = " + e.getMessage());
                	e.printStackTrace();
                }

            }

            if (null != profiler) {
                    profiler.start("ENOAuthNavWS::BUILDRESPONSE");
            }
            // If either result is null, response is never assigned and the method returns null
            // after the finally block.
            if(outputPaths != null && properties != null){
                ENOAuthNavResponseWrapper responseWrapper = new ENOAuthNavResponseWrapper();
                responseWrapper.setAttributes(properties);
                responseWrapper.setPaths(outputPaths);
                if(pgps != null){
                    responseWrapper.setPGPOccurrences(pgps);
                }

                response = Response.ok(responseWrapper.getResults()).build();
            }
        }		
        catch(ENOAuthNavExceptions.InvalidInputException e) {
            mLogger.error(e.getMessage(), e);

            // Prefixing with "" turns a null exception message into the text "null", which the
            // JSON builder accepts where a null value would throw.
            return  Response.status(400)
                    .entity(Json.createObjectBuilder()
                            .add("error", e.toString())
                            .add("error_code", ENOAuthNavDeclaration.INVALID_INPUT_ERROR_CODE)
                            .add("error_description", "" + e.getMessage()).build())
                    .build();
        }
        catch(WebApplicationException e) {
            mLogger.error(e.getMessage(), e);

            // Web application exceptions are also reported as 400, but with the server-exception
            // code.
            return  Response.status(400)
            .entity(Json.createObjectBuilder()
                    .add("error", e.toString())
                    .add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE)
                    .add("error_description", "" + e.getMessage()).build())
            .build();
        }
        catch (ENOAuthNavExceptions.ServerException e) {
            mLogger.error(e.getMessage(), e);

            return  Response.status(400)
            .entity(Json.createObjectBuilder()
                    .add("error", "Exception raised at server side")
                    .add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE)
                    .add("error_description", "" + e.getMessage()).build())
            .build();
        }
        catch(Exception e)
        {
            mLogger.error(e.getMessage(), e);

            // Catches everything the handlers above miss, such as a NumberFormatException from
            // expand_iter or a ClassCastException from a malformed array, and still answers 400
            // with the server-exception code.
            return  Response.status(400)
            .entity(Json.createObjectBuilder()
                    .add("error", "Generic unexcpected exception")
                    .add("error_code", ENOAuthNavDeclaration.SERVER_EXCEPTION_ERROR_CODE)
                    .add("error_description", "" + e.getMessage()).build())
            .build();
        }
        finally
        {
            // Runs after both normal and error returns, so timings are logged and resources
            // released even when an early 400 response is sent.
            if(profiler != null) {
                    profiler.stop().log();
            }

            if(navServices !=null){
                // The services instance is closed before the context it was built on.
                navServices.close();
            }

            if (mContext != null) {
                mContext.close();
            }

            mLogger.exit("Exit");
        }

        return response;
    }

    private void parseInputJson(HttpServletRequest request, InputStream in) throws Exception {
        JsonObject jsonObject;
        
        // Any read or syntax failure, including a body that is not a JSON object, is rewrapped as
        // InvalidInputException so the caller reports it with the invalid-input code.
        try (JsonReader jsonReader = Json.createReader(in)) {
            jsonObject = jsonReader.readObject();
        }catch(Exception e){
            throw new ENOAuthNavExceptions.InvalidInputException(e);
        }
        JsonString jsonLabel = jsonObject.getJsonString("label");
        if(jsonLabel != null){
            mLogger.info("Label : " + jsonLabel.getString());
        }else{
            mLogger.warn("Missing Label in input query");
        }

        // expand_iter must be a JSON string; a numeric value such as 2 makes this call return the
        // null default and is reported as missing, whereas "2" is accepted.
        String expandLevelStr = jsonObject.getString("expand_iter", null);
        if(expandLevelStr == null){
            throw new ENOAuthNavExceptions.InvalidInputException("Missing input parameter expand_iter");

        }

        mLogger.debug("Expand_iter: ==" + expandLevelStr.toString() + "==");

        // A string that is not an integer, such as "two", throws NumberFormatException, which
        // reaches the generic handler rather than the invalid-input one.
        mInputExpandLevel = Integer.parseInt(expandLevelStr);


        JsonArray selectAttrBOArray = jsonObject.getJsonArray("select_bo");
        if(selectAttrBOArray != null){
            for(int i =0 ; i< selectAttrBOArray.size(); i++){
                // getString throws if an element is not a JSON string, so one non-string entry
                // fails the whole request.
                mInputComponentAttributesList.add(selectAttrBOArray.getString(i));
            }
            mLogger.debug("select_bo: [" + mInputComponentAttributesList.toString() + "]");
        }

        JsonArray selectAttrRELArray = jsonObject.getJsonArray("select_rel");
        if(selectAttrRELArray != null){
            for(int i =0 ; i< selectAttrRELArray.size(); i++){
                mInputInstanceAttributesList.add(selectAttrRELArray.getString(i));
            }
            mLogger.debug("select_rel: [" + mInputInstanceAttributesList.toString() + "]");
        }

        JsonArray selectstreamArray = jsonObject.getJsonArray("compute_select_bo");
        if(selectstreamArray != null){
            for(int i =0 ; i< selectstreamArray.size(); i++){
                mInputStreamsList.add(selectstreamArray.getString(i));
            }
            mLogger.debug("compute_select_bo: [" + mInputStreamsList.toString() + "]");
        }

        JsonArray typesArray = jsonObject.getJsonArray("types");
        if(typesArray != null){
            // A new set is created only when the key is present, so an empty "types" array yields
            // an empty set while a missing key leaves null.
            mInputTypesSet = new HashSet<String>();
            for(int i =0 ; i< typesArray.size(); i++){
                mInputTypesSet.add(typesArray.getString(i));
            }
            mLogger.debug("types: [" + mInputTypesSet.toString() + "]");
        }

        JsonArray extensionsArray = jsonObject.getJsonArray("extensions");
        if(extensionsArray != null){
            mInputExtensionsSet = new HashSet<String>();
            for(int i =0 ; i< extensionsArray.size(); i++){
                mInputExtensionsSet.add(extensionsArray.getString(i));
            }
            mLogger.debug("extensions: [" + mInputExtensionsSet.toString() + "]");
        }

        JsonArray selectPgpArray = jsonObject.getJsonArray("select_pgp");
        if(selectPgpArray != null){
            mInputGraphicalPropertiesSet = new HashSet<String>();
            for(int i =0 ; i< selectPgpArray.size(); i++){
                mInputGraphicalPropertiesSet.add(selectPgpArray.getString(i));
            }
            mLogger.debug("select_pgp: [" + mInputGraphicalPropertiesSet.toString() + "]");
        }

        //path
        JsonArray pathsInputArray = jsonObject.getJsonArray("root_path_physicalid");
        // Expects an array of arrays, for example [["id1","id2"],["id3"]], which gives two root
        // paths; a non-array element throws on the cast below.
        if(pathsInputArray != null){
            for (JsonValue jsonChemin : pathsInputArray) {
                List<String> tempPhysicalIdsList = new LinkedList<String>();
                JsonArray jsonArray = (JsonArray)jsonChemin;
                for(int i =0 ; i < jsonArray.size(); i++){
                    tempPhysicalIdsList.add(jsonArray.getString(i));
                }
                mInputPathsList.add(tempPhysicalIdsList);
            }
            mLogger.debug("Path List: ==" + mInputPathsList.toString() + "==");
        }
        else
        {
            // root_path_physicalid is the only array that is mandatory.
            throw new ENOAuthNavExceptions.InvalidInputException("Missing input parameter physicalid");
        }

        // sessions: array of path lists
        JsonArray sessionsInputArray = jsonObject.getJsonArray("sessions");
        if(sessionsInputArray != null){
            // Each session is itself an array of paths, so [[["a","b"]],[["c"]]] flattens to the
            // two paths [a,b] and [c].
            mInputSessionsList = new ArrayList<List<String>>();
            for (JsonValue jsonChemins : sessionsInputArray) {
                JsonArray jsonSessionArray = (JsonArray)jsonChemins;
                for (JsonValue jsonChemin : jsonSessionArray) {
                    List<String> tempPhysicalIdsList = new LinkedList<String>();
                    JsonArray jsonArray = (JsonArray)jsonChemin;
                    for(int i =0 ; i < jsonArray.size(); i++){
                        tempPhysicalIdsList.add(jsonArray.getString(i));
                    }
                    mInputSessionsList.add(tempPhysicalIdsList);
                }
            }
            mLogger.debug("Path List: ==" + mInputSessionsList.toString() + "==");
        }


        // get real server path
        if (!mInputStreamsList.isEmpty())
        {
        	// Resolved only when compute_select_bo entries exist, and passed on to getProperties.
        	mRealServerPath = UIWidgetUtil.getSeverRealPath(request);
        	
    		mLogger.debug("Real Server Path [" +  mRealServerPath + "]");	        	
        }
        
                
        JsonString jsonFcsUrlMode = jsonObject.getJsonString("fcs_url_mode");
        if(jsonFcsUrlMode != null){
        	// When fcs_url_mode is absent, the field stays empty and is still passed to
        	// getProperties.
        	mFcsUrlMode = jsonFcsUrlMode.getString();
        }

        mLogger.debug("fcs_url_mode : " + mFcsUrlMode);
        // Support of configuration filter
        JsonString configFilter = jsonObject.getJsonString("config_filter");
        if(configFilter != null) {
        	mConfigFilter = configFilter.getString();
        	mLogger.debug("mConfigFilter : " + mConfigFilter);
        }
        
        JsonString configCompiledFormStr = jsonObject.getJsonString("configCompiledForm");
        if(configCompiledFormStr!=null) {
        	mConfigCompiledForm = configCompiledFormStr.getString();
        	mLogger.debug("configCompiledForm " + mConfigCompiledForm);
        }
        
        // static mapping param management
        if(jsonObject.containsKey("static_mapping")) {
        	// getBoolean throws if the value is not a JSON true or false, which fails the request
        	// through the generic handler.
        	staticMapping = jsonObject.getBoolean("static_mapping");
        	mLogger.debug("parseInputJson staticMapping : " + staticMapping);
        }
        
        // The filter is replaced only when config_filter is present and configCompiledForm
        // mentions "PhysicalId"; loading it uses mContext, which expand has already authenticated.
        if(mConfigFilter != null && mConfigCompiledForm != null && mConfigCompiledForm.contains("PhysicalId")) {
        	mConfigFilter = getCompiledForm(staticMapping);
        	mLogger.debug("parseInputJson get compiledForm: " + mConfigCompiledForm);
        }
        
    }
    

    
    
    /*
     * Replaces the configuration filter id by its compiled form.
     *
     * @param staticMapping
     * @return the compiled form
     * @throws Exception
     */
    private String getCompiledForm(boolean staticMapping) throws Exception{
    	
    	mLogger.debug("in-getCompiledForm Id: " + mConfigFilter );
    	mLogger.debug("in-getCompiledForm form:" + mConfigCompiledForm );
    	try 
    	{
    		// Loads the filter named by the current mConfigFilter under the given mapping mode and
    		// overwrites that field with its compiled form; a failure is logged and rethrown to
    		// the handlers in expand.
    		mConfigFilter = StaticMappingServicesFactory.getConfigurationFilterServices()
    				.loadConfigurationFilter(mContext, mConfigFilter, staticMapping).getCompiledForm(); 
    		mLogger.debug("out-getCompiledForm : " + mConfigFilter);
    	}
    	catch (Exception e)
    	{
    		mLogger.error(" getCompiledForm error: " + e.getMessage());
    		throw e;
    	}

            // The returned value is the field just assigned, so the caller's own assignment stores
            // the same value again.
            return mConfigFilter;
    }
}
