/*
 * Imports objects from an external source into the PSU model in one import transaction. It creates
 * the components, checks in their files, and then moves them to the maturity state and
 * collaboration space configured for that source. The constructor looks up three services and
 * checks that the user holds a security context in the configured target collaboration space; only
 * after that does it start the transaction, tagged with the import source. importObject works
 * inside that transaction and ends it and closes the context in its finally block, so each
 * instance handles one import. Standard page content, looked up by the source name in upper case,
 * supplies both the target state and the collaboration space.
 */
package com.lanvebex.enoauth.ps.services;

import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.def.v1.IENOXXCADAuthoringServices;
import com.lanvebex.enox.authoring.services.itf.utility.ENOXAuthoringServicesProvider;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.common.services.itf.utility.ENOXStreamInformation;
import com.lanvebex.enox.common.services.itf.utility.ENOXType;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;
import com.lanvebex.standard.parameterization.mgmt.StandardPageMgt;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import matrix.db.Context;

/**
 * Class that aggregates functionalities for v5s import objects application
 *
 */
@SuppressWarnings("deprecation")
public class ENOImportObjectServices {

	IENOXContext lENOXContext = null;
	/**
	 * Database context, kept for reading the standard page content and the user's security context
	 * assignments.
	 */
	Context matrixContext = null;
	IENOXAuthoringServices mENOXAuthoringServices = null;
	IENOXXCADAuthoringServices mENOXXCADAuthoringServices = null;
	IENOXNavigationServices mENOXNavigationServices = null;
	/**
	 * Caller-supplied source name. It is compared case-insensitively in the constructor and
	 * upper-cased as the lookup key into the standard page content.
	 */
	String source = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @throws Exception
	 */
	public ENOImportObjectServices(Context context,String source) throws Exception {
		// get enox product authoring, XCAD authoring and navigation services
		mENOXAuthoringServices = ENOXAuthoringServicesProvider.getENOXProductAuthoringServices("v3",ENOXDeclarations.sENOPSUModelName);
		mENOXXCADAuthoringServices = ENOXAuthoringServicesProvider.getENOXXCADAuthoringServices("v3",ENOXDeclarations.sENOPSUModelName);
		mENOXNavigationServices = ENOXNavigationServicesProvider.getENOXNavigationServices("v1", ENOXDeclarations.sENOPSUModelName);
		this.source = source;
		this.matrixContext = context;
		// now get the enoxcontext for PSU
		lENOXContext = ENOXServicesProvider.getENOXContext(ENOXDeclarations.sENOPSUModelName);
		// Set the desired environment

		Map<Object, Object> environment = new HashMap<>();
		environment.put("isXCADContext", Boolean.valueOf(true));

		// Initialize the environment
		lENOXContext.init(context, environment);
		lENOXContext.open(true);

		// The import flag is always set. An import source entry is added only for the three known
		// names, and it is written in fixed casing whatever casing the caller used: "partsupply"
		// becomes "PartSupply". Any other source starts a transaction with only the import flag.
		Map<Object, Object> transactionOptions = new HashMap<>();
		transactionOptions.put(ENOXDeclarations.sImportTransaction, true);
		if(source.equalsIgnoreCase("PartSupply")){
			transactionOptions.put(ENOXDeclarations.sImportSource, "PartSupply");
		}else if(source.equalsIgnoreCase("Toolbox")){
			transactionOptions.put(ENOXDeclarations.sImportSource, "Toolbox");
		}
		else if(source.equalsIgnoreCase("ContentCenter")){
			transactionOptions.put(ENOXDeclarations.sImportSource, "ContentCenter");
		}

		// Start the transaction
		try {
			// The access check runs after the context is opened but before the transaction starts,
			// so on failure the context is closed and no transaction is ever begun.
			checkAccessofTargetSpace();
		} catch (Exception e) {
			lENOXContext.close();
			throw e;
		}
		lENOXContext.startTransaction(true, transactionOptions);

	}

