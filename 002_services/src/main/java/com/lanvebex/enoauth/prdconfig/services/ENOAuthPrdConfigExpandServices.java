package com.lanvebex.enoauth.prdconfig.services;

import com.lanvebex.enopsu.common.services.implementation.ENOPSUContext;
import com.lanvebex.enopsu.common.services.utility.ENOPSUDeclarations;
import com.lanvebex.enopsu.navigation.services.impl.v1.ENOPSUNavigationServices;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXPath;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXError;
import com.lanvebex.enox.common.services.itf.utility.ENOXExpandResult;
import com.lanvebex.enox.common.services.itf.utility.ENOXNode;
import com.lanvebex.enox.common.services.itf.utility.ENOXPath;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationDeclarations;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IExpandProfile;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
 * Product structure expand using the config filter and static mapping options. Filter, mapping
 * flag and collected occurrences live in instance fields, so they carry over between calls on one
 * instance.
 */
public class ENOAuthPrdConfigExpandServices extends ENOPSUNavigationServices {

  /**
   * create empty
   */
  public ENOAuthPrdConfigExpandServices() throws Exception {
    super();
  }
  
  // Unique path expand is activated on demand by the ActivateExpandWithoutDup environment variable
  private Boolean isExpandUniquePaths = (System.getenv("ActivateExpandWithoutDup") != null);
  
  private static final XLogger mlogger = XLoggerFactory
	      .getXLogger(ENOAuthPrdConfigExpandServices.class);
  
  // Config parameters read from the expand options (config_filter and static_mapping)
  private String mconfigFilter = "";
  private boolean expandWithStaticMapping = false;
  // Occurrence ids collected by the expands
  private List<List<String>> entityRelOccurences = new ArrayList<List<String>>();

