package com.lanvebex.enoauth.ps.services;

import com.lanvebex.enoauth.ps.utils.MappingData;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXXCADAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.utility.ENOXAuthoringServicesProvider;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This class call ENOXServices to update mapping table stamps and to synchronize references.
 * 
 *
 */
public class ENOUpdateMappingStampServices {

	/**
	 * The constructor opens the context and starts its transaction, and each public method ends
	 * and closes it. An instance therefore serves one call of one method.
	 */
	IENOXContext enoxContext = null;
	matrix.db.Context matrixContext = null;
	IENOXXCADAuthoringServices enoxcadAuthoringServices = null;
	private static final XLogger mLogger = XLoggerFactory.getXLogger(ENOUpdateMappingStampServices.class);

	/**
	 * Constructor
	 * 
	 * @param matrixContext
	 *            Matrix context used to initialize the ENOXContext.
	 * @throws Exception
	 *             If operation fails.
	 */
	public ENOUpdateMappingStampServices(matrix.db.Context matrixContext) throws Exception {

		enoxcadAuthoringServices = ENOXAuthoringServicesProvider
		.getENOXXCADAuthoringServices("v3", ENOXDeclarations.sENOPSUModelName);
		this.matrixContext = matrixContext;
		enoxContext = ENOXServicesProvider.getENOXContext(ENOXDeclarations.sENOPSUModelName);
		Map<String, Object> contextOptions = new HashMap<String, Object>();
		contextOptions.put(ENOXDeclarations.sIsXCADContext, false);

		// Init, open and start the transaction in this order; the finally blocks of both public
		// methods undo them with end and close.
		enoxContext.init(matrixContext, contextOptions); /* init ENOXContext */
		enoxContext.open(true); /* Open ENOXContext */
		enoxContext.startTransaction(true, null); /*
		 * Start transaction on ENOXContext
		 */
	}
		
	/**
	  *
	  * This method updates the stamp of the given instances in each mapping table.
	  * @param mappingDataList
	  * 		List of MappingData. 										     
	  * @param stamp
	  *            String                            Stamp which is required to update Instance given by mapping table.     
	  */		
	public void updateMappingStamp(List<MappingData> mappingDataList, String stamp) throws Exception 
	{
		mLogger.entry("Update Mapping Stamp");

		if (null == mappingDataList) 
		{
			mLogger.warn("Update Mapping Stamp is called with null mapping list => Nothing to do");
			enoxContext.endTransaction(); /* End transaction on ENOXContext */
			enoxContext.close(); /* Close ENOXContext. */
			return;
		}


		mLogger.debug("input size for update mapping stamp : {}", mappingDataList.size());

		try 
		{

			for (MappingData data : mappingDataList)
			{

				// pick mapping table
				String mappingTable = data.getMappingTable();
				// pick instances

				List<String> instancesIds = data.getInstancesIds();

				Map<IENOXInstanceId, String> instanceStampList = new HashMap<IENOXInstanceId, String>();

				// A null table or null id list skips only this entry and leaves its table
				// unchanged. An empty id list still calls the service, with an empty map.
				if(mappingTable == null || instancesIds == null)
				{
					mLogger.info("mapping table or instance list is empty!!!");

					continue;
				}


				mLogger.debug("Processing mapping table : {} and instanceIDs size {}",mappingTable, instancesIds.size());

				for (String instanceId : instancesIds )
				{

					instanceStampList.put(ENOXServicesProvider.createInstanceId(ENOXDeclarations.sENOPSUModelName, instanceId), stamp);

				}
				/*
				 * Invoke updateInstancesStampsInMappingTable method of IENOXXCADAuthoringServices class
				 */

				mLogger.debug("Update Instances Stamps In Mapping Table called with instance list {}",instanceStampList.size());
				String outputMapping = enoxcadAuthoringServices.updateInstancesStampsInMappingTable(enoxContext, mappingTable, instanceStampList);
				// The input MappingData is updated in place, so callers read the new table back
				// from their own list.
				data.setMappingTable(outputMapping);
				mLogger.debug("Output of update instances in mapping table : {} ", outputMapping);

			}


		} catch (Exception e) {

			// Abort before rethrowing; the finally block still ends the transaction and closes the
			// context.
			enoxContext.abortTransaction();

			throw (e);

		} finally {

			enoxContext.endTransaction(); /* End transaction on ENOXContext */
			enoxContext.close(); /* Close ENOXContext. */
	
		}

	}
	
	/**
	  *
	  * This method Synchronizes references.
	  * 
	  * @param referencesIds
	  *            {@code List<String>}    List of Physical Ids of references             
	  */		
	public void synchronizeReferences(List<String> referencesIds) throws Exception 
	{
		mLogger.entry("Synchronize references");

		if (null == referencesIds) 
		{
			mLogger.warn("Synchronize References is called with null reference list => Nothing to do");
			enoxContext.endTransaction(); /* End transaction on ENOXContext */
			enoxContext.close(); /* Close ENOXContext. */
			return;
		}


		mLogger.debug("input size for synchronize references : {}", referencesIds.size());

		try 
		{
			
			// Here the ids are wrapped as component ids, while updateMappingStamp wraps them as
			// instance ids.
			List<IENOXComponentId> enoxComponentIdList = new ArrayList<IENOXComponentId>();
			for (String id : referencesIds)
			{
				enoxComponentIdList.add(ENOXServicesProvider.createComponentId(ENOXDeclarations.sENOPSUModelName, id));
			}
			
			// All references go in one call. An empty list is passed through unchanged.
			enoxcadAuthoringServices.synchronizeReferences(enoxContext, enoxComponentIdList);

		} catch (Exception e) {

			enoxContext.abortTransaction();

			throw (e);

		} finally {

			enoxContext.endTransaction(); /* End transaction on ENOXContext */
			enoxContext.close(); /* Close ENOXContext. */
	
		}

	}
}