	/**
	 * The steps must run in this order because each needs the previous result. Component creation
	 * yields the import id to component id map, the stream details are keyed by those component
	 * ids for check-in, and the status read afterwards drives the promotions. Returns each import
	 * id paired with its component's public id; on any failure the transaction is aborted and the
	 * exception rethrown.
	 */
	public Map<String,String> importObject (Map<ENOXType, Set<String>> iTypes2ImportIds,  Map<String, Map<String, String>> imapPlmCoreProperties, Map<String, Map<String, List<Map<String, String>>>> ilStreamDetails) throws Exception
	{
		Map<String,String> toReturn = new HashMap<String,String>();
		try {
			Map<String, IENOXComponentId> lImportIds2CompIDMap = null;

			Map<String, Map<String, IENOXProperty>> ENOXProperties = getProperties(imapPlmCoreProperties);

			//================ Create Empty Containers ==============================
			lImportIds2CompIDMap = mENOXAuthoringServices.createInitialComponents(lENOXContext, iTypes2ImportIds, ENOXProperties, null);
			//================ Create Empty Containers ==============================

			//================ Create Checkin Data ==============================
			Map<String, Map<IENOXComponentId, List<ENOXStreamInformation>>> ENOXStreams = getStreamInfos(ilStreamDetails, lImportIds2CompIDMap);
			//================ Create Checkin Data ==============================

			//================check in ==============================
			mENOXXCADAuthoringServices.checkInXCADFilesForMultipleTickets(lENOXContext, ENOXStreams);
			//created the components by now

			//===================promote objects to choosen state=========================
			//componentID Map to list of single-element lists
			List<List<IENOXComponentId>> componentidList = new ArrayList<List<IENOXComponentId>>();
			// Each component id goes into its own single-element list, so the property lookup
			// receives one list per component.
			Set<String> keys = lImportIds2CompIDMap.keySet();
			for(String key:keys){
				List<IENOXComponentId> eachcomponentidList = new ArrayList<IENOXComponentId>();
				eachcomponentidList.add(lImportIds2CompIDMap.get(key));
				componentidList.add(eachcomponentidList);
			}


			//================= read current maturity state ================
			Map<String, List<String>> lselect = new HashMap<String, List<String>>();
			List<String> labels = new ArrayList<>();
			labels.add(ENOXDeclarations.sStatus);
			lselect.put("InternalComponentAttributes", labels);
			// Only the status attribute is selected. The result is keyed by component id, then by
			// attribute group name, then by attribute name.
			Map<IENOXComponentId,Map<String,Map<String,IENOXProperty>>> ENOXCompIdVSAtr = (Map) mENOXNavigationServices.getENOXProperties(lENOXContext, componentidList, lselect,  new HashMap<>() , new HashMap<>() );
			Map<IENOXComponentId,String> componentidtostatesMap = new HashMap<IENOXComponentId,String>();
			List<IENOXComponentId> componentidlist = new ArrayList<IENOXComponentId>();
			for(String key:keys){
				IENOXComponentId cmpid = lImportIds2CompIDMap.get(key);
				String status = ENOXCompIdVSAtr.get(cmpid).get("InternalAttributes").get(ENOXDeclarations.sStatus).getPropertyValue();
				String  pid= cmpid.getPublicId();
				componentidtostatesMap.put(cmpid, status);
				componentidlist.add(cmpid);
				// The returned map pairs each import id with the public id of the component
				// created for it. The same loop also collects the component's current status and a
				// flat list of component ids for the later steps.
				toReturn.put(key, pid);
			}
			//===============change state to targetState=========
			String targetState = null;
			String targetCollabSpace = null;
			// If the page content is null or has no entry for the upper-cased source, the target
			// state and collaboration space both stay null and are passed on as null.
			Map<String,Map<String,String>> psuTargetDetails = StandardPageMgt.getPageInfoContent(matrixContext);
			if(psuTargetDetails!=null && psuTargetDetails.containsKey(source.toUpperCase())){
				targetState = psuTargetDetails.get(source.toUpperCase()).get(StandardPageMgt.state);
				targetCollabSpace = psuTargetDetails.get(source.toUpperCase()).get(StandardPageMgt.collabSpace);
			}

			// Promotion runs before the move to the collaboration space, and both happen inside
			// the same import transaction.
			promoteObjectsToTargetState(componentidtostatesMap,targetState);
			moveObjectsToCollabSpace(componentidlist, targetCollabSpace);
		} catch (Exception e) {
			lENOXContext.abortTransaction();
			throw e;
		} 
		finally {
			lENOXContext.endTransaction();
			lENOXContext.close();
		}
		return toReturn;
	}

