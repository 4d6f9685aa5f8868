/*
 * Wraps one database context in a single transaction and serves structure navigation on top of it:
 * light expansion of id paths, comparison of change stamps and lock status between the CV index
 * and the database, and retrieval of attributes and graphical properties (show, color, opacity,
 * inheritance). The constructor opens the context and starts the transaction; close ends it and
 * abort rolls it back. The expand steps store paths, id mappings and types in fields that the
 * property and graphical-property methods read later, so an expand step must run first. The CV
 * methods fill the stamp maps that the DB comparison consults. The config filter and static
 * mapping switches choose the product-configuration expand service over the CAD one.
 */
package com.lanvebex.enoauth.nav.services;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.cv.query.expand3d.CVExpand3D;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavDeclaration;
import com.lanvebex.enoauth.nav.utils.ENOAuthNavExceptions;
import com.lanvebex.enoauth.prdconfig.services.ENOAuthExpandServiceProvider;
import com.lanvebex.enoauth.prdconfig.services.ENOAuthPrdConfigExpandServices;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXMultiValuatedProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXPath;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXGraphicProperties;
import com.lanvebex.enox.common.services.itf.utility.ENOXMultiValuatedDateProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationDeclarations;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.DateFormatUtil;

import org.apache.commons.io.IOUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Implements AutoCloseable so a try-with-resources block ends the transaction through close.
 * Fields are reassigned by the step that owns them rather than cleared, so results of an earlier
 * call stay readable until that step runs again.
 */
public class ENOAuthNavServices implements AutoCloseable {

