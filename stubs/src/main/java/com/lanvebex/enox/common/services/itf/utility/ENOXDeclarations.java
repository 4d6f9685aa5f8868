/* Stand-in for the PLM platform: names of attributes, options, errors and maturities. */
package com.lanvebex.enox.common.services.itf.utility;

public class ENOXDeclarations {

	public static final String sENOPSUModelName = "ProductStructure";

	// attributes
	public static final String sTitle = "title";
	public static final String sDescription = "description";
	public static final String sRevision = "revision";
	public static final String sOwner = "ownerName";
	public static final String sPolicy = "policy";
	public static final String sStatus = "status";
	public static final String sPosition = "position";
	public static final String sTreeOrder = "treeOrder";
	public static final String sRealType = "ds6w:type";
	public static final String sIcon = "icon";
	public static final String sThumbnail_2D = "thumbnail2D";
	public static final String sCGR = "cgr";
	public static final String sCADMaster = "cadMaster";
	public static final String sCADOrigin = "cadOrigin";
	public static final String sModelName = "modelName";
	public static final String sItemName = "itemName";
	public static final String sItemInternalId = "itemInternalId";
	public static final String sItemIsActive = "itemIsActive";
	public static final String sImportId = "importId";
	public static final String sImportStamp = "importStamp";
	public static final String sIndividualStamp = "cestamp";
	public static final String sLocked = "locked";
	public static final String sLocker = "locker";

	// options
	public static final String sIsXCADContext = "isXCADContext";
	public static final String sImportTransaction = "importTransaction";
	public static final String sImportSource = "importSource";
	public static final String sExecuteAsSuperUser = "executeAsSuperUser";
	public static final String sAttributesRequestWithIntentedListParameter = "attributesRequestWithIntendedList";
	public static final String Expand_PartialAnswer = "expandPartialAnswer";
	public static final String RETRIEVE_3DShapesOf3DParts = "retrieve3DShapesOf3DParts";
	public static final String RETRIEVE_MCSUrlsForCGR = "retrieveMCSUrlsForCGR";
	public static final String sObjReturnMap = "objReturnMap";

	// errors
	public static final String sErrorMessageKey = "message";
	public static final String sErrorFunctionalActionKey = "functionalAction";
	public static final String sErrorObjectIdOrPathIdsRelatedKey = "objectIdOrPathIds";
	public static final String sErrorRetrieveObject = "RetrieveObject";
	public static final String sErrorExpandPruductStructure = "ExpandProductStructure";

	// maturities
	public static final String sMaturityPrivate = "PRIVATE";
	public static final String sMaturityInWork = "IN_WORK";
	public static final String sMaturityReleased = "RELEASED";
}