	/**
	 * Splits components into two maturity batches based on their current state. A component
	 * already in the target state is left alone. A Private component is first set to in-work and,
	 * unless the target is in-work, is also queued for the target. An in-work component is queued
	 * for the target, and any other state is skipped. For example, target Released with states {A:
	 * Private, B: InWork, C: Released} gives an in-work batch {A} and a target batch {A, B},
	 * leaving C untouched.
	 */
	private void promoteObjectsToTargetState(Map<IENOXComponentId,String> componetIDToState, String targetState) throws Exception{
		Map<IENOXComponentId,String> compIdMapToMaturity = new HashMap<IENOXComponentId,String>();
		Map<IENOXComponentId,String> compIdMapToMaturityInWork = new HashMap<IENOXComponentId,String>();
		Set<IENOXComponentId> keyset = componetIDToState.keySet();
		for(IENOXComponentId key:keyset){
			if(componetIDToState.get(key).equals(targetState)){

			}
			else if(componetIDToState.get(key).equals(ENOXDeclarations.sMaturityPrivate)){
				compIdMapToMaturityInWork.put(key, ENOXDeclarations.sMaturityInWork);
				if(!targetState.equals(ENOXDeclarations.sMaturityInWork)) 
					compIdMapToMaturity.put(key, targetState);
			}
			else if(componetIDToState.get(key).equals(ENOXDeclarations.sMaturityInWork)){
				compIdMapToMaturity.put(key, targetState);
			}
		}
		Map<Object, Object> lAdditionalParameters = new HashMap<>();
		// Both batches run as super user. The in-work batch is sent first so that Private
		// components reach in-work before the second call moves them on to the target state. An
		// empty batch skips its service call.
		lAdditionalParameters.put(ENOXDeclarations.sExecuteAsSuperUser, true);
		if(!compIdMapToMaturityInWork.isEmpty())
			mENOXXCADAuthoringServices.changeComponentsMaturity(lENOXContext, compIdMapToMaturityInWork, lAdditionalParameters);
		if(!compIdMapToMaturity.isEmpty())
			mENOXXCADAuthoringServices.changeComponentsMaturity(lENOXContext, compIdMapToMaturity, lAdditionalParameters);
	}

	/**
	 * Assigns every listed component the same collaboration space and sends them all in one
	 * service call. The printed message is console output only.
	 */
	private void moveObjectsToCollabSpace(List<IENOXComponentId> iComponentlist, String iCollabSpace) throws Exception
	{
		//Move component ids to CS
		Map<IENOXComponentId,String> CompIdvsCs= new HashMap<IENOXComponentId,String>();
		if(null != iComponentlist) {
			System.out.println("Moving " + iComponentlist.size() + "to CS:" + iCollabSpace);
		}
		else{
			System.out.println("Objects list to move to new CS is empty!!!");
		}
		for (IENOXComponentId iComponentId : iComponentlist) {
			CompIdvsCs.put(iComponentId, iCollabSpace);
		}
		mENOXXCADAuthoringServices.changeComponentsCS(lENOXContext, CompIdvsCs);
	}

	/**
	 * Sets every listed component to released in a single super-user call, without reading its
	 * current state first.
	 */
	private void promoteObjectsToReleased(List<IENOXComponentId> componentidlist) throws Exception {
		Map<IENOXComponentId,String> CompIdvsMaturity= new HashMap<IENOXComponentId,String>();
		for(IENOXComponentId cmpid:componentidlist){
			CompIdvsMaturity.put(cmpid, ENOXDeclarations.sMaturityReleased);
		}
		Map<Object, Object> lAdditionalParameters = new HashMap<>();
		lAdditionalParameters.put(ENOXDeclarations.sExecuteAsSuperUser, true);
		mENOXXCADAuthoringServices.changeComponentsMaturity(lENOXContext, CompIdvsMaturity, lAdditionalParameters);
	}