  /**
   * Builds nodes keyed by sequential local ids and paths as arrays of those ids. Paths come either
   * from full INavBus paths trimmed of prefixes, or from path keys in unique mode.
   */
  @Override
  public IENOXExpandResult lightExpandInContext(
      IENOXContext ciContext, 
      int expandLevel,
      List<List<IENOXObjectId>> iRootObjectsPaths, 
      Map<String, Object> iExpandOptions)
          throws Exception {
	  mlogger.entry(ENOAuthPrdConfigExpandServices.class);

    ProfilerRegistry lRegistry = ProfilerRegistry.getThreadContextInstance();
    Profiler lProfiler = new Profiler(this.getClass().getName());
    if (lRegistry != null) {
      lProfiler.registerWith(lRegistry);
    }
    if (lProfiler != null) {
      lProfiler.setLogger(mlogger);
    }
    // Returns null on a null context, null paths, a level below -1, or a context that is not an
    // ENOPSUContext. Levels -1 and 0 are handled specially further down.
    if (null == ciContext || expandLevel < -1 || null == iRootObjectsPaths) {
      return null;
    }
    if (!(ciContext instanceof ENOPSUContext)) {
      return null;
    }
    Context lFrameContext = null;
    final Context lMatrixDbContext = ((ENOPSUContext) ciContext).getSecondaryContext();
    if(null != iRootObjectsPaths){
    	
    	mlogger.debug("\t\t\t\t\t#### Entering ENOAuthPrdConfigExpandServices::lightExpandInContext ... ");
    	
    	mlogger.debug("\t\t\t\t\t\tInput Paths number is : " + iRootObjectsPaths.size());
    	int index=0;
    	for (List<IENOXObjectId> lInputpath : iRootObjectsPaths) {
    	        	mlogger.debug(index +"_Input occurence Paths size : " + lInputpath.size());
    	        	// Each input path must be non-empty. An empty path makes get(size-1) throw
    	        	// here.
    	        	IENOXObjectId lLeafId = lInputpath.get(lInputpath.size()-1);
    	        	IENOXObjectId lRootId = lInputpath.get(0);
    	        	mlogger.debug(index + "\t_Input reference leaf is : " + lLeafId.getPublicId());
    	        	mlogger.debug(1 + "\t_Input reference root is : " + lRootId.getPublicId());
    	        	index++;
    	        	}
    }
    
    if (lRegistry != null) {
      lRegistry.get(ENOXNavigationDeclarations.PROFILING_IENOXNAVIGATIONSERVICES_LIGHTEXPANDINCONTEXT_BULK);
    }

    Map<String, String> lLocalIdsByPId = new HashMap<String, String>();

    // input
    Map<String, IENOXObjectId> lRootIdsByDbId = new HashMap<String, IENOXObjectId>();

    //output
    List<IENOXPath> lPaths = new ArrayList<IENOXPath>();
    Map<String, IENOXNode> lNodes = new HashMap<String, IENOXNode>();

    List<List<Oxid>> lInputOxids = new ArrayList<List<Oxid>>();

    IOxidService oxidService = IdentificationServicesProvider.getOxidService();
    List<List<INavBus>> lInputNavBusOccurrences = new ArrayList<List<INavBus>>();
    Map<List<INavBus>, List<IENOXObjectId>> lInputPathBranches = new HashMap<List<INavBus>, List<IENOXObjectId>>();
    List<String> lRootPIds = new LinkedList<String>();
    List<List<String>> lInstDbIdSets = new LinkedList<List<String>>();
    Map<List<INavBus>, Boolean> lRetrieve3DShapeOf3DParts = new HashMap<List<INavBus>, Boolean>();
    
    
    mlogger.debug("\t\t\t\t\t\tInput Roots ENOXComponent are: " );
    
    for (List<IENOXObjectId> lInputPath : iRootObjectsPaths) {
    	List<String> lInstDbIdSet = new LinkedList<String>();
        List<String> lInstanceIdSet = new LinkedList<String>();
    	List<INavBus> lInputNavBusPath = new LinkedList<INavBus>();
        
    	// A lone component id is a root to expand. Any other path is an occurrence path whose
    	// instance ids sit at the odd positions. Example: [ref, inst, ref, inst, ref] yields the
    	// ids at positions 1 and 3.
    	if (lInputPath.size() ==1 && lInputPath.get(0) instanceof IENOXComponentId) 
        {
	      lRootPIds.add(lInputPath.get(0).getPublicId());
	      lRootIdsByDbId.put(lInputPath.get(0).getPublicId(),
	          lInputPath.get(0));
        } else {
           // instance ids are at the odd positions of the path
           for (int i = 0; i < lInputPath.size(); i++) {
                if (i % 2 != 0) {
                    String lNextInstanceDBId = lInputPath
                            .get(i).getPublicId();
                    lInstDbIdSet.add(lNextInstanceDBId);
                    lInstanceIdSet.add(lNextInstanceDBId);
                }     
            }
        // Added before the empty check, so every non-root input path gets an entry here.
        // lInstVectorPosition reads these entries back by position.
        lInstDbIdSets.add(lInstanceIdSet);
	      if (lInstDbIdSet.isEmpty()) {
	        continue;
	      }
	      mlogger.debug("\tlinstDbIdSet size\t\t\t\t\t" + lInstDbIdSet.size());
	      List<Oxid> lInputAlternateOxid;
			try {
				// A fresh frame context is taken for each path and shut down in finally, which
				// also runs on continue and break.
				lFrameContext = lMatrixDbContext.getFrameContext(); 
				lInputAlternateOxid = oxidService.getOxidsFromPids(lFrameContext, lInstDbIdSet);
			} catch (Exception e) {
				e.printStackTrace();
				ENOXError lError = new ENOXError();
			    lError.setFunctionalAction(ENOXDeclarations.sErrorRetrieveObject);
			    List<String> lIds = new ArrayList<String>();
			    for (IENOXObjectId id : lInputPath) {
			    	lIds.add(id.getPublicId());
			    }
			    lError.setObjectRelatedIdentifierPath(lIds);
			    lError.setMessage(e.getMessage());
			    ((ENOPSUContext) ciContext).addError(lError);
			    // With partial answer on, the failing path is skipped. Otherwise the loop stops,
			    // but the method still goes on and returns a result from the paths already read.
			    if (iExpandOptions != null && iExpandOptions.containsKey(ENOXDeclarations.Expand_PartialAnswer)
			 	        && (Boolean) iExpandOptions.get(ENOXDeclarations.Expand_PartialAnswer)) {
			 	      continue;
			 	    } else {
			 	      break;
			 	    }
			}
			finally
			{
				// free the context resources
				if (lFrameContext != null) {
					lFrameContext.shutdown(); 
				} 
			}

			lInputOxids.add(lInputAlternateOxid);

			for (Oxid elm : lInputAlternateOxid) {
				INavBusConnection lInputNavBusBranch = mNavBusProvider
					.createNavBusConnection(lMatrixDbContext, elm);
	            lInputNavBusPath.add(lInputNavBusBranch);
			}
			lInputNavBusOccurrences.add(lInputNavBusPath);
			// The key is the path list itself, and list hash codes depend on their elements, so
			// the list must not change after this put.
			lInputPathBranches.put(lInputNavBusPath, lInputPath);
			
			if (iExpandOptions != null && iExpandOptions.containsKey(ENOXDeclarations.RETRIEVE_3DShapesOf3DParts)) {
	            Map<List<IENOXObjectId>, Boolean> lRetrieveMap = (Map<List<IENOXObjectId>, Boolean>) iExpandOptions.get(ENOXDeclarations.RETRIEVE_3DShapesOf3DParts);
	            // Only true entries are copied, and a null value in the map would fail on
	            // unboxing.
	            if (lRetrieveMap.containsKey(lInputPath) && lRetrieveMap.get(lInputPath)) {

	              lRetrieve3DShapeOf3DParts.put(lInputNavBusPath, lRetrieveMap.get(lInputPath));
	            }
	          }
      }
    }
    // Root components given alone
    List<Oxid> lRootOxIds = new ArrayList<Oxid>();
    List<String> lRootFilterPIds = new ArrayList<String>();
    for (String lRootPid : lRootPIds) {
		try {
			lFrameContext = lMatrixDbContext.getFrameContext(); 

			Oxid lRoot = oxidService.getOxidFromPid(lFrameContext, lRootPid);
			// Filter roots are not expanded; they are returned as single node paths
			if (lRoot.getType().equalsIgnoreCase(ENOPSUDeclarations.OOTB_TYPE_FILTER)) {
				lRootFilterPIds.add(lRootPid);
				continue;
			}
			lRootOxIds.add(lRoot);
		} catch (Exception e) {
			e.printStackTrace();
			ENOXError lError = new ENOXError();
			lError.setFunctionalAction(ENOXDeclarations.sErrorRetrieveObject);
			List<String> lIds = new ArrayList<String>();
			lIds.add(lRootPid);
			lError.setObjectRelatedIdentifierPath(lIds);
			lError.setMessage(e.getMessage());
			((ENOPSUContext) ciContext).addError(lError);
			if (iExpandOptions != null && iExpandOptions.containsKey(ENOXDeclarations.Expand_PartialAnswer)
					&& (Boolean) iExpandOptions.get(ENOXDeclarations.Expand_PartialAnswer)) {
				continue;
			} else {
				break;
			}
		}
    	finally
		{
			// free the context resources
			if (lFrameContext != null) {
				lFrameContext.shutdown(); 
			} 
		}
	}
    for (Oxid lRootElmOxid : lRootOxIds) {
        INavBusObject lInputNavBusRoot  = mNavBusProvider
            .createNavBusObject(lMatrixDbContext, lRootElmOxid);
        List<INavBus> lInputNavBusPath = new ArrayList<INavBus>();
        lInputNavBusPath.add(lInputNavBusRoot);
        lInputNavBusOccurrences.add(lInputNavBusPath);
        
        String lRootPhysicalId = lRootElmOxid.getPhysicalid();
        if (!lLocalIdsByPId.containsKey(lRootPhysicalId)) {
            // Local ids are the map size taken before insertion, so they run "0", "1", "2"… in the
            // order objects are first met.
            String lNewId = Integer.toString(lLocalIdsByPId.size());
            lLocalIdsByPId.put(lRootPhysicalId, lNewId);

            String lType = lRootElmOxid.getType();
            Map<String, IENOXProperty> lProperties = new HashMap<String, IENOXProperty>();
            IENOXProperty lTypeProp = ENOXServicesProvider
                .createProperty(
                		ENOXDeclarations.sENOPSUModelName,
                    ciContext,
                    IENOXProperty.TYPE.STRING, ENOXDeclarations.sRealType,
                    lType,
                    IENOXProperty.FORMAT.STRING);
            lProperties.put(ENOXDeclarations.sRealType, lTypeProp);
            // lRootIdsByDbId is keyed by the public id given as input, but is looked up here by
            // the Oxid physical id. The node gets an input id only when the two match.
            lNodes.put(lNewId, new ENOXNode(lRootIdsByDbId.get(lRootPhysicalId), lNewId, lProperties));
            mlogger.trace("\t\t\t\t\t\t\tAdd Root to list of nodes ... size of node map is: " + lNodes.size());
        }
        
        // 3D shape option given for a root component alone
        if (null != iExpandOptions && iExpandOptions.containsKey(ENOXDeclarations.RETRIEVE_3DShapesOf3DParts)) {
            Map<List<IENOXObjectId>, Boolean> lRetrieveMap = (Map<List<IENOXObjectId>, Boolean>) iExpandOptions.get(ENOXDeclarations.RETRIEVE_3DShapesOf3DParts);
            // Rebuilds the single-component path so it can be looked up in the caller's map. The
            // lookup matches only when IENOXObjectId equality matches the caller's keys.
            IENOXObjectId lRootComponentId = ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, lRootPhysicalId);
            List<IENOXObjectId> lRootComponentPath = new ArrayList<IENOXObjectId>();
            lRootComponentPath.add(lRootComponentId);
            if (lRetrieveMap.containsKey(lRootComponentPath)) {
            	lRetrieve3DShapeOf3DParts.put(lInputNavBusPath, lRetrieveMap.get(lRootComponentPath));
            }
          }
    }
    
