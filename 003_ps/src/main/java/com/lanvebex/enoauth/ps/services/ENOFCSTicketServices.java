/*
 * Requests file check-in tickets for XCAD content through the PSU model's XCAD authoring service.
 * The constructor opens the PSU context with the XCAD flag set and starts a transaction.
 * getTickets runs the pre-check-in inside that transaction, then ends the transaction and closes
 * the context in its finally block whether or not the call succeeds. Each instance can therefore
 * serve only one getTickets call.
 */
package com.lanvebex.enoauth.ps.services;

import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXXCADAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.utility.ENOXAuthoringServicesProvider;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.common.services.itf.utility.ENOXTicketInformation;
import com.lanvebex.enox.common.services.itf.utility.ENOXType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Class that aggregates functionalities for FCS Tickets application
 *
 */
public class ENOFCSTicketServices {

	IENOXContext lENOXContext = null;
	IENOXXCADAuthoringServices mENOXXCADAuthoringServices = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @throws Exception
	 */
	public ENOFCSTicketServices(Context context) throws Exception {
		// get enox XCAD authoring service
		mENOXXCADAuthoringServices = ENOXAuthoringServicesProvider.getENOXXCADAuthoringServices("v3",ENOXDeclarations.sENOPSUModelName);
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
	 * Passes the per-type counts straight to the pre-check-in and returns the service's map from
	 * ticket information to the types that ticket covers, unchanged.
	 */
	public Map<ENOXTicketInformation, List<ENOXType>> getTickets(Map<ENOXType, Integer> iTypes2Count) throws Exception
	{
		Map<ENOXTicketInformation, List<ENOXType>>  lTicketInfo = null;

		try 
		{
			lTicketInfo = mENOXXCADAuthoringServices.preCheckInXCADNodeFilesWithDO(lENOXContext, iTypes2Count);
		} catch (Exception e) {
			// On failure the transaction is aborted first. The finally block still ends it and
			// closes the context, and the original exception is rethrown.
			lENOXContext.abortTransaction();
			throw e;
		} 

		finally {
			lENOXContext.endTransaction();
			lENOXContext.close();
		}

		return lTicketInfo;
	}

}