	/**
	 * Sets every listed component to in-work in a single super-user call, without reading its
	 * current state first.
	 */
	private void promoteObjectsToInWork(List<IENOXComponentId> componentidlist) throws Exception {
		Map<IENOXComponentId,String> CompIdvsMaturity= new HashMap<IENOXComponentId,String>();
		for(IENOXComponentId cmpid:componentidlist){
			CompIdvsMaturity.put(cmpid, ENOXDeclarations.sMaturityInWork);
		}
		Map<Object, Object> lAdditionalParameters = new HashMap<>();
		lAdditionalParameters.put(ENOXDeclarations.sExecuteAsSuperUser, true);
		mENOXXCADAuthoringServices.changeComponentsMaturity(lENOXContext, CompIdvsMaturity, lAdditionalParameters);
	}

	/**
	 * Converts raw stream details, keyed by receipt id and then by import id, into stream
	 * information keyed by receipt id and then by component id, which is the shape the
	 * multi-ticket check-in takes. A receipt whose details contain no streams is left out of the
	 * result.
	 */
	private Map<String, Map<IENOXComponentId, List<ENOXStreamInformation>>> getStreamInfos(Map<String, Map<String, List<Map<String, String>>>> ilStreamDetails, Map<String, IENOXComponentId> lImportIds2CompIDMap) {
		Map<String, Map<IENOXComponentId, List<ENOXStreamInformation>>> retval = new HashMap<>();
		for(String receiptId : ilStreamDetails.keySet()) {

			Map<String, List<Map<String, String>>> lCustTSDetails = ilStreamDetails.get(receiptId);
			Map<String, List<ENOXStreamInformation>> CompvsListOfStreams = new HashMap<>();

			for(String strKey : lCustTSDetails.keySet()) {
				List<Map<String, String>> StreamDetails = lCustTSDetails.get(strKey);

				for(Map<String, String> streamDetMap : StreamDetails) {
					String pathOfStream ="";

					String fileName  = streamDetMap.get("filename");
					// The file name is split at its last dot: "bolt.part" gives the display name
					// "bolt" and the extension "part". Every file name must contain a dot, because
					// lastIndexOf would return -1 and substring(0, -1) would throw.
					String displayFileName  = fileName.substring(0, fileName.lastIndexOf(".")).trim();
					String strExtStream = fileName.substring(fileName.lastIndexOf(".") + 1).trim();
					String strType = streamDetMap.get("streamKind");
					String strFormat = streamDetMap.get("streamFormat");
					String strMD5 = streamDetMap.get("MD5");
					String strSymbolicType = streamDetMap.get("symbolicType");
					String streamCorrelId =  streamDetMap.get("streamCorelationId");
					ENOXStreamInformation streamInfo = new ENOXStreamInformation(fileName, streamCorrelId, strType, strFormat, displayFileName, strExtStream, strMD5, strSymbolicType, pathOfStream, "", null);
					// All streams listed under one import id are collected into a single list, in
					// input order.
					if(CompvsListOfStreams.containsKey(strKey)) {
						List<ENOXStreamInformation> strInfos = CompvsListOfStreams.get(strKey);
						strInfos.add(streamInfo);

					}
					else {
						//create new
						List<ENOXStreamInformation> strInfos = new ArrayList<>();
						CompvsListOfStreams.put(strKey, strInfos);
						strInfos.add(streamInfo);
					}
				}
			}
			// At this point we will have following
			// CompName vs Stream Infos
			if(CompvsListOfStreams == null || CompvsListOfStreams.isEmpty()) {
				continue;
			}
			else {
				Map<IENOXComponentId, List<ENOXStreamInformation>> compId_VS_StreamInfos = new HashMap<>();
				for(Map.Entry<String, List<ENOXStreamInformation>> entry : CompvsListOfStreams.entrySet()) {
					// Import ids are translated through the map produced by component creation, so
					// stream keys must use the same import ids that were passed to
					// createInitialComponents.
					IENOXComponentId componentId = lImportIds2CompIDMap.get(entry.getKey());
					compId_VS_StreamInfos.put(componentId, entry.getValue());
				}

				retval.put(receiptId, compId_VS_StreamInfos);
			}

		}

		return retval;
	}