    // Config parameters (filter and static mapping) from the expand options
    if (iExpandOptions != null && iExpandOptions.containsKey(ENOAuthPrdConfigBase.CONFIG_FILTER)) {
    	mconfigFilter = (String)
    	iExpandOptions.get(ENOAuthPrdConfigBase.CONFIG_FILTER);
        }
        if (iExpandOptions != null && iExpandOptions.containsKey(ENOAuthPrdConfigBase.STATIC_MAPPING)) {
        	expandWithStaticMapping = (Boolean)
        iExpandOptions.get(ENOAuthPrdConfigBase.STATIC_MAPPING);
        }
    
    List<List<INavBus>> lOutputNavBusPaths = new ArrayList<List<INavBus>>();
    Map<String, Boolean> lExpandPathKeys = new HashMap<String, Boolean>();
    int lInstVectorPosition = 0;
    mlogger.debug("A_iExpandLevel=>:"+expandLevel); 
    mlogger.debug("     3-24-Prepare_Expand for each lInputNavBusOccurrence : lInputNavBusOccurrences");
    
    for (List<INavBus> lInputNavBusOccurrence : lInputNavBusOccurrences) {
    	INavBusTree lTree = null;
        // Every occurrence list is non-empty here, since get(0) picks the branch. At level 0
        // nothing is expanded.
        if(expandLevel ==0 &&  lInputNavBusOccurrence.get(0) instanceof INavBusObject) {
        	if (!isExpandUniquePaths) {
        		lOutputNavBusPaths.add(lInputNavBusOccurrence);
        	}
        	else {
        		// Nothing to expand for a root, only keep the path keys
        		ValidatePathNoDuplicate(ciContext,lInputNavBusOccurrence,lInputPathBranches,lExpandPathKeys,lLocalIdsByPId,lNodes);
        	}
        		
        }
        else if (expandLevel == 0 && lInputNavBusOccurrence.get(0) instanceof INavBusConnection) {
          // The occurrence is rebuilt as alternating objects and connections and checked against
          // the input ids. The exception is thrown outside the try, so partial answer does not
          // apply to it.
          if (!isExpandUniquePaths) {
        	List<INavBusObject> mNavBusPrefix = mPrdXCADOpenServices.getPrefixFromOccurences(lMatrixDbContext, lInputNavBusOccurrence);
          	INavBusObject mNavBusLeaf = mPrdXCADOpenServices.getLeafNodeFromOccurences(lMatrixDbContext, lInputNavBusOccurrence);
          	List<IENOXObjectId> iInputIdPath = lInputPathBranches.get(lInputNavBusOccurrence);
          	List<INavBus> mComputedPth= buildPathFromPrefixAndLeaf(mNavBusPrefix, mNavBusLeaf, lInputNavBusOccurrence);
          	if (builtPathIsValid(mComputedPth, iInputIdPath)) { 
          		lOutputNavBusPaths.add(mComputedPth);
          		}
          	 else {
                throw new Exception("Invalid Input Path");
              }
          }
          
          else {
              ValidatePathNoDuplicate(ciContext,lInputNavBusOccurrence,lInputPathBranches,lExpandPathKeys,lLocalIdsByPId,lNodes);
           }
        }
         else {    		
           mlogger.debug("      3-24-Begin_Expand each lInputNavBusOccurrence");             
           mlogger.debug("\t\t3-24--iExpandLevel=>:"+expandLevel);  
           int lExpandLevel = expandLevel;
           try {
           // A level of -1 is passed as 0 to the expand calls. A level of exactly 0 never reaches
           // this point, because the input path is then kept without expanding.
           if (expandLevel == -1) {
             lExpandLevel = 0;
           }
           if(lInputNavBusOccurrence.get(0) instanceof INavBusConnection) { 
           mlogger.debug("      3-24-Begin_Expand_Path ");
           mlogger.debug("      3-24-Expand_Path lExpandLevel=" + lExpandLevel);  
           List<String> lInstDbIdSet = lInstDbIdSets.get(lInstVectorPosition);
           mlogger.debug("3_26_expand_input instance Path # "+lInstVectorPosition+" : "+lInstDbIdSet);
           // expand the path
           if(!expandWithStaticMapping){
               mlogger.debug("3-28-expand-root-path-static mapping OFF- mconfigFilter=" + mconfigFilter);
           	// This call takes reference types before instance types, while the profile factory
           	// calls take instance types first.
           	lTree = mPrdXCADOpenServices.expandXCADProductStructure(lMatrixDbContext, lInputNavBusOccurrence, 
               		mconfigFilter,(short) lExpandLevel, "", "",
                       Arrays.asList(new String[] { ENOPSUDeclarations.OOTB_TYPE_VPMREFERENCE,
                       		ENOPSUDeclarations.OOTB_TYPE_VPMREPREFERENCE }),
                       Arrays.asList(new String[] { ENOPSUDeclarations.OOTB_TYPE_VPMINSTANCE,
                            ENOPSUDeclarations.OOTB_TYPE_VPMREPINSTANCE }));
           }
           else
           {
               mlogger.debug("   3-28-expand-root-path-static mapping ON --->");
               mlogger.debug("PrdExpandProfile lInputNavBusOccurrence size:" + lInputNavBusOccurrence.size());
               mlogger.debug("PrdExpandProfile lExpandLevel=" + lExpandLevel);
               mlogger.debug("PrdExpandProfile mconfigFilter=" + mconfigFilter); 
           	IExpandProfile lProductProfile = ProductBrowseProvider.getExpandProfileFactory().getProductExpandProfile(
                       (short) lExpandLevel, mconfigFilter, lInputNavBusOccurrence, "", "",
                       Arrays.asList(new String[] { ENOPSUDeclarations.OOTB_TYPE_VPMINSTANCE,
                       		ENOPSUDeclarations.OOTB_TYPE_VPMREPINSTANCE }),
                       Arrays.asList(new String[] { ENOPSUDeclarations.OOTB_TYPE_VPMREFERENCE,
                       		ENOPSUDeclarations.OOTB_TYPE_VPMREPREFERENCE }));
           	
           mlogger.debug("3-24-iProfile set staticMapping ON");
              // Duplicate prevention is turned off on the profile, so repeated occurrences stay in
              // the tree.
              IExpandProfile iProfile = ProductBrowseProvider.getExpandProfileFactory().disablePreventDuplicatesOptionOnExpandProfile(lProductProfile);
           	INavBusObject iLeafNode = mPrdXCADOpenServices.getLeafNodeFromOccurences(lMatrixDbContext, lInputNavBusOccurrence);

           mlogger.debug("   3-24-expand-rootpath:==>mPrdXCADOpenServices.expandXCADProductStructure(lMatrixDbContext, iLeafNode, null, iProfile)");
           // With static mapping on, the expand starts from the leaf object of the occurrence.
           // Only this branch collects occurrence ids through processOccurrences.
           lTree = mPrdXCADOpenServices.expandProductStructure(lMatrixDbContext, iLeafNode, null, iProfile);  
           mlogger.debug("   3-24-Expand-rootpath-result # of all object:"+lTree.getAll().size());
           mlogger.debug("   3-24-Expand-rootpath--result # of unique object:"+lTree.getNodeSet().size());
           mlogger.debug("    3-24-Begin process expand-rootpath-results"); 
           processOccurrences(lTree);
           mlogger.debug("    3-24-End of process expand-rootpath-results");
           mlogger.debug("      3-24-End of expand-root-path ");
           }
           // Advanced only for connection-first paths, which are the ones that have an entry in
           // lInstDbIdSets.
           lInstVectorPosition++;   
           }
           else {
               mlogger.debug("      3-24-Begin expand-a-root ");
               mlogger.debug("3-28-Expand a root-lExpandLevel="+lExpandLevel); 
               // When the caller asked for 3D shapes of 3D parts on this root, an explicit profile
               // is built. Otherwise the default expand is used.
               if (lRetrieve3DShapeOf3DParts.isEmpty() == false && lRetrieve3DShapeOf3DParts.containsKey(lInputNavBusOccurrence) && 
               lRetrieve3DShapeOf3DParts.get(lInputNavBusOccurrence)) {
               	// 3D shapes of 3D parts requested: expand the root without that filtering
               	IExpandProfile iProfile;
               	if(expandWithStaticMapping){
               	     mlogger.debug("  3-28-24-expand-a-root with static mapping ON   ");
               	     mlogger.debug("  3-28-iProfile mconfigFilter="+mconfigFilter);
               	     IExpandProfile lProductProfile = ProductBrowseProvider.getExpandProfileFactory().getProductExpandProfile(
               		     (short) lExpandLevel, mconfigFilter, null, "", "",
               		     Arrays.asList(new String[] { ENOPSUDeclarations.OOTB_TYPE_VPMINSTANCE,
               			     ENOPSUDeclarations.OOTB_TYPE_VPMREPINSTANCE }),
               		     Arrays.asList(new String[] { ENOPSUDeclarations.OOTB_TYPE_VPMREFERENCE,
               			     ENOPSUDeclarations.OOTB_TYPE_VPMREPREFERENCE }));

               	     mlogger.debug("  3-28-iProfile set staticMapping ON");
               	     iProfile = ProductBrowseProvider.getExpandProfileFactory().disablePreventDuplicatesOptionOnExpandProfile(lProductProfile);
               	}
               	else{
               	    mlogger.debug("  3-24-expand-a-root with static mapping OFF   ");
               	    mlogger.debug("  3-28-iProfile mconfigFilter="+mconfigFilter); 
               		iProfile = ProductBrowseProvider.getExpandProfileFactory().getProductExpandProfile(
               	    		(short) lExpandLevel, mconfigFilter, "", "",
               	                Arrays.asList(new String[] { ENOPSUDeclarations.OOTB_TYPE_VPMINSTANCE,
               	                		ENOPSUDeclarations.OOTB_TYPE_VPMREPINSTANCE }),
               	                Arrays.asList(new String[] { ENOPSUDeclarations.OOTB_TYPE_VPMREFERENCE,
               	                		ENOPSUDeclarations.OOTB_TYPE_VPMREPREFERENCE }));
               	}

            List<INavBusObject> iPrefix = mPrdXCADOpenServices.getPrefixFromOccurences(lMatrixDbContext,
                       lInputNavBusOccurrence);
         lTree = mPrdXCADOpenServices.expandProductStructure(lMatrixDbContext, (INavBusObject) lInputNavBusOccurrence.get(0),
                        iPrefix, iProfile);
         List<List<INavBus>> all_ocps = lTree.getOccurrences();

         if(all_ocps != null){
         mlogger.debug("3-24-expand-root all_ocps size:"+all_ocps.size());
    	        if(all_ocps.size() < 18){
    	        mlogger.debug("3-24-expand-root all_ocps:"+all_ocps.toString());	        
         }    
         }
         
         INavBusObject treeRoot = lTree.getTreeRoot();
         String root_id = ((IOxIdentifiable) treeRoot).getOxid().getId();
         mlogger.debug("3-28-tree root="+root_id);
         List<INavBusConnection> root_children = treeRoot.listChildren();
         mlogger.debug("3-28-tree size="+root_children.size());
         
         
         mlogger.debug("  3-24-Begin process expand-root results   ");
              processOccurrences(lTree);
         mlogger.debug("    3-24-End of process expand-root-results");

         mlogger.debug("      3-24-End of expand-a-root-deactivate 3DShape of 3DPart filtering");
               }
               else {
               // default expand, 3D shapes of 3D parts are filtered
               lTree = mPrdXCADOpenServices.expandXCADProductStructure(lMatrixDbContext, lInputNavBusOccurrence, 
       	    		mconfigFilter, lExpandLevel);
               mlogger.debug("      3-24-End of expand-a-root-activate 3DShape of 3DPart filtering ");
               }
               }
           } catch (Exception e) {
               mlogger.debug("3-28-ENOAuthPrdConfigExpandservices.ightExpandInContext error:" + e.getMessage());
               e.printStackTrace();
               // With partial answer on, the error is recorded with the physical ids of the
               // occurrence, and continue skips turning this tree into paths. Otherwise the
               // exception propagates.
               if (iExpandOptions != null && iExpandOptions.containsKey(ENOXDeclarations.Expand_PartialAnswer)
                       && (Boolean) iExpandOptions.get(ENOXDeclarations.Expand_PartialAnswer)) {
                   ENOXError lError = new ENOXError();
                   lError.setFunctionalAction(ENOXDeclarations.sErrorExpandPruductStructure);
                   lError.setMessage(e.getMessage());
                   List<String> lIds = new ArrayList<String>();
                   for (INavBus lElement : lInputNavBusOccurrence) {
                       lIds.add(((IOxIdentifiable) lElement).getOxid().getPhysicalid());
                   }
                   lError.setObjectRelatedIdentifierPath(lIds);
                   ((ENOPSUContext) ciContext).addError(lError);
                   continue;
               }
               throw e;
           } finally {
               // Runs after every occurrence, including skipped ones, so the profiler is stopped
               // and logged once per loop pass.
               if (lProfiler != null) {
                   lProfiler.stop().log();
               }
           }

        if (lTree != null) {
            INavBusObject lRootNavBusObject = lTree.getTreeRoot();
            if (lRootNavBusObject != null) {
            List<INavBus> lRootPath = new ArrayList<INavBus>();
            lRootPath.add(lRootNavBusObject);

            String lRootObjectId = ((IOxIdentifiable) lRootNavBusObject).getOxid().getId();
            Set<String> lVisited = new HashSet<String>();
            // In non-unique mode, full INavBus paths are kept and turned into local ids
            // afterwards. In unique mode, path keys are written straight into lExpandPathKeys.
            if(!isExpandUniquePaths){
            lVisited.add(lRootObjectId);
            lOutputNavBusPaths.addAll(CompletePathsWithChildren(lRootNavBusObject, lRootPath, lVisited));
            }
            else {
            String lEmptyPrefix = "";
            CompletePathsWithChildrenNoDuplicate(ciContext, lRootNavBusObject, lEmptyPrefix, lEmptyPrefix, lVisited, lExpandPathKeys, lLocalIdsByPId, lNodes);
            }
            }
            else{
      		  mlogger.debug("Tree root is null. For example 3DShape of 3DPart which is filtered.");
      	    }
        }
        }
        mlogger.debug("      3-24-End each lInputNavBusOccurrence");
    }

