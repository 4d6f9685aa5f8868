/*
 * Applies a batch of structure edits to product instances through the authoring services, all
 * inside one transaction that the constructor opens and updateStructure always ends and closes.
 * updateStructure reads the wrappers grouped by action and runs them in a fixed order: create,
 * replace, update, delete, then a tree-order pass over created and updated wrappers. Each private
 * step builds maps keyed by correlation id, makes one bulk service call, and checks the returned
 * ids per wrapper, writing the resulting public instance id back into the wrapper and adding it to
 * the caller's result list. Any failure aborts the whole transaction, so one instance of this
 * class serves a single updateStructure call.
 */
package com.lanvebex.enoauth.ps.services;

import com.lanvebex.enoauth.ps.utils.ENOInstanceWrapper;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyExceptions;
import com.lanvebex.enoauth.ps.utils.ENOPartSupplyResourceHandler;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXXCADAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.utility.ENOXAuthoringServicesProvider;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXRelationType;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class call ENOXServices to update structure according to user actions
 * 
 *
 */
public class ENOUpdateStructureServices
{
	
    /**
     * The context, the matrix context and both service handles are set once by the constructor and
     * shared by every step of updateStructure; after updateStructure returns or throws, the
     * context is closed and cannot be reused.
     */
    IENOXContext enoxContext = null;
    matrix.db.Context matrixContext = null;
    IENOXAuthoringServices enoxAuthoringServices = null;
    IENOXXCADAuthoringServices enoxcadAuthoringServices = null;
    
	/**
	 * Both service handles are requested at interface level "v3" for the same model, and the
	 * context is initialised as a non-XCAD context, opened and put into a transaction before the
	 * constructor returns, so a failure in any of these steps leaves no usable object.
	 */
	public ENOUpdateStructureServices(matrix.db.Context matrixContext) throws Exception 
    {
        enoxAuthoringServices = ENOXAuthoringServicesProvider.getENOXProductAuthoringServices("v3", ENOXDeclarations.sENOPSUModelName);
        enoxcadAuthoringServices = ENOXAuthoringServicesProvider.getENOXXCADAuthoringServices("v3", ENOXDeclarations.sENOPSUModelName);
        this.matrixContext = matrixContext; 
        enoxContext = ENOXServicesProvider.getENOXContext(ENOXDeclarations.sENOPSUModelName);  
		Map<String,Object> contextOptions = new HashMap<String,Object>();	
		contextOptions.put(ENOXDeclarations.sIsXCADContext, false); 
		
		// init ENOXContext with the matrix context.  
		enoxContext.init(matrixContext,contextOptions); 
			
		// Open ENOXContext.
		enoxContext.open(true);
		
		// Start transaction on ENOXContext.
		enoxContext.startTransaction(true,null);
    }
	
