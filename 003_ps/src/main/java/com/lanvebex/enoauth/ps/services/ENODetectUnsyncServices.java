package com.lanvebex.enoauth.ps.services;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Class that aggregates functionalities for PartSupply application
 *
 */
public class ENODetectUnsyncServices {

	/**
	 * The constructor fills these fields and leaves the context open in a started transaction.
	 * Each public method ends that transaction and closes the context, so create a new instance
	 * for every call.
	 */
	IENOXContext enoxContext = null;
	Context matrixContext = null;
	IENOXXCADNavigationServices enoxcadNavigationServices = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @throws Exception
	 */
	public ENODetectUnsyncServices(Context context) throws Exception {
		// get enox XCAD navigation service
		enoxcadNavigationServices = ENOXNavigationServicesProvider.getENOXXCADNavigationServices("v1", ENOXDeclarations.sENOPSUModelName);
		this.matrixContext = context;
		// now get the enoxcontext for PSU
		enoxContext = ENOXServicesProvider.getENOXContext(ENOXDeclarations.sENOPSUModelName);
		// Set the desired environment
		Map<Object, Object> environment = new HashMap<>();
		// This service runs with the XCAD flag off, unlike the other service classes in this
		// package, which set it to true.
		environment.put(ENOXDeclarations.sIsXCADContext, Boolean.valueOf(false));

		// Initialize the environment
		enoxContext.init(context, environment);
		enoxContext.open(true);

		// Start the transaction
		enoxContext.startTransaction(false, null);
	}

	/**
	 * Get synchronized instances for references
	 * @param listOfInstances - <List><Reference ID, InstanceId, Reference ID><List>
	 * @return List<String> - list of synchronized objects in public id format
	 * @throws Exception
	 */
	public List<String> getSynchronizedInstances(List<List<String>> listOfInstances) throws Exception {
		try {
			List<String> synchronizedInstances = new ArrayList<String>();
			// Raw list because each element is itself a list mixing component ids and an instance
			// id.
			List instanceIdList = new ArrayList();
			for (List<String> instanceDetails : listOfInstances) {				
				List<Object> instanceDetailsObjects = new ArrayList<Object>();
				// Each inner list needs at least three entries, read by position: reference,
				// instance, reference. A shorter list throws IndexOutOfBoundsException before the
				// service is called.
				instanceDetailsObjects.add(ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, instanceDetails.get(0)));
				instanceDetailsObjects.add(ENOXServicesProvider.createInstanceId(ENOXDeclarations.sENOPSUModelName, instanceDetails.get(1)));
				instanceDetailsObjects.add(ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, instanceDetails.get(2)));
				// instanceIdList - [<Reference ID>,<InstanceId>,<Reference ID>]
				instanceIdList.add(instanceDetailsObjects);				
			}
			// get synchronized instances
			List<IENOXInstanceId> outputList = (List<IENOXInstanceId>) (List) enoxcadNavigationServices.isXCADInstancesSynchronized(enoxContext, instanceIdList);
			// The service result is cast through a raw List without a check, so an element of
			// another type only fails here with ClassCastException. Only the ids the service
			// returns are kept, as public ids; an empty input gives an empty list.
			for (IENOXInstanceId synchinstanceid : outputList)
				synchronizedInstances.add(synchinstanceid.getPublicId());
			return synchronizedInstances;
		} catch (Exception e) {
			// On failure the transaction is aborted first. The finally block below still ends it
			// and closes the context, then the exception propagates unchanged.
			enoxContext.abortTransaction();
			throw e;
		} finally {
			// Runs on success and failure alike, which is why this instance cannot serve a second
			// call.
			enoxContext.endTransaction();
			enoxContext.close();
		}
	}
	
	/**
	 * Get synchronized references for components
	 * @param listOfReferences
	 * @return List<String> - list of synchronized objects in public id format
	 * @throws Exception
	 */
	public List<String> getSynchronizedReferences(List<String> listOfReferences, String relationship) throws Exception {
		try {
			List<String> synchronizedReferences = new ArrayList<String>();
			List<IENOXComponentId> componentIdList = new ArrayList<IENOXComponentId>();
			for (String referenceId : listOfReferences) {
				componentIdList.add(ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, referenceId));
			}
			// get synchronized references
			List<IENOXComponentId> outputList = (List<IENOXComponentId>) (List) enoxcadNavigationServices.areXCADReferencesSynchronized(enoxContext, componentIdList, relationship);
			// Same unchecked cast as for instances. The relationship name is passed to the service
			// unchanged.
			for (IENOXComponentId synchreferenceid : outputList)
				synchronizedReferences.add(synchreferenceid.getPublicId());
			return synchronizedReferences;
		} catch (Exception e) {
			enoxContext.abortTransaction();
			throw e;
		} finally {
			enoxContext.endTransaction();
			enoxContext.close();
		}
	}


}