	/**
	 * Builds ENOX string properties for each import id, reading only the lowercase keys
	 * description, title, importstamp and importid and mapping each to its declared property name.
	 * Any other key is ignored. Every input key still gets an entry, which is empty when none of
	 * the four keys is present.
	 */
	private Map<String, Map<String, IENOXProperty>> getProperties(Map<String, Map<String, String>> imapPlmCoreProperties) throws Exception {
		Map<String, Map<String, IENOXProperty>> retval = new HashMap<>();
		for(String key: imapPlmCoreProperties.keySet()) {
			Map<String, String> properties = imapPlmCoreProperties.get(key);

			Map<String, IENOXProperty> innerProperties = new HashMap<>();

			if(properties.containsKey("description")){
				String value = properties.get("description");
				IENOXProperty property=  ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, lENOXContext,IENOXProperty.TYPE.STRING,ENOXDeclarations.sDescription, value , IENOXProperty.FORMAT.STRING);
				innerProperties.put(ENOXDeclarations.sDescription, property);
			}
			if(properties.containsKey("title")){
				String value = properties.get("title");
				IENOXProperty property=  ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, lENOXContext,IENOXProperty.TYPE.STRING,ENOXDeclarations.sTitle, value , IENOXProperty.FORMAT.STRING);
				innerProperties.put(ENOXDeclarations.sTitle, property);
			}
			if(properties.containsKey("importstamp")){
				String value = properties.get("importstamp");
				IENOXProperty property=  ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, lENOXContext,IENOXProperty.TYPE.STRING,ENOXDeclarations.sImportStamp, value , IENOXProperty.FORMAT.STRING);
				innerProperties.put(ENOXDeclarations.sImportStamp, property);
			}
			if(properties.containsKey("importid")){
				String value = properties.get("importid");
				IENOXProperty property=  ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, lENOXContext,IENOXProperty.TYPE.STRING,ENOXDeclarations.sImportId, value , IENOXProperty.FORMAT.STRING);
				innerProperties.put(ENOXDeclarations.sImportId, property);
			}
			retval.put(key, innerProperties);	
		}

		return retval;

	}
	
	/**
	 * Throws unless one of the user's security contexts ends in the collaboration space configured
	 * for this source.
	 */
	private void checkAccessofTargetSpace() throws Exception
	{
		boolean hasAccess=false;
		Vector userRoles = PersonUtil.getSecurityContextAssignments(matrixContext);
		String targetCollabSpace = null;
		String upperSource = source.toUpperCase();
		
		Map<String,Map<String,String>> psuTargetDetails = StandardPageMgt.getPageInfoContent(matrixContext);
		
		if(psuTargetDetails!=null && psuTargetDetails.containsKey(upperSource)){
			String targetState = psuTargetDetails.get(upperSource).get(StandardPageMgt.state);
			targetCollabSpace = psuTargetDetails.get(upperSource).get(StandardPageMgt.collabSpace);
		}
		
		// the collab space is the last dot-separated part of a security context
		for(String userSC : (Vector<String>)userRoles)
		{
			int index = userSC.lastIndexOf(".");
			// For "Role.Org.Space" the index is 8, giving "Space". A context without a dot gives
			// index -1, so the whole string is compared. The comparison ignores case, and the
			// first match stops the loop.
			String strCollabSpace = userSC.substring(index+1);
			if(targetCollabSpace.equalsIgnoreCase(strCollabSpace)){
				hasAccess=true;
				break;
			}
		}
		if(!hasAccess){
			throw new Exception("User does not have access to selected Target Space : "+targetCollabSpace);
		}
	}

}