	/**
	 * Updates user structure
	 * 
	 * @param wrappersByAction
	 *            List of wrappers to manage indexed by action
	 *            ("existing"/"create"/"replace"/"update"/"delete").
	 * @param resultList
	 *            List to fill with created/updated/replaced/deleted wrappers.
	 *            Wrappers will be filled with instanceId.
	 * @throws Exception
	 *             If operation fails.
	 */
	public void updateStructure(Map<String, List<ENOInstanceWrapper>> wrappersByAction,
	        List<ENOInstanceWrapper> resultList) throws Exception
	{
	      // Steps run in a fixed order: replaced wrappers can join the update list, and created
	      // and updated wrappers must already hold their instance ids before the reorder pass uses
	      // them.
	      try {
	    	  // A missing key in the map simply skips that action; an empty list still reaches its
	    	  // step and makes a bulk call with empty maps.
	    	  List<ENOInstanceWrapper> createList = wrappersByAction.get("create");
	    	  List<ENOInstanceWrapper> updateList = wrappersByAction.get("update");
	    	  List<ENOInstanceWrapper> replaceList = wrappersByAction.get("replace");
	    	  List<ENOInstanceWrapper> deleteList = wrappersByAction.get("delete");
	    	  List<ENOInstanceWrapper> existingList = wrappersByAction.get("existing");
	    	  
	    	  // Only created and updated wrappers are reordered; replaced-only and deleted
	    	  // wrappers never enter this list.
	    	  List<ENOInstanceWrapper> reorderList = new ArrayList<ENOInstanceWrapper>();
	    	  if (createList != null)
	    	  {
	    		  createInstances(createList, resultList);
	    		  reorderList.addAll(createList);
	    	  }
	    	  if (replaceList != null)
	    	  {
	    		  // Replacement runs before update because a replaced wrapper that also carries
	    		  // title, description, position, order or user mapping is then sent through
	    		  // updateInstances using the new instance id that replaceInstances stored in it.
	    		  replaceInstances(replaceList, resultList);
	    		  // Add wrappers to updateList if some updates are expected
	    		  for (ENOInstanceWrapper wrapper: replaceList)
	    		  {
	    			  String title = wrapper.getTitle();
		        	  String description = wrapper.getDescription();
		        	  String position[] = wrapper.getPosition();
		        	  String treeOrder = wrapper.getOrder();
		        	  Map<String, String> userMapping = wrapper.getUserMapping();
		        	  // Any one non-null field is enough; for example a replaced wrapper with only
		        	  // an order value is updated so its order property is applied.
		        	  if (title != null || description != null || position != null || treeOrder != null || userMapping != null)
		        	  {
		        		  // When the caller's map already holds an "update" list, the replaced
		        		  // wrappers are appended to that same list object.
		        		  if (updateList == null) updateList = new ArrayList<ENOInstanceWrapper>();
		        		  updateList.add(wrapper);
		        	  }
	    		  }
	    	  }
	    	  if (updateList != null)
	    	  {
	    		  // A replaced wrapper that passes through here is already in resultList, which is
	    		  // why updateInstances checks contains before adding.
	    		  updateInstances(updateList, resultList);
	    		  reorderList.addAll(updateList);
	    	  }
	    	  if (deleteList != null)
	    		  deleteInstances(deleteList, resultList);
	    	  // The reorder pass runs only when something was created or updated; existing
	    	  // wrappers alone never trigger it.
	    	  if (!reorderList.isEmpty())
	    	  {
	    		  // Existing wrappers go both into the list of instances to reorder and, through
	    		  // the second argument, into the set of selected instance ids.
	    		  if (existingList != null) reorderList.addAll(existingList);
	    		  reorderInstances(reorderList, existingList);
	    	  }
	    	  
	    	  // Check errors
	    	  if (!enoxContext.hasErrors()) return;
	    	  
	    	  // Throw exception to exit transaction with error message
				Map<?, ?> firstErrorMap = enoxContext.getErrors().get(0);	// take first error
				// Errors recorded in the context without a thrown exception, for example from
				// deleteInstances which checks no result, are turned into an exception carrying
				// only the first error's message so the catch below aborts the transaction.
				String errorMessage = (String) firstErrorMap.get(ENOXDeclarations.sErrorMessageKey);	// extract error message
				throw (new Exception(errorMessage));
	      } catch (Exception e) {
	        // Aborting before the finally block means endTransaction then closes a rolled-back
	        // transaction, so no partial create or update is kept.
	        enoxContext.abortTransaction();
	        throw (e);
	      } finally {
	        enoxContext.endTransaction(); // Endtransaction on ENOXContext.
	        enoxContext.close(); // Close ENOXContext.
	      }
	}
	