      mlogger.debug("      3-24-END for (List<INavBus> lInputNavBusOccurrence : lInputNavBusOccurrences ){}");
      
      if(!isExpandUniquePaths){
      
        mlogger.debug("3-28- !isExpandUniquePaths start ");
        for (List<INavBus> lNavBusPath : lOutputNavBusPaths) {
          // Each INavBus becomes its local id in path order. A node is created the first time a
          // physical id is seen.
          String[] lIds = new String[lNavBusPath.size()];
          int index = 0;
          StringBuffer lPathTrace = new StringBuffer("");
          for (INavBus lElement : lNavBusPath) {
            Oxid lElementOxid = ((IOxIdentifiable) lElement)
                .getOxid();
            if(lElementOxid == null)
            {
            	throw new Exception("Cannot get Oxid for INavBus " + lElement);
            }
            String lPhysicalId = lElementOxid.getPhysicalid();
            if (mlogger.isDebugEnabled()) {
                lPathTrace.append(lPhysicalId + " | ");
            }

            if (!lLocalIdsByPId.containsKey(lPhysicalId)) {
              String lNewId = Integer.toString(lLocalIdsByPId.size());
              lLocalIdsByPId.put(lPhysicalId, lNewId);

              String lType = lElementOxid.getType();
              Map<String, IENOXProperty> lProperties = new HashMap<String, IENOXProperty>();
              IENOXProperty lTypeProp = ENOXServicesProvider
                  .createProperty(
                  	ENOXDeclarations.sENOPSUModelName,
                      ciContext,
                      IENOXProperty.TYPE.STRING, ENOXDeclarations.sRealType,
                      lType,
                      IENOXProperty.FORMAT.STRING);
              lProperties.put(ENOXDeclarations.sRealType, lTypeProp);
              
              IENOXObjectId lElementObjectId = ENOXServicesProvider.createObjectId(
            		  ENOXDeclarations.sENOPSUModelName, ciContext, lElement);
              lNodes.put(lNewId, new ENOXNode(lElementObjectId, lNewId,
                  lProperties));

            }

            lIds[index++] = lLocalIdsByPId.get(lPhysicalId);

          }

          if (mlogger.isDebugEnabled()) {
              mlogger.debug("3-28-Path: " + lPathTrace.toString());
          }

          ENOXPath mENOXPath = new ENOXPath(
              lIds);

          // A new path is dropped when an existing path starts with it, whether equal or longer. A
          // new path that extends an existing one is added, and that shorter one is removed. Only
          // the last shorter prefix found in the scan is removed. Example: with [0,1,2] stored,
          // [0,1] is dropped, while [0,1,2,3,4] is added and [0,1,2] removed.
          if (lPaths.isEmpty()) {

            lPaths.add(mENOXPath);
          } else {
            IENOXPath mPathToRemove = null;
            IENOXPath mPathToAdd = null;

            for (IENOXPath mExistingPath : lPaths) {
              List<String> mExistingIds = Arrays.asList(mExistingPath
                  .getPathLocalIdentifiers());

              List<String> mNewIds = Arrays.asList(mENOXPath
                  .getPathLocalIdentifiers());
              if (mExistingIds.size() >= mNewIds.size()) {
                if (mExistingIds.subList(0, mNewIds.size()).equals(
                    mNewIds)) {
                  //exist one like the the same or bigger longer
                  mPathToAdd = null;
                  break;
                } else {
                  mPathToAdd = mENOXPath;
                }
              } else {
                //check is existing is short and one new is longer
                if (mNewIds.subList(0, mExistingIds.size()).equals(
                    mExistingIds)) {
                  //is short one ==> add
                  mPathToAdd = mENOXPath;
                  //is short one ==> remove small one
                  mPathToRemove = mExistingPath;
                } else {
                  mPathToAdd = mENOXPath;
                }
              }

            }
            if (null != mPathToAdd) {
              lPaths.add(mPathToAdd);
            }
            if (null != mPathToRemove) {
              lPaths.remove(mPathToRemove);
            }
          }
        }
      }
        // Each filter root gets its own single node path, typed ENOStrRefinementSpecification
        for (String lFilterPId : lRootFilterPIds) 
        {
        	int index = 0;
	        String[] lIds = new String[1];
	        if (!lLocalIdsByPId.containsKey(lFilterPId)) {
	            String lNewId = Integer.toString(lLocalIdsByPId.size());
	            lLocalIdsByPId.put(lFilterPId, lNewId);

	            Map<String, IENOXProperty> lProperties = new HashMap<String, IENOXProperty>();
	            IENOXProperty lTypeProp = ENOXServicesProvider
	                .createProperty(
	                ENOXDeclarations.sENOPSUModelName,
	                    ciContext,
	                    IENOXProperty.TYPE.STRING, ENOXDeclarations.sRealType,
	                    "ENOStrRefinementSpecification",
	                    IENOXProperty.FORMAT.STRING);
	            lProperties.put(ENOXDeclarations.sRealType, lTypeProp);
	            IENOXObjectId lFilterId = ENOXServicesProvider.createObjectId(ENOXDeclarations.sENOPSUModelName,ciContext, new String[] {lFilterPId})[0];
	            lNodes.put(lNewId, new ENOXNode(lFilterId,lNewId,lProperties));
	            if (mlogger.isDebugEnabled()) {
		            mlogger.debug("  3-28-filter\tAdd new node with physical id: " + lFilterPId + ", local id: " + lNewId + " and type: ENOStrRefinementSpecification");
		            mlogger.debug("\t 3-28-filter   Size of node map is: " + lNodes.size());
        		}
        	}
        	lIds[index++] =lLocalIdsByPId.get(lFilterPId);
	        lPaths.add(new ENOXPath(lIds));    	
        }
      if(isExpandUniquePaths){
    	  mlogger.debug("3-28- isExpandUniquePaths without DUP :==> ");
    	  int mPathCount = 0;
      	// Only keys still flagged true become paths, because a false key has been extended by a
      	// longer one. A key "0|1|2" splits into the local ids ["0","1","2"]. Path order follows
      	// HashMap key order and is not fixed.
      	for (String mKeypath : lExpandPathKeys.keySet()) {
      		if(lExpandPathKeys.get(mKeypath))
      		{
      			mPathCount++;
      			String[] instancePathEntries = mKeypath.split("\\|");
      			if (mlogger.isDebugEnabled()) {
      			    mlogger.debug("  3-24-unique  Path " + Integer.toString(mPathCount) + ": " + instancePathEntries.toString());
      			}
      			lPaths.add(new ENOXPath(instancePathEntries));
      		}
      		
      	}
      } 
      // The create global result
      ArrayList<IENOXNode> lValues = new ArrayList<IENOXNode>(lNodes
          .values());