    private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOAuthNavServices.class);

    /**
     * Static and not final, so one value is shared by every instance. While true, CVExpand3D
     * forwards select_pgp and parses pgp_overload, and both PGP collectors build an occurrence
     * sub-path starting at a position only when no filter set is given or the instance right after
     * that position is in it.
     */
    private static boolean PROTO_PGP_MIXTE = true;
    /**
     * Expanded id paths, set by expand or processDBUpdate; processIdPathForDB searches this list,
     * so one of those must run before processDBProperty.
     */
    private List<List<IENOXObjectId>> mIENOXObjectIdPaths;
    /**
     * Distinct ids seen in the last expand, in first-seen order. Only expand fills it, and
     * CVExpand3D sends it to the DB stamp query.
     */
    private List<IENOXObjectId> mENOXObjectIdsFoundInDbExpand;
    /**
     * One array of local identifiers per result path of expand, returned by getResultsPaths;
     * processDBUpdate leaves it untouched.
     */
    private List<String[]> mLocalIdentifiersPaths;
    private List<List<String>> mPublicIdsPaths;
    private List<List<String>> mEntRelOccPaths;
    /**
     * Distinct ds6w:type values of the nodes of the last expand.
     */
    private Set<String> mRealTypes;
    /**
     * Set true at the start of CVExpand3D and false when the CV answer is null or has an empty
     * results array.
     */
    private boolean mDataIndexed;
    /**
     * Graphical properties keyed by an occurrence path of id strings; both PGP methods replace it
     * with a new map before collecting.
     */
    Map<List<String>, Map<String, String>> mPgpOccurrences;

    /**
     * Looked up in the constructor for version v1 and the sENOPSUModelName model. It serves the
     * non-configured expand, the stamp reads of both comparison paths, properties by path and the
     * bulk graphic-property call.
     */
    IENOXXCADNavigationServices _xCadNavServices = null;
    /**
     * Used only by getProperties when the ids arrive as a Set.
     */
    IENOXNavigationServices _xNavServices = null;
    /**
     * Chosen over the CAD service whenever static mapping is on or a config filter is set.
     */
    ENOAuthPrdConfigExpandServices _xNavPrdConfigServices = null;
    /**
     * Public id to local identifier of the expanded nodes. getProperties copies the local id into
     * each record as did, and mix-mode PGP uses it to rewrite occurrence paths.
     */
    Map<String, String> lPublicIdToLocalIdMapping;
    /**
     * Local identifier (did) to physicalid, rebuilt by CVExpand3D and used there to convert
     * pgp_overload occurrence keys.
     */
    Map<String, String> lLocalIdToPublicIdMapping;
    /**
     * physicalid to the raw cestamp string, written next to each record of
     * lDbIdWithCEStampFromCVMap by CVExpand3D.
     */
    Map<String, String> lDbIdWithCEStampFromCV;
    /**
     * physicalid to a CV record holding any of individual stamp, locker and locked entries; the DB
     * comparison in processCEStampsLocks and CVExpand3D reads it.
     */
    Map<String, Map<String, String>> lDbIdWithCEStampFromCVMap;
    Map<IENOXObjectId, Map<String, String>> lreservedMapDB = null;
    /**
     * physicalid to the whole CV result object of that id, returned by getCVProperties.
     */
    Map<String, JsonObject> mDbIdWithJsonAttributesAndBoundingBoxCV;
    /**
     * Occurrence path of public ids to the pgp_overload properties the CV answer gave for it.
     */
    Map<List<String>, Map<String, String>> mPathWithPgpPropertiesFromCV;
    /**
     * Created in the constructor; every DB call goes through it, and close and abort act on it.
     */
    IENOXContext lENOXContext = null;
    /**
     * Last parsed CV answer of CVExpand3D.
     */
    JsonObject mJsonCvExpandResponse;

    /**
     * Stamps reported by CVProgressiveExpand during cvExpandV2.
     */
    private Map<String, String> ceStampFromCV;
    /**
     * PGP output of the last cvExpandV2, returned by getCVPgpOutput; CVExpand3D does not touch it.
     */
    private JsonObject cvPGPoutput;
    /**
     * A non-null value switches expand and processDBUpdate to the product-configuration service
     * and is forwarded as CONFIG_FILTER.
     */
    private String mConfigFilter;
    /**
     * Also selects the product-configuration service, and decides the STATIC_MAPPING value sent
     * with it.
     */
    private boolean withStaticMapping;

    /**
     * Opens the context read-write with isXCADContext false and starts a transaction, which close
     * must end. Any failure, including a service lookup, closes the context and surfaces as
     * AuthenticationException carrying only the message.
     */
    public ENOAuthNavServices(Context mContext) throws ENOAuthNavExceptions.AuthenticationException {
            try {
            // All three services are resolved before the context exists, so a lookup failure
            // reaches the catch with lENOXContext still null and nothing to close.
            _xCadNavServices = ENOXNavigationServicesProvider.getENOXXCADNavigationServices("v1",
                    ENOXDeclarations.sENOPSUModelName);
            _xNavServices = ENOXNavigationServicesProvider.getENOXNavigationServices("v1",
                    ENOXDeclarations.sENOPSUModelName);
            _xNavPrdConfigServices =  ENOAuthExpandServiceProvider.getPrdConfigENOXNavigationServices();

            // creating context
            lENOXContext =  ENOXServicesProvider.getENOXContext(ENOXDeclarations.sENOPSUModelName);
            // init must run before open; the parameter map carries only isXCADContext.
            Map<String, Object> lParameters = new HashMap<String, Object>();
            lParameters.put("isXCADContext", false);
            lENOXContext.init(mContext, lParameters);

            // open database
            boolean lRW = true;
            lENOXContext.open(lRW);

            // start transaction
            lENOXContext.startTransaction(false, null);
        } catch (Exception e) {
            // A throwing constructor gives the caller no instance to call close on, so the context
            // is closed here instead.
            if (lENOXContext != null)
                lENOXContext.close();
            throw new ENOAuthNavExceptions.AuthenticationException(e.getMessage());
        }
    }

    /**
     * Expands the given paths and returns the expanded paths as object ids.
     * @param expandLevel
     * @param paths
     * @return List<List<IENOXObjectId>>
     * @throws ENOAuthNavExceptions.ServerException
     */
    public List<List<IENOXObjectId>> expand(int expandLevel, List<List<IENOXObjectId>> paths) throws ENOAuthNavExceptions.ServerException {

        // Profiling is optional: with no registry on this thread, or no profiler under the expand
        // key, every profiler call is skipped.
        Profiler lChildProfiler = null;

        // get root profiler for "process" service
        ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
        if (!(lRegistry == null)) {
            lChildProfiler = lRegistry.get(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_EXPAND);
        }

        mLogger.debug("starting DB expandInContext:");

        // prepare parameters
        Map lParameters = new HashMap();
        // Each input path maps to true under RETRIEVE_3DShapesOf3DParts. The map is filled after
        // being placed in the parameters, which works because the parameters hold the same map
        // object.
        Map shapeRequestsMap = new HashMap();
        lParameters.put(ENOXDeclarations.RETRIEVE_3DShapesOf3DParts, shapeRequestsMap);
        // The filter key is added only when set, so a plain CAD expand receives no CONFIG_FILTER
        // entry.
        if(mConfigFilter!=null) {
            lParameters.put(ENOAuthNavDeclaration.CONFIG_FILTER, mConfigFilter);
        }

        for (List<IENOXObjectId> path : paths) {
            shapeRequestsMap.put(path, true);
        }

        IENOXExpandResult result = null;
        // Start the expansion on a list of paths with given depth level
        try {
        	if (lChildProfiler != null)
                lChildProfiler
                        .start(ENOXNavigationDeclarations.PROFILING_IENOXNAVIGATIONSERVICES_LIGHTEXPAND_BULK);
            long lLightExpandStartTime = System.currentTimeMillis();


            // Either switch selects the product-configuration service, and STATIC_MAPPING tells it
            // which one applies; e.g. filter set with static mapping off sends false, static
            // mapping on sends true whatever the filter.
            if(withStaticMapping || mConfigFilter != null) //prdconfig or non prd config with static mapping
            {
            	if (withStaticMapping)
            		lParameters.put(ENOAuthNavDeclaration.STATIC_MAPPING, true);
            	else
            		lParameters.put(ENOAuthNavDeclaration.STATIC_MAPPING, false);
            	result = _xNavPrdConfigServices.lightExpandInContext(lENOXContext, expandLevel, paths, lParameters);

            	long lLightExpandTimeTaken = System.currentTimeMillis() - lLightExpandStartTime;
            	mLogger.debug(
                    "*****expand/v1 & v2 with prd configer or static mapping ********" + "=>time taken=" + lLightExpandTimeTaken);
            }
            else
            { //prdconfig OFF
            	  // With both switches off, the CAD service gets the same parameters without any
            	  // STATIC_MAPPING entry.
            	  result = _xCadNavServices.lightExpandInContext(lENOXContext, expandLevel, paths, lParameters);

                long lLightExpandTimeTaken = System.currentTimeMillis() - lLightExpandStartTime;
            	mLogger.debug(
                        "*****expand/v1 & v2 w/o prd config or static mapping********" + "=>time taken=" + lLightExpandTimeTaken);
            }

        } catch (Exception e) {
            // Only the message is carried over; the cause is not attached.
            throw new ENOAuthNavExceptions.ServerException(e.getMessage());
        }

        // The call can return normally yet leave errors on the context. Only a retrieve-object
        // error stops here, and the first one found throws; errors of other functional actions are
        // passed over.
        if (lENOXContext.hasErrors()) {
            // In case that the context has errors, for instance, object not found, then throw the error
            List<Map<String, String>> lListContextErrors = lENOXContext.getErrors();

            for (Map<String, String> mError : lListContextErrors) {
                String message = mError.get(ENOXDeclarations.sErrorMessageKey);
                String lFunction = mError.get(ENOXDeclarations.sErrorFunctionalActionKey);
                if (lFunction.equals(ENOXDeclarations.sErrorRetrieveObject)) {
                    Object relatedObjectId = mError.get(ENOXDeclarations.sErrorObjectIdOrPathIdsRelatedKey);
                    mLogger.error("Related Error Object Id:   " + relatedObjectId);
                    throw new ENOAuthNavExceptions.ServerException(message.toString());
                }
            }
        }

        if (lChildProfiler != null)
            lChildProfiler.start(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_PARSE_RESULT);
        
        // Both are rebuilt on every call, so they describe only this expand. Each node must carry
        // a ds6w:type property, whose value is collected while its public id is mapped to its
        // local identifier.
        mRealTypes = new HashSet<>();
        lPublicIdToLocalIdMapping = new HashMap<>();
        for (IENOXNode node : result.getExpandNodes()) {
        	lPublicIdToLocalIdMapping.put(node.getIdentifier().getPublicId(), node.getLocalIdentifier());
        	IENOXProperty prop = node.getProperties().get("ds6w:type");
        	mRealTypes.add(prop.getPropertyValue());
        }

        // Prepare to get items of result
        mLocalIdentifiersPaths = new ArrayList<>();
        mENOXObjectIdsFoundInDbExpand = new ArrayList<IENOXObjectId>();
        mIENOXObjectIdPaths = new ArrayList<>();
        
        // Result paths are sequences of local identifiers; this map resolves them to nodes.
        Map<String, IENOXNode> mapLocalIdToNode = result.getExpandNodesByLocalIds();
        for (IENOXPath lPath : result.getExpandPath()) {
            String[] pathLI = lPath.getPathLocalIdentifiers();
            mLogger.debug("Expand/v1 LightExpandInContext expand result  LocalID path="+Arrays.toString(pathLI));

            // add localIdentifiers to return
            mLocalIdentifiersPaths.add(pathLI);
            List<IENOXObjectId> pathids = new ArrayList<IENOXObjectId>();
            // Local identifiers without a node are dropped, so an id path can be shorter than its
            // local-id array; e.g. three local ids with one unknown give two ids.
            for (String local : pathLI) {
                IENOXNode node = mapLocalIdToNode.get(local);
                if (node != null) {
                    IENOXObjectId oid = node.getIdentifier();
                    pathids.add(oid);
                    // The list lookup keeps first-seen order and skips ids already taken from
                    // another path, such as a shared root.
                    if(!mENOXObjectIdsFoundInDbExpand.contains(oid)) {
                        mENOXObjectIdsFoundInDbExpand.add(oid);
                    }
                }
            }
            mIENOXObjectIdPaths.add(pathids);
        }

        if (mLogger.isDebugEnabled()) {
        	mLogger.debug("cvexpand3D<=mLocalIdentifiersPaths from DB=" + mLocalIdentifiersPaths.size());
        }

        // The field itself is returned, so getIdsPathFromdbExpand later hands out the same list
        // object.
        return mIENOXObjectIdPaths;
    }

    /**
     * Runs a progressive CV expand on the request stream and returns its result string, then
     * copies stamps, lock records, per-id properties and PGP output from CVProgressiveExpand into
     * fields. Any exception is logged at debug level and swallowed: the caller gets null, and the
     * stamp maps stay as the empty maps set just before. With an empty stamp map, processDBUpdate
     * then returns every DB id as needing a read. cvPGPoutput keeps its earlier value when the
     * expand fails.
     */
    public String cvExpandV2(Context mContext, InputStream cvInputStream) throws Exception {
        Profiler lChildProfiler = null;

        // get root profiler for "process" service
        ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
        if (!(lRegistry == null)) {
            lChildProfiler = lRegistry.get(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_EXPAND_V2_PROGRESSIVE);
        }
        String result = null;
        

          
	        // Reset before the call so a failure leaves empty maps rather than those of an earlier
	        // request.
	        ceStampFromCV = new HashMap<>();
	        lDbIdWithCEStampFromCVMap = new HashMap<>();
	        mDbIdWithJsonAttributesAndBoundingBoxCV = new HashMap<>();
	
	        try {
	        	if (lChildProfiler != null) {
	        		lChildProfiler.start(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_CV_PROGRESSIVE_EXPAND);
	        	}
	        	CVProgressiveExpand cvExpand = new CVProgressiveExpand();
	        	result = cvExpand.performExpand(mContext, cvInputStream);
	
	            // The getters replace the fresh maps with what CVProgressiveExpand collected;
	            // processDBUpdate reads lDbIdWithCEStampFromCVMap next.
	            ceStampFromCV = cvExpand.getCestamps();
	            lDbIdWithCEStampFromCVMap = cvExpand.getCestampsLocks();
	            mDbIdWithJsonAttributesAndBoundingBoxCV = cvExpand.getProperties();
	            cvPGPoutput = cvExpand.getPgpOutput();
	            if (mLogger.isDebugEnabled()) {
	                mLogger.debug("cvExpandV2 cestampMap:" + lDbIdWithCEStampFromCVMap.size());
	                mLogger.debug("cvExpandV2 properties:" + mDbIdWithJsonAttributesAndBoundingBoxCV.size());
	            }
	        } catch (Exception e) {
	            // Only a debug line records the failure; nothing is rethrown.
	            mLogger.debug("cvExpandV2 error:" + e.getMessage());
	        }
        
        return result;
    }


    /**
     * Expands paths in the DB, reads stamps and lock status for every id found, and returns the
     * ids whose CV data is stale or missing. It sets mIENOXObjectIdPaths,
     * lPublicIdToLocalIdMapping and mPublicIdsPaths for the later property and PGP steps.
     * mEntRelOccPaths is set only on the product-configuration branch. Any failure is logged and
     * passed on to the caller.
     */
    public Set<IENOXObjectId> processDBUpdate(int expandLevel, List<List<IENOXObjectId>> paths) throws Exception {
        Profiler lChildProfiler = null;

        // get root profiler for "process" service
        ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
        if (!(lRegistry == null)) {
            lChildProfiler = lRegistry.get(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_PROCESS_DB_UPDATE);
        }
        if (lChildProfiler != null) {
            lChildProfiler.start("ENOAuthNavWS::ProcessDBUpdate::prepare");
        }

        Set<IENOXObjectId> idsFromDB = new HashSet<IENOXObjectId>();
        try {
            // prepare parameters for expand & extra paths
            Map lParameters = new HashMap();
            // Built as in expand: each input path maps to true under the shape request key.
            Map shapeRequestsMap = new HashMap();

            lParameters.put(ENOXDeclarations.RETRIEVE_3DShapesOf3DParts, shapeRequestsMap);

            if(mConfigFilter!=null) {
                lParameters.put(ENOAuthNavDeclaration.CONFIG_FILTER, mConfigFilter);
            }

            for (List<IENOXObjectId> path : paths) {
                shapeRequestsMap.put(path, true);
            }

            List<IENOXObjectId> idsInDB = null;
            // Start the expansion on a list of paths with given depth level
            if(lChildProfiler!=null) {
                lChildProfiler.start(ENOXNavigationDeclarations.PROFILING_IENOXNAVIGATIONSERVICES_LIGHTEXPAND_BULK);
            }
            long lLightExpandStartTime = System.currentTimeMillis();


            // Same service choice as expand, but each branch uses a helper whose getData result is
            // joined before its getters are read, so the fields below hold a completed expand.
            if (!withStaticMapping && mConfigFilter==null) {
            	mLogger.debug("*****expand/v2/progressive no static mapping, no prd config********");
                DBLightExpand dbcvlightExpand = new DBLightExpand();
                dbcvlightExpand.getData(lENOXContext, expandLevel, paths, lParameters, _xCadNavServices).join();

                // Overwrites the paths of any earlier expand, so processDBProperty later searches
                // the paths of this call.
                mIENOXObjectIdPaths = dbcvlightExpand.getENOXObjectIdPaths();//input paths
                mLogger.debug("step 2 DBexpand input paths size ="+ mIENOXObjectIdPaths.size() );  
                idsInDB = dbcvlightExpand.getENOXObjectIdsInDB();
                mLogger.debug("step 2 DBExpand results list size = "+ idsInDB.size());
                // These replace what expand stored; getProperties and the mix-mode PGP mapping use
                // whichever step ran last.
                lPublicIdToLocalIdMapping = dbcvlightExpand.getPublicIdToLocalIdMapping();
                mPublicIdsPaths = dbcvlightExpand.getResultsPubIdPaths();
                mLogger.debug("            expand result path size:"+mPublicIdsPaths.size());
    	        long lLightExpandTimeTaken = System.currentTimeMillis() - lLightExpandStartTime;
    	        mLogger.debug("time taken in expand/v2/progressive no prd config, no static mapping:" + lLightExpandTimeTaken);
            }
            else {
            	if (withStaticMapping)
            		lParameters.put(ENOAuthNavDeclaration.STATIC_MAPPING, true);
            	else
            		lParameters.put(ENOAuthNavDeclaration.STATIC_MAPPING, false);
            	mLogger.debug("*****expand/v2/progressive with static mapping or prd config ********");

             	DBLightExpandPrdConfig dbcvLightPrd= new DBLightExpandPrdConfig();
            	dbcvLightPrd.getData(lENOXContext, expandLevel, paths, lParameters, _xNavPrdConfigServices).join();

	                mIENOXObjectIdPaths = dbcvLightPrd.getENOXObjectIdPaths();
	                mLogger.debug("step 2 DBexpand with prdconfig input paths size ="+ mIENOXObjectIdPaths.size() );  
	                idsInDB = dbcvLightPrd.getENOXObjectIdsInDB();
	                mLogger.debug("step 2 DBExpand result id list size = "+ idsInDB.size() );
	                lPublicIdToLocalIdMapping = dbcvLightPrd.getPublicIdToLocalIdMapping();
	                mPublicIdsPaths = dbcvLightPrd.getResultsPubIdPaths();
	                mLogger.debug("3-24-prdcfg-expand result path size:"+mPublicIdsPaths.size());
	                
	                mEntRelOccPaths = dbcvLightPrd.getEntRelOCPs();
	                mLogger.debug(" 3-24-prdcfg-expand OCPs size:"+mEntRelOccPaths.size());
      	        long lLightExpandTimeTaken = System.currentTimeMillis() - lLightExpandStartTime;
      	        mLogger.debug("time taken in expand/v2/progressive  with static mapping or prd config:" + lLightExpandTimeTaken);
            }
            // Stamps and lock status are read only for the ids this expand found, through the CAD
            // service on both branches.
            DBCestamp dbcestamp = new DBCestamp();
            Map<IENOXObjectId, Map<String, String>> cestamps = dbcestamp.getData(lENOXContext, idsInDB, _xCadNavServices).join();
            if(cestamps!= null ) {
            	mLogger.debug("step 3 DB cestamps size = "+cestamps.size());
            	}
            // The CV side comes from cvExpandV2 or CVExpand3D. When neither has run the map is
            // null and every DB id is returned.
            idsFromDB = processCEStampsLocks(cestamps, lDbIdWithCEStampFromCVMap);
            mLogger.debug("step 4 req DB ids size " + idsFromDB.size());
        } catch (Exception e) {
            mLogger.debug("Error from processDBUpdate=" + e.getMessage());
            throw e;
        }

        return idsFromDB;
    }

    /**
     * Returns the stored list itself, not a copy; it is null until expand or processDBUpdate has
     * run.
     */
    public List<List<IENOXObjectId>> getIdsPathFromdbExpand() {
        return mIENOXObjectIdPaths;
    }

    /**
     * @param ids, componentAttributes, instanceAttributes, typeAttributes, types, extensions,
     *                        iconPrefix, redirectMode
     * @return propertiesFromDb
     * @throws Exception
	 * get DB properties for the paths containing the given ids
     */
    public Map<IENOXObjectId, Map<String, String>> processDBProperty(Set<IENOXObjectId> ids, List<String> componentAttributes, List<String> instanceAttributes,
                                                                     Map<String, List<String>> typeAttributes, Set<String> types, Set<String> extensions,
                                                                     String iconPrefix, String redirectMode)
            throws Exception {
    	// Fetches DB properties only for the stored expand paths that contain one of the ids, so
    	// processDBUpdate or expand must have run. Empty ids give an empty map without a DB call.
    	// Failures are logged and passed on to the caller.
    	mLogger.debug("start process DB properties reqids size="+ids.size());
    	Profiler lChildProfiler = null;
        // get root profiler for "process" service
        ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
        if (!(lRegistry == null)) {
            lChildProfiler = lRegistry.get(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_GET_PROPERTIES);
        }
        Map<IENOXObjectId, Map<String, String>> propertiesFromDb = new HashMap<>();
        if (ids.size() > 0) {
            // processIdPathForDB sends only stored paths that contain a requested id, each path
            // once; e.g. ids {B} with stored paths [A,x,B] and [A,y,C] send just the first.
            try {
                if (lChildProfiler != null) {
                    lChildProfiler.start("ENOAuthNavWS::GetProperties::prepare");
                }

                // gather attribute names
                List<List<IENOXObjectId>> lPathsUsed = processIdPathForDB(ids);
                Map<String, List<String>> kind = new HashMap<>();
                kind.put("InternalComponentAttributes", componentAttributes);
                // A null instance list becomes empty so the kind map never holds null for
                // instances.
                if(instanceAttributes==null) {
                    instanceAttributes = new ArrayList<>();
                }
                Set<String> attributeNamesSet = new HashSet<String>();
                // Names from every type list are merged into one set, which the DB helper receives
                // next to the per-type map.
                for(String type : typeAttributes.keySet()) {
                    attributeNamesSet.addAll(typeAttributes.get(type)); 
                }
                
                kind.put("InternalInstanceAttributes", instanceAttributes);
                // initialize enoxPropParameters
                Map<String, Object> enoxPropParameters = new HashMap<>();
                // The extension and type sets are forwarded as given, without any check here.
                enoxPropParameters.put(ENOXDeclarations.sAttributesRequestWithIntentedListParameter, Boolean.TRUE);

                enoxPropParameters.put("ExtensionsListParameterForRetrievingIndexToDBMappin", extensions);
                enoxPropParameters.put("TypesListParameterForRetrievingIndexToDBMapping", types);

                // A case-insensitive match on REDIRECT adds the MCS URL request for CGR;
                // redirectMode must not be null.
                if (redirectMode.toUpperCase().equals("REDIRECT")) {
                    enoxPropParameters.put(ENOXDeclarations.RETRIEVE_MCSUrlsForCGR, true);
                }

                // get properties
                if (lChildProfiler != null) {
                    lChildProfiler.startNested(
                        ENOXNavigationDeclarations.PROFILING_IENOXNAVIGATIONSERVICES_GETENOXPROPERTIES_BULK_USERATTRIBUTES);
                }

                	 // Value formatting is left to DBENOXProperty, which also receives the
                	 // public-to-local mapping and the icon prefix, unlike getProperties, which
                	 // formats values itself.
                	 propertiesFromDb = new DBENOXProperty().getPropMap(lENOXContext, lPathsUsed, kind, typeAttributes,enoxPropParameters, _xCadNavServices,
                     lPublicIdToLocalIdMapping, componentAttributes, instanceAttributes, attributeNamesSet, iconPrefix);

                mLogger.debug("DB getProperties done:"+propertiesFromDb.size());

            } catch (Exception e) {
                mLogger.debug("error in getDB Prop:"+e.getMessage());
                throw e;
            }
        }
        return propertiesFromDb;
    }

    /**
     * @param lPathForPGP, propertiesFromCv, pgpNames, sessionPaths, remainingPGPOcPs, hasMixMode
     * @throws ENOAuthNavExceptions.ServerException
     * compute PGP from DB
     * prepare DB PGP input parameters
     * call DB PGP and collect the occurrences
     */
    public void processGraphicalProperties(List<List<IENOXObjectId>> lPathForPGP, Map<IENOXObjectId, Map<String, String>> propertiesFromCv, Set<String> pgpNames, List<List<IENOXObjectId>> sessionPaths, Set<IENOXObjectId> remainingPGPOcPs, boolean hasMixMode) throws ENOAuthNavExceptions.ServerException {
        // Collects the components, instances and occurrence sub-paths of lPathForPGP and sessionPaths
        // and hands them to DBGraphicProperty, which produces mPgpOccurrences. Read the result
        // through getPgpOccurrences.
        Profiler lChildProfiler = null;
        // get root profiler for "process" service
        ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
        if (!(lRegistry == null)) {
            lChildProfiler = lRegistry.get(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_COMPUTE_GRAPHICAL_PROPERTIES);
        }
        if (lChildProfiler != null) {
            lChildProfiler.startNested("ENOAuthNavWS::ComputeGraphicalProperties:: prepare");
        }

        // create parameter for DB PGP extraction  "computePGP"
        Set<IENOXObjectId> componentsSet = new HashSet<IENOXObjectId>();
        // Sets remove ids shared by several paths, so each component, instance and sub-path is
        // requested once.
        Set<IENOXObjectId> instancesSet = new HashSet<>();
        Set<List<IENOXObjectId>> pathCombinations = new HashSet<List<IENOXObjectId>>();
        
        // Replaced before the early return below, so an empty request leaves an empty map rather
        // than earlier results.
        mPgpOccurrences = new HashMap<List<String>, Map<String, String>>();
        mLogger.debug("5.DB-computePGP start.......");        
     // prepare DB request of PGP
        for (List<IENOXObjectId> path : lPathForPGP) {
        	// A null remainingPGPOcPs selects every id; otherwise only ids in it are collected.
        	int pathSize = path.size();
         //path layout is ref.id0,inst.id1,ref.id1,... ,ref.idn
            if(remainingPGPOcPs==null
                || remainingPGPOcPs.contains(path.get(0))
                ) {
                componentsSet.add(path.get(0));
            }
            // icase walks even positions, taking the instance after it and the component after
            // that; e.g. a path of size 5 runs icase 0 and 2, giving instances 1 and 3 and
            // components 2 and 4, plus the root at 0.
            for (int icase = 0; icase < pathSize - 2; icase += 2) {
                if(remainingPGPOcPs==null
                    || remainingPGPOcPs.contains(path.get(icase+1))
                    ) {
                    instancesSet.add(path.get(icase + 1));
                }
                if(remainingPGPOcPs==null
                    || remainingPGPOcPs.contains(path.get(icase+2))
                ) {
                    componentsSet.add(path.get(icase + 2));
                }
                // With the flag on, sub-paths from this position are built only when unfiltered or
                // when the instance at icase+1 is in the filter set.
                if(!PROTO_PGP_MIXTE
                    || ( remainingPGPOcPs==null
                        || (pathSize>1 && remainingPGPOcPs.contains(path.get(icase+1)) )
                       )
                  ) {
                    // Sub-paths start at the component at icase and end at a component, with at
                    // least three components, since jcase starts at icase+5 and steps by 2. For
                    // size 5, icase 0 yields only [0..4]; icase 2 yields none because 7 exceeds 5.
                    // Each sub-path is a view of the original list.
                    for (int jcase = icase + 5; jcase <= pathSize; jcase += 2) {
                        if (path.subList(icase, jcase).size() > 0)
                            pathCombinations.add(path.subList(icase, jcase));// subList= id0==>id{jcase-1}
                    }
                }
            }

        }
        // Session paths follow the same rules and feed the same three sets.
        if(sessionPaths!=null){
            for (List<IENOXObjectId> path : sessionPaths) {
            	int pathSize = path.size();

                if(remainingPGPOcPs==null
                    || remainingPGPOcPs.contains(path.get(0)) ) {
                    componentsSet.add(path.get(0));
                }
                for (int icase = 0; icase < pathSize - 2 ; icase += 2) {
                    if(remainingPGPOcPs==null || remainingPGPOcPs.contains(path.get(icase+1))) {
                        instancesSet.add(path.get(icase + 1));
                    }
                    if(remainingPGPOcPs==null || remainingPGPOcPs.contains(path.get(icase+2)) ) {
                        componentsSet.add(path.get(icase + 2));
                    }
                    if(!PROTO_PGP_MIXTE
                        || ( remainingPGPOcPs==null
                             || (pathSize>1 && remainingPGPOcPs.contains(path.get(icase+1)) ) ) ) {
                        for (int jcase = icase + 5; jcase <= pathSize; jcase += 2) {
                            if ( 0 != path.subList(icase, jcase).size())
                                pathCombinations.add(path.subList(icase, jcase));// subList= id0==>id{jcase-1}
                        }
                    }
                }

            }
        }
        
        if (mLogger.isDebugEnabled()) {
        	mLogger.debug("5.computePGP-componentsSet:"+componentsSet.size());
        	mLogger.debug("5.computePGP-instancesSet:"+instancesSet.size());
        	mLogger.debug("5.computePGP-pathCombinations:"+pathCombinations.size());
    	}
        // With nothing to request, mPgpOccurrences stays as the empty map set above.
        if (componentsSet.size() == 0 && instancesSet.size() == 0 && pathCombinations.size() == 0) {
            return;
        }
        
        if (lChildProfiler != null) {
            lChildProfiler.startNested("ENOAuthNavWS::ComputeGraphicalProperties:: server processing: calling getGraphicProperties_bulk");
        }
        // call DB PGP
        DBGraphicProperty dbgraphPro = new DBGraphicProperty();
        try {
			// get waits for the helper; an exception is printed and swallowed, leaving
			// mPgpOccurrences empty, so the failure does not reach the caller.
			mPgpOccurrences = dbgraphPro.getData(lENOXContext,componentsSet,instancesSet,pathCombinations, pgpNames, propertiesFromCv, lPublicIdToLocalIdMapping, hasMixMode, _xCadNavServices).get();
            
		} catch (Exception e) {
		
			e.printStackTrace();
		}
    }

    public Map<List<String>, Map<String, String>> getPgpOccurrences() {
        return mPgpOccurrences;
    }

    /**
     * Filled only by expand; processDBUpdate does not set it.
     */
    public List<String[]> getResultsPaths() {
        return mLocalIdentifiersPaths;
    }
    /**
     * Filled only by processDBUpdate.
     */
    public List<List<String>> getResultsPubIdPaths() {
    	mLogger.debug("called getResultsPubIdPaths");
        return mPublicIdsPaths;
    }
    public List<List<String>> getEntRelOCPaths() {
        return mEntRelOccPaths;
    }
    /**
     * Null until expand has run.
     */
    public Set<String> getRealTypes() {
        return mRealTypes;
    }

    /**
     * Reads attributes for ids given either as a List of id paths, through the CAD service, or as
     * a Set of ids, through the navigation service, and flattens each id's internal and user
     * attributes into a string map. Every record gets resourceid and, when the public id is
     * mapped, did. Only attributes named in componentAttributes, instanceAttributes or any
     * typeAttributes list are kept. Any other input type, or a service failure, becomes
     * ServerException.
     */
    public Map<IENOXObjectId, Map<String, String>> getProperties(Object ids,
        List<String> componentAttributes, List<String> instanceAttributes,
        Map<String,List<String>> typeAttributes,
        Set<String> types, Set<String> extensions, String iconPrefix, String redirectMode)
        throws ENOAuthNavExceptions.ServerException {
		
	      Profiler lChildProfiler = null;
	        // get root profiler for "process" service
	        ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
	        if (!(lRegistry == null)) {
	            lChildProfiler = lRegistry.get(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_GET_PROPERTIES);
	        }
        mLogger.debug("4.start request_DB_prop getENOXProperties:");

        Map<IENOXObjectId, Map<String, String>> res = new HashMap<IENOXObjectId, Map<String, String>>();

        Map<String, List<String>> kind = new HashMap<>();
        kind.put("InternalComponentAttributes", componentAttributes);
        // A null instance list becomes empty so it can go into kind and be searched by the filter
        // below.
        if(instanceAttributes==null) {
        	instanceAttributes =new ArrayList<>();
        }
        kind.put("InternalInstanceAttributes",instanceAttributes);

        Map<String, Object> enoxPropParameters = new HashMap<String, Object>();
        enoxPropParameters.put(ENOXDeclarations.sAttributesRequestWithIntentedListParameter, Boolean.TRUE);

        enoxPropParameters.put("ExtensionsListParameterForRetrievingIndexToDBMappin", extensions);
        enoxPropParameters.put("TypesListParameterForRetrievingIndexToDBMapping", types);

        // Case-insensitive REDIRECT adds the MCS URL request for CGR; redirectMode must not be
        // null.
        if (redirectMode.toUpperCase().equals("REDIRECT")) {
            enoxPropParameters.put(ENOXDeclarations.RETRIEVE_MCSUrlsForCGR, true);
        }

        // get properties
        Map<IENOXObjectId, Map<String, Map<String, IENOXProperty>>> lProperties = null;
        try {
            if (lChildProfiler != null)
                lChildProfiler.startNested(ENOXNavigationDeclarations.PROFILING_IENOXNAVIGATIONSERVICES_GETENOXPROPERTIES_BULK_USERATTRIBUTES);
            // The casts are unchecked: a List is taken as paths of ids and a Set as ids, without
            // checking element types here.
            if (ids instanceof List) {
            	mLogger.debug("4A.request_DB_prop-XCADNavService.getENOXProerties-start===>");
            	List<List<IENOXObjectId>> paths = (List<List<IENOXObjectId>>) ids;
                lProperties = _xCadNavServices.getENOXProperties(lENOXContext, paths, kind, typeAttributes,
                        enoxPropParameters);
                if (mLogger.isDebugEnabled()) {
                mLogger.debug("4A.request_DB_prop-in kind="+kind.toString());
                mLogger.debug("4A.request_DB_prop-in realType="+typeAttributes.toString());
                mLogger.debug("4A.request_DB_prop-in enoxPropParameters="+enoxPropParameters.toString());
                mLogger.debug("4A.request_DB_prop-out-Properties-size:"+lProperties.size());
               }
            } else if (ids instanceof Set) {
            	mLogger.debug("4B.request_DB_prop-xNavService.getENOXProerties-start===>");
                Set<IENOXObjectId> idSet = (Set<IENOXObjectId>) ids;
                lProperties = _xNavServices.getENOXProperties(lENOXContext, idSet, kind, typeAttributes,
                    enoxPropParameters);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("4B.request_DB_prop-in kind="+kind.toString());
                    mLogger.debug("4B.request_DB_prop-in realType="+typeAttributes.toString());
                    mLogger.debug("4B.request_DB_prop-in enoxPropParameters="+enoxPropParameters.toString());
                    mLogger.debug("4B.request_DB_prop-out-DBProperties-size="+lProperties.size());
                   }
            } else {
                throw new ENOAuthNavExceptions.ServerException("4.DB input not supported for getProperties()");
            }

        } catch (Exception e) {
            throw new ENOAuthNavExceptions.ServerException(e.getMessage());
        }
        
        if (lChildProfiler != null)
        	lChildProfiler.start(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_PARSE_RESULT);
        
        // process result
        Set<String> typeAttributeNames = new HashSet<String>();
        // Merged once so the filter below is one set lookup covering all types.
        for (List<String> typeList : typeAttributes.values()) {
            typeAttributeNames.addAll(typeList);
        }
        mLogger.debug("4C.request_DB_prop process_DB_Prop.......");
        for (IENOXObjectId id : lProperties.keySet()) {
            Map<String, String> resrec = new HashMap<String, String>();
            String lPublicId = id.getPublicId();
            resrec.put("resourceid", lPublicId);
            // did is added only when the id was seen by the last expand; the null check covers
            // calls made before any expand.
            if (lPublicIdToLocalIdMapping!=null && lPublicIdToLocalIdMapping.containsKey(lPublicId)){
                String localId = lPublicIdToLocalIdMapping.get(lPublicId);
                resrec.put("did", localId);
            }
            Map<String, IENOXProperty> internalAttributes = lProperties.get(id).get("InternalAttributes");
            Map<String, IENOXProperty> userAttributes = lProperties.get(id).get("UserAttributes");

            // User attributes are put second, so on a shared key the user property replaces the
            // internal one.
            Map<String, IENOXProperty> allAttributes = new HashMap<String, IENOXProperty>();
            if (internalAttributes!= null)
                allAttributes.putAll(internalAttributes);
            if (userAttributes!= null)
                allAttributes.putAll(userAttributes);
            
            for(Map.Entry<String, IENOXProperty> entry : allAttributes.entrySet()) {
            	 IENOXProperty lProperty = entry.getValue();
            	 String value = null;
            	 String key = lProperty.getPropertyName();

                // The filter checks the property's own name, not the map key; componentAttributes
                // must not be null.
                if(!componentAttributes.contains(key)&&!instanceAttributes.contains(key)&&!typeAttributeNames.contains(key)
                 ) {
                    continue; //skip attributes that were not requested
                }
            	
            	
                // Each attribute is formatted in its own try, so one failure is printed and
                // skipped while the rest of the record is still filled.
                try {
					  // Cases are tried in order: date, person, organization, other multi-valued
					  // except position, status, then plain value.
					  if (lProperty.getPropertyType().equals(IENOXProperty.TYPE.DATE)) {
					    	  
					    // Multi-valued dates become a JSON array string of converted values with
					    // blank entries dropped; e.g. three values with the middle one blank give
					    // a two-element array. All blank leaves value null, so the key is omitted.
					    if (lProperty instanceof ENOXMultiValuatedDateProperty) {
					    	 String[] values =  ((ENOXMultiValuatedDateProperty) lProperty).getPropertyValues(lENOXContext,IENOXProperty.FORMAT.STRING);
						    	  if(null != values && values.length > 0) {
						    		  JsonArray jsonArrayValue = null;
						    		  JsonBuilderFactory factory = Json.createBuilderFactory(null);
						    		  JsonArrayBuilder jsonArrayBuilder = factory.createArrayBuilder();  
						    		  
						    		  int validValueCount = 0;
						    		  for(int i = 0; i < values.length; i++) {
						    			  if(values[i] != null && values[i].trim().length() > 0) {
						    				  jsonArrayBuilder.add(getISODateString(values[i]));
						    				  validValueCount++;
						    			  }
						    		  }
						    		  if(validValueCount > 0) {
						    			  jsonArrayValue = jsonArrayBuilder.build();
						    			  value = jsonArrayValue.toString();
						    		  }
						    	  }
					    } else {
					    	  String dateValue = lProperty.getPropertyValue();
					          // Values holding both @ and GMT are converted locally by
					          // getISODateString; others are requested from the property in ISO
					          // 8601 form.
					          if (dateValue.contains("@") && dateValue.contains("GMT")) {
						            	  value = getISODateString(dateValue);
						      }else {
						    	  value= lProperty.getPropertyValue(lENOXContext, IENOXProperty.FORMAT.ISO_8601);
						      }
					    }    
				      } else if (lProperty.getPropertyType().equals(IENOXProperty.TYPE.PERSON)) {
				    	  // Persons are stored by full name; when owner was requested, an extra
				    	  // owner entry holds the trigram form.
				    	  value=lProperty.getPropertyValue(lENOXContext, IENOXProperty.FORMAT.FULL_NAME);  
					      if(key.equals(ENOXDeclarations.sOwner) && (componentAttributes.contains("owner") || instanceAttributes.contains("owner") || typeAttributeNames.contains("owner"))) {
					    	  
					    	  resrec.put("owner", lProperty.getPropertyValue(lENOXContext, IENOXProperty.FORMAT.TRIGRAM));
					      }
				      } else if (lProperty.getPropertyType().equals(IENOXProperty.TYPE.ORGANIZATION)) {
				    	  value=lProperty.getPropertyValue(lENOXContext, IENOXProperty.FORMAT.STRING);

				      } else  if(lProperty instanceof IENOXMultiValuatedProperty && !key.equals(ENOXDeclarations.sPosition)) {
		    		  // Other multi-valued properties become a JSON array string the same way,
		    		  // without date conversion; position is excluded so it reaches the bracket
		    		  // stripping below as one value.
		    		  String[] values =  ((IENOXMultiValuatedProperty) lProperty).getPropertyValues(lENOXContext,IENOXProperty.FORMAT.STRING);
		    		  if(null != values && values.length > 0) {
		    			  JsonArray jsonArrayValue = null;
		    			  JsonBuilderFactory factory = Json.createBuilderFactory(null);
		    			  JsonArrayBuilder jsonArrayBuilder = factory.createArrayBuilder();  
		    			  
		    			  int validValueCount = 0;
		    			  for(int i = 0; i < values.length; i++) {
		    				  if(values[i] != null && values[i].trim().length() > 0) {
		    					  jsonArrayBuilder.add(values[i]);
		    					  validValueCount++;
		    				  }
		    			  }
		    			  if(validValueCount > 0) {
		    				  jsonArrayValue = jsonArrayBuilder.build();
		    				  value = jsonArrayValue.toString();
		    			  }
		    		  }
		    	  }else if(key.equals(ENOXDeclarations.sStatus)) {
		    		  // Status is prefixed with the policy value and a dot when a policy attribute
		    		  // exists; e.g. policy P and state S give P.S. The policy is found by map
		    		  // key, not by property name.
		    		  IENOXProperty lPolicyProperty = allAttributes.get(ENOXDeclarations.sPolicy);
		    		  value = ((lPolicyProperty!= null)? lPolicyProperty.getPropertyValue()+ ".": "") + lProperty.getPropertyValue();
				}else {
						value = lProperty.getPropertyValue();
						//an empty CAD master defaults to 3DEXPERIENCE
						if(key.equals(ENOXDeclarations.sCADMaster)&&value.isEmpty()) {
							value=ENOAuthNavDeclaration.DEFAULT_CADMASTER_VALUE;
						}
						if (mLogger.isDebugEnabled()) {
						if (key.contains(".V_PGP_"))
							mLogger.debug("4C.DBPGP:"+key+"="+value);
						if (key.contains("ds6w:libra"))
							mLogger.debug("4C.DB-multi-value?:"+key+"="+value);
						if (key.contains("owner"))
							mLogger.debug("4C.DB property owner:"+key+"="+value);
						if (key.contains("folder"))
							mLogger.debug("ds6w:folder=>"+key+"="+value);
						if (key.contains("bookmarks"))
						  	mLogger.debug("ds6w:bookmarks=>"+key+"="+value);
					   }
					} 
                    // A null value, such as an all-blank multi-value, leaves the key out of the
                    // record.
                    if(null != value) {
                        String lValuePrefix = "";
                        // Only icon and 2D thumbnail values get iconPrefix prepended.
                        if(key.equals(ENOXDeclarations.sIcon) || key.equals(ENOXDeclarations.sThumbnail_2D)) {
                            lValuePrefix = iconPrefix;
                        }
                        String finalValue = lValuePrefix + value;

                        // strip brackets from position values, "(X,Y)" becomes "X,Y"
                        if (key.equals(ENOXDeclarations.sPosition)) {
                            // The Unicode open and close punctuation classes remove every bracket
                            // kind, not only parentheses.
                            finalValue = finalValue.replaceAll("[\\p{Ps}\\p{Pe}]", "");
                        }
                        resrec.put(key, finalValue);
                    }
				  
			} catch (Exception e) {
				e.printStackTrace();
			}

			 
		}
            // The record is stored even if no attribute passed the filter, so every returned id
            // has at least resourceid.
            res.put(id, resrec);
			 
        }
        return res;
    }

    /**
     * Collects components, instances and occurrence sub-paths as processGraphicalProperties does,
     * but calls getGraphicProperties_bulk directly and writes the results itself. Component and
     * instance values go into res under bo. and ro. prefixed keys; occurrence values go into
     * mPgpOccurrences keyed by id-string paths. res must already hold a record for every selected
     * component and instance that comes back with a result. Service failure becomes
     * ServerException.
     */
    public void computeGraphicalProperties(List<List<IENOXObjectId>> lPathForPGP, Map<IENOXObjectId, Map<String, String>> res, Set<String> pgpNames,
                                           List<List<IENOXObjectId>> sessionPaths, Set<IENOXObjectId> remainingOcPs, boolean hasMixMode)
            throws ENOAuthNavExceptions.ServerException {

        Profiler lChildProfiler = null;
        // get root profiler for "process" service
        ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
        if (!(lRegistry == null)) {
            lChildProfiler = lRegistry.get(ENOAuthNavDeclaration.PROFILING_ENOAuthNavWS_COMPUTE_GRAPHICAL_PROPERTIES);
        }
        if(lChildProfiler !=null)
            lChildProfiler.startNested("ENOAuthNavWS::ComputeGraphicalProperties:: preaparing input");
        // parameter for computePGP
        Set<IENOXObjectId> componentsSet = new HashSet<IENOXObjectId>();
        Set<IENOXObjectId> instancesSet = new HashSet<IENOXObjectId>();
        Set<List<IENOXObjectId>> pathCombinations = new HashSet<List<IENOXObjectId>>();

        // Replaced before the early return, so an empty request leaves an empty map rather than
        // earlier results.
        mPgpOccurrences = new HashMap<List<String>, Map<String, String>>();
        mLogger.debug("5.DB-computePGP start.......");
        for (List<IENOXObjectId> path : lPathForPGP) {
            int pathSize=path.size();
            // prepare the parameter for DB PGP extraction, even positions are component ids
            if(remainingOcPs==null || remainingOcPs.contains(path.get(0))) {
                componentsSet.add(path.get(0));
            }
            for (int icase = 0; icase < pathSize-2; icase += 2) {
                if(remainingOcPs==null|| remainingOcPs.contains(path.get(icase+1))) {
                    instancesSet.add(path.get(icase+1));//ENOXInstanceId
                }
                if(remainingOcPs==null|| remainingOcPs.contains(path.get(icase+2))) {
                    componentsSet.add(path.get(icase+2));//ENOXComponentId
                }

                // Same position walk as processGraphicalProperties: even positions are components,
                // odd ones instances, and sub-paths of at least three components are built from
                // each even position.
                if(!PROTO_PGP_MIXTE||(remainingOcPs==null || (pathSize>1 && remainingOcPs.contains(path.get(icase+1)))))
                {
                    for (int jcase = icase+5; jcase <= pathSize; jcase += 2) {
                        if (path.subList(icase, jcase).size() > 0) {
                            pathCombinations.add(path.subList(icase, jcase));// List portion to DB
                        }
                    }
                }
            }
           
        }
        if (sessionPaths != null) {
            for (List<IENOXObjectId> path : sessionPaths) {
                int pathSize=path.size();
                if(remainingOcPs==null|| remainingOcPs.contains(path.get(0))) {
                    componentsSet.add(path.get(0));
                }
                for (int icase = 0; icase < pathSize-2; icase += 2) {
                    if(remainingOcPs==null || remainingOcPs.contains(path.get(icase+1))) {
                        instancesSet.add(path.get(icase+1));
                    }
                    if(remainingOcPs==null|| remainingOcPs.contains(path.get(icase+2))) {
                        componentsSet.add(path.get(icase+2));
                    }
                   // Written differently from the first loop but equivalent here: the loop body
                   // runs only when pathSize is at least 3, so the pathSize checks are always
                   // true.
                   if(!PROTO_PGP_MIXTE||
                       ((remainingOcPs==null && pathSize> 1)
                           || (remainingOcPs!=null && pathSize> 1 && remainingOcPs.contains(path.get(icase+1)))))
                   {
                        for (int jcase = icase+5; jcase <= pathSize; jcase += 2) {
                            if (0 != path.subList(icase, jcase).size()) {
                                pathCombinations.add(path.subList(icase, jcase));// List portion to DB
                            }
                        }
                    }
                   
                }
                
            }
            
        }

       if(mLogger.isDebugEnabled()) {
    	   mLogger.debug("5.computePGP-componentsSet:"+componentsSet.size());
    	   mLogger.debug("5.computePGP-instancesSet:"+instancesSet.size());
           mLogger.debug("5.computePGP-pathCombinations:"+pathCombinations.size());
       }
        if (componentsSet.size() == 0  &&  instancesSet.size() == 0 && pathCombinations.size() == 0) {
            return;
        }
        
        if (lChildProfiler != null){
        	lChildProfiler.startNested("ENOAuthNavWS::ComputeGraphicalProperties:: server processing: calling getGraphicProperties_bulk");
            }
        Map<?, ?> pgpResults;
           
        try {
               mLogger.debug("5-1.computePGP-DBrequest-XCADNavServices.getGraphicProperties_bulk.....");
               // One bulk call returns a map keyed by component ids, instance ids and the sub-path
               // lists; each result is looked up below with the same key it was requested with.
               pgpResults = _xCadNavServices
                    .getGraphicProperties_bulk(lENOXContext, componentsSet, instancesSet, pathCombinations);
              if (mLogger.isDebugEnabled()) {
            	  mLogger.debug("5-1.computePGP-DBrequest-in componentsSet:"+componentsSet.size());
             	  mLogger.debug("5-1.computePGP-DBrequest-in instancesSet:"+instancesSet.size());
            	  mLogger.debug("5-1.computePGP-DBrequest-in pathCombinations:"+pathCombinations.size());
            	  mLogger.debug("5-1.computePGP-DBrequest-output pgpResults:"+pgpResults.size());
            }
        } catch (Exception e) {
        	throw new ENOAuthNavExceptions.ServerException(e.getMessage());
        }
       
        //parsing DB PGP result
        if (lChildProfiler != null)
        	lChildProfiler.startNested("ENOAuthNavWS::ComputeGraphicalProperties:: parsing output");

        mLogger.debug("5-1.DBcomputePGP-start-componentSet......");
        for (IENOXObjectId componentId : componentsSet) {
			// Every value is cast to ENOXGraphicProperties; ids without a result are skipped.
			ENOXGraphicProperties dbgraphic = (ENOXGraphicProperties)pgpResults.get(componentId);
            if (dbgraphic != null) {
				// Only the spellings "Color", "color", "Show", "show" and "Opacity" in pgpNames are
				// recognised. Any request for color or opacity also adds the inheritance mask.
				if (pgpNames.contains("Color") || pgpNames.contains("color") || pgpNames.contains("Opacity")) {
					String inheritanceValue = getInheritanceHexValue(dbgraphic);
					String inheritancePropName = "bo.PGPInheritanceExtension.V_PGP_Inheritance";
					res.get(componentId).put(inheritancePropName, inheritanceValue);
				}
				if (pgpNames.contains("Show") || pgpNames.contains("show")) {
					if (dbgraphic.getShow() != null) {
						String showPropName = "bo.PGPShowExtension.V_PGP_Show";
						// Show is the lowercase text of the returned value; e.g. a value printing
						// as TRUE is stored as true.
						String showPropValue = dbgraphic.getShow().toString().toLowerCase();
						res.get(componentId).put(showPropName, showPropValue);
					}
				}
				if (pgpNames.contains("Color") || pgpNames.contains("color")) {
					if (dbgraphic.getColorRGB() != null) {
						String colorRGBPropName = "bo.PGPColorExtension.V_PGP_ColorRGB.Asstring";
						// The color array is printed as a comma list without spaces or brackets;
						// e.g. components 255, 0, 128 give 255,0,128.
						String colorRGBPropValue = Arrays.toString(dbgraphic.getColorRGB()).replaceAll("\\s", "").replace("[", "").replace("]", "");
						res.get(componentId).put(colorRGBPropName, colorRGBPropValue);
					}
				}
				if (pgpNames.contains("Opacity")) {
					// -1 stands for no opacity, so no opacity key is written then.
					if (dbgraphic.getOpacity() != -1) {
						String opacityPropName = "bo.PGPOpacityExtension.V_PGP_Opacity";
						String opacityPropValue = String.valueOf(dbgraphic.getOpacity());
						res.get(componentId).put(opacityPropName, opacityPropValue);
					}
				}
            }
        }
        mLogger.debug("5.1.DBcomputePGP_instancesSet...");
        // Same four properties as for components, under ro. keys; res must hold a record for each
        // instance with a result.
        for (IENOXObjectId instanceId : instancesSet) {
            ENOXGraphicProperties dbgraphic = (ENOXGraphicProperties)pgpResults.get(instanceId);
            if (dbgraphic != null) {
            	 if (pgpNames.contains("Color") || pgpNames.contains("color") || pgpNames.contains("Opacity")) {
                     String inheritanceValue = getInheritanceHexValue(dbgraphic);
                     String inheritancePropName = "ro.PGPInheritanceExtension.V_PGP_Inheritance";
                     if(inheritanceValue!=null) {
                         res.get(instanceId).put(inheritancePropName, inheritanceValue);
                     }
                 }
                 if (pgpNames.contains("Show") || pgpNames.contains("show")) {
                     if (dbgraphic.getShow() != null) {
                         String showPropName = "ro.PGPShowExtension.V_PGP_Show";
                         String showPropValue = dbgraphic.getShow().toString().toLowerCase();
                         res.get(instanceId).put(showPropName, showPropValue);
                     }
                 }
                 if (pgpNames.contains("Color") || pgpNames.contains("color")) {
                     if (dbgraphic.getColorRGB() != null) {
                         String colorRGBPropName = "ro.PGPColorExtension.V_PGP_ColorRGB.Asstring";
                         String colorRGBPropValue = Arrays.toString(dbgraphic.getColorRGB()).replaceAll("\\s", "").replace("[", "").replace("]", "");
                         res.get(instanceId).put(colorRGBPropName, colorRGBPropValue);
                     }
                 }
                 if (pgpNames.contains("Opacity")) {
                     if (dbgraphic.getOpacity() != -1) {
                         String opacityPropName = "ro.PGPOpacityExtension.V_PGP_Opacity";
                         String opacityPropValue = String.valueOf(dbgraphic.getOpacity());
                         res.get(instanceId).put(opacityPropName, opacityPropValue);
                     }
                 }
            }
        }
        
        mLogger.debug("5.1.DBcomputePGP start pathCombinations [refId,instId,refId,...]");
        for (List<IENOXObjectId> path : pathCombinations) {
            ENOXGraphicProperties dbgraphic = (ENOXGraphicProperties)pgpResults.get(path);
            if(dbgraphic != null){
                List<String> vResourceIdPath = new ArrayList<String>();
                List<String> vRealIdPath = new ArrayList<String>();
                // Without mix mode the key is the path's distinct public ids in order. In mix mode
                // each element becomes its local identifier when the expand mapped it; otherwise
                // its public id goes to a second list.
                if(!hasMixMode) {
                    vResourceIdPath=getPubIdPath(path);
                } else {
                    // map to local identifiers where known, otherwise keep the public ids
                    for(IENOXObjectId elem : path) {
                        if (lPublicIdToLocalIdMapping.containsKey(elem.getPublicId())) {
                            vResourceIdPath.add(lPublicIdToLocalIdMapping.get(elem.getPublicId()));
                        } else {
                            vRealIdPath.add(elem.getPublicId());
                        }
                    }
                }
                // Occurrence keys carry no bo. or ro. prefix, and the color key has no .Asstring
                // suffix, unlike the component and instance keys.
                Map<String, String> occurrence = new HashMap<String, String>();
                if (pgpNames.contains("Color") || pgpNames.contains("color") || pgpNames.contains("Opacity")) {
                    String inheritanceValue = getInheritanceHexValue(dbgraphic);
                    String inheritancePropName = "PGPInheritanceExtension.V_PGP_Inheritance";
                    if (inheritanceValue != null) {
                        occurrence.put(inheritancePropName, inheritanceValue);
                    }
                }
                if (pgpNames.contains("Show") || pgpNames.contains("show")) {
                    if (dbgraphic.getShow() != null) {
                        String showPropName = "PGPShowExtension.V_PGP_Show";
                        String showPropValue = dbgraphic.getShow().toString().toLowerCase();
                        occurrence.put(showPropName, showPropValue);
                    }
                }
                if (pgpNames.contains("Color") || pgpNames.contains("color")) {
                    if (dbgraphic.getColorRGB() != null) {
                        String colorRGBPropName = "PGPColorExtension.V_PGP_ColorRGB";
                        String colorRGBPropValue = Arrays.toString(dbgraphic.getColorRGB()).replaceAll("\\s", "").replace("[", "").replace("]", "");
                        occurrence.put(colorRGBPropName, colorRGBPropValue);
                    }
                }
                if (pgpNames.contains("Opacity")) {
                    if (dbgraphic.getOpacity() != -1) {
                        String opacityPropName = "PGPOpacityExtension.V_PGP_Opacity";
                        String opacityPropValue = String.valueOf(dbgraphic.getOpacity());
                        occurrence.put(opacityPropName, opacityPropValue);
                    }
                    
                }
                // The local-id list is the key whenever any element was mapped; the public-id list
                // is used only when none were. E.g. path [A,x,B] with A and x mapped and B not
                // gives a key of the two local ids.
                if (!occurrence.isEmpty()) {
                    if (!vResourceIdPath.isEmpty()) {
                        
                        mPgpOccurrences.put(vResourceIdPath, occurrence);
                    } else {
                        if (!vRealIdPath.isEmpty()) {
                            
                            mPgpOccurrences.put(vRealIdPath, occurrence);
                        }
                    }
                }
            }

        }
    } 
    
    /**
     * Builds a decimal string of a bit mask: color 1, opacity 2, line type 8, width 16, each set
     * when the inheritance flag is true or not reported. E.g. color and opacity inherited with
     * width and line type not gives 3; nothing reported gives 27. The result is never null.
     */
    private String getInheritanceHexValue(ENOXGraphicProperties dbgraphic) {
        Boolean LColorInherit = dbgraphic.getInheritance(ENOXGraphicProperties.GraphicPropertyType.Color) == null ? true
            : dbgraphic.getInheritance(ENOXGraphicProperties.GraphicPropertyType.Color);
        Boolean LTransparencyInherit = dbgraphic.getInheritance(ENOXGraphicProperties.GraphicPropertyType.Opacity) == null ? true
                : dbgraphic.getInheritance(ENOXGraphicProperties.GraphicPropertyType.Opacity);
        Boolean LWidthInherit = dbgraphic.getInheritance(ENOXGraphicProperties.GraphicPropertyType.Width) == null ? true
            : dbgraphic.getInheritance(ENOXGraphicProperties.GraphicPropertyType.Width);
        Boolean LLineTypeInherit = dbgraphic.getInheritance(ENOXGraphicProperties.GraphicPropertyType.LineType) == null ? true
                : dbgraphic.getInheritance(ENOXGraphicProperties.GraphicPropertyType.LineType);

        int pResult = (LColorInherit ? 0x01 : 0x00) + (LTransparencyInherit ? 0x02 : 0x00) + (LWidthInherit ? 0x10 : 0x00)
            + (LLineTypeInherit ? 0x08 : 0x00);
        return String.valueOf(pResult);
    }


    /**
     * Only values holding both @ and GMT are parsed by DateFormatUtil.parseGeneric and rewritten
     * as an ISO-8601 UTC instant ending in Z. Dividing by 1000 drops milliseconds. Any other
     * value, or one that parses to null, comes back unchanged.
     */
    private String getISODateString(String value) throws Exception{
    	String utcDate = value;
    	if(value.contains("@") && value.contains("GMT")) {
            Date givenDate = DateFormatUtil.parseGeneric(utcDate);
        	if (givenDate != null) {
        		Long longEpochSeconds = new Long(givenDate.getTime()/1000);
        		if (longEpochSeconds != null) {
        			utcDate = Instant.ofEpochSecond(longEpochSeconds).toString();
        		}
        	}
        }
    	return utcDate;
    }
    /**
     * Turns an id path into public ids, skipping repeats, so an id appearing twice keeps only its
     * first position; an empty path gives an empty list.
     */
    private List<String> getPubIdPath(List<IENOXObjectId> path) {
        List<String> vPubIdPath= new ArrayList<String>();
        if(path.size()<1 ) {
            return vPubIdPath;
        }
        for(IENOXObjectId elem: path) {
            if(!vPubIdPath.contains(elem.getPublicId())) {
                vPubIdPath.add(elem.getPublicId());
            }
        }
        return vPubIdPath;
    }

    /**
     * Sends the caller's query to the CV expand with cestamp added to both select lists, then
     * parses the answer into stamp records, per-id result objects, a local-to-public mapping and
     * occurrence PGP values. It then reads DB stamps and locks for the ids of the last expand and
     * returns those whose CV data differs or is missing. A partial answer is parsed like a full
     * one. A search failure gives empty results, so every DB id is returned.
     */
    public Set<IENOXObjectId> CVExpand3D(Context mContext, JsonObject query) throws Exception {
        Profiler lChildProfiler = null;
        
        // get root profiler for "process" service
        ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
        if (!(lRegistry == null)) {
            lChildProfiler = lRegistry.get("executeQueryWithCVExpand");
        }
        mLogger.debug("build CV expand query");
            // start to build the new query with cestamp
        	JsonObjectBuilder jBuilder = Json.createObjectBuilder();
    
	        // Every original field is copied first. select_bo and select_rel are then added again,
	        // replacing the copies, because the builder keeps the last value added under a name.
	        // Both arrays must be present in the query.
	        query.forEach(jBuilder::add);
	        JsonArrayBuilder jABuilder = Json.createArrayBuilder();
	        for (JsonValue field : query.getJsonArray("select_bo")) {
	            jABuilder.add(field);
	        }
	        // cestamp is appended even if the caller already selected it, so it can appear twice.
	        jABuilder.add("cestamp");
	        jBuilder.add("select_bo", jABuilder);
	
	        // for relation
	        jABuilder = Json.createArrayBuilder();
	        for (JsonValue field : query.getJsonArray("select_rel")) {
	            jABuilder.add(field);
	        }
	        jABuilder.add("cestamp");
	        jBuilder.add("select_rel", jABuilder);
	        
	        // select_pgp is rebuilt only when the query has one.
	        if(PROTO_PGP_MIXTE){
	            //show,pgp...
	            jABuilder = Json.createArrayBuilder();
	            JsonArray selectPgp = query.getJsonArray("select_pgp");
	            if(selectPgp!=null) {
	            for (JsonValue field : query.getJsonArray("select_pgp")) {
	                jABuilder.add(field);
	            }
	            jBuilder.add("select_pgp", jABuilder);
	            }
	        }
	
	        if (lChildProfiler != null) {
	            lChildProfiler.start("CVExpand call ...");
	        }
	        
	        mLogger.debug("CVExpand call ...");
	        // execute the query and get the results
	        InputStream cvStream = null;
	        Boolean isPartialAnswer = false;
	        // Assumed indexed until the answer shows otherwise below.
	        mDataIndexed = true;

	        try {
	        	String lQuery = jBuilder.build().toString();
	        	// The query and the answer are converted with the platform default charset.
	        	ByteArrayInputStream in = new ByteArrayInputStream(lQuery.getBytes());
	        	String cviewMsg = new CVExpand3D(mContext).runString(in);
	        
	            cvStream = new ByteArrayInputStream(cviewMsg.getBytes());
	            if (mLogger.isDebugEnabled()) {
	        	 mLogger.debug("CVExpand3D-query="+lQuery);
	            }
	        } catch (PartialAnswerException e) {
	            // The partial text replaces the normal answer and goes through the same parsing
	            // below.
	            mLogger.warn("PartialAnswerException: " + e.getMessage());
	            mLogger.debug("partialAnswer response:" + e.getPartialAnswer());
	            cvStream = new ByteArrayInputStream(e.getPartialAnswer().getBytes());
	            isPartialAnswer = true;
	        } catch (FederatedSearchException e) {
	            // An empty results array is substituted so parsing succeeds, with mDataIndexed set
	            // false and empty maps.
	            mLogger.error("Cannot create CVExpand object");
	            e.printStackTrace();
	            JsonObjectBuilder errorJSONBuilder = Json.createObjectBuilder();
	            errorJSONBuilder.add("errorID", "CV_000");
	            errorJSONBuilder.add("error", "CV Expand failed for label [" + query.getString("label") + "]");
	            errorJSONBuilder.add("ExceptionMessage", e.getMessage());
	            cvStream = new ByteArrayInputStream("{\"results\":[]}".getBytes());
	        }

      
        
        if (lChildProfiler != null) {
            lChildProfiler.start("Parse Cloud View expand response and store CEStamp ...");
        }
        
        // Every CV map is replaced here, so maps filled by an earlier cvExpandV2 are discarded.
        lDbIdWithCEStampFromCV = new HashMap<>();
        lDbIdWithCEStampFromCVMap = new HashMap<>();
        mDbIdWithJsonAttributesAndBoundingBoxCV = new HashMap<String, JsonObject>();
        mPathWithPgpPropertiesFromCV = new HashMap<>();
        lLocalIdToPublicIdMapping = new HashMap<String, String>();
        mLogger.debug("start-process-CVExpand3DResults========>");        
        try (JsonReader jsonReader = Json.createReader(cvStream)) {
            mJsonCvExpandResponse = jsonReader.readObject();

            if (mJsonCvExpandResponse != null) {
                // An answer without a results key leaves mDataIndexed true and the maps empty.
                if (mJsonCvExpandResponse.containsKey("results")) {
                    JsonArray results = mJsonCvExpandResponse.getJsonArray("results");
                    // The error object is read only for debug logging and does not change the
                    // outcome.
                    if (mLogger.isDebugEnabled()) {
                        JsonObject errorObj = mJsonCvExpandResponse.getJsonObject("error");
                        if (errorObj != null) {
                            mLogger.debug("errorObj:" + errorObj.toString());
                            JsonString errorCode = errorObj.getJsonString("errorCode");
                            String errorMessage = errorObj.getString("errorMessage");
                            JsonArray errors = errorObj.getJsonArray("errors");
                            if (errorCode != null)
                                mLogger.debug("errorCode:" + errorCode.toString());
                            if (errorMessage != null)
                                mLogger.debug("errorMessage:" + errorMessage);
                            if (errors != null)
                                mLogger.debug("errors:" + errors.toString());
                        }
                    }
                    if (results.isEmpty()) {
                        mLogger.warn("empty results from cvExpand3D");
                        mDataIndexed = false;
                    } else {
                        mLogger.debug("start process cv_results******");
                        for (Iterator<JsonValue> result = results.iterator(); result.hasNext();) {
                            JsonValue jValue = result.next();

                            // Non-object entries are skipped. Each attributes item is a name/value
                            // pair whose name must be a string.
                            if (jValue.getValueType().compareTo(JsonValue.ValueType.OBJECT) == 0) {
                                JsonObject cv3Dres = (JsonObject) jValue;
                                if (cv3Dres.containsKey("attributes")) {
                                    JsonArray attributes = cv3Dres.getJsonArray("attributes");

                                    Iterator<JsonValue> item = attributes.iterator();
                                    // cestamp, lockedBy and locked start empty so a missing
                                    // attribute adds no record entry; if a name repeats, the last
                                    // value wins.
                                    String physicalid = null, did = null, cestamp = "", lockedBy = "", locked="";
                                    Map<String, String> cestampRecord = new HashMap<String, String>();
                                    while (item.hasNext()) {
                                        JsonValue jItem = item.next();
                                        if (jItem.getValueType().compareTo(JsonValue.ValueType.OBJECT) == 0) {
                                            JsonObject curObj = (JsonObject) jItem;
                                            if ("physicalid".compareTo(curObj.getString("name")) == 0) {
                                                physicalid = curObj.getString("value");
                                            }
                                            if ("did".compareTo(curObj.getString("name")) == 0) {
                                                did = curObj.getString("value");
                                            }
                                            if ("cestamp".compareTo(curObj.getString("name")) == 0) {
                                                cestamp = curObj.getString("value");
                                            }
                                            if (ENOXDeclarations.sLocked.compareTo(curObj.getString("name")) == 0) {
                                                locked = curObj.getString("value");
                                            }
                                            if (ENOXDeclarations.sLocker.compareTo(curObj.getString("name")) == 0) {
                                                lockedBy = curObj.getString("value");
                                            }
                                        }
                                    }
                                    // Objects without physicalid are skipped entirely, did
                                    // included. A stamp record is stored only when at least one of
                                    // stamp, locker or locked is non-empty; an object with none
                                    // has no CV record, so the comparison returns it for a DB
                                    // read.
                                    if (physicalid != null) {
                                        if(cestamp!=null && !cestamp.isEmpty()) {
                                            cestampRecord.put(ENOXDeclarations.sIndividualStamp, cestamp);
                                        }
                                        if(lockedBy!=null && !lockedBy.isEmpty()){
                                            cestampRecord.put(ENOXDeclarations.sLocker, lockedBy);
                                        }
                                        if(locked!=null && !locked.isEmpty()){
                                            cestampRecord.put(ENOXDeclarations.sLocked, locked);
                                        }
                                        if(!cestampRecord.isEmpty()) {
                                            lDbIdWithCEStampFromCV.put(physicalid, cestamp);
                                            lDbIdWithCEStampFromCVMap.put(physicalid, cestampRecord);
                                        }

                                        // The whole result object is kept for every object with a
                                        // physicalid, stamped or not.
                                        mDbIdWithJsonAttributesAndBoundingBoxCV.put(physicalid, cv3Dres);
                                    }
                                    // The did mapping is built while iterating, and pgp_overload
                                    // below is converted with the mapping as it stands, so only
                                    // this object and earlier ones are known at that point.
                                    if(physicalid!=null && did!=null) {
                                        lLocalIdToPublicIdMapping.put(did, physicalid);
                                    }
                                }
                                if(PROTO_PGP_MIXTE){
                                //pgp_overload
	                                if (cv3Dres.containsKey("pgp_overload")) {
	                                    JsonObject ocpPgpValues = cv3Dres.getJsonObject("pgp_overload");
	                                    mLogger.debug("CVExpand3DResults-pgp_overload=>"+ocpPgpValues.size());
	                                    // Each key is a comma-separated path of local ids,
	                                    // converted one by one to public ids; e.g. d1,d2,d3 with
	                                    // all three known gives [p1,p2,p3]. An id from a later
	                                    // result in the array is not yet mapped, so that path is
	                                    // dropped.
	                                    for (String ocp: ocpPgpValues.keySet()) {
	                                        JsonObject pgpValues = ocpPgpValues.getJsonObject(ocp);
	                                        Map<String, String> pgpPropertyMap = new HashMap<String, String>();
	                                        for (String key : pgpValues.keySet()) {
	                                            // Every PGP value must be a JSON string; getString
	                                            // fails on any other kind.
	                                            pgpPropertyMap.put(key, pgpValues.getString(key));
	                                        }
	                                        String[] parts = ocp.split(",");
	                                        List<String> convertedOcp = new ArrayList<String>();
	                                        mLogger.debug("CVExpand3DResults-process-ocp==>");
	                                        for (int i = 0; i < parts.length; i++) {
	                                            // the whole occurrence path is dropped if any local id has no public id
	                                            if(lLocalIdToPublicIdMapping!=null && lLocalIdToPublicIdMapping.containsKey(parts[i])) {
	                                                String publicId = lLocalIdToPublicIdMapping.get(parts[i]);
	                                                convertedOcp.add(publicId);
	                                            }else {
	                                                convertedOcp.clear();
	                                                mLogger.warn("Only localId=>"+parts[i]);
	                                                break;
	                                            }
	                                        }
	                                        if(!convertedOcp.isEmpty()) {
	                                            mPathWithPgpPropertiesFromCV.put(convertedOcp, pgpPropertyMap);
	                                            mLogger.debug("CVExpand3DResults-ocp=>"+convertedOcp.size());
	                                            mLogger.debug("CVExpand3DResults-ocp=>pgp=>"+pgpPropertyMap.size());
	                                        }
	                                    }
	                                }
                                }
                            }

                        }
                        mLogger.debug("end process cv_results******");
                    }
                    
                }

            } else {
            	mLogger.warn("No response from cvExpand3D");
            	mDataIndexed = false;
            }

        } catch (Exception ex) {
        	
            // A parse failure is printed and logged, the maps keep what was filled before it, and
            // the method still goes on to the DB comparison.
            ex.printStackTrace();
 
            mLogger.error(ex.getMessage());
            mLogger.error("Cannot create JSON object from the CloudView response from label [" + query.getString("label") + "]");

            JsonObjectBuilder errorJSONBuilder = Json.createObjectBuilder();
            errorJSONBuilder.add("errorID", "CV_001");
            errorJSONBuilder.add("error", "Cannot create JSON object from the CloudView response from label [" + query.getString("label") + "]");
            StringWriter writer = new StringWriter();
            Charset charset = null;
            try {
                IOUtils.copy(cvStream, writer, charset);
                errorJSONBuilder.add("contentFromCV", writer.toString());
            } catch (IOException e) {
            	mLogger.error("Cannot convert to String [" + query.getString("label") + "]");
                e.printStackTrace();
            }
            cvStream = new ByteArrayInputStream("{\"results\":[]}".getBytes());
        }
        
        //All CEStamp locks =>DB, build CEStamp map
        mLogger.debug("7.start DB_CV_Compare_CEStamps_lock-xCadNavService.getObjectsStampsAndLockStatus...");
        // Stamps are read for the distinct ids of the last expand, so expand must run before this
        // method; processDBUpdate does not fill that list.
        Map<IENOXObjectId, Map<String, String>> cestamps = _xCadNavServices.getObjectsStampsAndLockStatus(lENOXContext, mENOXObjectIdsFoundInDbExpand);
        if (lChildProfiler != null)
            lChildProfiler.start("Compare CEStamps_lock from DB with CV CEStamps_lock V1...");
        // Same decision rules as processCEStampsLocks, applied to the map just parsed, which is
        // never null here.
        Iterator<Map.Entry<IENOXObjectId, Map<String, String>>> iterator = cestamps.entrySet().iterator();
        Set<IENOXObjectId> lIdsToBeUpdatedFromDB = new HashSet<IENOXObjectId>();
        Map<IENOXObjectId, Map<String, String>> reservedMapDb = new HashMap<IENOXObjectId, Map<String, String>>();

        while (iterator.hasNext()) {
            Map.Entry<IENOXObjectId, Map<String, String>> entry = iterator.next();
            IENOXObjectId vId = entry.getKey();
            //get CVid cestampLock and DBid cestampLock
            String vPubId = vId.getPublicId();
            Map<String, String> vLockedStampMapFromDb = entry.getValue();
            String vLockedFromDB = "";// empty is not locked
            String vStampFromDB = "";
            if (vLockedStampMapFromDb != null && !vLockedStampMapFromDb.isEmpty()) {
                if (vLockedStampMapFromDb.containsKey(ENOXDeclarations.sLocked)) {
                    vLockedFromDB = vLockedStampMapFromDb.get(ENOXDeclarations.sLocked);
                }
                if (vLockedStampMapFromDb.containsKey(ENOXDeclarations.sIndividualStamp)) {
                    vStampFromDB = vLockedStampMapFromDb.get(ENOXDeclarations.sIndividualStamp);
                }
            }
            //get CVStamp CVLocked
            if(!lDbIdWithCEStampFromCVMap.isEmpty() && lDbIdWithCEStampFromCVMap.containsKey(vPubId) ) {
                // An id with no CV record, or an empty one, is always returned because the CV side
                // has nothing to compare.
                Map<String, String> vLockedStampMapFromCv = lDbIdWithCEStampFromCVMap.get(vPubId);
                if(vLockedStampMapFromCv!=null && !vLockedStampMapFromCv.isEmpty()) {
                    String vStampFromCv = "";
                    String vLockedFromCv = "";// empty is not locked
                    if (vLockedStampMapFromCv.containsKey(ENOXDeclarations.sIndividualStamp)) {
                        vStampFromCv = vLockedStampMapFromCv.get(ENOXDeclarations.sIndividualStamp);
                    }
                    if (vLockedStampMapFromCv.containsKey(ENOXDeclarations.sLocked)) {
                        vLockedFromCv = vLockedStampMapFromCv.get(ENOXDeclarations.sLocked);
                    }
                    //CEStamp Lock check
                    boolean isSameStamp = false;
                    if(vStampFromCv.equals(vStampFromDB)){
                        isSameStamp = true;
                    }
                    boolean isSameLocked = false;
                    if(vLockedFromCv.equals(vLockedFromDB) ){
                        isSameLocked = true;
                    }
                    // An empty CV lock value counts as matching whatever the DB holds, so only a
                    // non-empty CV lock value that differs marks a change.
                    if(vLockedFromCv.isEmpty()){
                        isSameLocked = true;//skip
                    }
                    
                    // Stamps compare as plain strings; e.g. CV s5 against DB s6 returns the id,
                    // while s5 against s5 with an empty CV lock value leaves it out.
                    if(!isSameStamp || !isSameLocked) {
                        lIdsToBeUpdatedFromDB.add(vId);
                        if(isSameStamp && !isSameLocked) {//stamp unchanged, but lock status changed
                            reservedMapDb.put(vId, vLockedStampMapFromDb);
                        }
                    }
                } else {
                    lIdsToBeUpdatedFromDB.add(vId);
                }
            }else {
                lIdsToBeUpdatedFromDB.add(vId);
            }

        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("9.DB_CV_Compare-IdsToBeUpdated_from_DB size="+lIdsToBeUpdatedFromDB.size());
            mLogger.debug("9A.DB_CV_Compare-reservedMapDb size="+reservedMapDb.size());

        }

        return lIdsToBeUpdatedFromDB;
    }

    public JsonObject getCVExpandJsonResponse() {
        return mJsonCvExpandResponse;
    }


    /**
     * Keyed by physicalid; holds whatever CVExpand3D or cvExpandV2 set last.
     */
    public Map<String, JsonObject> getCVProperties() {
    	
        return mDbIdWithJsonAttributesAndBoundingBoxCV;
    }
    
    public Map<List<String>, Map<String, String>> getCVPgpProperties() {
        return mPathWithPgpPropertiesFromCV;
    }
    
    /**
     * Only cvExpandV2 sets this value.
     */
    public JsonObject getCVPgpOutput() {
        return cvPGPoutput;
    }
    


	
    /**
     * Creates object ids for all physical ids in one call and keeps only component ids, each as a
     * one-element path. Other kinds of id are dropped, so the result can be shorter than the
     * input, and path order follows the set's iteration order. Any failure becomes
     * InvalidInputException.
     */
    public List<List<IENOXObjectId>> createIENOXObjectIdPathsFromPhysicalIds(Set<String> physicalIds) throws ENOAuthNavExceptions.InvalidInputException {
        List<List<IENOXObjectId>> lListPaths= null;
        mLogger.debug("5A.createIENOXObjectIdPathsFromPhysicalIds...");
        try {
            String[] lArrayIds = physicalIds.toArray(new String[physicalIds.size()]);  
            IENOXObjectId[] lIENOXObjIds = ENOXServicesProvider.createObjectId(ENOXDeclarations.sENOPSUModelName, lENOXContext, lArrayIds);
            lListPaths = new ArrayList<List<IENOXObjectId>>();
            
            for (IENOXObjectId lIENOXObjectId : lIENOXObjIds) {
                if(lIENOXObjectId instanceof IENOXComponentId) {
                    List<IENOXObjectId> lPath = new ArrayList<IENOXObjectId>();
                    lPath.add(lIENOXObjectId);
                    lListPaths.add(lPath);
                }
            }
        } catch (Exception e) {
            mLogger.debug("5A.createIENOXObjectIdPathsFromPhysicalIds throws error...");
            throw new ENOAuthNavExceptions.InvalidInputException(e.getMessage());
        }
        if (lListPaths != null) {
        mLogger.debug("5A.lIENOXObjectIdPaths size= "+lListPaths.size());
        }
        return lListPaths;
    }

    /**
     * Turns each path of physical ids into object ids position by position. An empty path gives an
     * empty id path, and any failure becomes InvalidInputException.
     */
    public List<List<IENOXObjectId>> createIENOXObjectIdPathsFromPhysicalIdsPaths(
            List<List<String>> paths 
            ) throws ENOAuthNavExceptions.InvalidInputException {
        List<List<IENOXObjectId>> lPathsUsed = new ArrayList<List<IENOXObjectId>>();
        mLogger.debug("5.createIENOXObjectIdPathsFromPhysicalIdsPaths...");
        try {
            for (List<String> path : paths) {
                List<IENOXObjectId> idPath = new ArrayList<IENOXObjectId>();
                for (int i = 0; i < path.size(); i++) {
                    // Even positions become component ids and odd ones instance ids, matching the
                    // ref, inst, ref layout; e.g. [r0,i1,r1] gives component, instance, component.
                    if (i % 2 == 0) {
                        // ComponentID
                        idPath.add(ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, path.get(i)));
                    } else {
                        // instanceID
                        idPath.add(ENOXServicesProvider.createInstanceId(ENOXDeclarations.sENOPSUModelName, path.get(i)));
                    }
                }
                lPathsUsed.add(idPath);
            }
        } catch (Exception e) {
        	throw new ENOAuthNavExceptions.InvalidInputException(e.getMessage());
        }
        return lPathsUsed;
    }

    /**
     * False before any call, since the field defaults to false; after CVExpand3D it is false only
     * when the answer was null or had empty results.
     */
    public boolean isStructureDataIndexed() {
        return mDataIndexed;
    }

    /**
     * Must be set before expand or processDBUpdate to take effect; with null, the CAD service is
     * used unless static mapping is on.
     */
    public void setConfigFilter(String configFilter) {
        mConfigFilter = configFilter;
    }
    /**
     * Read by expand and processDBUpdate at call time, so it affects only later calls.
     */
    public void setStaticMapping(boolean staticMode)
    {
    	mLogger.debug("*****set static mapping********==>" + staticMode);
    	withStaticMapping = staticMode;
    }

    /**
     * @param cestamps stamps and lock status from DB
     * @param lCestampMapFromCv stamps and lock status from CV
     * @return ids whose properties have to be retrieved from DB
     */
    private Set<IENOXObjectId> processCEStampsLocks(Map<IENOXObjectId, Map<String, String>> cestamps,Map<String, Map<String, String>> lCestampMapFromCv){
        
       // Walks every DB entry once; DB values missing from a record default to empty strings
       // before comparison.
       Iterator<Map.Entry<IENOXObjectId, Map<String, String>>> iterator = cestamps.entrySet().iterator();
       Set<IENOXObjectId> lIdsToBeUpdatedFromDB= new HashSet<IENOXObjectId>();
       Map<IENOXObjectId,Map<String,String>> reservedMapDb=new HashMap<>();
       mLogger.debug("*****start process CVExpandV2 CEStamp and Lock status********");
       while (iterator.hasNext()) {
           Map.Entry<IENOXObjectId, Map<String, String>> entry = iterator.next();
           IENOXObjectId vId = entry.getKey();
           //get CVid cestampLock and DBid cestampLock
           String vPubId = vId.getPublicId();
           Map<String, String> vLockedStampMapFromDb = entry.getValue();
           String vLockedFromDB = "";// empty is not locked
           String vStampFromDB = "";
           if (vLockedStampMapFromDb != null && !vLockedStampMapFromDb.isEmpty()) {
               if (vLockedStampMapFromDb.containsKey(ENOXDeclarations.sLocked)) {
                   vLockedFromDB = vLockedStampMapFromDb.get(ENOXDeclarations.sLocked);
               }
               if (vLockedStampMapFromDb.containsKey(ENOXDeclarations.sIndividualStamp)) {
                   vStampFromDB = vLockedStampMapFromDb.get(ENOXDeclarations.sIndividualStamp);
               }
           }
           //get CVStamp CVLocked
           if(lCestampMapFromCv != null && !lCestampMapFromCv.isEmpty() && lCestampMapFromCv.containsKey(vPubId) ) {
               // An id with no CV record, a null map or an empty record is always returned, since
               // there is nothing to compare.
               Map<String, String> vLockedStampMapFromCv = lCestampMapFromCv.get(vPubId);
               if(vLockedStampMapFromCv!=null && !vLockedStampMapFromCv.isEmpty()) {
                   String vStampFromCv = "";
                   String vLockedFromCv = "";// empty is not locked
                   if (vLockedStampMapFromCv.containsKey(ENOXDeclarations.sIndividualStamp)) {
                       vStampFromCv = vLockedStampMapFromCv.get(ENOXDeclarations.sIndividualStamp);
                   }
                   if (vLockedStampMapFromCv.containsKey(ENOXDeclarations.sLocked)) {
                       vLockedFromCv = vLockedStampMapFromCv.get(ENOXDeclarations.sLocked);
                   }
                   //CEStamp Lock check
                   boolean isSameStamp = false;
                   if(vStampFromCv.equals(vStampFromDB)){
                       isSameStamp = true;
                   }
                   boolean isSameLocked = false;
                   if(vLockedFromCv.equals(vLockedFromDB) ){
                       isSameLocked = true;
                   }
                   if(vLockedFromCv.isEmpty()){
                       isSameLocked = true;//skip
                   }
                   
                   // Returned when the stamps differ, or when they match but a non-empty CV lock
                   // value differs from the DB one. E.g. stamps s5 and s5 with CV locked TRUE and
                   // DB locked FALSE returns the id; an empty CV lock value never triggers a
                   // return.
                   if(!isSameStamp || !isSameLocked) {
                       lIdsToBeUpdatedFromDB.add(vId);
                       if(isSameStamp && !isSameLocked) {//stamp unchanged, but lock status changed
                           reservedMapDb.put(vId, vLockedStampMapFromDb);
                       }
                   }
               } else {
                   if(mLogger.isDebugEnabled())
                   {mLogger.debug(vPubId+"=>8.D.new request_prop_from_DB<=lCeStampCvMap null");}
                   lIdsToBeUpdatedFromDB.add(vId);
               }
           }else {
               lIdsToBeUpdatedFromDB.add(vId);
           }

       }
      
       mLogger.debug("*****End process CVExpandV2 CEStamp and Lock status********");
       if(mLogger.isDebugEnabled()){
           mLogger.debug("9.DB_CV_Compare-IdsToBeUpdated_from_DB size="+lIdsToBeUpdatedFromDB.size());
           mLogger.debug("9A.DB_CV_Compare-reservedMapDb size="+reservedMapDb.size());

           }
       return lIdsToBeUpdatedFromDB;
    }
    /*
     * for existing paths, select the paths which contain one of idsFromDb
     */
    private List<List<IENOXObjectId>> processIdPathForDB(Set<IENOXObjectId> idsFromDb) {
        List<List<IENOXObjectId>> pathsFound = new ArrayList<List<IENOXObjectId>>();
        try {
            // For each id, every stored path containing it is added once, in the order ids are
            // iterated. If no paths are stored, the failure is caught and logged, and an empty
            // list is returned.
            idsFromDb.forEach(id ->{
                for (List<IENOXObjectId> path : mIENOXObjectIdPaths) {
                    if(path.contains(id) && !pathsFound.contains(path)) {
                        pathsFound.add(path);
                    }
                }
            });
            mLogger.debug("processed paths for DB="+pathsFound.size());
        } catch (Exception e) {
            mLogger.error("processIdPathForDB:" + e.getMessage());
        }
        return pathsFound;
    }

    /**
     * Rolls back the transaction but leaves the context open, so close is still needed; failures
     * are only printed.
     */
    public void abort() {
        if(lENOXContext!=null) {
        try {
            lENOXContext.abortTransaction();
            mLogger.debug("Abort transaction");
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }
    

    @Override
    public void close() {
        // Ends the transaction before closing the context. If endTransaction throws, the error is
        // only printed and the context is still closed.
        if(lENOXContext!=null) {
            try {
                lENOXContext.endTransaction();
                mLogger.debug("Closing transaction");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lENOXContext.close();
            }
        }
    }
}