	/**
	 * Builds one entry per wrapper in each map, all keyed by correlation id, so two wrappers
	 * sharing a correlation id overwrite each other and only the last one is created.
	 */
	private void createInstances(List<ENOInstanceWrapper> wrappers,
	        List<ENOInstanceWrapper> resultList) throws Exception
	{
        // Parent and child component ids name the node that will own the new instance and the
        // reference it will point to.
        Map<String, IENOXComponentId> parentIds = new HashMap<String, IENOXComponentId>();
        Map<String, IENOXComponentId> childIds = new HashMap<String, IENOXComponentId>();
        Map<String, Map<String, IENOXProperty>> propertiesByCorrelation = new HashMap<String, Map<String, IENOXProperty>>();
        Map<String, Map<String, String>> userMappingsByCorrelation = new HashMap<String, Map<String, String>>();
        Map<String, ENOXRelationType> relationTypesByCorrelation = new HashMap<String, ENOXRelationType>();
        
        for (ENOInstanceWrapper wrapper : wrappers)
        {
        	String correlationId = wrapper.getCorrelationId();
        	String parentId = wrapper.getParentId();
        	String childId = wrapper.getChildId();
        	String title = wrapper.getTitle();
        	String description = wrapper.getDescription();
        	String position[] = wrapper.getPosition();
        	String treeOrder = wrapper.getOrder();
        	String relationType = wrapper.getType();
        	// The user mapping object from the wrapper is used directly, so the description put
        	// into it below lands in that same map.
        	Map<String, String> userMapping = wrapper.getUserMapping();
        	
        	// Check mandatory attributes
        	if (correlationId==null || parentId==null || childId == null || title == null || position == null)
        	{
        		// Correlation id, parent, child, title and position are all required; the message
        		// is built with the correlation id, which may itself be null here.
        		String errorMessage = ENOPartSupplyResourceHandler.buildNlsMessage(matrixContext,"ENOPartSupply.ErrorMessage.InvalidInput.InstanceAttributesMissing", correlationId);
    			throw (new ENOPartSupplyExceptions.InvalidInputException(errorMessage));
        	}

        	// Ids are created only after validation, so a bad wrapper throws before any service
        	// call and before any wrapper reaches resultList.
        	parentIds.put(correlationId, ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, parentId));
        	childIds.put(correlationId, ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, childId));
        	
        	// Prepare properties
        	Map<String, IENOXProperty> rProperties = new HashMap<String, IENOXProperty>();
        	propertiesByCorrelation.put(correlationId, rProperties);
        	