      ENOXExpandResult lExpandResult = new ENOXExpandResult(lValues, lPaths);
      if (mlogger.isDebugEnabled()) {

        mlogger
            .debug("\t\t\t\t\t#### Exit ENOAuthPrdConfigExpandServices::lightExpandInContext.");
        mlogger.debug("\t\t\t\t\t\tGlobal number of nodes found : "
            + lNodes.size());
        mlogger.debug("\t\t\t\t\t\tGlobal number of paths found : "
            + lPaths.size());
      }

      return lExpandResult;
  }

	/**
	 * Returns the occurrence ids collected by the expands, one id list per occurrence path.
	 */
	public List<List<String>> getEntityRelOccurences() {
		mlogger.debug("   getEntityRelOccurences called!  ");  
		return entityRelOccurences;
	}
  
  /**
* Builds a path from a prefix, a leaf and an input path
*
* @param iPathPrefix
* {@link List} of {@link INavBusObject} The path prefix
* @param iPathSuffix
* {@link INavBusObject} The path leaf
* @param iInputPath
* {@link List} of {@link INavBus} The original input path
* @return {@link List} of {@link INavBus} The new path
*/
private List<INavBus> buildPathFromPrefixAndLeaf(List<INavBusObject> iPathPrefix, INavBusObject iPathSuffix, List<INavBus> iInputPath) throws Exception
 {
	mlogger.debug("\tbuildPathFromPrefixAndLeaf called ");
  LinkedList<INavBus> mResultPath = new LinkedList<INavBus>();
  // The prefix holds n objects, and the connections come from iInputPath at the same index, giving
  // a path of 2n-1 elements. Example: prefix [A,B,C], input [c1,c2] and leaf C give [A,c1,B,c2,C].
  // The prefix must not be empty, and iInputPath needs at least n-1 elements.
  for (int iPathElementIndex = 0; iPathElementIndex < iPathPrefix.size() - 1; iPathElementIndex++) 
  {
    // Prefix contains returned INavBusObject, but not connections so we add the connection from the
    // input path
	    mResultPath.add(iPathPrefix.get(iPathElementIndex));
	    mResultPath.add(iInputPath.get(iPathElementIndex));
  }
  // The last prefix object must be the leaf itself, otherwise the whole path is rejected.
  if (!iPathPrefix.get(iPathPrefix.size() - 1).equals(iPathSuffix)) {
  throw new Exception("Invalid input path");
  }
  mResultPath.add(iPathSuffix);
  return mResultPath;
}
/**
* Utility function to check the validity of a built path. The path is valid if and only if it has
* the size of the input path and each of its elements has the physical id of the matching input id.
*
* @param iPath
* {@link List} of {@link INavBus} The path to check
* @param iInputPathOfOccurence
* {@link List} of {@link IENOXObjectId} The "original input path".
* @return {@link boolean} true if the path is valid false otherwise
*/
private boolean builtPathIsValid(List<INavBus> iPath, List<IENOXObjectId> iInputPathOfOccurence) 
{
		mlogger.debug("\tbuiltPathIsValid called ");
	boolean mPathValidationResult = true;
		  if (iPath.size() != iInputPathOfOccurence.size())
		  {
		    return false;
		  }
		  for (int i = 0; i < iPath.size(); i++) 
		  {
		    INavBus pathElement = iPath.get(i);
		    IENOXObjectId inputPathElementId = iInputPathOfOccurence.get(i);
		    String pathElementId = ((IOxIdentifiable) pathElement).getOxid().getPhysicalid();
		    if (!pathElementId.equals(inputPathElementId.getPublicId())) 
		    {
		      mPathValidationResult = false;
		      break;
		    }
		  }
		  return mPathValidationResult;
	}
	
	/**
* Utility function to add an element to an existing list of nodes
*
* @param ciContext
* {@link IENOXContext} context
* @param iElement {@link INavBus} The element to convert into a node
* @param iLocalIdsById {@link Map} of {@link String} - {@link String} Map of local ids (String) indexed by ids
* @param iNodes {@link Map} of {@link String} - {@link IENOXNode} Map of nodes indexed by local ids
*/
	private void addNode(IENOXContext ciContext, INavBus iElement, Map<String, String> iLocalIdsById, Map<String, IENOXNode> iNodes)
			throws Exception {
		mlogger.debug("3-24-addNode called");
		
		Oxid lElementOxid = ((IOxIdentifiable) iElement).getOxid();
		String lElementId = lElementOxid.getId();
		
		// Callers may already have registered the id, in which case the existing local id is
		// reused.
		if (!iLocalIdsById.containsKey(lElementId)) 
		{
			iLocalIdsById.put(lElementId, Integer.toString(iLocalIdsById.size()));
		}
		
		String localElementId = iLocalIdsById.get(lElementId);	
		if (!iNodes.containsKey(localElementId)) 
		{

			String lType = lElementOxid.getType();
			Map<String, IENOXProperty> lProperties = new HashMap<String, IENOXProperty>();
			IENOXProperty lTypeProp = ENOXServicesProvider.createProperty( 
					ENOXDeclarations.sENOPSUModelName, 
					ciContext,
					IENOXProperty.TYPE.STRING, 
					ENOXDeclarations.sRealType, 
					lType, 
					IENOXProperty.FORMAT.STRING);
			lProperties.put(ENOXDeclarations.sRealType, lTypeProp);
			IENOXObjectId lElementObjectId = ENOXServicesProvider.createObjectId(ENOXDeclarations.sENOPSUModelName, ciContext, iElement);
			iNodes.put(localElementId, new ENOXNode(lElementObjectId, localElementId, lProperties));
			
			  if (mlogger.isDebugEnabled())
			  {
			      mlogger.debug("                         Add new node with physical id: " + lElementId + ", local id: " + localElementId + " and type: "+ lType);
				  mlogger.debug("                         Size of node map is: " + iNodes.size());
			  }
		}
	}	
	/**
* Builds all paths from the given object down to the leaves of its children tree. An object
* already visited on the current path ends that path.
*
* @param iObject
* {@link INavBusObject} The node from which we want the children
* @param iPath
* {@link List} of {@link INavBus} The current Path to construct
* @param iVisited
* {@link Set} of visited objects during process
* @return {@link List} of paths (of {@link INavBus})
*/
	private List<List<INavBus>> CompletePathsWithChildren(INavBusObject iObject, List<INavBus> iPath, Set<String> iVisited) throws Exception
	{
		List<List<INavBus>> iResultPaths = new ArrayList<List<INavBus>>();

		if (iObject != null){
			List<INavBusConnection> lChildren = iObject.listChildren();

			if ((lChildren != null) && (lChildren.size() > 0)) 
				{

				for (INavBusConnection iNavChild : lChildren) 
				{
					INavBusObject iNextObject = iNavChild.getTo();
					// Build the next path
					List<INavBus> iNextPath = new ArrayList<INavBus>();
					iNextPath.addAll(iPath);
					iNextPath.add(iNavChild);
					iNextPath.add(iNextObject);

					String iNextObjectPid = ((IOxIdentifiable) iNextObject).getOxid().getPhysicalid();

					// The repeated object closes the path here, so a cycle yields a finite path.
					if (iVisited.contains(iNextObjectPid)) 
						{
						iResultPaths.add(iNextPath);
						continue;
						}

					// A copy is made so that only the current branch counts as visited.
					Set<String> iNextVisited = new HashSet<String>();
					iNextVisited.addAll(iVisited);
					iNextVisited.add(iNextObjectPid);
					iResultPaths.addAll(CompletePathsWithChildren(iNextObject, iNextPath, iNextVisited));
				}
			}
			// end branch case --> the path is complete
			else 
				{
				// A leaf returns the incoming list itself rather than a copy.
				iResultPaths.add(iPath);
				}
		}

		// no object: the path is kept as it is
		else
		{
			iResultPaths.add(iPath);

		}
		return iResultPaths;

	}
	/**
	* Builds the keys of all paths from the given object down to its leaves, without duplicates.
	* A key is made of the local ids of the path elements; a path key is set to false once a
	* longer path extends it.
	*
	* @param ciContext {@link IENOXContext} context
	* @param iObject {@link INavBusObject} The node from which we want the children
	* @param iPathKeyPrefix {@link String} The key of the path ending at the parent object
	* @param iPathPrefix {@link String} The key of the previous part of the path, ending with the connection
	* @param iVisited {@link Set} of {@link String} List of visited objects during process
	* @param iPathExpandMapper {@link Map} of {@link String} - {@link Boolean} The newly created path keys are stored inside
	* @param iLocalIdsById {@link Map} of {@link String} - {@link String} Map of local ids (String) indexed by ids
	* @param iNodes {@link Map} of {@link String} - {@link IENOXNode} Map of nodes indexed by local ids
	*/
	private void CompletePathsWithChildrenNoDuplicate(IENOXContext ciContext, INavBusObject iObject, String iPathKeyPrefix, String iPathPrefix,
	    Set<String> iVisited, Map<String, Boolean> iPathExpandMapper, Map<String, String> iLocalIdsById, Map<String, IENOXNode> iNodes)
	    throws Exception
	{
		mlogger.debug("\tCompletePathsWithChildrenNoDuplicate called");
		
		if (iObject != null)
		{
			String lRootId = ((IOxIdentifiable) iObject).getOxid().getId();
			// A root component is registered earlier by physical id; its local id is reused
			String lRootPid = ((IOxIdentifiable) iObject).getOxid().getPhysicalid();

			if (!iLocalIdsById.containsKey(lRootId)) 
			{
				iLocalIdsById.put(lRootId, iLocalIdsById.containsKey(lRootPid) ? iLocalIdsById.get(lRootPid) : Integer.toString(iLocalIdsById.size()));
			}

			String localElementId = iLocalIdsById.get(lRootId);

			// Done before the children check, so objects on every path have a node even when their
			// subtree is not visited.
			addNode(ciContext, iObject, iLocalIdsById, iNodes); // Important, should be created even if filtered out (since for examples sub paths from input can be filtered out)
			
			// Object ids are appended bare and connection ids are wrapped in '|', so the key root
			// 0, connection 1, object 2 reads "0|1|2".
			String newPrefixPath = iPathPrefix + localElementId;
			// The first time a key is seen, the parent's key is flagged false and the new one
			// true. Example: "0" becomes false once "0|1|2" is stored, so only leaf-ending keys
			// stay true.
			if (!iPathExpandMapper.containsKey(newPrefixPath)) {                // New unique pth encountered
				if (iPathExpandMapper.containsKey(iPathKeyPrefix)) {            // Now path [iPathKeyPrefix] deprecated
					   iPathExpandMapper.put(iPathKeyPrefix, false);            // Set flag false for deprecated pth [iPathKeyPrefix]
			         }
				   iPathExpandMapper.put(newPrefixPath, true);                  // New created pth [newPrefixPath]
	         }
			
			List<INavBusConnection> lChildren = iObject.listChildren();
			// The visited check comes after the key is stored, so a revisited object still ends a
			// path but is not expanded again. Each child branch gets its own copy of the visited
			// set, so siblings do not block each other.
			if ((lChildren != null) && (lChildren.size() > 0) && (!iVisited.contains(lRootId))) 
			{
				Set<String> iNextVisited = new HashSet<String>();
				iNextVisited.addAll(iVisited);
				iNextVisited.add(lRootId);

				for (INavBusConnection iNavChild : lChildren) 
				{
					Oxid lChildOxid = ((IOxIdentifiable) iNavChild).getOxid();
					String lChildOxidId = lChildOxid.getId();
					
					if (!iLocalIdsById.containsKey(lChildOxidId)) 
					{
						iLocalIdsById.put(lChildOxidId, Integer.toString(iLocalIdsById.size()));
					}
							
					String lChildId = iLocalIdsById.get(lChildOxidId);

					addNode(ciContext, iNavChild, iLocalIdsById, iNodes); // Important should be created even if filtered out (since for examples sub paths from input can be filtered out)

					// The child key continues the parent's object key with the connection wrapped
					// in '|'. Example: "0" plus connection 1 gives "0|1|".
					String lChildPrefix = iPathPrefix + localElementId + "|" + lChildId + "|";
					CompletePathsWithChildrenNoDuplicate(ciContext, iNavChild.getTo(), newPrefixPath, lChildPrefix, iNextVisited, iPathExpandMapper, iLocalIdsById, iNodes);

				}
			}
		}
	}
	/**
	* Builds the full path of an input occurrence, checks it against the input ids and stores the
	* keys of its object-ending sub paths; a key is set to false once a longer path extends it.
	*
	* @param ciContext {@link IENOXContext} context
	* @param iInputPath {@link List} of {@link INavBus} The input occurrence
	* @param iInputPathBranches {@link Map} The input id paths indexed by input occurrence
	* @param iPathExpandMapper {@link Map} of {@link String} - {@link Boolean} The newly created path keys are stored inside
	* @param iLocalIdsById {@link Map} of {@link String} - {@link String} Map of local ids (String) indexed by ids
	* @param iNodes {@link Map} of {@link String} - {@link IENOXNode} Map of nodes indexed by local ids
	*/
	private void ValidatePathNoDuplicate(IENOXContext ciContext, List<INavBus> iInputPath, Map<List<INavBus>, List<IENOXObjectId>> iInputPathBranches,
		    Map<String, Boolean> iPathExpandMapper, Map<String, String> iLocalIdsById, Map<String, IENOXNode> iNodes)
		    throws Exception
	{
		mlogger.debug("\tValidatePathNoDuplicate called ");
		List<INavBus> iComputedPath = null;
		 // Paths given from an instance are rebuilt from the prefix and the leaf of the occurrence
		 if(iInputPath.get(0) instanceof INavBusObject)
		 {
			 iComputedPath =iInputPath;
		 }
		 else if (iInputPath.get(0) instanceof INavBusConnection)
		 {
			List<INavBusObject> mNavBusPrefix = mPrdXCADOpenServices.getPrefixFromOccurences(((ENOPSUContext) ciContext).getSecondaryContext(), iInputPath);
		  	INavBusObject mNavBusLeaf = mPrdXCADOpenServices.getLeafNodeFromOccurences(((ENOPSUContext) ciContext).getSecondaryContext(), iInputPath);
		  	List<IENOXObjectId> iInputIdPath = iInputPathBranches.get(iInputPath);
		    iComputedPath= buildPathFromPrefixAndLeaf(mNavBusPrefix, mNavBusLeaf, iInputPath);
		    if (!builtPathIsValid(iComputedPath, iInputIdPath)) { 
		           throw new Exception("Invalid Input Path");
		    }			
		 }
		 String formerPrefixPath = "";
		 String newPrefixPath = "";
		 String iPathPrefix = "";
		
		  for (int i = 0; i < iComputedPath.size(); i++) 
		  {
			  INavBus lElement = iComputedPath.get(i);
			  
		 
			Oxid lElementOxid = ((IOxIdentifiable) lElement).getOxid();
			String lElementId = lElementOxid.getId();
			// A root component is registered earlier by physical id; its local id is reused
			String lElementPid = lElementOxid.getPhysicalid();
			
			if (!iLocalIdsById.containsKey(lElementId)) 
			{
				iLocalIdsById.put(lElementId, iLocalIdsById.containsKey(lElementPid) ? iLocalIdsById.get(lElementPid) : Integer.toString(iLocalIdsById.size()));
			}
			
			String localElementId = iLocalIdsById.get(lElementId);	
			
			addNode(ciContext, lElement, iLocalIdsById, iNodes);
			
			// Objects are at even positions; connections are wrapped between '|'
			if(i % 2 == 0)
			{
				newPrefixPath = iPathPrefix + localElementId;
			}
			else
			{
				newPrefixPath = iPathPrefix + "|" + localElementId + "|";
			}
			
			// Only object-ending prefixes become keys. The previous object-ending key is flagged
			// false when a longer one is added, so for [A,c,B] only "0|1|2" stays true.
			if((i % 2 == 0) && !iPathExpandMapper.containsKey(newPrefixPath))	{                    // New unique pth encountered
				if (iPathExpandMapper.containsKey(formerPrefixPath)) {               					// Now path [formerPrefixPath] deprecated
					iPathExpandMapper.put(formerPrefixPath, false);               						// Set flag false for deprecated pth [formerPrefixPath]
			         }																			
				iPathExpandMapper.put(newPrefixPath, true);                  							// New created pth [newPrefixPath]
	         }
			iPathPrefix = newPrefixPath;	
			if(i % 2 == 0)
			{
				formerPrefixPath = newPrefixPath;				
			}
		  }								
	}
	// Stores the occurrence ids, returned by getEntityRelOccurences
			private void setEntityRelOccurence(List<List<String>> iIds) {
				// Appends, so ids from every expand in every call accumulate.
				mlogger.debug("3-26-add ocps:"+iIds.size());
				entityRelOccurences.addAll(iIds);
				}
  
	
	// Collects the ids (from, instance, to) of every occurrence path of the tree
	private void processOccurrences(INavBusTree lTree) {
		   
	       try{
	           List<List<INavBus>> all_ocps = lTree.getOccurrences();
	           mlogger.debug("3-24-processOccurrencesa all_ocps size:"+all_ocps.size());
	           INavBusObject treeRoot = lTree.getTreeRoot();
	           String rootId = ((IOxIdentifiable)treeRoot).getOxid().getId();
	           mlogger.debug("3-24-root pid:"+rootId);
	           mlogger.debug("3-24-root-children size="+treeRoot.listChildren().size());
	           List<List<String>> rootOcc_ids = new ArrayList<List<String>>();	      
	           mlogger.debug("3-24-start-process-I-I-I..");
	           int pathIndex = 0;
	           for (List<INavBus> ocpPth : all_ocps){
	               mlogger.debug("3-24-path #"+pathIndex+"=>size:"+ocpPth.size());
	               List<String> ocpsId = new ArrayList<String>();
	               for (INavBus ocpElement : ocpPth){
	                   INavBusConnection ocp = (INavBusConnection) ocpElement;
	                   String ocpId = ((IOxIdentifiable)ocp).getOxid().getId();
	                   String ocpfromId = ((IOxIdentifiable)ocp.getFrom()).getOxid().getId();
	                   String ocptoId = ((IOxIdentifiable)ocp.getTo()).getOxid().getId();
	                   // Detail is logged only for the first nine paths.
	                   if(pathIndex < 9){
	                   mlogger.debug("3-24-instance:"+ocpId);
	                   mlogger.debug("3-24-instance from:"+ocpfromId);
	                   mlogger.debug("3-24-instance to:"+ocptoId);
	                   }

	                   if(!ocpsId.contains(ocpfromId)){
	                       ocpsId.add(ocpfromId);
	                   }
	                   if(!ocpsId.contains(ocpId)){
	                       ocpsId.add(ocpId);
	                   }
	                   if(!ocpsId.contains(ocptoId)){
	                       ocpsId.add(ocptoId);
	                   }

	               }
	               if(pathIndex < 9){
	               mlogger.debug("3_26_add occurrence:"+ocpsId.toString());
	               }
	               rootOcc_ids.add(ocpsId);

	              pathIndex++;
	           }
	           mlogger.debug("3-24-End of-process-I-I-I..");
	           if(!rootOcc_ids.isEmpty()){
	               setEntityRelOccurence(rootOcc_ids);

	               if(rootOcc_ids.size() < 9){
	                   mlogger.debug("3_26_occurrences_created: "+rootOcc_ids.toString());
	               }else{
	                   mlogger.debug("3_26_occurrences_created: "+rootOcc_ids.size());
	               }
	           }
	       }catch(Exception e){
	           mlogger.error(e.getMessage());
	       }
	     
	    }

}
