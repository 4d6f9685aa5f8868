/*
 * Resolves import ids from a given source into the public ids of the matching PSU components. The
 * constructor opens the PSU context in XCAD mode and starts a transaction. findObject runs one
 * lookup inside that transaction, then ends the transaction and closes the context in its finally
 * block. Because of this, each lookup needs a new instance.
 */
package com.lanvebex.enoauth.ps.services;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Class that aggregates functionalities for FindObject application
 *
 */
public class ENOFindObjectServices {

	IENOXContext lENOXContext = null;
	Context matrixContext = null;
	IENOXXCADNavigationServices mENOXXCADNavigationServices = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @throws Exception
	 */
	public ENOFindObjectServices(Context context) throws Exception {
		// get enox XCAD navigation service
		mENOXXCADNavigationServices = ENOXNavigationServicesProvider.getENOXXCADNavigationServices("v1",ENOXDeclarations.sENOPSUModelName);
		this.matrixContext = context;
		// now get the enoxcontext for PSU
		lENOXContext = ENOXServicesProvider.getENOXContext(ENOXDeclarations.sENOPSUModelName);
		// Set the desired environment

		Map<Object, Object> environment = new HashMap<>();
		environment.put("isXCADContext", Boolean.valueOf(true));

		// Initialize the environment
		lENOXContext.init(context, environment);
		lENOXContext.open(true);

		// Start the transaction
		lENOXContext.startTransaction(false, null);
	}

	/**
	 * The result holds one entry per key of the map the navigation service returns, so its keys
	 * come from that map rather than directly from iimportList.
	 */
	public Map<String,String> findObject (List<String> iimportList, String iImportSource) throws Exception
	{
		Map<String,String> objectFinalMap = new HashMap<String,String>();
		try {

			// map import ids to component ids
			Map<String,IENOXComponentId> objectMap = mENOXXCADNavigationServices.getENOXComponentIdsFromImportIds(lENOXContext, iimportList, iImportSource);

			Set<String> objectkeysSet = objectMap.keySet();
			for(String objkey:objectkeysSet){
				IENOXComponentId objId = objectMap.get(objkey);
				// When the service maps an import id to a null component id, that id gets an empty
				// public id rather than being left out, so callers test for "" instead of a
				// missing key.
				String puid = "";
				if(null != objId)
				{
					puid = objId.getPublicId();
				}
				objectFinalMap.put(objkey,puid);
			}
		} catch (Exception e) {
			lENOXContext.abortTransaction();
			throw e;
		} finally {
			lENOXContext.endTransaction();
			lENOXContext.close();
		}

		return objectFinalMap;
	}

}