        	// Title and position are always sent; position uses the sixteen-value position format.
        	IENOXProperty nameProperty = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, enoxContext, IENOXProperty.TYPE.STRING, ENOXDeclarations.sTitle, title, IENOXProperty.FORMAT.STRING);
        	rProperties.put(ENOXDeclarations.sTitle, nameProperty);
        	
        	IENOXProperty posProperty = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, enoxContext, IENOXProperty.TYPE.POSITION, ENOXDeclarations.sPosition, position, IENOXProperty.FORMAT.POSx16);
        	rProperties.put(ENOXDeclarations.sPosition, posProperty);
        	
        	// Manage description through user mapping
        	if (description != null)
        	{
        		// The description has no property of its own and is carried as the user mapping
        		// key "V_description", creating a map when the wrapper has none.
        		if (userMapping == null) userMapping = new HashMap<String, String>();
        		userMapping.put("V_description", description);
        	}
        	
        	// Add treeOrder if provided (optional)
        	if (treeOrder != null)
        	{
        		IENOXProperty treeOrderProperty = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, enoxContext, IENOXProperty.TYPE.STRING, ENOXDeclarations.sTreeOrder, treeOrder, IENOXProperty.FORMAT.STRING);
        		rProperties.put(ENOXDeclarations.sTreeOrder, treeOrderProperty);
        	}
        	
        	// Prepare user mapping
        	if (userMapping != null)
        		userMappingsByCorrelation.put(correlationId, userMapping);
        	
        	// Prepare relation type (optional)
        	if (relationType == null)
        		relationType = "VPMInstance";
        	// Relation type defaults to "VPMInstance" under the "AssemblyStructureRelationship"
        	// family when the wrapper gives none.
        	ENOXRelationType rRelationType = new ENOXRelationType("AssemblyStructureRelationship", relationType);
        	relationTypesByCorrelation.put(correlationId, rRelationType);
        }
        
        // Invoke enoxAuthoringServices method
        Map<String, IENOXInstanceId> instanceIds = null;
        // One bulk call creates every instance; the returned map is expected to be keyed by the
        // same correlation ids used as input.
        instanceIds = enoxAuthoringServices.createInstances(enoxContext, relationTypesByCorrelation, parentIds, childIds, propertiesByCorrelation, userMappingsByCorrelation);
        
        // Check return status
        for (ENOInstanceWrapper wrapper : wrappers)
        {
        	String correlationId = wrapper.getCorrelationId();
        	// A missing key or a null id both count as failure, and the first failing wrapper
        	// stops the loop, so earlier wrappers may already be in resultList when the exception
        	// propagates.
        	if (!instanceIds.containsKey(correlationId) || instanceIds.get(correlationId) == null)
        	{
        		String enoxErrorMessage = getENOXContextErrorMessage(correlationId);
    			// The localized message names the correlation id, and the context's own message is
    			// appended after ": " only when one matches that id.
    			StringBuilder errorMessage = new StringBuilder(ENOPartSupplyResourceHandler.buildNlsMessage(matrixContext,"ENOPartSupply.ErrorMessage.CreateInstance", correlationId));
    			if (!enoxErrorMessage.isEmpty())
    			{
    				errorMessage.append(": ");
    				errorMessage.append(enoxErrorMessage);
    			}
    			throw (new Exception(errorMessage.toString()));
        	}
        	else
        	{
        		// The public id of the new instance is what callers receive, and later steps such
        		// as reorderInstances read it back from the wrapper.
        		wrapper.setInstanceId(instanceIds.get(correlationId).getPublicId());
        		resultList.add(wrapper);
        	}
        }
	}
	
	/**
	 * Only correlation id and instance id are required; all other fields are optional except that
	 * the title property is always added, even when the title is null.
	 */
	private void updateInstances(List<ENOInstanceWrapper> wrappers, List<ENOInstanceWrapper> resultList)
			throws Exception
	{
        Map<String, IENOXInstanceId> instanceIds = new HashMap<String, IENOXInstanceId>();
        Map<String, Map<String, IENOXProperty>> propertiesByCorrelation = new HashMap<String, Map<String, IENOXProperty>>();
        Map<String, Map<String, String>> userMappingsByCorrelation = new HashMap<String, Map<String, String>>();
        
        for (ENOInstanceWrapper wrapper : wrappers)
        {
        	String correlationId = wrapper.getCorrelationId();
        	String instanceId = wrapper.getInstanceId();
        	String title = wrapper.getTitle();
        	String description = wrapper.getDescription();
        	String position[] = wrapper.getPosition();
        	String treeOrder = wrapper.getOrder();
        	Map<String, String> userMapping = wrapper.getUserMapping();
        	
        	// Check mandatory attributes
        	if (correlationId==null || instanceId==null )
        	{
        		String errorMessage = ENOPartSupplyResourceHandler.buildNlsMessage(matrixContext,"ENOPartSupply.ErrorMessage.InvalidInput.InstanceAttributesMissing", correlationId);
    			throw (new ENOPartSupplyExceptions.InvalidInputException(errorMessage));
        	}
        	        	
        	// Keys are correlation ids, so duplicate correlation ids in one call keep only the
        	// last wrapper's instance and properties.
        	instanceIds.put(correlationId, ENOXServicesProvider.createInstanceId(ENOXDeclarations.sENOPSUModelName, instanceId));
        	
        	// Prepare properties
        	Map<String, IENOXProperty> rProperties = new HashMap<String, IENOXProperty>();
        	propertiesByCorrelation.put(correlationId, rProperties);
        	
        	IENOXProperty nameProperty = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, enoxContext, IENOXProperty.TYPE.STRING, ENOXDeclarations.sTitle, title, IENOXProperty.FORMAT.STRING);
        	rProperties.put(ENOXDeclarations.sTitle, nameProperty);
        	
        	// Position is optional for update
        	if (position != null)
        	{
        		// Sending a position also adds an Action property with value "MOVE", so a position
        		// change is requested as a move of the instance.
        		IENOXProperty posProperty = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, enoxContext, IENOXProperty.TYPE.POSITION, ENOXDeclarations.sPosition, position, IENOXProperty.FORMAT.POSx16);
        		rProperties.put(ENOXDeclarations.sPosition, posProperty);
        		
        		// Position change is requested as a MOVE action
        		IENOXProperty actionProperty = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, enoxContext, IENOXProperty.TYPE.STRING, "Action", "MOVE", IENOXProperty.FORMAT.STRING);
        		rProperties.put("Action", actionProperty);
        	}

        	// Add treeOrder if provided (optional)
        	if (treeOrder != null)
        	{
        		IENOXProperty treeOrderProperty = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, enoxContext, IENOXProperty.TYPE.STRING, ENOXDeclarations.sTreeOrder, treeOrder, IENOXProperty.FORMAT.STRING);
        		rProperties.put(ENOXDeclarations.sTreeOrder, treeOrderProperty);
        	}
        	
        	// Manage description through user mapping
        	if (description != null)
        	{
        		// As in createInstances, the description travels inside the user mapping under
        		// "V_description", mutating the wrapper's own map if it has one.
        		if (userMapping == null) userMapping = new HashMap<String, String>();
        		userMapping.put("V_description", description);
        	}
        	
        	// Prepare user mapping (optional for update)
        	if (userMapping != null)
        		userMappingsByCorrelation.put(correlationId, userMapping);
        }
              
        // Invoke enoxAuthoringServices method
        Map<String, IENOXInstanceId> updatedInstances = null;
        // The service may return an instance id different from the input one, because an update
        // can split an instance; the returned id replaces the wrapper's id below.
        updatedInstances = enoxAuthoringServices.updateOrSplitInstances(enoxContext, instanceIds, propertiesByCorrelation, userMappingsByCorrelation);
        
        // Check return status
        for (ENOInstanceWrapper wrapper : wrappers)
        {
        	String correlationId = wrapper.getCorrelationId();
        	// A missing or null result is not by itself an error: it only fails when the context
        	// holds an error message for this correlation id.
        	if (!updatedInstances.containsKey(correlationId) || updatedInstances.get(correlationId) == null)
        	{
        		// Check if error comes from ENOXContext
        		String enoxErrorMessage = getENOXContextErrorMessage(correlationId);
        		// With no matching error the wrapper is reported as done and keeps the instance id
        		// it came in with.
        		if (enoxErrorMessage.isEmpty())
        		{
        			// Case where no error message is provided
        			// The call is not considered to be in error
        			if (!resultList.contains(wrapper))
        				resultList.add(wrapper);
        			// The contains check stops a wrapper that was both replaced and updated from
        			// appearing twice in resultList.
        			continue;
        		}
        		// Unlike create and replace, this branch is reached only with a non-empty context
        		// message, so ": " and that message are always appended.
        		StringBuilder errorMessage = new StringBuilder(ENOPartSupplyResourceHandler.buildNlsMessage(matrixContext,"ENOPartSupply.ErrorMessage.UpdateInstance", correlationId));
    			errorMessage.append(": ");
    			errorMessage.append(enoxErrorMessage);
    			throw (new Exception(errorMessage.toString()));
        	}
        	else
        	{
        		// For example, if instance I1 is split and I2 comes back for correlation id c1,
        		// the wrapper now holds I2 and the reorder pass uses I2.
        		wrapper.setInstanceId(updatedInstances.get(correlationId).getPublicId());
        		if (!resultList.contains(wrapper))
            		resultList.add(wrapper);
        	}
        }
	}
	
	/**
	 * Replacement swaps the reference under an existing instance for the given child; correlation
	 * id, instance id and child id are all required.
	 */
	private void replaceInstances(List<ENOInstanceWrapper> wrappers, List<ENOInstanceWrapper> resultList)
			throws Exception
	{
        Map<String, IENOXInstanceId> instanceIds = new HashMap<String, IENOXInstanceId>();
        Map<String, IENOXComponentId> childIds = new HashMap<String, IENOXComponentId>();
        
        for (ENOInstanceWrapper wrapper : wrappers)
        {
        	String correlationId = wrapper.getCorrelationId();
        	String instanceId = wrapper.getInstanceId();
        	String childId = wrapper.getChildId();
        	
        	// Check mandatory attributes
        	if (correlationId==null || instanceId==null || childId==null)
        	{
        		String errorMessage = ENOPartSupplyResourceHandler.buildNlsMessage(matrixContext,"ENOPartSupply.ErrorMessage.InvalidInput.InstanceAttributesMissing", correlationId);
    			throw (new ENOPartSupplyExceptions.InvalidInputException(errorMessage));
        	}
        	
        	// Instance and new child ids share correlation-id keys so the service can pair each
        	// instance with its replacement child.
        	instanceIds.put(correlationId, ENOXServicesProvider.createInstanceId(ENOXDeclarations.sENOPSUModelName, instanceId));
        	childIds.put(correlationId, ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, childId));
        }
        
        // Invoke enoxAuthoringServices method
        Map<String, IENOXInstanceId> replacedInstances = null;
        // Like create, the returned map must hold a non-null id for every correlation id or the
        // first failing wrapper throws.
        replacedInstances = enoxAuthoringServices.replaceInstances(enoxContext, instanceIds, childIds);
        
        // Check return status
        for (ENOInstanceWrapper wrapper : wrappers)
        {
        	String correlationId = wrapper.getCorrelationId();
        	// A failure here throws even when the context has no matching message, in which case
        	// only the localized message is used.
        	if (!replacedInstances.containsKey(correlationId) || replacedInstances.get(correlationId) == null)
        	{
        		String enoxErrorMessage = getENOXContextErrorMessage(correlationId);
    			StringBuilder errorMessage = new StringBuilder(ENOPartSupplyResourceHandler.buildNlsMessage(matrixContext,"ENOPartSupply.ErrorMessage.ReplaceInstance", correlationId));
    			if (!enoxErrorMessage.isEmpty())
    			{
    				errorMessage.append(": ");
    				errorMessage.append(enoxErrorMessage);
    			}
    			throw (new Exception(errorMessage.toString()));
        	}
        	else
        	{
        		// The new public id is stored before updateStructure decides whether this wrapper
        		// also needs an update, so updateInstances sees the replaced instance.
        		wrapper.setInstanceId(replacedInstances.get(correlationId).getPublicId());
        		resultList.add(wrapper);
        	}
        }
	}

	/**
	 * Deletion requires correlation id and instance id; no per-wrapper result is checked, so
	 * service-side failures surface only through the context error check in updateStructure.
	 */
	private void deleteInstances(List<ENOInstanceWrapper> wrappers, List<ENOInstanceWrapper> resultList)
			throws Exception
	{
        Map<String, IENOXInstanceId> instanceIds = new HashMap<String, IENOXInstanceId>();
        
        for (ENOInstanceWrapper wrapper : wrappers)
        {
        	String correlationId = wrapper.getCorrelationId();
        	String instanceId = wrapper.getInstanceId();
        	
        	// Check mandatory attributes
        	if (correlationId==null || instanceId==null)
        	{
        		String errorMessage = ENOPartSupplyResourceHandler.buildNlsMessage(matrixContext,"ENOPartSupply.ErrorMessage.InvalidInput.InstanceAttributesMissing", correlationId);
    			throw (new ENOPartSupplyExceptions.InvalidInputException(errorMessage));
        	}
        	
        	// Duplicate correlation ids keep only the last instance id, so an earlier wrapper with
        	// the same key would not be deleted yet still be reported.
        	instanceIds.put(correlationId, ENOXServicesProvider.createInstanceId(ENOXDeclarations.sENOPSUModelName, instanceId));
        }
        
        // Invoke enoxAuthoringServices method
        enoxAuthoringServices.deleteInstances(enoxContext, instanceIds);
        
        // Every wrapper is added to resultList with its instance id cleared, regardless of what
        // the service did.
        for (ENOInstanceWrapper wrapper : wrappers)
        {
        	// Deleted instances no longer have an instance Id
        	wrapper.setInstanceId(null);
        	resultList.add(wrapper);
        }
	}
	
	/**
	 * Receives created and updated wrappers plus existing ones; the existing list is passed
	 * separately so their instances can be named as the selected set.
	 */
	private void reorderInstances(List<ENOInstanceWrapper> wrappers, List<ENOInstanceWrapper> existingList)
			throws Exception
	{
        // All three maps share correlation-id keys; an entry appears in each map or in none.
        Map<String, IENOXInstanceId> instanceIds = new HashMap<String, IENOXInstanceId>();
        Map<String, IENOXComponentId> parentIds = new HashMap<String, IENOXComponentId>();
        Map<String, Map<String, IENOXProperty>> orderPropertiesByCorrelation = new HashMap<String, Map<String, IENOXProperty>>();
       
        for (ENOInstanceWrapper wrapper : wrappers)
        {
        	String correlationId = wrapper.getCorrelationId();
        	String instanceId = wrapper.getInstanceId();
        	String parentId = wrapper.getParentId();
        	String treeOrder = wrapper.getOrder();
        	
        	// Skip wrappers missing an attribute needed for reorder
        	if (correlationId==null || instanceId==null || parentId == null || treeOrder == null)
        	{
        		// Missing data here is skipped rather than thrown, so for example a created
        		// wrapper without an order value is simply not reordered.
        		continue;
        	}
        	
        	// The instance id read here is the one set earlier in this transaction for created and
        	// updated wrappers, so reorder must run after those steps.
        	instanceIds.put(correlationId, ENOXServicesProvider.createInstanceId(ENOXDeclarations.sENOPSUModelName, instanceId));
        	parentIds.put(correlationId, ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, parentId));
        	
        	Map<String, IENOXProperty> rOrderProperties = new HashMap<String, IENOXProperty>();
        	orderPropertiesByCorrelation.put(correlationId, rOrderProperties);
        	// Only the tree order property is sent for reordering, built the same way as in create
        	// and update.
        	IENOXProperty treeOrderProperty = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, enoxContext, IENOXProperty.TYPE.STRING, ENOXDeclarations.sTreeOrder, treeOrder, IENOXProperty.FORMAT.STRING);
    		rOrderProperties.put(ENOXDeclarations.sTreeOrder, treeOrderProperty);
        }
        
		// Invoke enoxAuthoringServices method
        // If an existing list is given, pass the instance ids of the existing wrappers as well
        Set<IENOXInstanceId> selectedInstanceIds = null;
        // An existing list that is null or empty leaves the selected set null rather than empty.
        if (existingList != null && existingList.size() > 0)
        {
            selectedInstanceIds = new HashSet<IENOXInstanceId>();
            for (ENOInstanceWrapper wrapper : existingList)
            {
                // Each existing wrapper's instance id becomes a selected instance id, whether or
                // not that wrapper passed the checks above.
                selectedInstanceIds.add(ENOXServicesProvider.createInstanceId(ENOXDeclarations.sENOPSUModelName, wrapper.getInstanceId()));
            }
        }
        // No result is checked here; any reorder failure is detected only by the hasErrors check
        // after this call returns.
        enoxAuthoringServices.reorderInstances(enoxContext, instanceIds, parentIds, orderPropertiesByCorrelation, selectedInstanceIds);
	}
	
	/**
	 * Get error message associated to current correlationId in ENOXContext
	 * 
	 * @param correlationId
	 *            Correlation id to look for in the ENOXContext errors.
	 * @return The last matching error message, or an empty string if none.
	 */
	private String getENOXContextErrorMessage(String correlationId)
	{
		// Starts empty so callers can test isEmpty to know no error matched.
		String errorMessage = "";
		if (enoxContext.hasErrors())
		{
			// The error list is cast to maps so each error's related ids and message can be read
			// by key.
			for (Map<?, ?> errorMap : (List<Map<?, ?>>) (List<?>) enoxContext.getErrors())
			{
				// Error object can be declared in two different ways: single id or list of ids
				Object errObjectIdOrPathIds = errorMap.get(ENOXDeclarations.sErrorObjectIdOrPathIdsRelatedKey);
				boolean isCorresponding = false;
				// correlationId is non-null here because every caller validated it before the
				// service call.
				if (correlationId.equals(errObjectIdOrPathIds))
			    	isCorresponding = true;
			    else if (errObjectIdOrPathIds instanceof List<?>)
			    {
			    	List<?> errorList = (List<?>) errObjectIdOrPathIds;
			    	// A list matches only when it has exactly one element equal to the correlation
			    	// id; a list naming several ids never matches.
			    	if (errorList.size()==1 && correlationId.equals(errorList.get(0)))
			    		isCorresponding = true;
			    }
				
				// If detected, store error message
				if (isCorresponding)
					errorMessage = (String) errorMap.get(ENOXDeclarations.sErrorMessageKey);
			}
		}
		// The last matching error wins: with errors related to "c1", ["c1"] and ["c1","c2"]
		// carrying messages A, B and C, the result for "c1" is B.
		return errorMessage;
	}
				
}
